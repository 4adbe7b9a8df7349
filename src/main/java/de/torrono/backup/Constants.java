/*
 * Shared day-first date and time formatters; the zip-name variant joins date and time with an
 * underscore and leaves out colons, so its output can be used inside file names.
 */
package de.torrono.backup;

import java.time.format.DateTimeFormatter;

public class Constants {

    private Constants() {
    }

    public static final DateTimeFormatter DD_MM_YYYY_HH_MM = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    public static final DateTimeFormatter DD_MM_YYYY_HH_MM_SS_ZIPNAME = DateTimeFormatter.ofPattern("dd.MM.yyyy_HHmmss");
    public static final DateTimeFormatter DD_MM_YYYY_HH_MM_SS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    public static final DateTimeFormatter DD_MM_YYYY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
}

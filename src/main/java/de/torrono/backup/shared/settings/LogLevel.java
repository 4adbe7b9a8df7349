/*
 * Three constants; ordinal() follows the declared order, 0 to 2.
 */
package de.torrono.backup.shared.settings;

public enum LogLevel {
    ALLES,
    INFO,
    NUR_FEHLER
}

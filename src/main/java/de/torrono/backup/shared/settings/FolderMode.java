/*
 * Lists the two folder modes: ALL and ONLYDB.
 */
package de.torrono.backup.shared.settings;

public enum FolderMode {
    ALL,
    ONLYDB,
}

/*
 * Lists the three backup modes: NORMAL, OVERRIDE and QUICK.
 */
package de.torrono.backup.shared.settings;

public enum BackupMode {
    NORMAL,
    OVERRIDE,
    QUICK,
}

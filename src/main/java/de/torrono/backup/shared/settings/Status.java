/*
 * Six named status values; this enum gives them no order beyond declaration order.
 */
package de.torrono.backup.shared.settings;

public enum Status {
    STARTED,
    FINISHED,
    ERROR,
    RUNNING,
    COMPLETED,
    FAILED
}

package de.torrono.backup.shared.utils;

/**
 * Too little free space on the target drive.
 */
public class InsufficientMemoryException extends Exception {

    public InsufficientMemoryException(String message) {
        super(message);
    }
}

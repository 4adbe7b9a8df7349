package de.torrono.backup.shared.utils;

/**
 * Unchecked failure to encrypt or decrypt a stored secret.
 */
public class CryptException extends RuntimeException {

    public CryptException(Throwable cause) {
        super(cause);
    }

    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}

package de.torrono.backup.shared.utils;

/**
 * Carries a text meant for the user beside the technical cause; without one the user-friendly
 * message is null.
 */
public class UserFriendlyException extends Exception {

    private final String userFriendlyMessage;

    public UserFriendlyException(String userFriendlyMessage, Throwable cause) {
        super(userFriendlyMessage, cause);
        this.userFriendlyMessage = userFriendlyMessage;
    }

    public UserFriendlyException(Throwable cause) {
        super(cause);
        this.userFriendlyMessage = null;
    }

    public String getUserFriendlyMessage() {
        return userFriendlyMessage;
    }
}

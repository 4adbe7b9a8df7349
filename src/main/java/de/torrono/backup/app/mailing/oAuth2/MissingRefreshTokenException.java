/*
 * Checked exception raised when a provider has no usable refresh token; its message asks the user
 * to sign in again.
 */
package de.torrono.backup.app.mailing.oAuth2;

public class MissingRefreshTokenException extends Exception {
    public MissingRefreshTokenException(String providerName) {
        super("Kein gültiger Refresh-Token für Provider '" + providerName + "' vorhanden. Bitte melden Sie sich erneut an.");
    }
}

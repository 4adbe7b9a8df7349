package de.torrono.backup.app.mailing.oAuth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.torrono.backup.shared.utils.CryptException;
import de.torrono.core.crypt.GDICryptUtils;

import java.time.LocalDateTime;

/**
 * Stored JSON with extra fields still deserializes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AccessToken(String token, long expiresIn, LocalDateTime expiresAt) {
    public AccessToken {
        if (expiresAt == null) {
            // For example, expiresIn 3600 gives an expiry one hour after construction.
            expiresAt = LocalDateTime.now().plusSeconds(expiresIn);
            try {
                // Ohne expiresAt wird die Ablaufzeit aus expiresIn berechnet und das Token verschlüsselt gespeichert.
                // Wird expiresAt mitgegeben (z.B. beim Deserialisieren), bleibt das Token unverändert,
                // es muss dann bereits verschlüsselt sein.
                token = GDICryptUtils.encrypt(token);
            } catch (Exception e) {
                throw new CryptException(e);
            }
        }
    }

    public boolean isExpired() {
        // Compared against the local clock. The token counts as valid up to the exact expiry
        // instant.
        return LocalDateTime.now().isAfter(expiresAt);
    }
}

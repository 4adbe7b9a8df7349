package de.torrono.backup.app.mailing.oAuth2;

/**
 * Sign-in and token addresses and scopes of the OAuth2 providers. The system property
 * {@code gdi.oauth2.baseUrl} points them at another server (a stand-in for tests and tries):
 * then they are {@code <baseUrl>/<provider>/authorize} and {@code <baseUrl>/<provider>/token}.
 */
public class OAuthProviderConfig {

    private OAuthProviderConfig() {
    }

    public static class Provider {
        public final String authorizationUri;
        public final String tokenUri;
        public final String scope;

        Provider(String authorizationUri, String tokenUri, String scope) {
            this.authorizationUri = authorizationUri;
            this.tokenUri = tokenUri;
            this.scope = scope;
        }
    }

    /**
     * Null for an unknown provider name.
     */
    public static Provider getProvider(String name) {
        if (name == null) {
            return null;
        }
        Provider provider = switch (name) {
            case "microsoft" -> new Provider(
                    "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                    "https://login.microsoftonline.com/common/oauth2/v2.0/token",
                    "openid email offline_access https://outlook.office.com/SMTP.Send");
            case "microsoft_graphApi" -> new Provider(
                    "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                    "https://login.microsoftonline.com/common/oauth2/v2.0/token",
                    "openid email offline_access https://graph.microsoft.com/Mail.Send");
            case "gmail" -> new Provider(
                    "https://accounts.google.com/o/oauth2/v2/auth",
                    "https://oauth2.googleapis.com/token",
                    "openid email https://mail.google.com/");
            default -> null;
        };
        String baseUrl = System.getProperty("gdi.oauth2.baseUrl");
        if (provider != null && baseUrl != null && !baseUrl.isBlank()) {
            provider = new Provider(baseUrl + "/" + name + "/authorize", baseUrl + "/" + name + "/token", provider.scope);
        }
        return provider;
    }
}

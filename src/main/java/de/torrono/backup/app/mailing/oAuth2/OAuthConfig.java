/*
 * Loads OAuth client settings for several providers from a YAML resource on the classpath into a
 * map keyed by provider name, then serves each provider's client id, secret and redirect URI.
 * loadFromYaml builds a SnakeYAML loader bound to this class, so the document's top-level client
 * key fills the map through setClient. The three per-provider getters share one lookup rule: an
 * unknown provider name throws IllegalArgumentException instead of returning null.
 */
package de.torrono.backup.app.mailing.oAuth2;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class OAuthConfig {
    private Map<String, Client> client;

    /**
     * filePath is resolved through the class loader, so it names a classpath resource, not a file
     * system path.
     */
    public static OAuthConfig loadFromYaml(String filePath) {
        LoaderOptions loaderOptions = new LoaderOptions();
        // Repeated keys, for example two entries for the same provider, make loading fail instead
        // of the later one silently winning.
        loaderOptions.setAllowDuplicateKeys(false);
        // Caps alias use in collections at 50, which limits how far anchors can expand a small
        // file.
        loaderOptions.setMaxAliasesForCollections(50);
        // Das ist nötig, um die Map in OAuthConfig zu konvertieren
        Constructor constructor = new Constructor(OAuthConfig.class, loaderOptions);
        Yaml yaml = new Yaml(constructor);

        // try-with-resources closes the stream on every path, including when load throws.
        try (InputStream inputStream = OAuthConfig.class.getClassLoader().getResourceAsStream(filePath)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("Datei nicht gefunden: " + filePath);
            }
            return yaml.load(inputStream);
        } catch (Exception e) {
            // Catches everything, so a missing resource also reaches the caller as a
            // RuntimeException, with the IllegalArgumentException as its cause.
            throw new RuntimeException("Fehler beim Laden der Konfiguration", e);
        }
    }

    public Map<String, Client> getClient() {
        return client;
    }

    public void setClient(Map<String, Client> client) {
        this.client = client;
    }

    /**
     * Expects the client map to be set, which loading does when the YAML has a client key.
     */
    public String getClientId(String provider) {
        Client providerConfig = client.get(provider);
        if (providerConfig == null) {
            throw new IllegalArgumentException("Provider nicht gefunden: " + provider);
        }
        // Reads the private field directly; Java lets the outer class access its nested class's
        // private members.
        return providerConfig.clientId;
    }

    public String getClientSecret(String provider) {
        Client providerConfig = client.get(provider);
        if (providerConfig == null) {
            throw new IllegalArgumentException("Provider nicht gefunden: " + provider);
        }
        return providerConfig.clientSecret;
    }

    public String getRedirectUri(String provider) {
        Client providerConfig = client.get(provider);
        if (providerConfig == null) {
            throw new IllegalArgumentException("Provider nicht gefunden: " + provider);
        }
        return providerConfig.redirectUri;
    }

    /**
     * One provider's entry; its setters let the YAML loader fill the three fields by key name.
     */
    public static class Client {
        private String clientId;
        private String clientSecret;
        private String redirectUri;

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public String getRedirectUri() {
            return redirectUri;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public void setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
        }
    }
}

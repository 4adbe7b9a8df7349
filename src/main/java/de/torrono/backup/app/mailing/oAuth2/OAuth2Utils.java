package de.torrono.backup.app.mailing.oAuth2;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.utils.CryptException;
import de.torrono.core.crypt.GDICryptUtils;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Static helpers for the OAuth2 authorization code flow with PKCE, token refresh, and sending HTML
 * mail through the Graph API or SMTP with XOAUTH2.
 */
public class OAuth2Utils {

    /**
     * Loaded once when the class initializes. If loading throws, the class cannot be initialized.
     */
    private static final OAuthConfig oAuthConfig = OAuthConfig.loadFromYaml("oauth2.yml");
    /**
     * One verifier per process. The challenge sent in openAuthorizationPage and the verifier sent
     * in getTokens match only because both derive from this same static value.
     */
    private static final String codeVerifier = generateCodeVerifier();

    /**
     * Öffnet die Autorisierungsseite für den Benutzer.
     *
     * @param providerName Der Name des Providers
     * @param owner Das Hauptfenster
     */
    public static void openAuthorizationPage(String providerName, Stage owner) throws Exception {
        OAuthProviderConfig.Provider provider = OAuthProviderConfig.getProvider(providerName);
        // Holen der Client-ID und der Redirect-URI für den angegebenen Anbieter
        String clientId = oAuthConfig.getClientId(providerName);
        String redirectUri = oAuthConfig.getRedirectUri(providerName);

        // Überprüfen, ob die Client-ID gesetzt ist
        if(clientId == null || clientId.isEmpty()) {
            // Only the client ID is checked. A null redirect URI makes URLEncoder.encode throw a
            // NullPointerException.
            throw new IllegalArgumentException("Client-ID für " + providerName + " ist nicht konfiguriert.");
        }

        // Erstellen der Autorisierungs-URL
        // Code Verifier/Challenge ist der PKCE-Mechanismus: Die Code Challenge ist der SHA-256-Hash des zufälligen
        // Code Verifiers. Beim Token-Abruf wird der Verifier mitgeschickt, dadurch kann der Client beweisen,
        // dass er die Autorisierung gestartet hat.
        String authorizationUrl = String.format("%s?client_id=%s&response_type=code&redirect_uri=%s&scope=%s&code_challenge=%s&code_challenge_method=S256",
                provider.authorizationUri,
                URLEncoder.encode(clientId, StandardCharsets.UTF_8),
                URLEncoder.encode(redirectUri, StandardCharsets.UTF_8),
                URLEncoder.encode(provider.scope, StandardCharsets.UTF_8),
                URLEncoder.encode(generateCodeChallenge(), StandardCharsets.UTF_8));

        // Falls Desktop verfügbar ist, öffnet diese den Standard-Browser des Systems
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            // Returns once the URL is handed to the browser and does not wait for the user to sign
            // in.
            Desktop.getDesktop().browse(new URI(authorizationUrl));
        }
        // Falls der Browser nicht geöffnet werden konnte, wird ein Alert angezeigt.
        // der Benutzer kann die URL dann manuell in seinem Browser öffnen
        else {
            // The dialog signs in from a background thread, so the Alert is shown on the JavaFX
            // thread while the caller goes on to wait for the redirect.
            Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Bitte öffnen Sie die folgende URL in Ihrem Browser:\n" + authorizationUrl, ButtonType.OK);
            alert.initOwner(owner);
            alert.setHeaderText("OAuth2-Authentifizierung");
            alert.showAndWait();
            });
        }
    }

    /**
     * Holt die IdToken, AccessToken und RefreshToken vom Authentifizierungsanbieter.
     *
     * @param providerName Der Name des Providers
     * @param code Der Autorisierungscode, der nach dem erfolgreichen Login erhalten wird
     * @return Eine Map mit den Tokens (IdToken, Einzigartige ID des Benutzers, AccessToken, RefreshToken)
     */
    public static Map<String, Object> getTokens(String providerName, String code) throws Exception {
        // Holen der Provider-Konfiguration
        OAuthProviderConfig.Provider provider = OAuthProviderConfig.getProvider(providerName);
        // Erstellen einer HashMap, um die Tokens zu speichern
        HashMap<String, Object> result = new HashMap<>();

        // Lesen Sie Client-ID, Client-Secret und Redirect-URI aus der Konfiguration
        String clientId = oAuthConfig.getClientId(providerName);
        String clientSecret = oAuthConfig.getClientSecret(providerName);
        String redirectUri = oAuthConfig.getRedirectUri(providerName);
        String body;

        // Für Microsoft ohne Client-Secret
        if (providerName.equals("microsoft")) {
            // Only the exact name "microsoft" omits the client secret. Every other name, including
            // "microsoft_graphApi", sends it.
            body = String.format(
                    "client_id=%s&code=%s&grant_type=authorization_code&redirect_uri=%s&code_verifier=%s",
                    URLEncoder.encode(clientId, StandardCharsets.UTF_8),
                    URLEncoder.encode(code, StandardCharsets.UTF_8),
                    URLEncoder.encode(redirectUri, StandardCharsets.UTF_8),
                    URLEncoder.encode(codeVerifier, StandardCharsets.UTF_8)
            );
        } else {
            // Erstellen des Anfrage-Bodys mit Client-Secret
            body = String.format(
                    "client_id=%s&client_secret=%s&code=%s&grant_type=authorization_code&redirect_uri=%s&code_verifier=%s",
                    URLEncoder.encode(clientId, StandardCharsets.UTF_8),
                    URLEncoder.encode(clientSecret, StandardCharsets.UTF_8),
                    URLEncoder.encode(code, StandardCharsets.UTF_8),
                    URLEncoder.encode(redirectUri, StandardCharsets.UTF_8),
                    URLEncoder.encode(codeVerifier, StandardCharsets.UTF_8)
            );
        }

        // Senden Sie die Anfrage, um die Tokens zu erhalten
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(provider.tokenUri))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        // Empfangen Sie die Antwort
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Only status 200 counts as success. If id_token, access_token, expires_in or
        // refresh_token is absent, json.get returns null and the next call throws a
        // NullPointerException.
        if (response.statusCode() == 200) {
            // Parsen Sie die Antwort und extrahieren Sie die Tokens
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            JsonNode json = mapper.readTree(response.body());
            result.put("IdToken", json.get("id_token").asText());
            // A null expiresAt makes AccessToken compute the expiry and encrypt the token. The map
            // therefore holds an encrypted access token, while IdToken and RefreshToken stay plain
            // strings.
            result.put("AccessToken", new AccessToken(json.get("access_token").asText(), json.get("expires_in").asInt(),null));
            result.put("RefreshToken", json.get("refresh_token").asText());
            return result;
        } else {
            throw new Exception("Failed to retrieve tokens: " + response.body());
        }
    }

    /**
     * Names routed to refreshAccessTokenForMicrosoft instead of the provider's configured token
     * URI.
     */
    private static final Set<String> MICROSOFT_PROVIDERS = Set.of("microsoft", "microsoft_graphApi");

    /**
     * Erneuert den Access-Token mithilfe des Refresh-Tokens.
     *
     * @param providerName Der Name des Providers
     * @param refreshToken Der gespeicherte Refresh-Token
     * @return Das AccessToken record mit dem neuen Access-Token
     * @throws Exception Fehler bei der HTTP-Anfrage oder beim Parsen der Antwort
     */
    public static AccessToken refreshAccessToken(String providerName, String refreshToken) throws Exception {

        // Checked before any configuration lookup or network call.
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new MissingRefreshTokenException(providerName);
        }
        if (MICROSOFT_PROVIDERS.contains(providerName)) {
            return refreshAccessTokenForMicrosoft(providerName, refreshToken);
        }

        // Holen der Provider-Konfiguration
        OAuthProviderConfig.Provider provider = OAuthProviderConfig.getProvider(providerName);
        // Lesen Sie Client-ID, Client-Secret und Redirect-URI aus der Konfiguration
        String clientId = oAuthConfig.getClientId(providerName);
        String clientSecret = oAuthConfig.getClientSecret(providerName);
        String redirectUri = oAuthConfig.getRedirectUri(providerName);

        // Überprüfen, ob der Provider gefunden wurde
        if (provider == null) {
            // Checked before provider.tokenUri and the remaining provider fields are read below.
            throw new IllegalArgumentException("Provider nicht gefunden: " + providerName);
        }

        // Erstellen des Anfrage-Body für den Refresh
        String body = String.format(
                "client_id=%s&client_secret=%s&refresh_token=%s&grant_type=refresh_token&redirect_uri=%s",
                URLEncoder.encode(clientId, StandardCharsets.UTF_8),
                URLEncoder.encode(clientSecret, StandardCharsets.UTF_8),
                URLEncoder.encode(refreshToken, StandardCharsets.UTF_8),
                URLEncoder.encode(redirectUri, StandardCharsets.UTF_8)
        );

        // Senden Sie die Anfrage zum Token-Endpunkt
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(provider.tokenUri))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        // Empfangen Sie die Antwort
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Parsen Sie die Antwort...
        if (response.statusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode json = mapper.readTree(response.body());
            // Only access_token and expires_in are read. A refresh_token in the response is not
            // kept.
            return new AccessToken(
                    json.get("access_token").asText(),
                    json.get("expires_in").asInt(),
                    null
            );
        } else {
            throw new Exception("Failed to refresh access token: " + response.body());
        }
    }

    /**
     * Erneuert den Access-Token mithilfe eines Refresh-Tokens.
     *
     * @param providerName Der AnbieterName des OAuth-Providers
     * @param refreshToken Der aktuelle Refresh-Token
     * @return Der erneuerte AccessToken
     * @throws Exception Falls die Anfrage fehlschlägt oder der Server keine gültige Antwort liefert
     */
    public static AccessToken refreshAccessTokenForMicrosoft(String providerName, String refreshToken) throws Exception {
        // Repeated here because this method is public and can be called directly.
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new MissingRefreshTokenException(providerName);
        }

        // Holen der Provider-Konfiguration
        OAuthProviderConfig.Provider provider = OAuthProviderConfig.getProvider(providerName);

        // OAuth2-Endpoint für Microsoft
        String tokenUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/token";

        // Lesen Sie die Client-ID aus der Konfigurationsdatei
        String clientId = oAuthConfig.getClientId(providerName);

        // Erstellen des Anfrage-Bodys für den Refresh-Token-Request
        String body = String.format(
                "client_id=%s&refresh_token=%s&grant_type=refresh_token&scope=%s",
                URLEncoder.encode(clientId, StandardCharsets.UTF_8),
                URLEncoder.encode(refreshToken, StandardCharsets.UTF_8),
                URLEncoder.encode(provider.scope, StandardCharsets.UTF_8)
        );

        // Senden der HTTP-Anfrage an den OAuth2-Endpunkt
        HttpClient client = HttpClient.newHttpClient();
        // This goes to the fixed common endpoint, not provider.tokenUri. The body carries scope
        // but no client secret and no redirect URI.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(tokenUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        // Empfangen der Antwort
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Auswertung der Antwort
        if (response.statusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode json = mapper.readTree(response.body());

            // Extrahieren der relevanten Daten
            return new AccessToken(
                    json.get("access_token").asText(),
                    json.get("expires_in").asInt(),
                    null
            );
        } else {
            throw new Exception("Failed to refresh Microsoft access token: " + response.body());
        }
    }

    private static String generateCodeVerifier() {
        // 32 random bytes become 43 base64url characters without padding.
        byte[] code = new byte[32];
        new SecureRandom().nextBytes(code);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(code);
    }

    private static String generateCodeChallenge() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The SHA-256 hash is 32 bytes, so the challenge is also 43 characters. The verifier's
        // base64url characters are all ASCII.
        byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    /**
     * Versendet die E-Mail-Nachricht in html.
     * Unterscheidet je nach Provider die entsprechende Mail Methode
     * @param settings Die SMTP-Einstellungen mit OAuth2 und Provider. Das Token ist verschlüsselt.
     * @throws Exception Bei allgemeinem Fehler
     */
    public static void sendEmailByProvider(SmtpSettings settings,List<Template.Recipient> recipients, String subject, String htmlString,String logFilePath) throws Exception {

        // Names are matched exactly and case-sensitively. A null provider throws a
        // NullPointerException rather than UnsupportedOperationException.
        String provider = settings.getProvider();

        if (provider.equals("microsoft_graphApi")) {
            sendGraphAPIEmail(settings, recipients, subject, htmlString,logFilePath);
        } else if (provider.equals("gmail") || provider.equals("microsoft")  ) {
            sendOAuth2Email(settings, recipients, subject, htmlString,logFilePath);
        } else { throw new UnsupportedOperationException("OAuth-Versand für Provider " + provider + " wird nicht unterstützt."); }

    }

    /**
     * Sendet eine E-Mail über die Microsoft Graph API mit einem gültigen Access Token.
     * Der Versand erfolgt über den Endpunkt /me/sendMail, also im Namen des Benutzers des Access Tokens.
     *
     * @param settings Die SMTP-Einstellungen mit OAuth2 und Provider. Das Token ist verschlüsselt.
     * @throws Exception Ein allgemeiner Fehler
     */
    public static void sendGraphAPIEmail(SmtpSettings settings,List<Template.Recipient> recipients, String subject, String htmlString, String logFilePath) throws Exception {

        // The stored token is encrypted and is decrypted only for the Authorization header.
        String accessToken = GDICryptUtils.decrypt(settings.getAccessToken().token());                          //Token entschlüsseln

        // --- Konfigurations-Variablen (Stark vereinfacht) ---
        String graphEndpoint = "https://graph.microsoft.com/v1.0/me/sendMail"; // Vorsicht: 'me' muss vorkommen!

        // A null body sends a fixed test mail. Each recipient address is JSON-escaped, and an
        // empty list gives an empty toRecipients array.
        if (Objects.isNull(htmlString)) htmlString = """
                <html>
                <body>
                    <h1>Test Graph API Mail</h1>
                    <p>Dies ist eine Test-E-Mail, die über die Microsoft Graph API gesendet wurde.</p>
                </body>
                </html>
                """;

        // 2. JSON-Payload erstellen
        // ACHTUNG: Erfordert eine manuelle Formatierung des JSON-Strings (ohne Bibliothek)

        // Formatieren Sie die Empfänger als JSON-Array
        String toRecipientsJson = recipients.stream()
                .map(r -> String.format("{\"emailAddress\": {\"address\": \"%s\"}}",
                        escapeJson(r.getMailAddress())))
                .collect(java.util.stream.Collectors.joining(","));

        // Gesamte MessageBody zusammenbauen
        String jsonPayload = """
                {
                  "message": {
                    "subject": "%s",
                    "body": {
                      "contentType": "Html",
                      "content": "%s"
                    },
                    "toRecipients": [%s]%s
                  },
                  "saveToSentItems": "true"
                }
                """.formatted(
                escapeJson(subject),                //Subject
                escapeJson(htmlString),             //Body Content
                toRecipientsJson,                   //Empfänger
                addAttachment(logFilePath)          //Anhang mit Sonderfall
        );

        // 3. HTTP-Request ausführen
        HttpClient client = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(graphEndpoint))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // 4. Ergebnis überprüfen
        if (response.statusCode() != 202) { // 202 Accepted ist der Erfolg
            // Graph reports success with 202 Accepted. Any other status, including 200, throws
            // with the response body.
            String errorMessage = String.format("Fehler beim Senden der Graph API Mail (Status %d): %s", response.statusCode(), response.body());
            throw new Exception(errorMessage);
        }

        System.out.println("Graph API E-Mail erfolgreich gesendet (Status 202 Accepted).");
    }

    /**
     * Überladene Methode für einen einzelnen Empfänger.
     * Sendet eine E-Mail über die Microsoft Graph API mit einem gültigen Access Token.
     *
     * @param settings Die SMTP-Einstellungen mit OAuth2 und Provider. Aus dieser verwenden wir zum Senden den Access Token.
     * @throws Exception Ein allgemeiner Fehler
     */
    public static void sendGraphAPIEmail(SmtpSettings settings, String recipient, String subject, String htmlString) throws Exception
    {
        // Only the address is used in the payload. The display name is never sent.
        List<Template.Recipient> recipients = List.of( new Template.Recipient("Testempfänger", recipient));
        sendGraphAPIEmail(settings, recipients, subject, htmlString, null);
    }

    /**
     * Hilfsmethode um den Attachment JSON-Abschnitt (optional) zu erzeugen.
     * Diese Methode wird von der Graph-Absende-Methode verwendet
     *
     * @param logFilePath Pfad zur anzuhängenden Datei oder null
     * @return Der JSON-Abschnitt mit dem Anhang oder ein leerer String, falls kein Pfad angegeben ist oder die Datei nicht gelesen werden kann
     */
    private static String addAttachment(String logFilePath) {

        if (Objects.isNull(logFilePath)) {
            return "";
        }

        // The leading comma appends the block after toRecipients inside the message object. An
        // empty return leaves the JSON valid.
        String attachmentString = """
                ,
                "attachments": [
                  {
                    "@odata.type": "#microsoft.graph.fileAttachment",
                    "name": "%s",
                    "contentBytes": "%s"
                  }
                ]
                """;

        // 1. Logfile-Anhang vorbereiten (BASE64 Kodierung für Graph API)
        try {
            // Datei lesen und Base64 kodieren
            byte[] fileContent = java.nio.file.Files.readAllBytes(Paths.get(logFilePath));
            // The whole file is read into memory. Base64 grows it by a third, so a 3 MB log adds
            // about 4 MB to the request.
            String contentBytes = java.util.Base64.getEncoder().encodeToString(fileContent);

            // Only the file name needs escaping, because the base64 alphabet contains no JSON
            // special characters.
            attachmentString = attachmentString.formatted(
                    escapeJson(new java.io.File(logFilePath).getName()),
                    contentBytes);

        } catch (Exception e) {
            // Bei Fehler (Datei nicht gefunden) leeren String zurückgeben
            attachmentString = "";
        }

        return attachmentString;
    }

    /**
     * Maskiert einen Wert für die Verwendung innerhalb eines JSON-Strings.
     */
    private static String escapeJson(String value) {
        // Escapes without adding the surrounding quotes, which the templates supply.
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    /**
     * Sendet eine E-Mail über OAuth 2.0 (SASL XOAUTH2) mittels SMTP-Protokoll.
     * @param settings Objekt mit Mailadresse, AccessToken, Host und Port. Der AccessToken ist verschlüsselt.
     * @param recipients Liste an Empfängern
     * @param subject Betreff
     * @param htmlString Inhalt der Mail als HTML. Beispiel:
     * <html>
     * <body>
     *     <h1>Logfile</h1>
     *     <p>Dies ist eine Test-E-Mail, die über OAuth2 gesendet wurde.</p>
     * </body>
     * </html>
     * Ist null, wird eine Testmail verschickt
     *
     * @throws RuntimeException Falls der Versand fehlschlägt
     */
    public static void sendOAuth2Email(SmtpSettings settings, List<Template.Recipient> recipients, String subject, String htmlString,String logFilePath) {

        // Host and port come from the settings, not from the provider configuration.
        String host = settings.getHost();                               //Host
        String username = settings.getUsername();                       //Mailadresse unverschlüsselt
        String accessToken;                                             //AccessToken entschlüsseln
        try {
            accessToken = GDICryptUtils.decrypt(settings.getAccessToken().token());
        } catch (Exception e) {
            // Thrown before the try below, so decryption failures surface as CryptException, not
            // as the RuntimeException used for sending failures.
            throw new CryptException("Fehler beim Entschlüsseln des Accesstoken",e);
        }
        int port = settings.getPort();

        if (Objects.isNull(htmlString)) htmlString = """
                <html>
                <body>
                    <h1>Test OAuth Mail</h1>
                    <p>Dies ist eine Test-E-Mail, die über OAuth2 gesendet wurde.</p>
                </body>
                </html>
                """;

        // --- 1. SMTP-Konfiguration ---
        Properties properties = new Properties();

        properties.put("mail.smtp.auth", "true");
        // Upgrades the plain connection to TLS before authenticating.
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", String.valueOf(port));

        // Da für die OAuth-Authentifizierung kein Passwort gesetzt wird, setzen wir die SASL-Mechanismen

        properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");

        // OAuth Access Token als Passwort-Ersatz

        Session session = Session.getInstance(properties, new jakarta.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // With the mechanisms limited to XOAUTH2, the access token supplied as a password
                // is sent as a bearer token.
                return new PasswordAuthentication(username, accessToken);
            }
        });

        // --- 3. E-Mail erstellen und senden ---
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(username));
            // The joined ", " string is split again by InternetAddress.parse. An empty list gives
            // no TO addresses.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(formatRecipientsString(recipients)));
            message.setSubject(subject);


            Multipart multipart = new MimeMultipart();

            // --- 1. HTML-Teil (Der E-Mail-Body) ---
            MimeBodyPart htmlPart = new MimeBodyPart();
            // The explicit UTF-8 charset keeps umlauts in the German text intact.
            htmlPart.setContent(htmlString, "text/html; charset=utf-8");
            multipart.addBodyPart(htmlPart);

            // --- 2. Log-Datei als Anhang (Optional) ---

            if (Objects.nonNull(logFilePath) && Files.exists(Paths.get(logFilePath))) {
                MimeBodyPart attachmentPart = new MimeBodyPart();

                File logFile = new File(logFilePath);
                // Fügt die Datei als Anhang hinzu
                attachmentPart.attachFile(logFile);
                // The recipient sees only the file name, without the directory.
                attachmentPart.setFileName(logFile.getName());
                multipart.addBodyPart(attachmentPart);
            }

            // Setzt den Multipart als Gesamt-Inhalt der E-Mail

            message.setContent(multipart);

            //SMTP

            try (Transport transport = session.getTransport("smtp")) {
                transport.connect(host, username, accessToken);
                transport.sendMessage(message, message.getAllRecipients());
            }
            System.out.println("E-Mail erfolgreich gesendet (XOAUTH2)!");

        } catch (Exception e) {
            // Every failure, including connect and attachment errors, is rethrown unchecked with
            // its cause.
            System.err.println("Fehler beim Senden der E-Mail (XOAUTH2): " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("E-Mail-Versand fehlgeschlagen (SMTP/XOAUTH2)", e);
        }
    }

    /**
     * Überladene Methode für einen einzelnen Empfänger.
     * Sendet eine E-Mail über OAuth 2.0 (SASL XOAUTH2) mittels SMTP-Protokoll.
     * @param settings Objekt mit Mailadresse, AccessToken, Host und Port. Der AccessToken ist verschlüsselt.
     * @param recipient Empfänger
     * @param subject Betreff
     * @param htmlString Inhalt der Mail als html
     *
     * @throws RuntimeException Falls der Versand fehlschlägt
     */
    public static void sendOAuth2Email(SmtpSettings settings, String recipient, String subject, String htmlString)
    {
        List<Template.Recipient> recipients = List.of( new Template.Recipient("Testempfänger", recipient));
        sendOAuth2Email(settings, recipients, subject, htmlString, null);
    }

    /**
     * Formatiert eine List<Recipient> in einen Komma-separierten String
     * für die Adresszeile der E-Mail.
     *
     * @param recipients Die Liste der Empfänger-Objekte.
     * @return Ein String mit den E-Mail-Adressen, z.B.: "a@example.com, b@example.com"
     */
    private static String formatRecipientsString(List<Template.Recipient> recipients) {
        // Null and empty lists both give an empty string.
        if (recipients == null || recipients.isEmpty()) {
            return "";
        }
        // Verwendet einen Stream, um die Adressen zu sammeln und mit ", " zu verbinden.
        return recipients.stream()
                .map(Template.Recipient::getMailAddress)
                .collect(Collectors.joining(", "));
    }

}

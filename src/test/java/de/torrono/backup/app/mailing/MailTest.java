/*
 * Drives the mail settings tab of the running window against GreenMail's SMTP server and an OAuth2
 * provider stub, and checks what reaches the mailbox and the settings file. start() wires the stub
 * into the JVM through system properties and a default SSLContext before the tab opens. Each test
 * begins with no SMTP servers. Dialog tests click buttons through MailUi helpers, fill the server
 * form by grid row with cell() and sign in through signInAs(). Notification tests call Utils and
 * BackupFunctions directly with a job built by jobWithMail().
 */
package de.torrono.backup.app.mailing;

import static de.torrono.backup.app.mailing.MailUi.button;
import static de.torrono.backup.app.mailing.MailUi.dialog;
import static de.torrono.backup.app.mailing.MailUi.fire;
import static de.torrono.backup.app.mailing.MailUi.fx;
import static de.torrono.backup.app.mailing.MailUi.press;
import static de.torrono.backup.app.mailing.MailUi.stage;
import static de.torrono.backup.app.mailing.MailUi.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import de.torrono.backup.Constants;
import de.torrono.backup.app.backup.BackupFunctions;
import de.torrono.backup.app.mailing.oAuth2.AccessToken;
import de.torrono.backup.app.mailing.oAuth2.OAuth2Utils;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.core.crypt.GDICryptUtils;
import de.torrono.stubs.oauth2.OAuth2ProviderStub;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * J12, J13 and J15 in the running window, against GreenMail (SMTP on 127.0.0.1:3032) and the
 * OAuth2 stand-in (stubs/oauth2). The sign-in and token addresses point at the stand-in through
 * -Dgdi.oauth2.baseUrl; Graph's and Microsoft's refresh address are written into the code, so
 * this JVM reaches them through its standard proxy setting (https.proxyHost/Port at the
 * stand-in's CONNECT proxy) and a default SSLContext that trusts the stand-in's certificate.
 * This machine has no browser: the program shows the sign-in address, and the test opens it.
 */
class MailTest {

    private static final String SMTP_USER = "admin@example.com";

    /**
     * GreenMail takes SMTP_USER as both the address and the login, with password "geheim"; the
     * servers built below use the same pair.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(3032, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser(SMTP_USER, SMTP_USER, "geheim"));

    private static OAuth2ProviderStub stub;
    private static MailSettingsPane mailPane;

    @BeforeAll
    static void start() throws Exception {
        Path keyStore = Files.createTempDirectory("oauth2-stub").resolve("stub.p12");
        // The key store file is loaded right after the stub is built, so by then it must hold the
        // stub's certificate.
        stub = new OAuth2ProviderStub(0, 0, 0, keyStore, "127.0.0.1", 3032);
        // These properties are set before the window starts, so they are in place once it runs.
        System.setProperty("gdi.oauth2.baseUrl", "http://127.0.0.1:" + stub.httpPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(stub.proxyPort()));
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            trusted.load(in, OAuth2ProviderStub.KEYSTORE_PASSWORD);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // The trust store holds only the stub's key store, so from here on HTTPS clients using the
        // default context trust the stub's certificate.
        SSLContext.setDefault(ssl);
        // Removes a settings file left by earlier runs before the window starts.
        Files.deleteIfExists(DataStore.PATH);
        mailPane = MailUi.startOnMailTab();
    }

    @BeforeEach
    void noServers() throws Exception {
        // Runs on the FX thread and iterates over a copy, because removeSmtp changes the list
        // being walked.
        fx(() -> {
            List.copyOf(DataProvider.getData().getMailSettings().getSmtpSettings()).forEach(s -> DataProvider.removeSmtp(s.getId()));
            return null;
        });
    }

    @Test
    void j12_serverIsAddedTestedWithRightAndWrongPasswordAndDeleted() throws Exception {
        Parent serverPane = (Parent) mailPane.getTabs().get(0).getContent();
        fire(() -> button(serverPane, "Hinzufügen"));
        Stage add = stage("SMTP-Server hinzufügen");
        // The add dialog's form rows are 0 host, 1 port, 2 TLS mode, 3 user and 4 password.
        fx(() -> {
            ((TextField) cell(add, 0)).setText("127.0.0.1");
            ((Spinner<Number>) cell(add, 1)).getValueFactory().setValue(3032);
            ((ComboBox<SmtpSettings.TLS>) cell(add, 2)).setValue(SmtpSettings.TLS.NONE);
            ((TextField) cell(add, 3)).setText(SMTP_USER);
            ((TextField) cell(add, 4)).setText("geheim");
            return null;
        });
        fire(() -> button(add.getScene().getRoot(), "Hinzufügen"));
        waitFor(() -> !add.isShowing());
        // Reads the written file, so the values are checked as persisted; the password must be
        // stored encrypted and decrypt back to "geheim".
        JsonNode stored = MailUi.settingsFile().at("/mailSettings/smtpSettings/0");
        assertEquals("127.0.0.1", stored.get("host").asText());
        assertEquals(3032, stored.get("port").asInt());
        assertEquals("NONE", stored.get("tlsMode").asText());
        assertEquals("geheim", GDICryptUtils.decrypt(stored.get("password").asText()));

        Stage edit = openEditDialog();
        fire(() -> button(edit.getScene().getRoot(), "Test-E-Mail versenden"));
        // waitForIncomingEmail blocks up to 20 seconds for one message and returns false on
        // timeout.
        assertTrue(greenMail.waitForIncomingEmail(20_000, 1));
        assertEquals("GDI-Datensicherung Test-E-Mail", greenMail.getReceivedMessages()[0].getSubject());
        testMailSucceeded(edit);

        // Only the dialog's password field changes; the next send must fail with an error dialog.
        fx(() -> {
            ((TextField) cell(edit, 4)).setText("falsch");
            return null;
        });
        fire(() -> button(edit.getScene().getRoot(), "Test-E-Mail versenden"));
        DialogPane error = dialog("Die Testmail konnte nicht an den Server geschickt werden");
        press(error, ButtonType.OK);
        fire(() -> button(edit.getScene().getRoot(), "Abbrechen"));

        fire(() -> button(serverPane, "Löschen"));
        press(dialog("SMTP-Server löschen"), ButtonType.OK);
        // Polls the file because the delete is confirmed through a dialog and the saved list is
        // what must end up empty.
        waitFor(() -> MailUi.settingsFile().at("/mailSettings/smtpSettings").isEmpty());
    }

    @Test
    void j13_microsoft365SignInStoresTokensEncryptedAndTheTestMailGoesThroughGraph() throws Exception {
        // The refresh count is taken first, so the end can show that a fresh token caused no
        // refresh.
        int refreshes = stub.refreshCount.get();
        fire(() -> button((Parent) mailPane.getTabs().get(0).getContent(), "Hinzufügen"));
        Stage add = stage("SMTP-Server hinzufügen");
        fire(() -> button(add.getScene().getRoot(), "Anmelden mit Microsoft 365"));
        signInAs("graph@example.com");
        // Signing in alone completes the add dialog; no form field is filled in this test.
        waitFor(() -> !add.isShowing());

        SmtpSettings stored = fx(() -> DataProvider.getData().getMailSettings().getSmtpSettings().get(0));
        assertEquals("microsoft_graphApi", stored.getProvider());
        assertEquals("graph@example.com", stored.getUsername());
        assertTrue(GDICryptUtils.decrypt(stored.getRefreshToken()).startsWith("rt-"));
        assertTrue(GDICryptUtils.decrypt(stored.getAccessToken().token()).startsWith("at-"));
        String file = Files.readString(DataStore.PATH);
        // The encrypted refresh token is in the file. The leading quote limits the negative check
        // to JSON strings that start with a plain token prefix, "rt-" or "at-".
        assertTrue(file.contains(stored.getRefreshToken()));
        assertFalse(file.contains("\"rt-") || file.contains("\"at-"));

        Stage edit = openEditDialog();
        fire(() -> button(edit.getScene().getRoot(), "Test-E-Mail versenden"));
        assertTrue(greenMail.waitForIncomingEmail(20_000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Test Mail (Microsoft Graph API)", mail.getSubject());
        // The test mail is addressed to the account that signed in.
        assertEquals("graph@example.com", mail.getAllRecipients()[0].toString());
        testMailSucceeded(edit);
        assertEquals(refreshes, stub.refreshCount.get(), "a valid token is not refreshed");
        fire(() -> button(edit.getScene().getRoot(), "Abbrechen"));
    }

    @Test
    void anExpiredTokenIsRefreshedBeforeTheTestMail() throws Exception {
        // Gets a real token pair from the stub without a sign-in through the dialog.
        Map<String, Object> tokens = OAuth2Utils.getTokens("microsoft_graphApi", codeFor("graph@example.com"));
        SmtpSettings graph = new SmtpSettings();
        graph.setHost("graph.microsoft.com");
        graph.setUsername("graph@example.com");
        graph.setOAuth2(true);
        graph.setProvider("microsoft_graphApi");
        graph.setRefreshToken(GDICryptUtils.encrypt(tokens.get("RefreshToken").toString()));
        // The same access token string is kept, but its time is set one minute in the past, so the
        // next send meets an expired token.
        graph.setAccessToken(new AccessToken(((AccessToken) tokens.get("AccessToken")).token(), 0, LocalDateTime.now().minusMinutes(1)));
        fx(() -> {
            DataProvider.addSmtp(graph);
            return null;
        });
        int refreshes = stub.refreshCount.get();

        Stage edit = openEditDialog();
        fire(() -> button(edit.getScene().getRoot(), "Test-E-Mail versenden"));
        // Waits for this test's Graph mail, not for one that an earlier test sent late.
        waitFor(() -> java.util.Arrays.stream(greenMail.getReceivedMessages())
                .anyMatch(m -> "Test Mail (Microsoft Graph API)".equals(subject(m))));
        testMailSucceeded(edit);
        // Exactly one refresh must happen, and afterwards the stored token is no longer expired.
        assertEquals(refreshes + 1, stub.refreshCount.get());
        assertFalse(fx(() -> DataProvider.getData().getMailSettings().getSmtpSettings().get(0).getAccessToken().isExpired()));
        fire(() -> button(edit.getScene().getRoot(), "Abbrechen"));
    }

    /** After the user name is changed, the test mail asks for a sign-in; one as another address sends nothing and fails. */
    @Test
    void aChangedUserNameAsksForANewSignInBeforeTheTestMail() throws Exception {
        SmtpSettings gmail = new SmtpSettings();
        gmail.setHost("smtp.gmail.com");
        gmail.setPort(587);
        gmail.setUsername("user@example.com");
        gmail.setOAuth2(true);
        gmail.setProvider("gmail");
        gmail.setRefreshToken(GDICryptUtils.encrypt("rt-alt"));
        gmail.setAccessToken(new AccessToken("at-alt", 3600, null));
        fx(() -> {
            DataProvider.addSmtp(gmail);
            return null;
        });

        Stage edit = openEditDialog();
        fx(() -> {
            ((TextField) cell(edit, 3)).setText("neu@example.com");
            return null;
        });
        fire(() -> button(edit.getScene().getRoot(), "Test-E-Mail versenden"));
        signInAs("someone.else@example.com");
        // Signing in as a third address is refused and the test mail then fails, so the two
        // dialogs are dismissed in this order.
        press(dialog("Sie scheinen sich mit der falschen E-Mail-Adresse angemeldet zu haben!"), ButtonType.OK);
        press(dialog("Die Testmail konnte nicht an den Server geschickt werden"), ButtonType.OK);
        fire(() -> button(edit.getScene().getRoot(), "Abbrechen"));
    }

    @Test
    void aTokenForAnotherAddressIsRefusedAndNothingIsStored() throws Exception {
        fire(() -> button((Parent) mailPane.getTabs().get(0).getContent(), "Hinzufügen"));
        Stage add = stage("SMTP-Server hinzufügen");
        // Here row 0 is handled as an editable combo box, and the host goes into its editor text.
        fx(() -> {
            ((CheckBox) add.getScene().getRoot().lookup(".check-box")).setSelected(true);
            ((ComboBox<?>) cell(add, 0)).getEditor().setText("smtp.gmail.com");
            ((Spinner<Number>) cell(add, 1)).getValueFactory().setValue(587);
            ((TextField) cell(add, 3)).setText("user@example.com");
            return null;
        });
        fire(() -> button(add.getScene().getRoot(), "Hinzufügen"));
        signInAs("someone.else@example.com");
        press(dialog("Sie scheinen sich mit der falschen E-Mail-Adresse angemeldet zu haben!"), ButtonType.OK);
        // After the refusal the add dialog stays open and no server is stored.
        assertTrue(add.isShowing());
        assertTrue(fx(() -> DataProvider.getData().getMailSettings().getSmtpSettings().isEmpty()));
        fire(() -> button(add.getScene().getRoot(), "Abbrechen"));
    }

    @Test
    void j15_theResultMailGoesToTheGroupFromTheJobsServerWithTheLog() throws Exception {
        Job job = jobWithMail();
        // The log's name and text come back in the mail as an attachment, which content() renders
        // as "name: text".
        Path log = Files.writeString(Files.createTempDirectory("log").resolve("Nacht(Backup)-1.log"), "Backup Start: kasse.fdb");
        // The HTML body is built first and then sent along with the log path. The expected subject
        // carries the job id 7 and the name Nacht.
        String html = Utils.createHTMLString(job, "00:00:05", Status.FINISHED, true, true, 0, 1, Map.of());
        Utils.sendBackupNotification(job, Status.FINISHED, html, log.toString(), true, LogManager.getLogger("test"));

        assertTrue(greenMail.waitForIncomingEmail(20_000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Datensicherung (7) 'Nacht' erfolgreich durchgeführt", mail.getSubject());
        assertEquals("chef@example.com", mail.getAllRecipients()[0].toString());
        // The sender contains the SMTP login of the job's server.
        assertTrue(mail.getFrom()[0].toString().contains(SMTP_USER));
        String content = content(mail);
        assertTrue(content.contains("<h2>Datensicherung erfolgreich</h2>") && content.contains("<td>Nacht</td>")
                && content.contains("Nacht(Backup)-1.log: Backup Start: kasse.fdb"), content);
    }

    @Test
    void onlyOnErrorSendsNothingAfterASuccessfulBackup() throws Exception {
        Job job = jobWithMail();
        job.setInterval("Manuell");
        job.setBackupPath(Files.createTempDirectory("backup"));
        job.setOnlySendEmailOnError(true);
        job.setLastStarted(LocalDateTime.now().format(Constants.DD_MM_YYYY_HH_MM_SS));
        // Runs the backup on the test thread. No product was added to this job, and the run must
        // still end COMPLETED.
        new BackupFunctions(job, true).run();
        // the run's status updates queue on the FX thread before this read
        assertEquals(Status.COMPLETED, fx(job::getLastBackup));
        // With onlySendEmailOnError set, a completed run sends nothing; once the flag is turned
        // off, a second run must deliver one mail.
        assertEquals(0, greenMail.getReceivedMessages().length);

        job.setOnlySendEmailOnError(false);
        new BackupFunctions(job, true).run();
        assertTrue(greenMail.waitForIncomingEmail(20_000, 1));
    }

    // ---------------- helpers ----------------

    private static Job jobWithMail() throws Exception {
        // The server and group are added through DataProvider on the FX thread, which gives them
        // ids. The job refers to them by those ids only.
        SmtpSettings smtp = new SmtpSettings();
        smtp.setHost("127.0.0.1");
        smtp.setPort(3032);
        smtp.setUsername(SMTP_USER);
        smtp.setPassword(GDICryptUtils.encrypt("geheim"));
        Template group = new Template();
        group.setGroupName("Büro");
        // The success and error parts go to the same address, so a mail arrives whatever the
        // outcome.
        group.getSuccessPart().setTo(List.of(new Template.Recipient(null, "chef@example.com")));
        group.getErrorPart().setTo(List.of(new Template.Recipient(null, "chef@example.com")));
        fx(() -> {
            DataProvider.addSmtp(smtp);
            DataProvider.addTemplate(group);
            return null;
        });
        Job job = new Job();
        job.setId(7);
        job.setName("Nacht");
        job.setLastStarted("01.01.2025 02:00:00");
        job.setSendEmail(true);
        job.setSmtpSettingsId(smtp.getId());
        job.setTemplateId(group.getId());
        return job;
    }

    /** The decoded text of all parts, each attachment as "name: text". */
    private static String content(Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart multipart) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                all.append(content(multipart.getBodyPart(i))).append('\n');
            }
            return all.toString();
        }
        // Content that is not a string is read as a stream and decoded as UTF-8. A part with a
        // file name gets it as a prefix, for example "Nacht(Backup)-1.log: Backup Start:
        // kasse.fdb".
        String text = content instanceof String s ? s : new String(((InputStream) content).readAllBytes(), StandardCharsets.UTF_8);
        return part.getFileName() == null ? text : part.getFileName() + ": " + text;
    }

    /** The node in column 1 of the given row of the server dialog's form. */
    private static javafx.scene.Node cell(Stage dialog, int row) {
        GridPane grid = (GridPane) ((BorderPane) dialog.getScene().getRoot()).getCenter();
        // Nodes without row or column constraints return null and are skipped. orElseThrow fails
        // the test when the row has no node in column 1.
        return grid.getChildren().stream()
                .filter(n -> GridPane.getColumnIndex(n) != null && GridPane.getColumnIndex(n) == 1
                        && GridPane.getRowIndex(n) != null && GridPane.getRowIndex(n) == row)
                .findFirst().orElseThrow();
    }

    private static void testMailSucceeded(Stage dialog) throws Exception {
        // Success is read from the send button's "success" style class, polled on the FX thread.
        waitFor(() -> fx(() -> button(dialog.getScene().getRoot(), "Test-E-Mail versenden").getStyleClass().contains("success")));
    }

    private static String subject(MimeMessage mail) {
        // getSubject can throw a checked MessagingException. Returning null lets the stream filter
        // skip that message instead of failing.
        try {
            return mail.getSubject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Edits the first server through the row that shows it: the row of a server removed just
     * before keeps its button until the table's next layout.
     */
    private static Stage openEditDialog() throws Exception {
        Parent serverPane = (Parent) mailPane.getTabs().get(0).getContent();
        // editButton returns null until a visible row shows the first server, so the wait ends
        // once one is laid out.
        waitFor(() -> fx(() -> editButton(serverPane) != null));
        fire(() -> editButton(serverPane));
        return stage("SMTP-Server bearbeiten");
    }

    private static javafx.scene.Node editButton(Parent serverPane) {
        SmtpSettings first = DataProvider.getData().getMailSettings().getSmtpSettings().get(0);
        // Cells are matched by identity with the first stored server, and only when both cell and
        // row are visible.
        return serverPane.lookupAll(".table-cell").stream()
                .filter(n -> n instanceof SmtpActionsTableCell c && c.getItem() == first && c.isVisible() && c.getTableRow().isVisible())
                .map(c -> button((Parent) c, "Bearbeiten")).findFirst().orElse(null);
    }

    /**
     * Plays the browser: opens the address the program shows, signs in at the stand-in as the
     * given address and follows its redirect to the program's loopback server.
     */
    private static void signInAs(String email) throws Exception {
        DialogPane shown = dialog("Bitte öffnen Sie die folgende URL in Ihrem Browser");
        // The address starts at the first "http" in the dialog text. The appended email parameter
        // tells the stub which account signs in.
        String url = shown.getContentText().substring(shown.getContentText().indexOf("http"));
        // Waits until something listens on port 8765 before following the sign-in redirect there.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", 8765)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // Following redirects takes the request from the stub's sign-in page on to the loopback
        // callback, whose page must report success.
        HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(HttpRequest.newBuilder(URI.create(url + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8))).build(),
                        HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body().contains("Anmeldung erfolgreich"), page.body());
        press(shown, ButtonType.OK);
    }

    /** A code from the stand-in's sign-in, taken from its redirect without a loopback server. */
    private static String codeFor(String email) throws Exception {
        // The redirect target on port 1 is never contacted, because a default HttpClient does not
        // follow redirects; the Location header is read instead.
        String url = "http://127.0.0.1:" + stub.httpPort() + "/microsoft_graphApi/authorize?response_type=code&redirect_uri="
                + URLEncoder.encode("http://localhost:1/callback", StandardCharsets.UTF_8) + "&email=" + email;
        HttpResponse<Void> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.discarding());
        String location = redirect.headers().firstValue("Location").orElseThrow();
        // The code is everything after the first "code=" in the Location header:
        // ".../callback?code=abc" gives "abc".
        return location.substring(location.indexOf("code=") + 5);
    }
}

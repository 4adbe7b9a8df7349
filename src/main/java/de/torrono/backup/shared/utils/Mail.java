/*
 * Builds and sends SMTP mail through Simple Java Mail. createMailer turns the stored SmtpSettings
 * into a Mailer by decrypting the password and mapping the TLS mode to a transport strategy.
 * sendTestMail uses that Mailer to send a plain-text summary of the settings to the account's own
 * address. createEmail only assembles a job report, with an HTML body and the log as an
 * attachment, and takes its subject from resolveSubject; the caller needs a Mailer from
 * createMailer to send it.
 */
package de.torrono.backup.shared.utils;

import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Template;
import de.torrono.core.crypt.GDICryptUtils;

import jakarta.mail.Message;

import java.util.List;

import org.simplejavamail.api.email.Email;
import org.simplejavamail.api.email.Recipient;
import org.simplejavamail.api.mailer.Mailer;
import org.simplejavamail.api.mailer.config.TransportStrategy;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.mailer.MailerBuilder;
import org.simplejavamail.mailer.internal.MailerRegularBuilderImpl;

public class Mail {
    public static void sendTestMail(SmtpSettings smtpSettings) throws Exception {
        // The try-with-resources closes the Mailer once the send returns or throws.
        try (Mailer mailer = createMailer(smtpSettings)) {

            // Sender and recipient are both the SMTP username, so the test only succeeds when that
            // username is itself a deliverable address.
            Email email = EmailBuilder.startingBlank()
                    .from(smtpSettings.getUsername())
                    .to(smtpSettings.getUsername())
                    .withSubject("GDI-Datensicherung Test-E-Mail")
                    .withPlainText("""
                                        [Server:Port]
                                        %s:%d

                                        [TLS]
                                        %s

                                        [Account]
                                        %s <%s>
                                        """.stripIndent().strip()
                            .formatted(smtpSettings.getHost(),
                                    smtpSettings.getPort(),
                                    smtpSettings.getTlsMode(),
                                    smtpSettings.getUsername(),
                                    smtpSettings.getUsername()))
                    .buildEmail();

            // Any connection, authentication or TLS error surfaces here as an exception to the
            // caller.
            mailer.sendMail(email);
        }
    }

    /**
     * A failure in password decryption propagates before any connection is attempted.
     */
    public static Mailer createMailer(SmtpSettings smtpSettings) throws Exception {
        MailerRegularBuilderImpl builder = MailerBuilder
                .withSMTPServerHost(smtpSettings.getHost())
                .withSMTPServerPort(smtpSettings.getPort())
                .withSMTPServerUsername(smtpSettings.getUsername())
                .withSMTPServerPassword(GDICryptUtils.decrypt(smtpSettings.getPassword()));

        // NONE sends in plain text, STARTTLS upgrades a plain connection, and TLS connects with
        // implicit TLS from the start; a null mode throws NullPointerException in this switch.
        TransportStrategy transportStrategy = switch (smtpSettings.getTlsMode()) {
            case NONE -> TransportStrategy.SMTP;
            case STARTTLS -> TransportStrategy.SMTP_TLS;
            case TLS -> TransportStrategy.SMTPS;
        };

        return builder
                .withTransportStrategy(transportStrategy)
                .buildMailer();
    }

    public static Email createEmail(Template.Part templatePart, SmtpSettings smtpSettings, String logFileName, byte[] logFileData, int jobId, String jobName, String html, boolean isBackup) {
        // Only a Template.SuccessPart counts as success; any other part subtype gets the failure
        // wording.
        String mailSubject = resolveSubject(templatePart.getSubject(), jobId, jobName, templatePart instanceof Template.SuccessPart, isBackup);

        // Each configured address becomes a TO recipient; an empty list yields a mail with no TO
        // addresses.
        List<Recipient> toRecipients = templatePart.getTo()
                .stream()
                .map(r -> new Recipient(r.getDisplayName(), r.getMailAddress(), Message.RecipientType.TO))
                .toList();

        // The sender's display name is fixed and its address is the SMTP username; the log bytes
        // are attached as text/plain under logFileName.
        return EmailBuilder.startingBlank()
                .from("GDI-Datensicherung", smtpSettings.getUsername())
                .to(toRecipients)
                .withSubject(mailSubject)
                .withAttachment(logFileName, logFileData, "text/plain")
                .withHTMLText(html)
                .buildEmail();
    }

    /**
     * A blank format counts as unset. For example, "Job ${jobId}: ${jobName}" with 7 and "Lohn"
     * gives "Job 7: Lohn".
     */
    public static String resolveSubject(String format, int jobId, String jobName, boolean success, boolean isBackup) {
        if (format != null && !format.isBlank()) {
            // Nutzerdefinierter Betreff mit Platzhaltern ${jobId} und ${jobName}
            return format
                    .replace("${jobId}", String.valueOf(jobId))
                    .replace("${jobName}", jobName);
        }
        // Standard-Betreff basierend auf Erfolg/Fehlschlag
        String type = isBackup ? "Datensicherung" : "Datenwiederherstellung";
        // For example, a successful backup with id 7 named "Lohn" gives "Datensicherung (7) 'Lohn'
        // erfolgreich durchgeführt".
        return success
                ? type + " (%s) '%s' erfolgreich durchgeführt".formatted(jobId, jobName)
                : type + " (%s) '%s' fehlgeschlagen".formatted(jobId, jobName);
    }
}

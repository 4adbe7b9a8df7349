/*
 * Static helpers for the backup application: they build and send the result mail of a backup or
 * restore run, read timestamps, job, process and tenant names from backup and log file names,
 * format sizes and durations, resolve Windows network paths and mapped drives, read version
 * details from Firebird databases, and provide JavaFX conveniences such as clipboard, file chooser
 * folders and key handlers. Many helpers read the shared settings through DataProvider.getData(),
 * so they work on whatever jobs, servers and mail settings are loaded there. For reporting,
 * createHTMLString fills an HTML template, calling createZipFileSizeString for the backup detail
 * rows, and its result is passed as the body to sendBackupNotification. The Firebird helpers open
 * a new JDBC connection on each call and decrypt the server password just before connecting.
 */
package de.torrono.backup.shared.utils;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Mpr;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;

import de.torrono.backup.app.backup.BackupFunctions;
import de.torrono.backup.app.backup.BackupPane;
import de.torrono.backup.app.mailing.SmtpAddRecieverPane;
import de.torrono.backup.app.mailing.oAuth2.AccessToken;
import de.torrono.backup.app.mailing.oAuth2.MissingRefreshTokenException;
import de.torrono.backup.app.mailing.oAuth2.OAuth2Utils;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.stages.PrimaryStage;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.core.crypt.GDICryptUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import lombok.NonNull;

import org.apache.logging.log4j.Logger;
import org.firebirdsql.jdbc.FBDatabaseMetaData;
import org.simplejavamail.api.email.Email;
import org.simplejavamail.api.mailer.Mailer;

public class Utils
{
    /**
     * Mutable global flag. No code in this class reads or writes it, so its meaning depends
     * entirely on callers elsewhere.
     */
    public static boolean AUTO_INSTALL = false;
    /**
     * Anchored at both ends, so a full path with directories in front does not match. Group 1
     * captures the digits in the parentheses. Group 2 captures the text between the hyphen and the
     * first underscore. Group 3 captures the next run of text without underscores. Anything may
     * follow that run before the final .zip.
     */
    public static final Pattern ZIP_PATTERN = Pattern.compile("^GDI-Datensicherung\\((\\d+)\\)-([^_]+)_([^_]+).*\\.zip$");
    /**
     * Info level passed to WNetGetUniversalName. At this level the result buffer starts with a
     * pointer to the UNC string, and getUncForMappedDrive reads that pointer.
     */
    private static final int UNIVERSAL_NAME_INFO_LEVEL = 1;

    /**
     * Runs "net session" and reads exit code 0 as running with administrator rights, because that
     * command fails without them. Any exception counts as not elevated, for example the command
     * being missing off Windows or the wait being interrupted.
     */
    public static boolean isElevated()
    {
        try
        {
            // Standard error is merged into standard output. The output itself is never read; only
            // the exit code matters.
            Process p = new ProcessBuilder("net", "session")
                    .redirectErrorStream(true)
                    .start();
            try
            {
                p.waitFor();
                return p.exitValue() == 0;
            }
            finally
            {
                // The process is destroyed in finally, so its handle is released even when waitFor
                // throws.
                p.destroy();
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Starts the program from its own code location again, elevated through PowerShell
     * Start-Process -Verb RunAs, and passes --auto-install. The location comes from the code
     * source of BackupPane, so it is the jar or class folder that contains that class. The path is
     * placed between single quotes inside the PowerShell command string. If the URI is bad or the
     * launch fails, the stack trace is printed and the current instance keeps running.
     */
    public static void restartAsAdmin()
    {
        try
        {
            Path exePath = Paths.get(BackupPane.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());
            String exe = exePath.toAbsolutePath().toString();

            List<String> command = List.of(
                    "powershell",
                    "-Command",
                    "Start-Process -FilePath '" + exe + "' -Verb RunAs -ArgumentList '--auto-install'"
            );

            new ProcessBuilder(command)
                    .inheritIO()
                    .start();

            // The JVM exits as soon as PowerShell has been started, without waiting for it. The
            // elevation prompt and the new instance then carry on independently.
            System.exit(0);
        }
        catch (URISyntaxException | IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hours are not capped at 24. Minutes and seconds are the totals modulo 60. For example, 3725
     * s gives 3725/3600 = 1 h, 62 % 60 = 2 m and 3725 % 60 = 5 s, so the result is "1h 2m 5s", and
     * 26 hours give "26h 0m 0s". If finished lies before started, every part comes out negative.
     */
    public static String calcDuration(LocalDateTime started, LocalDateTime finished)
    {
        Duration duration = Duration.between(started, finished);
        long hours = duration.toHours();
        long minutes = duration.toMinutes() % 60;
        long seconds = duration.toSeconds() % 60;
        return hours + "h " + minutes + "m " + seconds + "s";
    }

    /**
     * Only paths on a mapped network drive are changed; all other paths come back as the same
     * object. The whole path string is passed to getUncForMappedDrive, not just its drive root, so
     * for example P:\foo resolves to the share path including foo. If the lookup fails, a
     * RuntimeException is thrown.
     */
    public static Path normalizeForLocalProcess(Path p)
    {
        String s = p.toString();

        // Gemappter Netzlaufwerk-Pfad, z.B. P:\foo
        if (isMappedNetworkDrive(s))
            return Paths.get(getUncForMappedDrive(s));

        return p;
    }

    /**
     * Extracts a normalized timestamp from a backup ZIP or log file name.
     *
     * @param fileName The name of the ZIP or log file.
     * @param job      The job the file belongs to.
     * @return The normalized timestamp, or an empty string if none was found.
     */
    public static String extractNormalizedTimestamp(String fileName, Job job)
    {
        // Both extensions are removed wherever they appear in the name, not only at the end.
        fileName = fileName.replace(".log", "").replace(".zip", "");
        String timestamp = "";
        // Names of the form <job name>(Backup)<timestamp>: removing the marker, the hyphens and
        // the underscores leaves only the digits. For example, "Job(Backup)-24-11-2023_16-15-38"
        // becomes "-24-11-2023_16-15-38", then "24112023_161538", then "24112023161538". Any text
        // in front of the job name is kept.
        if (fileName.contains(job.getName() + "(Backup)"))
        {
            timestamp = fileName
                    .replace(job.getName() + "(Backup)", "")
                    .replace("-", "")
                    .replace("_", "");
        }
        else if(fileName.contains("GDI-Datensicherung(%d)-".formatted(job.getId())))
        {
            // Archive names built from the job id. The name is split at underscores; the third
            // part has its dots removed and the fourth part is appended. For example, parts
            // "24.11.2023" and "161538" give "24112023161538". With fewer than four parts the
            // result stays empty.
            String[] parts = fileName.split("_");
            if (parts.length >= 4)
            {
                timestamp = parts[2].replace(".", "")+parts[3];
            }
        }
        // Printed to standard output on every call, including when nothing was found.
        System.out.println("Extracted timestamp from " + fileName + ": " + timestamp);
        return timestamp;
    }

    /**
     * Extracts the job name from a log file name.
     * Example: "TestJob (TestJob)-24.11.23_16-15-38.log" → "TestJob"
     *
     * @param logFileName The name of the log file.
     * @return The job name.
     */
    public static String extractJobName(String logFileName)
    {
        // Versuche zuerst den Namen vor der ersten Klammer zu extrahieren
        int openParen = logFileName.indexOf("(");
        // Everything before the first "(" is the job name, so the Javadoc example yields
        // "TestJob". A job name that itself contains "(" is cut at that point.
        if (openParen != -1)
        {
            return logFileName.substring(0, openParen).trim();
        }

        // Falls keine Klammer gefunden wird, versuche es mit dem ersten "-"
        int dash = logFileName.indexOf("-");
        // Reached only when there is no parenthesis. Text before the first hyphen is used, so
        // "Job-24.11.23.log" gives "Job".
        if (dash != -1)
        {
            return logFileName.substring(0, dash).trim();
        }

        // Fallback: Entferne ".log" und gib den Rest zurück
        return logFileName.replace(".log", "").trim();
    }

    /**
     * Extracts the process name from a log file name.
     * Example: "TestJob (Backup)-24.11.23_16-15-38.log" → "Backup"
     *
     * @param logFileName The name of the log file.
     * @return The process name.
     */
    public static String extractProcessName(String logFileName) {
        // Versuche den Text zwischen der ersten und letzten Klammer zu extrahieren
        int openParen = logFileName.indexOf("(");
        // The text runs from the first "(" to the last ")", so several groups are returned
        // together. For example, "A (B) (C).log" gives "B) (C".
        int closeParen = logFileName.lastIndexOf(")");
        if (openParen != -1 && closeParen != -1 && closeParen > openParen) {
            return logFileName.substring(openParen + 1, closeParen);
        }

        // Fallback: Prüfe auf bekannte Schlüsselwörter
        String lower = logFileName.toLowerCase();
        // The keyword check ignores case. Any name without parentheses and without either keyword
        // is reported as "Backup".
        if (lower.contains("restore") || lower.contains("wiederherstellung")) {
            return "Restore";
        }
        return "Backup";
    }

    public static String extractTenantName(String fileName)
    {
        // Searches for the first backslash after the first "(". If there is no "(", indexOf
        // returns -1, which indexOf treats as 0, so the first backslash of the whole string is
        // used. For example, "X:\Sich(1)\Tenant\file.zip" gives the text between "(1)\" and
        // "\file.zip", which is "Tenant".
        int index1 = fileName.indexOf("\\", fileName.indexOf("("));
        int index2 = fileName.lastIndexOf("\\");

        // At least two distinct backslashes must be found in the right order; otherwise the fixed
        // fallback name is returned.
        if (index1 != -1 && index2 != -1 && index1 < index2)
        {
            return fileName.substring(index1 + 1, index2);
        }

        return "Unbekannt";
    }

    /**
     * Picks the success or error template for backup or restore, fills the counters, the duration
     * and the name placeholders, and returns the HTML. Backups receive a detail table of archive
     * sizes in ${DETAIL_ROWS}. Restores receive comma-separated product and tenant names instead.
     * String.replace substitutes every occurrence of a placeholder, and a placeholder the template
     * does not contain is simply skipped. I/O errors while reading the template propagate as
     * IOException.
     */
    public static String createHTMLString(
            Job job, String duration, Status status, boolean isBackup,
            boolean isStartedWithPlay, int failedDatabases, int completedDatabases,
            Map<Tenant, String> zipFilePaths
                                         ) throws IOException
    {

        String templatePath = "";
        if (isBackup)
        {
            // For backups, both branches of the nested condition reduce to one rule: the success
            // template is used exactly when the status is FINISHED, whatever isStartedWithPlay is.
            templatePath = isStartedWithPlay && status.equals(Status.FINISHED)
                    ? "/template/backup/successTemplate.html"
                    : isStartedWithPlay
                      ? "/template/backup/errorTemplate.html"
                      : status.equals(Status.FINISHED)
                        ? "/template/backup/successTemplate.html"
                        : "/template/backup/errorTemplate.html";
        }
        else
        {
            // Restores use the success template only when they were started with play and the
            // status is FINISHED. For example, a FINISHED restore that was not started with play
            // gets the error template.
            templatePath = isStartedWithPlay && status.equals(Status.FINISHED)
                    ? "/template/restore/successTemplate.html"
                    : "/template/restore/errorTemplate.html";
        }

        String html;
        try (
                InputStream inputStream = BackupFunctions.class.getResourceAsStream(templatePath)
        )
        {
            // getResourceAsStream returns null for a missing classpath resource. The leading slash
            // makes the path absolute within the classpath. Both this check and the catch below
            // turn a missing template into the same RuntimeException.
            if (inputStream == null)
            {
                throw new RuntimeException("Template file not found at: " + templatePath);
            }
            html = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (NullPointerException e)
        {
            throw new RuntimeException("Template file not found at: " + templatePath);
        }

        // Names are collected as "A, " pieces, and the last two characters are cut off afterwards,
        // so "A, B, " becomes "A, B". Tenants of all products end up in one single list.
        StringBuilder productsBuilder = new StringBuilder();
        StringBuilder tenantsBuilder = new StringBuilder();
        // A HashMap, so the order of products in the detail table does not have to follow the
        // order of the job's products.
        Map<Product, List<Tenant>> productsTenants = new HashMap<>();

        for (Product product : job.getProducts())
        {
            productsBuilder.append(product.getName()).append(", ");
            ArrayList<Tenant> currentTenants = new ArrayList<>();
            for (Tenant tenant : product.getTenants())
            {
                tenantsBuilder.append(tenant.getName()).append(", ");
                currentTenants.add(tenant);
            }
            productsTenants.put(product, currentTenants);
        }

        String productNames = productsBuilder.length() > 0 ?
                productsBuilder.substring(0, productsBuilder.length() - 2) : "";
        String tenantNames = tenantsBuilder.length() > 0 ?
                tenantsBuilder.substring(0, tenantsBuilder.length() - 2) : "";

        // Only backups build the size table. It needs the archive paths per tenant, which restores
        // do not use.
        String detailRows = isBackup
                            ? createZipFileSizeString(
                job, zipFilePaths, productsTenants
        ) : "";

        String state;
        // The state text counts both COMPLETED and FINISHED as success. Template selection above
        // looks only at FINISHED.
        if (status.equals(Status.COMPLETED) || status.equals(Status.FINISHED))
        {
            state = "Erfolgreich";
        }
        else
        {
            state = "Fehlgeschlagen";
        }

        if (isBackup)
        {
            // The stored counters plus the current run. For example, stored completed 4, stored
            // failed 1 and state "Erfolgreich" show 5 and 1. The job's own counters are not
            // changed here.
            html = html.replace("${lastStarted}", job.getLastStarted())
                    .replace("${state}", state)
                    .replace("${completedBackup}", String.valueOf(job.getCompletedBackup() + (state.equals("Erfolgreich")
                                                                                              ? 1 : 0)))
                    .replace("${failedBackup}", String.valueOf(job.getFailedBackup() + (state.equals("Fehlgeschlagen")
                                                                                        ? 1 : 0)))
                    .replace("${duration}", duration)
                    .replace("${completedDatabases}", String.valueOf(completedDatabases))
                    .replace("${failedDatabases}", String.valueOf(failedDatabases))
                    .replace("${jobName}", job.getName())
                    .replace(
                            "${DETAIL_ROWS}",
                            detailRows
                    )
                    .replace("${lastReset}", job.getLastReset().toString());

        }
        else
        {
            // Restores show the stored backup counters unchanged, without counting the current
            // run.
            html = html.replace("${lastStarted}", job.getLastStarted())
                    .replace("${state}", state)
                    .replace("${completedBackup}", String.valueOf(job.getCompletedBackup()))
                    .replace("${failedBackup}", String.valueOf(job.getFailedBackup()))
                    .replace("${duration}", duration)
                    .replace("${completedDatabases}", String.valueOf(completedDatabases))
                    .replace("${failedDatabases}", String.valueOf(failedDatabases))
                    .replace("${jobName}", job.getName())
                    .replace("${productNames}", productNames)
                    .replace("${tenantNames}", tenantNames)
                    .replace("${lastReset}", job.getLastReset().toString());
        }
        return html;
    }

    /**
     * Sends a backup notification email with the results.
     *
     * @param job              The backup job.
     * @param status           The status of the backup (success or failure).
     * @param html             The formatted log report in HTML format.
     * @param logFileName      The name of the log file.
     * @param isBackup         Isbackup or restore
     * @param logger           The logger for the result.
     */
    public static void sendBackupNotification(
            Job job, Status status, String html, String logFileName, boolean isBackup,
            Logger logger
                                             )
    {

        // Finds the job's SMTP settings and template by id, picks the success or error part, sets
        // its subject, reads the log file for the attachment, and then sends either through the
        // OAuth2 provider or through a plain SMTP mailer. Success means FINISHED only. Every
        // exception is logged and printed here and never reaches the caller.
        boolean success = status.equals(Status.FINISHED);
        // Hole die SMTP-Einstellungen und Vorlagen
        int smtpSettingsId = job.getSmtpSettingsId();
        int templateId = job.getTemplateId();

        try
        {
            // Hole SMTP-Einstellungen und Vorlage
            SmtpSettings smtpSettings = DataProvider.getData().getMailSettings()
                    .getSmtpSettings()
                    .stream()
                    .filter(s -> s.getId() == smtpSettingsId)
                    .findFirst()
                    .orElse(null);

            // A missing template throws, and the outer catch logs it, so no mail is sent. Missing
            // SMTP settings only become null and are checked further down.
            Template template = DataProvider.getData().getMailSettings().getTemplates()
                    .stream()
                    .filter(t -> t.getId() == templateId)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Kein Template mit der ID " + templateId + " gefunden."
                    ));

            Template.Part templatePart;
            if (success)
            {
                templatePart = template.getSuccessPart();
                // The first argument is passed as null. The two flags select between success or
                // error and between backup or restore for the subject text.
                templatePart.setSubject(Mail.resolveSubject(
                        null, job.getId(), job.getName(), true, isBackup
                ));
            }
            else
            {
                templatePart = template.getErrorPart();
                templatePart.setSubject(Mail.resolveSubject(
                        null, job.getId(), job.getName(), false, isBackup
                ));
            }

            // Handle attachment
            File logFile = new File(logFileName);
            // The attachment carries only the file's base name, not the full path.
            String logFileBaseName = Paths.get(logFileName).getFileName().toString();
            // The whole log file is read into memory before the SMTP settings are checked. A
            // missing or unreadable log ends up in the outer catch, and no mail is sent.
            byte[] logFileData = Files.readAllBytes(logFile.toPath());

            // If the job's SMTP settings id matches no stored settings, nothing is sent and
            // nothing is logged.
            if (smtpSettings != null)
            {
                // The email object is built before the branch, but only the plain SMTP path sends
                // it. The OAuth2 path passes the HTML and the log file name to the provider call
                // directly.
                Email email = Mail.createEmail(
                        templatePart, smtpSettings, logFileBaseName, logFileData,
                        job.getId(), job.getName(), html, isBackup
                                              );
                SmtpSettings clone = smtpSettings.clone();
                if (smtpSettings.isOAuth2())
                {
                    // 1. Hole den Access Token
                    try
                    {
                        // A null or expired token is refreshed with the decrypted refresh token.
                        // The new token is set on the settings object so that later sends can
                        // reuse it; it is not set on the clone.
                        AccessToken accesstoken = smtpSettings.getAccessToken();
                        if (Objects.isNull(accesstoken) || accesstoken.isExpired())
                        {
                            accesstoken = OAuth2Utils.refreshAccessToken(
                                    smtpSettings.getProvider(),
                                    GDICryptUtils.decrypt(smtpSettings.getRefreshToken())
                                                                        );
                            smtpSettings.setAccessToken(accesstoken);
                        }
                        OAuth2Utils.sendEmailByProvider(
                                smtpSettings, templatePart.getTo(),
                                templatePart.getSubject(), html, logFileName
                        );
                    }
                    catch (MissingRefreshTokenException e)
                    {
                        // A missing refresh token ends the method early, so the success message is
                        // skipped. Any other OAuth2 error falls through to the outer catch.
                        logger.error(
                                "E-Mail-Benachrichtigung konnte nicht gesendet werden: " + e.getMessage() +
                                " " +
                                "Bitte in den SMTP-Einstellungen erneut mit Microsoft/Google anmelden.", e
                                    );
                        System.err.println(
                                "Fehler beim Senden der E-Mail-Benachrichtigung: " + e.getMessage()
                                          );
                        return;
                    }
                }
                else
                {
                    // Plain SMTP sends through a mailer built from a clone of the settings and
                    // closes it after sending, also when sending fails.
                    Mailer mailer = Mail.createMailer(clone);
                    try
                    {
                        mailer.sendMail(email);
                    }
                    finally
                    {
                        mailer.close();
                    }
                }
                // Reached only after either send path has returned normally.
                System.out.println("E-Mail-Benachrichtigung gesendet.");
                logger.info("E-Mail-Benachrichtigung gesendet");
            }
        }
        catch (Exception e)
        {
            // The outer handler catches every other failure: the template lookup, reading the log
            // file, the token refresh and sending.
            logger.error("E-Mail-Benachrichtigung konnte nicht gesendet werden.", e);
            System.err.println("Fehler beim Senden der E-Mail-Benachrichtigung: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Divides by 1024 while the quotient is still greater than 1, so a value of exactly 1024 stays
     * in the smaller unit. For example, 1024 gives "1024.00 B" and 1536 gives 1536/1024 = 1.5, so
     * "1.50 KB". The format uses the default locale, so the decimal separator follows that locale.
     */
    public static String convertFileSize(long fileSize)
    {
        // Speichereinheiten als Array definieren
        String[] storageSuffixes = {"B", "KB", "MB", "GB", "TB"};

        // Variable für den aktuellen Index des Suffixes
        int currentIndex = 0;

        // Variable für den aktuellen Wert umgerechnet in KB, MB
        double preciseFileSize = fileSize;

        // Dateigröße durch 1024 teilen, bis sie höchstens 1024 ist
        while (preciseFileSize / 1024 > 1)
        {
            preciseFileSize /= 1024;
            currentIndex++;
        }

        // Formatieren und zurückgeben
        return "%.2f %s".formatted(preciseFileSize, storageSuffixes[currentIndex]);
    }

    /**
     * Divides while the value is at least 1024, and stops at the largest suffix. So 1024 with one
     * decimal place gives "1.0 KB", and sizes beyond the TB range are still shown in TB, for
     * example "2048.0 TB". decimalPlaces becomes the precision of the format pattern.
     */
    public static String convertFileSize(long fileSize, int decimalPlaces)
    {
        // Speichereinheiten als Array definieren
        String[] storageSuffixes = {"B", "KB", "MB", "GB", "TB"};

        // Variable für den aktuellen Index des Suffixes
        int currentIndex = 0;

        // Variable für den aktuellen Wert umgerechnet in KB, MB, etc.
        double preciseFileSize = fileSize;

        // Dateigröße durch 1024 teilen, bis sie kleiner als 1024 ist
        while (preciseFileSize >= 1024 && currentIndex < storageSuffixes.length - 1)
        {
            preciseFileSize /= 1024;
            currentIndex++;
        }

        // Formatieren und zurückgeben
        String formatPattern = "%." + decimalPlaces + "f %s"; // Dynamisches Format mit Anzahl der Dezimalstellen
        // String.format without a locale uses the default locale, as the other overload does.
        return String.format(formatPattern, preciseFileSize, storageSuffixes[currentIndex]);
    }

    /**
     * Builds one table row for each tenant of each product. The job name appears only in the very
     * first row, and each product name only in the first row of that product, which makes the
     * table look grouped. Size texts: no recorded path gives "0 B (Backup fehlgeschlagen)", a path
     * to a file that does not exist gives "0 B", a path that cannot be processed gives "0 B
     * (Pfadfehler)", and an existing archive gives its size from convertFileSize.
     */
    public static String createZipFileSizeString(
            Job job, Map<Tenant, String> zipFilePaths,
            Map<Product, List<Tenant>> productListMap
                                                ) throws IOException
    {

        final String htmlTableRow =
                """
                <tr>
                <td style="border:1px solid lightgrey; text-align: center">${jobName}</td>
                <td style="border:1px solid lightgrey; text-align: center">${productName}</td>
                <td style="border:1px solid lightgrey; text-align: center">${tenantName}</td>
                <td style="border:1px solid lightgrey; text-align: center">${fileSize}</td>
                </tr>""";

        StringBuilder result = new StringBuilder();
        boolean isFirstRun = true;

        for (Product product : productListMap.keySet())
        {
            boolean newProduct = true;
            for (Tenant tenant : productListMap.get(product))
            {
                String sizeString = "N/A";
                // The tenant object is the key in zipFilePaths. A missing entry means no archive
                // was recorded for this tenant.
                String zipPathString = zipFilePaths.get(tenant);

                if (zipPathString != null)
                {
                    try
                    {
                        Path zipPath = Path.of(zipPathString);
                        if (Files.exists(zipPath))
                        {
                            sizeString = convertFileSize(Files.size(zipPath));
                        }
                        else
                        {
                            sizeString = "0 B";
                        }
                    }
                    catch (Exception e)
                    {
                        // Covers invalid path strings and errors from Files.size. The warning goes
                        // to standard error, and the row is still written.
                        sizeString = "0 B (Pfadfehler)";
                        System.err.println(
                                "WARNUNG: Konnte Pfad für Tenant " + tenant.getName() +
                                " nicht verarbeiten: " + e.getMessage()
                                          );
                    }
                }
                else
                {
                    sizeString = "0 B (Backup fehlgeschlagen)";
                }

                String toReplace = htmlTableRow
                        .replace("${jobName}", isFirstRun ? job.getName() : "")
                        .replace("${productName}", newProduct ? product.getName() : "")
                        .replace("${tenantName}", tenant.getName())
                        .replace("${fileSize}", sizeString);

                // Both flags are cleared after every row, so the later rows leave the job and
                // product cells empty.
                newProduct = false;
                isFirstRun = false;
                result.append(toReplace);
            }
        }
        return result.toString();
    }

    /**
     * Compares the pane's group name and recipients with the stored template that has the same id.
     * A different group name counts as a change only when the new name is not blank; in that case
     * the recipients are not compared at all. Recipients are compared only with the "to" list of
     * the stored success part: a different count means changed, and otherwise every new address
     * must appear among the old ones. For example, old [a, b] and new [a, a] count as unchanged.
     * Addresses are compared with exact, case-sensitive equals.
     */
    public static boolean areRecipientsChanged(SmtpAddRecieverPane receiverPane)
    {
        int templateId = receiverPane.getTemplate().getId();
        Template storedTemplate = DataProvider.getData().getMailSettings().getTemplates().stream()
                .filter(t -> t.getId() == templateId).findFirst().orElse(null);

        // Id 0 or a group that is not stored (any more) is reported as unchanged.
        if (templateId == 0 || storedTemplate == null)
        {
            return false;
        }

        if (!Objects.equals(
                receiverPane.getGroupNameField().getText(),
                storedTemplate.getGroupName()
                           )
        )
        {
            return !receiverPane.getGroupNameField().getText().isBlank();
        }

        ObservableList<Template.Recipient> newRecipients = receiverPane.getRecipientList();
        ObservableList<Template.Recipient> oldRecipients = storedTemplate
                .getSuccessPart()
                .getTo();

        if (oldRecipients.size() != newRecipients.size())
        {
            return true;
        }

        ArrayList<String> oldAddresses = oldRecipients.stream().map(Template.Recipient::getMailAddress)
                .collect(Collectors.toCollection(ArrayList::new));

        for (Template.Recipient recipient : newRecipients)
        {
            if (!oldAddresses.contains(recipient.getMailAddress()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True if any stored server matches on all compared fields. A null argument never matches.
     */
    public static boolean doesServerExist(Server server)
    {
        for (Server s : DataProvider.getData().getServers())
        {
            if (compareServers(server, s))
                return true;
        }
        return false;
    }

    /**
     * Host and password must be exactly equal and the ports must match. Username and name are
     * compared without regard to case.
     */
    private static boolean compareServers(Server newServer, Server oldServer)
    {
        if (newServer == null || oldServer == null)
        {
            return false;
        }

        return Objects.equals(oldServer.getHost(), newServer.getHost()) &&
                Objects.equals(oldServer.getPassword(), newServer.getPassword()) &&
                oldServer.getPort() == newServer.getPort() &&
                equalsIgnoreCaseNullSafe(oldServer.getUsername(), newServer.getUsername()) &&
                equalsIgnoreCaseNullSafe(oldServer.getName(), newServer.getName());
    }

    /**
     * Two null values count as equal; a single null never equals a string.
     */
    private static boolean equalsIgnoreCaseNullSafe(String a, String b)
    {
        if (a == null && b == null)
        {
            return true;
        }
        if (a == null || b == null)
        {
            return false;
        }
        return a.equalsIgnoreCase(b);
    }

    /**
     * Walks job, products, tenants and databases, and keeps each database whose path string is a
     * UNC path. The same database object appears once for each place where it is reached.
     */
    public static ArrayList<Database> getDBsWithUNCPath(Job job)
    {
        ArrayList<Database> result = new ArrayList<>();

        for (Product product : job.getProducts())
        {
            for (Tenant tenant : product.getTenants())
            {
                for (Database database : tenant.getDatabases())
                {
                    if (isUncPath(database.getPathProperty().toString()))
                    {
                        result.add(database);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same walk, but it keeps databases on mapped network drives. Off Windows the list is always
     * empty, because isMappedNetworkDrive returns false there.
     */
    public static ArrayList<Database> getDBsWithNetworkPaths(Job job)
    {
        ArrayList<Database> result = new ArrayList<>();

        for (Product product : job.getProducts())
        {
            for (Tenant tenant : product.getTenants())
            {
                for (Database database : tenant.getDatabases())
                {
                    if (isMappedNetworkDrive(database.getPathProperty().toString()))
                    {
                        result.add(database);
                    }
                }
            }
        }
        return result;
    }

    public static boolean isUncPath(String path)
    {
        if (path == null || path.isEmpty())
        {
            return false;
        }

        // Forward slashes are treated like backslashes, so "//srv/share" counts as UNC. Exactly
        // two leading separators are required; "\\\srv" is rejected.
        String normalizedPath = path.replace('/', '\\');

        return normalizedPath.startsWith("\\\\") && !normalizedPath.startsWith("\\\\\\");
    }

    public static boolean isMappedNetworkDrive(String windowsPath)
    {
        // UNC paths are never mapped drives; off Windows there are none.
        if (!com.sun.jna.Platform.isWindows() || windowsPath.startsWith("\\\\"))
        {
            return false;
        }

        // The root of a drive path, for example "P:\", is what GetDriveType expects. Only
        // DRIVE_REMOTE counts as a mapped network drive.
        String root = Paths.get(windowsPath).getRoot().toString();
        int type = Kernel32.INSTANCE.GetDriveType(root);
        return type == WinBase.DRIVE_REMOTE;
    }

    /**
     * Calls WNetGetUniversalName with a 1024-byte buffer first. On ERROR_MORE_DATA the call has
     * written the needed size into size, and the call is repeated once with a buffer of that size.
     * Any other return code throws a RuntimeException that includes the code.
     */
    public static String getUncForMappedDrive(String driveRoot)
    {
        IntByReference size = new IntByReference(1024);
        Memory buffer = new Memory(size.getValue());

        int rc = Mpr.INSTANCE.WNetGetUniversalName(driveRoot, Utils.UNIVERSAL_NAME_INFO_LEVEL, buffer, size);

        if (rc == WinError.ERROR_MORE_DATA)
        {
            buffer = new Memory(size.getValue());
            rc = Mpr.INSTANCE.WNetGetUniversalName(driveRoot, Utils.UNIVERSAL_NAME_INFO_LEVEL, buffer, size);
        }

        if (rc != WinError.ERROR_SUCCESS)
        {
            throw new RuntimeException("WNetGetUniversalName failed, rc=" + rc);
        }

        // The first field of the result is a pointer into the same buffer, so the buffer is still
        // referenced while the UTF-16 string is read.
        Pointer pUnc = buffer.getPointer(0);
        return pUnc.getWideString(0);
    }

    /**
     * Server names that differ only in case match without a DNS lookup; for example "\\FS01\a" and
     * "\\fs01\b" give true. Otherwise both names are resolved and their addresses compared, so a
     * host name and its IP address also match. An invalid path throws IllegalArgumentException,
     * and a name that cannot be resolved throws UnknownHostException.
     */
    public static boolean areOnSameServer(String uncPath1, String uncPath2) throws UnknownHostException
    {
        String server1 = getServerNameFromUNC(uncPath1);
        String server2 = getServerNameFromUNC(uncPath2);

        if (server1.equalsIgnoreCase(server2))
        {
            return true;
        }

        InetAddress address1 = InetAddress.getByName(server1);
        InetAddress address2 = InetAddress.getByName(server2);

        return address1.equals(address2);
    }

    /**
     * Requires a leading double backslash and returns the text up to the next backslash. For
     * example, "\\srv\share\dir" gives "srv", and "\\srv" alone also gives "srv".
     */
    private static String getServerNameFromUNC(String path)
    {
        if (path == null || !path.startsWith("\\\\"))
        {
            throw new IllegalArgumentException("Ungültiger UNC-Pfad: " + path);
        }

        String pathWithoutSlashes = path.substring(2);

        int nextSlashIndex = pathWithoutSlashes.indexOf('\\');
        if (nextSlashIndex == -1)
        {
            return pathWithoutSlashes;
        }

        return pathWithoutSlashes.substring(0, nextSlashIndex);
    }

    /**
     * Every database that refers to serverId is set to server id 0, and its job is marked as not
     * runnable. Nothing is saved to the data store here, so persisting the change is left to the
     * caller. Passing 0 matches databases that have no server and also marks their jobs as not
     * runnable.
     */
    public static void deleteServersFromAllDatabases(int serverId)
    {
        String brokenJobs = "";
        ObservableList<Job> jobs = DataProvider.getData().getJobs();
        for (Job job : jobs)
        {
            boolean foundForThisJob = false;
            for (Product product : job.getProducts())
            {
                for (Tenant tenant : product.getTenants())
                {
                    for (Database database : tenant.getDatabases())
                    {
                        if (database.getServerIdProperty() == serverId)
                        {
                            database.setServerIdProperty(0);
                            job.setIsRunnable(false);
                        }
                    }
                }
            }
        }
    }

    public static void setLastOpenedFolder(DirectoryChooser directoryChooser, String className)
    {
        // The last folder is stored per class name. It is applied only while it still exists;
        // otherwise the chooser keeps its default.
        if (DataProvider.getData().getLastOpenedFolder().get(className) != null)
        {
            File file = new File(DataProvider.getData().getLastOpenedFolder().get(className));
            if (file.exists())
            {
                directoryChooser.setInitialDirectory(file);
            }
        }
    }

    public static void saveLastOpenedFolder(String className, @NonNull File selectedFolder,
                                            boolean isDirectoryChooser)
    {
        // The explicit check mirrors the @NonNull contract and throws with the same message text.
        if (selectedFolder == null)
        {
            throw new NullPointerException("selectedFolder is marked non-null but is null");
        }
        // A directory chooser stores the chosen folder itself, and a file chooser stores the
        // parent folder of the chosen file. Each call writes the whole data store.
        if (isDirectoryChooser)
        {
            DataProvider.getData().getLastOpenedFolder().put(className, selectedFolder.getPath());
        }
        else
        {
            DataProvider.getData().getLastOpenedFolder().put(className, selectedFolder.getParent());
        }
        DataProvider.saveToDataStore();
    }

    public static void setLastOpenedFolder(FileChooser fileChooser, String className)
    {
        // The same lookup as the directory chooser overload, applied to a file chooser.
        if (DataProvider.getData().getLastOpenedFolder().get(className) != null)
        {
            File file = new File(DataProvider.getData().getLastOpenedFolder().get(className));
            if (file.exists())
            {
                fileChooser.setInitialDirectory(file);
            }
        }
    }

    public static void copyToClipboard(String text)
    {
        copyToClipboard(text, "Text in Zwischenablage abgelegt");
    }

    /**
     * Uses the JavaFX system clipboard, which must be accessed on the JavaFX application thread.
     * PrimaryStage.scene must already be attached to a window so that the snackbar can be shown.
     */
    public static void copyToClipboard(String text, String snackbarMessage)
    {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        Snackbar.showMessage(snackbarMessage, 2000, (Stage) PrimaryStage.scene.getWindow());
    }

    public static void openPath(String path)
    {
        File file = new File(path);

        // The existence check and its error snackbar run on the calling thread, which is expected
        // to be the JavaFX thread.
        if (!file.exists())
        {
            Snackbar.showMessage(
                    "%s konnte nicht gefunden werden.".formatted(path), 5000,
                    Snackbar.SnackbarType.ERROR, (Stage) PrimaryStage.scene.getWindow(), 0.08
                                );
            return;
        }

        // Off the JavaFX thread: there Desktop.open blocks the window for good off Windows.
        new Thread(() -> {
            try
            {
                // The file type is checked again inside the thread, so anything that is neither a
                // directory nor a regular file is silently skipped.
                if (file.isDirectory() || file.isFile())
                {
                    Desktop.getDesktop().open(file);
                }
            }
            catch (IOException e)
            {
                // The snackbar is shown through runLater, because UI nodes must only be changed on
                // the JavaFX thread and this code runs on the worker thread.
                Platform.runLater(() -> Snackbar.showMessage(
                        "%s konnte nicht geöffnet werden.".formatted(path), 5000,
                        Snackbar.SnackbarType.ERROR, (Stage) PrimaryStage.scene.getWindow(), 0.08
                                    ));
            }
        }).start();
    }

    /**
     * Whitespace counts as content, so " " returns true. Only null and "" return false.
     */
    public static boolean nonNullOrEmptyString(String str)
    {
        if (Objects.nonNull(str))
        {
            return (!str.isEmpty());
        }
        return false;
    }

    /**
     * A linear scan that returns the key of the first matching entry in the map's iteration order,
     * or null. value must not be null, because equals is called on it. Entries whose value is null
     * simply do not match.
     */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value)
    {
        for (Map.Entry<K, V> entry : map.entrySet())
        {
            if (value.equals(entry.getValue()))
            {
                return entry.getKey();
            }
        }
        return null; // Falls kein passender Wert gefunden wurde
    }

    /**
     * Reads Implementation-Version from the manifest of the jar that contains this package. It is
     * null when running from classes without that attribute.
     */
    public static String getBackuptoolVersion()
    {
        Package pkg = Utils.class.getPackage();
        if (pkg != null)
        {
            String version = pkg.getImplementationVersion();
            if (version != null)
            {
                return version;
            }
        }
        return null;
    }

    /**
     * Installs the filter on every scene the node is later attached to. The listener reacts only
     * to changes of the scene property, so the handler has to be added before the node is placed
     * in a scene. Because it is an event filter, it runs before handlers on the focused control,
     * and consuming the event keeps the key from reaching them.
     */
    public static void addToggleKeyHandler(Node host, KeyCode key, Runnable action)
    {
        host.sceneProperty().addListener((obs, oldScene, newScene) ->
                                         {
                                            if (newScene == null) return;
                                            newScene.addEventFilter(KeyEvent.KEY_PRESSED, ev ->
                                            {
                                                if (ev.getCode() == key)
                                                {
                                                    action.run();
                                                    ev.consume();
                                                }
                                            });
        });
    }

    /**
     * Moves every file except .fdb and .fbk files from sourceRoot to the same relative place under
     * targetRoot, and then removes the directories that are left empty. Database files stay in the
     * source, so their directories and sourceRoot remain. Target directories are created for every
     * source directory, even for those that contain only database files. Existing target files are
     * overwritten.
     */
    public static void moveFilteredContents(Path sourceRoot, Path targetRoot) throws IOException
    {
        Files.walkFileTree(
                sourceRoot, new SimpleFileVisitor<>()
                {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                            throws IOException
                    {
                        // Relativizing maps, for example, sourceRoot\a\b to targetRoot\a\b.
                        // sourceRoot itself maps to targetRoot, because its relative path is
                        // empty.
                        Path targetDir = targetRoot.resolve(sourceRoot.relativize(dir));
                        Files.createDirectories(targetDir);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                    {
                        String fileName = file.getFileName().toString().toLowerCase();
                        // The name is lowercased first, so "DATA.FDB" also stays in place.
                        if (!fileName.endsWith(".fdb") && !fileName.endsWith(".fbk"))
                        {
                            Path targetFile = targetRoot.resolve(sourceRoot.relativize(file));
                            Files.move(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                }
                          );

        // A second, separate walk after all moves, because a directory can only be seen as empty
        // once its files are gone.
        try (Stream<Path> walk = Files.walk(sourceRoot))
        {
            walk.sorted(Comparator.reverseOrder())
                    .filter(Files::isDirectory)
                    .forEach(dir ->
                             {
                                 try
                                 {
                                     // Walk order is reversed, so children come before parents and
                                     // a directory emptied by deleting its subfolders is itself
                                     // deleted. sourceRoot is removed too when it ends up empty.
                                     // The listing is closed before the delete, as its open handle
                                     // would keep Windows from deleting the directory.
                                     boolean empty;
                                     try (Stream<Path> entries = Files.list(dir))
                                     {
                                         empty = entries.findFirst().isEmpty();
                                     }
                                     if (empty)
                                     {
                                         Files.delete(dir);
                                     }
                                 }
                                 catch (IOException e)
                                 {

                                     // Verzeichnis ist wahrscheinlich nicht leer, kann also einfach ignoriert werden.
                                     System.err.println(
                                             "Konnte Verzeichnis nicht löschen (wahrscheinlich nicht leer): " + dir
                                                       );
                                 }
                             });
        }
    }

    public static long getDirectorySize(Path path) throws IOException
    {
        // Sums the lengths of all regular files in the tree. If path is a single file, the walk
        // yields only that file, so its own length is returned.
        try (Stream<Path> paths = Files.walk(path))
        {
            return paths
                    .filter(p -> p.toFile().isFile())
                    .mapToLong(p -> p.toFile().length())
                    .sum();
        }
    }

    /**
     * Connects to the server with smbj, authenticates with the given credentials, opens the share
     * and returns the free space available to this user in bytes. The cast throws
     * ClassCastException when the share is not a disk share, which is why the method declares it.
     * The connection and the share are closed by try-with-resources.
     */
    public static long getUsableSpaceSmbj(
            String serverIp, String shareName, String domain, String username, String password
                                         ) throws IOException, SMBApiException, ClassCastException
    {
        SMBClient client = new SMBClient();
        try (
                Connection connection = client.connect(serverIp)
        )
        {

            AuthenticationContext ac =
                    new AuthenticationContext(username, password.toCharArray(), domain);
            Session session = connection.authenticate(ac);

            try (DiskShare share = (DiskShare) session.connectShare(shareName))
            {
                return share.getShareInformation().getCallerFreeSpace();
            }
        }
    }

    public static String getIpFromUnc(String uncPath) throws UnknownHostException
    {
        // Hostname nach dem Prefix extrahieren
        String hostname = uncPath.replaceFirst("^\\\\\\\\", "").split("[\\\\/]+")[0];

        InetAddress address = InetAddress.getByName(hostname);
        return address.getHostAddress();
    }

    /**
     * Finds the database's server by its stored id. If no server matches, the fixed fallback text
     * is returned without connecting.
     */
    public static String getOnDiskStructure(Database database)
    {
        Server server = DataProvider.getData().getServers().stream()
                .filter(s -> s.getId() == database.getServerIdProperty())
                .findFirst().orElse(null);
        if (Objects.isNull(server))
        {
            return "Konnte nicht ermittelt werden";
        }
        return getOnDiskStructure(database, server);
    }

    public static String getOnDiskStructure(Database database, Server server)
    {
        String fbURL = "jdbc:firebirdsql://" + server.getHost() + ":" + server.getPort() +
                "/" + database.getPathProperty();
        try (java.sql.Connection connection = DriverManager.getConnection(
                fbURL, server.getUsername(), GDICryptUtils.decrypt(server.getPassword())
        );)
        {
            DatabaseMetaData metaData = connection.getMetaData();
            if (!(metaData instanceof FBDatabaseMetaData fbMetaData))
            {
                return "Konnte nicht ermittelt werden";
            }

            int odsMajor = fbMetaData.getOdsMajorVersion();
            int odsMinor = fbMetaData.getOdsMinorVersion();

            return "%d.%d".formatted(odsMajor, odsMinor);
        }
        catch (SQLException e)
        {
            return "Konnte nicht ermittelt werden";
        }
        catch (Exception e)
        {
            return "Konnte nicht ermittelt werden";
        }
    }

    /**
     * Returns "ProgrammTyp" and, if one was found, "ProgVersion". The map is empty when server is
     * null or when any step throws. The stored type "BLINE" is reported as "ZEIT" when the table
     * ZT_SPRACHE exists, and its version query is limited to rows with IND1 = 'BLINE'. Any other
     * type is passed on as read, which may be "", together with the version of the first matching
     * row.
     */
    public static Map<String, String> getProgInfo(Database database, Server server)
    {
        Map<String, String> info = new HashMap<>();
        if (server == null)
        {
            return info;
        }

        String dbUrl = "jdbc:firebirdsql://" + server.getHost() + ":" + server.getPort() +
                "/" + database.getPathProperty();

        try (
                java.sql.Connection conn = DriverManager.getConnection(
                        dbUrl, server.getUsername(), GDICryptUtils.decrypt(server.getPassword())
                                                                      )
        )
        {
            String gdidefTyp = getProgramTypFromGDIDEF(conn);
            String programmTyp;
            String progVersion;

            if ("BLINE".equalsIgnoreCase(gdidefTyp))
            {
                programmTyp = checkIfTableExists(conn, "ZT_SPRACHE") ? "ZEIT" : "BLINE";
                progVersion = getProgVersionFromGDIDEF(conn, "BLINE");
            }
            else
            {
                programmTyp = gdidefTyp;
                progVersion = getProgVersionFromGDIDEF(conn, null);
            }

            if (progVersion != null)
            {
                // The version text is trimmed and its line breaks are removed before it is stored.
                info.put("ProgVersion", progVersion.trim().replace("\n", ""));
            }
            info.put("ProgrammTyp", programmTyp);

            return info;
        }
        catch (Exception e)
        {
            System.err.println(
                    "WARNUNG: Produktinformationen für DB " + database.getNameProperty() +
                    " konnten nicht ermittelt werden: " + e.getMessage()
                              );
            return new HashMap<>();
        }
    }

    /**
     * The name is used as a pattern in the metadata lookup. Any row means the table exists, and an
     * SQLException counts as not existing.
     */
    private static boolean checkIfTableExists(java.sql.Connection conn, String tableName)
    {
        try
        {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet rs = metaData.getTables(null, null, tableName, null);
            return rs.next();
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * Only the first 'VI' row is used. No row, a null value or an SQLException all give "".
     */
    private static String getProgramTypFromGDIDEF(java.sql.Connection conn)
    {
        try
        {
            PreparedStatement productInfoSQL = conn.prepareStatement(
                    "Select IND1 as ProgrammTyp FROM GDIDEF WHERE SatzArt = 'VI'"
            );
            ResultSet rs = productInfoSQL.executeQuery();
            if (!rs.next())
            {
                return "";
            }
            String programmTyp = rs.getString("ProgrammTyp");
            return programmTyp != null ? programmTyp.trim().replace("\n", "") : "";
        }
        catch (SQLException e)
        {
            return "";
        }
    }

    private static String getProgVersionFromGDIDEF(java.sql.Connection conn, String ind1)
    {
        String sql = "Select F1 as ProgVersion FROM GDIDEF WHERE SatzArt = 'VI'" +
                (ind1 != null
                 ? " AND IND1 = ?"
                 : "");
        // The IND1 filter is bound as a parameter only when it is given. No row or an SQLException
        // gives null.
        try (PreparedStatement productInfoSQL = conn.prepareStatement(sql))
        {
            if (ind1 != null)
            {
                productInfoSQL.setString(1, ind1);
            }
            ResultSet rs = productInfoSQL.executeQuery();
            if (!rs.next())
            {
                return null;
            }
            return rs.getString("ProgVersion");
        }
        catch (SQLException e)
        {
            return null;
        }
    }

    /**
     * Compares the dot-separated numbers from left to right, and missing parts count as 0. For
     * example, "1.2" against "1.2.0" are equal, so the result is false. "1.10" against "1.9"
     * compares 10 > 9, so false. "2.1.3" against "2.2" finds 1 < 2, so true. Missing input or a
     * part of the actual version that is not a number counts as below the minimum.
     */
    public static boolean isVersionBelowMinimum(String actualVersion, String minRequiredVersion)
    {
        if (actualVersion == null || actualVersion.isEmpty() ||
                minRequiredVersion == null || minRequiredVersion.isEmpty())
        {
            return true; // Wenn Daten fehlen, gilt die Version als ungültig.
        }

        String[] actualParts = actualVersion.split("[.]");
        String[] requiredParts = minRequiredVersion.split("[.]");

        int length = Math.max(actualParts.length, requiredParts.length);
        for (int i = 0; i < length; i++)
        {
            int v1 = 0, v2 = 0;
            if (i < actualParts.length)
            {
                try
                {
                    v1 = Integer.parseInt(actualParts[i].trim());
                }
                catch (NumberFormatException e)
                {
                    // Ungültiges Format, Version als ungültig betrachten.
                    return true;
                }
            }
            if (i < requiredParts.length)
            {
                // This parse has no catch, so a part of the minimum that is not a number throws
                // NumberFormatException to the caller.
                v2 = Integer.parseInt(requiredParts[i].trim());
            }

            if (v1 < v2)
            {
                return true; // Ist-Version ist niedriger.
            }
            if (v1 > v2)
            {
                return false; // Ist-Version ist höher.
            }
        }

        return false; // Versionen sind gleich.
    }

    /**
     * Writes one block of "Key: value" lines for each database, each ending with a line of 45
     * dashes. timeStamp must match dd-MM-yyyy_HH-mm-ss, otherwise DateTimeParseException is thrown
     * before any block is written. For example, "24-11-2023_16-15-38" becomes "24.11.23 16:15".
     */
    public static String buildZipCommentString(Job job, Product product, Tenant tenant, List<Database> databases, String timeStamp)
    {
        StringBuilder result = new StringBuilder();
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");

        LocalDateTime dateTime = LocalDateTime.parse(timeStamp, inputFormatter);
        String formattedTimeStamp = dateTime.format(outputFormatter);
        for (Database db : databases)
        {
            String dbName = "";
            String mandName = "";
            String pfad = "";
            String sichDatum = "";
            String odsVersion = "";
            String rechnerName = "";
            String progVersion = "";
            String programmTyp = "";
            String fbVersion = "";
            String gJahr = "";
            String jobId = "";
            String jobName = "";
            String productName = "";

            dbName = db.getNameProperty();
            mandName = tenant.getName();
            pfad = db.getPathProperty().toString();
            sichDatum = formattedTimeStamp;
            // getOnDiskStructure opens its own connection, so each database needs up to two
            // connections: that one and the one below.
            odsVersion = getOnDiskStructure(db);
            rechnerName = getRechnerName(db);
            jobId = String.valueOf(job.getId());
            productName = product.getName();
            jobName = job.getName();

            Server server = DataProvider.getData().getServers().stream()
                    .filter(s -> s.getId() == db.getServerIdProperty())
                    .findFirst().orElse(null);

            if (Objects.isNull(server))
            {
                // A database whose server id matches no stored server produces no block at all,
                // even though its ODS and host name were already computed.
                continue;
            }

            String dbUrl = "jdbc:firebirdsql://" + server.getHost() + ":" + server.getPort() +
                    "/" + db.getPathProperty();

            try (
                    java.sql.Connection conn = DriverManager.getConnection(
                            dbUrl, server.getUsername(), GDICryptUtils.decrypt(server.getPassword())
                                                                          );
                    PreparedStatement productInfoSQL = conn.prepareStatement(
                            "Select F1 as ProgVersion, IND1 as ProgrammTyp, W4 as FirebirdVersion " +
                                    "FROM GDIDEF " +
                                    "WHERE SatzArt = 'VI'"
                                                                            );
                    PreparedStatement gJahrSQL = conn.prepareStatement(
                            "SELECT W1, W2  FROM GDIDEF g WHERE Satzart = 'FA2' "
                                                                      );
            )
            {
                // The loops keep the values of the last row. Each value ends with "\n", so the
                // optional lines appended below end their own lines.
                ResultSet rs = productInfoSQL.executeQuery();
                while (rs.next())
                {
                    progVersion = rs.getString("ProgVersion") + "\n";
                    programmTyp = rs.getString("ProgrammTyp") + "\n";
                    fbVersion = rs.getString("FirebirdVersion") + "\n";

                }
                // The fiscal-year line is built from W1 and W2 of the last 'FA2' row, for example
                // "2023 - 2024".
                ResultSet rsJahr = gJahrSQL.executeQuery();
                while (rsJahr.next())
                {
                    gJahr = rsJahr.getString("W1") + " - " + rsJahr.getString("W2") + "\n";
                }
            }
            catch (Exception e)
            {
                // Zusatzinformationen sind optional und werden dann weggelassen
            }

            // "DBName" is followed by a blank line. The GJahr, FBVersion, ProgVersion and
            // ProgrammTyp lines appear only when their values were read, and they carry their own
            // line breaks.
            result.append("JobID: ")
                    .append(jobId)
                    .append("\n")
                    .append("Job: ")
                    .append(jobName)
                    .append("\n")
                    .append("Produkt: ")
                    .append(productName)
                    .append("\n")
                    .append("DBName: ")
                    .append(dbName)
                    .append("\n".repeat(2))
                    .append("MandName: ")
                    .append(mandName)
                    .append("\n")
                    .append(gJahr.isEmpty() ? "" : "GJahr: " + gJahr)
                    .append("Pfad: ")
                    .append(pfad)
                    .append("\n")
                    .append("SichDatum: ")
                    .append(sichDatum)
                    .append("\n")
                    .append("RechnerName: ")
                    .append(rechnerName)
                    .append("\n")
                    .append("ODSVersion: ")
                    .append(odsVersion)
                    .append("\n")
                    .append(fbVersion.isEmpty() ? "" : "FBVersion: " + fbVersion)
                    .append(progVersion.isEmpty() ? "" : "ProgVersion: " + progVersion)
                    .append(programmTyp.isEmpty() ? "" : "ProgrammTyp: " + programmTyp)
                    .append("-".repeat(45))
                    .append("\n");
        }
        return result.toString();
    }

    /**
     * For a UNC path, the string is split at backslashes: "\\srv\share\db.fdb" gives ["", "",
     * "srv", ...], so element 2 is the server name. For any other path, the local host name is
     * used, and "Localhost" is returned if it cannot be found.
     */
    private static String getRechnerName(Database database)
    {
        Path dbPath = database.getPathProperty();
        if (isUncPath(dbPath.toString()))
        {
            String[] split = dbPath.toString().split("\\\\");
            return split[2];
        }
        else
        {
            try
            {
                return InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                return "Localhost";
            }
        }
    }
}

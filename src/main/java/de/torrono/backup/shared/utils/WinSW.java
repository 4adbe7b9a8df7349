package de.torrono.backup.shared.utils;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.stages.PrimaryStage;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

/**
 * Hilfsklasse für die Verwaltung eines als Windows-Dienst installierten
 * Backup-Programms mithilfe des WinSW-Tools.
 *
 * <p>Diese Klasse bietet statische Methoden zur Installation, Deinstallation
 * sowie Steuerung (Start, Stop, Restart) des Dienstes
 * {@code GDI-Datensicherung}. Außerdem können Dienstkonten gesetzt und Hilfe
 * geöffnet werden.</p>
 *
 * <p>Enthält außerdem:</p>
 * <ul>
 *     <li>Logon-Test mit LogonUser()</li>
 *     <li>Prüfung der Dienstkonto-Konfiguration (Win32_Service)</li>
 *     <li>Integrierbare JavaFX-Dialoge mit F1-Hilfeunterstützung</li>
 * </ul>
 *
 */
public class WinSW {

    /**
     * The service paths hang off the JVM working directory, which is the same root installWinSW
     * extracts into, so the archive's entries must sit under this folder name for isWinSWInstalled
     * to see them.
     */
    private static final Path SERVICE_DIRECTORY = Path.of(System.getProperty("user.dir"), "GDI-Datensicherung-Service");
    private static final Path EXE = SERVICE_DIRECTORY.resolve("GDI-Datensicherung-Service.exe");
    private static final Path XML = SERVICE_DIRECTORY.resolve("GDI-Datensicherung-Service.xml");
    private static final String SERVICE_NAME = "GDI-Datensicherung";
    /**
     * Minimum gap between two help openings in openHelpDocumentation: 30 000 ms, that is 30
     * seconds.
     */
    private static final long HELP_REOPEN_DELAY_MS = 30_000;
    /**
     * Starts at 0, so the first call always passes the delay check in openHelpDocumentation.
     */
    private static long lastOpenedHelpTime = 0;
    /**
     * Stays NonExistent until a status query or command updates it. Some callers set it directly
     * and others via Platform.runLater, so listeners run on whichever thread performs the set.
     */
    private static final ObjectProperty<State> winSWProperty = new SimpleObjectProperty<>(State.NonExistent);

    /**
     * Property zur Beobachtung des aktuellen Dienstzustands.
     *
     * @return ObjectProperty des aktuellen {@link State}
     */
    public static ObjectProperty<State> winSWProperty() {
        return winSWProperty;
    }

    /**
     * Prüft, ob der Dienst in seiner erwarteten Verzeichnisstruktur installiert ist.
     *
     * @return true, wenn alle erforderlichen Dienstdateien und -ordner existieren
     */
    public static boolean isWinSWInstalled() {
        return Files.isDirectory(SERVICE_DIRECTORY) && Files.isExecutable(EXE) && Files.isRegularFile(XML);
    }

    /**
     * Entpackt die mitgelieferte ZIP-Datei mit dem Dienst in das Arbeitsverzeichnis.
     *
     * @throws URISyntaxException wenn die Ressourcen-URL fehlerhaft ist
     * @throws IOException wenn die ZIP-Datei nicht gefunden oder nicht entpackt werden konnte
     */
    public static void installWinSW() throws URISyntaxException, IOException {
        // The root is absolute and normalized because extractZip compares each normalized entry
        // path against it with startsWith.
        Path targetRoot = Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();

        try (InputStream zipStream = WinSW.class.getResourceAsStream("/GDI-Datensicherung-Service.zip");) {
            if (zipStream == null)
                throw new IOException("ZIP-Datei nicht gefunden.");
            extractZip(zipStream, targetRoot);
        }
        // java.util.zip keeps no permission bits, so off Windows the unpacked executable is made
        // runnable here.
        if (!com.sun.jna.Platform.isWindows()) EXE.toFile().setExecutable(true);

        // Unpacking registers and starts no service, so the state is not Started here; the next
        // status query reports the real one.
        winSWProperty.set(State.NonExistent); // direkt nach erfolgreichem Entpacken
    }

    /**
     * Entpackt eine ZIP-Datei in das Zielverzeichnis.
     *
     * @param zipStream Eingabestream einer ZIP-Datei
     * @param targetRoot Zielverzeichnis
     * @throws IOException bei Extraktionsfehlern
     */
    private static void extractZip(InputStream zipStream, Path targetRoot) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // normalize removes ".." segments before the check, so "../x" resolves outside
                // targetRoot. Such an entry aborts the whole extraction, and entries already
                // written stay on disk.
                Path resolved = targetRoot.resolve(entry.getName()).normalize();
                // 🔒 Schutz vor Zip Slip
                if (!resolved.startsWith(targetRoot)) {
                    throw new IOException("Ungültiger ZIP-Eintrag außerhalb des Zielverzeichnisses: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(resolved);
                } else {
                    // Parent folders are created for file entries whose directory entry is absent
                    // or comes later in the archive.
                    if (resolved.getParent() != null)
                        Files.createDirectories(resolved.getParent());
                    // Copies only the current entry's bytes, overwriting files left by an earlier
                    // install.
                    Files.copy(zis, resolved, StandardCopyOption.REPLACE_EXISTING);
                }

                zis.closeEntry();
            }
        }
    }

    /**
     * Führt einen WinSW-Befehl aus und liefert Exit-Code sowie Ausgaben.
     *
     * @param command Ausgeführter Befehl
     * @return {@link Result}-Objekt
     */
    private static Result executeWinSW(WinSWCommand command) {
        // Only the executable's existence is checked here, not the full layout tested by
        // isWinSWInstalled.
        if (!EXE.toFile().exists())
            throw new RuntimeException("Dienstdatei nicht gefunden: " + EXE.toString());

        try {
            // The tool runs inside the service folder with the lowercase command name as its only
            // argument, for example STATUS becomes "status".
            Process process = new ProcessBuilder()
                .command(EXE.toString(), command.toString())
                .redirectInput(ProcessBuilder.Redirect.PIPE)
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .directory(SERVICE_DIRECTORY.toFile())
                .start();

            try {
                // Waits at most 30 seconds; exitValue below requires the process to have ended by
                // then.
                process.waitFor(30, TimeUnit.SECONDS);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (
                    InputStream stdout = process.getInputStream();
                    InputStream stderr = process.getErrorStream();
                ) {
                    stdout.transferTo(out);
                    ByteArrayOutputStream err = new ByteArrayOutputStream();
                    stderr.transferTo(err);
                    return new Result(process.exitValue(), out.toString(), err.toString());
                }
            } finally {
                // destroy runs even when reading or exitValue fails; after a normal exit it has no
                // effect.
                process.destroy();
            }

        } catch (IOException | InterruptedException e) {
            // Checked I/O and interrupt errors become unchecked, with the command name in the
            // message.
            throw new RuntimeException("Fehler beim Ausführen des WinSW-Kommandos: " + command, e);
        }
    }

    /**
    * Ermittelt den aktuellen Status des Dienstes über den WinSW-Befehl "status".
    *
    * Die Ausgabe wird direkt als Name eines {@link State} interpretiert; bei
    * unbekannter Ausgabe oder Fehler wird {@link State#NonExistent} geliefert.
    */
    public static State getServiceState() {
        // This call blocks for up to 30 seconds. The property update is posted to the FX thread,
        // so the returned value may be newer than the property for a short time.
        Result r = executeWinSW(WinSWCommand.STATUS);
        System.out.println("Status-Ergebnis: " + r);

        if (r.exitCode() == 0) {
            // The stripped output must equal a constant name exactly, including case. "Stopped"
            // maps to State.Stopped, while "stopped" or any other text maps to NonExistent.
            State state = Optional.ofNullable(r.out().strip())
                    .map(s -> {
                        try {
                            return State.valueOf(s);
                        } catch (IllegalArgumentException e) {
                            System.err.println("Ungültiger Statuswert: " + s);
                            return State.NonExistent;
                        }
                    })
                    .orElse(State.NonExistent);

            Platform.runLater(() -> {
                winSWProperty.set(state);
            });

            return state;
        }

        // A nonzero exit code is reported as a missing service, not thrown.
        System.err.println("Fehler beim Abrufen des Dienststatus: " + r.err());
        Platform.runLater(() -> {
            winSWProperty.set(State.NonExistent);
        });
        return State.NonExistent;
    }

        /**
    * Installiert den Dienst mit dem angegebenen Dienstkonto.
    * WICHTIG: Das Konto muss vorher das Logon-Recht besitzen!
    *
    * Logon prüfen:
    * 1. Secpol.msc öffnen
    * 2. Lokale Richtlinien → Zuweisen von Benutzerrechten
    * 3. Benutzerkonto "Anmelden als Dienst" hinzufügen
    */
    public static void installService(String username, String password) {
        String user = username;
        String domain = "";

        if (username.contains("\\")) {
            String[] parts = username.split("\\\\", 2);
            domain = parts[0];
            user = parts[1];
        }

        WinNT.HANDLEByReference ph = new WinNT.HANDLEByReference();
        // These credentials are tested before anything is registered, so wrong account data is
        // reported while no service exists yet.
        // LogonUser exists only on Windows; elsewhere the account is not tested.
        boolean loggedOn = !com.sun.jna.Platform.isWindows() || Advapi32.INSTANCE.LogonUser(user, domain, password, WinBase.LOGON32_LOGON_SERVICE, WinBase.LOGON32_PROVIDER_DEFAULT, ph);

        if (!loggedOn) {
            // The error code must be read right after the failed LogonUser, before other native
            // calls replace it.
            int err = Kernel32.INSTANCE.GetLastError();
            String logonMessage;

            switch (err) {
                case WinError.ERROR_LOGON_FAILURE -> logonMessage = "LogonUser fehlgeschlagen (1326):\nUngültiger Benutzername oder Passwort.";
                case WinError.ERROR_NO_LOGON_SERVERS -> logonMessage = "LogonUser fehlgeschlagen (1311):\nDie angegebene Domäne existiert nicht.";
                case WinError.ERROR_LOGON_TYPE_NOT_GRANTED -> logonMessage = "LogonUser fehlgeschlagen (1385):\nDas Konto besitzt nicht das Recht 'Anmelden als Dienst'.\nEine Anleitung zur Rechtevergabe finden Sie in der Programmhilfe (F1).";
                default -> logonMessage = "LogonUser fehlgeschlagen (Fehlercode " + err + ").\nBitte prüfen Sie Benutzername (DOMAIN\\USER), Passwort und Rechte.";
            }

            Alert alert = new Alert(Alert.AlertType.ERROR, logonMessage, ButtonType.OK);
            // showAndWait requires the JavaFX application thread, and the primary stage's scene
            // must already exist.
            alert.initOwner(PrimaryStage.scene.getWindow());
            alert.setTitle("Dienstkonto-Logon fehlgeschlagen");

            // Only the error about the missing service logon right gets F1 help, matching the hint
            // in its message.
            if (err == WinError.ERROR_LOGON_TYPE_NOT_GRANTED) {
                attachF1Help(alert, "https://docs.example/wiki/Anleitung+Rechtevergabe+-+Anmelden+als+Dienst");
            }

            alert.showAndWait();
            return;
        }
        // The logon handle serves only as a test and is closed right away.
        if (com.sun.jna.Platform.isWindows()) Kernel32.INSTANCE.CloseHandle(ph.getValue());

        Result r = executeWinSW(WinSWCommand.INSTALL);
        System.out.println("INSTALL: " + r);

        if (r.exitCode() != 0) {
            // A failed install leaves the property at NonExistent and throws with the tool's error
            // output.
            winSWProperty.set(State.NonExistent);
            throw new RuntimeException("Fehler bei WinSW INSTALL: " + r.err());
        }

        // Konto korrekt konfigurieren
        try {
            // The full username as entered, including any domain, is passed here, not the split
            // parts. sc takes each option name ("obj=", "password=") and its value as two
            // arguments.
            Process p = new ProcessBuilder("sc", "config", SERVICE_NAME, "obj=", username, "password=", password).start();

            try {
                // Same rule as in executeWinSW: exitValue below needs the process to have ended
                // within 10 seconds.
                p.waitFor(10, TimeUnit.SECONDS);
                String result;
                try (InputStream stdout = p.getInputStream();) {
                    result = new String(stdout.readAllBytes());
                }

                if (p.exitValue() != 0) {
                    winSWProperty.set(State.NonExistent);
                    throw new RuntimeException("Fehler beim Konfigurieren des Dienstkontos:\n" + result);
                }

                // Set once the account is configured; no start command is issued here.
                winSWProperty.set(State.Started);

            } finally {
                p.destroy();
            }
        } catch (Exception e) {
            winSWProperty.set(State.NonExistent);
            throw new RuntimeException("Fehler beim Konfigurieren des Dienstkontos", e);
        }
    }

    /**
     * Fügt einem Dialog einen F1-Hilfe-Schalter hinzu.
     *
     * @param alert Der JavaFX-Alert
     * @param url Hilfe-URL
     */
    private static void attachF1Help(Alert alert, String url) {
        // The accelerator is bound to the dialog pane's scene when the dialog is shown, so F1 acts
        // only in this dialog.
        alert.setOnShown(e -> {
            // Unlike openHelpDocumentation, this path has no reopen delay; each F1 press opens the
            // browser.
            Runnable openHelp = () -> {
                try {
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(new URI(url));
                    } else {
                        System.err.println("Desktop-Browser wird nicht unterstützt.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A browse failure appears as a second dialog owned by the alert.
                    Alert err = new Alert(Alert.AlertType.ERROR, "Die Hilfe konnte nicht geöffnet werden:\n" + ex.getMessage(), ButtonType.OK);
                    err.initOwner(alert.getDialogPane().getScene().getWindow());
                    err.setTitle("Fehler beim Öffnen der Hilfe");
                    err.showAndWait();
                }
            };

            alert.getDialogPane().getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F1), openHelp);
        });
    }

    /**
     * Prüft, ob der Dienst unter LocalSystem läuft.
     */
    public static boolean isRunningAsLocalSystem() {
        try {
            // The service name inside the query string must match SERVICE_NAME.
            Process process = new ProcessBuilder("powershell.exe", "-Command",
                    "(Get-WmiObject -Class Win32_Service -Filter \"Name='GDI-Datensicherung'\").StartName")
                    .redirectErrorStream(true)
                    .start();

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream stdout = process.getInputStream();) {
                    stdout.transferTo(output);
                }

                // The output has already been read to its end, so this wait usually returns at
                // once.
                process.waitFor(5, TimeUnit.SECONDS);

                String startName = output.toString().strip();
                // The comparison ignores case; empty output, as for a missing service, gives
                // false.
                return startName.equalsIgnoreCase("LocalSystem");
            } finally {
                process.destroy();
            }

        } catch (Exception e) {
            // Any failure to run the query is treated as LocalSystem.
            return true;
        }
    }

    /**
     * Überprüft, ob der Dienst korrekt installiert ist.
     *
     * <p>Dabei wird sichergestellt, dass die Ausgabe von "sc qc" enthält:</p>
     * <ul>
     *   <li>einen Dienstnamen (SERVICE_NAME)</li>
     *   <li>einen Binary-Pfad (BINARY_PATH_NAME)</li>
     * </ul>
     *
     * @return {@code true}, wenn die Konfiguration passt, sonst {@code false}
     */
    public static boolean isServiceInstalledCorrectly() {
        try {
            Process process = new ProcessBuilder("sc", "qc", SERVICE_NAME)
                    .redirectErrorStream(true)
                    .start();

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream stdout = process.getInputStream();) {
                    stdout.transferTo(output);
                }

                process.waitFor(5, TimeUnit.SECONDS);

                String result = output.toString();

                // Only the presence of both labels is checked, not their values; output lacking
                // either label, as with an sc error message, yields false.
                return result.contains("SERVICE_NAME") && result.contains("BINARY_PATH_NAME");
            } finally {
                process.destroy();
            }
        } catch (Exception e) {
            // A failure to run sc counts as not installed.
            return false;
        }
    }

    /**
     * Installiert den Dienst direkt über WinSW.
     *
     * @throws RuntimeException bei Fehlern
     */
    public static void installService() {
        // Unlike installService(String, String), this does no logon test and no account
        // configuration.
        Result r = executeWinSW(WinSWCommand.INSTALL);
        System.out.println(r);
        if (r.exitCode() == 0) {
            winSWProperty.set(State.Started);
            return;
        }

        // Thrown without a message; the Result is only printed to standard output. The other
        // service commands below do the same.
        throw new RuntimeException();
    }

    /**
     * Deinstalliert den Dienst vollständig.
     *
     * @throws RuntimeException wenn Deinstallation fehlschlägt
     */
    public static void uninstallService() {
        Result r = executeWinSW(WinSWCommand.UNINSTALL);
        System.out.println(r);
        if (r.exitCode() == 0) {
            winSWProperty.set(State.NonExistent);
            return;
        }
        throw new RuntimeException();
    }

    /**
     * Startet den Dienst.
     */
    public static void startService() {
        Result r = executeWinSW(WinSWCommand.START);
        System.out.println(r);
        if (r.exitCode() == 0) {
            winSWProperty.set(State.Started);
            return;
        }
        throw new RuntimeException();
    }

    /**
     * Stoppt den Dienst.
     */
    public static void stopService() {
        Result r = executeWinSW(WinSWCommand.STOP);
        System.out.println(r);
        if (r.exitCode() == 0) {
            winSWProperty.set(State.Stopped);
            return;
        }
        throw new RuntimeException();
    }

    /**
     * Startet den Dienst neu.
     *
     * @throws RuntimeException bei Fehlern
     */
    public static void restartService() {
        Result r = executeWinSW(WinSWCommand.RESTART);
        System.out.println(r);
        if (r.exitCode() == 0) {
            winSWProperty.set(State.Started);
            return;
        }
        throw new RuntimeException();
    }

    /**
     * Öffnet die Hilfe-Dokumentation online – mit Limit für Mehrfachöffnung.
     *
     * @param url Hilfe-URL
     */
    private static void openHelpDocumentation(String url) {
        long now = System.currentTimeMillis();

        // For example, after an opening at 100 000 ms, a call at 125 000 is ignored (25 000 < 30
        // 000) and a call at 130 000 passes.
        if (now - lastOpenedHelpTime < HELP_REOPEN_DELAY_MS) {
            System.out.println("returning");
            return;
        }

        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
                // The timestamp is updated only after browse succeeds, so a failed or unsupported
                // attempt does not block the next one.
                lastOpenedHelpTime = now;
            } else {
                System.err.println("Desktop-Browser wird nicht unterstützt.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.showMessage("Die Hilfe konnte nicht geöffnet werden: " + e.getMessage(), 5_000, Snackbar.SnackbarType.ERROR, PrimaryStage.instance, 0.0833);
        }
    }

    /**
     * Only static members, so no instances.
     */
    private WinSW() { }

    /** Befehle für den WinSW-Dienst */
    enum WinSWCommand {
        /**
         * The lowercase constant name is the command-line verb passed to the service executable.
         */
        INSTALL, UNINSTALL, START, STOP, RESTART, STATUS;

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    /** Ergebnis eines WinSW-Befehls */
    record Result(int exitCode, String out, String err) {}

    /** Dienstzustand */
    public enum State {
        /**
         * Constant names are matched exactly against the status output in getServiceState, so
         * renaming one changes which output is recognized.
         */
        NonExistent,
        Started,
        Stopped,
    }
}

package de.torrono.backup.shared.utils;

import com.google.common.primitives.Shorts;

import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.LogLevel;
import de.torrono.backup.shared.settings.Server;
import de.torrono.core.crypt.GDICryptUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.Logger;
import org.firebirdsql.gds.ISCConstants;
import org.firebirdsql.gds.ServiceRequestBuffer;
import org.firebirdsql.gds.ng.FbService;
import org.firebirdsql.management.FBBackupManager;
import org.firebirdsql.management.FBMaintenanceManager;
import org.firebirdsql.management.FBServiceManager;
import org.firebirdsql.management.FBStreamingBackupManager;

/**
 * Static helpers for a Firebird server described by a Server: backup, restore, shutdown, start and
 * connection checks. The stored password is decrypted on every call.
 */
public class FB {
    /**
     * Prefix für die Datenbank Url für javax.sql Connection
     */
    private static final String JDBC_URL_PREFIX = "jdbc:firebirdsql://";

    private FB() {
    }

    /**
     * Regulärer Ausdruck für Fehler aus gbak.
     */
    private static final Pattern GBAK_ERROR_PATTERN = Pattern.compile("\\berror\\b", Pattern.CASE_INSENSITIVE);

    public static void backupDatabase() {
        FBBackupManager backupManager = new FBBackupManager();
        backupManager.setLogger(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Tue nichts, da wir die Ausgabe nicht verwenden
            }
        });


    }



    /**
     * Builds a backup manager with everything but the database path. Callers set that for a
     * backup, or add a restore path. Any failure, including password decryption, becomes a
     * RuntimeException.
     */
    public static FBBackupManager createBackupManager(Server sh, String backupPath, Logger log, LogLevel LL) {

        FBBackupManager backupManager = null;
        try {
            backupManager = new FBBackupManager();
            // Verbose output is what feeds the logging stream below, line by line.
            backupManager.setVerbose(true);
            backupManager.setServerName(sh.getHost());
            backupManager.setBackupPath(backupPath);
            backupManager.setUser(sh.getUsername());
            backupManager.setPassword(GDICryptUtils.decrypt(sh.getPassword()));
            backupManager.setPortNumber(sh.getPort());

                // Eigenen Output-Stream übergeben
                backupManager.setLogger(createLoggingOutputStream(log, LL));
                backupManager.setWireCrypt("ENABLED");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return backupManager;
    }

    /**
     * Unlike the backup managers, this one logs to System.out. Failures, including decryption, are
     * wrapped in RuntimeException.
     */
    public static FBMaintenanceManager createMaintenanceManager(Server sh, Database db) {

        FBMaintenanceManager runner = null;
        try {
            runner = new FBMaintenanceManager();
            runner.setServerName(sh.getHost());
            runner.setDatabase(db.getPathProperty().toString());
            runner.setPortNumber(sh.getPort());
            runner.setUser(sh.getUsername());
            runner.setPassword(GDICryptUtils.decrypt(sh.getPassword()));
            runner.setLogger(System.out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return runner;
    }


    /**
     * Both paths go through PathResolver. The backup path must be resolved before the manager is
     * built, because it is fixed there.
     */
    public static void  startBackup(Server sh, String backupPath, Database db, Logger log, LogLevel LL) throws SQLException, IOException {
        // 1. Löse den Backup-Pfad auf.
        backupPath = PathResolver.resolvePathToUNCThenToLocal(backupPath, sh);

        FBBackupManager backupManager = createBackupManager(sh, backupPath, log, LL);

        // 2. Löse den Quell-Pfad über UNC zum lokalen Pfad auf.
        backupManager.setDatabase(PathResolver.resolvePathToUNCThenToLocal(db.getPathProperty().toString(), sh));

        System.out.println("Backup start");
        backupManager.backupDatabase();
        System.out.println("Backup fertig");
    }

    /**
     * Same steps as startBackup.
     */
    public static void startBackupIntoBackupPath(Server sh, String backupPath, Database db, Logger log, LogLevel LL) throws SQLException, IOException {
        // 1. Löse den Backup-Pfad auf.
        backupPath = PathResolver.resolvePathToUNCThenToLocal(backupPath, sh);

        FBBackupManager backupManager = createBackupManager(sh, backupPath, log, LL);

        // 2. Löse den Quell-Pfad über UNC zum lokalen Pfad auf.
        backupManager.setDatabase(PathResolver.resolvePathToUNCThenToLocal(db.getPathProperty().toString(), sh));

        System.out.println("Backup start");
        backupManager.backupDatabase();
        System.out.println("Backup fertig");
    }



    /**
     * The database path comes from PathResolver.resolvePath. The target file is opened by this
     * JVM, so backupPathParam is used unresolved, as a path on this machine.
     */
    public static void startBackupWithStreamingManager(Server sh, String backupPathParam, Database db, Logger log, LogLevel LL)
            throws InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException, SQLException {

        FBStreamingBackupManager backupManager = new FBStreamingBackupManager();
        backupManager.setServerName(sh.getHost());
        backupManager.setUser(sh.getUsername());
        backupManager.setPortNumber(sh.getPort());
        backupManager.setPassword(GDICryptUtils.decrypt(sh.getPassword()));
        backupManager.setDatabase(PathResolver.resolvePath(sh, db.getPathProperty()));
        backupManager.setLogger(createLoggingOutputStream(log, LL));
        backupManager.setWireCrypt("ENABLED");

        // Backup wird direkt in die Zieldatei gestreamt
        try (OutputStream out = Files.newOutputStream(Path.of(backupPathParam), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
             BufferedOutputStream bos = new BufferedOutputStream(out, 512)) {
            // An existing target file is truncated first, so a failed backup leaves it empty or
            // partial. The file is flushed and closed only after backupDatabase returns.
            backupManager.setBackupOutputStream(bos);
            backupManager.backupDatabase();
        } catch (SQLException e) {
            throw new SQLException(e);
        }
    }



    /**
     * Restores a backup file read by this JVM. targetDbPath is passed to the server unchanged. Any
     * failure propagates, and success is logged only after restoreDatabase returns.
     */
    public static void startRestoreWithStreamingManager(Server serverConfig, String fbkPath, String targetDbPath, Logger log) throws Exception {
        log.info("Versuche Restore mit FBStreamingBackupManager: {} -> {}", fbkPath, targetDbPath);

        FBStreamingBackupManager mgr = new FBStreamingBackupManager();
        mgr.setHost(serverConfig.getHost());
        mgr.setPort(serverConfig.getPort());
        mgr.setUser(serverConfig.getUsername());
        mgr.setPassword(GDICryptUtils.decrypt(serverConfig.getPassword()));

        mgr.setDatabase(targetDbPath);

        mgr.setWireCrypt("ENABLED");

        // Backup-Datei als Stream einlesen
        try (InputStream in = new BufferedInputStream(Files.newInputStream(Paths.get(fbkPath)))) {
            mgr.setRestoreInputStream(in);
            mgr.restoreDatabase();
        }

        log.info("Restore mit FBStreamingBackupManager war erfolgreich.");
    }





    /**
     * Source and target are resolved first. The manager then reads from the resolved backup path.
     */
    public static void startRestore(Server sh, String backupPath, String restorePath, Logger log, LogLevel LL) throws SQLException, IOException {
        // 1. Löse den Backup-Pfad auf.
        backupPath = PathResolver.resolvePathToUNCThenToLocal(backupPath, sh);

        // 2. Löse den Restore-Pfad auf.
        restorePath = PathResolver.resolvePathToUNCThenToLocal(restorePath, sh);

        FBBackupManager backupManager = createBackupManager(sh, backupPath, log, LL);
        backupManager.addRestorePath(restorePath, -1);
        // An existing database at the restore path is replaced.
        backupManager.setRestoreReplace(true);

        System.out.println("Restore start");
        backupManager.restoreDatabase();
        System.out.println("Restore abgeschlossen");
    }





    /**
     * Fährt die Datenbank über den Maintenance-Manager herunter.
     * @param sh Serverinformationen
     * @param db Datenbank, die heruntergefahren werden soll
     * @throws SQLException Wenn der Shutdown fehlschlägt
     */
    public static void shutdown(Server sh, Database db) throws SQLException {
        // Failures are printed and rethrown unchanged. Precise rethrow means only SQLException or
        // unchecked exceptions leave here.
        try {
            FBMaintenanceManager runner = createMaintenanceManager(sh, db);
            runner.shutdownDatabase(FBMaintenanceManager.OPERATION_MODE_FULL_SHUTDOWN, FBMaintenanceManager.SHUTDOWNEX_FORCE, 0);
            System.out.println("Shutdown erfolgreich");
        } catch (Exception e) {
            System.out.println("Shutdown fehlgeschlagen: " + e.getMessage());
            throw e;
        }
    }




    /**
     * SQLException is wrapped in RuntimeException, so callers see no checked exception.
     */
    public static void startDatabase(Server sh, Database db) {
        try {
            FBMaintenanceManager runner = createMaintenanceManager(sh, db);
            runner.bringDatabaseOnline(FBMaintenanceManager.OPERATION_MODE_NORMAL);
            System.out.println("Erfolgreich gestartet");
        } catch (SQLException e) {
            System.out.println("Start fehlgeschlagen: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }


    /**
     * Differs from startDatabase only in the byte passed to bringDatabaseOnline.
     */
    public static void startDatabaseSingleMode(Server sh, Database db) {
        try {
            FBMaintenanceManager runner = createMaintenanceManager(sh, db);
            runner.bringDatabaseOnline(FBMaintenanceManager.OPERATION_MODE_SINGLE);
            System.out.println("Erfolgreich gestartet");
        } catch (SQLException e) {
            System.out.println("Start fehlgeschlagen: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Prüft wie viele User noch eine Verbindung zu einer bestimmten Datenbank haben. Dabei werden alle Verbindungen außer
     * der Prüfverbindung gezählt.
     * @param sh Connection Informationen für den Server
     * @param pathToFdb Pfad zur FDB-Datei
     * @return Anzahl der Verbindungen außer der Prüfverbindung
     * @throws Exception Wenn die Abfrage fehlschlägt
     */
    public static int getOpenConnectionCount(Server sh, Path pathToFdb) throws Exception {
        // Counts only attachments of the configured user, excluding this check's own connection.
        // The user name is upper-cased first, e.g. "sysdba" is compared as "SYSDBA".
        String query = "SELECT COUNT(*) FROM MON$ATTACHMENTS WHERE MON$ATTACHMENT_ID != CURRENT_CONNECTION AND MON$USER = ?";
        String userName = sh.getUsername().toUpperCase();
        String jdbcUrl = JDBC_URL_PREFIX + sh.getHost() + ":" + sh.getPort() + "/" + pathToFdb.toString();

        try (Connection conn = DriverManager.getConnection(jdbcUrl, sh.getUsername(), GDICryptUtils.decrypt(sh.getPassword()));
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, userName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException sqlex) {
            // SQLException propagates as is. Other failures, such as decryption, become a
            // RuntimeException.
            sqlex.printStackTrace();
            throw sqlex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached only if the query returns no row.
        return -1;
    }

    public static void killAllConnections(Server sh, Path pathToFdb) throws SQLException {
        // Unlike the count above, this removes the attachments of every user, leaving only this
        // connection.
        String query = "DELETE FROM MON$ATTACHMENTS WHERE MON$ATTACHMENT_ID <> CURRENT_CONNECTION";
        String jdbcUrl = JDBC_URL_PREFIX + sh.getHost() + ":" + sh.getPort() + "/" + pathToFdb.toString();

        try (Connection conn = DriverManager.getConnection(jdbcUrl, sh.getUsername(), GDICryptUtils.decrypt(sh.getPassword()));
             PreparedStatement stmt = conn.prepareStatement(query)) {

            // Führt das DELETE-Statement aus
            stmt.executeUpdate();
        } catch (SQLException sqlex) {
            throw sqlex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Versucht eine Verbindung zur Datenbank herzustellen.
     *
     * @param sh          Die Server-Einstellungen.
     * @param db Die Datenbank, deren Pfad verifiziert werden soll.
     * @return True, wenn die Verbindung erfolgreich ist.
     * @throws RuntimeException Wenn die Verbindung fehlschlägt.
     * @throws Exception        Wenn die Umwandlung des UNC-Pfads fehlschlägt.
     */
    public static boolean canConnectToDB(Server sh, Database db) throws Exception {
        // A null stored password is passed on as null, without decryption.
        final String password = (sh.getPassword() != null) ? GDICryptUtils.decrypt(sh.getPassword()) : null;
        // 1. Basis-URL mit Port erstellen
        final String baseJdbcUrl = JDBC_URL_PREFIX + sh.getHost() + ":" + sh.getPort() + "/";
        String finalJdbcUrl;
        String atpath = db.getPathProperty().toString();

        // Non-UNC paths are resolved through PathResolver. UNC paths are translated by the server
        // itself.
        if(!Utils.isUncPath(atpath)){
            atpath = PathResolver.resolvePathToUNCThenToLocal(db.getPathProperty().toString(), sh);
            finalJdbcUrl = baseJdbcUrl + atpath;

        }else {
            // 2. Konvertiere den UNC-Pfad in einen absoluten Server-Pfad
            String absolutePath = convertUNCPathToAbsolute(sh, db.getPathProperty());

            // A null or empty conversion result ends here with an exception, before any connection
            // attempt.
            if (absolutePath != null && !absolutePath.isEmpty()) {
                finalJdbcUrl = baseJdbcUrl + absolutePath;
            } else {
                // Wenn die Umwandlung fehlschlägt, können wir keine Verbindung herstellen
                throw new Exception("Konvertierung des UNC-Pfads in einen absoluten Pfad fehlgeschlagen.");
            }
        }

        // Try-with-resources stellt sicher, dass die Verbindung immer geschlossen wird.
        try (Connection connection = DriverManager.getConnection(finalJdbcUrl, sh.getUsername(), password)) {
            // DriverManager throws rather than returning null, and every failure is wrapped, so
            // this returns true or throws.
            return connection != null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wandelt einen Pfad in UNC-Notation (z.B. \\host\C$\pfad) in einen absoluten,
     * für den Zugriff durch den Firebird-Server benötigten Pfad (z.B. C:\pfad) um.
     * Verwendet dazu die getfilepath() Funktion auf dem Server.
     *
     * @param sh      Serverinformationen
     * @param pathToConvert Pfad zur Datei in UNC-Notation, die umgewandelt werden soll.
     * @return Die umgewandelte Pfadangabe (z.B. "C:\...") oder null, wenn ein Fehler auftritt.
     */
    public static String convertUNCPathToAbsolute(Server sh, Path pathToConvert) throws Exception {
        final String password = (sh.getPassword() != null) ? GDICryptUtils.decrypt(sh.getPassword()) : null;
        final String baseJdbcUrl = JDBC_URL_PREFIX + sh.getHost() + ":" + sh.getPort() + "/";
        // Single quotes are doubled so the path stays one SQL string literal, e.g. O'Neil becomes
        // O''Neil.
        final String sql = "SELECT getfilepath('" + String.valueOf(pathToConvert).replace("'", "''") + "') FROM rdb$DATABASE";
        String convertedPath = null;
        String fbDB5URL = baseJdbcUrl + "GDI_SYSTEM";

        // GDI_SYSTEM is tried first. Any failure there, including the query itself, falls back to
        // gdisec.fdb beside the security database.
        try (Connection connection = DriverManager.getConnection(fbDB5URL, sh.getUsername(), password);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {

            if (resultSet.next()) {
                // Das erste Zeichen des Ergebnisses wird entfernt.
                convertedPath = resultSet.getString(1);
                if (convertedPath != null && !convertedPath.isEmpty()) {
                    // A null or empty result is returned as is.
                    convertedPath = convertedPath.substring(1);
                }
            }
            return convertedPath;
        } catch (Exception e) {
            System.out.println("Pfad führt nicht zu einer Datenbank mit FB5 oder darüber");
            // Looked up only for the fallback, so a failing service manager cannot stop the
            // GDI_SYSTEM attempt above; a failed lookup ends in null below.
            try (Connection connection = DriverManager.getConnection(baseJdbcUrl + getSecurityDatabasePath(sh), sh.getUsername(), password);
                 Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(sql)) {

                if (resultSet.next()) {
                    // Das erste Zeichen des Ergebnisses wird entfernt.
                    convertedPath = resultSet.getString(1);
                    if (convertedPath != null && !convertedPath.isEmpty()) {
                        convertedPath = convertedPath.substring(1);
                    }
                }
                return convertedPath;
            } catch (Exception e1) {
                System.out.println("Pfad konnte nicht umgewandelt werden.");
                e1.printStackTrace();
                // null means neither database could convert the path.
                return null;
            }

        }
    }

    /**
     * Methode um den Log-String zu verarbeiten
     *
     * @param log Log4j2 Log, welches zum Einsatz kommt
     * @param LL  Log-Level um zu entscheiden was im Log verarbeitet wird
     * @return {@link OutputStream} welche die Nachrichten entgegen nimmt
     */
    public static OutputStream createLoggingOutputStream(Logger log, LogLevel LL) {
        // Standard-Loglevel, falls null übergeben wird
        LogLevel activeLevel = (LL != null) ? LL : LogLevel.ALLES;

        // Turns the manager's byte output into log lines. Only '\n' ends a line, so text without a
        // final newline stays in the buffer. A preceding '\r' remains part of the message.
        return new OutputStream() {
            private final StringBuilder buffer = new StringBuilder();

            @Override
            public void write(int b) {
                // Wenn es eine neue Zeile ist, ist die Nachricht abgeschlossen.
                if (b == '\n') {
                    String message = buffer.toString();
                    buffer.setLength(0); // Buffer für die nächste Nachricht leeren

                    // Empty lines are dropped.
                    if (message.isEmpty()) {
                        return;
                    }

                    // Logik zur Klassifizierung der Nachricht
                    boolean isGbakMessage = message.contains("gbak:");
                    // Muster sucht nach dem Wort "error" als eigenes Wort/Token
                    boolean isErrorMessage = GBAK_ERROR_PATTERN.matcher(message).find();

                    // Error detection needs "error" as a whole word in any case. "ERROR: io"
                    // matches, while "errors" and "terror" do not. A level not listed below logs
                    // nothing.
                    switch (activeLevel) {
                        case ALLES:
                            // Zeige ALLES, aber erkenne Fehler anhand des Musters.
                            if (isErrorMessage) {
                                log.error(message);
                            } else {
                                log.info(message);
                            }
                            break;

                        case INFO:
                            // Überspringe alle Nachrichten, die von GBAK stammen.
                            if (!isGbakMessage) {
                                // Erkenne Fehler auch hier anhand des Musters.
                                if (isErrorMessage) {
                                    log.error(message);
                                } else {
                                    log.info(message);
                                }
                            }
                            break;

                        case NUR_FEHLER:
                            // Logge nur, wenn das Fehler-Muster gefunden wird.
                            if (isErrorMessage) {
                                log.error(message);
                            }
                            break;
                    }
                } else {
                    // Hänge das Zeichen an den Buffer an, bis die Zeile komplett ist
                    buffer.append((char) b);
                }
            }
        };
    }

    /**
     * Ermittelt über den Service-Manager den Pfad der Security-Datenbank und liefert
     * den Pfad zur "gdisec.fdb" im selben Verzeichnis.
     *
     * @return Ein {@link Path} auf die "gdisec.fdb" oder null, wenn die Antwort nicht auswertbar ist.
     * @throws Exception Wenn die Verbindung zum Service-Manager fehlschlägt.
     */
    public static Path getSecurityDatabasePath(Server sh) throws Exception {
        final String password = (sh.getPassword() != null) ? GDICryptUtils.decrypt(sh.getPassword()) : null;

        FBServiceManager fbsm = new FBServiceManager();
        fbsm.setServerName(sh.getHost());
        fbsm.setPortNumber(sh.getPort());
        fbsm.setUser(sh.getUsername());
        fbsm.setPassword(password);

        try (FbService fbService = fbsm.attachServiceManager()) {

            ServiceRequestBuffer srb = fbService.createServiceRequestBuffer();
            // Info-Anfrage nach dem Pfad der Security-Datenbank
            srb.addArgument(ISCConstants.isc_info_svc_user_dbpath);

            byte[] info = fbService.getServiceInfo(null, srb, 4096);

            // The reply must repeat the requested item in its first byte and end with 1. Replies
            // shorter than 4 bytes are rejected.
            if (info.length < 4 || info[0] != ISCConstants.isc_info_svc_user_dbpath || info[info.length - 1] != ISCConstants.isc_info_end) {
                return null;
            }

            // Bytes 1 and 2 hold the string length, low byte first. For example, 0x1A, 0x00 gives
            // 26.
            int length = Shorts.fromBytes(info[2], info[1]);

            if (length <= 0) {
                return null;
            }

            // The path text starts at byte 3 and is decoded in the service connection's encoding.
            Path path = Path.of(fbService.getEncoding().decodeFromCharset(info, 3, length));

            // Only the file name is replaced. The result is gdisec.fdb in the security database's
            // directory.
            return path.getParent().resolve("gdisec.fdb");
        }
    }

    /**
     * Any failure, including a failed connection to gdisec.fdb, falls back to checking GDI_SYSTEM,
     * which throws if that fails too.
     */
    public static boolean canConnectToServiceDB(Server sh) throws Exception {
        try {
            Path serviceDBPfad = getSecurityDatabasePath(sh);
            Database nDB = new Database();
            nDB.setPathProperty(serviceDBPfad);
            return canConnectToDB(sh, nDB);
        } catch (Exception e) {
            return canConnectToGDISystem(sh);
        }
    }

    /**
     * Returns true or throws RuntimeException, never false.
     */
    private static boolean canConnectToGDISystem(Server sh) throws InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        final String password = (sh.getPassword() != null) ? GDICryptUtils.decrypt(sh.getPassword()) : null;

        final String baseJdbcUrl = JDBC_URL_PREFIX + sh.getHost() + ":" + sh.getPort() + "/";
        String fbDB5URL = baseJdbcUrl + "GDI_SYSTEM";
        try (Connection connection = DriverManager.getConnection(fbDB5URL, sh.getUsername(), password)) {
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

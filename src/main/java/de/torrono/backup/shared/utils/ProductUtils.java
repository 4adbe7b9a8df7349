/*
 * Detects which product a folder belongs to and collects the databases to back up from that
 * product's configuration files. getProductType searches for marker file names.
 * readInDatabasesFromFile then reads either Fibu.gdi, searched from two levels above the tenant
 * folder (FIBU), or each Mandant*.txt in the tenant folder (BLINE, ZEIT). Both readers decode
 * windows-1252 and translate a UNC path naming this host into a local drive path. They keep only
 * databases whose file exists, each with server id 0, its file name as name, and backup enabled.
 */
package de.torrono.backup.shared.utils;

import de.torrono.backup.ProductType;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Tenant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class ProductUtils {
    /**
     * Maps a marker file name to the product it identifies. Several names can point to the same
     * product.
     */
    private static Map<String, ProductType> distinctProductFiles = new HashMap<>(Map.of(
            "Fibu.exe", ProductType.FIBU,
            "Fibu.gdi", ProductType.FIBU,
            "BL_Start.exe", ProductType.BLINE,
            "ZTService.exe", ProductType.ZEIT,
            "Zeiterfassung.exe", ProductType.ZEIT
    ));

    /**
     * Keys are tried in HashMap iteration order, which is unspecified, so when markers of several
     * products are present, which one wins is not fixed.
     */
    public static ProductType getProductType(Path path) throws IOException {
        try {
            for (String fileName : distinctProductFiles.keySet()) {
                Path distinctFile = FileSearcher.findFirstFileByName(path, fileName);
                if (distinctFile != null)
                    return distinctProductFiles.get(fileName);
            }
            // No marker file found anywhere under the path.
            return null;
        } catch (IOException e) {
            // Re-wraps the search failure so the message names the searched path.
            throw new IOException("Fehler beim Durchsuchen der Dateien in Pfad " + path + ": " + e.getMessage(), e);
        }
    }

    public static List<Database> readInDatabasesFromFile(Tenant tenant, ProductType productType) throws IOException {
        return switch (productType) {
            case FIBU -> {
                // A null result from the search reaches readDBFromGDIFile, which then returns an
                // empty list.
                Path fibuGDIPath = FileSearcher.findFirstFileByName(tenant.getPath().getParent().getParent(), "Fibu.gdi");
                yield readDBFromGDIFile(fibuGDIPath);
            }
            case BLINE, ZEIT -> {
                // Files.list looks only at direct children. The try closes its directory handle.
                try (Stream<Path> stream = Files.list(tenant.getPath())) {
                    // The name must start with "Mandant" in exactly that case, contain no
                    // whitespace and end in ".txt". Files that cannot be read, or whose database
                    // is missing, come back as null and are dropped.
                    yield stream
                            .filter(path -> path.getFileName().toString().matches("^Mandant\\S*\\.txt$"))
                            .map(ProductUtils::parseDatabaseFromMandantFile)
                            .filter(Objects::nonNull)
                            .toList();
                }
            }
            // Any other product type has no database source here.
            default -> Collections.emptyList();
        };
    }

    private static Database readDBFromMandantTXT(Path mandantTXT) throws IOException {
        try (BufferedReader bufferedReader = Files.newBufferedReader(mandantTXT, Charset.forName("windows-1252"))) {
            // The line must start exactly with "DBUNCPfad=": no indentation, no spaces around '=',
            // same case. The file is decoded as windows-1252, as the products write it (see
            // MandantTxtRewriter), so umlauts do not make it unreadable.
            String dbPathLine = bufferedReader.lines()
                    .filter(line -> line.startsWith("DBUNCPfad="))
                    .findFirst()
                    .orElseThrow(() -> new IOException("Keine DBUNCPfad-Zeile gefunden in Datei " + mandantTXT));

            // Takes everything after the first '='. For example, "DBUNCPfad=\\\\SRV\\Daten\\a.fdb"
            // gives "\\\\SRV\\Daten\\a.fdb".
            String pathString = dbPathLine.substring(dbPathLine.indexOf("=") + 1);
            Path path = null;
            // Only paths starting with two backslashes are tried as UNC. A null translation keeps
            // the raw string.
            if (pathString.startsWith("\\\\"))
                path = convertLocalUNCPath(pathString);

            Database result = new Database();
            result.setServerIdProperty(0);
            result.setPathProperty(path == null ? Path.of(pathString) : path);
            // The database name is the last path element, for example "a.fdb".
            result.setNameProperty(result.getPathProperty().getFileName().toString()); //TODO: bessere Lösung finden
            result.setBackupProperty(true);

            // Nur zurückgeben, wenn die Datei existiert
            return result.getPathProperty().toFile().exists() ? result : null;
        } catch (IOException e) {
            // Every read error, including a missing DBUNCPfad line, is replaced by this message
            // naming the file, without the cause.
            throw new IOException("Fehler beim einlesen der Datei: " + mandantTXT.toString());
        }
    }

    /**
     * Turns failures into null so the stream in readInDatabasesFromFile can filter the file out.
     */
    private static Database parseDatabaseFromMandantFile(Path path) {
        try {
            return readDBFromMandantTXT(path);
        } catch (IOException e) {
            // TODO: Logging
            return null;
        }
    }

    /**
     * Lokalisiert einen UNC-Pfad auf diesem Rechner durch Übersetzung in einen lokalen Laufwerkspfad.
     * @param path der zu übersetzende UNC-Pfad
     * @return der existierende lokale Pfad oder {@code null}, wenn der UNC-Pfad nicht auf diesen Rechner zeigt
     *         oder auf keinem Laufwerk gefunden wird
     */
    private static Path convertLocalUNCPath(String path) {
        // The host is the text between the leading backslashes and the next one. For example,
        // "\\\\SRV\\Daten\\a.fdb" gives "SRV".
        String pathHostname = path.substring(2, path.indexOf("\\", 2));
        // If the local lookup fails, this stays empty, so the comparison below rejects the path.
        String hostname = "";
        try {
            InetAddress lokal = InetAddress.getLocalHost();
            hostname = lokal.getHostName();
        } catch (UnknownHostException e) {
            System.err.println("Konnte Hostnamen nicht ermitteln: " + e.getMessage());
        }
        // The comparison ignores case. A UNC path to any other host is not translated.
        if (!pathHostname.equalsIgnoreCase(hostname))
            return null;
        int i = path.indexOf("\\", 2);
        // Keeps the share and the rest, "\\Daten\\a.fdb", so the share name is treated as a
        // top-level folder on a local drive.
        path = path.substring(i);
        Path dbPath = null;
        // Laufwerksbuchstaben A bis Z durchprobieren
        for (int j = 65; j <= 90; j++) {
            // Tries "A:\\Daten\\a.fdb" through "Z:\\Daten\\a.fdb"; the first one that exists is
            // returned.
            dbPath = Path.of((char) j + ":" + path);
            if (dbPath.toFile().exists()) {
                System.out.println(dbPath.toString());
                return dbPath;
            }
        }
        return null;
    }

    public static List<Database> readDBFromGDIFile(Path gdiFilePath) {
        List<Database> result = new ArrayList<>();
        // No Fibu.gdi found by the caller's search: no databases to read.
        if (gdiFilePath == null) return result;
        Charset charset = Charset.forName("windows-1252");

        try (InputStream in = Files.newInputStream(gdiFilePath);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, charset))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The header must match exactly. Its entries are read up to the next empty line or
                // the end of the file.
                if (line.equals("[Mandant]")) {
                    // Einlesen der Mandanten-Informationen
                    String mandantLine;
                    while (Utils.nonNullOrEmptyString(mandantLine = bufferedReader.readLine())) {
                        // Uses the second comma-separated field as the path. For example,
                        // "Firma,C:\\GDI\\firma.fdb" gives "C:\\GDI\\firma.fdb". An entry without
                        // a comma throws, and the catch below rethrows that as a RuntimeException.
                        String pathString = mandantLine.split(",")[1];
                        Path path = null;
                        if (pathString.startsWith("\\\\"))
                            path = convertLocalUNCPath(pathString);

                        Database database = new Database();
                        database.setServerIdProperty(0);
                        database.setPathProperty(path == null ? Path.of(pathString) : path);
                        database.setNameProperty(database.getPathProperty().getFileName().toString()); //TODO: bessere Lösung finden
                        database.setBackupProperty(true);

                        // Nur hinzufügen, wenn die Datei existiert
                        if (database.getPathProperty().toFile().exists()) {
                            // Entries whose file does not exist are skipped without notice.
                            result.add(database);
                        }
                    }
                }
            }
        } catch (Exception e) {//TODO: besseres Exception handling (zB Datei exisitiert nicht)
            e.printStackTrace();
            // Failures leave this method unchecked, so a FIBU lookup reports read errors as
            // RuntimeException rather than IOException.
            throw new RuntimeException(e);
        }
        return result;
    }

}

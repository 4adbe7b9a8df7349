package de.torrono.backup.shared.utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Passt Pfade in Mandant*.txt nach einem Restore an.
 *
 * Kodierung: Windows-1252 (ANSI); das Zeilenende der Datei (CRLF oder LF) bleibt erhalten.
 *
 * Angepasste Schlüssel:
 *   MandPfad         → vollständiger Ziel-Pfad (RestoreTarget)
 *   DBUNCPfad        → RestoreTarget/DB-Dateiname  (absoluter Pfad, kein UNC)
 *   LibraryName      → RestoreTarget/../../Dateiname (nur wenn die Datei dort existiert)
 *
 * Vor dem ersten Umschreiben wird eine Sicherungskopie als <Datei>.orig angelegt;
 * ist sie vorhanden, wird bei erneuter Ausführung aus ihr gelesen.
 */
public final class MandantTxtRewriter {

    /**
     * Decoding and encoding must use this same charset, or umlauts in unchanged lines would be
     * altered on write.
     */
    private static final Charset WIN1252   = Charset.forName("windows-1252");
    private static final String  CRLF      = "\r\n";
    /**
     * Gruppe 1: führende Whitespaces (Einrückung)
     * Gruppe 2: Zielschlüssel (MandPfad | DBUNCPfad | LibraryName)
     * Gruppe 3: Trennzeichen inkl. umgebende Leerzeichen (bleibt erhalten)
     * Gruppe 4: aktueller Wert
     */
    private static final Pattern KEY_PATTERN = Pattern.compile(
        "^(\\s*)(MandPfad|DBUNCPfad|LibraryName)(\\s*=\\s*)(.*)$",
        Pattern.CASE_INSENSITIVE);

    private MandantTxtRewriter() {}

    /**
     * Öffentlicher Einstiegspunkt. Scannt {@code restoreTarget} nach allen
     * Mandant*.txt-Dateien und passt dort die Pfade an.
     *
     * @param restoreTarget  Vollständiger Ordnerpfad nach einem Restore
     *                       (z.B. D:\Betrieb\GDIPRO\Export\MandantZ)
     * @param logger         Logger für die Ausgaben
     */
    public static void rewrite(Path restoreTarget, Logger logger) {
        // A missing target or a target that is not a directory only logs a warning; rewrite never
        // throws for it.
        if (restoreTarget == null || !Files.isDirectory(restoreTarget)) {
            logger.warn("Pfadanpassung: Zielordner '{}' existiert nicht oder ist kein Verzeichnis.", restoreTarget);
            return;
        }

        // Only direct entries are scanned, not subfolders. The name test is case-insensitive and
        // the name must end in .txt, so "MANDANT1.TXT" matches but the "Mandant1.txt.orig" copy
        // never does.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(restoreTarget)) {
            for (Path entry : stream) {
                if (Files.isRegularFile(entry)
                        && entry.getFileName().toString().matches("(?i)Mandant.*\\.txt")) {
                    rewriteFile(entry, restoreTarget, logger);
                }
            }
        } catch (IOException e) {
            // Scan errors are only logged. Files already rewritten in this pass stay rewritten.
            logger.error("Pfadanpassung: Fehler beim Scannen von '{}': {}", restoreTarget, e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    //  Intern
    // ------------------------------------------------------------------

    private static void rewriteFile(Path mandantTxt, Path restoreTarget, Logger logger) {
        // --- .orig-Sicherung: falls vorhanden, immer aus der Kopie lesen ---
        Path origFile   = mandantTxt.resolveSibling(mandantTxt.getFileName() + ".orig");
        // Once a .orig copy exists, every run starts from the pre-restore values. Repeated runs
        // then give the same result instead of rewriting an already rewritten file.
        Path sourceFile = Files.exists(origFile) ? origFile : mandantTxt;

        String rawText;
        byte[] rawBytes;
        try {
            rawBytes = Files.readAllBytes(sourceFile);
        } catch (IOException e) {
            logger.error("Pfadanpassung: Kann '{}' nicht lesen: {}", sourceFile.getFileName(), e.getMessage());
            return;
        }

        rawText = new String(rawBytes, WIN1252);

        // Zeilenende der Quelldatei beibehalten
        String lineEnding   = rawText.contains(CRLF) ? CRLF : "\n";
        // If any CRLF occurs, the whole file is written back with CRLF. Example: "a\r\nb\r\n"
        // splits to ["a", "b", ""] and joins back to "a\r\nb\r\n", which keeps the final line
        // break.
        String[] rawLines   = rawText.split("\r\n|\n", -1);   // -1: trailing empty string beibehalten

        // Root: 2 Ebenen über RestoreTarget  (…/GDIPRO/Export/MandantZ → …/GDIPRO)
        Path root = safeAncestor(restoreTarget, 2);

        List<String> newLines = new ArrayList<>(rawLines.length);
        boolean anyChanged    = false;

        for (String line : rawLines) {
            Matcher m = KEY_PATTERN.matcher(line);
            if (!m.matches()) {
                newLines.add(line);
                continue;
            }

            String leading  = m.group(1);
            String key      = m.group(2);
            String sep      = m.group(3);   // z.B. " = "
            String oldValue = m.group(4);   // exakter aktueller Wert ohne Whitespace-Manipulation

            String newValue = computeNewValue(key, oldValue, restoreTarget, root, logger);
            // An unchanged value is not counted as a change, so a file that already points at the
            // target is neither copied to .orig nor written.
            if (newValue == null || newValue.equals(oldValue)) {
                newLines.add(line);
                continue;
            }

            // Only the value is replaced; indentation, key spelling and separator stay as they
            // were in the file.
            newLines.add(leading + key + sep + newValue);
            anyChanged = true;
            logger.info("Pfadanpassung [{}]: '{}' → '{}'", key, oldValue, newValue);
        }

        if (!anyChanged) {
            logger.info("Pfadanpassung: '{}' – keine Änderungen erforderlich.", mandantTxt.getFileName());
            return;
        }

        // .orig-Sicherung anlegen (einmalig, vor dem ersten echten Umschreiben)
        if (!Files.exists(origFile)) {
            try {
                // origFile is absent here, so mandantTxt was the source read above and the copy
                // holds exactly those bytes. A failed copy only warns and the file is rewritten
                // anyway; the next run then reads the rewritten file.
                Files.copy(mandantTxt, origFile, StandardCopyOption.REPLACE_EXISTING);
                logger.info("Pfadanpassung: Original-Sicherung angelegt → '{}'", origFile.getFileName());
            } catch (IOException e) {
                logger.warn("Pfadanpassung: Sicherung '{}' konnte nicht angelegt werden: {}",
                    origFile.getFileName(), e.getMessage());
            }
        }

        // Datei überschreiben: gleiches Encoding, gleiches Zeilenende
        String newContent = String.join(lineEnding, newLines);
        // WRITE without CREATE requires the file to exist, which the directory scan ensures.
        // TRUNCATE_EXISTING drops the old content, so a shorter result leaves no tail.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                Files.newOutputStream(mandantTxt, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING),
                WIN1252))) {
            writer.write(newContent);
            logger.info("Pfadanpassung: '{}' erfolgreich umgeschrieben.", mandantTxt.getFileName());
        } catch (IOException e) {
            logger.error("Pfadanpassung: Schreiben von '{}' fehlgeschlagen: {}", mandantTxt.getFileName(), e.getMessage());
        }
    }

    /**
     * Berechnet den neuen absoluten Zielpfad für einen bekannten Schlüssel.
     * Gibt {@code null} zurück, wenn der Wert nicht angepasst werden soll.
     */
    private static String computeNewValue(String key, String oldValue,
                                          Path restoreTarget, Path root,
                                          Logger logger) {
        return switch (key.toLowerCase(Locale.ROOT)) {

            case "mandpfad" -> {
                // Vollständiger Ziel-Pfad, trailing separator bleibt erhalten
                String base = restoreTarget.toString();
                // Example: old "C:\Alt\MandantA\" and target "D:\Betrieb\GDIPRO\Export\MandantZ"
                // give "D:\Betrieb\GDIPRO\Export\MandantZ\".
                yield oldValue.endsWith("\\") ? base + "\\" : base;
            }

            case "dbuncpfad" -> {
                String fileName = extractFileName(oldValue);
                if (fileName == null || fileName.isBlank()) {
                    logger.warn("Pfadanpassung [DBUNCPfad]: Dateiname aus '{}' nicht ermittelbar – Zeile unverändert.", oldValue);
                    yield null;
                }
                Path targetFile = restoreTarget.resolve(fileName);
                // nicht vorhanden ≠ Fehler: die DB kann erst nach dem Restore erstellt werden
                if (!Files.exists(targetFile)) {
                    logger.warn("Pfadanpassung [DBUNCPfad]: '{}' noch nicht vorhanden (wird ggf. nach DB-Restore erstellt) – Pfad wird trotzdem gesetzt.", targetFile);
                }
                // Example: old "\\srv\daten\GDI.FDB" with the same target gives
                // "D:\Betrieb\GDIPRO\Export\MandantZ\GDI.FDB"; the host part of the old value is
                // dropped.
                yield targetFile.toString();
            }

            case "libraryname" -> {
                String fileName = extractFileName(oldValue);
                if (fileName == null || fileName.isBlank()) {
                    logger.warn("Pfadanpassung [LibraryName]: Dateiname aus '{}' nicht ermittelbar – Zeile unverändert.", oldValue);
                    yield null;
                }
                // root is null when the target has fewer than two parents, e.g. "D:\Export".
                if (root == null) {
                    logger.warn("Pfadanpassung [LibraryName]: Root-Pfad (../..) konnte nicht ermittelt werden – Zeile unverändert.");
                    yield null;
                }
                Path targetFile = root.resolve(fileName);
                // Unlike DBUNCPfad, LibraryName is changed only when the file already exists under
                // root.
                if (!Files.exists(targetFile)) {
                    logger.warn("Pfadanpassung [LibraryName]: Zieldatei '{}' nicht gefunden – Zeile unverändert.", targetFile);
                    yield null;
                }
                yield targetFile.toString();
            }

            default -> null;
        };
    }

    /**
     * Extrahiert den letzten Pfadbestandteil aus einem Windows-Pfad-String,
     * getrennt am letzten Backslash oder Forward-Slash (auf jeder Plattform).
     */
    private static String extractFileName(String pathStr) {
        if (pathStr == null || pathStr.isBlank()) {
            return null;
        }
        String trimmed = pathStr.trim();
        int lastSep = Math.max(trimmed.lastIndexOf('\\'), trimmed.lastIndexOf('/'));
        // Example: "C:\DB\x.fdb" gives "x.fdb"; a root-only path such as "C:\" gives "" (no file
        // name). A string without any separator is returned whole.
        return trimmed.substring(lastSep + 1);
    }

    /** Geht {@code levels} Verzeichnisebenen nach oben, ohne NPE zu werfen. */
    private static Path safeAncestor(Path path, int levels) {
        // Example: "D:\Betrieb\GDIPRO\Export\MandantZ" with levels 2 gives "D:\Betrieb\GDIPRO".
        // Running out of parents yields null.
        Path result = path;
        for (int i = 0; i < levels; i++) {
            if (result == null) return null;
            result = result.getParent();
        }
        return result;
    }
}

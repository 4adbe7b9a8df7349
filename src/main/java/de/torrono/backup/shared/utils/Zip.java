package de.torrono.backup.shared.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Hilfsklasse zum Erstellen, Entpacken und Überschreiben von ZIP-Archiven mit Unterstützung
 * für AES-256-Verschlüsselung (basierend auf Zip4j).
 */
public class Zip {

	/**
	 * Erstellt ein neues ZIP-Archiv mit optionalem Passwort und fügt einen Ordner oder eine Datei hinzu.
	 * Bei Angabe eines Passworts wird AES-256-Verschlüsselung aktiviert (Zip4j-abhängig).
	 *
	 * @param zipFilePath Zielpfad für die zu erstellende ZIP-Datei
	 * @param password passwort zur Verschlüsselung des zip file als String, typ wird benötigt von Zip4j 2.
	 * @param folderToAdd Pfad zum zu sichernden Ordner
	 * @return Das erstellte {@link ZipFile}-Objekt
	 * @throws IOException wenn das Hinzufügen zum ZIP fehlschlägt
	 */
	public static ZipFile createZip(String zipFilePath, String password, String folderToAdd) throws IOException {
		ZipFile zipFile = new ZipFile(zipFilePath);

        // A null or empty password means an unencrypted archive.
        if (password != null && !password.isEmpty()) {
            zipFile.setPassword(password.toCharArray());
        }

        ZipParameters params = new ZipParameters();
        params.setCompressionMethod(CompressionMethod.DEFLATE);
        params.setCompressionLevel(CompressionLevel.NORMAL);

        // This repeats the password condition above; the encryption parameters and the password on
        // the ZipFile must stay in step.
        if (password != null && !password.isEmpty()) {
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.AES);
            params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }

        try {
            File folder = new File(folderToAdd);
            if (folder.isDirectory()) {
                // rootPath is the folder itself, so entry names are relative to it and omit the
                // folder's own name: "data/a/b.txt" added from "data" becomes "a/b.txt".
                addFolderRecursivelyToZip(zipFile, folder, folderToAdd, params);
            } else {
                // A single file is added without an entry name set in params.
                zipFile.addFile(folder, params);
            }
            // The returned ZipFile is not closed here; the caller owns it.
            return zipFile;
        } catch (ZipException e) {
            throw new IOException("Fehler beim Erstellen des ZIP-Archivs", e);
        }
    }

    /**
     * Fügt rekursiv den Inhalt eines Ordners in die ZIP-Datei ein.
     *
     * @param zipFile Ziel-ZIP
     * @param folder Quellordner
     * @param rootPath Wurzelverzeichnis für relative Pfade
     * @param params {@link ZipParameters} mit Konfiguration
     * @throws IOException bei Fehlern beim Hinzufügen zur ZIP-Datei
     */
    public static void addFolderRecursivelyToZip(ZipFile zipFile, File folder, String rootPath, ZipParameters params) throws IOException {
        File[] files = folder.listFiles();

        // listFiles returns null for an unreadable folder or on an I/O error; such a folder is
        // skipped without notice.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                addFolderRecursivelyToZip(zipFile, file, rootPath, params);
            } else {
                String relativePath = new File(rootPath).toPath().relativize(file.toPath()).toString();
                // The shared params object is changed for every entry, so the name must be set
                // right before each addFile. After returning, params still holds the last name.
                params.setFileNameInZip(relativePath);
                zipFile.addFile(file, params);
            }
        }

        // An empty folder gets its own directory entry ending in "/", since otherwise only files
        // create entries and the folder would be lost.
        if (files.length == 0) {
            String relativePath = new File(rootPath).toPath().relativize(folder.toPath()).toString() + "/";
            params.setFileNameInZip(relativePath);
            zipFile.addFolder(folder, params);
        }
    }

    /**
     * Entpackt ein ZIP-Archiv in ein Zielverzeichnis. Falls ein Passwort gesetzt ist,
     * wird dieses für AES-256-Entschlüsselung verwendet.
     *
     * @param zipFilePath Quell-Zip
     * @param destDirectory Zielverzeichnis
     * @param password Passwort falls vorhanden
     * @throws IOException bei falschem Passwort, beschädigten Daten oder einem Eintrag außerhalb des Zielverzeichnisses
     */
    public static void unzipFile(String zipFilePath, String destDirectory, String password) throws IOException {
        // A null or empty password opens the archive without one.
        try (ZipFile zipFile = (password != null && !password.isEmpty()) ? new ZipFile(zipFilePath, password.toCharArray()) : new ZipFile(zipFilePath)) {

            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            // The base is absolute and normalized so resolveInside can compare with startsWith.
            Path base = Paths.get(destDirectory).toAbsolutePath().normalize();

			// Zuerst alle directorys erzeugen, dann dateien kopieren.
            for (FileHeader header : fileHeaders) {
                if (header.isDirectory()) {
                    // An entry escaping base throws here; the catch below passes it on to the
                    // caller, so extraction stops with an error.
                    File dir = resolveInside(base, header.getFileName()).toFile();

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
            }

            for (FileHeader header : fileHeaders) {
                if (!header.isDirectory()) {
                    File outFile = resolveInside(base, header.getFileName()).toFile();
                    File parent = outFile.getParentFile();

                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    // The path from resolveInside is used only for the check and the parent
                    // folder; extractFile writes by the entry name under destDirectory.
                    zipFile.extractFile(header, destDirectory);
                }
            }
        } catch (ZipException e) {
            // The caller learns of the failure, so an incomplete restore is never taken as done.
            throw new IOException("Error while unzipping: " + e.getMessage(), e);
        } catch (IOException e) {
			throw new IOException("Error while closing zip: " + e.getMessage(), e);
        }
    }

    /**
     * Entpackt eine ZIP-Datei und überschreibt bestehende Inhalte im Zielverzeichnis.
     *
     * @param zipFilePath Quell-Zip-Datei
     * @param destDir Zielverzeichnis
     * @param password wenn das zip file passwort geschützt ist
     * @throws IOException bei Dateisystemfehlern
     */
    public static void unzipOverwrite(String zipFilePath, String destDir, String password) throws IOException {
        try {
            try (ZipFile zipFile = (password != null && !password.isEmpty()) ? new ZipFile(zipFilePath, password.toCharArray()) : new ZipFile(zipFilePath)) {

                List<FileHeader> fileHeaders = zipFile.getFileHeaders();
                Path base = Paths.get(destDir).toAbsolutePath().normalize();

                for (FileHeader header : fileHeaders) {
                    String entryName = header.getFileName();
                    // Every entry is checked before anything is written for it; an escaping name
                    // ends the method with the IOException thrown below.
                    Path outPath = resolveInside(base, entryName);

                    if (header.isDirectory()) {
                        // Falls Ziel existiert, aber ein File ist → löschen
                        if (Files.exists(outPath) && !Files.isDirectory(outPath))
                            Files.delete(outPath);
                        Files.createDirectories(outPath);
                    } else {
                        // The parent is created for every file, so the order of headers does not
                        // matter.
                        Files.createDirectories(outPath.getParent());
                        try (InputStream is = zipFile.getInputStream(header)) {
                            // Existing files are replaced; an existing non-empty directory at this
                            // path makes the copy fail.
                            Files.copy(is, outPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        } catch (ZipException e) {
            throw new IOException("Fehler beim entpacken mit Überschreiben", e);
        }
    }

    /**
     * Löst einen ZIP-Eintragsnamen innerhalb des Zielverzeichnisses auf.
     *
     * @param base absolutes, normalisiertes Zielverzeichnis
     * @param entryName Name des ZIP-Eintrags
     * @return aufgelöster Pfad innerhalb von {@code base}
     * @throws ZipException wenn der Eintrag außerhalb des Zielverzeichnisses liegt
     */
    private static Path resolveInside(Path base, String entryName) throws ZipException {
        // For example, base "/out" with "../etc/x" normalizes to "/etc/x" and fails the startsWith
        // check.
        Path resolved = base.resolve(entryName).normalize();
        if (!resolved.startsWith(base)) {
            throw new ZipException("Ungültiger ZIP-Eintrag außerhalb des Zielverzeichnisses: " + entryName);
        }
        return resolved;
    }
}

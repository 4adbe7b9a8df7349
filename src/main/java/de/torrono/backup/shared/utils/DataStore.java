package de.torrono.backup.shared.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.torrono.backup.data.Data;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Zentrale Klasse zum Laden und Speichern der gesamten Anwendungsdaten.
 */
public class DataStore {

    // Definiere den zentralen Ordner für die Datei
    private static final Path APP_DATA_DIR = Paths.get(System.getProperty("user.dir"));
    /**
     * Resolved against the working directory when the class loads. The file location depends on
     * where the JVM was started and stays fixed afterwards.
     */
    public static final Path PATH = APP_DATA_DIR.resolve("gdi-datensicherung.json");

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Stelle sicher, dass das Verzeichnis existiert
        try {
            // The static fields above are already initialised when this block runs, because they
            // come first in the class text. If the directory cannot be created, a later save fails
            // with an IOException.
            if (!Files.exists(APP_DATA_DIR)) {
                Files.createDirectories(APP_DATA_DIR);
            }
        } catch (IOException e) {
            // Fehler wird nur ausgegeben, die Initialisierung läuft weiter.
            System.err.println("Konnte zentrales Verzeichnis nicht erstellen: " + APP_DATA_DIR);
            e.printStackTrace();
        }

        // With the JavaTimeModule, java.time values are written as ISO text rather than numeric
        // timestamps, and can be read back.
        OBJECT_MAPPER.registerModule(new JavaTimeModule())
                     .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Output is indented. Unknown fields are ignored on load and are not kept in Data, so the
        // next save drops them from the file.
        OBJECT_MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
        // Ignoriere unbekannte Eigenschaften in der JSON
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Collects the tenants of every product of every job into one new list, in job and product
     * order. Duplicates are kept. An empty job list gives an empty list, and a null list throws
     * NullPointerException.
     */
    public static List<Tenant> loadMandantenFromJson(List<Job> job) {
        List<Tenant> tenantList =  new ArrayList<>();
        for (Job j : job) {
            for (Product product : j.getProducts()) {
                tenantList.addAll(product.getTenants());
            }
        }
        return tenantList;
    }

    /**
     * Lädt den gesamten Datenspeicher aus der JSON-Datei.
     *
     * @param path Der Pfad zur JSON-Datei.
     * @return Ein Data-Objekt. Wenn die Datei nicht existiert, wird ein leeres Objekt zurückgegeben.
     * @throws IOException Wenn ein Fehler beim Lesen der Datei auftritt.
     */
    public static Data load(Path path) throws IOException {
        // Only a missing file yields an empty Data. An existing file that cannot be read or parsed
        // throws.
        if (!Files.exists(path)) {
            return new Data();
        }
        return OBJECT_MAPPER.readValue(path.toFile(), Data.class);
    }

    /**
     * Speichert den gesamten Datenspeicher in der JSON-Datei.
     *
     * @param data Das zu speichernde Data-Objekt.
     * @param path Der Pfad zur Zieldatei.
     * @throws IOException Wenn ein Fehler beim Schreiben der Datei auftritt.
     */
    public static void save(Data data, Path path) throws IOException {
        // Replaces the whole file. The mapper is shared, which Jackson allows once the static
        // block has finished configuring it.
        OBJECT_MAPPER.writeValue(path.toFile(), data);
    }

    /**
     * Gibt das zentrale Anwendungsverzeichnis zurück.
     *
     * @return Der Pfad zum Datenverzeichnis.
     */
    public static Path getAppDataDir() {
        return APP_DATA_DIR;
    }

    // Private Konstruktor, um die Instanziierung zu verhindern
    private DataStore() {}
}

/*
 * Keeps one application-wide Data object in a static property, loads it from and saves it to
 * DataStore.PATH, and sends adds and removes of jobs, servers, templates and SMTP settings through
 * one IdManager per type. A load or setData call must come before any CRUD method, because each
 * one dereferences getData() and the property starts out null. The storage and CRUD methods are
 * synchronized on the class. The runtime lists are not, and they never become part of Data, so
 * they are never saved.
 */
package de.torrono.backup.data;

import de.torrono.backup.app.id.IdManager;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.utils.DataStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DataProvider {

    // ---------------- Data ----------------

    private static final ObjectProperty<Data> dataProperty = new SimpleObjectProperty<>();

    public static Data getData() {
        return dataProperty.get();
    }

    public static void setData(Data data) {
        dataProperty.set(data);
    }

    public static ObjectProperty<Data> dataProperty() {
        return dataProperty;
    }

    // ---------------- Manager ----------------

    private static final IdManager<Job> jobIdManager = new IdManager<>();
    private static final IdManager<Server> serverIdManager = new IdManager<>();
    private static final IdManager<Server> runtimeServerManager = new IdManager<>();
    private static final IdManager<Template> templateIdManager = new IdManager<>();
    private static final IdManager<SmtpSettings> smtpIdManager = new IdManager<>();

    // ---------------- Runtime State ----------------

    private static final List<Job> runtimeJobs = new ArrayList<>();
    private static final List<Server> runtimeServer = new ArrayList<>();
    private static final ObservableList<String> runtimeBackups = FXCollections.observableArrayList();

    // ---------------- Storage ----------------

    public static synchronized void loadFromDataStore() {
        File dataFile = new File(DataStore.PATH.toString());

        // A missing or empty file gives a fresh, empty Data instead of a load attempt. No load
        // error ever reaches the caller; a file that cannot be read or parsed keeps the Data
        // already loaded.
        if (!dataFile.exists()) {
            System.out.println("Die Datei existiert nicht: " + DataStore.PATH);
            setData(new Data());
            return;
        }

        if (dataFile.length() == 0) {
            System.out.println("Die Datei ist leer: " + DataStore.PATH);
            setData(new Data());
            return;
        }

        try {
            Data data = DataStore.load(DataStore.PATH);

            if (data != null) {
                // The new Data is published before the ids are normalized, so dataProperty
                // listeners run on ids that are not yet normalized.
                setData(data);
                jobIdManager.normalizeIDs(data.getJobs());
                serverIdManager.normalizeIDs(data.getServers());
                templateIdManager.normalizeIDs(data.getMailSettings().getTemplates());
                smtpIdManager.normalizeIDs(data.getMailSettings().getSmtpSettings());
            } else {
                // A null result discards any previously loaded Data, unlike the IOException path
                // below.
                System.out.println("Geladene Daten sind null.");
                setData(new Data());
            }
        } catch (IOException e) {
            System.out.println("Fehler beim Laden der Daten.");
            e.printStackTrace();
            // Empty data here would be written over the user's jobs and servers by the next save.
            if (getData() == null) {
                setData(new Data());
            }
        }
    }

    public static synchronized void saveToDataStore() {
        try {
            // A failed save is only printed; the caller is not told, and the in-memory Data stays
            // as it is.
            DataStore.save(getData(), DataStore.PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---------------- CRUD ----------------

    public static synchronized void addJob(Job job) {
        jobIdManager.addObject(getData().getJobs(), job);
    }

    /**
     * Replaces the first entry with the same id using set, which listeners see as a replacement at
     * that index. An unknown id changes nothing and does not add the job.
     */
    public static synchronized void updateJob(Job job) {
        ObservableList<Job> jobs = getData().getJobs();

        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).getId() == job.getId()) {
                jobs.set(i, job);
                return;
            }
        }
    }

    public static synchronized void removeJob(int jobId) {
        jobIdManager.removeObject(getData().getJobs(), jobId);
    }

    public static synchronized void addServer(Server server) {
        serverIdManager.addObject(getData().getServers(), server);
    }

    public static synchronized void removeServer(int serverId) {
        serverIdManager.removeObject(getData().getServers(), serverId);
    }

    public static synchronized void addTemplate(Template template) {
        templateIdManager.addObject(getData().getMailSettings().getTemplates(), template);

        // Gives MailSettings a new ArrayList holding the same template objects; the templates
        // themselves are not copied.
        getData().getMailSettings().setTemplates(
                new ArrayList<>(getData().getMailSettings().getTemplates())
        );
    }

    public static synchronized void removeTemplate(int templateId) {
        templateIdManager.removeObject(getData().getMailSettings().getTemplates(), templateId);

        getData().getMailSettings().setTemplates(
                new ArrayList<>(getData().getMailSettings().getTemplates())
        );
    }

    public static synchronized void addSmtp(SmtpSettings smtp) {
        smtpIdManager.addObject(getData().getMailSettings().getSmtpSettings(), smtp);

        getData().getMailSettings().setSmtpSettings(
                new ArrayList<>(getData().getMailSettings().getSmtpSettings())
        );
    }

    public static synchronized void removeSmtp(int smtpId) {
        smtpIdManager.removeObject(getData().getMailSettings().getSmtpSettings(), smtpId);

        getData().getMailSettings().setSmtpSettings(
                new ArrayList<>(getData().getMailSettings().getSmtpSettings())
        );
    }

    // ---------------- Runtime ----------------

    public static List<Job> getRuntimeJobs() {
        // Returns a snapshot, so callers cannot change the internal list, and a list already
        // returned does not show later adds or removes.
        return new ArrayList<>(runtimeJobs);
    }

    public static void addRuntimeJob(Job job) {
        runtimeJobs.add(job);
    }

    public static void removeRuntimeJob(Job job) {
        // Removes the first element that Job.equals matches; if none matches, nothing happens.
        runtimeJobs.remove(job);
    }

    public static List<Server> getRuntimeServer() {
        return new ArrayList<>(runtimeServer);
    }

    public static void addRuntimeServer(Server server) {
        // addObject receives a throwaway copy, so any change it makes to that list is lost. Only
        // its effect on the server object remains before the server is appended to the real list.
        runtimeServerManager.addObject(getRuntimeServer(), server);
        runtimeServer.add(server);
    }

    public static void addRuntimeBackup(String path) {
        runtimeBackups.add(path);
    }

    private DataProvider() {
    }

    public static ObservableList<String> getRuntimeBackups() {
        // Returns the live list rather than a copy, so callers can attach listeners and see each
        // added path.
        return runtimeBackups;
    }
}

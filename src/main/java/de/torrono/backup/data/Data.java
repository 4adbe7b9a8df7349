/*
 * Holds the saved jobs, archive paths, servers, mail settings and last opened folders in final
 * collections whose setters only replace their contents. Jackson sees only the public getters and
 * setters, so loaded values always enter through the setters below. clone builds a copy with its
 * own jobs, servers, templates and SMTP entries.
 */
package de.torrono.backup.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.MailSettings;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Template;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@lombok.Data
public class Data {

    /**
     * Filled only through setAll, so listeners attached to this list stay attached when new
     * contents arrive.
     */
    private final ObservableList<Job> jobs = FXCollections.observableArrayList();

    private final ObservableList<Path> archives = FXCollections.observableArrayList();

    private final ObservableList<Server> servers = FXCollections.observableArrayList();

    private final MailSettings mailSettings = new MailSettings();

    private final Map<String, String> lastOpenedFolder = new HashMap<>();

    public void setJobs(List<Job> jobs) {
        // The caller's list is reordered in place, e.g. ids 3, 1, 2 become 1, 2, 3, before setAll
        // copies it over as one change.
        jobs.sort(Comparator.comparingInt(Job::getId));
        this.jobs.setAll(jobs);
    }

    public void setArchives(List<Path> archives) {
        this.archives.setAll(archives);
    }

    public void setServers(List<Server> servers) {
        servers.sort(Comparator.comparingInt(Server::getId));
        this.servers.setAll(servers);
    }

    public void setLastOpenedFolder(Map<String, String> lastOpenedFolders) {
        // Merges rather than replaces: keys absent from the argument keep their old values, and
        // keys present overwrite them.
        lastOpenedFolder.putAll(lastOpenedFolders);
    }

    @Override
    public Data clone() {
        Data clone = new Data();

        // setJobs/setServers sort the given list, so it has to be mutable
        clone.setJobs(new ArrayList<>(jobs.stream().map(Job::clone).toList()));
        // Path objects are immutable and setAll copies them into the clone's own list, so no
        // deeper copy is needed.
        clone.setArchives(archives);
        clone.setServers(new ArrayList<>(servers.stream().map(Server::clone).toList()));
        // Stream.toList gives unmodifiable lists here, unlike the ArrayList copies made for jobs
        // and servers.
        clone.getMailSettings().setSmtpSettings(mailSettings.getSmtpSettings().stream().map(SmtpSettings::clone).toList());
        clone.getMailSettings().setTemplates(mailSettings.getTemplates().stream().map(Template::clone).toList());
        clone.setLastOpenedFolder(lastOpenedFolder);

        return clone;
    }
}

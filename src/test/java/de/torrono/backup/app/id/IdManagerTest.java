/*
 * Stores jobs, templates and SMTP settings with ids 1 and 3, saves and reloads them, then adds two
 * new items of each kind. The ids handed out must not collide with the loaded ones.
 */
package de.torrono.backup.app.id;

import de.torrono.backup.data.Data;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Template;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Ids after a restart: the loaded jobs, recipient groups and mail servers are normalized, and a
 * new one must not get an id that a loaded one already holds.
 */
class IdManagerTest {

    @Test
    void afterARestartNoIdIsGivenTwice() {
        Data data = new Data();
        for (int id : new int[]{1, 3}) {
            Job job = new Job();
            job.setId(id);
            data.getJobs().add(job);
            Template template = new Template();
            template.setId(id);
            data.getMailSettings().getTemplates().add(template);
            SmtpSettings smtp = new SmtpSettings();
            smtp.setId(id);
            data.getMailSettings().getSmtpSettings().add(smtp);
        }
        DataProvider.setData(data);
        DataProvider.saveToDataStore();

        DataProvider.loadFromDataStore();
        // New items fill the gap first. After the loaded ids 1 and 3, each kind expects 2 and then
        // 4, so the lists read 1, 3, 2, 4.
        for (int i = 0; i < 2; i++) {
            DataProvider.addJob(new Job());
            DataProvider.addTemplate(new Template());
            DataProvider.addSmtp(new SmtpSettings());
        }

        List<Integer> expected = List.of(1, 3, 2, 4);
        assertEquals(expected, DataProvider.getData().getJobs().stream().map(Job::getId).toList());
        assertEquals(expected, DataProvider.getData().getMailSettings().getTemplates().stream().map(Template::getId).toList());
        assertEquals(expected, DataProvider.getData().getMailSettings().getSmtpSettings().stream().map(SmtpSettings::getId).toList());
    }
}

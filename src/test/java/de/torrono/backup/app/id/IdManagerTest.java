package de.torrono.backup.app.id;

import de.torrono.backup.shared.settings.Job;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Ids after a restart: the loaded jobs are normalized, and a new job must not get an id that a
 * loaded job already holds.
 */
class IdManagerTest {

    @Test
    void normalizingKeepsTheGapsSoNoIdIsGivenTwice() {
        List<Job> jobs = new ArrayList<>();
        for (int id : new int[]{1, 3}) {
            Job job = new Job();
            job.setId(id);
            jobs.add(job);
        }
        IdManager<Job> manager = new IdManager<>();
        manager.normalizeIDs(jobs);
        manager.addObject(jobs, new Job());
        manager.addObject(jobs, new Job());

        assertEquals(List.of(1, 3, 2, 4), jobs.stream().map(Job::getId).toList());
    }
}

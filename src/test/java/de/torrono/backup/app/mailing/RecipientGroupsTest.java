/*
 * Tests the recipient-group editor against the settings file on disk. start writes three groups
 * and one job with DataStore.save, opens the window on the mail tab and selects the mail pane's
 * second sub-tab. Each check then reads the JSON file back rather than the in-memory model. The
 * tests share one window, one file and the static panes, so changes carry over. Only the last test
 * is pinned by @Order; the two unannotated ones run before it, so each must cope with what the
 * other left (j14 deletes Team C, the gap test deletes Team B).
 */
package de.torrono.backup.app.mailing;

import static de.torrono.backup.app.mailing.MailUi.button;
import static de.torrono.backup.app.mailing.MailUi.dialog;
import static de.torrono.backup.app.mailing.MailUi.fire;
import static de.torrono.backup.app.mailing.MailUi.fx;
import static de.torrono.backup.app.mailing.MailUi.press;
import static de.torrono.backup.app.mailing.MailUi.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import de.torrono.backup.app.BackupApplication;
import de.torrono.backup.data.Data;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.utils.DataStore;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J14 in the running window: recipient groups on the "Empfänger" tab, started on a settings file
 * with the groups "Team A", "Team B" and "Team C" (ids 1 to 3) and a job that mails to "Team C".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecipientGroupsTest {

    /**
     * Set once in start and shared by all tests.
     */
    private static SmtpRecieverSettingsPane groups;
    private static SmtpAddRecieverPane editor;

    @BeforeAll
    static void start() throws Exception {
        Data data = new Data();
        List<Template> templates = new ArrayList<>();
        for (String name : List.of("A", "B", "C")) {
            Template group = new Template();
            // Ids follow the list size: A gets 1, B gets 2, C gets 3.
            group.setId(templates.size() + 1);
            group.setGroupName("Team " + name);
            group.getSuccessPart().setTo(List.of(new Template.Recipient(null, name.toLowerCase() + "@example.com")));
            group.getErrorPart().setTo(List.of(new Template.Recipient(null, name.toLowerCase() + "@example.com")));
            templates.add(group);
        }
        data.getMailSettings().setTemplates(templates);
        Job job = new Job();
        job.setId(1);
        job.setName("Nacht");
        job.setInterval("Manuell");
        job.setSendEmail(true);
        job.setOnlySendEmailOnError(true);
        // Template id 3 is Team C, so deleting Team C must detach this mailing job.
        job.setTemplateId(3);
        data.setJobs(new ArrayList<>(List.of(job)));
        // Written before the window starts, so the program loads these groups.
        DataStore.save(data, DataStore.PATH);
        MailSettingsPane mailPane = MailUi.startOnMailTab();
        groups = mailPane.getSmtpRecieverSettingsPane();
        editor = groups.getSmtpAddRecieverPane();
        fx(() -> {
            // Selects the mail pane's second sub-tab by index.
            mailPane.getSelectionModel().select(1);
            return null;
        });
    }

    @Test
    void j14_groupIsBuiltSavedDiscardedAndDeletedWithItsJobDetached() throws Exception {
        // fire returns at once. The wait below then holds until the editor has a text field and is
        // attached to a scene.
        fire(() -> button(groups, "Gruppe Hinzufügen"));
        waitFor(() -> fx(() -> groups.getCenter().lookup(".text-field") != null && editor.getScene() != null));
        fx(() -> {
            editor.getGroupNameField().setText("Neu");
            return null;
        });
        addAddress("x@example.com");
        addAddress("y@example.com");
        fx(() -> {
            ((ListView<?>) editor.lookup(".list-view")).getSelectionModel().select(1);
            button(editor, "Empfänger löschen").fire();
            button(groups, "Speichern").fire();
            return null;
        });
        // Asserted without waiting, because the save ran inside the FX task that fx waited for.
        assertEquals(List.of("x@example.com"), addresses(storedGroup("Neu")));

        select("Neu");
        addAddress("z@example.com");
        fx(() -> {
            button(groups, "Verwerfen").fire();
            return null;
        });
        assertEquals(List.of("x@example.com"), addresses(storedGroup("Neu")));

        select("Team C");
        fire(() -> button(groups, "Gruppe Löschen"));
        // The first dialog confirms the deletion; the second appears because the job still uses
        // Team C, and OK detaches it.
        press(dialog("Sind Sie sicher, dass Sie diese Gruppe löschen möchten?"), ButtonType.OK);
        press(dialog("Die Gruppe wird in einem Job benutzt"), ButtonType.OK);
        // The write lands after the dialogs close, so the test polls the file.
        waitFor(() -> storedGroup("Team C") == null);
        JsonNode job = MailUi.settingsFile().at("/jobs/0");
        // A detached job has templateId 0 and both mail flags false.
        assertEquals(0, job.get("templateId").asInt());
        assertFalse(job.get("sendEmail").asBoolean());
        assertFalse(job.get("onlySendEmailOnError").asBoolean());
    }

    @Test
    void leavingAnEditedGroupOrTheTabAsks_alsoWhenGroupIdsHaveGaps() throws Exception {
        select("Team B");
        fire(() -> button(groups, "Gruppe Löschen"));
        press(dialog("Sind Sie sicher, dass Sie diese Gruppe löschen möchten?"), ButtonType.OK);
        // Removing id 2 leaves a gap. For example, with Team A and Team C left, Team C keeps id 3
        // but sits at index 1.
        waitFor(() -> storedGroup("Team B") == null);

        // the last group now sits at a position below its id
        String last = fx(() -> groups.getListView().getItems().get(groups.getListView().getItems().size() - 1).getGroupName());
        select("Team A");
        // Passing through Team A makes the next selection a real change, so the editor loads the
        // last group.
        select(last);
        addAddress("neu@example.com");
        // Leaving the edited group raises the save prompt, so select must not wait for the editor.
        select("Team A", true);
        press(dialog("Möchten Sie Ihre E-Mail-Einstellungen speichern?"), ButtonType.OK);
        // While the group is briefly missing, addresses(null) throws, which the poll counts as
        // false.
        waitFor(() -> addresses(storedGroup(last)).contains("neu@example.com"));

        select("Team A");
        addAddress("weg@example.com");
        // runLater, because the tab switch opens a prompt that would hold an fx call until it
        // times out.
        Platform.runLater(() -> BackupApplication.stage.getTabPane().getSelectionModel().select(0));
        press(dialog("Möchten Sie Ihre E-Mail-Einstellungen speichern?"), ButtonType.CANCEL);
        assertEquals(List.of("a@example.com"), addresses(storedGroup("Team A")));
        fx(() -> {
            // Puts the main tab pane on index 2, whatever the cancelled switch left selected.
            BackupApplication.stage.getTabPane().getSelectionModel().select(2);
            return null;
        });
    }

    /** Runs last: deletes every group, so the last deletion empties the list. */
    @Test
    @Order(Integer.MAX_VALUE)
    void aGroupCreatedAfterTheLastOneWasDeletedOpensWhenSelected() throws Exception {
        // The names are copied once on the FX thread, so deleting groups does not disturb the
        // loop.
        for (String name : fx(() -> groups.getListView().getItems().stream().map(Template::getGroupName).toList())) {
            select(name);
            fire(() -> button(groups, "Gruppe Löschen"));
            press(dialog("Sind Sie sicher, dass Sie diese Gruppe löschen möchten?"), ButtonType.OK);
            // Each deletion is awaited, so the next select sees the updated list.
            waitFor(() -> storedGroup(name) == null);
        }
        fire(() -> button(groups, "Gruppe Hinzufügen"));
        waitFor(() -> fx(() -> editor.getScene() != null));
        fx(() -> {
            editor.getGroupNameField().setText("Allein");
            return null;
        });
        addAddress("allein@example.com");
        fx(() -> {
            button(groups, "Speichern").fire();
            return null;
        });
        // The check itself: select waits until the editor shows "Allein" and times out otherwise.
        select("Allein");
    }

    // ---------------- helpers ----------------

    private static void addAddress(String address) throws Exception {
        fx(() -> {
            // The address and the add click happen in one FX task, so the field is filled when the
            // button fires.
            editor.getUserAddressField().setText(address);
            button(editor, "Empfänger hinzufügen").fire();
            return null;
        });
    }

    private static void select(String name) throws Exception {
        select(name, false);
    }

    /** Selects the group in the list and, unless a prompt comes first, waits until the editor shows it. */
    private static void select(String name, boolean prompted) throws Exception {
        fx(() -> {
            // An unknown name selects nothing; without a prompt, the wait below then times out
            // after 30 seconds.
            groups.getListView().getItems().stream().filter(t -> name.equals(t.getGroupName())).findFirst()
                    .ifPresent(t -> groups.getListView().getSelectionModel().select(t));
            return null;
        });
        if (!prompted) {
            waitFor(() -> fx(() -> name.equals(editor.getGroupNameField().getText())));
        }
    }

    private static JsonNode storedGroup(String name) throws Exception {
        // The file is re-read on each call, and names are compared exactly. The method returns
        // null when no group matches.
        for (JsonNode group : MailUi.settingsFile().at("/mailSettings/templates")) {
            if (name.equals(group.get("groupName").asText())) {
                return group;
            }
        }
        return null;
    }

    private static List<String> addresses(JsonNode group) {
        List<String> addresses = new ArrayList<>();
        // Collects only success-part recipients, in file order. A null group throws
        // NullPointerException.
        group.at("/successPart/to").forEach(r -> addresses.add(r.get("mailAddress").asText()));
        return addresses;
    }
}

/*
 * Main tab container that creates the five tabs once, fixes their order and turns off closing and
 * dragging. Selecting the restore tab rebuilds the restore table from the current jobs. Leaving
 * the mail settings tab asks whether changed recipients or an unsaved group should be kept. An F1
 * filter maps the selected tab to a help page and opens it in the system browser; shared static
 * state suppresses reopening the same page within thirty seconds.
 */
package de.torrono.backup.app;

import de.torrono.backup.app.mailing.SmtpAddRecieverPane;
import de.torrono.backup.app.restore.RestoreTable;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.tabs.BackupTab;
import de.torrono.backup.app.ui.tabs.HistoryTab;
import de.torrono.backup.app.ui.tabs.MailSettingsTab;
import de.torrono.backup.app.ui.tabs.RestoreTab;
import de.torrono.backup.app.ui.tabs.ServerTab;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.utils.Utils;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyEvent;

public class TabPane extends javafx.scene.control.TabPane {

    private final BackupTab backupTab;

    private final RestoreTab restoreTab;

    private final MailSettingsTab mailSettingsTab;

    private final HistoryTab historyTab;

    private final ServerTab serverTab;

    /**
     * Static, so the reopen block is shared by every TabPane instance rather than kept per pane.
     */
    private static String lastOpenedHelpUrl = null;
    private static long lastOpenedHelpTime = 0;
    private static final long HELP_REOPEN_DELAY_MS = 30_000L;

    public TabPane() {
        backupTab = new BackupTab();
        restoreTab = new RestoreTab();
        mailSettingsTab = new MailSettingsTab();
        historyTab = new HistoryTab();
        serverTab = new ServerTab();

        // Runs on every selection, so jobs added or edited in other tabs appear each time the tab
        // is reopened.
        restoreTab.selectedProperty().addListener((observableValue, aBoolean, newValue) -> {
            // The selected property fires on both selection and deselection; only becoming
            // selected triggers the refresh.
            if (observableValue.getValue()) {
                RestoreTable.getInstance().updateTreeItems(DataProvider.getData().getJobs());
            }
        });

        // Reacts only when the tab is left (oldBoolean true): first to changed recipients,
        // otherwise to a typed group name that no saved template uses yet.
        mailSettingsTab.selectedProperty().addListener((observableValue, oldBoolean, newBoolean) -> {
            if (oldBoolean && Utils.areRecipientsChanged(mailSettingsTab.getMailSettingsPane().getSmtpRecieverSettingsPane().getSmtpAddRecieverPane())) {
               Alert alert = UIUtils.createAlert(Alert.AlertType.CONFIRMATION,
                            "E-Mail Einstellungen speichern?", null, "Möchten Sie Ihre E-Mail-Einstellungen speichern?");
               alert.initOwner(getScene().getWindow());
               Optional<ButtonType> result = alert.showAndWait();
                // Only OK saves; Cancel or closing the dialog discards the edits, so no unsaved
                // recipient changes survive leaving the tab.
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    mailSettingsTab.getMailSettingsPane().getSmtpRecieverSettingsPane().saveChanges();
                    SmtpAddRecieverPane smtpPane = new SmtpAddRecieverPane();
                    smtpPane.refreshLists();
                    System.out.println("Email Einstellungen gespeichert");
                } else {
                    mailSettingsTab.getMailSettingsPane().getSmtpRecieverSettingsPane().discardChanges();
                }
            } else if (oldBoolean && mailSettingsTab.getMailSettingsPane().getSmtpRecieverSettingsPane().getSmtpAddRecieverPane().getGroupNameField() != null && Utils.nonNullOrEmptyString(mailSettingsTab.getMailSettingsPane().getSmtpRecieverSettingsPane().getSmtpAddRecieverPane().getGroupNameField().getText())) {
                    // Reached when recipients are unchanged and the group name field holds text;
                    // the typed name is checked against the group names of all saved templates.
                    ArrayList<String> groupNames = DataProvider.getData().getMailSettings().getTemplates().stream().map(Template::getGroupName).collect(Collectors.toCollection(ArrayList::new));
                    // A name that an existing template already uses counts as saved, so the tab is
                    // left without a prompt.
                    if (!groupNames.contains(mailSettingsTab.getMailSettingsPane().getSmtpRecieverSettingsPane().getSmtpAddRecieverPane().getGroupNameField().getText())) {
                        Alert alert = UIUtils.createAlert(Alert.AlertType.CONFIRMATION,
                                "Gruppe speichern?",
                                "Sie haben Ihre E-Mail Gruppe nicht gespeichert!",
                                "Möchten Sie diese speichern?",
                                ButtonType.YES, ButtonType.NO);
                        alert.initOwner(getScene().getWindow());
                        Optional<ButtonType> result = alert.showAndWait();
                        // This dialog offers YES and NO instead of OK and Cancel; any answer other
                        // than YES discards the changes.
                        if (result.isPresent() && result.get().equals(ButtonType.YES)) {
                            mailSettingsTab.getMailSettingsPane().getSmtpRecieverSettingsPane().saveChanges();
                            SmtpAddRecieverPane smtpPane = new SmtpAddRecieverPane();
                            smtpPane.refreshLists();
                            System.out.println("Email Einstellungen gespeichert");
                        } else {
                            mailSettingsTab.getMailSettingsPane().getSmtpRecieverSettingsPane().discardChanges();
                        }
                    }
                }

        });

        setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
        setTabDragPolicy(TabDragPolicy.FIXED);
        // Sets the displayed tab order; getHelpUrlForSelectedTab compares the selection by
        // identity with these same instances.
        getTabs().setAll(backupTab, restoreTab, mailSettingsTab, serverTab, historyTab);

        // F1 Event-Handler für Hilfe-Links
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Matches on the key code's name; the event is consumed only when a help URL exists,
            // so otherwise F1 still reaches other handlers.
            if (event.getCode().toString().equals("F1")) {
                String helpUrl = getHelpUrlForSelectedTab();
                if (helpUrl != null) {
                    openHelpDocumentation(helpUrl);
                    event.consume();
                }
            }
        });
    }
    // Funktion, die basierend auf dem aktuellen Tab die entsprechende Hilfe-URL zurückgibt
    private String getHelpUrlForSelectedTab() {
        // Compares by identity with the tab fields; any other selected tab yields null, and F1
        // then does nothing.
        if (this.getSelectionModel().getSelectedItem() == backupTab) {
            return "https://docs.example/wiki/x/LgDkVg";
        } else if (this.getSelectionModel().getSelectedItem() == restoreTab) {
            return "https://docs.example/wiki/x/TgDQVg";
        } else if (this.getSelectionModel().getSelectedItem() == mailSettingsTab) {
            return "https://docs.example/wiki/x/EQDnVg";
        } else if (this.getSelectionModel().getSelectedItem() == serverTab) {
            return "https://docs.example/wiki/x/GwDoVg";
        } else if (this.getSelectionModel().getSelectedItem() == historyTab) {
            return "https://docs.example/wiki/x/IgDXVg";
        }
        return null; // Keine URL für andere Tabs
    }
    //Mehrfache Ausführung verhindern
    private void openHelpDocumentation(String url) {
        // Example: F1 on the backup tab at time t opens its page; pressing it again at t+10 s
        // returns early, and at t+31 s the page opens again. A different tab's page opens at once
        // because its URL differs.
        long now = System.currentTimeMillis();

        // Blockiere Reopen, wenn derselbe Link innerhalb von 30 Sekunden nochmal gedrückt wird
        if (url.equals(lastOpenedHelpUrl) && (now - lastOpenedHelpTime) < HELP_REOPEN_DELAY_MS) {
            return;
        }

        try {
            // Teste, ob Desktop unterstützt wird
            if (Desktop.isDesktopSupported()) {
                // The timestamp is stored only after browse returns, so a failed open does not
                // block a retry.
                Desktop.getDesktop().browse(new URI(url));

                // Speichere aktuellen Link + Zeit
                lastOpenedHelpUrl = url;
                // Together these two fields decide the early return above.
                lastOpenedHelpTime = now;

            } else {
                System.err.println("Desktop-Browser wird nicht unterstützt.");
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URI or a browser launch error, is reported in an
            // error dialog owned by this pane's window.
            e.printStackTrace();
            Alert errorAlert = UIUtils.createAlert(Alert.AlertType.ERROR,
                    null,
                    "Fehler",
                    "Die Hilfe konnte nicht geöffnet werden: " + e.getMessage(),
                    ButtonType.OK);
            errorAlert.initOwner(getScene().getWindow());
            errorAlert.showAndWait();
        }
    }

    public BackupTab getBackupTab() {
        return backupTab;
    }

    public RestoreTab getRestoreTab() {
        return restoreTab;
    }

    public MailSettingsTab getMailSettingsTab() {
        return mailSettingsTab;
    }

    public HistoryTab getHistoryTab() {
        return historyTab;
    }

    public ServerTab getServerTab() {
        return serverTab;
    }

}

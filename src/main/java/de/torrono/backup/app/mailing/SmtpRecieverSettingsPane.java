/*
 * Edits the mail recipient groups (templates) in a split pane. The left side shows either the help
 * web view or the group list. The right side shows the editor, a placeholder when no group exists,
 * or a placeholder when none is selected. Selecting a group loads it into the editor, prompting
 * first to save unsaved edits of the previous one; saving copies the editor's template into the
 * stored mail settings, and deleting unlinks any jobs that use the group before removing and
 * persisting it. The groupDeleted flag lets a deletion suppress the deferred selection listener,
 * and F2 swaps the left side between help and list.
 */
package de.torrono.backup.app.mailing;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class SmtpRecieverSettingsPane extends BorderPane {

    private final Button saveChangesButton;
    private final Button dismissChangesButton;
    private final Button createGroupButton;
    private final Button deleteGroupButton;
    private final StackPane bottomPane;
    /**
     * Right-side placeholder used when the list has no groups at all.
     */
    private final StackPane addPane = new StackPane(new Text("Es ist noch keine Gruppe erstellt worden"));
    /**
     * Right-side placeholder used when groups exist but none is selected.
     */
    private final StackPane emptyPane = new StackPane(new Text("Es ist noch keine Gruppe ausgewählt"));
    private final HBox bottomBox;
    private final VBox bottomPaneBox;
    private final SplitPane splitPane = new SplitPane();
    private final SmtpRecieverSettingsListView listView = new SmtpRecieverSettingsListView();
    private final SmtpAddRecieverPane smtpAddRecieverPane = new SmtpAddRecieverPane();
    private final ObjectProperty<Template> templateProperty = new SimpleObjectProperty<>();
    /**
     * groupCounter and jobList are filled by checkGroup for one template id and read only by the
     * delete handler right after that call, so they are valid only for the group being deleted.
     */
    private int groupCounter = 0;
    private List<Job> jobList = new ArrayList<>();
    /**
     * Set while a deletion removes the selected item, so the selection listener skips its save
     * prompt for the selection changes that removal causes.
     */
    private boolean groupDeleted;
    private final WebView webView;

    public SmtpRecieverSettingsPane() {

        createGroupButton = new Button("Gruppe Hinzufügen", new FontIcon(Material2AL.ADD));
        deleteGroupButton = new Button("Gruppe Löschen", new FontIcon(Material2AL.DELETE));
        deleteGroupButton.setDisable(true);
        webView = new WebView();
        // requireNonNull makes construction fail with a NullPointerException if the help page is
        // not on the classpath.
        webView.getEngine().load(Objects.requireNonNull(getClass().getResource("/template/userhelp/recieverTab.html")).toExternalForm());


        HBox topBox = new HBox(createGroupButton, deleteGroupButton);
        topBox.setSpacing(5);
        topBox.setAlignment(Pos.CENTER_LEFT);
        topBox.setPadding(UIConstants.PADDING_5_5_5_10);
        setTop(topBox);


        // The list holds the same Template objects as the stored settings, so in-place updates in
        // saveChanges show up after a refresh; adding or removing still has to be done on both
        // lists.
        listView.getItems().addAll(DataProvider.getData().getMailSettings().getTemplates());
        // Every change batch resets the split pane to list plus placeholder, which also replaces
        // the help view. The seeding above runs before this listener exists and does not trigger
        // it.
        listView.getItems().addListener((ListChangeListener<? super Template>) change -> {
            while (change.next()) {
                updateSplitPaneView();
            }
        });
        // With no groups the help view is shown next to addPane; otherwise the list is shown
        // instead of the help.
        if (listView.getItems().isEmpty()) {
            splitPane.getItems().setAll(webView, addPane);
        } else {
            updateSplitPaneView();
        }
        splitPane.setDividerPositions(0.5);
        splitPane.setOrientation(Orientation.HORIZONTAL);
        splitPane.setPadding(UIConstants.PADDING_0_10_0_10);
        setCenter(splitPane);


        Text helpText = new Text("Drücken Sie (F1) für die Programmhilfe oder (F2), um die Schnellhilfe ein- und auszublenden.");
        this.bottomPane = new StackPane();
        StackPane.setAlignment(helpText, Pos.CENTER_LEFT);
        bottomPane.getChildren().add(helpText);

        saveChangesButton = new Button("Speichern");
        saveChangesButton.setGraphic(new FontIcon(Material2AL.CHECK));
        saveChangesButton.setOnAction(e -> saveChanges());


        dismissChangesButton = new Button("Verwerfen");
        dismissChangesButton.setGraphic(new FontIcon(Material2AL.EXIT_TO_APP));
        dismissChangesButton.setOnAction(e -> discardChanges());

        // The listener body is deferred with runLater, so it runs after the selection change and
        // after the synchronous steps of a deletion, when groupDeleted is still true.
        listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                Platform.runLater(() -> {
                    // The selection changes a deletion causes are ignored; the deletion resets the
                    // flag after them.
                    if (groupDeleted) {
                        return;
                    }
                        // The prompt is shown only when leaving a previously selected group while
                        // Utils.areRecipientsChanged reports edits in the editor.
                        if (oldValue != null&&Utils.areRecipientsChanged(smtpAddRecieverPane)) {
                            Alert alert = UIUtils.createAlert(Alert.AlertType.CONFIRMATION, "E-Mail Einstellungen speichern?",  null, "Möchten Sie Ihre E-Mail-Einstellungen speichern?");
                            alert.initOwner(getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();
                            if (result.isPresent() && result.get() == ButtonType.OK) {
                                saveChanges();
                                SmtpAddRecieverPane smtpPane = new SmtpAddRecieverPane();
                                smtpPane.refreshLists();
                                System.out.println("Email Einstellungen gespeichert");
                            } else {
                                discardChanges();
                            }
                            // Both clear the selection; the chosen group stays selected.
                            listView.getSelectionModel().select(newValue);
                        }

                    // A cleared selection (null) leaves the buttons and the right pane as they
                    // are.
                    if (newValue != null) {
                        saveChangesButton.setDisable(false);
                        dismissChangesButton.setDisable(false);
                        deleteGroupButton.setDisable(false);
                        smtpAddRecieverPane.loadTemplate(newValue);
                        // Index 1 is the right side; the split pane always holds two items, so set
                        // replaces the placeholder with the editor.
                        splitPane.getItems().set(1, smtpAddRecieverPane);

                    }
                })
        );


        // Creating a group starts the editor on a blank Template. The selection is cleared so a
        // later save adds a new group, and delete is disabled because nothing is selected.
        createGroupButton.setOnAction(e -> {
            saveChangesButton.setDisable(false);
            dismissChangesButton.setDisable(false);
            smtpAddRecieverPane.loadTemplate(new Template());
            clearFields();
            splitPane.getItems().set(1, smtpAddRecieverPane);
            listView.getSelectionModel().clearSelection();
            deleteGroupButton.setDisable(true);
        });


        // checkGroup must run first, because groupCounter and jobList are read in the confirmation
        // branches below.
        deleteGroupButton.setOnAction(e -> {
            if (listView.getSelectionModel().getSelectedItem() != null) {
                checkGroup(listView.getSelectionModel().getSelectedItem().getId());
                Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmationAlert.setTitle("Gruppe löschen");
                confirmationAlert.setHeaderText(null);
                confirmationAlert.setContentText("Sind Sie sicher, dass Sie diese Gruppe löschen möchten?");
                confirmationAlert.initOwner(getScene().getWindow());
                Optional<ButtonType> confirmResult = confirmationAlert.showAndWait();
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    // If jobs use the group, a second warning is shown. Cancelling it leaves both
                    // the group and the jobs unchanged.
                    if (groupCounter>0){
                        Alert groupAlert = UIUtils.createAlert(Alert.AlertType.WARNING, "Gruppe wird benutzt", "Die Gruppe wird in einem Job benutzt.\nSind Sie sicher, dass Sie die Gruppe löschen wollen?", "Wenn Ja, wird die E-Mail Funktion automatisch für den Job deaktiviert.",  ButtonType.OK, ButtonType.CANCEL);
                        groupAlert.initOwner(getScene().getWindow());
                        Optional<ButtonType> usedGroupResult = groupAlert.showAndWait();
                        usedGroupResult.filter(ButtonType.OK::equals).ifPresent(r -> {
                            for (Job job : jobList) {
                                // Each job that used the group loses its template id (0) and has
                                // both e-mail flags turned off.
                                job.setTemplateId(0);
                                job.setSendEmail(false);
                                job.setOnlySendEmailOnError(false);
                            }
                            // The flag is set before the removal, so the selection listener's
                            // deferred runs for this removal return early.
                            groupDeleted=true;
                            // Removing the item from the list fires the list listener, which
                            // resets the left side to the list; the right pane is then chosen
                            // explicitly.
                            DataProvider.removeTemplate(listView.getSelectionModel().getSelectedItem().getId());
                            listView.getItems().remove(listView.getSelectionModel().getSelectedItem());
                            listView.getSelectionModel().clearSelection();
                            if (listView.getItems().isEmpty()) {
                                splitPane.getItems().set(1,addPane);
                            } else {
                                splitPane.getItems().set(1,emptyPane);
                            }
                            saveChangesButton.setDisable(true);
                            dismissChangesButton.setDisable(true);
                            deleteGroupButton.setDisable(true);
                            // The unlinked jobs and the removed template are persisted together.
                            DataProvider.saveToDataStore();
                        });
                    } else {
                        groupDeleted=true;
                        DataProvider.removeTemplate(listView.getSelectionModel().getSelectedItem().getId());
                        listView.getItems().remove(listView.getSelectionModel().getSelectedItem());
                        listView.getSelectionModel().clearSelection();
                        if (listView.getItems().isEmpty()) {
                            splitPane.getItems().set(1,addPane);
                        } else {
                            splitPane.getItems().set(1,emptyPane);
                        }
                        saveChangesButton.setDisable(true);
                        dismissChangesButton.setDisable(true);
                        deleteGroupButton.setDisable(true);
                        DataProvider.saveToDataStore();
                    }
                    // Queued after the listener runs of the selection changes above.
                    Platform.runLater(() -> groupDeleted = false);
                    // The group name field is cleared only when the editor provides one.
                    if (Objects.nonNull(smtpAddRecieverPane.getGroupNameField())) {
                        smtpAddRecieverPane.getGroupNameField().clear();
                    }
                }
            }
        });

        bottomBox = new HBox();
        bottomBox.getChildren().addAll(bottomPane, saveChangesButton, dismissChangesButton);
        bottomBox.setSpacing(10);
        bottomBox.setPadding(UIConstants.PADDING_0_10_0_10);
        HBox.setHgrow(bottomPane, Priority.ALWAYS);


        bottomPaneBox = new VBox();

        bottomPaneBox.getChildren().addAll(new Separator(Orientation.HORIZONTAL), bottomBox);
        bottomPaneBox.setPadding(UIConstants.PADDING_0_0_10_0);
        setBottom(bottomPaneBox);


        // F2 keeps the right pane consistent with the state. For example, with three groups and
        // none selected it shows emptyPane; with a selection it shows the editor.
        Utils.addToggleKeyHandler(this, KeyCode.F2, () -> {
            Template sel = listView.getSelectionModel().getSelectedItem();
            Node rightPane = sel != null ? smtpAddRecieverPane : (listView.getItems().isEmpty() ? addPane : emptyPane);
            if (splitPane.getItems().contains(webView)) {
                splitPane.getItems().setAll(listView,rightPane);

            } else {
                splitPane.getItems().setAll(webView,rightPane);
            }
        });
    }

    /**
     * Replaces both sides, so the help view is hidden whenever the list changes.
     */
    private void updateSplitPaneView() {
        if (listView.getItems().isEmpty()) {
            splitPane.getItems().setAll(listView,addPane);
        } else {
            splitPane.getItems().setAll(listView,emptyPane);
        }
    }

    /**
     * For example, templateId 4 with jobs using template ids 4, 4 and 7 gives groupCounter 2 and
     * those two jobs in jobList.
     */
    private void checkGroup(int templateId) {
        groupCounter = 0;
        jobList.clear();
        for (Job job : DataProvider.getData().getJobs()) {
            if (templateId==job.getTemplateId()){
                groupCounter++;
                jobList.add(job);
            }
        }
    }


    /**
     * Validates the editor's template, then updates the stored template with the same id or adds a
     * new one. It persists the result, syncs the list and resets the editor with no selection.
     */
    public void saveChanges() {

        Template newTemplate = smtpAddRecieverPane.getTemplate();

        // A blank or whitespace-only name aborts without saving and clears the selection.
        if (newTemplate.getGroupName() == null || newTemplate.getGroupName().trim().isEmpty()) {
            Alert alert = UIUtils.createAlert(Alert.AlertType.ERROR,"Ungültiger Name",null, "Der Gruppenname darf nicht leer sein.");
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
            listView.getSelectionModel().clearSelection();
            deleteGroupButton.setDisable(true);
            return;
        }


        boolean isUpdated = false;
        // The match is by id, and the fields are copied onto the stored object, so the list entry,
        // which is the same object, keeps its identity.
        for (Template template : DataProvider.getData().getMailSettings().getTemplates()) {
            if (template.getId() == newTemplate.getId()) {
                template.setGroupName(newTemplate.getGroupName());
                template.getSuccessPart().setSubject(newTemplate.getSuccessPart().getSubject());
                template.getErrorPart().setSubject(newTemplate.getErrorPart().getSubject());
                template.getSuccessPart().getTo().clear();
                template.getSuccessPart().getTo().addAll(newTemplate.getSuccessPart().getTo());
                template.getErrorPart().getTo().clear();
                template.getErrorPart().getTo().addAll(newTemplate.getErrorPart().getTo());
                isUpdated = true;
                break;
            }
        }

        // The duplicate-name check applies only to new groups and compares the trimmed new name
        // with the stored names as they are. For example, a new "Backup " is rejected when
        // "Backup" exists.
        if (DataProvider.getData().getMailSettings().getTemplates().stream()
                .map(Template::getGroupName)
                .anyMatch(s -> Objects.equals(s, newTemplate.getGroupName().trim()))
                && !isUpdated) {
            Alert alert = UIUtils.createAlert(Alert.AlertType.ERROR,"Ungültiger Name", null, "Eine Gruppe mit diesem Namen existiert bereits!", ButtonType.OK);
            alert.showAndWait();
            return;
        }
        if (!isUpdated) {
            DataProvider.addTemplate(newTemplate);
        }
        DataProvider.saveToDataStore();

        // A new template is added to the list only if no entry has its id, so an update does not
        // create a duplicate row.
        boolean exists = listView.getItems().stream()
                .anyMatch(template -> template.getId() == newTemplate.getId());

        if (!exists) {
            listView.getItems().add(newTemplate);
        }
        // refresh redraws cells so an updated group name appears.
        listView.refresh();
        smtpAddRecieverPane.loadTemplate(new Template());
        listView.getSelectionModel().clearSelection();
        deleteGroupButton.setDisable(true);
    }

    /**
     * Drops the editor's edits by reloading the selected template, or a blank one, then shows a
     * placeholder and clears the selection.
     */
    public void discardChanges() {
        Template selectedTemplate = listView.getSelectionModel().getSelectedItem();
        if (selectedTemplate != null) {
            smtpAddRecieverPane.loadTemplate(selectedTemplate);
        } else {
            smtpAddRecieverPane.loadTemplate(new Template());
        }
        // Nothing stays selected after a discard, so delete is disabled.
        deleteGroupButton.setDisable(true);
        if (listView.getItems().isEmpty()) {
            splitPane.getItems().set(1,addPane);
        } else {
            splitPane.getItems().set(1,emptyPane);
        }
        listView.getSelectionModel().clearSelection();
    }

    /**
     * Clears only the group name and address fields; it relies on the editor having both.
     */
    public void clearFields() {
        smtpAddRecieverPane.getGroupNameField().clear();
        smtpAddRecieverPane.getUserAddressField().clear();
    }


    /**
     * Returns the same list as getListView, typed as a plain ListView.
     */
    public ListView<Template> getList() {
        return listView;
    }

    public ObjectProperty<Template> templateProperty() {
        return templateProperty;
    }

    public Template getTemplate() {
        return templateProperty.get();
    }

    public SmtpRecieverSettingsListView getListView() {
        return listView;
    }

    public SmtpAddRecieverPane getSmtpAddRecieverPane() {
        return smtpAddRecieverPane;
    }
}

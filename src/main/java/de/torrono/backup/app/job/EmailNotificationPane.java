/*
 * Provides a form for one job's email notification settings. Two toggle switches are bound in both
 * directions to the job's send-email and only-on-error properties, and two combo boxes choose a
 * mail template and a sender by id. The combo items are copied once, at construction, from the
 * lists of a fresh SmtpRecieverSettingsPane and SmtpSettingsPane. Setting jobProperty moves the
 * switch bindings to the new job and preselects the entries whose ids match the ids stored in the
 * job. Picking an entry writes its id back into the current job; clearing a combo leaves the
 * stored id unchanged.
 */
package de.torrono.backup.app.job;

import atlantafx.base.controls.ToggleSwitch;

import de.torrono.backup.app.mailing.SmtpRecieverSettingsPane;
import de.torrono.backup.app.mailing.SmtpSettingsPane;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Template;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HorizontalDirection;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class EmailNotificationPane extends BorderPane
{
    private final Text sendMail = new Text("E-Mail senden");
    private final Text onlySendOnError = new Text("E-Mail nur bei Fehler");
    private final Text mailTo = new Text("E-Mail an Gruppe");
    private final Text mailer = new Text("Absender");

    /**
     * Each switch starts with the label "Aus"; a listener switches it between "An" and "Aus" as
     * the selection changes.
     */
    private final ToggleSwitch sendMailSwitch = new ToggleSwitch("Aus");
    private final ToggleSwitch onlySendOnErrorSwitch = new ToggleSwitch("Aus");
    /**
     * Holds Template objects but shows only their group names; the job keeps only the chosen
     * template's id.
     */
    private final ComboBox<Template> groupNameField = new ComboBox<>();
    /**
     * Holds SmtpSettings shown by user name; the job keeps only the chosen entry's id.
     */
    private final ComboBox<SmtpSettings> mailerBox = new ComboBox<>();

    private final VBox settingsSeparatorBox = new VBox();
    private final HBox emptyBox = new HBox();
    private final HBox bottomBox = new HBox();

    private final StackPane settingsTextPane = new StackPane();

    private final GridPane gridPane = new GridPane();

    private final StackPane buttonPane = new StackPane();

    /**
     * These two panes only supply the items for the combo boxes. They are not added to this
     * layout.
     */
    private final SmtpRecieverSettingsPane smtpRecieverSettingsPane = new SmtpRecieverSettingsPane();
    private final SmtpSettingsPane smtpSettingsPane = new SmtpSettingsPane();

    /**
     * Starts empty. getJob returns null until a job is set, and the combo listeners below call
     * setters on getJob.
     */
    private ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();

    public EmailNotificationPane()
    {
        sendMailSwitch.setLabelPosition(HorizontalDirection.RIGHT);
        // The listener also runs when a job binding changes the selection, so the label always
        // matches the job's value.
        sendMailSwitch.selectedProperty().addListener((observable, oldValue, newValue) -> sendMailSwitch.setText(newValue ? "An" : "Aus"));

        onlySendOnErrorSwitch.setLabelPosition(HorizontalDirection.RIGHT);
        onlySendOnErrorSwitch.selectedProperty().addListener((observable, oldValue, newValue) -> onlySendOnErrorSwitch.setText(newValue ? "An" : "Aus"));

        // Liste der Templates aus smtpRecieverSettingsPane holen und setzen
        groupNameField.getItems().addAll(smtpRecieverSettingsPane.getList().getItems());
        groupNameField.setPrefWidth(700);
        // Binding the sender box's width to the template box keeps both combos the same width, 700
        // px wide.
        mailerBox.prefWidthProperty().bind(groupNameField.prefWidthProperty()); // Breite synchronisieren

        // Liste der smtpSettings aus smtpSettingsPane holen und setzen
        mailerBox.getItems().addAll(smtpSettingsPane.getTable().getItems());

        // The cell factory formats the drop-down entries and the button cell formats the collapsed
        // box; both are needed to show group names instead of the default text.
        groupNameField.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(Template item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getGroupName()); // Nur groupName anzeigen
            }
        });

        groupNameField.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(Template item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getGroupName()); // Nur groupName im kollabierten Zustand
            }
        });

        mailerBox.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(SmtpSettings item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getUsername());
            }
        });

        mailerBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(SmtpSettings item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getUsername());
            }
        });

        // Null values are ignored, so clearing the combo, or a job whose template id has no match,
        // leaves the stored template id as it is.
        groupNameField.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                getJob().setTemplateId(newValue.getId()); // Übernehme die ID des ausgewählten Templates
            }
        });

// Listener für mailerBox hinzufügen
        mailerBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                getJob().setSmtpSettingsId(newValue.getId()); // Übernehme die ID der ausgewählten smtpSettings
            }
        });

        // Row indexes fix the order of the labels and controls: send switch, error-only switch,
        // template, then sender.
        gridPane.addRow(0, sendMail, sendMailSwitch);
        gridPane.addRow(1, onlySendOnError, onlySendOnErrorSwitch);
        gridPane.addRow(2, mailTo, groupNameField);
        gridPane.addRow(3, mailer, mailerBox);
        gridPane.setHgap(10);
        gridPane.setVgap(25);
        GridPane.setHgrow(groupNameField, Priority.ALWAYS);
        GridPane.setVgrow(gridPane, Priority.ALWAYS);
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setPadding(UIConstants.PADDING_10);
        this.setCenter(gridPane);

        settingsSeparatorBox.getChildren().addAll(settingsTextPane, new Separator(Orientation.HORIZONTAL));
        // The negative spacing pulls the separator up toward the text pane above it.
        settingsSeparatorBox.setSpacing(UIConstants.SPACING_NEGATIVE_2);
        this.setTop(settingsSeparatorBox);

        HBox.setHgrow(emptyBox, Priority.ALWAYS);
        // The growing empty box pushes buttonPane to the right edge of the bottom row.
        bottomBox.getChildren().addAll(emptyBox, buttonPane);
        this.setBottom(bottomBox);

        // Called each time another job is set. The switches let go of the previous job. A null
        // job leaves the controls as they are.
        jobProperty.addListener((observable, oldValue, newValue) -> {
            if (Objects.nonNull(oldValue)) {
                sendMailSwitch.selectedProperty().unbindBidirectional(oldValue.sendEmailProperty());
                onlySendOnErrorSwitch.selectedProperty().unbindBidirectional(oldValue.onlySendEmailOnErrorProperty());
            }
            if (Objects.nonNull(newValue)) {
                // Bidirektionale Bindung für Switches
                sendMailSwitch.selectedProperty().bindBidirectional(newValue.sendEmailProperty());
                // Binding in both directions first copies the job's values into the switches, then
                // keeps the switch and the job in step in either direction.
                onlySendOnErrorSwitch.selectedProperty().bindBidirectional(newValue.onlySendEmailOnErrorProperty());

                // ComboBox und Job-Synchronisation für Template, only while this job is set
                groupNameField.valueProperty().addListener((obs, oldTemplate, newTemplate) -> {
                    // A listener is added each time a job is set. Each one compares its captured
                    // job with the current one, so listeners left from earlier jobs write nothing.
                    if (newTemplate != null && newValue == getJob()) {
                        newValue.setTemplateId(newTemplate.getId());
                    }
                });
                // Looks up the template whose id equals the job's template id. If none matches,
                // the result is null, which clears the combo.
                Template currentTemplate = smtpRecieverSettingsPane.getList().getItems().stream()
                        .filter(template -> template.getId() == newValue.getTemplateId())
                        .findFirst()
                        .orElse(null);
                // Setting the value fires the listeners above, which write the same id back into
                // the job. Example: a job with template id 3 and templates 1 and 3 shows template
                // 3 and keeps id 3.
                groupNameField.setValue(currentTemplate);

                // ComboBox und Job-Synchronisation für smtpSettings, only while this job is set
                mailerBox.valueProperty().addListener((obs, oldSmtp, newSmtp) -> {
                    // As with the template box, only the listener belonging to the current job
                    // updates its SMTP settings id.
                    if (newSmtp != null && newValue == getJob()) {
                        newValue.setSmtpSettingsId(newSmtp.getId());
                    }
                });
                // Matches the job's SMTP settings id against the sender list copied at
                // construction; no match yields null.
                SmtpSettings currentSmtp = smtpSettingsPane.getTable().getItems().stream()
                        .filter(smtp -> smtp.getId() == newValue.getSmtpSettingsId())
                        .findFirst()
                        .orElse(null);
                // A null value empties the sender box, and because the listeners skip null, the
                // job's stored id stays untouched.
                mailerBox.setValue(currentSmtp);
            }
        });
    }

    /**
     * Setting this property runs the job listener from the constructor, which rebinds the switches
     * and reselects both combo boxes.
     */
    public ObjectProperty<Job> jobProperty()
    {
        return jobProperty;
    }

    public Job getJob()
    {
        return jobProperty.get();
    }

    /**
     * Returns the switch itself; changing it changes the current job through the bidirectional
     * binding.
     */
    public ToggleSwitch getSendMailSwitch()
    {
        return sendMailSwitch;
    }

    public ToggleSwitch getOnlySendOnErrorSwitch()
    {
        return onlySendOnErrorSwitch;
    }

    public ComboBox<Template> getGroupNameField()
    {
        return groupNameField;
    }

    public ComboBox<SmtpSettings> getMailerBox()
    {
        return mailerBox;
    }
}

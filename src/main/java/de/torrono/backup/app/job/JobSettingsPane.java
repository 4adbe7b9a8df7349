/*
 * A form pane edits one Job, whose fields are bound bidirectionally to that job's properties each
 * time jobProperty changes. The interval choice shows or hides the time and date rows and marks
 * the days the schedule will hit in the date picker. The date picker and the three time fields
 * both write into the job's startingAt. The folder chooser fills the locked path field, whose
 * listener stores a Path in the job. A red warning appears for an active, scheduled job whose
 * archive box is unchecked. Most listeners call getjob() and dereference it, so they expect a job
 * to be set before the user edits anything.
 */
package de.torrono.backup.app.job;

import atlantafx.base.controls.ToggleSwitch;

import de.torrono.backup.app.job.jobFields.ArchiveField;
import de.torrono.backup.app.job.jobFields.TimeField;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.stages.JobStage2;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.LogLevel;
import de.torrono.backup.shared.utils.PathResolver;
import de.torrono.backup.shared.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HorizontalDirection;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class JobSettingsPane extends BorderPane {

    /**
     * Locked for typing. Its text changes only through the folder chooser or when a job is loaded,
     * and each change is written into the job as a Path.
     */
    private final TextField backUpPathField = new TextField();
    private final TextField jobNameField = new TextField();
    private final TextField jobDescriptionField = new TextField();

    private final ToggleSwitch statusToggleSwitch = new ToggleSwitch("Inaktiv");
    /**
     * Holds the four interval names as plain strings. Its value is bound to the job's
     * intervalProperty, so these strings are what the job receives.
     */
    private final ComboBox<Object> intervallComboBox = new ComboBox<>();
    private final DatePicker datePicker = new DatePicker();
    /**
     * Setting a new job here first unbinds every field from the previous job, then binds it to the
     * new one.
     */
    public ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();
    private final Text jobName = new Text("Jobname");
    private final Text jobDescription = new Text("Jobbeschreibung");
    private final Text status = new Text("Status");
    private final Text intervallName = new Text("Intervall");
    private final Text date = new Text("Gültig ab");
    private final Text time = new Text("Ausführen um");
    private final TimeField timeField = new TimeField();
    private final Text backUpPathText = new Text("Sicherungspfad");
    private final Button pathButton = new Button("Pfad auswählen");
    private final ArchiveField archiveField = new ArchiveField();
    private final ComboBox<LogLevel> logLevelComboBox = new ComboBox<>();
    /**
     * Stays null until initGridPane creates it. The shouldWarn listeners are added only after that
     * call.
     */
    private Label warningLabel;


    /**
     * When EDIT_MODE is false, picking a scheduled interval switches the job to active. In edit
     * mode the stored status is left alone.
     */
    public JobSettingsPane(boolean EDIT_MODE) {
        //Switch
        statusToggleSwitch.setLabelPosition(HorizontalDirection.RIGHT);
        statusToggleSwitch.selectedProperty().addListener((observable, oldValue, newValue) ->
                statusToggleSwitch.setText(newValue ? "Aktiv" : "Inaktiv")
        );
        //ComboBox
        intervallComboBox.getItems().addAll("Manuell", "Täglich", "Wöchentlich", "Monatlich");

        //DatePicker
        datePicker.setValue(LocalDate.now());

        // The time and date rows only matter for scheduled intervals. Binding managed to visible
        // makes the hidden nodes take no layout space, so the grid closes up around them.
        List<Node> conditionalNodes = List.of(time, timeField, date, datePicker);
        conditionalNodes.forEach(n -> n.managedProperty().bind(n.visibleProperty()));
        conditionalNodes.forEach(n -> n.setVisible(false));

        intervallComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // A null value or "Manuell" hides the rows. Any of the three scheduled names, such as
            // "Täglich", shows them.
            boolean show = newVal != null && !"Manuell".equals(newVal.toString());
            conditionalNodes.forEach(n -> n.setVisible(show));
            if(show && !EDIT_MODE) {
                statusToggleSwitch.setSelected(true);
            }

            // The cell factory is replaced on every interval change. From the picker's date
            // onward, it marks every day for "Täglich", days with the same weekday as the job's
            // start for "Wöchentlich", and days with the same day of month for "Monatlich". With a
            // start on the 31st, the monthly case marks only months that have a 31st.
            datePicker.setDayCellFactory(dp -> new DateCell() {
                @Override
                public void updateItem(LocalDate item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setStyle("");
                        return;
                    }
                    // The lower bound comes from the picker's value, not from the job's start, so
                    // days before the shown date stay unmarked.
                    LocalDate start = datePicker.getValue();
                    if (start == null || item.isBefore(start)) {
                        setStyle("");
                        return;
                    }
                    boolean highlight = false;

                    String interval = intervallComboBox.getValue() == null ? "Manuell" : intervallComboBox.getValue().toString();

                    switch (interval) {
                        case "Täglich" -> highlight = true;
                        case "Wöchentlich" -> {
                            // Reads the job's startingAt, whose date the date listener keeps equal
                            // to the picker's date.
                            DayOfWeek wd = getjob().getStartingAt().getDayOfWeek();
                            highlight = item.getDayOfWeek() == wd;
                        }
                        case "Monatlich" -> {
                            int dom = getjob().getStartingAt().getDayOfMonth();
                            highlight = item.getDayOfMonth() == dom;
                        }
                    }
                    if (highlight) {
                        setStyle("-fx-background-color: rgba(144,238,144,0.5);");
                    } else {
                        setStyle("");
                    }
                }
            });
            // Clearing and restoring the value makes the picker rebuild its cells with the new
            // factory. Without it, the old marks would stay until the user scrolls to another
            // month.
            LocalDate tmp = datePicker.getValue();
            datePicker.setValue(null);
            datePicker.setValue(tmp);
        });

        //LogLevel
        logLevelComboBox.getItems().addAll(LogLevel.values());
        // Serves as the default until a loaded job's level replaces it.
        logLevelComboBox.setValue(LogLevel.ALLES);

        //FlagListener
        archiveField.archivSelectedProperty().addListener((observable, oldValue, newValue) ->
                getjob().setOverwrite(newValue));

        //Button
        pathButton.setGraphic(new FontIcon(Material2AL.FOLDER));
        pathButton.setOnAction(e -> chooseFolder());
        // Disabling the field keeps the stored path tied to a chosen folder or to a loaded job.
        backUpPathField.setDisable(true);

        //Backuppath Listener
        backUpPathField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                Path backupPath = Path.of(newValue);
                getjob().backupPathProperty().set(backupPath);
            }
        });
        //DateListener
        datePicker.valueProperty().addListener((oDate, oldDate, newDate) -> {
            // Null dates, such as the one from the refresh above, are ignored. Only the date
            // changes; the stored time of day stays. A job without a start takes the time the
            // fields show.
            if (newDate != null) {
                // Merges the picked day with the time of day already stored. For example, a start
                // at 14:30:00 keeps 14:30:00 on the new day.
                LocalDateTime currentDateTime = getjob().getStartingAt();
                if (currentDateTime == null) {
                    updateStartingAtTime(timeField);
                    return;
                }
                // Only the date part comes from the picker. The stored time of day is kept.
                LocalDateTime newDateTime = LocalDateTime.of(newDate, currentDateTime.toLocalTime());
                getjob().setStartingAt(newDateTime);
            }
        });
        // Each keystroke in any of the three parts rebuilds startingAt. Typing "1" then "2" into
        // the hour first stores 01:00 and then 12:00, with the stored minute and second parts.
        timeField.getHour().textProperty().addListener((o, oldVal, newVal) -> updateStartingAtTime(timeField));
        timeField.getMinute().textProperty().addListener((o, oldVal, newVal) -> updateStartingAtTime(timeField));
        timeField.getSecond().textProperty().addListener((o, oldVal, newVal) -> updateStartingAtTime(timeField));

        //Job binding
        archiveField.jobProperty().bind(jobProperty);
        // Each newly set job is bound to the fields, after the previous job is unbound. The
        // interval falls back to "Manuell" and the date to today when the job has none.
        jobProperty.addListener((observable, oldValue, newValue) -> {
            // Unbinding first stops the fields from writing into a job that is no longer shown.
            if (oldValue != null) {
                jobNameField.textProperty().unbindBidirectional(oldValue.nameProperty());
                jobDescriptionField.textProperty().unbindBidirectional(oldValue.descriptionProperty());
                statusToggleSwitch.selectedProperty().unbindBidirectional(oldValue.activeProperty());
                intervallComboBox.valueProperty().unbindBidirectional(oldValue.intervalProperty());
                timeField.timeProperty().unbindBidirectional(oldValue.startingAtProperty());
                archiveField.archivSelectedProperty().unbindBidirectional(oldValue.overwriteProperty());
                logLevelComboBox.valueProperty().unbindBidirectional(oldValue.logLevelProperty());
            }
            if (newValue != null) {
                //Bidirectional Bindings
                jobNameField.textProperty().bindBidirectional(newValue.nameProperty());
                jobDescriptionField.textProperty().bindBidirectional(newValue.descriptionProperty());
                statusToggleSwitch.selectedProperty().bindBidirectional(newValue.activeProperty());
                intervallComboBox.valueProperty().bindBidirectional(newValue.intervalProperty());
                // Binding copies the job's interval into the combo box. This setValue then writes
                // the string back through the binding, so a job with no interval ends up holding
                // "Manuell".
                intervallComboBox.setValue(newValue.getInterval() != null ? newValue.getInterval().toString() : "Manuell");
                // The path is not bound. Setting the text fires the path listener, which stores
                // the Path back into the job.
                backUpPathField.setText(newValue.getBackupPath() != null ? newValue.getBackupPath().toString() : "");
                timeField.timeProperty().bindBidirectional(newValue.startingAtProperty());
                // The date is not bound either. A job without a start gets today's date, and the
                // date listener then builds its start from today plus the time the fields show.
                datePicker.setValue(newValue.getStartingAt() != null ? newValue.getStartingAt().toLocalDate() : LocalDate.now());
                archiveField.archivSelectedProperty().bindBidirectional(newValue.overwriteProperty());
                logLevelComboBox.valueProperty().bindBidirectional(newValue.logLevelProperty());
                // Like the interval, this value is written back through the binding. A null level
                // in the job therefore stays null in the combo box as well.
                logLevelComboBox.setValue(newValue.getLogLevel());
            }
        });

        // Must run before the next line, because initGridPane is what creates warningLabel.
        initGridPane();
        warningLabel.setVisible(false);

        // The warning is rechecked whenever any of its three inputs changes.
        intervallComboBox.valueProperty().addListener((obs, oldValue, newValue) -> shouldWarn());
        archiveField.getArchivCBox().selectedProperty().addListener((obs, wasSelected, isSelected) -> shouldWarn());
        statusToggleSwitch.selectedProperty().addListener((obs, oldValue, newValue) -> shouldWarn());
    }


    /**
     * Opens in the folder last used for this class and saves the choice under the class's name. A
     * mapped network drive is turned into its UNC path before it is stored. If that conversion
     * fails, an error snackbar shows for 5000 ms and the exception is rethrown unchecked.
     */
    private void chooseFolder() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Ordner");
        Utils.setLastOpenedFolder(directoryChooser, this.getClass().getName());
        // The cast expects the pane to sit in a scene whose window is a Stage.
        Stage primaryStage = (Stage) getScene().getWindow();
        File selectedFolder = directoryChooser.showDialog(primaryStage);
        if (selectedFolder != null) {
            if (Utils.isMappedNetworkDrive(selectedFolder.toString())) {
                try {
                    selectedFolder = new File(PathResolver.resolvePathToUNC(selectedFolder.toString(), null));
                } catch (IOException e) {
                    Snackbar.showMessage("Fehler beim Speichern des Sicherungsordners! \nBitte versuchen Sie es erneut.",
                            5000, Snackbar.SnackbarType.ERROR, JobStage2.instance, 0.0833);
                    throw new RuntimeException(e);
                }
            }
            // Setting the text fires the path listener, which writes the new Path into the job.
            backUpPathField.setText(selectedFolder.getAbsolutePath());
            Utils.saveLastOpenedFolder(this.getClass().getName(), selectedFolder, true);
        }
    }

    public ObjectProperty<Job> jobProperty() {
        return jobProperty;
    }

    public Job getjob() {
        return jobProperty.get();
    }

    /**
     * Rebuilds startingAt from the three time fields and keeps its date part, or takes the
     * picker's date when there is no job or no start yet. An empty field counts as 0, so hour "7"
     * with empty minute and second gives 07:00:00. Text that isn't a number, or an hour outside
     * 0–23, makes parse or LocalTime.of throw.
     */
    private void updateStartingAtTime(TimeField timeField) {
        LocalDate currentDate = getjob() != null && getjob().getStartingAt() != null
                ? getjob().getStartingAt().toLocalDate() : datePicker.getValue();

        int hour = Integer.parseInt(timeField.getHour().getText().isEmpty() ? "00" : timeField.getHour().getText());
        int minute = Integer.parseInt(timeField.getMinute().getText().isEmpty() ? "00" : timeField.getMinute().getText());
        int second = Integer.parseInt(timeField.getSecond().getText().isEmpty() ? "00" : timeField.getSecond().getText());

        LocalDateTime newDateTime = LocalDateTime.of(currentDate, LocalTime.of(hour, minute, second));
        // Without a job, the fields are still parsed but the result is dropped.
        if (Objects.nonNull(getjob())) {
            getjob().setStartingAt(newDateTime);
        }
    }

    /**
     * For example, "Täglich" with the archive box unchecked and the switch active shows the
     * warning. Checking the box hides it again. A null interval leaves the label as it was.
     */
    private void shouldWarn() {
        if (Objects.nonNull(intervallComboBox) && Objects.nonNull(intervallComboBox.getValue()) && Objects.nonNull(archiveField) && Objects.nonNull(statusToggleSwitch)) {
            if (!intervallComboBox.getValue().equals("Manuell") && !archiveField.getArchivCBox().isSelected() && statusToggleSwitch.isSelected()) {
                warningLabel.setVisible(true);
            } else {
                warningLabel.setVisible(false);
            }
        }
    }


    /**
     * Labels go in column 0 and inputs in column 1, and the path button takes column 2 of its row.
     * The archive field and the warning have no label and sit in column 1 of rows 7 and 8.
     */
    private void initGridPane() {
        GridPane gridPane = new GridPane();
        gridPane.addRow(0, jobName, jobNameField);
        gridPane.addRow(1, jobDescription, jobDescriptionField);
        gridPane.addRow(2, status, statusToggleSwitch);
        gridPane.addRow(3, intervallName, intervallComboBox);
        gridPane.addRow(4, time, timeField);
        gridPane.addRow(5, date, datePicker);
        gridPane.addRow(6, backUpPathText, backUpPathField, pathButton);
        gridPane.add(archiveField, 1, 7);
        warningLabel = new Label("Ohne Überschreiben der Sicherungen kann Ihr Speicherplatz schnell aufgebraucht werden.");
        warningLabel.setStyle("-fx-text-fill: red");
        gridPane.add(warningLabel, 1, 8);
        gridPane.addRow(9, new Text("Log-Detailgrad"), logLevelComboBox);

        gridPane.setHgap(10);
        gridPane.setVgap(25);
        gridPane.setPadding(UIConstants.PADDING_10);

        gridPane.setAlignment(Pos.CENTER);
        setCenter(gridPane);
    }

    /**
     * Gives callers direct access to the path field, for example to read what was chosen.
     */
    public TextField getBackUpPathField() {
        return backUpPathField;
    }

    public TextField getJobNameField() {
        return jobNameField;
    }
}

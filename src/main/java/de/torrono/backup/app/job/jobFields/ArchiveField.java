/*
 * Lays out one settings row for when old backups are overwritten: a checkbox, a count spinner and
 * a days spinner, with fixed texts between them. Each spinner has its own editor listener that
 * keeps the typed text to at most three digits. A listener on jobProperty moves the spinners'
 * bidirectional bindings from the previous Job to the new one, so the spinners always edit
 * whichever Job is set. Callers watch or bind the checkbox through archivSelectedProperty or
 * getArchivCBox. The row's children are added in reading order, so the controls and texts read as
 * one sentence.
 */
package de.torrono.backup.app.job.jobFields;

import de.torrono.backup.shared.settings.Job;

import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

/**
 * Row with the overwrite checkbox and two spinners, one for the archive count and one for the
 * archive age in days. The spinners follow whichever Job is set on jobProperty.
 */
public class ArchiveField extends HBox {
    /**
     * Holds the Job being edited. While it is null, both spinners are unbound and keep their own
     * values.
     */
    private final ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();
    private final Spinner<Number> countArchivField;
    private final Spinner<Number> daysArchivField;
    private final CheckBox archivCBox;
    private final Text daysText;
    private final Text text;
    private final StackPane boxPane;
    private final StackPane daysPane;
    private final StackPane stackPane;

    public ObjectProperty<Job> jobProperty() {
        return jobProperty;
    }

    /**
     * Returns the checkbox's own property rather than a copy, so a binding on it follows the
     * user's clicks directly.
     */
    public BooleanProperty archivSelectedProperty() {
        return archivCBox.selectedProperty();
    }

    public ArchiveField() {
        // The range 0 to 999 matches the three-digit limit that the editor listener below
        // enforces.
        countArchivField = new Spinner<>(0, 999, 0);
        countArchivField.setMaxWidth(70);
        countArchivField.setStyle("-fx-font-size: 12px;");
        countArchivField.setEditable(true);
        // Each setText call here fires this listener again with the replaced text. A blank editor
        // becomes "0", "12a" or "1234" falls back to the previous text, and "05" loses its leading
        // zero and becomes "5".
        countArchivField.getEditor().textProperty().addListener((observableValue, oldValue, newValue) -> {
            if (newValue.isBlank()) {
                countArchivField.getEditor().setText("0");
                return;
            }
            if (!newValue.matches("\\d+") || newValue.length() > 3) {
                countArchivField.getEditor().setText(oldValue);
            }
            if (newValue.charAt(0) == '0' && newValue.length() > 1) {
                countArchivField.getEditor().setText(newValue.substring(1));
            }
        });
        // Applies the same editor rules as the count spinner, so the day count also stays between
        // 0 and 999.
        daysArchivField = new Spinner<>(0, 999, 0);
        daysArchivField.setMaxWidth(70);
        daysArchivField.setStyle("-fx-font-size: 12px;");
        daysArchivField.setEditable(true);
        daysArchivField.getEditor().textProperty().addListener((observableValue, oldValue, newValue) -> {
            if (newValue.isBlank()) {
                daysArchivField.getEditor().setText("0");
                return;
            }
            if (!newValue.matches("\\d+") || newValue.length() > 3) {
                daysArchivField.getEditor().setText(oldValue);
            }
            if (newValue.charAt(0) == '0' && newValue.length() > 1) {
                daysArchivField.getEditor().setText(newValue.substring(1));
            }
        });

        archivCBox = new CheckBox("Sicherung überschreiben wenn Anzahl der Archive > ");
        daysText = new Text(" oder Alter > ");
        text = new Text(" Tag(e)");
        // Each label and the checkbox sit centred in a StackPane, so they line up vertically with
        // the taller spinners in the HBox.
        boxPane = new StackPane(archivCBox);
        StackPane.setAlignment(archivCBox, Pos.CENTER);
        daysPane = new StackPane(daysText);
        StackPane.setAlignment(daysText, Pos.CENTER);
        stackPane = new StackPane(text);
        StackPane.setAlignment(text, Pos.CENTER);

        // The bidirectional bindings write spinner edits straight into the Job and show Job
        // changes in the spinners. The previous Job is unbound first.
        jobProperty.addListener((o, oldValue, newValue) -> {
            // Unbinding the old Job keeps its properties from following later spinner edits that
            // are meant for the new Job.
            if (Objects.nonNull(oldValue)) {
                countArchivField.getValueFactory().valueProperty().unbindBidirectional(oldValue.deleteCountGtXProperty());
                daysArchivField.getValueFactory().valueProperty().unbindBidirectional(oldValue.deleteAfterXDaysProperty());
            }
            if (Objects.nonNull(newValue)) {
                // bindBidirectional first copies the Job's current value into the spinner, so the
                // spinner shows the new Job's setting before any edit.
                countArchivField.getValueFactory().valueProperty().bindBidirectional(newValue.deleteCountGtXProperty());
                daysArchivField.getValueFactory().valueProperty().bindBidirectional(newValue.deleteAfterXDaysProperty());
            }
        });

        archivCBox.selectedProperty().addListener((o, p, n) -> {
            archivCBox.setSelected(n);
        });

        // The child order forms the sentence "overwrite if archives > N or age > M day(s)".
        this.getChildren().addAll(boxPane, countArchivField, daysPane, daysArchivField, stackPane);
        setHgrow(archivCBox, Priority.ALWAYS);
    }

    /**
     * Builds a text field whose formatter vetoes a change by returning null. Only up to maxLength
     * digits whose value is at most maxValue are accepted, and an empty field is allowed. With
     * maxLength 3 and maxValue 999, "1000" and "12a" are rejected.
     */
    private TextField createNumericTextField(String promptText, int maxLength, int maxValue) {
        TextField textField = new TextField();
        textField.setAlignment(Pos.CENTER);
        textField.setPromptText(promptText);

        // Pattern for digits only with the specified maximum length
        Pattern pattern = Pattern.compile("\\d{0," + maxLength + "}");

        UnaryOperator<TextFormatter.Change> filter = change -> {
            String newText = change.getControlNewText();
            if (newText.isEmpty() || pattern.matcher(newText).matches()) {
                try {
                    if (!newText.isEmpty()) {
                        int value = Integer.parseInt(newText);
                        if (value < 0 || value > maxValue) {
                            return null;
                        }
                    }
                    return change;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        };
        TextFormatter<String> textFormatter = new TextFormatter<>(filter);
        textField.setTextFormatter(textFormatter);
        return textField;
    }

    public CheckBox getArchivCBox() {
        return archivCBox;
    }
}

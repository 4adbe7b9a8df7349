/*
 * Offers a time of day as three two-digit text fields for hour, minute and second, placed in an
 * input group. At construction the fields take the current hour and minute, and the seconds start
 * at "00". A text formatter rejects any edit that is not a digit or that goes past the range of
 * the field. When a field loses focus, enforceTwoDigits pads its value to two digits. Setting
 * timeProperty copies its hour, minute and second into any field that is not being edited. In this
 * code, values move only from the property to the fields.
 */
package de.torrono.backup.app.job.jobFields;

import atlantafx.base.layout.InputGroup;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class TimeField extends InputGroup {
    private final TextField hour;
    private final TextField minute;
    private final TextField second;
    private final Label hourMinLabel;
    private final Label minSecLabel;
    /**
     * The time is read once in the constructor and serves only as the starting text of the fields.
     */
    private LocalTime currentTime;
    private final ObjectProperty<LocalDateTime> timeProperty = new SimpleObjectProperty<>();

    public ObjectProperty<LocalDateTime> timeProperty() {
        return timeProperty;
    }

    public TimeField() {
        currentTime = LocalTime.now();

        // With a maximum of 2 characters and a value of at most 23, the hour field accepts "9" and
        // "23" but rejects "24" and "123".
        hour = createNumericTextField("Stunde", 2, 23);
        hour.setMaxWidth(55);
        hour.setText(String.format("%02d", currentTime.getHour()));
        hourMinLabel = new Label(":");
        hourMinLabel.setAlignment(Pos.CENTER);

        minute = createNumericTextField("Minute", 2, 59);
        minute.setMaxWidth(55);
        minute.setText(String.format("%02d", currentTime.getMinute()));
        minSecLabel = new Label(":");
        minSecLabel.setAlignment(Pos.CENTER);

        second = createNumericTextField("Sekunde", 2, 59);
        second.setMaxWidth(55);
        second.setText("00");

        // Padding runs on focus loss rather than on each keystroke, so the user can clear a field
        // and type a single digit.
        enforceTwoDigits(hour);
        enforceTwoDigits(minute);
        enforceTwoDigits(second);

        // Fields that have focus are skipped, so an update to the property does not overwrite an
        // edit the user is typing.
        timeProperty.addListener((o, oldValue, newValue) -> {
            if (Objects.nonNull(newValue)) {
                if(!hour.isFocused())  hour.setText(String.format("%02d", newValue.getHour()));
                if(!minute.isFocused()) minute.setText(String.format("%02d", newValue.getMinute()));
                if(!second.isFocused()) second.setText(String.format("%02d", newValue.getSecond()));
            }
        });

        this.getChildren().addAll(hour, hourMinLabel, minute, minSecLabel, second);
    }

    /**
     * Formats the field when it loses focus: an empty field becomes "00" and "7" becomes "07".
     * parseInt cannot fail here because the formatter admits only digits.
     */
    private void enforceTwoDigits(TextField field) {
        field.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) {
                String text = field.getText();
                if (text == null || text.isEmpty()) {
                    field.setText("00");
                } else {
                    int value = Integer.parseInt(text);
                    field.setText(String.format("%02d", value));
                }
            }
        });
    }

    /**
     * A change returns null, which vetoes it, unless the resulting text has at most maxLength
     * digits and a value of at most maxValue. For the minute field (2 digits, at most 59), "60"
     * and "5a" are rejected, while "" and "5" are accepted.
     */
    private TextField createNumericTextField(String promptText, int maxLength, int maxValue) {
        TextField textField = new TextField();
        textField.setAlignment(Pos.CENTER);
        textField.setPromptText(promptText);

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

    /**
     * The getters expose the raw fields, so callers read the entered time from the field text.
     */
    public TextField getHour() {
        return hour;
    }

    public TextField getMinute() {
        return minute;
    }

    public TextField getSecond() {
        return second;
    }
}

/*
 * A bordered two-row grid holds the optional zip password field and a checkbox asking whether the
 * password applies to all tenants. The password is exposed as the field's own text property, so
 * reads, writes and bindings act directly on what the field shows, and no encryption happens here.
 */
package de.torrono.backup.app.job.clientFields;

import de.torrono.backup.app.ui.UIConstants;

import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Border;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class ZipField extends GridPane {

    private final Text zipPasswordText;
    private final PasswordField passwordField;
    private final Text setPasswordForAllTenantsText = new Text("Für alle Mandanten?");
    private final CheckBox setPasswordForAllTenantsCheckBox = new CheckBox();

    /**
     * Returns the PasswordField's text property itself, so setting it changes the visible field
     * and listeners on it see each edit.
     */
    public StringProperty passwordProperty() {
        return passwordField.textProperty();
    }

    public ZipField() {
        zipPasswordText = new Text("Zip-Passwort (optional)");
        passwordField = new PasswordField();
        setPasswordForAllTenantsCheckBox.setTooltip(new Tooltip("Speichert das Zip-Passwort \nfür alle Mandanten"));

        // Row 0 holds the label and the password field, row 1 the label and the checkbox, with
        // each label in column 0.
        this.addRow(0, zipPasswordText, passwordField);
        this.addRow(1, setPasswordForAllTenantsText, setPasswordForAllTenantsCheckBox);

        this.setHgap(10);
        this.setVgap(10);

        setHgrow(passwordField, Priority.ALWAYS); // PasswordField wächst mit
        setBorder(Border.stroke(Color.LIGHTGRAY));
        setPadding(UIConstants.PADDING_10);
    }

    public String getPassword() {
        return passwordProperty().get();
    }

    public void setPassword(String zipPassword) {
        passwordProperty().set(zipPassword);
    }

    public CheckBox getSetPasswordForAllTenantsCheckBox() {
        return setPasswordForAllTenantsCheckBox;
    }
}

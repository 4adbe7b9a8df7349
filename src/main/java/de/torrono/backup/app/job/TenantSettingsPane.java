/*
 * Builds the tenant settings panel: a centred heading over a column with the folder, backup-mode,
 * zip-password and database sub-fields, all kept in step with whichever Tenant is set. Setting a
 * tenant rebinds the folder and backup-mode properties bidirectionally and decrypts the stored zip
 * password into the zip field. It then wires edits in that field back to the tenant in encrypted
 * form. The job property is shared with the database field and is read when the password goes to
 * every tenant, so a job must be set for that option to reach the other tenants.
 */
package de.torrono.backup.app.job;

import de.torrono.backup.app.job.clientFields.BackupOptionsField;
import de.torrono.backup.app.job.clientFields.DBField;
import de.torrono.backup.app.job.clientFields.FolderSettingsField;
import de.torrono.backup.app.job.clientFields.ZipField;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.core.crypt.GDICryptUtils;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class TenantSettingsPane extends BorderPane {

    /**
     * Handed to the DBField in the constructor, so both see the same job; it is also the source of
     * all tenants when the zip password is applied to every tenant.
     */
    private ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();
    private ObjectProperty<Tenant> tenantProperty = new SimpleObjectProperty<>();
    private StringProperty decryptProperty = new SimpleStringProperty();

    private FolderSettingsField folderSettingsField = new FolderSettingsField();
    private BackupOptionsField backupOptionsField = new BackupOptionsField();
    private ZipField zipField = new ZipField();
    /**
     * Created in the constructor rather than here because it needs editMode and this pane's
     * jobProperty instance.
     */
    private DBField dbField;

    public TenantSettingsPane(boolean editMode) {
        // Must run before the layout below, which adds dbField to the column; because the same
        // property is passed, later set calls on jobProperty reach DBField too.
        dbField = new DBField(editMode, jobProperty);
        Text settingsText = new Text("Mandanten Einstellungen");
        StackPane settingsTextPane = new StackPane();
        StackPane.setAlignment(settingsText, Pos.CENTER);
        settingsTextPane.getChildren().add(settingsText);

        VBox settingsBox = new VBox();
        settingsBox.getChildren().setAll(
                settingsTextPane,
                new Separator(Orientation.HORIZONTAL)
        );

        this.setTop(settingsBox);

        // Lets the database field take the column's spare height, so its list grows with the pane.
        VBox.setVgrow(dbField, Priority.ALWAYS);
        VBox clientSettingsBox = new VBox();
        clientSettingsBox.getChildren().setAll(
                folderSettingsField,
                backupOptionsField,
                zipField,
                dbField
        );
        clientSettingsBox.setSpacing(10);
        clientSettingsBox.setPadding(UIConstants.PADDING_0_10_0_10);

        this.setCenter(clientSettingsBox);

        // Runs on every tenant change, including to or from null; the old tenant is unbound first
        // so its values stop following the shared fields before the new tenant's values are pulled
        // in.
        this.tenantProperty.addListener((observable, oldTenant, newTenant) -> {
            if (Objects.nonNull(oldTenant)) {
                oldTenant.folderProperty().unbindBidirectional(folderSettingsField.folderModeProperty());
                oldTenant.backupModeProperty().unbindBidirectional(backupOptionsField.backupModeProperty());
                oldTenant.zipPasswordProperty().unbindBidirectional(zipField.passwordProperty());
            }

            if (Objects.nonNull(newTenant)) {
                // bindBidirectional first copies the tenant's value into the field's property, so
                // the radio buttons show the new tenant's saved mode.
                folderSettingsField.folderModeProperty().bindBidirectional(newTenant.folderProperty());
                backupOptionsField.backupModeProperty().bindBidirectional(newTenant.backupModeProperty());

                // The password is not bound: it is decrypted once into the field and written back
                // only from the key handler below.
                try {
                    if (newTenant.zipPasswordProperty().get() != null) {
                        String decryptedPassword = GDICryptUtils.decrypt(newTenant.zipPasswordProperty().get());
                        zipField.setPassword(decryptedPassword);
                    } else {
                        zipField.setPassword(GDICryptUtils.decrypt(""));
                    }
                } catch (Exception e) {
                    // On a decryption failure the trace is printed and the field is cleared, so
                    // the previous tenant's password does not stay in the field.
                    e.printStackTrace();
                    zipField.setPassword("");
                }
            }

            // setOnKeyReleased replaces the previous handler, so only the current newTenant is
            // captured. Key events from the password field bubble up to this grid, so each key
            // release re-encrypts the whole text. With the checkbox ticked and a job set, the
            // value goes to every tenant of the job; with no job it goes to this tenant only.
            zipField.setOnKeyReleased(keyEvent -> {
                if (getJob() != null && zipField.getSetPasswordForAllTenantsCheckBox().isSelected()) {
                    setZipPasswordForAll(getJob());
                } else if (newTenant != null) {
                    try {
                        // An encryption failure is rethrown unchecked inside the event handler and
                        // the tenant keeps its old value.
                        String encryptedPassword = GDICryptUtils.encrypt(zipField.getPassword());
                        newTenant.setZipPassword(encryptedPassword);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });

            // Ticking the box at once copies the current field value to all tenants; unticking
            // leaves everything already stored as it is.
            zipField.getSetPasswordForAllTenantsCheckBox().selectedProperty().addListener((observableValue, oldSelected, selected) -> {
                if (selected) {
                    setZipPasswordForAll(getJob());
                }
            });
        });

    }

    // Getter und Setter
    public ObjectProperty<Job> jobProperty() {
        return jobProperty;
    }

    public Job getJob() {
        return jobProperty.get();
    }

    public ObjectProperty<Tenant> tenantProperty() {
        return tenantProperty;
    }

    public Tenant getTenant() {
        return tenantProperty.get();
    }

    public void setTenant(Tenant tenant) {
        this.tenantProperty.set(tenant);
    }

    /**
     * Encrypts the field once and assigns the same ciphertext to each tenant of each product of
     * the job; a null job does nothing. Encryption comes before the loop, so a failure changes no
     * tenant. Example: a job with two products holding three and two tenants updates five tenants.
     */
    private void setZipPasswordForAll(Job job) {
        if (job == null) {
            return;
        }

        String encryptedPassword;
        try {
            encryptedPassword = GDICryptUtils.encrypt(zipField.getPassword());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        for (Product p : job.getProducts()) {
            for (Tenant t : p.getTenants()) {
                t.setZipPassword(encryptedPassword);
            }
        }
    }

    public ObjectProperty<Job> getJobProperty() {
        return jobProperty;
    }

    public ObjectProperty<Tenant> getTenantProperty() {
        return tenantProperty;
    }

    public StringProperty getDecryptProperty() {
        return decryptProperty;
    }

    public FolderSettingsField getFolderSettingsField() {
        return folderSettingsField;
    }

    public BackupOptionsField getBackupOptionsField() {
        return backupOptionsField;
    }

    public ZipField getZipField() {
        return zipField;
    }

    public DBField getDbField() {
        return dbField;
    }

    public void setJobProperty(ObjectProperty<Job> jobProperty) {
        this.jobProperty = jobProperty;
    }

    public void setTenantProperty(ObjectProperty<Tenant> tenantProperty) {
        this.tenantProperty = tenantProperty;
    }

    public void setDecryptProperty(StringProperty decryptProperty) {
        this.decryptProperty = decryptProperty;
    }

    public void setFolderSettingsField(FolderSettingsField folderSettingsField) {
        this.folderSettingsField = folderSettingsField;
    }

    public void setBackupOptionsField(BackupOptionsField backupOptionsField) {
        this.backupOptionsField = backupOptionsField;
    }

    public void setZipField(ZipField zipField) {
        this.zipField = zipField;
    }

    public void setDbField(DBField dbField) {
        this.dbField = dbField;
    }
}

/*
 * Holds one tenant's backup settings as JavaFX properties: a name, a main and an alternate path, a
 * folder mode, a backup mode, a file backup flag, a stored zip password, a template id and an
 * observable list of databases. Jackson goes only through public getters and setters and skips
 * unknown keys when reading. The enum modes are also exposed as derived booleans such as isRestore
 * and isSaveAll, which are written out but have no setters. On read, state therefore comes only
 * from backupMode and folderMode. tenantExtractor lets a list of tenants report changes made
 * inside each tenant, and clone makes an independent copy.
 */
package de.torrono.backup.shared.settings;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.torrono.core.crypt.GDICryptUtils;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(value = {"name", "path","altPath","folderMode", "saveAll", "saveOnlyDB", "backupMode", "restore", "replaceExisting", "ignore", "backUpFiles", "zipPassword", "templateId", "backupFiles", "databases"})
public class Tenant {

    private final StringProperty nameProperty = new SimpleStringProperty();
    private final ObjectProperty<Path> pathProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Path> altPathProperty = new SimpleObjectProperty<>();
    // A new tenant starts with ONLYDB and NORMAL, so isSaveOnlyDB and isRestore are true until the
    // modes change.
    private final ObjectProperty<FolderMode> folderProperty = new SimpleObjectProperty<>(FolderMode.ONLYDB);
    private final ObjectProperty<BackupMode> backupModeProperty = new SimpleObjectProperty<>(BackupMode.NORMAL);
    private final BooleanProperty backupFilesProperty = new SimpleBooleanProperty();
    // Holds the password in the form it was set and serialized. retrieveEncryptedZipPassword
    // returns it after running it through GDICryptUtils.decrypt.
    private final StringProperty zipPasswordProperty = new SimpleStringProperty();
    private final IntegerProperty templateIdProperty = new SimpleIntegerProperty();
    // Built with the extractor from Database, so the observables that extractor names report
    // update events to listeners of this list, not only adds and removes.
    @Getter
    private final ObservableList<Database> databases = FXCollections.observableArrayList(Database.databaseExtractor());

    @JsonIgnore
    public static Callback<Tenant, Observable[]> tenantExtractor() {
        // Used as the extractor for an observable list of tenants. That list then reports an
        // update when a tenant's backup mode, its database list or its file backup flag changes.
        return (Tenant tenant) -> new Observable[]{tenant.backupModeProperty(), tenant.getDatabases(), tenant.backupFilesProperty()};
    }

    // Replaces the contents while keeping this list and its extractor, so listeners stay attached.
    public void setDatabases(List<Database> databases) {
        this.databases.setAll(databases);
    }

    //region StringProp
    public StringProperty nameProperty() {
        return nameProperty;
    }

    public String getName() {
        return nameProperty.get();
    }

    public void setName(String name) {
        this.nameProperty.set(name);
    }
    //endregion

    //region PathProp
    public ObjectProperty<Path> pathProperty() {
        return pathProperty;
    }

    public Path getPath() {
        return pathProperty.get();
    }

    public void setPath(Path path) {
        this.pathProperty.set(path);
    }
    //endregion

    //region AltPathProp
    public ObjectProperty<Path> altPathProperty() {
        return altPathProperty;
    }

    public Path getAltPath() {
        return altPathProperty.get();
    }

    public void setAltPath(Path altPath) {
        this.altPathProperty.set(altPath);
    }
    //endregion

    //region BooleanProp
    public BooleanProperty backupFilesProperty() {
        return backupFilesProperty;
    }

    public boolean isBackupFiles() {
        return backupFilesProperty.get();
    }

    public void setBackupFiles(boolean backupFiles) {
        this.backupFilesProperty.set(backupFiles);
    }
    //endregion

    public StringProperty zipPasswordProperty() {
        return zipPasswordProperty;
    }

    public String getZipPassword() {
        return zipPasswordProperty.get();
    }

    public void setZipPassword(String zipPassword) {
        this.zipPasswordProperty.set(zipPassword);
    }

    //region IntegerProp
    public IntegerProperty templateIdProperty() {
        return templateIdProperty;
    }

    public int getTemplateId() {
        return templateIdProperty.get();
    }

    public void setTemplateId(int templateId) {
        this.templateIdProperty.set(templateId);
    }
    //endregion

    //region BackupModeProperty
    public ObjectProperty<BackupMode> backupModeProperty() {
        return backupModeProperty;
    }

    // True only for NORMAL. Under the default mode this is true while isReplaceExisting and
    // isIgnore are false. A null mode makes all three false, because equals is called on the
    // constant and not on the value.
    public boolean isRestore() {
        return BackupMode.NORMAL.equals(backupModeProperty().get());
    }

    public boolean isReplaceExisting() {
        return BackupMode.OVERRIDE.equals(backupModeProperty().get());
    }

    public boolean isIgnore() {
        return BackupMode.QUICK.equals(backupModeProperty().get());
    }

    public BackupMode getBackupMode() {
        return backupModeProperty().get();
    }

    public void setBackupMode(BackupMode backUpMode) {
        this.backupModeProperty.set(backUpMode);
    }
    //endregion

    //region BackupFolderModeProperty
    public ObjectProperty<FolderMode> folderProperty() {
        return folderProperty;
    }

    // As with the backup mode, a null folder mode yields false from both checks instead of
    // throwing.
    public boolean isSaveAll() {
        return FolderMode.ALL.equals(folderProperty().get());
    }

    public boolean isSaveOnlyDB() {
        return FolderMode.ONLYDB.equals(folderProperty().get());
    }

    public FolderMode getFolderMode() {
        return folderProperty().get();
    }

    public void setFolderMode(FolderMode folderMode) {
        this.folderProperty.set(folderMode);
    }
    //endregion

    @Override
    public Tenant clone() {
        // Path values are handed over as the same objects, which java.nio.file.Path defines as
        // immutable. The zip password is copied exactly as stored, without decrypting it.
        Tenant clone = new Tenant();
        clone.setName(getName());
        clone.setPath(getPath());
        clone.setAltPath(getAltPath());
        clone.setFolderMode(getFolderMode());
        clone.setBackupMode(getBackupMode());
        clone.setBackupFiles(isBackupFiles());
        clone.setZipPassword(getZipPassword());
        clone.setTemplateId(getTemplateId());
        // Each database is copied with Database::clone before being added, so the clone's list
        // holds its own entries.
        clone.getDatabases().setAll(databases.stream().map(Database::clone).toList());
        return clone;
    }

    // Despite the method name, the result is the decrypted form of the stored password, not the
    // stored value itself.
    public String retrieveEncryptedZipPassword() {
        String currentPassword = zipPasswordProperty.get();

        // A null or empty password is returned unchanged and decrypt is never called, so a tenant
        // without a password yields null or an empty string.
        if (currentPassword != null && !currentPassword.isEmpty()) {
            try {
                currentPassword = GDICryptUtils.decrypt(currentPassword);
            } catch (Exception e) {
                // Any decryption failure is wrapped in an unchecked exception that keeps the
                // cause. Callers therefore need no throws clause, but a bad stored value ends the
                // call instead of returning a fallback.
                throw new RuntimeException("Fehler beim Entschlüsseln des Passworts", e);
            }
        }

        return currentPassword;
    }

}

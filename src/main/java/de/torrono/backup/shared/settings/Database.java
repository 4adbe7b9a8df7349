/*
 * Holds the settings for one database as JavaFX properties so a UI can bind to them. Jackson sees
 * only the public getter and setter pairs that carry explicit JSON keys. Field detection is off
 * and the xxxProperty() accessors carry @JsonIgnore, so the property objects themselves are never
 * serialized. clone copies the current values into a fresh instance with its own properties.
 */
package de.torrono.backup.shared.settings;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.nio.file.Path;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;
import lombok.Data;

@Data
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonPropertyOrder({"name", "path", "backup", "serverId"})
public class Database {

    // Only name, path, backup and serverId have a fixed JSON order; the other three keys, this one
    // included, come after them.
    private final ObjectProperty<Path> customTempPathProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Path> pathProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Path> uncPathProperty = new SimpleObjectProperty<>();
    private final StringProperty nameProperty = new SimpleStringProperty();
    // A new entry is selected for backup by default; the other properties start at null, 0 or
    // false.
    private final BooleanProperty backupProperty = new SimpleBooleanProperty(true);
    private final IntegerProperty serverIdProperty = new SimpleIntegerProperty();
    private final BooleanProperty zipLocallyProperty = new SimpleBooleanProperty();


    // ---------- Getter & Setter ----------

    @JsonIgnore
    public static Callback<Database, Observable[]> databaseExtractor() {
        // Serves as an extractor for an observable list, so a change to any element's backup flag
        // is reported as an update of that list; changes to the other properties are not.
        return db -> new Observable[]{db.backupProperty()};
    }

    // Serialized as zipLocally although the field carries a Property suffix; the @JsonGetter and
    // @JsonSetter names decide every key.
    @JsonGetter("zipLocally")
    public boolean getZipLocallyProperty() {
        return zipLocallyProperty.get();
    }

    @JsonSetter("zipLocally")
    public void setZipLocallyProperty(boolean zipLocallyProperty) {
        this.zipLocallyProperty.set(zipLocallyProperty);
    }

    @JsonIgnore
    public BooleanProperty zipLocallyProperty() {
        return zipLocallyProperty;
    }

    @JsonGetter("customTempPath")
    public Path getCustomTempPathProperty() {
        return customTempPathProperty.get();
    }

    @JsonSetter("customTempPath")
    public void setCustomTempPathProperty(Path customTempPathProperty) {
        this.customTempPathProperty.set(customTempPathProperty);
    }

    @JsonIgnore
    public ObjectProperty<Path> customTempPathProperty() {
        return customTempPathProperty;
    }

    // path
    @JsonGetter("path")
    public Path getPathProperty() {
        return pathProperty.get();
    }

    @JsonSetter("path")
    public void setPathProperty(Path pathProperty) {
        this.pathProperty.set(pathProperty);
    }

    @JsonIgnore
    public ObjectProperty<Path> pathProperty() {
        return pathProperty;
    }

    // uncPath
    @JsonGetter("uncPath")
    public Path getUncPathProperty() {
        return uncPathProperty.get();
    }

    @JsonSetter("uncPath")
    public void setUncPathProperty(Path uncPathProperty) {
        this.uncPathProperty.set(uncPathProperty);
    }

    @JsonIgnore
    public ObjectProperty<Path> uncPathProperty() {
        return uncPathProperty;
    }

    // name
    @JsonGetter("name")
    public String getNameProperty() {
        return nameProperty.get();
    }

    @JsonSetter("name")
    public void setNameProperty(String nameProperty) {
        this.nameProperty.set(nameProperty);
    }

    @JsonIgnore
    public StringProperty nameProperty() {
        return nameProperty;
    }

    // backup (true = ja, false = nein)
    @JsonGetter("backup")
    public boolean getBackupProperty() {
        return backupProperty.get();
    }

    @JsonSetter("backup")
    public void setBackupProperty(boolean backupProperty) {
        this.backupProperty.set(backupProperty);
    }

    @JsonIgnore
    public BooleanProperty backupProperty() {
        return backupProperty;
    }

    // serverId
    @JsonGetter("serverId")
    public int getServerIdProperty() {
        return serverIdProperty.get();
    }

    @JsonSetter("serverId")
    public void setServerIdProperty(int serverIdProperty) {
        this.serverIdProperty.set(serverIdProperty);
    }

    @JsonIgnore
    public IntegerProperty serverIdProperty() {
        return serverIdProperty;
    }

    // ---------- Clone ----------

    /**
     * Erzeugt eine Kopie dieser Instanz.
     * Alle Werte werden in neue Properties-Objekte kopiert.
     */
    @Override
    public Database clone() {
        // Each value goes through the public setter, so the copy's properties are new objects that
        // share no listeners or bindings with this one. Path values are carried over as the same
        // objects.
        Database copy = new Database();

        copy.setNameProperty(this.getNameProperty());
        copy.setPathProperty(this.getPathProperty());
        copy.setUncPathProperty(this.getUncPathProperty());
        copy.setBackupProperty(this.getBackupProperty());
        copy.setServerIdProperty(this.getServerIdProperty());
        copy.setCustomTempPathProperty(this.getCustomTempPathProperty());
        copy.setZipLocallyProperty(this.getZipLocallyProperty());

        return copy;
    }
}

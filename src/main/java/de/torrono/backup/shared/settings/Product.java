/*
 * Holds one product's settings as JavaFX properties (name, a path, a pathIP string, a backup-files
 * flag and a list of tenants) so UI code can bind to them. Jackson writes and reads them only
 * through the public getters and setters, in the listed order. The static extractor lets an
 * observable list of products report a change when a product's tenant list or backup flag changes.
 * The tenant list is built with Tenant's own extractor, so changes inside tenants reach this list
 * too. clone builds a new product from the current values and clones each tenant.
 */
package de.torrono.backup.shared.settings;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.PUBLIC_ONLY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@JsonAutoDetect(fieldVisibility = NONE, getterVisibility = PUBLIC_ONLY, setterVisibility = PUBLIC_ONLY)
@JsonPropertyOrder({"name", "path", "pathIP", "backupFiles", "tenants"})
@EqualsAndHashCode
@ToString
public class Product {
    private final StringProperty nameProperty = new SimpleStringProperty();
    private final ObjectProperty<Path> pathProperty = new SimpleObjectProperty<>();
    // pathIP starts as an empty string rather than null, unlike name and path.
    private final ObjectProperty<String> pathIPProperty = new SimpleObjectProperty<>("");
    private final BooleanProperty backupFilesProperty = new SimpleBooleanProperty();
    // With an extractor, this list fires update events when any observable that
    // Tenant.tenantExtractor returns for an element changes, not only when elements are added or
    // removed.
    private final ObservableList<Tenant> tenants = FXCollections.observableArrayList(Tenant.tenantExtractor());

    @JsonIgnore
    public static Callback<Product, Observable[]> productExtractor() {
        // A product list built with this extractor sees any change to the tenant list, including
        // its update events, and any flip of the backup flag, as a change of that product. Name
        // and path changes are not watched.
        return product -> new Observable[]{product.getTenants(), product.backupFilesProperty()};
    }

    public void setTenants(List<Tenant> tenants) {
        // setAll replaces the contents of the existing list instead of swapping in a new one, so
        // the extractor and any listeners already on it stay attached. Jackson uses this setter
        // when reading.
        this.tenants.setAll(tenants);
    }

    public ObservableList<Tenant> getTenants() {
        return tenants;
    }


    public StringProperty nameProperty() {
        return nameProperty;
    }

    public String getName() {
        return nameProperty.get();
    }

    public void setName(String name) {
        nameProperty.set(name);
    }


    public ObjectProperty<Path> pathProperty() {
        return pathProperty;
    }

    public Path getPath() {
        return pathProperty.get();
    }

    public void setPath(Path path) {
        pathProperty.set(path);
    }


    public ObjectProperty<String> pathIPProperty() {
        return pathIPProperty;
    }

    public String getPathIP() {
        return pathIPProperty.get();
    }

    public void setPathIP(String pathIP) {
        pathIPProperty.set(pathIP);
    }


    public BooleanProperty backupFilesProperty() {
        return backupFilesProperty;
    }

    public boolean isBackupFiles() {
        return backupFilesProperty.get();
    }

    public void setBackupFiles(boolean backupFiles) {
        backupFilesProperty.set(backupFiles);
    }

    public Product clone() {
        Product clone = new Product();
        clone.setName(getName());
        clone.setBackupFiles(isBackupFiles());
        // Path objects are immutable, so sharing the reference with the clone is harmless.
        clone.setPath(getPath());
        clone.setPathIP(getPathIP());
        // The clone's list holds the results of Tenant.clone rather than the original tenant
        // objects. Editing a tenant of the clone therefore goes through whatever copy Tenant.clone
        // makes.
        clone.getTenants().setAll(tenants.stream().map(Tenant::clone).toList());
        return clone;
    }
}

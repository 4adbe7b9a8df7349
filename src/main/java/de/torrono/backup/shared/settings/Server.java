/*
 * Describes one server connection (name, numeric id, host, port, username and password) as JavaFX
 * properties for binding. Jackson serializes it through the public getters and setters; name and
 * the derived display name are not in the order list, so they are written after the listed ones.
 * getDisplayName builds a label from name, host and port. Equality and hash use id, host, port,
 * username and password but ignore the name, so two servers that differ only in name are equal.
 * clone copies every stored value into a fresh instance.
 */
package de.torrono.backup.shared.settings;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.PUBLIC_ONLY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.torrono.backup.app.id.Identifiable;

import java.util.Objects;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import lombok.AccessLevel;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = NONE, getterVisibility = PUBLIC_ONLY, setterVisibility = PUBLIC_ONLY)
@JsonPropertyOrder({"id", "host", "port", "username", "password"})
@ToString
public class Server implements Identifiable {

    private final StringProperty nameProperty = new SimpleStringProperty();
    private final IntegerProperty idProperty = new SimpleIntegerProperty();
    private final StringProperty hostProperty = new SimpleStringProperty();
    // The port defaults to 0, and nothing in this class checks its range.
    private final IntegerProperty portProperty = new SimpleIntegerProperty();
    private final StringProperty usernameProperty = new SimpleStringProperty();
    private final StringProperty passwordProperty = new SimpleStringProperty();

    public StringProperty nameProperty() {
        return nameProperty;
    }

    public String getName() {
        return nameProperty.get();
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public IntegerProperty idProperty() {
        return idProperty;
    }

    @Override
    public int getId() {
        return idProperty.get();
    }

    @Override
    public void setId(final int id) {
        idProperty.set(id);
    }

    public StringProperty hostProperty() {
        return hostProperty;
    }

    public String getHost() {
        return hostProperty.get();
    }

    public void setHost(String host) {
        hostProperty.set(host);
    }

    public IntegerProperty portProperty() {
        return portProperty;
    }

    public int getPort() {
        return portProperty.get();
    }

    public void setPort(int port) {
        portProperty.set(port);
    }

    public StringProperty usernameProperty() {
        return usernameProperty;
    }

    public String getUsername() {
        return usernameProperty.get();
    }

    public void setUsername(String username) {
        usernameProperty.set(username);
    }

    public StringProperty passwordProperty() {
        return passwordProperty;
    }

    public String getPassword() {
        return passwordProperty.get();
    }

    public void setPassword(String password) {
        passwordProperty.set(password);
    }

    // If the name is null or blank, only host and port are shown. For example, name "Main", host
    // "backup-host" and port 22 give "Main - backup-host:22", while a name of spaces gives
    // "backup-host:22". A null host appears as "null".
    public String getDisplayName() {
        if (getName() != null && !getName().isBlank()) {
            return getName() + " - " + getHost() + ":" + getPort();
        } else {
            return getHost() + ":" + getPort();
        }
    }

    public Server clone() {
        Server clone = new Server();
        // The id is copied too, so the clone equals the original until one of them is edited.
        clone.setId(getId());
        clone.setName(getName());
        clone.setHost(getHost());
        clone.setPort(getPort());
        clone.setUsername(getUsername());
        clone.setPassword(getPassword());
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Server server = (Server) o;
        // Any exception thrown while reading the values is rethrown wrapped in a RuntimeException
        // rather than treated as inequality.
        try {
            // The int id and port are boxed for Objects.equals, which compares their values. The
            // string fields may be null on both sides and still match.
            return Objects.equals(getId(), server.getId()) && Objects.equals(getHost(), server.getHost()) && Objects.equals(getPort(), server.getPort())
                    && Objects.equals(getUsername(), server.getUsername()) && Objects.equals(getPassword(), server.getPassword());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode() {
        // The hash uses the same five values as equals, so equal servers hash alike. These values
        // are mutable properties, so editing a server that sits in a hash-based set or map changes
        // its hash.
        return Objects.hash(getId(), getHost(), getPort(), getUsername(), getPassword());
    }
}

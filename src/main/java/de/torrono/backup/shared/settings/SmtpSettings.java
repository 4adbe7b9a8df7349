/*
 * Holds SMTP account settings as JavaFX properties. Host, port, TLS mode, username and password
 * serve an ordinary login, while an OAuth2 flag, an access token, a refresh token and a provider
 * name serve token-based login. A boolean binding derives validity from the connection fields and
 * the OAuth2 flag and recomputes when any of them changes, so UI controls can bind to it directly.
 * Jackson reads and writes only the public getters and setters. clone copies every stored value
 * into a fresh instance, whose own binding then recomputes validity.
 */
package de.torrono.backup.shared.settings;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.PUBLIC_ONLY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.torrono.backup.app.id.Identifiable;
import de.torrono.backup.app.mailing.oAuth2.AccessToken;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * isValid counts as a public getter and is written as "valid". It has no setter, so ignoreUnknown
 * lets such JSON be read back. Equality compares the stored values through their getters, not the
 * JavaFX property objects.
 */
@JsonAutoDetect(fieldVisibility = NONE, getterVisibility = PUBLIC_ONLY, setterVisibility = PUBLIC_ONLY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"id", "valid", "host", "port", "tlsMode", "username", "password", "isOAuth2", "accessToken", "refreshToken", "provider"})
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
public class SmtpSettings implements Identifiable {

    private final IntegerProperty idProperty = new SimpleIntegerProperty();
    private final StringProperty hostProperty = new SimpleStringProperty();
    private final IntegerProperty portProperty = new SimpleIntegerProperty();
    // The TLS mode starts as NONE, so the validity null check fails only after it is set to null
    // explicitly.
    private final ObjectProperty<TLS> tlsModeProperty = new SimpleObjectProperty<>(TLS.NONE);
    private final StringProperty usernameProperty = new SimpleStringProperty();
    private final StringProperty passwordProperty = new SimpleStringProperty();
    // The OAuth2 flag starts false, so a new instance is judged by the password rules until the
    // flag is set.
    private final BooleanProperty isOAuth2Property = new SimpleBooleanProperty();
    private final ObjectProperty<AccessToken> accessTokenProperty = new SimpleObjectProperty<>();
    private final StringProperty refreshTokenProperty = new SimpleStringProperty();
    private final StringProperty providerProperty = new SimpleStringProperty();
    // OAuth2 accounts need no password; all others need host, port, TLS mode, username and password
    private final ObservableValue<Boolean> validProperty = Bindings.createBooleanBinding(() -> {
        // Example: host "mail-host", port 587, TLS STARTTLS, username set and password null. With
        // the OAuth2 flag true this yields true; with the flag false the password check returns
        // false.
        if (this.isOAuth2Property.get()) {
            String host = getHost();
            if (Objects.isNull(host) || host.isBlank()) {
                return false;
            }
            int port = getPort();
            // Only negative ports and ports above 65535 fail. The default port 0 passes, and 65536
            // fails.
            if (port < 0 || port > 65535) {
                return false;
            }
            String username = getUsername();
            if (Objects.isNull(username) || username.isBlank()) {
                return false;
            }
            TLS tlsMode = getTlsMode();
            if (Objects.isNull(tlsMode)) {
                return false;
            }
        } else {
            String host = getHost();
            if (Objects.isNull(host) || host.isBlank()) {
                return false;
            }
            int port = getPort();
            if (port < 0 || port > 65535) {
                return false;
            }
            TLS tlsMode = getTlsMode();
            if (Objects.isNull(tlsMode)) {
                return false;
            }
            String username = getUsername();
            if (Objects.isNull(username) || username.isBlank()) {
                return false;
            }
            String password = getPassword();
            if (Objects.isNull(password) || password.isBlank()) {
                return false;
            }
        }
        return true;
    }, hostProperty, portProperty, tlsModeProperty, usernameProperty, passwordProperty, isOAuth2Property);

    public ObservableValue<Boolean> validProperty() {
        return validProperty;
    }

    public boolean isValid() {
        // The binding yields a primitive boolean, so unboxing the returned Boolean cannot meet
        // null.
        return this.validProperty.getValue();
    }

    public IntegerProperty idProperty() {
        return idProperty;
    }

    @EqualsAndHashCode.Include
    @Override
    public int getId() {
        return idProperty.get();
    }

    @Override
    public void setId(int id) {
        idProperty.set(id);
    }

    public StringProperty hostProperty() {
        return hostProperty;
    }

    @EqualsAndHashCode.Include
    public String getHost() {
        return hostProperty.get();
    }

    public void setHost(String host) {
        hostProperty.set(host);
    }

    public IntegerProperty portProperty() {
        return portProperty;
    }

    @EqualsAndHashCode.Include
    public int getPort() {
        return portProperty.get();
    }

    public void setPort(int port) {
        portProperty.set(port);
    }

    public ObjectProperty<TLS> tlsModeProperty() {
        return tlsModeProperty;
    }

    @EqualsAndHashCode.Include
    public TLS getTlsMode() {
        return tlsModeProperty.get();
    }

    public void setTlsMode(TLS tlsMode) {
        tlsModeProperty.set(tlsMode);
    }

    public StringProperty usernameProperty() {
        return usernameProperty;
    }

    @EqualsAndHashCode.Include
    public String getUsername() {
        return usernameProperty.get();
    }

    public void setUsername(String username) {
        usernameProperty.set(username);
    }

    public StringProperty passwordProperty() {
        return passwordProperty;
    }

    @EqualsAndHashCode.Include
    public String getPassword() {
        return passwordProperty.get();
    }

    public void setPassword(String password) {
        passwordProperty.set(password);
    }

    public ObjectProperty<AccessToken> accessTokenProperty() {
        return accessTokenProperty;
    }

    // The access token takes part in equality, so two settings compare equal only if their
    // AccessToken objects are equal by AccessToken's own equals.
    @EqualsAndHashCode.Include
    public AccessToken getAccessToken() {
        return accessTokenProperty.get();
    }

    public void setAccessToken(AccessToken accessToken) {
        accessTokenProperty.set(accessToken);
    }

    public BooleanProperty isOAuth2Property() {
        return isOAuth2Property;
    }

    @EqualsAndHashCode.Include
    public boolean isOAuth2() {
        return isOAuth2Property.get();
    }

    public void setOAuth2(boolean isOAuth2) {
        isOAuth2Property.set(isOAuth2);
    }

    public StringProperty refreshTokenProperty() {
        return refreshTokenProperty;
    }

    @EqualsAndHashCode.Include
    public String getRefreshToken() {
        return refreshTokenProperty.get();
    }

    public void setRefreshToken(String restoreToken) {
        refreshTokenProperty.set(restoreToken);
    }

    @EqualsAndHashCode.Include
    public String getProvider() {
        return providerProperty.get();
    }

    // The name starts with get, so without this annotation Jackson would treat the method as a
    // getter and write the property object itself as an extra field.
    @JsonIgnore
    public StringProperty getProviderProperty() {
        return providerProperty;
    }

    public void setProvider(String provider) {
        this.providerProperty.set(provider);
    }

    public SmtpSettings clone() {
        SmtpSettings clone = new SmtpSettings();
        clone.setId(getId());
        clone.setHost(getHost());
        clone.setPort(getPort());
        clone.setTlsMode(getTlsMode());
        clone.setUsername(getUsername());
        clone.setPassword(getPassword());
        // The access token object is shared by reference, not copied, so the original and the
        // clone hold the same instance.
        clone.setAccessToken(getAccessToken());
        clone.setOAuth2(isOAuth2());
        clone.setRefreshToken(getRefreshToken());
        clone.setProvider(getProvider());
        return clone;
    }

    // The constant TLS has the same name as this enum. Inside the class, TLS.TLS refers to that
    // constant, and the field default uses TLS.NONE.
    public enum TLS {
        NONE,
        STARTTLS,
        TLS
    }


}

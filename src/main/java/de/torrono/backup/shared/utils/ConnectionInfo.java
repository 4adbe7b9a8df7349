/*
 * Holds one connection record as JavaFX properties that a UI can bind to or read. The constructor
 * converts the raw values into display form once: it formats the timestamp as text, replaces a
 * missing process ID with 0, and copies the remote address into the host name. The getters return
 * the live property objects themselves, so any value set through them also appears in toString.
 */
package de.torrono.backup.shared.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConnectionInfo {
    private final StringProperty remoteAddress;
    private final StringProperty hostName;
    private final StringProperty application;
    private final LongProperty processID;
    private final StringProperty date;
    private final StringProperty userName;

    public ConnectionInfo(LocalDateTime datum, String remoteAddress, Long processID, String application, String bedienerName) {
        this.remoteAddress = new SimpleStringProperty(remoteAddress);
        this.hostName = new SimpleStringProperty(getHostName(remoteAddress));
        this.application = new SimpleStringProperty(application);
        // A null process ID becomes 0 here; unboxing null into SimpleLongProperty would throw
        // NullPointerException.
        this.processID = processID != null ? new SimpleLongProperty(processID) : new SimpleLongProperty(0);
        this.userName = new SimpleStringProperty(bedienerName);

        // Formatierung des Datums als String
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        // The pattern keeps minutes but drops seconds, and a null datum throws
        // NullPointerException.
        this.date = new SimpleStringProperty(datum.format(formatter));
    }

    /**
     * No name lookup happens here: the address is returned unchanged, and only null or empty input
     * gives "Unknown".
     */
    private String getHostName(String remoteAddress) {
        if (remoteAddress != null && !remoteAddress.isEmpty()) {
            return remoteAddress;
        }
        return "Unknown";
    }

    // Getter für die Properties
    public StringProperty getRemoteAddress() {
        return remoteAddress;
    }

    public StringProperty getHostName() {
        return hostName;
    }

    public StringProperty getApplication() {
        return application;
    }

    public LongProperty getProcessID() {
        return processID;
    }

    public StringProperty getDate() {
        return date;
    }

    public StringProperty getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        // The userName value is printed under the label "bedienerName", the constructor's
        // parameter name.
        return "ConnectionInfo{" +
                "remoteAddress=" + remoteAddress.get() +
                ", hostName=" + hostName.get() +
                ", application=" + application.get() +
                ", processID=" + processID.get() +
                ", date=" + date.get() +
                ", bedienerName=" + userName.get() +
                '}';
    }
}

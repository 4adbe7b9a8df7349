/*
 * Holds a mail notification template as JavaFX properties that UI code can bind to. Jackson reads
 * and writes it only through public getters and setters, in the order id, groupName, smtpServerId,
 * successPart, errorPart. Besides an id, an SMTP server id and a group name, the template owns two
 * parts of the same shape, one for success and one for error, each with a subject and an
 * observable recipient list. clone builds a fresh template, copies each value into it and creates
 * new recipients, so edits to the copy never reach the original.
 */
package de.torrono.backup.shared.settings;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.torrono.backup.app.id.Identifiable;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Field visibility NONE keeps the property fields themselves out of JSON. The xxxProperty()
 * accessors lack a get or is prefix, so only the plain values behind them are serialized.
 */
@EqualsAndHashCode
@ToString
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonPropertyOrder(value = {"id","groupName", "smtpServerId", "successPart", "errorPart"})
public class Template implements Identifiable {

    // SimpleIntegerProperty starts at 0, so a template that never had setId called reports id 0.
    private final IntegerProperty idProperty = new SimpleIntegerProperty();
    private final IntegerProperty smtpServerIdProperty = new SimpleIntegerProperty();
    private final StringProperty groupNameProperty = new SimpleStringProperty();
    // Both parts are final and created with the template, so the getters never return null.
    // Callers change them through their setters and never replace them.
    @Getter
    private final SuccessPart successPart = new SuccessPart();
    @Getter
    private final ErrorPart errorPart = new ErrorPart();

    //region IntegerProp
    public IntegerProperty idProperty() {
        return idProperty;
    }

    @Override
    public int getId() {
        return idProperty.get();
    }

    @Override
    public void setId(int id) {
        idProperty.set(id);
    }
    //endregion

    //region IntegerProp
    public IntegerProperty smtpServerIdProperty() {
        return smtpServerIdProperty;
    }

    // The setter's name does not pair with getSmtpServerId. Both methods therefore name the key
    // smtpServerId explicitly, so reading and writing use the same JSON key.
    @JsonProperty("smtpServerId")
    public int getSmtpServerId() {
        return smtpServerIdProperty.get();
    }

    @JsonProperty("smtpServerId")
    public void setSmtpServerIdProperty(int smtpServerId) {
        smtpServerIdProperty.set(smtpServerId);
    }
    //endregion

    //region StringProp
    public StringProperty groupNameProperty() {
        return groupNameProperty;
    }

    public String getGroupName() {
        return groupNameProperty.get();
    }

    public void setGroupName(String groupName) {
        this.groupNameProperty.set(groupName);
    }
    //endregion

    @Override
    public Template clone() {
        // Each value goes through the clone's setters into its own fresh properties, so the clone
        // does not follow later changes to this template.
        Template clone = new Template();
        clone.setId(getId());
        clone.setSmtpServerIdProperty(getSmtpServerId());
        clone.setGroupName(getGroupName());
        clone.getSuccessPart().setSubject(successPart.getSubject());
        // The stream builds a new list of new Recipient objects, and setTo copies them into the
        // clone's own observable list. The two templates then share neither a list nor a
        // recipient.
        clone.getSuccessPart().setTo(successPart.to.stream().map(Recipient::clone).toList());
        clone.getErrorPart().setSubject(errorPart.getSubject());
        clone.getErrorPart().setTo(errorPart.to.stream().map(Recipient::clone).toList());
        return clone;
    }

    @EqualsAndHashCode
    @ToString
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
    public abstract static class Part {
        @Getter
        protected final ObservableList<Recipient> to = FXCollections.observableArrayList();
        protected final StringProperty subjectProperty = new SimpleStringProperty();

        /**
         * setAll swaps the whole contents in one change but keeps the same list instance, so
         * bindings and listeners obtained through getTo stay attached.
         */
        public void setTo(List<Recipient> to) {
            this.to.setAll(to);
        }

        public StringProperty subjectProperty() {
            return subjectProperty;
        }

        public String getSubject() {
            return subjectProperty.get();
        }

        public void setSubject(String subject) {
            this.subjectProperty.set(subject);
        }
    }
    // With callSuper set to true, equality, hashing and toString include the recipients and
    // subject from Part. Without it they would see no fields, since this class declares none.
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
    public static class SuccessPart extends Part{
    }

    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
    public static class ErrorPart extends Part{
    }
    @EqualsAndHashCode
    @ToString
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
    public static class Recipient {
        private final StringProperty displayNameProperty = new SimpleStringProperty();
        private final StringProperty mailAddressProperty = new SimpleStringProperty();
        public Recipient() {
        }
        public Recipient(String displayName, String mailAddress) {
            setDisplayName(displayName);
            setMailAddress(mailAddress);
        }

        //region StringProp
        public StringProperty displayNameProperty() {
            return displayNameProperty;
        }

        public String getDisplayName() {
            return displayNameProperty.get();
        }

        public void setDisplayName(String displayName) {
            this.displayNameProperty.set(displayName);
        }
        //endregion
        //region StringProp
        public StringProperty mailAddressProperty() {
            return mailAddressProperty;
        }

        public String getMailAddress() {
            return mailAddressProperty.get();
        }

        public void setMailAddress(String mailAddress) {
            this.mailAddressProperty.set(mailAddress);
        }
        //endregion

        @Override
        public Recipient clone() {
            // The copy gets its own properties holding the current name and address, so it does
            // not follow later edits to this recipient.
            return new Recipient(getDisplayName(),getMailAddress());
        }
    }
}

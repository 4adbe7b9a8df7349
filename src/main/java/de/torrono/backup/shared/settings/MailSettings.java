/*
 * Holds the mail configuration as two observable lists, SMTP entries and templates, which Jackson
 * reads and writes through public getters and setters only.
 */
package de.torrono.backup.shared.settings;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import lombok.Data;

@Data
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public class MailSettings {

    private final ObservableList<SmtpSettings> smtpSettings = FXCollections.observableArrayList();
    private final ObservableList<Template> templates = FXCollections.observableArrayList();

    /**
     * setAll replaces the contents but keeps the same list instance, so listeners and bindings on
     * the final list survive a reload.
     */
    public void setSmtpSettings(List<SmtpSettings> smtpSettings) {
        this.smtpSettings.setAll(smtpSettings);
    }

    public void setTemplates(List<Template> templates) {
        this.templates.setAll(templates);
    }
}

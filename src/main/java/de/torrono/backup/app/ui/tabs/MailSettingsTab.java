/*
 * Tab for e-mail settings with a mail icon. Its content is one MailSettingsPane, created in the
 * constructor, held in a package-visible field and returned by getMailSettingsPane.
 */
package de.torrono.backup.app.ui.tabs;

import de.torrono.backup.app.mailing.MailSettingsPane;

import javafx.scene.control.Tab;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2MZ;

public class MailSettingsTab extends Tab {
    MailSettingsPane mailSettingsPane;

    public MailSettingsTab() {
        super("E-Mail Einstellungen");
        setGraphic(new FontIcon(Material2MZ.MAIL));
        mailSettingsPane = new MailSettingsPane();
        setContent(mailSettingsPane);
    }

    public MailSettingsPane getMailSettingsPane() {
        return mailSettingsPane;
    }
}

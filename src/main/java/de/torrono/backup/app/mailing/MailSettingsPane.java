/*
 * Builds a two-tab settings view: one tab holds the SMTP server settings pane and the other the
 * recipient settings pane, each with an icon. Tabs cannot be closed or dragged, so their order
 * stays fixed. Only the recipient pane is handed out to callers.
 */
package de.torrono.backup.app.mailing;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * <h3>ClassName: MailSettingsPane</h3>
 *
 * <p>Reiter für die Mail-Server- und Empfängereinstellungen.</p>
 */
public class MailSettingsPane extends TabPane {

    private final Tab smtpTab;
    private final Tab templateTab;
    private final SmtpSettingsPane smtpSettingsPane;
    private final SmtpRecieverSettingsPane smtpRecieverSettingsPane;

    public MailSettingsPane() {
        
        setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
        setTabDragPolicy(TabDragPolicy.FIXED);
        
        smtpSettingsPane = new SmtpSettingsPane();
        smtpRecieverSettingsPane = new SmtpRecieverSettingsPane();

        smtpTab = new Tab("Mail-Server");
        smtpTab.setGraphic(new FontIcon(Material2AL.DNS));
        smtpTab.setContent(smtpSettingsPane);

        templateTab = new Tab("Empfänger");
        templateTab.setGraphic(new FontIcon(Material2MZ.SUPERVISOR_ACCOUNT));
        templateTab.setContent(smtpRecieverSettingsPane);

        getTabs().setAll(smtpTab, templateTab);
    }

    /**
     * Returns the instance built in the constructor, which is the same pane shown in the recipient
     * tab.
     */
    public SmtpRecieverSettingsPane getSmtpRecieverSettingsPane() {
        return smtpRecieverSettingsPane;
    }
}

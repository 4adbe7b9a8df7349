/*
 * Lists templates, with the cell factory creating a new SmtpRecieverSettingsListCell for each cell
 * the view requests.
 */
package de.torrono.backup.app.mailing;

import de.torrono.backup.shared.settings.Template;

import javafx.scene.control.ListView;

public class SmtpRecieverSettingsListView extends ListView<Template> {
    public SmtpRecieverSettingsListView() {
        super();

        setCellFactory(listView -> new SmtpRecieverSettingsListCell());
    }
}

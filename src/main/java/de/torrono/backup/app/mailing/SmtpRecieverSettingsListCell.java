/*
 * Labels each Template row with its group name; empty rows and null items get no text, so reused
 * cells keep nothing stale.
 */
package de.torrono.backup.app.mailing;

import de.torrono.backup.shared.settings.Template;

import javafx.scene.control.ListCell;

/**
 * Shows a recipient group by its name.
 */
public class SmtpRecieverSettingsListCell extends ListCell<Template> {

    @Override
    protected void updateItem(Template item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.getGroupName());
    }
}

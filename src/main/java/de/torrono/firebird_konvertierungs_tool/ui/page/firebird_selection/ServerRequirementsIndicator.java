package de.torrono.firebird_konvertierungs_tool.ui.page.firebird_selection;

import de.torrono.firebird_konvertierungs_tool.ui.ExtendedVBox;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Priority;

import lombok.Getter;

/**
 * JavaFX {@link ExtendedVBox} wird für die Anzeige der Eigenschaften eines Servers verwendet.
 */
public class ServerRequirementsIndicator extends ExtendedVBox {
    @Getter
    private final RequirementLabel gdiEditionLabel = new RequirementLabel();

    @Getter
    private final RequirementLabel connectedLabel = new RequirementLabel();

    @Getter
    private final RequirementLabel selectableLabel = new RequirementLabel();

    /**
     * Erstellt einen neuen {@link ServerRequirementsIndicator}
     */
    public ServerRequirementsIndicator() {
        super(Insets.EMPTY, 5, Pos.CENTER_LEFT);
        // The order of adding sets the row order: connection, GDI edition, selectable.
        add(connectedLabel, Priority.NEVER);
        add(gdiEditionLabel, Priority.NEVER);
        add(selectableLabel, Priority.NEVER);

        // b is true only for a fulfilled value, so the "(ab FB4)" text appears while the value is
        // false or null. Only the fulfilled property is a dependency, so info is read when that
        // value changes. Setting info alone does not refresh the text.
        gdiEditionLabel.textProperty().bind(gdiEditionLabel.fulfilledProperty().isEqualTo(Boolean.TRUE).map(b -> {
            if (b) {
                if (Objects.nonNull(gdiEditionLabel.getInfo())) {
                    return "GDI Edition [%s]".formatted(gdiEditionLabel.getInfo());
                }
                return "GDI Edition";
            } else {
                if (Objects.nonNull(gdiEditionLabel.getInfo())) {
                    return "GDI Edition (ab FB4) [%s]".formatted(gdiEditionLabel.getInfo());
                }
                return "GDI Edition (ab FB4)";
            }
        }));

        // Fixed texts; only the text of the GDI edition label is bound.
        connectedLabel.setText("Verbindung erfolgreich");
        selectableLabel.setText("Als Zielserver auswählbar");
    }
}

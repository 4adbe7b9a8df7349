package de.torrono.firebird_konvertierungs_tool.ui.page.firebird_selection;

import de.torrono.firebird_konvertierungs_tool.ui.FontAwesomeGlyph;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

import lombok.Getter;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * JavaFX Label, welches den Wert einer {@link Boolean} anzeigt und ggf. Zusatz-Informationen bereit hält, z.Bsp. welche dll geladen wurde.
 */
public class RequirementLabel extends Label {
    /**
     * Symbol bei wahr
     */
    @Getter
    private final Glyph checkGlyph = new FontAwesomeGlyph(FontAwesome.Glyph.CHECK_CIRCLE, Color.GREEN);
    /**
     * Symbol bei falsch
     */
    @Getter
    private final Glyph timesGlyph = new FontAwesomeGlyph(FontAwesome.Glyph.TIMES_CIRCLE, Color.RED);
    /**
     * Symbol bei Wert noch nicht abgefragt
     */
    @Getter
    private final Glyph unknownGlyph = new FontAwesomeGlyph(FontAwesome.Glyph.QUESTION_CIRCLE, Color.DARKGRAY);
    /**
     * Property für Wert
     */
    private final ObjectProperty<Boolean> fulfilledProperty = new SimpleObjectProperty<>();

    /**
     * Additional free text. This class only stores it; ServerRequirementsIndicator puts it into
     * the label text.
     */
    private final StringProperty info = new SimpleStringProperty();

    /**
     * Erstellt ein neues {@link RequirementLabel}
     */
    public RequirementLabel() {
        // The listener below fires only on changes, so the glyph for the initial null state must
        // be set here.
        setGraphic(unknownGlyph);

        // null shows the unknown glyph, true the check and false the cross.
        fulfilledProperty.addListener((observable, oldValue, newValue) -> {
            if (Objects.isNull(newValue)) {
                setGraphic(unknownGlyph);
            } else if (newValue) {
                setGraphic(checkGlyph);
            } else {
                setGraphic(timesGlyph);
            }
        });

        // Each label holds its own glyph instances, since a JavaFX node can sit under only one
        // parent at a time.
        checkGlyph.setFontSize(24);
        timesGlyph.setFontSize(24);
        unknownGlyph.setFontSize(24);
        setGraphicTextGap(10.0);
    }

    public ObjectProperty<Boolean> fulfilledProperty() {
        return fulfilledProperty;
    }

    /**
     * Liefert den Wert
     *
     * @return Der Wert
     */
    public Boolean getFulfilled() {
        // May be null while the value is still unknown.
        return fulfilledProperty.getValue();
    }

    /**
     * Setzt den Wert
     *
     * @param value Der Wert
     */
    public void setFulfilled(Boolean value) {
        fulfilledProperty.setValue(value);
    }

    public StringProperty infoProperty() {
        return info;
    }

    public String getInfo() {
        return info.get();
    }

    public void setInfo(String info) {
        this.info.set(info);
    }
}

/*
 * Models the Fibu product, carrying its parsed Fibu GDI file and wiring a FibuController and a
 * FibuUI to the new instance in the constructor. It sets no minimum product or data version, so
 * both getters return Version.EMPTY.
 */
package de.torrono.firebird_konvertierungs_tool.product;

import de.torrono.firebird_konvertierungs_tool.File;
import de.torrono.firebird_konvertierungs_tool.fibu.FibuGdi;
import de.torrono.firebird_konvertierungs_tool.product.controller.FibuController;
import de.torrono.firebird_konvertierungs_tool.product.ui.FibuUI;
import de.torrono.firebird_konvertierungs_tool.version.Version;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Fibu extends Product {
    /**
     * Nothing in this class assigns it, so it stays null unless set through the Lombok-generated
     * setter.
     */
    protected File<FibuGdi> fibuGdi;

    /**
     * Controller and UI receive this object before construction finishes.
     */
    public Fibu() {
        super();
        this.controller = new FibuController(this);
        this.ui = new FibuUI(this);
    }

    @Override
    public EGDIProduct getType() {
        return EGDIProduct.FIBU;
    }

    /**
     * Es gibt keine Vorgabe
     * @return Leere Version
     */
    @Override
    public Version getMinProductVersion() {
        return Version.EMPTY;
    }

    /**
     * Es gibt keine Vorgabe
     * @return Leere Version
     */
    @Override
    public Version getMinDataVersion() {
        return Version.EMPTY;
    }
}

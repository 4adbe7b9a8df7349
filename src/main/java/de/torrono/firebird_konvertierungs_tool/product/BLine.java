/*
 * Models BLine as a kind of Zeit product that also carries its parsed bline configuration file.
 * The constructor wires a BLineController and a BLineUI to the new instance, and both the minimum
 * product version and the minimum data version are the same BLine constant, 3.9.
 */
package de.torrono.firebird_konvertierungs_tool.product;

import de.torrono.firebird_konvertierungs_tool.File;
import de.torrono.firebird_konvertierungs_tool.bline_cfg.BlineCfg;
import de.torrono.firebird_konvertierungs_tool.constants.VersionConstants;
import de.torrono.firebird_konvertierungs_tool.product.controller.BLineController;
import de.torrono.firebird_konvertierungs_tool.product.ui.BLineUI;
import de.torrono.firebird_konvertierungs_tool.version.Version;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BLine extends Zeit {
    /**
     * Set by BLineController when the product is read from disk, looked up by the product path;
     * null until then.
     */
    protected File<BlineCfg> blineCfg;

    /**
     * Controller and UI receive this object before construction finishes.
     */
    public BLine() {
        super();
        this.controller = new BLineController(this);
        this.ui = new BLineUI(this);
    }

    @Override
    public EGDIProduct getType() {
        return EGDIProduct.BLINE;
    }

    @Override
    public Version getMinProductVersion() {
        return VersionConstants.MIN_BLINE_VERSION;
    }

    @Override
    public Version getMinDataVersion() {
        return VersionConstants.MIN_BLINE_VERSION;
    }
}

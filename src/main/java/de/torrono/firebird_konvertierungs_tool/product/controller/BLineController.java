/*
 * Extends the generic product controller for BLine. Reading from disk also loads the bline
 * configuration file by the product path, and updateBlineCfg rewrites that file's connection
 * settings from the target server chosen for the matching mandant database. Mandants are handled
 * by a BLineMandantController and the config file by a BLineCfgController, both built for the same
 * product. updateBlineCfg does nothing unless a config file has been loaded first.
 */
package de.torrono.firebird_konvertierungs_tool.product.controller;

import de.torrono.firebird_konvertierungs_tool.bline_cfg.BlineCfg;
import de.torrono.firebird_konvertierungs_tool.bline_cfg.controller.BLineCfgController;
import de.torrono.firebird_konvertierungs_tool.config.DatabaseConfig;
import de.torrono.firebird_konvertierungs_tool.constants.VersionConstants;
import de.torrono.firebird_konvertierungs_tool.mandant.Mandant;
import de.torrono.firebird_konvertierungs_tool.mandant.controller.BLineMandantController;
import de.torrono.firebird_konvertierungs_tool.product.BLine;
import de.torrono.firebird_konvertierungs_tool.product.Product;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
public class BLineController extends ProductController {

    private static final Logger LOG = LogManager.getLogger(BLineController.class);

    /**
     * Shared by readFromDisk, which loads the file, and updateBlineCfg, which writes it back.
     */
    protected final BLineCfgController bLineCfgController;

    public BLineController(BLine product) {
        super(new BLineMandantController(product));
        this.bLineCfgController = new BLineCfgController(product);
    }

    @Override
    protected boolean readFromDisk(Product product) throws IOException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // The base result is returned unchanged; the config lookup runs whatever that result is.
        boolean result = super.readFromDisk(product);

        var blineCfg = this.bLineCfgController.getByPath(product.getPath());
        ((BLine) product).setBlineCfg(blineCfg);

        return result;
    }

    /**
     * Takes the first database config, across all mandants, whose path equals the config's
     * database path and whose target host equals the config's host, ignoring case. That match
     * updates port, username, password and library name; the host itself is kept. The file is
     * written even when nothing matched.
     */
    public void updateBlineCfg() {
        final var bLine = (BLine) this.product;

        if(Objects.nonNull(bLine.getBlineCfg()) && Objects.nonNull(bLine.getBlineCfg().getFile())) {

            LOG.info("Aktualisiere \"{}\"", bLine.getBlineCfg().getPath());
            try {
                BlineCfg cfg = bLine.getBlineCfg().getFile();
                final var host = cfg.getServerConnectionInfo().getHost();
                final var databasePath = Path.of(cfg.getDatabase());

                // Needed because the inner break only leaves the database config loop.
                boolean exit = false;
                for (Mandant mandant : bLine.getMandanten()) {
                    for (DatabaseConfig databaseConfig : mandant.getDatabaseConfigList()) {
                        if (databaseConfig.getDatabasePath().equals(databasePath)) {
                            if (Objects.nonNull(databaseConfig.getTargetServer()) && Objects.nonNull(databaseConfig.getTargetServer().getServerConnectionInfo())) {
                                final var info = databaseConfig.getTargetServer().getServerConnectionInfo();

                                if (info.getHost().equalsIgnoreCase(host)) {
                                    var cfgInfo = cfg.getServerConnectionInfo();
                                    cfgInfo.setPort(info.getPort());
                                    cfgInfo.setUsername(info.getUsername());
                                    cfgInfo.setPassword(info.getPassword());

                                    // A target matching 5.0 gives the product path plus
                                    // fbclient50.dll, so a product path C:\BLine yields
                                    // C:\BLine\fbclient50.dll. Otherwise a source database version
                                    // matching 2.5 gives fbclient25.dll, and any other case clears
                                    // the name.
                                    if(databaseConfig.getTargetServer().getVersion().matches(VersionConstants.FIREBIRD_5_0)) {
                                        cfg.setLibraryName(this.product.getPath().resolve("fbclient50.dll").toString());
                                    } else if (databaseConfig.getVersionInfo().databaseVersion().matches(VersionConstants.FIREBIRD_2_5)) {
                                        cfg.setLibraryName(this.product.getPath().resolve("fbclient25.dll").toString());
                                    } else {
                                        cfg.setLibraryName(null);
                                    }

                                    exit = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (exit) break;
                }

                this.bLineCfgController.writeBlineCfg();
                return;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

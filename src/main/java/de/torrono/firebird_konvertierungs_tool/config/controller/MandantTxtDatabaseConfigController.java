/*
 * Connects a database configuration read from a mandant text file to the server choices of the
 * conversion. It reports the file's host and port, accepts a server as source when port and host
 * match and as target when only the host matches, and on saving copies the chosen target server's
 * connection data into the parsed file object. saveConfig moves the current file into the zip
 * archive before writing the updated contents to the same path. Errors kept from handling the file
 * are added to the inherited error list.
 */
package de.torrono.firebird_konvertierungs_tool.config.controller;

import de.torrono.firebird_konvertierungs_tool.Data;
import de.torrono.firebird_konvertierungs_tool.config.MandantTxtDatabaseConfig;
import de.torrono.firebird_konvertierungs_tool.constants.VersionConstants;
import de.torrono.firebird_konvertierungs_tool.mandant.controller.MandantTxtMapper;
import de.torrono.firebird_konvertierungs_tool.server.ServerInfo;
import de.torrono.firebird_konvertierungs_tool.utils.ZipUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MandantTxtDatabaseConfigController extends DatabaseConfigController {

    private final static Logger LOG = LogManager.getLogger(MandantTxtDatabaseConfigController.class);

    public MandantTxtDatabaseConfigController(MandantTxtDatabaseConfig databaseConfig) {
        super(databaseConfig);
    }

    /**
     * Needs the mandant text file to be loaded. Ports are compared with Objects.equals, so two
     * null ports count as equal, and hosts are compared ignoring case: host "DBSRV" with port 3050
     * matches "dbsrv" with 3050 but not "dbsrv" with 3051.
     */
    @Override
    public boolean isDatabaseServerValidSource(ServerInfo server) {
        final var config = (MandantTxtDatabaseConfig) this.databaseConfig;
        final var mandantTxt = config.getMandantTxt().getFile();
        final var serverCon = server.getServerConnectionInfo();
        return Objects.equals(mandantTxt.getPort(), serverCon.getPort()) && mandantTxt.getHost().equalsIgnoreCase(serverCon.getHost());
    }

    /**
     * Returns null instead of failing when the config, the file wrapper or the parsed file is
     * missing; getPort follows the same pattern.
     */
    @Override
    protected String getHost() {
        if(Objects.nonNull(this.databaseConfig)) {
            final var config = (MandantTxtDatabaseConfig) this.databaseConfig;
            if(Objects.nonNull(config.getMandantTxt()) && Objects.nonNull(config.getMandantTxt().getFile())) {
                final var mandantTxt = config.getMandantTxt().getFile();
                return mandantTxt.getHost();
            }
        }
        return null;
    }

    @Override
    protected Integer getPort() {
        if(Objects.nonNull(this.databaseConfig)) {
            final var config = (MandantTxtDatabaseConfig) this.databaseConfig;
            if(Objects.nonNull(config.getMandantTxt()) && Objects.nonNull(config.getMandantTxt().getFile())) {
                final var mandantTxt = config.getMandantTxt().getFile();
                return mandantTxt.getPort();
            }
        }
        return null;
    }

    /**
     * Only the host is compared here, so a server on another port of the same machine is still
     * accepted as target.
     */
    @Override
    protected boolean isDatabaseServerValidTarget(ServerInfo server) {
        final var config = (MandantTxtDatabaseConfig) this.databaseConfig;
        final var mandantTxt = config.getMandantTxt().getFile();
        return mandantTxt.getHost().equalsIgnoreCase(server.getServerConnectionInfo().getHost());
    }

    @Override
    protected String getTargetServerHost() {
        final var mandantTxt = ((MandantTxtDatabaseConfig) this.databaseConfig).getMandantTxt().getFile();
        return  mandantTxt.getHost();
    }

    /**
     * Requires a target server on the config. The library name is set only when the target version
     * matches 5.0; otherwise the value already in the file is kept.
     */
    @Override
    public void saveConfig() throws IOException {
        final var config = (MandantTxtDatabaseConfig) this.databaseConfig;
        final var mandantTxt = config.getMandantTxt().getFile();
        final var targetServer = config.getTargetServer().getServerConnectionInfo();

        mandantTxt.setHost(targetServer.getHost());
        mandantTxt.setPort(targetServer.getPort());
        mandantTxt.setUsername(targetServer.getUsername());
        mandantTxt.setPassword(targetServer.getPassword());
        mandantTxt.setSqlDialect(config.getSqlDialect());
        mandantTxt.setFbVersion(config.getTargetServer().getVersion().getFullVersion());
        if (config.getTargetServer().getVersion().matches(VersionConstants.FIREBIRD_5_0)) {
            mandantTxt.setLibraryName("fbclient50.dll");
        }

        // The file is overwritten only after it has been moved into the zip; an IOException is
        // logged with the path and rethrown.
        try {
            LOG.info("Sichere \"{}\"", config.getMandantTxt().getPath());
            ZipUtils.moveFileIntoZip(config.getMandantTxt().getPath(), Data.getZipPath());
            LOG.info("Aktualisiere \"{}\"", config.getMandantTxt().getPath());
            MandantTxtMapper.writeToFile(config.getMandantTxt().getPath(), mandantTxt);
        } catch (IOException e) {
            var msg = "Fehler beim Verarbeiten von \"%s\"".formatted(config.getMandantTxt().getPath());
            LOG.error(msg, e);
            throw e;
        }
    }

    @Override
    public List<Throwable> getErrors() {
        // Adds at most one throwable to the list returned by the superclass, modifying that list
        // in place.
        var errors = super.getErrors();

        final var config = (MandantTxtDatabaseConfig) this.databaseConfig;
        if(Objects.nonNull(config.getMandantTxt()) && Objects.nonNull(config.getMandantTxt().getThrowable())) {
            errors.add(config.getMandantTxt().getThrowable());
        }

        return errors;
    }
}

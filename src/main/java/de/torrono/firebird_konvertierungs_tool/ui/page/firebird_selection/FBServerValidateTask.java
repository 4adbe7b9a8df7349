/*
 * Checks the target server selection in a JavaFX Task and returns a German error message, or null
 * when every check passes. It first requires at least one selected server, then groups all servers
 * by host and checks each host for at most one selected instance, a known version of at least the
 * minimum, and no GDI system user reported as missing. Only after all checks pass does it set up
 * each product's database configuration.
 */
package de.torrono.firebird_konvertierungs_tool.ui.page.firebird_selection;

import de.torrono.firebird_konvertierungs_tool.Data;
import de.torrono.firebird_konvertierungs_tool.constants.VersionConstants;
import de.torrono.firebird_konvertierungs_tool.server.ServerInfo;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validiert die Auswahl der Zielserver.
 */
public class FBServerValidateTask extends Task<String> {

    /**
     * Der Logger
     */
    private static final Logger LOG = LogManager.getLogger(FBServerValidateTask.class);

    /**
     * Führt die Validierung aus
     *
     * @return Die Fehlermeldung oder {@code null}, wenn die Validierung erfolgreich war
     */
    @Override
    protected String call() {
        if (Data.getServers(ServerInfo::isSelected).isEmpty()) {
            return "Bitte wählen Sie einen Zielserver aus";
        }

        // All servers are grouped, not only the selected ones, so two instances on one host with
        // different ports fall into the same group.
        var groupedData = Data.getServers().stream().collect(Collectors.groupingBy(serverInfo -> serverInfo.getServerConnectionInfo().getHost())).entrySet();

        for (var entry : groupedData) {
            List<ServerInfo> list = entry.getValue().stream().filter(ServerInfo::isSelected).toList();
            // Two selected instances on one host, for example on ports 3050 and 3051, give a list
            // of two and fail here.
            if (list.size() > 1) {
                return "Es kann für einen Server nur eine Firebird Instanz ausgewählt werden";
            }
            // This runs before the version comparison below, so that comparison never meets a null
            // version.
            if (list.stream().anyMatch(serverInfo -> Objects.isNull(serverInfo.getVersion()))) {
                return "Sie können keine Firebird Instanz auswählen, bei welcher keine Version erkannt "
                        + "werden konnte (Server=%s)".formatted(entry.getKey());
            }

            if (list.size() == 1) {
                ServerInfo server = list.get(0);
                if (!server.getVersion().isGreaterThanOrEqualTo(VersionConstants.MIN_FIREBIRD_VERSION)) {
                    return "Bitte wählen Sie einen Firebird Server ab Version %s aus".formatted(VersionConstants.MIN_FIREBIRD_VERSION);
                }
                // Only an explicit FALSE fails here; a null value passes.
                if (Boolean.FALSE.equals(server.getGdiSystemUserAvailable())) {
                    return "Bitte wählen Sie ab Firebird 4.0 nur eine GDI Edition aus (Server=%s)".formatted(entry.getKey());
                }
            }
        }

        for (var product : Data.getProducts()) {
            try {
                // A failing product is only logged; the loop goes on and the task still returns
                // null.
                product.getController().setupDatabaseConfig();
            } catch (Exception e) {
                LOG.error("Produkt \"%s\" konnte nicht initialisiert werden".formatted(product.getPath()), e);
            }
        }

        return null;
    }
}

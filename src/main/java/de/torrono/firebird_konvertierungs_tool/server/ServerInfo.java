package de.torrono.firebird_konvertierungs_tool.server;

import de.torrono.firebird_konvertierungs_tool.constants.VersionConstants;
import de.torrono.firebird_konvertierungs_tool.version.FBServerVersion;
import de.torrono.firebird_konvertierungs_tool.version.Version;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.firebirdsql.management.ServiceManager;

/**
 * Informationen über einen Firebird Server.
 */
@EqualsAndHashCode
@ToString
public class ServerInfo implements Comparable<ServerInfo>, Cloneable {
    /**
     * Created once per instance and never replaced. clone() shares this same object with the copy,
     * so connection changes on a clone also show up in the original.
     */
    @Getter
    private final ServerConnectionInfo serverConnectionInfo = new ServerConnectionInfo();
    /**
     * Ob der Server als Zielserver ausgewählt wurde.
     */
    private boolean selected;
    /**
     * Ob der GDI-Systembenutzer auf dem Server verfügbar ist.
     */
    @Getter
    @Setter
    private Boolean gdiSystemUserAvailable;
    /**
     * Die Version der auf dem Server verwendeten gdi_udr.dll
     */
    @Getter
    @Setter
    private Version dllVersion = Version.EMPTY;

    /**
     * Die vom Server gemeldete Version.
     */
    @Getter
    @Setter
    private FBServerVersion version;
    /**
     * Fehlermeldung beim Abfragen der Server-Daten
     */
    @Getter
    @Setter
    private Throwable throwable;

    /**
     * Erstellt ein {@link ServerInfo} basierend auf einem {@link ServiceManager} und der vom Server gemeldeten {@link FBServerVersion}.
     *
     * @param manager Der {@link ServiceManager}
     * @param version Die vom Server gemeldete {@link FBServerVersion}
     * @return Die erstellten Server-Informationen
     */
    public static ServerInfo fromManager(ServiceManager manager, FBServerVersion version) {
        // Only connection data and version are filled. gdiSystemUserAvailable stays null and
        // dllVersion stays EMPTY, so the result is not selectable until both are set.
        var result = new ServerInfo();
        var serverConnectionInfo = result.getServerConnectionInfo();
        serverConnectionInfo.setHost(manager.getServerName());
        serverConnectionInfo.setPort(manager.getPortNumber());
        serverConnectionInfo.setUsername(manager.getUser());
        serverConnectionInfo.setPassword(manager.getPassword());
        result.setVersion(version);
        return result;
    }

    /**
     * Liefert zurück, ob der Server als Zielserver geeignet ist.
     *
     * @return {@code true}, wenn der Server Zielserver sein kann
     */
    public boolean isSelectable() {
        // The null check on version must stay first. The conditions short-circuit, and the version
        // comparison would otherwise be called on null. A null gdiSystemUserAvailable counts as
        // not available.
        return Objects.nonNull(version) &&
                version.isGreaterThanOrEqualTo(VersionConstants.MIN_FIREBIRD_VERSION) &&
                dllVersion.isGreaterThanOrEqualTo(VersionConstants.MIN_DLL_VERSION) &&
                Objects.isNull(throwable) &&
                Objects.nonNull(getServerConnectionInfo().getPassword()) &&
                Boolean.TRUE.equals(gdiSystemUserAvailable);
    }

    /**
     * Liefert zurück, ob der Server ausgeblendet werden kann.
     *
     * @return {@code true}, wenn der Server ausgeblendet werden kann
     */
    public boolean canBeHidden() {
        // The short-circuit order guards the version call, as in isSelectable. Servers from
        // FIREBIRD_5_0 on can never be hidden, whatever their DLL or system user.
        return Objects.nonNull(version) &&
                Objects.isNull(throwable) &&
                Objects.nonNull(getServerConnectionInfo().getPassword()) &&
                !version.isGreaterThanOrEqualTo(VersionConstants.FIREBIRD_5_0);
    }

    /**
     * Liefert zurück, ob der Server als Zielserver ausgewählt wurde.
     *
     * @return {@code true}, wenn der Server als Zielserver ausgewählt wurde
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Aktiviert oder deaktiviert die Auswahl für diesen Zielserver.
     *
     * @param selected Ob der Server als Zielserver ausgewählt werden soll
     */
    public void setSelected(boolean selected) {
        // Deselecting is always allowed. Selecting a server that is not selectable throws and
        // leaves the flag unchanged.
        if (selected && !isSelectable()) {
            throw new RuntimeException("Dieser Server ist nicht als Zielserver geeignet");
        }
        this.selected = selected;
    }

    /**
     * Vergleicht die Server anhand von Host, Version, Port und DLL-Version.
     *
     * @param o the object to be compared.
     * @return Ein negativer Wert, null oder ein positiver Wert, je nach Reihenfolge der Server
     */
    @Override
    public int compareTo(ServerInfo o) {
        // A null argument ranks before this instance.
        if (Objects.isNull(o)) {
            return 1;
        }

        // Sort order is host, version major, version minor, port, DLL version. A missing version
        // counts as 0.0 and sorts before detected versions. Version parts after minor take no part
        // in the order.
        Comparator<ServerInfo> c1 = Comparator.comparing(serverInfo -> serverInfo.getServerConnectionInfo().getHost());
        Comparator<ServerInfo> c2 = Comparator.comparingInt(x -> Optional.ofNullable(x.getVersion()).map(Version::getMajor).orElse(0));
        Comparator<ServerInfo> c3 = Comparator.comparingInt(x -> Optional.ofNullable(x.getVersion()).map(Version::getMinor).orElse(0));
        Comparator<ServerInfo> c4 = Comparator.comparingInt(serverInfo -> serverInfo.getServerConnectionInfo().getPort());
        Comparator<ServerInfo> c5 = Comparator.comparing(ServerInfo::getDllVersion);
        return Comparator
                .nullsFirst(c1)
                .thenComparing(Comparator.nullsFirst(c2))
                .thenComparing(Comparator.nullsFirst(c3))
                .thenComparing(Comparator.nullsFirst(c4))
                .thenComparing(Comparator.nullsFirst(c5))
                .compare(this, o);
    }

    /**
     * Erzeugt eine neue Instanz von {@link ServerInfo}
     */
    @SuppressWarnings("unused")
    public ServerInfo() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerInfo clone() {
        // Shallow copy: connection info, version, DLL version and throwable are shared with the
        // original. The AssertionError cannot occur because the class implements Cloneable.
        try {
            return (ServerInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}

package de.torrono.firebird_konvertierungs_tool.constants;

import de.torrono.firebird_konvertierungs_tool.version.Version;

/**
 * Definiert zahlreiche Konstanten, welche sich im Laufe der Zeit bezüglich des
 * Formates ändern konnten
 */
public class VersionConstants {
    /**
     * Die minimale erlaubte FB Version
     */
    public static final Version MIN_FIREBIRD_VERSION = Version.of(5, 0, 3);

    /**
     * These have only two parts and are compared with matches() to pick the client library name.
     */
    public static final Version FIREBIRD_5_0 = Version.of(5, 0);
    public static final Version FIREBIRD_2_5 = Version.of(2, 5);

    /**
     * Bei welcher Firebird Version wurde die DLL umbenannt.
     */
    public static final Version MIN_DLL_VERSION = Version.of(4, 0, 3, 0);

    /**
     * Die minimale erlaubte BLine Version
     */
    public static final Version MIN_BLINE_VERSION = Version.of(3, 9);

    /**
     * Constants only, so the class is never instantiated.
     */
    private VersionConstants() {}
}

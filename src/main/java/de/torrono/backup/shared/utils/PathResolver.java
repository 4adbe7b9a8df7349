package de.torrono.backup.shared.utils;

import de.torrono.backup.shared.settings.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.apache.logging.log4j.Logger;

/**
 * Utility class for resolving paths, particularly converting between
 * client-view paths (which may be UNC or normal paths) and server-absolute paths.
 */
public final class PathResolver {

    private PathResolver() {
        // Utility class - prevent instantiation
    }

    /**
     * Resolves a database path for service backup/restore operations.
     * Handles mapped drives, UNC paths and regular paths.
     *
     * <p>Resolution logic:
     * <ul>
     *   <li>For mapped drives: Converts to a UNC path and then to a server-absolute path using FB.convertUNCPathToAbsolute()</li>
     *   <li>For UNC paths: Converts directly using FB.convertUNCPathToAbsolute()</li>
     *   <li>For regular paths: Returns as-is (server must see the path)</li>
     * </ul>
     *
     * @param server Server context for path conversion
     * @param clientViewPath the path from the client's perspective (may be a mapped drive or regular path)
     * @param logger the logger for debug/error messages
     * @return the resolved file system path for database access
     */
    public static String resolveDbPathForService(Server server, Path clientViewPath, Logger logger) {
        // Any failure, including one from the conversion, is logged and answered with the original
        // path string instead of an exception.
        try {
            final String original = clientViewPath.toString();

            // This check must come first. A mapped drive looks like an ordinary drive path and
            // would otherwise fall through unchanged to the last branch.
            if (Utils.isMappedNetworkDrive(original)) {
                // Convert mapped drive to UNC and then to server-absolute path
                String unc = Utils.getUncForMappedDrive(original);
                logger.info("Mapped drive erkannt. {} -> UNC {}", original, unc);
                String abs = FB.convertUNCPathToAbsolute(server, Path.of(unc));
                logger.info("UNC -> server-absolute: {}", abs);
                // If the server cannot convert the path, the UNC form is returned, which the
                // server may still reach.
                return abs != null ? abs : unc;
            } else if (Utils.isUncPath(original)) {
                String abs = FB.convertUNCPathToAbsolute(server, Path.of(original));
                logger.info("UNC erkannt. {} -> server-absolute: {}", original, abs);
                return abs != null ? abs : original;
            } else {
                logger.info("Absoluter Pfad wird verwendet (Server muss ihn sehen können): {}", original);
                return original;
            }
        } catch (Exception e) {
            logger.error("Fehler bei Pfad-Auflösung für Service: {}", clientViewPath, e);
            // Fallback: return original path as string
            return clientViewPath.toString();
        }
    }

    /**
     * Converts a UNC path to a server-absolute path; other paths are returned unchanged.
     *
     * <p>If the path starts with "\\", it's considered a UNC path and will be converted
     * to a server-absolute path via FB.convertUNCPathToAbsolute().
     *
     * @param server The server context for path conversion
     * @param pathToConvert Path object to be converted
     * @return The resolved path string
     * @throws RuntimeException if path conversion fails
     */
    public static String resolvePath(Server server, Path pathToConvert) {
        String pathAsString = pathToConvert.toString();

        // Only strings beginning with two backslashes are converted. Drive-letter paths, mapped or
        // not, pass through unchanged.
        if (pathAsString.startsWith("\\\\")) {
            // UNC path - convert to absolute path on the server
            try {
                pathAsString = FB.convertUNCPathToAbsolute(server, pathToConvert);
                if (pathAsString == null || pathAsString.isEmpty()) {
                    // Unlike resolveDbPathForService, a null or empty conversion is an error here.
                    // This exception is caught just below and wrapped again with the prefix
                    // message.
                    throw new RuntimeException("Konvertierung des UNC-Pfads fehlgeschlagen.");
                }
            } catch (Exception e) {
                throw new RuntimeException("Fehler beim Umwandeln des UNC-Pfads: " + e.getMessage(), e);
            }
        }
        return pathAsString;
    }

    /**
     * Converts a mapped drive path like "Z:\Subfolder" to its UNC path like
     * "\\fileserver\share\Subfolder" using the "net use" command and then
     * resolves that UNC path to a server-absolute path via {@link #resolvePath(Server, Path)}.
     *
     * <p>This method works in client-mode context where the drive mapping exists on the client.
     *
     * @param path The path to convert (e.g., "Z:\Subfolder")
     * @param server The server context for the UNC conversion
     * @return The resolved path, or the original path if no mapping exists
     * @throws IOException if command execution fails
     */
    public static String resolvePathToUNCThenToLocal(String path, Server server) throws IOException {
        // Only paths whose second character is ':' are looked up; anything else comes back
        // unchanged. The same happens for a drive with no "Remotename" line in the "net use"
        // output.
        if (path.length() >= 2 && path.charAt(1) == ':') {
            final String driveLetter = path.substring(0, 2);
            final Process p = new ProcessBuilder("cmd", "/c", "net use " + driveLetter).start();
            try {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                        if (line.trim().startsWith("Remotename")) {
                            // The share is taken from the first backslash to the end of the line.
                            // Example: share "\\srv\daten" and path "Z:\Sub\a.fdb" give
                            // "\\srv\daten\Sub\a.fdb" before the server conversion.
                            final int indexOfFirstBackslash = line.indexOf("\\");
                            final String uncPathPart1 = line.substring(indexOfFirstBackslash);
                            // A bare drive root such as "Z:" adds nothing after the share.
                            final String uncPathPart2 = path.length() > 2 ? path.substring(path.indexOf(":\\") + 2) : "";
                            return resolvePath(server, Path.of(uncPathPart1 + "\\" + uncPathPart2));
                        }
                    }
                }
            } finally {
                // The process is destroyed on every exit, including the early return. Its exit
                // code is never checked.
                p.destroy();
            }
            return path;
        }
        return path;
    }

    /**
     * Converts a mapped drive path like "Z:\Subfolder" to its UNC path like
     * "\\fileserver\share\Subfolder" using the "net use" command.
     *
     * <p>This method works in client-mode context where the drive mapping exists on the client.
     *
     * @param path The path to convert (e.g., "Z:\Subfolder")
     * @param server The server context (unused)
     * @return The UNC path, or the original path if no mapping exists
     * @throws IOException if command execution fails
     */
    public static String resolvePathToUNC(String path, Server server) throws IOException {
        // This is the same lookup as in resolvePathToUNCThenToLocal, but the UNC string is
        // returned without server conversion. server is not used.
        if (path.length() >= 2 && path.charAt(1) == ':') {
            final String driveLetter = path.substring(0, 2);
            final Process p = new ProcessBuilder("cmd", "/c", "net use " + driveLetter).start();
            try {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                        if (line.trim().startsWith("Remotename")) {
                            final int indexOfFirstBackslash = line.indexOf("\\");
                            final String uncPathPart1 = line.substring(indexOfFirstBackslash);
                            final String uncPathPart2 = path.length() > 2 ? path.substring(path.indexOf(":\\") + 2) : "";
                            return uncPathPart1 + "\\" + uncPathPart2;
                        }
                    }
                }
            } finally {
                p.destroy();
            }
            return path;
        }
        return path;
    }

}

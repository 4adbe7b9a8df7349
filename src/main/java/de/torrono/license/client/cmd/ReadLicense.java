/*
 * Reads and validates the locally stored license without contacting the API. The stored JWT is
 * parsed, and its product and license version are compared with the command. Then either the
 * activator activates the payload with the current install hash or, when it cannot, the payload's
 * install hash must match the current one. The raw payload is returned as a valid result.
 */
package de.torrono.license.client.cmd;

import de.torrono.license.client.activate.LicenseActivator;
import de.torrono.license.client.data.Command;
import de.torrono.license.client.data.Payloads;
import de.torrono.license.client.data.Result;
import de.torrono.license.client.exceptions.CustomException;
import de.torrono.license.client.hash.InstallHashService;
import de.torrono.license.client.parser.JWTParser;
import de.torrono.license.client.utils.LicenseFileUtils;

import java.nio.file.Path;

public class ReadLicense implements CommandRunner{
    private final Command command;
    private final Path jwtFile;
    private final JWTParser jwtParser;
    private final InstallHashService installHashService;
    private final LicenseActivator activator;

    public ReadLicense(Command command, Path jwtFile, JWTParser jwtParser, InstallHashService installHashService, LicenseActivator activator) {
        this.command = command;
        this.jwtFile = jwtFile;
        this.jwtParser = jwtParser;
        this.installHashService = installHashService;
        this.activator = activator;
    }

    public Result runCommand() throws CustomException {
        String jwt = LicenseFileUtils.read(this.jwtFile);
        Payloads pair = jwtParser.parse(jwt);
        // Product and version are checked before any hashing or activation, so a license for
        // another product fails early.
        check(pair.payload(), this.command.product(), this.command.licenseVersion());
        String installHash = this.installHashService.hash(this.jwtFile);
        if (activator.canActivate(pair.payload())) {
            activator.activate(pair.rawPayload(), installHash);
        } else {
            check(pair.payload(), installHash);
        }
        return Result.valid(pair.rawPayload());
    }
}

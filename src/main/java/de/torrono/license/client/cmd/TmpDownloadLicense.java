/*
 * Fetches a license from the API with the command's credentials and returns its raw payload
 * without writing any file, taking a lock, computing an install hash or saving configuration. The
 * JWT is still parsed, so an unparsable response fails the command.
 */
package de.torrono.license.client.cmd;

import de.torrono.license.client.api.ApiClient;
import de.torrono.license.client.data.Command;
import de.torrono.license.client.data.Payloads;
import de.torrono.license.client.data.Result;
import de.torrono.license.client.exceptions.CustomException;
import de.torrono.license.client.parser.JWTParser;

public class TmpDownloadLicense implements CommandRunner{
    private final Command command;
    private final JWTParser jwtParser;
    private final ApiClient apiClient;

    public TmpDownloadLicense(Command command, JWTParser jwtParser, ApiClient apiClient) {
        this.command = command;
        this.jwtParser = jwtParser;
        this.apiClient = apiClient;
    }

    public Result runCommand() throws CustomException {
        String jwt = this.apiClient.tmpDownloadLicense(this.command.productAbbreviation(), this.command.productVersion(), this.command.licenseVersion(), this.command.serialNumber(), this.command.progNr(), this.command.password());
        Payloads pair = this.jwtParser.parse(jwt);
        return Result.valid(pair.rawPayload());
    }
}

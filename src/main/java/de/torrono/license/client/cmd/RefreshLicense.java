/*
 * Exchanges the stored license for a fresh one from the API and replaces the file with it. Under a
 * FileLock on the temporary and license paths, the old JWT is read, parsed and checked for
 * product, version and install hash. Its issuer is then compared with the configured API URL, and
 * only after that is the token sent to the API. The new JWT is parsed before being written. I/O
 * errors become CustomException, with FileAlreadyExistsException reported as a concurrent
 * download.
 */
package de.torrono.license.client.cmd;

import de.torrono.license.client.api.ApiClient;
import de.torrono.license.client.data.Command;
import de.torrono.license.client.data.Config;
import de.torrono.license.client.data.ESystem;
import de.torrono.license.client.data.Payload;
import de.torrono.license.client.data.Payloads;
import de.torrono.license.client.data.Result;
import de.torrono.license.client.exceptions.CustomException;
import de.torrono.license.client.hash.InstallHashService;
import de.torrono.license.client.lock.FileLock;
import de.torrono.license.client.parser.JWTParser;
import de.torrono.license.client.utils.LicenseFileUtils;
import de.torrono.license.client.utils.SystemUtils;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;

public class RefreshLicense implements CommandRunner{
    private final Command command;
    private final Path jwtFile;
    private final Path tmpJwtFile;
    private final JWTParser jwtParser;
    private final InstallHashService installHashService;
    private final ApiClient apiClient;
    private final Config config;

    public RefreshLicense(Command command, Path jwtFile, Path tmpJwtFile, JWTParser jwtParser, InstallHashService installHashService, ApiClient apiClient, Config config) {
        this.command = command;
        this.jwtFile = jwtFile;
        this.tmpJwtFile = tmpJwtFile;
        this.jwtParser = jwtParser;
        this.installHashService = installHashService;
        this.apiClient = apiClient;
        this.config = config;
    }

    /**
     * Maps both the token's issuer and the configured license API URL to an ESystem and fails if
     * they differ, so a license from one system is not refreshed against another; the enum values
     * are compared by identity.
     */
    public void compareIssuer(Payload payload) throws CustomException {
        ESystem expected = SystemUtils.getSystemFromIssuer(payload.iss());
        ESystem actual = SystemUtils.getSystemFromUrl(this.config.getLicenseApi().getUrl().toString());
        if(expected != actual){
            throw CustomException.asDifferentSystem(expected, actual);
        }
    }

    public Result runCommand() throws CustomException {
        try(FileLock lock = new FileLock(tmpJwtFile, jwtFile)){
            String oldJwt = LicenseFileUtils.read(this.jwtFile);
            Payloads oldPair = jwtParser.parse(oldJwt);
            check(oldPair.payload(), this.command.product(), this.command.licenseVersion());
            String installHash = this.installHashService.hash(this.jwtFile);
            check(oldPair.payload(), installHash);
            compareIssuer(oldPair.payload());
            // The old JWT is sent along with the install hash; unlike a download, no license
            // version, serial number or password goes to the API here.
            String newJwt = this.apiClient.refreshLicense(this.command.productAbbreviation(), this.command.productVersion(), installHash, oldJwt);
            Payloads newPair = this.jwtParser.parse(newJwt);
            // Parsing the new token first means a response the parser rejects leaves the old
            // license file in place.
            lock.writeToFile(newJwt);
            return Result.valid(newPair.rawPayload());
        }catch (IOException e){
            System.err.println(e.getLocalizedMessage());
            if(e instanceof FileAlreadyExistsException){
                throw CustomException.asConcurrentDownload();
            }
            throw CustomException.asIO();
        }
    }
}

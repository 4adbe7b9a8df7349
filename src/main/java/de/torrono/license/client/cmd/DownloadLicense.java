/*
 * Downloads a license from the API for the serial number and program number in a command, stores
 * it in the license file and remembers those numbers in the saved configuration. The whole
 * sequence runs inside a FileLock on the temporary and target paths. The JWT is parsed before it
 * is written, so a response the parser rejects never reaches the file. I/O failures become
 * CustomException, with FileAlreadyExistsException reported as a concurrent download.
 */
package de.torrono.license.client.cmd;

import de.torrono.license.client.api.ApiClient;
import de.torrono.license.client.config.ConfigService;
import de.torrono.license.client.data.Command;
import de.torrono.license.client.data.Config;
import de.torrono.license.client.data.Payloads;
import de.torrono.license.client.data.Result;
import de.torrono.license.client.exceptions.CustomException;
import de.torrono.license.client.hash.InstallHashService;
import de.torrono.license.client.lock.FileLock;
import de.torrono.license.client.parser.JWTParser;
import de.torrono.license.client.utils.LicenseFileUtils;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;

public class DownloadLicense implements CommandRunner{
    private final Command command;
    private final Path jwtFile;
    private final Path tmpJwtFile;
    private final JWTParser jwtParser;
    private final InstallHashService installHashService;
    private final ApiClient apiClient;
    private final ConfigService configService;
    private final Config config;

    public DownloadLicense(Command command, Path jwtFile, Path tmpJwtFile, JWTParser jwtParser, InstallHashService installHashService, ApiClient apiClient, ConfigService configService, Config config) {
        this.command = command;
        this.jwtFile = jwtFile;
        this.tmpJwtFile = tmpJwtFile;
        this.jwtParser = jwtParser;
        this.installHashService = installHashService;
        this.apiClient = apiClient;
        this.configService = configService;
        this.config = config;
    }

    public Result runCommand() throws CustomException {
        try(FileLock lock = new FileLock(tmpJwtFile, jwtFile)){
            LicenseFileUtils.createIfNotFound(jwtFile);
            // Creating the file first means the install hash is always computed from an existing
            // path, even before any license has been stored.
            String installHash = installHashService.hash(jwtFile);
            String jwt = apiClient.downloadLicense(command.productAbbreviation(), command.productVersion(), command.licenseVersion(), command.serialNumber(), command.progNr(), command.password(), installHash);
            Payloads pair = jwtParser.parse(jwt);
            // Reached only after parsing succeeded; a parse failure throws and leaves the license
            // file as it was.
            lock.writeToFile(jwt);
            // The autofill values are saved only after the license is written, so a failed
            // download leaves the configuration unchanged.
            config.getAutoFill().setProgNr(command.progNr());
            config.getAutoFill().setSerialNumber(command.serialNumber());
            configService.saveConfig(config);
            return Result.valid(pair.rawPayload());
        } catch (IOException e) {
            // The IOException's message is printed here because the CustomException factories
            // receive nothing from it.
            System.err.println(e.getLocalizedMessage());
            if(e instanceof FileAlreadyExistsException){
                throw CustomException.asConcurrentDownload();
            }
            throw CustomException.asIO();
        }
    }
}

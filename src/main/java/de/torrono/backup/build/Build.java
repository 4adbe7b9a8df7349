/*
 * Packaging step. It signs the service executable with an Authenticode signature from a Java
 * keystore, then packs the service folder into a zip at the highest compression level. It then
 * deletes the folder, so only the zip remains under target/classes. All paths are relative, so it
 * must run with the project root as working directory.
 */
package de.torrono.backup.build;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;

import net.jsign.AuthenticodeSigner;
import net.jsign.KeyStoreBuilder;
import net.jsign.Signable;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;

import org.apache.commons.io.file.PathUtils;

public class Build {


    public static void main(String[] args) throws Exception {
        // Sign GDI-Datensicherung-Service.exe
        KeyStore keystore = new KeyStoreBuilder().keystore("GDI.jks").storepass("KEYSTORE_PASSWORD").build();
        AuthenticodeSigner signer = new AuthenticodeSigner(keystore, "gdi gesellschaft f\u00fcr datentechnik und informationssysteme mbh_cert_20794", "KEYSTORE_PASSWORD");
        signer.withProgramName("GDI-Datensicherung-Service");

        File path = new File("./target/classes/GDI-Datensicherung-Service/GDI-Datensicherung-Service.exe");
        try (Signable file = Signable.of(path)) {
            signer.sign(file);
        }

        // Zip GDI-Datensicherung-Service
        try (ZipFile zipFile = new ZipFile("./target/classes/GDI-Datensicherung-Service.zip")) {
            ZipParameters params = new ZipParameters();
            params.setCompressionLevel(CompressionLevel.ULTRA);
            // Signing runs before zipping, so the archive holds the signed executable.
            zipFile.addFolder(new File("./target/classes/GDI-Datensicherung-Service"), params);
        }
        // The folder is deleted recursively only after the zip is closed. If signing or zipping
        // throws, main exits before this line and the folder stays.
        PathUtils.deleteDirectory(Path.of("./target/classes/GDI-Datensicherung-Service"));
    }
}

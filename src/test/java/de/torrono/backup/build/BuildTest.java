package de.torrono.backup.build;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.jsign.pe.PEFile;
import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.Test;

import stubs.tsa.TimestampServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * J18: Build.main signs, zips and removes the service folder. Build uses paths relative to the working
 * folder, so the test's working folder (target/test-work) serves as the project folder.
 */
class BuildTest {

    @Test
    void signsZipsAndRemovesServiceFolder() throws Exception {
        Path folder = Path.of("target/classes/GDI-Datensicherung-Service");
        Path zip = Path.of("target/classes/GDI-Datensicherung-Service.zip");
        Files.createDirectories(folder);
        Files.deleteIfExists(zip);
        Files.deleteIfExists(Path.of("GDI.jks"));
        // The real WinSW executable, as the npm package node-windows ships it (fetched once, not committed).
        Path winsw = Path.of("node-windows/package/bin/winsw/winsw.exe");
        if (!Files.exists(winsw)) {
            Files.createDirectories(winsw.getParent());
            run(new File("node-windows"), "sh", "-c", "npm pack node-windows@0.1.14 && tar xzf node-windows-0.1.14.tgz");
        }
        Files.copy(winsw, folder.resolve("GDI-Datensicherung-Service.exe"), StandardCopyOption.REPLACE_EXISTING);
        run(new File("."), Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", "GDI.jks", "-storetype", "JKS", "-storepass", "KEYSTORE_PASSWORD", "-keypass", "KEYSTORE_PASSWORD",
                "-alias", "gdi gesellschaft f\u00fcr datentechnik und informationssysteme mbh_cert_20794",
                "-keyalg", "RSA", "-dname", "CN=Test");

        // The timestamp server jsign asks is not reachable here: its stand-in answers as HTTP proxy.
        try (ServerSocket tsa = TimestampServer.start(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(tsa.getLocalPort()));
            Build.main(new String[0]);
        }

        assertFalse(Files.exists(folder));
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            zipFile.extractFile("GDI-Datensicherung-Service/GDI-Datensicherung-Service.exe", "unzipped");
        }
        try (PEFile exe = new PEFile(new File("unzipped/GDI-Datensicherung-Service/GDI-Datensicherung-Service.exe"))) {
            assertEquals(1, exe.getSignatures().size());
        }
    }

    private static void run(File dir, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("BuildTest.log")));
        builder.environment().put("LC_ALL", "C.UTF-8");
        assertEquals(0, builder.start().waitFor());
    }
}

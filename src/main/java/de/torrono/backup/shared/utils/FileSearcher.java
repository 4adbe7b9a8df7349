package de.torrono.backup.shared.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class FileSearcher {

    private FileSearcher() {
    }

    /**
     * Searches root and its subfolders for a file of that name, ignoring case as Windows does;
     * null when there is none.
     */
    public static Path findFirstFileByName(Path root, String fileName) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase(fileName))
                    .findFirst()
                    .orElse(null);
        }
    }
}

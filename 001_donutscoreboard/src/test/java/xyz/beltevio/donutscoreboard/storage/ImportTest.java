/*
 * Tests Storage.importZip. It takes an archive name from the exports folder, with or without
 * ".zip", and rejects bad names, missing files, unknown or duplicate entries, archives with no
 * data files, oversized entries and data that fails validation. Each failure throws IOException
 * with the reason and leaves the data folder holding only exports. A valid archive's toggles.dat
 * is copied into the data folder, and one file named export-… then appears in exports.
 */
package xyz.beltevio.donutscoreboard.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportTest {
    @TempDir Path folder;

    /**
     * Writes exports/<name> with one entry per map key.
     */
    void zip(String name, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(folder.resolve("exports"));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(folder.resolve("exports").resolve(name)))) {
            for (var entry : entries.entrySet()) { out.putNextEntry(new ZipEntry(entry.getKey())); out.write(entry.getValue()); out.closeEntry(); }
        }
    }

    @Test void onlyValidArchivesOfTheDataFilesAreImported() throws Exception {
        zip("foreign.zip", Map.of("plugin.jar", new byte[1]));
        zip("empty.zip", Map.of("EXPORT_METADATA.txt", new byte[1]));
        // Each entry is capped at 4 MiB, and this one is one byte over.
        zip("large.zip", Map.of("toggles.dat", new byte[4 * 1024 * 1024 + 1]));
        zip("ids.zip", Map.of("shown.dat", "nope".getBytes()));
        zip("keyall.zip", Map.of("keyall.dat", "-1".getBytes()));
        zip("config.zip", Map.of("config.yml", "update-interval: 0\nscoreboards: {a: {}}".getBytes()));
        zip("newer.zip", Map.of("animations.yml", "config-version: '2.2'".getBytes()));
        zip("frames.zip", Map.of("animations.yml", "animations: {a: {frames: []}}".getBytes()));
        // A name with "../" is refused before any file is looked up.
        Map<String, String> cases = Map.of("../x", "Invalid export name", "missing", "Export not found",
            "foreign", "Unsupported or duplicate entry: plugin.jar", "empty", "Export contains no plugin data", "large", "Entry too large",
            "ids", "Invalid imported data: Invalid UUID string: nope", "keyall.zip", "Invalid imported data: Negative countdown",
            "config.zip", "Invalid imported data: update-interval must be 0.05-60 seconds",
            "newer", "Invalid imported data: Configuration was created by a newer plugin version", "frames", "Invalid imported data: Animation needs at least one frame");
        try (Storage storage = new Storage(folder)) {
            cases.forEach((name, reason) -> assertEquals(reason, assertThrows(IOException.class, () -> storage.importZip(name)).getMessage(), name));
            // After all the failures, exports is still the only thing in the data folder.
            try (var files = Files.list(folder)) { assertEquals(1, files.count()); }
            String id = UUID.randomUUID().toString();
            // The metadata entry is accepted alongside toggles.dat, whose content, blank lines
            // included, is copied unchanged.
            zip("good.zip", Map.of("EXPORT_METADATA.txt", new byte[0], "toggles.dat", ("\n" + id + "\n").getBytes()));
            storage.importZip("good");
            assertEquals("\n" + id + "\n", Files.readString(folder.resolve("toggles.dat")));
            try (var exports = Files.list(folder.resolve("exports"))) { assertEquals(1, exports.filter(p -> p.getFileName().toString().startsWith("export-")).count()); }
        }
    }
}

/*
 * Keeps per-player scoreboard preferences and a keyall counter as small text files in one folder,
 * and packs those files into zip exports that can be read back. Loads run on the caller's thread
 * and return an empty set or a fallback on error. Saves build their string on the caller's thread
 * and hand the write to one background thread, so writes land in submission order. Export and
 * import share the DATA_FILE name pattern, and close() must run after the last save so queued
 * writes can finish.
 */
package xyz.beltevio.donutscoreboard.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stores user preferences and exports operational data. */
public final class Storage implements AutoCloseable {
    private final Path folder;
    /**
     * One worker thread runs every save in order, so a later snapshot of a file overwrites an
     * earlier one.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> new Thread(r, "DonutScoreboard-IO"));
    public Storage(Path folder) { this.folder = folder; try { Files.createDirectories(folder); } catch (IOException e) { throw new IllegalStateException(e); } }
    public Set<UUID> loadToggles() {
        Set<UUID> hidden = new HashSet<>(); Path file = folder.resolve("toggles.dat");
        // Each line holds one UUID; blank or malformed lines are skipped one at a time, and a
        // failed read returns an empty set.
        if (Files.exists(file)) try { for (String line : Files.readAllLines(file)) try { hidden.add(UUID.fromString(line.trim())); } catch (Exception ignored) { } } catch (IOException ignored) { }
        return hidden;
    }
    public Set<UUID> loadShown() {
        Set<UUID> shown = new HashSet<>(); Path file = folder.resolve("shown.dat");
        if (Files.exists(file)) try { for (String line : Files.readAllLines(file)) try { shown.add(UUID.fromString(line.trim())); } catch (Exception ignored) { } } catch (IOException ignored) { }
        return shown;
    }
    /** Persists the shown set asynchronously (best effort). */
    public void saveShown(Set<UUID> shown) {
        // The string is built before submitting, so later changes to the caller's set do not reach
        // this write.
        String data = String.join("\n", shown.stream().map(UUID::toString).toList());
        io.submit(() -> write("shown.dat", data));
    }
    public long loadKeyall(long fallback) {
        Path file = folder.resolve("keyall.dat");
        // Negative values clamp to zero, so "-5" loads as 0, while an empty or non-numeric file
        // returns the fallback.
        if (Files.exists(file)) try { return Math.max(0, Long.parseLong(Files.readString(file).trim())); } catch (Exception ignored) { }
        return fallback;
    }
    public void saveToggles(Set<UUID> hidden) { String data = String.join("\n", hidden.stream().map(UUID::toString).toList()); io.submit(() -> write("toggles.dat", data)); }
    public void saveKeyall(long seconds) { io.submit(() -> write("keyall.dat", Long.toString(seconds))); }

    /**
     * Writes name.tmp first and then moves it over the target, atomically where the filesystem
     * allows and as a plain replacing move otherwise; any IOException drops this save silently.
     */
    private void write(String name, String content) {
        try {
            Path target = folder.resolve(name);
            Path tmp = folder.resolve(name + ".tmp");
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException ignored) { }
    }

    /** Data file names included in exports and accepted on import. */
    private static final Pattern DATA_FILE = Pattern.compile("[A-Za-z0-9_.-]+\\.(yml|dat)");

    /**
     * Builds exports/export-<millis>.zip with the metadata entry first, then each top-level .yml
     * or .dat file in sorted name order; .tmp files fail the pattern and are left out.
     */
    public Path export() throws IOException {
        Path exports = folder.resolve("exports"); Files.createDirectories(exports);
        Path zip = exports.resolve("export-" + System.currentTimeMillis() + ".zip");
        List<String> names = new ArrayList<>();
        try (Stream<Path> list = Files.list(folder)) {
            list.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .filter(n -> DATA_FILE.matcher(n).matches()).sorted().forEach(names::add);
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip), StandardCharsets.UTF_8)) {
            StringBuilder meta = new StringBuilder();
            meta.append("DonutScoreboard export\n")
                    .append("created: ").append(Instant.now()).append('\n')
                    .append("plugin-version: ").append(pluginVersion()).append('\n')
                    .append("files: ").append(String.join(", ", names)).append('\n');
            out.putNextEntry(new ZipEntry("EXPORT_METADATA.txt"));
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            for (String name : names) add(out, name);
        }
        return zip;
    }

    /** Best-effort plugin version, falls back to "unknown". */
    private String pluginVersion() {
        try {
            Plugin p = Bukkit.getPluginManager().getPlugin("DonutScoreboard");
            return p == null ? "unknown" : p.getDescription().getVersion();
        } catch (RuntimeException ignored) { return "unknown"; }
    }

    private void add(ZipOutputStream out, String name) throws IOException {
        // A file removed between listing and zipping is skipped rather than failing the export.
        Path file = folder.resolve(name); if (!Files.isRegularFile(file)) return; out.putNextEntry(new ZipEntry(name)); Files.copy(file, out); out.closeEntry();
    }
    public void importZip(String filename) throws IOException {
        // The name is resolved under exports, with .zip appended if absent, and normalized so that
        // a name like ../x fails the startsWith check below.
        Path zip = folder.resolve("exports").resolve(filename.endsWith(".zip") ? filename : filename + ".zip").normalize();
        if (!zip.startsWith(folder.resolve("exports")) || !Files.isRegularFile(zip)) throw new IOException("Export not found");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry; int count = 0;
            while ((entry = in.getNextEntry()) != null) {
                // The limit of 16 counts every entry, including directories and the metadata
                // entry.
                if (++count > 16) throw new IOException("Too many entries");
                String name = entry.getName();
                if (!entry.isDirectory() && !name.equals("EXPORT_METADATA.txt")) {
                    // Accepted names contain no path separator, so each file lands directly in the
                    // folder; an unsupported name aborts the import, but files already written
                    // remain.
                    if (!DATA_FILE.matcher(name).matches()) throw new IOException("Unsupported entry: " + name);
                    // Reading one byte past 4 MiB (4,194,305 bytes) tells an entry of exactly 4
                    // MiB from a larger one without reading all of it.
                    byte[] data = in.readNBytes(4 * 1024 * 1024 + 1); if (data.length > 4 * 1024 * 1024) throw new IOException("Entry too large"); Files.write(folder.resolve(name), data);
                }
            }
        }
    }
    /**
     * Stops accepting saves, gives queued ones three seconds, then interrupts the worker; an
     * interrupt while waiting is re-flagged on the current thread.
     */
    @Override public void close() { io.shutdown(); try { if (!io.awaitTermination(3, TimeUnit.SECONDS)) io.shutdownNow(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); io.shutdownNow(); } }
}

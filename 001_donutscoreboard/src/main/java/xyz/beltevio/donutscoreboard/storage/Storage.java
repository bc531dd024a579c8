/*
 * Persists the plugin's data files in one folder, sending all background disk writes through a
 * single daemon I/O thread. Saves go into an in-memory pending map and are drained about 25 ms
 * later, so bursts of saves become one write per file. submit runs a task on that same thread
 * after draining pending writes, so the task sees every earlier save. export zips the data files;
 * importZip checks an export, backs up the current data with export, writes the files and restores
 * the old contents if a write fails. The pending map and drainScheduled are guarded by this
 * object's monitor.
 */
package xyz.beltevio.donutscoreboard.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;

import xyz.beltevio.donutscoreboard.config.ConfigurationService;
import xyz.beltevio.donutscoreboard.config.Settings;

public final class Storage implements AutoCloseable {
    /**
     * The only names writeLater accepts, export packs and importZip keeps; Set.of has no fixed
     * order, so export sorts it.
     */
    private static final Set<String> DATA_FILES = Set.of("config.yml", "animations.yml", "toggles.dat", "shown.dat", "keyall.dat");
    /**
     * Per-entry import cap: 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final int MAX_ENTRY_BYTES = 4 * 1024 * 1024;
    private final Path folder;
    /**
     * One thread keeps delayed drains and submitted tasks from running at the same time; as a
     * daemon thread it does not keep the JVM alive.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DonutScoreboard-IO"); t.setDaemon(true); return t;
    });
    /**
     * Newest bytes per file name; a second save of the same name replaces the first before it is
     * written.
     */
    private final Map<String, byte[]> pending = new LinkedHashMap<>();
    private boolean drainScheduled;
    /**
     * Message of the last failed task or background drain; volatile because the I/O thread writes
     * it and other threads read it, and no method here resets it.
     */
    private volatile String error;
    private CompletableFuture<Void> shutdown;

    public Storage(Path folder) { this.folder = folder.toAbsolutePath().normalize(); }
    public String error() { return error; }
    /**
     * If the executor has been shut down, execute throws and the future fails without setting
     * error.
     */
    public <T> CompletableFuture<T> submit(Callable<T> operation) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try { io.execute(() -> { try { flushPending(); result.complete(operation.call()); } catch (Exception exception) { error = exception.getMessage(); result.completeExceptionally(exception); } }); }
        catch (RejectedExecutionException exception) { result.completeExceptionally(exception); }
        return result;
    }

    public Set<UUID> loadToggles() { return loadIds("toggles.dat"); }
    public Set<UUID> loadShown() { return loadIds("shown.dat"); }
    /**
     * Reads on the calling thread; a missing file yields an empty set, and a read failure becomes
     * IllegalStateException.
     */
    private Set<UUID> loadIds(String name) {
        Set<UUID> ids = new HashSet<>(); Path file = folder.resolve(name); if (!Files.exists(file)) return ids;
        // Malformed lines are skipped
        try { for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) try { ids.add(UUID.fromString(line.trim())); } catch (IllegalArgumentException ignored) { } return ids; }
        catch (IOException exception) { throw new IllegalStateException("Cannot read " + name, exception); }
    }
    /**
     * A stored "-5" is clamped to 0, while unparsable text throws instead of returning the
     * fallback.
     */
    public long loadKeyall(long fallback) {
        Path file = folder.resolve("keyall.dat"); if (!Files.exists(file)) return fallback;
        try { return Math.max(0, Long.parseLong(Files.readString(file).trim())); } catch (IOException | NumberFormatException exception) { throw new IllegalStateException("Cannot read keyall.dat", exception); }
    }
    public void saveToggles(Set<UUID> ids) { saveIds("toggles.dat", ids); }
    public void saveShown(Set<UUID> ids) { saveIds("shown.dat", ids); }
    /**
     * Sorting makes the file independent of set iteration order; lines are newline-joined with no
     * trailing newline, and an empty set writes an empty file.
     */
    private void saveIds(String name, Set<UUID> ids) { writeLater(name, String.join("\n", ids.stream().map(UUID::toString).sorted().toList())); }
    public void saveKeyall(long seconds) { writeLater("keyall.dat", Long.toString(seconds)); }
    /**
     * Only the first call in a window schedules a drain; three saveToggles calls within 10 ms
     * result in one write holding the last content. Drain failures are only recorded in error.
     */
    public synchronized void writeLater(String name, String content) {
        if (!DATA_FILES.contains(name)) throw new IllegalArgumentException("Unsupported file"); pending.put(name, content.getBytes(StandardCharsets.UTF_8));
        // Coalesce writes arriving in a short window into a single drain
        if (!drainScheduled) { drainScheduled = true; io.schedule(() -> { try { flushPending(); } catch (IOException exception) { error = exception.getMessage(); } }, 25, TimeUnit.MILLISECONDS); }
    }
    /**
     * Takes the batch under the lock but writes outside it, so writeLater callers never wait on
     * disk. Clearing drainScheduled first lets a save arriving mid-write schedule a fresh drain.
     * export and importZip also call this on their own thread.
     */
    private void flushPending() throws IOException {
        Map<String, byte[]> batch;
        synchronized (this) { drainScheduled = false; batch = new LinkedHashMap<>(pending); pending.clear(); }
        for (var iterator = batch.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            // Removing each written entry leaves the batch holding only unwritten files if a later
            // write fails.
            try { AtomicFiles.write(folder.resolve(entry.getKey()), entry.getValue()); iterator.remove(); }
            catch (IOException exception) {
                // Requeue unwritten entries without overwriting newer pending content
                synchronized (this) { batch.forEach(pending::putIfAbsent); }
                // The first failure stops the batch; the requeued files are retried by the next
                // drain or submitted task.
                throw exception;
            }
        }
    }

    /**
     * Drains first so the zip reflects the latest saves; createTempFile gives each export a unique
     * name in the exports folder.
     */
    public Path export() throws IOException {
        flushPending(); Path exports = folder.resolve("exports"); Files.createDirectories(exports);
        Path zip = Files.createTempFile(exports, "export-", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip), StandardCharsets.UTF_8)) {
            out.putNextEntry(new ZipEntry("EXPORT_METADATA.txt"));
            out.write(("DonutScoreboard export\ncreated: " + Instant.now() + "\nplugin-version: 2.1\n").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            for (String name : DATA_FILES.stream().sorted().toList()) {
                // Missing files and symbolic links are left out of the zip.
                Path file = folder.resolve(name); if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                out.putNextEntry(new ZipEntry(name)); Files.copy(file, out); out.closeEntry();
            }
        }
        return zip;
    }

    public void importZip(String filename) throws IOException {
        // The character set rules out path separators, so the name stays a single file inside
        // exports.
        if (filename == null || !filename.matches("[A-Za-z0-9_.-]+")) throw new IOException("Invalid export name");
        Path exports = folder.resolve("exports");
        Path zip = exports.resolve(filename.endsWith(".zip") ? filename : filename + ".zip");
        if (!Files.isRegularFile(zip, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Export not found");
        Map<String, byte[]> staged = new LinkedHashMap<>(); Set<String> seen = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip), StandardCharsets.UTF_8)) {
            ZipEntry entry; while ((entry = in.getNextEntry()) != null) {
                // Rejects directories, repeated names and unknown names; the size check caps
                // entries at the five data files plus the metadata entry.
                String name = entry.getName(); if (entry.isDirectory() || !seen.add(name) || seen.size() > DATA_FILES.size() + 1 || (!DATA_FILES.contains(name) && !name.equals("EXPORT_METADATA.txt"))) throw new IOException("Unsupported or duplicate entry: " + name);
                // Read one byte past the limit to detect oversized entries
                byte[] data = in.readNBytes(MAX_ENTRY_BYTES + 1); if (data.length > MAX_ENTRY_BYTES) throw new IOException("Entry too large"); if (DATA_FILES.contains(name)) staged.put(name, data);
            }
        }
        // A zip with only metadata is refused before anything is touched.
        if (staged.isEmpty()) throw new IOException("Export contains no plugin data");
        validate(staged);
        // Back up current data before overwriting it
        flushPending(); export();
        // Keeps the old bytes of each staged file, or null when it did not exist, so that a failed
        // import can restore it. A symbolic link aborts before any write.
        Map<String, byte[]> previous = new LinkedHashMap<>();
        for (String name : staged.keySet()) {
            Path target = folder.resolve(name); if (Files.isSymbolicLink(target)) throw new IOException("Symbolic links are not supported");
            previous.put(name, Files.exists(target) ? Files.readAllBytes(target) : null);
        }
        try { for (var entry : staged.entrySet()) AtomicFiles.write(folder.resolve(entry.getKey()), entry.getValue()); }
        catch (IOException exception) {
            // Roll back to the previous file contents
            for (var entry : previous.entrySet()) try {
                // Files absent before the import are deleted; others get their old bytes back, and
                // rollback failures are attached as suppressed.
                if (entry.getValue() == null) Files.deleteIfExists(folder.resolve(entry.getKey())); else AtomicFiles.write(folder.resolve(entry.getKey()), entry.getValue());
            } catch (IOException rollback) { exception.addSuppressed(rollback); }
            throw exception;
        }
    }

    /**
     * Parses each staged file the way the plugin loads it, wrapping any failure in IOException so
     * importZip fails before writing. Unlike loadIds, one malformed UUID line in toggles.dat or
     * shown.dat rejects the whole import, though blank lines pass. A negative keyall value is
     * rejected here, whereas loadKeyall would clamp it.
     */
    private static void validate(Map<String, byte[]> staged) throws IOException {
        try {
            for (var entry : staged.entrySet()) {
                String value = new String(entry.getValue(), StandardCharsets.UTF_8);
                switch (entry.getKey()) {
                    case "config.yml" -> { YamlConfiguration yaml = new YamlConfiguration(); yaml.loadFromString(value); ConfigurationService.checkVersion(yaml); Settings.load(yaml); }
                    case "animations.yml" -> { YamlConfiguration yaml = new YamlConfiguration(); yaml.loadFromString(value); ConfigurationService.checkVersion(yaml); ConfigurationService.animations(yaml); }
                    case "keyall.dat" -> { if (Long.parseLong(value.trim()) < 0) throw new IllegalArgumentException("Negative countdown"); }
                    default -> { for (String line : value.lines().toList()) if (!line.isBlank()) UUID.fromString(line.trim()); }
                }
            }
        } catch (Exception exception) { throw new IOException("Invalid imported data: " + exception.getMessage(), exception); }
    }

    /**
     * The first call queues a no-op through submit, which drains pending writes, then shuts the
     * executor down; later calls return the same future.
     */
    public synchronized CompletableFuture<Void> closeAsync() { if (shutdown == null) { shutdown = submit(() -> null); io.shutdown(); } return shutdown; }
    /**
     * Returns without waiting for the final drain.
     */
    @Override public void close() { closeAsync(); }
}

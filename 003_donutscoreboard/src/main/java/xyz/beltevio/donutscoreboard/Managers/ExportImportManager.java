package xyz.beltevio.donutscoreboard.Managers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

/**
 * Zips the data folder's settings and state into exports/ and restores them from such a zip.
 */
public class ExportImportManager {

    private static final List<String> FILES = List.of("config.yml", "groups.yml", "animations.yml", "toggles.dat", "keyall.dat");
    /** A world file directly inside custom_worlds; no other folder and no ".." can match. */
    private static final String WORLD_ENTRY = "custom_worlds/[^/\\\\]+\\.yml";

    private ExportImportManager() {
    }

    /** Returns the new zip under exports/, or null when it could not be written. */
    public static File exportToZip(DonutScoreboard plugin) {
        // The running countdown is only saved at zero, and toggles.dat only after a toggle, so
        // both are saved now to export the current state.
        plugin.getCountdownManager().saveKeyallCountdown();
        plugin.getSettingsManager().saveToggles();
        File folder = plugin.getDataFolder();
        List<String> names = new ArrayList<>(FILES);
        File[] worlds = new File(folder, "custom_worlds").listFiles((dir, name) -> name.endsWith(".yml"));
        if (worlds != null) for (File w : worlds) names.add("custom_worlds/" + w.getName());

        File zip = new File(folder, "exports/export-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date()) + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                File f = new File(folder, name);
                if (!f.isFile()) continue;
                out.putNextEntry(new ZipEntry(name));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
            return zip;
        } catch (IOException e) {
            plugin.getLogger().warning("Export failed: " + e.getMessage());
            zip.delete();
            return null;
        }
    }

    /**
     * Restores an export named with or without ".zip". Returns null on success, else the error to
     * show. Nothing is written unless every entry is known. The imported toggles and countdown
     * take effect here; the caller reloads the rest.
     */
    public static String importFromZip(DonutScoreboard plugin, String filename) {
        String name = filename.endsWith(".zip") ? filename : filename + ".zip";
        File exports = new File(plugin.getDataFolder(), "exports");
        File zip = new File(exports, name);
        if (!exports.equals(zip.getParentFile())) return "Invalid file name: " + filename;
        if (!zip.isFile()) return "Export " + name + " not found.";

        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                if (!FILES.contains(e.getName()) && !e.getName().matches(WORLD_ENTRY)) return "Unknown entry in " + name + ": " + e.getName();
                entries.put(e.getName(), in.readAllBytes());
            }
        } catch (IOException e) {
            return "Cannot read " + name + ": " + e.getMessage();
        }
        if (entries.isEmpty()) return name + " holds no files.";

        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            plugin.safeWriteFile(new File(plugin.getDataFolder(), e.getKey()), new String(e.getValue(), StandardCharsets.UTF_8));
        }
        plugin.getHiddenPlayers().clear();
        plugin.getSettingsManager().loadToggles();
        plugin.getCountdownManager().loadKeyallCountdown();
        // Players hidden by the import lose their board; the reload rebuilds the others.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.getHiddenPlayers().contains(p.getUniqueId())) plugin.getScoreboardManager().removeBoard(p);
        }
        return null;
    }
}

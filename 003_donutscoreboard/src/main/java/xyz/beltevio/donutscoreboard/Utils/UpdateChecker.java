/*
 * Queries a public release listing on a background thread and records whether any release entry
 * matching this server's game version and loader has a higher dotted version number than the
 * plugin's own. The constructor works out the game version and loader on the calling thread, then
 * schedules the request. The volatile flag is set from the async task and read through isOutdated
 * from any thread. Until the task finishes, or if it fails, isOutdated returns false.
 */
package xyz.beltevio.donutscoreboard.Utils;

import com.beltevio.donutscoreboard.libs.gson.JsonElement;
import com.beltevio.donutscoreboard.libs.gson.JsonObject;
import com.beltevio.donutscoreboard.libs.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

/**
 * Checks the release listing once, asynchronously, when constructed. Outdated means a release for
 * this game version and loader is newer than the plugin's version; a failed check counts as not
 * outdated.
 */
public class UpdateChecker {

    private static final String ENDPOINT = "https://api.modrinth.com/v2/project/donutscoreboard/version?include_changelog=false";

    /**
     * Only the async task writes this, and only from false to true, so later entries can never
     * clear it; volatile so the main thread sees the write without locking.
     */
    private volatile boolean outdated;

    public UpdateChecker(DonutScoreboard plugin) {
        String current = plugin.getDescription().getVersion();
        // "1.21.4-R0.1-SNAPSHOT" becomes "1.21.4", the form the listing uses.
        String game = Bukkit.getBukkitVersion().replaceFirst("-R.*$", "");
        String name = Bukkit.getName().toLowerCase(Locale.ROOT);
        // Only these three server names are used as loader tags; any other server name is matched
        // as "bukkit".
        String loader = Set.of("paper", "purpur", "spigot").contains(name) ? name : "bukkit";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build()) {
                HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT)).timeout(Duration.ofSeconds(8))
                        .header("User-Agent", "DonutScoreboard/" + current).GET().build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 ends the check silently, leaving outdated false.
                if (response.statusCode() != 200) return;
                for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
                    // Malformed entries are skipped.
                    try {
                        JsonObject entry = element.getAsJsonObject();
                        // The arrays are matched on their JSON text with the quotes included, so a
                        // game version of "1.21" does not match an entry that lists only "1.21.4".
                        // A missing field throws and is caught below, which skips that entry.
                        if ("release".equals(entry.get("version_type").getAsString())
                                && entry.getAsJsonArray("game_versions").toString().contains('"' + game + '"')
                                && entry.getAsJsonArray("loaders").toString().contains('"' + loader + '"')
                                && isNewer(entry.get("version_number").getAsString(), current)) outdated = true;
                    } catch (RuntimeException ignored) {}
                }
            } catch (Exception e) {
                // Network failures, timeouts and a body that is not a JSON array all end up here
                // and are logged at info level.
                plugin.getLogger().info("Update check unavailable: " + e);
            }
        });
    }

    public boolean isOutdated() { return outdated; }

    /** Compares dotted numbers part by part: "1.10" is newer than "1.9". Anything else is not newer. */
    static boolean isNewer(String candidate, String current) {
        try {
            String[] a = candidate.split("\\."), b = current.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                // A missing part counts as 0, so "1.2" against "1.2.0" runs through the whole loop
                // and returns false. A part such as "2-beta" throws, which also gives false. For
                // "1.10" against "1.9", part 0 is equal, and part 1 has 10 > 9, so it returns
                // true.
                int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
                if (x != y) return x > y;
            }
        } catch (NumberFormatException ignored) {}
        return false;
    }
}

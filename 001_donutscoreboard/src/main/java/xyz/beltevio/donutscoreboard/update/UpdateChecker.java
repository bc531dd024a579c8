/*
 * Asks the Modrinth project's version list for the newest entry matching the configured channel,
 * the server's game version and its loader, and compares it to the running version. start runs one
 * check at once, then a repeating timer re-checks whenever the nanoTime deadline in nextCheck has
 * passed. CHECKING lets only one request run at a time, and each request ends in a finally that
 * logs the outcome and frees the flag. select, allowed and isNewer are static functions of their
 * inputs, which keeps them usable without a server.
 */
package xyz.beltevio.donutscoreboard.update;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.libs.gson.JsonArray;
import xyz.beltevio.donutscoreboard.libs.gson.JsonElement;
import xyz.beltevio.donutscoreboard.libs.gson.JsonObject;
import xyz.beltevio.donutscoreboard.libs.gson.JsonParser;

/**
 * Checks Modrinth for newer versions; the result is published by replacing the whole volatile
 * State, and logged once each check completes.
 */
public final class UpdateChecker {
    private static final String ENDPOINT = "https://api.modrinth.com/v2/project/donutscoreboard/version?include_changelog=false";
    /**
     * Set by compareAndSet before a request and cleared in the finally block, so timer ticks
     * during a slow request are ignored.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean();
    private static volatile State state = new State("Not checked", null, null, null);
    /**
     * A System.nanoTime deadline; 0 makes the next timer tick due at once.
     */
    private static volatile long nextCheck;

    private UpdateChecker() { }
    public static String availableVersion() { return state.version(); }
    public static String status() { return state.message() + (state.checkedAt() == null ? "" : " (" + state.checkedAt() + ")"); }
    public static State state() { return state; }

    public static void start(DonutScoreboard plugin) {
        nextCheck = 0; checkAsync(plugin);
        // The timer only compares against the deadline; checkAsync moves it. When disabled,
        // checkAsync returns before moving it, so each tick just sets the Disabled state again.
        plugin.scheduler().globalTimer(() -> { if (System.nanoTime() >= nextCheck) checkAsync(plugin); }, 20L * 60L);
    }

    public static void checkAsync(DonutScoreboard plugin) {
        if (!plugin.getConfig().getBoolean("update-checker", true)) { state = new State("Disabled", null, null, null); return; }
        if (!CHECKING.compareAndSet(false, true)) return;
        // Clamped to 1–168 hours: 0 becomes 1 and 500 becomes 168. The deadline is set before the
        // request, so a failed check also waits a full interval.
        long hours = Math.max(1L, Math.min(168L, plugin.getConfig().getLong("updates.check-interval-hours", 12L)));
        nextCheck = System.nanoTime() + Duration.ofHours(hours).toNanos();
        String current = plugin.getDescription().getVersion();
        String channel = plugin.getConfig().getString("updates.channel", "release");
        // Drops everything from "-R" on, turning "1.20.4-R0.1-SNAPSHOT" into "1.20.4".
        String game = Bukkit.getBukkitVersion().replaceFirst("-R.*$", "");
        String platform = plugin.folia() ? "folia" : Bukkit.getName().toLowerCase(Locale.ROOT);
        // Any other server name is matched against the "bukkit" loader.
        if (!Set.of("paper", "purpur", "spigot", "folia").contains(platform)) platform = "bukkit";
        final String loader = platform;
        plugin.scheduler().async(() -> {
            try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build()) {
                HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT)).timeout(Duration.ofSeconds(8)).header("User-Agent", "ExampleAuthor/DonutScoreboard/" + current).GET().build();
                // The body goes through LimitedBody, built with 2 * 1024 * 1024 = 2,097,152.
                HttpResponse<byte[]> response = client.send(request, info -> new LimitedBody(2 * 1024 * 1024));
                if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
                Candidate candidate = select(new String(response.body(), StandardCharsets.UTF_8), channel, game, loader);
                // Only a strictly newer candidate counts as an update; no matching entry gives "No
                // compatible release listed".
                state = candidate != null && isNewer(candidate.version(), current) ? new State("Update available: " + candidate.version(), candidate.version(), candidate.url(), Instant.now())
                        : new State(candidate == null ? "No compatible release listed" : "Up to date", null, null, Instant.now());
            } catch (InterruptedException exception) { Thread.currentThread().interrupt(); state = new State("Check cancelled", null, null, Instant.now()); }
            catch (Exception exception) { state = new State("Check unavailable: " + exception.getMessage(), state.version(), state.url(), Instant.now()); }
            finally { plugin.getLogger().info(state.message().startsWith("Update available") ? state.message() + " (" + state.url() + ")" : state.message()); CHECKING.set(false); }
        });
    }

    /**
     * A null game or loader skips that filter. Entries with missing or mistyped fields, or
     * unparsable version numbers, are skipped, but input that is not a JSON array throws out of
     * select.
     */
    static Candidate select(String json, String channel, String game, String loader) {
        JsonArray entries = JsonParser.parseString(json).getAsJsonArray(); Candidate best = null;
        for (JsonElement entry : entries) {
            try {
                JsonObject object = entry.getAsJsonObject(); String type = object.get("version_type").getAsString();
                if (!allowed(channel, type) || (game != null && !contains(object, "game_versions", game))
                        || (loader != null && !contains(object, "loaders", loader))) continue;
                // Skip entries whose version number does not parse
                String number = object.get("version_number").getAsString(); ReleaseVersion.parse(number);
                String id = object.has("id") ? object.get("id").getAsString() : "";
                // Only an alphanumeric id is put into a per-version page; otherwise the general
                // versions page is used.
                String url = id.matches("[A-Za-z0-9]+") ? "https://modrinth.com/plugin/donutscoreboard/version/" + id : "https://modrinth.com/plugin/donutscoreboard/versions";
                // Ties keep the entry seen first.
                if (best == null || isNewer(number, best.version())) best = new Candidate(number, url);
            } catch (RuntimeException ignored) { }
        }
        return best;
    }
    /**
     * A missing or non-array key counts as no match; a non-string element throws, which makes
     * select skip the entry.
     */
    private static boolean contains(JsonObject object, String key, String value) {
        if (!object.has(key) || !object.get(key).isJsonArray()) return false;
        for (JsonElement element : object.getAsJsonArray(key)) if (value.equals(element.getAsString())) return true;
        return false;
    }
    /**
     * Channel "beta" accepts release and beta, "alpha" also accepts alpha, and any other value is
     * release-only; channel "beta" with type "alpha" is false.
     */
    private static boolean allowed(String channel, String type) {
        return type.equals("release") || (channel.equals("beta") && type.equals("beta")) || (channel.equals("alpha") && Set.of("beta", "alpha").contains(type));
    }
    /**
     * Release entries only, with no game or loader filter; any failure yields null.
     */
    static String latestRelease(String json) { try { Candidate selected = select(json, "release", null, null); return selected == null ? null : selected.version(); } catch (RuntimeException exception) { return null; } }
    /**
     * If either version fails to parse the result is false, so a running version that does not
     * parse never shows an update.
     */
    static boolean isNewer(String candidate, String current) {
        try { return ReleaseVersion.parse(candidate).compareTo(ReleaseVersion.parse(current)) > 0; }
        catch (IllegalArgumentException exception) { return false; }
    }
    /**
     * version and url are null unless a newer version is known; checkedAt stays null until a check
     * finishes, and status omits the time then.
     */
    public record State(String message, String version, String url, Instant checkedAt) { }
    record Candidate(String version, String url) { }
}

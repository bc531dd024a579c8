/*
 * Checks the update check made at start-up, using a release listing served from a JSON file, and
 * reads the outcome from the Update line of /dsb status. release builds one listing entry; update
 * serves the listing only while the server starts. A newer release for the same game version and
 * loader is offered, while other games, loaders and betas are ignored. The config switch gives
 * "Disabled", and malformed JSON is reported with its parser error.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.ReleaseListing;

/** The check the plug-in starts with, against the release listing's stand-in; the host server is Paper 1.21.8. */
class UpdateTest extends ServerTest {
    /**
     * The id is "v" plus the version without dots, so "2.1" gives "v21".
     */
    static String release(String version, String type, String game, String loader) {
        return "{\"id\": \"v" + version.replace(".", "") + "\", \"version_number\": \"" + version + "\", \"version_type\": \"" + type
                + "\", \"game_versions\": [\"" + game + "\"], \"loaders\": [\"" + loader + "\"]}";
    }

    /** Starts with that listing served and that config, and returns the Update line of /dsb status without its time. */
    String update(String listing, String yaml) throws Exception {
        Path file = root.resolve("releases.json");
        Files.writeString(file, listing);
        // The listing is closed as soon as start returns, so the check must finish during
        // start-up.
        try (ReleaseListing served = ReleaseListing.serve(file)) { start(yaml); }
        String line = run("/dsb status").lines().filter(l -> l.contains("Update: ")).findFirst().orElseThrow();
        console.close();
        // Drops a trailing parenthesised token with no spaces, which is the time the doc comment
        // mentions.
        return line.replaceFirst(" \\(\\S+\\)$", "");
    }

    @Test void aNewerReleaseForThisGameAndLoaderIsOffered() throws Exception {
        assertEquals("[console] Update: Update available: 2.2", update("[" + release("2.1", "release", "1.21.8", "paper") + ", " + release("2.2", "release", "1.21.8", "paper") + "]", ""));
    }

    @Test void upToDateWhenNewerOnesAreForAnotherGameOrLoaderOrABeta() throws Exception {
        // 2.5 targets another game version, 2.6 another loader and 2.7 is a beta, so none of them
        // counts as newer than 2.1.
        assertEquals("[console] Update: Up to date", update("[" + release("2.1", "release", "1.21.8", "paper") + ", " + release("2.5", "release", "1.20.4", "paper")
                + ", " + release("2.6", "release", "1.21.8", "fabric") + ", " + release("2.7", "beta", "1.21.8", "paper") + "]", ""));
    }

    @Test void disabledOrABrokenListing() throws Exception {
        String newer = "[" + release("2.2", "release", "1.21.8", "paper") + "]";
        // Even with 2.2 listed, the switch reports Disabled.
        assertEquals("[console] Update: Disabled", update(newer, "update-checker: false"));
        // "[{" is truncated JSON, and the status line shows the parser exception class and
        // message.
        assertEquals("[console] Update: Check unavailable: java.io.EOFException: End of input at line 1 column 3 path $[0].", update("[{", ""));
    }
}

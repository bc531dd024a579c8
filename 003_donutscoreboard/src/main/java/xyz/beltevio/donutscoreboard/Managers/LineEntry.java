/*
 * Represents one scoreboard line as text plus an optional shadow setting and converts it to and
 * from the YAML shapes a line may take. parseList reads a mixed list of plain strings and maps.
 * serializeList writes plain strings for lines without a shadow and maps for the others, so a line
 * without a shadow keeps the short form on a round trip.
 */
package xyz.beltevio.donutscoreboard.Managers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class LineEntry {

    public static class ShadowConfig {
        public final boolean enabled;

        public ShadowConfig(boolean enabled) {
            this.enabled = enabled;
        }

        public Map<String, Object> serialize() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("enabled", enabled);
            return map;
        }

        /**
         * A null section gives null, meaning no shadow setting, while a missing "enabled" key
         * gives a disabled shadow.
         */
        public static ShadowConfig fromSection(ConfigurationSection sec) {
            if (sec == null) return null;
            return new ShadowConfig(sec.getBoolean("enabled", false));
        }
    }

    public final String text;
    public final ShadowConfig shadow;

    public LineEntry(String text, ShadowConfig shadow) {
        // Null text becomes an empty string, so readers of text never see null.
        this.text = text != null ? text : "";
        this.shadow = shadow;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("text", text);
        if (shadow != null) {
            map.put("shadow", shadow.serialize());
        }
        return map;
    }

    /** Accepts plain strings or maps with a "text" key and an optional "shadow" map or boolean. */
    public static List<LineEntry> parseList(Object raw) {
        List<LineEntry> result = new ArrayList<>();
        if (raw == null) return result;
        // A non-list input gives an empty list. List items that are neither strings nor maps, such
        // as numbers or booleans, are dropped.
        if (!(raw instanceof List)) return result;
        for (Object item : (List<?>) raw) {
            if (item instanceof String) {
                result.add(new LineEntry((String) item, null));
            } else if (item instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) item;
                // A missing "text" key gives an empty line, and non-string text is converted with
                // toString; for example, 42 becomes "42".
                String text = map.get("text") != null ? map.get("text").toString() : "";
                ShadowConfig shadow = null;
                Object shadowRaw = map.get("shadow");
                if (shadowRaw instanceof Map) {
                    Map<?, ?> sMap = (Map<?, ?>) shadowRaw;
                    // An "enabled" value that is not a Boolean, such as the string "true", counts
                    // as false. The shorthand "shadow: true" is handled in the next branch.
                    boolean enabled = sMap.get("enabled") instanceof Boolean ? (boolean) sMap.get("enabled") : false;
                    shadow = new ShadowConfig(enabled);
                } else if (shadowRaw instanceof Boolean) {
                    shadow = new ShadowConfig((boolean) shadowRaw);
                }
                result.add(new LineEntry(text, shadow));
            }
        }
        return result;
    }

    public static List<Object> serializeList(List<LineEntry> entries) {
        List<Object> result = new ArrayList<>();
        for (LineEntry e : entries) {
            // A shadow given in the boolean shorthand is written back as a map with an "enabled"
            // key.
            if (e.shadow == null) {
                result.add(e.text);
            } else {
                result.add(e.serialize());
            }
        }
        return result;
    }

    /**
     * Keeps only the text, so the shadow settings are lost in the result.
     */
    public static List<String> extractText(List<LineEntry> entries) {
        List<String> result = new ArrayList<>();
        for (LineEntry e : entries) {
            result.add(e.text);
        }
        return result;
    }

    public static List<LineEntry> fromStrings(List<String> strings) {
        List<LineEntry> result = new ArrayList<>();
        // A null list gives an empty result. Null strings inside the list become empty-text lines
        // through the constructor.
        if (strings == null) return result;
        for (String s : strings) {
            result.add(new LineEntry(s, null));
        }
        return result;
    }
}

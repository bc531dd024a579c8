package xyz.beltevio.donutscoreboard.Utils;

import com.beltevio.donutscoreboard.libs.kyori.adventure.text.Component;
import com.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.regex.Pattern;

public final class ColorUtil {

    /**
     * Matches opening or closing tags whose name starts with a letter, underscore or '#' and has
     * no whitespace, so "<red>" and "</bold>" match but "a < b" and "<3" do not.
     */
    private static final Pattern MINIMESSAGE_TAG_PATTERN =
            Pattern.compile("</?[a-zA-Z_#][^<>\\s]*(:[^<>]*)?>");

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    /**
     * Hex colors are written in the §x§r§r§g§g§b§b form.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER =
            LegacyComponentSerializer.builder()
                    .hexColors()
                    .useUnusualXRepeatedCharacterHexFormat()
                    .build();

    private ColorUtil() {
    }

    /**
     * @param value The string to test; may be {@code null}.
     * @return {@code true} if {@code value} contains a MiniMessage-shaped tag.
     */
    public static boolean containsMiniMessage(String value) {
        if (value == null) return false;
        return MINIMESSAGE_TAG_PATTERN.matcher(value).find();
    }

    /**
     * @param value The string to render; may be {@code null}. Plain text passes
     *              through unchanged, as does input that fails to parse.
     * @return A legacy {@code §}-encoded string.
     */
    public static String resolveMiniMessage(String value) {
        if (value == null || value.isEmpty()) return value;
        // Text without a tag is returned as-is, skipping the parse.
        if (!containsMiniMessage(value)) return value;
        try {
            Component component = MINI_MESSAGE.deserialize(value);
            return LEGACY_SERIALIZER.serialize(component);
        } catch (Exception ignored) {
            return value;
        }
    }
}

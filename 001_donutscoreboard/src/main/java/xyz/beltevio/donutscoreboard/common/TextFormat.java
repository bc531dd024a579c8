package xyz.beltevio.donutscoreboard.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.Component;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.ObjectComponent;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.event.HoverEvent;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.MiniMessage;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.json.JSONOptions;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * MiniMessage text rendered once into component JSON and § text; results are cached per input and
 * server. Holds no Bukkit type, so the proxies use legacy() too.
 */
public final class TextFormat {
    /** json is for the server's component parsers, legacy is § text with §x§r§r§g§g§b§b colours. */
    public record Rendered(String json, String legacy) {}
    private record Key(String text, boolean objects, String fallback, int dataVersion) {}

    private static final int CACHE_LIMIT = 1024;
    /** Access-ordered, so the least recently used entry goes first once the limit is passed. */
    private static final Map<Key, Rendered> CACHE = new LinkedHashMap<>(64, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Rendered> eldest) { return size() > CACHE_LIMIT; }
    };
    private static final Map<Integer, GsonComponentSerializer> JSON = new ConcurrentHashMap<>();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private TextFormat() {}

    /**
     * Without objects (servers before 1.21.9) sprite and head components become objectFallback
     * text in the same style. Legacy text can show no object, so it always gets the fallback.
     */
    public static Rendered render(String text, boolean objects, String objectFallback, int dataVersion) {
        Key key = new Key(text, objects, objectFallback, dataVersion);
        synchronized (CACHE) { Rendered cached = CACHE.get(key); if (cached != null) return cached; }
        Component parsed = MiniMessage.miniMessage().deserialize(text);
        Component flat = prepare(parsed, objectFallback);
        // The JSON options follow the server's data version, e.g. the hover and click event forms.
        GsonComponentSerializer json = JSON.computeIfAbsent(dataVersion, version -> GsonComponentSerializer.builder().options(JSONOptions.byDataVersion().at(version)).build());
        Rendered rendered = new Rendered(json.serialize(objects ? prepare(parsed, null) : flat), LEGACY.serialize(flat));
        synchronized (CACHE) { CACHE.put(key, rendered); }
        return rendered;
    }

    /** For callers without a server (proxies, plain strings): no objects, latest JSON form. */
    public static String legacy(String text) { return render(text, false, "", Integer.MAX_VALUE).legacy(); }
    public static void clearCache() { synchronized (CACHE) { CACHE.clear(); } }
    public static int cacheSize() { synchronized (CACHE) { return CACHE.size(); } }

    /**
     * Walks the tree, hover texts included: item hovers get their SNBT data components converted,
     * and object components become fallback text unless fallback is null.
     */
    private static Component prepare(Component component, String fallback) {
        Component result = fallback != null && component instanceof ObjectComponent ? Component.text(fallback, component.style()).children(component.children()) : component;
        HoverEvent<?> hover = result.hoverEvent();
        if (hover != null && hover.value() instanceof HoverEvent.ShowItem item) result = result.hoverEvent(HoverEvent.showItem(ItemHoverData.prepare(item)));
        else if (hover != null && hover.value() instanceof Component shown) result = result.hoverEvent(HoverEvent.showText(prepare(shown, fallback)));
        return result.children(result.children().stream().map(child -> prepare(child, fallback)).toList());
    }
}

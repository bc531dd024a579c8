package xyz.beltevio.donutscoreboard.common;

import java.util.ArrayList;
import java.util.List;

/** The startup lines the server and proxy entry points print; no platform class is used. */
public final class Banner {
    public record Info(String name, String version, String authors, String platform, String renderer, String jar, String config, String hooks, String website) {}
    private Banner() {}

    public static List<String> render(Info info) {
        List<String> lines = new ArrayList<>();
        lines.add("§b" + info.name() + " §7v" + info.version() + (blank(info.authors()) ? "" : " §8by §f" + info.authors()));
        // Empty or null fields (website may be null) get no line.
        row(lines, "Platform", info.platform()); row(lines, "Renderer", info.renderer()); row(lines, "Jar", info.jar());
        row(lines, "Config", info.config()); row(lines, "Hooks", info.hooks()); row(lines, "Website", info.website());
        return lines;
    }
    /** Removes § colour codes, hex colours (§x§r§r§g§g§b§b) included. */
    public static String strip(String text) { return text.replaceAll("(?i)§[0-9a-fk-orx]", ""); }
    private static void row(List<String> lines, String label, String value) { if (!blank(value)) lines.add("§8» §7" + label + ": §f" + value); }
    private static boolean blank(String value) { return value == null || value.isBlank(); }
}

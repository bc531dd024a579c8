/*
 * Reads the plugin's YAML configuration into an immutable Snapshot and checks values along the
 * way, throwing IllegalArgumentException on the first bad one, so a call to load either returns a
 * complete Snapshot or throws. load is the entry point. It hands the scoreboards to readBoards,
 * which builds each Board through board and each Line list through lines. Small helpers build the
 * Feedback groups, the command alias and the toggle arguments. Lists are copied and maps are
 * wrapped as unmodifiable. Tick intervals of -1 on boards and lines mean no override.
 */
package xyz.beltevio.donutscoreboard.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import xyz.beltevio.donutscoreboard.common.Conditions;

public final class Settings {
    /**
     * Values ending in Ticks are server ticks, 20 per second, while keyallDurationSeconds is in
     * seconds. The world lists are kept both as raw lists and compiled into worldRules.
     */
    public record Snapshot(boolean enabled,long updateTicks,long joinDelayTicks,long keyallDurationSeconds,
                           List<String> disabledWorlds,List<String> autoDisableWorlds,List<Board> boards,
                           Map<String,String> placeholders,boolean toggleCommandEnabled,String toggleCommand,
                           String togglePermission,boolean defaultOn,String argEnable,String argDisable,
                           Feedback enableFeedback,Feedback disableFeedback,boolean adaptiveRefresh,
                           long adaptiveMinimumTicks,boolean conflictAutoReapply,
                           Map<String,Long> placeholderIntervals,boolean keyallExecuteEnabled,
                           List<String> keyallCommands,Feedback keyallFeedback,String unresolvedValue,
                           long placeholderCacheTicks,String objectFallback,WorldRules worldRules) {}

    /**
     * Each output (chat, action bar, title, sound) has its own switch, and the three title timings
     * are clamped to zero or more.
     */
    public record Feedback(boolean chat,String chatMessage,boolean actionbar,String actionbarMessage,boolean title,
                           String titleMessage,String subtitleMessage,int fadeIn,int stay,int fadeOut,
                           boolean sound,String soundName) {}

    /**
     * intervalTicks is -1 when the section has no update-interval-ticks, and otherwise is at least
     * 1.
     */
    public record Board(String id,Conditions.Condition condition,String title,List<Line> lines,boolean numbersVisible,
                        long intervalTicks) {}

    /**
     * intervalTicks follows the same rule as Board, where -1 means unset.
     */
    public record Line(String text,Conditions.Condition condition,long intervalTicks) {}

    private Settings() {}

    public static Snapshot load(FileConfiguration c) {
        // Each argument falls back to its default unless it is plain letters, and the two are
        // compared only after that, so setting enable to 'disable' is rejected.
        String enableArg=arg(c.getString("toggle.args.enable","enable"),"enable");
        String disableArg=arg(c.getString("toggle.args.disable","disable"),"disable");
        if(enableArg.equals(disableArg))throw new IllegalArgumentException("Toggle enable and disable arguments must be different");
        String channel=c.getString("updates.channel","release");
        if(!List.of("release","beta","alpha").contains(channel))throw new IllegalArgumentException("updates.channel must be release, beta, or alpha");
        // The interval is converted and range-checked before anything else that depends on it:
        // adaptiveMinimum and the per-placeholder intervals both fall back to it or are bounded by
        // it.
        long interval=secondsToTicks(c.getDouble("update-interval",1.0D));
        long keyallDuration=c.getLong("keyall-duration",3600L);
        if(keyallDuration<=0L)throw new IllegalArgumentException("keyall-duration must be positive");
        List<Board> boards=readBoards(c);
        LinkedHashMap<String,String> placeholders=new LinkedHashMap<>();
        ConfigurationSection placeholderSection=c.getConfigurationSection("placeholders");
        // Values are turned into strings whatever their YAML type, and the LinkedHashMap keeps the
        // key order.
        if(placeholderSection!=null)for(String key:placeholderSection.getKeys(false))placeholders.put(key,String.valueOf(placeholderSection.get(key)));
        AliasValidation.validate(placeholders);
        boolean adaptive=c.getBoolean("adaptive-refresh.enabled",true);
        // Clamped into 1..interval: with interval 20, a configured 5 stays 5, 40 becomes 20 and 0
        // becomes 1.
        long adaptiveMinimum=Math.max(1L,Math.min(c.getLong("adaptive-refresh.minimum-interval-ticks",1L),interval));
        LinkedHashMap<String,Long> intervals=new LinkedHashMap<>();
        ConfigurationSection customIntervals=c.getConfigurationSection("adaptive-refresh.placeholder-intervals");
        if(customIntervals!=null)for(String key:customIntervals.getKeys(false)){
            // Keys are lower-cased and wrapped in percent signs, so 'Player_Ping' and
            // '%player_ping%' both become '%player_ping%'. When two keys collide, the later one
            // overwrites the earlier.
            String canonical=key.toLowerCase(Locale.ROOT);
            if(!canonical.startsWith("%"))canonical="%"+canonical;
            if(!canonical.endsWith("%"))canonical+="%";
            // A missing or non-numeric value falls back to the global interval, and anything below
            // 1 becomes 1.
            intervals.put(canonical,Math.max(1L,customIntervals.getLong(key,interval)));
        }
        // join-delay is clamped to zero or more and the placeholder cache to at least one tick.
        // The two world lists are read a second time to compile WorldRules.
        return new Snapshot(c.getBoolean("enabled",true),interval,Math.max(0L,c.getLong("join-delay",2L)),
                keyallDuration,List.copyOf(c.getStringList("disabled-worlds")),
                List.copyOf(c.getStringList("auto-disable-worlds")),boards,Collections.unmodifiableMap(placeholders),
                c.getBoolean("toggle.command-enabled",false),alias(c.getString("toggle.command","sb")),
                c.getString("toggle.permission","donutscoreboard.toggle"),c.getBoolean("toggle.default-on",true),
                enableArg,disableArg,feedback(c,"toggle.enable",true),feedback(c,"toggle.disable",false),adaptive,
                adaptiveMinimum,c.getBoolean("adaptive-refresh.scoreboard-conflict-auto-reapply",false),
                Collections.unmodifiableMap(intervals),c.getBoolean("keyall-execute.enabled",false),
                List.copyOf(c.getStringList("keyall-execute.commands")),feedback(c,"keyall-execute.notify",false),
                c.getString("placeholder-settings.unresolved-value","0"),
                Math.max(1L,c.getLong("placeholder-settings.cache-interval-ticks",20L)),
                c.getString("rendering.unsupported-object-fallback","◆"),WorldRules.compile(c.getStringList("disabled-worlds"),c.getStringList("auto-disable-worlds")));
    }

    private static List<Board> readBoards(FileConfiguration config) {
        ConfigurationSection boards=config.getConfigurationSection("scoreboards");
        ArrayList<Board> result=new ArrayList<>();
        if(boards!=null)for(String id:boards.getKeys(false)){
            // Ids may contain only letters, digits, underscores and hyphens. A key whose value is
            // not a section is also rejected.
            if(!id.matches("[A-Za-z0-9_-]+"))throw new IllegalArgumentException("Invalid scoreboard id: "+id);
            ConfigurationSection section=boards.getConfigurationSection(id);
            if(section==null)throw new IllegalArgumentException("Scoreboard '"+id+"' must be a section");
            result.add(board(id,section));
        }
        ConfigurationSection legacy;
        // The single 'scoreboard' section is read only when 'scoreboards' produced no board, and
        // it gets the id 'default'.
        if(result.isEmpty()&&(legacy=config.getConfigurationSection("scoreboard"))!=null)result.add(board("default",legacy));
        if(result.isEmpty())throw new IllegalArgumentException("At least one scoreboard is required under scoreboards");
        return List.copyOf(result);
    }

    private static Board board(String id,ConfigurationSection section) {
        Conditions.Condition condition=Conditions.parse(section.getString("condition",""));
        String title=section.getString("title","DonutScoreboard");
        boolean numbers=section.getBoolean("numbers-visible",false);
        // -1 marks that the board has no interval of its own; an explicit value below 1 is raised
        // to 1.
        long interval=section.contains("update-interval-ticks")?Math.max(1L,section.getLong("update-interval-ticks")):-1L;
        List<Line> lines=lines(section.get("lines"),section.getConfigurationSection("conditions"));
        // The limit is checked after all lines are parsed, so one oversized board makes the whole
        // load fail.
        if(lines.size()>15)throw new IllegalArgumentException("Scoreboard '"+id+"' has more than 15 lines");
        return new Board(id,condition,title,lines,numbers,interval);
    }

    private static List<Line> lines(Object raw,ConfigurationSection legacyConditions) {
        ArrayList<Line> result=new ArrayList<>();
        // Missing lines give an empty board, but a scalar or a section in place of a list is an
        // error.
        if(raw==null)return List.of();
        if(!(raw instanceof List<?> list))throw new IllegalArgumentException("Scoreboard lines must be a YAML list");
        for(int index=0;index<list.size();index++){
            Object entry=list.get(index);
            String text="";
            String condition="";
            long interval=-1L;
            // A map entry supplies text, condition and its own interval, and a non-numeric
            // interval leaves -1. Any other non-null entry becomes the text, and a null entry
            // becomes an empty line.
            if(entry instanceof Map<?,?> map){
                text=map.get("text")==null?"":String.valueOf(map.get("text"));
                condition=map.get("condition")==null?"":String.valueOf(map.get("condition"));
                Object updateInterval=map.get("update-interval-ticks");
                if(updateInterval instanceof Number number)interval=Math.max(1L,number.longValue());
            }else if(entry!=null)text=String.valueOf(entry);
            // The 'conditions' section is keyed by zero-based position, so key '0' applies to the
            // first line. It is used only when the entry gave no condition of its own.
            if(legacyConditions!=null&&condition.isEmpty())condition=legacyConditions.getString(String.valueOf(index),"");
            result.add(new Line(text,Conditions.parse(condition),interval));
        }
        return List.copyOf(result);
    }

    private static Feedback feedback(FileConfiguration config,String path,boolean defaultChat) {
        // Only chat-enabled has a default chosen by the caller: true for toggle.enable and false
        // for the disable and keyall-execute groups.
        return new Feedback(config.getBoolean(path+".chat-enabled",defaultChat),
                config.getString(path+".chat-message",""),config.getBoolean(path+".actionbar-enabled",false),
                config.getString(path+".actionbar-message",""),config.getBoolean(path+".title-enabled",false),
                config.getString(path+".title-message",""),config.getString(path+".subtitle-message",""),
                Math.max(0,config.getInt(path+".title-fade-in",10)),Math.max(0,config.getInt(path+".title-stay",40)),
                Math.max(0,config.getInt(path+".title-fade-out",10)),config.getBoolean(path+".sound-enabled",false),
                config.getString(path+".sound","ENTITY_EXPERIENCE_ORB_PICKUP"));
    }

    private static long secondsToTicks(double seconds) {
        // NaN and infinities fail the isFinite check. At 20 ticks per second, 1.0 gives 20 ticks
        // and 0.05 gives 1.
        if(!Double.isFinite(seconds)||seconds<0.05D||seconds>60.0D)throw new IllegalArgumentException("update-interval must be 0.05-60 seconds");
        return Math.max(1L,Math.round(seconds*20.0D));
    }

    private static String alias(String raw) {
        // A null value gives 'sb', and anything else is trimmed and lower-cased, so ' SB ' becomes
        // 'sb'. The three listed names are refused.
        String value=raw==null?"sb":raw.trim().toLowerCase(Locale.ROOT);
        if(!value.matches("[a-z0-9_-]{1,32}")||List.of("dsb","donutscoreboard","dscoreboard").contains(value))throw new IllegalArgumentException("toggle.command must be a valid, non-admin command name");
        return value;
    }

    private static String arg(String raw,String fallback) {
        // Unlike alias, a bad value does not fail here: 'On' becomes 'on', while 'on1' returns the
        // fallback.
        String value=raw==null?"":raw.trim().toLowerCase(Locale.ROOT);
        return value.matches("[a-z]+")?value:fallback;
    }
}

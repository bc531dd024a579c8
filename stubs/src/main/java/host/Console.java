// The host console (stands in for the server's console): loads a plug-in on the in-memory server and drives it line by line, from standard input or, in tests, in process.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console implements AutoCloseable {
    private static final long TICK_MILLIS = 50, GRACE_MILLIS = 30, QUIET_MILLIS = 10, SETTLE_CAP_MILLIS = 5000;
    private static final Pattern AS_PLAYER = Pattern.compile("(\\S+): /(.*)"), ON_PROXY = Pattern.compile("proxy (\\S+): /(.*)"), TAB = Pattern.compile("tab (?:(\\S+): )?/(.*)");
    private static final String LINES = "join <player> [world] | quit <player> | world <player> <world> | respawn <player> | op <player> | perm <player> <node> [true|false]"
            + " | <player>: /<command> | /<command> | proxy <player>: /<command> | tab <player>: /<command> | tick [n] | board <player> | papi <player> <text> | money <player> <amount> | group <player> <name>"
            + " | set <player> <ping|health|food|level|playtime|kills|deaths> <number> | stop";

    private final HostServer server;
    private final StringBuilder output = new StringBuilder();
    private final boolean echo;
    private HostProxy proxy;
    private boolean stopped;

    /** Data under root/plugins/&lt;name&gt;; echo prints each line as it comes (the command-line console). */
    public Console(Path root, boolean echo) {
        ReleaseListing.pointHere(null);
        this.echo = echo;
        this.server = new HostServer(root.resolve("plugins"), this::emit);
        try {
            server.plugins().enablePlugin(server.plugins().load(new PluginDescriptionFile("PlaceholderAPI", "2.11.6", Papi.PlaceholderAPIPlugin.class.getName()), null, Console.class.getClassLoader()));
            server.plugins().enablePlugin(server.plugins().load(new PluginDescriptionFile("Vault", "1.7.3", Vault.VaultPlugin.class.getName()), null, Console.class.getClassLoader()));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** For tests: the plug-in whose plugin.yml is on the class path, enabled with its data in root/plugins/&lt;name&gt;. */
    public static Console fromClasspath(Path root) throws Exception { return fromClasspath(root, null); }
    /** The same with proxy "bungee" or "velocity" (or null): the plug-in of the class path's bungee.yml or velocity-plugin.json on that proxy, its data in root/proxy/plugins. */
    public static Console fromClasspath(Path root, String proxy) throws Exception {
        Console console = new Console(root, false);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Console.class.getClassLoader();
        console.start(console.server.plugins().loadFromClasspath(loader));
        if (proxy != null) console.proxy(proxy, root).loadFromClasspath(loader);
        return console;
    }
    private HostProxy proxy(String kind, Path root) { return proxy = HostProxy.create(kind, server, root.resolve("proxy")); }

    public HostServer server() { return server; }
    /** The proxy players join through, or null. */
    public HostProxy proxy() { return proxy; }
    /** Keep § colour codes in what is printed (stripped by default). */
    public void colors(boolean keep) { server.colors(keep); }

    /** Runs one console line and returns what it printed (lines joined by \n). */
    public String run(String line) { output(); execute(line); return output(); }
    /** What was printed since the last run/output call, e.g. the start-up log. */
    public String output() {
        synchronized (output) { String text = output.toString().stripTrailing(); output.setLength(0); return text; }
    }
    @Override public void close() { stop(); }

    private void emit(String line) {
        synchronized (output) { output.append(line).append('\n'); }
        if (echo) System.out.println(line);
    }
    private void host(String message) { emit("[host] " + message); }

    /** Enables the plug-in, then lets it settle and ticks until its start-up tasks have run, and what they started in the background. */
    private void start(JavaPlugin plugin) {
        server.plugins().enablePlugin(plugin);
        settle(GRACE_MILLIS);
        for (int i = 0; i < 100 && server.getScheduler().pendingNow(); i++) tick(1);
        settle(GRACE_MILLIS);
    }

    /** Runs one console line (see LINES); the printed output goes to the buffer (and standard output when echoing). */
    public void execute(String raw) {
        String line = raw.replaceAll("[\\r\\n]+$", "").stripLeading();
        if (line.isBlank() || line.startsWith("#")) return;
        if (stopped) { host("the server is stopped"); return; }
        try { dispatch(line); if (proxy != null) proxy.deliver(); }
        catch (IllegalArgumentException ex) { host(ex.getMessage()); }
        catch (RuntimeException ex) { host("error: " + ex); ex.printStackTrace(); }
        settle(GRACE_MILLIS);
    }

    private void dispatch(String line) {
        Matcher m;
        if (line.startsWith("/")) { server.dispatchCommand(server.getConsoleSender(), line.substring(1)); return; }
        if ((m = TAB.matcher(line)).matches()) {
            CommandSender sender = m.group(1) == null ? server.getConsoleSender() : online(m.group(1));
            List<String> completions = server.getCommandMap().tabComplete(sender, m.group(2));
            server.print(m.group(1) == null ? "console" : sender.getName(), "tab: " + (completions == null || completions.isEmpty() ? "(none)" : String.join(", ", completions)));
            return;
        }
        if ((m = ON_PROXY.matcher(line)).matches()) {
            if (proxy == null) throw new IllegalArgumentException("no proxy: start with --proxy bungee|velocity");
            proxy.command(online(m.group(1)), m.group(2));
            return;
        }
        if ((m = AS_PLAYER.matcher(line)).matches()) { server.dispatchCommand(online(m.group(1)), m.group(2)); return; }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "stop" -> stop();
            case "tick" -> tick(w.length > 1 ? number(w[1]) : 1);
            case "join" -> {
                need(w, 2, "join <player> [world]");
                if (server.player(w[1]) != null) throw new IllegalArgumentException(w[1] + " is already online");
                String world = w.length > 2 ? w[2] : "world";
                if (proxy != null) proxy.join(w[1], world); else server.join(w[1], world);
            }
            case "quit" -> { need(w, 2, "quit <player>"); if (proxy != null) proxy.quit(online(w[1])); else server.quit(online(w[1])); }
            case "world" -> {
                need(w, 3, "world <player> <world>");
                HostPlayer player = online(w[1]);
                if (player.getWorld().getName().equals(w[2])) throw new IllegalArgumentException(w[1] + " is already in " + w[2]);
                server.changeWorld(player, w[2]);
            }
            case "respawn" -> { need(w, 2, "respawn <player>"); server.respawn(online(w[1])); }
            case "op" -> { need(w, 2, "op <player>"); online(w[1]).setOp(true); }
            case "perm" -> {
                need(w, 3, "perm <player> <node> [true|false]");
                if (w.length > 3 && !Set.of("true", "false").contains(w[3])) throw new IllegalArgumentException("usage: perm <player> <node> [true|false]");
                online(w[1]).setPermission(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
            }
            case "board" -> { need(w, 2, "board <player>"); board(online(w[1])); }
            case "papi" -> {
                need(w, 3, "papi <player> <text>");
                HostPlayer player = online(w[1]);
                server.print(player.getName(), "papi: " + server.placeholders().apply(player, line.split("\\s+", 3)[2]));
            }
            case "money" -> {
                need(w, 3, "money <player> <amount>");
                try { server.vault().setBalance(w[1], Double.parseDouble(w[2])); } catch (NumberFormatException e) { throw new IllegalArgumentException("not an amount: " + w[2]); }
            }
            case "group" -> { need(w, 3, "group <player> <name>"); server.vault().setGroup(w[1], w[2]); }
            case "set" -> { need(w, 4, "set <player> <ping|health|food|level|playtime|kills|deaths> <number>"); online(w[1]).set(w[2], number(w[3])); }
            default -> throw new IllegalArgumentException("unknown line; the lines are: " + LINES);
        }
    }
    private static void need(String[] words, int count, String usage) { if (words.length < count) throw new IllegalArgumentException("usage: " + usage); }
    private static int number(String text) { try { return Integer.parseInt(text); } catch (NumberFormatException e) { throw new IllegalArgumentException("not a number: " + text); } }
    private HostPlayer online(String name) { HostPlayer p = server.player(name); if (p == null) throw new IllegalArgumentException(name + " is not online"); return p; }

    /** The player's sidebar: "sidebar: title", then "| line" top to bottom, "| line | 15" when numbers show. */
    private void board(HostPlayer player) {
        HostScoreboards.Sidebar sidebar = HostScoreboards.sidebar(player.getScoreboard());
        if (sidebar == null) { server.print(player.getName(), "sidebar: (none)"); return; }
        server.print(player.getName(), "sidebar: " + sidebar.title());
        for (int i = 0; i < sidebar.lines().size(); i++)
            server.print(player.getName(), "| " + sidebar.lines().get(i) + (sidebar.numbers().get(i) == null ? "" : " | " + sidebar.numbers().get(i)));
    }

    /** n ticks of 50 ms each, as on a server at 20 TPS; before each, background work settles so output lands in order. */
    public void tick(int n) {
        long start = System.nanoTime();
        for (int i = 1; i <= n; i++) {
            settleUntil(start + i * TICK_MILLIS * 1_000_000L);
            if (proxy != null) proxy.tick();
            server.getScheduler().tick();
        }
    }

    /** Disables the plug-ins (last loaded first), then the proxy's, and waits for their own threads to finish writing. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        server.plugins().disableAll();
        if (proxy != null) proxy.stop();
        settle(GRACE_MILLIS);
        server.getScheduler().shutdown();
    }

    private void settle(long minMillis) { settleUntil(System.nanoTime() + minMillis * 1_000_000L); }
    /**
     * Waits until the time given and until background work is quiet: the async pool idle, no other thread running
     * the plug-ins' code, and nothing scheduled off the main thread for QUIET_MILLIS (at most SETTLE_CAP_MILLIS).
     */
    private void settleUntil(long notBefore) {
        long deadline = System.nanoTime() + SETTLE_CAP_MILLIS * 1_000_000L, quietSince = System.nanoTime(), seen = server.getScheduler().activity();
        while (true) {
            long now = System.nanoTime(), activity = server.getScheduler().activity();
            if (server.getScheduler().asyncBusy() || activity != seen || pluginThreadsBusy()) { seen = activity; quietSince = now; }
            else if (now >= notBefore && now - quietSince >= QUIET_MILLIS * 1_000_000L) return;
            if (now > deadline && now >= notBefore) return;
            try { Thread.sleep(Math.max(1, Math.min(5, (notBefore - now) / 1_000_000L))); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }
    private boolean pluginThreadsBusy() {
        Set<String> packages = server.plugins().packages();
        if (packages.isEmpty()) return false;
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = entry.getKey().getState();
            if (entry.getKey() == Thread.currentThread() || state == Thread.State.WAITING || state == Thread.State.TERMINATED) continue;
            for (StackTraceElement frame : entry.getValue()) for (String p : packages) if (frame.getClassName().startsWith(p)) return true;
        }
        return false;
    }

    /**
     * java -jar stubs-1.0-console.jar &lt;plugin jar&gt; [--proxy bungee|velocity] [--releases &lt;file&gt;] [--colors]: data under run/ (the proxy's
     * under run/proxy), lines from standard input; the release listing's and bStats' host names point at this machine, where
     * --releases serves the file's JSON as the listing.
     */
    public static void main(String[] args) throws Exception {
        Path jar = null, releases = null; String proxy = null; boolean colors = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--colors")) colors = true;
            else if (arg.equals("--proxy") && i + 1 < args.length && proxy == null) proxy = args[++i];
            else if (arg.equals("--releases") && i + 1 < args.length && releases == null) releases = Path.of(args[++i]);
            else if (!arg.startsWith("--") && jar == null) jar = Path.of(arg);
            else { System.err.println("unknown argument: " + arg); System.exit(2); }
        }
        if (jar == null) { System.err.println("usage: java -jar stubs-1.0-console.jar <plugin jar> [--proxy bungee|velocity] [--releases <file>] [--colors]"); System.exit(2); }
        ReleaseListing.pointHere(Path.of("run"));
        if (releases != null) {
            try { ReleaseListing.serve(releases); }
            catch (Exception e) { System.err.println("cannot serve the release listing on 127.0.0.1:443: " + e); System.exit(1); }
        }
        boolean interactive = interactive();
        Console console = new Console(Path.of("run"), true);
        console.colors(colors);
        try { console.start(console.server.plugins().load(jar.toFile())); if (proxy != null) console.proxy(proxy, Path.of("run")).load(jar.toFile()); }
        catch (Exception e) { System.err.println("cannot load " + jar + ": " + e); System.exit(1); }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (!console.stopped) {
            if (interactive) { System.out.print("> "); System.out.flush(); }
            String line = in.readLine();
            if (line == null) break;
            if (!interactive && !line.isBlank()) System.out.println("> " + line);
            console.output();
            console.execute(line);
        }
        console.stop();
        System.exit(0);
    }
    private static boolean interactive() {
        java.io.Console terminal = System.console();
        if (terminal == null) return false;
        try { return (Boolean) java.io.Console.class.getMethod("isTerminal").invoke(terminal); } catch (ReflectiveOperationException e) { return true; }
    }
}

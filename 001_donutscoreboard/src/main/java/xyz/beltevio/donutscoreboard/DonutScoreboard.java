/*
 * Runs a per-player scoreboard plugin. On enable it checks the server version, picks a Folia or
 * Bukkit scheduler, and loads configuration, toggle sets and countdown state off the main thread.
 * It then wires up commands, listeners, placeholder expansions and two repeating timers on the
 * global scheduler. A one-tick timer advances a shared tick counter and queues each player's board
 * refresh on that player's own thread once their nextRefresh target is reached. Visibility
 * preferences live in the hidden and shown sets, which are guarded together with the maintenance
 * flag by the preferences lock and persisted through Storage. Reload, import and reset do their
 * I/O asynchronously and apply the results on the global scheduler, checking stopping at each hop.
 */
package xyz.beltevio.donutscoreboard;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.beltevio.donutscoreboard.command.AdminCommand;
import xyz.beltevio.donutscoreboard.command.ToggleCommand;
import xyz.beltevio.donutscoreboard.common.Animations;
import xyz.beltevio.donutscoreboard.common.ServerVersion;
import xyz.beltevio.donutscoreboard.common.TextFormat;
import xyz.beltevio.donutscoreboard.config.ConfigurationService;
import xyz.beltevio.donutscoreboard.config.ConfigurationService.Loaded;
import xyz.beltevio.donutscoreboard.config.Settings;
import xyz.beltevio.donutscoreboard.countdown.Countdown;
import xyz.beltevio.donutscoreboard.integration.PapiExpansion;
import xyz.beltevio.donutscoreboard.libs.bstats.bukkit.Metrics;
import xyz.beltevio.donutscoreboard.placeholder.PlaceholderCache;
import xyz.beltevio.donutscoreboard.placeholder.Tokens;
import xyz.beltevio.donutscoreboard.proxy.ProxyBridge;
import xyz.beltevio.donutscoreboard.scheduler.BukkitSchedulerAdapter;
import xyz.beltevio.donutscoreboard.scheduler.FoliaSchedulerAdapter;
import xyz.beltevio.donutscoreboard.scheduler.PluginScheduler;
import xyz.beltevio.donutscoreboard.scoreboard.BoardManager;
import xyz.beltevio.donutscoreboard.scoreboard.NativeComponents;
import xyz.beltevio.donutscoreboard.storage.Storage;
import xyz.beltevio.donutscoreboard.update.UpdateChecker;

public final class DonutScoreboard extends JavaPlugin implements Listener {
    // bStats plugin id
    private static final int BSTATS_PLUGIN_ID = 0;
    /**
     * hidden holds players whose board is off; shown records players who explicitly turned it on,
     * so join keeps them visible even when defaultOn is false. setVisible keeps each id in at most
     * one of the two sets.
     */
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet(), shown = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player to the tick number at which their next refresh is due; a missing entry counts
     * as due on the current tick.
     */
    private final Map<UUID,Long> nextRefresh = new ConcurrentHashMap<>();
    /**
     * Incremented once per run of tickBoards, so its value is a count of one-tick timer runs, not
     * server ticks since boot.
     */
    private final AtomicLong tick = new AtomicLong();
    /**
     * Volatile because it is swapped on the global thread but read through settings() from player
     * threads; settings() and animations() are only usable once start has set it.
     */
    private volatile Loaded loaded;
    private ConfigurationService configuration;
    /**
     * stopping makes every pending async completion bail out after disable, ready gates refreshes
     * until start finishes, and maintenance blocks toggles, countdown ticks and the final save
     * during import or reset.
     */
    private volatile boolean stopping, ready, maintenance;
    private final Object preferences = new Object();
    /**
     * Bumped by saveConfig and beginMaintenance; reload captures it first, and a mismatch on
     * completion means the file changed mid-load, so the load is repeated.
     */
    private final AtomicLong configRevision = new AtomicLong();
    /**
     * Players with a refresh task queued or running; tickBoards skips anyone already here so
     * refreshes for one player never overlap.
     */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    private Storage storage; private volatile String configError;
    private PluginScheduler scheduler; private BoardManager boards; private Countdown countdown;
    private ProxyBridge proxy; private boolean papi; private Metrics metrics; private boolean folia;
    private Command toggleCommand; private final List<PapiExpansion> expansions=new ArrayList<>();
    private final PlaceholderCache placeholderCache=new PlaceholderCache();
    private ServerVersion serverVersion; private int dataVersion=Integer.MAX_VALUE;

    @Override public void onEnable(){
        stopping=false;
        dataVersion=Bukkit.getUnsafe().getDataVersion();
        serverVersion=ServerVersion.parse(Bukkit.getBukkitVersion());
        // Returning before the scheduler and storage exist leaves them null, and onDisable checks
        // each for null before use.
        if(!serverVersion.supported()){getLogger().info("DonutScoreboard 2.1 enable failed: Minecraft 1.21.4 or newer is required");Bukkit.getPluginManager().disablePlugin(this);return;}
        // Folia is detected purely by whether its regionized server class is on the classpath.
        try{Class.forName("io.papermc.paper.threadedregions.RegionizedServer");folia=true;}catch(ClassNotFoundException ignored){folia=false;}
        scheduler=folia?new FoliaSchedulerAdapter(this):new BukkitSchedulerAdapter(this);
        storage=new Storage(getDataFolder().toPath());
        configuration=new ConfigurationService(getDataFolder().toPath(),this::getResource);
        // Placeholder executors until the asynchronous startup finishes
        for(String name:List.of("donutscoreboard","sb")){
            PluginCommand cmd=getCommand(name);
            if(cmd!=null)cmd.setExecutor((sender,command,label,args)->{sender.sendMessage(TextFormat.legacy("<yellow>DonutScoreboard is loading."));return true;});
        }
        // Configuration is loaded first because the keyall default duration comes from its
        // settings; any exception in the chain disables the plugin instead of starting
        // half-configured.
        storage.submit(()->{Loaded c=configuration.load();return new Startup(c,storage.loadToggles(),storage.loadShown(),storage.loadKeyall(c.settings().keyallDurationSeconds()));})
               .whenComplete((result,error)->{if(stopping)return;scheduler.global(()->{if(stopping)return;if(error!=null){configError=error.getMessage();getLogger().info("DonutScoreboard 2.1 enable failed: "+configError);getServer().getPluginManager().disablePlugin(this);return;}start(result);});});
    }
    private record Startup(Loaded config,Set<UUID> hidden,Set<UUID> shown,long remaining){}

    /**
     * Runs on the global scheduler with the async results; loaded must be set first because
     * registerToggleCommand and join both read settings().
     */
    private void start(Startup data){
        loaded=data.config();
        hidden.addAll(data.hidden());
        shown.addAll(data.shown());
        boards=new BoardManager(this);countdown=new Countdown(this,data.remaining());proxy=new ProxyBridge(this);
        // Toggles arriving from the proxy call setVisible with propagate false, so the received
        // state is not sent back out.
        proxy.onToggle((id,visible)->{Player player=Bukkit.getPlayer(id);if(player!=null)scheduler.player(player,()->setVisible(player,visible,false));});
        papi=Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        // The same expansion type is registered under both identifiers, and each instance is kept
        // so onDisable can unregister it.
        if(papi) for(String identifier:List.of("donutscoreboard","dountscoreboard")){PapiExpansion expansion=new PapiExpansion(this,identifier);expansion.register();expansions.add(expansion);}
        PluginCommand root=getCommand("donutscoreboard");AdminCommand admin=new AdminCommand(this);if(root!=null){root.setExecutor(admin);root.setTabCompleter(admin);}
        PluginCommand toggle=getCommand("sb");if(toggle!=null){toggle.setExecutor((sender,command,label,args)->ToggleCommand.handle(this,sender,args));toggle.setTabCompleter((sender,command,alias,args)->toggleSuggestions(args));}
        // ready is set before the timers start; the board timer runs every tick, and the countdown
        // timer runs every 20 ticks but skips its tick while maintenance is on.
        registerToggleCommand();Bukkit.getPluginManager().registerEvents(this,this);metrics=new Metrics(this,BSTATS_PLUGIN_ID);ready=true;scheduler.globalTimer(this::tickBoards,1L);scheduler.globalTimer(()->{if(!maintenance)countdown.tick();},20L);
        // Players already online when loading finishes get the same handling as a fresh join.
        for(Player player:Bukkit.getOnlinePlayers())scheduler.player(player,()->join(player));
        getLogger().info("DonutScoreboard 2.1 enabled");UpdateChecker.start(this);
    }

    /**
     * Example: args ["e"] with argEnable "enable" and argDisable "disable" gives ["enable"]. Only
     * the typed prefix is lowercased, so mixed-case configured values can only match lowercase
     * input.
     */
    private List<String> toggleSuggestions(String[] args){if(args.length!=1||!settings().toggleCommandEnabled())return List.of();String prefix=args[0].toLowerCase(Locale.ROOT);return java.util.stream.Stream.of(settings().argEnable(),settings().argDisable()).filter(value->value.startsWith(prefix)).toList();}

    @Override public void onDisable(){
        stopping=true;ready=false;getLogger().info("DonutScoreboard 2.1 disabled");
        if(scheduler!=null)scheduler.cancel();if(boards!=null)boards.shutdown();HandlerList.unregisterAll((org.bukkit.plugin.Plugin)this);
        if(proxy!=null)proxy.close();if(papi)expansions.forEach(PlaceholderExpansion::unregister);expansions.clear();unregisterToggleCommand();
        // State is saved only when a configuration was loaded and no import or reset is underway,
        // so in-memory sets are not written over data being replaced.
        if(storage!=null&&loaded!=null&&!maintenance){storage.saveToggles(hidden);storage.saveShown(shown);if(countdown!=null)storage.saveKeyall(countdown.remaining());}if(storage!=null)storage.close();if(metrics!=null)metrics.shutdown();
        hidden.clear();shown.clear();nextRefresh.clear();inFlight.clear();SOUND_CACHE.clear();placeholderCache.clear();TextFormat.clearCache();
    }

    /**
     * Example with interval 20: at tick 100 a player with no entry is due, gets target 120 and a
     * queued refresh. After the refresh runs, computeIfPresent resets the target to the tick at
     * completion plus the interval, and does not re-create the entry if onQuit removed it. The
     * finally block clears inFlight even if the refresh throws.
     */
    private void tickBoards(){long current=tick.incrementAndGet();for(Player player:Bukkit.getOnlinePlayers()){UUID id=player.getUniqueId();long next=nextRefresh.getOrDefault(id,current);if(current<next||!inFlight.add(id))continue;nextRefresh.put(id,current+boards.interval(id));scheduler.player(player,()->{try{if(ready)boards.refresh(player);nextRefresh.computeIfPresent(id,(ignored,tickTarget)->tick.get()+boards.interval(id));}finally{inFlight.remove(id);}});}}

    /**
     * When boards default to off, a player who never explicitly enabled theirs is marked hidden;
     * the first refresh is delayed by joinDelayTicks.
     */
    private void join(Player player){UUID id=player.getUniqueId();if(!settings().defaultOn()&&!shown.contains(id))hidden.add(id);nextRefresh.put(id,tick.get()+settings().joinDelayTicks());proxy.query(player);}
    @EventHandler public void onJoin(PlayerJoinEvent event){join(event.getPlayer());}
    /**
     * Clears per-player runtime state only; hidden and shown are kept so the preference survives
     * rejoining.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event){UUID id=event.getPlayer().getUniqueId();boards.forget(id);inFlight.remove(id);nextRefresh.remove(id);placeholderCache.forget(id);}
    /**
     * A world change makes the board due on the current tick, while a respawn waits out the join
     * delay.
     */
    @EventHandler public void onWorld(PlayerChangedWorldEvent event){nextRefresh.put(event.getPlayer().getUniqueId(),tick.get());}
    @EventHandler public void onRespawn(PlayerRespawnEvent event){nextRefresh.put(event.getPlayer().getUniqueId(),tick.get()+settings().joinDelayTicks());}

    /**
     * The set changes and both saves happen under the lock, so a concurrent beginMaintenance
     * cannot slip in between them; toggles during maintenance are silently dropped. The refresh
     * and proxy notification run outside the lock.
     */
    public void setVisible(Player player,boolean visible,boolean propagate){UUID id=player.getUniqueId();synchronized(preferences){if(maintenance)return;if(visible){hidden.remove(id);shown.add(id);}else{hidden.add(id);shown.remove(id);}storage.saveToggles(hidden);storage.saveShown(shown);}boards.refresh(player);if(propagate)proxy.state(player,visible);}
    public boolean isHidden(UUID id){return hidden.contains(id);}
    public Tokens tokens(Player player){return new Tokens(this,player,settings());}
    public Settings.Snapshot settings(){return loaded.settings();}
    public Animations animations(){return loaded.animations();}
    public Storage storage(){return storage;}
    public PluginScheduler scheduler(){return scheduler;}
    public BoardManager boards(){return boards;}
    public Countdown countdown(){return countdown;}
    public ProxyBridge proxy(){return proxy;}
    public boolean papi(){return papi;}
    public boolean folia(){return folia;}
    public long tick(){return tick.get();}
    /**
     * Before the first load completes this returns an empty configuration rather than the file on
     * disk.
     */
    public FileConfiguration getConfig(){return loaded==null?new YamlConfiguration():loaded.yaml();}
    /**
     * The revision bump makes any reload already in flight start over, so it picks up this write
     * instead of the older file contents.
     */
    public void saveConfig(){configRevision.incrementAndGet();storage.writeLater("config.yml",getConfig().saveToString());}
    public void reload(){reload(error->{});}

    /**
     * The callback receives null on success or the error message on failure; on failure the
     * previous configuration stays active.
     */
    public void reload(Consumer<String> callback){
        long revision=configRevision.get();
        storage.submit(configuration::load).whenComplete((loadedConfig,error)->{if(stopping)return;scheduler.global(()->{
            if(stopping)return;
            if(revision!=configRevision.get()){reload(callback);return;}
            // The toggle command is unregistered before loaded changes because its name comes from
            // the old settings, and it is re-registered from the new ones. Every online player is
            // then made due immediately.
            if(error!=null){configError=error.getMessage();}else{unregisterToggleCommand();loaded=loadedConfig;placeholderCache.clear();TextFormat.clearCache();configError=null;countdown.reloadDuration();registerToggleCommand();for(Player player:Bukkit.getOnlinePlayers())nextRefresh.put(player.getUniqueId(),tick.get());}
            callback.accept(configError);
        });});
    }

    /**
     * Import replaces configuration, both toggle sets and the countdown together. maintenance is
     * cleared on the global thread whether or not the import failed.
     */
    public void importData(String name,Consumer<String> callback){
        if(!beginMaintenance()){callback.accept("Another configuration operation is running");return;}
        storage.submit(()->{storage.importZip(name);Loaded next=configuration.load();return new Startup(next,storage.loadToggles(),storage.loadShown(),storage.loadKeyall(next.settings().keyallDurationSeconds()));})
               .whenComplete((data,error)->{if(stopping)return;scheduler.global(()->{if(stopping)return;if(error!=null){configError=error.getMessage();}else{unregisterToggleCommand();loaded=data.config();placeholderCache.clear();TextFormat.clearCache();hidden.clear();hidden.addAll(data.hidden());shown.clear();shown.addAll(data.shown());countdown.reloadDuration();countdown.setRemaining(data.remaining());configError=null;registerToggleCommand();for(Player player:Bukkit.getOnlinePlayers())nextRefresh.put(player.getUniqueId(),tick.get());}maintenance=false;callback.accept(configError);});});
    }

    public boolean busy(){return maintenance;}
    /**
     * Taking the preferences lock orders this against setVisible, and bumping the revision forces
     * any running reload to repeat after the files change.
     */
    private boolean beginMaintenance(){synchronized(preferences){if(maintenance)return false;maintenance=true;configRevision.incrementAndGet();return true;}}

    public void resetConfig(Consumer<String> callback){
        if(!beginMaintenance()){callback.accept("Another configuration operation is running");return;}
        // On success maintenance is cleared only inside the reload callback, so toggles stay
        // blocked until the reset file has been loaded.
        storage.submit(()->{configuration.reset("config.yml");return null;}).whenComplete((__,error)->{if(stopping)return;if(error==null)reload(result->{maintenance=false;callback.accept(result);});else scheduler.global(()->{maintenance=false;callback.accept(error.getMessage());});});
    }

    public String configError(){return configError;}
    /**
     * Falls back to "2.1" when the key is absent, including before any configuration is loaded.
     */
    public String configVersion(){return getConfig().getString("config-version","2.1");}
    public PlaceholderCache placeholderCache(){return placeholderCache;}

    public TextFormat.Rendered render(String text){return TextFormat.render(text,serverVersion.objects(),settings().objectFallback(),dataVersion);}
    public boolean experimentalServer(){return serverVersion.experimental();}
    /**
     * The work runs on the player's scheduler for players and the global one otherwise; if native
     * component delivery returns false, the legacy string is sent instead.
     */
    public void message(CommandSender sender,String text){Runnable task=()->{TextFormat.Rendered rendered=render(text);if(!NativeComponents.message(sender,rendered))sender.sendMessage(rendered.legacy());};if(sender instanceof Player player)scheduler.player(player,task);else scheduler.global(task);}
    /**
     * Chat, action bar, title and sound are each checked on their own flags, and empty chat or
     * action bar messages are skipped. Titles fall back to sendTitle with legacy text, and sounds
     * play at volume and pitch 1 at the player's location.
     */
    public void feedback(Player player,Settings.Feedback feedback){if(feedback.chat()&&!feedback.chatMessage().isEmpty()){TextFormat.Rendered rendered=render(feedback.chatMessage());if(!NativeComponents.message(player,rendered))player.sendMessage(rendered.legacy());}if(feedback.actionbar()&&!feedback.actionbarMessage().isEmpty()){TextFormat.Rendered rendered=render(feedback.actionbarMessage());if(!NativeComponents.actionbar(player,rendered))actionBar(player,rendered.legacy());}if(feedback.title()&&!NativeComponents.title(player,render(feedback.titleMessage()),render(feedback.subtitleMessage()),feedback.fadeIn(),feedback.stay(),feedback.fadeOut()))player.sendTitle(TextFormat.legacy(feedback.titleMessage()),TextFormat.legacy(feedback.subtitleMessage()),feedback.fadeIn(),feedback.stay(),feedback.fadeOut());Sound sound;if(feedback.sound()&&!feedback.soundName().isEmpty()&&(sound=resolveSound(feedback.soundName()))!=null)player.playSound(player.getLocation(),sound,1F,1F);}

    // Resolves enum constant names and namespaced registry keys; results are cached.
    private static final Map<String,Sound> SOUND_CACHE=new ConcurrentHashMap<>();
    /**
     * Example: "minecraft:block.note_block.pling" is cached under its uppercased form but
     * lowercased again to build the NamespacedKey. A name without a colon goes to Sound.valueOf.
     * An unknown name throws IllegalArgumentException, which is caught as null, and since
     * computeIfAbsent stores nothing for null the lookup is retried on the next call.
     */
    private static Sound resolveSound(String raw){
        if(raw==null||raw.isBlank())return null;
        String key=raw.trim().toUpperCase(Locale.ROOT);
        try{
            return SOUND_CACHE.computeIfAbsent(key,name->{
                if(name.contains(":")){
                    Registry<Sound> registry=Bukkit.getRegistry(Sound.class);
                    NamespacedKey namespaced=NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
                    return registry==null||namespaced==null?null:registry.get(namespaced);
                }
                return Sound.valueOf(name);
            });
        }catch(IllegalArgumentException ignored){return null;}
    }
    // Tries Paper's sendActionBar first, then the Spigot/BungeeCord chat API via reflection.
    @SuppressWarnings("deprecation") private static void actionBar(Player player,String text){try{Player.class.getMethod("sendActionBar",String.class).invoke(player,text);return;}catch(Exception ignored){try{Class<?> spigotClass=Class.forName("org.bukkit.entity.Player$Spigot");Object spigot=Player.class.getMethod("spigot").invoke(player);Class<?> type=Class.forName("net.md_5.bungee.api.ChatMessageType");Object slot=type.getField("ACTION_BAR").get(null);Class<?> component=Class.forName("net.md_5.bungee.api.chat.TextComponent");Class<?> base=Class.forName("net.md_5.bungee.api.chat.BaseComponent");Object components=component.getMethod("fromLegacyText",String.class).invoke(null,text);spigotClass.getMethod("sendMessage",type,Array.newInstance(base,0).getClass()).invoke(spigot,slot,components);}catch(Exception ignoredAgain){}}}
    /**
     * The command map is reached by reflectively calling getCommandMap on the server
     * implementation.
     */
    private CommandMap commandMap() throws ReflectiveOperationException{return (CommandMap)Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());}
    /**
     * Nothing extra is registered when the toggle command is disabled or named "sb", since "sb" is
     * already served by the declared command bound in start. It is registered under the
     * "donutscoreboard" fallback prefix, and any failure is swallowed.
     */
    private void registerToggleCommand(){if(!settings().toggleCommandEnabled()||settings().toggleCommand().equals("sb"))return;try{CommandMap map=commandMap();toggleCommand=new Command(settings().toggleCommand()){@Override public boolean execute(CommandSender s,String label,String[] a){return ToggleCommand.handle(DonutScoreboard.this,s,a);}@Override public List<String> tabComplete(CommandSender s,String alias,String[] a){return toggleSuggestions(a);}};toggleCommand.setPermission(settings().togglePermission());map.register("donutscoreboard",toggleCommand);}catch(Throwable ignored){}}
    // Unregistering alone leaves alias entries behind, so they are also removed from the map's knownCommands.
    @SuppressWarnings("unchecked") private void unregisterToggleCommand(){if(toggleCommand==null)return;try{CommandMap map=commandMap();toggleCommand.unregister(map);Class<?> type=map.getClass();while(type!=null){try{Field field=type.getDeclaredField("knownCommands");field.setAccessible(true);Map<String,Command> commands=(Map<String,Command>)field.get(map);commands.values().removeIf(command->command==toggleCommand);break;}catch(NoSuchFieldException ignored){type=type.getSuperclass();}}}catch(Throwable ignored){}toggleCommand=null;}
}

/*
 * Counts down the seconds to a repeating key-all event, capping the count at the configured
 * duration and saving it through plugin.storage(). Each call to tick measures elapsed time with
 * System.nanoTime and subtracts only whole seconds. When the count reaches zero, it resets to the
 * full duration and calls fire. fire runs the configured console commands on the global scheduler
 * and sends feedback to each online player on that player's scheduler.
 */
package xyz.beltevio.donutscoreboard.countdown;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.common.Durations;
import xyz.beltevio.donutscoreboard.config.Settings;

public final class Countdown {
    private final DonutScoreboard plugin;
    private volatile long remaining;
    private volatile long duration;
    private long last=System.nanoTime();

    public Countdown(DonutScoreboard plugin,long persisted){
        this.plugin=plugin;
        duration=plugin.settings().keyallDurationSeconds();
        remaining=persisted;
        // A saved value of 5000 with a duration of 3600 starts at 3600.
        if(remaining>duration)remaining=duration;
    }

    public void tick(){
        long now=System.nanoTime();
        long elapsed=(now-last)/1_000_000_000L;
        if(elapsed<=0L)return;
        // last moves forward by whole seconds only, so the leftover fraction carries over to the
        // next call: after 2.7 s, 2 s are counted and 0.7 s carries over.
        last+=elapsed*1_000_000_000L;
        remaining-=elapsed;
        // One call resets and fires at most once, however many seconds have passed.
        if(remaining<=0){
            remaining=duration;
            fire();
        }
        plugin.storage().saveKeyall(remaining);
    }

    public long remaining(){return remaining;}
    public long duration(){return duration;}
    public String formatted(){return Durations.format(remaining);}

    public void setRemaining(long seconds){
        remaining=Math.max(0L,seconds);
        // Restarting the clock keeps time that elapsed before this change from being subtracted.
        last=System.nanoTime();
        plugin.storage().saveKeyall(remaining);
    }

    public void setDuration(long seconds){
        duration=Math.max(1L,seconds);
        if(remaining>duration)remaining=duration;
        plugin.storage().saveKeyall(remaining);
    }

    public void reloadDuration(){
        duration=plugin.settings().keyallDurationSeconds();
        // Unlike setDuration, this does not save; the next tick that counts a second does.
        if(remaining>duration)remaining=duration;
    }

    public void fire(){
        Settings.Snapshot settings=plugin.settings();
        if(!settings.keyallExecuteEnabled())return;
        plugin.scheduler().global(()->{
            for(String command:settings.keyallCommands()){
                // Blank commands are skipped, and a command that throws does not stop the ones
                // after it.
                if(!command.isBlank())try{Bukkit.dispatchCommand(Bukkit.getConsoleSender(),command.trim());}
                catch(RuntimeException ignored){}
            }
        });
        for(Player player:Bukkit.getOnlinePlayers())plugin.scheduler().player(player,()->plugin.feedback(player,settings.keyallFeedback()));
    }
}

// A world of the in-memory server (stands in for CraftWorld): a name and the players in it.
package host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

public final class HostWorld implements World {
    private final HostServer server; private final String name;
    HostWorld(HostServer server, String name) { this.server = server; this.name = name; }
    @Override public String getName() { return name; }
    @Override public List<Player> getPlayers() { List<Player> players = new ArrayList<>(); for (HostPlayer p : server.online()) if (p.getWorld() == this) players.add(p); return players; }
    @Override public String toString() { return "HostWorld{name=" + name + "}"; }
}

// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;

/** A zombie. */
public final class SZombie extends SMob implements Zombie {
    SZombie(SServer server, Location at) { super(server, at, EntityType.ZOMBIE); }
}

// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;

/** A simple mob: it stands where it was spawned. */
public class SMob extends SLiving implements Mob {
    SMob(SServer server, Location at, EntityType type) { super(server, at, type, UUID.randomUUID(), 20); }
}

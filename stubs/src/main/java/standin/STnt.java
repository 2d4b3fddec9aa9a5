// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

/** Lit TNT (the source of an explosion). */
public final class STnt extends SEntity implements TNTPrimed {
    STnt(SServer server, Location at) { super(server, at, EntityType.TNT, UUID.randomUUID()); }
}

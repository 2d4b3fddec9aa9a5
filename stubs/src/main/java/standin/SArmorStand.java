// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/** An armor stand (a name line when invisible and a marker). */
public final class SArmorStand extends SLiving implements ArmorStand {
    private volatile boolean marker, visible = true;

    SArmorStand(SServer server, Location at) { super(server, at, EntityType.ARMOR_STAND, UUID.randomUUID(), 20); }

    @Override public boolean isMarker() { return marker; }
    @Override public void setMarker(boolean marker) { this.marker = marker; }
    @Override public boolean isVisible() { return visible; }
    @Override public void setVisible(boolean visible) { this.visible = visible; }

    @Override String details() {
        return super.details() + (isCustomNameVisible() ? " name shown" : "") + (marker ? " marker" : "")
            + (!visible || isInvisible() ? " invisible" : "");
    }
}

// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** A player head's meta: whose skin it shows (name and id). */
final class SSkullMeta extends SItemMeta implements SkullMeta {
    private String ownerName;
    private UUID ownerId;

    @Override public boolean hasOwner() { return ownerName != null || ownerId != null; }
    @Override public String getOwner() { return ownerName; }

    @Override public boolean setOwner(String owner) {
        if (owner == null) { ownerName = null; ownerId = null; return true; }
        if (owner.length() > 16) return false;
        OfflinePlayer known = Bukkit.getOfflinePlayerIfCached(owner);
        ownerName = known != null ? known.getName() : owner;
        ownerId = known != null ? known.getUniqueId() : null;
        return true;
    }

    @Override public OfflinePlayer getOwningPlayer() {
        if (ownerId != null) return Bukkit.getOfflinePlayer(ownerId);
        // A name without an id resolves only through the offline-player cache here, so an uncached
        // name gives null. CraftBukkit's skull meta looks such a name up with getOfflinePlayer and
        // returns a player.
        return ownerName == null ? null : Bukkit.getOfflinePlayerIfCached(ownerName);
    }

    @Override public boolean setOwningPlayer(OfflinePlayer owner) {
        ownerName = owner == null ? null : owner.getName();
        ownerId = owner == null ? null : owner.getUniqueId();
        return true;
    }

    @Override public SSkullMeta clone() { return (SSkullMeta) super.clone(); }

    @Override public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerName, ((SSkullMeta) o).ownerName) && Objects.equals(ownerId, ((SSkullMeta) o).ownerId);
    }

    @Override public int hashCode() { return Objects.hash(super.hashCode(), ownerName, ownerId); }
    @Override public String toString() { return "SkullMeta{owner=" + ownerName + ", " + super.toString() + "}"; }
}

package crux.server.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** Holograms as invisible marker armor stands, one per text line; and the mob cull. */
final class Holos {
    private final Map<String, List<ArmorStand>> shown = new ConcurrentHashMap<>();

    /** Shows the lines from (x, y, z) downward, 0.25 apart, replacing what the key showed before;
     *  false when the world is unknown. */
    boolean show(String key, String world, double x, double y, double z, List<String> lines) {
        remove(key);
        World w = Bukkit.getWorld(world);
        if (w == null) return false;
        List<ArmorStand> stands = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            ArmorStand a = w.spawn(new Location(w, x, y - 0.25 * i, z), ArmorStand.class);
            a.setVisible(false);
            a.setMarker(true);
            a.setGravity(false);
            try { a.setPersistent(false); } catch (NoSuchMethodError old) {} // re-shown at start, never saved
            a.setCustomName(lines.get(i));
            a.setCustomNameVisible(true);
            stands.add(a);
        }
        shown.put(key, stands);
        return true;
    }

    private void remove(String key) {
        List<ArmorStand> old = shown.remove(key);
        if (old != null) for (ArmorStand a : old) a.remove();
    }

    /** Removes every hologram shown. */
    void clear() { for (String key : new ArrayList<>(shown.keySet())) remove(key); }

    /** Removes the mobs (living, neither players nor armor stands) beyond perChunk in each loaded
     *  chunk; returns how many were removed. */
    static int cull(int perChunk) {
        int n = 0;
        for (World w : Bukkit.getWorlds())
            for (Chunk c : w.getLoadedChunks()) {
                int seen = 0;
                for (Entity e : c.getEntities())
                    if (e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof ArmorStand) && ++seen > perChunk) {
                        e.remove();
                        n++;
                    }
            }
        return n;
    }
}

package crux.server.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Ghost blocks: block display entities that only one player sees. */
final class Ghosts {
    private Ghosts() {}

    /** One display per position showing the state given for it, hidden from everyone but the player;
     *  states that do not parse are skipped. */
    static List<Entity> spawn(CruxBukkit plugin, Player p, World w, List<int[]> pos, List<String> states) {
        List<Entity> out = new ArrayList<>();
        for (int i = 0; i < Math.min(pos.size(), states.size()); i++) {
            BlockData data;
            try { data = Bukkit.createBlockData(states.get(i)); }
            catch (IllegalArgumentException e) { continue; }
            int[] at = pos.get(i);
            BlockDisplay d = w.spawn(new Location(w, at[0], at[1], at[2]), BlockDisplay.class);
            d.setVisibleByDefault(false);
            d.setPersistent(false);
            d.setBlock(data);
            p.showEntity(plugin, d);
            out.add(d);
        }
        return out;
    }
}

package crux.server.bukkit;

import crux.server.core.Module;
import crux.server.core.Rpg;

import org.betonquest.betonquest.BetonQuest;
import org.bukkit.plugin.java.JavaPlugin;

/** BetonQuest condition "crux_stat KEY N": the player's rpg stat KEY is at least N. Loaded by name. */
public final class CruxBetonQuest {
    private CruxBetonQuest() {}

    public static void install(JavaPlugin plugin) {
        CruxBukkit host = (CruxBukkit) plugin;
        BetonQuest.registerCondition("crux_stat", (player, args) -> {
            if (player == null || args.size() < 2) return false;
            Module m = host.crux.module("rpg");
            if (!(m instanceof Rpg)) return false;
            try { return ((Rpg) m).stat(player.getUniqueId(), args.get(0)) >= Long.parseLong(args.get(1)); }
            catch (NumberFormatException e) { return false; }
        });
    }
}

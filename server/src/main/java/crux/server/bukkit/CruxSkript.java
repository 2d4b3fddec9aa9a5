package crux.server.bukkit;

import ch.njol.skript.Skript;

import crux.server.core.Module;
import crux.server.core.Rpg;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Skript expression "crux stat %string% of %player%": the player's rpg stat by key. Loaded by name. */
public final class CruxSkript {
    private CruxSkript() {}

    public static void install(JavaPlugin plugin) {
        CruxBukkit host = (CruxBukkit) plugin;
        Skript.registerExpression("crux stat %string% of %player%", Long.class, (event, args) -> {
            Module m = host.crux.module("rpg");
            if (!(m instanceof Rpg) || !(args[0] instanceof String) || !(args[1] instanceof Player)) return null;
            return ((Rpg) m).stat(((Player) args[1]).getUniqueId(), (String) args[0]);
        });
    }
}

package crux.server.bukkit;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Whether a column lies in a land claim of an installed claim plug-in (GriefPrevention, WorldGuard,
 *  Lands), asked by reflection; false when none is installed. */
final class BukkitClaims {
    private BukkitClaims() {}

    /** This plug-in, which Lands needs to hand out its integration. */
    static Object owner;
    private static Object lands;

    static boolean claimed(World w, int x, int z) {
        Location at = new Location(w, x + 0.5, 64, z + 0.5); // claims are asked for as columns
        return griefPrevention(at) || worldGuard(at) || lands(at);
    }

    private static Plugin plugin(String name) {
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        return p != null && p.isEnabled() ? p : null;
    }

    /** GriefPrevention: dataStore.getClaimAt(location, ignoreHeight, cached) is non-null. */
    private static boolean griefPrevention(Location at) {
        Plugin gp = plugin("GriefPrevention");
        if (gp == null) return false;
        try {
            Object store = gp.getClass().getField("dataStore").get(gp);
            for (Method m : store.getClass().getMethods())
                if (m.getName().equals("getClaimAt") && m.getParameterCount() == 3
                        && m.getParameterTypes()[0] == Location.class && m.getParameterTypes()[1] == boolean.class) {
                    m.setAccessible(true);
                    return m.invoke(store, at, true, null) != null;
                }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {}
        return false;
    }

    /** WorldGuard 7: any region applies at the location. */
    private static boolean worldGuard(Location at) {
        Plugin wg = plugin("WorldGuard");
        if (wg == null) return false;
        try {
            ClassLoader cl = wg.getClass().getClassLoader();
            Object inst = Class.forName("com.sk89q.worldguard.WorldGuard", true, cl).getMethod("getInstance").invoke(null);
            Object query = call(call(call(inst, "getPlatform"), "getRegionContainer"), "createQuery");
            Object loc = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, cl)
                    .getMethod("adapt", Location.class).invoke(null, at);
            Object set = call(query, "getApplicableRegions", loc);
            return (Integer) call(set, "size") > 0;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return false; }
    }

    /** Lands: an area (a claimed land) exists at the location. */
    private static boolean lands(Location at) {
        Plugin lp = plugin("Lands");
        if (lp == null || !(owner instanceof Plugin)) return false;
        try {
            if (lands == null) lands = Class.forName("me.angeschossen.lands.api.LandsIntegration", true, lp.getClass().getClassLoader())
                    .getMethod("of", Plugin.class).invoke(null, owner);
            return call(lands, "getArea", at) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return false; }
    }

    /** Calls the public method of that name whose parameters take the arguments; the implementing
     *  class may be non-public. */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            boolean fits = true;
            for (int i = 0; i < args.length; i++) fits &= m.getParameterTypes()[i].isInstance(args[i]);
            if (!fits) continue;
            m.setAccessible(true);
            return m.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }
}

// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Starts the stand-in server with the plug-ins whose plugin.yml is on the class path, in the
 * current folder (the world container; data folders under plugins/), then plays typed lines from
 * standard input until "stop" or the end of the input. The level seed is the system property
 * standin.seed (0 when not set).
 */
public final class Main {
    private Main() {}

    /** A plugin.yml found on the class path. */
    private static final class Found {
        final PluginDescriptionFile description;
        final Map<?, ?> raw;

        Found(PluginDescriptionFile description, Map<?, ?> raw) { this.description = description; this.raw = raw; }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        SServer server = new SServer(Long.getLong("standin.seed", 0L));
        Bukkit.setServer(server);
        CountDownLatch booted = new CountDownLatch(1);
        Thread main = new Thread(() -> {
            server.becomeMain();
            try {
                boot(server);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Start-up failed", t);
                server.shutdown();
            } finally {
                booted.countDown();
            }
            try {
                server.loop();
            } finally {
                System.out.flush();
                Runtime.getRuntime().halt(0);
            }
        }, "Server thread");
        main.start();
        booted.await();
        Console console = new Console(server, System.console() == null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopRequested() && (line = in.readLine()) != null) console.handle(line);
        server.shutdown();
        main.join();
    }

    /** Loads the plug-ins (onLoad), makes the worlds, enables the plug-ins (onEnable); on the main thread. */
    private static void boot(SServer server) throws Exception {
        List<Found> found = new ArrayList<>();
        Enumeration<URL> urls = Main.class.getClassLoader().getResources("plugin.yml");
        while (urls.hasMoreElements()) {
            URL u = urls.nextElement();
            try (InputStream a = u.openStream(); InputStream b = u.openStream()) {
                PluginDescriptionFile d = new PluginDescriptionFile(a);
                Object raw = new Yaml(new SafeConstructor(new LoaderOptions())).load(b);
                if (found.stream().anyMatch(f -> f.description.getName().equalsIgnoreCase(d.getName()))) {
                    server.getLogger().severe("Ambiguous plugin name '" + d.getName() + "' (" + u + ")");
                    continue;
                }
                found.add(new Found(d, (Map<?, ?>) raw));
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not load " + u, e);
            }
        }
        if (found.isEmpty()) server.getLogger().warning("No plugin.yml on the class path: running without plug-ins");
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Found f : order(found, server.getLogger())) {
            JavaPlugin p = load(server, f);
            if (p != null) loaded.add(p);
        }
        server.createDefaultWorlds();
        for (JavaPlugin p : loaded) server.getPluginManager().enablePlugin(p);
        server.registerServerCommands();
        String kind = Main.class.getClassLoader().getResource("io/papermc/paper/threadedregions/RegionizedServer.class") == null ? "" : " (Folia)";
        server.getLogger().info("Done: stand-in for Minecraft " + SServer.VERSION + kind + " with " + loaded.size() + " plug-in(s); type \"help\" for the console lines");
    }

    /** Dependencies first (depend and softdepend); a plug-in whose hard dependency is missing is left out. */
    private static List<Found> order(List<Found> all, Logger log) {
        Map<String, Found> byName = new LinkedHashMap<>();
        for (Found f : all) byName.put(f.description.getName().toLowerCase(Locale.ROOT), f);
        List<Found> out = new ArrayList<>();
        for (Found f : all) visit(f, byName, out, new ArrayList<>(), log);
        return out;
    }

    private static boolean visit(Found f, Map<String, Found> byName, List<Found> out, List<Found> path, Logger log) {
        if (out.contains(f)) return true;
        if (path.contains(f)) return true; // a cycle: load in the order met
        path.add(f);
        for (String d : f.description.getDepend()) {
            Found g = byName.get(d.toLowerCase(Locale.ROOT));
            if (g == null || !visit(g, byName, out, path, log)) {
                log.severe("Could not load '" + f.description.getName() + "': unknown dependency " + d);
                return false;
            }
        }
        for (String d : f.description.getSoftDepend()) {
            Found g = byName.get(d.toLowerCase(Locale.ROOT));
            if (g != null) visit(g, byName, out, path, log);
        }
        if (!out.contains(f)) out.add(f);
        return true;
    }

    /** Constructs the main class, hands it its server, description, data folder and logger, calls onLoad. */
    private static JavaPlugin load(SServer server, Found f) {
        PluginDescriptionFile d = f.description;
        Log log = new Log(d.getName());
        try {
            Object perms = f.raw.get("permissions");
            if (perms instanceof Map)
                for (Map.Entry<?, ?> e : ((Map<?, ?>) perms).entrySet())
                    if (e.getValue() instanceof Map && ((Map<?, ?>) e.getValue()).get("default") != null)
                        server.permissionDefault(String.valueOf(e.getKey()), String.valueOf(((Map<?, ?>) e.getValue()).get("default")).toLowerCase(Locale.ROOT).replace("notop", "not op").replace("!op", "not op"));
            Class<?> c = Class.forName(d.getMain(), true, Main.class.getClassLoader());
            if (!JavaPlugin.class.isAssignableFrom(c)) throw new IllegalArgumentException("main class " + d.getMain() + " does not extend JavaPlugin");
            JavaPlugin p = (JavaPlugin) c.getDeclaredConstructor().newInstance();
            File data = new File(server.getWorldContainer(), "plugins" + File.separator + d.getName());
            data.mkdirs();
            Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class, Logger.class);
            init.setAccessible(true);
            init.invoke(p, server, d, data, log);
            server.plugins().add(p);
            log.info("Loading " + d.getFullName());
            p.onLoad();
            return p;
        } catch (Throwable t) {
            Throwable c = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
            server.getLogger().log(Level.SEVERE, "Could not load plugin " + d.getFullName(), c);
            return null;
        }
    }
}

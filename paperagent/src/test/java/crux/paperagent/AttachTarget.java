package crux.paperagent;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Main class of the JVM AttachIT attaches the agent to: args are a Spigot-named task class and a
 * Mojang-named region class (each a class file and its name) and the Spigot tiny file. Prints "ready", waits (bounded) for the agent,
 * then reports what was patched before and after Agent.spigotNew.
 */
public final class AttachTarget {
    private AttachTarget() {}

    public static void main(String[] a) throws Exception {
        System.out.println("ready");
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.getProperty("crux.paperagent") == null && System.nanoTime() < end) Thread.sleep(10);
        System.out.println("agent " + System.getProperty("crux.paperagent"));
        Class<?> spigot = define(a[0], a[1]); // not a target until spigotNew has loaded its names
        define(a[2], a[3]); // loaded after the attach
        Field patched = Class.forName("crux.paperagent.bridge.Bridge").getField("patched");
        System.out.println("patched " + patched.get(null));
        Object why = Class.forName("crux.paperagent.Agent").getMethod("spigotNew", String.class, ClassLoader.class)
                .invoke(null, a[4], null);
        System.out.println("spigotNew " + why + " patched " + patched.get(null) + " " + spigot.getName());
    }

    static Class<?> define(String file, String name) throws Exception {
        byte[] b = Files.readAllBytes(Path.of(file));
        return new ClassLoader(AttachTarget.class.getClassLoader()) {
            Class<?> define() { return defineClass(name, b, 0, b.length); }
        }.define();
    }
}

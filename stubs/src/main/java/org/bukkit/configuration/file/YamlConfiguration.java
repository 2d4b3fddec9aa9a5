// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration in YAML. */
public class YamlConfiguration extends MemorySection {
    private YamlConfiguration(Map<?, ?> values) { super(values); }

    /** The file's configuration; empty (with a logged warning) when it cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (root instanceof Map) return new YamlConfiguration((Map<?, ?>) root);
            if (root != null) throw new YAMLException("top level is not a map");
        } catch (IOException | YAMLException e) {
            if (Bukkit.getServer() != null) Bukkit.getLogger().warning("Cannot load " + file + ": " + e);
        }
        return new YamlConfiguration(Map.of());
    }
}

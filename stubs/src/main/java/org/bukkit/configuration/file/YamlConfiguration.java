// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML. */
public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {}

    @Override public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        String s = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(o), o).dump(toMap());
        return s.equals("{}\n") ? "" : s;
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        map.clear();
        if (root == null) return;
        if (!(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** The file's configuration; empty (with a logged warning) when it cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            if (Bukkit.getServer() != null) Bukkit.getLogger().warning("Cannot load " + file + ": " + e);
        }
        return c;
    }
}

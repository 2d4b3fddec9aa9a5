// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What a plug-in's plugin.yml says: name, version, main class, dependencies and commands. */
public final class PluginDescriptionFile {
    private final String name, version, main, description;
    private final List<String> depend, softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name; this.version = version; this.main = main;
        this.description = null;
        this.depend = List.of(); this.softDepend = List.of();
        this.commands = Map.of();
    }

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(root instanceof Map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        Map<?, ?> m = (Map<?, ?>) root;
        name = required(m, "name");
        // A name with spaces keeps them in this stub, whereas Bukkit turns each space into an
        // underscore, so getName and getFullName can differ from the real server's.
        if (!name.matches("[A-Za-z0-9 _.-]+")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        version = required(m, "version");
        main = required(m, "main");
        if (main.startsWith("org.bukkit.")) throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        // Only name, version, main, description, depend, softdepend and commands are read in this
        // stub; other plugin.yml keys Bukkit parses, such as api-version, authors or permissions,
        // are ignored.
        description = m.get("description") == null ? null : m.get("description").toString();
        depend = list(m, "depend");
        softDepend = list(m, "softdepend");
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        Object c = m.get("commands");
        if (c instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) c).entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                // A command whose value is neither a map nor null gets empty properties in this
                // stub, whereas Bukkit rejects it with "commands are of wrong type".
                if (e.getValue() instanceof Map)
                    for (Map.Entry<?, ?> p : ((Map<?, ?>) e.getValue()).entrySet()) props.put(p.getKey().toString(), p.getValue());
                cmds.put(e.getKey().toString(), Collections.unmodifiableMap(props));
            }
        } else if (c != null) throw new InvalidDescriptionException("commands are of wrong type");
        commands = Collections.unmodifiableMap(cmds);
    }

    private static String required(Map<?, ?> m, String key) throws InvalidDescriptionException {
        Object v = m.get(key);
        if (v == null) throw new InvalidDescriptionException(key + " is not defined");
        return v.toString();
    }

    private static List<String> list(Map<?, ?> m, String key) throws InvalidDescriptionException {
        Object v = m.get(key);
        if (v == null) return List.of();
        if (!(v instanceof List)) throw new InvalidDescriptionException(key + " is of wrong type");
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) out.add(String.valueOf(o));
        return Collections.unmodifiableList(out);
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    /** Each command's name with its properties (description, usage, aliases, permission, permission-message). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public String getFullName() { return name + " v" + version; }
}

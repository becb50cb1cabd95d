// Stand-in for the Bukkit API's PluginDescriptionFile (stubs/): name, version, main and command names of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final Set<String> commands = new LinkedHashSet<>();

    public PluginDescriptionFile(String name, String version, String main) { this.name = name; this.version = version; this.main = main; }

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bukkit also requires version, checks the name's characters and throws its checked
        // InvalidDescriptionException; here a missing version becomes "null".
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs name and main");
        name = String.valueOf(map.get("name"));
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        if (map.get("commands") instanceof Map<?, ?> cmds) for (Object k : cmds.keySet()) commands.add(String.valueOf(k));
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public Set<String> getCommands() { return commands; }
}

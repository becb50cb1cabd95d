// Stand-in for the Bukkit API's JavaPlugin (stubs/): data folder, bundled resources, config.yml with
// the bundled copy as defaults, logger, plugin.yml commands and the enabled flag.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private volatile boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile, file;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration newConfig;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /**
     * Stand-in server use: wires the plugin up before it is enabled. loader is the plugin's own
     * class loader (resources are read from its jar or folder only), null for a built-in plugin.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, URLClassLoader loader, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file;
        this.loader = loader; this.logger = logger;
        this.configFile = new File(dataFolder, "config.yml");
        // Only plugin.yml command names are registered, so getCommand finds no aliases, unlike
        // Bukkit, which resolves them through the server's command map.
        for (String name : description.getCommands()) commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, this));
    }

    /** Stand-in server use: calls onEnable / onDisable when the state changes (the flag is set first). */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }

    /** This plugin's command by name (any case), or null. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** A bundled resource of this plugin, or null. */
    public InputStream getResource(String filename) {
        URL url = loader != null ? loader.findResource(filename) : getClass().getClassLoader().getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File out = new File(dataFolder, resourcePath);
        try (in) {
            out.getParentFile().mkdirs();
            if (!out.exists() || replace) Files.write(out.toPath(), in.readAllBytes());
            else logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }

    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    public void reloadConfig() {
        // With no config.yml on disk the stub loader logs a SEVERE error where Bukkit stays
        // silent; either way the result is an empty config backed by the bundled defaults.
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    @Override public String toString() { return description == null ? super.toString() : description.getFullName(); }
}

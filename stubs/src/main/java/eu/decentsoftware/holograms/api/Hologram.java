// Stand-in for a DecentHolograms hologram (stubs/): name, location and text lines; every hologram
// object made is kept in the cache; save() writes it to the holograms file.
package eu.decentsoftware.holograms.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class Hologram {
    static final Map<String, Hologram> cache = new ConcurrentHashMap<>();
    private final String name;
    final boolean saveToFile;
    volatile Location location;
    private final List<String> lines;

    Hologram(String name, Location location, boolean saveToFile, List<String> lines) {
        this.name = name; this.location = location.clone(); this.saveToFile = saveToFile; this.lines = List.copyOf(lines);
        cache.put(name, this);
    }

    public static Set<String> getCachedHologramNames() { return new TreeSet<>(cache.keySet()); }

    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public List<String> getLines() { return lines; }

    // Display settings and line layout: nothing renders or tracks viewers here, so there is nothing to apply.
    public void setDownOrigin(boolean value) {}
    public void setUpdateInterval(int ticks) {}
    public void setDisplayRange(int blocks) {}
    public void setUpdateRange(int blocks) {}
    public void realignLines() {}

    public void save() {
        synchronized (Hologram.class) { // one file for all holograms
            File file = DecentHologramsAPI.get().store;
            YamlConfiguration out = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
            out.set(name + ".x", location.getX()); out.set(name + ".y", location.getY()); out.set(name + ".z", location.getZ());
            out.set(name + ".lines", lines);
            try { out.save(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }

    /** The saved holograms, cached and registered again. */
    static void load(File file, HologramManager manager) {
        if (!file.exists()) return;
        YamlConfiguration in = YamlConfiguration.loadConfiguration(file);
        for (String name : in.getKeys(false)) {
            ConfigurationSection s = in.getConfigurationSection(name);
            manager.registerHologram(new Hologram(name, new Location(((stubserver.StubServer) Bukkit.getServer()).world,
                    s.getDouble("x"), s.getDouble("y"), s.getDouble("z")), true, s.getStringList("lines")));
        }
    }
}

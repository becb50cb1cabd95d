// Stand-in for DecentHolograms' static API (stubs/): look up, create and move holograms.
package eu.decentsoftware.holograms.api;

import java.util.List;
import org.bukkit.Location;

public final class DHAPI {
    private DHAPI() {}

    /** The hologram of that name from the hologram cache, or null. */
    public static Hologram getHologram(String name) { return Hologram.cache.get(name); }

    /** A new hologram, cached and registered with the manager; saved when saveToFile. Throws if the name is taken. */
    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        if (Hologram.cache.containsKey(name)) throw new IllegalArgumentException("Hologram " + name + " already exists");
        Hologram hologram = new Hologram(name, location, saveToFile, lines);
        DecentHologramsAPI.get().getHologramManager().registerHologram(hologram);
        if (saveToFile) hologram.save();
        return hologram;
    }

    public static void moveHologram(Hologram hologram, Location location) {
        hologram.location = location.clone();
        hologram.realignLines();
        if (hologram.saveToFile) hologram.save();
    }
}

// Stand-in for DecentHolograms' hologram manager (stubs/): the registered (shown) holograms by name.
package eu.decentsoftware.holograms.api;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class HologramManager {
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    public Hologram getHologram(String name) { return holograms.get(name); }
    public void registerHologram(Hologram hologram) { holograms.put(hologram.getName(), hologram); }
    public Set<String> getHologramNames() { return new TreeSet<>(holograms.keySet()); }
}

// Stand-in for DecentHolograms' API access point (stubs/): get() is the enabled DecentHolograms
// stand-in's instance (stubserver.StandInPlugins.DecentHolograms), whose manager registers holograms.
package eu.decentsoftware.holograms.api;

import java.io.File;

public final class DecentHologramsAPI {
    private static volatile DecentHologramsAPI instance;
    private final HologramManager manager = new HologramManager();
    final File store;

    private DecentHologramsAPI(File store) { this.store = store; }

    public static DecentHologramsAPI get() {
        if (instance == null) throw new IllegalStateException("DecentHolograms is not enabled");
        return instance;
    }

    public HologramManager getHologramManager() { return manager; }

    /** Stand-in server use: on enable, a fresh instance that loads the holograms saved in store; null on disable. */
    public static void enable(File store) {
        instance = store == null ? null : new DecentHologramsAPI(store);
        Hologram.cache.clear();
        if (store != null) Hologram.load(store, instance.manager);
    }
}

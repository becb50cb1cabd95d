// Stand-in for the Citizens plugin's NPC registry (stubs/): NPCs by id; saveToStore() writes them
// (id, UUID, name, spawn location) to the store file, which the next start reads back.
package net.citizensnpcs.api.npc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public class NPCRegistry {
    private final File store;
    final Map<Integer, NPC> npcs = new TreeMap<>();
    private int nextId;

    /** Reads the NPCs saved in the store file; world is where saved NPCs spawn again. */
    public NPCRegistry(File store, World world) {
        this.store = store;
        ConfigurationSection saved = store.exists() ? YamlConfiguration.loadConfiguration(store).getConfigurationSection("npcs") : null;
        for (String key : saved == null ? List.<String>of() : saved.getKeys(false)) {
            ConfigurationSection s = saved.getConfigurationSection(key);
            NPC npc = new NPC(this, Integer.parseInt(key), UUID.fromString(s.getString("uuid")), s.getString("name"));
            if (s.contains("x")) npc.spawn(new Location(world, s.getDouble("x"), s.getDouble("y"), s.getDouble("z")));
            npcs.put(npc.getId(), npc);
            nextId = Math.max(nextId, npc.getId() + 1);
        }
    }

    /**
     * The type is ignored in this stub; every NPC spawns as the same player-type entity, unlike
     * Citizens, where the type sets what the NPC spawns as.
     */
    public synchronized NPC createNPC(EntityType type, String name) {
        NPC npc = new NPC(this, nextId++, UUID.randomUUID(), name);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    public synchronized NPC getById(int id) { return npcs.get(id); }

    public synchronized List<NPC> all() { return new ArrayList<>(npcs.values()); }

    public synchronized void saveToStore() {
        YamlConfiguration out = new YamlConfiguration();
        for (NPC npc : npcs.values()) {
            String path = "npcs." + npc.getId();
            out.set(path + ".uuid", npc.getUniqueId().toString());
            out.set(path + ".name", npc.getName());
            Location at = npc.getStoredLocation();
            if (at != null) { out.set(path + ".x", at.getX()); out.set(path + ".y", at.getY()); out.set(path + ".z", at.getZ()); }
        }
        try { out.save(store); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}

// Stand-in for a Citizens NPC (stubs/): id, UUID, name, and a player-type entity in the world while
// spawned.
package net.citizensnpcs.api.npc;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public class NPC {
    private final NPCRegistry registry;
    private final int id;
    private final UUID uuid;
    private final String name;
    private volatile Location location;
    private volatile Entity entity;

    NPC(NPCRegistry registry, int id, UUID uuid, String name) { this.registry = registry; this.id = id; this.uuid = uuid; this.name = name; }

    public int getId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }
    /** The spawned entity, or null. */
    public Entity getEntity() { return entity; }
    /** Where it stands (or last stood), or null. */
    public Location getStoredLocation() { return location == null ? null : location.clone(); }

    /**
     * Always true here, even if already spawned, where Citizens returns false.
     */
    public boolean spawn(Location at) {
        location = at.clone();
        entity = new Entity() {
            @Override public UUID getUniqueId() { return uuid; }
            @Override public Location getLocation() { return location.clone(); }
            @Override public World getWorld() { return location.getWorld(); }
            @Override public boolean isValid() { return entity == this; }
        };
        return true;
    }

    /** Despawns it and removes it from the registry. */
    public void destroy() {
        entity = null;
        synchronized (registry) { registry.npcs.remove(id); }
    }
}

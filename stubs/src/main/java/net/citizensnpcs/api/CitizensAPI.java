// Stand-in for the Citizens plugin's API entry point (stubs/): the NPC registry of the enabled
// Citizens stand-in (stubserver.StandInPlugins.Citizens), null while it is not enabled.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static volatile NPCRegistry registry;

    private CitizensAPI() {}

    /**
     * Null when disabled; Citizens throws instead.
     */
    public static NPCRegistry getNPCRegistry() { return registry; }
    /** Stand-in server use: set by the Citizens stand-in on enable and disable. */
    public static void setNPCRegistry(NPCRegistry value) { registry = value; }
}

// Stand-in for the Bukkit API's Configuration (stubs/): a root section with a defaults configuration.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}

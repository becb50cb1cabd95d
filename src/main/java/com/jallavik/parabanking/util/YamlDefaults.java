package com.jallavik.parabanking.util;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Merges bundled YAML defaults into an existing configuration file without dropping admin values.
 */
public final class YamlDefaults {

    private YamlDefaults() {
    }

    public static void mergeMissing(YamlConfiguration target, YamlConfiguration defaults) {
        // Snapshot taken before setDefaults, so containsKey sees only keys the file itself
        // supplied, not values that would later resolve through the defaults.
        Map<String, Object> supplied = target.getValues(true);
        target.setDefaults(defaults);
        // setDefaults alone does not write missing values; copy absent leaf keys into the target.
        for (String key : defaults.getKeys(true)) {
            // Sections are skipped; only leaves are copied, so an existing section keeps the
            // admin's children.
            if (!defaults.isConfigurationSection(key) && !supplied.containsKey(key)) {
                target.set(key, defaults.get(key));
            }
        }
    }
}

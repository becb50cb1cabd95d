/*
 * Builds a server description from the Bukkit name, the version prefix and the full version, and
 * logs it with the Java version, plus an optional development notice.
 */
package com.jallavik.parabanking.compat;

import java.util.logging.Logger;

import org.bukkit.Bukkit;

/** Describes the running server and logs compatibility notices. */
public final class ServerCompatibility {
    private final Logger log;

    public ServerCompatibility(Logger log) { this.log = log; }

    public String serverDescription() {
        // For example a Bukkit version "1.20.4-R0.1-SNAPSHOT" appears as "1.20.4
        // (1.20.4-R0.1-SNAPSHOT)" after the name.
        return Bukkit.getName() + " " + NativeCompatibility.version() + " (" + Bukkit.getBukkitVersion() + ")";
    }

    public void logTargetNotice(boolean warn) {
        log.info("Native Bukkit compatibility boundary: " + serverDescription() + "; Java " + System.getProperty("java.version"));
        if (warn) log.info("Version compatibility is a development target; see COMPATIBILITY.md for compile and runtime verification status.");
    }
}

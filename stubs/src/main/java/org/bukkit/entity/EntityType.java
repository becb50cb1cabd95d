// Stand-in for the Bukkit API's EntityType (stubs/).
package org.bukkit.entity;

public enum EntityType { PLAYER }

/*
 * Drives the DecentHolograms API by reflection: the constructor resolves the API entry point, the
 * hologram manager and every method once, and the other methods only invoke them. A hologram can
 * be known in the static name cache of the hologram class, in the manager's registry, or both, and
 * find and adopt reconcile the two: a hologram found only in the cache is registered with the
 * manager, and two different objects under one name raise hologram-conflict. repair, create and
 * move all pass through find and then adopt, so each leaves the hologram registered with the
 * manager.
 */
package com.jallavik.parabanking.presentation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Location;

final class DecentHologramBridge {
    private final Object manager;
    private final Method get, create, registered, register, cachedNames, registeredNames, move, downOrigin,
            interval, displayRange, updateRange, realign, save;

    DecentHologramBridge(Class<?> api) throws ReflectiveOperationException {
        Class<?> access = Class.forName("eu.decentsoftware.holograms.api.DecentHologramsAPI",
                true, api.getClassLoader());
        Object implementation = access.getMethod("get").invoke(null);
        manager = implementation.getClass().getMethod("getHologramManager").invoke(implementation);
        get = api.getMethod("getHologram", String.class);
        create = api.getMethod("createHologram", String.class, Location.class, boolean.class, List.class);
        // Takes the hologram type from createHologram's return type, so the remaining methods
        // resolve without naming that class.
        Class<?> hologram = create.getReturnType();
        registered = manager.getClass().getMethod("getHologram", String.class);
        register = manager.getClass().getMethod("registerHologram", hologram);
        registeredNames = manager.getClass().getMethod("getHologramNames");
        cachedNames = hologram.getMethod("getCachedHologramNames");
        move = api.getMethod("moveHologram", hologram, Location.class);
        downOrigin = hologram.getMethod("setDownOrigin", boolean.class);
        interval = hologram.getMethod("setUpdateInterval", int.class);
        displayRange = hologram.getMethod("setDisplayRange", int.class);
        updateRange = hologram.getMethod("setUpdateRange", int.class);
        realign = hologram.getMethod("realignLines");
        save = hologram.getMethod("save");
    }

    /**
     * Merges the cache and manager names; the TreeSet removes duplicates and sorts them.
     */
    List<String> names() throws ReflectiveOperationException {
        Set<String> names = new TreeSet<>();
        collect(names, cachedNames.invoke(null));
        collect(names, registeredNames.invoke(manager));
        return new ArrayList<>(names);
    }

    /**
     * Ignores results that are not collections and elements that are not strings.
     */
    private void collect(Set<String> target, Object values) {
        if (!(values instanceof Collection<?>)) return;
        for (Object name : (Collection<?>) values) if (name instanceof String) target.add((String) name);
    }

    private Object find(String name) throws ReflectiveOperationException {
        Object managed = registered.invoke(manager, name);
        Object cached = get.invoke(null, name);
        // Identity comparison: the same name bound to two distinct objects is refused rather than
        // silently choosing one.
        if (managed != null && cached != null && managed != cached) {
            throw new IllegalArgumentException("hologram-conflict");
        }
        return managed != null ? managed : cached;
    }

    private void adopt(String name, Object hologram) throws ReflectiveOperationException {
        // Checks again after registering, which throws when the manager ends up holding a
        // different object under the name.
        if (registered.invoke(manager, name) == null) register.invoke(manager, hologram);
        if (registered.invoke(manager, name) != hologram) throw new IllegalArgumentException("hologram-conflict");
    }

    boolean repair(String name) throws ReflectiveOperationException {
        Object hologram = find(name);
        if (hologram == null) return false;
        adopt(name, hologram);
        return true;
    }

    int repairBankNames() throws ReflectiveOperationException {
        int count = 0;
        for (String name : names()) {
            // Only the parabank_ prefix is repaired, matching the default name BankPresentation
            // gives to preset holograms.
            if (name.startsWith("parabank_") && repair(name)) count++;
        }
        return count;
    }

    boolean create(String name, Location location, List<String> lines, int range,
                   int updateInterval) throws ReflectiveOperationException {
        // An existing hologram is adopted as it stands: its lines, location and ranges are not
        // changed.
        Object existing = find(name);
        if (existing != null) {
            adopt(name, existing);
            return false;
        }
        // The location is cloned so that the hologram never shares the caller's mutable Location
        // object.
        Object hologram = create.invoke(null, name, location.clone(), true, new ArrayList<>(lines));
        if (hologram == null) throw new IllegalArgumentException("presentation-create-failed");
        downOrigin.invoke(hologram, false);
        interval.invoke(hologram, updateInterval);
        displayRange.invoke(hologram, range);
        updateRange.invoke(hologram, range);
        realign.invoke(hologram);
        save.invoke(hologram);
        // adopt comes last, so if any configuration call above throws, the manager has not had
        // this hologram registered through this path.
        adopt(name, hologram);
        return true;
    }

    boolean move(String name, Location location) throws ReflectiveOperationException {
        Object hologram = find(name);
        if (hologram == null) return false;
        adopt(name, hologram);
        // Adopting before the move registers a cache-only hologram with the manager first.
        move.invoke(null, hologram, location.clone());
        return true;
    }
}

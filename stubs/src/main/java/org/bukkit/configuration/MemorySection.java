// Stand-in for the Bukkit API's MemorySection (stubs/): dotted-path sections with Bukkit's getter
// rules (one-argument getters fall back to the root's defaults, two-argument getters to the given value).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;
    protected Configuration defaults; // used on the root only

    protected MemorySection() { parent = null; path = ""; }
    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private MemorySection root() { return parent == null ? this : parent.root(); }
    private String full(String rel) { return path.isEmpty() ? rel : path + "." + rel; }
    private Object getDefault(String rel) {
        Configuration d = root().defaults;
        return d == null ? null : d.get(full(rel));
    }

    @Override public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }
    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }
    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection s) s.collect(out, prefix + e.getKey() + ".", true);
        }
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    @Override public Object get(String path) { return get(path, getDefault(path)); }
    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        // Paths always split on '.' here; Bukkit takes the separator from the root configuration's
        // options.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override public void set(String path, Object value) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (section.map.get(parts[i]) instanceof MemorySection next) section = next;
            else if (value == null) return;
            else { MemorySection created = new MemorySection(section, parts[i]); section.map.put(parts[i], created); section = created; }
        }
        String key = parts[parts.length - 1];
        // A Map value becomes a nested section in this stub, while Bukkit's set stores the map as
        // given.
        if (value == null) section.map.remove(key);
        else if (value instanceof Map<?, ?> m) section.createSection(key, m);
        else section.map.put(key, value);
    }

    @Override public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection owner = dot < 0 ? this : (MemorySection) (get(path.substring(0, dot), null) instanceof MemorySection s ? s : createSection(path.substring(0, dot)));
        String key = path.substring(dot + 1);
        MemorySection created = new MemorySection(owner, key);
        owner.map.put(key, created);
        return created;
    }
    protected ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) ((MemorySection) section).createSection(key, m);
            else section.set(key, e.getValue());
        }
        return section;
    }

    /** Bukkit: null when neither the file nor the defaults have it; a new (empty) section when only the defaults do. */
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public String getString(String path) { Object d = getDefault(path); return getString(path, d == null ? null : d.toString()); }
    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }
    @Override public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }
    @Override public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        // String items are trimmed before parsing here, so " 5 " gives 5, while Bukkit parses them
        // as they are and skips such an item.
        if (list != null) for (Object o : list) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof Character c) out.add((int) c);
            else if (o instanceof String s) try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** Nested plain maps (sections converted back), for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}

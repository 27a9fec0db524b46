// Stand-in for Paper's FileConfiguration (not the real API): YAML values by dotted path, falling
// back to the defaults from the plug-in's own config.yml.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<?, ?> values;
    private final Map<?, ?> defaults;

    public FileConfiguration(Map<?, ?> values, Map<?, ?> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object v = find(values, path);
        return v != null ? v : find(defaults, path);
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    private static Object find(Map<?, ?> map, String path) {
        Object v = map;
        for (String key : path.split("\\.")) {
            if (!(v instanceof Map<?, ?> m)) return null;
            v = m.get(key);
        }
        return v;
    }
}

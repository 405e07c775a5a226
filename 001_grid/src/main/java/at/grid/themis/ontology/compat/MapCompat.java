/*
 * Static helpers only; the private constructor blocks instances.
 */
package at.grid.themis.ontology.compat;

import java.util.Map;

/**
 * Map helpers shared by the ontology classes.
 */
public final class MapCompat {

    private MapCompat() {
    }

    /**
     * Returns the value stored for key, or def when the map holds no value for it.
     */
    public static <K, V> V getOrDefault(Map<K, V> map, Object key, V def) {
        // A key mapped to null also gives def, because only the looked-up value is tested, not
        // whether the key exists.
        V value = map.get(key);
        return value != null ? value : def;
    }
}

/*
 * Keeps loaded elements in one map per user so that later loads can reuse them. Users are keyed by
 * id, and a null user gets the shared key "". All map access is synchronized on the cache. Entries
 * are added through updateCache, dropped for every user by removeElement, and dropped all at once
 * by clear.
 */
package at.grid.cms.content;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;

import java.util.HashMap;
import java.util.List;

/**
 * Per-user cache of loaded elements, keyed by element id. It is off until setEnabled(true);
 * while off, lookups miss and updates are ignored.
 */
public class ElementCache {

    protected CmsApplication app;
    private boolean enabled = false;
    private final HashMap<String, HashMap<Long, CmsElement>> cache = new HashMap<>();

    public ElementCache(CmsApplication app) {
        this.app = app;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Switching the cache on or off empties it. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        clear();
    }

    public synchronized void clear() {
        cache.clear();
    }

    private static String key(CmsUser user) {
        return user == null ? "" : Long.toString(user.getId());
    }

    /**
     * Returns the stored map itself, so changes to it show in the cache; for an unknown user an
     * empty map is returned and not stored.
     */
    public synchronized HashMap<Long, CmsElement> getUserCache(CmsUser user) {
        HashMap<Long, CmsElement> m = cache.get(key(user));
        return m == null ? new HashMap<>() : m;
    }

    public synchronized void putUserCache(CmsUser user, HashMap<Long, CmsElement> usercache) {
        if (enabled) cache.put(key(user), usercache);
    }

    /** The cached element or null. */
    public synchronized CmsElement getElement(long id, CmsUser user) {
        if (!enabled) return null;
        return getUserCache(user).get(id);
    }

    public synchronized void updateCache(long id, CmsElement e, CmsUser user) {
        // Null elements and negative ids are ignored.
        if (e == null || id < 0) return;
        HashMap<Long, CmsElement> usercache = getUserCache(user);
        usercache.put(id, e);
        // Storing the map back registers a newly created one; while the cache is disabled
        // putUserCache drops it, so nothing is kept.
        putUserCache(user, usercache);
    }

    /** Removes the element from the caches of all users. */
    public synchronized void removeElement(long id) {
        for (HashMap<Long, CmsElement> m : cache.values()) m.remove(id);
    }

    public synchronized void removeElement(List<Long> ids) {
        if (ids == null) return;
        for (Long id : ids) removeElement(id.longValue());
    }
}

/*
 * Extends the generic element with a login flag and group memberships, kept as an ordered map from
 * group id to a rights value. postLoad refills that map from tdtaUserGroup after the user is read.
 * postSave replaces all of the user's rows there after it is written. The map in memory is
 * therefore the complete membership list that the next save stores. Language and locale come from
 * application properties rather than from the user record.
 */
package at.grid.cms.element;

import at.grid.cms.storage.DataRecord;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A user of the application (element type "user", table tdtaUser). Elements are read and
 * written for a user; its group memberships with their rights are kept in tdtaUserGroup.
 */
public class CmsUser extends CmsElement {

    /**
     * Only held in memory; it is neither loaded nor saved.
     */
    private boolean authenticated = false;
    /**
     * Group id to rights value, in insertion order; postSave writes exactly these entries.
     */
    private final LinkedHashMap<Long, Long> groups = new LinkedHashMap<>();

    public String getUsername() {
        return getAttributeValue("username");
    }

    @Override
    public String getTitle() {
        return getUsername();
    }

    /** The content language of the user: the application's primary language. */
    public String getCurrentLanguage() {
        // Falls back to "de" when the user has no application.
        return app == null ? "de" : app.getPrimaryLang();
    }

    /** The locale for texts and formats: user.language / user.country of the application. */
    public Locale getCurrentLocale() {
        if (app == null) return Locale.getDefault();
        // For example, user.language "DE" and user.country "AT" give de_AT; without user.language
        // the primary language is used, and without user.country the locale has no country.
        return new Locale(app.getProperty("user.language", getCurrentLanguage()).toLowerCase(), app.getProperty("user.country", ""));
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /** Sets the main group; the user becomes a member of it. */
    public void setMainGroup(long idgroup, CmsUser user) {
        getLongAttribute("maingroup").setValue(idgroup);
        // A new membership gets rights 4; an existing membership keeps its rights value.
        if (!groups.containsKey(idgroup)) groups.put(idgroup, 4L);
    }

    public long getMainGroupId() {
        // -1 when the maingroup attribute has no value, which getMainGroup treats as no group.
        return hasAttributeValue("maingroup") ? getLongAttribute("maingroup").getLong() : -1;
    }

    /** The main group element, or null. */
    public CmsGroup getMainGroup() {
        long id = getMainGroupId();
        if (id < 0 || app == null) return null;
        CmsElement g = app.loadElement(id, this);
        // An id that loads to anything other than a group gives null.
        return g instanceof CmsGroup ? (CmsGroup) g : null;
    }

    /** Adds a group membership with the rights value; stored on save. */
    public void addGroup(long idgroup, long rights) {
        // An existing membership for the same group has its rights replaced.
        groups.put(idgroup, rights);
    }

    public Map<Long, Long> getGroups() {
        // The map itself is returned, so changes made through it are stored at the next save.
        return groups;
    }

    @Override
    protected void postLoad() {
        groups.clear();
        // Rows with a missing idgroup map to -1 and a missing rights value to 0; clearing first
        // drops memberships read earlier.
        for (DataRecord rec : app.getDatastorage().query("SELECT idgroup, rights FROM tdtaUserGroup WHERE iduser=?", getId()).getResult())
            groups.put(rec.getLong("idgroup", -1), rec.getLong("rights", 0));
    }

    @Override
    protected void postSave() {
        // All rows are deleted before the map is re-inserted, so a group removed from the map also
        // disappears from the table.
        app.getDatastorage().update("DELETE FROM tdtaUserGroup WHERE iduser=?", getId());
        for (Map.Entry<Long, Long> g : groups.entrySet())
            app.getDatastorage().update("INSERT INTO tdtaUserGroup (iduser, idgroup, rights) VALUES (?,?,?)", getId(), g.getKey(), g.getValue());
    }
}

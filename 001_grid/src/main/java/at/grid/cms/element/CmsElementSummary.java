/*
 * Holds the light list view of a CMS element. It is filled from the meta_ columns of a search
 * record, from a bare id and title, or from a loaded element. The full element is not read until
 * getElement needs it: it is then loaded by id through the application and kept, and getId, isNew
 * and getIconFile defer to that kept element from then on. save writes the kept element and, on
 * success, copies its values back through update, so the summary matches what was stored.
 */
package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.storage.DataRecord;

import java.util.Date;

/**
 * Short summary of an element (id, type, title, summary, uuid, last edit) as read from a search
 * result, or taken from a loaded element. The full element is loaded on demand.
 */
public class CmsElementSummary {

    /**
     * May be null; then lastedit is read without a time zone and getElement never loads anything.
     */
    private final CmsApplication app;
    /**
     * The user that getElement() loads with; when null, the application's admin user is used.
     */
    private CmsUser user;
    /**
     * -1 stands for no stored element, for example the "-" entry of a selection list.
     */
    private long id = -1;
    private String elementcode = null;
    private String title = null;
    private String summary = null;
    private String uuid = null;
    private String lang = null;
    private Date lastedit = null;
    private boolean trash = false;
    /**
     * The kept element; once set, getElement returns it and never loads again.
     */
    private CmsElement element = null;
    /**
     * Filled from the search column "file"; otherwise getIconFile works it out from the kept
     * element and caches it here.
     */
    private String iconFile = null;

    /** From a search record with the meta_ columns. */
    public CmsElementSummary(CmsApplication app, DataRecord rec, CmsUser user) {
        this.app = app;
        this.user = user;
        // A record without meta_id gives -1, so the summary counts as new and cannot load an
        // element.
        id = rec.getLong("meta_id", -1);
        elementcode = rec.getString("meta_elementtype");
        title = rec.getString("meta_title");
        summary = rec.getString("meta_summary");
        uuid = rec.getString("meta_uuid");
        lang = rec.getString("meta_lang");
        trash = rec.getBoolean("meta_trash", false);
        // The date is read in the application's time zone, or with a null zone when there is no
        // application.
        lastedit = rec.getDate("meta_lastedit", null, app == null ? null : app.getTimeZone());
        iconFile = rec.getString("file");
    }

    /**
     * Without a user, getElement() falls back to the application's admin user.
     */
    public CmsElementSummary(CmsApplication app, DataRecord rec) {
        this(app, rec, null);
    }

    /** A summary with id and title only, e.g. the "-" entry of a selection list (id -1). */
    public CmsElementSummary(long id, String title, String lang, CmsApplication app, CmsUser user) {
        this.app = app;
        this.user = user;
        this.id = id;
        this.title = title;
        this.lang = lang;
    }

    /** The summary of a loaded element, which is kept. */
    public CmsElementSummary(CmsElement e) {
        this.app = e.getApplication();
        this.user = e.getCurrentUser();
        this.element = e;
        update(e);
    }

    /** Takes over id, type, title, summary and state from the element and keeps it. */
    public void update(CmsElement e) {
        // Keeping the element means later getElement calls return this instance instead of loading
        // by id.
        element = e;
        id = e.getId();
        elementcode = e.getElementcode();
        title = e.getTitle();
        summary = e.getSummary();
        uuid = e.getUUIDasString();
        lang = e.getLang();
        trash = e.isTrash();
        lastedit = e.getLastEdit();
    }

    /** The id; a kept element linked before it was stored gives its id once stored. */
    public long getId() { if (id < 0 && element != null) id = element.getId(); return id; }
    public String getElementcode() { return elementcode; }
    public String getElementtype() { return elementcode; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSummary() { return summary; }
    public String getUUIDstring() { return uuid; }
    public String getLang() { return lang; }
    public Date getLastEdit() { return lastedit; }
    public boolean isTrash() { return trash; }
    public CmsApplication getApplication() { return app; }
    public void setCurrentUser(CmsUser user) { this.user = user; }

    /** The file name of the element's icon: column "file" of the search, else its "file" upload. */
    public String getIconFile() {
        // Only tried when the search gave no "file" value and the kept element has an upload
        // attribute "file"; the first upload item's name is then cached.
        if (iconFile == null && element != null && element.hasAttribute("file")
                && element.getAttribute("file") instanceof at.grid.cms.attribute.UploadAttribute)
            iconFile = element.getUploadAttribute("file").getFirstUploadItemName();
        return iconFile;
    }

    public at.grid.cms.swing.CmsBasicElement toBasicElement() {
        return new at.grid.cms.swing.CmsBasicElement(this);
    }

    /** True while the element has not been stored yet. */
    public boolean isNew() {
        // A kept element decides by its own state; without one, a negative id means not stored.
        if (element != null) return element.isNew();
        return id < 0;
    }

    /** The full element: the kept one, else loaded by id (null for id -1). */
    public CmsElement getElement() {
        return getElement(user);
    }

    public CmsElement getElement(CmsUser u) {
        if (element != null) return element;
        // Nothing is cached in this case, so a later call tries again, for example after the id
        // has been set.
        if (id < 0 || app == null) return null;
        // Order of users: the argument, then the summary's user, then the application's admin
        // user.
        element = app.loadElement(id, u != null ? u : (user != null ? user : app.getAdminUser()));
        return element;
    }

    /** Saves the kept element (loading it first if needed). */
    public boolean save() {
        CmsElement e = getElement();
        if (e == null) return false;
        boolean ok = e.save();
        // After a successful save the element may have a new id or last-edit date; update copies
        // them into the summary.
        if (ok) update(e);
        return ok;
    }

    public boolean equalsId(CmsElementSummary s) {
        // A null summary never matches.
        return s != null && s.getId() == id;
    }

    @Override
    public String toString() {
        // A null title shows as an empty string, for example for the "-" entry of a list.
        return title == null ? "" : title;
    }
}

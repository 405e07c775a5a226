/*
 * Holds a snapshot of one element's id, UUID, type, title, last-edit date and trash flag, built
 * either from a stored data record or by loading the element through the project. Snapshots are
 * compared by edit date or by type plus title.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisProject;

import java.util.Date;
import java.util.UUID;

public class SynchronisationFeature {
	
	
	long id;
	UUID uuid;
	Date lastedit;
	String elementtype;
	String title;
	boolean deleted;
	
	public SynchronisationFeature(DataRecord rec, ThemisProject p) {
		this.id = rec.getLong("idelement");
		this.uuid = UUID.fromString(rec.getString("uuid"));
		this.lastedit = rec.getDate("metalastedit", p.getTimeZone());
		this.elementtype = rec.getString("elementtype");
		this.title = rec.getString("title");
		this.deleted = rec.getBoolean("deleted");
	}
	
	/**
	 * The stored id is the loaded id shifted by delta, so id 10 with delta 1000 gives 10010.
	 */
	public SynchronisationFeature(long id, ThemisProject p, long delta) {
		CmsElement e = p.loadElement(id, p.getUser());
		this.id = id + delta;
		this.uuid = e.getUUID();
		this.lastedit = ((DateAttribute)e.getAttribute("meta_lastedit")).getDate();
		this.elementtype = e.getElementcode();
		this.title = e.getTitle();
		this.deleted = e.isTrash();
	}

	/**
	 * A null date on this side always yields false, even when the other date is also null.
	 */
	public boolean isSameDate(SynchronisationFeature e) {
		if (lastedit == null)
			return false;
		return lastedit.equals(e.lastedit);
	}
	
	
	/**
	 * Titles count as equal only when the element types also match.
	 */
	boolean compareTitle(SynchronisationFeature em) {
		if (!this.elementtype.equals(em.elementtype))
			return false;
		return this.title.equals(em.title);
	}
        @Override
	public String toString() {
		return elementtype + " [" + id + "]: " + title;
	}

	public UUID getUuid() {
		return uuid;
	}
	
	public String getElementtype() {
		return elementtype;
	}

	public String getTitle() {
		return title;
	}
	
	
	
}

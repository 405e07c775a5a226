package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisProject;

import java.util.Date;
import java.util.UUID;

/**
 * Feature for synchronisation containing just basic information about the underlying element.
 * Usually an element consists of many attributes and records in referenced and attached tables.
 * 
 * In this case only the simple information is loaded.
 */
public class SynchronisationFeature
{
	long id;
	UUID uuid;
	Date lastedit;
	String elementtype;
	String title;
	boolean deleted;

	public SynchronisationFeature(DataRecord rec, ThemisProject p)
	{
		id = rec.getLong("idelement");
		uuid = UUID.fromString(rec.getString("uuid"));
		lastedit = rec.getDate("metalastedit", p.getTimeZone());
		elementtype = rec.getString("elementtype");
		title = rec.getString("title");
		deleted = rec.getBoolean("deleted");
	}

	/**
	 * The element is loaded under the given id, but the stored id is id + delta. For example, id
	 * 40 with delta 100 is stored as 140.
	 */
	public SynchronisationFeature(long id, ThemisProject p, long delta)
	{
		CmsElement e = p.loadElement(id, p.getUser());

		this.id = id + delta;
		this.uuid = e.getUUID();
		this.lastedit = ((DateAttribute)e.getAttribute("meta_lastedit")).getDate();
		this.elementtype = e.getElementcode();
		this.title = e.getTitle();
		this.deleted = e.isTrash();
	}

	/**
	 * A feature without a last-edit date never matches, even when the other also has none.
	 */
	public boolean isSameDate(SynchronisationFeature e)
	{
		if (lastedit == null)
			return false;

		return lastedit.equals(e.lastedit);
	}

	/**
	 * Two features match only when both element type and title are equal; a type mismatch ends the
	 * check before titles are compared.
	 */
	boolean compareTitle(SynchronisationFeature em)
	{
		// different element type -> not synchronisable
		if (!elementtype.equals(em.elementtype))
			return false;

		// same title -> synchronisable
		return title.equals(em.title);
	}

	public String toString()
	{
		return elementtype + " [" + id + "]: " + title;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	public String getElementtype()
	{
		return elementtype;
	}

	public String getTitle()
	{
		return title;
	}
}

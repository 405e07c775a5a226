package at.grid.themis.ontology.sync;

import at.grid.cms.content.Keytable;
import at.grid.themis.ontology.ThemisProject;

/**
 * Updates the ID of an entry in a project (requires manual ID entry)
 */
public class UpdateKeytableId extends SynchronisationTask
{
	private long oldId = -1;
	private long newId = -1;
	private Keytable tbl = null;

	public UpdateKeytableId(Keytable tbl, long oldId, long newId)
	{
		super(((ThemisProject) tbl.getApplication()).getUser().getCurrentLanguage());
		this.tbl = tbl;
		this.oldId = oldId;
		this.newId = newId;
	}

	/**
	 * No check is made that newId is free in the table; the caller must supply an unused id.
	 */
	public void execute()
	{
		this.tbl.updateId(oldId, newId);
	}

	public int getCategory()
	{
		return SynchronisationTask.KEYTABLE;
	}

	public String getCode()
	{
		return tbl.getCode();
	}

	public String getTitle()
	{
		// doesn't matter also in which working language
		return tbl.getTerm(oldId, language);
	}

	public long getIdWork()
	{
		return oldId;
	}

	/**
	 * Reports the target id here, since this task touches only one project.
	 */
	public long getIdMaster()
	{
		return newId;
	}

	// text is not localized
	public String getAction()
	{
		return "ID der Auswahloption in WORK anpassen";
	}
}

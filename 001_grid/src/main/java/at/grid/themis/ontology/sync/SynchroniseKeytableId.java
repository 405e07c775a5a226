package at.grid.themis.ontology.sync;

import at.grid.cms.content.Keytable;
import at.grid.themis.ontology.ThemisProject;

/**
 * Gives an entry the same new ID in the WORK and the MASTER keytable
 */
public class SynchroniseKeytableId extends SynchronisationTask
{
	private long idWork = -1;
	private long idMaster = -1;
	private Keytable tblWork = null;
	private Keytable tblMaster = null;

	public SynchroniseKeytableId(Keytable tblWork, Keytable tblMaster, long idWork, long idMaster)
	{
		super(((ThemisProject) tblWork.getApplication()).getUser().getCurrentLanguage());

		this.tblMaster = tblMaster;
		this.tblWork = tblWork;
		this.idWork = idWork;
		this.idMaster = idMaster;
	}

	public void execute()
	{
		// make sure the ID is unique
		long newId = tblMaster.getNextId();
		while (tblMaster.hasId(newId, language) || (tblWork.hasId(newId, language) && newId != idWork))
			newId++;

		// get an ID over all, so that no ID is used afterwards again
		tblWork.updateId(idWork, newId);
		tblMaster.updateId(idMaster, newId);
	}

	public int getCategory()
	{
		return SynchronisationTask.KEYTABLE;
	}

	public String getCode()
	{
		return tblWork.getCode();
	}

	public String getTitle()
	{
		// doesn't matter also in which working language
		return tblWork.getTerm(idWork, language);
	}

	public long getIdWork()
	{
		return idWork;
	}

	public long getIdMaster()
	{
		return -1;
	}

	// text is not localized
	public String getAction()
	{
		return "ID der Auswahloption mit MASTER abgleichen";
	}
}

/*
 * Reloads an observation element from the MASTER project by the id of the given element and saves
 * it again without changes, as a synchronisation step with no WORK counterpart.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;

/**
 * class to execute an observation update
 */
public class UpdateObservation extends SynchronisationTask
{
	private CmsElement obs = null;
	private ThemisProject master = null;

	public UpdateObservation(ThemisProject master, CmsElement o)
	{
		super(master.getUser().getCurrentLanguage());

		this.master = master;
		obs = o;
	}

	public void execute()
	{
		// obs.getId() is used as the MASTER id, so the given element must carry its MASTER id;
		// getIdMaster reports the same id.
		CmsElement eleMaster = master.loadElement(obs.getId(), master.getUser());

		// reload the observation in MASTER and save it again
		eleMaster.save();
	}

	public int getCategory()
	{
		return SynchronisationTask.ELEMENT;
	}

	public String getCode()
	{
		return obs.getElementcode();
	}

	public String getTitle()
	{
		return obs.getTitle() + (obs.isTrash() ? " [DELETED]" : "");
	}

	public long getIdWork()
	{
		return -1;
	}

	public long getIdMaster()
	{
		return obs.getId();
	}

	public String getAction()
	{
		return "Beobachtung aktualisieren und neu speichern";
	}
}

package at.grid.themis.ontology.sync;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisProject;

import java.util.List;

/**
 * Task for changing multiple IDs of elements as part of synchronisation process.
 * All element IDs above a minimum ID, and the references to them, are shifted by an offset.
 */
public class UpdateMultipleElementIds extends SynchronisationTask
{
	private long minimumId = -1;
	private long delta = -1;
	private ThemisProject project = null;

	/**
	 * lastId is the boundary: elements with a higher id are shifted by delta.
	 */
	public UpdateMultipleElementIds(ThemisProject p, long lastId, long delta)
	{
		super(p.getUser().getCurrentLanguage());

		project = p;
		this.minimumId = lastId;
		this.delta = delta;
	}

	public void execute()
	{
		// Selects ids strictly above minimumId, for example with minimumId 100 and delta 50,
		// element 101 becomes 151.
		List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idelement AS id FROM tdtaelement WHERE idelement > "
						+ minimumId + " ORDER BY idelement DESC", true).getResult();
		
		// highest IDs first, so that a shifted ID does not collide with one not yet shifted
		for (DataRecord rec : recs)
		{
			project.getDatastorage().executeUpdate("UPDATE tdtaElement SET idelement = idelement + " + delta + " WHERE idelement = " + rec.getLong("id"), true);
		}
	
		// all references to element IDs are shifted as well
		// (tdtaRelation has no cascade: its rows may name elements stored later, as in an import)
		project.getDatastorage().update("UPDATE tdtaRelation SET elementfrom = elementfrom + ? WHERE elementfrom > ?", delta, minimumId);
		project.getDatastorage().update("UPDATE tdtaRelation SET elementto = elementto + ? WHERE elementto > ?", delta, minimumId);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleProject SET projectid = projectid + " + delta + " WHERE projectid > " + minimumId, true);
		project.getDatastorage().executeUpdate("UPDATE tdtaElePlan SET calibplanfile = calibplanfile + " + delta + " WHERE calibplanfile > " + minimumId, true);
		project.getDatastorage().executeUpdate("UPDATE tdtaElePlan SET currentplanfile = currentplanfile + " + delta + " WHERE currentplanfile > " + minimumId, true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET idplan = idplan + " + delta + " WHERE idplan > " + minimumId, true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET idbuilding = idbuilding + " + delta + " WHERE idbuilding > " + minimumId, true);

		project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET templateid = templateid + " + delta + " WHERE templateid > " + minimumId, true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET templateid = templateid + " + delta + " WHERE templateid > " + minimumId, true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLog SET observationid = observationid + " + delta + " WHERE observationid > " + minimumId, true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLog SET eventid = eventid + " + delta + " WHERE eventid > " + minimumId, true);
	}

	public int getCategory()
	{
		return SynchronisationTask.ELEMENT;
	}

	public String getCode()
	{
		// text is not localized
		return "divers";
	}

	public String getTitle()
	{
		// doesn't matter also in which working language
		return "";
	}

	public long getIdWork()
	{
		return minimumId;
	}

	public long getIdMaster()
	{
		// Display only: the boundary after shifting, for example 100 + 50 = 150.
		return minimumId + delta;
	}

	// text is not localized
	public String getAction()
	{
		return "Element-IDs anpassen: Um " + delta + " erhöhen";
	}
}

/*
 * Copies one element from a work project into the master project, overwriting the master's element
 * with the same id. Observations are merged: the title, the info relations and the history of one
 * event are applied to the master element, which is then the one saved. Plans are saved as the
 * work element under the master, and plan files the master lacks are queued for copying. In both
 * cases the element history is copied afterwards, and a save with relations is queued as a
 * post-synchronisation task.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsObservation;

import java.util.List;

public class OverwriteElementInMaster extends SynchronisationTask {
	
	private SynchronisationFeature feature = null;

	public OverwriteElementInMaster(ThemisProject work, ThemisProject master, SynchronisationFeature f, long idEvent) {
		super(work.getUser().getCurrentLanguage());
		this.work = work;
		this.master = master;
		this.feature = f;
		this.idEvent = idEvent;
	}
	
	/**
	 * Used when a conflict is decided for the work version. It takes the work side's feature, the
	 * work and master projects and the event id from the conflict.
	 */
	public OverwriteElementInMaster(SynchronisationConflict conflict) {
		this(conflict.getWorkProject(), conflict.getMasterProject(), conflict.getSynchronisationFeature(), conflict.idEvent);
	}

	@Override
	public void execute() {
		CmsElement element = this.work.loadElement(feature.id, this.work.getUser());
		CmsHistory history = null;
		if ("observation".equals(element.getElementcode())) {
			history = ((CmsObservation)element).getHistory(this.idEvent);
			UploadAttribute historyUploads = history.getUploadAttribute("files");
			// Each upload in the event's history gets a new id and is flagged new with status 2
			// before that history is applied to the master element.
			for (UploadItem item : historyUploads.getAllUploadItems()) {
				item.createId();
				item.setNew(true);
				item.setStatus(2);
			}
			CmsElement elementMaster = this.master.loadElement(feature.id, this.master.getUser());
			elementMaster.setAttributeValue("title", element.getAttributeValue("title"));
			List<Long> ids = element.getRelationAttribute("infos").getElementIds();
			// The work infos are added to the master's relation without clearing it first, so
			// infos that only the master has are kept.
			for (long id : ids)
				elementMaster.getRelationAttribute("infos").add(id);
			((CmsObservation)elementMaster).applyHistory(history);
			// From here on, the master element is the one set up and saved below, not the work
			// element.
			element = elementMaster;
		} else if ("plan".equals(element.getElementcode())) {
			CmsElement masterPlan = this.master.loadElement(this.feature.id, this.master.getUser());
			List<Long> masterPlanfileIds = masterPlan.getRelationAttribute("planfiles").getElementIds();
			if (!masterPlanfileIds.contains(element.getLongAttribute("calibplanfile").getLong()))
				element.getLongAttribute("calibplanfile").setValue(element.getLongAttribute("calibplanfile").getLong());
			if (!masterPlanfileIds.contains(element.getLongAttribute("currentplanfile").getLong()))
				element.getLongAttribute("currentplanfile").setValue(element.getLongAttribute("currentplanfile").getLong());
			// Copy plan files that are missing in the master
			for (long idPlanfile : element.getRelationAttribute("planfiles").getElementIds()) {
				// Each work plan file id that is missing from the master's planfiles gets a
				// CopyElementToMaster task, which runs after this task.
				if (!masterPlanfileIds.contains(idPlanfile))
					this.addPostSynchronisationTask(new CopyElementToMaster(this.work, this.master, new SynchronisationFeature(idPlanfile, this.work, 0L), this.idEvent));
			}
		}
		element.setApplication(this.master);
		element.setNew(false);
		// Observations skip this step because their uploads reached the master through the applied
		// history.
		if (!"observation".equals(element.getElementcode()))
			updateUploads(element);
		element.save(true, true);
		this.copyElementHistory(this.feature.id, element.getId());
		this.addPostSynchronisationTask(new SaveWithRelations(this.master, element));
	}

	@Override
	public int getCategory() {
		return SynchronisationTask.ELEMENT;
	}

	@Override
	public String getCode() {
		return this.feature.elementtype;
	}

	@Override
	public String getTitle() {
		return this.feature.title+(this.feature.deleted ? " [DELETED]" : "");
	}

	@Override
	public long getIdWork() {
		return this.feature.id;
	}

	@Override
	public long getIdMaster() {
		// Returns the same id as getIdWork, because execute loads the element under feature.id in
		// both projects.
		return this.feature.id;
	}

	@Override
	public String getAction() {
		return "In MASTER überschreiben";
	}

}

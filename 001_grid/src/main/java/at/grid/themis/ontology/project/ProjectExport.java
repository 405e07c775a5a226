package at.grid.themis.ontology.project;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ProjectExport {

	/**
	 * Writes the open project into a subfolder of folder named after the project file's folder
	 * name: plan structure, templates, current content and one file per event from fromdate on.
	 * Does nothing when no project is open, so the getters below never return null here.
	 * Returns false when a file could not be written; the other files are still written.
	 */
	public static boolean exportProject(File folder, Date fromdate){
		
		ThemisProject project = ThemisApplication.getInstance().getProject();
		if(!project.isOpen()) return true;
		

		// create folder
		File fld = new File(folder,project.getThemisFile().getFolderName());
		fld.mkdirs();
		
		// save building and plan structure
		boolean ok = true;
		ThemisFile tf = getPlansThemisFile(project);
		try {
			ok &= tf.saveToFile(new File(fld,"plans.themis"), true);
		} catch (IOException e) {
			ok = false;
		}
		
		
		// store all templates				
		tf = getTemplatesThemisFile(project);
		try {
			ok &= tf.saveToFile(new File(fld,"templates.themis"), true);
		} catch (IOException e) {
			ok = false;
		}

		
		// store latest status of all
		tf = getContentThemisFile(project);
		try {
			// The content file name carries the current local time, so every export run adds a new
			// content file beside earlier ones.
			ok &= tf.saveToFile(new File(fld,"project" + Util.formatDate(new Date(), Util.DATETIME_ISO_NO_MILI, TimeZone.getDefault()) + ".themis"), true);
		} catch (IOException e) {
			ok = false;
		}
		
		// store all events separately
		ArrayList<CmsBasicElement> recs = project.getEventSearchResult(fromdate, null).getResultAsBasicElements();
		for(CmsBasicElement be: recs){
			
			// The search result only holds summaries; the full event is loaded to read its date
			// and title.
			CmsEvent ev = (CmsEvent)project.loadElement(be.getId(), project.getUser());
			tf = getEventThemisFile(project, ev);
			
			Date eventdate = ev.getEventDate();
			String eventtitle = String.valueOf(ev.getEventTitle()).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
			try {
				// The file name is built from event date and title, so two events with the same
				// date and title get the same name.
				ok &= tf.saveToFile(new File(fld,"event_" +  Util.formatDate(eventdate, Util.DATETIME_ISO_NO_MILI, TimeZone.getDefault()) + "_" + eventtitle + ".themis"), true);
				
			} catch (IOException e) {
				ok = false;
			}
		}
		return ok;
	}
	

	
	/**
	 * Building ids go in as content and plan ids as plans. Returns null when the project is
	 * closed.
	 */
	public static ThemisFile getPlansThemisFile(ThemisProject project){
		
		if(!project.isOpen()) return null;
		
		
		ThemisFile tf = new ThemisFile().setAsSpecific();

		// store all buildings
		ArrayList<CmsElementSummary> buildings = project.getBuildings();
		for(CmsElementSummary ele:buildings){
			tf.addContent(ele.getId());
		}
		
		// store all plans
		ArrayList<CmsElementSummary> plans = project.getPlans();
		for(CmsElementSummary ele:plans){
			tf.addPlan(ele.getId());
		}
		
		return tf;
	}
	
	
	
	/**
	 * Content is exported with images but without templates or icons. A copy of the application
	 * filter is cleared, so the user's active filter stays unchanged and does not narrow the
	 * exported ids.
	 */
	public static ThemisFile getContentThemisFile(ThemisProject project){
		if(!project.isOpen()) return null;
		
		ThemisFile tf = new ThemisFile();
		tf.setWithImages();
		tf.setWithoutTemplates();
		tf.setWithoutIcons();
		
		ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
		filter.setTriggerEnabled(false);
		filter.clearAll(false, null);
		
		tf.addContent(filter.getFilteredElementIds());
		
		return tf;
	}
	
	
	public static ThemisFile getEventThemisFile(ThemisProject project, CmsEvent ev){
		if(!project.isOpen()) return null;
		
		return new ThemisFile().setAsEvent(ev);
	}
	
	
	public static ThemisFile getTemplatesThemisFile(ThemisProject project){
		if(!project.isOpen()) return null;
		
		return new ThemisFile().setAsProjectTemplate();
	}
		
	
	
}

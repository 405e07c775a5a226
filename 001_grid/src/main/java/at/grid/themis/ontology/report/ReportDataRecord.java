/*
 * Holds one report entry: project, location, observation, image files and plan snippet. Callers
 * fill it through the setters and report code reads it back. Histories are always read through the
 * observation, so both history getters return null until an observation is set.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;

import java.io.File;
import java.util.ArrayList;

/**
 * ein Datensatz mit den Informationen eines Berichts: Projekt, Ort, Beobachtung, Bilder und Planausschnitt
 * 
 *
 */

public class ReportDataRecord {
	CmsProject project;
	CmsLocation loc;
	CmsObservation  obs;
	ArrayList<File> images;
	File	plansnippet;
	
	public ReportDataRecord(){}
			
	public CmsProject getProject() {
		return project;
	}

	public void setProject(CmsProject project) {
		this.project = project;
	}

	public CmsLocation getLocation() {
		return loc;
	}

	public void setLocation(CmsLocation loc) {
		this.loc = loc;
		// loc must not be null, since getPlan is called on it.
		loc.getPlan();
	}

	public CmsObservation getObservation() {
		return obs;
	}

	public void setObservation(CmsObservation obs) {
		this.obs = obs;
		// obs must not be null, since getContact is called on it.
		obs.getContact();
	}

	
	public CmsHistory getLatestHistory(){
		if(obs!=null) return obs.getLatestHistory();
		return null;
	}
	
	public ArrayList<CmsHistory> getHistories(){
		if(obs!=null) {
			ArrayList<CmsHistory> result = new ArrayList<CmsHistory>();
			// Builds a new list with each history cast to CmsHistory; an entry of any other type
			// throws ClassCastException.
			obs.getHistories().stream().forEach(h -> result.add((CmsHistory)h));
			return result;
		}
		return null;
	}
	
	public ArrayList<File> getImages() {
		return images;
	}

	public void setImages(ArrayList<File> images) {
		this.images = images;
	}

	public File getPlansnippet() {
		return plansnippet;
	}

	public void setPlansnippet(File plansnippet) {
		this.plansnippet = plansnippet;
	}



	/**
	 * Shows the project, observation and location titles, with NONE for unset ones; images and the
	 * plan snippet are left out.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("  project=" + (project==null?"NONE":project.getTitle()));
		sb.append(", obs=" + (obs==null?"NONE":obs.getTitle()));
		sb.append(", loc=" + (loc==null?"NONE":loc.getTitle()));
		return sb.toString();
	}
}

/*
 * Collects the data of one report entry as flat Properties maps keyed by attribute code, built
 * either from an observation or from a location. It also stores the project title and folder. Each
 * constructor fills the maps once and reads two location settings; after that the getters hand out
 * the stored maps and lists themselves, not copies. Images are kept as ReportDataRecordImage
 * objects, either on the record or on each ReportDataRecordHistory; both are inner classes bound
 * to this record.
 */
package at.grid.themis.ontology.report.pdf;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * OBSOLETE
 * replaced by "ReportDataRecord"
 * this version is for backward compatibility
 * 
 *
 */

public class ReportDataRecordOld {
	Properties locationProps				= new Properties();
	Properties observationProps				= new Properties();
	Properties eventProps					= new Properties();
	ArrayList<ReportDataRecordHistory> histories 	= new ArrayList<ReportDataRecordHistory>();
	Properties planProps 					= new Properties();
	ArrayList<ReportDataRecordImage> images			= new ArrayList<ReportDataRecordImage>();
	/**
	 * True only when an event was passed in, even if that event has no attributes.
	 */
	boolean event							= false;
	boolean building						= false;
	String project							;
	File projectFolder						;

	
	/**
	 * Flattens observation, location, plan, optional event and histories into Properties keyed by
	 * attribute code. With includeHistories every history is kept with its own images; otherwise
	 * only the history for the event, or the latest one when event is null.
	 */
	public ReportDataRecordOld(ThemisProject project, CmsObservation obs, CmsEvent event, boolean includeHistories, boolean includeAllImages, boolean imagesWithLocation, boolean imagesWithObservation, ArrayList<ThemisAttribute> ignoreAtts){
		
		// fill observation properties
		for(CmsAttribute att:obs.getAttributes()){
			// Properties rejects null keys and values with a NullPointerException, so every
			// attribute needs a non-null code and value here.
			observationProps.setProperty(att.getCode(), att.getValue());
		}
		// Holds the id of the observation's "type" key attribute as a decimal string; for example,
		// id 17 is stored as "17".
		observationProps.setProperty("idtype", Long.toString(obs.getKeyAttribute("type").getId()));
		
		// fullstring is the observation rendered as one string by toStringWithIgnore, with
		// ignoreAtts passed in.
		observationProps.setProperty("fullstring",obs.toStringWithIgnore("","\n",false, ignoreAtts));
		
		
		// fill location properties
		CmsLocation loc = obs.getLocation();
		for(CmsAttribute att:loc.getAttributes()){
			locationProps.setProperty(att.getCode(), att.getValue());
		}
		
		// Whether the prefix and suffix are included depends only on isUsed of the "prefixsuffix"
		// and "suffix" location settings.
		boolean usePrefix = ThemisApplication.getInstance().getSettings().getLocationAttribute("prefixsuffix").isUsed();
		boolean useSuffix = ThemisApplication.getInstance().getSettings().getLocationAttribute("suffix").isUsed();
		
		// Example: prenumber "A", number "12", postnumber "b" gives "A12b" with both flags on,
		// "A12" with only the prefix on, and "12" with neither.
		locationProps.setProperty("fullnumber", (usePrefix?loc.getAttributeValue("prenumber"):"") + loc.getAttributeValue("number") + (useSuffix?loc.getAttributeValue("postnumber"):"")); 
		
		
		CmsPlan plan = loc.getPlan();
		
		// A location without a plan leaves planProps empty, so hasPlan reports false.
		if(plan!=null){
			for(CmsAttribute att:plan.getAttributes()){
				planProps.setProperty(att.getCode(), att.getValue());
			}
			

			// Because buildingtitle is set whenever a plan exists, planProps is never empty here
			// for a location that has a plan.
			planProps.setProperty("buildingtitle", plan.getRelationAttribute("building").getFirstElementTitle());
			building = !plan.getRelationAttribute("building").isEmpty();
		}
			
		
		// fill event properties
		if(event!=null){
			for(CmsAttribute att:event.getAttributes()){
				eventProps.setProperty(att.getCode(), att.getValue());
			}
		}


		// fill history properties
		if(includeHistories){
			// Each history gets its own record, and its images depend only on
			// imagesWithObservation; includeAllImages has no effect in this branch.
			for(CmsElement hist:obs.getHistories()){
				histories.add(new ReportDataRecordHistory(project, hist, imagesWithObservation));
			}
		} else {
			// With no event, the latest history is used; otherwise it is the history matching the
			// event.
			CmsElement hist = event==null?obs.getLatestHistory():obs.getHistory(event);
			// When includeAllImages and imagesWithObservation are both true, the history gets no
			// images and the loop below attaches all observation uploads to the record instead.
			histories.add(new ReportDataRecordHistory(project,hist, imagesWithObservation && !includeAllImages));
			if(includeAllImages && imagesWithObservation) {
				// Uploads whose upload detail is 2L are skipped; each other upload is stored
				// together with the project's drawings for its id.
				for(UploadItem item:obs.getUploads(true)){
					if(item.getUploadDetail()!=2L) 
						addImage(item, project.getDrawings(item.getId()));
				}
			}
		}
		
		this.event = (event!=null);
		
		this.project = project.getProjectElement().getTitle();
		projectFolder = new File(project.getProjectFolder().getAbsolutePath());
	}


	/**
	 * Builds a record for a location with no observation, so observationProps and histories stay
	 * empty. It does not set buildingtitle, so hasPlan is false when the plan has no attributes.
	 */
	public ReportDataRecordOld(ThemisProject project, CmsLocation loc, CmsEvent event, boolean withImages){
		// fill location properties
		
		for(CmsAttribute att:loc.getAttributes()){
			locationProps.setProperty(att.getCode(), att.getValue());
		}
		
		boolean usePrefix = ThemisApplication.getInstance().getSettings().getLocationAttribute("prefixsuffix").isUsed();
		boolean useSuffix = ThemisApplication.getInstance().getSettings().getLocationAttribute("suffix").isUsed();
		
		locationProps.setProperty("fullnumber", (usePrefix?loc.getAttributeValue("prenumber"):"") + loc.getAttributeValue("number") + (useSuffix?loc.getAttributeValue("postnumber"):""));
		
		CmsPlan plan = loc.getPlan();
		
		if(plan!=null){
			for(CmsAttribute att:plan.getAttributes()){
				planProps.setProperty(att.getCode(), att.getValue());
			}
			building = !plan.getRelationAttribute("building").isEmpty();
		}
			
		// fill event properties
		if(event!=null){
			for(CmsAttribute att:event.getAttributes()){
				eventProps.setProperty(att.getCode(), att.getValue());
			}
		}
		this.event = (event!=null);
		
		// fill images
		if(withImages) {
			// Images come from the location's image uploads, using the same 2L skip rule as for
			// observations.
			for(UploadItem item:loc.getImageUploadItems()){
				if(item.getUploadDetail()!=2L) 
					addImage(item, project.getDrawings(item.getId()));
			}
		}
		
		this.project = project.getProjectElement().getTitle();
		projectFolder = new File(project.getProjectFolder().getAbsolutePath());
	}

	

	
	public ArrayList<ReportDataRecordHistory> getHistories(){
		return histories;
	}
	
	public Properties getObservation(){
		return observationProps;
	}
	
	
	public Properties getLocation(){
		return locationProps;
	}
	
	/**
	 * Depends only on whether planProps has entries, not on whether a plan object was present.
	 */
	public boolean hasPlan(){
		return !planProps.isEmpty();
	}
	
	
	public boolean hasBuilding(){
		return building; 
	}
	
	public Properties getPlan(){
		return planProps;
	}
	

	public boolean hasEvent(){
		return event;
	}
	
	public Properties getEvent(){
		return eventProps;
	}
	
	public String getProject(){
		return project;
	}
	
	public File getProjectFolder(){
		return projectFolder;
	}
	
	public void addImage(UploadItem item, ArrayList<SimpleGeometry> drawings){
		images.add(new ReportDataRecordImage(item, drawings));
	}
	
	public ArrayList<ReportDataRecordImage> getImages(){
		return images;
	}
	
	
	/**
	 * Inner class that holds one history's attributes, its eventdate and its own image list, which
	 * is separate from the outer record's images.
	 */
	class ReportDataRecordHistory {
		Properties historyProps					= new Properties();
		ArrayList<ReportDataRecordImage> images			= new ArrayList<ReportDataRecordImage>();
		Date date;
		
		public ReportDataRecordHistory(ThemisProject project, CmsElement hist, boolean includeImages){
			// Every history must have an "eventdate" date attribute, because it is read before
			// anything else.
			date = hist.getDateAttribute("eventdate").getDate();
			
			for(CmsAttribute att:hist.getAttributes()){
				historyProps.setProperty(att.getCode(), att.getValue());
			}
			if(includeImages) {
				// The cast requires hist to be a CmsHistory whenever includeImages is true.
				for(UploadItem item:((CmsHistory)hist).getImageUploadItems()){
					if(item.getUploadDetail()!=2L) 
						addImage(item, project.getDrawings(item.getId()));
				}
			}

		}
		
		public Date getDate(){
			return date;
		}
		
		public Properties getProperties(){
			return historyProps;
		}
		
		
		/**
		 * Adds to this history's own list. It is final, so the call from the constructor can never
		 * reach an override.
		 */
		public final void addImage(UploadItem item, ArrayList<SimpleGeometry> drawings){
			images.add(new ReportDataRecordImage(item, drawings));
		}
		
		public ArrayList<ReportDataRecordImage> getImages(){
			return images;
		}
		
		
	
	}
	
	/**
	 * Keeps the upload item, the file it returned when this object was built, and the drawings for
	 * that image.
	 */
	class ReportDataRecordImage {
		UploadItem item;
		File f;
		ArrayList<SimpleGeometry> drawings;
		
		public ReportDataRecordImage(UploadItem item, ArrayList<SimpleGeometry> drawings) {
			this.item = item;
			f = item.getFile();
			this.drawings = drawings;
		}
		
	}
}

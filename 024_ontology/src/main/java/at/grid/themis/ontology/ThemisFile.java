/*
 * Builds and reads ".themis" ZIP packages that move project content between the project database
 * and a file. Fluent setters collect element, plan and attachment ids and a content type.
 * saveToFile derives section flags from that type, writes through a ThemisFileOutputter and stores
 * an MD5 over the sorted part hashes. analyseThemisFile counts element kinds from entry names and
 * reads project.xml. Both load methods reuse that analysis, import event, keytables and settings,
 * then save each element twice: without relations, then after mapping file ids to database ids.
 * Flags and event set by one call persist into later calls.
 */
package at.grid.themis.ontology;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementXml;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.Dialogs;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ThemisFile {

	/**
	 * The application and its current project are captured when the instance is created, so every
	 * later save or load works on that project.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	
	/**
	 * Extra files copied into the package under their own file names, after the template sections
	 * and before the content elements.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	/**
	 * Project element parsed from project.xml by analyseThemisFile; for archives and trash the
	 * load methods compare its UUID with the open project's UUID.
	 */
	private CmsElementXml projectXml = null;
	/**
	 * When set, loading a package that is neither template, archive nor trash overwrites the open
	 * project element's attributes and uploads from project.xml.
	 */
	private boolean applyProjectAttributes = false;
	/**
	 * Typed as CmsElement, but every assignment in this class stores a CmsEvent or null, which is
	 * why the casts to CmsEvent below hold; loading replaces it with the imported or newly created
	 * event.
	 */
	private CmsElement event = null;
	/**
	 * True after setEvent received an event, or after analyseThemisFile saw an "event.xml" entry.
	 */
	private boolean withEvent = false;
	/**
	 * Element ids to export; saveToFile writes each one and pulls in related locations, icons and
	 * infos.
	 */
	private ArrayList<Long> contentIds = new ArrayList<Long>();
	/**
	 * Last analysed file; the load methods re-run analysis only when the path they are given
	 * differs from this one.
	 */
	private File analysedFile = null;
	/**
	 * The counts below are filled from entry names by analyseThemisFile and reset at the start of
	 * each analysis.
	 */
	private int countTemplate;
	private int countObservation;
	private int countLocation;
	private int countPlan;
	/**
	 * Sum of all counted element entries; the load methods size their progress bar from it.
	 */
	private int countElements;
	/**
	 * Highest numeric id found in the second underscore-separated part of "_element.xml" entry
	 * names; loading moves the id sequence past it.
	 */
	private long maxIdInFile;
	private ArrayList<Long> planIds = new ArrayList<Long>();
	/**
	 * Only filled for templates, where saveToFile replaces it with all info texts not already tied
	 * to templates.
	 */
	private ArrayList<Long> documentIds = new ArrayList<Long>();
	/**
	 * When set, saving adds the plan of each exported location to planIds, along with any building
	 * of those plans.
	 */
	private boolean addPlansForLocations = false;
	private boolean withTemplates = false;
	private boolean withImages = false;
	/**
	 * Section defaults; saveToFile overwrites several of these per content type, and the new
	 * values stay on the instance for later saves.
	 */
	private boolean withContacts = true;
	private boolean withKeytables = true;
	private boolean withTrash = false;
	private boolean withFilter = true;
	private boolean withSettings = true;
	private boolean withProject = true;
	public static enum ContentType {TEMPLATE, ARCHIVE, TRASH, PROJECT, CONTENT, REPORTTEMPLATE, EVENT, PLANNEDEVENT, FILTER};
	/**
	 * FILTER, EVENT and PLANNEDEVENT have no case in the saveToFile switch, so with the default
	 * type the flags above are used unchanged.
	 */
	private ContentType contentType = ContentType.FILTER;
	/**
	 * Optional while saving, where a null handler just skips progress; the load methods install a
	 * DefaultProgressHandler when none is set.
	 */
	private ProgressHandler ph;
	/**
	 * Filled only by saveToFile, from the joined sorted hashes of every written part.
	 */
	private String md5;
	

	public ThemisFile(){
	}


	public ThemisFile(ProgressHandler ph){
		this.ph = ph;
	}
	
	public ThemisFile setProgressHandler(ProgressHandler ph){
		this.ph = ph;
		return this;
	}
	
	/**
	 * Get the MD5 hash computed over the saved content.
	 * @return the MD5 hash, or null if nothing was saved yet
	 */
	public String getMd5(){
		return md5;
	}
	
	/**
	 * A null event clears the event and withEvent together.
	 */
	public ThemisFile setEvent(CmsEvent event){
		this.event = event;
		withEvent = (event != null);
		return this;
	}

	
	/**
	 * Negative ids and ids that do not load as a CmsEvent leave the instance without an event.
	 */
	public ThemisFile setEvent(long id){
		this.event = null;
		if (id >= 0){
			CmsElement e = project.loadElement(id, project.getUser());
			if (e instanceof CmsEvent){
				this.event = (CmsEvent) e;
			}
		}
		withEvent = (this.event != null);
		return this;
	}
	
	
	/**
	 * Check whether an event is set or the analysed file contains an "event.xml" entry.
	 * @return true if there is an event
	 */
	public boolean hasEvent(){
		return withEvent;
	}
	
	public CmsEvent getEvent(){
		return (CmsEvent) event;
	}
	
	/**
	 * Null files are ignored, so callers can pass optional attachments directly.
	 */
	public ThemisFile addFile(File f){
		if (f != null){
			this.files.add(f);
		}
		return this;
	}
	
	public ThemisFile addFiles(ArrayList<File> files){
		if (files != null){
			this.files.addAll(files);
		}
		return this;
	}
	

	
	public ThemisFile setWithTemplates(){
		withTemplates = true;
		return this;
	}
	
	/**
	 * Sets the flag that is passed to the outputter for every content element written in
	 * saveToFile.
	 */
	public ThemisFile setWithAllImages(){
		this.withImages = true;
		return this;
	}
	
	public ThemisFile setWithRelevantImages(){
		this.withImages = true;
		return this;
	}
	
	/**
	 * Ids are appended as given, after any added earlier; a null list is ignored.
	 */
	public ThemisFile addContent(ArrayList<Long> ids){
		if (ids != null){
			this.contentIds.addAll(ids);
		}
		return this;
	}
	
	
	/**
	 * Negative ids are dropped, so a "no element" value of -1 can be passed without checking.
	 */
	public ThemisFile addContent(long id){
		if (id >= 0){
			this.contentIds.add(id);
		}
		return this;
	}

	public ThemisFile addPlans(ArrayList<Long> ids){
		if (ids != null){
			this.planIds.addAll(ids);
		}
		return this;
	}
	
	/**
	 * Negative ids are dropped; the plan and its building are written after all content elements.
	 */
	public ThemisFile addPlan(long id){
		if (id >= 0){
			this.planIds.add(id);
		}
		return this;
	}
	
	public ThemisFile setWithPlansForLocations(){
		this.addPlansForLocations = true;
		return this;
	}
	
	/**
	 * Only stores the type; the section flags are derived from it when saveToFile runs.
	 */
	public ThemisFile setContentType(ContentType c){
		this.contentType = c;
		switch (c){
		}
		
		return this;
	}
	
	/**
	 * Also set by analyseThemisFile and the load methods when the ZIP has a "template" entry.
	 */
	public ThemisFile setAsProjectTemplate(){
		this.contentType = ContentType.TEMPLATE;
		return this;
	}
	
	public boolean isProjectTemplate(){
		return this.contentType == ContentType.TEMPLATE;
	}
	
	public ThemisFile setAsArchive(){
		this.contentType = ContentType.ARCHIVE;
		return this;
	}

	
	public boolean isArchive(){
		return this.contentType == ContentType.ARCHIVE;
	}
	
	
	public ThemisFile setAsTrash(){
		this.contentType = ContentType.TRASH;
		return this;
	}
	
	public boolean isTrash(){
		return this.contentType == ContentType.TRASH;
	}
	
	/**
	 * With this type saveToFile turns on every section, including trash, filters, settings and
	 * images.
	 */
	public ThemisFile setAsFullProject(){
		this.contentType = ContentType.PROJECT;
		return this;
	}
	
	
	/**
	 * Only affects loading: project.xml is applied to the open project element when the package is
	 * not a template, archive or trash.
	 */
	public ThemisFile setApplyProjectAttributes(){
		this.applyProjectAttributes = true;
		return this;
	}

	
	public boolean hasAnalysedFile(){
		return analysedFile != null;
	}
	
	public int getCountTemplate() {
		return countTemplate;
	}

	public int getCountObservation() {
		return countObservation;
	}

	public int getCountLocation() {
		return countLocation;
	}

	public int getCountPlan() {
		return countPlan;
	}

	public CmsElementXml getProjectInFile() {
		return projectXml;
	}

	/**
	 * The target lives in the application temp folder and any file already there under that name
	 * is replaced without a dialog.
	 */
	public File saveToTempFile(String name) throws IOException{
		File tempfile = new File(app.getApplicationDataTempFolder(), name);
		// we're not asking
		this.saveToFile(tempfile, true);
		return tempfile;
	}
	
	
	/**
	 * 
	 * @param themisfile
	 * @param forceOverwrite
	 * @return true in case the file was saved
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public boolean saveToFile(File themisfile, boolean forceOverwrite) throws FileNotFoundException, IOException{
		// An existing file is replaced only when overwrite is forced or confirmed. A declined
		// confirmation returns false without writing.
		if (themisfile.exists()){
			if (!forceOverwrite && !app.getDialog().showConfirmDialog("ask.overwrite-file")){
					return false;
			}
		}
		
		// save to a temp file
		File f = new File(app.getApplicationDataTempFolder(), Long.toString(new Date().getTime()));
		ThemisFileOutputter out;
		out = new ThemisFileZipOutputter(f);
		// On outputter errors the partial temp file is removed and the existing target stays as it
		// was.
		if (!saveToFile(out, forceOverwrite)) {
			if (f.exists()) Util.delete(f);
			return false;
		}
		
		//copy temp file to final file
		if (themisfile.exists()) themisfile.delete();
		Util.copy(f, themisfile);
		// The result reports whether the copy produced a regular file at the target path.
		return themisfile.isFile();
	}
	
	/**
	 * Writes the package unpacked into a folder; an existing folder's content is deleted once
	 * overwrite is forced or confirmed, and a declined confirmation returns false before anything
	 * is written.
	 */
	public boolean saveToFolder(File fld, boolean forceOverwrite) throws FileNotFoundException, IOException{
		if (fld.exists()){
			if (forceOverwrite || app.getDialog().showConfirmDialog("ask.overwrite-file")){
				Util.deleteContent(fld);
			}
			else{
					return false;
			}
		}
		fld.mkdirs();
		
		// save to a folder
		ThemisFileFolderOutputter out = new ThemisFileFolderOutputter(fld);
		saveToFile(out, forceOverwrite);
		return true;
	}
	
	/**
	 * Save the content of this ThemisFile using the given outputter.
	 * @param out
	 * @param forceOverwrite
	 * @return false if the outputter reported errors
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public boolean saveToFile(ThemisFileOutputter out, boolean forceOverwrite) throws FileNotFoundException, IOException{
        // The bar starts at a fixed range of 100 until the real number of steps is known below.
        if (ph != null){
        	ph.switchToDeterminate(100);
        	ph.progress("Vorbereitungen ...", 0);
        }
        
		// One hash per written section or element; sorted before joining so the final MD5 does not
		// depend on write order.
		ArrayList<String> md5s = new ArrayList<String>();

		// Only the types listed here change the flags; ARCHIVE just adds its marker and keeps the
		// current flags.
		switch (contentType){
			case ARCHIVE:
				// The "archive", "trash" and "template" marker entries are what the load methods
				// look for to pick their import mode.
				out.write("archive", "true");
				break;
				
			case TRASH:
				out.write("trash", "true");
				// Trash packages carry trashed elements plus the project element, without
				// keytables, contacts, filters or settings.
				withKeytables = false;
				withContacts = false;
				withTrash = true;
				withFilter = false;
				withSettings = false;
				break;
				
			case REPORTTEMPLATE:
				withProject = false;
				withKeytables = false;
				withContacts = false;
				withTrash = true;
				withFilter = false;
				withSettings = false;
				break;
				
			// CONTENT leaves contacts, trash and filter flags as they currently are.
			case CONTENT:
				withProject = true;
				withKeytables = true;
				withSettings = false;
				withImages = true;
				break;
				
			case PROJECT:
				withProject = true;
				withKeytables = true;
				withContacts = true;
				withTrash = true;
				withFilter = true;
				withSettings = true;
				withImages = true;
				break;
				
			// Templates omit project.xml but always include the template sections below.
			case TEMPLATE:
				withProject = false;
				withKeytables = true;

				withTemplates = true;

				out.write("template", "true");
				break;
				
		}
		// Empty lists by default, so the total below adds zero for them when no templates are
		// written.
		ArrayList<Long> templateGroupIds = new ArrayList<Long>();
		ArrayList<Long> templateLocationIds = new ArrayList<Long>();
		ArrayList<Long> templateObservationIds = new ArrayList<Long>();
		ArrayList<Long> templateMeasureIds = new ArrayList<Long>();
		ArrayList<Long> templateIconIds = new ArrayList<Long>();
		ArrayList<Long> templateInfoLocationIds = new ArrayList<Long>();
		ArrayList<Long> templateInfoObservationIds = new ArrayList<Long>();
		if (withTemplates){
		
			// the following steps are relevant for project templates: a list of relevant data elements 
			templateGroupIds = 	new CmsBasicSearch(project, project.getUser(), "locationgroup").search().getResultIds();
			templateLocationIds = 	new CmsBasicSearch(project, project.getUser(), "locationtemplate").search().getResultIds();
			templateObservationIds = 	new CmsBasicSearch(project, project.getUser(), "observationtemplate").search().getResultIds();
			templateMeasureIds = 	new CmsBasicSearch(project, project.getUser(), "measuretemplate").search().getResultIds();
			// Icons and info texts are found through relations of the location and observation
			// templates found above.
			templateIconIds = 	project.getDatastorage().getRelationIds(templateLocationIds, "locationtemplateicon", true);
			templateInfoLocationIds = 	project.getDatastorage().getRelationIds(templateLocationIds, "locationtemplateinfo", true);
			templateInfoObservationIds = 	project.getDatastorage().getRelationIds(templateObservationIds, "observationtemplateinfo", true);
		}
		
		if (withTemplates){
			// in addition to all relevant elements for project templates, project templates also include all other info texts
			documentIds = 	new CmsBasicSearch(project, project.getUser(), "info").search().getResultIds();
			// make sure the documentIds do not include the templateInfoLocationIds or templateInfoObservationIds
			for (long id : templateInfoLocationIds){
				if (documentIds.contains(id)){
					// Because id is a long it cannot bind to remove(int), so it is boxed and the
					// matching value is removed rather than an index.
					documentIds.remove(id);
				}
			}
			for (long id : templateInfoObservationIds){
				if (documentIds.contains(id)){
					documentIds.remove(id);
				}
			}
		}
		
		// Example without templates: 5 content ids, 2 plan ids and 1 extra file give a total of 8
		// progress steps.
		int totalCounter = contentIds.size() 
				+ templateGroupIds.size() + templateLocationIds.size() 
				+ templateObservationIds.size() 
				+ templateMeasureIds.size() 
				+ templateIconIds.size() 
				+ templateInfoLocationIds.size() 
				+ templateInfoObservationIds.size() 
				+ documentIds.size()
				+ planIds.size()
				+ files.size();

		if (ph != null){
	        ph.switchToDeterminate(totalCounter);
		}
		
		
        int counter=0;

 		// Write version information!
		out.write("version", Integer.toString(3));
		
		// The boolean tells the outputter whether filters go into the project part.
		if(withProject){
			out.writeProject(withFilter);
		}
		
		// event.xml is written whenever an event is set, whatever the content type.
		if (event != null){
			out.write("event.xml", event.toXML());
		}
				
				
		// writeSettings and writeKeytables return the hash of what they wrote, which enters the
		// combined MD5.
		if (withSettings){
			md5s.add(out.writeSettings());
		}

		if (withKeytables){
			md5s.add(out.writeKeytables());
		}
		
		if (withContacts){
			// Contacts are loaded in full because getContacts yields basic elements; the hash
			// comes from the loaded element.
			for (CmsBasicElement be : project.getContacts()){
				CmsElement e = project.loadElement(be.getId(), project.getUser());
				md5s.add(e.getMD5());
				out.write(e, false, false, (CmsEvent) event);
			}			
		}

		if (withTemplates){
			ArrayList<String> newMD5s;

			// Each call gets the progress offset counter plus the number of hashes returned so
			// far; e.g. after 3 groups the location templates start at counter + 3.
			newMD5s = out.writeElements(templateGroupIds, false, ph, counter);
			
			newMD5s.addAll(
					out.writeElements(templateLocationIds, false, ph, counter + newMD5s.size()));
			
			newMD5s.addAll(
					out.writeElements(templateObservationIds, false, ph, counter + newMD5s.size()));
												
			newMD5s.addAll(
					out.writeElements(templateMeasureIds, false, ph, counter + newMD5s.size()));
			newMD5s.addAll(
					out.writeElements(templateIconIds, true, ph, counter + newMD5s.size()));
			newMD5s.addAll(
					out.writeElements(templateInfoLocationIds, true, ph, counter + newMD5s.size()));
			newMD5s.addAll(
					out.writeElements(templateInfoObservationIds, true, ph, counter + newMD5s.size()));
			
			// The counter advances by the number of hashes returned, one per written template
			// element.
			counter += newMD5s.size();
			md5s.addAll(newMD5s);
		}
		
		if (withTemplates){
			ArrayList<String> newMD5s = out.writeElements(this.documentIds, true, ph, counter);
			counter += newMD5s.size();
			md5s.addAll(newMD5s);
			
		}
		
		if (ph != null){
		}
		// The counter only advances while a progress handler is present, since it only drives
		// progress.
		for (File addFile : files){
			if (ph != null){
				ph.progress(counter);
				counter ++;
			}
			out.write(addFile.getName(), addFile);
		}

		
		// Related elements discovered while exporting content; a set so an icon or info shared by
		// many locations is written once.
		HashSet<Long> otherElementIds = new HashSet<Long>();
				
		if (ph != null){
		}
		for (long id : contentIds){
			
			if (ph != null){
				ph.progress(counter);
				counter ++;
			}
			
			CmsElement ele = project.loadElement(id, project.getUser());
			// Trashed content is skipped unless the content type turned withTrash on.
			if (!withTrash && ele.isTrash()){
				continue;
			}
			if ("observation".equals(ele.getElementcode())){
				// With an event set, an observation is exported as it was recorded for that event,
				// if it has a history entry for it.
				if (event != null){
					CmsHistory hist = ((CmsObservation) ele).getHistory((CmsEvent) event);
					if (hist != null){
						//set the observation data to the historical information
						((CmsObservation) ele).applyHistory(hist);
						// restrict the uploads to the history object
						((CmsObservation) ele).restrictToHistoryUploads(hist);
					}
				}
				// A negative id means the observation has no location; otherwise the location and
				// its icons and infos are exported too.
				long locId = ele.getRelationAttribute("location").getFirstElementId();
				if (locId >= 0){
					otherElementIds.add(locId);
					
					// find relevant location icons
					for (long otherId : project.getDatastorage().getRelationIds(locId, "locationicon", true, false)){
						if (!otherElementIds.contains(otherId)){
							otherElementIds.add(otherId);
						}
					}
					
					// find relevant location infos
					for (long otherId : project.getDatastorage().getRelationIds(locId, "locationinfo", true, false)){
						if (!otherElementIds.contains(otherId)){
							otherElementIds.add(otherId);
						}
					}
				}
				// find relevant observation infos
				for (long otherId : ele.getRelationAttribute("infos").getElementIds(false)){
					if (!otherElementIds.contains(otherId)){
						otherElementIds.add(otherId);
					}
				}
			}
			else if ("location".equals(ele.getElementcode())){
				// Only positive plan ids are added, and each plan id at most once.
				long planId = ((CmsLocation) ele).getPlanId();
				if (addPlansForLocations && planId > 0 && !planIds.contains(planId)){
					planIds.add(planId);
				}

				// find relevant location icons
				for (long otherId : ele.getRelationAttribute("icon").getElementIds(false)){
					if (!otherElementIds.contains(otherId)){
						otherElementIds.add(otherId);
					}
				}
				// find relevant location infos
				for (long otherId : ele.getRelationAttribute("infos").getElementIds(false)){
					if (!otherElementIds.contains(otherId)){
						otherElementIds.add(otherId);
					}
				}
			}


			// The event is already stored as event.xml, so it is not written a second time as a
			// content element.
			if (event != null && this.event.getId() == id){
				
				// this is possible when loading relevant elements for an observation, which is the current event.
				
			}
			else{
				md5s.add(out.write(ele, true, withImages,(CmsEvent) event));
			}
			
		}
		// Related elements already in the content list were written above; trashed related
		// elements are skipped regardless of withTrash.
		for (long eleId: otherElementIds){
			if (!contentIds.contains(eleId)){
				CmsElement ele = project.loadElement(eleId, project.getUser());
				if (ele.isTrash()){
					continue;
				}

				if ("location".equals(ele.getElementcode())){
					long planId = ((CmsLocation) ele).getPlanId();
					if (addPlansForLocations && planId > 0 && !planIds.contains(planId)){
						planIds.add(planId);
					}
				}

				md5s.add(out.write(ele, true, withImages, (CmsEvent) event));
			}
		}

		
		// Each building is written once even when several plans point to it.
		ArrayList<Long> buildingIds = new ArrayList<Long>();
		for (long planId : planIds){
			if (ph != null){
				ph.progress(counter);
				counter ++;
			}
			CmsElement plan = project.loadElement(planId, project.getUser());
			// Plans and buildings are written without the event, so no history is applied to them.
			md5s.add(out.write(plan, true, null));
			
			//add the building element (if it not yet was included for another plan)
			long buildingId = plan.getRelationAttribute("building").getFirstElementId();
			if (buildingId > 0 && !buildingIds.contains(buildingId)){
				buildingIds.add(buildingId);
			}
		}
		
		for (long buildingId : buildingIds){
			CmsElement building = project.loadElement(buildingId, project.getUser());
			md5s.add(out.write(building, true, null));

		}

		
		// build MD5 checksum
		java.util.Collections.sort(md5s);
		// Example: part hashes "b" and "a" sort to "a", "b" and are hashed as the single string
		// "a\nb".
		String md5sJoin = String.join("\n", md5s);
		this.md5 = Util.md5(md5sJoin);
		out.write("md5", this.md5);

		out.close();

		// All errors collected by the outputter are shown in one dialog, one line each, and the
		// save reports false.
		if (!out.getErrors().isEmpty()){
			String msg = project.getResourceText("error.zip.creation") + ":";
			for (String err : out.getErrors()){
				msg += "\n- " + err;
			}
			app.getDialog().showErrorDialog(msg);
			return false;
		}

		if (ph != null){
 		}
		return true;
	}
	
	
	
	/**
	 * Resets the counters and event flag but not withTemplates or the content type, which a
	 * "template" entry switches to TEMPLATE. Returns null only when project.xml cannot be parsed;
	 * other failures show an error dialog and return this without setting analysedFile.
	 */
	public ThemisFile analyseThemisFile(File f){
		ZipFile zip;
		ZipEntry entry;
		String entryName;
		withEvent = false;
		countObservation = 0;
		countLocation = 0;
		countTemplate = 0;
		countPlan = 0;
		countElements = 0;
		maxIdInFile = 0;
		int otherElements = 0;
		
		try{
			zip = new ZipFile(f);
			try{
				Enumeration<? extends ZipEntry> entries = zip.entries();

				// check what this ZIP file contains ...
				entry = zip.getEntry("template");
				if (entry != null){
					setAsProjectTemplate();
				}
				
				
				// get identifying attributes from project.xml file
				entry = zip.getEntry("project.xml");
				if (entry == null){
					//no project element in ZIP file
					ThemisApplication.getInstance().getProject().getLogger().info("no project element in ZIP file");
				}
				else{
					try {
						projectXml = new CmsElementXml(getXmlDocument(zip, entry).getRootElement(), project, project.getUser());
					} catch (JDOMException e) {
						ThemisApplication.getInstance().getProject().getLogger().severe("cannot read project element: " + e.getMessage());
						e.printStackTrace();
						// Callers that chain on the result must expect null here.
						return null;
					}
				}	
			
				
				while (entries.hasMoreElements()) {
					entry = entries.nextElement();
					entryName = entry.getName();
					if (entryName != null){
						// The substring test comes first, so "observationtemplate_5_element.xml"
						// counts as a template and not as an observation.
						if (entryName.contains("template")){
							withTemplates = true;
							countTemplate++;
						}
						else if (entryName.equals("event.xml")){
							withEvent = true;
						}
						else if (entryName.toLowerCase().endsWith(".xml")){
							// Name prefixes decide the kind; any other "_element.xml" entry is
							// only counted in the total.
							if (entryName.toLowerCase().startsWith("observation_")){
								countObservation ++;
							}			
							else if (entryName.toLowerCase().startsWith("location_")){
								countLocation ++;
							}
							else if (entryName.toLowerCase().startsWith("plan_")){
								countPlan ++;
							}
							else if (entryName.toLowerCase().endsWith("_element.xml")){
								otherElements += 1;
							}
						}
					}


					// Example: "location_42_element.xml" splits into "location", "42",
					// "element.xml" and raises the maximum to 42 if it was lower; a name without a
					// second part counts as 0.
					if (entryName.toLowerCase().endsWith("_element.xml")){
						// track the highest element id in the file
						String[] split = entryName.split("_");
						String id = (split.length > 1) ? split[1] : "0";
						maxIdInFile = Math.max(maxIdInFile, Util.parseLong(id, 0));
					}
				}
				
				// Entries such as project.xml, settings.xml or event.xml are not part of this
				// total.
				countElements = countTemplate + countObservation + countLocation + countPlan + otherElements;
				analysedFile = f;
				
			}
			finally{
				if (zip != null) {
					zip.close();
				}
			}

		} catch (Exception ex){
			ThemisApplication.getInstance().getDialog().showErrorDialog("error.zip.read", ex.getMessage());
			ThemisApplication.getInstance().getProject().getLogger().severe("Error reading ZIP: " + ex.getMessage());
		}
		return this;
	}
	
	
	/**
	 * Follows the same steps as loadFromFile but reports through a ThemisFileImportSummary,
	 * recording each imported element and setting an error key on failure.
	 */
	public ThemisFileImportSummary loadFromFile2( File themisfile, boolean trigger) throws IOException, JDOMException{
		ArrayList<CmsElementXml> zipElements = new ArrayList<CmsElementXml>();
		HashMap<Long, Long> mapElementIdFromFileToDatabase = 
				 new HashMap<Long, Long>();
		ThemisFileImportSummary result = new ThemisFileImportSummary();
		if (ph == null){
			ph = new DefaultProgressHandler();
		}
		// Analysis supplies countElements, maxIdInFile, countObservation and projectXml, which the
		// steps below depend on.
		if (analysedFile == null || !analysedFile.getAbsolutePath().equals(themisfile.getAbsolutePath())){
			analyseThemisFile(themisfile);
		}
		
		// Example: if the file's highest id is 500 and the sequence hands out 300, the sequence is
		// moved to 501 so new ids cannot equal ids from the file.
		long maxIdInProject = project.getDatastorage().createId("idelement");
		if (this.maxIdInFile >= maxIdInProject){
			project.getDatastorage().setSequenceValue("idelement", this.maxIdInFile + 1);
		}

		int progressCounter = 0;
		// Each element counts three times (read, analyse, save) plus seven fixed steps; 10
		// elements give 37.
		ph.switchToDeterminate(this.countElements * 3 + 7);
		
		boolean keepElementIds = false;
		boolean applyProjectSettings = false;
		boolean strictProjectUUID = false;
		// A template carrying observations needs an event, and one is created below when the file
		// has none usable.
		boolean eventRequired = this.isProjectTemplate() && this.countObservation > 0;
		boolean groupUpdateRequired = false;
		
		if (!project.isOpen()){
			result.setError("no-project");
			return result;
		}	
		
		ph.progress(++progressCounter);

		app.getProject().getLogger().info("importing from *.themis file '" + themisfile.getAbsolutePath() + "'");
		
		// Entry names are decoded as UTF-8.
		ZipFile zip = new ZipFile(themisfile, StandardCharsets.UTF_8);
		// make sure the temp folder is empty, and that it exists
		project.clearTempfileLocation();
		project.createTempFolderProcess();
		
		Enumeration<? extends ZipEntry> entries = zip.entries();
		ZipEntry entry;
		
		// check version number: themis files that are "too new" to be imported
		entry = zip.getEntry("version");
		// A missing version entry yields null and falls back to 1; only versions above 3, the
		// number saveToFile writes, are refused.
		int zipVersion = Util.parseInt(getStringFromZip(zip, entry), 1);
		if (zipVersion > 3){
			zip.close();
			return result.setError("error.zip-version-not-supported");
		}
		
		ph.progress(++progressCounter);

		// check what this ZIP file contains ...
		entry = zip.getEntry("template");
		if (entry != null){
			setAsProjectTemplate();
			keepElementIds = false;
			applyProjectSettings = true;
		}
		else{
			entry = zip.getEntry("archive");
			if (entry != null){
				setAsArchive();
				keepElementIds = true; 
				strictProjectUUID = true;
				applyProjectSettings = false;
			}
			else{
				entry = zip.getEntry("trash");
				if (entry != null){
					setAsTrash();
					keepElementIds = true; 
					strictProjectUUID = true;
					applyProjectSettings = false;
				}
			}
		}
		
		ph.progress(++progressCounter);
		
		// get identifying attributes from project.xml file
		entry = zip.getEntry("project.xml");
		if (entry == null){
			//no project element in ZIP file
			app.getProject().getLogger().info("... no project element in ZIP file");
		}
		else if (this.isProjectTemplate()){
			// templates don't update the project element
			app.getProject().getLogger().info("... read as template, not project update");
		}
		else{
			Document doc = getXmlDocument(zip, entry);
			// Archive and trash packages may only be loaded into the project they were made from,
			// matched by UUID.
			if(strictProjectUUID){
				if (this.projectXml == null){
					// this theorerically cannot happen, 
					// because the file had been analysed before this import
					// i.e. the projectXml is known!
					return result.setError("archive-with-no-project-element");
				}
				if (!project.getProjectElement().getUUID().equals(this.projectXml.getUUID())){
					return result.setError("archive-project-uuid-mismatch");
				}
			}
			else if (applyProjectAttributes){
				app.getProject().getLogger().info("updating project element");
				// The element is updated, its uploads copied from the ZIP, its original MD5
				// stored, then saved, in that order.
				project.getProjectElement().update(doc);
				project.getProjectElement().updateUploads(doc, zip);
				project.getProjectElement().storeOriginalMD5();
				project.getProjectElement().save();
			}
		}
		
		ph.progress(++progressCounter);
		
		entry = zip.getEntry("settings.xml");
		// Only the template branch turns applyProjectSettings on, so settings are applied for
		// templates alone.
		if (entry != null && applyProjectSettings){
			app.getProject().getLogger().info("updateing settings from xml");
			app.getSettings().applyProjectSettings(getXmlDocument(zip, entry));
		}

		ph.progress(++progressCounter);
		
		// Maps each keytable name to the id mapping returned by extending the project's keytable
		// with the file's rows.
		HashMap<String, HashMap<Long, Long>> keytableMapping = new HashMap<String, HashMap<Long, Long>>();
		entry = zip.getEntry("keytables.xml");
		if (entry != null){
			Document doc = getXmlDocument(zip, entry);

			@SuppressWarnings("unchecked")
			java.util.List<Element> elements = doc.getRootElement().getChildren();

			for (Element e : elements) {
				app.getProject().getLogger().info("updating keytable '" + e.getAttributeValue("table") + "'");
				String tbl = e.getAttributeValue("table");
				keytableMapping.put(tbl, project.getKeytable(tbl).extend(e));
			}

		}

		ph.progress(++progressCounter);
		
		// check event - for productive import!
		CmsEvent activeEvent = project.getCurrentEvent();
		boolean eventInThemisFile = false;
		entry = zip.getEntry("event.xml");
		CmsEvent importEvent = null;

		if (entry != null){
			
			CmsElementXml eventXml;
			Document doc = getXmlDocument(zip, entry);
			eventXml = new CmsElementXml(doc.getRootElement(), project, project.getUser());
			importEvent = (CmsEvent)eventXml.getElement();
			// The file's event id is mapped to its database id so elements that refer to the event
			// end up pointing at the database one.
			mapElementIdFromFileToDatabase.put(eventXml.getOriginalId(), eventXml.getId());
			if (importEvent == null){
				// error creating the event
				return result.setError("error.cannot-create-or-load-event");
				
			}
			eventInThemisFile = true;

			// A new event is filled from the XML and saved; an existing one is reused only when it
			// is unlocked and its date matches.
			if (importEvent.isNew()){
				eventXml.updateElement(zip);
				importEvent.save();
			}
			else{
				// an event with this ID exists already in the database
				// ask whether the database object should be used or a new
				// event should be created.
				Date dtInProject = importEvent.getDateAttribute("date").getDate();
				String dtInXmlAsString = eventXml.getDataValue("date");
				Date dtInXml = Util.parseDate(dtInXmlAsString, Util.DATE_READ, project.getTimeZone(), null);
				
				// Declining the dialog returns the summary without an error, before any element
				// entry is read; keytables and project attributes were already applied by then.
				if (importEvent.isLocked()){
					// locked elements cannot be imported - ask whether to create
					// a new event!
					if (Dialogs.showConfirmDialog("Das in der *.themis Datei enthaltene Ereignis '" 
							+ importEvent.getTitle() + "' ist im Projekt abgeschlossen und kann nicht erweitert werden. Es wird ein neues Import-Ereignis angelegt.")){

						project.getLogger().info("Event found [#" + importEvent.getId() + "], but this event is locked ... creating a new event for import");
						importEvent = null;
					}
					else{
						// don't import, just stop here!
						return result;
					}
				}
				else if (dtInXml == null || !dtInXml.equals(dtInProject)){
					if (Dialogs.showConfirmDialog("Das in der *.themis Datei enthaltene Ereignis '" 
							+ importEvent.getTitle() + "' hat im Projekt ein anderes Datum. Es wird ein neues Import-Ereignis angelegt.")){

						project.getLogger().info("Event found [#" + importEvent.getId() + "], but this event has a different date ... creating a new event for import");
						importEvent = null;
					}
					else{
						// don't import, just stop here!
						return result;
					}
				}
			}
		}
		
		if (importEvent != null){
			// there is a valid event in the project database, use this one
			project.getLogger().info("Event found, using [#" + importEvent.getId() + "] " + importEvent.getTitle());
			this.event = importEvent;
		}
		else{
			if (!eventRequired){
				// keep w/o event
				this.event = null;
			}
			else{
				// create a new import-dummy event!
				this.event = (CmsEvent) project.createElement("event");
				project.getLogger().info("No event found, creating [#" + event.getId() + "] " + event.getTitle());
				event.setAttributeValue("title", "Import");
				event.getDateAttribute("date").setDate(Util.toDateOnly(new Date()));
				event.save(true, true);
			}
		}
	
		
		if ( this.event != null){
		
			// this is the event to be set during import/load process
			project.setCurrentEvent((CmsEvent) this.event);
		
		}

		ph.progress(++progressCounter);
		
		app.getProject().getLogger().info("Start reading entries from *.themis file");
		
		// First pass: every "_element.xml" entry is parsed and, if kept, registered in the id map
		// before any element is saved.
		while (entries.hasMoreElements()) {
			ZipEntry nextEntry = (ZipEntry)entries.nextElement();
			String nextEntryName = nextEntry.getName();
			if (nextEntryName.toLowerCase().endsWith( "_element.xml")){

				ph.progress(nextEntryName, ++progressCounter);
				
				CmsElementXml xml;
				Document doc = getXmlDocument(zip, nextEntry);
				xml = new CmsElementXml(doc.getRootElement(), project, project.getUser());
			
				// Invalid elements are dropped here and accounted for later through
				// countInvalidElements.
				if (!xml.isValid()){
					continue;
				}
				
				if (this.isProjectTemplate()){
					// for loading a template, all elements get a new UUID, except for groups/templates/measures
					switch(xml.getElementCode()){
						
						case "locationgroup":
						case "observationtemplate":
						case "locationtemplate":
						case "measuretemplate":
							break;
							
						default:
							xml.createNewUUID();
							break;
					}
					
				}
				
				// skip unchanged elements that are already in the database
				if (!xml.isModified() && xml.isElementUUIDInDatabase() && eventInThemisFile){
					continue;
				}
				
				// pre load CmsElement for later use
				xml.getElement();
				// The map is built for all kept elements first, so references between them can be
				// resolved in the second save pass.
				mapElementIdFromFileToDatabase.put(xml.getOriginalId(), xml.getId());
				
				zipElements.add(xml);
			}
		}
		
		// sort all xml elements by their original id
		java.util.Collections.sort(zipElements, (xml1, xml2) -> {
			Long id1 = xml1.getOriginalId();
			Long id2 = xml2.getOriginalId();
			return id1.compareTo(id2);
		});
		
		// Example: 10 counted entries with 8 kept give 2, added before and after the analysis loop
		// so the bar still reaches its end.
		int countInvalidElements = Math.max(0, this.countElements - zipElements.size());
		progressCounter += countInvalidElements;
		
		
		for (CmsElementXml xml : zipElements){

			ph.progress("Inhalt wird analysiert...", ++progressCounter);

			CmsElement ele = xml.getElement();
			// Each element is saved as the user named in its XML.
			CmsUser xmlUser = project.createUser(xml.getUsername());

			
			
			// save the location number, or create a new location number by default?
			String locationEleNumber = null;
			// The number is read before updateElement runs, so for an existing location it is the
			// value stored in the database, which is written back after the update.
			switch (ele.getElementcode()){
				case "location":
					if (!ele.isNew()){
						// if the location already exists (can be the case for archives), use XML location number
						locationEleNumber = xml.getElement().getAttributeValue("number");
					}
					break;
			}
			
			// fill the CmsElement
			xml.updateElement(zip);
			// Sub-elements created during the update get their own file-to-database id entries.
			mapElementIdFromFileToDatabase.putAll(xml.getSubelementIdMapping());

			// set the user from the XML as current user
			xml.getElement().setCurrentUser(xmlUser);
			
			// image data ...
			switch (ele.getElementcode()){
				// Observations take their uploads from the ZIP and keep the XML user as editor.
				case "observation":
					((CmsObservation) ele).updateUploads(xml.getData(), zip);
					// reset the editor
					((CmsObservation) ele).setAttributeValue("editor", xml.getUsername());
					((CmsObservation) ele).setKeepEditor(true);
			}
			
			switch (ele.getElementcode()){

				case "location":
					if (locationEleNumber != null){
						ele.setAttributeValue("number", locationEleNumber);
					}
					// change a new number in case it already exists
					if (ele.isNew() && ((CmsLocation) ele).checkIfNumberExists()){
						((CmsLocation) ele).createNewNumber();
					}
					break;
				case "locationgroup":
					groupUpdateRequired = true;
					break;
				case "filter":
					// Filters are only imported when new, outside archives and trash, and only if
					// no filter with that title exists.
					if (!this.isArchive() && !this.isTrash() && ele.isNew()){
						//for import of new filters - don't import a filter whose name is already in use!
						String filtername = xml.getTitle();
						if (project.getFilterByName(filtername) != null){
							// filter exists already - ignore it
							xml.setIgnored();
						}
					}
					else{
						// archive - there is no need to import filters
						xml.setIgnored();
					}
					break;
			}


			result.addElement(xml.getElementCode(), xml.getId());
			// Saving without relations first gives every element a database id before any
			// reference is rewritten.
			xml.saveElementWithoutRelations();
		}
		
		progressCounter += countInvalidElements;


		
		// Second pass: references from file ids are replaced by database ids, then each element
		// not marked ignored is saved with its relations.
		for (CmsElementXml xml : zipElements){
		
			ph.progress("Daten werden gespeichert...", ++progressCounter);
			
			if (!xml.isIgnored()){
				xml.applyIdMapping(mapElementIdFromFileToDatabase);
				xml.getElement().save();
			}
		}		
		
		// Location groups changed in the import require their full ids to be rebuilt.
		if (groupUpdateRequired){
			project.getTemplateManager().updateLocationGroupFullIds();
		}
		
		// Restores the event that was current before; if there was none but the import set one,
		// the current event is cleared.
		if (activeEvent != null){
			project.setCurrentEvent((CmsEvent) activeEvent);
		}
		else if (this.event != null){
			project.setCurrentEvent(null);
		}

		zip.close();
	
		return result;
	}
	
	
	/**
	 * Returns null on success, an error key on failure, or an empty string when an event dialog
	 * was declined.
	 */
	public String loadFromFile( File themisfile, boolean trigger) throws IOException, JDOMException{
		ArrayList<CmsElementXml> zipElements = new ArrayList<CmsElementXml>();
		HashMap<Long, Long> mapElementIdFromFileToDatabase = 
				 new HashMap<Long, Long>();
		if (ph == null){
			ph = new DefaultProgressHandler();
		}
		if (analysedFile == null || !analysedFile.getAbsolutePath().equals(themisfile.getAbsolutePath())){
			analyseThemisFile(themisfile);
		}
		
		long maxIdInProject = project.getDatastorage().createId("idelement");
		if (this.maxIdInFile >= maxIdInProject){
			project.getDatastorage().setSequenceValue("idelement", this.maxIdInFile + 1);
		}

		int progressCounter = 0;
		ph.switchToDeterminate(this.countElements * 3 + 7);
		
		boolean keepElementIds = false;
		boolean applyProjectSettings = false;
		boolean strictProjectUUID = false;
		boolean eventRequired = this.isProjectTemplate() && this.countObservation > 0;
		boolean groupUpdateRequired = false;
		
		if (!project.isOpen()){
			return "no-project";
		}	
		
		ph.progress(++progressCounter);

		app.getProject().getLogger().info("importing from *.themis file '" + themisfile.getAbsolutePath() + "'");
		
		ZipFile zip = new ZipFile(themisfile, StandardCharsets.UTF_8);
		// make sure the temp folder is empty, and that it exists
		project.clearTempfileLocation();
		project.createTempFolderProcess();
		
		Enumeration<? extends ZipEntry> entries = zip.entries();
		ZipEntry entry;
		
		// check version number: themis files that are "too new" to be imported
		entry = zip.getEntry("version");
		// A missing version entry falls back to 1; only versions above 3 are refused.
		int zipVersion = Util.parseInt(getStringFromZip(zip, entry), 1);
		if (zipVersion > 3){
			zip.close();
			return "error.zip-version-not-supported";
		}
		
		ph.progress(++progressCounter);

		// check what this ZIP file contains ...
		entry = zip.getEntry("template");
		// Markers are checked in this order, so template wins over archive, and archive over
		// trash.
		if (entry != null){
			setAsProjectTemplate();
			keepElementIds = false;
			applyProjectSettings = true;
		}
		else{
			entry = zip.getEntry("archive");
			if (entry != null){
				setAsArchive();
				keepElementIds = true; 
				strictProjectUUID = true;
				applyProjectSettings = false;
			}
			else{
				entry = zip.getEntry("trash");
				if (entry != null){
					setAsTrash();
					keepElementIds = true; 
					strictProjectUUID = true;
					applyProjectSettings = false;
				}
			}
		}
		
		ph.progress(++progressCounter);
		
		// get identifying attributes from project.xml file
		entry = zip.getEntry("project.xml");
		if (entry == null){
			//no project element in ZIP file
			app.getProject().getLogger().info("... no project element in ZIP file");
		}
		else if (this.isProjectTemplate()){
			// templates don't update the project element
			app.getProject().getLogger().info("... read as template, not project update");
		}
		else{
			Document doc = getXmlDocument(zip, entry);
			// Archive and trash packages may only be loaded into the project whose UUID they
			// carry.
			if(strictProjectUUID){
				if (this.projectXml == null){
					// this theorerically cannot happen, 
					// because the file had been analysed before this import
					// i.e. the projectXml is known!
					return "archive-with-no-project-element";
				}
				if (!project.getProjectElement().getUUID().equals(this.projectXml.getUUID())){
					return "archive-project-uuid-mismatch";
				}
			}
			else if (applyProjectAttributes){
				app.getProject().getLogger().info("updating project element");
				project.getProjectElement().update(doc);
				project.getProjectElement().updateUploads(doc, zip);
				project.getProjectElement().storeOriginalMD5();
				project.getProjectElement().save();
			}
		}
		
		ph.progress(++progressCounter);
		
		entry = zip.getEntry("settings.xml");
		if (entry != null && applyProjectSettings){
			app.getProject().getLogger().info("updateing settings from xml");
			app.getSettings().applyProjectSettings(getXmlDocument(zip, entry));
		}

		ph.progress(++progressCounter);
		
		HashMap<String, HashMap<Long, Long>> keytableMapping = new HashMap<String, HashMap<Long, Long>>();
		entry = zip.getEntry("keytables.xml");
		if (entry != null){
			Document doc = getXmlDocument(zip, entry);

			@SuppressWarnings("unchecked")
			java.util.List<Element> elements = doc.getRootElement().getChildren();

			for (Element e : elements) {
				app.getProject().getLogger().info("updating keytable '" + e.getAttributeValue("table") + "'");
				String tbl = e.getAttributeValue("table");
				keytableMapping.put(tbl, project.getKeytable(tbl).extend(e));
			}

		}

		ph.progress(++progressCounter);
		
		// check event - for productive import!
		CmsEvent activeEvent = project.getCurrentEvent();
		boolean eventInThemisFile = false;
		entry = zip.getEntry("event.xml");
		CmsEvent importEvent = null;

		if (entry != null){
			
			CmsElementXml eventXml;
			Document doc = getXmlDocument(zip, entry);
			eventXml = new CmsElementXml(doc.getRootElement(), project, project.getUser());
			importEvent = (CmsEvent)eventXml.getElement();
			// Maps the file's event id to its database id so element references follow the
			// database event.
			mapElementIdFromFileToDatabase.put(eventXml.getOriginalId(), eventXml.getId());
			if (importEvent == null){
				// error creating the event
				return "error.cannot-create-or-load-event";
				
			}
			eventInThemisFile = true;

			if (importEvent.isNew()){
				eventXml.updateElement(zip);
				importEvent.save();
			}
			else{
				// an event with this ID exists already in the database
				// ask whether the database object should be used or a new
				// event should be created.
				Date dtInProject = importEvent.getDateAttribute("date").getDate();
				String dtInXmlAsString = eventXml.getDataValue("date");
				Date dtInXml = Util.parseDate(dtInXmlAsString, Util.DATE_READ, project.getTimeZone(), null);
				
				if (importEvent.isLocked()){
					// locked elements cannot be imported - ask whether to create
					// a new event!
					if (Dialogs.showConfirmDialog("Das in der *.themis Datei enthaltene Ereignis '" 
							+ importEvent.getTitle() + "' ist im Projekt abgeschlossen und kann nicht erweitert werden. Es wird ein neues Import-Ereignis angelegt.")){

						project.getLogger().info("Event found [#" + importEvent.getId() + "], but this event is locked ... creating a new event for import");
						importEvent = null;
					}
					else{
						// don't import, just stop here!
						return "";
					}
				}
				else if (dtInXml == null || !dtInXml.equals(dtInProject)){
					if (Dialogs.showConfirmDialog("Das in der *.themis Datei enthaltene Ereignis '" 
							+ importEvent.getTitle() + "' hat im Projekt ein anderes Datum. Es wird ein neues Import-Ereignis angelegt.")){

						project.getLogger().info("Event found [#" + importEvent.getId() + "], but this event has a different date ... creating a new event for import");
						importEvent = null;
					}
					else{
						// don't import, just stop here!
						return "";
					}
				}
			}
		}
		
		if (importEvent != null){
			// there is a valid event in the project database, use this one
			project.getLogger().info("Event found, using [#" + importEvent.getId() + "] " + importEvent.getTitle());
			this.event = importEvent;
		}
		else{
			if (!eventRequired){
				// keep w/o event
				this.event = null;
			}
			else{
				// create a new import-dummy event!
				this.event = (CmsEvent) project.createElement("event");
				project.getLogger().info("No event found, creating [#" + event.getId() + "] " + event.getTitle());
				event.setAttributeValue("title", "Import");
				event.getDateAttribute("date").setDate(Util.toDateOnly(new Date()));
				event.save(true, true);
			}
		}
	
		
		if ( this.event != null){
		
			// this is the event to be set during import/load process
			project.setCurrentEvent((CmsEvent) this.event);
		
		}

		ph.progress(++progressCounter);
		
		app.getProject().getLogger().info("Start reading entries from *.themis file");
		
		while (entries.hasMoreElements()) {
			ZipEntry nextEntry = (ZipEntry)entries.nextElement();
			String nextEntryName = nextEntry.getName();
			if (nextEntryName.toLowerCase().endsWith( "_element.xml")){

				ph.progress(nextEntryName, ++progressCounter);
				
				CmsElementXml xml;
				Document doc = getXmlDocument(zip, nextEntry);
				xml = new CmsElementXml(doc.getRootElement(), project, project.getUser());
			
				if (!xml.isValid()){
					continue;
				}
				
				if (this.isProjectTemplate()){
					// for loading a template, all elements get a new UUID, except for groups/templates/measures
					switch(xml.getElementCode()){
						
						case "locationgroup":
						case "observationtemplate":
						case "locationtemplate":
						case "measuretemplate":
							break;
							
						default:
							xml.createNewUUID();
							break;
					}
					
				}
				
				// skip unchanged elements that are already in the database
				if (!xml.isModified() && xml.isElementUUIDInDatabase() && eventInThemisFile){
					continue;
				}
				
				// pre load CmsElement for later use
				xml.getElement();
				mapElementIdFromFileToDatabase.put(xml.getOriginalId(), xml.getId());
				
				zipElements.add(xml);
			}
		}
		
		// sort all xml elements by their original id
		java.util.Collections.sort(zipElements, (xml1, xml2) -> {
			Long id1 = xml1.getOriginalId();
			Long id2 = xml2.getOriginalId();
			return id1.compareTo(id2);
		});
		
		// Entries counted by analysis but not kept still advance the bar, once before and once
		// after the analysis loop.
		int countInvalidElements = Math.max(0, this.countElements - zipElements.size());
		progressCounter += countInvalidElements;
		
		// Here the phase name is set once on the handler, and each element then only advances the
		// step count.
		ph.setDisplayName("Inhalt wird analysiert...");
		for (CmsElementXml xml : zipElements){

			ph.progress(++progressCounter);

			CmsElement ele = xml.getElement();
			CmsUser xmlUser = project.createUser(xml.getUsername());

			
			
			// save the location number, or create a new location number by default?
			String locationEleNumber = null;
			switch (ele.getElementcode()){
				case "location":
					// Read before updateElement, so an existing location keeps the number stored
					// in the database.
					if (!ele.isNew()){
						// if the location already exists (can be the case for archives), use XML location number
						locationEleNumber = xml.getElement().getAttributeValue("number");
					}
					break;
			}
			
			// fill the CmsElement
			xml.updateElement(zip);
			mapElementIdFromFileToDatabase.putAll(xml.getSubelementIdMapping());

			// set the user from the XML as current user
			xml.getElement().setCurrentUser(xmlUser);
			
			// image data ...
			switch (ele.getElementcode()){
				case "observation":
					((CmsObservation) ele).updateUploads(xml.getData(), zip);
					// reset the editor
					((CmsObservation) ele).setAttributeValue("editor", xml.getUsername());
					((CmsObservation) ele).setKeepEditor(true);
			}
			
			switch (ele.getElementcode()){

				case "location":
					if (locationEleNumber != null){
						ele.setAttributeValue("number", locationEleNumber);
					}
					// change a new number in case it already exists
					if (ele.isNew() && ((CmsLocation) ele).checkIfNumberExists()){
						((CmsLocation) ele).createNewNumber();
					}
					break;
				case "locationgroup":
					groupUpdateRequired = true;
					break;
				case "filter":
					if (!this.isArchive() && !this.isTrash() && ele.isNew()){
						//for import of new filters - don't import a filter whose name is already in use!
						String filtername = xml.getTitle();
						if (project.getFilterByName(filtername) != null){
							// filter exists already - ignore it
							xml.setIgnored();
						}
					}
					else{
						// archive - there is no need to import filters
						xml.setIgnored();
					}
					break;
			}


			// Saving without relations first gives every element a database id before references
			// are rewritten.
			xml.saveElementWithoutRelations();
		}
		
		progressCounter += countInvalidElements;


		ph.setDisplayName("Daten werden gespeichert...");
		for (CmsElementXml xml : zipElements){
		
			ph.progress(++progressCounter);
			
			// Ignored elements, such as filters already present, are not saved in this pass.
			if (!xml.isIgnored()){
				xml.applyIdMapping(mapElementIdFromFileToDatabase);
				xml.getElement().save();
			}
		}		
		
		if (groupUpdateRequired){
			project.getTemplateManager().updateLocationGroupFullIds();
		}
		
		if (activeEvent != null){
			project.setCurrentEvent((CmsEvent) activeEvent);
		}
		else if (this.event != null){
			project.setCurrentEvent(null);
		}

		zip.close();
	
		return null;
	}
	

	/**
	 * Parses the entry as a Java properties file and closes the stream after loading.
	 */
	public static Properties getPropertiesFromZip(ZipFile zip, ZipEntry entry) throws IOException{
	     InputStream inputStream = zip.getInputStream(entry);
	     java.util.Properties props = new java.util.Properties();
	     props.load( inputStream );
	     Util.closeStream(inputStream);
	     return props;
	}
	
	/**
	 * The SAX features turn off external entities and external DTD loading before the entry is
	 * parsed.
	 */
	public static Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
		InputStream inputStream = zip.getInputStream(entry);
		org.jdom.input.SAXBuilder builder = new org.jdom.input.SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		org.jdom.Document doc = builder.build(inputStream);
		Util.closeStream(inputStream);
		return doc;
	}

	public static String getStringFromZip(ZipFile zip, ZipEntry entry) throws IOException {
	    
		// A missing entry yields null, which callers such as the version check handle with a
		// fallback.
		if (entry == null){
			return null;
		}
		

		InputStream is = zip.getInputStream(entry);
		if (is == null){
			return null;
		}
		InputStream zis = is;
	    StringBuilder s = new StringBuilder();
	    byte[] buffer = new byte[1024];
	    int read = 0;
	    // Reads in 1024-byte chunks, decoding each chunk with the platform default charset.
	    while ((read = zis.read(buffer, 0, 1024)) >= 0) {
	        s.append(new String(buffer, 0, read));
	    }
	    Util.closeStream(zis);
	    return s.toString();
	}
	
	/**
	 * Builds "<project folder name>_<current time>.themis", formatted in the project's time zone;
	 * without an open project only the time part is used.
	 */
	public static String createFilename(){
		ThemisProject p = ThemisApplication.getInstance().getProject();
		if (p.isOpen()){
			return p.getProjectFolder().getName()  + "_" + Util.formatDate(new Date(), Util.DATE_FILE, p.getTimeZone()) + ".themis";
		}
		else{
			return Util.formatDate(new Date(), Util.DATE_FILE, p.getTimeZone()) + ".themis";
		}
	}
	
}

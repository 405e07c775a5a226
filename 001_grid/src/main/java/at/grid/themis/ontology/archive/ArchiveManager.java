package at.grid.themis.ontology.archive;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Imports a project zip archive into the currently open project. Application and project are
 * captured when this object is constructed.
 */
public class ArchiveManager {

	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	
	/**
	 * Import a zip file into the project, returns null if successful.
	 * @param f
	 * @param applyProject
	 * @param ignoreProjectMismatch
	 * @param showDialog if true, open confirm dialogs to be asked to continue or not
	 * @return an error message in case something went wrong
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	public String importZip(File f, boolean applyProject, boolean ignoreProjectMismatch, boolean showDialog) throws IOException, JDOMException {
		if (!project.isOpen()) {
			return "no project";
		}
		ZipFile zip = new ZipFile(f);

		// do we have to load the project element?
		ZipEntry entry = zip.getEntry("project.xml");
		if (entry == null) {
			zip.close();
			return "no-project-in-zip";
		}
		Document doc = ThemisProject.getXmlDocument(zip, entry);

		// maybe even apply the project change?
		if (applyProject) {
			project.getProjectElement().update(doc);
		}
		else {
			// is the project in the zip file different to this?
			CmsElement importProject = project.createElement(doc, project.getUser());
			if (!importProject.getUUID().equals(project.getProjectElement().getUUID())) {
				// When the user confirms, or without a dialog when mismatches are ignored, a project
				// UUID mismatch does not stop the import.
				if (showDialog) {
					if (!app.getDialog().showConfirmDialog("ask.project-mismatch-continue")) {
						zip.close();
						return "project-mismatch";
					}				
				}
				else if (!ignoreProjectMismatch) {
					zip.close();
					return "project-mismatch";
				}
			}
		}
		// keep going with import
		entry = zip.getEntry("settings.properties");
		if (entry != null) {
			project.setProjectProperties(getPropertiesFromZip(zip, entry));
		}		
		// set the keytable values
		entry = zip.getEntry("keytables.xml");
		if (entry != null) {
			doc = ThemisProject.getXmlDocument(zip, entry);
			List<Element> elements = doc.getRootElement().getChildren();
			for (Element e : elements) {
				// Each child names its keytable in the "table" attribute.
				project.getKeytable(e.getAttributeValue("table")).initialise(e);
			}
		}
		// create or load the event
		entry = zip.getEntry("event.xml");
		boolean importWithEvent = false;
		CmsEvent thisEvent = null;
		CmsEvent importEvent = null;
		if (entry != null) {
			doc = ThemisProject.getXmlDocument(zip, entry);
			importEvent = (CmsEvent) project.createElement(doc, project.getUser());
			// if not found, save the event created from the XML doc
			thisEvent = (CmsEvent) project.loadElement(importEvent.getUUID(), project.getUser());
			// An event with the same UUID is reused as is. Otherwise the imported event is saved
			// as new.
			if (thisEvent != null) {
				project.getLogger().info("Event found, using [#" + thisEvent.getId() + "] " + thisEvent.getTitle());
				project.setCurrentEvent(thisEvent, false);
			}
			else {
				project.getLogger().info("No event found, creating [#" + importEvent.getId() + "] " + importEvent.getTitle());
				importEvent.save(true, true);
				project.setCurrentEvent(importEvent, true);
			}
			importWithEvent = true;
		}

		// check if we have observations to import
		boolean hasObservations = false;

		ArrayList<CmsElement> eles = new ArrayList<>();
		ArrayList<CmsElement> newElements = new ArrayList<>();
		ArrayList<CmsElement> updateElements = new ArrayList<>();
		HashMap<Long, Long> mapNewElements = new HashMap<>(); // original ID, new ID
		HashMap<Long, Long> mapUpdateElements = new HashMap<>(); // import ID, existing ID
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry nextEntry = entries.nextElement();
			String nextEntryName = nextEntry.getName();
			// The suffix check ignores case, but the "history_" and "observation_" prefix checks
			// below are case-sensitive. History entries are skipped when the archive has no
			// event.xml.
			if (!nextEntryName.toLowerCase().endsWith("_element.xml")) {
				continue;
			}
			// skip history entries when we do not have an event in the zip file
			if (!importWithEvent && nextEntryName.startsWith("history_")) {
				continue;
			}
			if (!hasObservations && nextEntryName.startsWith("observation_")) {
				hasObservations = true;
			}
			CmsElement e = project.createElement(ThemisProject.getXmlDocument(zip, nextEntry), project.getUser(), zip);
			long thisElementId = project.getDatastorage().getElementId(e.getUUID());
			// A positive stored ID means an element with this UUID already exists, so it is
			// updated rather than created.
			if (thisElementId > 0) {
				updateElements.add(e);
				// add the element id of the import element together with the id of the existing element with the same UUID
				mapUpdateElements.put(e.getId(), thisElementId);
			}
			else {
				newElements.add(e);
				// add the element id of the original together with the temporary ID of the new element in the import data
				mapNewElements.put(e.getOriginalId(), e.getId());
			}
			eles.add(e);
		}
		if (importEvent != null) {
			// add the event only if we have not found it before
			if (thisEvent == null) {
				// A reused event is left out, so its stored relations are not remapped.
				eles.add(importEvent);
			}
		}
		boolean saveObservationWithHistory = false;
		if (!importWithEvent && hasObservations) {
			// we will need an event to import the observations to, so create one
			importEvent = (CmsEvent) project.createElement("event");
			importEvent.setAttributeValue("title", "Import "+ f.getName());
			Date dt = new Date();
			importEvent.getDateAttribute("date").setDate(dt);
			importEvent.setAttributeValue("time", Util.formatDate(dt, "HH:mm:ss", project.getTimeZone()));
			importEvent.save();
			project.setCurrentEvent(importEvent);
			saveObservationWithHistory = true;
		}
		
		// save the new elements to generate new IDs
		for (CmsElement element : newElements) {
			// The new elements must be saved before the relation IDs are remapped below.
			element.save(true, true);
		}
		// add old to new ID mappings with original IDs (which refer to newly added element IDs when from the same import-file)
		HashMap<Long, Long> allIdUpdates = new HashMap<>();
		// mapNewElements is put last, so on a duplicate key its mapping wins.
		allIdUpdates.putAll(mapUpdateElements);
		allIdUpdates.putAll(mapNewElements);

		// adjust old IDs to new IDs in the relation attributes
		for (CmsElement element : eles) {
			ArrayList<RelationAttribute> atts = element.getRelationAttributes(element.getDataAttributes());
			for (RelationAttribute att : atts) {
				ArrayList<Long> originalIds = att.getTemporaryElementIds();

				// we can do for all IDs from the import file:
				for (long id : originalIds) {
					// if this original ID is to be changed by our import, map it to the new ID, 
					// otherwise (if it is equal to an already existing ID, it does not change
					Long newId = mapNewElements.get(id);
					// Only IDs of newly created elements are added. IDs that match existing
					// elements are kept unchanged.
					if (newId != null) {
						att.add(newId.longValue());
					}
				}
			}
			// properly adjust the ID of the item, if it actually has a new ID
			for (long oldId : allIdUpdates.keySet()) {
				element.applyIdMapping(oldId, allIdUpdates.get(oldId));
			}
		}
		// adjust the last location template ID property, if it refers to a changed ID
		for (long oldId : allIdUpdates.keySet()) {
			// The property defaults to "0". Non-numeric text throws NumberFormatException.
			if (Long.parseLong(project.getProjectProperty("lastlocationtemplateid", "0")) == oldId) {
				project.setProjectProperty("lastlocationtemplateid", Long.toString(allIdUpdates.get(oldId)));
			}
		}

		// now update the other elements keeping their original ID
		for (CmsElement element : updateElements) {
			// The update is applied to the stored element, which keeps its existing ID. The
			// imported copy is not saved.
			CmsElement thisElement = project.loadElement((long) mapUpdateElements.get(element.getId()), project.getUser());
			thisElement.update(element, zip);
			if (!saveObservationWithHistory && "observation".equalsIgnoreCase(thisElement.getElementcode())) {
				((CmsObservation)thisElement).setCurrentHistoryToBeIgnored();
			}
			thisElement.save(true, true);
			project.getLogger().info("Element found, using [#" + thisElement.getId() + "] " + thisElement.getTitle() + " ... original ID is " + element.getOriginalId());
		}

		// add all the new elements to the project
		for (CmsElement element : newElements) {
			if (!saveObservationWithHistory && "observation".equalsIgnoreCase(element.getElementcode())) {
				((CmsObservation)element).setCurrentHistoryToBeIgnored();
			}
			// The location number is created after the save. The code check here is
			// case-sensitive, unlike the observation checks.
			element.save();

			// also create a unique number for the location
			if ("location".equals(element.getElementcode())) {
				((CmsLocation)element).createNewNumber();
			}

		}

		for (CmsElement element : eles) {
			if ("observation".equalsIgnoreCase(element.getElementcode())) {
				// reload the element to start over, then save it again
				element.reload();
				// Runs after all new and updated elements are saved. Each imported observation is
				// reloaded from storage and saved again.
				element.save();
			}
		}

		zip.close();
		// null signals success, and every error path returns a message instead.
		return null;
	}
	

	/**
	 * Retrieves the properties from a zip file.
	 * @param zip
	 * @param entry
	 * @return the properties
	 * @throws IOException
	 */
	private Properties getPropertiesFromZip(ZipFile zip, ZipEntry entry) throws IOException {
		// Only the entry stream is closed here. The zip stays open for the caller.
		try (InputStream inputStream = zip.getInputStream(entry)) {
			Properties props = new Properties();
			props.load(inputStream);

			return props;
		}
	}
	

	
	

}

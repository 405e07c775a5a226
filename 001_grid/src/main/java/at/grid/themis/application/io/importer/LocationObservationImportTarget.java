/*
 * Imports CSV rows as locations and their observations. The attribute list is built from the used,
 * non-virtual location and observation attributes in the settings, plus fixed upload, type and
 * UUID entries. Mapping a column to a UUID or observation-type attribute also records that column
 * in a role index. For each reader record, runImport splits the mapped cells into location and
 * observation properties. It resolves plan, type and UUID cells, loads or creates and saves the
 * location, then loads or creates the observation, attaches any upload file and saves it. A failed
 * row is counted and skipped, and a summary dialog follows the loop.
 */
package at.grid.themis.application.io.importer;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

public class LocationObservationImportTarget extends ImportTarget{
	//Mapping Attributes for UUIDs, create standard observation
	
	int idxObsUUID = -1;
	/**
	 * Role columns: the column holding the observation type, and the one holding the location
	 * UUID. The value -1 means no column has that role.
	 */
	int idxObsType = -1;
	int idxLocUUID = -1;
	
	/**
	 * When a row brings no non-empty observation values and no existing observation UUID, these
	 * settings decide whether a default observation is still created, and with which title and
	 * type.
	 */
	boolean createStandardObservation = false;
	String standardObservationTitle = null;
	long standardObservationType = -1;

    @Override
	protected void initialise(){

    // The base constructor has already set app and settings, so these null checks only matter if
    // initialise() runs from some other place.
    if (app == null) app = ThemisApplication.getInstance();
    
    if (settings == null) settings = app.getSettings(); 
    for (ThemisAttribute a : settings.getLocationAttributes()){
	if (a.isUsed() && !a.isVirtual()){
	    switch (a.getId()){
			// The size setting is not offered as one attribute. It is split into three separate
			// dimension attributes: width, height and diameter.
			case "size":
				attributes.add(new AttributeReference("location", "dimwidth", project.getResourceText("attribute.location.dimwidth")));
				attributes.add(new AttributeReference("location", "dimheight", project.getResourceText("attribute.location.dimheight")));
				attributes.add(new AttributeReference("location", "dimdiameter", project.getResourceText("attribute.location.dimdiameter")));
				break;
			// Prefix/suffix, suffix and group attributes are left out of the import list.
			case "prefixsuffix":
			case "suffix":
			case "group":
				break;
			default:
	    	    attributes.add(new AttributeReference(a));
	    	}
    	}
    }
    for (ThemisAttribute a : settings.getObservationAttributes()){
	if (a.isUsed() && !a.isVirtual()){
	    attributes.add(new AttributeReference(a));
	}
    }

	// Fixed pseudo-attributes come after the configured ones. Upload file and comment are handled
	// specially in runImport, and type and the two UUID entries are detected by addMapping.
	attributes.add(new AttributeReference("observation", "upload-file", project.getResourceText("attribute.observation.upload-file")));
	attributes.add(new AttributeReference("observation", "upload-comment", project.getResourceText("attribute.observation.upload-comment")));
	attributes.add(new AttributeReference("observation", "type", "Beobachtungstyp"));
	attributes.add(new AttributeReference("observation", "uuid", "UUID"));
	attributes.add(new AttributeReference("location", "uuid", "UUID"));
    };
    

	/**
	 * Clears the mapping and also resets all three role indices to -1.
	 */
	public void clearMapping() {
		mapping.clear();
		idxLocUUID = -1;
		idxObsUUID = -1;
		idxObsType = -1;
	}
	/**
	 * Replaces the base rule of "first mapping wins": the new attribute always overwrites the
	 * column. Any role the column had before is cleared first, so a column remapped from UUID to
	 * something else stops being read as a UUID.
	 */
	public void addMapping(int idx, AttributeReference att){
		if (idxObsUUID == idx) idxObsUUID = -1;
		if (idxLocUUID == idx) idxLocUUID = -1;
		if (idxObsType == idx) idxObsType = -1;
		if ("uuid".equals(att.attributecode)) {
			switch (att.elementtype) {
				case "observation":
					idxObsUUID = idx;
					break;
				case "location":
					idxLocUUID = idx;
				// A UUID attribute of any other element type gets no role and is stored only in
				// the mapping.
				default:	
			}
		} else if ("type".equals(att.attributecode) && "observation".equals(att.elementtype)) {
			idxObsType = idx;
		}
		mapping.put(idx, att);
	}

	/**
	 * Maps "building#plan title" to the plan's element id. When a plan has no building the key is
	 * the plan title alone; for example building "B1" and plan "EG" give "B1#EG", and no building
	 * gives "EG". Plans with the same key overwrite each other, and the one returned last by the
	 * sorted search wins.
	 */
	private HashMap getPlanMap() {
		HashMap<String,Long> planIds = new HashMap<String, Long>();
		CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "plan");
		s.addSelectMeta();
		s.addElementJoin("plan", "plan");
		s.addSelect("plan.sort", "sort");
		s.addSelect("plan.currentplanfile", "currentplanfile");
		CmsAttribute att = this.project.getDefaultElement("plan").getAttribute("building");
		s.addSelectRelationTerm(att);
		s.setSort("planbuilding,sort");

		for (DataRecord rec : s.search().getResult()) {
			String b = rec.getString("planbuilding");
			String p = rec.getString("plan.title");
			String b_p = (b == null) ? p : b+"#"+p;
			planIds.put(b_p, rec.getLong("meta_id"));
		}

		return planIds;
	}
	
	public void setObservationUUIDcolumn(int col) {
		idxObsUUID = col;
	}

	/**
	 * Resolves the file name against the canonical import folder. It returns null when the
	 * canonical result lies outside that folder; for example "../x.jpg" resolves above the folder
	 * and gives null.
	 */
	private static File resolveUploadFile(File folder, String filename) throws IOException {
		File base = folder.getCanonicalFile();
		File file = new File(base, filename).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath())) {
			return null;
		}
		return file;
	}

	public void setLocationUUIDcolumn(int col) {
		idxLocUUID = col;
	} 

	public void setObservationTypeColumn(int col) {
		idxObsType = col;
	}

	/**
	 * Turns on default observation creation for rows that would otherwise get none, with the given
	 * title and type code.
	 */
	public void setCreateStandardObservation(String title, long type) {
		standardObservationTitle = title;
		standardObservationType= type;
		createStandardObservation = true;
	}

	public void runImport(ProgressHandler ph){
		// When the license is below professional the import does nothing and shows no dialog.
		if (ThemisLicense.isLessThanProfessional(app)) {
			return;
		}

		// Action handling is switched off during the row loop and switched back on after it,
		// before the single saved event is fired.
		ThemisActionProvider.getInstance().setActive(false);
		CmsLocation loc = null;
		CmsObservation obs = null;
		Properties locProps = new Properties();
		Properties obsProps = new Properties();
		long planid = -1;
		String filename = null;
		String filecomment = null;
		
		app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
		String kontrolle = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
		String information = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
		String aufgabe = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);

		// Built once before the loop, so plan cells in every row are resolved against one search
		// result.
		HashMap<String,Long> planIds = getPlanMap();

		String locUUID = null;
		String obsUUID = null;
		long obsType = -1;
		String obsTitle = null;

		int count = reader.getRecords().size();
		if (ph != null) ph.switchToDeterminate(count);
		File folder = reader.getParentFolder();
		int failed = 0;

		// Each row runs in its own try block. A malformed row, such as a UUID cell that
		// UUID.fromString rejects, adds one to failed and the loop moves on to the next row.
		for (int ii=0; ii < count; ii++) {
		    try{
			
			if (ph != null) {
				ph.progress("Import " +(ii + 1) + " von " + count , ii);
			}
			ArrayList<String> record = reader.getRecords().get(ii);
			// Per-row state is reset here so values from the previous record do not reach this
			// one.
			locUUID = null;
			obsUUID = null; 
			obsType = -1;
			obsTitle = null;
			planid = -1;
			locProps.clear();
			obsProps.clear();

			for (int columnIndex : mapping.keySet()) {
				AttributeReference att = mapping.get(columnIndex);
				if (att == null) {
					continue;
				}

				switch (att.attributecode) {
					case "plan":
						// The plan cell must exactly match a key from getPlanMap. Any other text
						// leaves planid at -1, and no plan relation is added.
						Long planidLong = planIds.get(record.get(columnIndex));
						planid = (planidLong == null)? -1 : planidLong.longValue();
						continue;
		
					case "upload-file":
						filename = record.get(columnIndex);
						continue;

					case "upload-comment":
						filecomment = record.get(columnIndex);
						continue;

					default:
						CmsElement def = project.getDefaultElement(att.elementtype);
						// A cell for a numeric attribute that is not a number is dropped before
						// the role checks, so it affects neither the properties nor the role
						// values.
						if (def.hasAttribute(att.attributecode) && def.getAttribute(att.attributecode).isNumber() && !Util.isNumber(record.get(columnIndex))) {
							continue;
						}
						if (columnIndex == idxLocUUID) {
							locUUID = record.get(columnIndex);
						} else if (columnIndex == idxObsUUID) {
							obsUUID = record.get(columnIndex);
						} else if (columnIndex == idxObsType) {
							String obsTypeStr = record.get(columnIndex);
							// Single letters are matched without regard to case: "m" or "D" gives
							// 1, "c"/"k" gives 2, "i" gives 3, "t"/"a" gives 4. Other text is
							// compared exactly with the configured type terms, and anything
							// unrecognized falls back to 1.
							switch (obsTypeStr.toLowerCase()) {
								case "d":
								case "m":
									obsType = 1L;
									break;
								case "c":
								case "k":
									obsType = 2L;
									break;
								case "i":
									obsType = 3L;
									break;
								case "t":
								case "a":
									obsType = 4L;
									break;
								default:
									if (kontrolle.equals(obsTypeStr)) {
										obsType = 2L;
									} else if (aufgabe.equals(obsTypeStr)) {
										obsType = 4L;
									} else if (information.equals(obsTypeStr)) {
										obsType = 3L;
									} else {
										obsType = 1L;
									}
							}
						} else if (att.elementtype.equals("location")) {
							locProps.put(att.attributecode, record.get(columnIndex));
						} else if (att.elementtype.equals("observation")) {
							obsProps.put(att.attributecode, record.get(columnIndex));
						}
				}
			}
			// A UUID that the datastorage does not resolve to a non-negative id is treated like no
			// UUID, and a new location is created.
			long locId = -1;
			if (locUUID != null) {
				locId = project.getDatastorage().getElementId(UUID.fromString(locUUID));
			}
			long obsId = -1;
			if (obsUUID != null) {
				obsId = project.getDatastorage().getElementId(UUID.fromString(obsUUID));
			}
			
			if (locId >= 0) {
				loc = (CmsLocation)project.loadElement(locId, project.getUser());
			} else {
				loc = project.createLocation(-1);
			}
			// The imported UUID is set after the attributes, so a newly created location keeps the
			// UUID from the file and a later import can find it again.
			loc.setAttributes(locProps);

			if (locUUID != null) {
				loc.setUUID(locUUID);
			}

			// Plan ids are only linked when they are positive. The -1 that marks an unmatched plan
			// adds no relation.
			if (planid > 0) {
				loc.getRelationAttribute("plan").add(planid);
			}	

			// The location is saved before the observation is built. The observation is linked to
			// it and takes its number from loc.getNextObservationNumber().
			loc.save();
			
			obs = null;
			boolean createObs = false;
			if (obsId >= 0) {
				obs = (CmsObservation) project.loadElement(obsId, project.getUser());
			} else {
				// A new observation is only created when at least one mapped observation value is
				// non-empty. Otherwise the standard-observation settings decide, and they also
				// replace any type read from the row.
				if (!obsProps.isEmpty()) {
					for (String k : obsProps.stringPropertyNames()) {
						if (!"".equals(obsProps.getProperty(k))) {
							createObs = true;
							break;
						}
					}
				}
				if (!createObs) {
					createObs = createStandardObservation;
					obsType = standardObservationType;
					obsTitle = standardObservationTitle;
				}
			}
			

			if (createObs) {
				obs = (CmsObservation) project.createElement("observation");
				obs.setLocation(loc);
				obs.setNumber(loc.getNextObservationNumber());
				// When no type is known the default is 1, and when no title is known it is
				// "Beobachtung". With standard creation turned off, this branch is not reached for
				// empty rows.
				if (obsType < 0) {
					obsType = 1L;
				}
				obs.getKeyAttribute("type").setValue(obsType);
				if (obsTitle == null) {
					obsTitle = "Beobachtung";
				}
				obs.setAttributeValue("title", obsTitle);
				if (obsUUID != null) {
					obs.setUUID(obsUUID);
				}
			}

			if (obs != null) {
				obs.setAttributes(obsProps);
				// The literal text "null" in the file cell counts as no file. A file that resolves
				// outside the folder is skipped without error.
				File uploadFile = (filename != null && !"null".equals(filename) && folder != null) ? resolveUploadFile(folder, filename) : null;
				if (uploadFile != null) {
					UploadItem item = null;
					// The images-for-observation setting decides whether the upload goes to the
					// observation's files or to the location's files.
					if (settings.getImageForObservation() && obs != null) {
						item = obs.getUploadAttribute("files").addUpload(uploadFile);
					} else if (!settings.getImageForObservation()){
	    	    			item = loc.getUploadAttribute("files").addUpload(uploadFile);
					}

					if (item != null && filecomment != null) {
						item.setFileComment(filecomment);
					}
				}
			}

			if (obs != null) {
				obs.save();
			}

		    }catch(Exception e){
				failed++;
				if  (app.isDebugMode()) e.printStackTrace();
		    }
		}
	
		// After the loop the filter's search result is reset and action handling comes back. Then
		// one LOCATION_OBSERVATION_SAVED action is fired for the whole import, not one per row.
		app.getFilter().resetSearchResult();
		ThemisActionProvider.getInstance().setActive(true);
		if (ph != null)	ph.progressDone();

		ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);		
		
		// With failures the dialog shows a count, for example "Import: 2 von 10 …". Otherwise it
		// shows the localized success text.
		if (failed > 0) {
			Dialogs.getInstance().showInfoDialog("Import: " + failed + " von " + count + " Datensätzen konnten nicht importiert werden");
		} else {
			Dialogs.getInstance().showInfoDialog(project.getResourceText("info.csv-import.succeeded"));
		}
}



	/**
	 * Value holder for one parsed location row. It is ordered by number in descending order, and
	 * by name when the numbers are equal.
	 */
	class LocationCsv implements Comparable<LocationCsv>{
		long number;
		String plan;
		long planId;
		String name;
		double x;
		double y;
		String comment;
		double imgX;
		double imgY;
		boolean hasImgCoordinates = false;
		String errormessage = null;
		String quantity;
		String code;
		String code2;

			
		
		/**
		 * An empty or null x or y stores an error message and returns at once, leaving every other
		 * field at its default. A non-numeric number or coordinate makes the parse throw
		 * NumberFormatException.
		 */
		public LocationCsv(String number, String plan, long planId, String name, String x, String y, String comment,String quantity, String code, String code2){
			if (x == null || "".equals(x)) {

				errormessage = "Keine X-Koordinate definiert";
				return;
			}
			
			if (y == null || "".equals(y)) {
				errormessage = "Keine Y-Koordinate definiert";
				return;
			} 

			if (number == null || "".equals(number)) {
				this.number = 0;
			} else {
				this.number = Long.parseLong(number);
			}
			
			// A decimal comma is accepted by turning it into a dot, so "12,5" parses as 12.5.
			x = x.replaceAll(",", ".");
			y = y.replaceAll(",", ".");	
			if (name == null || "".equals(name)) {
				name = "Kein Titel";
			}
			
			this.name = name;
			this.x = Double.parseDouble(x);
			this.y = Double.parseDouble(y);
			
			this.comment = comment;
			this.plan = (plan == null) ? "" : plan;
			this.planId = planId;
			this.quantity = quantity;
			this.code = code;
			this.code2 = code2;
		}
		
		public LocationCsv(String name, double x, double y, String c) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.comment = c;
		}
		
		public String getErrorMessage() {
			return errormessage;
		}
		
		public String toString(){
			// The text looks like "(*) [12] EG:Name". The "(*) " prefix appears only after image
			// coordinates are set, and the "plan:" part is left out when the plan is empty.
			return (hasImgCoordinates?"(*) ":"") + "["+(number)+"] " + ("".equals(plan)?"":plan +":")+ name;
		}

		public void setImageCoordinates(double x, double y) {
			imgX = x;
			imgY = y;
			hasImgCoordinates = true;
		}

		public int compareTo (LocationCsv o) {
			if (number == o.number) {
				return name.compareTo(o.name);
			}
		
			// Higher numbers sort first. For numbers 5 and 3, comparing 3 to 5 gives 1, so 3 comes
			// after 5.
			return (o.number < number)? -1 : 1;
		}
	}
}

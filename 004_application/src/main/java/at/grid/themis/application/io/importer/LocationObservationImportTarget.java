/*
 * Imports rows read by the reader as locations with optional observations, using a
 * column-to-attribute mapping built against the reference list from initialise. addMapping, or the
 * three column setters, mark which columns hold the location UUID, observation UUID and
 * observation type; runImport reads those indexes while walking each mapped cell. For each row,
 * runImport loads a location by UUID or creates one, then saves it. It then loads, creates or
 * skips an observation and may attach an upload file. The plan map from getPlanMap turns a plan
 * cell into a plan id. LocationCsv holds one parsed row with coordinates and is sorted by number.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

public class LocationObservationImportTarget extends ImportTarget {

	/**
	 * Column indexes for the three special roles; -1 means no column has the role, and because
	 * record columns start at 0 it never matches an index in runImport.
	 */
	int idxObsUUID=-1;
	int idxObsType=-1;
	int idxLocUUID=-1;
	
	/**
	 * Fallback observation used by runImport for rows that would otherwise get no observation; it
	 * stays off until setCreateStandardObservation is called.
	 */
	boolean createStandardObservation=false;
	String standardObservationTitle=null;
	long standardObservationType=-1;
	
	/**
	 * Location: all attributes from Location settings
	 * Observation: all attributes from Observation settings
	 */
	@Override
	protected void initialise() {
		
		// app and settings are filled from the application singleton only when still null, so
		// values already set are kept.
		if (app == null){
			app = ThemisApplication.getInstance();
		}
		if (settings == null){
			settings = app.getSettings();
		}
		
		// Location attributes
		for (ThemisAttribute attribute : settings.getLocationAttributes()) {
			// Only attributes that are used and not virtual are offered for mapping.
			if (!(attribute.isUsed() && !attribute.isVirtual())) {
				continue;
			}
			switch (attribute.getId()) {
				// The single size attribute is offered as three separate columns: width, height
				// and diameter.
				case "size":
					attributes.add(new AttributeReference(
							"location",
							"dimwidth",
							project.getResourceText("attribute.location.dimwidth")));
					attributes.add(new AttributeReference(
							"location",
							"dimheight",
							project.getResourceText("attribute.location.dimheight")));
					attributes.add(new AttributeReference(
							"location",
							"dimdiameter",
							project.getResourceText("attribute.location.dimdiameter")
					));
					break;
				// These location attributes are never offered for mapping.
				case "suffix":
				case "prefixsuffix":
				case "group":
					break;
				default:
					attributes.add(new AttributeReference(attribute));
					break;
			}
		}
		
		// Observation attributes
		for (ThemisAttribute attribute : settings.getObservationAttributes()) {
			if (!(attribute.isUsed() && !attribute.isVirtual())) {
				continue;
			}
			attributes.add(new AttributeReference(attribute));
		}
		
		AttributeReference ref;

		// Datei is Virtual, we have to add these two separately
		ref = new AttributeReference("observation", "upload-file", project.getResourceText("attribute.observation.upload-file"));
		attributes.add(ref);
		ref = new AttributeReference("observation", "upload-comment", project.getResourceText("attribute.observation.upload-comment"));
		attributes.add(ref);
		
		ref = new AttributeReference("observation", "type", "Beobachtungstyp");
		attributes.add(ref);
		
		ref = new AttributeReference("observation", "uuid", "UUID");
		attributes.add(ref);
		ref = new AttributeReference("location", "uuid", "UUID");
		attributes.add(ref);
		
	}
	
	/**
	 * Resets the role indexes as well, so no column stays treated as a UUID or type column after
	 * the mapping is emptied.
	 */
	public void clearMapping(){
		mapping.clear();
		idxLocUUID = -1;
		idxObsUUID = -1;
		idxObsType = -1;
	}
	
	
	@Override
	public void addMapping(int idx, AttributeReference att) {
		// A column first loses any role it held, so remapping column 3 from observation uuid to a
		// title attribute sets idxObsUUID back to -1 before the new role, if any, is recorded.
		if (idxObsUUID == idx) idxObsUUID = -1;
		if (idxLocUUID == idx) idxLocUUID = -1;
		if (idxObsType == idx) idxObsType = -1;
		if ("uuid".equals(att.attributecode)){
			switch (att.elementtype){
			case "observation":
				idxObsUUID = idx;
				break;
			case "location": {
				idxLocUUID = idx;
				break;
			}
			default:
				break;
			}
		} else if ("type".equals(att.attributecode) && "observation".equals(att.elementtype)){
			idxObsType = idx;
		}
		mapping.put(idx, att);
	}

	/**
	 * returns a map of (combined plan key, plan id)
	 * Combined plan key is: building + # + plan title,
	 * only plan title if there is no building
	 */
	private HashMap getPlanMap() {
		// Plans are read sorted by building and sort order. When two plans produce the same key,
		// the later one overwrites the earlier id. runImport looks up the raw cell text of the
		// plan column, so "A#EG" must match exactly.
		HashMap<String, Long> planIds = new HashMap<>();
		CmsBasicSearch search = new CmsBasicSearch(project, project.getUser(), "plan");
		search.addSelectMeta();
		search.addElementJoin("plan", "plan");
		search.addSelect("plan.sort", "sort");
		search.addSelect("plan.currentplanfile", "currentplanfile");
		CmsAttribute att;
		att = project.getDefaultElement("plan").getAttribute("building");
		search.addSelectRelationTerm(att);
		search.setSort("planbuilding,sort");
		for (DataRecord rec: search.search().getResult()) {
			String b = rec.getString("planbuilding");
			String p = rec.getString("plan.title");
			String b_p = b == null ? p : b + "#" + p;
			planIds.put(b_p, rec.getLong("meta_id"));
		}
		return planIds;
	}	
	
	/**
	 * Set the column for which observation uuid
	 * @param col
	 */
	public void setObservationUUIDcolumn(int col){
		// Only the index is stored; runImport checks it only for columns that are in the mapping,
		// so an unmapped column given here has no effect.
		idxObsUUID = col;
	}
	
	/**
	 * Set the column for which Location UUID
	 * @param col
	 */
	public void setLocationUUIDcolumn(int col){
		idxLocUUID = col;
	}
	
	/**
	 * Set the column for which Observation type is mapped
	 * @param col
	 */
	public void setObservationTypeColumn(int col){
		idxObsType = col;
	}
	
	/**
	 * Set observation title and type for which an observation is created
	 * if a line contains no observation attributes
	 * @param title
	 * @param type
	 */
	public void setCreateStandardObservation(String title, long type) {
		// Applies only to rows with no observation UUID match and no non-empty observation value;
		// there the title and type replace anything read from the row.
		standardObservationTitle = title;
		standardObservationType = type;
		createStandardObservation = true;
	}
	
	/**
	 * Run this importer after selecting filter and mapping.
	 * @param ph ProgressHandler
	 */
	@Override
	public void runImport(ProgressHandler ph) {
		// Below the full license level the import returns without reading any record or showing a
		// dialog.
		if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
			return;
		}
		// Actions stay inactive for the whole loop and are reactivated after it; per-record
		// failures are caught, so the loop always reaches that point.
		ThemisActionProvider.getInstance().setActive(false);
		CmsLocation loc = null;
		CmsObservation obs = null;
		
		Properties locProps = new Properties();
		Properties obsProps = new Properties();
		long planid = -1;
		String filename = null; 
		String filecomment = null;

		// Init texts
		String kontrolle = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
		kontrolle = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
		String information = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
		String aufgabe = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
		
		// plans exist:
		HashMap<String, Long> planIds = getPlanMap();

		
		// for each record: create a location and observation
		int count = reader.getRecords().size();
		if (ph != null) {
			ph.switchToDeterminate(count);
		}
		File folder = reader.getParentFolder();
		int failed = 0;
		
		
		// Each row runs in its own try. Any exception, such as a malformed UUID string, counts the
		// row as failed and the loop continues. A location saved before the failure stays saved.
		for (int ii = 0; ii < count; ii++) {
			try {
				if (ph != null) {
					ph.progress("Import " + (ii + 1) + " von " + count, ii);
				}
				ArrayList<String> record = (ArrayList<String>) reader.getRecords().get(ii);
				String locUUID = null;
				String obsUUID = null;
				long obsType = -1;
				String obsTitle = null;
				// Check for Plan mapping
				planid = -1;
				// The property sets are reused for every row and must be cleared so values from
				// the previous row do not leak in.
				locProps.clear();
				obsProps.clear();
				for (Integer columnKey : mapping.keySet()) {
					int columnIndex = columnKey;
					AttributeReference att = mapping.get(columnIndex);
					if (att == null) {
						continue;
					}
					switch (att.attributecode) {
						case "plan":
							Long planidLong = planIds.get(record.get(columnIndex));
							// A plan cell with no matching key leaves planid at -1, and no plan
							// relation is added.
							planid = planidLong == null ? -1 : planidLong.longValue();
							break;

						case "upload-file":
							filename = record.get(columnIndex);
							break;

						case "upload-comment":
							filecomment = record.get(columnIndex);
							break;

						default:

							// do not set values to number fields if not a number
							CmsElement def = project.getDefaultElement(att.elementtype);
							// A non-numeric cell for a number attribute is dropped by leaving the
							// switch, so it is not used as a UUID or type either.
							if (def.hasAttribute(att.attributecode)
									&& def.getAttribute(att.attributecode).isNumber()
									&& !Util.isNumber(record.get(columnIndex))) {
								break;
							}
							
							if (columnIndex == idxLocUUID) {
								locUUID = record.get(columnIndex);
							}
							else if (columnIndex == idxObsUUID) {
								obsUUID = record.get(columnIndex);
							}
							else if (columnIndex == idxObsType) {
								String obsTypeStr = record.get(columnIndex);
								// Single letters match case-insensitively. Other text must equal a
								// configured type term exactly, and anything else becomes type 1.
								// Example: "K" lowercases to "k" and gives 2; a cell equal to the
								// information term gives 3.
								switch (obsTypeStr.toLowerCase()){
									case "m":
									case "d":
										obsType = 1;
										break;
									case "k":
									case "c":
										obsType = 2;
										break;
									case "i":
										obsType = 3;
										break;
									case "a":
									case "t":
										obsType = 4;
										break;
									default:
										if (kontrolle.equals(obsTypeStr)){
											obsType = 2;
										} else if (aufgabe.equals(obsTypeStr)){
											obsType = 4;
										} else if (information.equals(obsTypeStr)){
											obsType = 3;
										} else {
											obsType = 1;
										}
										break;
								}
							}
							else if (att.elementtype.equals("location")) {
								locProps.put(att.attributecode, record.get(columnIndex));
							}
							else if (att.elementtype.equals("observation")){
								obsProps.put(att.attributecode, record.get(columnIndex));
							}
					}
				}
				// Do the location
				long locId = -1;
				if (locUUID != null){
					locId =	project.getDatastorage().getElementId(UUID.fromString(locUUID));
				}
				long obsId = -1;
				if (obsUUID != null){
					obsId =	project.getDatastorage().getElementId(UUID.fromString(obsUUID));
				}
				
				// An id of 0 or more means the UUID was found; otherwise a new location is
				// created. The mapped properties are applied in both cases, so existing locations
				// get updated.
				if (locId >= 0){
					loc = (CmsLocation)project.loadElement(locId, project.getUser());
				} else {
					loc = project.createLocation(-1);
				}
				loc.setAttributes(locProps);
				if (locUUID != null) {
					loc.setUUID(locUUID);
				}
				// set plan id
				if (planid > 0) {
					loc.getRelationAttribute("plan").add(planid);
				}
				// save
				loc.save();
				
				obs = null;
				boolean createObs = false;
				if (obsId >= 0){
					obs = (CmsObservation)project.loadElement(obsId, project.getUser());
				} else {
					// A new observation needs at least one non-empty observation value. Otherwise
					// the standard observation setting decides, and its type and title override
					// any type read from the row.
					if (!obsProps.isEmpty()){
						// check if props are not empty
						for (String k: obsProps.stringPropertyNames()){
							if (!"".equals(obsProps.getProperty(k))){
								createObs = true;
								break;
							}
						}
					}
					if (!createObs){
						createObs = this.createStandardObservation;
						obsType = standardObservationType;
						obsTitle = standardObservationTitle;
					}
				}

				if (createObs) {
					obs = (CmsObservation)project.createElement("observation");
					obs.setLocation((CmsLocation)loc);
					// New observations are numbered from the location. A type still below 0
					// becomes 1, and a missing title gets a default.
					obs.setNumber(loc.getNextObservationNumber());
					if (obsType < 0){
						obsType = 1;
					}
					obs.getKeyAttribute("type").setValue(obsType);
					if (obsTitle == null){
						obsTitle = "Beobachtung";
					}
					obs.setAttributeValue("title", obsTitle);
					if (obsUUID != null){
						obs.setUUID(obsUUID);
					}
				}
				
				if (obs != null){
					obs.setAttributes(obsProps);
					// A literal "null" filename or a missing reader folder skips the upload. The
					// setting decides whether the file goes to the observation or the location,
					// but this runs only when an observation exists.
					if (filename != null && !"null".equals(filename) && folder != null) {
						UploadItem item = null;
						if (settings.getImageForObservation() && obs != null){
							item = obs.getUploadAttribute("files").addUpload(new File(folder, filename));
						} else if (!settings.getImageForObservation()) {
							item = loc.getUploadAttribute("files").addUpload(new File(folder, filename));
						}
						if (item != null && filecomment != null){
							item.setFileComment(filecomment);
						}
					}
				}
				// save
				if (obs != null) {
					obs.save();
				}

			} catch (Exception e) {
				failed++;
				if (app.isDebugMode()){
					e.printStackTrace();
				}
			}
		}
		// reset app filter
		app.getFilter().resetSearchResult();
		ThemisActionProvider.getInstance().setActive(true);
		
		if (ph != null) {
			ph.progressDone();
		}

		ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
		if (failed > 0) {
			Dialogs.getInstance().showInfoDialog("Import: " + failed + " von " + count + " Datensätzen konnten nicht importiert werden");
		} else {
			Dialogs.getInstance().showInfoDialog(project.getResourceText("info.csv-import.succeeded"));
		}
		
	}

	/**
	 * One line of the CSV input file, with all recognized values
	 */
	class LocationCsv implements Comparable<LocationCsv> {
		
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
		
		public LocationCsv (String number, String plan, long planId, String name, String x, String y, String comment, String quantity, String code, String code2){
			// A missing X or Y coordinate sets errormessage and returns at once, leaving every
			// other field at its default; getErrorMessage exposes this.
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
			}
			else {
				// An empty number becomes 0; non-numeric text makes Long.parseLong throw.
				this.number = Long.parseLong(number);
			}

			// Decimal commas become points, so "12,5" parses as 12.5.
			x = x.replaceAll(",", ".");
			y = y.replaceAll(",", ".");
			
			if (name == null || "".equals(name)) {
				name = "Kein Titel";
			}
			
			this.name = name;
			this.x = Double.parseDouble(x);
			this.y = Double.parseDouble(y);
			this.comment = comment;
			this.plan = plan == null ? "" : plan;
			this.planId = planId;
			this.quantity = quantity;
			this.code = code;
			this.code2 = code2;
		}
		
		public LocationCsv (String name, double x, double y, String c){
			this.name = name;
			this.x = x;
			this.y = y;
			this.comment = c;
		}
		
		public String getErrorMessage(){
			return this.errormessage;
		}
		
		@Override
		public String toString(){
			// Example: number 7, plan "P1", name "Raum" with image coordinates gives "(*) [7]
			// P1:Raum".
			return (hasImgCoordinates ? "(*) " : "") + "[" + this.number + "] " 
					+ ("".equals(plan) ? "" : plan+":") + name;
		}
		
		public void setImageCoordinates(double x, double y){
			imgX = x;
			imgY = y;
			hasImgCoordinates = true;
		}
		
		@Override
		public int compareTo(LocationCsv o) {
			// Higher numbers sort first and equal numbers fall back to name order. Example: 5
			// against 3 gives -1, so 5 comes first. Different numbers never compare as 0.
			if (number == o.number){
				return name.compareTo(o.name);
			}
			return o.number < number ? -1 : 1;
		}
	}

}

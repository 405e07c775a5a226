/*
 * Builds a PDF report that lays out observations, and location entries that have no observations,
 * as a table. Each element gets one or more rows holding position, description, dates, an optional
 * plan snippet and a status, and each row is followed by a row of images. A caller first fills
 * elementIds and the inherited locationIds through one of the set methods: from the application
 * filter, an event, a single observation, the project selection or a given list. createContent
 * then writes a title or title page, the main table, an optional second table of open points from
 * earlier inspections, and an optional signature. createObservationTable loads each element,
 * resolves its location and plan, gathers related document ids into documentIds and picks which
 * histories become rows.
 */
package at.grid.themis.export.pdf;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.application.util.PlanSnippetGenerator;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.export.ExportUtil;
import at.grid.themis.ontology.export.Placeholder;
import at.grid.themis.ontology.export.ReportPageSetup;
import at.grid.themis.ontology.export.ReportSpecification;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Reports and Exports PDF for a list of observations
 */

public class PdfObservationExporter extends PdfExportBase {

	/**
	 * Ids to export, in output order; it can hold observation ids and location ids side by side,
	 * and they are told apart when the rows are built.
	 */
	protected ArrayList<Long> elementIds = new ArrayList<>();
	/**
	 * Observation ids only, appended by setObservationsFromFilter and returned by
	 * getObservationList; the other setters leave this list untouched.
	 */
	protected ArrayList<Long> observationIds = new ArrayList<>();

	
	boolean isEventFilter = false;
	boolean withTitlePage;
	/**
	 * True when the project has no plans at construction time; the plan column is then dropped
	 * from the widths, the header and every row.
	 */
	boolean noPlans;
	
	public PdfObservationExporter(ReportSpecification rep) {
		this(rep, true);
	}
	

	public PdfObservationExporter(ReportSpecification rep, boolean withTitlePage) {
		super(rep);
		
		this.withTitlePage = withTitlePage;
		noPlans = (ThemisApplication.getInstance().getProject().getPlans().size() == 0);
		
		// Replaces the specification's page format with a fresh setup, so the logo width computed
		// below is the only value set on it here.
		this.rep.pageFormat = new ReportPageSetup();
		try {
			File logofile = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItemFile();
			if (logofile != null) {
				Image img = Image.getInstance(Files.readAllBytes(logofile.toPath()));
				if (img != null) {
					
					// Scales the logo to 1.5 cm height. A 144 x 72 pt image is 2.54 cm high, so
					// the scale is about 0.59, and its width of 5.08 cm becomes a logoWidth of
					// about 3.0 cm.
					float height = img.getHeight();
					float heightCm = height * 2.54f / 72.0f;
					float scale = 1.5f / heightCm;
					this.rep.pageFormat.logoWidth = img.getWidth() * scale * 2.54f / 72.0f;
					
					// Only reached when a logo image was read, so the page event is initialised
					// after logoWidth has been set.
					pageEvent.initialise(rep);			
				}
			}
		}
		catch (Exception ex) {
			// Any failure while reading the logo is printed, and construction goes on without a
			// logo width.
			ex.printStackTrace();
		}
		
	}

	/*
	 * populates elementlist with observation Ids corresponding to the set filter
	 * 
	 * @param event: if event is set, only observations connected to this event are 
	 * exported
	 * 
	 */
	public ArrayList<Long> setObservationsFromFilter(CmsEvent event) {
		
		// Uses the application-wide filter unless an event is given. In that case a new filter
		// with its trigger disabled is restricted to that event's id.
		ThemisFilter filter = ThemisApplication.getInstance().getFilter();
		if (event != null) {
			isEventFilter = true;
			ThemisFilter eventFilter = new ThemisFilter(ThemisApplication.getInstance());
			eventFilter.setTriggerEnabled(false);
			eventFilter.getEventId().setItem(event.getId(), this);
			filter = eventFilter;
		}
		
		// Records come back in the report's sort order, which becomes the row order of the table.
		List<DataRecord> recs = filter.getFilteredObservations(rep.getSortSql(), null);

		// Only elementIds is cleared here; observationIds and locationIds keep earlier entries and
		// are appended to.
		this.elementIds.clear();
		for (DataRecord rec: recs) {
			long id = rec.getLong("observationid");
			long idloc = rec.getLong("meta_id");
			// A record without an observation (id <= 0) stands for its location; an observation
			// already listed is skipped. The location id is added instead, so elementIds mixes
			// observation and location ids. createObservationTable tells them apart by element
			// code.
			if (id <= 0) {
				// no new observation in this record: add the location Id instead
				elementIds.add(idloc);
			}
			else if (!elementIds.contains(id)) {
				elementIds.add(id);
				observationIds.add(id);
			}
			// Location ids are kept unique.
			if (!locationIds.contains(idloc)) {
				this.locationIds.add(idloc);
			}
		}
		return elementIds;
	}

	
	/*
	 * populates elementlist with a single observation Id 
	 */
	public CmsObservation setSingleObservation(long id) {
		// Both lists are replaced, so the report holds exactly this observation and its location;
		// the id must be an observation's, because the loaded element is cast to CmsObservation.
		this.elementIds.clear();
		this.elementIds.add(id);

		this.locationIds.clear();
		CmsObservation obs = (CmsObservation) project.loadElement(id, project.getUser());
		this.locationIds.add(obs.getLocationId());
		return obs;
	}
	
	public void setObservationsFromSelection() {
		// The fields are assigned the lists the project returns, instead of being filled in place
		// as the other setters do.
		this.elementIds = project.getSelectedObservationIds();
		this.locationIds = project.getSelectedLocationIds();
	}
	
	public ArrayList<Long> getObservationList() {
		return observationIds;
	}
	
	/*
	 * Sets a list of elements to be exported
	 * 
	 */
	public void setObservations(ArrayList<Long> ids) {
		// Leaves locationIds as it is.
		this.elementIds.clear();
		this.elementIds.addAll(ids);
	}
	
	public ArrayList<Long> getElementList() {
		return this.elementIds;
	}
	
	
	public ArrayList<Long> getOpenTasks(ArrayList<Long> excludeIds) {
		// A separate filter with its trigger off, switched by setMangelFilter, and queried with no
		// sort given.
		ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
		
		filter.setTriggerEnabled(false);
		filter.setMangelFilter();
		
		List<DataRecord> recs = filter.getFilteredObservations(null, null);

		ArrayList<Long> observationIds = new ArrayList<>();
		for (DataRecord rec: recs) {
			long id = rec.getLong("observationid");
			// Keeps unique positive observation ids that are not in excludeIds, so an open point
			// that is already in the main table is not listed a second time.
			if (id > 0 && !observationIds.contains(id) && !excludeIds.contains(id) ) {
				observationIds.add(id);
			}
		}
		return observationIds;
	}
	
	
	@Override
	public void createContent(CmsUser user) throws DocumentException {
		
		try {
			
			ArrayList<Long> openObservationIds = new ArrayList<>();
			// Open points are gathered only when the report is bound to an event, excluding the
			// ids already exported in the main list.
			if (rep.event != null) {
				openObservationIds = getOpenTasks(elementIds);
			}

			int countTotal = elementIds.size() + openObservationIds.size();
			// Progress is spread evenly over both tables. For example, a range from 10 to 90 over
			// 40 elements advances it by 2 per element; location entries that are later skipped
			// still advance it.
			progressStep = (progressTo - progressFrom) / countTotal;
			progressCurrent = progressFrom;
			
			document.add(createParagraph(" ", formatText));
			document.add(createParagraph(" ", formatText));
			
			if (withTitlePage) {
				createTitlePage(false, true, true, true);
			}
			else {
				createTitle();
			}
			
			// The main table receives the report event, so its rows show each observation's
			// history for that event.
			createObservationTable(project, user, elementIds, rep.event);
			document.add(createParagraph(" ", formatText));
			
			if (!openObservationIds.isEmpty()) {
				document.add(createParagraph(" ", formatText));
				document.newPage();
				document.add(createParagraph(" ", formatText));
				document.add(createParagraph("Offene Punkte aus früheren Begehungen:", formatBold));
				document.add(createParagraph(" ", formatText));
				
				// No event is passed here, so each open point shows its latest history.
				createObservationTable(project, user, openObservationIds, null);
			}
			
			if (rep.hasSignature()) {
				document.add(createParagraph(" ", formatText));
				createSignature();	
			}
		}
		catch(Exception ex) {
			// Errors from any step are shown in a dialog and printed instead of being thrown to
			// the caller.
			app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
			ex.printStackTrace();
		}	
	}
	
	private void createObservationTable(
			ThemisProject project, CmsUser user, ArrayList<Long> ids, CmsEvent event) 
		throws DocumentException, IOException {
		
		// Relative column weights. With plans they sum to 132, so the position column takes 8/132
		// of the page width; without plans they sum to 130.
		int[] widths;
		if (noPlans) {
			widths = new int[] {8, 70, 37, 15};
		}
		else {
			widths = new int[] {8, 55, 29, 25, 15};
		}
		int totalWidthObs = 0;
		for(int w: widths) {
			totalWidthObs += w;
		}
		
		Map<Long, CmsEvent> events = new HashMap<Long, CmsEvent>();
		// Whether the measure and done attributes are in use changes the description header and
		// the status and date cells.
		boolean useMeasure = app.getSettings().getObservationAttribute("measure").isUsed();
		boolean useStatus = app.getSettings().getObservationAttribute("done").isUsed();
		
		ArrayList<ThemisAttribute>ignoreAtts = new ArrayList<ThemisAttribute>();
		// donedate and type are left out of the description text, because the date and status
		// columns show them.
		ignoreAtts.add(app.getSettings().getObservationAttribute("donedate"));
		ignoreAtts.add(app.getSettings().getObservationAttribute("type"));
		
		List<PdfPCell> headerCells = new ArrayList<>();
		// Header cells are added in the same order as the widths, with the Plan header only when
		// plans exist, so each header lines up with its column.
		headerCells.add(
				createPdfCell("Pos", formatTableHeader, 1.0f, 1, 2, Color.lightGray, 5.0f));
		headerCells.add(
			createPdfCell("Gegenstand/Plan, Beobachtung" + (useMeasure ? ", Maßnahme":""), formatTableHeader, 1.0f, 0, 2, Color.lightGray, 5.0f));
		headerCells.add(
			createPdfCell("Datum", formatTableHeader, 1.0f, 1, 2, Color.lightGray, 5.0f));
		if (!noPlans) {
			headerCells.add(
				createPdfCell("Plan", formatTableHeader, 1.0f, 1, 2, Color.lightGray, 5.0f));
		}
		headerCells.add(
			createPdfCell("Status", formatTableHeader, 1.0f, 1, 2, Color.lightGray, 5.0f)
		);

		float pageWidth = getPageWidth();

		float[] colWidthCm = new float[widths.length];
		for(int i = 0; i < widths.length; i++) {
			// For example, a page width of 18 gives the position column 18 * 8 / 132, about 1.09,
			// in the unit getPageWidth returns.
			colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;
		}

		int[] colPixelsLoc = null;
		long lastLoc = -1;

		File planSnippetfile = null;
		ArrayList<CmsHistory> histories = new ArrayList<>();
		int counter = 1;
		String statusText = "";
		Placeholder ph = new Placeholder(rep);
		ph.setEvent(event);
		
		if (progress != null) progress.setDisplayName("Planausschnitte werden erzeugt");
		// Snippets are generated before any row is written, for the locations of this table's
		// rows: those of its observations and the location rows themselves. Each row then looks for
		// loc.getId() + "_" + snippet size + ".jpg" in the snippet location, and a missing file
		// gives an empty plan cell.
		ArrayList<Long> tableLocationIds = project.getDatastorage().getRelationIds(ids, "locationobservation", false);
		tableLocationIds.addAll(ids);
		PlanSnippetGenerator.generate(rep, tableLocationIds, progress);
		if (progress != null) progress.setDisplayName("Beobachtungen werden geladen, PDF wird erstellt");
		
		// createTable sets the inherited table field; rows are added to it, and it is added to the
		// document only once, after the loop.
		createTable(colWidthCm, 1);	
		addHeader(headerCells, table);
		
		for(long id: ids) {
			
			// Advanced before any skip below, so the progress bar covers every id.
			progressCurrent += progressStep;
			if (progress != null) {
				progress.progress((int) progressCurrent);
			}
			
			CmsPlan plan = null;
			boolean planHasBuilding = false;
			planSnippetfile = null;
			CmsLocation loc;
			CmsObservation obs;
			CmsElement ele = project.loadElement(id, user);
			// The element code decides whether the id is an observation or a location entry.
			if ("observation".equals(ele.getElementcode())) {
				obs = (CmsObservation) ele;
				loc = null;
			}
			else {
				// A location entry gets the project's default observation so the shared cell code
				// can run. Cells guarded by obs.getId() >= 0 stay empty for it, and the entry is
				// skipped unless the report exports locations without observations.
				obs = (CmsObservation) project.getDefaultElement("observation");
				loc = (CmsLocation) ele;
				if (!rep.exportLocationsWithoutObservations) {
					continue;  // skip this entry
				}
			}
			
			if (obs != null) {
				// Related document ids are collected without duplicates into the inherited
				// documentIds.
				for(long docId: (List<Long>) (List) obs.getRelationAttribute("infos").getElementIds(false)) {
					if (!documentIds.contains(docId)) {
						documentIds.add(docId);
					}
				}
				
				if (loc == null) {
					long locid = obs.getRelationAttribute("location").getFirstElementId();
					// A negative id means there is no linked location; loc then stays null, which
					// leaves the position, the location line and the plan cell empty.
					if (locid >=0) {
						loc = (CmsLocation) project.loadElement(locid, user);
					}
				}
				else {
					loc.getId();
				}
			}
			
			planSnippetfile = null;
			if (loc != null ) {
				if (!loc.getRelationAttribute("plan").isEmpty()) {
					// Only the first linked plan is used, for both the building label and the plan
					// title.
					plan = (CmsPlan) (Object) loc.getRelationAttribute("plan").getFirstElement().getElement();
					planHasBuilding = plan.hasAttributeValue("building");
				}
				for(long docId: (List<Long>) (List) loc.getRelationAttribute("infos").getElementIds(false)) {
					if (!documentIds.contains(docId)) {
						documentIds.add(docId);
					}
				}
				planSnippetfile = new File(
					ThemisApplication.getInstance().getProject().getPlansnippetLocation(),
					loc.getId() + "_" + rep.getPlanSnippetSize() + ".jpg");
				
			}
			
			/*
			 * add a table row for every history found for the observation
			 */
			histories.clear();
			// With histories enabled, every non-null history becomes its own row; otherwise only
			// the history for the given event is used, or the latest one when no event is given.
			if (rep.exportWithHistories) {
				for(CmsElement historyElement: obs.getHistories()) {
					if (historyElement != null) {
						histories.add((CmsHistory) (Object) historyElement);
					}
				}
			}
			else {
				CmsHistory eventHistory = event == null ?  obs.getLatestHistory() : obs.getHistory(event);
				if (eventHistory != null) {
					histories.add(eventHistory);
				}
			}
			// Guarantees at least one row per element, using the default history when none
			// applies.
			if (histories.isEmpty()) {
				histories.add((CmsHistory) (Object) project.getDefaultElement("history"));
			}
			
			for(CmsHistory hist: histories) {
				
				// Applied before any cell of this row is built.
				obs.applyHistory(hist);
				
				// The position is the location's full number plus the observation number, for
				// example 3.2 and 5 give 3.2.5; location entries show only 3.2.
				table.addCell(createPdfCell(
					loc == null ? "" : 
						loc.getFullNumber() + (obs.getId() >= 0 ? "." + obs.getAttributeValue("number") : ""), true, formatTable, 1, 2));

				StringBuilder infoText = new StringBuilder();
			
				if (rep.exportWithHistories) {
					long idEvent = hist.getEventId();
					CmsEvent ev = null;
					// Events are cached by id so that repeated histories of the same event load it
					// only once.
					if (events.containsKey(idEvent)) {
						ev = events.get(idEvent);
					}
					else {
						ev = hist.getEvent();
						if (ev != null) {
							events.put(ev.getId(), ev);
						}
					}
					if (ev != null) {				
						infoText.append("Ereignis: ").append(ev.getTitle()).append("\n");
					}
				}
				
				if (loc != null) {
					// Gives for example "Room 1 / [Building A] Ground floor", where the bracket
					// appears only when the plan has a building and the part after the slash only
					// when the location has a plan.
					infoText.append(loc.getAttributeValue("title") + 
						(loc.getRelationAttribute("plan").isEmpty() ? "" :  
								" / " + (planHasBuilding ? "[" + plan.getRelationAttribute("building").getFirstElementTitle() + "] " : "") + 
								loc.getRelationAttribute("plan").getFirstElementTitle()));
					infoText.append("\n");
				}
				infoText.append(obs.toStringWithIgnore("", "\n", false, ignoreAtts));			
				table.addCell(createPdfCell(infoText.toString(), true,
						formatTable, 0, 2));
			
				// date column			
				
				if (obs.getId() >= 0) {
					
					String dateText = "Erstellt: " + obs.getAttributeValue("creationdate") + 
							"\nKontrolliert: " + hist.getAttributeValue("eventdate");
					// A due date is labelled Termin for type 2 and Fällig for every other type.
					if (hist.hasAttributeValue("duedate")) {
						// type 2: Kontrolle
						dateText += "\n" + (obs.isOfType(2) ? "Termin: " : "Fällig: ") + hist.getAttributeValue("duedate");;
					}
					// type 1: Mangel, type 4: Aufgabe
					if (useStatus && obs.getBooleanAttribute("done").isSet() && (obs.isOfType(1) || obs.isOfType(4))) {
						dateText += "\nErledigt: " + obs.getAttributeValue("donedate");			
					}
	
					table.addCell(createPdfCell(dateText, true,
							formatTable, 2, 2));
				}
				else {
					table.addCell(createPdfCell("", true,
							formatTable, 2, 2));
				}
				
				if (!noPlans) {
					if (planSnippetfile != null && planSnippetfile.isFile()) {
						// The snippet is fitted to the plan column, index 3, minus the image
						// padding on both sides; createImageCell leaves its cell in tableCell,
						// which is then added.
						createImageCell(null, null, planSnippetfile, colWidthCm[3] - 2 * imagePadding);
						table.addCell(tableCell);
					}
					else {
						table.addCell(createPdfCell("", true,
								formatTable, 2, 2));
					}
				}
				
				if (obs.getId() >= 0) {
					String obstype = "";
					
					// Maps the type key id to a configured term; any id other than 1 to 4 leaves
					// the type text empty.
					switch((int) obs.getKeyAttribute("type").getId()) {
						case 1: {
							obstype = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
							break;
						}
						case 3: {
							obstype = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
							break;
						}
						case 4: {
							obstype = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
							break;
						}
						case 2: {
							obstype = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
							break;
						}
						default: {
							break;
						}
					}
					
					Color bgColor = null;
					
					// Only types 1 and 4 with status in use show done or open text, on a light
					// green or defect-coloured background; other types show just the type term
					// with no background.
					if (useStatus && (obs.isOfType(1) || obs.isOfType(4))) {
						statusText = obstype + ("".equals(obstype) ? "" : "\n") + 
						(obs.getBooleanAttribute("done").isSet()? rep.textStatusDone : rep.textStatusOpen);
				
						if (obs.getBooleanAttribute("done").isSet()) {
							bgColor = ThemisColors.lightgreen;
						}
						else {
							bgColor = ThemisColors.COLOR_DEFECT;
						}
					}
					else {
						statusText = obstype;
					}
					table.addCell(createPdfCell(statusText, formatTable, 1.0f, 1, 2, bgColor, 5.0f));
				}
				else {
					table.addCell(createPdfCell("", true,
							formatTable, 2, 2));
				}
				
				// completeRow closes the row; the images ExportUtil picks for this location,
				// observation and history then follow as a row of their own.
				table.completeRow();
				
				ArrayList<UploadItem> imageUploadItems = ExportUtil.getImages(rep, loc, obs, hist);
				
				addImageRow(imageUploadItems, table);
				
				counter++;
			}			
		} 
		
		document.add(table);
	}
}

/*
 * Exports a chosen set of observations, and optionally bare locations, as a PDF table with one row
 * per history state, each followed by an image row. A caller first fills elementIds (and
 * locationIds) through one of the set methods, then runs createContent. createContent writes the
 * title, the main table, a second table of open defects when the report has an event, and a
 * signature. The constructor measures the project logo so the page header can reserve its width.
 * Document ids linked from observations and locations are gathered into the shared documentIds
 * list while rows are built.
 */
package at.grid.themis.export.pdf;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.application.util.PlanSnippetGenerator;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.export.ExportUtil;
import at.grid.themis.ontology.export.Placeholder;
import at.grid.themis.ontology.report.ReportPageSetup;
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

public class PdfObservationExporter extends PdfExportBase {
	
	protected ArrayList<Long> elementIds = new ArrayList<Long>();
	protected ArrayList<Long> observationIds = new ArrayList<Long>();
	
	
	boolean isEventFilter = false;
	boolean withTitlePage;
	boolean noPlans;
	boolean includeOpenTasks = true;

	public boolean doIncludeOpenTasks() {
		return includeOpenTasks;
	}

	public void setIncludeOpenTasks(boolean includeOpenTasks) {
		this.includeOpenTasks = includeOpenTasks;
	}

	public PdfObservationExporter(ReportSpecification rep) {
		this(rep, true);
	}

	public PdfObservationExporter(ReportSpecification rep, boolean withTitlePage) {
		super(rep);
		this.withTitlePage = withTitlePage;
		// Checked once at construction: with no plans the table drops the Plan column, giving four
		// columns instead of five.
		noPlans = ThemisApplication.getInstance().getProject().getPlans().size() == 0;
		
		// Logo-Breite neu berechnen
		this.rep.pageFormat = new ReportPageSetup();
		try {
			// Bild-Grösse auf 1,5cm normieren
			File logofile = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItemFile();
			if (logofile != null) {
				Image img = Image.getInstance(Files.readAllBytes(logofile.toPath()));
				if (img != null) {
					float height = img.getHeight();
					// Converts points to centimetres at 72 per inch and scales the logo to a
					// height of 1.5 cm. For example, a height of 144 is 5.08 cm, so the scale is
					// about 0.295; a width of 288 then gives about 3.0 cm.
					float heightCm = 2.54f*height / 72;
					float scale = 1.5f / heightCm;
					
					float width = img.getWidth();
					float widthCm = 2.54f * (width*scale) / 72;
					
					this.rep.pageFormat.logoWidth = widthCm;
					
					// The page event is re-initialised only when a logo image loaded, so the
					// header picks up the new logo width.
					pageEvent.initialise(rep);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}

	public ArrayList<Long> setObservationsFromFilter(CmsEvent event) {
		ThemisFilter filter = ThemisApplication.getInstance().getFilter();
		// With an event, the application's current filter is swapped for a new one limited to that
		// event's id, and isEventFilter is set.
		if (event != null) {
			// gilt nur im Kontext eines Events...
			isEventFilter = true;
			ThemisFilter filter2 = new ThemisFilter(ThemisApplication.getInstance());
			filter2.setTriggerEnabled(false);
			filter2.getEventId().setItem(event.getId(), this);
			filter = filter2;
		}
		
		String sort = rep.getSortSql();
		
		List<DataRecord> recs = filter.getFilteredObservations(sort, null);
		// Only elementIds is cleared here; observationIds and locationIds keep entries from
		// earlier calls.
		elementIds.clear();
		for (DataRecord rec : recs) {
			long id = rec.getLong("observationid");
			long idloc = rec.getLong("meta_id");
			// A record with a positive observation id adds it once to both lists. Any other record
			// is a location row, and its meta_id is added to elementIds without a duplicate check.
			if (id > 0) {
				if (!elementIds.contains(id)) {
					elementIds.add(id);
					observationIds.add(id);
				}
			} else {
				elementIds.add(idloc);
			}
			// Each distinct location is kept once in locationIds.
			if (!locationIds.contains(idloc)) locationIds.add(idloc);
		}
		return elementIds;
	}

	public CmsObservation setSingleObservation(long id) {
		elementIds.clear(); elementIds.add(id);
		locationIds.clear();
		// The cast requires the id to refer to an observation; its location becomes the only entry
		// in locationIds.
		CmsObservation obs = (CmsObservation) project.loadElement(id, project.getUser());
		locationIds.add(obs.getLocationId()); 
		return obs;
	}

	public void setObservationsFromSelection() {
		// Both lists are replaced by the project's current selection, so observationIds is left
		// untouched.
		elementIds = project.getSelectedObservationIds();
		locationIds = project.getSelectedLocationIds();
	}
	
	public ArrayList<Long> getObservationList() {
		return observationIds;
	}
	
	/** setzt die Elemente/Beobachtungen, die in den Export einfließen sollen.
	 */
	public void setObservations(ArrayList<Long> ids) {
		// The contents are copied into the existing list; locationIds is not changed.
		elementIds.clear(); elementIds.addAll(ids);
	}
	
	public ArrayList<Long> getElementList() {
		return elementIds;
	}

	/**
	 * Collects every defect observation, unsorted, leaving out ids already listed in excludeIds,
	 * which must not be null.
	 */
	public ArrayList<Long> getOpenTasks(ArrayList<Long> excludeIds) {
		ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
		filter.setTriggerEnabled(false);
		filter.setMangelFilter();
		
		List<DataRecord> recs = filter.getFilteredObservations(null, null);
		ArrayList<Long> observationIds = new ArrayList<Long>();

		for (DataRecord rec : recs) {
			long id = rec.getLong("observationid");
			if (id > 0 && !observationIds.contains(id)) {
				if (!(observationIds.contains(id) || excludeIds.contains(id))) {
					observationIds.add(id);
				}
			}
		}
		
		return observationIds;
	}
	
	@Override
	public void createContent(CmsUser user) throws DocumentException {

		try {
			// offene Punkte bestimmen
			ArrayList<Long> openObservationIds = new ArrayList<Long>();
			// Open tasks are gathered only for an event report with includeOpenTasks on, and ids
			// already in the main table are excluded.
			if (rep.event != null && doIncludeOpenTasks()) {
				openObservationIds = getOpenTasks(elementIds);
			}
			
			// Each row of either table advances progress by one step, so the range is divided over
			// both tables together.
			int countTotal = elementIds.size() + openObservationIds.size();
			
			progressStep = (progressTo -progressFrom) / countTotal;
			progressCurrent = progressFrom;

			
			document.add(createParagraph(" ",formatText));
			document.add(createParagraph(" ",formatText));
			// The title page is created without the project image; otherwise only a title is
			// written.
			if (withTitlePage) {
				createTitlePage(false, true, true, true);
			} else {
				createTitle();
			}
	
			// The main table reads histories for the report's event. The open-points table below
			// passes null, so it shows each observation's latest history.
			createObservationTable(project, user, elementIds, rep.event);

			document.add(createParagraph(" ",formatText));

			// hier kommt die Tabelle der offenen Punkte
			if (!openObservationIds.isEmpty()) {
				document.add(createParagraph(" ",formatText));
				document.newPage();

				// Abstand für Kopfbereich
				document.add(createParagraph(" ",formatText));

				document.add(createParagraph("Offene Punkte aus früheren Begehungen:",formatBold));
				
				document.add(createParagraph(" ",formatText));
				
				createObservationTable(project, user, openObservationIds, null);
			}
			
			if (rep.hasSignature()) {
				document.add(createParagraph(" ",formatText));
				createSignature();
			}
		} catch (Exception ex) {
			app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
			ex.printStackTrace();
		}
		
	}

	
	private void createObservationTable(ThemisProject project, CmsUser user, ArrayList<Long> ids, CmsEvent event) throws DocumentException, IOException {

		// Relative column weights add up to 130 without plans and 132 with plans. For example,
		// with a page width of 18, the Plan column is 18*25/132, about 3.41 units.
		int[] widths;
		if (noPlans) {
			widths = new int[]{8,70,37,15};
		} else {
			widths = new int[]{8,55,29,25,15};
		}
		int totalWidthObs = 0;
		for (int w : widths) totalWidthObs += w;

		Map<Long, CmsEvent> events = new HashMap<Long, CmsEvent>();
		// The measure and done settings change the header text and the status logic. The donedate
		// and type attributes are kept out of the observation text because the date and status
		// columns show them.
		boolean useMeasure = app.getSettings().getObservationAttribute("measure").isUsed(); 
		boolean useStatus = app.getSettings().getObservationAttribute("done").isUsed(); 
		ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<ThemisAttribute>();
		ignoreAtts.add((ThemisAttribute) app.getSettings().getObservationAttribute("donedate"));
		ignoreAtts.add((ThemisAttribute) app.getSettings().getObservationAttribute("type"));
		
		
		// Tabellenkopf erzeugen
		List<PdfPCell> headerCells = new ArrayList<PdfPCell>();
		headerCells.add(createPdfCell("Pos", formatTableHeader, 1, 1, 2, Color.lightGray, 5));
		headerCells.add(createPdfCell("Gegenstand/Plan, Beobachtung"+(useMeasure ? ", Maßnahme" : ""), formatTableHeader, 1, 0, 2, Color.lightGray, 5));
		headerCells.add(createPdfCell("Datum", formatTableHeader, 1, 1, 2, Color.lightGray, 5));
		// The Plan header is added only when plans exist, so the number of header cells matches
		// the number of widths.
		if (!noPlans) headerCells.add(createPdfCell("Plan", formatTableHeader, 1, 1, 2, Color.lightGray, 5));
		headerCells.add(createPdfCell("Status", formatTableHeader, 1, 1, 2, Color.lightGray, 5));
		
		float pageWidth = getPageWidth();
		float[] colWidthCm = new float[widths.length];
		for (int i=0; i<widths.length; i++) {
			colWidthCm[i] = pageWidth*widths[i] / totalWidthObs;
		}
		
		int[] colPixelsLoc = null;
		long lastLoc = -1;
		File planSnippetfile = null;
		ArrayList<CmsHistory> histories = new ArrayList<CmsHistory>();
		int counter=1;
		String statusText = "";

		Placeholder ph = new Placeholder(rep); ph.setEvent(event);

		if (progress != null) {
			progress.setDisplayName("Planausschnitte werden erzeugt");
		}
		// Snippets are generated up front for the locations of this table's rows: those of its
		// observations and the location rows themselves. Each row then looks up
		// <locationId>_<size>.jpg, and a missing file gives an empty cell.
		ArrayList<Long> tableLocationIds = project.getDatastorage().getRelationIds(ids, "locationobservation", false);
		tableLocationIds.addAll(ids);
		PlanSnippetGenerator.generate(rep, tableLocationIds, progress);
		if (progress != null) {
			progress.setDisplayName("Beobachtungen werden geladen, PDF wird erstellt");
		}

		
		// Creates the inherited table field with the computed widths. Rows are appended to it and
		// it is added to the document only once, at the end.
		createTable(colWidthCm, 1);
		addHeader(headerCells, table);

		for (long id : ids) {
			// Prozentstand Export
			progressCurrent += progressStep;
			if (progress != null) progress.progress((int)progressCurrent);
			
			CmsLocation loc;
			CmsObservation obs;
			CmsPlan plan = null;
			boolean planHasBuilding = false;
			// The element code decides the row kind. An observation finds its location through its
			// relation. Any other element is a location row with a default observation, skipped
			// unless exportLocationsWithoutObservations is set.
			CmsElement ele = project.loadElement(id, user);
			if ("observation".equals(ele.getElementcode())) {
				obs = (CmsObservation) ele;
				loc = null;
			} else {
				obs = (CmsObservation) project.getDefaultElement("observation");
				loc = (CmsLocation) ele;
				if (!rep.exportLocationsWithoutObservations) continue;
			}
			if (obs != null) {
				// Linked info documents from the observation, and below from the location, are
				// added once each to documentIds.
				for (long docId: obs.getRelationAttribute("infos").getElementIds(false)) {
					if (!documentIds.contains(docId)) {
						documentIds.add(docId);
					}
				}
				if (loc == null) {
					long locid = obs.getRelationAttribute("location").getFirstElementId();
					// A negative id means the observation has no location, so loc stays null and
					// the snippet cell stays empty.
					if (locid >= 0)
						loc = (CmsLocation) project.loadElement(locid, user);
				} else {
					loc.getId();
				}
			}

			planSnippetfile = null;
			if (loc != null) {
				if (!loc.getRelationAttribute("plan").isEmpty()) {
					plan = (CmsPlan) loc.getRelationAttribute("plan").getFirstElement().getElement();
					planHasBuilding = plan.hasAttributeValue("building");
				}
				
				for (long docId: loc.getRelationAttribute("infos").getElementIds(false)) {
					if (!documentIds.contains(docId)) {
						documentIds.add(docId);
					}
				}
				// The file name must match the <locationId>_<size>.jpg pattern used by the snippet
				// generation above.
				planSnippetfile = new File(((ThemisProject)ThemisApplication.getInstance().getProject()).getPlansnippetLocation(), loc.getId()+"_"+rep.getPlanSnippetSize()+".jpg");
			}

			histories.clear();

			// handelt es sich um die komplette Historie oder nur um die aktuelle (ausgewählte) Historie?
			if (rep.exportWithHistories) {
				// komplette Historie
				if (obs.getHistories() != null) for (CmsElement h : obs.getHistories()) if (h != null) histories.add((CmsHistory) h);
			} else {
				// nur letzter History-Stand (oder nur für das Event)
				CmsHistory h = event == null ? obs.getLatestHistory() : obs.getHistory(event);
				if (h != null) histories.add(h);
			}
			// A default history is used when none is found, so every element still yields at least
			// one row.
			if (histories.isEmpty()) histories.add((CmsHistory) project.getDefaultElement("history"));

			for (CmsHistory hist : histories) {
				// applyHistory sets obs to this history's state, so every attribute read below
				// reflects it; each history produces its own row.
				obs.applyHistory(hist);
				
				// 1. Spalte
				table.addCell(createPdfCell((loc == null ? "" : loc.getFullNumber() + (obs.getId() >= 0 ? "." + obs.getAttributeValue("number") : "")), true, formatTable, 1,
						2));

				// 2. Spalte
				StringBuilder infoText = new StringBuilder();
				// Kopfinfo für Ereignis
				if (rep.exportWithHistories) {
					// Events are cached by id, so histories sharing an event load it only once.
					long idEvent = hist.getEventId();
					CmsEvent ev = null;
					if (events.containsKey(idEvent)) {
						ev = events.get(idEvent);
					} else {
						ev = (CmsEvent) hist.getEvent();
						if (ev != null) {
							events.put(ev.getId(), ev);
						}
					}
					if (ev != null) infoText.append("Ereignis: "+ev.getTitle()+"\n");
				}
				// Kopfzeile
				if (loc != null) {
					// Builds a line such as "Title / [Building] Plan". The building bracket
					// appears only when the plan has a building value.
					infoText.append(loc.getAttributeValue("title") + (loc.getRelationAttribute("plan").isEmpty() ? "" : " / " + (planHasBuilding ? "["+plan.getRelationAttribute("building").getFirstElementTitle()+"] " : "") + loc.getRelationAttribute("plan").getFirstElementTitle()));
					infoText.append("\n");
				}
				
				// Beobachtung
				infoText.append(obs.toStringWithIgnore("", "\n", false, ignoreAtts));
				table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));
			
				// 3. Spalte (Daten)
				if (obs.getId() >= 0) {
					String dateText = "Erstellt: "+obs.getAttributeValue("creationdate")+"\nKontrolliert: "+hist.getAttributeValue("eventdate");
					// Type 2 labels the due date "Termin:", while other types use "Fällig:". A
					// done date is added only for types 1 and 4, when status is used and the done
					// flag is set.
					if (hist.hasAttributeValue("duedate")) dateText += "\n" + (obs.isOfType(2) ? "Termin: " : "Fällig: ") + hist.getAttributeValue("duedate");
					if (useStatus && obs.getBooleanAttribute("done").isSet() && (obs.isOfType(1) || obs.isOfType(4))) dateText += "\nErledigt: " + obs.getAttributeValue("donedate");
					table.addCell(createPdfCell(dateText, true, formatTable, 2, 2));
				} else
					table.addCell(createPdfCell("", true, formatTable, 2, 2));
				
				// 4. Spalte Planausschnitt
				if (!noPlans) {
					if (planSnippetfile != null && planSnippetfile.isFile()) {
						// colWidthCm[3] is the Plan column, which is guaranteed in this branch.
						// The image width leaves padding on both sides.
						createImageCell(null, null, planSnippetfile, colWidthCm[3]-2*imagePadding);
						table.addCell(tableCell);
					} else {
						table.addCell(createPdfCell("", true, formatTable, 2, 2));
					}
				}

				// 5. Spalte Status
				if (obs.getId() >= 0) {
					String obstype = "";
					// Type ids 1 to 4 map to the configured terms; any other id leaves the type
					// text empty.
					switch ((int)obs.getKeyAttribute("type").getId()) { 
					case 1:
						obstype = app.getSettings().getTerm(ThemisSettings.Term.TypMangel); break;
					case 2:
						obstype = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle); break;
					case 3:
						obstype = app.getSettings().getTerm(ThemisSettings.Term.TypInformation); break;
					case 4:
						obstype = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe); break;
					}
					
					Color bgColor = null;
					// For types 1 and 4 with status in use, the text is the type term, a newline
					// and the done or open text. The background is light green when done and the
					// defect color when open.
					if (useStatus && (obs.isOfType(1) || obs.isOfType(4))) {
						statusText = obstype + ("".equals(obstype) ? "" : "\n") +  (obs.getBooleanAttribute("done").isSet() ? rep.textStatusDone : rep.textStatusOpen);
						if (obs.getBooleanAttribute("done").isSet()) {
							bgColor = ThemisColors.lightgreen;
						} else {
							bgColor = ThemisColors.COLOR_DEFECT;
						}
					} else {
						statusText = obstype;
					}
					table.addCell(
						createPdfCell(statusText, formatTable, 1, 1, 2, bgColor, 5));
				} else
					table.addCell(createPdfCell("", true, formatTable, 2, 2));
				
				// Closes the data row; the images for this history go into a separate row below
				// it.
				table.completeRow();
				
				ArrayList<UploadItem>imageUploadItems =  ExportUtil.getImages(rep, loc, obs, hist); 
				addImageRow(imageUploadItems, table);
				counter++;
			}
		}
		
		document.add(table);
	}

}

/*
 * Builds report tables for an output format supplied by subclasses, which implement the abstract
 * table, cell, paragraph and page-break primitives. The protocol, event and project header tables
 * are filled straight from report and project attributes. createTable(String) does the main work:
 * it looks up a named project table layout, builds a filter from the report and the layout, and
 * loads each matching observation or location with its histories. It then emits header, grouped
 * data and image rows through addRows. A Placeholder bound to the report fills cell text and image
 * lists, while ids of exported documents and locations pile up in lists that callers read
 * afterwards.
 */
package at.grid.themis.ontology.report;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;

public abstract class ReportGenerator {
	
	/**
	 * Creates a report generator for the given report. 
	 * @param rep The report to be processed.
	 */
	public ReportGenerator(CmsReport rep) {
		// The Placeholder and the plan snippet generator are both bound to this report, so later
		// table runs resolve placeholders and snippets against it.
		this.rep = rep;
		ph = new Placeholder(rep);
		boolean withIcon = app.getSettings().getLocationAttributeManager().hasAttribute("icon");
		withIcon = app.getSettings().getLocationAttribute("icon").isUsed();
		// The snippet generator is switched to icon mode only when the location attribute "icon"
		// reports itself as used.
		planSnippetGenerator = new PlanSnippetGenerator(rep);
		if (withIcon) {
			planSnippetGenerator.withIcon();
		}
	}
	
	/**
	 * Fed one location at a time inside createTable, with its error counter reset at the start of
	 * every table.
	 */
	protected PlanSnippetGenerator planSnippetGenerator = null;
	/**
	 * Ids of documents linked through the "infos" relation of exported observations and locations,
	 * kept without duplicates in first-seen order; createTable never clears it, so ids collect
	 * over every table this instance produces.
	 */
	protected ArrayList<Long> documentIds = new ArrayList<Long>();
	/**
	 * Ids of every location whose rows were considered for export, duplicate-free, and likewise
	 * kept across tables.
	 */
	protected ArrayList<Long> locationIds = new ArrayList<Long>();

	
	/**
	 * Gets the document ids that were exported to the report.
	 * @return the documentIds
	 */
	public ArrayList<Long> getDocumentIds() {
		// Returns the live list, so a caller holding it sees ids added by later createTable calls.
		return documentIds;
	}

	/**
	 * Gets the location ids that were exported to the report.
	 * @return the locationIds
	 */
	public ArrayList<Long> getLocationIds() {
		// Returns the live list, not a snapshot.
		return locationIds;
	}

	/**
	 * Gets the image ids that were exported to the report.
	 * @return images
	 */
	public HashMap<Long, Integer> getImageIds() {
		// The image map is kept by the Placeholder, which records images as placeholders are
		// resolved.
		return ph.getImageIds();
	}

	/**
	 * When set, replaces the report's own sort SQL in getSort.
	 */
	private String specialSort = null;
	/**
	 * Subtracted on both sides of a cell, so a 6 cm column leaves 6 - 2 * 0.18 = 5.64 cm for an
	 * image.
	 */
	protected float imagePadding = 0.18f;	// in cm
	protected Placeholder ph;
	protected CmsReport rep;
	protected ProgressHandler progress = null;
	
	/**
	 * These three are read once when the generator is constructed, so an application instance with
	 * an open project must already exist at that point.
	 */
	protected ThemisApplication app = ThemisApplication.getInstance();
	protected ThemisProject project = app.getProject();
	protected CmsProject projectElement = project.getProjectElement(); 

	protected abstract void addPagebreak();
	protected abstract float getPageWidth();
	protected abstract void addTable();
	protected abstract void addParagraph(String text);
	protected abstract boolean hasTable();
	/**
	 * Convenience form that never asks the renderer to keep the table together.
	 */
	protected void createTable(
			float[] colWidthRelative, 
			int noOfHeaderRows) 
	{
		createTable(colWidthRelative, noOfHeaderRows, false);
	}
	protected abstract void createTable(
			float[] colWidthRelative, 
			int noOfHeaderRows, 
			boolean keepTogether);
	/**
	 * Writes the project's configured no-content term as a plain paragraph in place of the table.
	 */
	protected void addTableNoEntriesInfo(String tablename) {
		addParagraph(app.getSettings().getTerm(ThemisSettings.Term.TextTableNoContent));
	}
	protected abstract void createCell(
		String content, 
		LayoutCell cell, 
		Color colorBackground, 
		Color colorForeground);
	/**
	 * The keepTogether flag is dropped here; subclasses that honour it must override this variant.
	 */
	protected void createCell(
		String c, 
		LayoutCell l, 
		Color cBG, 
		Color cFG,
		boolean keepTogether) 
	{
		createCell(c, l, cBG, cFG);
	}
	protected abstract void createImageCell(
		LayoutCell cell, 
		ArrayList<SimpleGeometry> drawings,
		File file,
		float colWidthCm,
		String date);
	/**
	 * Resolves what the abstract variant needs from the upload: its drawings looked up by item id,
	 * its file, and its "date" property, or null when it has none.
	 */
	protected void createImageCell(LayoutCell l, UploadItem item, float colCm) {
		createImageCell(
			l, 
			project.getDrawings(item.getId()), 
			item.getFile(), 
			colCm,
			item.getProperty("date", null));
	}
	protected abstract void createMultipleImageCell(
			LayoutCell cell, 
			ArrayList<ImageSpecification> images,
			float imageColWidth,
			float width);
	protected abstract void setCellColSpan(int span);
	protected abstract void setCellBackground(Color color);
	protected abstract void setCellForeground(Color color);
	protected abstract void addCellToTable();
	protected abstract void completeTableRow();
	/**
	 * One image queued for a cell, with its target size in centimetres; a size of zero or less
	 * means addRows derives it from the cell width.
	 */
	protected class ImageSpecification {
		public ImageSpecification(UploadItem item) {
			this.item = item;
		}
		public UploadItem item;
		public float size;	// in cm		
	}

	protected void setSpecialSort(String sort) {
		specialSort = sort;
	}
	/**
	 * Falls back to the report's sort SQL whenever no special sort was set.
	 */
	protected String getSort() {
		return (specialSort == null ? rep.getSortSql() : specialSort);
	}

	/**
	 * Shared base layouts; the header tables derive titled variants from the borderless one
	 * instead of changing it.
	 */
	public LayoutCell cellLayout  = new LayoutCell(null);
	public LayoutCell cellLayoutNoBorder = new LayoutCell(null).setBorder(0f);
	
	protected void createTableProtokollkopf() {
		
		// Four columns in label/value/label/value order with relative widths 25:55:25:55 and no
		// header rows.
		createTable(new float[] {25, 55, 25, 55}, 0, false);
		
		try {

			LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
			cellLayoutTitle.setSpan(4);
			createCell("Protokollkopf", cellLayoutTitle, null, null);
			// The span is set right after the title cell is created, the same create-then-span
			// order addRows uses.
			setCellColSpan(4);
			completeTableRow();
			
			
			createCell("Projekt:", cellLayoutNoBorder, null, null);
			createCell(
				projectElement.getTitle(), 
				cellLayoutNoBorder, 
				null,
				null);
			setCellColSpan(3);
			completeTableRow();

			// Counts the label/value pairs placed on the current row, so a half-filled row can be
			// padded to all four columns.
			int cols = 0;

			if (Util.hasStringValue(rep.protNummer)) {
				createCell("Nummer:", cellLayoutNoBorder, null, null);
				createCell(
					rep.protNummer, 
					cellLayoutNoBorder, 
						null,
						null);
				cols++;
			}

			if (Util.hasStringValue(rep.protVersion)) {
				createCell("Version:", cellLayoutNoBorder, null, null);
				createCell(
					rep.protVersion, 
					cellLayoutNoBorder, 
						null,
						null);
				cols++;
			}

			// A row is written only when at least one pair exists; with just one pair, for example
			// only the version, two empty cells fill the remaining label and value columns.
			if (cols > 0) {
				if (cols == 1) {
					createCell("", cellLayoutNoBorder, null, null);
					createCell("", cellLayoutNoBorder, null, null);
				}
				completeTableRow();
			}
			
			cols = 0;
			
			if (Util.hasStringValue(rep.protVerfasser)) {
				createCell("Verfasser:", cellLayoutNoBorder, null, null);
				createCell(
					rep.protVerfasser, 
					cellLayoutNoBorder,
						null,
						null);
				cols++;
			}

			if (Util.hasStringValue(rep.protDatum)) {
				createCell("Datum:", cellLayoutNoBorder, null, null);
				createCell(
					rep.protDatum, 
					cellLayoutNoBorder, 
						null,
						null);
				cols++;
			}

			if (cols > 0) {
				if (cols == 1) {
					createCell("", cellLayoutNoBorder, null, null);
					createCell("", cellLayoutNoBorder, null, null);
				}
				completeTableRow();
			}
			
			cols = 0;
			
			if (Util.hasStringValue(rep.protVerteiler)) {
				createCell("Verteiler:", cellLayoutNoBorder, null, null);
				createCell(
					rep.protVerteiler, 
					cellLayoutNoBorder, 
						null,
						null);
				cols++;
			}

			if (Util.hasStringValue(rep.protKenntnis)) {
				createCell("Zur Kenntnis:", cellLayoutNoBorder, null, null);
				createCell(
					rep.protKenntnis, 
					cellLayoutNoBorder, 
						null,
						null);
				cols++;
			}

			if (cols > 0) {
				if (cols == 1) {
					createCell("", cellLayoutNoBorder, null, null);
					createCell("", cellLayoutNoBorder, null, null);
				}
				completeTableRow();
			}

		} catch (Exception ex) {
			app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
		}			

	}
	
	protected void createTableEreigniskopf() {

		// Without an event the method returns before creating any table, so the document gets no
		// event section at all.
		if (rep.event == null)
			return;

		createTable(new float[] {25, 55, 25, 55}, 0, false);

		try {

			LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
			cellLayoutTitle.setSpan(4);

			LayoutCell cellLayoutInfo = cellLayoutNoBorder.derive(12, true);
			cellLayoutInfo.setSpan(3);

			createCell("Information zum Ereignis", cellLayoutTitle, null, null);

			setCellColSpan(4);
			completeTableRow();


			createCell("Ereignis:", cellLayoutNoBorder, null, null);
			createCell(
				rep.event.getEventTitle(), 
				cellLayoutNoBorder, 
					null,
					null);
			setCellColSpan(3);
			completeTableRow();


			// The event's date attribute is formatted in the project time zone, and a "time"
			// value, when present, is appended after a comma, giving for example "date, 14:00".
			String dt = Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone());
			if (rep.event.hasAttributeValue("time"))
				dt += ", " + rep.event.getAttributeValue("time");

			createCell("Datum/Zeit:", cellLayoutNoBorder, null, null);
			createCell(
					dt, 
					cellLayoutNoBorder, 
						null,
						null);
			setCellColSpan(3);
			completeTableRow();

			// Comment, place and participants rows appear only when the event holds a value for
			// them, each value spanning the last three columns.
			if (rep.event.hasAttributeValue("comment")) {
				createCell("Bemerkung:", cellLayoutNoBorder, null, null);
				createCell(
						rep.event.getAttributeValue("comment"), 
						cellLayoutNoBorder, 
							null,
							null);
				setCellColSpan(3);
				completeTableRow();
			}

			if (rep.event.hasAttributeValue("place")) {
				createCell("Ort:", cellLayoutNoBorder, null, null);
				createCell(
					rep.event.getAttributeValue("place"), 
					cellLayoutNoBorder,
						null,
						null);
				setCellColSpan(3);
				completeTableRow();
			}

			if (rep.event.hasAttributeValue("participants")) {
				createCell("Teilnehmer:", cellLayoutNoBorder, null, null);
				createCell(
					rep.event.getAttributeValue("participants"), 
					cellLayoutNoBorder,
						null,
						null);
				setCellColSpan(3);
				completeTableRow();
			}




		}
		catch (Exception ex) {
			app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
		}
		

	}

	protected void createTableProjektkopf() {

		// With no project element, no table is started.
		if (projectElement == null)
			return;

		createTable(new float[] {25, 55, 25, 55}, 0, false);

		try {

			LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
			cellLayoutTitle.setSpan(4);

			LayoutCell cellLayoutInfo = cellLayoutNoBorder.derive(12, true);
			cellLayoutInfo.setSpan(3);

			createCell("Information zum Projekt", cellLayoutTitle, null, null);

			setCellColSpan(4);
			completeTableRow();


			createCell("Projekt:", cellLayoutNoBorder, null, null);
			createCell(
				projectElement.getTitle(), 
				cellLayoutNoBorder, 
					null,
					null);
			setCellColSpan(3);
			completeTableRow();

			// Number, location, customer and info rows are each optional and appear only when the
			// project element holds that attribute value.
			if (projectElement.hasAttributeValue("projectnumber")) {
				createCell("Nummer:", cellLayoutNoBorder, null, null);
				createCell(
						projectElement.getAttributeValue("projectnumber"), 
						cellLayoutNoBorder, 
							null,
							null);
				setCellColSpan(3);
				completeTableRow();
			}

			if (projectElement.hasAttributeValue("projectlocation")) {
				createCell("Ort:", cellLayoutNoBorder, null, null);
				createCell(
						projectElement.getAttributeValue("projectlocation"), 
						cellLayoutNoBorder, 
							null,
							null);
				setCellColSpan(3);
				completeTableRow();
			}

			if (projectElement.hasAttributeValue("customer")) {
				createCell("Auftraggeber:", cellLayoutNoBorder, null, null);
				createCell(
						projectElement.getAttributeValue("customer"), 
						cellLayoutNoBorder, 
							null,
							null);
				setCellColSpan(3);
				completeTableRow();
			}

			if (projectElement.hasAttributeValue("info")) {
				createCell("Sonstiges:", cellLayoutNoBorder, null, null);
				createCell(
						projectElement.getAttributeValue("info"), 
						cellLayoutNoBorder, 
							null,
							null);
				setCellColSpan(3);
				completeTableRow();
			}

		}
		catch (Exception ex) {
			app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
		}
		

	}

	protected void createTable(String tablename) {
		// ZERO is passed for the page break, so this form is meant to add no forced page breaks.
		createTable(tablename, CmsReport.ListPagebreak.ZERO);
	}
	
	/**
	 * Renders one named layout as a table, or as a series of tables split by groups and page
	 * counts. createNewTable tracks whether a table is open: it is opened lazily before the first
	 * rows, closed with addTable on group or page breaks, and closed once more at the end if still
	 * open.
	 */
	protected void createTable(
			String tablename, 
			CmsReport.ListPagebreak pagebreak
			) 
	{
		if (progress == null)
			progress = new DefaultProgressHandler();
		int progressCounter = 0;
		progress.progress("Erzeuge Tabelle '" + tablename + "'", ++progressCounter);
		try {
			// A null page-break setting becomes 0, which checkItemCounter treats as never
			// breaking.
			int countPerPage = (pagebreak != null ? pagebreak.getCount() : 0);
			
			CmsUser user = project.getUser();
			
			// Counters are reset for each table, so numbering placeholders restart with every
			// createTable call.
			if (ph == null)
				ph = new Placeholder(rep);
			ph.resetCounter();

			ReportTableLayout rtl =  project.getReportTableLayout(tablename);
			// An unknown layout name only raises a dialog and adds nothing to the document.
			if (rtl == null) {
				app.getDialog().showErrorDialog("<html>Die in der Vorlage geforderte Tabelle '"
						+ tablename + "' ist im Projekt nicht definiert. " +
				"Pr\u00fcfen Sie die verf\u00fcgbaren Tabellen in den Projekteinstellungen.</html>");
				return;
			}

			ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
			boolean filterFromTable = false;
			if (rep.filter != null)
				filter.setFilter(rep.filter);
						
			// A filter named by the layout replaces the report filter. If it selects the current
			// event while the report is event based, the report's own event is put in its place.
			if (rtl.getFilterName() != null) {
				// Use the filter. If it is current event in current event mode, the project filter settings may 
				// override the current report event
				filter.loadFilter(project.getFilterByName(rtl.getFilterName()));
				filterFromTable = true;
				if (filter.isCurrentEvent() && rep.contentType == CmsReport.Content.EVENT && rep.event != null) {
					filter.setCurrentEvent(false);
					filter.getEventId().clear(this);
					filter.getEventId().addItem(rep.event.getId(), this);
				}
			}
			else {
				// Without a layout filter, the report content type decides. An EVENT report with
				// an event filters on that event alone; one without an event falls through to
				// PERIOD and filters by the report's date range; SELECTION keeps the filter as
				// set.
				switch (rep.contentType) {
				default:
					break;
				case EVENT:
					if (rep.event != null) {
						filter.clearAll(false, this);
						filter.getEventId().setItem(rep.event.getId(), this);
						break;
					}
					// no event given: use the period range
				case PERIOD:
					ThemisFilter f = new ThemisFilter(ThemisApplication.getInstance(), false);
					f.setTriggerEnabled(false);
					f.setEventRange(rep.getPeriodFromDate(), rep.getPeriodUntilDate(), this);
					filter.setFilter(f, false);
					break;
				case SELECTION:	// no filter needed
					break;
				}
			}
			
			// Sort precedence is the layout's sort SQL, then the special sort, then the report
			// sort; the result is stored on the report in sortUse.
			rep.sortUse = getSort();
			if (rtl.getSort() != null) 
				if (rtl.getSort().getSql() != null)
					rep.sortUse = rtl.getSort().getSql();
			String groupPlaceholder = rtl.getGroupPlaceholder();
			// The group key is wrapped in #!# markers unless it already contains them, so "floor"
			// becomes "#!#floor#!#" for the Placeholder.
			if (groupPlaceholder != null && !groupPlaceholder.contains("#!#"))
				groupPlaceholder = "#!#" + groupPlaceholder.trim() + "#!#";
			int groupRowFrom = rtl.getGroupRowFrom();
			int groupRowTo = rtl.getGroupRowTo();
			String groupAttValue = null;	// current attribute value of group
			
			// Get column widths and sizes
			int[] colWidthRelative = new int[rtl.getNumberOfCols()];
			for(int cc = 0; cc < rtl.getNumberOfCols(); cc++) {
				colWidthRelative[cc] = rtl.getCol(cc);
			}

			// Get sum of relative col widths
			int totalWidthObs = 0;
			for (int w : colWidthRelative)
				totalWidthObs += w;			

			// Calculate col width in cm
			float[] colWidthCm = new float[colWidthRelative.length];
			float pageWidthCm = getPageWidth();
			// Relative widths are scaled to the page: widths 1 and 3 on a 16 cm page give 4 cm and
			// 12 cm.
			for (int i = 0; i < colWidthRelative.length; i++)
				colWidthCm[i] = pageWidthCm * colWidthRelative[i] / totalWidthObs;
			
			ArrayList<Long> elementIds = new ArrayList<Long>();
			// Selection reports take the selected observation ids ordered by getSort; other
			// reports take filtered location ids or element ids ordered by sortUse.
			if (rep.contentType == CmsReport.Content.SELECTION)
				elementIds = filter.getSelectedObservationIds(getSort());
			else
				elementIds = (rep.exportOnlyLocations 
						? filter.getFilteredLocationIds(rep.sortUse, null, false)
						: filter.getFilteredElementIds(rep.sortUse, null)
				);
			
			int debug = elementIds.size();
			debug = 1;

			// One progress step per element plus one.
			progress.switchToDeterminate(elementIds.size() + 1);
			progress.progress(0);
			
			ArrayList<CmsHistory> histories = new ArrayList<CmsHistory>();
			
			int itemCountPerPage = 0;
			boolean createNewTable = true;
			int noGroupRowFrom = -1;		// bounds of normal layout before grouping
			int noGroupRowTo = -1;
			planSnippetGenerator.resetErrorCounter();
			long previousLocId = -1;
			long currentLocId = -1;
			boolean firstGrouping = true;
			
			// With no matching elements, only the no-content paragraph is written; no table is
			// opened, so the closing addTable at the end is skipped too.
			if (elementIds.isEmpty())
				addTableNoEntriesInfo(tablename);

			for (long eleId : elementIds) {

				// progress
				if (progress.isCancelled())
					return;
				progress.increaseProgress(1);				

				// get element (from ontology) and related objects (plan and location)
				CmsPlan plan = null;
				boolean planHasBuilding = false;
				noGroupRowFrom = -1;
				noGroupRowTo = -1;
				boolean newGrouping = false;
				CmsElement ele = project.loadElement(eleId, user);

				long locId = -1;
				CmsLocation loc = null;
				long obsId = -1;
				CmsObservation obs = null;

				// An observation brings its first related location and its "infos" documents. A
				// location stands for itself, and any other element type is skipped.
				if (ele instanceof CmsObservation) {
					obsId = eleId;
					obs = (CmsObservation)ele;
					locId = obs.getRelationAttribute("location").getFirstElementId();
					if (locId >= 0)
						loc = (CmsLocation)project.loadElement(locId, user);
					for (long docId : obs.getRelationAttribute("infos").getElementIds(false))
						if (!documentIds.contains(docId))
							documentIds.add(docId);
				}
				else if (ele instanceof CmsLocation) {
					locId = eleId;
					loc = (CmsLocation)ele;
				}
				else
					continue;	// bad element given


				// load location, observation and history
				if (loc != null) {

					if (!locationIds.contains(loc.getId()))
						locationIds.add(loc.getId());
					
					// The first related plan, if any, is loaded before the snippet generator is
					// fed this location.
					if (!loc.getRelationAttribute("plan").isEmpty()) {
						plan = (CmsPlan)loc.getRelationAttribute("plan").getFirstElement().getElement();
						planHasBuilding = plan.hasAttributeValue("building"); 
					}
					
					planSnippetGenerator.loadPlanSnippet(null, loc.getId());
						
					for (long docId : loc.getRelationAttribute("infos").getElementIds(false))
						if (!documentIds.contains(docId))
							documentIds.add(docId);
				}				

				// New table? Or reset column specifications?
				if (createNewTable) {
					createTable(colWidthCm, rtl.getHeaderRowCount(), rtl.doKeepTableTogether());
					addRows(colWidthCm, rtl.getHeaderRows(), ph, loc, obs, null);
					createNewTable = false;
				}
				
				// Get histories to be exported
				if (obs == null) {
					histories.clear();
					histories.add((CmsHistory) project.getDefaultElement("history"));
				}
				else {
					histories.clear();
					if (rep.exportWithHistories)
						for (CmsElement h : obs.getHistories()) {
							Date historyDate = ((CmsHistory)h).getEventDate();
							if (filter.isInEventRange(historyDate))
								histories.add((CmsHistory)h);
						}
					else
						histories.add(rep.event == null ? obs.getLatestHistory() : obs.getHistory(rep.event));
				}


				// HISTORY
				for (CmsHistory hist : histories) {
					
					// Grouping?
					if (groupPlaceholder != null && !"".equals(groupPlaceholder)) {
						// A group change is detected by comparing resolved values. A null value
						// after null is no change, while null after a value, or any differing
						// text, starts a new group.
						String attValue = ph.apply(groupPlaceholder, loc, obs, hist, null);
						if (attValue == null)
							newGrouping = (groupAttValue != null);
						else
							newGrouping = !attValue.equals(groupAttValue);
						groupAttValue = attValue;
						if (newGrouping) {
							ph.resetLocationCounterGrouping(); // new grouping -> reset counter
							if (hasTable()) {
								// Except for the very first group, a change closes the current
								// table, optionally breaks the page, and reopens with headers.
								// Without a new table per group, the group row bounds are cleared
								// instead.
								if (rtl.getGroupNewTable() && !firstGrouping) {
									addTable();	// new group -> new table
									if (rtl.getGroupPagebreak())
										addPagebreak();
									createNewTable = true;
								}
								else {	// same table, but clear any reference to group rows
									noGroupRowFrom = -1;
									noGroupRowTo = -1;
								}
							}
						} else {
							// While the group value repeats, the layout's group row bounds go to
							// getDataRows; on a change, or when no grouping is defined, both
							// bounds are -1.
							noGroupRowFrom = groupRowFrom;
							noGroupRowTo = groupRowTo;
						}
						firstGrouping = false;
					}

					// New table or reset column specifications? Note: If new available columns for image 
					// and table have to be recalculated (because of new grouping)
					if (createNewTable) {
						// Reopened tables take their header rows from the current element and
						// history.
						createTable(colWidthCm, rtl.getHeaderRowCount(), rtl.doKeepTableTogether());
						addRows(colWidthCm, rtl.getHeaderRows(), ph, loc, obs, hist);
						createNewTable = false;
					}
					

					// Apply the history only for observations.
					if (obs == null) {
						// Locations without observations produce rows only when the report asks
						// for them or exports locations only.
						if (rep.exportLocationsWithoutObservations || rep.exportOnlyLocations){
							addRows(colWidthCm, rtl.getDataRows(noGroupRowFrom, noGroupRowTo), ph, loc, null, null);
						}
					}
					else {
						// The history is applied to the observation before its rows are rendered,
						// so placeholders show that history's state.
						obs.applyHistory(hist);
						addRows(colWidthCm, rtl.getDataRows(noGroupRowFrom, noGroupRowTo), ph, loc, obs, hist);
					}
					
					itemCountPerPage++;
					// With countPerPage 3, the third entry closes the table and breaks the page,
					// and the next entry opens a fresh table with headers.
					if (checkItemCounter(itemCountPerPage, countPerPage)) {
						itemCountPerPage = 0;
						createNewTable = true;
						addTable();
						addPagebreak();
					}

				
				}	// for(histories)
				
			}	// for (observationIds or locationIds)
			
			// Closes the last open table.
			if (!createNewTable)
				addTable();
			
		} catch (Exception ex) {
			app.getDialog().showErrorDialog("error.report-generation", ex);
			ex.printStackTrace();
		}

	}
	
	
	/**
	 * True exactly when a positive limit is reached; a limit of 0 or less never triggers.
	 */
	private boolean checkItemCounter(int counter, int countPerPage) {
		if (countPerPage > 0) {
			if (counter == countPerPage) {
				return true;
			}
		}
		return false;
	}

	private void addRows(
			float[] colWidthCm,
			ArrayList<LayoutRow> rows,
			Placeholder ph,
			CmsLocation loc,
			CmsObservation obs,
			CmsHistory hist) {
		addRows(colWidthCm, rows, ph, loc, obs, hist, false);
	}
	
	
	/**
	 * Walks the layout rows cell by cell, writing text cells or image cells. cellcount holds the
	 * first grid column of the current cell, so a cell's width is the sum of the columns it spans;
	 * for example, spanning columns 1 and 2 of widths 4, 6, 6 cm gives 12 cm.
	 */
	private void addRows(
			float[] colWidthCm,
			ArrayList<LayoutRow> rows,
			Placeholder ph,
			CmsLocation loc,
			CmsObservation obs,
			CmsHistory hist,
			boolean keepTogether) {

		ArrayList<ImageSpecification> remainingImages = new ArrayList<ImageSpecification>();
		float imageColWidth = -1f;
		LayoutCell imageLayout = null;
			
		for (LayoutRow row : rows) {
			int cellcount = 0;
			for (LayoutCell cell : row.getCells()) {
			
				ArrayList<ImageSpecification> images = getImages(cell.getContent(), loc, obs, hist);
				
				// Get word content (if it is a placeholder, it can to be converted). If a
				// placeholder cell is not applicable to the current table, it is ignored 
				// in this table.
				
				String cellContentOrig = cell.getContent();
				ArrayList<String> placeholders = Placeholder.getPlaceholders(cellContentOrig);
				if (images.isEmpty()) {
										
					// A single-cell row whose only placeholder maps to image files, but which
					// yields no images, adds no cell; the row is still completed.
					if (row.getCells().size() ==1 && placeholders.size() == 1 
							&& ph.getTranslatedPlaceholderKey(placeholders.get(0)).contains("image-files")) {
						continue;
					}
							

					// Placeholders are filled from the current records, and any left unresolved
					// are stripped from the text.
					String cellContent = ph.apply(cell.getContent(), loc, obs, hist, null);
					cellContent = ph.removeUnusedPlaceholders(cellContent);

					Integer cInt = cell.getBackgroundColor(loc, obs);
					Color colorBackground = (cInt == null ? null : new Color(cInt));
					cInt = cell.getForegroundColor(loc, obs);
					Color colorForeground = (cInt == null ? null : new Color(cInt));
					
					createCell(cellContent, cell, colorBackground, colorForeground);
				}
				else {
					
					// To avoid problems with merged cells, every cell that already contains images remains
					// an image cell in this table (this can be a problem if the same image-placholder is
					// contained in merged cells). Subsequent calls of the same image are exported in a 
					// collection of images after and out of the table

					imageLayout = cell;
					// When the first upload carries the property all="true", every image goes into
					// one cell and the first stays in the list. Otherwise the first image is taken
					// out for this cell and the rest are held for a collage after the rows.
					boolean allImagesInOneCell = images.get(0).item.getProperty("all", "").equals("true");
					ImageSpecification is;
					if (allImagesInOneCell)
						is = images.get(0);	
					else 
						is = images.remove(0);
					float width = 0f;
					for (int ii = 0; ii < cell.getSpan(); ii++)
						width += colWidthCm[cellcount + ii];
					// A size from the placeholder wins; otherwise the padded cell width is used,
					// for example 12 - 0.36 = 11.64 cm, capped at 5.5 cm in all-in-one mode.
					if (is.size <= 0f) {
						float colWidth = width - 2 * imagePadding; 
						if (allImagesInOneCell)
							is.size = Math.min(colWidth, 5.5f);	// all images in one cell -> do not use default size
						else
							is.size = colWidth;
					}
					if (is != null)
						imageColWidth = is .size;
					
					if (allImagesInOneCell) {
						if (images.size() > 0)
							createMultipleImageCell(cell, images, imageColWidth, width - 2 * imagePadding);
						// All-in-one mode empties the collage list, dropping images held back by
						// earlier cells.
						remainingImages.clear();
					}
					else {
						createImageCell(cell, is.item, is.size);
						remainingImages.addAll(images);	// collect images for separate collage
					}
				}

				// SPAN, BACKGROUND AND FOREGROUND

				// Note: Background, foreground and span properties are all shown in the first 
				// row where an image in a cell appears.
				
				setCellColSpan(cell.getSpan());

				Integer backgroundColor = cell.getBackgroundColor(loc, obs);
				if (backgroundColor != null)
					setCellBackground(new Color(backgroundColor));

				Integer textColor = cell.getForegroundColor(loc, obs);
				if (textColor != null)
					setCellForeground(new Color(textColor));
				
				addCellToTable();
	
				cellcount += cell.getSpan();
			}
			
			completeTableRow();
		} 
		
		// Collect remaining images (if there are any)
		if (remainingImages.size() > 0) {
			createMultipleImageCell(imageLayout, remainingImages, imageColWidth, getPageWidth() - 2 * imagePadding);
			setCellColSpan(colWidthCm.length);
			addCellToTable();
			completeTableRow();		
		}
		
	}
	
	
	/**
	 * For each placeholder in the text, every upload it resolves to becomes one entry; its size is
	 * the placeholder's numeric value, or 0 so that addRows computes it.
	 */
	public ArrayList<ImageSpecification> getImages(
			String text,
			CmsLocation loc,
			CmsObservation obs,
			CmsHistory hist) {
		ArrayList<ImageSpecification> images = new ArrayList<ImageSpecification>();
		ArrayList<String> placeholders = Placeholder.getPlaceholders(text);
		for (String placeholder : placeholders) {
			ArrayList<UploadItem> items = ph.getPlaceholderUploads(placeholder, loc, obs, hist);
			for (UploadItem item : items) {
				ImageSpecification is = new ImageSpecification(item);
				is.size = Placeholder.getPlaceholderValue(placeholder, 0f);
				images.add(is);
			}
		}
		return images;
	}

	protected BufferedImage getImageWithDrawings(
			File imagefile, 
			ArrayList<SimpleGeometry> drawings,
			int pixelLongSide,
			String text) {
		try {

			// Without drawings, the file is read and scaled so its long side is pixelLongSide; a
			// file ImageIO cannot decode returns null.
			if (drawings == null || drawings.isEmpty()) {
				// Returning null only suppresses the image.
				BufferedImage bi = ImageIO.read(imagefile);
				if (bi == null)
					return null;
				else
					return Util.resizeImageOnLongSide(bi, pixelLongSide);
			}
			else {

				ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
				panel.setBackgroundImage(imagefile);

				for (SimpleGeometry geometry : drawings) {
					for (int ii = 0; ii < geometry.size(); ii++) {
						Point p = (Point) geometry.getPoints().get(ii);
					}
					// Sets a line width of 8 on the passed geometries themselves. A geometry the
					// panel rejects is logged and left out, so the image still renders.
					geometry.getDisplay().setLinewidth(8);
					try {
						panel.addGeometry(geometry);
					}
					catch (Exception e) {
						ThemisApplication.getLogger().severe("Error loading geometry " + geometry.getLabel());
					}
				}

				BufferedImage bi = Util.resizeImageOnLongSide(panel.getAsBufferedImage(), pixelLongSide);
				// The date text is drawn in bold red at a size of one twelfth of the shorter side;
				// a 600 by 400 image gets 33-pixel text with its baseline at y = 35.
				if (rep.showDateInImage && (text != null && !"".equals(text))) { // draw date
					int px = Math.min(bi.getHeight(),bi.getWidth());
					int fontsize = px / 12;
					Graphics2D gO = bi.createGraphics();	    // create graphics for current image
					gO.setColor(Color.red);				    // set color for date
					Font font = new Font("Arial", Font.BOLD, fontsize);  // bold font
					gO.setFont(font);					    // set font for date
					gO.drawString(text, 2, 2+fontsize);	// draw date in upper left corner
				}

				return bi;

			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static float cmToPixel(float cm) {
		// At the default 72 dpi, 2.54 cm maps to 72 pixels and 1 cm to about 28.35.
		return cmToPixel(cm, 72);
	}
	
	public static float cmToPixel(float cm, int dpi) {
		float inch = cm / 2.54f;
		return inch * dpi;
	}
	
	public static float pixelToCm(float pixel) {
		return pixelToCm(pixel, 72);
	}
	
	/**
	 * Inverse of cmToPixel: 144 pixels at 72 dpi are 2 inches, or 5.08 cm.
	 */
	public static float pixelToCm(float pixel, int dpi) {
		float inch = pixel / dpi;
		return inch * 2.54f;
	}

	public static BigInteger cmToUnits(double cm) {
		// Scales by 567 and truncates: 2 cm gives 1134 and 2.5 cm gives 1417. The int cast clamps
		// anything beyond the int range.
		return BigInteger.valueOf((int)(cm * 567));
	}
	
	public static float unitsToCm(BigInteger units) {
		// A null value reads as 0 cm; 1134 units give 2.0 cm.
		return units == null ? 0 : units.floatValue() / 567f;
	}
	
}

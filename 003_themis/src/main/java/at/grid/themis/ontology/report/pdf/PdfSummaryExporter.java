/*
 * Builds a PDF summary report that lists observations in one table. addObservationsFromFilter
 * loads the rows of the application's current filter into recordsMainTable. addOpenTasks loads
 * open tasks into recordsOpenTaskTable and skips the ids passed to it. createContent then writes
 * the title, the info table and a table built from recordsMainTable, so records must be added
 * before the content is created.
 */
package at.grid.themis.ontology.report.pdf;

import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PdfSummaryExporter extends PdfExportBase {

	/**
	 * Gets entries appended by addObservationsFromFilter and is never cleared, so a second call
	 * adds the same rows again.
	 */
	ArrayList<ReportDataRecordOld> recordsMainTable = new ArrayList<ReportDataRecordOld>();
	/**
	 * Gets entries from addOpenTasks, one per distinct observation id that is not excluded.
	 */
	ArrayList<ReportDataRecordOld> recordsOpenTaskTable = new ArrayList<ReportDataRecordOld>();

	public PdfSummaryExporter(CmsReport rep) {
		super(rep);
	}

	@Override
	public String getHeaderText() {
		return "Zusammenfassender Bericht";
	}

	/**
	 * Returns the observation ids of the filter's rows in the report's sort order, or an empty
	 * list if no project is open; passing them to addOpenTasks keeps those observations out of the
	 * open-task list.
	 */
	public ArrayList<Long>	addObservationsFromFilter() {
		ArrayList<Long> ids = new ArrayList<Long>();
		
		if (null != project && project.isOpen()) {
			ThemisFilter filter = ThemisApplication.getInstance().getFilter();
			ThemisSettings settings = ThemisApplication.getInstance().getSettings();
			List<DataRecord> recs = filter
					.getFilteredObservations(rep.getSortSql(), null);

			// The donedate and type attributes are handed to every observation record as its
			// ignore list.
			ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<ThemisAttribute>();
			ignoreAtts.add(app.getSettings().getObservationAttribute(
					"donedate") 
					);
			ignoreAtts.add(app.getSettings().getObservationAttribute(
					"type") 
					);
			int count = 0;
			for (DataRecord rec : recs) {
				// The id is stored before loading, so the returned list also holds ids whose
				// observation could not be loaded.
				ids.add(rec.getLong("observationid"));
				CmsObservation obs = (CmsObservation) project
						.loadElement((long) rec
								.getLong("observationid"),
								project.getUser());
				// Images go into the record only when the report's image setting is ALL.
				if (null != obs) {
					recordsMainTable.add(new ReportDataRecordOld(project,
							obs, null, rep.exportWithHistories,
							rep.exportImages == CmsReport.ImageIntegration.ALL,
							settings.getImageForLocation(), settings.getImageForObservation(), ignoreAtts));
				} else {
					// no observation: the record stands for a location only
					CmsLocation loc = (CmsLocation) project.loadElement(
							(long) rec.getLong("meta_id"),
							project.getUser());
					// If neither the observation nor the location loads, the row is dropped
					// without notice.
					if (null != loc) {
						recordsMainTable.add(new ReportDataRecordOld(project,
								loc, null, settings.getImageForObservation()));
					}
				}
				count++;
			}
		}
		
		return ids;
	}

	public void addSingleObservation(long id) {
		if (null != project && project.isOpen()) {

			CmsObservation observation = (CmsObservation) project.loadElement(
					id, project.getUser());

		}
	}

	/**
	 * Uses a new filter set to the Mangel filter with no sort, instead of the shared application
	 * filter; excludeIds must not be null, because contains is called on it.
	 */
	public void addOpenTasks(ArrayList<Long> excludeIds) {
		if (null != project && project.isOpen()) {
			ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
			ThemisSettings settings = ThemisApplication.getInstance().getSettings();
			filter.setTriggerEnabled(false);
			filter.setMangelFilter();
			List<DataRecord> recs = filter
					.getFilteredObservations(null, null);

			ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<ThemisAttribute>();
			ignoreAtts.add(app.getSettings().getObservationAttribute(
					"donedate") 
					);
			ignoreAtts.add(app.getSettings().getObservationAttribute(
					"type") 
					);
			ArrayList<Long> observationIds = new ArrayList<Long>();
			for (DataRecord rec : recs) {
				long id = rec.getLong("observationid");
				// Rows without an observation, such as a location-only row with observationid 0,
				// are skipped.
				if (id <= 0L) {
					continue;
				}
				// One observation can appear in several filter rows, so repeated ids are skipped
				// as well as excluded ones.
				if (observationIds.contains(id) || excludeIds.contains(id)) {
					continue;
				}
				observationIds.add(id);
				CmsObservation obs = (CmsObservation) project
						.loadElement((long) rec
								.getLong("observationid"),
								project.getUser());
				if (null != obs) {
					recordsOpenTaskTable.add(new ReportDataRecordOld(project,
							obs, null, rep.exportWithHistories,
							rep.exportImages == CmsReport.ImageIntegration.ALL,
							settings.getImageForLocation(), settings.getImageForObservation(), ignoreAtts));
				}
			}
		}
	}
	

	@Override
	public void createContent(CmsUser u) throws DocumentException {
		try {
			createTitle();
			createReportInfoTable();
			// add empty line
			document.add(createParagraph(" ", formatText));
			createObservationTable(recordsMainTable);
			document.add(createParagraph(" ", formatText));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void createObservationTable(ArrayList<ReportDataRecordOld> records)
			throws DocumentException, IOException {
		int totalWidthObs = 128;
		// Relative widths of the Pos, description, date, photo and status columns.
		int[] widths = { 8, 55, 27, 25, 15 };
		PdfPTable table = new PdfPTable(widths.length);
		table.setWidthPercentage(100);
		table.setWidths(widths);
		// The first row is the header and repeats on each page the table spans.
		table.setHeaderRows(1);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);

		int[] colCm = new int[widths.length];
		float pageWidth = getPageWidth();

		for (int i = 0; i < widths.length; i++) {
			// Converts each relative width to an absolute one as pageWidth / 128 * width; with a
			// page width of 512 the photo column is 4 * 25 = 100.
			colCm[i] = (int) (pageWidth / totalWidthObs * widths[i]);
		}

		table.addCell(createPdfCell("Pos", formatTableHeader,
				1f, 1, 2,
				Color.lightGray, null, 5f));
		table.addCell(createPdfCell(
				"Gegenstand/Plan, Beobachtung, Maßnahme", formatTableHeader,
				1f, 0, 2,
				Color.lightGray, null, 5f));
		table.addCell(createPdfCell("Datum",
				formatTableHeader, 1f, 1,
				2, Color.lightGray, null, 5f));
		table.addCell(createPdfCell("Foto", formatTableHeader,
				1f, 1, 2,
				Color.lightGray, null, 5f));
		table.addCell(createPdfCell("Status", formatTableHeader,
				1f, 1, 2,
				Color.lightGray, null, 5f));
		table.completeRow();

		String statusText = "";
		for (ReportDataRecordOld record : records) {

			boolean hasPlan = record.hasPlan();
			boolean hasBuilding = record.hasBuilding();
			Properties loc = record.getLocation();
			Properties obs = record.getObservation();
			Properties plan = record.getPlan();
			String observationtypeStr = obs.getProperty("idtype");
			// A missing idtype gives -1, which matches no type, so the row has no type text and an
			// empty status; a non-numeric value throws and ends the table.
			int observationtype = observationtypeStr == null ? -1 : Integer
					.parseInt(observationtypeStr);
			// Writes one row per history entry, so an observation with three histories fills three
			// rows with the same position and description but each history's own dates and images.
			for (ReportDataRecordOld.ReportDataRecordHistory hist : record
					.getHistories()) {
				String dateAsString = Util.formatDate(hist.getDate(),
						Util.DATE_READ, app.getTimeZone());
				ph.clearCurrentUploadItems();
				for (ReportDataRecordOld.ReportDataRecordImage img : record
						.getImages()) {
					ph.addToCurrentUploadItems(img.item);
				}

				// Position joins the location's full number and the observation number, for
				// example "2.1" and "3" give "2.1.3".
				table.addCell(createPdfCell(loc
						.getProperty("fullnumber")
						+ "."
						+ obs.getProperty("number"), true,
						formatTable, 1, 2));
				// The description has three lines: the project, then the location title with " /
				// [building] plan title" when there is a plan, then the observation text.
				table.addCell(createPdfCell(
						"Projekt: " + record.getProject() + "\n"
						+ loc.getProperty("title")
								+ (hasPlan ?

								" / "
										+ (hasBuilding ?
												"["
														+ plan.getProperty(
																"buildingtitle",
																"-") + "] "
												: "")
										+ plan.getProperty(
												"title", "")
										 : "") + "\n"
								+ obs.getProperty("fullstring"),
						true, formatTable, 0,
						2));
				String dateText = "erstellt: "
						+ obs.getProperty("creationdate")
						+ "\nkontrolliert: "
						+ hist.getProperties().getProperty("eventdate", "");
				// The due-date line is added only when the history has one; control observations
				// (type 2) label it as the next check.
				if (!"".equals(hist.getProperties().getProperty("duedate", ""))) {
					dateText += "\n"
							+ (observationtype == 2 ? "nächste Kontrolle: "
									: "fällig: ")
							+ hist.getProperties().getProperty("duedate", "");
				}
				table.addCell(createPdfCell(dateText, true, formatTable,
						2, 2));
				ArrayList<ReportDataRecordOld.ReportDataRecordImage> images = hist.getImages();
				// History images come first, so the photo column shows the history's own image
				// when it has one and otherwise the first record image.
				images.addAll(record.getImages());
				if (images.isEmpty()) {
					table.addCell(createPdfCell("", true, formatTable,
							2, 2));
				} else {
					// createImageCell fills the tableCell field, which is then added as the photo
					// cell.
					createImageCell(null, images.get(0).drawings,
							images.get(0).f, colCm[3], dateAsString);
					table.addCell(tableCell);
				}
				String obstype = "";
				switch (observationtype) {
				case 1:
					obstype = rep.textObservationtypeMangel;
					break;
				case 2:
					obstype = rep.textObservationtypeKontrolle;
					break;
				case 3:
					obstype = rep.textObservationtypeInfo;
					break;
				case 4:
					obstype = rep.textObservationtypeAufgabe;
					break;
				}
				// Only types 1 and 4 show a status, and they count as done when the done property
				// is "x" in either case; for example, a type 4 entry marked "X" shows the task
				// text, a line break and the done text.
				if (observationtype == 1
						|| observationtype == 4) {
					statusText = obstype + ("".equals(obstype) ? "" : "\n")
							+ ("x".equalsIgnoreCase(obs
									.getProperty("done")) ? rep.textStatusDone 	
									: rep.textStatusOpen);
				} else {
					statusText = "";
				}
				table.addCell(createPdfCell(statusText, true, formatTable,
						1, 2));
				table.completeRow();
				// further images go into full-width rows, four per row
				if (images.size() > 1) {
					PdfPCell cell = new PdfPCell();
					Paragraph p = new Paragraph();
					for (int ii = 1; ii < images.size(); ii++) {
						// Each group of four extra images shares one full-width cell: with six
						// images, indices 1 to 4 fill the first cell, index 5 flushes it and
						// starts a second cell, and the add after the loop writes the last cell.
						if ((ii - 1) % 4 == 0) {
							if (ii != 1) {
								cell.addElement(p);
								table.addCell(cell);
							}
							cell = createPdfCell("", true, formatTable,
									2, 2);
							cell.setColspan(5);
							p = new Paragraph();
						}
						float imageWidth = colCm[3];
						// Widths of at least 50 are taken as pixels; smaller ones are treated as
						// centimetres and converted.
						int imageWidthPixel = imageWidth >= 50 ? (int) imageWidth
								: (int) ReportGenerator.cmToPixel(imageWidth);
						Image image = createImage(images.get(ii).drawings,
								images.get(ii).f, imageWidthPixel, dateAsString);
						p.setSpacingAfter(imageSpacing);
						p.setSpacingBefore(imageSpacing);
						if (null != image) {
							p.add(new Chunk(image, 0f, 0f, true));
							p.add(" ");
						} else {
							// If the image cannot be created, its file name is written in its
							// place.
							p.add(images.get(ii).f.getName() + " ");
						}
					}
					cell.addElement(p);
					table.addCell(cell);
				}
			}

		}
		// The table is added after all rows are written, so an empty record list produces a table
		// with only the header row.
		document.add(table);
	}


}

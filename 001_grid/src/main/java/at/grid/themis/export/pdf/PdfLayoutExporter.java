/*
 * Builds a PDF by walking the report specification's ordered layout list and handing each entry,
 * chosen by its runtime type, to a builder inherited from the base exporter. Titles, pictures,
 * headings, paragraphs, tables, header blocks and signatures appear in the order the template
 * lists them. Progress moves forward once per entry, but only when the template holds no table.
 * getFilteredObservationIds builds a fresh filter. It applies either a fixed list filter or the
 * report's content type, then returns distinct observation ids in the report's sort order, minus
 * an exclusion list.
 */
package at.grid.themis.export.pdf;

import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.report.PdfContent;
import at.grid.themis.ontology.report.PdfContentHeaderEvent;
import at.grid.themis.ontology.report.PdfContentHeaderProject;
import at.grid.themis.ontology.report.PdfContentHeaderReport;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentHeading2;
import at.grid.themis.ontology.report.PdfContentPagebreak;
import at.grid.themis.ontology.report.PdfContentParagraph;
import at.grid.themis.ontology.report.PdfContentPicture;
import at.grid.themis.ontology.report.PdfContentSignature;
import at.grid.themis.ontology.report.PdfContentTable;
import at.grid.themis.ontology.report.PdfContentTitle;
import at.grid.themis.ontology.report.PdfContentTitlepage;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.themis.ontology.report.ReportTableLayout;

import com.lowagie.text.DocumentException;

import java.util.ArrayList;
import java.util.List;

public class PdfLayoutExporter extends PdfExportBase {
	
	boolean isEventFilter = false;

	public PdfLayoutExporter(ReportSpecification rep) {
		super(rep);
	}

	@Override
	public void createContent(CmsUser user) throws DocumentException {
		ArrayList<PdfContent> contents = rep.templatePdfLayout;
		// wieviele Listen?
		int countTables = 0;
		for (PdfContent content : contents) {
			if (content instanceof PdfContentTable)
				countTables++;
		}

		progress.setDisplayName("PDF wird erzeugt");
		progressCurrent = progressFrom;
		if (countTables == 0) {
			// Spreads the progress range evenly over the entries. For example, from 10 to 90 with
			// 4 entries gives a step of 20, so progress reads 30, 50, 70 and 90.
			progressStep = (progressTo -progressFrom) / contents.size();
		}

		for (PdfContent content : contents) {
			if (countTables == 0) {
				progressCurrent += progressStep;
				if (progress != null) progress.progress((int)progressCurrent);
			}
			if (content instanceof PdfContentTitlepage) {
				createTitlepage((PdfContentTitlepage)content);
			} else if (content instanceof PdfContentPicture) {
				double w = ((PdfContentPicture)content).getWidth();
				
				createProjectImage(w);
				addToDocument(createParagraph(" ", formatText));
			} else if (content instanceof PdfContentPagebreak) {
				document.newPage();
			} else if (content instanceof PdfContentHeading1) {
				// Placeholders in the heading text are resolved by ph.apply, with every context
				// argument passed as null.
				String txt = ph.apply(((PdfContentHeading1)content).getText(), null,null,null,null);
				document.add(createParagraph(txt, formatHeading1));
			} else if (content instanceof PdfContentHeading2) {
				String txt = ph.apply(((PdfContentHeading2)content).getText(), null,null,null,null);
				document.add(createParagraph(txt, formatHeading2));
			} else if (content instanceof PdfContentParagraph) {
				String txt = ph.apply(((PdfContentParagraph)content).getText(), null,null,null,null);
				// Unterstützung für Aufzählungen
				for (String t : txt.split("\n", -1)) {
					document.add(createParagraph(t, t.startsWith("-") ? formatBullet : formatText));
				}
				// A trailing newline adds one more empty paragraph after the empty last piece from
				// the split.
				if (txt.endsWith("\n"))
					document.add(createParagraph("", formatText));
			} else if (content instanceof PdfContentTable) {
				
				ReportSpecification.ListPagebreak pagebreak = ((PdfContentTable)content).getPagebreak();
				// The template's page-break count is written into the named table layout as items
				// per page before the table is built. A layout name with no matching layout skips
				// this step.
				if (pagebreak != null) {
					int count = ((PdfContentTable)content).getPagebreak().getCount();
					String layoutname = ((PdfContentTable)content).getLayoutName();
					ReportTableLayout rtl = rep.getTableLayout(layoutname);
					if (rtl != null) {
						rtl.setItemsPerPage(count);
					}
				}
				createTable(((PdfContentTable)content).getLayoutName());
			} else if (content instanceof PdfContentHeaderEvent) {
				createEventInfoTable();
			} else if (content instanceof PdfContentHeaderProject) {
				createProjectInfoTable();
			} else if (content instanceof PdfContentHeaderReport) {
				createReportInfoTable();
			} else if (content instanceof PdfContentSignature) {
				createSignature();
			} else if (content instanceof PdfContentTitle) {
				createTitle();
			}
		}
	}
	
	public ArrayList<Long> getFilteredObservationIds(ReportSpecification.ListFilter filterType, ArrayList<Long> excludeIds) {
		// A null exclusion list is treated as empty.
		if (excludeIds == null) excludeIds = new ArrayList<Long>();
		
		ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
		filter.setTriggerEnabled(false);
		switch (filterType) {
		case DUEDATE:
			filter.setDuedateFilter();
			break;
		case MANGEL:
			filter.setMangelFilter();
			break;
		case TODO:
			filter.setTodoFilter();
			break;
		default:
			switch (rep.contentType) {
			case FILTER:
				filter.setFilter(app.getFilter()); 
				break;
			case EVENT:
				if (rep.event != null)
					filter.getEventId().setItem(rep.event.getId(), this);
				break;
			case SELECTION:
				filter.setObservationIds(project.getSelectedObservationIds(), this);
				break;
			default:
				// alle Observations zulassen, ignorieren
				break;
			}
			break;
		}
		
		String sort = rep.getSortSql();

		List<DataRecord> recs = filter.getFilteredObservations(sort, null);
		ArrayList<Long> observationIds = new ArrayList<Long>();

		// Records with an id of zero or less are skipped, and only the first occurrence of an id
		// is kept, so the sort order is preserved. For example, ids 5, 0, 5, 7 with [7] excluded
		// give [5].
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
	
	protected void createTitlepage(PdfContentTitlepage content) {
		// Passes the template entry's four flags straight to the base title-page builder.
		createTitlePage(content.withImage, content.withProjectDetails, content.withEventDetails, content.withReportHeader);
	}

	
}

/*
 * Builds the body of a layout-based PDF report by walking the report's ordered list of layout
 * elements and writing each one in turn. createContent dispatches on the concrete type of each
 * element to inherited builders for title pages, headings, paragraphs, tables, info blocks, lists
 * and forms. It reports progress for each element and stops when the user cancels. Texts pass
 * through the inherited placeholder helper before they are written. getFilteredObservationIds
 * supplies ordered, duplicate-free observation ids for list tables, chosen either by a fixed list
 * filter or by the report's content type.
 */
package at.grid.themis.ontology.report.pdf;

import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.PdfContent;
import at.grid.themis.ontology.report.PdfContentAnnualOverview;
import at.grid.themis.ontology.report.PdfContentContactList;
import at.grid.themis.ontology.report.PdfContentDocumentList;
import at.grid.themis.ontology.report.PdfContentEventList;
import at.grid.themis.ontology.report.PdfContentForm;
import at.grid.themis.ontology.report.PdfContentHeaderEvent;
import at.grid.themis.ontology.report.PdfContentHeaderProject;
import at.grid.themis.ontology.report.PdfContentHeaderProjectImage;
import at.grid.themis.ontology.report.PdfContentHeaderReport;
import at.grid.themis.ontology.report.PdfContentHeaderReportEvent;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentHeading2;
import at.grid.themis.ontology.report.PdfContentPagebreak;
import at.grid.themis.ontology.report.PdfContentParagraph;
import at.grid.themis.ontology.report.PdfContentPicture;
import at.grid.themis.ontology.report.PdfContentSignature;
import at.grid.themis.ontology.report.PdfContentStandardTable;
import at.grid.themis.ontology.report.PdfContentStandardTableOpen;
import at.grid.themis.ontology.report.PdfContentTable;
import at.grid.themis.ontology.report.PdfContentTitle;
import at.grid.themis.ontology.report.PdfContentTitlepage;

import com.lowagie.text.DocumentException;

import java.util.ArrayList;
import java.util.List;

public class PdfLayoutExporter extends PdfExportBase
{
	boolean isEventFilter = false;

	public PdfLayoutExporter(CmsReport rep) {
		super(rep);
    }

	@Override
	public void createContent(final CmsUser user) throws DocumentException
	{
		// Elements are written in list order, so the order of the template decides the order in
		// the PDF.
		ArrayList<PdfContent> contents = rep.templatePdfLayout;
		int countTables = 0;
		for (PdfContent content : contents) {
			if (content instanceof PdfContentTable)
				countTables++;
		}

		progress.progress("PDF Inhalt wird erstellt", 2);
		for (PdfContent content : contents) {
			progress.progress("PDF Inhalt wird erstellt: " + content.toString());
			if (content instanceof PdfContentTitlepage) {
				createTitlepage((PdfContentTitlepage)content);
			} else if (content instanceof PdfContentPicture) {
				createProjectImage(((PdfContentPicture)content).getWidth());
				// Picture and info blocks are followed by a one-space paragraph that acts as
				// vertical spacing.
				addToDocument(createParagraph(" ", formatText));
			} else if (content instanceof PdfContentPagebreak) {
				document.newPage();
			} else if (content instanceof PdfContentHeading1) {
				String txt = ph.apply(((PdfContentHeading1)content).getText(), null, null, null, null);
				document.add(createParagraph(txt, formatHeading1));
			} else if (content instanceof PdfContentHeading2) {
				String txt = ph.apply(((PdfContentHeading2)content).getText(), null, null, null, null);
				document.add(createParagraph(txt, formatHeading2));
			} else if (content instanceof PdfContentParagraph) {
				String txt = ph.apply(((PdfContentParagraph)content).getText(), null, null, null, null);
				// Splitting with limit -1 keeps empty lines, including a trailing one, so blank
				// lines become empty paragraphs, and lines starting with a dash get the bullet
				// format. Example: "a\n-b\n" gives "a", "-b" and "", and the check below then adds
				// one more empty paragraph.
				for (String t : txt.split("\n", -1)) {
					document.add(createParagraph(t, t.startsWith("-") ? formatBullet : formatText));
				}
				if (txt.endsWith("\n"))
					document.add(createParagraph("",formatText));
			} else if (content instanceof PdfContentTable) {
				// Each table element names its layout and its own page-break setting, which are
				// passed on unchanged.
				CmsReport.ListPagebreak pagebreak = ((PdfContentTable)content).getPagebreak();
				createTable(((PdfContentTable)content).getLayoutName(), pagebreak);
			} else if (content instanceof PdfContentHeaderEvent) {
				createEventInfoTable();
				addToDocument(createParagraph(" ", formatText));
			} else if (content instanceof PdfContentHeaderProject) {
				createProjectInfoTable();
				addToDocument(createParagraph(" ", formatText));
			} else if (content instanceof PdfContentHeaderProjectImage) {
				createProjectInfoTableWithImage();
				addToDocument(createParagraph(" ", formatText));
			} else if (content instanceof PdfContentHeaderReport) {
				createReportInfoTable();
				addToDocument(createParagraph(" ", formatText));
			} else if (content instanceof PdfContentHeaderReportEvent) {
				createReportEventInfoTable();
				addToDocument(createParagraph(" ", formatText));
			}  else if (content instanceof PdfContentSignature) {
				createSignature();
			} else if (content instanceof PdfContentTitle) {
				createTitle();
			} else if (content instanceof PdfContentAnnualOverview) {
				createAnnualControlTable("", rep.getPeriodYear());
			} else if (content instanceof PdfContentEventList) {
				// The event ids depend on the report kind: a period search between its dates, the
				// single report event, or the current search result for filter and selection
				// reports; any other kind passes null to createEventListTable.
				ArrayList<Long> eventIds = null;
				switch (rep.contentType) {
				case PERIOD:
					eventIds = project.getEventSearchResult(rep.getPeriodFromDate(), rep.getPeriodUntilDate()).getResultIds();
					break;
				case EVENT:
					eventIds = new ArrayList<>();
					eventIds.add(rep.event.getId());
					break;
				case FILTER:
				case SELECTION:
					eventIds = project.getEventSearchResult().getResultIds();
					break;
				default:
					break;
				}
				createEventListTable(eventIds);
			} else if (content instanceof PdfContentStandardTable) {
				createStandardTable();
			} else if (content instanceof PdfContentStandardTableOpen) {
				createStandardTableOpen();
			} else if (content instanceof PdfContentDocumentList) {
				createDocumentList();
			} else if (content instanceof PdfContentContactList) {
				createContactList();
			} else if (content instanceof PdfContentForm) {
				// When the alias matches no form, a notice paragraph is written in place of the
				// form.
				CmsFormular f = project.getFormByAlias(((PdfContentForm)content).getFormAlias());
				if (f != null)
					createForm(f);
				else
					document.add(createParagraph("Kein Formular gefunden", formatText));
			}

			// Cancellation is checked after each element, so the element in progress is finished
			// and the remaining ones are left out.
			if (progress.isCancelled())
				return;
		}
	}

	/**
	 * create filtered observation list for given filterType (according to rep settings contentType), skipping the ids in excludeIds (if non-null) and sorted by the report's sort settings
	 */
	public ArrayList<Long> getFilteredObservationIds(CmsReport.ListFilter filterType, ArrayList<Long> excludeIds)
	{
		// A null exclusion list is treated as empty, so no ids are excluded.
		if (excludeIds == null)
			excludeIds = new ArrayList<>();

		ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
		filter.setTriggerEnabled(false);

		// The three special list filters ignore the report content type; every other filter type
		// selects by content type, and an EVENT report without an event leaves the filter without
		// an event restriction.
		switch (filterType) {
		case DUEDATE:	filter.setDuedateFilter(); break;
		case MANGEL:	filter.setMangelFilter(); break;
		case TODO:		filter.setTodoFilter(); break;
		default:
			switch (rep.contentType) {
			case EVENT: if (rep.event != null)	filter.getEventId().setItem(rep.event.getId(), this); break;
			case FILTER:
				filter.setFilter(app.getFilter());
				break;
			case SELECTION:
				filter.setObservationIds(project.getSelectionManager().getSelectedObservationIds(), this);
				break;
			default:
				break;
			}
			break;
		}

		// The report's sort SQL is passed to the query, and the loop below keeps the order of the
		// returned records.
		String sort = rep.getSortSql();
		List<DataRecord> recs = filter.getFilteredObservations(sort,null);

		ArrayList<Long> observationIds = new ArrayList<>();
		for (DataRecord rec : recs) {
			long id = rec.getLong("observationid");
			// Non-positive ids, repeats and excluded ids are dropped, and the first occurrence
			// wins; contains scans the whole ArrayList, so this check grows quadratically with the
			// result size.
			if (id > 0 && !observationIds.contains(id) && !excludeIds.contains(id))
				observationIds.add(id);
		}

		return observationIds;
	}

	/**
	 * create title page
	 */
	protected void createTitlepage(PdfContentTitlepage content)
	{
		// The content argument is not used; the title page comes entirely from the inherited
		// builder.
		createTitlePage();
	}
}

/*
 * Builds the body of a PDF report by walking the report's ordered layout list and turning each
 * entry type into the matching content, using helpers and state inherited from PdfExportBase.
 * Entries run in list order, so page breaks, headings and tables appear exactly as arranged.
 * Progress is reported per entry when the layout holds no tables, and a cancellation request stops
 * the walk after the current entry. getFilteredObservationIds collects observation ids for table
 * listings, either from a fixed list filter or from the report's scope, deduplicated and minus
 * excluded ids, in the report's sort order.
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
import at.grid.themis.ontology.report.PdfContentHeaderReport;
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

public class PdfLayoutExporter extends PdfExportBase {
    boolean isEventFilter = false;

    public PdfLayoutExporter(CmsReport rep) {
        super(rep);
    }

    @Override
    public void createContent(CmsUser user) throws DocumentException {
        // Tables are counted first because they decide how progress is reported.
        ArrayList<PdfContent> contents = rep.templatePdfLayout;
        int countTables = 0;

        for (PdfContent content : contents) {
            if (content instanceof PdfContentTable) {
                countTables++;
            }
        }

        progress.progress("PDF wird erzeugt");
        progressCurrent = progressFrom;
        // With no tables the range is split evenly across entries: from 10 to 90 with 8 entries
        // the step is 10, reporting 20 through 80. 90 is not reported, since it is not below
        // progressTo. With any table present, this loop reports no per-entry progress.
        if (countTables == 0) {
            progressStep = (progressTo - progressFrom) / contents.size();
        }

        for (PdfContent content : contents) {

            if (countTables == 0) {
                progressCurrent += progressStep;
                if (progress != null && progressCurrent < progressTo) {
                    progress.progress((int) progressCurrent);
                }
            }
            if (content instanceof PdfContentTitlepage) {
                createTitlepage((PdfContentTitlepage) content);
            } else if (content instanceof PdfContentPicture) {
                double w = ((PdfContentPicture) content).getWidth();
                this.createProjectImage(w);
                // A one-space paragraph leaves a blank line after the image; the info tables below
                // do the same.
                this.addToDocument(this.createParagraph(" ", formatText));
            } else if (content instanceof PdfContentPagebreak) {
                document.newPage();
            } else if (content instanceof PdfContentHeading1) {
                // Headings and paragraphs expand report placeholders before they are written.
                String txt = ph.apply(((PdfContentHeading1) content).getText(), null, null, null, null);
                document.add(createParagraph(txt, formatHeading1));
            } else if (content instanceof PdfContentHeading2) {
                String txt = ph.apply(((PdfContentHeading2) content).getText(), null, null, null, null);
                document.add(createParagraph(txt, formatHeading2));
            } else if (content instanceof PdfContentParagraph) {
                String txt = ph.apply(((PdfContentParagraph) content).getText(), null, null, null, null);

                // The limit -1 keeps trailing empty pieces, and each line becomes its own
                // paragraph; lines starting with a dash use the bullet format. For example,
                // "a\n-b" gives a text line "a" and a bullet "-b".
                for (String t : txt.split("\n", -1)) {
                    document.add(createParagraph(t, (t.startsWith("-")) ? formatBullet : formatText));
                }
                // For text ending in a newline, the split already yields an empty last line, and
                // this adds one more empty paragraph.
                if (txt.endsWith("\n")) {
                    document.add(createParagraph("", formatText));
                }
            } else if (content instanceof PdfContentTable) {
                CmsReport.ListPagebreak pagebreak = ((PdfContentTable) content).getPagebreak();
                this.createTable(((PdfContentTable) content).getLayoutName(), pagebreak);
            } else if (content instanceof PdfContentHeaderEvent) {
                this.createEventInfoTable();
                this.addToDocument(this.createParagraph(" ", formatText));
            } else if (content instanceof PdfContentHeaderProject) {
                this.createProjectInfoTable();
                this.addToDocument(this.createParagraph(" ", formatText));
            } else if (content instanceof PdfContentHeaderReport) {
                this.createReportEventInfoTable();
                this.addToDocument(this.createParagraph(" ", formatText));
            } else if (content instanceof PdfContentSignature) {
                this.createSignature();
            } else if (content instanceof PdfContentTitle) {
                this.createTitle();
            } else if (content instanceof PdfContentAnnualOverview) {
                createAnnualControlTable("b.langtext1", rep.getPeriodYear());
            } else if (content instanceof PdfContentEventList) {
                ArrayList<Long> eventIds = null;

                // The event list follows the report scope. A period uses events in its date range,
                // and a single event uses just its id. Filter and selection use the project's
                // current event search result. Any other scope passes null.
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
                }
                createEventListTable(eventIds);
            } else if (content instanceof PdfContentStandardTable) {
                this.createStandardTable();
            } else if (content instanceof PdfContentStandardTableOpen) {
                this.createStandardTableOpen();
            } else if (content instanceof PdfContentDocumentList) {
                this.createDocumentList();
            } else if (content instanceof PdfContentContactList) {
                this.createContactList();
            } else if (content instanceof PdfContentForm) {
                String alias = ((PdfContentForm) content).getFormAlias();
                CmsFormular f = project.getFormByAlias(alias);
                if (f!=null) {
                    this.createForm(f);
                } else {
                    // An unknown form alias writes a paragraph saying no form was found instead of
                    // failing the export.
                    document.add(createParagraph("Kein Formular gefunden", formatText));
                }
                
            }

            // Checked after each entry, so cancelling leaves the remaining entries unwritten.
            if (progress.isCancelled()) {
                return;
            }
        }
    }

    /**
     * A null exclude list is treated as empty.
     */
    public ArrayList<Long> getFilteredObservationIds(CmsReport.ListFilter filterType, ArrayList<Long> excludeIds) {

        if (excludeIds == null) {
            excludeIds = new ArrayList<>();
        }

        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
        // Triggers are off so building this filter does not set off the reactions a live filter
        // change would.
        filter.setTriggerEnabled(false);

        // Override standard filter with ListType
        switch (filterType) {
            // Without a fixed list filter, the report's scope narrows the query: the report's
            // event, the application's active filter, or the current selection. A period scope, or
            // an event scope without an event, leaves the filter at its defaults.
            default:
                // Do not override filter
                switch (rep.contentType) {
                    case EVENT:
                        if (rep.event != null) {
                            filter.getEventId().setItem(rep.event.getId(), this);
                        }
                        break;
                    case FILTER:
                        filter.setFilter(app.getFilter());
                        break;
                    case SELECTION:
                        filter.setObservationIds(project.getSelectionManager().getSelectedObservationIds(), this);
                        break;
                }
                break;

            case DUEDATE:
                filter.setDuedateFilter();
                break;
            case MANGEL:
                filter.setMangelFilter();
                break;
            case TODO:
                filter.setTodoFilter();
                break;
        }

        String sort = rep.getSortSql();
        List<DataRecord> recs = filter.getFilteredObservations(sort, null);

        ArrayList<Long> observationIds = new ArrayList<>();
        for (DataRecord rec : recs) {
            long id = rec.getLong("observationid");
            // Ids of zero or below are skipped. The contains checks keep the first occurrence
            // only, so sort order is kept while duplicates and excluded ids drop out.
            if (id > 0 && !observationIds.contains(id) && !excludeIds.contains(id)) {
                observationIds.add(id);
            }
        }
        return observationIds;
    }

    protected void createTitlepage(PdfContentTitlepage content) {
        createTitlePage();
    }
}

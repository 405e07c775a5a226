/*
 * Builds a landscape PDF that shows, for each control observation, the months of a year in which
 * events that list it took place. The constructor sets the page format and sizes the project logo.
 * createContent loads the filtered observation records and the year's events, counts events per
 * observation and month, and passes the records and counts to createAnnualControlTable. That
 * method writes a 15-column table with optional group heading rows and page breaks. The column and
 * grouping setters only take effect when called before createContent, and getObservationList reads
 * the records that createContent loads.
 */
package at.grid.themis.special.securitas;

import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.ReportPageSetup;
import at.grid.themis.ontology.report.pdf.PdfExportBase;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PdfControlTableExporter extends PdfExportBase {

    /**
     * Filled by createContent; getObservationList reads meta_id from each entry.
     */
    ArrayList<DataRecord> records = new ArrayList<>();
    boolean withTitlePage;
    int year;

    /**
     * Placeholder expressions that ph resolves against each record for the first two table
     * columns.
     */
    String col1 = "g.title";
    String col2 = "b.title";

    /**
     * A null groupAttribute turns grouping off; groupText is the placeholder template for each
     * group's heading row.
     */
    String groupAttribute = null;
    String groupText = null;
    boolean groupPagebreak = false;

    public PdfControlTableExporter(CmsReport rep) {
        // Defaults to a title page and passes -1 unchanged as the year for the event search.
        this(rep, true, -1);
    }

    public PdfControlTableExporter(CmsReport rep, boolean withTitlePage, int year) {
        super(rep);

        this.withTitlePage = withTitlePage;
        this.year = year;

        this.rep.pageFormat = new ReportPageSetup();
        this.rep.pageFormat.orientation = ReportPageSetup.PageOrientation.LANDSCAPE;

        // scale the project logo to a height of 1.5 cm
        try {
            File logofile =  project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItemFile();
            if (logofile != null) {
                Image img = Image.getInstance(Files.readAllBytes(logofile.toPath()));
                if (img != null) {
                    float height = img.getHeight();
                    // Converts points to cm at 72 points per inch. For example, a height of 144 pt
                    // is 5.08 cm, giving a scale of 1.5/5.08 ≈ 0.295; a width of 288 pt then
                    // becomes about 85 pt, which is a logoWidth of 3.0 cm.
                    float heightCm = height * 2.54f / 72f;
                    float scale = 1.5f / heightCm;

                    this.rep.pageFormat.logoWidth = 2.54f * (img.getWidth() * scale) / 72f;
                    // Re-initialises the page event after logoWidth is set, so it uses the new
                    // width; this only happens when a logo image was loaded.
                    getPageEvent().initialise(rep);
                }
            }
        } catch (Exception ex) {
            // Any failure while loading the logo is printed, and construction continues with the
            // default page format.
            ex.printStackTrace();
        }
    }

    public void setCol1(String col1) {
        this.col1 = col1;
    }
    public void setCol2(String col2) {
        this.col2 = col2;
    }

    public void setGroup(String att, String txt) {
        this.groupAttribute = att;
        this.groupText = txt;
    }

    public void setGroupPagebreak(boolean flg) {
        groupPagebreak = flg;
    }
    
    /**
     * Returns one meta_id per record, in record order; the list is empty until createContent has
     * run.
     */
    public ArrayList<Long> getObservationList() {
        ArrayList<Long> result = new ArrayList<>();
        for (DataRecord rec : records) {
            result.add(rec.getLong("meta_id"));
        }
        return result;
    }

    @Override
    public void createContent(CmsUser user) throws DocumentException
    {
        try {
            ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
            filter.setTriggerEnabled(false);
            filter.setControlFilter();
            this.records.addAll(filter.getFilteredObservations(null, null, false));

            List<Long> eventIds = project.getEventSearchResult(year).getResultIds();
            ArrayList<CmsEvent> events = new ArrayList<>();
            for (long id : eventIds)
                events.add((CmsEvent)project.loadElement(id, project.getUser()));

            records.size();

            // Two blank paragraphs add spacing above the title.
            document.add(this.createParagraph(" ", formatText));
            document.add(this.createParagraph(" ", formatText));
            if (withTitlePage)
                this.createTitlePage();
            else
                this.createTitle();

            
            // prepare table
            HashMap<Long, int[]> tbl = new HashMap<>();
            for (DataRecord rec : records) {
                
                // Calendar.MONTH is zero-based, so an event dated in March increments
                // monthcount[2], which prints under header column "3".
                int[] monthcount = new int[12];
                for (CmsEvent ev : events) {
                    ArrayList<Long> observationIds = ev.getObservationIds();
                    
                    if (observationIds.contains(rec.getLong("observationid"))) {
                        Date dt = ev.getDateAttribute("date").getDate();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dt);
                        int month = cal.get(Calendar.MONTH);
                        monthcount[month] += 1;
                    }
                }
                
                // Keyed by observationid, so records that share an id overwrite each other's entry
                // with identical counts.
                tbl.put(rec.getLong("observationid"), monthcount);
            }            
            
            createAnnualControlTable(project, user, records, tbl);
            
            // The signature block, when the report has one, follows the table after a blank line.
            if (this.rep.hasSignature()) {
                document.add(this.createParagraph(" ", formatText));
                this.createSignature();
            }
        }
        catch (Exception ex) {
            // Any failure shows an error dialog, and the document keeps whatever content was
            // already added.
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
            ex.printStackTrace();
        }
    }
    
    private void createAnnualControlTable(ThemisProject project, CmsUser user, ArrayList<DataRecord> recs, HashMap<Long, int[]> tbl) throws DocumentException, IOException 
    {
        // Relative widths summing to 34: two text columns of 10, an interval column of 2 and
        // twelve month columns of 1. On a 25 cm page, each text column is about 7.35 cm and each
        // month column about 0.74 cm.
        int[] widths = new int[] { 10, 10, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        int totalWidthObs = 0;
        for (int w : widths) totalWidthObs += w;

        String lastGroupValue = null;
        String currentGroupValue = null;

        Color headerColor = new Color(225, 225, 225);
        List<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Thema", formatTableHeader, 1, 0, 2, headerColor, null, 5));
        headerCells.add(createPdfCell("Kontrolle", formatTableHeader, 1, 0, 2, headerColor, null, 5));
        headerCells.add(createPdfCell("Intervall", formatTableHeader, 1, 1, 2, headerColor, null, 5));
        for (int ii=1; ii<=12; ii++)
            headerCells.add(createPdfCell(Integer.toString(ii), formatTableHeader, 1, 1, 2, headerColor, null, 5));

        // convert to cm
        float pageWidth = this.getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i=0; i<widths.length; i++) colWidthCm[i] = pageWidth * (float) widths[i] / (float) totalWidthObs;

        int[] colPixelsLoc = null;
        this.createTable(colWidthCm, 1);
        // The header is added to each new table, both here and after every group page break.
        this.addHeader(headerCells, table);

        boolean firstRecord=true;
        boolean newGroup=true;
        for (DataRecord rec : recs) {
            // check for group    
            if (groupAttribute!=null) {
                currentGroupValue = ph.getPlaceholderContent(groupAttribute, rec);
                // The first record seeds lastGroupValue, so no break happens before the first
                // group; newGroup starting true still prints its heading.
                if (firstRecord)
                    lastGroupValue = currentGroupValue;
                if ((currentGroupValue!=null) && (!currentGroupValue.equals(lastGroupValue)) && (!firstRecord)) {
                    if (groupPagebreak) {
                        // The finished table is written to the document before the page break, and
                        // a fresh table with a header takes its place.
                        document.add(table);
                        this.addPagebreak();
                        this.createTable(colWidthCm, 1);
                        this.addHeader(headerCells, table);
                    }
                    lastGroupValue = currentGroupValue;
                    newGroup = true;
                }
                firstRecord = false;
            }
                
            if (newGroup && (currentGroupValue!=null)) {
                PdfPCell cell = createPdfCell(ph.apply(groupText, rec), formatTableHeading, 1, 0, 2, new Color(245, 245, 245), null, 5);
                // The heading spans all 15 columns, so it fills exactly one row.
                cell.setColspan(15);
                table.addCell(cell);
            }
            newGroup = false;

            // first three columns
            table.addCell(createPdfCell(ph.getPlaceholderContent(col1, rec), formatTable, 1, 0, 2, Color.WHITE, null, 5));
            table.addCell(createPdfCell(ph.getPlaceholderContent(col2, rec), formatTableSmall, 1, 0, 2, Color.WHITE, null, 5));

            String interval = "";
            // idrepeat 1 to 4 appends T, W, M or J to repeatcount; for example, idrepeat 2 with
            // repeatcount 3 gives "3 W". A null or other value leaves the cell empty.
            Integer idrepeat = rec.getInt("idrepeat");
            if (idrepeat!=null)
            switch(idrepeat) {
                case 1: interval = rec.getString("repeatcount") + " T"; break;
                case 2: interval = rec.getString("repeatcount") + " W"; break;
                case 3: interval = rec.getString("repeatcount") + " M"; break;
                case 4: interval = rec.getString("repeatcount") + " J"; break;
            }
            table.addCell(createPdfCell(interval, formatTable, 1, 1, 2, Color.WHITE, null, 5));
            
            
            // Every record has an entry, because tbl was built from the same records list; a month
            // shows X when at least one event fell in it.
            int[] months = tbl.get(rec.getLong("observationid"));
            for (int ii=0; ii<12; ii++)
                table.addCell(createPdfCell((months[ii]>0)?"X":"", formatTable, 1, 1, 2, Color.WHITE, null, 5));

            table.completeRow();
        }

        // The last table is added, followed by a page break after it.
        this.addTable();
        this.addPagebreak();
    }
    
}

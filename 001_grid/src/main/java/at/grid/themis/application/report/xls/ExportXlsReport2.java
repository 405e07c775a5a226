/*
 * Fills an Excel (XLSX) report template with project data and writes the filled workbook to disk.
 * The template is loaded into a POI workbook, and every sheet is scanned for header, footer and
 * cell texts that contain the "#!#" marker. Each hit is stored in a per-category placeholder list,
 * and its key=value tags go into a parameter map for that sheet. Then, sheet by sheet, export
 * reads the filtered records, fills the report placeholders and repeats the observation row block
 * for each element, history and image, with optional group heading and footer blocks. It then
 * appends document rows and aggregation rows and extends conditional formatting. The placeholder
 * lists, id lists and element caches are fields shared by all steps, so readTemplateFile must run
 * before the sheet loop, and on each sheet readData must run before populateObservationDetails,
 * which must run before populateDocuments.
 */
package at.grid.themis.application.report.xls;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.report.PlaceholderLocation;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsFilter;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.ExportUtil;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.PlanSnippetGenerator;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ConditionalFormatting;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Report generator whose output is an Excel workbook built from a template; the table and
 * paragraph layout callbacks it must implement are empty here, because all layout comes from the
 * template cells.
 */
public class ExportXlsReport2 extends ReportGenerator {

    // section types of the observation list
    public static final int SECTION_HEADER = 1;
    /**
     * Passed as the section argument of populateObservationDetailPlaceholder; the section decides
     * which counter controls row insertion and whether the template rows to copy are offset by
     * footerShift.
     */
    public static final int SECTION_ITEMS = 2;
    public static final int SECTION_FOOTER = 3;
    
    /**
     * Replaced by the workbook read in readTemplateFile; the empty instance created here is only
     * used if export never gets that far.
     */
    XSSFWorkbook wb = new XSSFWorkbook();
    /**
     * Set in readTemplateFile from the loaded workbook and used to create the file hyperlinks of
     * document rows, so it is null until a template has been read.
     */
    CreationHelper createHelper;
    /**
     * Maps lower-case placeholder keys to their current names; it is read in the constructor and
     * used by replacePlaceholder and by the "param.sort" handling in readData.
     */
    Properties placeholder_mapping;
    /**
     * Each list holds placeholders of every sheet; the per-sheet subsets are built on demand by
     * getPlaceholdersForSheet, which compares the sheet field of each entry.
     */
    ArrayList<PlaceholderLocation> placeholdersREP = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersLOC = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersOBS = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersOBSheading1 = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersOBSheading2 = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersDOC = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersPG = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersAGG = new ArrayList<PlaceholderLocation>();
    
    Placeholder phNew;
    
    /**
     * Sheet index to the key/value tags found on that sheet, such as "param.sort" or
     * "obs.head1-attribute"; entries are created lazily by getParameters.
     */
    HashMap<Integer, HashMap<String, String>> parametermap = new HashMap<Integer, HashMap<String, String>>();

    String obsHeading1Attribute = null;
    
    /**
     * Records of the sheet most recently read by readData; replaced per sheet and emptied for
     * sheets without location, observation or aggregation placeholders, and its size drives the
     * progress step.
     */
    private List<DataRecord> records = new ArrayList<DataRecord>();
    /**
     * Document id to the sheet-qualified address of the first row written for that document;
     * rebuilt by every populateDocuments call.
     */
    private java.util.HashMap<Long, String> documentAddress = new HashMap<Long, String>();
    int imageCounter = 1;
    private java.util.HashMap<Long,ArrayList<Long>> locationDocuments = new java.util.HashMap<Long,ArrayList<Long>>();
    private java.util.HashMap<Long,ArrayList<Long>> observationDocuments = new java.util.HashMap<Long,ArrayList<Long>>();
    /**
     * Distinct observation ids of the current sheet in record order; readData clears it per sheet,
     * and populateStatistics aggregates over it.
     */
    ArrayList<Long> observationIds = new ArrayList<Long>();
    /**
     * Unlike observationIds this also holds location ids that have no observation, but only when
     * the report exports such locations; populateObservationDetails iterates this list.
     */
    ArrayList<Long> elementIds = new ArrayList<Long>(); // ids of observations and locations in items-to-export sequence
    /**
     * Element caches keyed by id, filled lazily by getObservation, getLocation, getContact and
     * getIcon; they are never cleared, so an element is loaded once per export even when several
     * sheets use it.
     */
    private java.util.HashMap<Long, CmsElement> observations = new java.util.HashMap<Long, CmsElement>();
    private java.util.HashMap<Long, CmsElement> locations = new java.util.HashMap<Long, CmsElement>();
    private java.util.HashMap<Long, CmsElement> contacts = new java.util.HashMap<Long, CmsElement>();
    private java.util.HashMap<Long, CmsElement> iconItems = new java.util.HashMap<Long, CmsElement>();
    // The HashMap key determines the aggregation group
    private HashMap<String,HashMap<String,String>> aggregation = new HashMap<String,HashMap<String,String>>();
    
    ProgressHandler progress;
    /**
     * Progress advance per written element, computed in export from the record count of the sheet;
     * progressCurrent accumulates it across sheets.
     */
    protected double progressStep = 0.0;
    protected double progressCurrent = 0.0;
    protected double progressFrom = 0.0;
    protected double progressTo = 100.0;
    
    /**
     * Kept so that document hyperlinks can be resolved relative to the folder of the export file.
     */
    private File exportFile;
    /**
     * Read once at construction; decides whether images feed the observation or the location image
     * placeholders and whether responsible contacts are written.
     */
    ThemisSettings settings = ThemisApplication.getInstance().getSettings();

    /**
     * constructor
     */
    public ExportXlsReport2(CmsReport rep) {
        // The base constructor must run first, because the mapping and the load error checked
        // below are read from state it sets up.
        super(rep);
        placeholder_mapping = ph.getMapping();
        // A failed mapping load is only reported; construction continues and the export can still
        // be attempted.
        if (ph.getException() != null || ph.getExceptionMsg() != null) {
            Dialogs.getInstance().showErrorDialog(ph.getExceptionMsg(), ph.getException());
        }
        phNew = new Placeholder(rep);
    }

    public ArrayList<Long> getObservationIds() {
        // Returns the live list, not a copy, so after an export it holds the observation ids of
        // the last sheet read.
        return observationIds;
    }

    // *** EXPORT
    // ********************************************************************************
    public void export(File exportFile, CmsReport rep, ProgressHandler ph, int phFrom, int phTo) {
        // Every exception from any step is caught at the end and shown in a dialog; a cancelled
        // progress handler makes the method return between steps, in which case no file is
        // written.
        try {
            progress = ph;
            progressFrom = phFrom;
            progressTo = phTo;
            this.exportFile = exportFile;
            ThemisProject project = ThemisApplication.getInstance().getProject();
            InputStream is = null;
            File f = rep.getTemplateFile();
            // Only the EXCEL format with an existing template file gets past this switch; any
            // other format or a missing file shows the same error and returns.
            switch (rep.exportFormat) {
                case EXCEL:
                    if (f != null && f.isFile()) {
                        is = new FileInputStream(f);
                    } else {
                        Dialogs.getInstance().showErrorDialog("error.report-template-not-a-file");
                        return;
                    }
                    break;
                default:
                    Dialogs.getInstance().showErrorDialog("error.report-template-not-a-file");
                    return;
            } //switch
            // The stream is closed whether or not reading succeeded; on failure readTemplateFile
            // has already shown its error, so the method just returns.
            boolean readResult = readTemplateFile(is);
            Util.closeStream(is);
            if (readResult == false) {
                return;
            }
            if (progress.isCancelled()) {
                return;
            }

            progress.progress(project.getResourceText("progress.loading.template"));
            int itemCounter = 0;
            // Document ids are collected across all sheets while observation rows are written, so
            // a document list on a later sheet lists the documents related to elements of earlier
            // sheets; location ids are merged across sheets without duplicates.
            documentIds = new ArrayList<Long>();
            locationIds.clear();
            for (int sheetNo = 0; sheetNo < wb.getNumberOfSheets(); sheetNo++) {
                progress.progress(project.getResourceText("progress.loading.data"));

                ArrayList<Long> locationIdsOnSheet = readData(sheetNo);
                for (long id : locationIdsOnSheet) {
                    if (!locationIds.contains(id)) {
                        locationIds.add(id);
                    }
                }
                getParameters(sheetNo); // creates the parameter map of the sheet if missing
                int recSize = records.size();
                if (recSize > 0) {
                    // Splits the progress range evenly over all records of all sheets; for example
                    // from 10 to 90 with 20 records and 2 sheets gives a step of 80 / 40 = 2.0 per
                    // element.
                    progressStep = (progressTo - progressFrom) / (recSize * wb.getNumberOfSheets());
                } else {
                    // With no records the element loop does not run, so this step value is not
                    // used on that sheet.
                    progressStep = 1.0;
                }

                // Plan snippet images are generated only for sheets that reference them, and only
                // for the locations found on that sheet.
                if (planSnippetsIncludedInSheet(sheetNo)) {
                    progress.progress(project.getResourceText("progress.loading.snippets"));
                    loadPlanSnippets(rep, locationIdsOnSheet);
                }

                if (progress.isCancelled()) {
                    return;
                }

                ArrayList<PlaceholderLocation> placeholdersREPsheet = getPlaceholdersREP(sheetNo);
                progress.progress(project.getResourceText("progress.loading.placeholders"));
                // Report placeholders are filled and written once at their template position;
                // repeated report placeholders inside the observation block are filled again per
                // row later.
                populateReportDetails(placeholdersREPsheet);
                if (progress.isCancelled()) {
                    return;
                }

                // The returned value counts the written observation item blocks and is used below
                // to decide whether a document list is allowed on this sheet.
                itemCounter = populateObservationDetails(sheetNo);
                if (progress.isCancelled()) {
                    return;
                }

                // A document list is only filled on a sheet that wrote no observation rows;
                // otherwise an error dialog names the sheet and the document cells stay as cleared
                // at read time.
                if (getPlaceholdersDOC(sheetNo).size() > 0) {
                    if (itemCounter > 0) {
                        Dialogs.getInstance().showErrorDialog("error.report-documents-not-allowed", wb.getSheetName(sheetNo));
                    } else {
                        populateDocuments(sheetNo);
                    }
                }
                if (progress.isCancelled()) {
                    return;
                }

                progress.progress(project.getResourceText("progress.inserting.stats"));

                // Aggregation rows are written after the observation list, so they are inserted
                // relative to rows that have already moved.
                populateStatistics(sheetNo);

                // Inserts the images deferred by the report placeholders of this sheet now that
                // rows have been shifted.
                populatePlaceholdersAfterObservationList(placeholdersREPsheet, itemCounter);

                if (progress.isCancelled()) {
                    return;
                }
            } // SHEETS-LOOP

            // Makes Excel recalculate all formulas on opening, so formulas over inserted rows show
            // current values.
            wb.setForceFormulaRecalculation(true);

            progress.progress(project.getResourceText("progress.writing.file"));
            // Written only after all sheets finished without cancellation.
            writeToFile(exportFile);
        } catch (Exception e) {
            Dialogs.getInstance().showErrorDialog("Error: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    // *** READ TEMPLATE
    // **************************************************************************
    private boolean readTemplateFile(InputStream fis) {
        try {
            // Lowers POI's minimum allowed compression ratio so that highly compressed template
            // parts, expanding up to 1000 times, can be opened; the setting is static and stays in
            // effect for later workbook reads in the same JVM.
            ZipSecureFile.setMinInflateRatio(0.001);
            // The cast requires an XLSX template; an XLS file raises a ClassCastException that
            // this method does not catch, so the catch in export reports it.
            wb = (XSSFWorkbook) WorkbookFactory.create(fis);
            createHelper = wb.getCreationHelper();

            int noOfSheets = wb.getNumberOfSheets();
            for (int sheetNo = 0; sheetNo < noOfSheets; sheetNo++) {

                // Get header/footer
                Sheet sheet = wb.getSheetAt(sheetNo);
                // Header and footer parts are registered with positions 1, 2 and 3 for left,
                // center and right, and are not cleared because they are not cells.
                Header header = sheet.getHeader();
                definePlaceholder(new PlaceholderLocation(wb, header, 1, header.getLeft()), false);
                definePlaceholder(new PlaceholderLocation(wb, header, 2, header.getCenter()), false);
                definePlaceholder(new PlaceholderLocation(wb, header, 3, header.getRight()), false);

                Footer footer = sheet.getFooter();
                definePlaceholder(new PlaceholderLocation(wb, footer, 1, footer.getLeft()), false);
                definePlaceholder(new PlaceholderLocation(wb, footer, 2, footer.getCenter()), false);
                definePlaceholder(new PlaceholderLocation(wb, footer, 3, footer.getRight()), false);


                // Every row up to the last one is scanned, but within a row only columns 0 to 249,
                // so placeholders further right are not found.
                for (int rowNo = 0; rowNo <= sheet.getLastRowNum(); rowNo++) {
                    for (int colNo = 0; colNo < 250; colNo++) {      // only the first 250 columns are scanned
                        Row row = sheet.getRow(rowNo);
                        if (row != null) {
                            Cell cell = row.getCell(colNo);
                            // Only text cells are examined; numeric, formula or empty cells never
                            // define placeholders even if they display the marker.
                            if (cell != null && cell.getCellType() == CellType.STRING) {
                                String cellValue = cell.getStringCellValue();
                                // FOUND PLACEHOLDER
                                // IN XLS file beginn ein placeholder mit '#!#', Schlüssel enden i.a. mit '#!#'
                                // Beispiel: #!#LOC.id#!#
                                if (cellValue != null && cellValue.contains("#!#")) {
                                    PlaceholderLocation ph = new PlaceholderLocation(wb, sheetNo, rowNo, colNo, cell.getCellStyle(), cellValue);
                                    // When the cell lies inside a merged region, that region is
                                    // stored on the placeholder; if several regions matched, the
                                    // last one checked would win.
                                    int count = cell.getSheet().getNumMergedRegions();
                                    for (int ii = 0; ii < count; ii++) {
                                        CellRangeAddress mergedRegion = cell.getSheet().getMergedRegion(ii);
                                        if (mergedRegion.isInRange(rowNo, colNo)) {
                                            ph.setMergedRegion(mergedRegion);
                                        }
                                    }

                                    // Passing true clears the template text, so a placeholder that
                                    // receives no value leaves an empty cell instead of its tag.
                                    definePlaceholder(ph, true);
                                }
                            }
                        }
                    }
                }

                // Location and document placeholders of each sheet must share one row; a violation
                // stops reading and so cancels the whole export.
                if (!verifyPlaceholderLocations(sheetNo, placeholdersLOC)) {
                    return false;
                }
                if (!verifyPlaceholderLocations(sheetNo, placeholdersDOC)) {
                    return false;
                }

            } // SHEETS-LOOP
            return true;
        } catch (FileNotFoundException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
        }
        // Reached only after one of the IO errors above has been shown.
        return false;
    }

    private void replacePlaceholder(String key, PlaceholderLocation placeholder) {
        // Keys are looked up in lower case; a mapped key is renamed on the placeholder, while an
        // unmapped key is only handled if it uses one of the image prefixes below.
        String newMapping = placeholder_mapping.getProperty(key.toLowerCase());

        if (newMapping == null) {
            // Fall back to the legacy image placeholder names
            if (key.toLowerCase().startsWith("b.g-bild")) {
                // Rewrites the prefix and keeps the remainder, for example "b.g-bild2-nummer"
                // becomes "g.bild2-nummer", which the next branch then treats as a location image.
                key = "g.bild" + key.substring("b.g-bild".length());
            }
            if (key.toLowerCase().startsWith("b.bild") || key.toLowerCase().startsWith("g.bild")) {
                try {
                    // True for observation images; the "g.bild" prefix has the same length as
                    // "b.bild", so the substring below works for both.
                    boolean isObsPH = key.toLowerCase().startsWith("b.bild");
                    String[] split = key.split("-");
                    // Takes the number between the prefix and the first dash, for example
                    // "b.bild3-info" gives "3"; a non-numeric remainder leaves num at -1 and the
                    // key unchanged.
                    String numString = split[0].substring("b.bild".length());
                    int num = -1;
                    try {
                        num = Integer.parseInt(numString);
                    } catch (Exception ex) {
                    }
                    if (num != -1) {
                        // Picks the new suffix from the old ending; for example "g.bild2-nummer"
                        // becomes "obs.location-image2-number", and "b.bild1" with no known ending
                        // becomes "obs.image1-file".
                        String suffix = "-file";
                        if (key.toLowerCase().endsWith("-nummer")) {
                            suffix = "-number";
                        } else if (key.toLowerCase().endsWith("-info")) {
                            suffix = "-info";
                        } else if (key.toLowerCase().endsWith("-bemerkung")) {
                            suffix = "-comment";
                        }

                        placeholder.replacePlaceholder(key, "obs." + (isObsPH ? "" : "location-") + "image" + num + suffix);
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            placeholder.replacePlaceholder(key, newMapping);
        }
    }

    private void definePlaceholder(PlaceholderLocation placeholder, boolean clearCell) {
        // Texts of three characters or fewer, or a null placeholder, are ignored and not
        // registered in any list.
        if (placeholder != null && placeholder.placeholder != null && placeholder.placeholder.length() > 3) {
            ArrayList<String> placeholderstrings = placeholder.getPlaceholders();
            for (String key : placeholderstrings) {
                String key2 = null;
                // Splits a "key=value" tag at "=" and renames both halves; with more than one "=",
                // the parts after the second one are ignored. For example,
                // "agg.group=obs.observation-status" gives the key "agg.group" and the value
                // "obs.observation-status".
                if (key.contains("=")) {
                    String[] split = key.split("=");
                    key = split[0];
                    key2 = split[1];
                }

                replacePlaceholder(key, placeholder);

                // In some instances (e.g. aggregation, there may be TWO placeholders in one cell!!)
                if (key2 != null) {
                    replacePlaceholder(key2, placeholder);
                }

            }

            // Extract all PARAMETERS (tags of the form key=value) from the placeholders
            ArrayList<String> placeholderTags = placeholder.getPlaceholders();
            // Stores each tag's value under its key in the parameter map of the placeholder's
            // sheet; a repeated key on the same sheet keeps the last value found by the scan
            // order.
            for (String placeholderTag : placeholderTags) {
                // extract a possible VALUE from placeholderTag: placeholderTag ends with '=' + value
                if (placeholderTag.contains("=")) {
                    String[] split = placeholderTag.split("=");
                    getParameters(placeholder.sheet).put(split[0], split[1]);
                }
            }

            // This check is separate from the chain below, so a text can be both a report
            // placeholder and one of the other kinds; within the chain the first match wins, in
            // the order obs, doc, pg, agg, and all matches are case-sensitive.
            if (placeholder.placeholder.contains("#!#rep")) {
                placeholdersREP.add(placeholder);
            }
            if (placeholder.placeholder.contains("#!#obs")) {
                placeholdersOBS.add(placeholder);
            } else if (placeholder.placeholder.contains("#!#doc")) {
                placeholdersDOC.add(placeholder);
            } else if (placeholder.placeholder.contains("#!#pg")) {
                placeholdersPG.add(placeholder);
            } else if (placeholder.placeholder.contains("#!#agg")) {
                placeholdersAGG.add(placeholder);
            }
            if (clearCell) {
                // Blanks the template cell at row offset 0, the placeholder's own row.
                placeholder.clearCell(wb, 0);
            }
        } else {
            return;
        }
    }

    private HashMap<String, String> getParameters(int sheetNo) {
        // The map is created and stored on first access, so callers may put values into the
        // returned map directly.
        HashMap<String, String> parameters = parametermap.get(sheetNo);
        if (parameters == null) {
            parameters = new HashMap<String, String>();
            parametermap.put(sheetNo, parameters);
        }
        return parameters;
    }

    private boolean verifyPlaceholderLocations(int sheetNo, ArrayList<PlaceholderLocation> placeholders) {

        // For each sheet, all of the given placeholders have to be located in the same row.
        int placeholderRow = -1;
        for (PlaceholderLocation placeholder : placeholders) {
            if (placeholder.sheet == sheetNo) {
                // -1 marks that no row has been seen yet; row 0 counts as a real first row.
                if (placeholderRow < 0) {
                    placeholderRow = placeholder.getRow();
                } //placeholderRow = 0 is allowed!
                else if (placeholderRow != placeholder.getRow()) {
                    // The first placeholder of this sheet in a different row ends the check;
                    // sheets without such placeholders pass.
                    Dialogs.getInstance().showErrorDialog("error.report-doc-placeholder-not-in-row");
                    return false;
                }
            }
        }

        return true;
    }

    public ArrayList<Long> readData(int sheetNo) {
        // A fresh filter per sheet, so filter parameters of one sheet do not carry over to the
        // next.
        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false, false);
        filter.setFilter(rep.filter);

        HashMap<String, String> parameters = getParameters(sheetNo);

        // The sort is reset to the report's own order on every sheet and replaced only when this
        // sheet has a "param.sort" parameter, which is translated through the mapping.
        rep.sortUse = rep.getSortSql();
        if (parameters.containsKey("param.sort")) {
            rep.sortUse = Placeholder.getSortString(parameters.get("param.sort"), placeholder_mapping, rep.getSortSql());
        }
        if (parameters.containsKey("param.filter")) {
            String v = parameters.get("param.filter");
            if (v != null) {
                // Expects exactly "field->value"; any other shape, such as a value with two arrows
                // giving three parts, is ignored.
                String[] filterSpec = v.split("->");
                if (filterSpec.length == 2) {
                    filter.setFilterByText(filterSpec[0], filterSpec[1], this);
                }
            }
        }
        CmsFilter filterByName = project.getFilterByName(parameters.get("filter.name"));
        // A named filter from the "filter.name" parameter is loaded after the text filter when the
        // project finds it.
        if (filterByName != null) {
            filter.loadFilter(filterByName);
        }
        ArrayList<Long> locationIdsOnSheet = new ArrayList<Long>();
        // Both id lists are emptied per sheet even when the sheet needs no data, so a
        // document-only sheet leaves them empty.
        observationIds.clear();
        elementIds.clear();

        // Only read records and observationIds if there are placeholders for locations, observations or aggregations
        // (if a sheet for documents (only) is processed, we do not need locations)
        if (getPlaceholdersForSheet(placeholdersLOC, sheetNo).isEmpty()
                && getPlaceholdersForSheet(placeholdersOBS, sheetNo).isEmpty() && getPlaceholdersForSheet(placeholdersAGG, sheetNo).isEmpty()) {
            // Emptying the records also sets the progress step of this sheet to its fallback.
            records.clear();
            return locationIdsOnSheet;
        }

        // Get records
        switch (rep.contentType) {

            case EVENT:
                if (rep.event != null) {
                    filter.getEventId().setItem(rep.event.getId(), this);
                }
                records = filter.getFilteredObservations(rep.sortUse, null);
                break;

            case SELECTION:
                records = filter.getSelectedObservations();
                break;

            case PERIOD:
                filter.setEventRange(rep.getPeriodFromDate(), rep.getPeriodUntilDate(), this);
                records = filter.getFilteredObservations(rep.sortUse, null);
                break;

            default:  // =ALL
                records = filter.getFilteredObservations(rep.sortUse, null);
                break;
        }

        // Fill observation IDs
        for (DataRecord rec : records) {
            // Building records are skipped entirely, so neither their observation nor their
            // location is collected.
            if (rec.getBoolean("building")) {
                continue;
            }
            boolean foundObservationId = false;
            long id = rec.getLong("observationid");
            long idloc = rec.getLong("meta_id");

            // An id above zero means the record carries an observation; one that appears in
            // several records is added only once.
            if (id > 0 && !observationIds.contains(id)) {
                observationIds.add(id);
                elementIds.add(id);
                foundObservationId = true;
            }
            // Example: records (obs 5, loc 1) and (obs 0, loc 2) give observation ids [5],
            // location ids [1, 2] and element ids [5, 2] when locations without observations are
            // exported, or [5] when they are not.
            if (!locationIdsOnSheet.contains(idloc)) {
                locationIdsOnSheet.add(idloc);
                if (!foundObservationId && rep.exportLocationsWithoutObservations) {
                    // Only place locations on list, when NO observations for it are available
                    // AND when locations should be exported even if no observation is assigned to them
                    elementIds.add(idloc);
                }
            }
        }

        return locationIdsOnSheet;
    }

    protected void loadPlanSnippets(CmsReport rep, ArrayList<Long> locIds) {
        // Snippet images are later read from the project's snippet folder as
        // "<locationId>_<size>.jpg" by populateObservationDetailPlaceholder.
        PlanSnippetGenerator.generate(rep, locIds, progress);
    }

    private CmsCompany getContact(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Loads each id once and caches the result, including a null result, because containsKey
        // is checked rather than the value; the cast on return assumes the id belongs to a company
        // element. The three getters below follow the same pattern.
        if (!contacts.containsKey(id)) {
            contacts.put(id, project.loadElement(id, project.getUser()));
        }
        return (CmsCompany) contacts.get(id);
    }
    
    private CmsIcon getIcon(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!iconItems.containsKey(id)) {
            iconItems.put(id, project.loadElement(id, project.getUser()));
        }
        return (CmsIcon) iconItems.get(id);
    }

    private CmsLocation getLocation(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!locations.containsKey(id)) {
            locations.put(id, project.loadElement(id, project.getUser()));
        }
        return (CmsLocation) locations.get(id);
    }

    private CmsObservation getObservation(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!observations.containsKey(id)) {
            observations.put(id, project.loadElement(id, project.getUser()));
        }
        return (CmsObservation) observations.get(id);
    }

    // *** PLACEHOLDER FUNCTIONS
    // *****************************************************************************
    // *** REPORT SECTION *************************************************************

    private void populateReportDetails(ArrayList<PlaceholderLocation> placeholders) {

        // Fills each report placeholder of the sheet and writes it at its template cell without a
        // row offset.
        ThemisProject project = ThemisApplication.getInstance().getProject();
        CmsProject projectElement = project.getProjectElement();
        for (PlaceholderLocation placeholder : placeholders) {
            populateReportDetails(placeholder, projectElement);
            placeholder.writeToCell(wb);
        }
    }

    // Inserts the images of placeholders that have post-populate targets
    public void populatePlaceholdersAfterObservationList(ArrayList<PlaceholderLocation> phs, int deltarow) {

        for (PlaceholderLocation placeholder : phs) {
            // Only placeholders that collected deferred image targets while being filled do
            // anything here.
            if (placeholder.hasPostPopulateTargets()) {
                placeholder.postPopulateImages();
            }
        }
    }

    // Fills the project, event, report and signature placeholders of one placeholder cell
    private void populateReportDetails(PlaceholderLocation placeholder, CmsProject projectElement) {
        // Passed as the image width for every signature image written below.
        int signatureWidth = 180;

        // Each project attribute falls back to a localized "no value" text from the bundle when
        // the project has no value for it.
        placeholder.setContent("#!#REP.project-client#!#", projectElement.getAttributeValue("customer", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noCustomer.text")));
        placeholder.setContent("#!#REP.project-title#!#", projectElement.getAttributeValue("projecttitle", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noTitle.text")));
        placeholder.setContent("#!#REP.project-number#!#", projectElement.getAttributeValue("projectnumber", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noNumber.text")));
        placeholder.setContent("#!#REP.project-description#!#", projectElement.getAttributeValue("info", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noDescription.text")));
        placeholder.setContent("#!#REP.project-location#!#", projectElement.getAttributeValue("projectlocation", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noLocation.text")));
        placeholder.setContent("#!#REP.project-photo#!#", projectElement.getUploadAttribute("projectimage").getFirstUploadItem(), null, true);
        placeholder.setContent("#!#REP.project-logo#!#", projectElement.getUploadAttribute("projectlogo").getFirstUploadItem(), null, true);

        // Without an event every event placeholder gets textNoEvent, except the signature, which
        // is only set when the event has at least one signature upload.
        placeholder.setContent("#!#REP.event-title#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("title"));

        if (rep.event == null) {
            placeholder.setContent("#!#REP.event-signature#!#", rep.textNoEvent);
        } else {
            if (rep.event.getUploadAttribute("signature").hasUploads()) {
                placeholder.setContent("#!#REP.event-signature#!#", rep.event.getUploadAttribute("signature").getUploadItem(0), null, signatureWidth);
            }
        }

        placeholder.setContent("#!#REP.event-place#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("place"));
        placeholder.setContent("#!#REP.event-date#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("date"));
        placeholder.setContent("#!#REP.event-time#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("time"));
        placeholder.setContent("#!#REP.event-participant#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("participants"));
        placeholder.setContent("#!#REP.event-comment#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("comment"));

        // Empty report fields are shown as textNoContent instead of an empty cell.
        placeholder.setContent("#!#REP.report-title#!#", rep.protTitel.equals("") ? rep.textNoContent : rep.protTitel);
        placeholder.setContent("#!#REP.report-number#!#", rep.protNummer.equals("") ? rep.textNoContent : rep.protNummer);
        placeholder.setContent("#!#REP.report-author#!#", rep.protVerfasser.equals("") ? rep.textNoContent : rep.protVerfasser);
        placeholder.setContent("#!#REP.report-date#!#", rep.protDatum.equals("") ? rep.textNoContent : rep.protDatum);
        placeholder.setContent("#!#REP.report-version#!#", rep.protVersion.equals("") ? rep.textNoContent : rep.protVersion);
        placeholder.setContent("#!#REP.report-distribution#!#", rep.protVerteiler.equals("") ? rep.textNoContent : rep.protVerteiler);
        placeholder.setContent("#!#REP.report-distribution2#!#", rep.protKenntnis.equals("") ? rep.textNoContent : rep.protKenntnis);
        // The first two report signatures; a missing one gives empty name and function, and its
        // image placeholder is not set.
        ThemisSignature sig1 = rep.getSignature(0);
        ThemisSignature sig2 = rep.getSignature(1);
        placeholder.setContent("#!#REP.report-signature1-name#!#", sig1 == null ? "" : sig1.getName());
        placeholder.setContent("#!#REP.report-signature1-function#!#", sig1 == null ? "" : sig1.getFunction());
        placeholder.setContent("#!#REP.report-signature2-name#!#", sig2 == null ? "" : sig2.getName());
        placeholder.setContent("#!#REP.report-signature2-function#!#", sig2 == null ? "" : sig2.getFunction());
        if (sig1 != null) {
            placeholder.setContent("#!#REP.report-signature1#!#", sig1.getSignatureFile(), signatureWidth);
        }
        if (sig2 != null) {
            placeholder.setContent("#!#REP.report-signature2#!#", sig2.getSignatureFile(), signatureWidth);
        }

        // The current time is formatted on every call, and this method also runs for each
        // observation row, so each row shows the time at which it was filled.
        placeholder.setContent("#!#REP.now-date#!#", Util.formatDate(new Date(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()));
        placeholder.setContent("#!#REP.now-datetime#!#", Util.formatDate(new Date(), Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone()));
    }

// ***** DOCUMENT SECTION ***********************************************************
    private void populateDocuments(int sheetNo) {
        ArrayList<PlaceholderLocation> placeholdersDOCinSheet = getPlaceholdersForSheet(placeholdersDOC, sheetNo);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Document addresses are rebuilt for each sheet that has a document list.
        documentAddress = new HashMap<Long, String>();
        if (!placeholdersDOCinSheet.isEmpty()) {
            // All document placeholders share one row, as checked in readTemplateFile, so the
            // first gives that row.
            int placeholderRow = placeholdersDOCinSheet.get(0).getRow();

            // Define the column range for that all cells have to receive cell-style
            Sheet sh = wb.getSheetAt(sheetNo);
            // The style of every column between the leftmost and rightmost document placeholder is
            // copied to each new row, including columns without a placeholder.
            int colMin = -1;
            int colMax = -1;
            for (PlaceholderLocation ph : placeholdersDOCinSheet) {
                colMin = (colMin < 0 ? ph.col : Math.min(colMin, ph.col));
                colMax = (colMax < 0 ? ph.col : Math.max(colMax, ph.col));
            }
            int rowcount = 0;
            int documentCounter = 1;
            Hyperlink link = null;

            // Documents are listed in the order they were found while writing observation rows on
            // earlier sheets.
            for (long id : documentIds) {
                // Copy placeholder styles to following cells
                for (int col = colMin; col <= colMax; col++) {
                    PlaceholderLocation.copyStyle(sh, col, placeholderRow, placeholderRow + rowcount);
                }
                // remember the cell address of each document
                documentAddress.put(id, "'" + sh.getSheetName() + "'!" + CellReference.convertNumToColString(colMin) + ((placeholderRow + rowcount + 1)));
                
                // read all information for current document id
                CmsInfo info = (CmsInfo) project.loadElement(id, project.getUser());
                // repeat the row for each upload item in the current CmsInfo object
                for (int fileIndex = 0; fileIndex < Math.max(info.getUploadAttribute("files").size(), 1); fileIndex++) {
                    boolean fileInRow = false;
                    for (PlaceholderLocation placeholder : placeholdersDOCinSheet) {
                        // Cleared before each row so values of the previous document or file do
                        // not remain.
                        placeholder.resetContent();
                        if (fileIndex == 0) {
                            placeholder.setContent("#!#DOC.counter#!#", Integer.toString(documentCounter));
                            for (CmsAttribute att : info.getAttributes()) {
                                placeholder.setContent("#!#DOC.document-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                            }
                        }
                        // The attachment list might be empty
                        if (info.getUploadAttribute("files").size() > 0) {
                            String docFilename = info.getUploadAttribute("files").getUploadItem(fileIndex).getName();
                            // setContent reports whether this placeholder contains the file-name
                            // tag; only then, and only when documents are included in the export,
                            // is a file link to "dokumente/<name>" next to the export file added.
                            fileInRow = placeholder.setContent("#!#DOC.file-name#!#", docFilename);
                            if (fileInRow && rep.includeDocuments) {
                                link = createHelper.createHyperlink(HyperlinkType.FILE);
                                File f = new File(exportFile.getParentFile(), "dokumente/" + docFilename);
                                link.setAddress(Util.uriEncode(f.getAbsolutePath()));
                                placeholder.setHyperlink(link);
                            }
                        } else {
                            placeholder.setContent("#!#DOC.file-name#!#", rep.textNoContent);
                        }
                        // 1) write placeholder for first row (fileIndex=0)
                        // 2) in additional rows write only placeholders that show a file, clear the others
                        if (fileIndex == 0 || fileInRow) {
                            // Row offset rowcount places the output on the current document row
                            // below the template row.
                            placeholder.writeToCell(wb, rowcount);
                        } else {
                            placeholder.clearCell(wb, rowcount);
                        }
                    }
                    // Rows below the row just written move down by one so the next document row
                    // does not overwrite template content further down; when nothing lies below,
                    // no shift is needed.
                    int lastRow = sh.getLastRowNum();
                    if (lastRow >= (placeholderRow + rowcount + 1)) {
                        sh.shiftRows((placeholderRow + rowcount + 1), lastRow, 1);
                    }
                    rowcount++;
                }
                documentCounter++;
            }
            // Conditional formats covering the document row are stretched over the rows written.
            updateConditionalFormatting(sh, rowcount);
        }
    }

    // *** OBSERVATION-LIST SECTION ----- and LOCATION-DATA
    // ********************************************************************************
    private int populateObservationDetails(int phSheet) {

        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Holds the current and previous element state and the counters shared with
        // populateObservationDetailPlaceholder for this sheet.
        PlaceholderRangeImplementation pri = new PlaceholderRangeImplementation();

        ArrayList<PlaceholderLocation> placeholdersToClear = new ArrayList<PlaceholderLocation>();

        pri.sh = wb.getSheetAt(phSheet);

        // localize which placeholder should generate group details
        String heading1Value = null;
        // The "obs.head1-attribute" parameter selects the grouping attribute, for example
        // "obs.location-abc" gives type location and code "abc"; a value without a part after "."
        // or without a dash there, such as "obs.abc", leaves the code null and disables grouping.
        String heading1Attribute = getParameters(phSheet).get("obs.head1-attribute");
        String headingAttributeType = "observation", headingAttributeCode = null;
        if (heading1Attribute != null) {
            String[] split = heading1Attribute.split("\\."), attspec = null;
            attspec = split.length == 1 ? null : split[1].split("-");
            if (attspec != null && attspec.length > 1) {
                if (attspec[0].equals("location")) {
                    headingAttributeType = "location";
                } //(or "observation")
                headingAttributeCode = attspec[1];
            }
        }

        ArrayList<PlaceholderLocation> placeholdersOBSinSheet = getPlaceholdersForSheet(placeholdersOBS, phSheet);
        // Sheets without observation placeholders write nothing and report zero items.
        if (placeholdersOBSinSheet.isEmpty()) {
            return 0;
        }

        // setup ranges
        RowRange rangeOBSheading1 = new RowRange();
        for (PlaceholderLocation ph : placeholdersOBSinSheet) {
            if (ph.hasPlaceholder("#!#obs.head1#!#")) {
                rangeOBSheading1.update(ph);
            }
        }
        RowRange rangeOBSfooter1 = new RowRange();
        for (PlaceholderLocation ph : placeholdersOBSinSheet) {
            if (ph.hasPlaceholder("#!#obs.foot1#!#")) {
                rangeOBSfooter1.update(ph);
            }
        }
        // Starts as the span of all observation placeholder rows, including heading and footer
        // rows.
        RowRange rangeOBS = getRowRange(placeholdersOBSinSheet);

        // cut down normal range accordingly when headings are used
        if (rangeOBSheading1.rowFrom >= 0 && rangeOBS.rowFrom <= rangeOBSheading1.rowTo) {
            rangeOBS.rowFrom = rangeOBSheading1.rowTo + 1;
        }
        if (rangeOBSfooter1.rowTo >= 0 && rangeOBS.rowTo >= rangeOBSfooter1.rowFrom) {
            rangeOBS.rowTo = rangeOBSfooter1.rowFrom - 1;
        }

        // check if heading/footer ranges make sense (above/below range, no overlap)
        if (rangeOBSheading1.rowFrom >= 0 && rangeOBSheading1.rowFrom > rangeOBS.rowFrom) {
            Dialogs.getInstance().showErrorDialog("error.report-heading-section");
            return 0;
        }
        if (rangeOBSfooter1.rowTo >= 0 && rangeOBSfooter1.rowTo < rangeOBS.rowFrom) {
            Dialogs.getInstance().showErrorDialog("error.report-footer-section");
            return 0;
        }

        // check that there is repeatable content
        if (rangeOBS.getLines() <= 0) {
            Dialogs.getInstance().showErrorDialog("error.report-no-content");
            return 0;
        }

        // assign generic rowdata to placeholder, based on NORMAL placeholders from sheet
        // currentRow will be corrected later based on used data elements
        for (PlaceholderLocation ph : placeholdersOBSinSheet) {
            // Every placeholder gets the item range; its actual output row is set per block
            // through setSheetRow.
            ph.setRowData(rangeOBS.rowFrom, rangeOBS.rowTo);
        }

        // check if there is a placeholder to repeat history/image rows
        boolean historyInRow = false;
        boolean imageInRow = false;
        boolean imagePlaceholder = false;
        boolean historyPlaceholder = false;
        boolean imageRepeatInRow = false; // do we repeat image rows?
        for (PlaceholderLocation phobs : placeholdersOBSinSheet) {
            if (phobs.hasHistory()) {
                historyInRow = true;
            }
            if (phobs.hasImageRepeatPlaceholder()) {
                imageRepeatInRow = true;
            }
        }
        if (progress.isCancelled()) {
            return 0;
        }
        // *** DATA TO BE POPULATED ***
        // loop through the items to be inserted
        for (long id : elementIds) {

            // The progress advances once per element, not per written block.
            progressCurrent = progressCurrent + progressStep;
            progress.progress(project.getResourceText("progress.inserting.data"), (int) progressCurrent);

            // An observation takes its related location, or the project's default location when
            // the relation gives a negative id; a location-only element is paired with the
            // project's default observation.
            if (observationIds.contains(id)) {
                pri.currobs = getObservation(id);
                pri.locId = pri.currobs.getRelationAttribute("location").getFirstElementId();
                pri.project.getLogger().finer("Processing OBSERVATION id " + id + " with location id " + pri.locId);

                if (pri.locId >= 0) {
                    pri.currloc = getLocation(pri.locId);
                } else {
                    // Default location for this project
                    pri.currloc = (CmsLocation) pri.project.getDefaultElement("location");
                }
            } else {
                // Locations without observations are added
                pri.locId = id;
                pri.currloc = getLocation(id);
                pri.currobs = (CmsObservation) pri.project.getDefaultElement("observation");
                pri.project.getLogger().finer("Processing LOCATION id " + id);
            }

            // Documents related to the observation or its location are added once each to the
            // shared id list used by document sheets.
            for (long docId : pri.currobs.getRelationAttribute("infos").getElementIds(false)) {
                if (!documentIds.contains(docId)) {
                    documentIds.add(docId);
                }
            }
            for (long docId : pri.currloc.getRelationAttribute("infos").getElementIds(false)) {
                if (!documentIds.contains(docId)) {
                    documentIds.add(docId);
                }
            }
            // Get type of observation (must be translated for output)
            long observationtypeid = pri.currobs.getKeyAttribute("type").getId();
            pri.currobservationtype = "";
            switch ((int) observationtypeid) {
                case CmsObservation.TYPE_DEFECT:
                    pri.currobservationtype = rep.textObservationtypeMangel;
                    break;
                case CmsObservation.TYPE_CHECK:
                    pri.currobservationtype = rep.textObservationtypeKontrolle;
                    break;
                case CmsObservation.TYPE_INFO:
                    pri.currobservationtype = rep.textObservationtypeInfo;
                    break;
                case CmsObservation.TYPE_TASK:
                    pri.currobservationtype = rep.textObservationtypeAufgabe;
                    break;
            }
            // Fill detailed observation/history list
            List<CmsElement> histories = new ArrayList<CmsElement>();
            // All histories are used when the report exports histories, otherwise only the one for
            // the report's event, otherwise only the latest.
            if (rep.exportWithHistories) {
                // Export everything
                List<CmsElement> obsHistories = pri.currobs.getHistories();
                if (obsHistories != null) {
                    histories.addAll(obsHistories);
                }
            } else {
                if (rep.event != null) {
                    // Export dedicated date
                    CmsHistory h = pri.currobs.getHistory(rep.event);
                    if (h != null) {
                        histories.add(h);
                    }
                } else {
                    // Export current one
                    CmsHistory h = pri.currobs.getLatestHistory();
                    if (h != null) {
                        histories.add(h);
                    }
                }
            }

            int historyCount = 0;
            // A default history keeps at least one block per element even when no history matched.
            if (histories.isEmpty()) {
                // at least one (default) history is processed
                histories.add(pri.project.getDefaultElement("history"));
            }
            for (CmsElement hist : histories) {
                // The history is applied to the observation before writing, so observation
                // attribute values reflect that history.
                pri.currobs.applyHistory((CmsHistory) hist);
                pri.currhist = hist;
                // Counts written histories, not elements, so with all histories exported one
                // observation gets several consecutive counter values.
                pri.observationCounter++;
                imageInRow = false;
                boolean firstImage = true;
                imagePlaceholder = false;
                historyPlaceholder = false;
                placeholdersToClear.clear();

                pri.obsImages = new ArrayList<UploadItem>();
                pri.locImages = new ArrayList<UploadItem>();
                // Depending on the setting, the images feed either the observation image
                // placeholders or the location image placeholders; the other list stays empty for
                // this history.
                if ( settings.getImageForObservation()) {
                    pri.obsImages = ExportUtil.getImages(rep, pri.currloc, pri.currobs, (CmsHistory)hist);
                }
                else{
                    pri.locImages = ExportUtil.getImages(rep, pri.currloc, pri.currobs, (CmsHistory)hist);
                }
                this.ph.clearCurrentUploadItems();
                
                // The first responsible contact of the history is used; with none, contact
                // placeholders are not set.
                if (hist.getRelationAttribute("responsible").isEmpty()) {
                    pri.currcontact = null;
                } else {
                    long contactId = hist.getRelationAttribute("responsible").getFirstElementId();
                    pri.currcontact = getContact(contactId);
                }

                // populate SPECIAL HEADING1 PLACEHOLDERS
                if ((headingAttributeType != null) && (headingAttributeCode != null) && (rangeOBSheading1.isDefined() || rangeOBSfooter1.isDefined())) {

                    String newHeadingValue = null;
                    if ("observation".equalsIgnoreCase(headingAttributeType)) {
                        newHeadingValue = pri.currobs.getAttributeValue(headingAttributeCode);
                    } else if ("location".equalsIgnoreCase(headingAttributeType)) {
                        newHeadingValue = pri.currloc.getAttributeValue(headingAttributeCode);
                    }

                    if (newHeadingValue != null && (heading1Value == null || !newHeadingValue.equals(heading1Value))) {

                        // make place for new rows by pushing the last item
                        pri.currentRow = rangeOBSheading1.rowFrom + pri.itemCounter * rangeOBS.getLines() + pri.headingCounter * rangeOBSheading1.getLines() + pri.footerCounter * rangeOBSfooter1.getLines();
                        if (pri.headingCounter > 0) {
                            // headingRows counts the rows added by later headings and footers and
                            // is passed to each placeholder through setHeadingRows.
                            pri.headingRows += rangeOBSheading1.getLines();
                        }

                        // write footer of the previous group
                        if (rangeOBSfooter1.isDefined() && pri.headingCounter > 0) {
                            // The previous element's state is used so that the footer shows values
                            // of the group being closed, not of the item that opens the next
                            // group.
                            pri.usePrevious();
                            populateObservationDetailPlaceholder(pri, placeholdersOBSinSheet, rangeOBSfooter1, SECTION_FOOTER, 0, pri.footerCounter > 0);
                            pri.headingRows += rangeOBSfooter1.getLines();
                            pri.currentRow += rangeOBSfooter1.getLines();
                            pri.footerCounter++;
                        }

                        // write heading row
                        if (rangeOBSheading1.isDefined()) {
                            // The heading shows the values of the element that starts the new
                            // group.
                            pri.useCurrent();
                            populateObservationDetailPlaceholder(pri, placeholdersOBSinSheet, rangeOBSheading1, SECTION_HEADER, 0, pri.headingCounter > 0);
                            pri.headingCounter++;
                        }

                        heading1Value = newHeadingValue;
                    }
                }
                // We always have to write at least one line
                for (int imageIndex = 0; imageIndex < Math.max(pri.obsImages.size(), 1); imageIndex++) {
                    if (imageIndex <= 0 || imageRepeatInRow) {
                        // calculate current row based on all relevant information
                        int rowFromTotal = rangeOBSheading1.isDefined() ? rangeOBSheading1.rowFrom : rangeOBS.rowFrom;
                        int headerRowTotal = rangeOBSheading1.isDefined() ? pri.headingCounter * rangeOBSheading1.getLines() : 0;
                        int footerRowTotal = rangeOBSfooter1.isDefined() ? pri.footerCounter * rangeOBSfooter1.getLines() : 0;
                        int itemRowTotal = pri.itemCounter * rangeOBS.getLines();
                        pri.currentRow = rowFromTotal + itemRowTotal + headerRowTotal + footerRowTotal;
                        pri.project.getLogger().finer("Calculating current row as " + pri.currentRow + " = " + rowFromTotal + " + " + itemRowTotal + " + " + headerRowTotal + " + " + footerRowTotal);
                        pri.useCurrent();
                        populateObservationDetailPlaceholder(pri, placeholdersOBSinSheet, rangeOBS, SECTION_ITEMS, imageIndex, historyCount + imageIndex > 0);
                        // Until the first footer is written, each item after the first pushes the
                        // template footer rows down; for example 2-line items give footerShift 4
                        // after the third item.
                        if (pri.footerCounter == 0 && pri.itemCounter > 0) {
                            pri.footerShift += rangeOBS.getLines();
                            pri.project.getLogger().finer("Increasing shift for original footer rows to " + pri.footerShift);
                        }

                        // Checks whether any placeholder received an image in this block; if none
                        // did, further images of this history get no rows.
                        imageInRow = false;
                        for (PlaceholderLocation phobs : placeholdersOBSinSheet) {
                            if (phobs.hasImage()) {
                                imageInRow = true;
                                break;
                            }
                        }
                        for (PlaceholderLocation ph : placeholdersToClear) {
                            ph.writeToCell(wb, "", pri.itemCounter);
                        }
                        placeholdersToClear.clear();
                        // Counts written item blocks; this value is returned and decides row
                        // offsets of every later block.
                        pri.itemCounter++;
                        pri.lastLocId = pri.locId;
                        // Snapshot of the state just written, used when a later group change
                        // writes the footer for it.
                        pri.updatePrevious();
                        // without image placeholders no further rows are written for the images
                        if (imageInRow) {
                            firstImage = false;
                        } else {
                            break;
                        }
                    }
                }
                historyCount++;

                // If there is no placeholder for the history list, only the first history item is written
                if (!historyInRow) {
                    break;
                }
            }
            if (progress.isCancelled()) {
                return 0;
            }
        }

        // After all elements, the footer of the last group is written with the current state,
        // which still holds the last element processed.
        if ((headingAttributeType != null) && (headingAttributeCode != null)) {
            // make place for new rows by pushing the last item
            pri.currentRow = rangeOBSheading1.rowFrom + pri.itemCounter * rangeOBS.getLines() + pri.headingCounter * rangeOBSheading1.getLines() + pri.footerCounter * rangeOBSfooter1.getLines();
            if (pri.headingCounter > 0) {
                pri.headingRows += rangeOBSheading1.getLines();
            }

            // write footer of the last group
            if (rangeOBSfooter1.isDefined() && pri.headingCounter > 0) {
                pri.useCurrent();
                // Image index -1 fills the full data but no per-row image details, so the row
                // image placeholder gets textNoImage.
                populateObservationDetailPlaceholder(pri, placeholdersOBSinSheet, rangeOBSfooter1, SECTION_FOOTER, -1, pri.footerCounter > 0);
                pri.headingRows += rangeOBSfooter1.getLines();
                pri.currentRow += rangeOBSfooter1.getLines();
                pri.footerCounter++;
            }
        }
        // Stretches conditional formats over all inserted item rows; updateConditionalFormatting
        // subtracts one for the template block itself.
        updateConditionalFormatting(pri.sh, pri.itemCounter * rangeOBS.getLines());

        for (PlaceholderLocation placeholder : placeholdersOBSinSheet) {
            if (placeholder.hasPostPopulateTargets()) {
                placeholder.postPopulateImages();
            }
        }
        // Number of item blocks written, zero when nothing was written.
        return pri.itemCounter;
    }

    private void populateObservationDetailPlaceholder(PlaceholderRangeImplementation pri, ArrayList<PlaceholderLocation> phs, RowRange range, int section, int imageIndex, boolean shiftRows) {
        // Starts as true for the first block, because lastLocId starts negative, and whenever the
        // location differs from the one last written; per-location content is only written then.
        boolean newLocation = pri.lastLocId < 0 || pri.locId != pri.lastLocId;
        // Used only for the log message below.
        String sectionDef = "observation";
        switch (section) {
            case SECTION_HEADER:
                sectionDef = "header";
                break;
            case SECTION_FOOTER:
                sectionDef = "footer";
                break;
        }
        pri.project.getLogger().finer("Adding " + sectionDef + " to row " + pri.currentRow + " (header=" + pri.headingCounter + " item=" + pri.itemCounter + " footer=" + pri.footerCounter + ")");

        // check if we need to push lines down to create space - only if this section was already written before
        if ((section == SECTION_HEADER && pri.headingCounter > 0) || (section == SECTION_ITEMS && pri.itemCounter > 0) || (section == SECTION_FOOTER && pri.footerCounter > 0)) {
            int r2 = pri.sh.getLastRowNum();
            if (pri.currentRow <= r2) {
                pri.project.getLogger().finer("... therefore inserting " + range.getLines() + " rows at " + pri.currentRow + " with last row " + r2);
                pri.sh.shiftRows(pri.currentRow, r2, range.getLines());
            }

            // the original footer rows have been shifted by the inserted item rows,
            // header and item rows are copied from their original position
            int shiftForFooter = 0;
            // Example: a footer template originally at row 10 with footerShift 4 is copied from
            // row 14.
            if (section == SECTION_FOOTER) {
                shiftForFooter = pri.footerShift;
            }
            pri.project.getLogger().finer("... therefore copying " + range.getLines() + " rows from row " + (range.rowFrom + shiftForFooter) + " to " + pri.currentRow);

            for (int row = range.rowFrom + shiftForFooter; row <= range.rowTo + shiftForFooter; row++) {
                PlaceholderLocation.copyRow(wb, pri.sh, row, pri.currentRow + (row - range.rowFrom - shiftForFooter));
            }
        }

        // Location id used in the plan snippet file names; -1 when no location is set.
        long locId = pri.loc == null ? -1 : pri.loc.getId();
        // loop for each placeholder in the given ranges and assign corresponding data items
        for (PlaceholderLocation placeholderCell : phs) {
            // Only placeholders inside the rows of the given section are filled for it.
            if (range.inRange(placeholderCell.getRow())) {
                // Clears the values of the previous block so nothing carries over to the copied
                // rows.
                placeholderCell.resetContent();
                placeholderCell.ignoreMergedRegions();

                if (placeholderCell.hasPlaceholder("#!#obs.rowheight#!#")) {
                    placeholderCell.maintainRowHeight();
                }
                placeholderCell.setHeadingRows(pri.headingRows);

                // Image index 0 or -1 fills all data; later image rows only fill image
                // placeholders.
                if (imageIndex <= 0) {

                    // Report
                    populateReportDetails(placeholderCell, pri.projectElement);

                    // Observation
                    for (CmsAttribute att : (pri.obs).getAttributes()) {
                        // The type attribute is skipped because obs.observation-type receives the
                        // translated type text below.
                        if ("type".equals(att.getCode())) {
                            // Do nothing
                        } else if ("status".equals(att.getCode())) {
                            // Status is shown as done or open only for tasks and defects; other
                            // types get an empty cell.
                            if (pri.obs.isOfType(CmsObservation.TYPE_TASK) || pri.obs.isOfType(CmsObservation.TYPE_DEFECT)) {
                                placeholderCell.setContent("#!#obs.observation-" + att.getCode() + "#!#", ((BooleanAttribute) att).isSet() ? rep.textStatusDone : rep.textStatusOpen);
                            } else {
                                placeholderCell.setContent("#!#obs.observation-" + att.getCode() + "#!#", "");
                            }
                        } else {
                            placeholderCell.setContent("#!#obs.observation-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                        }
                    }

                    placeholderCell.setContent("#!#obs.counter#!#", Integer.toString(pri.observationCounter));
                    // The creator is resolved from the stored user id through the data storage.
                    placeholderCell.setContent("#!#obs.creator#!#",
                            ThemisApplication.getInstance().getProject().getDatastorage().checkUser(pri.obs.getLongAttribute("meta_iduser").getLong()));
                    placeholderCell.setContent("#!#obs.uuid#!#", pri.obs.getUUIDasString());
                    placeholderCell.setContent("#!#obs.id#!#", Long.toString(pri.obs.getId()));
                    placeholderCell.setContent("#!#obs.observation-type#!#", pri.observationtype);
                    // Both creation date placeholders are taken from the same meta_created value.
                    placeholderCell.setContent("#!#obs.observation-creationdate#!#", Util.formatDate(pri.obs.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone()));
                    placeholderCell.setContent("#!#obs.observation-systemcreationdate#!#", Util.formatDate(pri.obs.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone()));

                    // Lists the event dates of all histories of the observation, comma separated,
                    // skipping histories without one; computed only when the placeholder exists.
                    if (placeholderCell.hasPlaceholder("#!#obs.histories-dates#!#")) {
                        List<CmsElement> hists = pri.obs.getHistories();
                        ArrayList<String> dates = new ArrayList<String>();
                        for (CmsElement h : hists) {
                            Date dt = h.getDateAttribute("eventdate").getDate();
                            if (dt != null) {
                                dates.add(Util.formatDate(dt, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()));
                            }
                        }
                        placeholderCell.setContent("#!#obs.histories-dates#!#", Util.toString(dates, ", "));
                    }
                    placeholderCell.setContent("#!#obs.histories-count#!#", Integer.toString(pri.obs.getHistories().size()));

                    
                    // Observation HISTORY
                    for (CmsAttribute att : (pri.hist).getAttributes()) {
                        // "done" is checked before the boolean branch, so it shows done or open
                        // for tasks and defects, and is empty for other types; other boolean
                        // attributes show "Ja" or "Nein" depending on whether their value is
                        // empty.
                        if ("done".equals(att.getCode())) {
                            if (pri.obs.isOfType(CmsObservation.TYPE_TASK) || pri.obs.isOfType(CmsObservation.TYPE_DEFECT)) {
                                placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", ((BooleanAttribute) att).isSet() ? rep.textStatusDone : rep.textStatusOpen);
                            } else {
                                placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", "");
                            }
                        } else if ("duedate".equals(att.getCode())) {
                            // Due dates are blanked for info observations.
                            if (pri.obs.isOfType(CmsObservation.TYPE_INFO)) {
                                placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", "");
                            } else {
                                placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                            }
                            // boolean attributes are written as Ja/Nein
                        } else if (att.isOfType(CmsAttribute.BOOLEAN)) {
                            placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", att.getValue().equals("") ? "Nein" : "Ja");
                        } else {
                            placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                        }
                    }

                    // Contact
                    if (pri.contact != null && settings.getObservationAttribute("responsible").isUsed()) {

                        for (CmsAttribute att : pri.contact.getAttributes()) {
                            placeholderCell.setContent("#!#obs.contact-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                        }
                    }

                    // Location details (IF EXISTS!)
                    if (pri.loc != null) {

                        for (CmsAttribute att : (pri.loc).getAttributes()) {
                            // Location attributes are written for a new location, for placeholders
                            // that repeat per observation, or when the placeholder's content
                            // changed; the plan attribute falls back to a localized "no plan"
                            // text.
                            if (newLocation || placeholderCell.repeatForEachObservation() || placeholderCell.hasContentChanged()) {
                                if (att.getCode().equals("plan")) {
                                    placeholderCell.setContent("#!#obs.location-" + att.getCode() + "#!#", att.getValue().equals("") ? ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noMap.text") : att.getValue());
                                } 
                                else if (att.getCode().equals("icon")) {
                                    // The icon image is set only when the location has an icon
                                    // relation and the icon element has at least one file.
                                    if (!pri.loc.getRelationAttribute("icon").isEmpty() ) {
                                        CmsElement icon = getIcon(pri.loc.getRelationAttribute("icon").getFirstElementId());
                                        if (!icon.getUploadAttribute("file").getUploadItems().isEmpty()) {
                                            placeholderCell.setContent("#!#obs.location-icon#!#", icon.getUploadAttribute("file").getFirstUploadItem(), null);
                                        }
                                    }
                                }
                                else {
                                    placeholderCell.setContent("#!#obs.location-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                                }
                            }
                        }

                        placeholderCell.setContent("#!#obs.location-fullnumber#!#", pri.loc.getFullNumber());
                        placeholderCell.setContent("#!#obs.location-uuid#!#", pri.loc.getUUID().toString());
                        placeholderCell.setContent("#!#obs.location-creator#!#",
                                ThemisApplication.getInstance().getProject().getDatastorage().checkUser(pri.loc.getLongAttribute("meta_iduser").getLong()));
                        placeholderCell.setContent("#!#obs.location-creationdate#!#", Util.formatDate(pri.loc.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone()));
                        placeholderCell.setContent("#!#obs.location-systemcreationdate#!#", Util.formatDate(pri.loc.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone()));

                        // IS NEW LOCATION 
                        // Find ALL IMAGE PLACEHOLDERS for one location: there may be several,
                        // since each image may have a comment and a number (as placeholders)
                        if (newLocation || placeholderCell.repeatForEachObservation()) {
                            if (placeholderCell.hasPlaceholder("#!#obs.location-document-summary#!#")) {
                                StringBuilder sb = new StringBuilder();
                                boolean firstInfo = true;
                                // Document titles of the location are joined with line breaks.
                                for (CmsElementSummary ele : pri.loc.getRelationAttribute("infos").getElements()) {
                                    if (!firstInfo) {
                                        sb.append("\n");
                                    }
                                    sb.append(ele.getTitle());
                                    firstInfo = false;
                                }
                                placeholderCell.setContent("#!#obs.location-document-summary#!#", sb.toString());
                            }
                            // Items whose upload detail equals 2 are skipped and use no number, so
                            // for images [a (detail 2), b, c], b fills image1 and c fills image2.
                            int locImageCount = 1;
                            String locationImageNumbers = "";
                            for (UploadItem item : pri.locImages) {
                                if (item.getUploadDetail() != 2L) {
                                    boolean phWithImage = false;
                                    // phWithImage is true when the cell contains any tag of this
                                    // image; only then is the image's number added to the
                                    // comma-joined number list.
                                    phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-file#!#", item, pri.project.getDrawings(item.getId()));
                                    phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-info#!#", item.getFileInfo());
                                    phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-filename#!#", item.getName());
                                    phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-comment#!#", item.getFileComment());
                                    if (placeholderCell.hasPlaceholder("#!#obs.location-image" + locImageCount + "-number#!#")) {
                                        phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-number#!#", Integer.toString(ph.getImageNumber(item)));
                                    }
                                    if (phWithImage) {
                                        locationImageNumbers = locationImageNumbers + ((locImageCount > 1) ? "," : "") + Integer.toString(ph.getImageNumber(item));
                                    }
                                    locImageCount++;
                                }
                            }
                            placeholderCell.setContent("#!#obs.location-image-numbers#!#", locationImageNumbers);

                            // plan snippet written only once per location
                            placeholderCell.setContent("#!#obs.location-plansnippet-per-location#!#", new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), locId + "_" + rep.getPlanSnippetSize() + ".jpg"));
                        }
                        // plan snippet written for every row
                        placeholderCell.setContent("#!#obs.location-plansnippet#!#", new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), locId + "_" + rep.getPlanSnippetSize() + ".jpg"));
                        placeholderCell.setContent("#!#obs.location-buildingtitle#!#", pri.loc.getBuildingTitle());
                    }

                    // document placeholders (titles of the related documents)
                    if (placeholderCell.hasPlaceholder("#!#obs.document-summary#!#")) {
                        StringBuilder sb = new StringBuilder();
                        boolean firstInfo = true;
                        for (CmsElementSummary ele : pri.obs.getRelationAttribute("infos").getElements()) {
                            if (!firstInfo) {
                                sb.append("\n");
                            }
                            sb.append(ele.getTitle());
                            firstInfo = false;
                        }
                        placeholderCell.setContent("#!#obs.document-summary#!#", sb.toString());
                    }
                }
                // #!#obs.image-file#!#
                int imagecount = 1;
                String observationImageNumbers = "";
                for (UploadItem item : pri.obsImages) {
                    if (item.getUploadDetail() != 2L) {
                        boolean phWithImage = false;
                        phWithImage = phWithImage | placeholderCell.setContent("#!#obs.image" + imagecount + "-file#!#", item, pri.project.getDrawings(pri.obsImages.get(pri.obsImages.indexOf(item)).getId()));
                        phWithImage = phWithImage | placeholderCell.setContent("#!#obs.image" + imagecount + "-info#!#", item.getFileInfo());
                        phWithImage = phWithImage | placeholderCell.setContent("#!#obs.image" + imagecount + "-filename#!#", item.getName());
                        phWithImage = phWithImage | placeholderCell.setContent("#!#obs.image" + imagecount + "-number#!#", imagecount + "");
                        phWithImage = phWithImage | placeholderCell.setContent("#!#obs.image" + imagecount + "-comment#!#", item.getFileComment());
                        if (placeholderCell.hasPlaceholder("#!#obs.image" + imagecount + "-number#!#")) {
                            phWithImage = phWithImage | placeholderCell.setContent("#!#obs.image" + imagecount + "-number#!#", Integer.toString(ph.getImageNumber(item)));
                        }
                        if (phWithImage) {
                            observationImageNumbers = observationImageNumbers + ((imagecount > 1) ? "," : "") + Integer.toString(ph.getImageNumber(item));
                        }
                        imagecount++;
                    }
                }

                // populated image-placeholders (use only for main-placeholders!!)
                if (imageIndex == 0) {
                    placeholderCell.setContent("#!#obs.image-numbers#!#", observationImageNumbers);
                }

                // details of the image for the current row
                if (!pri.obsImages.isEmpty() && imageIndex >= 0 && imageIndex < pri.obsImages.size()) {
                    UploadItem item = pri.obsImages.get(imageIndex);
                    placeholderCell.setContent("#!#obs.image-number#!#", Integer.toString(ph.getImageNumber(item)).equals("") ? rep.textNoContent : Integer.toString(ph.getImageNumber(item)));
                    placeholderCell.setContent("#!#obs.image-comment#!#", item.getFileComment().equals("") ? rep.textNoContent : item.getFileComment());
                    placeholderCell.setContent("#!#obs.image-info#!#", item.getFileInfo().equals("") ? rep.textNoContent : item.getFileInfo());
                    placeholderCell.setContent("#!#obs.image-filename#!#", item.getName().equals("") ? rep.textNoContent : item.getName());
                    placeholderCell.setContent("#!#obs.image-file#!#", item, pri.project.getDrawings(item.getId()));
                } else {
                    placeholderCell.setContent("#!#obs.image-file#!#", rep.textNoImage);
                }

                // Output row is the block start plus the placeholder's offset in the template
                // range; for example range 5 to 6, placeholder row 6 and currentRow 11 give 12.
                placeholderCell.setSheetRow(pri.currentRow + placeholderCell.getRow() - range.rowFrom);
                // #!#obs.pagebreak#!#
                if (placeholderCell.hasPlaceholder("#!#obs.pagebreak#!#")) {
                    placeholderCell.writePageBreak(pri.itemCounter);
                }
                for (int ii = 1; ii <= 10; ii++) {
                    // A "pagebreak-N" tag breaks after every N-th item, with N from 1 to 10; for
                    // example N 3 breaks at itemCounter 2, 5 and 8.
                    if (placeholderCell.hasPlaceholder("#!#obs.pagebreak-" + ii + "#!#")) {
                        if (((pri.itemCounter + 1) % ii) == 0) {
                            placeholderCell.writePageBreak(pri.itemCounter);
                        }
                    }
                }

                // in additional image rows only image placeholders are written
                if (imageIndex > 0 && !placeholderCell.hasImagePlaceholder()) {
                    placeholderCell.writeToCell(wb, "", pri.itemCounter);
                } else {
                    placeholderCell.writeToCell(wb, pri.itemCounter);
                }
            }
        }
    }

    private void xxxxx(){
    }
    
    
    // *** STATISTIC SECTION ***********************************************************
    private void populateStatistics(int sheetNo) {
        // Resolves the grouping expression against the location, observation and history of each
        // observation.
        Placeholder plhld = new Placeholder(rep);
        ArrayList<PlaceholderLocation> placeholders = getPlaceholdersAGG(sheetNo);

        if (!placeholders.isEmpty()) {

            String groupatt = null;
            ArrayList<String> aggAttributes = new ArrayList<String>();
            // The last "agg.group=<attribute>" tag found sets the grouping attribute in lower
            // case; every other agg key is collected once, for example "agg.sum=obs.location-abc".
            for (PlaceholderLocation ph : placeholders) {
                ArrayList<String> keys = ph.getPlaceholders();
                for (String key : keys) {
                    if (key.toLowerCase().startsWith("agg.group")) {
                        if (key.contains("=")) {
                            groupatt = key.split("=")[1].toLowerCase();
                        }
                    } else if (key.toLowerCase().startsWith("agg.")) {
                        if (!aggAttributes.contains(key)) {
                            aggAttributes.add(key);
                        }
                    }
                }
            }

            // Without a group tag nothing is aggregated and the aggregation cells stay as cleared
            // at read time.
            if (groupatt == null) {
                return;
            }

            aggregation.clear();
            int countloc = 0;
            int countobs = 0;
            ArrayList<Long> usedLocationIds = new ArrayList<Long>();
            // Only observations contribute, each with its current history; locations without
            // observations are not counted.
            for (long id : observationIds) {
                CmsObservation obs = getObservation(id);
                CmsHistory hist = obs.getCurrentHistory();
                long locid = obs.getRelationAttribute("location").getFirstElementId();
                CmsLocation loc = null;
                if (locid >= 0) {
                    loc = getLocation(locid);
                }
                String groupvalue = null;
                // Observations whose group expression gives null are collected in the group
                // "undefined".
                groupvalue = plhld.apply("#!#" + groupatt + "#!#", loc, obs, hist, null);
                if (groupvalue == null) {
                    groupvalue = "undefined";
                }

                // Location FIRST!
                for (String key : aggAttributes) {
                    getAggregationAttribute(key, groupvalue, loc, countloc);
                }
                if (loc != null) {
                    usedLocationIds.add(loc.getId());
                }
                countloc++;

                // Observation+History SECOND!
                for (String key : aggAttributes) {
                    getAggregationAttribute(key, groupvalue, obs, countobs);
                }
                countobs++;
            }
            // The row of the first aggregation placeholder is the base row for all group rows.
            int placeholderRow = placeholders.get(0).getRow();

            // Define the column range for that all cells have to receive cell-style
            Sheet sh = wb.getSheetAt(placeholders.get(0).sheet);
            int colMin = -1;
            int colMax = -1;
            for (PlaceholderLocation ph : placeholders) {
                colMin = (colMin < 0 ? ph.col : Math.min(colMin, ph.col));
                colMax = (colMax < 0 ? ph.col : Math.max(colMax, ph.col));
            }
            int rowcount = 0;

            // One row per group in HashMap iteration order, which is not sorted and not the order
            // in which groups first appeared.
            for (String key : aggregation.keySet()) {
                HashMap<String, String> map = aggregation.get(key);
                for (int col = colMin; col <= colMax; col++) {
                    PlaceholderLocation.copyStyle(sh, col, placeholderRow, placeholderRow + rowcount);
                }
                for (PlaceholderLocation placeholder : placeholders) {
                    placeholder.resetContent();
                    // The counter is 1-based.
                    placeholder.setContent("#!#AGG.counter#!#", Integer.toString(rowcount + 1));
                    for (String aggkey : aggAttributes) {
                        placeholder.setContent("#!#" + aggkey + "#!#", map.get(aggkey));
                    }
                    placeholder.writeToCell(wb, rowcount);
                }
                // As in the document list, rows below move down so the next group row does not
                // overwrite them.
                int lastRow = sh.getLastRowNum();
                if ((placeholderRow + rowcount + 1) <= lastRow) {
                    sh.shiftRows((placeholderRow + rowcount + 1), lastRow, 1);
                }
                rowcount++;
            }
        }
    }

    private void getAggregationAttribute(String key, String group, CmsElement ele, int count) {
        try {
            // Expects "agg.<type>=<prefix>.<element>-<code>" or "agg.<type>=<prefix>.<code>"; for
            // example "agg.sum=obs.location-abc" gives type "sum", element "location" and code
            // "abc", and a code without dash means an observation attribute. Malformed keys throw
            // index errors that the catch discards.
            String[] spec = key.split("=");
            String[] agg = spec[0].split("\\.");
            String aggtype = agg[1].toLowerCase();

            String[] attspec = spec[1].split("\\.");
            String[] att = attspec[1].split("-");
            String elementtype = att.length == 1 ? "observation" : att[0];
            String attcode = att.length == 1 ? att[0].toLowerCase() : att[1].toLowerCase();

            // History and observation keys apply only to observation elements and location keys
            // only to location elements; keys naming any other element type apply to both.
            if ("history".equalsIgnoreCase(elementtype) || "observation".equalsIgnoreCase(elementtype)) {
                if (!ele.getElementcode().equals("observation")) {
                    return;
                }
            }
            if ("location".equalsIgnoreCase(elementtype)) {
                if (!ele.getElementcode().equals("location")) {
                    return;
                }
            }
            String value = ele.getAttributeValue(attcode);
            boolean isfirst = false;

            // The group's map is created on first use and stored back at the end.
            HashMap<String, String> m = aggregation.get(group);
            if (m == null) {
                m = new HashMap<String, String>();
                isfirst = true;
            }
            String currentstr = m.get(key);

            // Null values are skipped, except for count, which counts every element of the
            // matching type even without a value.
            if ((value != null) || aggtype.equals("count")) {
                if (aggtype.equals("sum")) {
                    // A non-numeric value throws here; the catch discards it, so this key, and a
                    // group map created in this call, are not stored.
                    double v = Double.parseDouble(value);
                    double currentdbl = (currentstr == null ? 0 : Double.parseDouble(currentstr));
                    currentdbl = currentdbl + v;
                    // Example: stored "1.5" plus value "2.25" gives "3.75", rounded to 4 decimals.
                    m.put(key, Double.toString(Util.round(currentdbl, 4)));

                } else if (aggtype.equals("avg")) {
                    double v = Double.parseDouble(value);
                    double currentdbl = (currentstr == null ? 0 : Double.parseDouble(currentstr));
                    // Running mean over n earlier values of this group. Example: stored 2.0, n 1,
                    // value 4 gives (2.0*1+4)/2 = 3.0.
                    String nstr = m.get(key + "#n");
                    int n = (nstr == null ? 0 : Integer.parseInt(nstr));
                    currentdbl = (((currentdbl * n) + v) / (1 + n));
                    m.put(key, Double.toString(currentdbl));
                    m.put(key + "#n", Integer.toString(n + 1));

                } else if (aggtype.equals("first")) {
                    // Keeps the first non-null value seen for the group.
                    if (!m.containsKey(key)) {
                        m.put(key, value);
                    }
                } else if (aggtype.equals("count")) {
                    // Example: stored "2" becomes "3"; the first element of a group stores "1".
                    int currentCount = (currentstr == null ? 0 : Integer.parseInt(currentstr));
                    currentCount = currentCount + 1;
                    m.put(key, Integer.toString(currentCount));
                }
            }
            aggregation.put(group, m);
        } catch (Exception ex) {
        }
    }

    private void updateConditionalFormatting(Sheet sh, int rowcount) {
        SheetConditionalFormatting sheetCF = sh.getSheetConditionalFormatting();
        int iimax = sheetCF.getNumConditionalFormattings();
        ArrayList<ConditionalFormatting> means = new ArrayList<ConditionalFormatting>();

        for (int ii = 0; ii < iimax; ii++) {
            ConditionalFormatting cf = sheetCF.getConditionalFormattingAt(ii);
            // Rules are copied before the ranges are re-added so they can be attached to the
            // extended ranges.
            ConditionalFormattingRule[] rules = new ConditionalFormattingRule[cf.getNumberOfRules()];
            CellRangeAddress[] cellrange = cf.getFormattingRanges();

            // extend the ranges over the inserted rows
            for (int jj = 0; jj < cellrange.length; jj++) {
                // Each range grows by rowcount - 1 rows and never shrinks; for example A5:C5 with
                // rowcount 4 becomes A5:C8, and rowcount 0 or 1 leaves it unchanged.
                cellrange[jj].setLastRow(cellrange[jj].getLastRow() + Math.max(rowcount - 1, 0));
            }
            for (int jj = 0; jj < cf.getNumberOfRules(); jj++) {
                rules[jj] = cf.getRule(jj);
            }
            try {
                for (ConditionalFormattingRule rule : rules) {
                    // fails if more than 3 rules are defined for one range
                    sheetCF.addConditionalFormatting(cellrange, rule);
                }
            } catch (IllegalArgumentException ex) {
                // Only the exact "more than 3 rules" message is reported; any other
                // IllegalArgumentException is dropped and that formatting is not re-added.
                if ("Number of rules must not exceed 3".equals(ex.getMessage())) {
                    Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("IN DER PROTOKOLL-VORLAGE SIND FÜR MIND. EINE ZELLE MEHR ALS 3 BEDINGTE FORMATIERUNGEN DEFINIERT. DIES IST NICHT MÖGLICH."));
                }
            }
        }
        // remove the original formattings, the extended copies have been appended
        for (int ii = 0; ii < iimax; ii++) {
            // The originals occupy the first iimax positions, so removing index 0 that many times
            // deletes exactly them and keeps the copies.
            sheetCF.removeConditionalFormatting(0);
        }
    }

    // *** MISCELLANEOUS (HELPER FUNCTIONS)
    // **********************************************************************
    private void writeToFile(File f) {

        // 1) die Endung
        int phCount = 147;

        // Base name without extension, used only when the extension must be replaced.
        String fn = Util.getFileNameWithoutExtension(f);

        // investigate which format this file uses AND set extension accordingly 
        if (!(wb instanceof XSSFWorkbook)) {
            f = new File(f.getParentFile(), fn + ".xls");
        }

        // A FileNotFoundException from opening the target shows the dedicated "file opened"
        // message; the stream is closed in finally whether or not writing failed.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            wb.write(fos);
        } catch (FileNotFoundException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.errorFileOpened.text"));
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
            }
        }
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersPG(int sheet) {
        return getPlaceholdersForSheet(this.placeholdersPG, sheet);
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersREP(int sheet) {
        return getPlaceholdersForSheet(this.placeholdersREP, sheet);
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersDOC(int sheet) {
        return getPlaceholdersForSheet(this.placeholdersDOC, sheet);
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersAGG(int sheet) {
        return getPlaceholdersForSheet(this.placeholdersAGG, sheet);
    }

    /**
     * Returns a new list with the entries of the given sheet in registration order, header and
     * footer parts first, then cells row by row.
     */
    private ArrayList<PlaceholderLocation> getPlaceholdersForSheet(ArrayList<PlaceholderLocation> placeholdersAll, int sheet) {

        ArrayList<PlaceholderLocation> placeholders = new ArrayList<PlaceholderLocation>();
        for (PlaceholderLocation ph : placeholdersAll) {
            if (ph.sheet == sheet) {
                placeholders.add(ph);
            }
        }
        return placeholders;
    }

    private boolean planSnippetsIncludedInSheet(int sheetNo) {
        boolean result = false;

        // Returns true at the first snippet tag found in observation, location or page
        // placeholders of the sheet; otherwise result stays false.
        for (PlaceholderLocation ph : getPlaceholdersForSheet(placeholdersOBS, sheetNo)) {
            if (ph.hasPlaceholder("#!#obs.location-plansnippet#!#") || ph.hasPlaceholder("#!#obs.location-plansnippet-per-location#!#")) {
                return true;
            }
        }
        for (PlaceholderLocation ph : getPlaceholdersForSheet(placeholdersLOC, sheetNo)) {
            if (ph.hasPlaceholder("#!#loc.plan-snippet#!#")) {
                return true;
            }
        }
        for (PlaceholderLocation ph : getPlaceholdersForSheet(placeholdersPG, sheetNo)) {
            if (ph.hasPlaceholder("#!#pg.plan-snippet#!#")) {
                return true;
            }
        }

        return result;
    }

    private RowRange getRowRange(ArrayList<PlaceholderLocation> phs) {
        // Smallest and largest row of the given placeholders; an empty list gives an undefined
        // range with zero lines.
        RowRange r = new RowRange();
        for (PlaceholderLocation ph : phs) {
            r.update(ph);
        }
        return r;
    }

    /**
     * The layout callbacks below do nothing for this generator; content is placed through the
     * template cells instead.
     */
    @Override
    protected float getPageWidth() {
        return 1;
    }

    @Override
    protected void addParagraph(String txt) {
    }

    @Override
    protected void addTable() {
    }

    @Override
    protected boolean hasTable() {
        return false;
    }

    @Override
    protected void addPagebreak() {
    }

    @Override
    protected void createCell(String c, LayoutCell l, Color cBG) {
    }

    @Override
    protected void createImageCell(LayoutCell cell, ArrayList<SimpleGeometry> drawings, File imagefile, float colPixels, String text) {
    }

    @Override
    protected void createMultipleImageCell(LayoutCell l, ArrayList<ImageSpecification> imageUploadItems, float imageWidth, float cellWidth) {
    }

    @Override
    protected void createTable(float[] colWidthCm, int noOfHeaderRows) {
    }

    @Override
    protected void setCellColSpan(int cols) {
    }

    @Override
    protected void setCellBackground(Color c) {
    }

    protected void setCellForeground(Color c) {
    }

    @Override
    protected void addCellToTable() {
    }

    @Override
    protected void completeTableRow() {
    }

    
    
    // ************************* HELPER CLASSES
    // ***********************************************************
    class RowRange {

        /**
         * -1 means undefined; isDefined and getLines rely on rowFrom alone.
         */
        int rowFrom = -1;
        int rowTo = -1;

        protected boolean isDefined() {
            return rowFrom >= 0;
        }

        protected boolean inRange(int row) {
            return (row >= rowFrom && row <= rowTo);
        }

        protected int getLines() {
            // Inclusive count, for example rows 4 to 5 give 2 lines; an undefined range gives 0.
            return isDefined() ? rowTo - rowFrom + 1 : 0;
        }

        protected void update(PlaceholderLocation ph) {
            // Expands the range to include the placeholder's row, treating a negative bound as
            // unset.
            if (rowFrom < 0 || rowFrom > ph.getRow()) {
                rowFrom = ph.getRow();
            }
            if (rowTo < 0 || rowTo < ph.getRow()) {
                rowTo = ph.getRow();
            }
        }

        @Override
        public String toString() {
            return "Range from " + rowFrom + " to " + rowTo;
        }
    }

    // *** helper class to pass around table details by reference
    class PlaceholderRangeImplementation {

        /**
         * Three sets of element fields: curr* are set by the element loop, prev* are a snapshot
         * taken by updatePrevious after each item block, and the plain fields, chosen by
         * useCurrent or usePrevious, are what populateObservationDetailPlaceholder reads.
         */
        ThemisProject project = ThemisApplication.getInstance().getProject();
        XSSFSheet sh;
        ArrayList<PlaceholderLocation> phs;
        RowRange range;
        CmsProject projectElement = project.getProjectElement();
        CmsObservation obs;
        CmsElement hist;    // CmsHistory
        CmsLocation loc;
        CmsCompany contact;
        String observationtype;

        CmsObservation prevobs;
        CmsElement prevhist;    // CmsHistory
        CmsLocation prevloc;
        CmsCompany prevcontact;
        String prevobservationtype;

        CmsObservation currobs;
        CmsElement currhist;    // CmsHistory
        CmsLocation currloc;
        CmsCompany currcontact;
        String currobservationtype;

        int itemCounter = 0;
        int headingCounter = 0;
        int footerCounter = 0;
        int headingRows = 0;
        int observationCounter = 0;
        int imageCounter = 1;
        /**
         * lastLocId starts negative so the first block is treated as a new location.
         */
        long locId, lastLocId = -99;
        /**
         * Top row of the block being written; recomputed before every heading, item and footer.
         */
        int currentRow = -1;
        boolean newLocation, isHeading;
        /**
         * Rows by which the template footer has moved below its original position because item
         * blocks were inserted before any footer was written.
         */
        int footerShift = 0;

        List<UploadItem> locImages;
        List<UploadItem> obsImages;
        int imageIndex;

        public void updatePrevious() {
            // Called after each item block so a later group footer can show this block's values.
            prevobs = currobs;
            prevhist = currhist;
            prevloc = currloc;
            prevcontact = currcontact;
            prevobservationtype = currobservationtype;
        }

        public void usePrevious() {
            obs = prevobs;
            hist = prevhist;
            loc = prevloc;
            contact = prevcontact;
            observationtype = prevobservationtype;
        }

        public void useCurrent() {
            obs = currobs;
            hist = currhist;
            loc = currloc;
            contact = currcontact;
            observationtype = currobservationtype;
        }
    }

}

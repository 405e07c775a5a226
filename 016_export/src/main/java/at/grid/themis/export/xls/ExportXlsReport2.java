/*
 * Fills an XSSF spreadsheet template, read with Apache POI, whose cells and page headers and
 * footers hold #!#...#!# placeholders, and saves the result. export reads the template through
 * readTemplateFile, which maps placeholder keys, sorts them into category lists and blanks their
 * cells. Then, for each sheet, it loads records, fills report values, repeats the observation row
 * block per element, history and image, inserts a document list and grouped statistics, and
 * finally writes the workbook. The placeholder lists, per-sheet parameters, element caches and id
 * lists are shared fields that earlier steps fill and later steps read, so the call order in
 * export matters.
 */
package at.grid.themis.export.xls;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.util.PlanSnippetGenerator;
import at.grid.themis.application.report.PlaceholderLocation;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.export.ExportUtil;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.export.Placeholder;
import at.grid.themis.ontology.export.ReportSpecification;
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
import org.netbeans.api.progress.ProgressHandle;

/**
 * Excel export that fills the placeholders (#!#...#!#) of a template workbook.
 */
public class ExportXlsReport2 extends ReportGenerator {

    /**
     * Passed as the section argument of populateObservationDetailPlaceholder. The value decides
     * which counter (heading, item or footer) triggers the insertion of a fresh copy of the
     * section's rows, and which label the log line shows.
     */
    public static final int SECTION_HEADER = 1;
    public static final int SECTION_ITEMS = 2;
    public static final int SECTION_FOOTER = 3;

    /**
     * Starts as an empty workbook and is replaced by the parsed template in readTemplateFile,
     * which also sets createHelper. populateDocuments needs createHelper for its hyperlinks, so
     * the template must be read before any sheet is filled.
     */
    XSSFWorkbook wb = new XSSFWorkbook();
    CreationHelper createHelper;

    /**
     * Looked up with lower-cased placeholder keys in replacePlaceholder, and passed to
     * Placeholder.getSortString when a sheet sets param.sort.
     */
    Properties placeholder_mapping;

    /**
     * Each list collects placeholders of all sheets, and getPlaceholdersForSheet filters them by
     * sheet index. definePlaceholder adds to the REP, OBS, DOC, PG and AGG lists in scan order:
     * the headers and footers of a sheet first, then its cells row by row.
     */
    ArrayList<PlaceholderLocation> placeholdersREP = new ArrayList<>();
    ArrayList<PlaceholderLocation> placeholdersLOC = new ArrayList<>();
    ArrayList<PlaceholderLocation> placeholdersOBS = new ArrayList<>();
    ArrayList<PlaceholderLocation> placeholdersOBSheading1 = new ArrayList<>();
    ArrayList<PlaceholderLocation> placeholdersOBSheading2 = new ArrayList<>();
    ArrayList<PlaceholderLocation> placeholdersDOC = new ArrayList<>();
    ArrayList<PlaceholderLocation> placeholdersPG = new ArrayList<>();
    ArrayList<PlaceholderLocation> placeholdersAGG = new ArrayList<>();
    /**
     * Maps a sheet index to the key/value pairs taken from that sheet's placeholders of the form
     * key=value, such as param.sort or param.filter. getParameters creates the inner map on first
     * access.
     */
    HashMap<Integer, HashMap<String, String>> parametermap = new HashMap<>();

    String obsHeading1Attribute = null;

    /**
     * Replaced by readData for each sheet, and cleared when a sheet has no data placeholders. Its
     * size sets the progress step in export.
     */
    private List<DataRecord> records = new ArrayList<>();
    /**
     * Maps a document id to the cell address of its first row in the document list, for example
     * 'Docs'!B5. populateDocuments rebuilds it for the sheet it fills.
     */
    private HashMap<Long, String> documentAddress = new HashMap<>();
    int imageCounter = 1;
    private HashMap<Long, ArrayList<Long>> locationDocuments = new HashMap<>();
    private HashMap<Long, ArrayList<Long>> observationDocuments = new HashMap<>();
    /**
     * readData clears and refills both lists for each sheet. observationIds holds each observation
     * id once. elementIds holds the order in which populateObservationDetails writes its blocks:
     * observations plus, when locations without observations are exported, such location ids.
     */
    ArrayList<Long> observationIds = new ArrayList<>();
    ArrayList<Long> elementIds = new ArrayList<>();

    /**
     * Element caches keyed by id. getObservation, getLocation, getContact and getIcon fill them
     * lazily and they are kept for the whole export, so an element shown on several sheets or rows
     * is loaded from the project once.
     */
    private HashMap<Long, CmsElement> observations = new HashMap<>();
    private HashMap<Long, CmsElement> locations = new HashMap<>();
    private HashMap<Long, CmsElement> contacts = new HashMap<>();
    private HashMap<Long, CmsElement> iconItems = new HashMap<>();
    /**
     * Maps a group value to its accumulated results. Each inner map holds every aggregation key
     * with its current value as text, and for averages an extra entry key#n holding the number of
     * values seen so far.
     */
    private HashMap<String, HashMap<String, String>> aggregation = new HashMap<>();

    /**
     * progressStep is recomputed per sheet, while progressCurrent keeps growing across sheets and
     * is truncated to int when it is reported to the progress handle.
     */
    ProgressHandle progress = null;
    protected double progressStep = 0.0d;
    protected double progressCurrent = 0;
    protected double progressFrom = 0.0d;
    protected double progressTo = 100.0d;

    /**
     * Kept so populateDocuments can build document hyperlinks relative to the folder of the
     * exported file.
     */
    private File exportFile;

    /**
     * Read once when the object is created. It decides whether images are collected as observation
     * or as location images, and whether contact details are written.
     */
    ThemisSettings settings = ThemisApplication.getInstance().getSettings();

    /**
     * Runs after the superclass constructor. If ph.getException() or ph.getExceptionMsg() returns
     * non-null, an error dialog shows them, yet construction continues with the mapping taken from
     * ph.getMapping().
     */
    public ExportXlsReport2(ReportSpecification rep) {
        super(rep);
        placeholder_mapping = ph.getMapping();
        if (ph.getException() != null || ph.getExceptionMsg() != null) {
            Dialogs.getInstance().showErrorDialog(ph.getExceptionMsg(), ph.getException());
        }
    }

    /**
     * Returns the field itself, so the caller sees the ids of whichever sheet readData processed
     * last, along with any later changes.
     */
    public ArrayList<Long> getObservationIds() {
        return observationIds;
    }

    /**
     * Entry point of the export. phFrom and phTo give the share of the progress bar this export
     * may use. Any exception raised while reading or filling reaches the catch at the end, which
     * shows a dialog and skips the remaining sheets, so no file is written in that case.
     */
    public void export(File exportFile, ReportSpecification rep, ProgressHandle ph, int phFrom, int phTo) {
        try {
            progress = ph;
            progressFrom = phFrom;
            progressTo = phTo;

            this.exportFile = exportFile;
            ThemisProject project = ThemisApplication.getInstance().getProject();

            //Get the template
            InputStream is = null;
            // EXCEL takes the template from a file and DEMO from a URL. A missing source, or any
            // other format, shows the same error and returns before the workbook is touched.
            switch (rep.exportFormat) {
                case EXCEL:
                    if (rep.templateXlsFile == null || !rep.templateXlsFile.isFile()) {
                        Dialogs.getInstance().showErrorDialog("error.report-template-not-a-file");
                        return;
                    }
                    is = new FileInputStream(rep.templateXlsFile);
                    break;
                case DEMO:
                    if (rep.templateURL == null) {
                        Dialogs.getInstance().showErrorDialog("error.report-template-not-a-file");
                        return;
                    }
                    is = rep.templateURL.openStream();
                    break;
                default:
                    Dialogs.getInstance().showErrorDialog("error.report-template-not-a-file");
                    return;
            }

            // The stream is closed whatever the result. A false result means readTemplateFile has
            // already shown its own error, so export just stops.
            boolean readResult = readTemplateFile(is);
            Util.closeStream(is);
            if (!readResult) {
                return;
            }

            progress.progress(project.getResourceText("progress.loading.template"));
            // documentIds is reset once per export, not per sheet. populateObservationDetails adds
            // the documents of every listed observation and location, and populateDocuments lists
            // what the sheets up to its own have collected, so a document sheet only shows
            // documents from observation sheets before it.
            documentIds = new ArrayList<>();

            for (int sheetNo = 0; sheetNo < wb.getNumberOfSheets(); sheetNo++) {

                progress.progress(project.getResourceText("progress.loading.data"));
                // readData uses this sheet's sort and filter parameters, which definePlaceholder
                // stored during the template scan.
                readData(sheetNo);
                getParameters(sheetNo);

                // determine progress steps for this sheet
                int recSize = records.size();
                // Example: a progress range of 10 to 90 with 40 records and 2 sheets gives
                // (90-10)/(40*2) = 1.0 per element. populateObservationDetails adds one step per
                // element it processes. With no records the step falls back to 1.
                if (recSize > 0) {
                    progressStep = (progressTo - progressFrom) / (recSize * wb.getNumberOfSheets());
                } else {
                    progressStep = 1;
                }

                // Snippet images are generated only when this sheet uses one of the plan-snippet
                // tags checked in planSnippetsIncludedInSheet.
                if (planSnippetsIncludedInSheet(sheetNo)) {
                    progress.progress(project.getResourceText("progress.loading.snippets"));
                    // plan snippets are created as a pool of snippets (one for each location)
                    loadPlanSnippets(rep);
                }

                // Page header and footer placeholders are among these, so report values reach
                // headers and footers as well as cells.
                ArrayList<PlaceholderLocation> placeholdersREPsheet = getPlaceholdersREP(sheetNo);

                progress.progress(project.getResourceText("progress.loading.placeholders"));
                populateReportDetails(placeholdersREPsheet);

                // Returns the count of item blocks written on this sheet. A positive count means
                // the sheet holds an observation list; DOC placeholders on the same sheet are then
                // refused with a dialog asking for a separate sheet, and the document list is not
                // filled.
                int itemCounter = populateObservationDetails(sheetNo);
                if (getPlaceholdersDOC(sheetNo).size() > 0) {
                    if (itemCounter > 0) {
                        Dialogs.getInstance().showErrorDialog(
                                "Für eine Dokumenten-Liste muss ein eigenes Arbeitsblatt angelegt werden. 'D.*' Platzhalter sind hier nicht erlaubt: "
                                + wb.getSheetName(sheetNo));
                    } else {
                        populateDocuments(sheetNo);
                    }
                }

                progress.progress(project.getResourceText("progress.inserting.stats"));
                populateStatistics(sheetNo);

                // Runs the deferred image step for report placeholders that have post-populate
                // targets, after the list rows and statistics are in place.
                populatePlaceholdersAfterObservationList(placeholdersREPsheet, itemCounter);

            }
            // Makes Excel recalculate all formulas when the file is opened, since the inserted
            // rows and new values are not reflected in cached formula results.
            wb.setForceFormulaRecalculation(true);

            progress.progress(project.getResourceText("progress.writing.file"));

            writeToFile(exportFile);

        } catch (Exception e) {
            Dialogs.getInstance().showErrorDialog("Error: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Parses the template and registers every placeholder of every sheet before any data is
     * written, because the per-sheet steps read the category lists and parameter map built here.
     * Returns false after showing a dialog when the file cannot be read, or when the DOC or LOC
     * placeholders of a sheet lie on more than one row.
     */
    private boolean readTemplateFile(InputStream fis) {
        try {
            // Lowers the static Apache POI zip-bomb threshold so that templates with very strongly
            // compressed parts still open.
            ZipSecureFile.setMinInflateRatio(0.001);
            // The cast requires an .xlsx template. Any other workbook type makes it throw
            // ClassCastException, which is not caught here and reaches the handler in export.
            wb = (XSSFWorkbook) WorkbookFactory.create(fis);
            createHelper = wb.getCreationHelper();

            int noOfSheets = wb.getNumberOfSheets();

            for (int sheetNo = 0; sheetNo < noOfSheets; sheetNo++) {
                XSSFSheet sheet = wb.getSheetAt(sheetNo);

                // header/footer positions: 1 = left, 2 = center, 3 = right
                Header header = sheet.getHeader();
                // Header and footer texts are registered as placeholders too. clearCell is false
                // because there is no cell to blank.
                definePlaceholder(new PlaceholderLocation(wb, header, 1, header.getLeft()), false);
                definePlaceholder(new PlaceholderLocation(wb, header, 2, header.getCenter()), false);
                definePlaceholder(new PlaceholderLocation(wb, header, 3, header.getRight()), false);
                Footer footer = sheet.getFooter();
                definePlaceholder(new PlaceholderLocation(wb, footer, 1, footer.getLeft()), false);
                definePlaceholder(new PlaceholderLocation(wb, footer, 2, footer.getCenter()), false);
                definePlaceholder(new PlaceholderLocation(wb, footer, 3, footer.getRight()), false);

                // Only columns 0 to 249 of each row are scanned, so placeholders further right are
                // not recognized. Missing rows and cells are skipped.
                for (int rowNo = 0; rowNo <= sheet.getLastRowNum(); rowNo++) {
                    for (int colNo = 0; colNo < 250; colNo++) {
                        Row row = sheet.getRow(rowNo);
                        if (row == null) {
                            continue;
                        }
                        Cell cell = row.getCell(colNo);
                        // Only string cells that contain #!# become placeholders; numeric, formula
                        // and blank cells stay as they are.
                        if (cell != null && cell.getCellType() == CellType.STRING) {
                            String cellValue = cell.getStringCellValue();
                            if (cellValue == null || !cellValue.contains("#!#")) {
                                continue;
                            }

                            PlaceholderLocation ph = new PlaceholderLocation(wb, sheetNo, rowNo, colNo,
                                    cell.getCellStyle(), cellValue);
                            // If the cell lies inside a merged region, that region is stored on
                            // the placeholder together with the cell's style.
                            int count = cell.getSheet().getNumMergedRegions();
                            for (int ii = 0; ii < count; ii++) {
                                CellRangeAddress mergedRegion = cell.getSheet().getMergedRegion(ii);
                                if (mergedRegion.isInRange(rowNo, colNo)) {
                                    ph.setMergedRegion(mergedRegion);
                                }
                            }
                            // clearCell is true, so the template text disappears from the cell;
                            // the filling steps later write the content into it.
                            definePlaceholder(ph, true);
                        }
                    }
                }
                // The DOC and LOC placeholders of a sheet must share one row, since they are
                // written as one repeated row. A violation makes readTemplateFile return false,
                // which ends the whole export.
                if (!verifyPlaceholderLocations(sheetNo, placeholdersLOC)) {
                    return false;
                }
                if (!verifyPlaceholderLocations(sheetNo, placeholdersDOC)) {
                    return false;
                }
            }
            return true;

        } catch (java.io.FileNotFoundException ex) {
            // Only file and I/O errors are caught here and turned into a dialog and a false
            // result; other exceptions go up to export.
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
        } catch (java.io.IOException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
        }
        return false;
    }

    /**
     * Rewrites one key inside the placeholder text. A key found in the mapping (looked up in lower
     * case) is replaced by the mapped name; otherwise older image keys are translated. Examples:
     * b.bild2-nummer splits at '-' into b.bild2, whose tail after six characters is 2, and becomes
     * obs.image2-number; g.bild3 becomes obs.location-image3-file; b.g-bild1-info is first turned
     * into g.bild1-info and then given the name obs.location-image1-info. A non-numeric tail
     * leaves the key unchanged.
     */
    private void replacePlaceholder(String key, PlaceholderLocation placeholder) {
        String newMapping = placeholder_mapping.getProperty(key.toLowerCase());
        if (newMapping == null) {

            // b.g-bild -> g.bild
            if (key.toLowerCase().startsWith("b.g-bild")) {
                key = "g.bild" + key.substring("b.g-bild".length());
            }

            // b.bildN -> obs.imageN, g.bildN -> obs.location-imageN
            if (key.toLowerCase().startsWith("b.bild") || key.toLowerCase().startsWith("g.bild")) {
                try {
                    boolean isObsPH = key.toLowerCase().startsWith("b.bild");
                    String[] split = key.split("-");
                    String numString = split[0].substring("b.bild".length());
                    int num = -1;
                    // A parse failure leaves num at -1, which skips the replacement. The outer
                    // catch likewise drops any other failure without a message.
                    try {
                        num = Integer.parseInt(numString);
                    } catch (Exception ex) {
                    }
                    if (num != -1) {
                        // The suffix comes from the German key ending: -nummer, -info and
                        // -bemerkung map to -number, -info and -comment, and anything else maps to
                        // -file.
                        String suffix = "-file";
                        if (key.toLowerCase().endsWith("-nummer")) {
                            suffix = "-number";
                        } else if (key.toLowerCase().endsWith("-info")) {
                            suffix = "-info";
                        } else if (key.toLowerCase().endsWith("-bemerkung")) {
                            suffix = "-comment";
                        }
                        placeholder.replacePlaceholder(key, "obs." + (isObsPH ? "" : "location-") + "image"
                                + num + suffix);
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            placeholder.replacePlaceholder(key, newMapping);
        }
    }

    /**
     * Texts of three characters or fewer are ignored. A key written as a=b has both halves passed
     * to replacePlaceholder, and the pair is also stored as a parameter of the placeholder's
     * sheet. So a template cell with a parameter placeholder both configures its sheet and is
     * blanked.
     */
    private void definePlaceholder(PlaceholderLocation placeholder, boolean clearCell) {
        if (placeholder == null || placeholder.placeholder == null || placeholder.placeholder.length() <= 3) {
            return;
        }

        ArrayList<String> placeholderstrings = placeholder.getPlaceholders();
        for (String key : placeholderstrings) {
            String key2 = null;
            if (key.contains("=")) {
                String[] split = key.split("=");
                key = split[0];
                key2 = split[1];
            }
            this.replacePlaceholder(key, placeholder);
            if (key2 != null) {
                this.replacePlaceholder(key2, placeholder);
            }
        }

        //try to find entries of the type #!# param.TEXT = VALUE #!#
        ArrayList<String> placeholderTags = placeholder.getPlaceholders();
        for (String placeholderTag : placeholderTags) {
            if (placeholderTag.contains("=")) {
                String[] split = placeholderTag.split("=");
                // Only the parts before the first and second '=' are kept; a=b=c splits into a, b
                // and c and stores a with the value b.
                this.getParameters(placeholder.sheet).put(split[0], split[1]);
            }
        }

        //sort the placeholders into the report, observation, document, pg and aggregation categories
        if (placeholder.placeholder.contains("#!#rep")) {
            placeholdersREP.add(placeholder);
        }
        // These are case-sensitive substring tests on the whole text. rep is tested on its own
        // above, so one text can be a REP placeholder and also one of the others, while obs, doc,
        // pg and agg exclude each other in that order.
        if (placeholder.placeholder.contains("#!#obs")) {
            placeholdersOBS.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#doc")) {
            placeholdersDOC.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#pg")) {
            placeholdersPG.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#agg")) {
            placeholdersAGG.add(placeholder);
        }

        // Blanks the template cell at row offset 0, so a placeholder that is never filled does not
        // survive in the output.
        if (clearCell) {
            placeholder.clearCell(wb, 0);
        }
    }

    private HashMap<String, String> getParameters(int sheetNo) {
        HashMap<String, String> parameters = parametermap.get(sheetNo);
        if (parameters == null) {
            parameters = new HashMap<>();
            parametermap.put(sheetNo, parameters);
        }
        return parameters;
    }

    /**
     * The first placeholder of the given sheet fixes the expected row, and any placeholder on
     * another row shows a dialog and returns false. Placeholders of other sheets are ignored, and
     * an empty list passes.
     */
    private boolean verifyPlaceholderLocations(int sheetNo, ArrayList<PlaceholderLocation> placeholders) {
        int placeholderRow = -1;

        for (PlaceholderLocation placeholder : placeholders) {

            if (placeholder.sheet != sheetNo) {
                continue;
            }
            switch (placeholderRow) {
                case -1:
                    placeholderRow = placeholder.getRow();
                    break;
                default:
                    if (placeholderRow != placeholder.getRow()) {
                        Dialogs.getInstance().showErrorDialog("error.report-doc-placeholder-not-in-row");
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Loads the records of one sheet and derives the id lists that the filling steps walk.
     * rep.sortUse is reset from rep.getSortSql() first, so a param.sort override on one sheet does
     * not carry over to the next.
     */
    public void readData(int sheetNo) {
        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
        filter.setFilter(rep.filter);

        HashMap<String, String> parameters = this.getParameters(sheetNo);

        rep.sortUse = rep.getSortSql();
        //use parameter value to set sort
        if (parameters.containsKey("param.sort")) {
            rep.sortUse = Placeholder.getSortString(parameters.get("param.sort"), placeholder_mapping, rep.getSortSql());
        }

        // param.filter must have the form X->Y, and X and Y are passed to setFilterByText. A value
        // with another number of parts, such as a->b->c, is ignored.
        if (parameters.containsKey("param.filter")) {
            String v = parameters.get("param.filter");
            if (v != null) {
                String[] filterSpec = v.split("->");
                if (filterSpec.length == 2) {
                    filter.setFilterByText(filterSpec[0], filterSpec[1], this);
                }
            }
        }

        // Cleared before the early return, so a sheet without data placeholders keeps no ids from
        // the previous sheet.
        observationIds.clear();
        locationIds.clear();
        elementIds.clear();

        // Only LOC, OBS and AGG placeholders need records. A sheet with only report or document
        // placeholders skips the query and leaves records empty.
        if (getPlaceholdersForSheet(placeholdersLOC, sheetNo).isEmpty()
                && getPlaceholdersForSheet(placeholdersOBS, sheetNo).isEmpty()
                && getPlaceholdersForSheet(placeholdersAGG, sheetNo).isEmpty()) {
            // no data needed for this report
            records.clear();
            return;

        }

        // SELECTION takes the filter's selected observations without applying sortUse. Other
        // content types run the filter with the chosen sort, which fixes the order of the list
        // rows.
        if (rep.contentType == ReportSpecification.Content.SELECTION) {
            this.records = filter.getSelectedObservations();
        } else {
            this.records = filter.getFilteredObservations(rep.sortUse, null);
        }

        //find all relevant ids (observations, locations)
        for (DataRecord rec : records) {

            // skip buildings
            if (rec.getBoolean("building")) {
                continue;
            }

            // An observation id counts only when it is positive and new, so several records of one
            // observation produce one block. A location joins locationIds the first time it
            // appears. It joins elementIds only if that record added no observation and
            // rep.exportLocationsWithoutObservations is set; for example, a record with
            // observation id 0 and meta_id 7 adds location 7 as its own block.
            boolean foundObservationId = false;
            long id = rec.getLong("observationid");
            long idloc = rec.getLong("meta_id");
            if (id > 0 && !observationIds.contains(id)) {
                observationIds.add(id);
                elementIds.add(id);
                foundObservationId = true;
            }
            if (!locationIds.contains(idloc)) {
                locationIds.add(idloc);
                //this is for export mode with and without observations. here we need to add the locations to the elementIds array
                if (!foundObservationId && rep.exportLocationsWithoutObservations) {
                    elementIds.add(idloc);
                }
            }
        }
    }

    /**
     * Generates plan snippets for the current sheet's locationIds.
     * populateObservationDetailPlaceholder later refers to files named <location id>_<size>.jpg in
     * the project's snippet folder.
     */
    protected void loadPlanSnippets(ReportSpecification rep) {
        PlanSnippetGenerator.generate(rep, locationIds);
    }

    /**
     * Loads the element on first request and caches it. The cache also holds a null result, since
     * containsKey is checked. The result is cast to CmsCompany, so an id of another element type
     * throws ClassCastException.
     */
    private CmsCompany getContact(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        if (!contacts.containsKey(id)) {
            contacts.put(id, project.loadElement(id, project.getUser()));
        }
        return (CmsCompany) contacts.get(id);
    }

    /**
     * Uses the same caching as getContact, in iconItems, with a cast to CmsIcon.
     */
    private CmsIcon getIcon(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        if (!iconItems.containsKey(id)) {
            iconItems.put(id, project.loadElement(id, project.getUser()));
        }
        return (CmsIcon) iconItems.get(id);
    }

    /**
     * Uses the same caching as getContact, in locations, with a cast to CmsLocation.
     */
    private CmsLocation getLocation(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        if (!locations.containsKey(id)) {
            locations.put(id, project.loadElement(id, project.getUser()));
        }
        return (CmsLocation) locations.get(id);
    }

    /**
     * Uses the same caching as getContact, in observations, with a cast to CmsObservation.
     */
    private CmsObservation getObservation(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        if (!observations.containsKey(id)) {
            observations.put(id, project.loadElement(id, project.getUser()));
        }
        return (CmsObservation) observations.get(id);
    }

    /**
     * Fills each report placeholder and writes it at once at its template position, with no row
     * offset; header and footer placeholders are written the same way.
     */
    private void populateReportDetails(ArrayList<PlaceholderLocation> placeholders) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        CmsProject projectElement = project.getProjectElement();

        for (PlaceholderLocation placeholder : placeholders) {
            populateReportDetails(placeholder, projectElement);
            placeholder.writeToCell(wb);
        }
    }

    /**
     * Called from export after the statistics, with the report placeholders of the sheet. It runs
     * the deferred image step for those that have post-populate targets.
     */
    public void populatePlaceholdersAfterObservationList(ArrayList<PlaceholderLocation> phs, int deltarow) {
        for (PlaceholderLocation placeholder : phs) {
            if (placeholder.hasPostPopulateTargets()) {
                placeholder.postPopulateImages();
            }
        }
    }

    /**
     * Sets every report-level tag a placeholder may contain. It is also called for each
     * observation placeholder in every block, so report tags inside list rows are filled too.
     * Project attributes fall back to texts from the resource bundle. Event values fall back to
     * rep.textNoEvent when no event is chosen. Report fields that are empty strings show
     * rep.textNoContent.
     */
    private void populateReportDetails(PlaceholderLocation placeholder, CmsProject projectElement) {
        int signatureWidth = 180;
        placeholder.setContent("#!#REP.project-client#!#", projectElement.getAttributeValue("customer", ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.noCustomer.text")));
        placeholder.setContent("#!#REP.project-title#!#", projectElement.getAttributeValue("projecttitle", ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.noTitle.text")));
        placeholder.setContent("#!#REP.project-number#!#", projectElement.getAttributeValue("projectnumber", ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.noNumber.text")));
        placeholder.setContent("#!#REP.project-description#!#", projectElement.getAttributeValue("info", ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.noDescription.text")));
        placeholder.setContent("#!#REP.project-location#!#", projectElement.getAttributeValue("projectlocation", ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.noLocation.text")));
        placeholder.setContent("#!#REP.project-photo#!#", projectElement.getUploadAttribute("projectimage").getFirstUploadItem(), null, true);
        placeholder.setContent("#!#REP.project-logo#!#", projectElement.getUploadAttribute("projectlogo").getFirstUploadItem(), null, true);

        // Each event tag repeats the null check, so with no event every event tag shows
        // rep.textNoEvent.
        placeholder.setContent("#!#REP.event-title#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("title"));
        if (rep.event == null) {
            placeholder.setContent("#!#REP.event-signature#!#", rep.textNoEvent);
        } else {
            // An event without a signature upload leaves the event signature tag unset.
            if (rep.event.getUploadAttribute("signature").hasUploads()) {
                placeholder.setContent("#!#REP.event-signature#!#", rep.event.getUploadAttribute("signature").getUploadItem(0), null, signatureWidth);
            }
        }
        placeholder.setContent("#!#REP.event-place#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("place"));
        placeholder.setContent("#!#REP.event-date#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("date"));
        placeholder.setContent("#!#REP.event-time#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("time"));
        placeholder.setContent("#!#REP.event-participant#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("participants"));
        placeholder.setContent("#!#REP.event-comment#!#", rep.event == null ? rep.textNoEvent : rep.event.getAttributeValue("comment"));

        placeholder.setContent("#!#REP.report-title#!#", rep.protTitel.equals("") ? rep.textNoContent : rep.protTitel);
        placeholder.setContent("#!#REP.report-number#!#", rep.protNummer.equals("") ? rep.textNoContent : rep.protNummer);
        placeholder.setContent("#!#REP.report-author#!#", rep.protVerfasser.equals("") ? rep.textNoContent : rep.protVerfasser);
        placeholder.setContent("#!#REP.report-date#!#", rep.protDatum.equals("") ? rep.textNoContent : rep.protDatum);
        placeholder.setContent("#!#REP.report-version#!#", rep.protVersion.equals("") ? rep.textNoContent : rep.protVersion);
        placeholder.setContent("#!#REP.report-distribution#!#", rep.protVerteiler.equals("") ? rep.textNoContent : rep.protVerteiler);
        placeholder.setContent("#!#REP.report-distribution2#!#", rep.protKenntnis.equals("") ? rep.textNoContent : rep.protKenntnis);

        placeholder.setContent("#!#REP.report-signature1-name#!#", rep.signature1name);
        placeholder.setContent("#!#REP.report-signature1-function#!#", rep.signature1funktion);
        placeholder.setContent("#!#REP.report-signature2-name#!#", rep.signature2name);
        placeholder.setContent("#!#REP.report-signature2-function#!#", rep.signature2funktion);
        // Signature images are set only when present, and are passed signatureWidth (180).
        // Otherwise the tag is not set here.
        if (rep.signature1 != null) {
            placeholder.setContent("#!#REP.report-signature1#!#", rep.signature1, signatureWidth);
        }
        if (rep.signature2 != null) {
            placeholder.setContent("#!#REP.report-signature2#!#", rep.signature2, signatureWidth);
        }

        // new Date() is taken on each call, so placeholders filled later can show a slightly later
        // time. Both tags use the application's time zone.
        placeholder.setContent("#!#REP.now-date#!#", Util.formatDate(new Date(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()));
        placeholder.setContent("#!#REP.now-datetime#!#", Util.formatDate(new Date(), Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone()));
    }

    /**
     * Writes one row per document file, for the documents collected in documentIds, starting at
     * the DOC template row, and records each document's first row in documentAddress.
     * documentAddress is emptied even when the sheet has no DOC placeholders and the method
     * returns without other changes.
     */
    private void populateDocuments(int sheetNo) {

        ArrayList<PlaceholderLocation> placeholdersDOCinSheet = getPlaceholdersForSheet(placeholdersDOC, sheetNo);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        documentAddress = new HashMap<>();

        if (placeholdersDOCinSheet.isEmpty()) {
            return;
        }
        int placeholderRow = placeholdersDOCinSheet.get(0).getRow();

        Sheet sh = wb.getSheetAt(sheetNo);

        int colMin = -1;
        int colMax = -1;
        // colMin and colMax span the columns of the DOC placeholders. Only that span gets the
        // template row's style copied to each new row.
        for (PlaceholderLocation ph : placeholdersDOCinSheet) {
            colMin = colMin < 0 ? ph.col : Math.min(colMin, ph.col);
            colMax = colMax < 0 ? ph.col : Math.max(colMax, ph.col);
        }

        int rowcount = 0;
        int documentCounter = 1;
        Hyperlink link = null;
        for (Long id : documentIds) {
            // copy row for each document
            for (int col = colMin; col <= colMax; col++) {
                PlaceholderLocation.copyStyle(sh, col, placeholderRow, placeholderRow + rowcount);
            }
            // The address uses the first column and a 1-based row: sheet "Docs", colMin 1,
            // template row 4 and rowcount 0 give 'Docs'!B5.
            documentAddress.put(id, "'" + sh.getSheetName() + "'!"
                    + CellReference.convertNumToColString(colMin) + (placeholderRow + rowcount + 1));

            CmsInfo info = (CmsInfo) project.loadElement(id, project.getUser());
            // A document without files still gets one row, since the loop runs Math.max(size, 1)
            // times.
            for (int fileIndex = 0; fileIndex < Math.max(info.getUploadAttribute("files").size(), 1); fileIndex++) {

                boolean fileInRow = false;
                for (PlaceholderLocation placeholder : placeholdersDOCinSheet) {
                    placeholder.resetContent();
                    // The counter and the document attributes are set only on a document's first
                    // row; rows for its further files carry only the file name. Empty attribute
                    // values show rep.textNoContent.
                    if (fileIndex == 0) {
                        placeholder.setContent("#!#DOC.counter#!#", Integer.toString(documentCounter));
                        for (CmsAttribute att : info.getAttributes()) {
                            placeholder.setContent("#!#DOC.document-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                        }
                    }
                    if (info.getUploadAttribute("files").size() > 0) {
                        String docFilename = info.getUploadAttribute("files").getUploadItem(fileIndex).getName();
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

                    // On follow-up file rows, placeholders without the file name are cleared, so
                    // the document's other values are not repeated.
                    if (fileIndex == 0 || fileInRow) {
                        placeholder.writeToCell(wb, rowcount);

                    } else {
                        placeholder.clearCell(wb, rowcount);
                    }
                }
                // shift all following rows
                int lastRow = sh.getLastRowNum();
                // Rows below the current one move down by one to make room for the next row.
                // Example: with template row 4, the first file fills row 4, rows 5 onward move to
                // 6, and the next file fills row 5.
                if (lastRow >= placeholderRow + rowcount + 1) {
                    sh.shiftRows(placeholderRow + rowcount + 1, lastRow, 1);
                }

                rowcount++;
            }
            documentCounter++;
        }

        // Conditional formats are stretched over the rowcount rows written.
        updateConditionalFormatting(sh, rowcount);
    }

    /**
     * Repeats the observation row block once per written item, and inserts group heading and
     * footer blocks whenever the grouping attribute changes value. The per-run state lives in a
     * PlaceholderRangeImplementation. Each block is placed by computing currentRow from the counts
     * of items, headings and footers already written. Returns the number of item blocks; it
     * returns 0 when the sheet has no OBS placeholders or its ranges are invalid.
     */
    private int populateObservationDetails(int phSheet) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        PlaceholderRangeImplementation pri = new PlaceholderRangeImplementation();
        ArrayList<PlaceholderLocation> placeholdersToClear = new ArrayList<>();

        pri.sh = (XSSFSheet) wb.getSheetAt(phSheet);

        String heading1Attribute = null;
        String heading1Value = null;
        // The obs.head1-attribute parameter names the grouping attribute. Example:
        // obs.location-abc splits at '.' into obs and location-abc, then at '-' into location and
        // abc, giving type location and code abc; obs.observation-abc keeps type observation.
        // Without a '.' or a '-', the code stays null and no grouping happens.
        heading1Attribute = getParameters(phSheet).get("obs.head1-attribute");
        String headingAttributeType = "observation";
        String headingAttributeCode = null;
        if (heading1Attribute != null) {
            String[] split = heading1Attribute.split("\\.");
            String[] attspec = split.length == 1 ? null : split[1].split("-");
            if (attspec != null && attspec.length > 1) {
                if (attspec[0].equals("location")) {
                    headingAttributeType = "location";
                }
                headingAttributeCode = attspec[1];
            }
        }

        ArrayList<PlaceholderLocation> placeholdersOBSinSheet = getPlaceholdersForSheet(placeholdersOBS, phSheet);
        if (placeholdersOBSinSheet.isEmpty()) {
            return 0;
        }
        // The heading range spans the rows of placeholders holding the obs.head1 tag, and the
        // footer range below does the same for obs.foot1. Both stay undefined (-1) when the tag is
        // absent.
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
        //determine area to repeat for each observation
        RowRange rangeOBS = getRowRange(placeholdersOBSinSheet);

        // remove heading/footer ranges from the repeat range
        if (rangeOBSheading1.rowFrom >= 0
                && rangeOBS.rowFrom <= rangeOBSheading1.rowTo) {
            // The item block starts as all rows holding OBS placeholders and is then trimmed. With
            // a heading on row 3, OBS rows 3 to 6 and a footer on row 6, the item block becomes
            // rows 4 to 5.
            rangeOBS.rowFrom = rangeOBSheading1.rowTo + 1;
        }
        if (rangeOBSfooter1.rowTo >= 0
                && rangeOBS.rowTo >= rangeOBSfooter1.rowFrom) {
            rangeOBS.rowTo = rangeOBSfooter1.rowFrom - 1;
        }

        // After trimming, a heading that starts below the item block, or a footer that ends above
        // it, is reported with a dialog and nothing is written.
        if (rangeOBSheading1.rowFrom >= 0
                && rangeOBSheading1.rowFrom > rangeOBS.rowFrom) {
            Dialogs.getInstance().showErrorDialog("Bereich für Kopfzeilen muss oberhalb Bereich für Beobachtungen liegen.");
            return 0;
        }
        if (rangeOBSfooter1.rowTo >= 0
                && rangeOBSfooter1.rowTo < rangeOBS.rowFrom) {
            Dialogs.getInstance().showErrorDialog("Bereich für Fußzeilen muss unterhalb Bereich für Beobachtungen liegen.");
            return 0;
        }

        // An empty block is refused. Example: heading row 3 and footer row 4 around OBS rows 3 to
        // 4 trim the block to 4..3, which has 0 lines.
        if (rangeOBS.getLines() <= 0) {
            Dialogs.getInstance().showErrorDialog("Kein gültiger Bereich für Beobachtungen definiert.");
            return 0;
        }

        // mark the range definition for each placeholder *after* cleaning up these ranges
        for (PlaceholderLocation ph : placeholdersOBSinSheet) {
            ph.setRowData(rangeOBS.rowFrom, rangeOBS.rowTo);
        }

        boolean historyInRow = false;
        historyInRow = false;
        boolean imageRepeatInRow = false;
        // If any placeholder of the list carries history tags, every selected history gets its own
        // block. If any carries an image-repeat tag, every observation image gets its own block.
        // Otherwise only the first history and the first image are used.
        for (PlaceholderLocation phobs : placeholdersOBSinSheet) {
            if (phobs.hasHistory()) {
                historyInRow = true; // observation list contains history placeholders -> create multiple entries
            }
            if (phobs.hasImageRepeatPlaceholder()) {
                imageRepeatInRow = true; // observation list with multiple images
            }
        }

        // Each element advances progressCurrent by progressStep before its blocks are written.
        for (Long elementId : elementIds) {
            long id = elementId;

            progressCurrent += progressStep;
            progress.progress(project.getResourceText("progress.inserting.data"), (int) progressCurrent);

            //Observation id
            if (observationIds.contains(id)) {
                // An observation takes its location from the first location relation, or the
                // project's default location element when that id is negative. A location id gets
                // the default observation element instead, so the same placeholders serve both
                // cases.
                pri.currobs = getObservation(id);
                pri.locId = pri.currobs.getRelationAttribute("location").getFirstElementId();
                pri.project.getLogger().fine("Processing OBSERVATION id " + id + " with location id " + pri.locId);
                if (pri.locId >= 0) {
                    pri.currloc = getLocation(pri.locId);
                } else {
                    pri.currloc = (CmsLocation) pri.project.getDefaultElement("location");
                }
            } //Location id
            else {
                pri.locId = id;
                pri.currloc = getLocation(id);
                pri.currobs = (CmsObservation) pri.project.getDefaultElement("observation");
                pri.project.getLogger().fine("Processing LOCATION id " + id);
            }

            // Documents related to the observation and to the location are collected once each in
            // documentIds, which populateDocuments later lists.
            for (long docId : (List<Long>) pri.currobs.getRelationAttribute("infos").getElementIds(false)) {
                if (!documentIds.contains(docId)) {
                    documentIds.add(docId);
                }
            }
            for (long docId : (List<Long>) pri.currloc.getRelationAttribute("infos").getElementIds(false)) {
                if (!documentIds.contains(docId)) {
                    documentIds.add(docId);
                }
            }

            // Type ids 1 to 4 select the matching report text; any other id leaves an empty
            // string.
            long observationtypeid = pri.currobs.getKeyAttribute("type").getId();
            pri.currobservationtype = "";
            switch ((int) observationtypeid) {
                case 1:
                    pri.currobservationtype = rep.textObservationtypeMangel;
                    break;
                case 2:
                    pri.currobservationtype = rep.textObservationtypeKontrolle;
                    break;
                case 3:
                    pri.currobservationtype = rep.textObservationtypeInfo;
                    break;
                case 4:
                    pri.currobservationtype = rep.textObservationtypeAufgabe;
                    break;
                default:
            }

            // The history is chosen as follows: all histories when rep.exportWithHistories is set,
            // otherwise the history for rep.event, otherwise the latest one. When none is found,
            // the default history element is used so the observation still gets a block.
            List<CmsElement> histories = new ArrayList<CmsElement>();
            if (rep.exportWithHistories) {
                List<CmsElement> obsHistories = pri.currobs.getHistories();
                if (obsHistories != null) {
                    histories.addAll(obsHistories);
                }
            } else if (rep.event != null) {
                CmsHistory h = pri.currobs.getHistory(rep.event);
                if (h != null) {
                    histories.add(h);
                }
            } else {
                CmsHistory h = pri.currobs.getLatestHistory();
                if (h != null) {
                    histories.add(h);
                }
            }
            int historyCount = 0;
            if (histories.isEmpty()) {
                histories.add(pri.project.getDefaultElement("history"));
            }
            // for each history in list
            for (CmsElement hist : histories) {
                // The history is applied to the observation before its block is written. Its first
                // responsible relation becomes the contact, which is null when the relation is
                // empty.
                pri.currobs.applyHistory((CmsHistory) hist);
                pri.currhist = hist;
                pri.observationCounter++;
                boolean imageInRow = false;
                boolean firstImage = true;
                boolean imagePlaceholder = false;
                boolean historyPlaceholder = false;
                placeholdersToClear.clear();
                pri.obsImages = new ArrayList<>();
                pri.locImages = new ArrayList<>();
                // Depending on the setting, the images go either to obsImages or to locImages; the
                // other list stays empty for this history.
                if (settings.getImageForObservation()) {
                    pri.obsImages = ExportUtil.getImages(rep, pri.currloc, pri.currobs, (CmsHistory) hist);
                } else {
                    pri.locImages = ExportUtil.getImages(rep, pri.currloc, pri.currobs, (CmsHistory) hist);
                }

                this.ph.clearCurrentUploadItems();

                if (hist.getRelationAttribute("responsible").isEmpty()) {
                    pri.currcontact = null;
                } else {
                    long contactId = hist.getRelationAttribute("responsible").getFirstElementId();
                    pri.currcontact = getContact(contactId);
                }

                // on a change of the heading value: footer of the previous group, then heading of the new group
                if (headingAttributeType != null && headingAttributeCode != null) {
                    // A new group starts when the grouping value is non-null and differs from the
                    // last group's value; null values never start a group. Before the new heading,
                    // the previous group's footer is written with the previous item's data
                    // (usePrevious). The first heading gets no footer before it.
                    if (rangeOBSheading1.isDefined() || rangeOBSfooter1.isDefined()) {
                        // only if heading or footers are defined at all
                        String newHeadingValue = null;
                        if ("observation".equalsIgnoreCase(headingAttributeType)) {
                            newHeadingValue = pri.currobs.getAttributeValue(headingAttributeCode);
                        } else if ("location".equalsIgnoreCase(headingAttributeType)) {
                            newHeadingValue = pri.currloc.getAttributeValue(headingAttributeCode);
                        }
                        if (newHeadingValue != null && (heading1Value == null
                                || !(newHeadingValue.equals(heading1Value)))) {
                            // Example: heading on row 3 with 1 line, 2-line items and a 1-line
                            // footer. After 2 items, 1 heading and 0 footers, the row is 3 + 2*2 +
                            // 1*1 + 0*1 = 8, so the footer goes to row 8 and the new heading to
                            // row 9.
                            pri.currentRow = rangeOBSheading1.rowFrom
                                    + pri.itemCounter * rangeOBS.getLines()
                                    + (pri.headingCounter) * rangeOBSheading1.getLines()
                                    + (pri.footerCounter) * rangeOBSfooter1.getLines();
                            // headingRows counts the heading and footer rows inserted so far, and
                            // is handed to each placeholder through setHeadingRows.
                            if (pri.headingCounter > 0) {
                                pri.headingRows += rangeOBSheading1.getLines();
                            }

                            if (rangeOBSfooter1.isDefined()
                                    && pri.headingCounter > 0) {
                                pri.usePrevious();
                                populateObservationDetailPlaceholder(pri, placeholdersOBSinSheet, rangeOBSfooter1,
                                        SECTION_FOOTER, 0, pri.footerCounter > 0);
                                pri.headingRows += rangeOBSfooter1.getLines();
                                pri.currentRow += rangeOBSfooter1.getLines();
                                pri.footerCounter++;
                            }
                            if (rangeOBSheading1.isDefined()) {
                                pri.useCurrent();
                                populateObservationDetailPlaceholder(pri, placeholdersOBSinSheet, rangeOBSheading1,
                                        SECTION_HEADER, 0, pri.headingCounter > 0);

                                pri.headingCounter++;
                            }
                            heading1Value = newHeadingValue;
                        }
                    }
                }
                // The loop allows one pass per observation image, but goes past index 0 only with
                // image-repeat tags. It also stops after a block whose placeholders hold no image.
                for (int imageIndex = 0; imageIndex < Math.max(pri.obsImages.size(), 1)
                        && ((imageIndex <= 0) || imageRepeatInRow); imageIndex++) {
                    // at least one row; one row per image only if image repeat placeholders are in use

                    int rowFromTotal = rangeOBSheading1.isDefined() ? rangeOBSheading1.rowFrom : rangeOBS.rowFrom;
                    // Example: heading on row 3 (1 line), item rows 4 to 5 (2 lines), no footer,
                    // one heading written. The first item lands on 3 + 0 + 1 + 0 = 4 and the
                    // second on 3 + 2 + 1 + 0 = 6. Without a heading, the sum starts at the item
                    // block's first row.
                    int headerRowTotal = rangeOBSheading1.isDefined() ? pri.headingCounter * rangeOBSheading1.getLines() : 0;
                    int footerRowTotal = rangeOBSfooter1.isDefined() ? pri.footerCounter * rangeOBSfooter1.getLines() : 0;
                    int itemRowTotal = pri.itemCounter * rangeOBS.getLines();
                    pri.currentRow = rowFromTotal + itemRowTotal + headerRowTotal + footerRowTotal;
                    pri.project.getLogger().fine("Calculating current row as " + pri.currentRow + " = " + rowFromTotal + " + " + itemRowTotal + " + "
                            + headerRowTotal + " + " + footerRowTotal);

                    pri.useCurrent();
                    populateObservationDetailPlaceholder(pri, placeholdersOBSinSheet, rangeOBS,
                            SECTION_ITEMS, imageIndex, historyCount + imageIndex > 0);

                    // Until the first footer is written, every item after the first pushes the
                    // template footer rows down by the block height. Footers copy their template
                    // from the range rows plus footerShift. With 2-line items, the second item
                    // brings footerShift to 2 and the third to 4.
                    if (pri.footerCounter == 0 && pri.itemCounter > 0) {
                        // the original footer rows move down with each inserted observation row
                        pri.footerShift += rangeOBS.getLines();
                        pri.project.getLogger().fine("Increasing shift for original footer rows to " + pri.footerShift);
                    }

                    //check for image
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
                    // Counts blocks, so each image repeat and each history repeat counts as an
                    // item and moves the following rows.
                    pri.itemCounter++;

                    // lastLocId decides newLocation in the next call. updatePrevious keeps this
                    // item's data for the footer written when the next group begins.
                    pri.lastLocId = pri.locId;
                    pri.updatePrevious();

                    if (!imageInRow) {
                        break;
                    }
                    firstImage = false;
                }

                historyCount++;
                // Without history tags, only the first history produces a block.
                if (!historyInRow) {
                    break;
                }
            }

        }

        // footer for the last group
        if (headingAttributeType != null && headingAttributeCode != null) {
            // Writes the footer of the last group, but only when a footer range exists and at
            // least one heading was written. useCurrent equals the last item's data here, since
            // updatePrevious ran after it. An imageIndex of -1 fills the details, sets
            // obs.image-file to rep.textNoImage and skips obs.image-numbers.
            pri.currentRow = rangeOBSheading1.rowFrom
                    + pri.itemCounter * rangeOBS.getLines()
                    + (pri.headingCounter) * rangeOBSheading1.getLines()
                    + (pri.footerCounter) * rangeOBSfooter1.getLines();
            if (pri.headingCounter > 0) {
                pri.headingRows += rangeOBSheading1.getLines();
            }
            if (rangeOBSfooter1.isDefined()
                    && pri.headingCounter > 0) {
                pri.useCurrent();
                populateObservationDetailPlaceholder(pri, placeholdersOBSinSheet, rangeOBSfooter1,
                        SECTION_FOOTER, -1, pri.footerCounter > 0);
                pri.headingRows += rangeOBSfooter1.getLines();
                pri.currentRow += rangeOBSfooter1.getLines();
                pri.footerCounter++;
            }
        }

        // Conditional formats are extended by the item rows only; heading and footer rows are not
        // counted.
        updateConditionalFormatting(pri.sh, pri.itemCounter * rangeOBS.getLines());

        // Image post-population runs once for the whole list, after all blocks are placed.
        for (PlaceholderLocation placeholder : placeholdersOBSinSheet) {
            if (placeholder.hasPostPopulateTargets()) {
                placeholder.postPopulateImages();
            }
        }

        return pri.itemCounter;
    }

    /**
     * Populate detail placeholder
     *
     * @param pri the current state of the observation list
     * @param phs the placeholders used
     * @param range the original row range
     * @param section type of section (header, item or footer)
     * @param imageIndex index of the selected image; details are only written for an index of 0 or less
     * @param shiftRows not evaluated
     */
    private void populateObservationDetailPlaceholder(PlaceholderRangeImplementation pri, ArrayList<PlaceholderLocation> phs, RowRange range, int section, int imageIndex, boolean shiftRows) {
        // A block shows a new location when no block was written before, or when its location id
        // differs from the previous block's. This decides below whether location details are
        // refreshed.
        boolean newLocation = pri.lastLocId < 0 || pri.locId != pri.lastLocId;

        String sectionDef = "observation";
        switch (section) {
            case SECTION_HEADER:
                sectionDef = "header";
                break;
            case SECTION_FOOTER:
                sectionDef = "footer";
                break;
            default:
        }

        pri.project.getLogger().fine("Adding " + sectionDef
                + " to row " + pri.currentRow + " (header=" + pri.headingCounter
                + " item=" + pri.itemCounter + " footer=" + pri.footerCounter + ")");

        // The first heading, item or footer uses the template rows in place. A later one first
        // moves the rows from currentRow down by the section height (when currentRow lies within
        // the sheet) and copies the template rows into the gap. Example: items on rows 4 to 5 and
        // currentRow 6 move rows 6 onward down by 2 and copy rows 4 and 5 to 6 and 7. Footer
        // templates are read footerShift rows lower.
        if ((section == SECTION_HEADER && pri.headingCounter > 0)
                || (section == SECTION_ITEMS && pri.itemCounter > 0)
                || (section == SECTION_FOOTER && pri.footerCounter > 0)) {
            // add additional row(s) if the section was written before
            int r2 = pri.sh.getLastRowNum();
            if (pri.currentRow <= r2) {
                pri.project.getLogger().fine("... therefore inserting " + range.getLines() + " rows at "
                        + pri.currentRow + " with last row " + r2);
                pri.sh.shiftRows(pri.currentRow, r2, range.getLines());
            }
            int shiftForFooter = 0;
            if (section == SECTION_FOOTER) {
                shiftForFooter = pri.footerShift;
            }
            pri.project.getLogger().fine("... therefore copying " + range.getLines() + " rows from row "
                    + (range.rowFrom + shiftForFooter)
                    + " to "
                    + (pri.currentRow));
            for (int row = range.rowFrom + shiftForFooter; row <= range.rowTo + shiftForFooter; row++) {
                PlaceholderLocation.copyRow(wb, pri.sh, row, pri.currentRow + (row - range.rowFrom - shiftForFooter));
            }
        }

        // The location id of the active data names the plan-snippet files; it is -1 when there is
        // no location.
        long locId = pri.loc == null ? -1 : pri.loc.getId();

        // write observation details to current row
        for (PlaceholderLocation placeholderCell : phs) {
            // Only placeholders whose template row lies in this section's range are filled; the
            // others belong to another section.
            if (!range.inRange(placeholderCell.getRow())) {
                continue;
            }

            // resetContent clears the values of the previous block, so nothing carries over
            // between blocks.
            placeholderCell.resetContent();
            placeholderCell.ignoreMergedRegions();

            if (placeholderCell.hasPlaceholder("#!#obs.rowheight#!#")) {
                placeholderCell.maintainRowHeight();
            }
            placeholderCell.setHeadingRows(pri.headingRows);

            // location/observation/history details only for the first image
            if (imageIndex <= 0) {
                populateReportDetails(placeholderCell, pri.projectElement);

                // observation types: 1 = defect, 3 = info, 4 = task
                for (CmsAttribute att : pri.obs.getAttributes()) {
                    // The "type" attribute is skipped here. For "status", done and open texts
                    // appear only for types 4 and 1, and other types get an empty value. Other
                    // attributes show their value, or rep.textNoContent when empty.
                    if ("type".equals(att.getCode())) {
                        // written via #!#obs.observation-type#!#
                    } else if ("status".equals(att.getCode())) {
                        if (pri.obs.isOfType(4)
                                || pri.obs.isOfType(1)) {
                            placeholderCell.setContent("#!#obs.observation-" + att.getCode() + "#!#", ((BooleanAttribute) att).isSet() ? rep.textStatusDone : rep.textStatusOpen);
                        } else {
                            placeholderCell.setContent("#!#obs.observation-" + att.getCode() + "#!#", "");
                        }
                    } else {
                        placeholderCell.setContent("#!#obs.observation-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                    }
                }
                // observationCounter counts histories processed, not rows, so the image repeats of
                // one history share the same number.
                placeholderCell.setContent("#!#obs.counter#!#", Integer.toString(pri.observationCounter));
                // The creator is resolved through the datastorage from the meta_iduser attribute.
                placeholderCell.setContent("#!#obs.creator#!#",
                        ThemisApplication.getInstance().getProject().getDatastorage().checkUser(
                        pri.obs.getLongAttribute("meta_iduser").getLong()));
                placeholderCell.setContent("#!#obs.uuid#!#", pri.obs.getUUIDasString());
                placeholderCell.setContent("#!#obs.id#!#", Long.toString(pri.obs.getId()));
                placeholderCell.setContent("#!#obs.observation-type#!#", pri.observationtype);
                // Built only when the tag is present: the event dates of all histories, formatted
                // in the application's time zone and joined with ", ". Histories without a date
                // are skipped.
                if (placeholderCell.hasPlaceholder("#!#obs.histories-dates#!#")) {
                    List<CmsElement> hists = pri.obs.getHistories();
                    ArrayList<String> dates = new ArrayList<>();
                    for (CmsElement h : hists) {
                        Date dt = h.getDateAttribute("eventdate").getDate();
                        if (dt != null) {
                            dates.add(Util.formatDate(dt, Util.DATE_READ,
                                    ThemisApplication.getInstance().getTimeZone()));
                        }
                    }
                    placeholderCell.setContent("#!#obs.histories-dates#!#", Util.toString(dates, ", "));
                }
                placeholderCell.setContent("#!#obs.histories-count#!#", Integer.toString(pri.obs.getHistories().size()));

                // History attributes are written as follows. "done" shows done or open for types 4
                // and 1, and an empty value otherwise. "duedate" is empty for type 3. Attributes
                // of type 1 show "Ja" when non-empty and "Nein" when empty. The rest show their
                // value, or rep.textNoContent when empty.
                for (CmsAttribute att : pri.hist.getAttributes()) {
                    if ("done".equals(att.getCode())) {
                        if (pri.obs.isOfType(4)
                                || pri.obs.isOfType(1)) {
                            placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", ((BooleanAttribute) att).isSet() ? rep.textStatusDone : rep.textStatusOpen);
                        } else {
                            placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", "");
                        }
                    } else if ("duedate".equals(att.getCode())) {
                        if (pri.obs.isOfType(3)) {
                            placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", "");
                        } else {
                            placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                        }
                    } else if (att.isOfType(1)) {
                        placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", att.getValue().equals("") ? "Nein" : "Ja");
                    } else {
                        placeholderCell.setContent("#!#obs.history-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                    }
                }

                //contact
                if (pri.contact != null && settings.getObservationAttribute("responsible").isUsed()) {
                    // Contact details are written only when there is a contact and the responsible
                    // attribute is in use in the settings.
                    for (CmsAttribute att : pri.contact.getAttributes()) {
                        placeholderCell.setContent("#!#obs.contact-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                    }
                }

                if (pri.loc != null) {

                    // Location attributes are set only for a new location, for placeholders that
                    // repeat per observation, or when the placeholder reports changed content;
                    // otherwise they are not set in this block.
                    for (CmsAttribute att : pri.loc.getAttributes()) {
                        if (!(newLocation || placeholderCell.repeatForEachObservation()
                                || placeholderCell.hasContentChanged())) {
                            continue;
                        }

                        // An empty plan shows the bundle's no-map text. The icon tag takes the
                        // first file of the related icon element, and is left unset when there is
                        // no relation or no file.
                        if (att.getCode().equals("plan")) {
                            placeholderCell.setContent("#!#obs.location-" + att.getCode() + "#!#", att.getValue().equals("") ? ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.noMap.text") : att.getValue());
                        } else if (att.getCode().equals("icon")) {
                            if (!pri.loc.getRelationAttribute("icon").isEmpty()) {
                                CmsElement icon = getIcon(pri.loc.getRelationAttribute("icon").getFirstElementId());
                                if (!icon.getUploadAttribute("file").getUploadItems().isEmpty()) {
                                    placeholderCell.setContent("#!#obs.location-icon#!#", icon.getUploadAttribute("file").getFirstUploadItem(), null);
                                }
                            }
                        } else {
                            placeholderCell.setContent("#!#obs.location-" + att.getCode() + "#!#", att.getValue().equals("") ? rep.textNoContent : att.getValue());
                        }
                    }

                    placeholderCell.setContent("#!#obs.location-fullnumber#!#", pri.loc.getFullNumber());
                    placeholderCell.setContent("#!#obs.location-uuid#!#", pri.loc.getUUID().toString());

                    // location documents and images only if location changed from previous
                    if (newLocation
                            || placeholderCell.repeatForEachObservation()) {
                        // The location document summary, the location images and the per-location
                        // snippet follow the same new-location rule, while the plain snippet
                        // further down is set for every block. The summary lists the titles of the
                        // related infos, one per line.
                        if (placeholderCell.hasPlaceholder("#!#obs.location-document-summary#!#")) {
                            StringBuilder sb = new StringBuilder();
                            boolean firstInfo = true;
                            for (CmsElementSummary ele : pri.loc.getRelationAttribute("infos").getElements()) {
                                if (!firstInfo) {
                                    sb.append("\n");
                                }
                                sb.append(ele.getTitle());
                                firstInfo = false;
                            }
                            placeholderCell.setContent("#!#obs.location-document-summary#!#",sb.toString());
                        }
                        int locImageCount = 1;
                        String locationImageNumbers = "";
                        // Items with upload detail 2 are skipped. The image number in the tag
                        // names advances only when this placeholder took some tag of that number,
                        // so the image N tags receive the N-th item that matched. The
                        // getImageNumber values of the used items are collected as a comma list
                        // such as "3,5".
                        for (UploadItem item : pri.locImages) {
                            if (item.getUploadDetail() != 2L) {
                                boolean phWithImage = false;
                                phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-file#!#", item, pri.project.getDrawings(item.getId()));
                                phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-info#!#", item.getFileInfo());
                                phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-filename#!#", item.getName());
                                phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-comment#!#", item.getFileComment());
                                if (placeholderCell.hasPlaceholder("#!#obs.location-image" + locImageCount + "-number#!#")) {
                                    phWithImage = phWithImage | placeholderCell.setContent("#!#obs.location-image" + locImageCount + "-number#!#", Integer.toString(ph.getImageNumber(item)));
                                }
                                if (phWithImage) {
                                    locationImageNumbers = locationImageNumbers + (locImageCount > 1 ? "," : "") + Integer.toString(ph.getImageNumber(item));
                                    locImageCount++;
                                }
                            }
                        }
                        placeholderCell.setContent("#!#obs.location-image-numbers#!#", locationImageNumbers);

                        // The file name is built from the location id and the snippet size:
                        // location 42 with size S gives 42_S.jpg in the project's snippet folder.
                        placeholderCell.setContent("#!#obs.location-plansnippet-per-location#!#", new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), locId + "_" + rep.getPlanSnippetSize() + ".jpg"));
                    }
                    placeholderCell.setContent("#!#obs.location-plansnippet#!#", new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), locId + "_" + rep.getPlanSnippetSize() + ".jpg"));

                    placeholderCell.setContent("#!#obs.location-buildingtitle#!#", pri.loc.getBuildingTitle());

                }

                // Built only when the tag is present: the titles of the observation's related
                // infos, one per line.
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
                    placeholderCell.setContent("#!#obs.document-summary#!#",sb.toString());
                }
            }

            // all images
            int imagecount = 1;
            // Observation images use the same numbering rule as location images, and are set in
            // every block, image repeats included.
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
                        observationImageNumbers = observationImageNumbers + (imagecount > 1 ? "," : "") + Integer.toString(ph.getImageNumber(item));
                        imagecount++;
                    }
                }
            }
            // The number list is set only for the first image block; repeats and the closing
            // footer (-1) leave it out.
            if (imageIndex == 0) {
                placeholderCell.setContent("#!#obs.image-numbers#!#", observationImageNumbers);
            }

            // selected image
            if (!pri.obsImages.isEmpty() && imageIndex >= 0 && imageIndex < pri.obsImages.size()) {
                // The block's own image is obsImages[imageIndex]. An index out of range, such as
                // -1 for the last footer, sets obs.image-file to rep.textNoImage instead.
                UploadItem item = pri.obsImages.get(imageIndex);
                placeholderCell.setContent("#!#obs.image-number#!#", Integer.toString(ph.getImageNumber(item)).equals("") ? rep.textNoContent : Integer.toString(ph.getImageNumber(item)));
                placeholderCell.setContent("#!#obs.image-comment#!#", item.getFileComment().equals("") ? rep.textNoContent : item.getFileComment());
                placeholderCell.setContent("#!#obs.image-info#!#", item.getFileInfo().equals("") ? rep.textNoContent : item.getFileInfo());
                placeholderCell.setContent("#!#obs.image-filename#!#", item.getName().equals("") ? rep.textNoContent : item.getName());
                placeholderCell.setContent("#!#obs.image-file#!#", item, pri.project.getDrawings(item.getId()));
            } else {
                placeholderCell.setContent("#!#obs.image-file#!#", rep.textNoImage);
            }
            // The target row is the block start plus the offset of the template row within the
            // range. Example: range 4 to 5, placeholder on row 5 and currentRow 8 give row 9.
            placeholderCell.setSheetRow(pri.currentRow + placeholderCell.getRow() - range.rowFrom);

            // pagebreak optionally added after some observations

            if (placeholderCell.hasPlaceholder("#!#obs.pagebreak#!#")) {
                placeholderCell.writePageBreak(pri.itemCounter);
            }
            // pagebreaks (#!#obs.pagebreak-n#!#, n = 1..10) after every n-th item
            for (int ii = 1; ii <= 10; ii++) {
                // Example for obs.pagebreak-3: (itemCounter + 1) % 3 == 0 holds for itemCounter 2,
                // 5 and 8, that is after the 3rd, 6th and 9th block. Only n from 1 to 10 is
                // checked.
                if (placeholderCell.hasPlaceholder("#!#obs.pagebreak-" + ii + "#!#")) {
                    if ((pri.itemCounter + 1) % ii == 0) {
                        placeholderCell.writePageBreak(pri.itemCounter);
                    }
                }
            }

            // write data
            // for additional images only cells with image placeholders are filled, the others are cleared
            if (imageIndex > 0 && !placeholderCell.hasImagePlaceholder()) {
                placeholderCell.writeToCell(wb, "", pri.itemCounter);
            } else {
                placeholderCell.writeToCell(wb, pri.itemCounter);
            }

        }


    }

    private void xxxxx() {
    }

    /**
     * Builds one row per group of observations, starting at the AGG template row. The
     * agg.group=... key names the grouping attribute, lower-cased, and every other agg.* key is
     * aggregated. Without a group key nothing is written, and the blanked template cells stay
     * empty.
     */
    private void populateStatistics(int sheetNo) {

        ArrayList<PlaceholderLocation> placeholders = getPlaceholdersAGG(sheetNo);

        if (placeholders.isEmpty()) {
            return;
        }

        //find out the grouping attribute
        String groupatt = null;
        ArrayList<String> aggAttributes = new ArrayList<>();
        // Keys are kept with their "=..." part, since getAggregationAttribute parses both halves
        // and setContent uses the whole key as the tag.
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
        if (groupatt == null) {
            return;
        }

        aggregation.clear();
        int countloc = 0;
        int countobs = 0;
        ArrayList<Long> usedLocationIds = new ArrayList<>();
        for (Long id : observationIds) {
            CmsObservation obs = getObservation(id);
            long locid = obs.getRelationAttribute("location").getFirstElementId();
            CmsLocation loc;
            if (locid >= 0) {
                loc = getLocation(locid);
            } else {
                loc = null;
            }

            // The attribute code is the text after the prefix. obs.location-abc (a 13-character
            // prefix) gives abc, read from the location. obs.observation-abc (16) and
            // obs.history-abc (12) give abc, read from the observation. A missing value groups
            // under "undefined".
            String groupvalue = null;
            if (groupatt.startsWith("obs.location")) {
                groupvalue = loc == null ? null : loc.getAttributeValue(groupatt.substring(13));
            } else if (groupatt.startsWith("obs.observation")) {
                groupvalue = obs.getAttributeValue(groupatt.substring(16));
            } else if (groupatt.startsWith("obs.history")) {
                groupvalue = obs.getAttributeValue(groupatt.substring(12));
            }
            if (groupvalue == null) {
                groupvalue = "undefined";
            }

            //location info
            for (String key : aggAttributes) {
                // Every key is offered first to the location and then to the observation;
                // getAggregationAttribute drops the element whose type does not match the key.
                getAggregationAttribute(key, groupvalue, loc, countloc);
            }
            if (loc != null) {
                usedLocationIds.add(loc.getId());
            }
            countloc++;

            //observation info
            for (String key : aggAttributes) {
                getAggregationAttribute(key, groupvalue, obs, countobs);
            }
            countobs++;
        }

        // The row and sheet of the first AGG placeholder serve as the template for every group
        // row.
        int placeholderRow = placeholders.get(0).getRow();

        Sheet sh = wb.getSheetAt(placeholders.get(0).sheet);

        int colMin = -1;
        int colMax = -1;
        for (PlaceholderLocation ph : placeholders) {
            colMin = colMin < 0 ? ph.col : Math.min(colMin, ph.col);
            colMax = colMax < 0 ? ph.col : Math.max(colMax, ph.col);
        }

        //insert empty rows
        int rowcount = 0;
        // One row is written per group, in HashMap iteration order, which is not sorted by group
        // value.
        for (String key : aggregation.keySet()) {
            HashMap<String, String> map = aggregation.get(key);

            // copy row for each statistic group
            for (int col = colMin; col <= colMax; col++) {
                PlaceholderLocation.copyStyle(sh, col, placeholderRow, placeholderRow + rowcount);
            }

            // write group-by value and aggregated values
            for (PlaceholderLocation placeholder : placeholders) {
                placeholder.resetContent();

                // AGG.counter is 1-based: the first group row shows 1.
                placeholder.setContent("#!#AGG.counter#!#", Integer.toString(rowcount + 1));

                for (String aggkey : aggAttributes) {
                    // A key with no value for this group passes null to setContent.
                    placeholder.setContent("#!#" + aggkey + "#!#", map.get(aggkey));
                }

                placeholder.writeToCell(wb, rowcount);
            }

            // shift all following rows
            int lastRow = sh.getLastRowNum();
            // Rows below are moved down by one so the next group gets a fresh row, the same way as
            // in populateDocuments.
            if (placeholderRow + rowcount + 1 <= lastRow) {
                sh.shiftRows(placeholderRow + rowcount + 1, lastRow, 1);
            }
            rowcount++;


        }


    }

    /**
     * Parses a key such as agg.sum=obs.location-abc into aggtype sum, element type location and
     * code abc; without a '-' (obs.abc), the type is observation. Elements of the wrong type are
     * skipped, and otherwise the value is folded into the group's map. A parse failure, a missing
     * '=' or a non-numeric value for sum or avg is swallowed, and that element is skipped.
     */
    private void getAggregationAttribute(String key, String group, CmsElement ele, int count) {
        //check for correct object type
        try {
            String[] spec = key.split("=");
            String[] agg = spec[0].split("\\.");
            String aggtype = agg[1].toLowerCase();
            String[] attspec = spec[1].split("\\.");
            String[] att = attspec[1].split("-");
            String elementtype = att.length == 1 ? "observation" : att[0];
            String attcode = att.length == 1 ? att[0].toLowerCase() : att[1].toLowerCase();
            if ("history".equalsIgnoreCase(elementtype) || "observation".equalsIgnoreCase(elementtype)) {
                if (!ele.getElementcode().equals("observation")) {
                    return;
                }
            } else if ("location".equalsIgnoreCase(elementtype)) {
                if (!ele.getElementcode().equals("location")) {
                    return;
                }
            }

            String value = ele.getAttributeValue(attcode);

            boolean isfirst = false;
            HashMap<String, String> m = aggregation.get(group);
            if (m == null) {
                m = new HashMap<>();
                isfirst = true;
            }

            String currentstr = m.get(key);
            // A null value still reaches the put below, so the group gets a map and later a row,
            // even when only count adds anything.
            if (value != null || aggtype.equals("count")) {
                // sum keeps a running total, passes it through Util.round with 4 places, and
                // stores it as text.
                if (aggtype.equals("sum")) {
                    double v = Double.parseDouble(value);
                    double currentdbl = currentstr == null ? 0 : Double.parseDouble(currentstr);
                    currentdbl += v;
                    m.put(key, Double.toString(Util.round(currentdbl, 4)));
                } else if (aggtype.equals("avg")) {
                    // avg keeps a running mean, with the count stored under key#n. Values 2, 4 and
                    // 9 give 2 (n=1), then (2*1+4)/2 = 3 (n=2), then (3*2+9)/3 = 5 (n=3).
                    double v = Double.parseDouble(value);
                    double currentdbl = currentstr == null ? 0 : Double.parseDouble(currentstr);
                    String nstr = m.get(key + "#n");
                    int n = nstr == null ? 0 : Integer.parseInt(nstr);
                    currentdbl = (currentdbl * n + v) / (n + 1);
                    m.put(key, Double.toString(currentdbl));
                    m.put(key + "#n", Integer.toString(n + 1));
                } else if (aggtype.equals("first")) {
                    // first keeps the first non-null value of the group.
                    if (!m.containsKey(key)) {
                        m.put(key, value);
                    }
                } else if (aggtype.equals("count")) {
                    // count counts every element of the matching type in the group, including
                    // those without a value.
                    int currentdbl = currentstr == null ? 0 : Integer.parseInt(currentstr);
                    currentdbl++;
                    m.put(key, Integer.toString(currentdbl));
                }
            }
            aggregation.put(group, m);
        } catch (Exception ex) {
        }
    }

    /**
     * Extends each existing conditional format downwards by Math.max(rowcount - 1, 0) rows; A5:C5
     * with rowcount 4 becomes A5:C8. Each rule is added again with the extended ranges. The iimax
     * originals are then removed one by one at index 0, leaving the added formats in place.
     */
    private void updateConditionalFormatting(Sheet sh, int rowcount) {

        SheetConditionalFormatting sheetCF = sh.getSheetConditionalFormatting();
        int iimax = sheetCF.getNumConditionalFormattings();

        for (int ii = 0; ii < iimax; ii++) {
            ConditionalFormatting cf = sheetCF.getConditionalFormattingAt(ii);
            ConditionalFormattingRule[] rules = new ConditionalFormattingRule[cf.getNumberOfRules()];
            CellRangeAddress[] cellrange = cf.getFormattingRanges();
            for (int jj = 0; jj < cellrange.length; jj++) {
                cellrange[jj].setLastRow(cellrange[jj].getLastRow() + Math.max(rowcount - 1, 0));
            }
            for (int jj = 0; jj < cf.getNumberOfRules(); jj++) {
                rules[jj] = cf.getRule(jj);
            }
            try {
                for (ConditionalFormattingRule rule : rules) {
                    sheetCF.addConditionalFormatting(cellrange, rule);
                }
            } catch (IllegalArgumentException ex) {
                // Adding fails when a format would get more than three rules. Only that message
                // produces a dialog; other IllegalArgumentExceptions are dropped.
                if ("Number of rules must not exceed 3".equals(ex.getMessage())) {
                    Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("IN DER PROTOKOLL-VORLAGE SIND FÜR MIND. EINE ZELLE MEHR ALS 3 BEDINGTE FORMATIERUNGEN DEFINIERT. DIES IST NICHT MÖGLICH."));
                }
            }
        }
        // remove the original formattings, the extended copies remain
        for (int ii = 0; ii < iimax; ii++) {
            sheetCF.removeConditionalFormatting(0);
        }
    }

    /**
     * Writes the workbook to f and closes the stream in finally. A FileNotFoundException, raised
     * for instance when the file cannot be opened for writing, shows the bundle's file-opened
     * message. Other I/O errors show the general export error.
     */
    private void writeToFile(File f) {
        int phCount = 147;
        String fn = Util.getFileNameWithoutExtension(f);
        if (!(wb instanceof XSSFWorkbook)) {
            f = new File(f.getParentFile(), fn + ".xls");
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            wb.write(fos);
        } catch (FileNotFoundException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.errorFileOpened.text"));
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/export/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
            }
        }
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersPG(int sheet) {
        return getPlaceholdersForSheet(placeholdersPG, sheet);
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersREP(int sheet) {
        return getPlaceholdersForSheet(placeholdersREP, sheet);
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersDOC(int sheet) {
        return getPlaceholdersForSheet(placeholdersDOC, sheet);
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersAGG(int sheet) {
        return getPlaceholdersForSheet(placeholdersAGG, sheet);
    }

    /**
     * Returns a new list with the given sheet's entries in their original order, so changing it
     * leaves the source list unchanged.
     */
    private ArrayList<PlaceholderLocation> getPlaceholdersForSheet(ArrayList<PlaceholderLocation> placeholdersAll, int sheet) {
        ArrayList<PlaceholderLocation> placeholders = new ArrayList<>();
        for (PlaceholderLocation ph : placeholdersAll) {
            if (ph.sheet == sheet) {
                placeholders.add(ph);
            }
        }
        return placeholders;
    }

    /**
     * Checks the sheet's OBS, LOC and PG placeholders for a snippet tag, and returns on the first
     * hit.
     */
    private boolean planSnippetsIncludedInSheet(int sheetNo) {
        boolean result = false;
        for (PlaceholderLocation ph : this.getPlaceholdersForSheet(placeholdersOBS, sheetNo)) {
            if (ph.hasPlaceholder("#!#obs.location-plansnippet#!#")
                    || ph.hasPlaceholder("#!#obs.location-plansnippet-per-location#!#")) {
                return true;
            }
        }
        for (PlaceholderLocation ph : this.getPlaceholdersForSheet(placeholdersLOC, sheetNo)) {
            if (ph.hasPlaceholder("#!#loc.plan-snippet#!#")) {
                return true;
            }
        }
        for (PlaceholderLocation ph : this.getPlaceholdersForSheet(placeholdersPG, sheetNo)) {
            if (ph.hasPlaceholder("#!#pg.plan-snippet#!#")) {
                return true;
            }
        }
        return result;
    }

    /**
     * Returns the smallest and largest template rows among the given placeholders, or an undefined
     * range for an empty list.
     */
    private RowRange getRowRange(ArrayList<PlaceholderLocation> phs) {
        RowRange r = new RowRange();
        for (PlaceholderLocation ph : phs) {
            r.update(ph);
        }
        return r;
    }

    /**
     * The table-layout callbacks of the base class have empty bodies here: the template is filled
     * directly, and nothing in this class calls them.
     */
    @Override
    protected void addPagebreak() {
        // not used (handled in other program logic)
    }

    @Override
    protected float getPageWidth() {
        // not used (handled in other program logic)
        return 1;
    }

    @Override
    protected void addTable() {
        // not used (handled in other program logic)
    }

    @Override
    protected boolean hasTable() {
        // not used (handled in other program logic)
        return false;
    }

    @Override
    protected void createTable(float[] colWidthCm, int noOfHeaderRows) {
        // not used (handled in other program logic)
    }

    @Override
    protected void createCell(String c, LayoutCell l, Color cBG) {
        // not used (handled in other program logic)
    }

    @Override
    protected void createImageCell(LayoutCell cell, ArrayList<SimpleGeometry> drawings,
            File imagefile, float colPixels) {
        // not used (handled in other program logic)
    }

    @Override
    protected void createMultipleImageCell(LayoutCell l,
            ArrayList<ImageSpecification> imageUploadItems,
            float imageWidth, float cellWidth) {
        // not used (handled in other program logic)
    }

    @Override
    protected void setCellColSpan(int cols) {
        // not used (handled in other program logic)
    }

    @Override
    protected void setCellBackground(Color c) {
        // not used (handled in other program logic)
    }

    @Override
    protected void addCellToTable() {
        // not used (handled in other program logic)
    }

    @Override
    protected void completeTableRow() {
        // not used (handled in other program logic)
    }

    /**
     * A row span in which -1 means undefined. An undefined range has 0 lines, so row formulas that
     * multiply by getLines() add nothing for a missing heading or footer.
     */
    class RowRange {

        int rowFrom = -1;
        int rowTo = -1;

        protected boolean isDefined() {
            return rowFrom >= 0;
        }

        protected boolean inRange(int row) {
            return row >= rowFrom && row <= rowTo;
        }

        protected int getLines() {
            return isDefined() ? rowTo - rowFrom + 1 : 0;
        }

        protected void update(PlaceholderLocation ph) {
            // update widens the range to include the placeholder's row; rows 7, 4 and 9 give 4 to
            // 9, that is 6 lines.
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

    /**
     * Holds the state of one observation-list run. The curr* fields hold the element being
     * processed, the prev* fields the data of the last written item, and the unprefixed fields the
     * data actually written. useCurrent and usePrevious copy one set into the unprefixed fields
     * before a section is filled. The counters record the heading, item and footer blocks already
     * written, and decide row positions.
     */
    class PlaceholderRangeImplementation {

        /**
         * The project and its project element are taken when the object is built;
         * populateObservationDetails creates a new instance on each call.
         */
        ThemisProject project = ThemisApplication.getInstance().getProject();
        XSSFSheet sh;
        ArrayList<PlaceholderLocation> phs;
        RowRange range;
        CmsProject projectElement = project.getProjectElement();
        CmsObservation obs;
        CmsElement hist;
        CmsLocation loc;
        CmsCompany contact;
        String observationtype;
        CmsObservation prevobs;
        CmsElement prevhist;
        CmsLocation prevloc;
        CmsCompany prevcontact;
        String prevobservationtype;
        CmsObservation currobs;
        CmsElement currhist;
        CmsLocation currloc;
        CmsCompany currcontact;
        String currobservationtype;
        int itemCounter = 0;
        int headingCounter = 0;
        int footerCounter = 0;
        int headingRows = 0;
        int observationCounter = 0;
        int imageCounter = 1;
        long locId;
        /**
         * Starts at -99 so the first block always sees a new location.
         */
        long lastLocId = -99;
        int currentRow = -1;
        boolean newLocation;
        boolean isHeading;
        int footerShift = 0;
        List<UploadItem> locImages;
        List<UploadItem> obsImages;
        int imageIndex;

        public PlaceholderRangeImplementation() {
        }

        /**
         * Called after each item, so a footer written at the next group change shows the last item
         * of the closing group.
         */
        public void updatePrevious() {
            prevobs = currobs;
            prevhist = currhist;
            prevloc = currloc;
            prevcontact = currcontact;
            prevobservationtype = currobservationtype;
        }

        /**
         * Used for a group footer, which belongs to the group that just ended; useCurrent serves
         * headings, items and the final footer.
         */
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

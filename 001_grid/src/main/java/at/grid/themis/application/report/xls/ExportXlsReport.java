/*
 * Fills a spreadsheet template workbook with project, event, observation, location, document and
 * aggregated data, by finding every cell, header and footer text containing #!# placeholders and
 * replacing them with values. The constructor picks the template source and loads the two
 * placeholder mapping tables. Callers then set options through the setters and call export, which
 * reads the template once and, for every sheet, reloads records, documents and plan snippets and
 * runs the populate steps in a fixed order before writing the file. Placeholders are sorted at
 * read time into per-category lists held in fields, and the populate steps share those lists, the
 * element caches and the per-sheet parameter map. Rows are grown by copying a template row's style
 * downward and shifting later rows, so each step tracks a row offset from its placeholder row.
 */
package at.grid.themis.application.report.xls;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.report.PlaceholderLocation;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.PlanSnippetGenerator;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.util.CellReference;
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
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Subclass of ReportGenerator whose output comes from export; the table-layout hooks at the end of
 * the class have empty bodies or return constants, and locationIds, documentIds, progress, rep and
 * app are inherited fields.
 */
public class ExportXlsReport extends ReportGenerator {

    /**
     * Replaced by the workbook read from the template in readTemplateFile; writeToFile later
     * checks whether it is an XSSFWorkbook to decide the file extension.
     */
    Workbook wb = new XSSFWorkbook();
    /**
     * Null until readTemplateFile runs, and needed for every hyperlink created in
     * populateDocuments and populateObservationDetails, so those steps depend on the template
     * having been read first.
     */
    CreationHelper createHelper;
    /**
     * The constructor sets at most one of these two sources; export opens the URL when it is set
     * and otherwise the file.
     */
    File templateFile;
    URL templateURL;
    /**
     * placeholder_v2_v3 maps old placeholder text, minus its first three characters, to the
     * current form; placeholder_mapping maps lower-case keys to current keys. Both are loaded only
     * when a template exists, and definePlaceholder reads both.
     */
    Properties placeholder_v2_v3, placeholder_mapping;
    boolean includeHistories = false;
    boolean includeDocuments = false;
    boolean includePlanSnippets = false;
    /**
     * Set by setReportInformation; populateReportDetails calls equals on each of these, so they
     * need to be set before export runs.
     */
    String protNumber, protAuthor, protVersion, protDistribution, protDistribution2;
    File protSignature1File = null, protSignature2File = null;
    String sort;
    /**
     * Left null by the caller, readData replaces it with the report's own event on the first
     * sheet, and that value then stays for later sheets.
     */
    CmsEvent event = null;
    boolean onlySelectedObservations = false;
    /**
     * Receives every placeholder whose text contains "#!#rep", independently of the category chain
     * in definePlaceholder, so a placeholder can sit in this list and in one of the lists below at
     * once. All lists hold placeholders from every sheet; steps filter by sheet number.
     */
    ArrayList<PlaceholderLocation> placeholdersREP = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersLOC = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersOBS = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersOBSheading1 = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersOBSheading2 = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersDOC = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersPG = new ArrayList<PlaceholderLocation>();
    ArrayList<PlaceholderLocation> placeholdersAGG = new ArrayList<PlaceholderLocation>();
    /**
     * Per sheet number, the key/value pairs found in placeholder tags of the form key=value;
     * readData reads param.sort and param.filter from it, populateObservationDetails reads
     * obsh1.attribute.
     */
    HashMap<Integer, HashMap<String, String>> parametermap = new HashMap<Integer, HashMap<String, String>>();
    private static HashMap<String, Image> icons = new HashMap<String, Image>();
    String obsHeading1Attribute = null;
    /**
     * Replaced on every call to readData with the filtered observation records for the current
     * sheet.
     */
    private List<DataRecord> records = new ArrayList<DataRecord>();
    /**
     * Keyed by info element id; loadDocuments adds entries and does not clear the map, so it keeps
     * documents found for earlier sheets.
     */
    private HashMap<Long, CmsInfo> documents = new HashMap<Long, CmsInfo>();
    /**
     * Maps an info id to a sheet cell reference such as 'Docs'!B5, built in populateDocuments and
     * used as the target of document links in observation rows.
     */
    private HashMap<Long, String> documentAddress = new HashMap<Long, String>();
    private HashMap<Long, ArrayList<Long>> locationDocuments = new HashMap<Long, ArrayList<Long>>();
    private HashMap<Long, ArrayList<Long>> observationDocuments = new HashMap<Long, ArrayList<Long>>();
    /**
     * Distinct observation ids in record order; rebuilt by readData for each sheet.
     */
    ArrayList<Long> observationIds = new ArrayList<Long>();
    /**
     * Output order for observation rows: each observation id, plus location ids that appear
     * without a new observation unless ignoreEmptyLocations is set.
     */
    ArrayList<Long> elementIds = new ArrayList<Long>();
    /**
     * Caches filled on first request by the get methods below and kept for the exporter's
     * lifetime, so all sheets share one loaded element per id.
     */
    private HashMap<Long, CmsElement> observations = new HashMap<Long, CmsElement>();
    private HashMap<Long, CmsElement> locations = new HashMap<Long, CmsElement>();
    private HashMap<Long, CmsElement> contacts = new HashMap<>();
    private HashMap<Long, CmsElement> iconItems = new HashMap<>();
    /**
     * Group value to a map of aggregation key to its current result as text; rebuilt per sheet in
     * populateStatistics.
     */
    private HashMap<String, HashMap<String, String>> aggregation = new HashMap<String, HashMap<String, String>>();
    /**
     * Counts per "group\nkey" used by the avg and count aggregations; cleared together with
     * aggregation.
     */
    private HashMap<String, Integer> aggregationCounts = new HashMap<String, Integer>();
    /**
     * Default status texts from the package bundle, replaceable through setStatusText.
     */
    private String statusOffen = ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.undone.text");
    private String statusErledigt = ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.done.text");
    private String textObservationtypeMangel = "Mangel";
    private String textObservationtypeAufgabe = "Aufgabe";
    private String textObservationtypeKontrolle = "Kontrolle";
    private String textObservationtypeInfo = "Information";
    private String textNoEvent = ThemisApplication.getInstance().getProject().getResourceText("text.noevent.info");
    private String textNoImage = ThemisApplication.getInstance().getProject().getResourceText("text.no-image");
    /**
     * Part of every plan snippet file name, "<locationId>_<size>.jpg", so it must match the size
     * the snippets were generated for.
     */
    private int planSnippetSize = 400;
    private boolean documentHyperlinkOnFile;
    private File signature1 = null;
    private boolean useIcons = true;
    /**
     * Highest numeric progress value reported so far; showProgress forwards a count only when it
     * exceeds this value.
     */
    int progressCounter = 0;
    private boolean exportAllPhotos;
    private File exportFile;

    /**
     * Its getImageForObservation flag decides whether observation rows use observation images or
     * location images.
     */
    ThemisSettings settings = ThemisApplication.getInstance().getSettings();
    private boolean ignoreEmptyLocations = false;
    private int progressMax;

    /**
     * Only a template file that exists as a regular file is used; otherwise the URL is taken. With
     * neither, the mappings stay unloaded and export stops with an error dialog.
     */
    public ExportXlsReport(CmsReport rep) {
        super(rep);
        if (rep.templateXlsFile != null && rep.templateXlsFile.isFile()) {
            templateFile = rep.templateXlsFile;
            initPlaceholderMapping();
        } else if (rep.templateURL != null) {
            templateURL = rep.templateURL;
            initPlaceholderMapping();
        }
    }

    /**
     * Loads the v2-to-v3 table from a resource next to this class and the current key mapping from
     * Placeholder; read failures are reported in dialogs, and export then continues with whatever
     * was loaded.
     */
    private void initPlaceholderMapping() {
        try {
            placeholder_v2_v3 = new Properties();
            InputStream in = this.getClass().getResourceAsStream("placeholder_v2_v3.properties");
            placeholder_v2_v3.load(in);
            in.close();
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog("error.read-placeholder-mapping", ex);
        }

        // The mapping is stored even when Placeholder reports an exception or message; the dialog
        // only informs the user.
        Placeholder ph = new Placeholder(null);
        placeholder_mapping = ph.getMapping();
        if (ph.getException() != null || ph.getExceptionMsg() != null) {
            Dialogs.getInstance().showErrorDialog(ph.getExceptionMsg(), ph.getException());
        }

    }

    /**
     * Used as the sort specification for the filter; readData overwrites it when a sheet has a
     * param.sort parameter, and the new value stays for later sheets.
     */
    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setEvent(CmsEvent ev) {
        event = ev;
    }

    public void setOnlySelected(boolean flg) {
        onlySelectedObservations = flg;
    }

    public void setIncludeHistories(boolean flg) {
        includeHistories = flg;
    }

    public void setIncludeDocuments(boolean flg) {
        includeDocuments = flg;
    }

    /**
     * Empty strings are written as "-" by populateReportDetails.
     */
    public void setReportInformation(String number, String author, String version, String distribution, String distribution2) {
        protNumber = number;
        protAuthor = author;
        protVersion = version;
        protDistribution = distribution;
        protDistribution2 = distribution2;
    }

    /**
     * Replaces the status texts, the observation type labels and the texts used when no event or
     * no image is present.
     */
    public void setStatusText(String statusOffen, String statusErledigt, String textMangel, String textAufgabe, String textKontrolle, String textInfo, String textNoEvent, String textNoImage) {
        this.statusOffen = statusOffen;
        this.statusErledigt = statusErledigt;
        this.textObservationtypeMangel = textMangel;
        this.textObservationtypeAufgabe = textAufgabe;
        this.textObservationtypeKontrolle = textKontrolle;
        this.textObservationtypeInfo = textInfo;
        this.textNoEvent = textNoEvent;
        this.textNoImage = textNoImage;
    }

    public void setUseIcons(boolean useIcons) {
        this.useIcons = useIcons;
    }

    /**
     * A negative size falls back to 472, any other value is kept; the stored value is returned.
     * Example: -1 gives 472, 300 gives 300.
     */
    public int setPlansnippetSize(int pixel) {
        if (pixel < 0) {
            planSnippetSize = 472;
        } else {
            planSnippetSize = pixel;
        }
        return planSnippetSize;
    }

    public void setExportAllPhotos(boolean b) {
        this.exportAllPhotos = b;
    }

    /**
     * Returns the live list, which readData refills for each sheet.
     */
    public ArrayList<Long> getObservationIds() {
        return observationIds;
    }

    @Override
    public ArrayList<Long> getLocationIds() {
        return locationIds;
    }

    @Override
    public ArrayList<Long> getDocumentIds() {
        return documentIds;
    }

    /**
     * Returns a new empty map on each call.
     */
    @Override
    public HashMap<Long, Integer> getImageIds() {
        return new HashMap<Long, Integer>();
    }

    /**
     * Runs the whole export. Any exception in the steps below ends in the catch at the end with an
     * error dialog, and no file is written.
     */
    public void export(File exportFile, ProgressHandler ph, int phMax, CmsReport rep) {
        try {
            progress = ph;
            progressMax = phMax;

            this.exportFile = exportFile;

            // A file template counts only if it still exists as a regular file at export time.
            boolean noTemplateFile = (templateFile == null || !templateFile.isFile());
            boolean noTemplateURL = (templateURL == null);

            if (noTemplateFile && noTemplateURL) {
                Dialogs.getInstance().showErrorDialog("error.report-template-not-a-file");
                return;
            }

            InputStream is;

            // The URL takes precedence; the constructor only sets it when there was no usable
            // file.
            if (templateURL != null) {
                is = templateURL.openStream();
            } else {
                is = (new FileInputStream(templateFile));
            }

            // readTemplateFile reports its own errors, so a false result just ends the export.
            if (!readTemplateFile(is)) {
                return;
            }

            showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.loading.template"), 1);

            // Progress budget per sheet out of 95. Example: 3 sheets give 31, so sheet 2 reports
            // loading data at 31*2+2 = 64 and statistics at 31*2+30 = 92. With many sheets the
            // offsets overlap, and showProgress then shows only the text.
            int stepsPerSheet = ((int) (95.0 / wb.getNumberOfSheets()));

            //Loop over all sheets to create sheet details
            for (int sheetNo = 0; sheetNo < wb.getNumberOfSheets(); sheetNo++) {

                showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.loading.data"), stepsPerSheet * sheetNo + 2);
                // Must run before loadPlanSnippets and loadDocuments, which use the location and
                // observation ids it collects for this sheet.
                readData(sheetNo);
                getParameters(sheetNo);
                int recordCount = records.size();

                // Plan snippets are generated only when this sheet has a snippet placeholder.
                if (planSnippetsIncludedInSheet(sheetNo)) {
                    showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.loading.snippets"), stepsPerSheet * sheetNo + 3);
                    loadPlanSnippets(rep);
                }

                showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.loading.documents"), stepsPerSheet * sheetNo + 4);
                loadDocuments();

                showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.loading.placeholders"), stepsPerSheet * sheetNo + 5);

                populateReportDetails(sheetNo);

                showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.inserting.documents"), stepsPerSheet * sheetNo + 6);
                // Runs before populateObservationDetails because it fills documentAddress, which
                // observation rows use as link targets into the document list.
                populateDocuments(exportFile);

                populateObservationDetails(sheetNo);

                showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.inserting.footerheader"), stepsPerSheet * sheetNo + stepsPerSheet - 2);
                populatePageDetails(sheetNo);

                showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.inserting.stats"), stepsPerSheet * sheetNo + stepsPerSheet - 1);
                populateStatistics(sheetNo);
            }

            // Makes the spreadsheet program recompute formulas on open, since rows were inserted
            // and shifted under them.
            wb.setForceFormulaRecalculation(true);

            showProgress(ThemisApplication.getInstance().getProject().getResourceText("progress.writing.file"), stepsPerSheet * wb.getNumberOfSheets());
            writeToFile(exportFile);

        } catch (Exception e) {
            Dialogs.getInstance().showErrorDialog("Error: " + e.getMessage(), e);
            if (ThemisApplication.getInstance().isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * reads the XLS template and collects all placeholders with their cell
     * position
     */
    /*
     * Placeholder Model: Prefix: REP = Report (general) LOC = Location
     * OBS_heading = Observation Heading OBS = Observation DOC =
     * Document(s)/Info PG = Page Details AGG = Aggregation
     */
    private boolean readTemplateFile(InputStream fis) {
        // WorkbookFactory reads either workbook format; the result decides the output extension in
        // writeToFile.
        try {
            wb = (Workbook) WorkbookFactory.create(fis);
            this.createHelper = wb.getCreationHelper();//init helper

            int noOfSheets = wb.getNumberOfSheets();

            for (int sheetNo = 0; sheetNo < noOfSheets; sheetNo++) {
                Sheet sheet = wb.getSheetAt(sheetNo);

                // Header and footer sections are numbered 1 left, 2 center, 3 right, and are
                // registered without clearing a cell since they are not cells.
                Header header = sheet.getHeader();
                definePlaceholder(new PlaceholderLocation(wb, header, 1, header.getLeft()), false);
                definePlaceholder(new PlaceholderLocation(wb, header, 2, header.getCenter()), false);
                definePlaceholder(new PlaceholderLocation(wb, header, 3, header.getRight()), false);

                Footer footer = sheet.getFooter();
                definePlaceholder(new PlaceholderLocation(wb, footer, 1, footer.getLeft()), false);
                definePlaceholder(new PlaceholderLocation(wb, footer, 2, footer.getCenter()), false);
                definePlaceholder(new PlaceholderLocation(wb, footer, 3, footer.getRight()), false);

                // Rows run from 0 to the last row; columns are checked from 0 to 249, so a
                // placeholder further right is never found.
                for (int rowNo = 0; rowNo <= sheet.getLastRowNum(); rowNo++) {
                    for (int colNo = 0; colNo < 250; colNo++) {
                        Row row = sheet.getRow(rowNo);
                        if (row != null) {
                            Cell cell = row.getCell(colNo);
                            if (cell != null && cell.getCellType() == CellType.STRING) {
                                String cellValue = cell.getStringCellValue();
                                // Any string cell whose text contains #!# anywhere becomes a
                                // placeholder, whatever else the cell holds.
                                if (cellValue != null && cellValue.contains("#!#")) {
                                    PlaceholderLocation ph = new PlaceholderLocation(wb, sheetNo, rowNo, colNo, cell.getCellStyle(), cellValue);
                                    // If the cell lies in more than one merged region, the last
                                    // one found is kept.
                                    int count = cell.getSheet().getNumMergedRegions();
                                    for (int ii = 0; ii < count; ii++) {
                                        CellRangeAddress mergedRegion = cell.getSheet().getMergedRegion(ii);
                                        if (mergedRegion.isInRange(rowNo, colNo)) {
                                            ph.setMergedRegion(mergedRegion);
                                        }
                                    }
                                    definePlaceholder(ph);

                                }
                            }
                        }
                    }
                }
                // Location and document placeholders of one sheet must all sit in one row, since
                // those steps copy a single row per item; a mismatch ends the read with false.
                if (!verifyPlaceholderLocations(sheetNo, placeholdersLOC)) {
                    return false;
                }
                if (!verifyPlaceholderLocations(sheetNo, placeholdersDOC)) {
                    return false;
                }
            }

            return true;
        } catch (FileNotFoundException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.error.text"), ex);
        }
        // Reached after either caught exception, so export stops.
        return false;
    }

    private void definePlaceholder(PlaceholderLocation placeholder) {
        definePlaceholder(placeholder, true);
    }

    /**
     * Maps one key to its current name. Keys found in placeholder_mapping are replaced directly;
     * otherwise legacy image keys are rewritten. Example: "b.bild2-nummer" splits to "b.bild2",
     * number 2, suffix -number, giving "obs.image2-number"; "g.bild3-info" gives
     * "obs.location-image3-info". Keys matching neither case are left as they are.
     */
    private void replacePlaceholder(String key, PlaceholderLocation placeholder) {
        String newMapping = placeholder_mapping.getProperty(key.toLowerCase());
        if (newMapping == null) {
            // "b.g-bild" keys are first turned into "g.bild" keys, so "b.g-bild1" becomes
            // "g.bild1" and is then handled like any g.bild key below.
            if (key.toLowerCase().startsWith("b.g-bild")) {
                String newKey = "g.bild" + key.substring("b.g-bild".length());
                placeholder.replacePlaceholder(key, newKey);
                key = newKey;
            }

            if (key.toLowerCase().startsWith("b.bild") || key.toLowerCase().startsWith("g.bild")) {
                try {
                    boolean isObsPH = key.toLowerCase().startsWith("b.bild");
                    String[] split = key.split("-");
                    // Both prefixes are six characters long, so the same substring yields the
                    // number for b.bild and g.bild keys.
                    String numString = split[0].substring("b.bild".length());
                    int num = -1;
                    try {
                        num = Integer.parseInt(numString);
                    } catch (Exception e1) {
                        // does not apply to this case
                    }
                    // A bare key with no number has an empty number part that fails to parse; it
                    // is treated as image 1.
                    if (num == -1 && (key.equals("b.bild") || key.equals("g.bild"))) {
                        num = 1;
                    }
                    // Keys whose number part does not parse stay unmapped.
                    if (num != -1) {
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
                } catch (Exception e1) {
                    // does not apply to this case
                }
            }
        } else {
            placeholder.replacePlaceholder(key, newMapping);
        }
    }

    /**
     * Converts the placeholder text to the current naming, records parameters, sorts the
     * placeholder into its category list and, for cells, clears the template text. Texts of three
     * characters or fewer are ignored.
     */
    private void definePlaceholder(PlaceholderLocation placeholder, boolean clearCell) {
        if (placeholder == null || placeholder.placeholder == null || placeholder.placeholder.length() <= 3) {
            return;
        }
        // Check if placeholder is version 2 or older and convert properly
        placeholder.placeholder = placeholder_v2_v3.getProperty(placeholder.placeholder.substring(3), placeholder.placeholder);

        ArrayList<String> placeholderstrings = placeholder.getPlaceholders();
        for (String key : placeholderstrings) {
            // Map the placeholder if it was shifted with version 3
            String key2 = null;
            // A tag of the form key=value has both sides mapped separately.
            if (key.contains("=")) {
                String[] split = key.split("=");
                key = split[0];
                key2 = split[1];
            }

            replacePlaceholder(key, placeholder);
            if (key2 != null) {
                replacePlaceholder(key2, placeholder);
            }

        }

        // Read again after the replacements so that parameters are stored under their mapped
        // names. Example: a tag "param.filter=a->b" stores param.filter with value "a->b" for this
        // sheet.
        ArrayList<String> placeholderTags = placeholder.getPlaceholders();
        for (String placeholderTag : placeholderTags) {
            if (placeholderTag.contains("=")) {
                String[] split = placeholderTag.split("=");
                //setting of global parameters
                getParameters(placeholder.sheet).put(split[0], split[1]);
            }
        }

        if (placeholder.placeholder.contains("#!#rep")) {
            //repeat on each row
            placeholdersREP.add(placeholder);
        }

        // The order of this chain matters: obsh1 and obsh2 are tested before obs because "#!#obs"
        // is contained in both heading tags. Location tags must start the text; the others may
        // appear anywhere.
        if (placeholder.placeholder.startsWith("#!#loc")) {
            placeholdersLOC.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#obsh1")) {
            placeholdersOBSheading1.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#obsh2")) {
            placeholdersOBSheading2.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#obs")) {
            placeholdersOBS.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#doc")) {
            placeholdersDOC.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#pg")) {
            //placeholder for page details
            placeholdersPG.add(placeholder);
        } else if (placeholder.placeholder.contains("#!#agg")) {
            //exchange the "obs." and "ele." placeholders and save the new agg placeholders

            for (String ph : placeholderTags) {
                // Each aggregation tag has the form type:attribute and both parts are mapped. A
                // tag without a colon fails at phs[1], and the exception reaches the catch in
                // export.
                String[] phs = ph.split(":");
                String newkey = placeholder_mapping.getProperty(phs[0], phs[0]);
                String newatt = placeholder_mapping.getProperty(phs[1], phs[1]);
                placeholder.replacePlaceholder(ph, newkey + ":" + newatt);
            }

            placeholdersAGG.add(placeholder);
        }

        // Clears the template cell now, so a placeholder that later receives no content does not
        // leave raw tag text in the output.
        if (clearCell) {
            placeholder.clearCell(wb, 0);
        }

    }

    /**
     * Creates the sheet's parameter map on first use, so callers never get null.
     */
    private HashMap<String, String> getParameters(int sheetNo) {
        HashMap<String, String> parameters = parametermap.get(sheetNo);
        if (parameters == null) {
            parameters = new HashMap<String, String>();
            parametermap.put(sheetNo, parameters);
        }
        return parameters;
    }

    /**
     * Returns false as soon as two placeholders of this sheet in the list lie in different rows;
     * placeholders of other sheets are ignored.
     */
    private boolean verifyPlaceholderLocations(int sheetNo, ArrayList<PlaceholderLocation> placeholders) {
        int placeholderRow = -1;
        for (PlaceholderLocation placeholder : placeholders) {
            if (placeholder.sheet == sheetNo) {
                if (placeholderRow < 0) {
                    placeholderRow = placeholder.getRow();
                } else {
                    if (placeholderRow != placeholder.getRow()) {
                        Dialogs.getInstance().showErrorDialog("error.report-doc-placeholder-not-in-row");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the sort and filter for this sheet, fetches the records and derives observationIds,
     * locationIds and elementIds from them.
     */
    public void readData(int sheetNo) {
        double workunits = 20;
        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
        filter.setFilter(rep.filter);
        if (event == null) {
            event = rep.event;
        }

        HashMap<String, String> parameters = getParameters(sheetNo);

        // param.sort is a comma list of placeholder names, each mapped through placeholder_mapping
        // and turned into table.field sort columns; entries that cannot be resolved are skipped.
        if (parameters.containsKey("param.sort")) {
            String[] sorts = parameters.get("param.sort").split(",");
            String sortString = "";
            for (String s : sorts) {
                String s2 = (String) placeholder_mapping.get(s.toLowerCase());
                if (s2 == null) {
                    s2 = s;
                }
                // A full location number sorts by pre-number, number and post-number, each
                // optional part depending on whether that location attribute is used, then by
                // observation number and id.
                if ("obs.location-fullnumber".equals(s2)) {
                    sortString += (sortString.length() > 0 ? "," : "") + (ThemisApplication.getInstance().getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber," : "") + "ele.number," + (ThemisApplication.getInstance().getSettings().getLocationAttribute("suffix").isUsed() ? "ele.postnumber," : "") + "observation.number,observation.idelement";
                } else if ("obs.location-locationgroup".equals(s2)) {
                    sortString += (sortString.length() > 0 ? "," : "") + "locationgroupele.title";
                } else {//"obs.observation-*"
                    // Strips the first four characters and splits on dashes. Example:
                    // "obs.observation-title" gives observation and title, sorted by the
                    // attribute's field in the observation table. Attributes for which isOfType(8)
                    // holds sort on "<code>tbl.<code>term" instead.
                    String[] sortspec = s2.substring(4).split("-");
                    CmsAttribute att = null;
                    if (sortspec.length > 1) {
                        if (sortspec[0].equals("observation")) {
                            att = ThemisApplication.getInstance().getProject().getDefaultElement("observation").getAttribute(sortspec[1]);
                        } else if (sortspec[0].equals("location")) {
                            att = ThemisApplication.getInstance().getProject().getDefaultElement("location").getAttribute(sortspec[1]);
                        }
                        if (att != null) {
                            String tbl = sortspec[0].equals("observation") ? "observation" : "ele";
                            String fld = att.getField();
                            if (att.isOfType(8)) {
                                tbl = att.getCode() + "tbl";
                                fld = att.getCode() + "term";
                            }
                            sortString += (sortString.length() > 0 ? "," : "") + tbl + "." + fld;
                        }
                    }
                }
            }
            // With no resolvable entry, the previous sort stays, which may be the one set by an
            // earlier sheet.
            if (sortString.length() > 0) {
                sort = sortString;
            }
        }
        if (parameters.containsKey("param.filter")) {
            String v = parameters.get("param.filter");
            if (v != null) {
                // The value must contain exactly one "->", separating the two arguments of
                // setFilterByText; any other shape is ignored.
                String[] filterSpec = v.split("->");
                if (filterSpec.length == 2) {
                    filter.setFilterByText(filterSpec[0], filterSpec[1], this);
                }

            }
        }

        // The selection path does not use the sort specification.
        if (onlySelectedObservations) {
            records = filter.getSelectedObservations();
        } else {
            records = filter.getFilteredObservations(sort, null);
        }

        observationIds.clear();
        locationIds.clear();
        elementIds.clear();

        double workunitsPerRecord = workunits / records.size();
        // Each record contributes its observation once if the id is positive, and its location
        // once. A location enters elementIds only when it is first seen in a record without a new
        // observation. Example: records (obs 5, loc 9) and (obs 0, loc 12) give elementIds [5, 12]
        // and locationIds [9, 12]; records (obs 0, loc 12) then (obs 7, loc 12) give [12, 7].
        for (DataRecord rec : records) {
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
                if (!foundObservationId && !ignoreEmptyLocations) {
                    elementIds.add(idloc);
                }
            }
        }
    }

    /**
     * Generates snippet images for every location of the current sheet's records.
     */
    protected void loadPlanSnippets(CmsReport rep) {
        PlanSnippetGenerator.generate(rep, locationIds);
    }

    /**
     * Searches all info elements sorted by title, loads each one and keeps those whose "object"
     * relation names a listed location or whose "observations" relation names a listed
     * observation. documentIds is rebuilt for the sheet, in title order.
     */
    protected void loadDocuments() {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        CmsElement ele = project.getDefaultElement("info");
        CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "info");
        s.addSelectMeta();
        s.setSort(ele.getAttribute("title"));
        ArrayList<Long> ids = s.search().getResultIds();
        documentIds.clear();

        for (long id : ids) {
            CmsInfo info = (CmsInfo) project.loadElement(id, project.getUser());
            boolean foundReference = false;

            for (long locId : info.getRelationAttribute("object").getElementIds(false)) {
                if (locationIds.contains(locId)) {
                    foundReference = true;
                    break;
                }
            }
            if (!foundReference) {
                for (long obsId : info.getRelationAttribute("observations").getElementIds(false)) {
                    if (observationIds.contains(obsId)) {
                        foundReference = true;
                        break;
                    }
                }
            }
            if (foundReference) {
                documents.put(id, info);
                documentIds.add(id);
            }
        }
    }

    /**
     * Loads the element on the first request and serves later requests from the cache; the cast
     * assumes the id refers to a company element. getIcon, getLocation and getObservation work the
     * same way.
     */
    private CmsCompany getContact(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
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

    /**
     * Fills and writes all report placeholders of the sheet first, then inserts their images in a
     * second pass once all cell text is in place.
     */
    private void populateReportDetails(int sheetNo) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        CmsProject projectElement = project.getProjectElement();

        ArrayList<PlaceholderLocation> placeholders = getPlaceholdersREP(sheetNo);

        for (PlaceholderLocation placeholder : placeholders) {
            populateReportDetails(placeholder, projectElement);
            placeholder.writeToCell(wb);
        }
        for (PlaceholderLocation placeholder : placeholders) {
            if (placeholder.hasPostPopulateTargets()) {
                placeholder.postPopulateImages();
            }
        }
    }

    /**
     * Sets every report key on the placeholder; keys the placeholder does not contain have no
     * effect. Missing project values fall back to texts from the package bundle.
     */
    private void populateReportDetails(PlaceholderLocation placeholder, CmsProject projectElement) {
        int signatureWidth = 180;
        placeholder.setContent("#!#REP.project-client#!#", projectElement.getAttributeValue("customer", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noCustomer.text")));
        placeholder.setContent("#!#REP.project-title#!#", projectElement.getAttributeValue("projecttitle", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noTitle.text")));
        placeholder.setContent("#!#REP.project-number#!#", projectElement.getAttributeValue("projectnumber", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noNumber.text")));
        placeholder.setContent("#!#REP.project-description#!#", projectElement.getAttributeValue("info", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noDescription.text")));
        placeholder.setContent("#!#REP.project-location#!#", projectElement.getAttributeValue("projectlocation", ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noLocation.text")));

        placeholder.setContent("#!#REP.project-photo#!#", projectElement.getUploadAttribute("projectimage").getFirstUploadItem(), null, true);
        placeholder.setContent("#!#REP.project-logo#!#", projectElement.getUploadAttribute("projectlogo").getFirstUploadItem(), null, true);
        
        placeholder.setContent("#!#REP.event-title#!#", event == null ? textNoEvent : event.getAttributeValue("title"));

        // Without an event the signature shows the no-event text; an event without a signature
        // upload leaves the signature placeholder untouched.
        if (event == null) {
            placeholder.setContent("#!#REP.event-signature#!#", textNoEvent);
        } else {
            if (event.getUploadAttribute("signature").hasUploads()) {
                placeholder.setContent("#!#REP.event-signature#!#", event.getUploadAttribute("signature").getUploadItem(0), null, signatureWidth);
            }
        }

        placeholder.setContent("#!#REP.event-place#!#", event == null ? textNoEvent : event.getAttributeValue("place"));
        placeholder.setContent("#!#REP.event-date#!#", event == null ? textNoEvent : event.getAttributeValue("date"));
        placeholder.setContent("#!#REP.event-time#!#", event == null ? textNoEvent : event.getAttributeValue("time"));
        placeholder.setContent("#!#REP.event-participant#!#", event == null ? textNoEvent : event.getAttributeValue("participants"));
        placeholder.setContent("#!#REP.event-comment#!#", event == null ? textNoEvent : event.getAttributeValue("comment"));

        // Empty report fields are written as "-".
        placeholder.setContent("#!#REP.report-number#!#", protNumber.equals("") ? "-" : protNumber);
        placeholder.setContent("#!#REP.report-author#!#", protAuthor.equals("") ? "-" : protAuthor);
        placeholder.setContent("#!#REP.report-version#!#", protVersion.equals("") ? "-" : protVersion);

        placeholder.setContent("#!#REP.report-distribution#!#", protDistribution.equals("") ? "-" : protDistribution);
        placeholder.setContent("#!#REP.report-distribution2#!#", protDistribution2.equals("") ? "-" : protDistribution2);
        if (protSignature1File != null) {
            placeholder.setContent("#!#REP.report-signature1#!#", protSignature1File, signatureWidth);
        }
        if (protSignature2File != null) {
            placeholder.setContent("#!#REP.report-signature2#!#", protSignature2File, signatureWidth);
        }

        placeholder.setContent("#!#REP.now-date#!#", Util.formatDate(new Date(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()));
        placeholder.setContent("#!#REP.now-datetime#!#", Util.formatDate(new Date(), Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone()));
    }

    /**
     * Writes one block of rows per document into the document list, starting at the row of the
     * first document placeholder, and records each document's first cell as a link target.
     */
    private void populateDocuments(File exportFile) {
        double phStep = 100.0 / (documents.size());
        documentAddress = new HashMap<Long, String>();
        if (!placeholdersDOC.isEmpty()) {
            int placeholderRow = placeholdersDOC.get(0).getRow();
            Sheet sh = wb.getSheetAt(placeholdersDOC.get(0).sheet);
            int colMin = -1;
            int colMax = -1;
            for (PlaceholderLocation ph : placeholdersDOC) {
                // Column span of the placeholders, used to copy cell styles across the whole row.
                colMin = colMin < 0 ? ph.col : Math.min(colMin, ph.col);
                colMax = colMax < 0 ? ph.col : Math.max(colMax, ph.col);
            }
            int rowcount = 0;
            int documentCounter = 1;
            Hyperlink link = null;
            for (long id : documentIds) {//Copy the row for every document

                for (int col = colMin; col <= colMax; col++) {
                    PlaceholderLocation.copyStyle(sh, col, placeholderRow, placeholderRow + rowcount);
                }
                // Builds a reference like 'Docs'!B5: the sheet name, the leftmost placeholder
                // column and a 1-based row. Example: placeholderRow 4 and rowcount 0 give row 5.
                documentAddress.put(id, "'" + sh.getSheetName() + "'!" + CellReference.convertNumToColString(colMin) + (placeholderRow + rowcount + 1));

                CmsInfo info = documents.get(id);
                // One row per uploaded file, and one row for a document without files.
                for (int fileIndex = 0; fileIndex < Math.max(info.getUploadAttribute("files").size(), 1); fileIndex++) {
                    boolean fileInRow = false;
                    for (PlaceholderLocation placeholder : placeholdersDOC) {
                        placeholder.resetContent();
                        placeholder.setContent("#!#DOC.counter#!#", Integer.toString(documentCounter));
                        for (CmsAttribute att : info.getAttributes()) {
                            placeholder.setContent("#!#DOC.document-" + att.getCode() + "#!#", att.getValue().equals("") ? "-" : att.getValue());
                        }

                        // Linked files are expected next to the export file as
                        // "<exportname>_<filename>"; otherwise the link points to the export
                        // folder.
                        String docFilenameBase = Util.getFileNameWithoutExtension(exportFile);

                        String docFilename = info.getUploadAttribute("files").size() > 0 ? info.getUploadAttribute("files").getUploadItem(fileIndex).getName() : null;

                        if (info.getUploadAttribute("files").size() > 0) {
                            fileInRow = placeholder.setContent("#!#DOC.file-name#!#", docFilename);
                            if (fileInRow && includeDocuments) {
                                link = createHelper.createHyperlink(HyperlinkType.FILE);
                                if (documentHyperlinkOnFile) {
                                    link.setAddress(Util.uriEncode(new File(exportFile.getParentFile(), docFilenameBase + "_" + docFilename).getAbsolutePath()));
                                } else {
                                    link.setAddress(Util.uriEncode(exportFile.getParent()));
                                }
                                placeholder.setHyperlink(link);
                            }
                        } else {
                            placeholder.setContent("#!#DOC.file-name#!#", "-");
                        }

                        // The first row of a document is written in full; further file rows are
                        // written only for placeholders that took a file name, the rest are
                        // cleared.
                        if (fileIndex == 0 || fileInRow) {
                            placeholder.writeToCell(wb, rowcount);//replace placeholders
                        } else {
                            placeholder.clearCell(wb, rowcount);
                        }
                    }
                    int lastRow = sh.getLastRowNum();

                    // Moves everything below the current row down by one so the next document row
                    // does not overwrite template content beneath the list.
                    if (lastRow >= placeholderRow + rowcount + 1) {
                        sh.shiftRows(placeholderRow + rowcount + 1, lastRow, 1);
                    }
                    rowcount++;
                }
                documentCounter++;
            }

            // Stretches the template row's conditional formatting over all rows written.
            updateConditionalFormatting(sh, rowcount);
        }

    }

    /**
     * Writes the observation rows of one sheet. The four placeholder lists are narrowed to this
     * sheet for the duration and restored at both exits. For each element it loops over histories
     * and images, copying the template row block, filling placeholders and shifting rows below,
     * then adds related document rows and finally inserts the images.
     */
    private void populateObservationDetails(int phSheet) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        project.getUser();
        CmsProject projectElement = project.getProjectElement();

        ArrayList<PlaceholderLocation> placeholdersOBStmp = placeholdersOBS;
        ArrayList<PlaceholderLocation> placeholdersDOCtmp = placeholdersDOC;
        ArrayList<PlaceholderLocation> placeholdersOBSheading1tmp = placeholdersOBSheading1;
        ArrayList<PlaceholderLocation> placeholdersREPtmp = placeholdersREP;

        placeholdersOBS = new ArrayList<PlaceholderLocation>();
        for (PlaceholderLocation p : placeholdersOBStmp) {
            if (p.getSheet() == phSheet) {
                placeholdersOBS.add(p);
            }
        }
        // A sheet without observation placeholders returns with the full lists restored.
        if (placeholdersOBS.isEmpty()) {
            placeholdersOBS = placeholdersOBStmp;
            placeholdersDOC = placeholdersDOCtmp;
            placeholdersOBSheading1 = placeholdersOBSheading1tmp;
            placeholdersREP = placeholdersREPtmp;
            return;
        }

        placeholdersDOC = new ArrayList<PlaceholderLocation>();
        for (PlaceholderLocation p : placeholdersDOCtmp) {
            if (p.getSheet() == phSheet) {
                placeholdersDOC.add(p);
            }
        }

        placeholdersOBSheading1 = new ArrayList<PlaceholderLocation>();
        for (PlaceholderLocation p : placeholdersOBSheading1tmp) {
            if (p.getSheet() == phSheet) {
                placeholdersOBSheading1.add(p);
            }
        }

        placeholdersREP = new ArrayList<PlaceholderLocation>();
        for (PlaceholderLocation p : placeholdersREPtmp) {
            if (p.getSheet() == phSheet) {
                placeholdersREP.add(p);
            }
        }

        if (!placeholdersOBS.isEmpty()) {
            int sheetCount = wb.getNumberOfSheets();
            int progressCounter = 0;
            List<Integer> sheetsWithObsPH = new ArrayList<Integer>();
            for (PlaceholderLocation p : placeholdersOBStmp) {
                if (!sheetsWithObsPH.contains(p.getSheet())) {
                    sheetsWithObsPH.add(p.getSheet());
                }
            }
            int insertDataCount = elementIds.size();

            boolean imageInRow = false;
            boolean historyInRow = false;
            ArrayList<PlaceholderLocation> placeholdersToClear = new ArrayList<PlaceholderLocation>();

            // The observation block spans from the first to the last row holding an observation
            // placeholder. Example: placeholders in rows 10 and 11 give linesPerRow 2.
            int placeholderRow = -1;
            int placeholderRowLast = -1;
            for (PlaceholderLocation ph : placeholdersOBS) {
                if (placeholderRow < 0 || ph.getRow() < placeholderRow) {// first in list
                    placeholderRow = ph.getRow();
                }
                if (placeholderRowLast < 0 || ph.getRow() > placeholderRowLast) {// last in list
                    placeholderRowLast = ph.getRow();
                }
            }
            int linesPerRow = placeholderRowLast - placeholderRow + 1;
            for (PlaceholderLocation ph : placeholdersOBS) {
                ph.setRowData(placeholderRow, placeholderRowLast);
            }

            ArrayList<PlaceholderLocation> repeatReportPH = new ArrayList<PlaceholderLocation>();
            ArrayList<PlaceholderLocation> finalReportPH = new ArrayList<PlaceholderLocation>();

            // Report placeholders inside the observation block are copied so that writing them
            // once per row leaves the originals unchanged.
            for (PlaceholderLocation ph : placeholdersREP) {
                if (ph.getSheet() == phSheet && ph.getRow() >= placeholderRow && ph.getRow() <= placeholderRowLast) { // is in an observation row
                    PlaceholderLocation ph2 = new PlaceholderLocation(ph);
                    ph2.setRowData(placeholderRow, placeholderRowLast);
                    repeatReportPH.add(ph2); // add to repeat report ph list
                } else if (ph.getSheet() == phSheet && ph.getRow() <= placeholderRowLast) { // is above the observation rows
                    finalReportPH.add(ph);
                }
            }

            // The heading block is measured the same way as the observation block.
            int placeholderRowH1 = -1;
            int linesPerRowH1 = 0;
            if (!placeholdersOBSheading1.isEmpty()) {
                int placeholderRowLastH1 = -1;
                for (PlaceholderLocation ph : placeholdersOBSheading1) {
                    if (placeholderRowH1 < 0 || ph.getRow() < placeholderRowH1) {// first in list
                        placeholderRowH1 = ph.getRow();
                    }
                    if (placeholderRowLastH1 < 0 || ph.getRow() > placeholderRowLastH1) {// last in list
                        placeholderRowLastH1 = ph.getRow();
                    }                    
                }
                linesPerRowH1 = placeholderRowLastH1 - placeholderRowH1 + 1;
                for (PlaceholderLocation ph : placeholdersOBSheading1) {
                    ph.setRowData(placeholderRowH1, placeholderRowLastH1);
                }
            }

            // The first observation placeholder decides which sheet receives the rows.
            Sheet sh = wb.getSheetAt(placeholdersOBS.get(0).sheet);

            int colMin = -1;
            int colMax = -1;
            int colMinH1 = -1;
            int colMaxH1 = -1;
            for (PlaceholderLocation ph : placeholdersOBS) {
                colMin = colMin < 0 ? ph.col : Math.min(colMin, ph.col);
                colMax = colMax < 0 ? ph.col : Math.max(colMax, ph.col);
            }
            for (PlaceholderLocation ph : placeholdersOBSheading1) {
                colMinH1 = colMinH1 < 0 ? ph.col : Math.min(colMinH1, ph.col);
                colMaxH1 = colMaxH1 < 0 ? ph.col : Math.max(colMaxH1, ph.col);
            }

            int rowcount = 0;
            int observationCounter = 1;
            int imageCounter = 1;
            long lastLocId = -1;
            long lastObsId = -1;
            boolean repeatLocationInfo = false;
            int itemCounter = 0;

            int headingRows = 0;
            String heading1Value = null;
            // The heading attribute comes from an obsh1.attribute parameter on the sheet; without
            // one no headings are written.
            String heading1Attribute = getParameters(phSheet).get("OBSH1.attribute".toLowerCase());
            int headingCount = 0;

            int stepsPerSheet = ((int) (95.0 / wb.getNumberOfSheets()));
            for (long id : elementIds) {
                // The message shows the count before increment, the position uses the count after.
                // Example: one sheet gives stepsPerSheet 95, and with 10 elements the third one
                // reports 7 + 92*3/10 = 34.
                showProgress(MessageFormat.format(project.getResourceText("progress.inserting.data"), progressCounter++, insertDataCount), stepsPerSheet * phSheet + 7 + (stepsPerSheet - 3) * progressCounter / insertDataCount);
                CmsObservation obs;
                CmsLocation loc;
                long locid = -1;
                // Ids not in observationIds are locations without observations; they use the
                // project's default observation element so the same placeholder code fills their
                // rows.
                if (observationIds.contains(id)) {//Observation
                    obs = getObservation(id);
                    locid = obs.getRelationAttribute("location").getFirstElementId();
                    if (locid >= 0) {
                        loc = getLocation(locid);
                    } else {
                        loc = null;
                    }

                } else {//location without observations
                    locid = id;

                    loc = getLocation(id);
                    obs = (CmsObservation) project.getDefaultElement("observation");
                }

                int observationFirstRow = rowcount;//store the first row the observation is inserted in
                // Type ids 1 to 4 select the four configurable type labels; any other id leaves
                // the label empty.
                long observationtypeid = obs.getKeyAttribute("type").getId();

                String observationtype = "";
                switch ((int) observationtypeid) {
                    case 1:
                        observationtype = textObservationtypeMangel;
                        break;
                    case 2:
                        observationtype = textObservationtypeKontrolle;
                        break;
                    case 3:
                        observationtype = textObservationtypeInfo;
                        break;
                    case 4:
                        observationtype = textObservationtypeAufgabe;
                        break;
                    default:
                        break;
                }

                // With histories included every history gets its own pass; otherwise only the
                // event's history, or the latest one without an event. When none is found the
                // default history element is used, so each element gets at least one pass.
                List<CmsElement> histories = new ArrayList<CmsElement>();
                if (includeHistories) {
                    if (obs.getHistories() != null) {
                        histories.addAll(obs.getHistories());
                    }
                } else {
                    if (event != null) {
                        CmsHistory h = obs.getHistory(event);
                        if (h != null) {
                            histories.add(h);
                        }
                    } else {
                        CmsHistory h = obs.getLatestHistory();
                        if (h != null) {
                            histories.add(h);
                        }
                    }
                }
                int historyCount = 0;
                if (histories.isEmpty()) {
                    histories.add(project.getDefaultElement("history"));
                }

                for (CmsElement hist : histories) {

                    if (heading1Attribute != null) {
                        String newHeadingValue = null;
                        String[] split = heading1Attribute.split("\\.");
                        String type = "observation";
                        // The attribute spec has the form "<prefix>.<type>-<code>". Example:
                        // "obs.location-title" reads the location's title; a spec without a dot or
                        // dash yields no heading.
                        String[] attspec = split.length == 1 ? null : split[1].split("-");
                        if (attspec != null && attspec.length > 1) {
                            if (attspec[0].equals("location")) {
                                type = "location";
                            }
                            String attcode = attspec[1];
                            if ("observation".equalsIgnoreCase(type)) {
                                newHeadingValue = obs.getAttributeValue(attcode);
                            } else if ("location".equalsIgnoreCase(type)) {
                                newHeadingValue = loc.getAttributeValue(attcode);
                            }

                            // A heading is written only when the value differs from the previous
                            // heading, so consecutive observations with the same value share one.
                            if (newHeadingValue != null && (heading1Value == null || (!newHeadingValue.equals(heading1Value)))) {
                                // Example: heading row 8, linesPerRow 2, linesPerRowH1 1, rowcount
                                // 3 and one heading already written give 8 + 6 + 1 = 15.
                                int headingRow = placeholderRowH1 + rowcount * linesPerRow + headingCount * linesPerRowH1;
                                // The first heading is written into the template heading rows, so
                                // only later headings need the style copied.
                                if (headingCount > 0) {
                                    for (int col = colMinH1; col <= colMaxH1; col++) {
                                        for(int ii = 0; ii < linesPerRowH1; ii++) {
                                            int rFrom = placeholderRowH1 + ii;
                                            int rTo = headingRow + ii;
                                            PlaceholderLocation.copyStyle(sh, col, rFrom, rTo);
                                        }
                                    }
                                }
                                for (PlaceholderLocation ph : placeholdersOBSheading1) {
                                    ph.resetContent();
                                    ph.setContent("=" + heading1Attribute + "#!#", "#!#" + newHeadingValue);
                                    ph.setSheetRow(headingRow + (ph.getRow() - placeholderRowH1));
                                    ph.writeToCell(wb, rowcount);
                                    ph.maintainRowHeight();
                                }
                                heading1Value = newHeadingValue;
                                // A heading written before any observation row uses the template
                                // rows, so only later headings push observation rows down and
                                // shift the sheet.
                                if (rowcount > 0) {
                                    headingRows += linesPerRowH1;
                                }
                                if (rowcount > 0) {
                                    int r2 = sh.getLastRowNum();

                                    if (headingRow + linesPerRowH1 <= r2) {
                                        sh.shiftRows(headingRow + linesPerRowH1, r2, linesPerRowH1);
                                    }
                                }
                                headingCount++;
                            }
                        }
                    }

                    // Counts history passes across all elements of the sheet; the every-2nd, 3rd
                    // and 4th page-break placeholders test it.
                    itemCounter++;

                    historyInRow = false;

                    /*
                    * Final Report placeholders cant be included here still!
                     */
                    for (PlaceholderLocation placeholder : repeatReportPH) {
                        populateReportDetails(placeholder, projectElement);

                        placeholder.writeToCell(wb, rowcount);
                    }

                    List<UploadItem> images;
                    List<UploadItem> locImages;

                    // Observation images come from the observation itself when no event and no
                    // history list is in use, or when all photos are requested, otherwise from the
                    // current history; with this setting off, images come from the location
                    // instead.
                    if (settings.getImageForObservation()) {
                        /*
                    * When Image from observation use only images from history of
                    * selected event or all again for table
                         */
                        if (!includeHistories && event == null || exportAllPhotos) {//When no event is selected use oberservation images
                            images = ThemisApplication.getExportImages(obs.getUploads(true));//obstable: irgendwelche bilder
                        } else {
                            images = ThemisApplication.getExportImages(hist.getUploadAttribute("files"));// history: bilder
                        }
                        locImages = new ArrayList<UploadItem>();//location table: bilder

                    } else {
                        images = new ArrayList<UploadItem>();//observation table: bilder:
                        locImages = loc == null ? new ArrayList<UploadItem>() : ThemisApplication.getExportImages(loc.getUploadAttribute("files"));//location table: bilder
                    }

                    // Applies the history to the observation so the attribute values filled below
                    // reflect that history.
                    obs.applyHistory((CmsHistory) hist);
                    /* 
                * only the row of the first image gets the observation details
                     */
                    boolean firstImage = true;
                    boolean imagePlaceholder = false;
                    boolean historyPlaceholder = false;

                    placeholdersToClear.clear();
                    //If no image is included then still loop once to import other stuff
                    for (int imageIndex = 0; imageIndex < Math.max(images.size(), 1); imageIndex++) {
                        imageInRow = false;
                        ArrayList<SimpleGeometry> imagedrawings;
                        if (images.isEmpty()) {
                            imagedrawings = new ArrayList<SimpleGeometry>();
                        } else {
                            imagedrawings = project.getDrawings(images.get(imageIndex).getId());
                        }

                        for (int col = colMin; col <= colMax; col++) {
                            for (int ii = 0; ii < linesPerRow; ii++) {
                                // Target row = block row + rowcount * linesPerRow + headingRows.
                                // Example: block row 10, linesPerRow 2, rowcount 3 and one heading
                                // row give rows 17 and 18.
                                PlaceholderLocation.copyStyle(sh, col, placeholderRow + ii, placeholderRow + rowcount * linesPerRow + headingRows + ii);
                            }
                        }

                        //first Image need to get observation details
                        //Contact for observationhistory. Can be empty
                        CmsCompany contact;
                        if (hist.getRelationAttribute("responsible").isEmpty()) {
                            contact = null;
                        } else {
                            long contactId = hist.getRelationAttribute("responsible").getFirstElementId();
                            contact = getContact(contactId);
                        }

                        for (PlaceholderLocation placeholder : placeholdersOBS) {
                            placeholder.resetContent();
                            // Only the first image row, or a placeholder carrying the image-dummy
                            // tag, receives the full observation details; later image rows carry
                            // image data only.
                            if (firstImage || placeholder.hasPlaceholder("#!#obs.image-dummy#!#")) {
                                populateReportDetails(placeholder, projectElement);

                                /*
                            * Fill observation table
                                 */
                                for (CmsAttribute att : obs.getAttributes()) {
                                    if ("type".equals(att.getCode())) {//Skip type
                                        continue;
                                    }
                                    // Status text is filled only when isOfType(4) or isOfType(1)
                                    // holds; for other types the status placeholder is emptied.
                                    if ("status".equals(att.getCode())) {
                                        if (obs.isOfType(4) || obs.isOfType(1)) {//Only for Aufgabe and Mangel status hast to be inserted
                                            placeholder.setContent("#!#obs.observation-" + att.getCode() + "#!#", ((BooleanAttribute) att).isSet() ? statusErledigt : statusOffen);

                                        } else {
                                            placeholder.setContent("#!#obs.observation-" + att.getCode() + "#!#", "");
                                        }
                                    } else {

                                        placeholder.setContent("#!#obs.observation-" + att.getCode() + "#!#", att.getValue().equals("") ? "-" : att.getValue());
                                    }
                                }

                                placeholder.setContent("#!#obs.counter#!#", Integer.toString(observationCounter));
                                placeholder.setContent("#!#obs.creator#!#", ThemisApplication.getInstance().getProject().getDatastorage().checkUser(obs.getLongAttribute("meta_iduser").getLong()));

                                placeholder.setContent("#!#obs.uuid#!#", obs.getUUIDasString());
                                placeholder.setContent("#!#obs.id#!#", Long.toString(obs.getId()));
                                placeholder.setContent("#!#obs.observation-type#!#", observationtype);

                                // Lists the event dates of all histories, separated by commas;
                                // histories without a date are skipped.
                                if (placeholder.hasPlaceholder("#!#obs.histories-dates#!#")) {
                                    List<CmsElement> hists = obs.getHistories();
                                    ArrayList<String> dates = new ArrayList<String>();
                                    for (CmsElement h : hists) {
                                        Date dt = h.getDateAttribute("eventdate").getDate();
                                        if (dt != null) {
                                            dates.add(Util.formatDate(dt, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()));
                                        }

                                    }
                                    placeholder.setContent("#!#obs.histories-dates#!#", Util.toString(dates, ", "));
                                }
                                placeholder.setContent("#!#obs.histories-count#!#", Integer.toString(obs.getHistories().size()));
                                /*
                            * Group all location printouts as if they have to be
                            * recalculated whith every observation location differences
                            * will be considered
                                 */
                                if (placeholder.hasPlaceholder("#!#obs.repeat#!#") && !repeatLocationInfo) {
                                    repeatLocationInfo = true;
                                }
                                if (loc != null) {
                                    for (CmsAttribute att : loc.getAttributes()) {
                                        // Location attributes are skipped for a row with the same
                                        // location as the previous row, unless the placeholder's
                                        // content changed or repeating is on.
                                        if (locid == lastLocId && !placeholder.contentChanged && !repeatLocationInfo) {
                                            continue;
                                        }

                                        if (att.getCode().equals("plan")) {
                                            placeholder.setContent("#!#obs.location-" + att.getCode() + "#!#", att.getValue().equals("") ? ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("ExportXlsReport.noMap.text") : att.getValue());
                                        } else if (att.getCode().equals("icon")) {
                                            if (!loc.getRelationAttribute("icon").isEmpty()) {//If no icon is set leave it empty
                                                CmsElement icon = getIcon(loc.getRelationAttribute("icon").getFirstElementId());
                                                if (!icon.getUploadAttribute("file").getUploadItems().isEmpty()) {
                                                    placeholder.setContent("#!#obs.location-icon#!#", icon.getUploadAttribute("file").getFirstUploadItem(), null);

                                                }
                                            }
                                        } else {
                                            placeholder.setContent("#!#obs.location-" + att.getCode() + "#!#", att.getValue().equals("") ? "-" : att.getValue());
                                        }
                                        /*
                                feste Felder die immer nur den aktuellen wert einsetzen
                                         */
                                    }
                                    placeholder.setContent("#!#obs.location-fullnumber#!#", loc.getFullNumber());
                                    placeholder.setContent("#!#obs.location-uuid#!#", loc.getUUID().toString());

                                    placeholder.setContent("#!#obs.location-creationdate#!#", Util.formatDate(loc.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone()));
                                    placeholder.setContent("#!#obs.location-systemcreationdate#!#", Util.formatDate(loc.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone()));

                                    /*
                            * Fill location table
                                     */
                                    if (locid != lastLocId) {
                                        int locImageCount = 1;
                                        for (UploadItem item : locImages) {
                                            if (item.getUploadDetail() != 2L) {
                                                placeholder.setContent("#!#obs.location-image" + locImageCount + "-file#!#", item, project.getDrawings(item.getId()));
                                                placeholder.setContent("#!#obs.location-image" + locImageCount + "-info#!#", item.getFileInfo());
                                                placeholder.setContent("#!#obs.location-image" + locImageCount + "-comment#!#", item.getFileComment());
                                                locImageCount++;
                                            }
                                        }
                                        //Plan
                                        placeholder.setContent("#!#obs.location-plansnippet-per-location#!#", new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), locid + "_" + planSnippetSize + ".jpg"));
                                    }
                                    // Points to "<locid>_<size>.jpg" in the project's snippet
                                    // folder. Example: location 42 with size 400 gives 42_400.jpg.
                                    placeholder.setContent("#!#obs.location-plansnippet#!#", new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), locid + "_" + planSnippetSize + ".jpg"));
                                    placeholder.setContent("#!#obs.location-buildingtitle#!#", loc.getBuildingTitle());

                                }

                                // Fill info #!#obs.document-summary#!#
                                if (placeholder.hasPlaceholder("#!#obs.document-summary#!#")) {
                                    StringBuilder sb = new StringBuilder();
                                    boolean firstInfo = true;
                                    for (CmsElementSummary ele : obs.getRelationAttribute("infos").getElements()) {
                                        if (!firstInfo) {
                                            sb.append("\n");
                                        }
                                        sb.append(ele.getTitle());
                                        firstInfo = false;
                                    }
                                    placeholder.setContent("#!#obs.document-summary#!#", sb.toString());
                                }

                                // Numbered like the location images, skipping items with upload
                                // detail 2.
                                int imagecount = 1;
                                for (UploadItem item : images) {
                                    if (item.getUploadDetail() != 2L) {
                                        placeholder.setContent("#!#obs.image" + imagecount + "-file#!#", item, project.getDrawings(images.get(images.indexOf(item)).getId()));
                                        placeholder.setContent("#!#obs.image" + imagecount + "-info#!#", item.getFileInfo());
                                        placeholder.setContent("#!#obs.image" + imagecount + "-number#!#", imagecount + "");
                                        placeholder.setContent("#!#obs.image" + imagecount + "-comment#!#", item.getFileComment());

                                        imagecount++;
                                    }

                                }

                                /*
                                Fill History Table Values
                                If using an event the history of that event is used
                                 */
                                historyPlaceholder = false;
                                // historyPlaceholder becomes true if any history key took content;
                                // the done flag is translated like the status above, and
                                // attributes for which isOfType(1) holds become "Nein" when empty
                                // and "Ja" otherwise.
                                for (CmsAttribute att : hist.getAttributes()) {
                                    if ("done".equals(att.getCode())) {
                                        if (obs.isOfType(4) || obs.isOfType(1)) {//Only for Aufgabe and and Mangel status has to be inserted
                                            historyPlaceholder |= placeholder.setContent("#!#obs.history-" + att.getCode() + "#!#", ((BooleanAttribute) att).isSet() ? statusErledigt : statusOffen);
                                        } else {
                                            historyPlaceholder |= placeholder.setContent("#!#obs.history-" + att.getCode() + "#!#", "");
                                        }

                                    } else if (att.isOfType(1)) {
                                        historyPlaceholder |= placeholder.setContent("#!#obs.history-" + att.getCode() + "#!#", att.getValue().equals("") ? "Nein" : "Ja");
                                    } else {
                                        historyPlaceholder |= placeholder.setContent("#!#obs.history-" + att.getCode() + "#!#", att.getValue().equals("") ? "-" : att.getValue());
                                    }
                                }

                                //fill contact details if not empty
                                if (contact != null) {
                                    for (CmsAttribute att : contact.getAttributes()) {
                                        historyPlaceholder |= placeholder.setContent("#!#obs.contact-" + att.getCode() + "#!#", att.getValue().equals("") ? "-" : att.getValue());
                                    }
                                }
                                historyPlaceholder |= placeholder.placeholder.contains("#!#obs.history-dummy#!#");
                                historyInRow |= historyPlaceholder;
                            } //end of "if(first image ....."
                            //Only if image is used and placeholder is in a row where it has to be
                            //Fill image Table:

                            imagePlaceholder = false;
                            // Per-row image fields use imageCounter, which runs across all
                            // observations of the sheet; without images the image cell gets the
                            // no-image text.
                            if (!images.isEmpty()) {//for observations with images
                                imagePlaceholder |= placeholder.setContent("#!#obs.image-number#!#", Integer.toString(imageCounter).equals("") ? "-" : Integer.toString(imageCounter));
                                imagePlaceholder |= placeholder.setContent("#!#obs.image-comment#!#", images.get(imageIndex).getFileComment().equals("") ? "-" : images.get(imageIndex).getFileComment());
                                imagePlaceholder |= placeholder.setContent("#!#obs.image-info#!#", images.get(imageIndex).getFileInfo().equals("") ? "-" : images.get(imageIndex).getFileInfo());
                                imagePlaceholder |= placeholder.setContent("#!#obs.image-file#!#", images.get(imageIndex), imagedrawings);
                                imagePlaceholder |= placeholder.placeholder.contains("#!#obs.image-dummy#!#");
                            } else {//no images in observation so write the no-image text
                                imagePlaceholder |= placeholder.setContent("#!#obs.image-file#!#", textNoImage);
                            }
                            imageInRow |= imagePlaceholder;
                            if (placeholder.hasPlaceholder("#!#obs.rowheight#!#")) {
                                placeholder.maintainRowHeight();
                            }
                            placeholder.setHeadingRows(headingRows);

                            // A page-break placeholder inserts a break instead of writing content:
                            // every row, or when itemCounter is a multiple of 2, 3 or 4.
                            if (placeholder.hasPlaceholder("#!#obs.pagebreak#!#")) {
                                placeholder.writePageBreak(rowcount);
                            } else if (placeholder.hasPlaceholder("#!#obs.pagebreak-2#!#") && itemCounter % 2 == 0) {
                                placeholder.writePageBreak(rowcount);
                            } else if (placeholder.hasPlaceholder("#!#obs.pagebreak-3#!#") && itemCounter % 3 == 0) {
                                placeholder.writePageBreak(rowcount);
                            } else if (placeholder.hasPlaceholder("#!#obs.pagebreak-4#!#") && itemCounter % 4 == 0) {
                                placeholder.writePageBreak(rowcount);
                            } else {
                                // The condition reduces to: write when the placeholder took image
                                // content, or on the first image row when it is a history
                                // placeholder or this is the first history. Other placeholders are
                                // cleared and queued for blanking once the rows are shifted.
                                if (imagePlaceholder || !(((!historyPlaceholder) || (imageIndex != 0)) && (!(imageIndex == 0 && historyCount == 0)))) {//cant clear directly as some placeholders may repeat, but not in an image row.
                                    placeholder.writeToCell(wb, rowcount);//Fill content of placeholders
                                } else {//If there is no content and it cant be determined if it should be empty or not it wont be written at all.
                                    placeholder.clearCell(wb, rowcount);
                                    placeholdersToClear.add(placeholder);
                                }
                            }
                        }
                        // The image number advances only when a row actually showed an image.
                        if (imageInRow) {//only increase image count if one image in row
                            imageCounter++;
                        }
                        int lastRow = sh.getLastRowNum();
                        // Moves everything below the current block down by linesPerRow to make
                        // room for the next block. Example: block ending at row 11 with rowcount 0
                        // and no headings shifts from row 12 by 2.
                        if (placeholderRowLast + rowcount * linesPerRow + headingRows + 1 <= lastRow) {
                            sh.shiftRows(placeholderRowLast + rowcount * linesPerRow + headingRows + 1, lastRow, linesPerRow);
                        }
                        for (PlaceholderLocation ph : placeholdersToClear) {
                            ph.writeToCell(wb, "", rowcount);
                        }
                        placeholdersToClear.clear();
                        rowcount++;

                        lastLocId = locid;
                        lastObsId = id;
                        // A row without image placeholders ends the image loop, so further images
                        // of the observation get no rows.
                        if (!imageInRow) {
                            break;
                        } else {
                            firstImage = false;
                        }
                    } //End for imageIndex

                    historyCount++;
                    // Likewise, a pass without history placeholders ends the history loop after
                    // the first history.
                    if (!historyInRow) {
                        break;
                    }
                }

                /*
             * Fill documents table. Documents relate to observations having
             * documents and to locations having observations with documents
                 */
                int countInfo = 0;
                boolean documentPlaceholder = false;
                for (long infoId : obs.getRelationAttribute("infos").getElementIds(false)) {
                    // Document rows start at the observation's first row; rows beyond those
                    // already written take the observation row's style.
                    if (observationFirstRow + countInfo >= rowcount) {
                        // new row, copy style from OBS row too
                        for (int col = colMin; col <= colMax; col++) {
                            PlaceholderLocation.copyStyle(sh, col, placeholderRow, placeholderRow + observationFirstRow + countInfo);
                        }
                    }
                    for (PlaceholderLocation placeholder : placeholdersOBS) {
                        placeholder.resetContent();
                        documentPlaceholder = false;
                        CmsInfo info = this.documents.get(infoId);
                        for (CmsAttribute att : info.getAttributes()) {
                            documentPlaceholder |= placeholder.setContent("#!#obs.document-" + att.getCode() + "#!#", att.getValue().equals("") ? "-" : att.getValue());
                        }

                        if (documentPlaceholder) {
                            Hyperlink link;
                            // Without a document list on the sheet, a link goes to the single file
                            // next to the export file, to the export folder for several files, or
                            // nowhere without files. With a list, it points at the document's row
                            // recorded by populateDocuments.
                            if (placeholdersDOC.isEmpty()) {
                                // single file, no sheet entry for this info
                                // link to uploadItem directly
                                List<UploadItem> uploadItems = info.getUploadAttribute("files").getUploadItems();
                                if (uploadItems.size() == 1) {
                                    link = createHelper.createHyperlink(HyperlinkType.FILE);
                                    Util.uriEncode(Util.getFileNameWithoutExtension(exportFile) + "_" + uploadItems.get(0).getName());
                                    link.setAddress(Util.uriEncode(Util.getFileNameWithoutExtension(exportFile) + "_" + uploadItems.get(0).getName()));
                                } else if (uploadItems.size() == 0) {
                                    link = null;
                                } else {
                                    // multiple files - link to document folder
                                    link = createHelper.createHyperlink(HyperlinkType.URL);
                                    link.setAddress(Util.uriEncode(exportFile.getParentFile().toString()));
                                }
                            } else {
                                // link to entry on document sheet
                                link = createHelper.createHyperlink(HyperlinkType.DOCUMENT);
                                link.setAddress(documentAddress.get(info.getId()));
                            }
                            placeholder.setHyperlink(link);
                            placeholder.writeToCell(wb, observationFirstRow + countInfo);
                        }
                    }
                    countInfo++;
                }
                // rowcount grows to cover the document rows when the flag left by the final
                // placeholder pass is set.
                if (documentPlaceholder) {
                    rowcount = Math.max(rowcount, observationFirstRow + countInfo);
                }

                observationCounter++;
            }//End foreach observation

            // Headings are not included in the row count passed here.
            updateConditionalFormatting(sh, rowcount * linesPerRow);
            placeholdersOBS = placeholdersOBStmp;
            placeholdersDOC = placeholdersDOCtmp;
            placeholdersOBSheading1 = placeholdersOBSheading1tmp;
            placeholdersREP = placeholdersREPtmp;

            // Images are inserted after all rows exist; the total counts post-populate targets of
            // the full observation and report lists, and only observation placeholders are
            // processed here.
            progressCounter = 0;
            insertDataCount = 0;

            for (PlaceholderLocation placeholder : placeholdersOBS) {
                insertDataCount += placeholder.numPostPopulateTargets();
            }

            for (PlaceholderLocation placeholder : placeholdersREP) {
                insertDataCount += placeholder.numPostPopulateTargets();
            }

            showProgress(MessageFormat.format(project.getResourceText("progress.inserting.images"), 0, insertDataCount), stepsPerSheet * phSheet + stepsPerSheet - 1);
            for (PlaceholderLocation placeholder : placeholdersOBS) {
                if (placeholder.hasPostPopulateTargets()) {
                    placeholder.postPopulateImages(progress, progressCounter + 100 * phSheet, 100 * phSheet + insertDataCount);
                    progressCounter += placeholder.numPostPopulateTargets();
                }
            }
        }

    }

    /**
     * Writes one block per observation on the page-details sheet, offset by the row of the
     * page-break placeholder, without copying styles or shifting rows. Example: page-break at row
     * 40 places observation 2 at offset 40 with a row break at 79. Location-only elements are not
     * included.
     */
    private void populatePageDetails(int sheet) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        double phStep = 100.0 / (observationIds.size());

        ArrayList<PlaceholderLocation> placeholders = getPlaceholdersPG(sheet);
        if (!placeholders.isEmpty()) {
            PlaceholderLocation pagebreak = null;
            for (PlaceholderLocation ph : placeholders) {
                if (ph.hasPlaceholder("#!#pg.pagebreak")) {
                    pagebreak = ph;
                    break;
                }
            }
            // Without a page-break placeholder the block height is unknown, so the step stops with
            // an error dialog.
            if (pagebreak == null) {
                Dialogs.getInstance().showErrorDialog("error.no-page-break");
                return;
            }
            int rowshift = pagebreak.getRow();

            Sheet sh = wb.getSheetAt(placeholders.get(0).sheet);
            int observationCounter = 1;
            for (long id : observationIds) {
                CmsObservation obs = getObservation(id);
                long locid = obs.getRelationAttribute("location").getFirstElementId();
                CmsLocation loc;
                if (locid >= 0) {
                    loc = getLocation(locid);
                } else {
                    loc = null;
                }

                for (PlaceholderLocation placeholder : placeholders) {
                    placeholder.resetContent();
                    placeholder.setContent("#!#pg.project#!#", project.getProjectElement().getTitle());
                    for (CmsAttribute att : obs.getAttributes()) {
                        placeholder.setContent("#!#pg.observation-" + att.getCode() + "#!#", att.getValue().equals("") ? "-" : att.getValue());
                    }
                    if (loc != null) {
                        for (CmsAttribute att : loc.getAttributes()) {
                            placeholder.setContent("#!#pg.location-" + att.getCode() + "#!#", att.getValue().equals("") ? "-" : att.getValue());
                        }
                    }
                    int imagecount = 1;
                    for (UploadItem item : obs.getUploads(true)) {//whole uploadlist should be added
                        placeholder.setContent("#!#pg.image" + imagecount + "#!#", item.getFile());
                        placeholder.setContent("#!#pg.image" + imagecount + "-info" + "#!#", item.getFileInfo());
                        placeholder.setContent("#!#pg.image" + imagecount + "-comment" + "#!#", item.getFileComment());
                        imagecount++;
                    }
                    //show plansnippet
                    placeholder.setContent("#!#pg.plansnippet#!#", new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), locid + "_" + planSnippetSize + ".jpg"));
                    if (placeholder.hasPlaceholder("#!#pg.pagebreak")) {
                        sh.setRowBreak(observationCounter * rowshift - 1);
                    } else {
                        placeholder.writeToCell(wb, (observationCounter - 1) * rowshift);
                    }
                }
                observationCounter++;
            }
        }
    }

    /**
     * Groups the sheet's observations by one attribute and writes one row per group with the
     * requested aggregates. The group key comes from an agg.group:attribute tag; without one
     * nothing is written.
     */
    private void populateStatistics(int sheetNo) {
        ArrayList<PlaceholderLocation> placeholders = getPlaceholdersAGG(sheetNo);
        if (!placeholders.isEmpty()) {
            String groupatt = null;
            ArrayList<String> aggAttributes = new ArrayList<String>();
            for (PlaceholderLocation ph : placeholders) {
                ArrayList<String> keys = ph.getPlaceholders();
                for (String key : keys) {
                    if (key.toLowerCase().startsWith("agg.group")) {
                        if (key.contains(":")) {
                            groupatt = key.split(":")[1].toLowerCase();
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
            aggregationCounts.clear();
            int countloc = 0;
            int countobs = 0;
            ArrayList<Long> usedLocationIds = new ArrayList<Long>();
            for (long id : observationIds) {
                CmsObservation obs = getObservation(id);
                long locid = obs.getRelationAttribute("location").getFirstElementId();
                CmsLocation loc;
                if (locid >= 0) {
                    loc = getLocation(locid);
                } else {
                    loc = null;
                }

                String groupvalue = null;
                // The prefixes "obs.location-", "obs.observation-" and "obs.history-" are 13, 16
                // and 12 characters long. Example: "obs.location-title" reads the location's
                // title; history group values are read from the observation element.
                if (groupatt.startsWith("obs.location")) {
                    groupvalue = loc == null ? null : loc.getAttributeValue(groupatt.substring(13));
                } else if (groupatt.startsWith("obs.observation")) {
                    groupvalue = obs.getAttributeValue(groupatt.substring(16));
                } else if (groupatt.startsWith("obs.history")) {
                    groupvalue = obs.getAttributeValue(groupatt.substring(12));
                }
                // Observations with no group value are collected under "undefined".
                if (groupvalue == null) {
                    groupvalue = "undefined";
                }

                // Each key is offered the location and the observation; getAggregationAttribute
                // ignores the element whose code does not match the key's element type.
                for (String key : aggAttributes) {
                    getAggregationAttribute(key, groupvalue, loc, countloc);
                }
                if (loc != null) {
                    usedLocationIds.add(loc.getId());
                }
                countloc++;

                for (String key : aggAttributes) {
                    getAggregationAttribute(key, groupvalue, obs, countobs);
                }
                countobs++;
            }

            int placeholderRow = placeholders.get(0).getRow();
            Sheet sh = wb.getSheetAt(placeholders.get(0).sheet);

            int colMin = -1;
            int colMax = -1;
            for (PlaceholderLocation ph : placeholders) {
                colMin = colMin < 0 ? ph.col : Math.min(colMin, ph.col);
                colMax = colMax < 0 ? ph.col : Math.max(colMax, ph.col);
            }

            int rowcount = 0;
            // Group rows follow the HashMap's key order, which is unspecified; the counter
            // placeholder numbers them from 1.
            for (String key : aggregation.keySet()) {
                HashMap<String, String> map = aggregation.get(key);

                for (int col = colMin; col <= colMax; col++) {
                    PlaceholderLocation.copyStyle(sh, col, placeholderRow, placeholderRow + rowcount);
                }

                for (PlaceholderLocation placeholder : placeholders) {
                    placeholder.resetContent();
                    placeholder.setContent("#!#AGG.counter#!#", Integer.toString(rowcount + 1));
                    for (String aggkey : aggAttributes) {
                        placeholder.setContent("#!#" + aggkey + "#!#", map.get(aggkey));
                    }
                    placeholder.writeToCell(wb, rowcount);
                }
                int lastRow = sh.getLastRowNum();
                if (placeholderRow + rowcount + 1 <= lastRow) {
                    sh.shiftRows(placeholderRow + rowcount + 1, lastRow, 1);
                }
                rowcount++;
            }
        }
    }

    /**
     * Returns the running count for a group and key, starting at 1 on the first call.
     */
    private int nextAggregationCount(String group, String key) {
        String k = group + "\n" + key;
        Integer n = aggregationCounts.get(k);
        int next = n == null ? 1 : n + 1;
        aggregationCounts.put(k, next);
        return next;
    }

    /**
     * The key has the form "agg.<type>:<prefix>.<element>-<code>". Example:
     * "agg.sum:obs.observation-x" sums attribute x of observations. Any parse or number error is
     * swallowed, and nothing is stored for that value.
     */
    private void getAggregationAttribute(String key, String group, CmsElement ele, int count) {
        try {
            String[] spec = key.split(":");
            String[] agg = spec[0].split("\\.");
            String aggtype = agg[1].toLowerCase();
            String[] attspec = spec[1].split("\\.");
            String[] att = attspec[1].split("-");
            String elementtype = att[0];
            String attcode = att[1].toLowerCase();

            // History and observation keys both read from observation elements; location keys read
            // from location elements.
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
            HashMap<String, String> m = aggregation.get(group);
            if (m == null) {
                m = new HashMap<String, String>();
                isfirst = true;
            }

            String currentstr = m.get(key);

            if (value != null) {
                // The running sum is stored as text after Util.round to four places and parsed
                // back on the next value.
                if (aggtype.equals("sum")) {
                    double v = Double.parseDouble(value);
                    double currentdbl = currentstr == null ? 0.0d : Double.parseDouble(currentstr);
                    currentdbl += v;
                    m.put(key, Double.toString(Util.round(currentdbl, 4)));
                } else if (aggtype.equals("avg")) {
                    double v = Double.parseDouble(value);
                    double currentdbl = currentstr == null ? 0.0d : Double.parseDouble(currentstr);
                    // Running mean over the values already taken for this group and key. Example:
                    // the values 2 and 4 give (0*0+2)/1 = 2, then (2*1+4)/2 = 3.
                    int n = nextAggregationCount(group, key);
                    currentdbl = (currentdbl * (n - 1) + v) / n;
                    m.put(key, Double.toString(currentdbl));
                } else if (aggtype.equals("first")) {
                    // Keeps the first non-null value taken for the group.
                    if (!m.containsKey(key)) {
                        m.put(key, value);
                    }
                } else if (aggtype.equals("count")) {
                    // Stores how many values the group has taken so far for this key.
                    m.put(key, Integer.toString(nextAggregationCount(group, key)));
                }
            }
            aggregation.put(group, m);
        } catch (Exception ex) {
            // something has gone wrong        
        }
    }

    /**
     * Every conditional formatting is re-added with its ranges lowered by rowcount - 1, then the
     * originals are removed. Re-added entries go after the originals, so removing index 0 iimax
     * times removes exactly the originals. Example: A5:D5 with rowcount 10 becomes A5:D14; with
     * rowcount 0 it stays A5:D5.
     */
    private void updateConditionalFormatting(Sheet sh, int rowcount) {
        // Reads all existing formattings once; iimax fixes how many originals are removed at the
        // end.
        SheetConditionalFormatting sheetCF = sh.getSheetConditionalFormatting();
        int iimax = sheetCF.getNumConditionalFormattings();
        ArrayList<CellRangeAddress[]> cellranges = new ArrayList<CellRangeAddress[]>();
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
                // Only the rule-count error produces a dialog; other IllegalArgumentExceptions are
                // dropped and that formatting is not re-added.
                if ("Number of rules must not exceed 3".equals(ex.getMessage())) {
                    Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/report/xls/Bundle").getString("IN DER PROTOKOLL-VORLAGE SIND F\u00dcR MIND. EINE ZELLE MEHR ALS 3 BEDINGTE FORMATIERUNGEN DEFINIERT. DIES IST NICHT M\u00d6GLICH."));
                }
            }
        }
        for (int ii = 0; ii < iimax; ii++) {
            sheetCF.removeConditionalFormatting(0);
        }

    }

    /**
     * Writes the workbook; a non-xlsx workbook is saved under the same base name with the .xls
     * extension. A FileNotFoundException shows the bundle's file-opened message, other write
     * errors the general error.
     */
    private void writeToFile(File f) {
        String fn = Util.getFileNameWithoutExtension(f);

        if (!(wb instanceof XSSFWorkbook)) {//if the generated document is not xlsx the extension fill be xls
            f = new File(f.getParentFile(), fn + ".xls");
        }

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

    /**
     * When true, document links point to the individual exported file instead of the export
     * folder.
     */
    public void setDoumentHyperlinkToFile(boolean hyperlinkOnFile) {
        this.documentHyperlinkOnFile = hyperlinkOnFile;
    }

    public void setSignature1(File sig) {
        this.protSignature1File = sig;
    }

    public void setSignature2(File sig) {
        this.protSignature2File = sig;
    }

    /**
     * When true, locations without observations do not get rows of their own.
     */
    public void setIgnoreEmptyLocations(boolean exportNoEmptyLocations) {
        this.ignoreEmptyLocations = exportNoEmptyLocations;
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersPG(int sheet) {
        return getPlaceholdersForSheet(placeholdersPG, sheet);
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersREP(int sheet) {
        return getPlaceholdersForSheet(placeholdersREP, sheet);
    }

    private ArrayList<PlaceholderLocation> getPlaceholdersAGG(int sheet) {
        return getPlaceholdersForSheet(placeholdersAGG, sheet);
    }

    /**
     * Returns a new list holding this sheet's placeholders; the full list is not changed.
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

    /**
     * True when any snippet placeholder for observations, locations or page details exists on the
     * sheet.
     */
    private boolean planSnippetsIncludedInSheet(int sheetNo) {
        boolean result = false;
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

    /**
     * Forwards the number only when it increases and stays within the maximum given to export;
     * otherwise only the text is updated. Example: maximum 100, last value 34, new value 31 shows
     * the text alone.
     */
    private void showProgress(String txt, int counter) {
        if (counter > progressCounter && counter <= progressMax) {
            progress.progress(txt, counter);
            progressCounter = counter;
        } else {
            progress.progress(txt);
        }
    }

    /**
     * The ReportGenerator layout hooks below have empty bodies or return constants.
     */
    protected void addPagebreak() {

    }

    protected float getPageWidth() {
        return 1.0f;
    }

    protected void addTable() {

    }

    protected boolean hasTable() {
        return false;
    }

    protected void createTable(float[] colWidthCm, int noOfHeaderRows) {

    }

    protected void createCell(String c, LayoutCell l, Color cBG) {

    }

    protected void createImageCell(LayoutCell cell, ArrayList<SimpleGeometry> drawings, File imagefile, float colPixels, String text) {

    }

    protected void createMultipleImageCell(LayoutCell l, ArrayList<ReportGenerator.ImageSpecification> imageUploadItems, float imageWidth, float cellWidth) {

    }

    protected void setCellColSpan(int cols) {

    }

    protected void setCellBackground(Color c) {

    }

    protected void addCellToTable() {

    }

    protected void completeTableRow() {

    }
}

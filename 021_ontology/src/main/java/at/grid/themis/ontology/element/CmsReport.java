/*
 * Holds the settings of one report layout in public fields and moves them to and from the
 * element's "xml" attribute. On load, postLoad runs applyXml, which reads texts from the settings
 * and then parses that attribute through setReportFromXml, layoutFromXml and setPeriod. Before
 * saving, hasChanged and preSave serialise the fields back with getReportAsXml. The template file
 * is kept as an upload plus its source path and MD5 hash, so a changed source is re-imported on
 * save. Getters turn stored option indices into compression, resolution, transparency, pixel and
 * sort values.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.PdfContent;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.ReportPageSetup;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.Util;
import at.grid.util.XML;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.swing.filechooser.FileSystemView;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.openide.util.Exceptions;

/**
 * Stores its data in the element attributes "name", "xml", "reporttemplate", "filereference" and
 * "filehash". The fields below are a working copy that only persists once it is written back to
 * "xml".
 */
public class CmsReport extends ThemisElement {

    /**
     * Chooses which entries the report covers. Only PERIOD carries extra data: month and year
     * attributes that setPeriod turns into a date range.
     */
    public enum Content {
        FILTER, SELECTION, EVENT, PERIOD
    }

    /**
     * getReportAsXml serialises these as xls, doc, pdf2, pdf, pdfextended and pdffree.
     * setReportFromXml maps those codes back and falls back to PDF_STANDARD for anything unknown.
     */
    public enum ReportFormat {
        EXCEL, WORD, PDF_STANDARD_OPEN, PDF_STANDARD, PDF_EXTENDED, PDF_FREE
    }

    public enum PlanFormat {
        SINGLEPDF, MULTIPLEPDF, JPG
    }

    /**
     * Written under content/images. When parsing, unknown text and a missing element both become
     * ALL.
     */
    public enum ImageIntegration {
        ALL, EVENT, LAST
    }

    /**
     * Written under options/images as no, number or filename, and read back the same way with NO
     * for anything else.
     */
    public enum ImageExport {
        NO, NUMBER, FILENAME
    }

    /**
     * Each constant pairs a code with a display label. The constructor takes the code first, and
     * toString returns the label, so a list or combo box shows the label text.
     */
    public enum ListFilter {
        NONE("none", "-"), DUEDATE("duedate", "Fälligkeit"), MANGEL("mangel", "Mangel"), TODO("todo", "Todo");

        String label;
        String code;

        ListFilter(String c, String lbl) {
            this.code = c;
            this.label = lbl;
        }

        public String getCode() {
            return this.code;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * count is the number of entries between page breaks, with ZERO meaning no forced break.
     */
    public enum ListPagebreak {
        ZERO(0, "-"), ONE(1, "nach jedem Eintrag"), TWO(2, "nach 2 Einträgen"), THREE(3, "nach 3 Einträgen");

        String label;
        int count;

        ListPagebreak(int c, String lbl) {
            this.count = c;
            this.label = lbl;
        }

        public int getCount() {
            return this.count;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Maps a stored count back to a constant; any value outside 0 to 3, such as 5 or -1,
         * yields ZERO.
         */
        public static ListPagebreak getPagebreak(int count) {
            switch (count) {
                case 0:
                    return ZERO;
                case 1:
                    return ONE;
                case 2:
                    return TWO;
                case 3:
                    return THREE;
                default:
                    return ZERO;
            }
        }
    }
    public static UUID DEFAULT_UUID = UUID.fromString("0ffba981-3bb4-4c5e-be6e-d094d6c89d2c");

    /**
     * app and project are read once at construction. setPeriod later uses this stored project
     * reference rather than asking the application again.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Taken from the application in the constructor and in applyXml; it is not part of the
     * serialised XML.
     */
    public ThemisFilter filter;
    /**
     * Header texts written under report/ in the XML. Apart from the title, they are only read back
     * when the license level is exactly FULL.
     */
    public String protTitel = "";
    public String protNummer = "";
    public String protKenntnis = "";
    public String protVerfasser = "";
    public String protVersion = "";
    public String protVerteiler = "";
    public String protDatum = "";
    /**
     * When null, getReportAsXml stores the platform default directory instead. On load, the
     * project root folder from settings is passed as the fallback for a missing folder element.
     */
    public File exportFolder = null;
    public String exportFilename = "";
    public boolean exportCreateSubfolder = true;
    public ReportFormat exportFormat = ReportFormat.PDF_STANDARD;
    public ReportPageSetup pageFormat = new ReportPageSetup();
    public ArrayList<PdfContent> templatePdfLayout = new ArrayList<PdfContent>();
    public Content contentType = Content.FILTER;
    /**
     * A non-empty sort replaces sort1 to sort3 entirely in getSortSql; otherwise the three parts
     * are joined with commas.
     */
    public String sort;
    public String sort1;
    public String sort2;
    public String sort3;
    public String sortUse;
    public boolean exportLocationsWithoutObservations = false;
    public boolean exportOnlyLocations = false;
    public boolean exportWithHistories = false;
    public ImageIntegration exportImages = ImageIntegration.EVENT;
    public boolean showDateInImage = false;
    public CmsEvent event = null;
    public ArrayList<CmsEvent> periodEvents = new ArrayList<CmsEvent>();
    public boolean exportOnlyPlans = false;
    public boolean exportPlans = false;
    /**
     * Only read by getReportAsXml when exportPlans is true. Loading sets it to MULTIPLEPDF
     * whenever the stored plan export value is not a known format.
     */
    public PlanFormat exportPlanFormat = null;
    /**
     * Holds an index, not a value: getTransparency maps 0 to 3 to an alpha. pdfCompression below
     * is likewise an index that feeds both getPdfCompressionValue and getPdfImageResolution.
     */
    public int planTransparency = 2;
    public int pdfCompression = 2;
    public boolean exportEmptyPlans = false;
    public int planStampPosition = 0;
    public int planSnippetSize = 4;
    /**
     * Edge length of a plan snippet in millimetres; getPlanSnippetSize converts it to pixels at
     * 300 dpi.
     */
    public int planSnippetSizeMM = 55;
    public int planIconSize = 15;
    public boolean planSnippetLabel = false;
    public boolean includeDocuments = false;
    public boolean hyperlinkOnFile = false;
    public ImageExport includeImages = ImageExport.NO;
    /**
     * Filled from the current settings terms by loadTextFromSettings, not from the XML, so they
     * follow the settings rather than the saved layout.
     */
    public String textObservationtypeMangel;
    public String textObservationtypeAufgabe;
    public String textObservationtypeKontrolle;
    public String textObservationtypeInfo;
    public String textNoEvent;
    public String textNoImage;
    public String textNoContent;
    public String textStatusOpen;
    public String textStatusDone;
    /**
     * Set together by setPeriod. periodYear and periodMonth keep the raw strings that
     * getReportAsXml writes back as attributes of the period contenttype.
     */
    public LocalDate periodFromDate = null;
    public LocalDate periodUntilDate = null;
    public String periodYear = null;
    public String periodMonth = null;
    public boolean summaryReport = false;
    public List<ThemisFolder> projects = null;
    public ArrayList<ThemisSignature> signatures = new ArrayList<ThemisSignature>();
    /**
     * Resolves placeholders in exportFilename for getFilename; it is constructed with this report.
     */
    Placeholder ph = new Placeholder(this);

    /**
     * Same as CmsReport(true): pulls the icon label setting, the filter and the texts from the
     * application.
     */
    public CmsReport() {
        this(true);
    }

    /**
     * With false, filter stays null, planSnippetLabel false and the text fields null until
     * applyXml or postUpdate fills them.
     */
    public CmsReport(boolean doInitialise) {
        if (doInitialise) {
            this.planSnippetLabel = app.getSettings().getLocationAttribute("icon").isUsed();
            this.filter = app.getFilter();
            loadTextFromSettings();
        }
    }

    @Override
    public String getTitle() {
        switch (exportFormat) {
            case EXCEL:
                return "[XLS] " + getAttributeValue("name");
            case WORD:
                return "[DOC] " + getAttributeValue("name");
            case PDF_STANDARD:
                return "[PDF] " + getAttributeValue("name");
            case PDF_EXTENDED:
                return "[PDF] " + getAttributeValue("name");
            case PDF_FREE:
                return "[PDF] " + getAttributeValue("name");
            default:
                return getAttributeValue("name");
        }
    }

    public void setLayoutName(String title) {
        setAttributeValue("name", title);
    }

    /**
     * A null or empty name yields a fixed placeholder title, so the method never returns null.
     */
    public String getLayoutName() {
        String n = getAttributeValue("name");
        if (n == null || "".equals(n)) {
            n = "Neues Berichtslayout";
        }
        return n;
    }

    /**
     * A non-null file is only taken when it is an existing regular file whose MD5 differs from the
     * stored filehash. In that case the upload is replaced, and the source path and hash are
     * recorded. Passing the same unchanged file again does nothing. Null clears the upload and
     * both bookkeeping attributes.
     */
    public void setTemplateFile(File f) {
        if (f != null) {
            if (isFileNew(f)) {
                getUploadAttribute("reporttemplate").clear();
                getUploadAttribute("reporttemplate").addUpload(f);
                setAttributeValue("filereference", f.getAbsolutePath());
                setAttributeValue("filehash", Util.md5(f));
            }
        } else {
            getAttribute("reporttemplate").clear();
            getAttribute("filereference").clear();
            getAttribute("filehash").clear();
        }
    }

    /**
     * Returns the copy kept in the upload attribute. getTemplateFileFromSource instead returns the
     * original path recorded in filereference, and the file at that path may since have changed or
     * been removed.
     */
    public File getTemplateFile() {
        return getUploadAttribute("reporttemplate").getFirstUploadItemFile();
    }

    public File getTemplateFileFromSource() {
        String fn = getAttributeValue("filereference");
        return fn == null ? null : new File(fn);
    }

    public String getTemplateFilename() {
        UploadItem item = getUploadAttribute("reporttemplate").getFirstUploadItem();
        return item == null ? null : item.getName();
    }

    /**
     * Returns false for null, a directory, a missing file or an MD5 that cannot be computed.
     * Returns true only when the computed hash differs from the filehash attribute.
     */
    private boolean isFileNew(File f) {
        if (f != null && f.isFile()) {
            String md5 = Util.md5(f);
            if (md5 != null) {
                return !md5.equals(getAttributeValue("filehash"));
            }
        }
        return false;
    }

    /**
     * Compares the file at the recorded source path against the stored hash; without a
     * filereference it reports no change.
     */
    public boolean hasNewTemplateVersion() {
        if (this.hasAttributeValue("filereference")) {
            return isFileNew(new File(this.getAttributeValue("filereference")));
        }
        return false;
    }

    /**
     * Re-imports the source through the hash check and saves the element itself. If the source is
     * not an existing file, nothing changes.
     */
    public void updateTemplateFile() {
        File f = new File(this.getAttributeValue("filereference"));
        if (f.isFile()) {
            setTemplateFile(f);
            save();
        }
    }

    /**
     * Only EXCEL and WORD need a matching template, checked by lower-cased extension. A name like
     * REPORT.XLSX passes for EXCEL, and a missing template fails both. Every PDF format is valid
     * without one.
     */
    public boolean isTemplateFileValid() {
        File f = getTemplateFile();
        String nameTemplateFile = f == null ? null : f.getName().toLowerCase();
        boolean filetypeOk = false;
        switch (exportFormat) {
            case EXCEL:
                filetypeOk = nameTemplateFile != null && (nameTemplateFile.endsWith(".xls") || nameTemplateFile.endsWith(".xlsx") || nameTemplateFile.endsWith(".xlsm"));
                break;
            case WORD:
                filetypeOk = nameTemplateFile != null && (nameTemplateFile.endsWith(".doc") || nameTemplateFile.endsWith(".docx"));
                break;
            default:
                filetypeOk = true;
                break;
        }
        return filetypeOk;
    }

    @Override
    public void postCreate() {
    }

    @Override
    public void postLoad() {
        // Loading goes through the same path as an explicit applyXml call, so the fields are
        // rebuilt from the stored "xml" attribute.
        applyXml();
    }

    /**
     * Reads settings-derived values first and the XML second. A label flag stored in the XML
     * therefore replaces the one from settings whenever the license level is not NONE.
     */
    public void applyXml() {
        this.planSnippetLabel = this.app.getSettings().getLocationAttributeManager().isUsed("icon");
        this.filter = app.getFilter();
        loadTextFromSettings();
        setReportFromXml();
        UploadAttribute uploadAttribute = getUploadAttribute("reporttemplate");
        uploadAttribute.getUploadItems();
    }

    /**
     * Unlike applyXml, it does not re-read the filter or the icon setting; it only refreshes texts
     * and XML-backed fields.
     */
    public void postUpdate() {
        loadTextFromSettings();
        setReportFromXml();
    }

    /** The settings live in fields until they are written to "xml", so save's change check writes them first. */
    @Override
    public boolean hasChanged() {
        setAttributeValue("xml", Util.toXml(getReportAsXml()));
        return super.hasChanged();
    }

    @Override
    public void preSave() {
        // The fields are serialised first. Then a changed source template is re-imported through
        // updateTemplateFile, which itself calls save, and purge runs on the upload attribute
        // last.
        String s = Util.toXml(getReportAsXml());

        setAttributeValue("xml", s);

        if (hasNewTemplateVersion()) {
            updateTemplateFile();
        }
        this.getUploadAttribute("reporttemplate").purge();
    }

    /**
     * Each text comes from a settings term, so changing a term in the settings changes the wording
     * on the next load or update.
     */
    private final void loadTextFromSettings() {
        textStatusOpen = app.getSettings().getTerm(ThemisSettings.Term.StatusOffen);
        textStatusDone = app.getSettings().getTerm(ThemisSettings.Term.StatusErledigt);
        textObservationtypeMangel = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
        textObservationtypeAufgabe = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
        textObservationtypeKontrolle = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
        textObservationtypeInfo = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
        textNoEvent = app.getSettings().getTerm(ThemisSettings.Term.TextNoEvent);
        textNoImage = app.getSettings().getTerm(ThemisSettings.Term.TextNoImage);
        textNoContent = app.getSettings().getTerm(ThemisSettings.Term.TextNoContent);
    }

    /**
     * Maps the compression index to a factor: index 2 gives 0.5, index 4 gives 0.05, and any value
     * outside 0 to 4 gives 0.7, the same as index 1.
     */
    public float getPdfCompressionValue() {
        switch (pdfCompression) {
            case 0:
                return 1.0f;
            case 1:
                return 0.7f;
            case 2:
                return .5f;
            case 3:
                return .2f;
            case 4:
                return .05f;
            default:
                return 0.7f;
        }
    }

    /**
     * Reads the same index as getPdfCompressionValue, so one setting controls both. For example,
     * index 3 yields factor 0.2 with 200 dpi, and an unknown index yields 300 dpi.
     */
    public int getPdfImageResolution() {
        switch (pdfCompression) {
            case 0:
                return 400;
            case 1:
                return 300;
            case 2:
                return 300;
            case 3:
                return 200;
            case 4:
                return 150;
            default:
                return 300;
        }
    }

    /**
     * Index 0 gives 1.0 and index 3 the lowest value, 0.15. Values outside 0 to 3 fall back to
     * 0.5, matching the field default of 2.
     */
    public float getTransparency() {
        switch (planTransparency) {
            case 0:
                return 1.f;
            case 1:
                return 0.75f;
            case 2:
                return .5f;
            case 3:
                return .15f;
            default:
                return .5f;
        }
    }

    /**
     * A non-empty sort wins outright. Otherwise the non-empty parts of sort1 to sort3 are
     * comma-joined, so sort1 "a" with sort3 "c" gives "a,c". With none set, it sorts by element
     * number, adding prenumber before and postnumber after when those location attributes are
     * used, e.g. "ele.prenumber,ele.number,ele.postnumber".
     */
    public String getSortSql() {
        if (sort != null && !"".equals(sort)) {
            return sort;
        }
        StringBuilder sb = new StringBuilder();
        if (sort1 != null && !"".equals(sort1)) {
            sb.append(sort1);
        }
        if (sort2 != null && !"".equals(sort2)) {
            sb.append(sb.length() > 0 ? "," : "").append(sort2);
        }
        if (sort3 != null && !"".equals(sort3)) {
            sb.append(sb.length() > 0 ? "," : "").append(sort3);
        }
        if (sb.length() == 0) {
            boolean useLocationPrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
            boolean useLocationSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
            String numberSort = (useLocationPrefix ? "ele.prenumber" + "," : "") + "ele.number" + (useLocationSuffix ? ",ele.postnumber" : "");
            return numberSort;
        }
        return sb.toString();
    }

    /**
     * Only sort and sort1 count here. A layout with just sort2 or sort3 set reports no sort, even
     * though getSortSql would use them.
     */
    public boolean hasSort() {
        return (sort != null && !"".equals(sort) || (sort1 != null && !"".equals(sort1)));
    }

    /**
     * Converts millimetres to pixels at 300 dpi, with at least 10 mm. 55 mm gives 55*300/25.4,
     * about 649.6, truncated to 649; 5 mm is raised to 10 and gives 118.
     */
    public int getPlanSnippetSize() {
        return (int) (Math.max(10, this.planSnippetSizeMM) * 300 / 25.4f);
    }

    /**
     * With subfolder creation on, the folder is named after the resolved file name, so
     * placeholders in exportFilename shape the folder name too.
     */
    public File getExportFolder() {
        if (exportCreateSubfolder) {
            return new File(exportFolder, getFilename());
        }
        return exportFolder;
    }

    /**
     * Applies placeholders, then replaces both slash kinds with hyphens so the result stays one
     * path segment, then trims. "Bericht/A\B " becomes "Bericht-A-B".
     */
    public String getFilename() {
        return this.ph.apply(exportFilename).replace("/", "-").replace("\\", "-").trim();
    }

    /**
     * Unlike getExportFolder, the base comes from the report output folder in settings, not from
     * exportFolder. EXCEL and WORD take the template's extension, and PDF formats use pdf. The
     * extension is only appended when the name does not already end with it, compared
     * case-insensitively, so "Plan.PDF" stays as it is. An empty file name yields null.
     */
    public File getDestinationFile() {
        String fn = getFilename();
        if (fn != null && !"".equals(fn)) {
            File fld = app.getSettings().getFolderReportOutput().getValue(true);
            if (exportCreateSubfolder) {
                fld = new File(fld, fn);
            }
            String extension = "pdf";
            switch (exportFormat) {
                case EXCEL:
                case WORD:
                    File f = this.getTemplateFile();
                    extension = Util.getFileExtension(f);
                    break;
                case PDF_STANDARD:
                case PDF_EXTENDED:
                case PDF_FREE:
                case PDF_STANDARD_OPEN:
                    extension = "pdf";
                    break;
            }
            if (!fn.toLowerCase().endsWith("." + extension.toLowerCase())) {
                fn = fn + "." + extension;
            }
            return new File(fld, fn);
        }
        return null;
    }

    /**
     * True when a single event is set or the period search produced at least one event.
     */
    public boolean hasEvent() {
        return event != null || !periodEvents.isEmpty();
    }

    /**
     * The single event takes precedence. Otherwise it returns the last period event, in the order
     * the event search returned them.
     */
    public CmsEvent getLastEvent() {
        if (event != null) {
            return event;
        }
        if (!periodEvents.isEmpty()) {
            return periodEvents.get(periodEvents.size() - 1);
        }
        return null;
    }

    /**
     * Builds the reportspec tree with report, signatures, export, layout, content, plan,
     * plansnippet and options sections. setReportFromXml reads the same paths, so a tag renamed
     * here must be renamed there as well.
     */
    public Element getReportAsXml() {
        Element reportspec = new Element("reportspec");
        Element report = new Element("report");
        reportspec.addContent(report);
        report.addContent(new Element("title").setText(protTitel));
        report.addContent(new Element("number").setText(protNummer));
        report.addContent(new Element("author").setText(protVerfasser));
        report.addContent(new Element("version").setText(protVersion));
        report.addContent(new Element("distribution").setText(protVerteiler));
        report.addContent(new Element("information").setText(protKenntnis));
        report.addContent(new Element("date").setText(protDatum));

        Element sigs = new Element("signatures");
        reportspec.addContent(sigs);
        for (ThemisSignature sig : signatures) {
            sigs.addContent(new Element("signature").setAttribute("name", sig.getName()).setAttribute("funktion", sig.getFunction()));
        }

        Element export = new Element("export");
        reportspec.addContent(export);
        export.addContent(new Element("folder").setText(exportFolder == null ? FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile().getAbsolutePath() : exportFolder.getAbsolutePath()));
        export.addContent(new Element("filename").setText(exportFilename));
        export.addContent(new Element("subfolder").setText(exportCreateSubfolder ? "yes" : "no"));
        // PDF_STANDARD_OPEN is stored as "pdf2", distinct from the "pdf" of PDF_STANDARD.
        switch (exportFormat) {
            case EXCEL:
                export.addContent(new Element("format").setText("xls"));
                break;
            case WORD:
                export.addContent(new Element("format").setText("doc"));
                break;
            case PDF_STANDARD:
                export.addContent(new Element("format").setText("pdf"));
                break;
            case PDF_EXTENDED:
                export.addContent(new Element("format").setText("pdfextended"));
                break;
            case PDF_FREE:
                export.addContent(new Element("format").setText("pdffree"));
                break;
            case PDF_STANDARD_OPEN:
                export.addContent(new Element("format").setText("pdf2"));
                break;
        }
        // Records the template's source path, not the uploaded copy. Loading re-imports from this
        // path only when the file still exists.
        export.addContent(new Element("templatefile").setText(getAttributeValue("filereference", "")));

        Element layout = new Element("layout");
        reportspec.addContent(layout);
        Element layoutPdf = new Element("pdf");
        layout.addContent(layoutPdf);
        // Null entries in the layout list are skipped rather than written.
        for (PdfContent pdf : templatePdfLayout) {
            if (pdf != null) {
                layoutPdf.addContent(pdf.toXml());
            }
        }
        layout.addContent(pageFormat.toXml());

        Element content = new Element("content");
        reportspec.addContent(content);
        switch (contentType) {
            case EVENT:
                content.addContent(new Element("contenttype").setText("event"));
                if (event != null) {
                    content.addContent(new Element("event").setText(Long.toString(event.getId())));
                }
                break;
            case FILTER:
                content.addContent(new Element("contenttype").setText("filter"));
                break;
            case SELECTION:
                content.addContent(new Element("contenttype").setText("selection"));
                break;
            case PERIOD:
                // Month and year go back in as the raw strings that setPeriod stored.
                content.addContent(new Element("contenttype").setText("period").setAttribute("month", this.periodMonth).setAttribute("year", this.periodYear));
                break;
        }
        content.addContent(new Element("withhistory").setText(exportWithHistories ? "yes" : "no"));
        content.addContent(new Element("locationwithoutobservation").setText(exportLocationsWithoutObservations ? "yes" : "no"));

        Element imageElement = new Element("images");
        switch (exportImages) {
            case ALL:
                imageElement.setText("all");
                break;
            case EVENT:
                imageElement.setText("event");
                break;
            case LAST:
                imageElement.setText("last");
                break;
            default:
                imageElement.setText("all");
                break;
        }
        imageElement.setAttribute("withdate", showDateInImage ? "yes" : "no");
        content.addContent(imageElement);

        Element contentSort = new Element("sort").setText(sort == null ? "" : sort);
        contentSort.setAttribute("sort1", sort1 == null ? "" : sort1);
        contentSort.setAttribute("sort2", sort2 == null ? "" : sort2);
        contentSort.setAttribute("sort3", sort3 == null ? "" : sort3);
        content.addContent(contentSort);

        Element plan = new Element("plan");
        reportspec.addContent(plan);

        // When plans are off, only "no" is written and exportPlanFormat is not consulted.
        if (exportPlans) {
            switch (exportPlanFormat) {
                case JPG:
                    plan.addContent(new Element("export").setText("jpg"));
                    break;
                case SINGLEPDF:
                    plan.addContent(new Element("export").setText("singlepdf"));
                    break;
                case MULTIPLEPDF:
                    plan.addContent(new Element("export").setText("multiplepdf"));
                    break;
            }
        } else {
            plan.addContent(new Element("export").setText("no"));
        }
        plan.addContent(new Element("emptyPlans").setText(exportEmptyPlans ? "yes" : "no"));
        plan.addContent(new Element("transparency").setText(Integer.toString(planTransparency)));
        plan.addContent(new Element("compression").setText(Integer.toString(pdfCompression)));
        plan.addContent(new Element("infostamp").setText(Integer.toString(planStampPosition)));

        Element plansnippet = new Element("plansnippet");
        reportspec.addContent(plansnippet);
        plansnippet.addContent(new Element("sizemm").setText(Integer.toString(planSnippetSizeMM)));
        plansnippet.addContent(new Element("iconsize").setText(Integer.toString(planIconSize)));
        plansnippet.addContent(new Element("label").setText(planSnippetLabel ? "yes" : "no"));

        Element options = new Element("options");
        reportspec.addContent(options);
        options.addContent(new Element("documents").setText(includeDocuments ? "yes" : "no"));
        // hyperlinkOnFile chooses whether document links point to the file itself ("document") or
        // to its folder ("folder").
        if (hyperlinkOnFile) {
            options.addContent(new Element("documentlink").setText("document"));
        } else {
            options.addContent(new Element("documentlink").setText("folder"));
        }
        switch (includeImages) {
            case FILENAME:
                options.addContent(new Element("images").setText("filename"));
                break;
            case NUMBER:
                options.addContent(new Element("images").setText("number"));
                break;
            default:
                options.addContent(new Element("images").setText("no"));
                break;
        }

        Util.toXml(reportspec);
        return reportspec;
    }

    /**
     * Parse errors are printed and leave the fields as they were. A missing "xml" attribute also
     * changes nothing.
     */
    public void setReportFromXml() {
        if (hasAttribute("xml")) {
            String xmlString = getAttributeValue("xml");
            Element xml = null;
            try {
                xml = Util.fromXml(xmlString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (xml != null) {
                setReportFromXml(xml);
            }

        }
    }

    /**
     * A null element resets the report through clear(). Otherwise the element is serialised and
     * parsed again, so the absolute /reportspec XPath queries below run on a freshly parsed tree.
     */
    public void setReportFromXml(Element xml) {
        if (xml == null) {
            clear();
            return;
        }
        String s = Util.toXml(xml);
        String prefix = "/themis/project";
        prefix = "";
        try {
            xml = Util.fromXml(s);
        } catch (JDOMException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        // The title is read at any license level. The remaining header fields and the signatures
        // are read only when the level is exactly FULL, and the signature list is rebuilt rather
        // than merged.
        protTitel = XML.getXPathElementText(xml, prefix + "/reportspec/report/title", "");
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            protNummer = XML.getXPathElementText(xml, prefix + "/reportspec/report/number", "");
            protVerfasser = XML.getXPathElementText(xml, prefix + "/reportspec/report/author", "");
            protVersion = XML.getXPathElementText(xml, prefix + "/reportspec/report/version", "");
            protVerteiler = XML.getXPathElementText(xml, prefix + "/reportspec/report/distribution", "");
            protKenntnis = XML.getXPathElementText(xml, prefix + "/reportspec/report/information", "");
            protDatum = XML.getXPathElementText(xml, prefix + "/reportspec/report/date", "");
            List<Element> sigs = XML.getXPathElements(xml, prefix + "/reportspec/signatures/signature");
            signatures.clear();
            for (Element sig : sigs) {
                signatures.add(new ThemisSignature(sig.getAttributeValue("name", ""), sig.getAttributeValue("funktion", "")));
            }
        }
        exportFolder = new File(XML.getXPathElementText(xml, prefix + "/reportspec/export/folder", app.getSettings().getFolderProjectRoot().getValueAsPath(true)));
        exportFilename = XML.getXPathElementText(xml, prefix + "/reportspec/export/filename", "");
        exportCreateSubfolder = XML.getXPathElementBoolean(xml, prefix + "/reportspec/export/subfolder", true);

        // Unknown format codes map to PDF_STANDARD, and any license below FULL forces PDF_STANDARD
        // regardless of what was stored.
        switch (XML.getXPathElementText(xml, prefix + "/reportspec/export/format", "pdf").toLowerCase()) {
            case "pdf":
                exportFormat = ReportFormat.PDF_STANDARD;
                break;
            case "pdf2":
                exportFormat = ReportFormat.PDF_STANDARD_OPEN;
                break;
            case "pdfextended":
                exportFormat = ReportFormat.PDF_EXTENDED;
                break;
            case "pdffree":
                exportFormat = ReportFormat.PDF_FREE;
                break;
            case "xls":
                exportFormat = ReportFormat.EXCEL;
                break;
            case "doc":
                exportFormat = ReportFormat.WORD;
                break;
            default:
                exportFormat = ReportFormat.PDF_STANDARD;
                break;
        }
        if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
            exportFormat = ReportFormat.PDF_STANDARD;
        }

        // templatefile is preferred, then templatedocfile, then templatexlsfile. The first
        // non-empty path is used, and only an existing file is imported, through the hash check in
        // setTemplateFile.
        String fn = XML.getXPathElementText(xml, "/reportspec/export/templatefile", null);
        String fndoc = XML.getXPathElementText(xml, "/reportspec/export/templatedocfile", null);
        String fnxls = XML.getXPathElementText(xml, "/reportspec/export/templatexlsfile", null);
        File f = null;
        if (fn != null && !fn.isEmpty()) {
            f = new File(fn);
        } else if (fndoc != null && !fndoc.isEmpty()) {
            f = new File(fndoc);
        } else if (fnxls != null && !fnxls.isEmpty()) {
            f = new File(fnxls);

        }
        if (f != null && f.isFile()) {
            setTemplateFile(f);
        }

        // A stored pdfextended flag on a plain pdf layout turns it into PDF_FREE, again limited to
        // PDF_STANDARD below FULL.
        if (exportFormat == ReportFormat.PDF_STANDARD && XML.getXPathElementBoolean(xml, prefix + "/reportspec/export/pdfextended", false)) {
            exportFormat = ReportFormat.PDF_FREE;
            if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
                exportFormat = ReportFormat.PDF_STANDARD;
            }
        }
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            layoutFromXml(xml, false);
        }
        // Without a contenttype element, the content type keeps its current value. A period type
        // also re-runs setPeriod, which reloads periodEvents.
        Element content = XML.getXPathElement(xml, prefix + "/reportspec/content/contenttype");
        if (content != null) {
            switch (content.getText()) {
                case "filter":
                    this.contentType = Content.FILTER;
                    break;
                case "event":
                    this.contentType = Content.EVENT;
                    break;
                case "selection":
                    this.contentType = Content.SELECTION;
                    break;
                case "period":
                    this.contentType = Content.PERIOD;
                    setPeriod(content.getAttributeValue("month"), content.getAttributeValue("year"));
                    break;
                default:
                    this.contentType = Content.FILTER;
                    break;
            }
        }
        // History, empty-location and image options are read only at exactly FULL; below that
        // level they keep their current values.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            exportWithHistories = XML.getXPathElementBoolean(xml, prefix + "/reportspec/content/withhistory", false);
            exportLocationsWithoutObservations = XML.getXPathElementBoolean(xml, prefix + "/reportspec/content/locationwithoutobservation", false);
            Element imageElement = XML.getXPathElement(xml, prefix + "/reportspec/content/images");
            if (imageElement != null) {
                String imageElementText = imageElement.getText();
                if (imageElementText == null) {
                    imageElementText = "all";
                }
                String imageElementShowDate = imageElement.getAttributeValue("withdate");
                switch (imageElementText.toLowerCase()) {
                    case "all":
                        this.exportImages = ImageIntegration.ALL;
                        break;
                    case "event":
                        this.exportImages = ImageIntegration.EVENT;
                        break;
                    case "last":
                        this.exportImages = ImageIntegration.LAST;
                        break;
                    default:
                        this.exportImages = ImageIntegration.ALL;
                        break;
                }
                // Any of yes, ja or x turns the date stamp on; other values or a missing attribute
                // turn it off.
                this.showDateInImage = "yes".equals(imageElementShowDate) || "ja".equals(imageElementShowDate) || "x".equals(imageElementShowDate);
            } else {
                this.exportImages = ImageIntegration.ALL;
                this.showDateInImage = false;
            }
        }
        // sort1 to sort3 come from attributes of the sort element and may be null when absent;
        // getSortSql treats null and empty alike.
        Element sortElement = XML.getXPathElement(xml, prefix + "/reportspec/content/sort");
        if (sortElement != null) {
            this.sort = sortElement.getText();
            this.sort1 = sortElement.getAttributeValue("sort1");
            this.sort2 = sortElement.getAttributeValue("sort2");
            this.sort3 = sortElement.getAttributeValue("sort3");
        }
        // Plan and snippet settings are read at every license level except NONE.
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            switch (XML.getXPathElementText(xml, prefix + "/reportspec/plan/export", "no").toLowerCase()) {
                case "jpg":
                    exportPlans = true;
                    exportPlanFormat = PlanFormat.JPG;
                    break;
                case "singlepdf":
                    exportPlans = true;
                    exportPlanFormat = PlanFormat.SINGLEPDF;
                    break;
                case "multiplepdf":
                    exportPlans = true;
                    exportPlanFormat = PlanFormat.MULTIPLEPDF;
                    break;
                default:
                    exportPlans = false;
                    exportPlanFormat = PlanFormat.MULTIPLEPDF;
                    break;
            }
            exportEmptyPlans = XML.getXPathElementBoolean(xml, prefix + "/reportspec/plan/emptyPlans", false);
            int v = XML.getXPathElementInt(xml, prefix + "/reportspec/plan/transparency", 0);
            // Fallbacks passed here are transparency 2, compression 0, stamp position 0, snippet
            // 50 mm and icon size 10.
            planTransparency = XML.getXPathElementInt(xml, prefix + "/reportspec/plan/transparency", 2);
            pdfCompression = XML.getXPathElementInt(xml, prefix + "/reportspec/plan/compression", 0);
            planStampPosition = XML.getXPathElementInt(xml, prefix + "/reportspec/plan/infostamp", 0);
            planSnippetSizeMM = XML.getXPathElementInt(xml, prefix + "/reportspec/plansnippet/sizemm", 50);
            planIconSize = XML.getXPathElementInt(xml, prefix + "/reportspec/plansnippet/iconsize", 10);
            // A snippet size of 0 mm is read as a layout that stores a size index under
            // plansnippet/size instead. Index 2 becomes 34 mm, index 4 becomes 55 mm, and unknown
            // indices become 34 mm.
            if (planSnippetSizeMM == 0) {
                int idx = XML.getXPathElementInt(xml, prefix + "/reportspec/plansnippet/size", 0);
                switch (idx) {
                    case 0:
                        planSnippetSizeMM = 17;
                        break;
                    case 1:
                        planSnippetSizeMM = 25;
                        break;
                    case 2:
                        planSnippetSizeMM = 34;
                        break;
                    case 3:
                        planSnippetSizeMM = 42;
                        break;
                    case 4:
                        planSnippetSizeMM = 55;
                        break;
                    default:
                        planSnippetSizeMM = 34;
                        break;
                }
            }

            // Read after the millimetre handling and independent of it; this replaces the value
            // applyXml took from the icon setting.
            planSnippetLabel = XML.getXPathElementBoolean(xml, prefix + "/reportspec/plansnippet/label", true);
        }
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            includeDocuments = XML.getXPathElementBoolean(xml, prefix + "/reportspec/options/documents", false);
            // Only the text "document", in any letter case, enables links to the file; everything
            // else links to the folder.
            this.hyperlinkOnFile = "document".equalsIgnoreCase(XML.getXPathElementText(xml, prefix + "/reportspec/options/documentlink", "folder"));

            switch (XML.getXPathElementText(xml, prefix + "/reportspec/options/images", "no").toLowerCase()) {
                case "no":
                    includeImages = ImageExport.NO;
                    break;
                case "filename":
                    includeImages = ImageExport.FILENAME;
                    break;
                case "number":
                    includeImages = ImageExport.NUMBER;
                    break;
                default:
                    includeImages = ImageExport.NO;
                    break;
            }
        }
    }

    /**
     * Replaces the PDF layout list unless add is true, with no filter renaming.
     */
    public void layoutFromXml(Element xml, boolean add) {
        layoutFromXml(xml, add, null);
    }

    /**
     * With add false the PDF content list is cleared first; with add true new entries are
     * appended. Each child of layout/pdf becomes one PdfContent via PdfContent.fromXml. A pagesize
     * option is mapped first. Then a pageformat element, when present, is applied through
     * pageFormat.fromXml and has the final word.
     */
    public void layoutFromXml(Element xml, boolean add, HashMap<String, String> renamedFilter) {
        Util.toXml(xml);
        String prefix = "";
        Element pdfs = XML.getXPathElement(xml, prefix + "/reportspec/layout/pdf");
        if (!add) {
            this.templatePdfLayout.clear();
        }
        if (pdfs != null) {
            for (Element pdf : (List<Element>) pdfs.getChildren()) {
                templatePdfLayout.add(PdfContent.fromXml(pdf));
            }
        }
        if (pageFormat == null) {
            pageFormat = new ReportPageSetup();
        }
        Element pagesizeXml = XML.getXPathElement(xml, prefix + "/reportspec/layout/pagesize");
        if (pagesizeXml != null) {
            // A missing option attribute reads as "0", A4 portrait. 1 is A4 landscape, 2 is A3
            // portrait, and any other number gives A4 portrait.
            int pagesize = Util.parseInt(pagesizeXml.getAttributeValue("option", "0"), 0);
            switch (pagesize) {
                case 0://A4
                default:
                    pageFormat.size = ReportPageSetup.PageSize.DINA4;
                    pageFormat.orientation = ReportPageSetup.PageOrientation.PORTRAIT;
                    break;
                case 1://A4 Querformat
                    pageFormat.size = ReportPageSetup.PageSize.DINA4;
                    pageFormat.orientation = ReportPageSetup.PageOrientation.LANDSCAPE;
                    break;
                case 2://A3 Hochformat
                    pageFormat.size = ReportPageSetup.PageSize.DINA3;
                    pageFormat.orientation = ReportPageSetup.PageOrientation.PORTRAIT;
                    break;
            }
        }
        Element pageFormatXml = XML.getXPathElement(xml, prefix + "/reportspec/layout/pageformat");
        if (pageFormatXml != null) {
            pageFormat.fromXml(pageFormatXml);
        }

    }

    /**
     *
     * @return Returns true if at least one signature image is defined
     */
    public boolean hasSignature() {
        // Signatures with only a name and function do not count; the loop stops at the first one
        // with an image.
        for (ThemisSignature sig : signatures) {
            if (sig.getSignature() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param idx
     * @return Returns the signature image-file for the signature with the index
     * idx. Returns null, if the index is invalid or if no signature image file
     * is defined
     */
    public File getSignatureFile(int idx) {
        if (signatures.size() > idx) {
            return signatures.get(idx).getSignatureFile();
        }
        return null;
    }

    /**
     * Same bounds check as getSignatureFile: an index at or above the list size returns null.
     */
    public ThemisSignature getSignature(int idx) {
        if (signatures.size() > idx) {
            return signatures.get(idx);
        }
        return null;
    }

    /**
     * When either bound is unset, the whole current year is chosen first, which also reloads
     * periodEvents. Both dates print as day.month.year.
     */
    public String getPeriodAsString() {
        if (periodFromDate == null || periodUntilDate == null) {
            setPeriod(null, null);
        }
        return periodFromDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " - " + periodUntilDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    /**
     * period is "jahr", "q1" to "q4" or a month number; null means "jahr", and a null yearStr
     * means the current year. For "q2" the range is April 1 to June 30. For "2" it runs from
     * February 1 to the day before March 1, so leap years come out right. The matching events are
     * then searched and loaded one by one, replacing periodEvents.
     */
    public void setPeriod(String period, String yearStr) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (period == null) {
            period = "jahr";
        }
        if (yearStr != null) {
            year = Util.parseInt(yearStr, 0);
        }
        // The year string is stored before the zero check, so an unparseable yearStr leaves
        // periodYear as "0" while the dates use the current year. getPeriodYear maps "0" back to
        // the current year.
        periodYear = Integer.toString(year);
        periodMonth = period;
        if (year == 0) {
            Date dt = new Date();
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(dt.getTime());
            year = cal.get(Calendar.YEAR);
        }
        switch (period.toLowerCase()) {
            case "jahr":
                periodFromDate = LocalDate.of(year, 1, 1);
                periodUntilDate = LocalDate.of(year, 12, 31);
                break;
            case "q1":
                periodFromDate = LocalDate.of(year, 1, 1);
                periodUntilDate = LocalDate.of(year, 3, 31);
                break;
            case "q2":
                periodFromDate = LocalDate.of(year, 4, 1);
                periodUntilDate = LocalDate.of(year, 6, 30);
                break;
            case "q3":
                periodFromDate = LocalDate.of(year, 7, 1);
                periodUntilDate = LocalDate.of(year, 9, 30);
                break;
            case "q4":
                periodFromDate = LocalDate.of(year, 10, 1);
                periodUntilDate = LocalDate.of(year, 12, 31);
                break;
            default: //Periode ist ein Monat
                // A month number outside 1 to 12 makes LocalDate.of throw a DateTimeException.
                int month = Util.parseInt(period, 1);
                periodFromDate = LocalDate.of(year, month, 1);
                periodUntilDate = periodFromDate.plusMonths(1).minusDays(1);
                break;
        }
        periodEvents.clear();
        // The search bounds come from getPeriodFromDate and getPeriodUntilDate, both midnight at
        // the start of their day in the system time zone.
        ArrayList<Long> eventIds = project.getEventSearchResult(getPeriodFromDate(), getPeriodUntilDate()).getResultIds();
        for (long eventId : eventIds) {
            // Each id is loaded as the project's current user and cast to CmsEvent.
            periodEvents.add((CmsEvent) project.loadElement(eventId, project.getUser()));
        }

    }

    /**
     * Converts the start date to local midnight. Calling it with no period set first selects the
     * whole current year.
     */
    public Date getPeriodFromDate() {
        if (periodFromDate == null) {
            setPeriod(null, null);
        }
        return Date.from(periodFromDate.atStartOfDay()
                .atZone(ZoneId.systemDefault())
                .toInstant());
    }

    /**
     * The until date is also converted to its starting midnight, so the instant marks the
     * beginning of the last day, not its end.
     */
    public Date getPeriodUntilDate() {
        if (periodUntilDate == null) {
            setPeriod(null, null);
        }
        return Date.from(periodUntilDate.atStartOfDay()
                .atZone(ZoneId.systemDefault())
                .toInstant());
    }

    public int getPeriodYear() {
        // Falls back to the current year whenever periodYear parses to 0.
        int year = Util.parseInt(periodYear, 0);
        if (year == 0) {
            Date dt = new Date();
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(dt.getTime());
            year = cal.get(Calendar.YEAR);
        }
        return year;
    }

    /**
     * Returns a new list on each call, so callers can modify it without touching periodEvents.
     */
    public ArrayList<Long> getPeriodEventIds() {
        ArrayList<Long> result = new ArrayList<Long>();
        if (periodEvents != null) {
            for (CmsEvent e : periodEvents) {
                result.add(e.getId());
            }
        }
        return result;
    }

    /**
     * Creates an element of type "report" without an id through the current project. It then sets
     * PDF output, plans as multiple PDFs, and a subfolder. The cast expects the project to build a
     * CmsReport for that type.
     */
    public static CmsReport createDefaultReportLayout() {
        CmsReport rep = (CmsReport) ThemisApplication.getInstance().getProject().createElementWithoutId("report", ThemisApplication.getInstance().getProject().getUser());
        rep.exportFormat = ReportFormat.PDF_STANDARD;
        rep.exportPlans = true;
        rep.exportPlanFormat = PlanFormat.MULTIPLEPDF;
        rep.exportCreateSubfolder = true;
        return rep;
    }
    /**
     * Not written by getReportAsXml, so it is not kept in the "xml" attribute and starts at 4 for
     * each report instance.
     */
    private int numberOfImagesPerRow = 4;

    public void setNumberOfImagesPerRow(int n) {
        numberOfImagesPerRow = n;
    }

    public int getNumberOfImagesPerRow() {
        return numberOfImagesPerRow;
    }
}

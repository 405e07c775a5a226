/*
 * Holds the options for one report export as public mutable fields: header texts, signatures,
 * target folder and file naming, output format and templates, table and PDF page layouts, content
 * selection, sort order, plan and plan-snippet settings, and document and image options. The
 * constructor seeds defaults from the application singleton's settings and current filter. toXml
 * writes the fields into a reportspec element tree, using yes/no for booleans and lowercase
 * keywords for enums. fromXml reads them back from XPath locations under project/reportspec, and
 * the license level decides which groups are read and which options are forced. Helper getters
 * turn stored indices and names into what the exporter uses: compression and transparency factors,
 * snippet pixel size, sort clause, file name, folder and destination file.
 */
package at.grid.themis.ontology.export;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;
import at.grid.util.XML;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import at.grid.themis.ontology.report.PdfContent;
import at.grid.themis.ontology.report.ReportPageSetup;
import at.grid.themis.ontology.report.ReportTableLayout;

public class ReportSpecification {

    /**
     * Chooses which entries the report covers; toXml stores it as contenttype "filter",
     * "selection" or "event", and fromXml maps any other text back to FILTER.
     */
    public static enum Content {
        FILTER, SELECTION, EVENT
    }

    /**
     * Stored as "xls", "doc", "pdf" or "demo" under export/format; getDestinationFile derives the
     * output extension from it.
     */
    public static enum ReportFormat {

        EXCEL, WORD, PDF, DEMO
    }

    /**
     * Written under plan/export only while exportPlans is true; otherwise toXml writes "no" and
     * this value is not stored.
     */
    public static enum PlanFormat {

        SINGLEPDF, MULTIPLEPDF, JPG
    }

    /**
     * Stored under content/images as "all", "event" or "last"; fromXml reads unknown text as ALL.
     */
    public static enum ImageIntegration {

        ALL, EVENT, LAST

    }

    /**
     * Stored under options/images as "no", "number" or "filename"; fromXml reads unknown text as
     * NO.
     */
    public static enum ImageExport {

        NO, NUMBER, FILENAME

    }

    /**
     * Each constant pairs a code, returned by getCode, with a display label returned by toString.
     * The constructor takes the code first and the label second, which is the reverse of the field
     * declaration order.
     */
    public static enum ListFilter {

        NONE("none", "-"), DUEDATE("duedate", "F\u00e4lligkeit"), MANGEL("mangel",
                "Mangel"), TODO("todo", "Todo");
        String label;
        String code;

        ListFilter(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return code;
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Each constant pairs an entry count, returned by getCount, with a display label returned by
     * toString.
     */
    public static enum ListPagebreak {

        ZERO(0, "-"), ONE(1, "nach jedem Eintrag"), TWO(2,
                "nach 2 Eintr\u00e4gen"), THREE(3,
                "nach 3 Eintr\u00e4gen");
        String label;
        int count;

        ListPagebreak(int count, String label) {
            this.count = count;
            this.label = label;
        }

        public int getCount() {
            return count;
        }

        public String toString() {
            return label;
        }

        /**
         * Inverse of getCount for 0 to 3; any other count, such as 5 or -1, falls back to ZERO
         * instead of failing.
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
    /**
     * Taken from the singleton when the instance is created; field initializers run before the
     * constructor body, so the constructor can already use it.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Set in the constructor to the application's current filter.
     */
    public ThemisFilter filter;
    // FILE PROPERTIES
    public String protTitel = "";
    public String protNummer = "";
    public String protKenntnis = "";
    public String protVerfasser = "";
    public String protVersion = "";
    public String protVerteiler = "";
    public String protDatum = "";
    // PROPERTIES
    public File exportFolder = null;
    public String exportFilename = "";
    public boolean exportCreateSubfolder = false;
    public boolean exportIncludeNumber = false;
    public boolean exportIncludeDate = false;
    public boolean exportV1 = false;
    public boolean exportPdfExtended = false;
    /**
     * Null until set. toXml and getDestinationFile switch on it, and a switch on a null enum
     * throws NullPointerException, so it must be set before either is called.
     */
    public ReportFormat exportFormat = null;
    public File templateXlsFile = null;
    public File templateDocFile = null;
    public java.net.URL templateURL = null;
    /**
     * Never null after construction; layoutFromXml recreates it if it has been set to null and
     * then updates it in place.
     */
    public ReportPageSetup pageFormat = new ReportPageSetup();
	// Layout Template
    public ArrayList<ReportTableLayout> templateTableLayouts = new ArrayList<ReportTableLayout>();
	public ArrayList<PdfContent> templatePdfLayout = new ArrayList<PdfContent>();
	// CONTENT
	public Content contentType = Content.FILTER;
	/**
	 * A complete sort clause that getSortSql returns unchanged; only when it is null are sort1 to
	 * sort3 joined instead.
	 */
	public String sort;
	public String sort1;
	public String sort2;
	public String sort3;
	public String sortUse;
	public boolean exportLocationsWithoutObservations = false;
	public boolean exportOnlyLocations = false;
	public boolean exportWithHistories;
	public ImageIntegration exportImages;
	// EVENT
	public CmsEvent event = null;
	// PLAN
	// plans
	public boolean exportOnlyPlans = false;
	public boolean exportPlans;
	public PlanFormat exportPlanFormat = null;
	/**
	 * Index from 0 to 3 that getTransparency turns into an opacity factor; fromXml defaults it to
	 * 0.
	 */
	public int planTransparency;
	// pdf export
	public int pdfCompression;
	public boolean exportEmptyPlans;
	public int planStampPosition;
	public int planSnippetSize;
	/**
	 * getPlanSnippetSize raises values below 10 to 10 before converting to pixels.
	 */
	public int planSnippetSizeMM = 10; // size in millimeters of a plan
	// snippet
	public int planIconSize = 15;
	/**
	 * fromXml resets this to false every time it reads the plan section.
	 */
	public boolean planSnippetRegenerate;
	/**
	 * The constructor overwrites this from the "icon" location attribute, and fromXml overwrites
	 * it again unless the license is a viewer license.
	 */
	public boolean planSnippetLabel = false;
	// DOCUMENTS & IMAGES
	public boolean includeDocuments;
	public boolean hyperlinkOnFile; // hyperlink to documents and images on
	// 'file' or on 'folder'
	public ImageExport includeImages; // how images are referenced in the report
	// REPORT TEXTS
	public String textObservationtypeMangel;
	public String textObservationtypeAufgabe;
	public String textObservationtypeKontrolle;
	public String textObservationtypeInfo;
	public String textNoEvent;
	public String textNoImage;
	public String textNoContent;
	public String textStatusOpen;
	public String textStatusDone;
	// Summary report
	public boolean summaryReport = false;
	public List<ThemisFile> projects = null;
	
	// Signatures
	public String signature1name;
	public String signature1funktion;
	public File signature1;
	public String signature2name;
	public String signature2funktion;
	public File signature2;

    /**
     * Field initializers have already fetched app, so the settings and filter are read from the
     * same singleton.
     */
    public ReportSpecification() {
        this.planSnippetLabel = app.getSettings().getLocationAttribute("icon").isUsed();
        this.filter = app.getFilter();
        loadTextFromSettings();
    }

    /**
     * Copies the status, observation-type and placeholder texts from the current settings terms,
     * so later changes to the settings do not reach this instance.
     */
    private final void loadTextFromSettings() {
        this.textStatusOpen = app.getSettings().getTerm(ThemisSettings.Term.StatusOffen);
        this.textStatusDone = app.getSettings().getTerm(ThemisSettings.Term.StatusErledigt);
        this.textObservationtypeMangel = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
        this.textObservationtypeAufgabe = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
        this.textObservationtypeKontrolle = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
        this.textObservationtypeInfo = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);

        this.textNoEvent = app.getSettings().getTerm(ThemisSettings.Term.TextNoEvent);
        this.textNoImage = app.getSettings().getTerm(ThemisSettings.Term.TextNoImage);
        this.textNoContent = app.getSettings().getTerm(ThemisSettings.Term.TextNoContent);
    }

    /**
     * Maps the stored index to a factor: 0 gives 1.0, 1 gives 0.7, 2 gives 0.5, 3 gives 0.2 and 4
     * gives 0.05; any other index, such as -1 or 9, falls back to 0.7.
     */
    public float getPdfCompressionValue() {
        switch (this.pdfCompression) {
            case 0:
                return 1.0f;
            case 1:
                return 0.7f;
            case 2:
                return 0.5f;
            case 3:
                return 0.2f;
            case 4:
                return 0.05f;
            default:
                return 0.7f;
        }
    }

    /**
     * Maps the stored index to an opacity: 0 gives 1.0, 1 gives 0.75, 2 gives 0.5 and 3 gives
     * 0.15; any other index falls back to 0.5.
     */
    public float getTransparency() {
        switch (this.planTransparency) {
            case 0:
                return 1.0f;
            case 1:
                return 0.75f;
            case 2:
                return 0.5f;
            case 3:
                return 0.15f;
            default:
                return 0.5f;
        }
    }

    public String getSortSql() {

        // A non-null sort always wins, even an empty one, and sort1..sort3 are then ignored. After
        // fromXml finds a sort element, sort holds that element's text, or null when it is empty.
        if (this.sort != null) {
            return this.sort;
        }

        // Joins the non-null parts with commas and adds a comma only after something is already
        // appended: sort1 "a", sort2 null and sort3 "b" give "a,b", and all three null give an
        // empty string.
        StringBuilder sb = new StringBuilder();

        if (this.sort1 != null) {
            sb.append(this.sort1);
        }
        if (this.sort2 != null) {
            sb.append((sb.length() > 0) ? "," : "").append(this.sort2);
        }
        if (this.sort3 != null) {
            sb.append((sb.length() > 0) ? "," : "").append(this.sort3);
        }

        return sb.toString();
    }

    /**
     * Plan snippet size in pixels at 300 dpi, at least 10 mm.
     *
     * @return
     */
    public int getPlanSnippetSize() {
        // The product 300 * mm is computed in int and then divided as a float, then truncated. For
        // 30 mm, 9000 / 25.4 is about 354.3, giving 354; for 5 mm the clamp to 10 gives 3000 /
        // 25.4, which is about 118.1, giving 118.
        return (int) (300 * Math.max(10, this.planSnippetSizeMM) / 25.4f);
    }

    /**
     * With the subfolder option, the folder gets the same name as the file from getFilename,
     * including any number suffix and date prefix. A null exportFolder then leaves that name as a
     * relative path.
     */
    public File getExportFolder() {
        if (this.exportCreateSubfolder) {
            return new File(this.exportFolder, getFilename());
        }
        return this.exportFolder;
    }

    public String getFilename() {
        // Slashes and backslashes become dashes before trimming. Filename "Site A/B" with number
        // "12/3" and the number option gives "Site A-B_12-3".
        String fn = this.exportFilename.replace("/", "-").replace("\\", "-").trim();
        if (this.exportIncludeNumber) {
            fn = fn + "_" + this.protNummer.replace("/", "-").replace("\\", "-").trim();
        }
        if (this.exportIncludeDate) {
            // The date is formatted with Util.DATE_FILE in the application's time zone and
            // prepended, so two calls around midnight can yield different names.
            fn = Util.formatDate(new java.util.Date(), Util.DATE_FILE, app.getTimeZone()) + "_" + fn;
        }
        return fn;
    }

    /**
     * Combines getExportFolder and getFilename with an extension chosen by exportFormat.
     */
    public File getDestinationFile() {
        // PDF keeps this default; EXCEL and WORD take the extension of their template file.
        String extension = "pdf";
        switch (this.exportFormat) {
            case EXCEL:
                extension = Util.getFileExtension(this.templateXlsFile);
                break;
            case WORD:
                extension = Util.getFileExtension(this.templateDocFile);
                break;
            case PDF:
                extension = "pdf";
                break;
            case DEMO:
                String fn = this.templateURL.getPath();
                extension = fn.substring(fn.lastIndexOf("."));
                break;
        }
        // For example, with the PDF format, folder "out", no subfolder and filename "Report", the
        // result is out/Report.pdf.
        return new File(getExportFolder(), getFilename() + "." + extension);
    }

    /**
     *
     * @param rtl
     */
    public void addTableLayout(ReportTableLayout rtl) {
        // Layouts without a name, or whose name is already present, are ignored silently, so names
        // stay unique among layouts added this way.
        if (rtl.hasName() && getTableLayout(rtl.getName()) == null) {
            this.templateTableLayouts.add(rtl);
        }
    }

    /**
     *
     * @param name
     * @return
     */
    public ReportTableLayout getTableLayout(String name) {
        // Returns the first layout whose name equals the argument, or null; layouts with a null
        // name never match, and a null argument matches none.
        for (ReportTableLayout rtl : this.templateTableLayouts) {
            if (rtl.getName() != null && rtl.getName().equals(name)) {
                return rtl;
            }
        }
        return null;
    }

    public boolean hasSignature() {
    	// True when at least one signature path points to an existing regular file; unset paths
    	// and directories count as absent.
    	return (signature1 != null && signature1.isFile()) || (signature2 != null && signature2.isFile());
    }
    
    public Element toXml() {

        // ***********************************
        // < reportspec >
        // < report >
        Element reportspec = new Element("reportspec");

        Element report = new Element("report");
        reportspec.addContent(report);

        report.addContent(new Element("title").setText(this.protTitel));
        report.addContent(new Element("number").setText(this.protNummer));

        report.addContent(new Element("author").setText(this.protVerfasser));
        report.addContent(new Element("version").setText(this.protVersion));
        report.addContent(new Element("distribution").setText(this.protVerteiler));
        report.addContent(new Element("information").setText(this.protKenntnis));
        report.addContent(new Element("date").setText(this.protDatum));
        // < /report >

        // < signature >
        Element signature = new Element("signature");
        reportspec.addContent(signature);
        // Null names and functions are written as empty attribute values, because fromXml reads
        // the attributes back with an empty default.
        signature.addContent(new Element("signature1")
				.setAttribute("name", this.signature1name == null ? "" : this.signature1name)
				.setAttribute("funktion", this.signature1funktion == null ? "" : this.signature1funktion));
        signature.addContent(new Element("signature2")
				.setAttribute("name", this.signature2name == null ? "" : this.signature2name)
				.setAttribute("funktion", this.signature2funktion == null ? "" : this.signature2funktion));
        // < /signature >
        
        // < export >
        Element export = new Element("export");
        reportspec.addContent(export);

        // Paths are stored as absolute paths, and a null folder is stored as an empty text.
        export.addContent(new Element("folder").setText(this.exportFolder == null ? "" : this.exportFolder.getAbsolutePath()));
        export.addContent(new Element("filename").setText(this.exportFilename));
        export.addContent(new Element("subfolder").setText(this.exportCreateSubfolder ? "yes" : "no"));
        export.addContent(new Element("includenumber").setText(this.exportIncludeNumber ? "yes" : "no"));
        export.addContent(new Element("includedate").setText(this.exportIncludeDate ? "yes" : "no"));
        // Each format is written as the same keyword that fromXml maps back, so the value survives
        // a round trip.
        switch (this.exportFormat) {
            case EXCEL:
                export.addContent(new Element("format").setText("xls"));
                break;
            case WORD:
                export.addContent(new Element("format").setText("doc"));
                break;
            case PDF:
                export.addContent(new Element("format").setText("pdf"));
                break;
            case DEMO:
                export.addContent(new Element("format").setText("demo"));
                break;
        }
        // Both template paths and the URL are written separately; null values become empty texts.
        export.addContent(new Element("templatexlsfile").setText(this.templateXlsFile == null ? "" : this.templateXlsFile.getAbsolutePath()));
        export.addContent(new Element("templatedocfile").setText(this.templateDocFile == null ? "" : this.templateDocFile.getAbsolutePath()));
        export.addContent(new Element("templateurl").setText(this.templateURL == null ? "" : this.templateURL.toString()));

        export.addContent(new Element("v1").setText(this.exportV1 ? "yes" : "no"));
        export.addContent(new Element("pdfextended").setText(this.exportPdfExtended ? "yes" : "no"));
        //	< /export >

        // < layout >
        Element layout = new Element("layout");
        reportspec.addContent(layout);

        Element layoutTables = new Element("tables");
        layout.addContent(layoutTables);
        // Each layout serializes itself; the table layouts go under tables and the PDF page parts
        // under pdf, in list order.
        for (ReportTableLayout rtl : this.templateTableLayouts) {
            layoutTables.addContent(rtl.toXML());
        }
        Element layoutPdf = new Element("pdf");
        layout.addContent(layoutPdf);
        for (PdfContent pdf : this.templatePdfLayout) {
            layoutPdf.addContent(pdf.toXml());
        }
        // The page setup writes its own element next to tables and pdf inside layout.
        layout.addContent(this.pageFormat.toXml());
        // < /layout >

        // < content >
        Element content = new Element("content");
        reportspec.addContent(content);

        // The event id is stored only for EVENT content and only when an event is set.
        switch (this.contentType) {
            case EVENT:
                content.addContent(new Element("contenttype").setText("event"));
                if (this.event != null) {
                    content.addContent(new Element("event").setText(Long.toString(this.event.getId())));
                }
                break;
            case FILTER:
                content.addContent(new Element("contenttype").setText("filter"));
                break;
            case SELECTION:
                content.addContent(new Element("contenttype").setText("selection"));
                break;
        }
        content.addContent(new Element("withhistory").setText(this.exportWithHistories ? "yes" : "no"));
        content.addContent(new Element("locationwithoutobservation").setText(this.exportLocationsWithoutObservations ? "yes" : "no"));

        // Every constant is written under its own keyword; the default branch writes "all", the
        // same keyword used for ALL.
        switch (this.exportImages) {
            case ALL:
                content.addContent(new Element("images").setText("all"));
                break;
            case EVENT:
                content.addContent(new Element("images").setText("event"));
                break;
            case LAST:
                content.addContent(new Element("images").setText("last"));
                break;
            default:
                content.addContent(new Element("images").setText("all"));
                break;
        }

        // The complete clause goes in the element text and the three parts in attributes, with
        // nulls written as empty strings.
        Element contentSort = new Element("sort").setText((this.sort == null) ? "" : this.sort);
        contentSort.setAttribute("sort1", (this.sort1 == null) ? "" : this.sort1);
        contentSort.setAttribute("sort2", (this.sort2 == null) ? "" : this.sort2);
        contentSort.setAttribute("sort3", (this.sort3 == null) ? "" : this.sort3);
        content.addContent(contentSort);
        // < /content >

        // < plan >
        Element plan = new Element("plan");
        reportspec.addContent(plan);

        // exportPlanFormat is consulted only when plans are exported; otherwise "no" is written
        // whatever the format holds.
        if (this.exportPlans) {
            switch (this.exportPlanFormat) {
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
        // Transparency, compression and stamp position are written as their raw integer indices,
        // not as the derived factors.
        plan.addContent(new Element("emptyPlans").setText(this.exportEmptyPlans ? "yes" : "no"));
        plan.addContent(new Element("transparency").setText(Integer.toString(this.planTransparency)));
        plan.addContent(new Element("compression").setText(Integer.toString(this.pdfCompression)));
        plan.addContent(new Element("infostamp").setText(Integer.toString(this.planStampPosition)));
        // < /plan >

        // < plansnippet >
        Element plansnippet = new Element("plansnippet");
        reportspec.addContent(plansnippet);

        // The size is stored in millimeters; the size index that fromXml can also read is not
        // written here.
        plansnippet.addContent(new Element("sizemm").setText(Integer.toString(this.planSnippetSizeMM)));
        plansnippet.addContent(new Element("iconsize").setText(Integer.toString(this.planIconSize)));
        plansnippet.addContent(new Element("label").setText(this.planSnippetLabel ? "yes" : "no"));
        // < /plansnippet >

        // < OPTIONS >
        Element options = new Element("options");
        reportspec.addContent(options);

        options.addContent(new Element("documents").setText(this.includeDocuments ? "yes" : "no"));
        // "document" marks links to the file itself and "folder" marks links to its folder;
        // fromXml treats only "document" as true.
        if (this.hyperlinkOnFile) {
            options.addContent(new Element("documentlink").setText("document"));
        } else {
            options.addContent(new Element("documentlink").setText("folder"));
        }
        // The default branch writes "no" for NO as well as for any other value.
        switch (this.includeImages) {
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
     *
     * @param xml
     */
    public void fromXml(Element xml) {

        Util.toXml(xml);

        // The title is read for every license; the other header fields and the signatures only for
        // professional licenses.
        this.protTitel = XML.getXPathElementText(xml, "/themis/project/reportspec/report/title", "");
        if (ThemisLicense.isProfessional(app)) {
            this.protNummer = XML.getXPathElementText(xml, "/themis/project/reportspec/report/number", "");
            this.protVerfasser = XML.getXPathElementText(xml, "/themis/project/reportspec/report/author", "");
            this.protVersion = XML.getXPathElementText(xml, "/themis/project/reportspec/report/version", "");
            this.protVerteiler = XML.getXPathElementText(xml, "/themis/project/reportspec/report/distribution", "");
            this.protKenntnis = XML.getXPathElementText(xml, "/themis/project/reportspec/report/information", "");
            this.protDatum = XML.getXPathElementText(xml, "/themis/project/reportspec/report/date", "");
            
            this.signature1name = XML.getXPathAttributeValue(xml, "/themis/project/reportspec/signature/signature1/@name", "");
            this.signature1funktion = XML.getXPathAttributeValue(xml, "/themis/project/reportspec/signature/signature1/@funktion", "");
            this.signature2name = XML.getXPathAttributeValue(xml, "/themis/project/reportspec/signature/signature2/@name", "");
            this.signature2funktion = XML.getXPathAttributeValue(xml, "/themis/project/reportspec/signature/signature2/@funktion", "");
        }
        // EXPORT
        this.exportFolder = new File(XML.getXPathElementText(xml, "/themis/project/reportspec/export/folder", ""));
        this.exportFilename = XML.getXPathElementText(xml, "/themis/project/reportspec/export/filename", "");
        // When absent, the subfolder option defaults to true, while the number and date options
        // default to false.
        this.exportCreateSubfolder = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/export/subfolder", true);
        this.exportIncludeNumber = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/export/includenumber", false);
        this.exportIncludeDate = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/export/includedate", false);
        // Matching ignores case; unknown text falls back to PDF.
        switch (XML.getXPathElementText(xml, "/themis/project/reportspec/export/format", "pdf").toLowerCase()) {
            case "pdf":
                this.exportFormat = ReportFormat.PDF;
                break;
            case "xls":
                this.exportFormat = ReportFormat.EXCEL;
                break;
            case "doc":
                this.exportFormat = ReportFormat.WORD;
                break;
            case "demo":
                this.exportFormat = ReportFormat.DEMO;
                break;
            default:
                this.exportFormat = ReportFormat.PDF;
        }
        // check license
        if (ThemisLicense.isLessThanProfessional(app)) {
            this.exportFormat = ReportFormat.PDF;
        }
        // a single template file is used for both formats unless specific ones are given
        String fn = XML.getXPathElementText(xml, "/themis/project/reportspec/export/templatefile", null);
        this.templateXlsFile = (fn == null) ? null : new File(fn);
        this.templateDocFile = (fn == null) ? null : new File(fn);

        fn = XML.getXPathElementText(xml, "/themis/project/reportspec/export/templatexlsfile", null);
        this.templateXlsFile = (fn == null) ? this.templateXlsFile : new File(fn);

        fn = XML.getXPathElementText(xml, "/themis/project/reportspec/export/templatedocfile", null);
        this.templateDocFile = (fn == null) ? this.templateDocFile : new File(fn);

        // An empty or malformed URL text throws MalformedURLException, which leaves templateURL
        // null.
        try {
            this.templateURL = new java.net.URL(XML.getXPathElementText(xml, "/themis/project/reportspec/export/templateurl", ""));
        } catch (java.net.MalformedURLException ex) {
            this.templateURL = null;
        }
        // When absent, v1 defaults to true; extended PDF defaults to false and is always cleared
        // below professional.
        this.exportV1 = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/export/v1", true);
        this.exportPdfExtended = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/export/pdfextended", false);
        if (ThemisLicense.isLessThanProfessional(app)) {
            this.exportPdfExtended = false;
        }

        // LAYOUT
        if (ThemisLicense.isProfessional(app)) {

            layoutFromXml(xml, false);
        }

        // CONTENT
        switch (XML.getXPathElementText(xml, "/themis/project/reportspec/content/contenttype", "filter").toLowerCase()) {
            case "filter":
                this.contentType = Content.FILTER;
                break;
            case "event":
                this.contentType = Content.EVENT;
                break;
            case "selection":
                this.contentType = Content.SELECTION;
                break;
            default:
                this.contentType = Content.FILTER;
                break;
        }

        // Below professional, history, empty-location and image settings keep their current
        // values; exportImages has no initializer, so it can stay null.
        if (ThemisLicense.isProfessional(app)) {
            this.exportWithHistories = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/content/withhistory", false);
            this.exportLocationsWithoutObservations = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/content/locationwithoutobservation", false);
            switch (XML.getXPathElementText(xml, "/themis/project/reportspec/content/images", "all").toLowerCase()) {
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
            }
        }

        // A missing sort element leaves all four sort fields unchanged. Empty element text becomes
        // null so that getSortSql joins the attributes, while absent attributes read as null.
        Element sortElement = XML.getXPathElement(xml, "/themis/project/reportspec/content/sort");
        if (sortElement != null) {
            this.sort = sortElement.getText().isEmpty() ? null : sortElement.getText();
            this.sort1 = sortElement.getAttributeValue("sort1");
            this.sort2 = sortElement.getAttributeValue("sort2");
            this.sort3 = sortElement.getAttributeValue("sort3");
        }
        // PLAN properties
        if (!ThemisLicense.isViewer(app)) {
            // "no" or unknown text disables plan export but still sets the format to MULTIPLEPDF,
            // so the format is not null.
            switch (XML.getXPathElementText(xml, "/themis/project/reportspec/plan/export", "no").toLowerCase()) {
                case "jpg":
                    this.exportPlans = true;
                    this.exportPlanFormat = PlanFormat.JPG;
                    break;
                case "singlepdf":
                    this.exportPlans = true;
                    this.exportPlanFormat = PlanFormat.SINGLEPDF;
                    break;
                case "multiplepdf":
                    this.exportPlans = true;
                    this.exportPlanFormat = PlanFormat.MULTIPLEPDF;
                    break;
                default:
                    this.exportPlans = false;
                    this.exportPlanFormat = PlanFormat.MULTIPLEPDF;
            }
            this.exportEmptyPlans = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/plan/emptyPlans", false);
            XML.getXPathElementInt(xml, "/themis/project/reportspec/plan/transparency", 0);
            this.planTransparency = XML.getXPathElementInt(xml, "/themis/project/reportspec/plan/transparency", 0);
            this.pdfCompression = XML.getXPathElementInt(xml, "/themis/project/reportspec/plan/compression", 0);
            this.planStampPosition = XML.getXPathElementInt(xml, "/themis/project/reportspec/plan/infostamp", 0);

            // A missing sizemm element gives 30 mm; only an explicit 0 triggers the index mapping
            // below.
            this.planSnippetSizeMM = XML.getXPathElementInt(xml, "/themis/project/reportspec/plansnippet/sizemm", 30);
            this.planIconSize = XML.getXPathElementInt(xml, "/themis/project/reportspec/plansnippet/iconsize", 10);

            // without a size in millimeters, map the stored size index to millimeters
            if (this.planSnippetSizeMM == 0) {
                int idx = XML.getXPathElementInt(xml, "/themis/project/reportspec/plansnippet/size", 0);
                // Maps the size index to millimeters: 0 gives 17, 1 gives 25, 3 gives 42, 4 gives
                // 55, and 2 or any other index gives 34.
                switch (idx) {
                    case 0:
                        this.planSnippetSizeMM = 17;
                        break;
                    case 1:
                        this.planSnippetSizeMM = 25;
                        break;
                    case 3:
                        this.planSnippetSizeMM = 42;
                        break;
                    case 4:
                        this.planSnippetSizeMM = 55;
                        break;
                    default:
                        this.planSnippetSizeMM = 34;
                        break;
                }
            }
            // Replaces the value the constructor took from the settings; a missing element gives
            // false.
            this.planSnippetLabel = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/plansnippet/label", false);
            this.planSnippetRegenerate = false;
        }

        // Below professional, the document and image options keep their current values.
        if (ThemisLicense.isProfessional(app)) {
            this.includeDocuments = XML.getXPathElementBoolean(xml, "/themis/project/reportspec/options/documents", false);
            // Only "document", in any case, turns on file hyperlinks; a missing element reads as
            // "folder", giving false.
            this.hyperlinkOnFile = "document".equalsIgnoreCase(XML.getXPathElementText(xml, "/themis/project/reportspec/options/documentlink", "folder"));
            switch (XML.getXPathElementText(xml, "/themis/project/reportspec/options/images", "no").toLowerCase()) {
                case "no":
                    this.includeImages = ImageExport.NO;
                    break;
                case "filename":
                    this.includeImages = ImageExport.FILENAME;
                    break;
                case "number":
                    this.includeImages = ImageExport.NUMBER;
                    break;
                default:
                    this.includeImages = ImageExport.NO;
                    break;
            }
        }
    }

    /**
     *
     * @param xml element holding the report specification
     * @param add keep the existing layouts and add the read ones
     */
    public void layoutFromXml(Element xml, boolean add) {
        // Delegates without filter renaming.
        layoutFromXml(xml, add, null);
    }
    /**
     * renamedFilter maps old filter names to new ones and may be null. With add false, both layout
     * lists are cleared even when the XML has no layout elements.
     */
    public void layoutFromXml(Element xml, boolean add, HashMap<String, String> renamedFilter) {

        Util.toXml(xml);

        // CREATE TABLE TAMPLATE
        Element tables = XML.getXPathElement(xml, "/themis/project/reportspec/layout/tables");
        if (!add) {
            this.templateTableLayouts.clear();
        }
        if (tables != null) {
            // Only children named "layout" are read as table layouts.
            for (Object o : tables.getChildren("layout")) {
                Element layout = (Element) o;
                ReportTableLayout rtl = new ReportTableLayout();
                rtl.fromXML(layout);
                // Layouts whose filter name has an entry in the map are pointed at the new name;
                // for example, an entry from "Open" to "Open items" retargets a layout filtered on
                // "Open", and unmapped names stay unchanged.
                if (renamedFilter != null && rtl.getFilterName() != null) {
                    String newName = renamedFilter.get(rtl.getFilterName());
                    if (newName != null) {
                        rtl.setFilter(newName);
                    }
                }
                // Layouts without a name are dropped. Names are not checked against existing
                // layouts here, so with add true a name already present is appended again.
                if (rtl.hasName()) {
                    this.templateTableLayouts.add(rtl);
                }
            }
        }

        // CREATE PDF PAGE TEMPLATE
        Element pdfs = XML.getXPathElement(xml, "/themis/project/reportspec/layout/pdf");
        if (!add) {
            this.templatePdfLayout.clear();
        }
        if (pdfs != null) {
            // Every child of the pdf element is read as page content, whatever its name.
            for (Object o : pdfs.getChildren()) {
                Element pdf = (Element) o;
                this.templatePdfLayout.add(PdfContent.fromXml(pdf));
            }
        }

        // paper size and orientation
        if (this.pageFormat == null) {
            this.pageFormat = new ReportPageSetup();
        }
        Element pagesizeXml = XML.getXPathElement(xml, "/themis/project/reportspec/layout/pagesize");
        if (pagesizeXml != null) {
            // Option 1 gives A4 landscape, option 2 gives A3 portrait, and 0 or any other value
            // gives A4 portrait; a missing option attribute counts as "0".
            int pagesize = Util.parseInt(pagesizeXml.getAttributeValue("option", "0"), 0);
            switch (pagesize) {
                case 1:
                    this.pageFormat.size = ReportPageSetup.PageSize.DINA4;
                    this.pageFormat.orientation = ReportPageSetup.PageOrientation.LANDSCAPE;
                    break;
                case 2:
                    this.pageFormat.size = ReportPageSetup.PageSize.DINA3;
                    this.pageFormat.orientation = ReportPageSetup.PageOrientation.PORTRAIT;
                    break;
                default:
                    this.pageFormat.size = ReportPageSetup.PageSize.DINA4;
                    this.pageFormat.orientation = ReportPageSetup.PageOrientation.PORTRAIT;
                    break;
            }
        }
        Element pageFormatXml = XML.getXPathElement(xml, "/themis/project/reportspec/layout/pageformat");
        // The pageformat element is applied after the pagesize option, so when both are present it
        // is read last.
        if (pageFormatXml != null) {
            this.pageFormat.fromXml(pageFormatXml);
        }
    }
    
}

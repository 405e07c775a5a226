/*
 * Reads a spreadsheet export sheet by sheet and rebuilds it as project elements: buildings, plans,
 * locations, info elements, events and observations. The no-argument importFromFile handles either
 * one workbook or every .xls workbook in a folder, and calls the three-argument importFromFile
 * once per workbook. That method runs in a fixed order because later sheets look up what earlier
 * sheets stored in the shared maps: plans before positions, and positions and variables before
 * objects, which come before tasks. Sheets are read by header name through getColumns and by
 * 1-based row and column numbers through getCellValue. Attachments are found through getFileCode
 * and the name-keyed file index built by addFiles.
 */
package at.grid.themis.application.io.importer;

import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.Dialogs;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class KevoxImporter {

    File dbfile;
    File templatefile;
    /**
     * Every regular file under the current import folder, keyed by its lower-cased name.
     * getFileReferences fills it at the start of each workbook, and getPlanFile, the info-element
     * loop and Document.getFile read it.
     */
    HashMap<String,File> files;
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    String buildingUUID = null;
    /**
     * Id of the most recently created building. Every plan is created under it, so when there are
     * several building rows, all plans go to the last building.
     */
    long buildingId = -1;
    /**
     * Maps the ol_UUID of each imported plan row to the new plan element id. Position rows whose
     * plan is not in this map are dropped.
     */
    HashMap<String, Long> planId = new HashMap<>();
    /**
     * Maps an object UUID to its plan position in halved coordinates; when an object has several
     * position rows, the last one wins.
     */
    HashMap<String, PlanPosition> objektPosition = new HashMap<>();
    /**
     * Both maps hold the same Document objects from h_History_Doc. This one is keyed by the file
     * code of the history entry UUID and serves task attachments through taskHistory. document2 is
     * keyed by the file code of the document's own UUID and serves info-element files matched by
     * base name.
     */
    HashMap<String, Document> document = new HashMap<>();
    HashMap<String, Document> document2 = new HashMap<>();

    /**
     * Maps a task UUID to the history UUIDs assigned to it, in sheet order, with duplicates kept.
     */
    HashMap<String, ArrayList<String>> taskHistory = new HashMap<>();
    /**
     * Maps an object UUID to the id of its location. A task whose object has no entry here gets a
     * fallback location, which is then added to this map.
     */
    HashMap<String, Long> locationId = new HashMap<>();
    HashMap<String, Long> observationId = new HashMap<>();
    /**
     * Events keyed by their date text and shared by checks, tasks and closings. Every element with
     * the same date text ends up under one event, whatever title that event was first created
     * with.
     */
    HashMap<String, CmsEvent> event = new HashMap<>();
    /**
     * Maps a location template title to its element id. A location whose title equals a template
     * title exactly gets that template applied.
     */
    HashMap<String, Long> locationTemplates = new HashMap<>();
    /**
     * Maps an object UUID to its non-empty variables; only the keys company and product are read
     * later.
     */
    HashMap<String, Properties> objectVariable = new HashMap<>();
    /**
     * Maps a location id to the ids of the observations numbered so far for it; the list size
     * gives each task its number.
     */
    HashMap<Long, ArrayList<Long>> locationObservation = new HashMap<>();
    HashMap<String, String> responsible = new HashMap<>();
    /**
     * Object ids named by deletion entries in h_History. Objects on this list are skipped, and
     * contains checks it by linear search.
     */
    ArrayList<String> deleted = new ArrayList<>();
    ArrayList<CmsObservation> observations = new ArrayList<>();

    /**
     * When true, every .xls file in dbfile's folder is imported in turn, not only dbfile.
     */
    boolean importAll = false;


    /**
     * Only stores the inputs; nothing is read until importFromFile is called. The template may be
     * null, in which case new projects are created without loading one.
     */
    public KevoxImporter(File f, File template, boolean importAll) {
        this.dbfile = f;
        this.templatefile = template;
        this.importAll = importAll;
    }

    /**
     * Turns the action provider off for the whole run. At the end, only if it is still off, it is
     * switched back on and PROJECT_OPENED is fired once. In batch mode, failures are collected per
     * workbook and listed in one dialog; in single mode, a failure is shown in its own error
     * dialog. Both modes end with a completion dialog.
     */
    public void importFromFile() throws IOException, InvalidFormatException {
        int counter = 1;
        app.getActionProvider().setActive(false);
        ArrayList<String> errors = new ArrayList<>();

        if (importAll) {

            // Batch mode scans the folder that contains dbfile; dbfile itself only selects that
            // folder.
            File root = dbfile.getParentFile();

            for (File f: root.listFiles()) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".xls")) {
                    String fn = Util.getFileNameWithoutExtension(f);
                    // If the name starts with the six-character prefix tested here, in any case,
                    // that prefix is cut off, and the folder of the same name as the rest is
                    // expected next to the workbook.
                    if (f.getName().toLowerCase().startsWith("kevox_")) fn = fn.substring(6);
                    File fld = new File(root, fn);
                    if (!fld.isDirectory()) {
                        project.getLogger().info("ERROR: Folder not found: " + fld.getName());
                        errors.add(fld.getName() + " - Projektordner nicht gefunden");
                    } else {
                        try {
                            // Any open project is closed first so that the inner import creates a
                            // new project for this workbook rather than adding to the open one.
                            if (app.getProject().isOpen()) ProjectHelper.closeProject(new Closing());
                            importFromFile(f, fld, counter);
                        }
                        catch (Exception e) {
                            errors.add(fld.getName() + " - Fehler beim Import: " + e.getMessage());
                        }
                    }
                    // The counter advances for every .xls file, whether or not its folder was
                    // found, so the numbers in logs and progress texts follow the file listing.
                    counter++;
                }
            }
        }

        else {
            try {
                // In single mode, the workbook's own folder holds the files, and if a project is
                // already open it receives the data instead of a new one being created.
                importFromFile(dbfile, dbfile.getParentFile(), counter);
            }
            catch (Exception e) {
                Dialogs.showErrorDialog("ERROR: "+e.getMessage(), e);
            }
        }

        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Folgende Projekte konnten nicht importiert werden:");
            for (String err : errors) {
                sb.append("\n- ").append(err);
            }
            Dialogs.showInfoDialog(sb.toString());
        }

        if (!app.getActionProvider().isActive()) {
            app.getActionProvider().setActive(true);
            app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED);
        }
        Dialogs.showInfoDialog("Import fertig");
    }

    /**
     * Imports one workbook and its file folder. It resets the lookup maps, reads the project name,
     * number and address, and creates a project when none is open. It then walks the sheets in
     * dependency order and creates elements. A workbook whose title lacks the prefix tested below
     * returns before any project is created or changed. Parse and IO exceptions propagate to the
     * caller, which reports them.
     */
    public void importFromFile(File databasefile, File folder, int projectcount) throws IOException, InvalidFormatException {
        ThemisProgressHandler p = new ThemisProgressHandler("KEVOX Projekt importieren", 100);
        p.switchToDeterminate(100);

        // Clears state left by an earlier workbook in the same batch. The maps match rows by UUID,
        // so stale entries would link rows to elements of another project.
        this.buildingUUID = null;
        this.buildingId = -1;
        this.planId.clear();
        this.objektPosition.clear();
        this.document.clear();
        this.document2.clear();
        this.taskHistory.clear();
        this.locationId.clear();
        this.observationId.clear();
        this.event.clear();
        this.locationTemplates.clear();
        this.objectVariable.clear();
        this.locationObservation.clear();
        this.deleted.clear();
        this.observations.clear();

        //#########################################################################################
        project.getLogger().info("####################################################");
        project.getLogger().info("Start importing KEVOX #" + projectcount);
        project.getLogger().info("####################################################");

        p.progress("Vorbereitungen #" + projectcount, 1);
        // Indexes every file under the folder before any sheet is read, because plan images and
        // attachments are looked up in this index.
        this.files = getFileReferences(folder);
        Workbook wb = WorkbookFactory.create(databasefile);

        String projectFilename = null;
        boolean closeAfterImport = false;

        p.progress("Projekt anlegen #" + projectcount, 2);
        Sheet sheet = wb.getSheet("s_Setting");
        HashMap<String, Integer> columns = getColumns(sheet);
        // getLastRowNum is 0-based, so adding one gives the 1-based number of the last row, which
        // getCellValue expects. Data rows start at 2 because row 1 holds the headers read by
        // getColumns. The same pattern repeats for every sheet below.
        int lastRow = sheet.getLastRowNum() + 1;
        for (int row = 2; row <= lastRow; row++) {
            String ss_Var = getCellValue(sheet, row, columns.get("ss_Var"));
            String ss_Val = getCellValue(sheet, row, columns.get("ss_Val"));
            // The project name comes from the setting row with this variable name; if there are
            // several such rows, the last one wins.
            if ("$159003".equals(ss_Var)) projectFilename = ss_Val;
        }

        // Semicolons become commas because the name becomes part of the project title and of the
        // new project's folder name.
        projectFilename = projectFilename.replaceAll(";", ",");
        sheet = wb.getSheet("a_Company");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;
        // Defaults to the last row. The last row whose ac_Company is exactly --- replaces it and
        // supplies the project number and the address.
        int addressRow = lastRow;
        for (int row = 2; row <= lastRow; row++) {
            if("---".equals(getCellValue(sheet, row, columns.get("ac_Company")))) {
                addressRow = row;
            }
        }
        String projectNumber = getCellValue(sheet, addressRow, columns.get("ac_ID"));
        // Example: number 12 and name Hall A give the title 12-Hall A.
        String projectTitle = projectNumber + "-" + projectFilename;
        String projectAddress = getCellValue(sheet, addressRow, columns.get("ac_Street")) + "\n"
                + getCellValue(sheet, addressRow, columns.get("ac_ZIP")) + " "
                + getCellValue(sheet, addressRow, columns.get("ac_City"));

        project.getLogger().info("KEVOX UUID " + folder.getName() + " -> " + projectTitle);
        project.getLogger().info("####################################################");

        // Only titles that begin with this prefix, ignoring case, are imported.
        if (!projectTitle.toLowerCase().startsWith("ger-wnd")) return;

        // A project is created only when none is open, and only a project created here is closed
        // after the import.
        if (!app.getProject().isOpen()) {
            closeAfterImport = true;
            int counter = 2;
            File projectfolder = new File(app.getSettings().getFolderProjectRoot().getValue(true), projectTitle);
            // Picks an unused folder under the project root: the title first, then title v2, title
            // v3 and so on until one does not exist.
            while (projectfolder.exists()) {
                projectfolder = new File(app.getSettings().getFolderProjectRoot().getValue(true), projectTitle + " v"+counter);
                counter++;
            }
            ThemisProject prj = app.createProject(projectfolder, null, false);
            if (templatefile != null) {
                // The disclaimer is suppressed only while the template loads, and switched back on
                // right afterwards.
                prj.getTemplateManager().setIgnoreDisclaimer(true);
                prj.getTemplateManager().loadTemplate(templatefile);
                prj.getTemplateManager().setIgnoreDisclaimer(false);
            }

            prj.getProjectElement().setAttributeValue("projecttitle", projectTitle);
            prj.getProjectElement().setAttributeValue("projectnumber", projectNumber);
            prj.getProjectElement().setAttributeValue("customer", "Example Customer GmbH\nSample Street 1\n00000 Sampletown");
            prj.getProjectElement().setAttributeValue("info", "");
            prj.getProjectElement().setAttributeValue("projectlocation", projectAddress);
            prj.getProjectElement().save();

            app.getSettings().getFolderOpenProject().setValue(projectfolder);
            // The new folder is stored as the open-project setting and then loaded, and the
            // elements below are created in the loaded project.
            app.loadProject(projectfolder, false, false, false, null, null);
        }

        // Template titles from the project, used later to match locations by exact title.
        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idelement,titel FROM tdtaelelocationtemplate", true).getResult();
        for (DataRecord rec: recs) {
            locationTemplates.put(rec.getString("titel"), rec.getLong("idelement"));
        }
        p.progress(5);

        Keytable keytableList1 = project.getKeytable("list1");
        Keytable keytableList2 = project.getKeytable("list2");
        project.getKeytable("documenttype");
        Keytable keytablePriority = project.getKeytable("priority");

        //#########################################################################################
        p.progress("Gebäude erzeugen #" + projectcount, 2);
        sheet = wb.getSheet("o_Location");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;
        project.getLogger().info("Reading buidlings and plans ... ");
        int buildingcount = 1;
        // Building rows are those whose CRC is not 1414 and that have no plan UUID. A building row
        // with no description gets a numbered default title.
        for (int row = 2; row <= lastRow; row++) {
            String ol_crc = getCellValue(sheet, row, columns.get("ol_CRC"));
            String plan = getCellValue(sheet, row, columns.get("ol_UUID_Plan"));

            if (!"1414".equals(ol_crc) && "".equals(plan)) {
                String building = getCellValue(sheet, row, columns.get("ol_Class_Description"));
                if ("".equals(building)) {
                    building = "Gebäude " + buildingcount;
                }

                CmsLocation loc = (CmsLocation) project.createElement("location");
                loc.setAsBuilding();
                loc.setAttributeValue("title", building);
                loc.save();

                project.getLogger().info("#### BUILDING created: " + loc.getTitle());

                // Each building overwrites buildingId, so the plans below attach to the last
                // building created. If there is no building row, buildingId stays -1.
                buildingId = loc.getId();
                buildingUUID = getCellValue(sheet, row, columns.get("ol_UUID"));
                buildingcount++;
            }
        }

        //#########################################################################################
        p.progress("Pläne laden #" + projectcount, 3);
        // A second pass over the same sheet, run after the buildings exist; plan rows carry CRC
        // 1414 and a plan UUID.
        for (int row = 2; row <= lastRow; row++) {
            String ol_crc = getCellValue(sheet, row, columns.get("ol_CRC"));
            String plan = getCellValue(sheet, row, columns.get("ol_UUID_Plan"));

            if ("1414".equals(ol_crc) && !"".equals(plan)) {
                // The plan UUID becomes a file code, and the image is looked up under that code
                // plus -map.png. For example, {AB-12} becomes AB12 and is looked up as
                // ab12-map.png. A row without such a file creates no plan.
                String planfilename = getFileCode(plan);
                File planfile = getPlanFile(planfilename);

                if (planfile != null) {

                    String plantitle = getCellValue(sheet, row, columns.get("ol_Class_2"));
                    if ("".equals(plantitle)) {
                        plantitle = getCellValue(sheet, row, columns.get("ol_Class_1"));
                    }

                    CmsPlan planElement = project.createPlan(buildingId);
                    planElement.setAttributeValue("title", plantitle);

                    BufferedImage image = ImageIO.read(planfile);
                    int imageWidth  = image.getWidth();
                    File tempfile = new File(app.getProject().getTempfileLocation(), Util.getFileNameWithoutExtension(planfile)+".jpg");
                    // The plan image is stored as a JPEG scaled to half its width in the temp
                    // folder; the positions read later are halved to match this scale.
                    ImageIO.write(Util.resizeImage(image, (int)(imageWidth*0.5)), "jpg", tempfile);
                    planElement.addPlanFile(tempfile, null, null, new Date());

                    planElement.save();

                    // Keyed by the row's own ol_UUID, which the position rows reference in
                    // oop_LUID.
                    planId.put(getCellValue(sheet, row, columns.get("ol_UUID")), planElement.getId());
                    project.getLogger().info("#### PLAN created: " + planElement.getTitle());

                }
            }
        }

        p.progress("Kontakte laden", 4);
        project.getLogger().info("Reading contacts ... ");
        sheet = wb.getSheet("a_Competent");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;

        // Maps each contact UUID to its task code; if a UUID appears twice, the last code wins.
        for (int row = 2; row <= lastRow; row++) {
            String contactUUID = getCellValue(sheet, row, columns.get("act_aclUUID"));
            String contactCode = getCellValue(sheet, row, columns.get("act_Task"));
            responsible.put(contactUUID, contactCode);
        }

        //#########################################################################################
        p.progress("Sonstige Variablen lesen #" + projectcount, 5);
        project.getLogger().info("Reading additional variables ... ");
        sheet = wb.getSheet("o_Object_Var");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;

        // Collects all variables of one object into a single Properties. Empty values are left
        // out, so an object whose values are all empty still gets an empty entry.
        for (int row = 2; row <= lastRow; row++) {
            String oUUID = getCellValue(sheet, row, columns.get("oov_OUID"));

            Properties props = objectVariable.get(oUUID);
            if (props == null) {
                props = new Properties();
            }
            String propVal = getCellValue(sheet, row, columns.get("oov_Val"));
            String propKey = getCellValue(sheet, row, columns.get("oov_Var"));

            if (!"".equals(propVal)) props.setProperty(propKey, propVal);
            objectVariable.put(oUUID, props);
        }

        p.progress("Gelöschte Daten lesen #" + projectcount, 6);
        project.getLogger().info("Reading deleted objects ... ");
        sheet = wb.getSheet("h_History");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;
        for (int row = 2; row <= lastRow; row++) {
            // A history text containing this marker, which has two spaces before the bar, marks
            // its object id as deleted.
            if (getCellValue(sheet, row, columns.get("hh_Txt")).contains("gelöscht  |")) {
                deleted.add(getCellValue(sheet, row, columns.get("hh_ObjID")));
            }
        }

        //#########################################################################################
        p.progress("Positionen lesen #" + projectcount, 7);
        project.getLogger().info("Reading location positions ... ");
        sheet = wb.getSheet("o_Object_Position");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;
        for (int row = 2; row <= lastRow; row++) {
            String oUUID = getCellValue(sheet, row, columns.get("oop_OUID"));
            String planUUID = getCellValue(sheet, row, columns.get("oop_LUID"));
            PlanPosition pos = new PlanPosition();
            // oop_LUID names a plan imported above. Rows whose plan was not imported, for example
            // because its image file was missing, are skipped and get no position.
            Long idplan = planId.get(planUUID);
            if (idplan == null) continue;
            pos.idplan = idplan;
            // Coordinates are halved to match the plan image stored at half width, and integer
            // division drops the remainder: 301 becomes 150. A non-numeric cell throws a
            // NumberFormatException, which ends the import of this workbook.
            pos.x1 = Integer.parseInt(getCellValue(sheet, row, columns.get("oop_X1")))/2;
            pos.y1 = Integer.parseInt(getCellValue(sheet, row, columns.get("oop_Y1")))/2;
            pos.x2 = Integer.parseInt(getCellValue(sheet, row, columns.get("oop_X2")))/2;
            pos.y2 = Integer.parseInt(getCellValue(sheet, row, columns.get("oop_Y2")))/2;
            pos.xline = Integer.parseInt(getCellValue(sheet, row, columns.get("oop_LineX")))/2;
            pos.yline = Integer.parseInt(getCellValue(sheet, row, columns.get("oop_LineY")))/2;
            objektPosition.put(oUUID, pos);
        }
        project.getLogger().info("#### Number of positions: "+objektPosition.size());

        //#########################################################################################
        project.getLogger().info("Reading files ... ");
        sheet = wb.getSheet("h_History_Doc");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;
        for (int row = 2; row <= lastRow; row++) {
            String uuid = getCellValue(sheet, row, columns.get("hhd_HUID"));
            Document d = new Document();
            d.doctype = getCellValue(sheet, row, columns.get("hhd_DocTyp"));
            d.uuid = getCellValue(sheet, row, columns.get("hhd_UUID"));
            d.dt = getCellValue(sheet, row, columns.get("hhd_DocDate"));
            d.filename = getCellValue(sheet, row, columns.get("hhd_DocFile"));
            // Each document row goes into both maps, keyed by the file codes of hhd_HUID and
            // hhd_UUID. A later row with the same key replaces the earlier one.
            document.put(getFileCode(uuid), d);
            document2.put(getFileCode(d.uuid), d);
        }
        project.getLogger().info("#### Number of documents: "+document.size());

        //#########################################################################################
        p.progress("Gegenstände anlegen #" + projectcount, 8);
        project.getLogger().info("Reading locations ... ");
        sheet = wb.getSheet("o_Object");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;
        for (int row = 2; row <= lastRow; row++) {
            // oo_Class_ID chooses the element. 1010 creates nothing, and 1500 with a class other
            // than foto, ignoring case, becomes an info element. Every other value, including 1500
            // with class foto, becomes a location.
            int objecttype = Integer.parseInt(getCellValue(sheet, row, columns.get("oo_Class_ID")));
            String docclass = getCellValue(sheet, row, columns.get("oo_Class_2"));
            String oUUID = getCellValue(sheet, row, columns.get("oo_UUID"));

            // Objects listed as deleted are skipped entirely, including any check they would get.
            if (deleted.contains(oUUID)) continue;

            if (objecttype == 1010) {
                // objects of type 1010 are not imported
            }
            else if (objecttype == 1500 && !"foto".equalsIgnoreCase(docclass)) {

                // Title and document type both come from oo_Class_3; the type term is created in
                // list2 if it is new.
                String doctitle = getCellValue(sheet, row, columns.get("oo_Class_3"));
                String docdesc = getCellValue(sheet, row, columns.get("oo_Description"));
                String doctype = getCellValue(sheet, row, columns.get("oo_Class_3"));

                long docid = keytableList2.getIdByTermAndCreate(doctype, project.getPrimaryLang());

                CmsInfo info = (CmsInfo)project.createElement("info");
                info.setAttributeValue("title", doctitle);
                info.setAttributeValue("date", "");
                info.setAttributeValue("comment", docdesc);
                info.getKeyAttribute("documenttype").setValue(docid);

                String dUUID = getCellValue(sheet, row, columns.get("oo_UUID"));
                String foldername = getFileCode(dUUID);

                // Attaches every indexed file whose parent folder is named after the object's file
                // code and whose base name is a key in document2. Each such file is copied into
                // the temp folder under the stored file name followed by the document type.
                for (File f : files.values()) {
                    if (f.getParentFile().getName().equals(foldername)) {
                        String fn = Util.getFileNameWithoutExtension(f);
                        Document d = document2.get(fn);
                        if (d != null) {
                            // resolveInFolder gives null when the stored name would land outside
                            // the temp folder or on the folder itself; such files are logged and
                            // skipped.
                            File tempfile = resolveInFolder(app.getProject().getTempfileLocation(), d.filename+d.doctype);
                            if (tempfile == null) {
                                project.getLogger().info("#### Invalid document file name: " + d.filename+d.doctype);
                                continue;
                            }
                            Util.copy(f, tempfile);
                            info.getUploadAttribute("files").addUpload(tempfile);
                        }
                    }
                }

                info.save();

            }
            else {
                String user = getCellValue(sheet, row, columns.get("oo_CUser"));

                CmsLocation loc = (CmsLocation)project.createElement("location");
                String locTitle = getCellValue(sheet, row, columns.get("oo_Class_3"));
                loc.setAttributeValue("title", locTitle);

                // The second corner (x2, y2) is used when both its coordinates are non-zero,
                // otherwise the first corner. A non-zero xline makes the line point replace it.
                // Example: x1=10, y1=20, x2=0, y2=30, xline=0 stores the point 10/20.
                PlanPosition pos = objektPosition.get(oUUID);
                if (pos != null) {
                    loc.getRelationAttribute("plan").set(pos.idplan);
                    SimpleGeometry pt = new SimpleGeometry(1);
                    SimpleGeometry ptlbl = new SimpleGeometry(1);
                    if (pos.x2 != 0 && pos.y2 != 0) pt.add(pos.x2, pos.y2);
                    else pt.add(pos.x1, pos.y1);
                    ptlbl.add(pos.xline, pos.yline);
                    loc.setAttributeValue("position", pos.xline == 0 ? pt.toWKT() : ptlbl.toWKT());
                }

                // A template whose title is exactly the location's title is applied to the
                // location.
                Long l = locationTemplates.get(locTitle);
                if (l != null) {
                    CmsLocationTemplate template = (CmsLocationTemplate) project.loadElement(l, project.getUser());
                    template.applyTo(loc);
                }

                // A non-empty company or product is set as the key value in list1 or list2
                // respectively, and its term is created if needed.
                Properties props = objectVariable.get(oUUID);
                if (props != null) {
                    String company = props.getProperty("company");
                    String product = props.getProperty("product");

                    String locDescription =
                            ((company != null && !"".equals(company)) ? "Hersteller: "+company+"\n" : "") +
                            ((product != null && !"".equals(product)) ? "Produkt: "+product : "");

                    if (company != null && !"".equals(company)) {
                        long id = keytableList1.getIdByTermAndCreate(company, project.getPrimaryLang());
                        loc.getKeyAttribute("list1").setValue(id);
                    }

                    if (product != null && !"".equals(product)) {
                        long id = keytableList2.getIdByTermAndCreate(product, project.getPrimaryLang());
                        loc.getKeyAttribute("list2").setValue(id);
                    }
                }


                loc.setAttributeValue("code", getCellValue(sheet, row, columns.get("oo_MyID")));
                // Registers the location under its object UUID so that tasks in t_Task attach to
                // it instead of to a fallback location.
                locationId.put(oUUID, loc.getId());

                loc.save();

                //#########################################################################################
                // Tasks (Wartungsnachweis)

                int interval = Integer.parseInt(getCellValue(sheet, row, columns.get("oo_DT1_Interval")));
                CmsObservation o1 = null;

                // A positive oo_DT1_Interval creates a check observation with a due date and a
                // repeat rule; zero or a negative value creates none.
                if (interval > 0) {

                    String dt = getCellValue(sheet, row, columns.get("oo_CDT"));

                    CmsEvent ev = null;

                    // The first element with a given date text creates the event, and later
                    // elements with that date reuse it.
                    if (event.containsKey(dt)) {
                        ev = event.get(dt);
                    } else {
                        ev = (CmsEvent) project.createElement("event");
                        ev.setAttributeValue("date", dt);
                        ev.setAttributeValue("title", "Erfassung");
                        ev.save();
                        event.put(dt, ev);
                    }
                    project.setCurrentEvent(ev);

                    o1 = (CmsObservation) project.createElement("observation");
                    o1.setAttributeValue("title", "Wartungsnachweis");
                    o1.setAttributeValue("description", "Nächster Service bzw. nächste Inspektion");

                    o1.getKeyAttribute("type").setValue(CmsObservation.TYPE_CHECK);
                    // Intervals of 720 and 360 become repeat counts of 2 and 1 with repeat key 4.
                    // Any other interval becomes a repeat count equal to the interval with repeat
                    // key 1: 90 gives count 90 and key 1.
                    if (interval == 720) {
                        o1.setAttributeValue("repeatcount", "2");
                        o1.getKeyAttribute("repeat").setValue(4L);
                    }
                    else if (interval == 360) {
                        o1.setAttributeValue("repeatcount", "1");
                        o1.getKeyAttribute("repeat").setValue(4L);
                    } else {
                        o1.setAttributeValue("repeatcount", Integer.toString(interval));
                        o1.getKeyAttribute("repeat").setValue(1L);
                    }

                    o1.setAttributeValue("duedate", getCellValue(sheet, row, columns.get("oo_DT1_Next")));

                    o1.setLocation(loc);
                    // Checks take the location's next observation number, while tasks below number
                    // themselves from locationObservation.
                    o1.setNumber( loc.getNextObservationNumber() );
                    o1.save();
                }

                project.getLogger().info("#### Location created: " + loc.getTitle()+" ... "+
                        (pos != null ? "with position "+pos.x2+"/"+pos.y2+" ... " : "")+
                        (o1 != null ? "with service in "+interval+" days" : ""));
            }
        }


        //#########################################################################################
        p.progress("Keytables definieren #" + projectcount, 9);
        project.getLogger().info("Reading keytable TASK STATUS ... ");
        sheet = wb.getSheet("t_Task_Status");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;

        // Status terms go into the observationtype keytable in the user's current language, with
        // the sheet ids as term ids. Rows from t_Task_Status always add their term, while rows
        // from a_Task_Status add only ids not yet present.
        Keytable keytable = project.getKeytable("observationtype");

        for (int row = 2; row <= lastRow; row++) {
            int id = Integer.parseInt(getCellValue(sheet, row, columns.get("tts_ID")));
            String val = getCellValue(sheet, row, columns.get("tts_Status"));

            keytable.addTerm(id, project.getUser().getCurrentLanguage(), val);
        }

        sheet = wb.getSheet("a_Task_Status");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;
        for (int row = 2; row <= lastRow; row++) {
            int id = Integer.parseInt(getCellValue(sheet, row, columns.get("ats_ID")));
            String val = getCellValue(sheet, row, columns.get("ats_Status"));

            if (!keytable.hasId(id, project.getUser().getCurrentLanguage())) {
                keytable.addTerm(id, project.getUser().getCurrentLanguage(), val);
            }
        }

        keytable.save();
        project.getLogger().info("#### Number of entries: "+keytable.size());
        project.setProjectProperty("observationtable.column.observationtype", "show");


        //#########################################################################################
        p.progress("Dokumente zuweisen #" + projectcount, 10);
        project.getLogger().info("Reading document-task assignment ... ");
        sheet = wb.getSheet("h_History_Task");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;

        // Groups the history entries per task; a task with several rows gets all of them, in sheet
        // order.
        for (int row = 2; row <= lastRow; row++) {
            String taskUUID = getCellValue(sheet, row, columns.get("hht_UUID_Task"));
            String docUUID = getCellValue(sheet, row, columns.get("hht_UUID_History"));

            ArrayList<String> docUUIDs = taskHistory.get(taskUUID);
            if (docUUIDs == null) {
                docUUIDs = new ArrayList<>();
            }
            docUUIDs.add(docUUID);

            taskHistory.put(taskUUID, docUUIDs);
        }

        //#########################################################################################
        p.progress("Mängel anlegen #" + projectcount, 11);
        project.getLogger().info("Reading observations (tasks) ... ");
        sheet = wb.getSheet("t_Task");
        columns = getColumns(sheet);
        lastRow = sheet.getLastRowNum() + 1;
        for (int row = 2; row <= lastRow; row++) {
            String oUUID = getCellValue(sheet, row, columns.get("tt_ObjID"));
            String taskUUID = getCellValue(sheet, row, columns.get("tt_UUID"));
            // A task whose object has no location gets a new location titled Dokumente. This
            // covers objects that were deleted, had type 1010 or became info elements. The new
            // location is cached under the object UUID, so later tasks of the same object share
            // it.
            Long locId = locationId.get(oUUID);
            if (locId == null) {
                CmsLocation loc = (CmsLocation)project.createElement("location");
                loc.setAttributeValue("title", "Dokumente");
                loc.save();
                locId = loc.getId();
                locationId.put(oUUID, locId);
            }
            boolean ok = true;
            if (locId != null) {

                if (ok) {

                    String dt = getCellValue(sheet, row, columns.get("tt_Create"));

                    CmsEvent ev = null;
                    if (event.containsKey(dt)) {
                        ev = event.get(dt);
                    } else {
                        ev = (CmsEvent) project.createElement("event");
                        ev.setAttributeValue("date", dt);
                        ev.setAttributeValue("title", "Erfassung");
                        ev.save();
                        event.put(dt, ev);
                    }
                    project.setCurrentEvent(ev);

                    CmsObservation o = (CmsObservation) project.createElement("observation");
                    o.setAttributeValue("title", getCellValue(sheet, row, columns.get("tt_MsgHL")));
                    o.setAttributeValue("description", getCellValue(sheet, row, columns.get("tt_MsgSubject")));
                    o.setAttributeValue("measure", getCellValue(sheet, row, columns.get("tt_MsgAction")));
                    o.getKeyAttribute("type").setValue(CmsObservation.TYPE_DEFECT);

                    // tt_TaskTyp is stored, as it stands, as the observationtype key id.
                    long obstype = Long.parseLong(getCellValue(sheet, row, columns.get("tt_TaskTyp")));
                    o.getKeyAttribute("observationtype").setValue(obstype);

                    // The status is used only below, to decide whether the task counts as closed.
                    long status = Long.parseLong(getCellValue(sheet, row, columns.get("tt_Status")));

                    o.setAttributeValue("duedate", getCellValue(sheet, row, columns.get("tt_DeadLine")));

                    String responsibleUUID = getCellValue(sheet, row, columns.get("tt_Responsible"));
                    // The code is set only when the responsible UUID belongs to a known contact.
                    if (responsible.containsKey(responsibleUUID)) {
                        o.setAttributeValue("code", responsible.get(responsibleUUID));
                    }

                    String assessment = getCellValue(sheet, row, columns.get("tt_Assessment"));
                    // Assessments 0, 20, 50 and 80 map to the priority terms keine, gering, mittel
                    // and hoch, which are created if missing. Any other value keeps the -1
                    // sentinel and leaves the priority unset.
                    long priorityid = -1;
                    if ("0".equals(assessment)) {
                        priorityid = keytablePriority.getIdByTermAndCreate("keine", project.getPrimaryLang());
                    }
                    else if ("20".equals(assessment)) {
                        priorityid = keytablePriority.getIdByTermAndCreate("gering", project.getPrimaryLang());
                    }
                    else if ("50".equals(assessment)) {
                        priorityid = keytablePriority.getIdByTermAndCreate("mittel", project.getPrimaryLang());
                    }
                    else if ("80".equals(assessment)) {
                        priorityid = keytablePriority.getIdByTermAndCreate("hoch", project.getPrimaryLang());
                    }
                    if (priorityid >= 0) o.getKeyAttribute("priority").setValue(priorityid);

                    // Attaches the file of each document linked to this task. A document is marked
                    // usedForTask even when its file is not found in the index.
                    ArrayList<String> docUUIDs = taskHistory.get(taskUUID);
                    if (docUUIDs != null) {
                        for (String docUUID : docUUIDs) {
                            Document d = document.get(getFileCode(docUUID));
                            if (d != null) {
                                File f = d.getFile();
                                if (f != null) {
                                    o.getUploadAttribute("files").addUpload(f);
                                    UploadItem item = o.getUploadAttribute("files").getFirstUploadItem();
                                    item.setFileInfo(d.filename);
                                }
                                d.usedForTask = true;
                            } else {
                                project.getLogger().info("#### No document found for: " + docUUID);
                            }
                        }
                    }

                    o.getRelationAttribute("location").set(locId);

                    // Numbers observations per location in creation order: the first task on a
                    // location gets 1, the next gets 2.
                    ArrayList<Long> obsIds = locationObservation.get(locId);
                    if (obsIds == null) {
                        obsIds = new ArrayList<>();
                    }
                    obsIds.add(o.getId());
                    locationObservation.put(locId, obsIds);
                    o.setNumber(obsIds.size());

                    o.save();

                    observationId.put(oUUID, o.getId());

                    project.getLogger().info("#### Observation created: " + o.getTitle());

                    dt = getCellValue(sheet, row, columns.get("tt_Closed"));
                    // A status above 800 together with a closing date marks the observation done.
                    // It is then saved again under the event for that date, which is titled
                    // Kontrolle if the date is new.
                    if (status > 800 && !"".equals(dt)) {

                        o.setDone(true);
                        if (event.containsKey(dt)) {
                            ev = event.get(dt);
                        } else {
                            ev = (CmsEvent) project.createElement("event");
                            ev.setAttributeValue("date", dt);
                            ev.setAttributeValue("title", "Kontrolle");
                            ev.save();
                            event.put(dt, ev);
                        }
                        project.setCurrentEvent(ev);
                        o.save();

                        project.getLogger().info("#### Observation CLOSED: " + o.getTitle());
                    }
                }
            } else {
                project.getLogger().info("!!!! Observation NOT created, no location: " + getCellValue(sheet, row, columns.get("tt_MsgHL")));
            }
        }

        project.setProjectProperty("observationtable.column.obsCode1", "show");

        // Only a project created by this call is closed, without export or triggers; a project
        // that was already open stays open.
        if (closeAfterImport) {
            ProjectHelper.closeProject(new Closing().withoutExport().withoutTrigger());
        }

        wb.close();
        p.done();
    }


    /**
     * Lower-cases the file code and appends -map.png to match the lower-cased keys in files;
     * returns null when no such file was indexed.
     */
    private File getPlanFile(String fn) {
        return files.get(fn.toLowerCase()+"-map.png");
    }

    /**
     * Returns the file for name inside folder, or null when its normalised absolute path lies
     * outside folder or is folder itself. Examples: a name of ../x or . gives null, while a/b.pdf
     * gives folder/a/b.pdf.
     */
    private File resolveInFolder(File folder, String name) {
        File target = new File(folder, name);
        Path base = folder.toPath().toAbsolutePath().normalize();
        Path resolved = target.toPath().toAbsolutePath().normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) return null;
        return target;
    }

    /**
     * Returns the first directory in f's listing, or null when there is none. File.listFiles does
     * not define the order of that listing.
     */
    private File getBackupFolder(File f) {
        for(File file: f.listFiles()) {
            if (file.isDirectory()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Builds a fresh index of every file below f, recursively.
     */
    private HashMap<String, File> getFileReferences(File f) {
        HashMap<String,File> result = new HashMap<>();

        addFiles(result, f);

        return result;
    }

    /**
     * Recurses into subfolders and keys each file by its lower-cased name. Files of the same name
     * in different folders therefore overwrite each other, and the last one listed wins.
     */
    private void addFiles(HashMap<String,File> map, File file) {
        File files[] = file.listFiles();
        for (File f: files) {
            if (f.isFile()) {
                if (f.getName().endsWith("png")) {
                    int i = 0;
                }
                map.put(f.getName().toLowerCase(), f);
            } else if (f.isDirectory()) {
                addFiles(map, f);
            }
        }
    }

    /**
     * Reads header row 1 from column 1 rightwards until the first empty cell and maps each header
     * to its 1-based column. A header name that is missing makes columns.get return null, which
     * throws when it is unboxed into getCellValue's int parameter.
     */
    private HashMap<String,Integer> getColumns(Sheet sh) {
        int col = 1;
        HashMap<String,Integer> result = new HashMap<>();
        String cell = null;
        while (cell == null || !cell.equals("")) {
            cell = getCellValue(sh, 1, col);
            result.put(cell, col);
            col++;
        }
        return result;
    }

    /**
     * Drops the first and last characters and removes every hyphen, so {A1-B2} becomes A1B2. An
     * empty UUID gives null.
     */
    private String getFileCode(String uuid) {
        if (!"".equals(uuid)) {
            return uuid.substring(1, uuid.length() - 1).replaceAll("-", "");
        } else return null;
    }

    /**
     * Takes 1-based row and column numbers and converts them for POI's 0-based getRow and getCell;
     * a missing row or cell gives an empty string. Date cells are formatted with Util.DATE_READ in
     * the project's time zone. Whole numbers lose their fraction (42.0 gives 42), and other
     * numbers keep it (2.5 gives 2.5).
     */
    private String getCellValue(Sheet sh, int row, int col) {
        Row r = sh.getRow(row-1);

        if (r != null) {
            Cell c = r.getCell(col - 1);
            if (c == null) return "";
            switch(c.getCellType()) {
                case STRING: {
                    return c.getStringCellValue();
                }
                case NUMERIC: {
                    if (HSSFDateUtil.isCellDateFormatted(c)) {
                        Date dt = c.getDateCellValue();
                        return Util.formatDate(dt, Util.DATE_READ, project.getTimeZone());
                    }
                    else {
                        double v1 = c.getNumericCellValue();
                        if (v1 == Math.floor(v1)) {
                            return Integer.toString((int)v1);
                        }
                        else return Double.toString(c.getNumericCellValue());
                    }
                }
                case BOOLEAN: {
                    return c.getBooleanCellValue() ? "TRUE" : "FALSE";
                }

                default: {
                    // Formula, blank and error cells all go through getStringCellValue.
                    return c.getStringCellValue();
                }

            }
        } else return "";
    }

    /**
     * Falls back to defaultValue when the cell reads as empty.
     */
    private String getCellValue(Sheet sh, int row, int col, String defaultValue) {
        String v = getCellValue(sh, row, col);
        return (v == null || "".equals(v) ? defaultValue : v);
    }

    /**
     * An object's position in the coordinates of the half-width plan image, stored as integers:
     * two corner points and one line point.
     */
    class PlanPosition {
        long idplan;
        int x1;
        int x2;
        int y1;
        int y2;
        int xline;
        int yline;
    }

    /**
     * A document row from h_History_Doc. doctype is appended to names, both when an info-element
     * file is copied and when getFile looks up a task attachment. usedForTask is set once a task
     * references the document.
     */
    class Document {
        String uuid;
        String dt;
        String doctype;
        String filename;
        boolean usedForTask = false;

        /**
         * Looks up the file code of uuid followed by doctype, lower-cased, in the file index, and
         * returns null if no such file was indexed.
         */
        public File getFile() {
            String fileid = getFileCode(uuid);
            return files.get((fileid+doctype).toLowerCase());
        }
    }

}

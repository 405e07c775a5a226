package at.grid.themis.ontology.template;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class TemplateManager {
    ThemisProject project;
    ThemisApplication app;


    /**
     * When true, the disclaimer stored in the template is not shown on load.
     */
    boolean ignoreDisclaimer=false;

    /**
     * Default folder name; a full save replaces it with one derived from the output file.
     */
    private String iconfoldername="icons/";
    private boolean templateMatchByTitle = false;
    private boolean removeMissingAfterLoad = false;
    private Properties loadResult = new Properties();

    private boolean withTemplates = true;
    private boolean withDocuments = true;
    private boolean withContacts = true;
    private boolean withIcons = true;
    private boolean withKeytables = true;
    private boolean withSettings = true;

    private int countTemplate;
    private int countForm;
    private int countIcon;
    private int countContact;
    private int countDocument;
    private int countReportTemplate;

    public HashMap<String, Long> loadExistingMeasureTemplates(long lastgroup) {

        // A negative lastgroup matches rows whose idlocation is NULL or negative; otherwise only
        // rows with exactly that idlocation.
        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT t.idelement,t.titel,t.idlocation,e.uuid FROM tdtaelemeasuretemplate"
                + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (NOT e.deleted) AND (idlocation " + (lastgroup < 0 ? " IS NULL OR idlocation<0)" : " = " + Long.toString(lastgroup) + ")"), true).getResult();
        HashMap<String, Long> map = new HashMap<>();
        // Keys are trimmed titles, so titles differing only in surrounding spaces collide; on
        // duplicates the last row returned wins.
        for (DataRecord rec : recs) {
            map.put(rec.get("titel").trim(), rec.getLong("idelement"));
        }

        return map;
    }

    
    public HashMap<String, Long> loadExistingContacts() {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT t.idelement,t.name,e.uuid FROM tdtaelecompany"
                + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE NOT e.deleted ", true).getResult();
        HashMap<String, Long> map = new HashMap<>();
        for (DataRecord rec : recs) {
            map.put(rec.get("name").trim(), rec.getLong("idelement"));

        }

        return map;

    }

    public HashMap<String, Long> loadExistingDocuments() {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT t.idelement,t.title,e.uuid FROM tdtaeleinfo"
                + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE NOT e.deleted", true).getResult();
        HashMap<String, Long> map = new HashMap<>();
        for (DataRecord rec : recs) {
            map.put(rec.get("title").trim(), rec.getLong("idelement"));
        }

        return map;
    }

    public HashMap<String, Long> loadExistingIcons() {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT t.idelement,t.title,e.uuid FROM tdtaeleicon"
                + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE NOT e.deleted", true).getResult();
        HashMap<String, Long> map = new HashMap<>();
        for (DataRecord rec : recs) {
            map.put(rec.get("title").trim(), rec.getLong("idelement"));

        }

        return map;

    }

    public boolean loadTemplate(File f) {

        // The extension test ignores case; every other file is treated as a spreadsheet.
        if (f.getName().toLowerCase().endsWith(".xml")) {
            // XML templates are rejected
            app.getDialog().showErrorDialog("XML-Vorlagen werden nicht mehr unterstützt.");
            return false;

        }else {
            return loadTemplatesFromXls(null, null, f);
        }
    }

    /**
     * The version is read from row 1, column 7; an empty cell or any parse failure yields the
     * default.
     */
    public int getFileVersion(Sheet sheet, int defaultvalue) {
        try {
            if ("".equals(getCellValue(sheet, 1, 7))) {
                return defaultvalue;
            } else {
                return Integer.parseInt(getCellValue(sheet, 1, 7));
            }
        } catch (Exception e) {
            return defaultvalue;
        }
    }

    /**
     * 19 is the version written on save, so this limit must move together with the values written
     * by the save methods.
     */
    public boolean checkFileVersion(int v) {

        if (v>19) {
            app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nDie Projektvorlage hat eine Version, die noch nicht unterstützt wird.");
            return false;
        }

        return true;

    }
    /**
     * Places the label in column 6 and the version number in column 7 of row 1, where
     * getFileVersion reads it.
     */
    public void writeFileVersionToSheet(Sheet sheet) {
        getCell(sheet,1,6).setCellValue("Version:");
        getCell(sheet,1,7).setCellValue(19.0);
    }

    public boolean saveTemplatesAsThemisFile(File f) {
        ThemisFile tf = new ThemisFile();
        tf.setAsProjectTemplate();
        try {
            return tf.saveToFile(f, true);
        } catch (IOException ex) {
            app.getDialog().showErrorDialog("Datei kann nicht gespeichert werden: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    public boolean saveTextTemplates(File f) {
        try {
            project.createActionLog("projectsetting_export", 0, f.getAbsolutePath());
            // The bundled workbook serves as the base; if the resource is missing, getResource
            // returns null and the exception handler below returns false.
            URL url = this.getClass().getResource("/at/grid/themis/ontology/media/projektvorlage.xlsx");

            Workbook wb = WorkbookFactory.create(url.openStream());

            // The layout for version 19 is set up before writing, because 19 is the version
            // stamped into the file.
            createColumnSpecification(19);
            Sheet sheet = wb.getSheet("Textvorlagen");
            // The German sheet name is tried first, then the English one; the same fallback is
            // used wherever sheets are looked up.
            if (sheet == null) {
                sheet = wb.getSheet("Templates");
            }
            // write file version
            getCell(sheet,1,7).setCellValue(19.0);

            saveTextTemplates(wb);

            // remove all sheets except the text template sheet
            java.util.ArrayList<Sheet> toBeDeleted = new java.util.ArrayList<>();
            for (int ii = 0; ii < wb.getNumberOfSheets(); ii++) {
                Sheet sh = wb.getSheetAt(ii);
                if (sh != sheet) {
                    toBeDeleted.add(sh);
                }
            }
            for (Sheet sh : toBeDeleted) {
                wb.removeSheetAt(wb.getSheetIndex(sh));
            }

            FileOutputStream fos = new FileOutputStream(f);
            // Makes the spreadsheet application recalculate formulas on open, since the cells were
            // changed without evaluating formulas.
            wb.setForceFormulaRecalculation(true);
            wb.write(fos);
            fos.close();
            wb.close();

            return true;
        } catch (IOException ex) {
            project.getLogger().severe("I/O Error while saving template: " + ex.getMessage());
        } catch (EncryptedDocumentException ex) {
            project.getLogger().severe("Encryption Error while saving template: " + ex.getMessage());
        } catch (Exception ex) {
            project.getLogger().severe("Other Error while saving template: " + ex.getMessage());
        }

        return false;
    }

    public boolean saveTemplates(File f) {

        try {
            project.createActionLog("projectsetting_export", 0, f.getAbsolutePath());

            URL url = this.getClass().getResource("/at/grid/themis/ontology/media/projektvorlage.xlsx");

            Workbook wb = WorkbookFactory.create(url.openStream());
            createColumnSpecification(19);

            Sheet sheet = wb.getSheet("Textvorlagen");
            if (sheet == null) {
                sheet = wb.getSheet("Templates");
            }
            // write file version
            getCell(sheet,1,7).setCellValue(19.0);

            // The icon folder name is built from the output file name without its extension and
            // stays set for later calls on this object.
            iconfoldername = "icons_" + Util.getFileNameWithoutExtension(f) + "/";

            saveContacts(wb);
            saveDocuments(wb, f);
            saveIcons(wb, f);
            saveLists(wb);
            saveTextTemplates(wb);
            saveAttributeVisibility(wb);
            saveSettings(wb);

            FileOutputStream fos = new FileOutputStream(f);
            wb.setForceFormulaRecalculation(true);
            wb.write(fos);
            fos.close();
            wb.close();

            return true;
        } catch (IOException ex) {
            project.getLogger().severe("I/O Error while saving template: " + ex.getMessage());
        } catch (EncryptedDocumentException ex) {
            project.getLogger().severe("Encryption Error while saving template: " + ex.getMessage());
        } catch (Exception ex) {
            project.getLogger().severe("Other Error while saving template: " + ex.getMessage());
        }

        return false;
    }
    
    public Properties getLoadResult() {
        return loadResult;
    }

    public boolean loadTemplatesFromXls(File f) {
        return loadTemplatesFromXls(null, null, f);
    }
    public boolean loadTemplatesFromXls(InputStream is, File f) {
        return loadTemplatesFromXls(is, null, f);
    }

    /**
     * Counts the non-empty rows in each sheet and narrows the settings and keytable flags to
     * sheets that exist; these flags can only be turned off here, never on.
     */
    public void analyseTemplateFile(File f) {
        InputStream is = null;
        Workbook wb = null;
        Sheet sheet = null;

        try {
            is = new FileInputStream(f);
            wb = WorkbookFactory.create(is);

        } catch (FileNotFoundException ex) {
            org.openide.util.Exceptions.printStackTrace(ex);
            return;
        } catch (IOException | EncryptedDocumentException ex) {
            org.openide.util.Exceptions.printStackTrace(ex);
            return;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (wb==null) return;

        String line;

        // analyse Intro
        withSettings = withSettings && (wb.getSheet("Attributes") != null || wb.getSheet("Attribute") != null 
                || wb.getSheet("Einstellungen") != null || wb.getSheet("Settings") != null);
        withKeytables = withKeytables && (wb.getSheet("Listen") != null || wb.getSheet("Lists") != null);

        // analyse Text templates
        countTemplate = 0;

        sheet = wb.getSheet("Textvorlagen");
        if (sheet == null) {
            sheet = wb.getSheet("Templates");
        }
        if (sheet != null) {
            // Rows 0 to 10 are header rows; getLastRowNum is zero-based, so the +1 includes the
            // last row, and an empty sheet runs no iterations.
            for (int row = 11; row < sheet.getLastRowNum() + 1; row++) {
                // A row counts when column 1 is not empty.
                line = getCellValue(sheet, row, 1).toLowerCase();
                if (!"".equals(line)) {
                    countTemplate++;
                }
            }
        }

        // analyse Icons
        countIcon = 0;
        sheet = wb.getSheet("Icons");
        if (sheet != null) {
            for (int row = 11; row < sheet.getLastRowNum() + 1; row++) {
                line = getCellValue(sheet, row, 1).toLowerCase();
                if (!"".equals(line)) {
                    countIcon++;
                }
            }
        }

        // analyse Contacts
        countContact = 0;

        sheet = wb.getSheet("Kontakte");
        if (sheet == null) {
            sheet = wb.getSheet("Contacts");
        }
        if (sheet != null) {
            for (int row = 11; row < sheet.getLastRowNum() + 1; row++) {
                line = getCellValue(sheet, row, 1).toLowerCase();
                if (!"".equals(line)) {
                    countContact++;
                }
            }
        }

        // analyse Dokuments
        countDocument = 0;
        sheet = wb.getSheet("Dokumente");
        if (sheet == null) {
            sheet = wb.getSheet("Documents");
        }
        if (sheet != null) {
            for (int row = 11; row < sheet.getLastRowNum() + 1; row++) {
                line = getCellValue(sheet, row, 1).toLowerCase();
                if (!"".equals(line)) {
                    countDocument++;
                }
            }
        }

        // Forms and report templates are not counted here and always report zero after an
        // analysis.
        countForm = 0;
        countReportTemplate = 0;

    }

    public int getCountTemplate() {
        return countTemplate;
    }

    public int getCountForm() {
        return countForm;
    }

    public int getCountIcon() {
        return countIcon;
    }

    public int getCountContact() {
        return countContact;
    }

    public int getCountDocument() {
        return countDocument;
    }

    public int getCountReportTemplate() {
        return countReportTemplate;
    }

    public boolean hasKeytables() {
        return withKeytables;
    }

    public boolean hasSettings() {
        return withSettings;
    }

    /**
     * The setters return this so they can be chained before a load.
     */
    public TemplateManager setWithTemplates(boolean flg) {
        withTemplates = flg;
        return this;
    }

    public TemplateManager setWithDocuments(boolean flg) {
        withDocuments = flg;
        return this;
    }

    public TemplateManager setWithContacts(boolean flg) {
        withContacts = flg;
        return this;
    }

    public TemplateManager setWithIcons(boolean flg) {
        withIcons = flg;
        return this;
    }

    public TemplateManager setWithKeytables(boolean flg) {
        withKeytables = flg;
        return this;
    }

    public TemplateManager setWithSettings(boolean flg) {
        withSettings = flg;
        return this;
    }

    public boolean loadTemplatesFromXls(InputStream is, InputStream is2, File f) {

        int row = 0;
        java.util.Date dt0 = new java.util.Date();
        project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, begin loading template");
        
        // Both flags are reread from the settings on every load, so values set on this object
        // beforehand do not survive.
        templateMatchByTitle = getSettings().getTemplateMatchByTitle();
        removeMissingAfterLoad = getSettings().getTemplateDeleteMissingItems();

        try {

            if (f!=null) project.createActionLog("projectsetting_load", 0, f.getAbsolutePath());
            else project.createActionLog("projectsetting_load", 0, "from internal resource");

            // These maps are built before any sheet is loaded, so they reflect the project as it
            // was before this load.
            HashMap<String, Long> contactMap = loadExistingContacts();
            HashMap<String, Long> documentMap = loadExistingDocuments();
            HashMap<String, Long> iconMap = loadExistingIcons();

            boolean hasContacts = false;
            boolean hasGroups = false;

            // Results from an earlier load are discarded so getLoadResult only reports this load.
            loadResult.clear();

            Workbook wb;

            // With no stream given, the file is opened here; the second stream and the file are
            // passed on to the icon, document and text template loaders.
            if (is == null) {
                is = new FileInputStream(f);
                wb = WorkbookFactory.create(is);
            } else {
                wb = WorkbookFactory.create(is);
            }
            project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, workbook loaded");

            Sheet sheet = wb.getSheet("Textvorlagen");
            if (sheet == null) {
                sheet = wb.getSheet("Templates");
            }

            // check file version
            int fileversion = getFileVersion(sheet,1);
            if (!checkFileVersion(fileversion)) {
                wb.close();
                return false;
            }

            // The disclaimer sits at row 3, column 7 and is only read for version 4 and later;
            // ignoreDisclaimer suppresses the dialog.
            if (fileversion >= 4) {
                // load disclaimer                

                String disclaimer = getCellValue(sheet, 3, 7);
                if (disclaimer != null && !"".equals(disclaimer) && !ignoreDisclaimer) {
                    int disclaimerOk = app.getDialog().showInfoOptionDialog(disclaimer, "Disclaimer",
                            new String[]{project.getResourceText("core.core.text.continue", app.getLocale()),
                                project.getResourceText("core.core.text.cancel", app.getLocale())});

                    // Any answer other than the first option cancels the load, and the workbook
                    // and stream are closed first.
                    if (disclaimerOk != 0) {
                        try {
                            wb.close();
                            if (is != null) {
                                is.close();
                            }
                            return false;
                        } catch (Exception ee) {
                            return false;
                        }
                    }
                }
            }
            
            if (fileversion==1) {
                app.getDialog().showErrorDialog("Old version not supported anymore");
                return false;
            }
            // The column layout follows the file's own version, so older files are read with their
            // own layout.
            createColumnSpecification(fileversion);
            
            project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, finished preparations");

            // load attribute visibility            
            if (withSettings) {
                sheet = wb.getSheet("Attribute");
                if (sheet == null) {
                    sheet = wb.getSheet("Attributes");
                }
                loadAttributeVisibility(sheet, fileversion, hasGroups, hasContacts);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, attributes loaded");

                // load settings 
                sheet = wb.getSheet("Einstellungen");
                if (sheet == null) {
                    sheet = wb.getSheet("Settings");
                }
                loadSettings(sheet, fileversion);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, settings loaded");
                
            }

            // load icons
            if (withIcons) {
                sheet = wb.getSheet("Icons");
                loadIcons(sheet, is2, f, iconMap);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, icons loaded");
            }

            // load documents
            if (withDocuments) {
                sheet = wb.getSheet("Dokumente");
                if (sheet == null) {
                    sheet = wb.getSheet("Documents");
                }
                loadDocuments(sheet, is2, f, documentMap);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, documents loaded");
            }

            // load contacts
            if (withContacts) {
                sheet = wb.getSheet("Kontakte");
                if (sheet == null) {
                    sheet = wb.getSheet("Contacts");
                }
                hasContacts = loadContacts(sheet, hasContacts, contactMap);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, contacts loaded");
            }

            // load keytables
            if (withKeytables) {

                sheet = wb.getSheet("Listen");
                if (sheet == null) {
                    sheet = wb.getSheet("Lists");
                }
                loadLists(sheet, fileversion);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, lists loaded");
                
            }

            // load text templates
            Boolean result = true;
            if (withTemplates) {
                sheet = wb.getSheet("Textvorlagen");
                if (sheet == null) {
                    sheet = wb.getSheet("Templates");
                }

                result = loadTextTemplates(sheet, is2, f, fileversion, hasGroups);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, text templates loaded");
                
                // a null result marks a failed load
                if (result != null) {
                    hasGroups = result;
                }
            }
            // A failure while closing is ignored and does not change the result.
            try {
                wb.close();
            } catch (Exception ee) {
            }
            
            if (result==null) {
                return false;
            }
            
            return true;

        } catch (IOException ex) {

            app.getDialog().showErrorDialog("Fehler beim Laden der Textvorlagen in Zeile " + row, ex);
        } catch (EncryptedDocumentException ex) {

            app.getDialog().showErrorDialog("Fehler beim Laden der Textvorlagen in Zeile " + row, ex);
        } catch (Exception ex) {

            app.getDialog().showErrorDialog("Fehler beim Laden der Textvorlagen in Zeile " + row, ex);
        }
        return false;

    }

    /**
     * Writes three blocks that each start at row 7: location attributes from column 1, observation
     * attributes from column 6, and table columns in columns 12 and 13.
     */
    private void saveAttributeVisibility(Workbook wb) {
        Sheet sheet = wb.getSheet("Attribute");
        if (sheet == null) {
            sheet = wb.getSheet("Attributes");
        }
        writeFileVersionToSheet(sheet);

        int row;
        
        row = 7;

        // The style comes from the template cell and is changed in place; POI styles are workbook
        // objects shared by every cell using them, so setting it locked affects all those cells
        // too.
        CellStyle styleLocked = getCell(sheet, row, 1).getCellStyle();
        styleLocked.setLocked(true);
        
        // location attributes
        ArrayList<ThemisAttribute> locationAttributesUsed = getSettings().getLocationAttributesUsed();
        // Each block is written in this order: built-in non-virtual attributes, then the used list
        // in its own order, then user-defined attributes not in the used list.
        for (ThemisAttribute ta : getSettings().getLocationAttributes()) {
            if (ta.isVirtual()) continue;
            if (ta.isUserdefined()) continue;
            
            saveAttributeSettings(sheet, row, 1, ta, styleLocked);            
            row++;
        }        
        for (ThemisAttribute ta : locationAttributesUsed) {
            if (ta.isVirtual()) continue;
            saveAttributeSettings(sheet, row, 1, ta, styleLocked);            
            row++;
        }
        for (ThemisAttribute ta : getSettings().getLocationAttributes()) {
            if (ta.isVirtual()) continue;
            // The contains check uses ThemisAttribute equality, so user-defined attributes already
            // written from the used list are not written again.
            if (ta.isUserdefined() && !locationAttributesUsed.contains(ta)) {
                saveAttributeSettings(sheet, row, 1, ta, styleLocked);            
                row++;
            }
        }       

        // The row resets to 7 so the observation block lines up with the location block instead of
        // following it.
        row = 7;
        
        // observation attributes
        ArrayList<ThemisAttribute> observationAttributesUsed = getSettings().getObservationAttributesUsed();
        for (ThemisAttribute ta : getSettings().getObservationAttributes()) {
            if (ta.isVirtual()) continue;
            if (ta.isUserdefined()) continue;
            
            saveAttributeSettings(sheet, row, 6, ta, styleLocked);            
            row++;
        }        
        for (ThemisAttribute ta : observationAttributesUsed) {
            if (ta.isVirtual()) continue;
            saveAttributeSettings(sheet, row, 6, ta, styleLocked);            
            row++;
        }
        for (ThemisAttribute ta : getSettings().getObservationAttributes()) {
            if (ta.isVirtual()) continue;
            if (ta.isUserdefined() && !observationAttributesUsed.contains(ta)) {
                saveAttributeSettings(sheet, row, 6, ta, styleLocked);            
                row++;
            }
        }               
        
        row = 7;
        
        // observation table attributes
        ArrayList<ThemisAttribute> observationTableAttributes = getSettings().getObservationTableAttributes();
        for (ThemisAttribute ta : observationTableAttributes) {
            if (ta == null) continue;
            // The key is the target letter in upper case followed by the attribute id; null
            // entries leave no gap in the rows.
            getCell(sheet, row, 12).setCellValue(ta.getTargetLetter(true).toUpperCase() + ta.getId());
            getCell(sheet, row, 13).setCellValue(ta.getWidthInTable());

            row++;
        }
                
    }

    /**
     * Columns col to col+4 hold id, label, show value, write-protect flag and checklist flag; an
     * attribute that is not used gets an empty show value and no flags.
     */
    private void saveAttributeSettings(Sheet sheet, int row, int col, ThemisAttribute ta, CellStyle styleLocked) {
            getCell(sheet,row,col).setCellValue(ta.getId());  
            getCell(sheet,row,col+1).setCellValue(ta.getLabel());
            // Only built-in attributes get the locked style on their label cell; user-defined
            // labels stay editable.
            if (!ta.isUserdefined()) {
                Cell c = getCell(sheet, row, col + 1);
                c.setCellStyle(styleLocked);            
            }
            getCell(sheet, row, col + 2).setCellValue(ta.isUsed() ? ta.getShow() : "");
            getCell(sheet, row, col + 3).setCellValue(ta.isUsed() && ta.isWriteprotected() ? "X" : "");
            getCell(sheet, row, col + 4).setCellValue(ta.isUsed() && ta.isChecklistedit() ? "X" : "");
    }

}

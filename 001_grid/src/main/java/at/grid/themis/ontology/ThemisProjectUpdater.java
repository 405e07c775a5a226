/*
 * Brings a project's stored settings, database and files up to the newest internal version by
 * running numbered migration steps. The constructor registers each step under its version number,
 * together with the phase it belongs to. update works out the start version for a phase, then
 * calls executeUpdate for every higher number up to the highest registered one. executeUpdate runs
 * only the steps of the requested phase and, in INIT, falls back to the numbered switch in
 * updateApplicationDatabaseSingleAction. The reached version is written back to the settings or
 * the database, while updateProjectSettings separately migrates settings through fall-through
 * cases.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.Point;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.manager.ThemisAttributeManager;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.Dimension;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import at.grid.util.XML;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class controls the THEMIS internal updates. See {@link #update(at.grid.themis.ontology.ThemisProjectUpdater.Phase, at.grid.util.ProgressHandler)}.
 */
public class ThemisProjectUpdater {

    /**
     * Lazily created single instance handed out by getInstance. getLastVersion also goes through
     * it, so the first call to either method builds the instance and fills the action map.
     */
    private static ThemisProjectUpdater instance;

    /**
     * Phases on THEMIS application level {@link ThemisApplication}
     */
    public enum Phase {

        /**
         * SYSTEM keeps its version in the application settings. PREPARE, INIT and OPEN share one
         * project version. Each registered action belongs to exactly one of these phases.
         */
        SYSTEM, PREPARE, INIT, OPEN

    }

    /**
     * The application and the project are fetched once, when the updater is constructed. Every
     * action and migration below works on these two references.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /**
     * Maps a version number to its migration step. The highest key is the target version that
     * getLastVersion returns. Keys need not be contiguous: numbers without an entry are either
     * skipped or, in INIT, tried in the switch fallback.
     */
    HashMap<Integer, ThemisProjectUpdater.UpdateAction> updateActions = new HashMap<Integer, ThemisProjectUpdater.UpdateAction>();
    /**
     * Holds the version numbers this instance actually ran, in any phase. reset leaves it
     * untouched, and case 17 reads it to skip its observation resave when step 15 already resaved
     * them in the same run.
     */
    ArrayList<Integer> executedUpdates = new ArrayList<Integer>();

    /**
     * A value of -1 marks the version as not yet read. update fills it on first use and keeps it
     * until reset, so later phases start from the same value even after an earlier phase has
     * stored a newer one.
     */
    private int currentApplicationVersion = -1;
    private int currentProjectVersion = -1;

    /**
     * THEMIS internal version of the project settings.
     *
     */
    public final static int PROJECT_SETTINGS_VERSION = 18;

    /**
     * Registers the steps before clearing the cached versions, so a fresh instance can be passed
     * straight to update.
     */
    public ThemisProjectUpdater() {
        createUpdateActions();
        reset();
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ThemisProjectUpdater getInstance() {
        if (instance == null) {
            instance = new ThemisProjectUpdater();
        }
        return instance;
    }

    /**
     * Makes the next update call read both versions again from the settings, the project file or
     * the database. The action map and the executedUpdates list are kept.
     */
    public void reset() {
        currentApplicationVersion = -1;
        currentProjectVersion = -1;
    }

    /**
     * Database structure version reported by getLastDatabaseVersion. Nothing in this class changes
     * it.
     */
    private static int LAST_DB_VERSION = 52;

    public static int getLastDatabaseVersion() {
        return LAST_DB_VERSION;
    }

    /**
     * Scans every registered key for the largest. With the map that createUpdateActions builds,
     * the result is 67; an empty map would give -1.
     */
    public static int getLastVersion() {
        int result = -1;
        for (int v : getInstance().updateActions.keySet()) {
            if (v > result) {
                result = v;
            }
        }
        return result;
    }

    /**
     * Adds the actions to the updateAcions collection. To add new actions, please increase the # and add the action
     * For all data migration, an own action must be created. The phase indicates when the action executes
     */
    protected final void createUpdateActions() {

        // Registration order does not matter, because update visits version numbers in ascending
        // order. Step 67 turns the element cache off in two places: in the application settings
        // and on the live project cache, so the running session stops caching right away.
        updateActions.put(67, new ThemisProjectUpdater.UpdateAction(Phase.OPEN, ph -> {
            // disable element cache
            app.getSettings().setElementCache(false);
            project.getCache().setEnabled(false);
        }
        ));

        // Keeps the first layout with each title and deletes every later one with the same title.
        // For titles A, B, A, only the third layout is removed. Deletion runs with the project
        // user.
        updateActions.put(66, new ThemisProjectUpdater.UpdateAction(Phase.OPEN, ph -> {
            // remove duplicate report table layouts
            ArrayList<ReportTableLayout> rtls = project.getReportTableLayouts();
            ArrayList<String> names = new ArrayList<String>();
            for (ReportTableLayout rtl : rtls) {
                String name = rtl.getTitle();
                if (names.contains(name)) {
                    CmsElement.remove(project, rtl.getId(), project.getUser());
                } else {
                    names.add(name);
                }
            }
        }
        ));

        // Applies the same first-wins rule as step 66 to the stored filters, compared by title.
        updateActions.put(65, new ThemisProjectUpdater.UpdateAction(Phase.OPEN, ph -> {
            // remove duplicate filters
            ArrayList<CmsBasicElement> filters = project.getFilters();
            ArrayList<String> filterNames = new ArrayList<String>();
            for (CmsBasicElement filter : filters) {
                String filterName = filter.getTitle();
                if (filterNames.contains(filterName)) {
                    CmsElement.remove(project, filter.getId(), project.getUser());
                } else {
                    filterNames.add(filterName);
                }
            }
        }
        ));

        // Loads and saves each observation through the admin user without changing it. The save
        // itself is what brings the index up to date.
        updateActions.put(3, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // resave all observations to have a correct index
            CmsBasicSearch s = new CmsBasicSearch(project, project.getAdminUser(), "observation");
            List<DataRecord> recs = s.search().getResult();
            for (DataRecord rec : recs) {
                CmsElement e = project.loadElement(rec.getLong("meta_id"), project.getAdminUser());
                e.save();
            }
        }
        ));

        // Uses the element id as the sort value, so plan 57 gets the string 57. Plans that already
        // have a sort value are neither changed nor saved.
        updateActions.put(4, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // resave all plans and set a sort value, if it does not yet exist
            CmsBasicSearch s = new CmsBasicSearch(project, project.getAdminUser(), "plan");
            List<DataRecord> recs = s.search().getResult();
            for (DataRecord rec : recs) {
                CmsElement e = project.loadElement(rec.getLong("meta_id"), project.getAdminUser());
                if (!e.hasAttributeValue("sort")) {
                    // plan has no sort value
                    e.setAttributeValue("sort", Long.toString(e.getId()));
                    e.save();
                }
            }
        }
        ));

        // Runs in two passes. First, the date of every event is copied to each history element
        // linked to it through a historyevent relation. Then duplicate histories are deleted.
        updateActions.put(5, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // save all eventdates into history elements
            CmsBasicSearch s = new CmsBasicSearch(project, project.getAdminUser(), "event");
            s.addSelectAttribute(project.getDefaultElement("event").getAttribute("date"));
            List<DataRecord> recs = s.search().getResult();
            for (DataRecord rec : recs) {
                long eventid = rec.getLong("meta_id");
                // Events without a stored date are skipped, so their histories keep whatever date
                // they had.
                if (!rec.isEmpty("eventdate")) {
                    String dt = rec.getString("eventdate");
                    project.getDatastorage().executeUpdate("UPDATE tdtaEleHistory SET eventdate = "+Util.toSqlString(dt)+
                  " WHERE idelement IN "+
                  "(  SELECT elementfrom FROM tdtarelation "+
                  "  WHERE relationcode = 'historyevent' AND elementto = " + eventid + ")", true);
                }
            }
            // remove duplicate history entries
            recs = project.getDatastorage().executeQuery("SELECT ro.elementto AS observationid, re.elementto AS eventid, ro.elementfrom AS historyid "+
                  " FROM tdtaRelation AS ro "+
                  " INNER JOIN tdtaRelation AS re ON ("+
                  "   ro.elementfrom=re.elementfrom "+
                  "   AND ro.relationcode='historyobservation' "+
                  "   AND re.relationcode='historyevent' "+
                  "   AND ro.elementto!=re.elementto) ", true).getResult();
            // Each result row pairs an observation and an event through one history. The key joins
            // both ids, for example 12.40. The first history met for a key is kept, and each later
            // one with the same key is removed through the admin user.
            ArrayList<String> combinations = new ArrayList<String>();
            for (DataRecord rec : recs) {
                String combination = rec.get("observationid") + "." +  rec.getString("eventid");
                if (combinations.contains(combination)) {
                    CmsElement.remove(project, rec.getLong("historyid"), project.getAdminUser());
                } else {
                    combinations.add(combination);
                }
            }
        }
        ));

        // Two statements per table are needed: one clears done where no done date exists, the
        // other sets it where one does. Afterwards every row's done flag agrees with its donedate.
        updateActions.put(6, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // for all observations: set the done value, if donedate is set
            project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET done='false' WHERE donedate IS NULL", true);
            project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET done='true' WHERE donedate IS NOT NULL", true);
            project.getDatastorage().executeUpdate("UPDATE tdtaEleHistory SET done='false' WHERE donedate IS NULL", true);
            project.getDatastorage().executeUpdate("UPDATE tdtaEleHistory SET done='true' WHERE donedate IS NOT NULL", true);
        }
        ));

        // Hands the creation of the statistics table to the project.
        updateActions.put(40, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // create the statistics table
            project.createStatistics();
        }
        ));

        // Fills the language table with the title of each observation and location. Missing ids
        // are inserted and the titles of existing ids are overwritten. The location table keeps
        // its title in the column titel, which is why the second statement selects that name.
        updateActions.put(41, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // insert all observations and locations into the tdtaelementlng table
            project.getDatastorage().executeUpdate("MERGE INTO tdtaelementlng(idelement,title) KEY (idelement) "+
                    "SELECT idelement,title FROM tdtaeleobservation", true);
            project.getDatastorage().executeUpdate("MERGE INTO tdtaelementlng(idelement,title) KEY (idelement) "+
                    "SELECT idelement,titel FROM tdtaelelocation", true);
        }
        ));

        // Collects the ids of deleted observation templates, location templates and location
        // groups into one list, then moves each of them to the trash through the project user.
        updateActions.put(42, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // delete all elements that are marked as deleted an are related to location group, location template or observation template
            ArrayList<Long> ids = project.getDatastorage().executeQuery("SELECT t.idelement AS meta_id FROM tdtaEleObservationTemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE e.deleted", true).getResultIds();
            ids.addAll(project.getDatastorage().executeQuery("SELECT t.idelement AS meta_id FROM tdtaEleLocationTemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE e.deleted", true).getResultIds());
            ids.addAll(project.getDatastorage().executeQuery("SELECT t.idelement AS meta_id FROM tdtaelelocationgroup AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE e.deleted", true).getResultIds());
            for (long id : ids) {
                project.loadElement(id, project.getUser()).moveToTrash();
            }
        }
        ));

        // Sets each location group's full id to its own id followed by a dot, and its full name to
        // its title. Group 7, for example, gets groupfullid 7.
        updateActions.put(43, new ThemisProjectUpdater.UpdateAction(Phase.INIT,
                ph -> project.getDatastorage().executeUpdate("UPDATE tdtaEleLocationgroup SET groupfullid = idelement || '.', groupfullname = titel", true)
        ));

        // Clears the done flag of observations whose type id is 2 or 3. Step 47 runs the same
        // statement.
        updateActions.put(44, new ThemisProjectUpdater.UpdateAction(Phase.INIT,
                ph -> project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET done = 'f' WHERE idType IN (2,3) ", true)
        ));

        // Gives type 1 to every observation and observation template whose type is null or
        // negative.
        updateActions.put(45, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // set observation types = TASK, if type value is not set in db
            project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET idtype = 1 WHERE idtype IS NULL OR idtype < 0 ", true);
            project.getDatastorage().executeUpdate("UPDATE tdtaEleObservationtemplate SET idtype = 1 WHERE idtype IS NULL OR idtype < 0 ", true);
        }
        ));

        // Replaces a stored zero rpz with null in observations and histories, so that no rpz
        // remains zero.
        updateActions.put(46, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // set rpzvalue = null, if rpzvalue = 0
            project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET rpz = null WHERE rpz = 0 ", true);
            project.getDatastorage().executeUpdate("UPDATE tdtaEleHistory SET rpz = null WHERE rpz = 0 ", true);
        }
        ));
        
        updateActions.put(47, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // set done to false for all observations of type MENGE / DURCHFÜHRUNG
            project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET done = 'f' WHERE idtype IN (2,3) ", true);
        }
        ));

        // Copies the path of each location template's icon upload into its iconfile column.
        updateActions.put(48, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // updated locationtemplate-icons from file to iconfile (redundancy)
        	String sql = "SELECT t.idelement AS idelement, f.path AS file FROM tdtaelelocationtemplate AS t "+
                "LEFT JOIN tdtaRelation AS r ON (t.idelement=r.elementfrom AND r.relationcode='locationtemplateicon')" +
                " LEFT JOIN tdtafileupload AS f ON (f.idelement=r.elementto)";
            // The left joins return one row per template, with a null file when the template has
            // no icon relation or no upload. Only rows that have a file lead to an update.
            List<DataRecord> recs = project.getDatastorage().executeQuery(sql, true).getResult();
            for (DataRecord rec : recs) {
            	if (rec.getString("file") != null) {
            		project.getDatastorage().executeUpdate("UPDATE tdtaelelocationtemplate SET iconfile=" + 
            	            Util.toSqlString(rec.getString("file")) +
            	            " WHERE idelement=" + rec.getLong("idelement"), true);
            	}
            }
        }
        ));
        
        // Moves each uploaded file from the data folder into a subfolder named after its element
        // type, then records that type in the upload table. For example, a file a.jpg belonging to
        // an observation ends up in data/observation/a.jpg.
        updateActions.put(50, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            File dataFolder = new File(project.getProjectFolder(), "data"); 
        	List<DataRecord> recs = project.getDatastorage().executeQuery("select * from tdtafileupload", true).getResult();
        	// The progress message appears only for more than 30 files and only when a handler was
        	// given. executeUpdate always passes one.
        	if (recs.size() > 30 && ph != null) {
        		ph.progress(recs.size() + " Dateien werden aktualisiert - dies kann ggf. etwas dauern ...");
        	}
        	for (DataRecord rec : recs) {
        		// Uploads that are not attached to an element are skipped entirely.
        		if (rec.isEmpty("idelement")) {
        			continue;
        		}
        		long elementid = rec.getLong("idelement");
        		String elementtype = rec.getString("elementtype");
        		// An empty stored type is looked up from the element id. The same value then names
        		// the folder and is written back to the table.
        		if (elementtype == null || "".equals(elementtype)) {
        			elementtype = project.getDatastorage().getElementtypeById(elementid);
        		}
        		String fileName = rec.getString("path");
        		File elementFolder = new File(dataFolder, elementtype);
        		// The subfolder is created before the move. mkdirs leaves an existing folder as it
        		// is.
        		elementFolder.mkdirs();
                project.getFileAccess().move(new File(dataFolder, fileName), new File(elementFolder, fileName));
        		project.getDatastorage().executeUpdate("update tdtafileupload set elementtype=" + Util.toSqlString(elementtype) + " where idfileupload = " + rec.getLong("idfileupload"), true);
        	}
        	// Raises the stored structure version to at least 50. It never lowers a higher value.
        	updateThemisProjectStructureVersion(50);
        }
        ));
        
        // Adds the color and linewidth columns to the drawing table. Only the presence of color is
        // tested, and both columns are added in the same branch.
        updateActions.put(52, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
        	String fieldType = project.getDatastorage().getFieldType(7, 0);
        	if (!project.getDatastorage().hasTableField("tdtaDrawing", "color")) {
        		project.getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD color " + fieldType, true);
        		project.getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD linewidth " + fieldType, true);
        	}
        }
        ));
        
        // Deletes the rows of deleted location groups, location templates, observation templates
        // and measure templates directly from the element table, without loading the elements.
        updateActions.put(53, new ThemisProjectUpdater.UpdateAction(Phase.INIT,
                ph -> project.getDatastorage().executeUpdate("DELETE FROM tdtaElement WHERE elementtype IN ('locationgroup','locationtemplate','observationtemplate','measuretemplate') AND deleted", true)
        ));

        // set the themis structure version in the database back to 53
        updateActions.put(54, new ThemisProjectUpdater.UpdateAction(Phase.INIT,
            ph -> project.getDatastorage().executeUpdate("UPDATE config SET intval=53 WHERE key='themis'", true)
        ));

        // Copies the table layouts embedded in each report template's XML into separate
        // reporttable elements.
        updateActions.put(56, new ThemisProjectUpdater.UpdateAction(Phase.OPEN, ph -> {
            // migrate report templates
            ArrayList<CmsBasicElement> reportTemplates = project.getReportTemplates();
            for (CmsBasicElement ele : reportTemplates) {
                // Templates with a negative id are skipped and never loaded.
                if (ele.getId() < 0) {
                    continue;
                }
                CmsReport rep = (CmsReport) project.loadElement(ele.getId(), project.getUser());
                String xmlString = rep.getAttributeValue("xml");
                try {
                    // When a template's XML cannot be parsed, its stack trace is printed and the
                    // template is left unchanged. The loop then continues with the next template.
                    Element xml = Util.fromXml(xmlString);
                    Element tables = XML.getXPathElement(xml, "/reportspec/layout/tables");
                    if (tables != null) {
                        for (Element layout : (List<Element>) tables.getChildren("layout")) {
                            ReportTableLayout rtl = (ReportTableLayout) project.createElement("reporttable");
                            rtl.fromXML(layout);
                            // A layout without a name is created and filled from the XML but is
                            // not saved.
                            if (rtl.hasName()) {
                                rtl.save();
                            }
                        }
                    }
                } catch (IOException | JDOMException ex) {
                    ex.printStackTrace();
                }
            }
        }
        ));

        
        // Repeats the file move of step 50, with one difference. A file whose target already
        // exists is neither moved again nor updated in the table, so running this after step 50
        // touches only the files still in their old place.
        updateActions.put(57, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            File fldOld = new File(project.getProjectFolder(), "data");
        	List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT * FROM tdtafileupload", true).getResult();
        	if (recs.size() > 30 && ph != null) {
        		ph.progress(recs.size() + " Dateien werden aktualisiert - dies kann ggf. etwas dauern ...");
        	}
        	for (DataRecord rec : recs) {
        		if (rec.isEmpty("idelement")) {
        			continue;
        		}
        		long elementid = rec.getLong("idelement");
        		String elementtype = rec.getString("elementtype");
        		if (elementtype == null || "".equals(elementtype)) {
        			elementtype = project.getDatastorage().getElementtypeById(elementid);
        		}
        		String fileName = rec.getString("path");
        		File elementFolder = new File(fldOld, elementtype);
        		elementFolder.mkdirs();
        		File targetFile = new File(elementFolder, fileName);
                if (!targetFile.isFile()) {
                    project.getFileAccess().move(new File(fldOld, fileName), targetFile);
            		project.getDatastorage().executeUpdate("UPDATE tdtafileupload SET elementtype=" + Util.toSqlString(elementtype) + " where idfileupload = " + rec.getLong("idfileupload"), true);
                }
        	}
        	// Like step 50, this only raises the stored structure version to 50.
        	updateThemisProjectStructureVersion(50);
        }
        ));
        

            // SYSTEM step that writes a fixed template download address as the text of the
            // settings element. It is fetched with the flag true, and the result is used without a
            // null check.
            updateActions.put(58, new ThemisProjectUpdater.UpdateAction(Phase.SYSTEM, ph -> {
                //set template download url
                String templateUpdateUrl = "https://update.vendor.example/templates61/";
                Element xml = app.getSettings().getXmlElement("/themis/system/template/download", true);
                xml.setText(templateUpdateUrl);
            }
            ));

        // update 59 resets the database version to 52 and removes the version keys > 52 from the database
        updateActions.put(59, new ThemisProjectUpdater.UpdateAction(Phase.INIT,
                ph -> {
            // Sets the stored themis structure version to 52 and deletes every config row for that
            // key with a higher value. Steps 62 and 63 run the same two statements.
            project.getDatastorage().setDatabaseApplicationVersion("themis", 52);
            project.getDatastorage().executeUpdate("DELETE FROM config WHERE key='themis' AND intval>52", true);
        }
        ));

        updateActions.put(60, new ThemisProjectUpdater.UpdateAction(Phase.INIT, ph -> {
            // Gives the form with alias befund a fixed UUID and saves it. Nothing happens when no
            // such form exists.
            CmsFormular form = project.getFormByAlias("befund");
            if (form != null) {
                form.setUUID("2d398f93-3c54-4d71-b540-a9e61ce3c841");
                form.save();
            }
        }
        ));

        // Turns the report specification in the project settings into a saved report named Eigene
        // Protokollvorlage. The new report then becomes the last used report layout.
        updateActions.put(61,
            new ThemisProjectUpdater.UpdateAction(Phase.OPEN,
                ph -> {
                    // The report element is created before the check, but it is saved only when
                    // the settings contain a report specification.
                    CmsReport rep = (CmsReport) project.createElement("report");
                    Element xml = app.getSettings().getXmlElement("/themis/project/reportspec", false);
                    if (xml != null) {

                        // Get Table-Layouts and import them
                        Element tablesXml = app.getSettings().getXmlElement("/themis/project/reportspec/layout/tables", false);
                        // The table layouts are read and saved here, before the reportspec element
                        // is detached from the settings further down.
                        if (tablesXml != null) {
                            List<Element> tables = tablesXml.getChildren();
                            for (Element table : tables) {
                                ReportTableLayout rtl = (ReportTableLayout) project.createElement("reporttable");
                                rtl.fromXML(table);
                                rtl.save();
                            }
                        }

                        // Detaching takes the element out of the settings tree and hands it to the
                        // report, so the settings no longer hold this report specification.
                        rep.setReportFromXml((Element) xml.detach());
                        rep.setLayoutName("Eigene Protokollvorlage");
                        rep.save();
                        // Stored after the save, so the recorded id belongs to the saved report.
                        app.getSettings().setLastReportLayoutId(rep.getId());
                    }
                }
            )
        );

        updateActions.put(62, new ThemisProjectUpdater.UpdateAction(Phase.INIT,
                ph -> {
            project.getDatastorage().setDatabaseApplicationVersion("themis", 52);
            project.getDatastorage().executeUpdate("DELETE FROM config WHERE key='themis' AND intval>52", true);
        }
        ));

        updateActions.put(63, new ThemisProjectUpdater.UpdateAction(Phase.INIT,
                ph -> {
            project.getDatastorage().setDatabaseApplicationVersion("themis", 52);
            project.getDatastorage().executeUpdate("DELETE FROM config WHERE key='themis' AND intval>52", true);
        }
        ));
        
        // Creates one reporttable for each child of the old report tables element in the settings.
        // Each name is passed through getNewReportTableName before the layout is saved.
        updateActions.put(64, new ThemisProjectUpdater.UpdateAction(Phase.OPEN, ph -> {
            // import old report settings (tabular section) into the new report table manager
            Element e = app.getSettings().getXmlElement("/themis/project/report/tables", true);
            List<Element> layouts = e.getChildren();
            ArrayList<ReportTableLayout> updateLayouts = new ArrayList<ReportTableLayout>();
            for (Element layout : layouts) {
                ReportTableLayout rtlNew = (ReportTableLayout) project.createElement("reporttable");
                rtlNew.fromXML(layout);
                rtlNew.setName(project.getNewReportTableName(rtlNew.getName()));
                rtlNew.save();
            }
        }));
        // don't forget to increase the counter if a new action was added
    }

    /**
     * Runs one version number in one phase. A registered action runs only when its phase matches,
     * and it is then recorded as executed. A number with no registered action is tried in the
     * switch of updateApplicationDatabaseSingleAction, but only during INIT, and recorded when a
     * case matched. Examples: version 65 in INIT does nothing, since it is an OPEN step; version
     * 15 in INIT runs case 15; version 49 in INIT matches nothing and is not recorded.
     */
    public void executeUpdate(Phase phase, int v, ProgressHandler ph) {
        // A null handler is replaced here, so the actions and the switch always receive a handler.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ThemisProjectUpdater.UpdateAction action = updateActions.get(v);
        if (action != null) {
            if (action.isPhase(phase)) {
                action.execute(ph);
                executedUpdates.add(v);
            }
        } else if (phase == Phase.INIT) {
            boolean foundUpdate = updateApplicationDatabaseSingleAction(ph, v);
            if (foundUpdate) {
                executedUpdates.add(v);
            }
        }
    }

    /**
     * Runs the updates of the given phase, starting after the current application or project version.
     */
    public void update(Phase phase, ProgressHandler ph) {
        boolean onlyNewUpdates = project.isOpen();

        // Chooses the start version for the phase and passes it to the overload below, which does
        // the stepping and stores the result.
        ThemisApplication.getLogger().fine("Checking for THEMIS internal updates ...");
        // The application version is read from the settings only once per instance, on the first
        // call of any phase.
        if (currentApplicationVersion < 0) {
            currentApplicationVersion = app.getSettings().getXmlVersion();
        }
        // SYSTEM continues from the settings version. Every other phase continues from the project
        // version.
        if (phase == Phase.SYSTEM) {
            update(phase, currentApplicationVersion, ph);
        } else {
            // The project version is read only while it is unset and the project is open. If
            // PREPARE comes first, the value is taken from project.dbversion in the project file's
            // properties, with 56 for a missing or unparsable value. Otherwise it comes from the
            // themisupdate entry in the database. Because the value is cached, the INIT and OPEN
            // calls that follow start from the same number, even though INIT stores a newer one.
            if (currentProjectVersion < 0 && project.isOpen()) {
                if (phase == Phase.PREPARE) {
                    ThemisFolder tfld = project.getThemisFile();
                    currentProjectVersion = Util.parseInt(tfld.getProperties().getProperty("project.dbversion", "56"), 56);
                } else {
                    currentProjectVersion = project.getDatastorage().getDatabaseApplicationVersion("themisupdate");
                }
            }
            // A stored 0 is treated as 53, so steps up to 53 are skipped for such projects. A
            // version still at -1, which happens when the project is closed, makes the loop below
            // start at 0.
            if (currentProjectVersion == 0) {
                currentProjectVersion = 53;
            }
            update(phase, currentProjectVersion, ph);
        }
    }

    /**
     * Runs every version after appversion up to the highest registered one, in ascending order.
     * From 60 with 67 as the last version, versions 61 to 67 run, seven in all. Afterwards, SYSTEM
     * stores the last version in the settings file, INIT and OPEN store the reached version under
     * themisupdate, and PREPARE stores nothing.
     */
    public void update(Phase phase, int appversion, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        int lastAppversion = ThemisProjectUpdater.getLastVersion();
        int loopcounter = 0;
        int origAppVersion = appversion;

        // The increment comes before the call, so the start version itself is never run again. A
        // start at or above the last version runs nothing.
        while (appversion < lastAppversion) {
            appversion = appversion + 1;
            loopcounter = loopcounter + 1;
            executeUpdate(phase, appversion, ph);
        }

        switch (phase) {
            case SYSTEM:
                // SYSTEM stores the highest registered version no matter where it started, and
                // writes the settings file at once.
                app.getSettings().setXmlVersion(ThemisProjectUpdater.getLastVersion());
                app.getSettings().saveToFile();
                break;
            case INIT:
            case OPEN:
                // When the loop ran, appversion equals the last version. Otherwise the start value
                // is stored unchanged.
                project.getDatastorage().setDatabaseApplicationVersion("themisupdate", appversion);
                break;
        }

        // The log line reports the start and target versions, not which steps actually matched the
        // phase.
        if (loopcounter > 0) {
            project.getLogger().info("Update phase " + phase + ": updated from version " + origAppVersion + " -> " + lastAppversion);
        } else {
        	project.getLogger().info("Update phase " + phase + ": nothing to do");
        }
    }

    /**
     * Update the Themis Database Application Version. This is used in the db "config" table.
     * This update sets the ThemisProjectStructureVersion, which is the updater version for structural
     * database changes.
     * @param v
     */
    public void updateThemisProjectStructureVersion(int v) {
        // Does nothing while the project is closed, and only ever raises the stored version. With
        // 48 stored, a v of 50 stores 50; with 52 stored, a v of 50 changes nothing.
        if (project.isOpen()) {
            int v0 = project.getDatastorage().getDatabaseApplicationVersion();
            if (v > v0) {
                project.getDatastorage().setDatabaseApplicationVersion("themis", v);
            }
        }
    }

    /**
     * Enumeration of all update actions. This update is for ALL data migration tasks
     *
     */
    public boolean updateApplicationDatabaseSingleAction(ProgressHandler ph, int v) {

        // Switch fallback for versions that have no registered action, called by executeUpdate
        // only in INIT. Returns true whenever v has a case, even an empty one such as 13 or 18, so
        // that version is recorded as executed. Returns false for any other number.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        // Every case from 7 to 39 is present, and every path through them returns true, including
        // the early exits in cases 9 and 38.
        switch (v) {

            //*** Data migration is done in this switch-case block ***
            case 7: {
                // split old uploads in different history elements
                CmsSqlSearch s = new CmsBasicSearch(project, project.getAdminUser(), "observation");
                // Only observations with uploaded files are changed. Each of their uploads is
                // moved to one of the histories linked to the observation.
                List<DataRecord> recs = s.search().getResult();
                for (DataRecord rec : recs) {
                    CmsObservation obs = (CmsObservation) project.loadElement(rec.getLong("meta_id"), project.getAdminUser());
                    if (obs.getUploadAttribute("files").size() > 0) {
                        ArrayList<CmsElement> histories = new ArrayList<CmsElement>();
                        for (long id : obs.getRelationAttribute("histories").getElementIds()) {
                            histories.add(project.loadElement(id, project.getAdminUser()));
                        }
                        if (!histories.isEmpty()) {
                            // Sorts the histories by event date, ascending. A pair in which either
                            // history lacks a date compares as equal.
                            Collections.sort(histories, new Comparator<CmsElement>() {
                                public int compare(CmsElement o1, CmsElement o2) {
                                    if (o1.hasAttributeValue("eventdate") && o2.hasAttributeValue("eventdate")) {
                                        return o1.getDateAttribute("eventdate").getDate().before(o2.getDateAttribute("eventdate").getDate()) ? -1 : 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });
                            for (UploadItem upload : obs.getUploadAttribute("files").getUploadItems()) {
                                Date uploaddate = upload.getUploaddate();
                                CmsHistory hist = null;
                                // For each upload, picks the latest history whose event date is
                                // not after the upload date, starting from the first history.
                                // Example with histories on day 1, 32 and 60 and an upload on day
                                // 41: day 1 gives 40 days; day 32 gives 9 and replaces it; day 60
                                // gives a negative delta and is skipped. So day 32 wins. If the
                                // first history is already later than the upload, no other history
                                // can beat its negative delta, and the upload goes to the first.
                                for (CmsElement h : histories) {
                                    if (hist == null) {
                                        hist = (CmsHistory) h;
                                    } else {
                                        long delta1 = uploaddate.getTime() - hist.getDateAttribute("eventdate").getDate().getTime();
                                        long delta2 = uploaddate.getTime() - h.getDateAttribute("eventdate").getDate().getTime();
                                        if ((delta2 >= 0) && (delta2 < delta1)) {
                                            hist = (CmsHistory) h;
                                        }
                                    }
                                }
                                if (hist == null) {
                                    hist = (CmsHistory) histories.get(histories.size() - 1);
                                }
                                hist.getUploadAttribute("files").addUpload(upload);
                            }
                            // All histories of the observation are saved, whether or not they
                            // received an upload.
                            for (CmsElement h : histories) {
                                h.save();
                            }
                        }
                    }
                }
                return true;
            }

            case 8: {
                // resave all histories to have a correct event date
                CmsSqlSearch s = new CmsBasicSearch(project, project.getAdminUser(), "history");
                List<DataRecord> recs = s.search().getResult();
                for (DataRecord rec : recs) {
                    project.loadElement(rec.getLong("meta_id"), project.getAdminUser()).save();
                }
                return true;
            }

            case 9: {
                // move contacts to priority|topic, depending on db-value
                boolean updateDB = true;
                // select contact or priority
                boolean selContact = false;  // TODO: set selContact to true if existing database should be moved to the new layout
                boolean selPrioity = false;  // TODO: set selPriority to true if existing database the priority should be put directly in the observation
                boolean selTopic = true;    // TODO: set selTopic to true if the contact of a company should be selected as topic
                // With the flags as set, only the topic branch runs. Company titles become the
                // terms of the topic keytable, keyed by company id. Each observation's idtopic is
                // set to its linked company, and the observationcompany relations are deleted.
                if (updateDB) {
                    if (selContact) {
                        return true;
                    }
                    if (selPrioity) {
                        CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), "company");
                        s.addSelectMeta();
                        List<DataRecord> recs = s.search().getResult();
                        if (!recs.isEmpty()) {
                            // The keytable is cleared first, so afterwards it holds exactly one
                            // term per company found.
                            Keytable tbl = project.getKeytable("priority");
                            tbl.clear();
                            for (DataRecord rec : recs) {
                                tbl.addTerm(rec.getLong("meta_id"), rec.getString("meta_lang"), rec.getString("meta_title"));
                            }
                            tbl.save();
                            project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation AS o SET idpriority = (SELECT elementTo FROM tdtaRelation AS r WHERE o.idelement=r.elementFrom AND r.relationcode='observationcompany')", true);
                            project.getDatastorage().executeUpdate("DELETE FROM tdtaRelation WHERE relationcode='observationcompany'", true);
                        }
                    } else if (selTopic) {
                        CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), "company");
                        s.addSelectMeta();
                        List<DataRecord> recs = s.search().getResult();
                        // When there are no companies, the keytable, the observations and the
                        // relations all stay untouched.
                        if (!recs.isEmpty()) {
                            Keytable tbl = project.getKeytable("topic");
                            tbl.clear();
                            for (DataRecord rec : recs) {
                                tbl.addTerm(rec.getLong("meta_id"), rec.getString("meta_lang"), rec.getString("meta_title"));
                            }
                            tbl.save();
                            project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation AS o SET idtopic = (SELECT elementTo FROM tdtaRelation AS r WHERE o.idelement=r.elementFrom AND r.relationcode='observationcompany')", true);
                            project.getDatastorage().executeUpdate("DELETE FROM tdtaRelation WHERE relationcode='observationcompany'", true);
                        }
                    } else {
                        return true;
                    }
                    return true;
                }
                return true;
            }

            case 10: {
                // set keytable name
                Keytable tbl = project.getKeytable("priority");
                // German names are added only where a keytable has none, so names already set are
                // kept.
                if (!tbl.hasName("de")) {
                    tbl.addName("de", "Priorität");
                }
                tbl = project.getKeytable("observationtype");
                if (!tbl.hasName("de")) {
                    tbl.addName("de", "Kategorie");
                }
                tbl = project.getKeytable("topic");
                if (!tbl.hasName("de")) {
                    tbl.addName("de", "Thema");
                }
                return true;
            }

            case 11: {
                // delete primary key in tdtaElementHistory
                project.getDatastorage().executeUpdate("ALTER TABLE tdtaElementHistory DROP PRIMARY KEY", true);
                return true;
            }

            case 12: {
                // resave all observation templates
                CmsSqlSearch s = new CmsBasicSearch(project, project.getAdminUser(), "observationtemplate");
                // Loads and saves every observation template through the admin user, with no
                // change in between.
                List<Long> ids = s.search().getResultIds();
                for (long id : ids) {
                    project.loadElement(id, project.getAdminUser()).save();
                }
                return true;
            }

            // Versions 13, 18, 30, 34 and 36 have empty cases, so they still return true and count
            // as executed.
            case 13:
                return true;

            case 14: {
                // check all upload items of the observation and its histories if they are assigned correctly
                CmsSqlSearch s = new CmsBasicSearch(project, project.getAdminUser(), "observation");
                List<Long> ids = s.search().getResultIds();
                for (long id : ids) {
                    CmsObservation obs = (CmsObservation) project.loadElement(id, project.getAdminUser());
                    // getUploads(false) gives the observation's uploads. Each history item found
                    // there is struck off that list, so an upload listed by two histories is kept
                    // only in the first and removed from the second.
                    ArrayList<UploadItem> uploads = obs.getUploads(false);
                    ArrayList<Long> toBeRemoved = new ArrayList<Long>();
                    for (CmsElement hist : obs.getHistories()) {
                        List<UploadItem> histUploads = hist.getUploadAttribute("files").getUploadItems();
                        toBeRemoved.clear();
                        for (UploadItem item : histUploads) {
                            if (uploads.contains(item)) {
                                // remove upload from list (matching upload found)
                                uploads.remove(item);
                            } else {
                                // upload not found, object will be removed from histories list
                                toBeRemoved.add(item.getId());
                            }
                        }
                        // Deletions run after the scan, so the history's item list is not changed
                        // while it is being iterated.
                        for (long itemid : toBeRemoved) {
                            hist.getUploadAttribute("files").deleteUpload(itemid);
                        }
                        hist.getUploadAttribute("files").clearItemsToBeRemoved();
                    }
                    // Uploads that no history claimed are only reported, in one warning dialog per
                    // observation. They are not changed.
                    if (!uploads.isEmpty()) {
                        project.app.getDialog().showWarningDialog("unreferenced upload in osbervation " + obs.getTitle());
                    }
                    obs.save();
                }
                return true;
            }

            // Renumbers the locations and, after asking the user, the observations. Then it copies
            // project properties from conf/themis.properties into the database, creates a project
            // element from them and resaves every observation.
            case 15: {
                // resave all observations and set number, observation number & count from database
                CmsSqlSearch s = new CmsBasicSearch(project, project.getAdminUser(), "location");
                // Sorting by id makes the numbering follow creation order: the three lowest ids
                // become 1, 2 and 3.
                s.setSort("meta_id");
                List<Long> ids = s.search().getResultIds();
                int counter = 1;
                for (long id : ids) {
                    project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET number = '" + counter + "' WHERE idelement=" + id, true);
                    project.loadElement(id, project.getAdminUser()).save();
                    counter = counter + 1;
                }
                // Observations are renumbered only if the user confirms this dialog.
                if (project.app.getDialog().showConfirmDialog(
                        "Sollen die Beobachtungen neu nummeriert werden?", "Beobachtungen neu nummerieren")) {
                    s = new CmsBasicSearch(project, project.getAdminUser(), "observation");
                    ids = s.search().getResultIds();
                    for (long id : ids) {
                        CmsObservation obs = (CmsObservation) project.loadElement(id, project.getAdminUser());
                        CmsElementSummary eleLoc = obs.getRelationAttribute("location").getFirstElement();
                        if (eleLoc != null) {
                            CmsLocation loc = (CmsLocation) obs.getRelationAttribute("location").getFirstElement().getElement();
                            // The number is the 1-based position of the observation in its
                            // location's observations list. With the list 11, 14, 20, observation
                            // 14 gets 2. An observation missing from a list of three gets 4.
                            int number = loc.getRelationAttribute("observations").getElementIds().indexOf(id);
                            if (number < 0) {
                                number = loc.getRelationAttribute("observations").size() + 1;
                            } else {
                                number = number + 1;
                            }
                            obs.getLongAttribute("number").setValue(number);
                            obs.setCurrentHistoryToBeIgnored();
                            obs.save();
                        } else {
                            // An observation without a location is not numbered. It is moved to
                            // the trash, with a warning in the log.
                            project.getLogger().warning("Observation deleted due to missing location: #" + obs.getId() + " " + obs.getTitle());
                            obs.moveToTrash();
                        }
                    }
                }
                // copy properties from themis.properties to database
                Properties propsConfig = new Properties();
                File f = new File(new File(project.getProjectFolder(), "conf"), "themis.properties");
                // Only the four project keys below are copied, and only where the database has no
                // value yet. Errors while reading the file are ignored and leave the database
                // unchanged.
                if (f.isFile()) {
                    try {
                        propsConfig.load(new FileReader(f));
                        // db.uri is removed from the loaded properties before any of them are
                        // used.
                        propsConfig.remove("db.uri");
                        // check if properties are already present in database --> not overwritten
                        if (project.getProjectProperty("project.title") == null) {
                            project.setProjectProperty("project.title", propsConfig.getProperty("project.title", ""));
                        }
                        if (project.getProjectProperty("project.info") == null) {
                            project.setProjectProperty("project.info", propsConfig.getProperty("project.info", ""));
                        }
                        if (project.getProjectProperty("project.client") == null) {
                            project.setProjectProperty("project.client", propsConfig.getProperty("project.client", ""));
                        }
                        if (project.getProjectProperty("project.number") == null) {
                            project.setProjectProperty("project.number", propsConfig.getProperty("project.number", ""));
                        }
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }

                }
                // project object
                CmsProject p = (CmsProject) project.createElement("project");
                // A new project element is created and filled from the project properties, which
                // by this point may have come from the file.
                p.setAttributeValue("projecttitle", project.getProjectProperty("project.title"));
                p.setAttributeValue("longtext2", project.getProjectProperty("project.client"));
                p.setAttributeValue("text1", project.getProjectProperty("project.number"));
                p.setAttributeValue("longtext3", project.getProjectProperty("project.info"));
                p.save();
                // resave all observations
                s = new CmsBasicSearch(project, project.getAdminUser(), "observation");
                ids = s.search().getResultIds();
                for (long id : ids) {
                    project.loadElement(id, project.getAdminUser()).save();
                }
                // update project properties from file to database
                try {
                    // A second pass copies every key of the same file into the project properties,
                    // overwriting existing values. A missing file is only logged.
                    Properties fileProps = new Properties();
                    File f2 = new File(project.getProjectFolder(), "conf/themis.properties");
                    if (f2.exists()) {
                        fileProps.load(new FileReader(f2));
                        for (String k : fileProps.stringPropertyNames()) {
                            project.setProjectProperty(k, fileProps.getProperty(k));
                        }
                    } else {
                        ThemisLogger.logger.log(Level.INFO, "Project properties file does not exist!");
                    }
                } catch (IOException ex) {
                    ThemisLogger.logger.log(Level.SEVERE, "Error while trying to load project properties: "+ex.getLocalizedMessage(), ex);
                }

                return true;
            }

            case 16: {
                // resave all observations with uploads
                CmsSqlSearch s = new CmsBasicSearch(project, project.getAdminUser(), "observation");
                List<Long> ids = s.search().getResultIds();
                for (long id : ids) {
                    CmsObservation obs = (CmsObservation) project.loadElement(id, project.getAdminUser());
                    obs.getUploads(false); // crawl for uploads and store in histories
                    obs.save();
                    // The histories are saved after the observation, since getUploads may have
                    // placed uploads into them.
                    for (CmsElement ele : obs.getHistories()) {
                        ele.save();
                    }
                }
                return true;
            }

            case 17: {
                // set owner, translator, creator and write access of all elements
                CmsUser u = project.getUser();
                // Every element gets the current user's main group as owner and the current user
                // as creator and translator. Write access becomes 3 for all elements.
                long idgroup = u.getMainGroupId();
                project.getDatastorage().executeUpdate("UPDATE tdtaElement SET metaowner = " + idgroup, true);
                project.getDatastorage().executeUpdate("UPDATE tdtaElementlng SET metatranslator = " + u.getId(), true);
                project.getDatastorage().executeUpdate("UPDATE tdtaElement SET metacreator = " + u.getId(), true);
                project.getDatastorage().executeUpdate("UPDATE tdtaElement SET idwriteaccess = 3", true);
                // If step 15 ran in this same instance, its resave already covered the
                // observations, so this second resave is skipped.
                if (!executedUpdates.contains(15)) {
                    // save all observations to have correct values in the folders
                    CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), "observation");
                    List<Long> ids = s.search().getResultIds();
                    for (long id : ids) {
                        CmsObservation obs = (CmsObservation) project.loadElement(id, project.getAdminUser());
                        obs.save();
                    }
                }
                return true;
            }

            case 18: {
                return true;
            }

            case 19: {
                // set objects available in public folder
                CmsUser u = project.getUser();
                long idgroup = u.getMainGroupId();
                // Runs the same ownership statements as step 17, without the observation resave.
                project.getDatastorage().executeUpdate("UPDATE tdtaElement SET metaowner = " + idgroup, true);
                project.getDatastorage().executeUpdate("UPDATE tdtaElementlng SET metatranslator = " + u.getId(), true);
                project.getDatastorage().executeUpdate("UPDATE tdtaElement SET metacreator = " + u.getId(), true);
                project.getDatastorage().executeUpdate("UPDATE tdtaElement SET idwriteaccess = 3", true);
                return true;
            }

            case 20: {
                // create drawing table if not yet existing
                String fieldType = project.getDatastorage().getFieldType(CmsAttribute.TEXTAREA, 0);
                // The table is created only when it is missing, so a repeated run does nothing.
                // idfileupload and idgeometry together form its key.
                if (!project.getDatastorage().hasTable("tdtaDrawing")) {
                    project.getDatastorage().executeUpdate("CREATE TABLE tdtaDrawing "
                            + "(idfileupload BIGINT, idgeometry BIGINT, geometry " + fieldType + ", PRIMARY KEY (idfileupload,idgeometry));", true);
                }
                return true;
            }

            case 21: {
                // set field tdtaEleObservation.editor
                project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation AS o SET editor = "
                        + "(SELECT u.username FROM tdtaUser AS u INNER JOIN tdtaElementLng AS el ON (el.metatranslator=u.idelement) "
                        + "WHERE o.idelement=el.idelement) ", true);
                // The editor column is filled with the username of each observation's translator.
                // The editor column of the observation table is then hidden through a project
                // property.
                project.setProjectProperty("observationtable.column.editor", "hide");
                return true;
            }

            case 22: {
                // database security
                project.getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '" + ThemisProject.CONF_DB_PWD_42 + "'", true);
                return true;
            }

            case 23: {
                // create drawing geometrytype field
                String fieldType = project.getDatastorage().getFieldType(7, 0);
                // The column is added only when it is missing.
                if (!project.getDatastorage().hasTableField("tdtaDrawing", "geometrytype")) {
                    project.getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD geometrytype " + fieldType, true);
                }
                return true;
            }

            case 24: {
                // Copies the group of each location template from its locationtemplategroup
                // relation into the idgroup column, with one update per relation.
                List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT elementfrom,elementto FROM tdtarelation WHERE relationcode='locationtemplategroup'", true).getResult();
                for (DataRecord rec : recs) {
                    project.getDatastorage().executeUpdate("UPDATE tdtaEleLocationtemplate SET idgroup = " + rec.getLong("elementto") + " WHERE idelement = " + rec.getLong("elementfrom"), true);
                }
                return true;
            }

            case 25: {
                // generate PlanfileElements from Upload
                CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), "plan");
                List<Long> ids = s.search().getResultIds();
                for (long id : ids) {
                    // Each plan gets its current planfile element. An image upload moves from the
                    // plan to that planfile, together with its JPEG width and height. The planfile
                    // is then linked and set as current, and the plan's own image list is emptied.
                    CmsPlan plan = (CmsPlan) project.loadElement(id, project.getUser());
                    CmsElement planfile = plan.getCurrentPlanfileElement();
                    // move upload:image to planfileElement
                    UploadItem item = plan.getUploadAttribute("image").getFirstUploadItem();
                    // Plans without an image still get the planfile linked and set as current.
                    if (item != null) {
                        planfile.getUploadAttribute("image").addUpload(item);
                        Dimension d = Util.getJPEGDimension(item.getFile());
                        planfile.getIntegerAttribute("imagewidth").setValue(d.width);
                        planfile.getIntegerAttribute("imageheight").setValue(d.height);
                    }
                    plan.getRelationAttribute("planfiles").add(planfile);
                    plan.getLongAttribute("currentplanfile").setValue(planfile.getId());
                    plan.getUploadAttribute("image").getUploadItems().clear();
                    plan.save();
                }
                return true;
            }

            // Resaves plans, companies, events, locations and infos. The company search runs with
            // the admin user, while loading uses the project user.
            case 26: {
                // create new fields
                List<Long> ids = (new CmsBasicSearch(project, project.getUser(), "plan")).search().getResultIds();
                for (long id : ids) {
                    project.loadElement(id, project.getUser()).save();
                }
                ids = (new CmsBasicSearch(project, project.getAdminUser(), "company")).search().getResultIds();
                for (long id : ids) {
                    project.loadElement(id, project.getUser()).save();
                }
                ids = (new CmsBasicSearch(project, project.getUser(), "event")).search().getResultIds();
                for (long id : ids) {
                    project.loadElement(id, project.getUser()).save();
                }
                ids = (new CmsBasicSearch(project, project.getUser(), "location")).search().getResultIds();
                for (long id : ids) {
                    project.loadElement(id, project.getUser()).save();
                }
                ids = (new CmsBasicSearch(project, project.getUser(), "info")).search().getResultIds();
                for (long id : ids) {
                    project.loadElement(id, project.getUser()).save();
                }

                // Afterwards, every language row's summary becomes the description of the
                // observation with the same id. Rows with no matching observation get null.
                project.getDatastorage().executeUpdate("UPDATE tdtaElementLng AS el SET summary = "
                        + "(SELECT description FROM tdtaEleObservation AS o WHERE el.idelement=o.idelement)", true);
                return true;
            }

            case 27: {
                // set the type of all observations to 1
                project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET idtype = 1", true);
                return true;
            }

            case 28: {
                // add the default terms of the upload detail keytable
                Keytable keytable = project.getKeytable("uploaddetail");
                // Terms are added in the current user's language, and only when the id is missing,
                // so a rerun keeps existing terms.
                if (!keytable.hasId(1L, project.getUser().getCurrentLanguage())) {
                    keytable.addTerm(1L, project.getUser().getCurrentLanguage(), "Protokoll");
                }
                if (!keytable.hasId(2L, project.getUser().getCurrentLanguage())) {
                    keytable.addTerm(2L, project.getUser().getCurrentLanguage(), "Intern");
                }
                keytable.save();
                return true;
            }

            case 29: {
                // add the task term to the observation type keytable
                Keytable keytable = project.getKeytable("obstype");
                // The keytable is saved only when the term was actually added.
                if (!keytable.hasId(4L, project.getUser().getCurrentLanguage())) {
                    keytable.addTerm(4L, project.getUser().getCurrentLanguage(), "Aufgabe");
                    keytable.save();
                }
                return true;
            }

            case 30: {
                return true;
            }

            case 31: {
                // Drops every constraint on the drawing table whose column list is exactly
                // idfileupload. Table and column names are matched without regard to case.
                for (DataRecord rec : project.getDatastorage().executeQuery(
                        "select distinct constraint_name as c from information_schema.constraints "
                        + "where lower(table_name)='tdtadrawing' and lower(column_list)='idfileupload'", true).getResult()) {
                    String constraint = rec.getString("c");
                    project.getDatastorage().executeUpdate("alter table tdtadrawing drop constraint " + constraint, true);
                }
                return true;
            }

            case 32: {
                // copy old quantity from obsQuantity for all existing histories (field code and quantity was hidden until now, data is copied)
                List<DataRecord> recs = project.getDatastorage().executeQuery(
                        "SELECT h.idelement AS idHistory, h.code AS histCode, h.quantity AS histquantity, o.code AS obsCode, o.quantity AS obsquantity "
                        + "FROM tdtaelehistory AS h INNER JOIN tdtarelation AS r ON (h.idelement=r.elementfrom AND r.relationcode='historyobservation') "
                        + "INNER JOIN tdtaeleobservation AS o ON (o.idelement=r.elementto)", true).getResult();
                // History code and quantity are filled from the linked observation only where the
                // history value is null, so values already set on a history are kept.
                for (DataRecord rec : recs) {
                    String obsCode = rec.getString("obscode");
                    String obsQuantity = rec.getString("obsquantity");
                    if (rec.isNull("histcode")) {
                        project.getDatastorage().executeUpdate("UPDATE tdtaEleHistory SET code=" + Util.toSqlString(obsCode) + " WHERE idelement = " + rec.getLong("idhistory"), true);
                    }
                    if (rec.isNull("histquantity")) {
                        project.getDatastorage().executeUpdate("UPDATE tdtaEleHistory SET quantity=" + Util.toSqlString(obsQuantity) + " WHERE idelement = " + rec.getLong("idhistory"), true);
                    }
                }
                return true;
            }

            case 33: {
                // observation set type from null to 1 (TASK)
                project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET idtype=1 WHERE idtype IS NULL", true);
                return true;
            }

            case 34: {
                return true;
            }

            case 35: {
                // resave all plans
                CmsSqlSearch s = new CmsBasicSearch(project, project.getAdminUser(), "plan");
                List<Long> ids = s.search().getResultIds();
                for (long id : ids) {
                    project.loadElement(id, project.getAdminUser()).save();
                }
                return true;
            }

            case 36: {
                return true;
            }

            case 37: {
                // changed unlimitedtext fields to varchar
                ArrayList<String> dbupdates = new ArrayList<String>();
                // Gathers a table:field pair for every TEXTAREA attribute of every element type,
                // then adds four fixed pairs.
                for (String et : project.getElementtypes()) {
                    CmsElement e = project.getDefaultElement(et);
                    for (CmsAttribute att : e.getAttributes()) {
                        // The same type selects the field type for tdtaDrawing.geometry in case 20.
                        if (att.isOfType(CmsAttribute.TEXTAREA)) {
                            String tablename = e.getTablename();
                            String fieldname = att.getField();
                            dbupdates.add(tablename + ":" + fieldname);
                        }
                    }
                }
                // add the exceptions manually
                dbupdates.add("tdtadrawing:geometry");
                dbupdates.add("tdtafileupload:path");
                dbupdates.add("tdtaelementlng:summary");
                dbupdates.add("config:stringval");
                // update the database
                for (String dbupdate : dbupdates) {
                    // Each column is replaced in four statements: add the column with a vc suffix
                    // as varchar, copy the data across, drop the old column, then rename the copy.
                    // For tdtafileupload:path, this creates pathvc, copies path into it, drops
                    // path and renames pathvc to path.
                    String[] split = dbupdate.split(":");
                    String tablename = split[0];
                    String fieldname = split[1];
                    project.getDatastorage().executeUpdate("ALTER TABLE " + tablename + " ADD " + fieldname + "vc varchar", true);
                    project.getDatastorage().executeUpdate("UPDATE " + tablename + " SET " + fieldname + "vc = "+fieldname, true);
                    project.getDatastorage().executeUpdate("ALTER TABLE " + tablename + " DROP " + fieldname, true);
                    project.getDatastorage().executeUpdate("ALTER TABLE " + tablename + " ALTER COLUMN " + fieldname + "vc rename to "+ fieldname, true);
                    project.getLogger().info("updated table field "+tablename+"."+fieldname+" to VARCHAR ...");
                }
                return true;
            }

            case 38: {
                //Removal of double entries in the config table
            	//Create new table and copy distinct entries into new table
            	project.getDatastorage().executeUpdate("create table config2 as select * from config where key='ontologyversion'", true);
            	// For each distinct key, only the row with the newest datetime is copied into
            	// config2. config2 already holds the ontologyversion rows from the statement
            	// above.
            	List<DataRecord> recs2 = project.getDatastorage().executeQuery("select distinct key from config", true).getResult();
            	int insertCount = 0;
            	for (DataRecord rec : recs2) {
            		DataRecord row = project.getDatastorage().executeQuery("select * from config where key=" + Util.toSqlString(rec.getString("key")) + " order by datetime desc limit 1", true).firstRow();
            		// An empty intval is written as the SQL literal null. All other values are
            		// quoted by Util.toSqlString.
            		String intval = "null";
            		if (!row.isEmpty("intval")) {
            			intval =  row.getString("intval");
            		}
            		insertCount = project.getDatastorage().executeUpdate("insert into config2 "+
            				"values ("+Util.toSqlString(row.getString("datetime"))
                    		+","+Util.toSqlString(row.getString("key")) + ","
                    		+intval
                    		+","+Util.toSqlString(row.getString("stringval"))+")", true);
            		//Insert failed for some reason: Stop here. old table still present.
            		if(insertCount<=0) {
            			return true;
            		}
            	}
            	// The old table is dropped only after every insert succeeded. config2 then takes
            	// its name and gets an index on key.
            	project.getDatastorage().executeUpdate("drop table config", true);
        		project.getDatastorage().executeUpdate("alter table config2 rename to config", true);
        		project.getDatastorage().executeUpdate("create index config_key on config(key)",true);
                return true;
            }

            // A location related to group 12 gets groupfullid 12. followed by a dot. A location
            // with no group relation gets null.
            case 39: {
                // set groupfullid of all locations from their group relation
                project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation AS l SET (groupfullid) = (SELECT r.elementto || '.' FROM tdtaRelation AS r WHERE (l.idelement=r.elementfrom AND r.relationcode='locationgroup'))", true);
                return true;
            }
        }
        // Versions outside 7 to 39 reach this line and are reported as not found.
        return false;
    }

    /**
     * Migrates the project settings step by step, starting with the given version.
     *
     * @param v current version
     * @return new version
     */
    public int updateProjectSettings(int v) {
        // newVersion starts at v and grows by one for each case that runs. A v below 0 or above 17
        // matches no case and is returned unchanged.
        int newVersion = v;
        // The cases fall through on purpose: from the case matching v, every later case runs and
        // each one adds one. From 0 all 18 cases run and 18 is returned, which equals
        // PROJECT_SETTINGS_VERSION. From 15, cases 15, 16 and 17 run and 18 is returned. A start
        // of 18 runs nothing and returns 18.
        switch (v) {
            // Rebuilds the config table by copying, dropping and renaming it. The image upload
            // size is then taken from the project property, else from the application
            // configuration, else 2000. A value that is not a whole number is ignored, and the
            // setting stays as it was.
            case 0: {
                // recreate the config table
                app.getProject().getDatastorage().executeUpdate("CREATE TABLE config2 AS SELECT * FROM config", true);
                app.getProject().getDatastorage().executeUpdate("DROP TABLE config", true);
                app.getProject().getDatastorage().executeUpdate("ALTER TABLE config2 RENAME TO config", true);
                try {
                    app.getSettings().setImageUploadSize(Integer.parseInt(project.getProjectProperty("image.size", app.getConfiguration("image.size", "2000"))));
                } catch (Exception ex) {
                }
                newVersion++;
            }
            // Images go to observations unless attribute.addfoto holds something other than obs,
            // compared without case. Locations always get the opposite flag, so exactly one target
            // is set.
            case 1: {
                // set image attribute (where picture was added)
                boolean imageForObs = "obs".equalsIgnoreCase(project.getProjectProperty("attribute.addfoto", "obs"));
                app.getSettings().setImageForObservation(imageForObs);
                app.getSettings().setImageForLocation(!imageForObs);
                newVersion++;
            }
            case 2: {
                // set edittemplate permission
                app.getSettings().setPermissionEditTemplates(project.getProjectProperty("permission.edittemplate", "*"));
                newVersion++;
            }
            // Each size comes from the project property, then from the application configuration,
            // with 30, 15, 6 and 14 as the last defaults. ThemisUtil.validateInteger checks each
            // value before it is set.
            case 3: {
                // set display sizes
                app.getSettings().setDisplayIconSize(ThemisUtil.validateInteger(
                        project.getProjectProperty("icon.size", app.getConfiguration("icon.size", "30")), 30, true, "", false));
                app.getSettings().setDisplayPointSize(ThemisUtil.validateInteger(
                        project.getProjectProperty("point.size", app.getConfiguration("point.size", "15")), 15, true, "", false));
                app.getSettings().setDisplayLineSize(ThemisUtil.validateInteger(
                        project.getProjectProperty("line.size", app.getConfiguration("line.size", "6")), 6, true, "", false));
                app.getSettings().setDisplayFontSize(ThemisUtil.validateInteger(
                        project.getProjectProperty("font.size", app.getConfiguration("font.size", "14")), 14, true, "", false));
                newVersion++;
            }
            case 4: {
                // set default color for point
                app.getSettings().setDisplayColorPoint(project.getProjectProperty("display.color.default", "242,142,4"));
                app.getSettings().setDisplayColorPointSelected(project.getProjectProperty("display.color.sel", "4,30,100"));
                newVersion++;
            }
            // Marks each location attribute as used according to the old column visibility from
            // checkOldShowAttribute. Labels come from the old project properties, with generic
            // defaults. Both prefixsuffix and suffix follow locPrefixSuffix.
            case 5: {
                // set location properties
                app.getSettings().getLocationAttribute("documents").setUsed(checkOldShowAttribute("locDocument"));
                app.getSettings().getLocationAttribute("list1").setUsed(checkOldShowAttribute("locList1"));
                app.getSettings().getLocationAttribute("list1").setLabel(project.getProjectProperty("attribute.loclist1.name", "Liste 1"));
                app.getSettings().getLocationAttribute("list2").setUsed(checkOldShowAttribute("locList2"));
                app.getSettings().getLocationAttribute("list2").setLabel(project.getProjectProperty("attribute.loclist2.name", "Liste 2"));
                app.getSettings().getLocationAttribute("text1").setUsed(checkOldShowAttribute("locCode1"));
                app.getSettings().getLocationAttribute("text1").setLabel(project.getProjectProperty("attribute.loccode.name", "Text 1"));
                app.getSettings().getLocationAttribute("text2").setUsed(checkOldShowAttribute("locCode2"));
                app.getSettings().getLocationAttribute("text2").setLabel(project.getProjectProperty("attribute.loccode2.name", "Text 2"));
                app.getSettings().getLocationAttribute("barcode").setUsed(checkOldShowAttribute("locBarcode"));
                app.getSettings().getLocationAttribute("quantity").setUsed(checkOldShowAttribute("locQuantity"));
                app.getSettings().getLocationAttribute("icon").setUsed(checkOldShowAttribute("locIcon"));
                app.getSettings().getLocationAttribute("group").setUsed(checkOldShowAttribute("locGroup"));
                app.getSettings().getLocationAttribute("size").setUsed(checkOldShowAttribute("locDimension"));
                app.getSettings().getLocationAttribute("prefixsuffix").setUsed(checkOldShowAttribute("locPrefixSuffix"));
                app.getSettings().getLocationAttribute("suffix").setUsed(checkOldShowAttribute("locPrefixSuffix"));
                newVersion++;
            }
            // Applies the same mapping to observation attributes. Both donedate and done follow
            // the old done column. The old freetext, langtext, topic, type and priority columns
            // map onto text2 to text4, longtext1 and longtext2, and list1 to list3.
            case 6: {
                // set observation properties
                app.getSettings().getObservationAttribute("quantity").setUsed(checkOldShowAttribute("quantity"));
                app.getSettings().getObservationAttribute("duedate").setUsed(checkOldShowAttribute("duedate"));
                app.getSettings().getObservationAttribute("donedate").setUsed(checkOldShowAttribute("done"));
                app.getSettings().getObservationAttribute("done").setUsed(checkOldShowAttribute("done"));
                app.getSettings().getObservationAttribute("assessment").setUsed(checkOldShowAttribute("risk"));
                app.getSettings().getObservationAttribute("assessment").setLabel(project.getProjectProperty("attribute.obsrisk.name", "Beurteilung"));
                app.getSettings().getObservationAttribute("responsible").setUsed(checkOldShowAttribute("contactname"));
                app.getSettings().getObservationAttribute("measure").setUsed(checkOldShowAttribute("measure"));
                app.getSettings().getObservationAttribute("documents").setUsed(checkOldShowAttribute("document"));
                app.getSettings().getObservationAttribute("text1").setUsed(checkOldShowAttribute("obsCode1"));
                app.getSettings().getObservationAttribute("text1").setLabel(project.getProjectProperty("attribute.obscode.name", "Text 1"));
                app.getSettings().getObservationAttribute("text2").setUsed(checkOldShowAttribute("freetext1"));
                app.getSettings().getObservationAttribute("text2").setLabel(project.getProjectProperty("attribute.obsfreetext1.name", "Text 2"));
                app.getSettings().getObservationAttribute("text3").setUsed(checkOldShowAttribute("freetext2"));
                app.getSettings().getObservationAttribute("text3").setLabel(project.getProjectProperty("attribute.obsfreetext2.name", "Text 3"));
                app.getSettings().getObservationAttribute("text4").setUsed(checkOldShowAttribute("freetext3"));
                app.getSettings().getObservationAttribute("text4").setLabel(project.getProjectProperty("attribute.obsfreetext3.name", "Text 4"));
                app.getSettings().getObservationAttribute("longtext1").setUsed(checkOldShowAttribute("langtext1"));
                app.getSettings().getObservationAttribute("longtext1").setLabel(project.getProjectProperty("attribute.obslangtext1.name", "Langtext 1"));
                app.getSettings().getObservationAttribute("longtext2").setUsed(checkOldShowAttribute("langtext2"));
                app.getSettings().getObservationAttribute("longtext2").setLabel(project.getProjectProperty("attribute.obslangtext2.name", "Langtext 2"));
                app.getSettings().getObservationAttribute("list1").setUsed(checkOldShowAttribute("topic"));
                app.getSettings().getObservationAttribute("list1").setLabel(project.getProjectProperty("attribute.obstopic.name", "Liste 1"));
                app.getSettings().getObservationAttribute("list2").setUsed(checkOldShowAttribute("observationtype"));
                app.getSettings().getObservationAttribute("list2").setLabel(project.getProjectProperty("attribute.observationtype.name", "Liste 2"));
                app.getSettings().getObservationAttribute("list3").setUsed(checkOldShowAttribute("priority"));
                app.getSettings().getObservationAttribute("list3").setLabel(project.getProjectProperty("attribute.obspriority.name", "Liste 3"));
                newVersion++;
            }
            case 7: {
                // Replaces the old comma-separated column list, or the default shown, entry by
                // entry with element type and attribute pairs, after clearing the current list.
                // Unknown entries are dropped and the order is kept. With type,location,done the
                // table gets observation.type, location.title and observation.done.
                String atts = app.getConfiguration("observationtable.display", "type,fullnumber,location,observationtitle,plan,duedate,done,control,hasaudio,hasimage");
                app.getSettings().clearObservationTableAttributes();
                for (String att : atts.split(",")) {
                    switch (att) {
                        case "type":
                            app.getSettings().addObservationTableAttributes("observation", "type");
                            break;
                        case "fullnumber":
                            app.getSettings().addObservationTableAttributes("observation", "fullnumber");
                            break;
                        case "plan":
                            app.getSettings().addObservationTableAttributes("location", "plan");
                            break;
                        case "location":
                            app.getSettings().addObservationTableAttributes("location", "title");
                            break;
                        case "referencedate":
                            app.getSettings().addObservationTableAttributes("observation", "controldate");
                            break;
                        case "editor":
                            app.getSettings().addObservationTableAttributes("observation", "editor");
                            break;
                        case "control":
                            app.getSettings().addObservationTableAttributes("observation", "control");
                            break;
                        case "observationtitle":
                            app.getSettings().addObservationTableAttributes("observation", "title");
                            break;
                        case "description":
                            app.getSettings().addObservationTableAttributes("location", "description");
                            break;
                        case "observationdescription":
                            app.getSettings().addObservationTableAttributes("observation", "description");
                            break;
                        case "langtext1":
                            app.getSettings().addObservationTableAttributes("observation", "longtext1");
                            break;
                        case "langtext2":
                            app.getSettings().addObservationTableAttributes("observation", "longtext2");
                            break;
                        case "measure":
                            app.getSettings().addObservationTableAttributes("observation", "measure");
                            break;
                        case "duedate":
                            app.getSettings().addObservationTableAttributes("observation", "duedate");
                            break;
                        case "done":
                            app.getSettings().addObservationTableAttributes("observation", "done");
                            break;
                        case "contactname":
                            app.getSettings().addObservationTableAttributes("observation", "responsible");
                            break;
                        case "topic":
                            app.getSettings().addObservationTableAttributes("observation", "list1");
                            break;
                        case "observationtype":
                            app.getSettings().addObservationTableAttributes("observation", "list2");
                            break;
                        case "priority":
                            app.getSettings().addObservationTableAttributes("observation", "list3");
                            break;
                        case "risk":
                            app.getSettings().addObservationTableAttributes("observation", "assessment");
                            break;
                        case "code":
                            app.getSettings().addObservationTableAttributes("observation", "text1");
                            break;
                        case "freetext1":
                            app.getSettings().addObservationTableAttributes("observation", "text2");
                            break;
                        case "freetext2":
                            app.getSettings().addObservationTableAttributes("observation", "text3");
                            break;
                        case "freetext3":
                            app.getSettings().addObservationTableAttributes("observation", "text4");
                            break;
                        case "quantity":
                            app.getSettings().addObservationTableAttributes("observation", "quantity");
                            break;
                        case "hasimage":
                            app.getSettings().addObservationTableAttributes("observation", "hasimage");
                            break;
                        case "hasaudio":
                            app.getSettings().addObservationTableAttributes("observation", "hasaudio");
                            break;
                    }
                }
                newVersion++;
            }
            // display.label decides the defaults. A value of 1 or 2 gives title as the label
            // attribute, any other value none. Values below 2 show the number by default. With 2
            // and no project properties, the result is label title and no number.
            case 8: {
                // set plan documents label and number
                int systemsetting = Integer.parseInt(app.getConfiguration("display.label", "0"));
                String sel = project.getProjectProperty("project.plan.label",
                        (systemsetting == 1 || systemsetting == 2) ? "title" : "");
                // An empty choice, or one that is not a location attribute, clears the label
                // attribute.
                if ("".equals(sel) || app.getSettings().getLocationAttribute(sel) == null) {
                    app.getSettings().setDisplayLabelAttribute(null);
                } else {
                    app.getSettings().setDisplayLabelAttribute(sel);
                }
                boolean withNumber =
                        "yes".equalsIgnoreCase(project.getProjectProperty("project.plan.label-number", systemsetting < 2 ? "yes" : "no"));
                app.getSettings().setDisplayLabelNumber(withNumber);
                newVersion++;
            }
            // The option is 1 when display.hidedone is yes, and 0 otherwise.
            case 9: {
                // set value of hide done task
                int option = 0;
                if ("yes".equalsIgnoreCase(app.getConfiguration("display.hidedone", "no"))) {
                    option = 1;
                }
                app.getSettings().setDisplayHideDoneTask(option);
                newVersion++;
            }
            // Builds a new reportspec element from the old export properties and replaces any
            // existing reportspec child of /themis/project with it.
            case 10: {
                // set themis reportsettings
                Element reportspec = new Element("reportspec");
                Element report = new Element("report");
                reportspec.addContent(report);
                report.addContent(new Element("title").setText(""));
                report.addContent(new Element("number").setText(project.getProjectProperty("export.protocol.number", "")));
                report.addContent(new Element("author").setText(project.getProjectProperty("export.protocol.author", "")));
                report.addContent(new Element("version").setText(project.getProjectProperty("export.protocol.version", "")));
                report.addContent(new Element("distribution").setText(project.getProjectProperty("export.protocol.distribution", "")));
                report.addContent(new Element("information").setText(project.getProjectProperty("export.protocol.information", "")));
                Element export = new Element("export");
                reportspec.addContent(export);
                export.addContent(new Element("folder").setText(project.getProjectProperty("export.folder", "")));
                export.addContent(new Element("subfolder").setText(project.getProjectProperty("export.createSubfolder", "yes")));
                export.addContent(new Element("filename").setText(project.getProjectProperty("export.name", "")));
                export.addContent(new Element("includenumber").setText(project.getProjectProperty("export.includeNumber", "no")));
                export.addContent(new Element("includedate").setText(project.getProjectProperty("export.includeDate", "no")));
                export.addContent(new Element("v1").setText("no"));
                Element content = new Element("content");
                reportspec.addContent(content);
                // onlylocation is yes when export.includeDate is no. The emptyPlans element below
                // copies export.includeDate as well.
                content.addContent(new Element("onlylocation").setText("no".equals(project.getProjectProperty("export.includeDate", "no")) ? "yes" : "no"));
                content.addContent(new Element("withhistory").setText("no"));
                Element plan = new Element("plan");
                reportspec.addContent(plan);
                String withPlans = "no";
                plan.addContent(new Element("export").setText(withPlans));
                plan.addContent(new Element("emptyPlans").setText(project.getProjectProperty("export.includeDate", "no")));
                plan.addContent(new Element("transparency").setText(project.getProjectProperty("export.transparency", "0")));
                plan.addContent(new Element("compression").setText(project.getProjectProperty("export.pdf.compression", "0")));
                plan.addContent(new Element("infostamp").setText(project.getProjectProperty("export.infostamp", "0")));
                Element plansnippt = new Element("plansnippt");
                reportspec.addContent(plansnippt);
                plansnippt.addContent(new Element("size").setText(project.getProjectProperty("export.plansize", "0")));
                plansnippt.addContent(new Element("label").setText(project.getProjectProperty("export.mapsnippet.withlabel", "no")));
                Element options = new Element("options");
                reportspec.addContent(options);
                String showimages = "event";
                // An export.allimages of 1, the default, means all images; any other value means
                // event images only. Likewise, an export.hyperlink of 1 gives folder links and
                // other values give document links.
                if ("1".equals(project.getProjectProperty("export.allimages", "1"))) {
                    showimages = "all";
                }
                options.addContent(new Element("images").setText(showimages));
                options.addContent(new Element("documents").setText(project.getProjectProperty("export.withDocuments", "no")));
                String hyperlink = "document";
                if ("1".equals(project.getProjectProperty("export.hyperlink", "1"))) {
                    hyperlink = "folder";
                }
                options.addContent(new Element("documentlink").setText(hyperlink));
                // Removing by name first leaves a single reportspec when this step runs on
                // settings that already contain one.
                app.getSettings().getXmlElement("/themis/project", true).removeChildren(reportspec.getName());
                app.getSettings().getXmlElement("/themis/project", true).addContent(reportspec);
                newVersion++;
            }
            // Versions 11 and 14 have nothing to migrate but still count as one step each.
            case 11: {
                newVersion++;
            }
            // Each term comes from the old configuration key, falling back to the resource text.
            // TextNoContent is always a dash.
            case 12: {
                // set export terms
                app.getSettings().setTerm(ThemisSettings.Term.StatusOffen, app.getConfiguration("export.statusoffen", project.getResourceText("text.status-offen-default")));
                app.getSettings().setTerm(ThemisSettings.Term.StatusErledigt, app.getConfiguration("export.statuserledigt", project.getResourceText("text.status-erledigt-default")));
                app.getSettings().setTerm(ThemisSettings.Term.TypAufgabe, app.getConfiguration("text.observationtype.aufgabe", project.getResourceText("text.observationtype.aufgabe-default")));
                app.getSettings().setTerm(ThemisSettings.Term.TypInformation, app.getConfiguration("text.observationtype.info", project.getResourceText("text.observationtype.info-default")));
                app.getSettings().setTerm(ThemisSettings.Term.TypKontrolle, app.getConfiguration("text.observationtype.kontrolle", project.getResourceText("text.observationtype.kontrolle-default")));
                app.getSettings().setTerm(ThemisSettings.Term.TypMangel, app.getConfiguration("text.observationtype.mangel", project.getResourceText("text.observationtype.mangel-default")));
                app.getSettings().setTerm(ThemisSettings.Term.TextNoContent, "-");
                app.getSettings().setTerm(ThemisSettings.Term.TextNoEvent, app.getConfiguration("text.noevent", project.getResourceText("text.filter-noevent.info")));
                app.getSettings().setTerm(ThemisSettings.Term.TextNoImage, app.getConfiguration("text.noimage", project.getResourceText("text.no-image")));
                newVersion++;
            }
            // Reads the old label colours, with defaults. A transparent label gets a colour option
            // built only from the resource text ColorOption.none. Otherwise the background and
            // text colours are parsed from their strings.
            case 13: {
                // set color definition for label
                String colorBackground = app.getSettings().getXmlAttribute("/themis/project/display/color/label/@background", "51,102,255");
                boolean labelTransparent = app.getSettings().getXmlAttribute("/themis/project/display/color/label/@transparent", "false").equalsIgnoreCase("true");
                String colorText = app.getSettings().getXmlAttribute("/themis/project/display/color/label/@text", "255,255,255");
                ColorOption co;
                if (labelTransparent) {
                    co = new ColorOption(project.getResourceText("ColorOption.none"));
                } else {
                    int coBackground = ColorOption.getColorFromString(colorBackground);
                    int coText = ColorOption.getColorFromString(colorText);
                    co = new ColorOption("", coBackground);
                    co.setForegroundColor(coText);
                }
                app.getSettings().setDisplayColorOption(co);
                newVersion++;
            }
            case 14: {
                newVersion++;
            }
            case 15: {
                // Scales the icon, point, line and font sizes by 254/300, truncating toward zero:
                // 30 becomes 25, 15 becomes 12, 6 becomes 5 and 14 becomes 11.
                int sizePx = app.getSettings().getDisplayIconSize();
                sizePx = (int) (254d * sizePx / 300d);
                app.getSettings().setDisplayIconSize(sizePx);
                app.getSettings().setDisplayPointSize((int) (254d * app.getSettings().getDisplayPointSize() / 300d));
                app.getSettings().setDisplayLineSize((int) (254d * app.getSettings().getDisplayLineSize() / 300d));
                app.getSettings().setDisplayFontSize((int) (254d * app.getSettings().getDisplayFontSize() / 300d));
                Point offset = app.getSettings().getDisplayLabelOffset();
                // The label offset is scaled only when one is set. Its coordinates stay doubles
                // and are not truncated.
                if (offset != null) {
                    offset.setX(254d * offset.getX() / 300d);
                    offset.setY(254d * offset.getY() / 300d);
                    app.getSettings().setDisplayLabelOffset(offset);
                }
                newVersion++;
            }
            case 16: {
                // This is where the attribute manager migration of update17 runs within the
                // settings migration.
                update17();
                newVersion++;
            }
            // Moves the observationtable element from /themis/project/attributes into
            // /themis/project/observationtable, renamed to attributes. Nothing happens when the
            // element is missing.
            case 17: {
                // move observationattributes from themis/project/attributes to themis/project
                Element e = app.getSettings().getXmlElement("/themis/project/attributes/observationtable", false);
                if (e != null) {
                    e = (Element) e.detach();
                    e.setName("attributes");
                    app.getSettings().getXmlElement("/themis/project/observationtable", true).addContent(e);
                }
                newVersion++;
            }
        }
        return newVersion;
    }

    /**
     * Fills the empty fileinfo of uploaded files with the title of their element.
     *
     * @param ph
     */
    public void updateUploadItems(ProgressHandler ph) {
        // Each upload with code files and an empty fileinfo has its element loaded, and gets that
        // element's title as its fileinfo, with one update per upload.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        // fill fileinfo field in tdtafileupload of old existing files
        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idfileupload,idelement FROM tdtafileupload "
                + "WHERE code='files' AND (fileinfo='' or fileinfo='')", true).getResult();

        // The progress message appears only for more than 30 uploads.
        if (recs.size() > 30) {
            ph.progress(recs.size() + " Bilder werden aktualisiert - dies kann ggf. etwas dauern ...");
        }

        for (DataRecord rec : recs) {
            at.grid.cms.element.CmsElement e = project.loadElement(rec.getLong("idelement"), project.getUser());
            project.getDatastorage().executeUpdate("UPDATE tdtafileupload SET fileinfo="
                    + Util.toSqlString(e.getTitle()) + " WHERE idfileupload = " + rec.getLong("idfileupload"), true);
        }
    }

    /**
     * Ändert den Namen eines Attributs in einem Element. Z.B. für das
     * Element observation changeElementAttribute("observation", "contactname",
     * "contact");
     *
     * @param elementtype
     * @param fieldOld
     * @param fieldNew
     */
    private void changeElementAttribute(String elementtype, String fieldOld, String fieldNew) {
        // Handles three cases. If the old column is present and the new one absent, the old one is
        // renamed. If both are present, old is copied into new and then dropped. If the old column
        // is absent, nothing changes. For observation and location, the same change is then
        // applied to the template type, whose own call does not recurse further. The log line is
        // written in every case.
        String tbl = project.getDefaultElement(elementtype).getTablename();
        if (project.getDatastorage().hasTableField(tbl, fieldOld) && (!project.getDatastorage().hasTableField(tbl, fieldNew))) {
            project.getDatastorage().executeUpdate(
                    "ALTER TABLE " + tbl + " ALTER COLUMN " + fieldOld + " RENAME TO " + fieldNew, true);
        } else if (project.getDatastorage().hasTableField(tbl, fieldOld)) {
            project.getDatastorage().executeUpdate("UPDATE " + tbl + " SET " + fieldNew + " = " + fieldOld, true);
            project.getDatastorage().executeUpdate("ALTER TABLE " + tbl + " DROP COLUMN " + fieldOld, true);
        }
        if ("observation".equals(elementtype)) {
            changeElementAttribute("observationtemplate", fieldOld, fieldNew);
        } else if ("location".equals(elementtype)) {
            changeElementAttribute("locationtemplate", fieldOld, fieldNew);
        }
        project.getLogger().info("Updated " + elementtype + " attribute: " + fieldOld + " -> " + fieldNew);
    }

    /**
     * Ändert den Namen einer Keytable. Die zugehörige lng-Tabelle wird
     * mit umbenannt. Z.B. für das Element observation renameKeytable("obstype",
     * "observationtype");
     *
     * @param oldname
     * @param newname
     */
    private void renameKeytable(String oldname, String newname) {
        // Does nothing unless tkey followed by oldname exists. It renames the key, sort and color
        // columns of the main table and the key and term columns of the lng table. Any existing
        // target tables are moved aside with the suffix _bak, then both tables are renamed. For
        // example, renameKeytable("topic", "observationlist1") turns tkeytopic.idtopic into
        // tkeyobservationlist1.idobservationlist1.
        if (project.getDatastorage().hasTable("tkey" + oldname)) {
            project.getDatastorage().executeUpdate(
                    "ALTER TABLE tkey" + oldname + " ALTER COLUMN id" + oldname + " RENAME TO id" + newname, true);
            project.getDatastorage().executeUpdate(
                    "ALTER TABLE tkey" + oldname + " ALTER COLUMN " + oldname + "sort RENAME TO " + newname + "sort", true);
            project.getDatastorage().executeUpdate(
                    "ALTER TABLE tkey" + oldname + " ALTER COLUMN " + oldname + "color RENAME TO " + newname + "color", true);
            project.getDatastorage().executeUpdate(
                    "ALTER TABLE tkey" + oldname + "lng ALTER COLUMN id" + oldname + " RENAME TO id" + newname, true);
            project.getDatastorage().executeUpdate(
                    "ALTER TABLE tkey" + oldname + "lng ALTER COLUMN " + oldname + "term RENAME TO " + newname + "term", true);
            // Moving the existing target tables aside keeps the two table renames below from
            // meeting a table that already has the new name.
            if (project.getDatastorage().hasTable("tkey" + newname)) {
                // rename so that new table can be created
                project.getDatastorage().executeUpdate(
                        "ALTER TABLE tkey" + newname + " RENAME TO tkey" + newname + "_bak", true);
                project.getDatastorage().executeUpdate(
                        "ALTER TABLE tkey" + newname + "lng RENAME TO tkey" + newname + "lng_bak", true);
            }
            project.getDatastorage().executeUpdate(
                    "ALTER TABLE tkey" + oldname + " RENAME TO tkey" + newname, true);
            project.getDatastorage().executeUpdate(
                    "ALTER TABLE tkey" + oldname + "lng RENAME TO tkey" + newname + "lng", true);
        }
    }

    public boolean checkOldShowAttribute(String col) {
        // Names in this list default to hidden, all others to shown. The result is true only when
        // the observationtable.column setting for the name, or that default, equals show. So
        // quantity with no setting gives false, and duedate with no setting gives true.
        String[] defaultFalse = {"title", " control", "measure", "quantity", "locDimension", "freetext1", "freetext2", "freetext3", "langtext1", "langtext2", "risk", "topic"};
        for (String c : defaultFalse) {
            if (c.equals(col)) {
                return "show".equals(app.getConfiguration("observationtable.column." + col, "hide"));
            }
        }
        return "show".equals(app.getConfiguration("observationtable.column." + col, "show"));
    }

    /**
     * Modifies element attributes and keytables.
     */
    public void updateElementsForVersion62() {

        // Attributes and Relations
        // Event
        changeElementAttribute("event", "comment", "longtext1");
        // The renames run one by one through changeElementAttribute. Each is a no-op when its old
        // column is already gone, so the method can run again on a migrated database.
        changeElementAttribute("event", "location", "text1");

        // company
        changeElementAttribute("company", "tel", "text1");

        // project
        changeElementAttribute("project", "projectnumber", "text1");
        changeElementAttribute("project", "projectlocation", "text2");
        changeElementAttribute("project", "customer", "longtext1");
        changeElementAttribute("project", "info", "longtext2");

        // observation
        changeElementAttribute("observation", "code", "text1");
        changeElementAttribute("observation", "freetext1", "text2");
        changeElementAttribute("observation", "freetext2", "text3");
        changeElementAttribute("observation", "freetext3", "text4");
        changeElementAttribute("observation", "langtext1", "longtext1");
        changeElementAttribute("observation", "langtext2", "longtext2");
        changeElementAttribute("observation", "idtopic", "idobservationlist1");
        changeElementAttribute("observation", "idobservationtype", "idobservationlist2");
        changeElementAttribute("observation", "idpriority", "idobservationlist3");
        changeElementAttribute("observation", "quantity", "text5");
        renameKeytable("topic", "observationlist1");
        renameKeytable("observationtype", "observationlist2");
        renameKeytable("priority", "observationlist3");
        // This rename and the keytable rename below rely on idobservationtype and
        // tkeyobservationtype having been moved to the list2 names above. Reversing the order
        // would mix the type and list2 columns and keytables.
        changeElementAttribute("observation", "idtype", "idobservationtype");
        renameKeytable("obstype", "observationtype");
        changeElementAttribute("observation", "idrepeat", "idobservationrepeat");
        renameKeytable("repeat", "observationrepeat");
        // change risk to float5
        project.getDatastorage().executeUpdate("ALTER TABLE tdtaEleObservation ADD COLUMN float5 FLOAT", true);
        project.getDatastorage().executeUpdate("ALTER TABLE tdtaEleObservationTemplate ADD COLUMN float5 FLOAT", true);
        project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET float5 = rpz", true);

        // location
        changeElementAttribute("location", "code", "text1");
        changeElementAttribute("location", "code2", "text2");
        changeElementAttribute("location", "quantity", "text5");
        changeElementAttribute("location", "idlist1", "idlocationlist1");
        changeElementAttribute("location", "idlist2", "idlocationlist2");
        changeElementAttribute("location", "idlist3", "idlocationlist3");
        changeElementAttribute("location", "idlist4", "idlocationlist4");
        renameKeytable("list1", "locationlist1");
        renameKeytable("list2", "locationlist2");
        renameKeytable("list3", "locationlist3");
        renameKeytable("list4", "locationlist4");

        // project
        // Unnütze Felder löschen
        project.getDatastorage().executeUpdate("ALTER TABLE tdtaEleProject DROP projectid", true);
        project.getDatastorage().executeUpdate("ALTER TABLE tdtaEleProject DROP masterpath", true);
        project.getDatastorage().executeUpdate("ALTER TABLE tdtaEleProject DROP masterlastelement", true);
        project.getDatastorage().executeUpdate("ALTER TABLE tdtaEleProject DROP masterlastupload", true);
    }

    /**
     * Migrates the attribute settings into the attribute managers and imports the old report template.
     *
     */
    public void update17() {
        // set default values for all new attributes.
        // The old values always have to be used for the corresponding attribute

        ThemisAttributeManager tam;
        // ta is reused for each lookup below. A null from getAttribute means the manager has no
        // such attribute, and nothing is changed.
        ThemisAttribute ta;

        // EVENT
        tam = app.getSettings().getEventAttributeManager();
        //added:
        tam.addAttribute(ThemisAttribute.create(ThemisAttribute.Type.LONGTEXT, ThemisAttribute.Target.EVENT, "longtext1")
                .setLabel("Beschreibung").setUsed(true), true);
        // Events gain a long description text and a location text, both marked used. time and
        // participants are switched on where present.
        tam.addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.EVENT, "text1")
                .setLabel("Ort").setUsed(true), true);
        // newly set default values for migration
        ta = tam.getAttribute("time");
        if (ta != null) {
            ta.setUsed(true);
        }
        ta = tam.getAttribute("participants");
        if (ta != null) {
            ta.setUsed(true);
        }

        // COMPANY
        tam = app.getSettings().getContactAttributeManager();
        // added:
        tam.addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.CONTACT, "text1")
                .setLabel("Telefon").setUsed(true), true);
        // newly set default values for migration
        ta = tam.getAttribute("email");
        // Contacts gain a phone text, and email is switched on where present.
        if (ta != null) {
            ta.setUsed(true);
        }

        // PROJECT
        tam = app.getSettings().getProjectAttributeManager();
        // added:
        tam.addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.PROJECT, "text1")
                .setLabel("Nummer").setUsed(true), true);
        // The project gains number, location, client and description fields. These use the same
        // names text1, text2, longtext1 and longtext2 that updateElementsForVersion62 gives the
        // old project columns.
        tam.addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.PROJECT, "text2")
                .setLabel("Ort").setUsed(true), true);
        tam.addAttribute(ThemisAttribute.create(ThemisAttribute.Type.LONGTEXT, ThemisAttribute.Target.PROJECT, "longtext1")
                .setLabel("Auftraggeber").setUsed(true), true);
        tam.addAttribute(ThemisAttribute.create(ThemisAttribute.Type.LONGTEXT, ThemisAttribute.Target.PROJECT, "longtext2")
                .setLabel("Beschreibung").setUsed(true), true);

        // OBSERVATION
        HashMap<String,String> replaceCode = new HashMap<String, String>();
        // Maps old observation codes to the new column names used by updateElementsForVersion62.
        // Values not in the map stay as they are.
        replaceCode.put("code", "text1");
        replaceCode.put("freetext1", "text2");
        replaceCode.put("freetext2", "text3");
        replaceCode.put("freetext3", "text4");
        replaceCode.put("langtext1", "longtext1");
        replaceCode.put("langtext2", "longtext2");
        replaceCode.put("topic", "list1");
        replaceCode.put("observationtype", "list2");
        replaceCode.put("priority", "list3");
        replaceCode.put("quantity", "text5");
        replaceCode.put("risk", "float5");

        tam = app.getSettings().getObservationAttributeManager();
        ThemisAttributeManager tam2 = app.getSettings().getObservationTemplateAttributeManager();
        // Both observation managers are cleared and rebuilt only from the observationattributes
        // XML. When that element is missing, they stay empty.
        tam.clear();
        tam2.clear();
        Element e = app.getSettings().getXmlElement("/themis/project/attributes/observationattributes", false);
        if (e != null) {
            List<Element> attributeElements = e.getChildren("observationattribute");
            for (Element attribute : attributeElements) {
                // id, code and keytable are each rewritten through the map when present. For
                // example, id freetext1 becomes text2, while id duedate stays duedate.
                for (String att : new String[] {"id","code","keytable"}) {
                    if (attribute.getAttribute(att) != null) {
                        // Rename selected data
                        attribute.setAttribute(att, replaceCode.getOrDefault(attribute.getAttributeValue(att), attribute.getAttributeValue(att)));
                    }
                }
                Util.toXml(attribute);
                boolean isUsed = "true".equalsIgnoreCase(attribute.getAttributeValue("use"));
                String attid = attribute.getAttributeValue("id");
                // An attribute already known in the settings is reused. An unknown one is created
                // from the XML only when it is marked used, so unused unknown attributes are
                // dropped. The same instance goes into both managers, with show defaulting to
                // mkia.
                ta = app.getSettings().getObservationAttribute(attid);
                if (ta==null && isUsed) {
                    ta = ThemisAttribute.create(attribute);
                }
                if (ta != null) {
                    ta.setUsed(isUsed);
                    ta.setShow(attribute.getAttributeValue("show","mkia"));
                    tam.addAttribute(ta, true);
                    tam2.addAttribute(ta, true);
                }
            }
        }

        // LOCATION
        replaceCode = new HashMap<String, String>();
        replaceCode.put("code", "text1");
        replaceCode.put("code2", "text2");
        replaceCode.put("quantity", "text5");

        // Locations use their own shorter map and are rebuilt the same way, into the location
        // manager only.
        tam = app.getSettings().getLocationAttributeManager();
        tam.clear();
        e = app.getSettings().getXmlElement("/themis/project/attributes/locationattributes", false);
        if (e != null) {
            List<Element> attributeElements = e.getChildren("locationattribute");
            for (Element attribute : attributeElements) {
                for (String att : new String[] {"id","code","keytable"}) {
                    if (attribute.getAttribute(att) != null) {
                        // Rename selected data
                        attribute.setAttribute(att, replaceCode.getOrDefault(attribute.getAttributeValue(att), attribute.getAttributeValue(att)));
                    }
                }
                Util.toXml(attribute);
                boolean isUsed = "true".equalsIgnoreCase(attribute.getAttributeValue("use"));
                String attid = attribute.getAttributeValue("id");
                // Entries without an id, and the hasaudio and hasimage entries, are skipped and
                // never added.
                if ( attid == null || "hasaudio".equals(attid) || "hasimage".equals(attid)) {
                    continue;
                }
                ta = app.getSettings().getLocationAttribute(attid);
                if (ta==null && isUsed) {
                    ta = ThemisAttribute.create(attribute);
                }
                // prefixsuffix and suffix get prenumber and postnumber as both their CMS code and
                // their SQL code.
                if (ta != null && "prefixsuffix".equals(attid)) {
                    ta.setCmsCode("prenumber").setSqlCode("prenumber");
                } else if (ta != null && "suffix".equals(attid)) {
                    ta.setCmsCode("postnumber").setSqlCode("postnumber");
                }
                if (ta != null) {
                    ta.setUsed(isUsed);
                    tam.addAttribute(ta, true);
                }
            }
        }

        // init observationmanager
        tam = app.getSettings().getObservationAttributeManager();
        // The image target becomes observation when the stored text contains obs in any case, with
        // obs as the default. The text is then blanked.
        boolean imgForObs = app.getSettings().getXmlElementText("/themis/project/image/target", "obs").toLowerCase().contains("obs");
        app.getSettings().setImageForObservation(imgForObs);
        app.getSettings().setImageForLocation(!imgForObs);
        app.getSettings().getXmlElement("/themis/project/image/target", true).setText("");
        // remove file export format
        e = app.getSettings().getXmlElement("/themis/project/export/url", false);
        if (e != null) {
            e.getParent().removeContent(e);
        }
        // import report template
        e = app.getSettings().getXmlElement("/themis/project/reportspec", false);
        // The report specification becomes a saved report named Standard and is then removed from
        // the settings.
        if (e != null) {
            CmsReport rep = (CmsReport) project.createElement("report");
            rep.setReportFromXml(e);
            rep.setLayoutName("Standard");
            rep.save();
            e.getParent().removeContent(e);
        }
    }

    /**
     * Removes the templatefile child of the reportspec export element when present, then a fixed
     * list of obsolete properties from the settings.
     */
    public void cleanUpSettings() {
        // clean up project properties
        Element xml;
        xml = app.getSettings().getXmlElement("/themis/project/reportspec/export", false);
        if (xml != null) {
            xml.removeChild("templatefile");
        }
        app.getSettings().removeProperty("system.tree.explorer");
        app.getSettings().removeProperty("project.location");
        app.getSettings().removeProperty("recentlocationtemplates");
        app.getSettings().removeProperty("export.plansize");
        app.getSettings().removeProperty("export.mapsnippet.withlabel");
        app.getSettings().removeProperty("export.plansnippet.userdefined");
        app.getSettings().removeProperty("export.plansnippet.iconsize");
        app.getSettings().removeProperty("export.plansnippet.fontsize");
        app.getSettings().removeProperty("export.plansnippet.iconsize2");
        app.getSettings().removeProperty("export.plansnippet.linesize");
        app.getSettings().removeProperty("export.statusoffen");
        app.getSettings().removeProperty("export.statuserledigt");
        app.getSettings().removeProperty("text.observationtype.mangel");
        app.getSettings().removeProperty("text.observationtype.aufgabe");
        app.getSettings().removeProperty("text.observationtype.info");
        app.getSettings().removeProperty("text.observationtype.kontrolle");
        app.getSettings().removeProperty("text.noevent");
        app.getSettings().removeProperty("text.noimage");
        app.getSettings().removeProperty("permission.edittemplate");
        app.getSettings().removeProperty("display.color.edit");
        app.getSettings().removeProperty("export.allimages");
        app.getSettings().removeProperty("export.filetype");
        app.getSettings().removeProperty("export.pdf.compression");
        app.getSettings().removeProperty("file.singlecklick");
    }

    /**
     * Pairs a migration body with the phase it belongs to. executeUpdate runs the body only when
     * asked for that phase.
     */
    class UpdateAction {

        ThemisProjectUpdater.Phase phase;
        SimpleAction action;

        public UpdateAction(ThemisProjectUpdater.Phase actionPhase, SimpleAction actionBody) {
            this.phase = actionPhase;
            this.action = actionBody;
        }

        /**
         * Enum constants are compared by identity.
         */
        public boolean isPhase(ThemisProjectUpdater.Phase expected) {
            return this.phase == expected;
        }

        /**
         * Runs the body with the given handler. executeUpdate never passes null here, because it
         * replaces a null handler first.
         */
        public void execute(ProgressHandler ph) {
            action.execute(ph);
        }
    }

}

package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.compat.MapCompat;
import at.grid.themis.ontology.element.CmsFilter;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.geotools.util.LRULinkedHashMap;

public final class ThemisProject extends CmsApplication {


    /**
     * Float 6.2F prints as "6.2", so this concatenates to "6.2.1-2167"; the build number 2167 is
     * repeated in getProjectInfo and both must stay in step.
     */
    public static final String VERSION = 6.2F+(("".equals("1")? "" : ".1") + ("".equals("")? "" : ".beta") + "-" + 2167);

    ThemisApplication app=ThemisApplication.getInstance();
    private TemplateManager templateManager;
    private SelectionManager selectionManager;
    private PlanManager planManager;
    
    // -------------------------------------------------------------------------------------------------------------------------------------
    // Utilities


    public static HashMap<String, Image> icons = new HashMap<>();

    public void updateAllLocationNumbers(int startnumber, String sort, ProgressHandler ph) {
        // Default order is building title, then plan sort, then element id.
        if (sort == null) {
            sort = "b.title,p.sort,l.idelement";
        }
        String sql = "SELECT l.idelement AS meta_id, l.number AS number, p.buildingtitle AS building, p.sort AS plansort "
                + "FROM tdtaelelocation AS l "
                + "LEFT JOIN tdtarelation AS r on (l.idelement=r.elementfrom AND r.relationcode='locationplan') "
                + "LEFT JOIN tdtaeleplan as p on (r.elementto=p.idelement) "
                + "LEFT JOIN tdtaRelation as r2 on (r2.elementfrom=p.idelement AND r2.relationcode='planbuilding') "
                + "LEFT JOIN tdtaElementLng AS b ON (l.idelement=b.idelement) "
                + "ORDER BY " + sort;
        ArrayList<Long> locationids = getDatastorage().executeQuery(sql, true).getResultIds();
        ph.switchToDeterminate(locationids.size());
        // The first progress step is reported together with the message. The loop then reports
        // 1..n via the post-increment.
        ph.progress(getResourceText("project.reset-location-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;
        
        // Set all numbers to startnumber-1 so that they don't interfere with their newly assigned numbers
        getDatastorage().executeUpdate("UPDATE tdtaelelocation SET number = " + (startnumber-1), true);
        
        // Locations are renumbered in the order of the query, so the sort argument decides which
        // location gets which number. Trashed locations get -1 instead of a new number.
        for (long id : locationids) {
            CmsLocation l = (CmsLocation) loadElement(id, getUser());
            if (l.isTrash()) {
                l.setAttributeValue("number", "-1");
            }
            else {
                l.createNewNumber();
            }
            l.save();
            ph.progress(progressCounter++);
        }
        ph.progressDone();
        // Numbers have changed, so the cached filter result is dropped and listeners are told that
        // locations were saved.
        app.getFilter().resetSearchResult();
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
    }
    
    public void updateObservationNumbers(ProgressHandler ph) {
    	// Runs with the admin user, while the other searches here use getUser().
    	CmsBasicSearch s = new CmsBasicSearch(this, getAdminUser(), "location");
    	
    	List<DataRecord> recs = s.search().getResult();
        ph.switchToDeterminate(recs.size());
        ph.progress(getResourceText("project.reset-observation-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;
    	
    	for(DataRecord rec : recs) {
    		CmsLocation loc = (CmsLocation) loadElement(rec.getLong("meta_id"), getAdminUser());
    		loc.updateObservationNumbers();
    		
            ph.progress(progressCounter++);
    	}
    	
        ph.progressDone();
        // The action is tagged with elementtype "observation" so listeners can tell this from a
        // location save.
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation"));
    }


    /**
     * Returns a list of all drawings contained in the file with the given id.
     *
     * @param idupload id of the uploaded file
     * @return	ArrayList	List of all drawings.
     */
    public ArrayList<SimpleGeometry> getDrawings(long idupload) {
        ArrayList<SimpleGeometry> result = new ArrayList<SimpleGeometry>();
        List<DataRecord> recs = getDatastorage().executeQuery("SELECT * FROM tdtaDrawing WHERE idfileupload = " + idupload, true).getResult();
        long lastGeometryId = 0;
        for (DataRecord rec : recs) {
            String wkt = rec.getString("geometry");
            // Empty linestrings are skipped regardless of case. Unparsable WKT is logged and
            // skipped, so one bad row does not abort the whole list.
            if (!"LINESTRING EMPTY".equalsIgnoreCase(wkt)) {
                try {
                    SimpleGeometry g = SimpleGeometry.fromWKT(rec.getString("geometry"));
                    g.setType(rec.getInt("geometrytype"));
                    g.setId(rec.getLong("idgeometry"));

                    g.getDisplay().setColor(rec.getInt("color"), true);
                    g.getDisplay().setLinewidth(rec.getInt("linewidth"), true);
                    result.add(g);
                } catch (IllegalArgumentException ex) {
                    ThemisLogger.logger.warning("Cannot create geometry with String '" + rec.getString("geometry"));
                }
            }
        }
        return result;
    }


    public ArrayList<CmsElementSummary> getBuildings() {
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.removeSelect("el.title");
        s.addSelect("ele.titel", "meta_title");
        s.addSelectAttribute(loc.getAttribute("building"));
        // Only locations flagged as buildings are returned. The title comes from "ele.titel",
        // selected as meta_title in place of el.title.
        s.addWhereBoolean("ele.building", true);
        s.setSort("ele.titel");
        return s.search().getResultAsElementSummary();
    }


    public ArrayList<CmsBasicElement> getFilters() {
        // Returns an empty list instead of querying when no project is open.
        if (!isOpen()) {
            return new ArrayList<CmsBasicElement>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "filter");
        s.addSelectMeta();
        s.setSort("el.title");
        return s.search().getResultAsBasicElements();
    }

    public CmsFilter getFilterByName(String name) {
        // A null name returns null without searching. If several filters share a name, the first
        // id found wins.
        if (name == null) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "filter");
        s.addWhereAttribute(getDefaultElement("filter").getAttribute("name"), "=", name);
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsFilter) loadElement(ids.get(0), getUser());
    }

    public String getNewFilterName(String name) {
        ArrayList<CmsBasicElement> filters = getFilters();
        ArrayList<String> usedNames = new ArrayList<String>();
        for (CmsBasicElement be : filters) {
            usedNames.add(be.getTitle().toLowerCase());
        }
        int counter = 1;
        String newName = name;
        while (newName != null && usedNames.contains(newName.toLowerCase())) {
            // The suffix is always built from the original name, and the pre-increment makes the
            // first one " (2)". If "Work" and "Work (2)" are taken, the result is "Work (3)". The
            // comparison ignores case, and a null name returns null.
            newName = name + " (" + ++counter + ")";
        }
        return newName;
    }


    public ArrayList<CmsBasicElement> getJobTemplates() {
        ArrayList<CmsBasicElement> result = new ArrayList<CmsBasicElement>();
        if (!isOpen()) {
            return result;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "jobtemplate");
        s.addSelectMeta();
        s.addSelectAllAttributes("jobtemplate");
        s.setSort("el.title");
        for (DataRecord rec : s.search().getResult()) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            // autoexecute is stored as the string "true" or "false".
            ele.setAttribute("autoexecute", (rec.getBoolean("jobtemplateautoexecute") ? "true" : "false"));
            result.add(ele);
        }
        return result;
    }


    public String getIconName(String filename) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addSelectUploadItem(getDefaultElement("icon").getUploadAttribute("file"));
        // The filename is quoted with Util.toSqlString. If several icons share a file, the first
        // record is used.
        s.addWhere("iconfiletbl.name", "=", Util.toSqlString(filename));
        List<DataRecord> recs = s.search().getResult();
        if (recs.isEmpty()) {
            return null;
        }
        return recs.get(0).getString("icontitle");
    }

    public CmsElement getIconByFile(String filename) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addSelectUploadItem(getDefaultElement("icon").getUploadAttribute("file"));
        s.addWhere("iconfiletbl.name", "=", Util.toSqlString(filename));
        List<DataRecord> recs = s.search().getResult();
        if (recs.isEmpty()) {
            return null;
        }
        return loadElement(recs.get(0).getLong("meta_id"), getUser());
    }

    public CmsElement getIcon(String iconname) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addWhere("ele.title", "=", Util.toSqlString(iconname));
        DataRecord rec = s.search().firstRow();
        if (rec == null) {
            return null;
        }
        return loadElement(rec.getLong("meta_id"), getUser());
    }


    public Map<Long, CmsIcon> loadIcons() {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        Map<Long, CmsIcon> icons = new HashMap<Long, CmsIcon>();
        // The result is keyed by element id and stays empty while the project is not open.
        if (isOpen()) {
            CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
            s.setElementtypes("icon");
            s.setSort("el.title");
            s.addSelectMeta();
            List<CmsElementSummary> result = s.search().getResultAsElementSummary();
            for (CmsElementSummary sum : result) {
                icons.put(sum.getId(), (CmsIcon) sum.getElement());
            }
        }
        return icons;
    }

    public ArrayList<CmsBasicElement> getIcons() {
        ArrayList<CmsBasicElement> icons = new ArrayList<CmsBasicElement>();
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes("icon");
        s.setSort("el.title");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("icon").getUploadAttribute("file"));
        SearchResult result = s.search();
        for (DataRecord rec : result.getResult()) {
            CmsBasicElement item = new CmsBasicElement(rec);
            // The file attribute is filled from the "filepath" column of the upload attribute.
            item.setAttribute("file", rec.getString("filepath"));
            icons.add(item);
        }
        return icons;
    }

    // -------------------------------------------------------------------------------------------------------------------------------------

    public String getVersion() {
        return VERSION;
    }

    public String getVersionNumber() {
        // Yields "6.2.1", which is VERSION without the "-2167" build suffix.
        return 6.2F+("".equals("1")? "" : ".")+"1";
    }

    public CmsApplication getApplication() {
        return this;
    }

    public TemplateManager getTemplateManger() {
        return templateManager;
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    public PlanManager getPlanManager() {
        return planManager;
    }

    // -------------------------------------------------------------------------------------------------------------------

    public void postCreateTables() throws SQLException {

        // Create drawing table
        if (!getDatastorage().hasTable("tdtaDrawing")) {
            String fieldTypeTextarea = getDatastorage().getFieldType(13, 0);
            String fieldTypeInteger = getDatastorage().getFieldType(7, 0);
            getDatastorage().executeUpdate("CREATE TABLE tdtaDrawing"
                    + " (idfileupload BIGINT, idgeometry BIGINT"
                    + ", geometry " + fieldTypeTextarea
                    + ", geometrytype " + fieldTypeInteger
                    + ", color " + fieldTypeInteger
                    + ", linewidth " + fieldTypeInteger
                    + ", PRIMARY KEY (idfileupload,idgeometry));", true);
        }

        // Create eventelement table
        if (!getDatastorage().hasTable("trelEventElement")) {
            // Both references cascade, so deleting an event or an element removes its link rows
            // here.
            getDatastorage().executeUpdate("CREATE TABLE trelEventElement"
                    + " (idevent BIGINT references tdtaEleEvent(idelement) ON UPDATE cascade ON DELETE cascade"
                    + ", idelement BIGINT references tdtaElement(idelement) ON UPDATE cascade ON DELETE cascade"
                    + ", PRIMARY KEY (idevent,idelement));", true);
        }

    }

    /**
     * Updates the database.
     */
    protected synchronized void updateApplicationDatabase(ProgressHandler ph, int progressStep) {
        // Only the INIT phase runs here; progressStep is not passed on.
        ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.INIT, ph);
    }

    // -------------------------------------------------------------------------------------------------------------------

    private static ArrayList<String> notAccessableFiles = new ArrayList<String>();

    public static void clearProjectFolderAnalysis() {
        notAccessableFiles.clear();
    }

    /**
     * Always returns false so isProjectFolder can return the call directly as its result.
     */
    private static boolean addNotAccessableFile(File f) {
        notAccessableFiles.add(f.getAbsolutePath());
        // Caps the cache at 100 paths; adding the 101st drops the oldest entry.
        if (notAccessableFiles.size() > 100) {
            notAccessableFiles.remove(0);
        }
        return false;
    }

    private static boolean removeNotAccessableFile(File f) {
        notAccessableFiles.remove(f.getAbsolutePath());
        return false;
    }


    public static boolean isProjectFolder(File folder) {
        if (folder == null) {
            return false;
        }
        // Negative results are cached. A folder rejected once stays rejected, even if it later
        // gains statistics.properties, until clearProjectFolderAnalysis runs or the path is
        // removed from the list.
        if (notAccessableFiles.contains(folder.getAbsolutePath())) {
            return false;
        }
        if (!folder.isDirectory()) {
            return addNotAccessableFile(folder);
        }
        if (!new File(folder, "statistics.properties").isFile()) {
            return addNotAccessableFile(folder);
        }
        return true;
    }

    //  Android can store the db replacement for other systems
    public static boolean isProjectFolderAndroidReplacement(File folder) {
        // The presence of the Android copy alone decides this; the folder itself is not checked.
        File f_android = new File(folder, "db/themis.h2.db.android");
        return f_android.isFile();
    }

    /**
     * Replaces db/themis.h2.db with the Android copy stored beside it.
     */
    public void renameAndroidReplacementFile(File folder) {
        File f = new File(folder, "db/themis.h2.db");
        File f_android = new File(folder, "db/themis.h2.db.android");
        f_android.renameTo(f);
    }

    // ---------------------------------------------------------------------------------------------------
    
    public int getObservationCount() {
    	if(isOpen()) {
    		// Deleted observations are not counted. Returns 0 when the project is closed or no row
    		// comes back.
    		DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='observation' AND not deleted", true).firstRow();
	        if (rec != null) {
	            return rec.getInt("count");
	        }
    	}
        return 0;
    }
    
    /**
     * Retuns a HashMap with all the new observations (First observation created between date 0 and date 1)
     * @param dt0
     * @param dt1
     * @return HashMap < idObservationType, ArrayList LongObservationTypes>
     */
    public HashMap<Long, ArrayList<Long>> getNewObservations(Date dt0, Date dt1){
    	// The lower bound is moved back one day (86,400,000 ms) before use. The shift is applied
    	// to the Date object passed in, so the caller sees the changed time afterwards.
    	dt0.setTime(dt0.getTime() - (long)24*3600000);
    	// map1 holds everything edited up to the shifted dt0 and map2 everything up to dt1. An id
    	// counts as new only if it is in map2 and not in map1.
    	HashMap<Long, ArrayList<Long>> map1 = getEditedObservations(null, dt0);
    	HashMap<Long, ArrayList<Long>> map2 = getEditedObservations(null, dt1);
    	for(long idtype : map2.keySet()) {
    		ArrayList<Long> newIds = new ArrayList<Long>();
    		for(long idelement: MapCompat.getOrDefault(map2, idtype, new ArrayList<Long>())) {
    			if(!MapCompat.getOrDefault(map1, idtype, new ArrayList<Long>()).contains(idelement)) {
    				newIds.add(idelement);
    			}
    		}
    		// Replacing the value of an existing key is not a structural change, so this is
    		// allowed while iterating keySet. Types with no new ids keep an empty list rather than
    		// being removed.
    		map2.put(idtype, newIds);
    	}
    	return map2;
    }
    
    /**
     * Retuns a HashMap with all observations which history entries exist
     * @param dt0
     * @param dt1
     * @return HashMap < idObservationType, ArrayList LongObservationTypes>
     */
    public HashMap<Long, ArrayList<Long>> getEditedObservations(Date dt0, Date dt1){
    	HashMap<Long, ArrayList<Long>> map = new HashMap<Long, ArrayList<Long>>();
        String sql = "SELECT distinct r.elementto as idelement, o.idtype as idtype FROM tdtaelehistory as h " + 
        		"INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') " + 
        		"INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) " + 
        		"INNER JOIN tdtaelement as e on (e.idelement=o.idelement) " + 
        		"WHERE NOT e.deleted ";
    	// A null bound leaves that side open; both bounds are inclusive.
    	if(dt0!=null)        
        	sql += "AND eventdate >= " + Util.toSqlString(dt0, app.getTimeZone());
        if(dt1!=null)
        	sql += "AND eventdate <= " + Util.toSqlString(dt1, app.getTimeZone());
        List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();
        for(DataRecord rec : recs) {
        	long idtype = rec.getLong("idtype");
        	long idelement = rec.getLong("idelement");
        	// getOrDefault hands back a fresh list when the type is absent. The put below is what
        	// stores it, so removing the put would lose every first id of a type.
        	ArrayList<Long> lst = MapCompat.getOrDefault(map, idtype, new ArrayList<Long>());
        	if(!lst.contains(idelement)) lst.add(idelement);
        	map.put(idtype, lst);
        }
    	return map;
    }
    public int getLocationCount() {
    	if(isOpen()) {
    		DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='location' AND not deleted", true).firstRow();
	        if (rec != null) {
	            return rec.getInt("count");
	        }
    	}
        return 0;
    }
    
    
    public int getHistoryCount() {
    	if(isOpen()) {
    		DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='history' AND not deleted", true).firstRow();
	        if (rec != null) {
	            return rec.getInt("count");
	        }
    	}
        return 0;
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    
    @Override
    public String toString() {
    	CmsProject p = getProjectElement();
        StringBuilder sb = new StringBuilder();
		// Each resource text is a label prefix for the value appended after it. Project info
		// entries follow on indented lines.
		sb.append(getResourceText("ThemisProject.project2.text", app.getLocale())).append(p.getTitle());
		sb.append(getResourceText("ThemisProject.directory.text", app.getLocale())).append(getProjectFolder().getAbsolutePath());
		sb.append(getResourceText("ThemisProject.lastEntry.text", app.getLocale())).append(Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
		LinkedHashMap<String,String> projectInfo = getProjectInfo();
		for(String k : projectInfo.keySet()) {
			sb.append("\n  ").append(k).append(": ").append(projectInfo.get(k));
		}
		return sb.toString();
    }
    
    public String getResourceText(String code) {
        return getResourceText(code, app.getLocale());
    }

    public String getResourceText(String code, String...params) {
        String s = getResourceText(code, app.getLocale());
        // params are filled into the resource text with MessageFormat placeholders such as {0}.
        return MessageFormat.format(s, (Object[])params);
    }
   
    public LinkedHashMap<String,String> getProjectInfo() {
    	// Keys are "count" followed by the element type, then the fixed keys below. Returns an
    	// empty map when the project is not open.
    	LRULinkedHashMap<String,String> m = new LRULinkedHashMap<String,String>();
    	if(isOpen()) {
	        List<DataRecord> recs = getDatastorage().executeQuery("SELECT e.elementtype AS elementtype, count(e.idelement) AS count FROM tdtaElement AS e WHERE NOT e.deleted GROUP BY e.elementtype ORDER BY e.elementtype ", true).getResult();
	        for(DataRecord rec : recs) {
	        	m.put("count" + rec.getString("elementtype"), rec.getString("count"));
	        }
	
	        DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaElement WHERE deleted", true).firstRow();
	        m.put("countdeleted", rec.getString("count"));
	        
	        m.put("datefirstaccess", Util.formatDate(getFirstAccessDate(), Util.DATETIME_READ, getTimeZone()));
	        m.put("datelastaccess", Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
	        m.put("maxidelement", Long.toString(getLastElementId()));
	        m.put("maxidupload", Long.toString(getLastUploadId()));
	        m.put("projectuuid", getProjectElement().getUUID().toString());
	        // Must match the build number in VERSION.
	        m.put("themisbuild", Integer.toString(2167));
    	}
        return m;
    }

    public boolean isSpecialApp() {
        // Level 5 marks the special app.
        return getLicenseLevel() == 5;
    }

    
    // LICENSING
    public int getLicenseLevel() {
        // A missing property is written back as level 10 and returned as 10. Negative values are
        // clamped to 0. A non-numeric value makes Integer.parseInt throw NumberFormatException.
        String l = getProjectProperty("license.level", null);
        if (l == null) {
            setLicenseLevel(10);
            return 10;
        }
        int result = Integer.parseInt(l);
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    void setLicenseLevel(int licenseLevel) {
        setProjectProperty("license.level", Integer.toString(licenseLevel));
    }

    public boolean isEditFutureData() {
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // STATISTICS
    // ------------------------------------------------------------------------------------------

    public File getProjectStaticsFile() {
        // While the project is open the statistics file lives in the local project folder;
        // otherwise it lives in the project folder itself.
        if (isOpen()) {
            return new File(getThemisFile().getLocalProjectFolder(), "statistics.properties");
        }
        return new File(getProjectFolder(), "statistics.properties");
    }

    public File getLocalStatisticsFile(ThemisFolder tf ) {
    	return new File(tf.getLocalProjectFolder(), "statistics.properties");
    }
    
    public File getProjectStatisticsFile(ThemisFolder tf) {
    	return  new File(tf.getProjectFolder(), "statistics.properties");        
    }
    public void writeStatistics(File f) {
    	// The old file is deleted before writing. The hidden flag is set afterwards even when
    	// writing failed and was only logged.
    	getFileAccess().delete(f);
        try {
        	try(OutputStream os = getFileAccess().outputStream(f)){
        		getProjectStatistics().store(os, "");
        	}
        } catch (IOException e) {
            getLogger().severe("Cannot write statistics to project folder");
        }
        getFileAccess().setHidden(f, true);
    }



    
    public Properties getProjectStatistics() {
        return getProjectStatistics(false, false);
    }
    
}

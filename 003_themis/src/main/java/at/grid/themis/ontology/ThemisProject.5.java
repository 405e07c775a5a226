package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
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
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.awt.Image;
import java.io.File;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.geotools.util.LRULinkedHashMap;

/**
 * The Themis application on top of the CMS. It creates plans, locations and observations under
 * license limits, runs the project searches and keeps the drawing and event tables in the
 * database.
 */
public final class ThemisProject extends CmsApplication {

    // Version and build number
    public final static String VERSION = 6.3f + ("".equals("5") ? "" : ".5") + ("".equals("") ? "" : ".beta") + "-" + 2219;
    ThemisApplication app = ThemisApplication.getInstance();
    private TemplateManager templateManager;
    private SelectionManager selectionManager;
    private PlanManager planManager;
    public static HashMap<String, Image> icons = new HashMap<String, Image>();

    /**
     * Returns null when there is no license at all. Below the full license it also returns null
     * once 15 plans exist: with 14 plans a plan is still created, with 15 it is not. An idBuilding
     * of 0 or less creates the plan without a building.
     */
    public CmsPlan createPlan(long idBuilding) {
        // not possible without license, below full license at most 15 plans
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE) && (!ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL) || this.getPlans().size() < 15)) {
            CmsPlan ele = (CmsPlan) createElement("plan");
            if (idBuilding > 0) {
                ele.getRelationAttribute("building").add(idBuilding);
            }
            return ele;
        } else {
            return null;
        }
    }

    /**
     * A templateId of 0 or less returns an empty location. Otherwise the template is applied and
     * its id is stored on the location. It is also remembered as the last used template and put in
     * the recent list.
     */
    public CmsLocation createLocation(long templateId) {
        CmsLocation location = (CmsLocation) createElement("location");
        if (templateId > 0) {
            CmsLocationTemplate template = (CmsLocationTemplate) loadElement(templateId, getUser());
            template.applyTo(location);
            location.getLongAttribute("templateid").setValue(template.getId());
            setProjectProperty("lastlocationtemplateid", template.getId() + "");
            updateRecentLocTemplatesList(template.getId(), false);
        }
        return location;
    }

    /**
     * The number is taken before the observation is added to the location, so it is the next free
     * one. The checksum is recomputed after adding, so it includes the new observation.
     */
    public CmsObservation createObservation(CmsLocation location) {
        CmsObservation obs = (CmsObservation) createElement("observation");
        obs.setLocation(location);
        obs.setNumber(location.getNextObservationNumber());
        location.addObservation(obs);
        location.updateMD5();
        return obs;
    }

    public ArrayList<CmsElementSummary> getObservations() {
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "observation");
        s.addSelectMeta();
        return s.search().getResultAsElementSummary();
    }

    public ArrayList<CmsElementSummary> getLocations() {
        // create search for location element
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));

        // sort by number
        s.setSort(loc.getAttribute("number"));

        // search
        SearchResult result = s.search();
        return result.getResultAsElementSummary();
    }

    /**
     * Returns the first location related to the observation, or null if there is none.
     */
    public CmsLocation getLocationForObservation(long obsId) {
        // create search for location element
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "location");
        s.addSelectMeta();
        s.addWhereRelationId(loc.getAttribute("observations"), "=", Long.toString(obsId));

        // search
        SearchResult result = s.search();
        // create CmsLocation object
        ArrayList<Long> ids = result.getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsLocation) loadElement(ids.get(0), this.getUser());
    }

    /**
     * Locations whose plan attribute equals idPlan, sorted by number.
     */
    public ArrayList<CmsElementSummary> getLocationsInPlan(long idPlan) {
        // create search for location element
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsAttribute att = loc.getAttribute("plan");

        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));
        s.addSelectRelationId(att);
        s.addWhereAttribute(att, "=", Long.toString(idPlan));

        CmsLocation l = new CmsLocation();
        l.getRelationAttribute("observation").getElements();

        // sort by number
        s.setSort(loc.getAttribute("number"));

        // search
        SearchResult result = s.search();
        return result.getResultAsElementSummary();
    }

    public void updateAllLocationNumbers(int startnumber, String sort, ProgressHandler ph) {
        if (sort == null) {
            sort = "b.title,p.sort,l.idelement";
        }
        // The sort string is put into the ORDER BY clause as is, so it must use this query's
        // aliases (l, p, b). Null falls back to building title, then plan sort, then element id.
        String sql = "SELECT l.idelement AS meta_id, l.number AS number, p.buildingtitle AS building, p.sort AS plansort FROM tdtaelelocation AS l LEFT JOIN tdtarelation AS r on (l.idelement=r.elementfrom AND r.relationcode='locationplan') LEFT JOIN tdtaeleplan as p on (r.elementto=p.idelement) LEFT JOIN tdtaRelation as r2 on (r2.elementfrom=p.idelement AND r2.relationcode='planbuilding') LEFT JOIN tdtaElementLng AS b ON (l.idelement=b.idelement) ORDER BY " + sort;
        ArrayList<Long> locationids = this.getDatastorage().executeQuery(sql, true).getResultIds();
        // Progress is shown per location, after a first step for the label.
        ph.switchToDeterminate(locationids.size());
        ph.progress(getResourceText("project.reset-location-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;

        // Sets every location number to startnumber - 1 (0 for a start of 1) before the loop gives
        // out new numbers. The ids were fetched first, so the loop follows the order of the query.
        this.getDatastorage().executeUpdate("UPDATE tdtaelelocation SET number = " + (startnumber - 1), true);
        for (long id : locationids) {
            CmsLocation l = (CmsLocation) loadElement(id, this.getUser());
            // The -1 marks trashed locations apart from the renumbered ones.
            if (l.isTrash()) {
                // locations in the trash get the number -1
                l.setAttributeValue("number", "-1");
            } else {
                l.createNewNumber();
            }
            l.save();
            ph.progress(progressCounter++);
        }
        ph.progressDone();
        // After renumbering, the filter result is reset and the saved action is fired so views
        // reload the new numbers.
        app.getFilter().resetSearchResult();
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
    }

    /**
     * Returns every location with the given barcode, or an empty list. An excludeId above 0 leaves
     * that element out, so a location never matches itself.
     */
    public List<DataRecord> getLocationByQrCode(String qrcode, long excludeId) {
        CmsElement loc = getDefaultElement("location");
        CmsSqlSearch search = new CmsSqlSearch(this, this.getUser(), false);
        search.setElementtypes("location");
        search.addSelectMeta();
        search.addSelectAttribute(loc.getAttribute("barcode"));
        search.addSelectRelationId(loc.getAttribute("plan"));
        search.addWhere("ele.barcode=" + Util.toSqlString(qrcode));
        if (excludeId > 0) {
            search.addWhere("e.idElement != " + excludeId);
        }
        SearchResult sr = search.search();
        return sr.getResult();
    }

    public void updateObservationNumbers(ProgressHandler ph) {
        // Searches and loads with the admin user, not the current user.
        CmsBasicSearch s = new CmsBasicSearch(this, this.getAdminUser(), "location");
        List<DataRecord> recs = s.search().getResult();
        ph.switchToDeterminate(recs.size());
        ph.progress(getResourceText("project.reset-observation-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;
        for (DataRecord rec : recs) {
            CmsLocation loc = (CmsLocation) loadElement(rec.getLong("meta_id"), this.getAdminUser());
            loc.updateObservationNumbers();
            ph.progress(progressCounter++);
        }
        ph.progressDone();
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation"));
    }

    public ArrayList<SimpleGeometry> getDrawings(long idupload) {
        ArrayList<SimpleGeometry> result = new ArrayList<SimpleGeometry>();
        List<DataRecord> recs = this.getDatastorage().executeQuery("SELECT * FROM tdtaDrawing WHERE idfileupload = " + idupload, true).getResult();
        SimpleGeometry g;
        long lastGeometryId = 0;
        for (DataRecord rec : recs) {
            String wkt = rec.getString("geometry");
            // Empty linestrings are skipped, matched without regard to case. Rows whose text
            // cannot be parsed are logged and skipped too, so the result can hold fewer geometries
            // than there are rows.
            if ("LINESTRING EMPTY".equalsIgnoreCase(wkt)) {
                // skip empty geometries
            } else {
                try {
                    g = SimpleGeometry.fromWKT(rec.getString("geometry"));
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
        // A closed project gives an empty list instead of running a search.
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "location");
        s.addSelectMeta();

        // replace el.title by ele.titel
        s.removeSelect("el.title");
        s.addSelect("ele.titel", "meta_title");

        s.addSelectAttribute(loc.getAttribute("building"));
        s.addWhereBoolean("ele.building", true);
        s.setSort("ele.titel");

        SearchResult result = s.search();
        return result.getResultAsElementSummary();
    }

    public ArrayList<CmsBasicElement> getFilters() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "filter");
        s.addSelectMeta();

        s.setSort("el.title");

        SearchResult result = s.search();
        ArrayList<CmsBasicElement> filters = result.getResultAsBasicElements();
        return filters;
    }

    /**
     * A null name, or no filter with that name, gives null. With several matches the first one is
     * loaded.
     */
    public CmsFilter getFilterByName(String name) {
        if (name == null) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "filter");
        s.addWhereAttribute(this.getDefaultElement("filter").getAttribute("name"), "=", name);
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsFilter) loadElement(ids.get(0), this.getUser());
    }

    public String getNewFilterName(String name) {
        ArrayList<CmsBasicElement> filters = getFilters();
        ArrayList<String> usedNames = new ArrayList<>();
        for (CmsBasicElement be : filters) {
            usedNames.add(be.getTitle().toLowerCase());
        }
        int counter = 1;
        // Names are compared in lower case. If "Walls" and "walls (2)" already exist, "Walls"
        // becomes "Walls (3)". A null name is returned unchanged.
        String newName = name;
        // used names are stored in lower case
        while (newName != null && usedNames.contains(newName.toLowerCase())) {
            counter++;
            newName = name + " (" + counter + ")";
        }
        return newName;
    }

    public ArrayList<CmsBasicElement> getJobTemplates() {
        ArrayList<CmsBasicElement> result = new ArrayList<>();
        if (!isOpen()) {
            return result;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "jobtemplate");
        s.addSelectMeta();
        s.addSelectAllAttributes("jobtemplate");

        s.setSort("el.title");
        for (DataRecord rec : s.search().getResult()) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            // The flag is stored as the string "true" or "false".
            ele.setAttribute("autoexecute", rec.getBoolean("jobtemplateautoexecute") ? "true" : "false");
            result.add(ele);
        }

        return result;
    }

    /**
     * Looks up an icon by the name of its uploaded file. Returns the title of the first match, or
     * null.
     */
    public String getIconName(String filename) {
        CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addSelectUploadItem(getDefaultElement("icon").getUploadAttribute("file"));
        s.addWhere("iconfiletbl.name", "=", Util.toSqlString(filename));
        List<DataRecord> recs = s.search().getResult();
        if (recs.isEmpty()) {
            return null;
        } else {
            return recs.get(0).getString("icontitle");
        }
    }

    /**
     * Same lookup as getIconName, but loads the first matching icon element.
     */
    public CmsElement getIconByFile(String filename) {
        CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addSelectUploadItem(getDefaultElement("icon").getUploadAttribute("file"));
        s.addWhere("iconfiletbl.name", "=", Util.toSqlString(filename));
        List<DataRecord> recs = s.search().getResult();
        if (recs.isEmpty()) {
            return null;
        } else {
            return loadElement(recs.get(0).getLong("meta_id"), this.getUser());
        }
    }

    /**
     * Looks up an icon by title. Returns null if no row matches.
     */
    public CmsElement getIcon(String iconname) {
        CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addWhere("ele.title", "=", Util.toSqlString(iconname));
        DataRecord rec = s.search().firstRow();
        if (rec == null) {
            return null;
        }
        return (loadElement(rec.getLong("meta_id"), this.getUser()));
    }

    /**
     * Keyed by element id. The map is empty when the project is not open.
     */
    public Map<Long, CmsIcon> loadIcons() {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        Map<Long, CmsIcon> icons = new HashMap<>();
        if (this.isOpen()) {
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
        ArrayList<CmsBasicElement> icons = new ArrayList<>();
        CmsSqlSearch s = new CmsSqlSearch(this, this.getUser(), false);
        s.setElementtypes("icon");
        s.setSort("el.title");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("icon").getUploadAttribute("file"));

        SearchResult result = s.search();
        for (DataRecord rec : result.getResult()) {
            CmsBasicElement item = new CmsBasicElement(rec);
            // The file attribute takes the upload path column.
            item.setAttribute("file", rec.getString("filepath"));
            icons.add(item);
        }
        return icons;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * The version without the build suffix that VERSION adds.
     */
    public String getVersionNumber() {
        return 6.3f + ("".equals("5") ? "" : ".") + "5";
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

    @Override
    public void postCreateTables() throws SQLException {
        // create drawing table if it did not exist already
        if (!getDatastorage().hasTable("tdtaDrawing")) {
            String fieldTypeTextarea = getDatastorage().getFieldType(13, 0);
            String fieldTypeInteger = getDatastorage().getFieldType(7, 0);
            // The primary key allows one row per geometry id within one upload.
            getDatastorage().executeUpdate("CREATE TABLE tdtaDrawing (idfileupload BIGINT, idgeometry BIGINT, geometry " + fieldTypeTextarea + ", geometrytype " + fieldTypeInteger + ", color " + fieldTypeInteger + ", linewidth " + fieldTypeInteger + ", PRIMARY KEY (idfileupload,idgeometry));", true);
        }

        // create trelEventElement table if did not exist already
        if (!getDatastorage().hasTable("trelEventElement")) {
            // Rows are removed together with their event or element through the cascades.
            getDatastorage().executeUpdate("CREATE TABLE trelEventElement (idevent BIGINT references tdtaEleEvent(idelement) ON UPDATE cascade ON DELETE cascade, idelement BIGINT references tdtaElement(idelement) ON UPDATE cascade ON DELETE cascade, PRIMARY KEY (idevent,idelement));", true);
        }
    }

    // update the application database
    @Override
    synchronized protected void updateApplicationDatabase(ProgressHandler ph, int progressStep) {
        // run the init phase of the project updater
        ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.INIT, ph);
    }

    ///////////////////////////////
    private static ArrayList<String> notAccessableFiles = new ArrayList<String>();

    public static void clearProjectFolderAnalysis() {
        notAccessableFiles.clear();
    }

    /**
     * Keeps at most 100 paths, dropping the oldest first. It always returns false, so
     * isProjectFolder can return its result directly.
     */
    private static boolean addNotAccessableFile(File f) {
        notAccessableFiles.add(f.getAbsolutePath());
        if (notAccessableFiles.size() > 100) {
            notAccessableFiles.remove(0);
        }
        return false;
    }

    private static boolean removeNotAccessableFile(File f) {
        notAccessableFiles.remove(f.getAbsolutePath());
        return false;
    }

    /**
     * A folder counts as a project folder only if it is a directory containing a
     * statistics.properties file. Directories without that file are recorded as not accessible.
     */
    public static boolean isProjectFolder(File folder) {
        if (folder == null) {
            return false;
        }
        if (!folder.isDirectory()) {
            return false;
        }
        File statfile = new File(folder, "statistics.properties");
        if (!statfile.isFile()) {
            return addNotAccessableFile(folder);
        }

        return true;
    }

    /**
     * Counts observations that are not deleted. It gives 0 when the project is closed or no row
     * comes back.
     */
    public int getObservationCount() {
        if (this.isOpen()) {
            DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='observation' AND not deleted", true).firstRow();
            if (rec != null) {
                return rec.getInt("count");
            }
        }
        return 0;
    }

    /**
     *
     * get the ids of the observations, per observation type, that were first
     * edited between the given dates
     *
     * @param dt1
     * @param dt2
     * @return
     */
    public HashMap<Long, ArrayList<Long>> getNewObservations(Date dt1, Date dt2) {
        // subtract one day from dt1
        dt1.setTime(dt1.getTime() - 86400000);

        // get observations with edit events before dt1
        HashMap<Long, ArrayList<Long>> map1 = getEditedObservations(null, dt1);

        // get observations with edit events before dt2
        HashMap<Long, ArrayList<Long>> map2 = getEditedObservations(null, dt2);

        // get observations between dt1 and dt2
        for (long idtype : map2.keySet()) {
            // Keeps, per observation type, the ids edited up to dt2 but not up to dt1. dt1 has
            // already been moved back one day (86400000 ms), and the caller's Date object itself
            // is changed. The result is the set of observations first edited in that window. A
            // type missing from map1 keeps all of its ids.
            ArrayList<Long> newIds = new ArrayList<>();
            for (long idelement : MapCompat.getOrDefault(map2, idtype, new ArrayList<>())) {
                if (!MapCompat.getOrDefault(map1, idtype, new ArrayList<>()).contains(idelement)) {
                    newIds.add(idelement);
                }
            }
            map2.put(idtype, newIds);
        }

        return map2;
    }

    /**
     * A null date leaves that side unbounded, and both bounds are inclusive. Types 1 to 4 are
     * always present as keys, even with an empty list.
     */
    public HashMap<Long, ArrayList<Long>> getEditedObservations(Date dt0, Date dt1) {
        HashMap<Long, ArrayList<Long>> map = new HashMap<>();

        String sql = "SELECT distinct r.elementto as idelement, o.idtype as idtype FROM tdtaelehistory as h INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) INNER JOIN tdtaelement as e on (e.idelement=o.idelement) WHERE NOT e.deleted ";
        if (dt0 != null) {
            sql += "AND eventdate >= " + Util.toSqlString(dt0, app.getTimeZone());
        }
        if (dt1 != null) {
            sql += "AND eventdate <= " + Util.toSqlString(dt1, app.getTimeZone());
        }

        List<DataRecord> recs = this.getDatastorage().executeQuery(sql, true).getResult();
        for (DataRecord rec : recs) {
            long idtype = rec.getLong("idtype");
            long idelement = rec.getLong("idelement");
            // The same element id is listed only once per type.
            ArrayList<Long> lst = MapCompat.getOrDefault(map, idtype, new ArrayList<Long>());
            if (!lst.contains(idelement)) {
                lst.add(idelement);
            }
            map.put(idtype, lst);
        }
        // if no result is set for an idtype from 1 to 4, set an empty result
        for (long ii = 1; ii <= 4; ii++) {
            if (!map.containsKey(ii)) {
                map.put(ii, new ArrayList<Long>());
            }
        }
        return map;
    }

    public int getLocationCount() {
        return isOpen() ? getDatastorage().getElementtypeCount("location") : 0;
    }

    public int getHistoryCount() {
        return isOpen() ? getDatastorage().getElementtypeCount("history") : 0;
    }

    /**
     * Builds the title, folder and last access line, then one indented line per project info
     * entry.
     */
    @Override
    public String toString() {
        CmsProject p = getProjectElement();
        StringBuilder sb = new StringBuilder();
        sb.append(this.getResourceText("ThemisProject.project2.text", app.getLocale()));
        sb.append(p.getTitle());
        sb.append(this.getResourceText("ThemisProject.directory.text", app.getLocale()));
        sb.append(getProjectFolder().getAbsolutePath());
        sb.append(this.getResourceText("ThemisProject.lastEntry.text", app.getLocale()));
        sb.append(Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
        LinkedHashMap<String, String> projectInfo = getProjectInfo();
        for (String k : projectInfo.keySet()) {
            sb.append("\n  ").append(k).append(": ").append(projectInfo.get(k));
        }
        return sb.toString();
    }

    public String getResourceText(String code) {
        return getResourceText(code, app.getLocale());
    }

    /**
     * The params fill the {0}, {1} ... placeholders of the resource text in order.
     */
    public String getResourceText(String code, String... params) {
        String s = getResourceText(code, app.getLocale());
        return MessageFormat.format(s, params);
    }

    /**
     * @return a LinkedHashMap that holds key/value pairs describing the opened
     * project
     */
    public LinkedHashMap<String, String> getProjectInfo() {
        // Holds one "count" + elementtype entry per element type, then the deleted count, access
        // dates, highest ids, project uuid and build. The map is empty when the project is not
        // open.
        LRULinkedHashMap map = new LRULinkedHashMap();
        if (this.isOpen()) {
            List<DataRecord> recs = this.getDatastorage().executeQuery("SELECT e.elementtype AS elementtype, count(e.idelement) AS count FROM tdtaElement AS e WHERE NOT e.deleted GROUP BY e.elementtype ORDER BY e.elementtype ", true).getResult();
            for (DataRecord rec : recs) {
                map.put("count" + rec.getString("elementtype"), rec.getString("count"));
            }
            DataRecord rec = this.getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaElement WHERE deleted", true).firstRow();
            // A count without GROUP BY returns one row.
            map.put("countdeleted", rec.getString("count"));
            map.put("datefirstaccess", Util.formatDate(this.getFirstAccessDate(), Util.DATETIME_READ, getTimeZone()));
            map.put("datelastaccess", Util.formatDate(this.getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
            map.put("maxidelement", Long.toString(this.getLastElementId()));
            map.put("maxidupload", Long.toString(this.getLastUploadId()));
            map.put("projectuuid", this.getProjectElement().getUUID().toString());
            // This is the same build number as the one in VERSION; keep both in step.
            map.put("themisbuild", Integer.toString(2219));
        }
        return map;
    }

    public boolean isSpecialApp() {
        return getLicenseLevel() == 5;
    }
}

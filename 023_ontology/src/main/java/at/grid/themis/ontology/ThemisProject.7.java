package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.ElementCache;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.gui.ImagePanel;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.ThemisElementCache;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ImageHelper;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class ThemisProject extends CmsApplication {

    public static final String VERSION = 6.2f + ("1".equals("") ? "" : ".1") + ("".equals("") ? "" : ".beta") + "-" + "2167";
    private boolean localProjectCopyRenamed = false;

    ThemisApplication app = ThemisApplication.getInstance();
    private String projectError = null;
    public ArrayList<Integer> yearsForStatistics = new ArrayList<>();

    /**
     * Collects the project statistics, starting from the values stored in the statistics file.
     *
     * @param forceAllYears
     * @param dosave
     * @return
     */
    public Properties getProjectStatistics(boolean forceAllYears, boolean dosave) {
        // Returns null when no project is open; otherwise it returns the merged properties without
        // writing them here.
        if (!isOpen()) {
            return null;
        }

        getLogger().info("updating project statistics");

        Properties stats = new Properties();
        File propsfile = getProjectStaticsFile();

        // load old values if available
        if (propsfile.isFile()) {
            try (FileReader reader = new FileReader(propsfile)) {
                stats.load(reader);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            }
            getFileAccess().setHidden(propsfile, true);
        }

        stats.setProperty("version", "2");
        stats.setProperty("project.dbversion", Integer.toString(getDatastorage().getDatabaseApplicationVersion()));
        stats.setProperty("count.plans", Integer.toString(getDatastorage().getElementtypeCount("plan")));
        stats.setProperty("count.buildings", Integer.toString(getDatastorage().getElementtypeCount("location", "tdtaelelocation", "building")));
        stats.setProperty("count.locations", Integer.toString(getDatastorage().getElementtypeCount("location")));

        DataRecord rec = getEventSearchResult().firstRow();
        stats.setProperty("last.event", rec != null ? rec.getString("meta_title") : "-");

        if (getProjectElement() != null) {
            stats.setProperty("access.creator", getProjectElement().getAttributeValue("meta_iduser_name"));
        }
        stats.setProperty("access.last-user", getUser().getUsername());
        stats.setProperty("access.last", Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
        stats.setProperty("access.first", Util.formatDate(getFirstAccessDate(), Util.DATETIME_READ, getTimeZone()));
        if (getProjectElement() != null) {
            stats.setProperty("project.id", getProjectElement().getAttributeValue("projectid"));
            stats.setProperty("project.title", getProjectElement().getAttributeValue("projecttitle"));
            stats.setProperty("project.number", getProjectElement().getAttributeValue("projectnumber"));
            File projectimagefile = getProjectElement().getUploadAttribute("projectimage").getFirstUploadItemFile();
            stats.setProperty("project.image", projectimagefile == null ? "" : projectimagefile.getName());
            stats.setProperty("project.uuid", getProjectElement().getUUID().toString());
        }
        int count = 0;
        HashMap<Long, ArrayList<Long>> observations = getEditedObservations(null, null);
        // Only observation types 1 and 2 go into the overall "count.observations" total; other
        // types are not counted here.
        for (int idtype : new Integer[]{1, 2}) {
            int typecount = 0;
            if (observations.containsKey((long) idtype)) {
                typecount = observations.get((long) idtype).size();
            }
            count += typecount;
            stats.setProperty("count.observations.type" + idtype, Integer.toString(typecount));
        }
        stats.setProperty("count.observations", Integer.toString(count));
        stats.setProperty("count.events", Integer.toString(getDatastorage().getElementtypeCount("event")));
        // Open tasks are observations with status 1 whose real type is 4 or 1, as applied by the
        // filter.
        ThemisFilter f = new ThemisFilter(app, false);
        f.setStatus(1, this);
        f.getObsRealType().addListOr(4L, 1L);
        stats.setProperty("count.opentasks", Integer.toString(f.getFilteredObservationIds().size()));

        // The earliest due date among observations that are not done and not deleted; "done IS
        // NULL" counts as not done.
        rec = getDatastorage().executeQuery("SELECT min(duedate) AS nextduedate FROM tdtaeleobservation WHERE duedate IS NOT null AND (NOT done OR done IS NULL) AND NOT idelement IN (select idelement from tdtaelement where deleted) ", true).firstRow();
        String dt = rec != null ? Util.formatDate(rec.getDate("nextduedate", getTimeZone()), Util.DATE_READ, getTimeZone()) : "-";
        stats.setProperty("next.duedate", dt);
        // event count, check count, observation count, new observation count per year
        ArrayList<Integer> yearsToProcess = new ArrayList<>();
        // forceAllYears covers every calendar year from the first to the last event date,
        // inclusive; with no events, no years are processed. Otherwise only the years in
        // yearsForStatistics are used.
        if (forceAllYears) {
            Pair<Date, Date> range = getEventDateRange();
            Calendar cal = new GregorianCalendar();

            if (range.value1 != null && range.value2 != null) {
                cal.setTime(range.value1);
                int year1 = cal.get(Calendar.YEAR);
                cal.setTime(range.value2);
                int year2 = cal.get(Calendar.YEAR);
                for (int yy = year1; yy <= year2; yy++) {
                    yearsToProcess.add(yy);
                }
            }
        } else {
            yearsToProcess.addAll(yearsForStatistics);
        }
        for (int year : yearsToProcess) {
            stats.setProperty("count.events." + year,
                    Integer.toString(getDatastorage().getElementtypeCount("event",
                            getDefaultElement("event").getTablename(),
                            "date >= '" + year + "-01-01' AND " + "date <= '" + year + "-12-31'")));
            stats.setProperty("count.checks." + year,
                    Integer.toString(getDatastorage().getElementtypeCount("history", getDefaultElement("history").getTablename(),
                            "eventdate >= '" + year + "-01-01' AND " + "eventdate <= '" + year + "-12-31'")));
            // January 1 through December 31 of the year, both at midnight local time.
            Date dt1 = new GregorianCalendar(year, 0, 1).getTime();
            Date dt2 = new GregorianCalendar(year, 11, 31).getTime();
            // Edited observations are counted up to the end of the year with no start date, so
            // this count is cumulative. New observations below are limited to the year itself.
            observations = getEditedObservations(null, dt2);

            count = 0;
            for (long idtype : observations.keySet()) {
                count += observations.get(idtype).size();
                stats.setProperty("count.observations.type" + idtype + "." + year, Integer.toString(observations.get(idtype).size()));
            }
            stats.setProperty("count.observations." + year, Integer.toString(count));
            observations = getNewObservations(dt1, dt2);
            count = 0;
            for (long idtype : observations.keySet()) {
                count += observations.get(idtype).size();
                stats.setProperty("count.newobservations.type" + idtype + "." + year, Integer.toString(observations.get(idtype).size()));
            }
            stats.setProperty("count.newobservations." + year, Integer.toString(count));
        }

        return stats;
    }

    /**
     * Disabling external general and parameter entities keeps the parser from loading files or
     * URLs that an entry's DTD refers to.
     */
    public static Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException { // load the document
        InputStream inputStream = zip.getInputStream(entry);
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(inputStream);
        Util.closeStream(inputStream);
        return doc;
    }

    public static int getSoftwareVersion() {
        // With VERSION "6.2.1-2167" the part before "-" is "6.2.1", and splitting on dots gives 6,
        // 2 and 1; the third number is ignored, so the result is 602.
        String[] v1 = VERSION.split("-"); // VERSION-BUILD
        String[] v2 = v1[0].split("\\."); // major.minor...

        // major * 100 + minor, so that v1.22 < v2.4
        int v = Integer.parseInt(v2[0]) * 100;
        if (v2.length > 1) {
            v += Integer.parseInt(v2[1]);
        }
        return v;
    }

    /**
     * A missing "project.version" property counts as 403. Larger stored values are scaled down, so
     * 60201 becomes 602 and 602 stays 602. A non-numeric value throws NumberFormatException.
     */
    public int getProjectVersion () {
        String v = getProjectProperty("project.version");
        if (v == null) return 403;
        int vInt = Integer.parseInt(v);
        if (vInt > 9999) {
            vInt = vInt/100;
        }
        return vInt;
    }
    public String getProjectError() {
        return projectError;
    }

    @Deprecated
    public boolean showAttribute(String col) {
        // columns that are hidden unless explicitly shown
        String[] defaultFalse = {"title", " control", "measure", "quantity", "locDimension", "freetext1", "freetext2", "freetext3", "risk"};
        for (String c : defaultFalse) {
            if (c.equals(col)) {
                return "show".equals(getProjectProperty("observationtable.column." + col, "hide"));
            }
        }
        return "show".equals(getProjectProperty("observationtable.column." + col, "show"));
    }

    public void setAttributeVisibility(String col, boolean v) {
        setProjectProperty("observationtable.column." + col, v ? "show" : "hide", true);
    }

    public ArrayList<String> getObservationListAttributes() {
        // Each call returns a new, modifiable list, so callers may change it and store it back
        // with setObservationListAttributes.
        String atts = getProjectProperty("observationtable.display", "fullnumber,location,observationtitle,plan,duedate,done,control");
        if (atts != null && !"".equals(atts)) {
            return new ArrayList<>(Arrays.asList(atts.split(",")));
        }
        return new ArrayList<>();
    }

    public void setObservationListAttributes(List<String> atts) {
        setProjectProperty("observationtable.display", String.join(",", atts), true);
    }

    /**
     * Moves an attribute of the observation list; both indexes start at 1.
     */
    public void moveObservationListAttribute(int fromIndex, int toIndex) {
        List<String> atts = getObservationListAttributes();
        if (fromIndex >= 1 && fromIndex <= atts.size() && toIndex >= 1 && toIndex <= atts.size()) {
            String item = atts.get(fromIndex - 1);
            atts.remove(fromIndex - 1);
            atts.add(toIndex - 1, item);
            // Indexes outside 1..size are ignored silently. Example: moving 1 to 3 in [a,b,c]
            // gives [b,c,a].
            setObservationListAttributes(atts);
        }
    }

    public String getTableAttribute(String col) {
        // When the property is absent, the result is the literal string "null", not a null
        // reference.
        return getProjectProperty("observationtable.attribute." + col, "null");
    }

    public void setTableAttribute(String tableColumn, String v) {
        setProjectProperty("observationtable.attribute." + tableColumn, v, true);
    }

    public ArrayList<String> getLocationTableColumns() {
        // Each entry has the form code:width:type, for example "locnumber:30:integer".
        String attstr = getProjectProperty("table.location.columns", "locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
        return new ArrayList<>(Arrays.asList(attstr.split(",")));
    }

    public ArrayList<String> getLocationTableColumnCodes() {
        String attstr = getProjectProperty("table.location.columns", "locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
        ArrayList<String> codes = new ArrayList<>();
        // each column is code:width:type
        for (String c : Arrays.asList(attstr.split(","))) {
            // Only the part before the first colon is kept, so "plan:70:string" yields "plan".
            codes.add(c.split(":")[0]);
        }
        return codes;
    }

    public void setLocationTableColumnCodes(ArrayList<String> cols) {
        getLocationTableColumns();
        String atts = String.join(",", cols);
        setProjectProperty("table.location.columns", atts);
    }

    public void setLocationTableColumns(ArrayList<String> cols) {
        String atts = String.join(",", cols);
        setProjectProperty("table.location.columns", atts);
    }

    @Deprecated
    public ArrayList<String> getObservationTableColumns() {
        // An empty property yields a list with one empty string, not an empty list.
        String attstr = getProjectProperty("table.observation.columns", "");
        return new ArrayList<>(Arrays.asList(attstr.split(",")));
    }

    public void clearError() {
        projectError = null;
    }

    public void addError(String s) {
        // Only one error is kept; a new one replaces the previous one.
        projectError = s;
    }

    public String getErrorMessage() {
        return getResourceText(projectError);
    }

    public boolean hasError() {
        // An empty message counts as no error.
        return projectError != null && !projectError.isEmpty();
    }

    public static HashMap<String, Image> icons = new HashMap<>();
    private static HashMap<String, BufferedImage> icons35px = new HashMap<>();

    /**
     * The cache is checked first. Otherwise the icon is read from the open project's "icon"
     * uploads, and null is returned if the file is missing or reading fails.
     */
    public static Image getIconImage(String fn) {
        Image img = icons.get(fn);
        if (img == null) {
            try {
                File iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", fn);
                if (iconFile != null && iconFile.isFile()) {
                    img = ImagePanel.readIcon(iconFile);
                } else {
                    ThemisApplication.getInstance().getProject().getLogger().warning("Cannot load icon: " + (iconFile == null ? "NULL" : iconFile.getName()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return img;
    }

    public static BufferedImage getIconImage35px(String fn) {
        BufferedImage img = icons35px.get(fn);
        if (img == null) {
            try {
                File iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", fn);
                if (iconFile != null && iconFile.exists() && iconFile.isFile()) {
                    img = ImageHelper.loadImage(iconFile);
                } else {
                    // fall back to a bundled resource
                    img = ImageHelper.loadImage(ThemisProject.class.getResource(fn));
                }
                // Only loaded images are resized to 35x35 and cached, so a failed lookup is
                // retried on the next call.
                if (img != null) {
                    img = Util.resizeImage(img, 35, 35);
                    icons35px.put(fn, img);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return img;
    }

    public ArrayList<File> getProjects(File folder, boolean includeSub) {
        return getProjects(folder, includeSub, 0, new Date().getTime());
    }

    public ArrayList<File> getProjects(File folder, boolean includeSub, int level, long milis) {
        ArrayList<File> projects = new ArrayList<>();
        // search at most 5 levels deep
        if (level > 5) {
            return projects;
        }
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is not a directory or cannot be read.
        if (files == null) {
            return projects;
        }
        for (File f : files) {
            // A project folder is collected but never searched further for nested projects.
            if (isProjectFolder(f)) {
                projects.add(f);
            } else if (f.isDirectory() && includeSub) {
                projects.addAll(getProjects(f, includeSub, level + 1, milis));
            }
        }
        return projects;
    }

    public boolean isUploadImageEditable(UploadItem item) {
        if (item == null) {
            return false;
        }
        CmsEvent ev = getSelectionManager().getCurrentEvent();
        // Without a current event, nothing is editable, even for unsaved items.
        if (ev == null) {
            return false;
        }
        long idHistory = item.getIdelement();
        // not saved yet
        if (idHistory < 0L) {
            return true;
        }
        ArrayList<Long> eventIds = getDatastorage().getRelationIds(idHistory, "historyevent", true);
        // The image is editable unless the first event linked to its history entry is signed.
        return eventIds.isEmpty() || !isEventSigned(eventIds.get(0).longValue());
    }

    ThemisElementCache themiscache = new ThemisElementCache(this);

    public ElementCache getCache() {
        return themiscache;
    }

    /**
     * checkout project to a local copy.
     *
     * @param themisFile
     * @param ph
     * @return null if no error, else an error code
     */
    public String checkoutProject(ThemisFolder themisFile, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ph.switchToDeterminate(6);
        if ( !themisFile.isProject()) {
            return "error.checkoutproject.not-a-project";
        }
        if (themisFile.isLocal()) {
            return "error.checkoutproject.already-checkedout";
        }
        
        if (themisFile.hasProjectLock()) {
            return "error.checkoutproject.project-in-use";
        }
        
        if (themisFile.isServerAccess()) {
            return "error.checkoutproject.server-project-no-checkout";
        }
        
        if (this.isOpen()) {
            return "error.checkoutproject.a-project-is-open";
        }
        
        File dbfile_project = themisFile.getDatabaseFile();
        File dbfile_renamed = new File(dbfile_project.getAbsolutePath() + "_orig");
        
        ThemisProjectProperties props = new ThemisProjectProperties(themisFile);
        // A project from before build 1905 that has no data/history folder is opened and closed
        // once, without trigger, export or prompts, before copying.
        if (props.getThemisBuildNr() < 1905) {
            File history = new File (props.getProjectFolder(), "data/history");
            if (!history.isDirectory()) {
                open(themisFile, null, null, false, false, false, false, false, null);
                close(new Closing().withoutTrigger().withoutExport().withoutAsking(),null);
            }
        }

        ph.increaseProgress(1);
        
        // A locked local copy already exists, so the user chooses what to do with it before
        // anything is copied.
        if (themisFile.hasLocalLock() && themisFile.getLocalLock().isLocked()) {
            themisFile.getLocalLock().toString();
            int result = app.getDialog().showInfoOptionDialog("dialog.network.use-local-copy-ask", "dialog.network.title",
                    new Object[]{getResourceText("text.cancel"), getResourceText("dialog.network.use-local-copy"),
                        getResourceText("dialog.network.delete-local-copy"), getResourceText("dialog.network.use-remote")});
            switch (result) {
                case 0: // CANCEL
                    reset();
                    // Cancel resets and returns null, so the caller cannot tell it apart from
                    // success.
                    return null;
                case 1: // USE LOCAL
                    return null;
                case 2: // DELETE
                    themisFile.deleteLocal();
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                    break;
                case 3: // RENAME COPY
                    // The existing local folder is moved aside to "<name>_copy", and the flag
                    // records this.
                    getFileAccess().rename(themisFile.getLocalProjectFolder(), new File(themisFile.getLocalProjectFolder().getParentFile(), themisFile.getLocalProjectFolder().getName() + "_copy"));
                    localProjectCopyRenamed = true;
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                    break;
            }
        } else {
            // When no local copy is locked, an earlier "_orig" database is renamed back so it can
            // serve as the project database again.
            getFileAccess().rename(dbfile_renamed, dbfile_project);
        }

        File localProjectFolder = themisFile.getLocalProjectFolder();
        localProjectFolder.mkdirs();
        
        // A leftover "_orig" is kept as "_orig1" to "_orig10", using the first free name. If all
        // ten exist, "_orig0" is overwritten.
        if (dbfile_renamed.isFile()) { // rename db_orig to db_orig1 .. db_orig10, else to db_orig0
            int renamecounter = 1;
            String renamebase = dbfile_renamed.getName();
            File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
            while (dbfile_renamed_bak.isFile() && renamecounter < 10) {
                renamecounter++;
                dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
            }
            if (dbfile_renamed_bak.isFile()) {
                dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + 0);
                dbfile_renamed_bak.delete();
            }
            getFileAccess().rename(dbfile_renamed, dbfile_renamed_bak);
        }
        // The project database is renamed to "_orig" while it is checked out, and the local copy
        // is made from that renamed file.
        boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
        if (!renameSuccess) {
            reset();
            return "error.network.cannot-rename-db-orig";
        }
        
        ph.increaseProgress(1);
        getLogger().finer("Copying database to a local folder: '" + localProjectFolder.getAbsolutePath() + "'");
        if (!getFileAccess().copy(dbfile_renamed, themisFile.getLocalDatabaseFile())) {
            return "error.checkoutproject.cannot-copy-database";
        }
        
        // Locks are created only after the database copy has succeeded.
        themisFile.createLocalLock();
        themisFile.createProjectLock();

        // A missing or uncopyable statistics file does not stop the checkout.
        try { // also copy statistics file
            File projectStatFile = new File(themisFile.getProjectFolder(), "statistics.properties");
            File localStatFile = new File(themisFile.getLocalProjectFolder(), "statistics.properties");
            Util.copy(projectStatFile, localStatFile);
        } catch (IOException ex) {
        }
        if (this.isOpen()) {
            for (CmsElementSummary plan : getPlans()) {
                CmsPlan p = ((CmsPlan) this.loadElement(plan.getId(), this.getUser()));
            }
        } else {
            File targetFolder = new File(themisFile.getLocalDataFolder(), "planfile");
            File sourceFolder = new File(themisFile.getProjectDataFolder(), "planfile");
            getFileAccess().copy(sourceFolder, targetFolder);
        }
        ph.increaseProgress(1);

        if (this.isOpen()) {
            for (CmsBasicElement icon : getIcons()) {
                CmsIcon ic = (CmsIcon) this.loadElement(icon.getId(), this.getUser());
            }
        } else {
            File targetFolder = new File(themisFile.getLocalDataFolder(), "icon");
            File sourceFolder = new File(themisFile.getProjectDataFolder(), "icon");
            getFileAccess().copy(sourceFolder, targetFolder);
        }
        ph.increaseProgress(1);
        
        if (this.isOpen()) {
            for (CmsElementSummary doc : getDocuments()) {
                CmsInfo info = (CmsInfo) this.loadElement(doc.getId(), this.getUser());
            }
        } else {
            File targetFolder = new File(themisFile.getLocalDataFolder(), "info");
            File sourceFolder = new File(themisFile.getProjectDataFolder(), "info");
            getFileAccess().copy(sourceFolder, targetFolder);
        }
        ph.increaseProgress(1);
        
        File targetFolder = new File(themisFile.getLocalDataFolder(), "history");
        if (this.isOpen()) {
            // only the files of the latest history entry of each observation
            String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n"
                    + "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n"
                    + "order by idobservation,eventdate desc, timehours desc";
            List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();
            ArrayList<String> filenames = new ArrayList<>();
            long prevObs = -1;
            long prevHist = -1;
            for (DataRecord rec : recs) {
                long idobs = rec.getLong("idobservation");
                long idhist = rec.getLong("idhistory");
                String filename = rec.getString("path");
                // For each observation, every file of its first, latest history entry is kept.
                // Example: if observation 7 has history 20 with two files and an older history 15,
                // only the two files of 20 are copied.
                if (idobs != prevObs) {
                    filenames.add(filename);
                    prevObs = idobs;
                    prevHist = idhist;
                } else if (idhist == prevHist) {
                    filenames.add(filename);
                }
            }

            for (String fn : filenames) {
                getFileAccess().copy(new File(themisFile.getProjectDataFolder(), "history/" + fn), new File(targetFolder, fn));
            }
        } else {
            File sourceFolder = new File(themisFile.getProjectDataFolder(), "history");
            getFileAccess().copy(sourceFolder, targetFolder);
        }
        ph.increaseProgress(1);
        return null;
    }

    private File themisFileDirectAccess = null;

}

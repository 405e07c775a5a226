package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.util.Pair;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisListAttribute;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.Util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public final class ThemisProject extends CmsApplication {

    /**
     * Evaluates to "6.3.5-2219": the float appends as "6.3", the first test is false so ".5" is
     * added, and the second is true so nothing is added.
     */
    public static final String VERSION = new StringBuilder().append(6.3F).append("".equals("5") ? "" : ".5")
            .append("".equals("") ? "" : ".beta").append("-").append(2219).toString();

    ThemisApplication app = ThemisApplication.getInstance();


    private String projectError = null;


    /**
     * A missing level is stored as 10 and returned, and a negative level is raised to 0. A
     * non-numeric stored value throws NumberFormatException.
     */
    public int getLicenseLevel() {

        String level = getProjectProperty("license.level", null);
        if (level == null) {
            setLicenseLevel(10);
            return 10;
        }
        int result = Integer.parseInt(level);
        if (result < 0) {
            result = 0;
        }
        return result;

    }


    void setLicenseLevel(int licenseLevel) {
        setProjectProperty("license.level", Integer.toString(licenseLevel));
    }


    /**
     * Always false in this class.
     */
    public boolean isEditFutureData() {
        return false;
    }


    /**
     * An open project works on the local copy, which is seeded from the project folder's copy on
     * first use. A closed project reads the project folder's copy directly. A failed copy is only
     * logged, and the local file is still returned.
     */
    public File getStatisticsFile() {

        ThemisFolder tf = getThemisFolder();
        File fLocal = getLocalStatisticsFile(tf);
        File fProject = getProjectStatisticsFile(tf);

        if (isOpen()) {
            if (fLocal == null || !fLocal.isFile()) {
                try {
                    Util.copy(fProject, fLocal);
                } catch (IOException ex) {
                    ThemisLogger.showStackTrace(ex);
                }
            }
            return fLocal;

        } else {
            return fProject;
        }

    }


    public File getLocalStatisticsFile(ThemisFolder tf) {
        if (tf == null) {
            return null;
        }
        return new File(tf.getLocalProjectFolder(), "statistics.properties");
    }


    public File getProjectStatisticsFile(ThemisFolder tf) {
        if (tf == null) {
            return null;
        }
        return new File(tf.getProjectFolder(), "statistics.properties");
    }


    /**
     * A missing file gives empty properties. Read errors are logged and whatever was loaded is
     * returned.
     */
    public Properties getProjectStatistics() {
        Properties stats = new Properties();

        File propsfile = getStatisticsFile();
        if (propsfile.isFile()) {
            try (FileInputStream fis = new FileInputStream(propsfile)) {
                stats.load(fis);
            } catch (Exception ex) {
                ThemisApplication.getLogger().severe("Cannot read statistics");
            }
        }
        return stats;
    }


    public Properties createStatistics() {
        File fOut = getLocalStatisticsFile(getThemisFolder());
        return createStatistics(fOut);
    }


    /**
     * Returns null when the project is not open or fOut is null. Returns empty properties without
     * writing anything when the project element is missing.
     */
    public Properties createStatistics(File fOut) {

        if (!isOpen()) {
            return null;
        }

        if (fOut == null) {
            return null;
        }

        getLogger().info("updating project statistics...");

        Properties statsOld = getProjectStatistics();
        Properties stats = new Properties();

        CmsProject prj = getProjectElement();
        if (prj == null) {
            ThemisApplication.getLogger().severe("Project element is NULL, aborting");
            return stats;
        }

        // year0 is the year of the first event, or the current year if there is none. The loops
        // below cover year0 through year1 inclusive.
        Pair<Date, Date> eventDateRange = getEventDateRange();
        Calendar cal = new GregorianCalendar();
        int year0 = 0;
        if (eventDateRange.value1 != null) {
            cal.setTime(eventDateRange.value1);
            year0 = cal.get(Calendar.YEAR);
        }

        cal.setTime(new Date());
        int year1 = cal.get(Calendar.YEAR);
        if (year0 == 0) {
            year0 = year1;
        }

        ThemisFilter filter = new ThemisFilter(app, false);
        stats.setProperty("version", Integer.toString(3));
        stats.setProperty("project.dbversion", Integer.toString(getDatastorage().getDatabaseApplicationVersion()));

        ThemisFolder tf = getThemisFolder();
        stats.setProperty("project.title", getProjectElement().getAttributeValue("projecttitle"));
        stats.setProperty("project.number", getProjectElement().getAttributeValue("projectnumber"));
        File projectimagefile = getProjectElement().getUploadAttribute("projectimage").getFirstUploadItemFile();
        stats.setProperty("project.image", projectimagefile==null ? "" : projectimagefile.getName());
        stats.setProperty("project.uuid", getProjectElement().getUUID().toString());
        stats.setProperty("project.folder", tf.getProjectFolder().getParentFile().getAbsolutePath());
        stats.setProperty("project.filename", tf.getProjectFolder().getName());

        DataRecord rec = getEventSearchResult().firstRow();
        String dt = (rec == null) ? "-" : Util.formatDate(rec.getDate("date", getTimeZone()), Util.DATE_READ, getTimeZone());
        stats.setProperty("history.lastevent", dt);
        stats.setProperty("history.creator", prj.getAttributeValue("meta_iduser_name"));
        stats.setProperty("history.creationdate", Util.formatDate(getFirstAccessDate(), Util.DATE_READ, getTimeZone()));
        stats.setProperty("history.lastuser", getUser().getUsername());
        stats.setProperty("history.lastaccess", Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));


        String sql = "SELECT min(o.duedate) AS nextduedate "
                + "FROM tdtaeleobservation AS o "
                + "INNER JOIN tdtaElement AS e ON (e.idElement=o.idElement AND NOT e.deleted) "
                + "WHERE o.duedate IS NOT null AND (NOT o.done OR o.done IS NULL) ";
        rec = getDatastorage().executeQuery(sql, true).firstRow();
        dt = (rec == null) ? "-" : Util.formatDate(rec.getDate("nextduedate", getTimeZone()), Util.DATE_READ, getTimeZone());
        stats.setProperty("history.nextduedate", dt);


        // stats holds no "annual.firstyear" yet at this point, so this yields year0, and the
        // carried-over prefixes below are empty.
        int year0stats = Util.parseInt(stats.getProperty("annual.firstyear", Integer.toString(year0)), year0);

        ArrayList<String> annualEvent = getAnnualDataFromStatistics(statsOld, "events", year0, year0stats);
        ArrayList<String> annualCheckedObservation = getAnnualDataFromStatistics(statsOld, "checkedobservations", year0, year0stats);
        ArrayList<String> annualObservation = getAnnualDataFromStatistics(statsOld, "observations", year0, year0stats);
        ArrayList<String> annualObservation1 = getAnnualDataFromStatistics(statsOld, "observations.1", year0, year0stats);
        ArrayList<String> annualObservation2 = getAnnualDataFromStatistics(statsOld, "observations.2", year0, year0stats);
        ArrayList<String> annualObservation3 = getAnnualDataFromStatistics(statsOld, "observations.3", year0, year0stats);
        ArrayList<String> annualObservation4 = getAnnualDataFromStatistics(statsOld, "observations.4", year0, year0stats);
        ArrayList<String> annualNewObservation = getAnnualDataFromStatistics(statsOld, "newobservations", year0, year0stats);
        ArrayList<String> annualNewObservation1 = getAnnualDataFromStatistics(statsOld, "newobservations.1", year0, year0stats);
        ArrayList<String> annualNewObservation2 = getAnnualDataFromStatistics(statsOld, "newobservations.2", year0, year0stats);
        ArrayList<String> annualNewObservation3 = getAnnualDataFromStatistics(statsOld, "newobservations.3", year0, year0stats);
        ArrayList<String> annualNewObservation4 = getAnnualDataFromStatistics(statsOld, "newobservations.4", year0, year0stats);

        // Each pass appends exactly one entry to every annual list, so the lists stay aligned by
        // year.
        for (int year = year0; year <= year1; year++) {

            Date dt1 = new GregorianCalendar(year, 0, 1).getTime();
            Date dt2 = new GregorianCalendar(year, 11, 31).getTime();

            // events dated within the year
            int countEvents = getDatastorage().getElementtypeCount(
                    "event",
                    getDefaultElement("event").getTablename(),
                    "date >= '" + year + "-01-01' AND date <= '" + year + "-12-31'");
            annualEvent.add(Integer.toString(countEvents));

            // history entries with an event date within the year
            int countHistories = getDatastorage().getElementtypeCount(
                    "history",
                    getDefaultElement("history").getTablename(),
                    "eventdate >= '" + year + "-01-01' AND eventdate <= '" + year + "-12-31'");
            annualCheckedObservation.add(Integer.toString(countHistories));

            // observations edited up to the end of the year, per type
            HashMap<Long, ArrayList<Long>> observations = getEditedObservations(null, dt2);
            int countTotalObs = 0;
            countTotalObs += observations.get(1L).size();
            annualObservation1.add(Integer.toString(observations.get(1L).size()));
            countTotalObs += observations.get(2L).size();
            annualObservation2.add(Integer.toString(observations.get(2L).size()));
            countTotalObs += observations.get(3L).size();
            annualObservation3.add(Integer.toString(observations.get(3L).size()));
            countTotalObs += observations.get(4L).size();
            annualObservation4.add(Integer.toString(observations.get(4L).size()));
            annualObservation.add(Integer.toString(countTotalObs));

            // new observations within the year, per type
            observations = getNewObservations(dt1, dt2);
            int countNewObs = 0;
            countNewObs += observations.get(1L).size();
            annualNewObservation1.add(Integer.toString(observations.get(1L).size()));
            countNewObs += observations.get(2L).size();
            annualNewObservation2.add(Integer.toString(observations.get(2L).size()));
            countNewObs += observations.get(3L).size();
            annualNewObservation3.add(Integer.toString(observations.get(3L).size()));
            countNewObs += observations.get(4L).size();
            annualNewObservation4.add(Integer.toString(observations.get(4L).size()));
            annualNewObservation.add(Integer.toString(countNewObs));

        }

        stats.setProperty("annual.events", String.join(",", annualEvent));
        stats.setProperty("annual.checkedobservations", String.join(",", annualCheckedObservation));
        stats.setProperty("annual.observations", String.join(",", annualObservation));
        stats.setProperty("annual.observations.1", String.join(",", annualObservation1));
        stats.setProperty("annual.observations.2", String.join(",", annualObservation2));
        stats.setProperty("annual.observations.3", String.join(",", annualObservation3));
        stats.setProperty("annual.observations.4", String.join(",", annualObservation4));
        stats.setProperty("annual.newobservations", String.join(",", annualNewObservation));
        stats.setProperty("annual.newobservations.1", String.join(",", annualNewObservation1));
        stats.setProperty("annual.newobservations.2", String.join(",", annualNewObservation2));
        stats.setProperty("annual.newobservations.3", String.join(",", annualNewObservation3));
        stats.setProperty("annual.newobservations.4", String.join(",", annualNewObservation4));

        // The stored first year is the earlier of the two, so a later run still knows where the
        // annual lists start.
        stats.setProperty("annual.firstyear", Integer.toString(Math.min(year0, year0stats)));


        stats.setProperty("count.buildings", Integer.toString(getDatastorage().getElementtypeCount("location", "tdtaelelocation", "building")));
        stats.setProperty("count.plans", Integer.toString(getDatastorage().getElementtypeCount("plan")));
        stats.setProperty("count.events", Integer.toString(getDatastorage().getElementtypeCount("event")));
        stats.setProperty("count.locations", Integer.toString(getDatastorage().getElementtypeCount("location")));
        stats.setProperty("count.checks", Integer.toString(getDatastorage().getElementtypeCount("observation", "tdtaeleobservation", "idtype=2")));

        ArrayList<String> lists = new ArrayList<>();
        ArrayList<ThemisAttribute> tas = new ArrayList<>();

        app.getSettings().getObservationAttributes().stream()
                .filter(ta1 -> (ta1.isUsed() && ta1.getTypeId() == ThemisAttribute.Type.LIST))
                .forEach(ta1 -> tas.add(ta1));

        app.getSettings().getLocationAttributes().stream()
                .filter(ta1 -> (ta1.isUsed() && ta1.getTypeId() == ThemisAttribute.Type.LIST))
                .forEach(ta1 -> tas.add(ta1));

        for (ThemisAttribute ta : tas) {

            // Only real list attributes are counted, and "repeatunit" is excluded.
            if (!(ta instanceof ThemisListAttribute) || "repeatunit".equals(ta.getId())) {
                continue;
            }

            // Keys take the form list.<letter><id>.<termId>.count and
            // list.<letter><id>.<termId>.term, plus list.<letter><id>.ids and
            // list.<letter><id>.term.
            String listCode = "list." + ta.getTargetLetter(false) + ta.getId() + ".";
            String targettable = ta.getTargetCode();
            String keytable = ((ThemisListAttribute) ta).getTablename();
            KeyAttribute cmsatt = (KeyAttribute) ta.getCmsAttribute();
            String field = cmsatt.getField();

            // Counts non-deleted elements per list term, in the key table's sort order, so the ids
            // string keeps that order.
            sql = "SELECT t." + field + " AS id,ll." + keytable + "term AS term,count(t.idelement) AS count "
                    + "FROM tdtaEle" + targettable + " AS t "
                    + "INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement AND NOT e.deleted) "
                    + "INNER JOIN tkey" + keytable + " AS l ON (t." + field + "=l.id" + keytable + ") "
                    + "INNER JOIN tkey" + keytable + "lng AS ll ON (t." + field + "=ll.id" + keytable + ") "
                    + "GROUP BY t." + field + ",ll." + keytable + "term "
                    + "ORDER BY l." + keytable + "sort";

            List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();

            List<String> listIds = new ArrayList<>();
            for (DataRecord recList : recs) {
                listIds.add(recList.getString("id"));
                stats.setProperty(listCode + recList.getInt("id") + ".count", recList.getString("count"));
                stats.setProperty(listCode + recList.getInt("id") + ".term", recList.getString("term"));
            }
            // Lists with no used terms are left out of "list" entirely.
            if (!recs.isEmpty()) {
                lists.add(ta.getTargetLetter(false) + ta.getId());
                stats.setProperty(listCode + "ids", String.join(",", listIds));
                stats.setProperty(listCode + "term", ta.getLabel());
            }
        }
        stats.setProperty("list", String.join(",", lists));


        int countOpenIssues = 0;
        // Status 1 combined with real type 1 gives the open defects.
        filter.setStatus(1, this);
        filter.getObsRealType().set(1L);
        int count = filter.getFilteredObservationIds().size();
        stats.setProperty("count.open.defects", Integer.toString(count));
        countOpenIssues += count;

        filter.getObsRealType().set(4L);
        // Drops the result computed for type 1, so the count is re-run for type 4.
        filter.resetSearchResult();
        count = filter.getFilteredObservationIds().size();
        stats.setProperty("count.open.tasks", Integer.toString(count));
        countOpenIssues += count;


        // A failed or unreadable image only loses "project.image.base64". ImageIO.read returns
        // null for unsupported formats, and the resulting exception is caught here.
        File fImage = prj.getUploadAttribute("projectimage").getFirstUploadItemFile();
        if (fImage != null) {

            try {
                final int MAX_WIDTH = 120;

                BufferedImage original = ImageIO.read(fImage);
                int origW = original.getWidth();
                // Keeps the aspect ratio at a width of 120. For example, 600x400 becomes 120x80.
                // Images narrower than 120 are enlarged.
                double scale = (double) MAX_WIDTH / origW;

                int newW = (int) Math.round(origW * scale);
                int newH = (int) Math.round(original.getHeight() * scale);

                // Plain RGB without alpha, so the JPEG writer accepts the image.
                BufferedImage thumb = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = thumb.createGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2d.drawImage(original, 0, 0, newW, newH, null);
                g2d.dispose();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(thumb, "jpg", baos);
                byte[] bytes = baos.toByteArray();
                String result = Base64.getEncoder().encodeToString(bytes);

                stats.setProperty("project.image.base64", result);
            } catch (Exception ex) {
                ThemisLogger.showStackTrace(ex);
            }
        }


        // the same values again under the older key names
        stats.setProperty("access.creator", stats.getProperty("history.creator"));
        stats.setProperty("access.last-user", stats.getProperty("history.lastuser"));
        stats.setProperty("access.last", stats.getProperty("history.lastaccess"));
        stats.setProperty("access.first", stats.getProperty("history.creationdate"));
        stats.setProperty("last.event", stats.getProperty("history.lastevent"));
        stats.setProperty("next.duedate", stats.getProperty("history.nextduedate"));
        // The sum of the open defects and open tasks counted above.
        stats.setProperty("count.opentasks", Integer.toString(countOpenIssues));


        // The last entry is the current year's cumulative count. The lists are empty when the
        // first event lies in a future year, which leaves year0 above year1, and then these keys
        // are not written.
        int idx = annualObservation.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations", annualObservation.get(idx));
        }
        idx = annualObservation1.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations.type1", annualObservation1.get(idx));
        }
        idx = annualObservation2.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations.type2", annualObservation2.get(idx));
        }
        idx = annualObservation3.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations.type3", annualObservation3.get(idx));
        }
        idx = annualObservation4.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations.type4", annualObservation4.get(idx));
        }

        for (int year = year0; year <= year1; year++) {
            // The lists start at year0, so this maps a year to its entry.
            int idx0 = year - year0;
            stats.setProperty("count.events." + year, annualEvent.get(idx0));
            stats.setProperty("count.checks." + year, annualCheckedObservation.get(idx0));
            stats.setProperty("count.newobservations." + year, annualNewObservation.get(idx0));
            stats.setProperty("count.newobservations.type1." + year, annualNewObservation1.get(idx0));
            stats.setProperty("count.newobservations.type2." + year, annualNewObservation2.get(idx0));
            stats.setProperty("count.newobservations.type3." + year, annualNewObservation3.get(idx0));
            stats.setProperty("count.newobservations.type4." + year, annualNewObservation4.get(idx0));
            stats.setProperty("count.observations." + year, annualObservation.get(idx0));
            stats.setProperty("count.observations.type1." + year, annualObservation1.get(idx0));
            stats.setProperty("count.observations.type2." + year, annualObservation2.get(idx0));
            stats.setProperty("count.observations.type3." + year, annualObservation3.get(idx0));
            stats.setProperty("count.observations.type4." + year, annualObservation4.get(idx0));
        }


        // A failed write is only logged. The folder cache and statistics.xml below are still
        // updated, and stats is still returned.
        try (FileWriter fw = new FileWriter(fOut)) {
            stats.store(fw, "Saved " + Util.formatDate(new Date(), Util.DATETIME_READ, getTimeZone()) + " by " + getUser().getUsername());

        } catch (Exception ex) {
            ThemisLogger.showStackTrace(ex);
        }


        // The folder keeps the new figures in memory even if the file could not be written.
        getThemisFolder().setStatistics(stats);


        // statistics.xml is written next to fOut and holds all events and the defects matched by
        // the defect filter.
        Element root = new Element("projectdata");
        Document doc = new Document(root);

        root.addContent(new Element("projectfolder").setText(getProjectFolder().getAbsolutePath()));

        Element events = new Element("events");
        List<DataRecord> recEvents = getEventSearchResult().getResult();
        for (DataRecord recEvent : recEvents) {
            events.addContent(new Element("event")
                    .setAttribute("title", recEvent.getString("title", "(kein Titel)"))
                    .setAttribute("place", recEvent.getString("place", ""))
                    .setAttribute("time", recEvent.getString("time", ""))
                    .setAttribute("date", recEvent.getDateAsString("date", getTimeZone(), Util.DATE_READ))
                    .setText(recEvent.getString("comment", ""))
            );
        }
        root.addContent(events);

        Element defects = new Element("defects");
        // Clears the open-issue settings made above before the defect filter is applied.
        filter.clearAll(false, this);
        filter.setMangelFilter();
        List<DataRecord> recs = filter.getFilteredObservations();
        for (DataRecord recObs : recs) {
            defects.addContent(new Element("defect")
                    .setAttribute("number", recObs.getString("fullnumber"))
                    .setAttribute("title", recObs.getString("meta_title"))
                    .setAttribute("duedate", recObs.getDateAsString("duedate", TimeZone.getDefault(), Util.DATE_READ))
                    .setAttribute("contact", recObs.getString("contactname"))
                    .setText(recObs.getString("observationdescription"))
            );
        }
        root.addContent(defects);

        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
        try (FileOutputStream fos = new FileOutputStream(new File(fOut.getParentFile(), "statistics.xml"))) {
            OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            output.output(doc, osw);
        } catch (IOException ex) {
            ThemisLogger.showStackTrace(ex);
        }


        return stats;

    }


    /**
     * Returns the stored values for the years from year0InStats up to year0 - 1, padding with "0"
     * where the stored list is shorter. For example, with year0 three years after year0InStats and
     * a stored "4,7", the result is ["4","7","0"]. If year0InStats is not below year0, the list is
     * empty.
     */
    private ArrayList<String> getAnnualDataFromStatistics(Properties stats, String key, int year0, int year0InStats) {
        String[] annualDataInStats = stats.getProperty("annual." + key, "0").split(",");
        ArrayList<String> annualData = new ArrayList<>();
        for (int year = year0InStats; year < year0; year++) {
            int idx = year - year0InStats;
            annualData.add(idx < annualDataInStats.length ? annualDataInStats[idx] : "0");
        }
        return annualData;
    }


    /**
     * External general and parameter entities are switched off, and any entity the parser still
     * resolves reads as empty input, so parsing never loads outside resources. The stream is
     * closed after a successful build, and the caller keeps ownership of zip.
     */
    public static Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
        InputStream inputStream = zip.getInputStream(entry);
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc = builder.build(inputStream);
        Util.closeStream(inputStream);
        return doc;
    }


    /**
     * Uses only major*100 + minor from the part before "-". For example, "6.3.5-2219" gives 603,
     * and the third number is ignored.
     */
    public static int getSoftwareVersion() {
        String parts[] = VERSION.split("-");
        String majorMinor[] = parts[0].split("\\.");
        int version = Integer.parseInt(majorMinor[0]) * 100;
        if (majorMinor.length>1) {
            version = version + Integer.parseInt(majorMinor[1]);
        }
        return version;
    }


    /**
     * A project with no stored version counts as 403. Values above 9999 carry two extra digits,
     * which are cut off, so 60305 becomes 603.
     */
    public int getProjectVersion() {
        String v = getProjectProperty("project.version");
        if (v == null) {
            return 403;
        }
        int vInt = Integer.parseInt(v);
        if (vInt > 9999) {
            vInt = vInt / 100;
        }
        return vInt;
    }


    /**
     * @return the projectError
     */
    public String getProjectError() {
        return projectError;
    }


}

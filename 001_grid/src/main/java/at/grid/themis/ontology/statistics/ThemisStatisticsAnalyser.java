/*
 * Reads a project's statistics from two sources: a flat Properties map supplied by a ThemisFolder
 * or by setStatistics, and the root element of the folder's statistics.xml loaded by readData. The
 * getters look up keys in the map and parse them, falling back to 0, placeholder text or null.
 * Several getters try a second key when the first is absent. The annual getters switch key layout
 * on the stored version number, below 3 or from 3 on. getDataEvents and getDataDefects turn
 * children of the XML element into table rows and need data to be set first, either by the folder
 * constructor or by readData.
 */
package at.grid.themis.ontology.statistics;

import at.grid.themis.fx.util.DefectTableItem;
import at.grid.themis.fx.util.EventTableItem;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Auswertung der Statistik-Daten eines Themis-Projektes. Diese Statistikdaten bekommt man mit der Methode
 * getStatistics(); aus einem ThemisFolder.
 */
public class ThemisStatisticsAnalyser {

    /** Liste der statistischen Daten */
    Properties stats;
    /**
     * Root element of the XML statistics; the no-argument constructor leaves it null, while the
     * folder constructor sets an empty projectdata element.
     */
    Element data;


    /**
     * Erzeugt einen Analyser mit Standard-Einstellungen.
     */
    public ThemisStatisticsAnalyser() {
        stats = new Properties();
        stats = new Properties();
    }

    /**
     * Erzeugt einen Analyser mit den Daten des Folder.
     * @param tf Folder-Objekt, das ausgewertet werden soll.
     */
    public ThemisStatisticsAnalyser(ThemisFolder tf) {
        // A null map is replaced by an empty one, so every getter can call getProperty without a
        // null check and returns its default value.
        stats = tf.getStatistics();
        if(stats == null) stats = new Properties();

        // Only an empty element is set here; statistics.xml is not read until readData is called.
        data = new Element("projectdata");

    }

    /**
     * Returns this so it can be chained; null becomes an empty map, just as in the folder
     * constructor.
     */
    public ThemisStatisticsAnalyser setStatistics(Properties props) {
        stats = props;
        if(stats == null) stats = new Properties();
        return this;
    }

    public int getVersion() {
        // A missing or unparsable version yields 0, which the annual getters treat as the layout
        // used below version 3.
        return Util.parseInt(stats.getProperty("version", "0"), 0);
    }

    public String getProjectTitle() {
        String t = stats.getProperty("project.title", "(kein Titel)");
        // Only a blank title falls back to the file name; a missing key already yields "(kein
        // Titel)", which is not blank, so the file name is not used in that case.
        if("".equals(t.trim())) t = stats.getProperty("project.filename", "(kein Name)");
        return t;
    }

    public String getProjectFilename() {
        return stats.getProperty("project.filename", "-");
    }

    public String getProjectImageAsBase64() {
        return stats.getProperty("project.image.base64");
    }

    public int getCountOpenIssues() {
        return getCountOpenDefects() + getCountOpenTasks();
    }

    public int getCountOpenDefects() {
        // If count.open.defects is absent, the value under count.opentasks is read instead, with 0
        // as the last fallback.
        return Util.parseInt(stats.getProperty("count.open.defects", stats.getProperty("count.opentasks", "0")), 0);
    }

    public int getCountOpenTasks() {
        return Util.parseInt(stats.getProperty("count.open.tasks", "0"), 0);
    }

    public int getCountChecks() {
        return Util.parseInt(stats.getProperty("count.checks", "0"), 0);
    }

    public int getCountLocations() {
        return Util.parseInt(stats.getProperty("count.locations", "0"), 0);
    }

    public int getCountBuildings() {
        return Util.parseInt(stats.getProperty("count.buildings", "0"), 0);
    }

    public int getCountPlans() {
        return Util.parseInt(stats.getProperty("count.plans", "0"), 0);
    }

    public int getCountEvents() {
        return Util.parseInt(stats.getProperty("count.events", "0"), 0);
    }

    public Date getHistoryLastEvent() {
        String dt = stats.getProperty("history.lastevent");
        if(dt == null) {
            String ev = stats.getProperty("last.event", "");
            // Picks the first day.month.year date out of free text, e.g. "Check 3.7.2020 done"
            // yields "3.7.2020"; with no match dt stays null and the parse returns null.
            Matcher m = Pattern.compile("(\\d{1,2}\\.\\d{1,2}\\.\\d{4})").matcher(ev);

            dt = m.find() ? m.group(1) : null;
        }

        return Util.parseDate(dt, Util.DATE_READ, TimeZone.getDefault(), null);
    }

    public Date getHistoryNextDuedate() {
        // Reads history.nextduedate, or next.duedate when the first key is absent.
        String dt = stats.getProperty("history.nextduedate", stats.getProperty("next.duedate"));

        return Util.parseDate(dt, Util.DATE_READ, TimeZone.getDefault(), null);
    }

    public Date getHistoryLastAccess() {
        String dt = stats.getProperty("history.lastaccess", stats.getProperty("access.last"));
        // Tries the date-time format first and passes the date-only parse of the same string as
        // the fallback value, so both forms are accepted.
        return Util.parseDate(dt, Util.DATETIME_READ, TimeZone.getDefault(), Util.parseDate(dt, Util.DATE_READ, TimeZone.getDefault(), null));
    }

    public String getHistoryLastUser() {
        return stats.getProperty("history.lastuser", stats.getProperty("access.last-user", "?"));
    }



    public Date getHistoryCreationDate() {
        String dtStr = stats.getProperty("history.creationdate", stats.getProperty("access.first"));
        Date dt = Util.parseDate(dtStr,  Util.DATE_READ, TimeZone.getDefault(), null);

        // Same two formats as getHistoryLastAccess, tried in the opposite order: date only first,
        // then date with time.
        if(dt == null) dt = Util.parseDate(dtStr,  Util.DATETIME_READ, TimeZone.getDefault(), null);
        return dt;
    }

    public String getHistoryCreationDateAsString() {
        return Util.formatDate(getHistoryCreationDate(),  Util.DATE_READ, TimeZone.getDefault(), "?");
    }

    public int getAnnualFirstYear() {
        return Util.parseInt(stats.getProperty("annual.firstyear", "0"), 0);
    }

    public int getAnnualLastValue(String key, int type) {
        if(getVersion() < 3) {
            // Below version 3 each type has its own single counter under count.<key>.type<type>.
            return Util.parseInt(stats.getProperty("count." + key + ".type" + type, "0"), 0);
        } else {
            // From version 3 on the property holds a comma-separated series and the last entry is
            // returned, e.g. "4,7,9" yields 9; a missing key gives "0" and so 0.
            String[] propVal = stats.getProperty("annual." + key + "." + type, "0").split(",");
            return Util.parseInt(propVal[propVal.length - 1], 0);
        }
    }

    public int getAnnualValue(String key, int idx) {
        // Before version 3 the value stored under the year annual.firstyear plus idx is returned.
        if(getVersion() < 3) {
            int year = getAnnualFirstYear() + idx;

            return Util.parseInt(stats.getProperty("annual." + key + "." + year, "0"), 0);
        } else {
            // From version 3 on all values sit in one comma-separated series indexed from 0, e.g.
            // "5,8,2" gives 8 for idx 1 and 0 for idx 3 or a negative idx.
            String[] propVal = stats.getProperty("annual." + key, "0").split(",");


            if(idx >= 0 && idx < propVal.length) {
                return Util.parseInt(propVal[idx], 0);
            } else {
                return 0;
            }
        }
    }

    public ThemisStatisticsAnalyser readData(ThemisFolder tf) {
        // Cleared first so that a file that is missing or fails to parse cannot leave an earlier
        // folder's data in place.
        this.data = null;
        File f = new File(tf.getProjectFolder(), "statistics.xml");
        if(f.isFile()) {
            try {
                SAXBuilder builder = new SAXBuilder();
                // keine externen Entitäten oder DTDs nachladen
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = builder.build(f);
                this.data = doc.getRootElement();
            } catch(Exception e) {}
        }

        if(this.data == null) {
            // An empty element makes getDataEvents and getDataDefects return empty lists instead
            // of failing.
            this.data = new Element("projectdata");
        }

        return this;
    }

    public ArrayList<EventTableItem> getDataEvents() {
        String foldername = data.getChildText("projectfolder");
        // The file column shows the last path component of the projectfolder text, or "-" when
        // that text is missing or empty.
        String filename = "-";
        if(foldername != null && !"".equals(foldername)) {
            File f = new File(foldername);
            filename = f.getName();
        }

        ArrayList<EventTableItem> events = new ArrayList<>();
        if(data.getChild("events") == null) return events;
        List<Element> xmlEvents = data.getChild("events").getChildren();
        if(xmlEvents == null) return events;


        for(Element event : xmlEvents) {
            // Each child of events becomes one row: the title, date and location attributes plus
            // the element text as description.
            events.add(new EventTableItem(filename, event.getAttributeValue("title"), Util.parseDate(event.getAttributeValue("date"), TimeZone.getDefault()), event.getText(), null, "", event.getAttributeValue("location")));
        }

        return events;
    }

    public ArrayList<DefectTableItem> getDataDefects() {
        String foldername = data.getChildText("projectfolder");
        String filename = "-";
        if(foldername != null && !"".equals(foldername)) {
            File f = new File(foldername);
            filename = f.getName();
        }

        ArrayList<DefectTableItem> defects = new ArrayList<>();
        if(data.getChild("defects") == null) return defects;
        List<Element> xmlEvents = data.getChild("defects").getChildren();
        if(xmlEvents == null) return defects;

        for(Element defect : xmlEvents) {
            // Each child of defects becomes one row: the number, title, duedate and contact
            // attributes plus the element text; an unparsable due date becomes null.
            defects.add(new DefectTableItem(filename, defect.getAttributeValue("number"), defect.getAttributeValue("title"), defect.getText(), Util.parseDate(defect.getAttributeValue("duedate"), Util.DATE_READ, TimeZone.getDefault(), null), defect.getAttributeValue("contact")));
        }

        return defects;
    }


    /**
     * Liefert den Code, der ein ThemisAttribute in den Statistik-Daten (stats) adressiert.
     * @param ta der Attributstyp, dessen Statistik-Code gesucht wird.
     * @param id die Identifikationsnummer der im Attribut gespeicherten Liste.
     * @return Den Statistik-Code für das Attribut.
     */
    public static String getAttributeCode(ThemisAttribute ta, int id) {
        // Joins the attribute's target letter, the attribute id and the list id; for attribute id
        // 12 and list id 3 the code ends in "12.3".
        return "count.list." + ta.getTargetLetter(false) + ta.getId() + "." + id;
    }

    public List<String> getLists() {
        String lists = stats.getProperty("list");
        if(lists == null || lists.trim().isEmpty()) return new ArrayList<>();
        // The list codes are not trimmed, so "a, b" yields " b"; the list returned here is
        // fixed-size, while the empty case returns a modifiable list.
        return Arrays.asList(lists.split(","));
    }

    public String getListLabel(String list) {
        return stats.getProperty("list." + list + ".term", "(Kein Titel)");
    }

    /**
     * Liefert die IDs der Elemente einer im Projekt gespeicherten Liste.
     * @param list Listencode der Liste, die ausgewertet werden soll.
     * @return Eine Liste von IDs der Listenelemente.
     */
    public List<Long> getListIds(String list) {
        String idsStr = stats.getProperty("list." + list + ".ids");
        if(idsStr == null || idsStr.trim().isEmpty()) return new ArrayList<>();

        ArrayList<Long> ids = new ArrayList<>();
        Arrays.asList(idsStr.split(",")).forEach(idStr -> {
            // Entries that are unparsable or negative are skipped, e.g. "4,x,-3,7" yields [4, 7].
            long id = Util.parseLong(idStr, -1L);
            if(id >= 0) ids.add(id);
        });
        return ids;
    }

    public String getListTerm(String list, long id) {
        // Term and count of one list entry are stored under list.<list>.<id>.term and
        // list.<list>.<id>.count.
        return stats.getProperty("list." + list + "." + id + ".term", "(Kein Titel)");
    }

    public int getListCount(String list, long id) {
        String c = stats.getProperty("list." + list + "." + id + ".count", "0");
        return Util.parseInt(c, 0);
    }



}

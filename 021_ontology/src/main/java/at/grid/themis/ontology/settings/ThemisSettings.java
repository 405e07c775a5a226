/*
 * Holds the settings of the running application and its open project in one JDOM document rooted
 * at "themis". The tree has a "system" subtree for values that belong to the installation and a
 * "project" subtree for values stored with each project. Most getters and setters address one
 * XPath under that root through getXmlElement, which can create missing elements, and fall back to
 * a literal default when the node is absent. Alongside the tree the class keeps in-memory lists of
 * location and observation attributes: initialiseAttributes rebuilds them, readXmlAfterLoad
 * overlays the stored labels and flags, and updateXmlBeforeSave writes them back into the tree.
 * Loading goes through loadFromFile or applyProjectSettings; saving goes through save, which
 * writes to the project element and then to the settings file.
 */
package at.grid.themis.ontology.settings;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.gui.Point;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColor;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisBooleanAttribute;
import at.grid.themis.ontology.attribute.ThemisComplexAttribute;
import at.grid.themis.ontology.attribute.ThemisDateAttribute;
import at.grid.themis.ontology.attribute.ThemisListAttribute;
import at.grid.themis.ontology.attribute.ThemisLongtextAttribute;
import at.grid.themis.ontology.attribute.ThemisNumberAttribute;
import at.grid.themis.ontology.attribute.ThemisRelationAttribute;
import at.grid.themis.ontology.attribute.ThemisTextAttribute;
import at.grid.themis.ontology.attribute.manager.ThemisAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisContactAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisEventAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisGroupAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisLocationAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisMeasureAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisObservationAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisObservationHistoryAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisObservationTemplateAttributeManager;
import at.grid.themis.ontology.attribute.manager.ThemisProjectAttributeManager;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.util.EmailSendThread;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * All members share the one mutable settings Document and the attribute collections. Instance
 * fields, including the ThemisSettingsFileElement fields declared further down that receive this,
 * are initialised in textual order before the constructor body runs.
 */
public class ThemisSettings {

    /**
     * Integer codes stored as text under /themis/project/display/colorsetting. NONE (0) is also
     * what getDisplayColorSetting returns when the node is missing.
     */
    public static final int DISPLAY_COLOR_SETTING_NONE = 0;
    public static final int DISPLAY_COLOR_SETTING_URGENCY = 1;

    /**
     * Codes stored under /themis/project/display/hidedonetask. setDisplayHideDoneTask replaces
     * values outside 0..2 with DISPLAY_HIDE_DONE_NO, while the getter returns 2 when nothing is
     * stored.
     */
    public static final int DISPLAY_HIDE_DONE_NO = 0;
    public static final int DISPLAY_HIDE_DONE_ALWAYS = 1;
    public static final int DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT = 2;

    /**
     * Ids of the built-in location attributes. They key locationAttributeMap, and they appear as
     * the id attribute of the locationattribute elements that getThemisAttributeAsElement writes
     * and readXmlAfterLoad matches back.
     */
    public static final String ATT_LOC_BARCODE = "barcode";
    public static final String ATT_LOC_BOOLEAN1 = "boolean1";
    public static final String ATT_LOC_BOOLEAN2 = "boolean2";
    public static final String ATT_LOC_BOOLEAN3 = "boolean3";
    public static final String ATT_LOC_BOOLEAN4 = "boolean4";
    public static final String ATT_LOC_DATE1 ="date1";
    public static final String ATT_LOC_DATE2 ="date2";
    public static final String ATT_LOC_DATE3 ="date3";
    public static final String ATT_LOC_DATE4 ="date4";
    public static final String ATT_LOC_DESCRIPTION = "description";
    public static final String ATT_LOC_DOCUMENTS = "documents";
    public static final String ATT_LOC_GPS = "gps";
    public static final String ATT_LOC_GROUP = "group";
    public static final String ATT_LOC_HASAUDIO = "hasaudio";
    public static final String ATT_LOC_HASIMAGE = "hasimage";
    public static final String ATT_LOC_ICON = "icon";
    public static final String ATT_LOC_LIST1 = "list1";
    public static final String ATT_LOC_LIST2 = "list2";
    public static final String ATT_LOC_LIST3 = "list3";
    public static final String ATT_LOC_LIST4 = "list4";
    public static final String ATT_LOC_LONGTEXT1 = "longtext1";
    public static final String ATT_LOC_LONGTEXT2 = "longtext2";
    public static final String ATT_LOC_LONGTEXT3 = "longtext3";
    public static final String ATT_LOC_LONGTEXT4 = "longtext4";
    public static final String ATT_LOC_NUMBER = "number";
    public static final String ATT_LOC_PLAN = "plan";
    public static final String ATT_LOC_POSITION = "position";
    public static final String ATT_LOC_PREFIXSUFFIX = "prefixsuffix";
    public static final String ATT_LOC_SUFFIX = "suffix";
    public static final String ATT_LOC_QUANTITY = "quantity";
    public static final String ATT_LOC_SHOWALWAYS = "showalways";
    public static final String ATT_LOC_SIZE = "size";
    public static final String ATT_LOC_TEXT1 = "text1";
    public static final String ATT_LOC_TEXT2 = "text2";
    public static final String ATT_LOC_TEXT3 = "text3";
    public static final String ATT_LOC_TEXT4 = "text4";
    public static final String ATT_LOC_TITLE = "title";

    /**
     * Ids of the built-in observation attributes, used the same way for observationAttributeMap.
     * Several ids share their text with location ids (title, description, number, list1), so an id
     * only has meaning together with its target map.
     */
    public static final String ATT_OBS_ASSESSMENT = "assessment";
    public static final String ATT_OBS_CONTROLDATE = "controldate";
    public static final String ATT_OBS_CONTROL = "control";
    public static final String ATT_OBS_CREATIONDATE = "creationdate";
    public static final String ATT_OBS_DESCRIPTION = "description";
    public static final String ATT_OBS_DOCUMENTS = "documents";
    public static final String ATT_OBS_DONE = "done";
    public static final String ATT_OBS_DONEDATE = "donedate";
    public static final String ATT_OBS_DUEDATE = "duedate";
    public static final String ATT_OBS_REPEAT = "repeat";
    public static final String ATT_OBS_REPEATUNIT = "repeatunit";
    public static final String ATT_OBS_EDITOR = "editor";
    public static final String ATT_OBS_HASAUDIO = "hasaudio";
    public static final String ATT_OBS_HASIMAGE = "hasimage";
    public static final String ATT_OBS_LIST1 = "list1";
    public static final String ATT_OBS_LIST2 = "list2";
    public static final String ATT_OBS_LIST3 = "list3";
    public static final String ATT_OBS_LONGTEXT1 = "longtext1";
    public static final String ATT_OBS_LONGTEXT2 = "longtext2";
    public static final String ATT_OBS_FLOAT1 = "float1";
    public static final String ATT_OBS_FLOAT2 = "float2";
    public static final String ATT_OBS_FLOAT3 = "float3";
    public static final String ATT_OBS_FLOAT4 = "float4";
    public static final String ATT_OBS_MEASURE = "measure";
    public static final String ATT_OBS_NUMBER = "number";
    public static final String ATT_OBS_FULLNUMBER = "fullnumber";
    public static final String ATT_OBS_QUANTITY = "quantity";
    public static final String ATT_OBS_RESPONSIBLE = "responsible";
    public static final String ATT_OBS_TEXT1 = "text1";
    public static final String ATT_OBS_TEXT2 = "text2";
    public static final String ATT_OBS_TEXT3 = "text3";
    public static final String ATT_OBS_TEXT4 = "text4";
    public static final String ATT_OBS_TITLE = "title";
    public static final String ATT_OBS_TYPE = "type";

    /**
     * Configurable display texts. getTermCode turns each constant into an element name under
     * /themis/project/terms, and getTermDefault supplies the text used when that element is
     * absent.
     */
    public static enum Term {
        StatusOffen,
        StatusErledigt,
        TypMangel,
        TypAufgabe,
        TypKontrolle,
        TypInformation,
        TextNoEvent,
        TextNoContent,
        TextNoImage,
        NewEventTitle
    }

    /**
     * Stored as lower-case text under /themis/system/update/method by setUpdateMethod. Text that
     * matches none of the three reads back as INSTALLER.
     */
    public static enum UpdateMethod {
        INSTALLER,
        MODULE,
        ZIP
    }

    /**
     * The whole settings tree. loadFromFile and applySettings replace this reference with a new
     * Document, so Element references taken from the old tree stop affecting the settings after
     * either call.
     */
    Document settings = new Document();
    ThemisApplication app;
    ThemisProject project;

    /**
     * Location attributes by id. locationAttributes holds them in registration order,
     * locationAttributesUsed is the ordered subset that updateXmlBeforeSave writes first, and
     * locationAttributesFixed only grows when addLocationAttribute is called with fixed set to
     * true.
     */
    private HashMap<String,ThemisAttribute> locationAttributeMap = new HashMap<>();
    private ArrayList<ThemisAttribute> locationAttributes = new ArrayList<>();
    private ArrayList<ThemisAttribute> locationAttributesUsed = new ArrayList<>();
    private ArrayList<ThemisAttribute> locationAttributesFixed = new ArrayList<>();

    /**
     * Observation counterparts of the location collections, filled by
     * initialiseObservationAttributes and used the same way by readXmlAfterLoad and
     * updateXmlBeforeSave.
     */
    private HashMap<String, ThemisAttribute> observationAttributeMap = new HashMap<>();
    private ArrayList<ThemisAttribute> observationAttributes = new ArrayList<>();
    private ArrayList<ThemisAttribute> observationAttributesUsed = new ArrayList<>();
    private ArrayList<ThemisAttribute> observationAttributesFixed = new ArrayList<>();

    /**
     * User-defined event and project attributes. readXmlAfterLoad clears both while a project is
     * open, addAttribute appends to them, removeAttribute takes entries out, and getAttributes
     * hands them out.
     */
    private ArrayList<ThemisAttribute> eventAttributes = new ArrayList<>();
    private ArrayList<ThemisAttribute> projectAttributes = new ArrayList<>();

    /**
     * One manager per element type. The template and history managers are built around the same
     * observation manager instance. getAttributeManager(String) maps element type names onto these
     * fields, and the list overload returns all nine.
     */
    ThemisAttributeManager locationAttributeManager = new ThemisLocationAttributeManager();
    ThemisAttributeManager observationAttributeManager = new ThemisObservationAttributeManager();
    ThemisAttributeManager observationTemplateAttributeManager = new ThemisObservationTemplateAttributeManager(observationAttributeManager);
    ThemisAttributeManager observationHistoryAttributeManager = new ThemisObservationHistoryAttributeManager(observationAttributeManager);
    ThemisAttributeManager projectAttributeManager = new ThemisProjectAttributeManager();
    ThemisAttributeManager eventAttributeManager = new ThemisEventAttributeManager();
    ThemisAttributeManager contactAttributeManager = new ThemisContactAttributeManager();
    ThemisAttributeManager groupAttributeManager = new ThemisGroupAttributeManager();
    ThemisAttributeManager measureAttributeManager = new ThemisMeasureAttributeManager();

    /**
     * The field initialiser has just created an empty Document, so the root check always adds a
     * bare "themis" element here. The tree has no system or project section until a load or a
     * setter creates it.
     */
    public ThemisSettings(ThemisApplication app, ThemisProject project)
    {
        this.app = app;
        this.project = project;
        if(!settings.hasRootElement()) {
            settings.addContent(new Element("themis"));
        }
    }

    // parser that does not resolve external entities or DTDs
    private static SAXBuilder createSaxBuilder() {
        // loadFromFile, applyProjectSettings(String) and applySettings all build their parser
        // here, so the three disabled features apply to every parse in this class.
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Resolves settings52.xml in the application's config folder and seeds it on first use. The
     * first source is an older settings.xml beside it. Failing that, it tries
     * etc/themis_settings.xml relative to the working directory, then themis_settings.xml in
     * .themis under the user's home. The returned File may still not exist when no source is
     * found; loadFromFile handles that by starting a fresh tree.
     */
    public File getSettingsFile() {
        File f = new File(app.getApplicationDataConfigFolder(),"settings52.xml");
        if(!f.isFile()) {
            File f1 = new File(app.getApplicationDataConfigFolder(),"settings.xml");
            if(f1.isFile()) {
                project.getFileAccess().copy(f1, f);
            }
        }
        // Checked again because there may have been no older settings.xml, or copying it may not
        // have produced the file.
        if(!f.isFile()) {
            File f0 = new File("etc/themis_settings.xml");
            if(!f0.isFile()) {
                // With user.home unset, the empty default makes this path start at the file system
                // root.
                f0 = new File(System.getProperty("user.home","") + "/.themis/themis_settings.xml");
            }
            if(f0.isFile()) {
                app.getProject().getFileAccess().copy(f0, f);
            }
        }
        return f;
    }

    /**
     * Writes a backup beside the settings file, named themis_settings_ followed by the current
     * time formatted with Util.DATETIME_FILE in the project's time zone. It copies the resolved
     * file as it is on disk, without syncing attributes first. A copy failure is only logged.
     */
    public void copySettings() {
        File f1 = getSettingsFile();
        File f2 = new File(f1.getParentFile(), "themis_settings_" + Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()));
        try {
            Util.copy(f1, f2);
        } catch(IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the whole tree, system part included, after the attribute sync in getXmlAsString.
     * getProjectSettingsAsCopy is the variant that drops the system subtree.
     */
    public String getProjectSettingsAsString() {
        return getXmlAsString();
    }
    
    /**
     * Hashes only the project subtree as it currently sits in the tree. It does not call
     * updateXmlBeforeSave first, so attribute changes made in memory only show up in the hash
     * after some save or export path has synced them.
     */
    public String getProjectSettingsMD5() {
        String s = Util.toXml(settings.getRootElement().getChild("project"));
        return Util.md5(s);
    }

    /**
     * Produces exactly the same string as getProjectSettingsAsString.
     */
    public String getSystemSettingsAsString() {
        return getXmlAsString();
    }

    /**
     * Syncs the in-memory attributes into the tree before serialising, so the string matches what
     * save would write.
     */
    public String getXmlAsString() {
        updateXmlBeforeSave();
        return Util.toXml(settings);
    }

    /**
     * Returns a deep JDOM clone taken after the attribute sync. Edits to the result do not reach
     * this object's tree.
     */
    public Document getSettingsAsCopy() {
        updateXmlBeforeSave();
        return (Document)settings.clone();
    }

    /**
     * Removes the system subtree from the copy, so values such as the email server, project lists
     * and notification flags are not passed on with the project settings.
     */
    public Document getProjectSettingsAsCopy() {
        Document doc = getSettingsAsCopy();
        doc.getRootElement().removeChild("system");
        return doc;
    }

    /**
     * Parses the settings file into a new tree and then overlays the attributes through
     * readXmlAfterLoad. For a missing file it starts a fresh tree with version "0" and skips
     * readXmlAfterLoad, so the attribute collections keep whatever state they had. Parse and IO
     * errors propagate to the caller.
     */
    public void loadFromFile() throws JDOMException, IOException
    {
        File f = getSettingsFile();
        if(f.isFile()) {
            SAXBuilder builder=createSaxBuilder();
            settings = builder.build(f);
            if(settings.getRootElement() == null) {
                settings.addContent(new Element("themis"));
            }
            readXmlAfterLoad();
        } else {
            settings = new Document(new Element("themis").setAttribute("version", "0"));
        }
    }

    /**
     * Rebuilds the built-in attributes from scratch and then replays the stored state from the
     * tree onto them. XML ids that match no built-in attribute are ignored, and labels are only
     * taken over for user-defined attributes. Because initialisation has just reset the used
     * flags, "use" can only switch an attribute on here. The method ends by setting the project
     * cache from /themis/project/other/cache.
     */
    private void readXmlAfterLoad()
    {
        initialiseAttributes(app);
        Element e = getXmlElement("/themis/project/attributes/locationattributes", false);
        if(e != null) {
            List<Element> atts = e.getChildren("locationattribute");
            for(Element a : atts) {
                ThemisAttribute ta = getLocationAttribute(a.getAttributeValue("id"));
                if(ta != null) {
                    if(ta.isUserdefined())  {
                        ta.setLabel(a.getAttributeValue("label"));
                    }
                    // writeprotected is set in both directions; a missing XML attribute counts as
                    // false.
                    ta.setWriteprotected("true".equalsIgnoreCase(a.getAttributeValue("writeprotected")));
                    if("true".equalsIgnoreCase(a.getAttributeValue("use"))) {
                        ta.setUsed(true);
                    }
                }
            }
        }

        e = getXmlElement("/themis/project/attributes/observationattributes", false);
        if(e != null) {
            List<Element> atts = e.getChildren("observationattribute");
            for(Element a : atts) {
                ThemisAttribute ta = getObservationAttribute(a.getAttributeValue("id"));
                if(ta != null) {
                    if(ta.isUserdefined())  {
                        ta.setLabel(a.getAttributeValue("label"));
                    }
                    ta.setWriteprotected("true".equalsIgnoreCase(a.getAttributeValue("writeprotected")));
                    // checklist is handled the same way as writeprotected; absence means false.
                    ta.setChecklistedit("true".equalsIgnoreCase(a.getAttributeValue("checklist")));
                    // Attributes marked always-used are switched on even when the stored element
                    // says use="false" or has no use attribute at all.
                    if(ta.isAlwaysUsed() || "true".equalsIgnoreCase(a.getAttributeValue("use"))) {
                        ta.setUsed(true);
                    }
                    // show falls back to "mkia" when the stored element has no show attribute; the
                    // value is passed to setShow as it is.
                    ta.setShow(a.getAttributeValue("show","mkia"));
                }
            }
        }

        // Event and project attributes are only rebuilt while a project is open. Both lists are
        // cleared first, and the return value of ThemisAttribute.create is not stored here, so the
        // lists refill only through whatever that call does.
        if(ThemisApplication.getInstance().getProject().isOpen()) {
            eventAttributes.clear();
            e = getXmlElement("/themis/project/attributes/eventattributes", false);
            if(e != null) {
                List<Element> atts = e.getChildren("eventattribute");
                for(Element a : atts) {
                    ThemisAttribute.create(a);
                }
            }

            projectAttributes.clear();
            e = getXmlElement("/themis/project/attributes/projectattributes", false);
            if(e != null) {
                List<Element> atts = e.getChildren("projectattribute");
                for(Element a : atts) {
                    ThemisAttribute.create(a);
                }
            }
        }
        // Runs last, so the cache flag reflects the tree that has just been loaded or merged.
        project.getCache().setEnabled(useElementCache());
    }

    /**
     * Resets the project subtree to its defaults. It drops the whole project element and rebuilds
     * the attributes. It then marks title, group, description and plan as used for locations, and
     * title, description, done and due date for observations. Finally it defines six observation
     * table columns and turns on images for observations. Nothing happens when no project is open.
     */
    public void applyProjectDefaultSettings()
    {
        if(project.isOpen()) {
            settings.getRootElement().removeChild("project");
            initialiseAttributes(app);
            // Ids that match no attribute are skipped. The vararg overload also clears the used
            // flag of every other location attribute first.
            setLocationAttributeUsage(
                    ATT_LOC_TITLE, ATT_LOC_GROUP, ATT_LOC_DESCRIPTION, ATT_LOC_PLAN
            );
            setObservationAttributeUsage(
                    ATT_OBS_TITLE, ATT_OBS_DESCRIPTION, ATT_OBS_DONE, ATT_OBS_DUEDATE
            );
            // The table definition starts from empty, and the order of the add calls below becomes
            // the left-to-right order stored in the columns text.
            clearObservationTableAttributes();
            addObservationTableAttributes(getObservationAttribute("fullnumber"));
            addObservationTableAttributes(getLocationAttribute("plan"));
            addObservationTableAttributes(getLocationAttribute("title"));
            addObservationTableAttributes(getObservationAttribute("title"));
            addObservationTableAttributes(getObservationAttribute("duedate"));
            addObservationTableAttributes(getObservationAttribute("hasimage"));
            // Runs after the project element was removed, so getImageForLocation reads its "obs"
            // default and reports false. The stored target text therefore becomes "obs".
            setImageForObservation(true);
        }
    }

    /**
     * Uses the settings XML stored on the project element when it is present. A missing or empty
     * attribute falls back to applyProjectDefaultSettings. Nothing happens without an open
     * project.
     */
    public void applyProjectSettings()
    {
        if(project.isOpen()) {
            String xml = project.getProjectElement().getAttributeValue("settings");
            if(xml != null && ! "".equals(xml)) {
                applyProjectSettings(xml);
            } else {
                applyProjectDefaultSettings();
            }
        }

    }

    /**
     * Parses a settings string and merges its project part. If parsing throws, the exception is
     * logged, the current tree stays unchanged, and neither readXmlAfterLoad nor the filter
     * refresh runs. On success the attributes are rebuilt and the filter's observation list
     * attributes are refreshed.
     */
    protected void applyProjectSettings(String xml) {
        Document projectsettings;
        try {
            int projectXmlVersion = 0;
            if(xml != null && ! "".equals(xml)) {
                SAXBuilder saxbuilder = createSaxBuilder();
                projectsettings = saxbuilder.build(new StringReader(xml));
                projectXmlVersion = applyProjectSettings(projectsettings);
            }
            readXmlAfterLoad();
            ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
        } catch(JDOMException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        } catch(IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Moves the project element of the given document into this tree, replacing any existing one;
     * the system part of the argument is ignored. The returned version is the project element's
     * version attribute, or the root's version when that is 0 or missing. Example: root
     * version="7" with no project version returns 7, and project version="3" returns 3.
     * Non-numeric version text throws NumberFormatException.
     */
    public int applyProjectSettings(Document projectsettings) {
        int projectXmlVersion = 0;
        if(projectsettings != null) {
            int systemVersion = Integer.parseInt(projectsettings.getRootElement().getAttributeValue("version", "0"));
            Element projectChild = projectsettings.getRootElement().getChild("project");
            // detach is required because a JDOM element can have only one parent. As a result, the
            // project element disappears from the caller's document.
            Content projectElement = projectChild == null ? null : projectChild.detach();
            if(projectElement != null) {
                projectXmlVersion = Integer.parseInt(((Element) projectElement).getAttributeValue("version", "0"));
                settings.getRootElement().removeChild("project");
                settings.getRootElement().addContent(projectElement);
            }
            if(projectXmlVersion == 0) {
                projectXmlVersion = systemVersion;
            }
        }
        // Runs even for a null argument, so the attributes are always rebuilt from the current
        // tree.
        readXmlAfterLoad();
        return projectXmlVersion;
    }

    /**
     * Replaces the whole tree, system part included, without rebuilding the attributes. The
     * attribute collections keep their previous state until something calls readXmlAfterLoad. On a
     * parse failure the old tree stays in place and the error is only logged.
     */
    public void applySettings(String xml) {
        try {
            SAXBuilder saxbuilder = createSaxBuilder();
            settings = saxbuilder.build(new StringReader(xml));
        } catch(JDOMException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        } catch(IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Syncs the attributes, then writes the tree to the file that getSettingsFile resolves, which
     * may seed that file first. Returns null on success or an error message.
     */
    public String saveToFile() {
        updateXmlBeforeSave();
        return saveToFile(settings, getSettingsFile());
    }

    /**
     * Writes pretty-printed UTF-8 XML with text whitespace preserved, and try-with-resources
     * closes the writer. A null destination or an IO failure returns a message instead of
     * throwing, and in those cases write permission is not adjusted.
     */
    private String saveToFile(Document doc, File dest) {
        if(dest == null) {
            return "File is NULL" ;
        }
        project.getLogger().info("saving settings to file");
        XMLOutputter output = new XMLOutputter(
                Format.getPrettyFormat().setEncoding("UTF-8").setTextMode(Format.TextMode.PRESERVE));
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(dest), StandardCharsets.UTF_8)) {
            output.output(doc, writer);
        } catch(IOException ex) {
	return ex.getMessage();
        }
	// Reached only after a successful write, so permissions are only changed on a complete file.
	project.getFileAccess().setWritePermission(dest);
	return null;
    }

    /**
     * Stores the full serialised tree, system part included, in the project element's "settings"
     * attribute and saves the element. applyProjectSettings reads that attribute back. Nothing
     * happens without an open project or a project element.
     */
    public void saveToProject() {
        if(project.isOpen()) {
            String xml = getXmlAsString();
            project.getLogger().info("saving settings to project");
            CmsProject p = project.getProjectElement(); 
	    if (p != null) {
		project.getProjectElement().setAttributeValue("settings", xml);
		project.getProjectElement().save();
	    }
        }
    }

    /**
     * Writes to the project element first, then to the file. The return value reflects only the
     * file write: null on success, otherwise an error message.
     */
    public String save()
    {
        saveToProject();
        return saveToFile();
    }


    /**
     * Rewrites the four attribute sections of the tree from the in-memory collections. The
     * location and observation sections list used attributes first, in the order of their Used
     * list, then the rest in registration order. The event and project sections keep only
     * user-defined attributes. When no project is open the tree is left untouched.
     */
    private void updateXmlBeforeSave() {
        if(! project.isOpen())  {
            return;
        }
        Element e = getXmlElement("/themis/project/attributes/locationattributes", true);
        // Old children are removed before re-adding, so repeated saves do not accumulate duplicate
        // entries.
        e.removeChildren("locationattribute");
        for(ThemisAttribute ta : getLocationAttributesUsed()) {
            e.addContent(getThemisAttributeAsElement(ta));
        }
        for(ThemisAttribute ta : getLocationAttributes()) {
            // Used attributes were written in the loop above, so they are skipped here to keep one
            // entry per attribute.
            if(! getLocationAttributesUsed().contains(ta)) {
                e.addContent(getThemisAttributeAsElement(ta));
            }
        }
        e = getXmlElement("/themis/project/attributes/observationattributes", true);
        e.removeChildren("observationattribute");
        for(ThemisAttribute ta : getObservationAttributesUsed()) {
            e.addContent(getThemisAttributeAsElement(ta));
        }
        for(ThemisAttribute ta : getObservationAttributes()) {
            if(! getObservationAttributesUsed().contains(ta)) {
                e.addContent(getThemisAttributeAsElement(ta));
            }
        }
        e = getXmlElement("/themis/project/attributes/eventattributes", true);
        e.removeChildren("eventattribute");
        // getAttributes("event") builds three title/date/time attributes on each call and appends
        // the stored ones. The isUserdefined filter decides which of these entries are written.
        for(ThemisAttribute ta : getAttributes("event")) {
            if(ta.isUserdefined()) {
                e.addContent(getThemisAttributeAsElement(ta));
            }
        }
        e = getXmlElement("/themis/project/attributes/projectattributes", true);
        e.removeChildren("projectattribute");
        for(ThemisAttribute ta : getAttributes("project")) {
            if(ta.isUserdefined()) {
                e.addContent(getThemisAttributeAsElement(ta));
            }
        }
    }


    /**
     * Builds the XML form of one attribute. The element name follows the attribute's target. A
     * default element of the matching type is fetched so that list and relation attributes can
     * also record their key table or allowed element types. Returns null when the target is none
     * of the four or the project has no default element for it.
     */
    private Element getThemisAttributeAsElement(ThemisAttribute ta) {
        CmsElement ref;
        String xmlTitle;
        switch(ta.getTarget()) {
            case LOCATION: 
                ref = project.getDefaultElement("location");
                xmlTitle = "locationattribute";
                break;
            case OBSERVATION:
                ref = project.getDefaultElement("observation");
                xmlTitle = "observationattribute";
                break;
            case EVENT:
                ref = project.getDefaultElement("event");
                xmlTitle = "eventattribute";
                break;
            case PROJECT:
                ref = project.getDefaultElement("project");
                xmlTitle = "projectattribute";
                break;
            default:
                ref = null;
                xmlTitle = "unknown";
                break;
        }
        if(ref == null) {
            return null;
        }
        Element xmlElement = new Element(xmlTitle);
        // Every flag is written as "true" or "false" text, which matches the equalsIgnoreCase
        // checks in readXmlAfterLoad.
        xmlElement.
            setAttribute("id", ta.getId()).
            setAttribute("code", ta.getCmsCode()).
            setAttribute("type", ta.getTypeForXml()).
            setAttribute("label", ta.getLabel()).
            setAttribute("writeprotected", ta.isWriteprotected() ? "true" : "false").
            setAttribute("checklist", ta.isChecklistedit() ? "true" : "false").
            setAttribute("show", ta.getShow()).
            setAttribute("use",ta.isUsed() ? "true" : "false");
        // The CMS attribute may be null or of another class; the instanceof checks below then
        // leave the extra XML attribute out.
        CmsAttribute att = ref.getAttribute(ta.getCmsCode());
        if(ta.getTypeId() != null) {
            switch (ta.getTypeId()) {
                case LIST:
                    if(att instanceof KeyAttribute) {
                        xmlElement.setAttribute("keytable", ((KeyAttribute)att).getTableCode());
                    }
                    break;
                case RELATION:
                    if(att instanceof RelationAttribute) {
                        // Element types are joined with commas; for example, two types a and b
                        // produce relation="a,b".
                        xmlElement.setAttribute("relation", String.join(",", ((RelationAttribute)att).getElementtypes()));
                    }
                    break;
            }
        }
        return xmlElement;
    }

    /**
     * Reads free-form text under /themis/system/properties/<key>. A missing element, an XPath
     * error from an unusual key (logged and turned into null by getXmlElement) or any other
     * exception yields the default.
     */
    public String getProperty(String key, String defaultValue)
    {
        try {
            return getXmlElementText("/themis/system/properties/" + key, defaultValue);
        }catch(Exception ex)
        {
            return defaultValue;
        }
    }

    /**
     * Creates the property element if needed and stores null as empty text. A key whose path
     * cannot be resolved leaves the tree unchanged.
     */
    public void setProperty(String key, String val) {
        Element xmlElement = getXmlElement("/themis/system/properties/" + key, true);
        if (xmlElement != null) {
            try {
                xmlElement.setText(val == null ? "" : val);
            } catch(NullPointerException e) {
            }
        }
    }

    /**
     * Removes only the first child named key, and creates the properties element if it was
     * missing.
     */
    public void removeProperty(String key) {
        getXmlElement("/themis/system/properties", true).removeChild(key);
    }


    /**
     * Central accessor behind nearly every getter and setter here, delegating to
     * Util.getXmlElement with create deciding whether missing elements are built. A JDOMException
     * is logged and returned as null, so callers can receive null even when they pass true for
     * create.
     */
    public Element getXmlElement(String path, boolean create)
    {
        try {
            return Util.getXmlElement(settings.getRootElement(), path, create);
        } catch(JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
            return null;
        }
    }

    /**
     * Returns the default only when the element is absent. An existing but empty element returns
     * "" instead of the default, and numeric getters then parse that text.
     */
    public String getXmlElementText(String path, String defaultvalue)
    {
        Element e = getXmlElement(path, false);
        return e == null ? defaultvalue : e.getText();
    }

    public String getXmlAttribute(String path, String defaultvalue)
    {
        try {
            return Util.getXmlAttribute(settings.getRootElement(), path, defaultvalue);
        } catch(JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
            return defaultvalue;
        }
    }

    /**
     * Root version attribute, 0 when absent. Passing true for create means the lookup also works
     * on a tree without a root section yet. Non-numeric text throws NumberFormatException.
     */
    public int getXmlVersion()
    {
        return Integer.parseInt(getXmlElement("/themis",true).getAttributeValue("version","0"));
    }

    public void setXmlVersion(int v)
    {
        getXmlElement("/themis", true).setAttribute("version", Integer.toString(v));
    }

    /**
     * Version of the project subtree, kept apart from the root version.
     * applyProjectSettings(Document) prefers it and falls back to the root version when it is 0.
     */
    protected int getXmlProjectVersion()
    {
        return Integer.parseInt(getXmlElement("/themis/project",true).getAttributeValue("version","0"));
    }

    protected void setXmlProjectVersion(int v)
    {
        getXmlElement("/themis/project", true).setAttribute("version", Integer.toString(v));
    }

   
    /**
     * Titles of all project lists in document order. An XPath error is logged and gives an empty
     * list.
     */
    public ArrayList<String> getProjectLists()
    {
        String path = "/themis/system/projectlists/projectlist/@title";
        ArrayList<String> result = new ArrayList<>();
        try {
            List<Attribute> attributes = XPath.selectNodes(settings.getRootElement(), path);
            if(attributes != null) {
                for(Attribute a : attributes) {
                    result.add(a.getValue());
                }
            }
        } catch(JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        }
        return result;
    }

    /**
     * Compares titles exactly through an XPath predicate on the title attribute.
     */
    public boolean hasProjectList(String listtitle)
    {
        return getProjectListElement(listtitle) != null;
    }

    /**
     * Adding a title that already exists does nothing, so titles stay unique as long as lists are
     * only added here.
     */
    public void addProjectList(String listtitle)
    {
        if(hasProjectList(listtitle) == false) {
            Element e = getXmlElement("/themis/system/projectlists", true);
            e.addContent(new Element("projectlist").setAttribute("title", listtitle));
        }
    }

    /**
     * Returns false when the old title is missing or the new one is already taken. Renaming a list
     * to its own title therefore also returns false.
     */
    public boolean renameProjectList(String oldtitle, String newtitle) {
        Element e = getProjectListElement(oldtitle);
        if(e == null || hasProjectList(newtitle)) {
            return false;
        }
        e.setAttribute("title", newtitle);
        return true;
    }

    /**
     * Removes only the first list whose title matches, and returns as soon as it has.
     */
    public void removeProjectList(String listtitle)
    {
        if(hasProjectList(listtitle)) {
            Element projectlist = getXmlElement("/themis/system/projectlists", true);
            List<Element> lists = projectlist.getChildren("projectlist");
            for(Element list : lists) {
                if(list.getAttributeValue("title", "").equals(listtitle)) {
                    projectlist.removeContent(list);
                    return;
                }
            }
        }
    }

    /**
     * Each child with a file attribute becomes a folder entry, using its title attribute as the
     * label; children without file are skipped. An unknown list title gives an empty list.
     */
    public ArrayList<ThemisFolder> getProjectsForList(String projectlist) {
        ArrayList<ThemisFolder> result = new ArrayList<>();
        Element e = getProjectListElement(projectlist);
        if(e != null) {
            List<Element> projects = e.getChildren();
            for(Element p : projects) {
                if(p.getAttributeValue("file") != null) {
                    result.add(new ThemisFolder(new File(p.getAttributeValue("file")), p.getAttributeValue("title")));
                }
            }
        }
        return result;
    }

    /**
     * Stores the project folder's name as title and its absolute path as file, without checking
     * for duplicates. An unknown list title is ignored.
     */
    public void addProjectToList(String listtitle, ThemisFolder f) {
        Element e = getProjectListElement(listtitle);
        if(e != null) {
            e.addContent(new Element("project").
                    setAttribute("title", f.getProjectFolder().getName()).
                    setAttribute("file", f.getProjectFolder().getAbsolutePath())
            );
        }
    }

    /**
     * Finds the entry by list title and by the project folder's absolute path. The list and the
     * entry must both exist, otherwise nothing changes.
     */
    public void removeProjectFromList(String listtitle, ThemisFolder f) {
        Element e = getProjectListElement(listtitle);
        Element eChild = getXmlElement(
                "/themis/system/projectlists/projectlist[@title='" + listtitle + "']/project[@file='" + f.getProjectFolder().getAbsolutePath() + "']",
                false);
        if(e != null && eChild != null) {
            e.removeContent(eChild);
        }
    }

    /**
     * Selects the first projectlist whose title equals listtitle. Returns null when there is none
     * or on an XPath error.
     */
    public Element getProjectListElement(String listtitle)
    {
        String path = "/themis/system/projectlists/projectlist[@title='" + listtitle + "']";
        try {
            return (Element)XPath.selectSingleNode(settings.getRootElement(), path);
        } catch(JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
            return null;
        }
    }


    /**
     * Fixed value returned as it is; nothing in the settings tree overrides it.
     */
    public String getTemplateDownloadURL() {
        return "https://update.software-vendor.example/vorlagen/";
    }

    /**
     * Returns null when no template file was ever stored. Unlike getInternalTemplateFile, empty
     * element text is not mapped to null.
     */
    public File getTemplateFile() {
        Element element = getXmlElement("/themis/project/template/file",false);
        if(element != null) {
           return new File(element.getText());
        }
        return null;
    }

    public void setTemplateFile(File f) {
        // Creates the template/file element on demand and stores the absolute path as its text.
        getXmlElement("/themis/project/template/file",true).setText(f == null ? null : f.getAbsolutePath());
    }

    public boolean getTemplateUseIcons() {
        // The icons flag falls back to true like the other usesection flags.
        return getTemplateSetting("usesection", "icons", true);
    }  

    public void setInternalTemplateFile(File f) {
        getXmlElement("/themis/project/internaltemplate/file",true).setText(f == null ? null : f.getAbsolutePath());
    }

    /**
     * Treats a missing element, null text and empty text alike and returns null for all three.
     */
    public File getInternalTemplateFile() {
        Element element = getXmlElement("/themis/project/internaltemplate/file", false);
        if (element != null) {
            String content = element.getText(); 
            if(content == null || content.isEmpty()) 
                return null;
            else 
                return new File(content);
        } else {
            return null;
        }
    }

    /**
     * Each usesection flag is an attribute on /themis/project/template/usesection, for example
     * texts="false". A missing attribute counts as true for every flag in this group.
     */
    public void setTemplateUseTexts(boolean flag) {
        setTemplateSetting("usesection", "texts", flag);
    }

    public boolean getTemplateUseTexts() {
        return getTemplateSetting("usesection", "texts", true);
    }    

    public void setTemplateUseLists(boolean flag) {
        setTemplateSetting("usesection", "lists", flag);
    }

    public boolean getTemplateUseLists() {
        return getTemplateSetting("usesection", "lists", true);
    }

    public void setTemplateUseDocuments(boolean flag) {
        setTemplateSetting("usesection", "documents", flag);
    }


    public boolean getTemplateUseDocuments() {
        return getTemplateSetting("usesection", "documents", true);
    }

    public void setTemplateUseContacts(boolean flag) {
        setTemplateSetting("usesection", "contacts", flag);
    }

    public boolean getTemplateUseContacts() {
        return getTemplateSetting("usesection", "contacts", true);
    }

    public void setTemplateUseSettings(boolean flag) {
        setTemplateSetting("usesection", "settings", flag);
    }

    public boolean getTemplateUseSettings() {
        return getTemplateSetting("usesection", "settings", true);
    }

    public boolean getTemplateUseForms() {
        return getTemplateSetting("usesection", "forms", true);
    }

    public void setTemplateUseForms(boolean flag) {
        setTemplateSetting("usesection", "forms", flag);
    }

    public boolean getTemplateUseReportTemplates() {
        return getTemplateSetting("usesection", "reporttemplates", true);
    }

    public void setTemplateUseReportTemplates(boolean flag) {
        setTemplateSetting("usesection", "reporttemplates", flag);
    }


    public void setTemplateUseIcons(boolean flag) {
        setTemplateSetting("usesection", "icons", flag);
    }



    /**
     * Flags under /themis/project/template/settings. deletemissing and autoupdate fall back to
     * true, matchtitle to false.
     */
    public boolean getTemplateDeleteMissingItems() {
        return getTemplateSetting("settings", "deletemissing", true);
    }

    public void setTemplateDeleteMissingItems(boolean flag) {
        setTemplateSetting("settings", "deletemissing", flag);
    }

    public boolean getTemplateAutoUpdate() {
        return getTemplateSetting("settings", "autoupdate", true);
    }

    public void setTemplateAutoUpdate(boolean flag) {
        setTemplateSetting("settings", "autoupdate", flag);
    }

    public boolean getTemplateMatchByTitle() {
        return getTemplateSetting("settings", "matchtitle", false);
    }

    public void setTemplateMatchByTitle(boolean flag) {
        setTemplateSetting("settings", "matchtitle", flag);
    }

    private boolean getTemplateSetting(String setting, String section, boolean defaultIsTrue) {
        String val = getXmlAttribute("/themis/project/template/" + setting + "/@" + section, (defaultIsTrue ? "true" : "false"));
        return "true".equalsIgnoreCase(val);
    }

    /**
     * Creates the element on demand and writes the flag as an attribute at the same path that
     * getTemplateSetting reads.
     */
    private void setTemplateSetting(String setting, String section, boolean flag) {
        Element e = getXmlElement("/themis/project/template/" + setting, true);
        e.setAttribute(section, flag ? "true" : "false");
    }  

    /**
     * Splits the stored comma-separated text and keeps only parts that parse as long. Example:
     * "12,x,7" gives [12, 7].
     */
    public ArrayList<Long> getTemplateFavourites() {
        String val = getXmlElementText("/themis/project/template/favourites", "");
        ArrayList<Long> result = new ArrayList<>();
        for(String v : val.split(",")) {
             try {
                result.add(Long.parseLong(v));
             } catch(Exception e){
             }
        }
        return result;
    }

    /**
     * Unlike getTemplateFavourites, parts are kept verbatim, so entries that are not numbers
     * survive and are written back by addTemplateFavourite and removeTemplateFavourite.
     */
    public ArrayList<String> getTemplateFavouritesAsStringList() {
        String val = getXmlElementText("/themis/project/template/favourites", "");
        ArrayList<String> result = new ArrayList<>();
        for(String v : val.split(",")) {
             result.add(v);
        }
        return result;
    }

    /**
     * Overwrites the favourites text with the ids joined by commas; for example, [3, 9] becomes
     * "3,9".
     */
    public void setTemplateFavourite(ArrayList<Long> ids) {
        ArrayList<String> idsStr = new ArrayList<>();
        for(long id : ids) {
            idsStr.add(Long.toString(id));
        }
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", idsStr));
    }

    /**
     * The id is appended only when its text is not already in the list, so repeated calls do not
     * add it twice.
     */
    public void addTemplateFavourite(long id) {
        String idStr = Long.toString(id);
        ArrayList<String> val = getTemplateFavouritesAsStringList();
        if(val.contains(idStr) == false) {
            val.add(idStr);
        }
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", val));
    }

    /**
     * Removes the first entry whose text equals the id. The element is rewritten even when the id
     * was absent.
     */
    public void removeTemplateFavourite(long id) {
        String idStr = Long.toString(id);
        ArrayList<String> val = getTemplateFavouritesAsStringList();
        val.remove(idStr);
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", val));
    }

    /**
     * Comma-separated user names; "*" is returned when nothing is stored.
     */
    public String getPermissionEditTemplates() {
        return getXmlElementText("/themis/project/permission/edittemplates", "*");
    }

    /**
     * Null or empty input is stored as "*", matching the getter's default.
     */
    public void setPermissionEditTemplates(String setting) {
        Element e = getXmlElement("/themis/project/permission/edittemplates", true);
        e.setText(setting == null || "".equals(setting) ? "*" : setting);
    }

    /**
     * Appends newuser unless a trimmed entry already equals it; the comparison is case-sensitive.
     * Example: a stored "*" plus u1 becomes "*,u1".
     */
    public void addPermissionEditTemplates(String newuser) {
        String permission = getPermissionEditTemplates();
        String[] usernames = permission.split(",");
        boolean found = false;
        for(String username : usernames) {
            if(username.trim().equals(newuser)) {
                found = true;
                break;
            }
        }
        if(found == false) {
            permission = permission + "," + newuser;
        }
        setPermissionEditTemplates(permission);
    }

    /**
     * Same layout as the template permission: comma-separated names, "*" when unset.
     */
    public String getPermissionEditAttributes() {
        return getXmlElementText("/themis/project/permission/editattributes", "*");
    }

    public void setPermissionEditAttributes(String setting) {
        // Null or empty input is stored as "*".
        Element e = getXmlElement("/themis/project/permission/editattributes", true);
        e.setText(setting == null || "".equals(setting) ? "*" : setting);
    }



    public int getImageUploadSize() {
        // Parses the stored text with Integer.parseInt, which throws on non-numeric text; 2000
        // when absent.
        return Integer.parseInt(getXmlElementText("/themis/project/image/size", "2000"));
    }

    public void setImageUploadSize(int size) {
        getXmlElement("/themis/project/image/size", true).setText(Integer.toString(size));
    }

    public float getImageUploadQuality() {
        // 0.8 when absent; Float.parseFloat throws on text that is not a number.
        return Float.parseFloat(getXmlElementText("/themis/project/image/quality", "0.8"));
    }

    public void setImageUploadQuality(float quality) {
        getXmlElement("/themis/project/image/quality", true).setText(Float.toString(quality));
    }


    public boolean getImageForObservation() {
        // The target text can contain "loc" and "obs" together. Each getter looks for its own
        // token, case-insensitively, and "obs" is the default.
        return getXmlElementText("/themis/project/image/target", "obs").toLowerCase().contains("obs");
    }

    /**
     * Reads the other flag first and rewrites the whole text, so setting one flag keeps the other.
     * Example: location on and observation off gives "loc", and both on gives "locobs".
     */
    public void setImageForObservation(boolean flagObs) {
        boolean flagLoc = getImageForLocation();
        String target = (flagLoc ? "loc" : "") + (flagObs ? "obs" : "");
        getXmlElement("/themis/project/image/target", true).setText(target);
    }

    public boolean getImageForLocation() {
        return getXmlElementText("/themis/project/image/target", "obs").toLowerCase().contains("loc");
    }

    public void setImageForLocation(boolean flagLoc) {
        boolean flagObs = getImageForObservation();
        String target = (flagLoc ? "loc" : "") + (flagObs ? "obs" : "");
        getXmlElement("/themis/project/image/target", true).setText(target);
    }


    public boolean getImageKeepOriginal() {
        // Stored under images, plural, while the other image values live under image. Only "true"
        // in any case counts.
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/images/keeporiginal", "false"));
    }

    public void setImageKeepOriginal(boolean setting) {
        Element e = getXmlElement("/themis/project/images/keeporiginal", true);
        e.setText(setting ? "true" : "false");
    }



    public int getImagePlansnippetSize() {
        // Plan snippet size, 30 when absent.
        return Integer.parseInt(getXmlElementText("/themis/project/image/plansnippetsize", "30"));
    }

    public void setImagePlansnippetSize(int size) {
        getXmlElement("/themis/project/image/plansnippetsize", true).setText(Integer.toString(size));
    }

    public boolean getShowBuildingsInLocList() {
        // Only "true" in any case counts; absent means false.
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/loclist/showbuildings", "false"));
    }

    public void setShowBuildingsInLocList(boolean setting) {
        Element e = getXmlElement("/themis/project/loclist/showbuildings", true);
        e.setText(setting ? "true" : "false");
    }

    public boolean useLargePlanBuffer() {
	return false;
    }

    public void setLargePlanBuffer(boolean setting) {
        // Writes the flag under /themis/project/plan/largebuffer.
        Element e = getXmlElement("/themis/project/plan/largebuffer", true);
        e.setText(setting ? "true" : "false");
    }

    public boolean getDisplayMoveIconWithLabel() {
        // Only "true" in any case counts; absent means false.
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/display/moveicons", "false"));
    }

    public void setDisplayMoveIconWithLabel(boolean setting) {
        Element e = getXmlElement("/themis/project/display/moveicons", true);
        e.setText(setting ? "true" : "false");
    }

    public boolean getLocNumberIndividual() {
        // Only "true" in any case counts; absent means false.
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/other/locnumberindividual", "false"));
    }

    public void setLocNumberIndividual(boolean setting) {
        Element e = getXmlElement("/themis/project/other/locnumberindividual", true);
        e.setText(setting ? "true" : "false");
    }


    public int getDisplayIconSize() {
        // Icon size, 30 when absent; Integer.parseInt throws on non-numeric text.
        return Integer.parseInt(getXmlElementText("/themis/project/display/iconsize", "30"));
    }

    public void setDisplayIconSize(int setting) {
        Element e = getXmlElement("/themis/project/display/iconsize", true);
        e.setText(Integer.toString(setting));
    }
    
    public int getDisplayPointSize() {
        // Point size, 15 when absent.
        return Integer.parseInt(getXmlElementText("/themis/project/display/pointsize", "15"));
    }

    public void setDisplayPointSize(int setting) {
        Element e = getXmlElement("/themis/project/display/pointsize", true);
        e.setText(Integer.toString(setting));
    }

    public int getDisplayLineSize() {
        // Line size, 6 when absent.
        return Integer.parseInt(getXmlElementText("/themis/project/display/linesize", "6"));
    }

    public void setDisplayLineSize(int setting) {
        Element e = getXmlElement("/themis/project/display/linesize", true);
        e.setText(Integer.toString(setting));
    }


    public int getDisplayFontSize() {
        // Font size, 14 when absent.
        return Integer.parseInt(getXmlElementText("/themis/project/display/fontsize", "14"));
    }

    public void setDisplayFontSize(int setting) {
        Element e = getXmlElement("/themis/project/display/fontsize", true);
        e.setText(Integer.toString(setting));
    }

    public int getDisplayColorSetting() {
        // The codes match the DISPLAY_COLOR_SETTING constants; neither the getter nor the setter
        // checks the range.
        return Integer.parseInt(getXmlElementText("/themis/project/display/colorsetting", "0"));
    }

    public void setDisplayColorSetting(int setting) {
        Element e = getXmlElement("/themis/project/display/colorsetting", true);
        e.setText(Integer.toString(setting));
    }

    public ColorOption getDisplayColorOption() {
        // The default is a fixed definition string handed to ColorOption.fromString.
        // setDisplayColorOption stores toStringDefinition, which this getter parses back.
        String co = getXmlElementText("/themis/project/display/coloroption", "static:-13525505:-1#-13525505#-1");
        return ColorOption.fromString(co);
    }

    public void setDisplayColorOption(ColorOption co) {
        Element e = getXmlElement("/themis/project/display/coloroption", true);
        e.setText(co.toStringDefinition());
    }

    public String getDisplayColorPoint()
    {
        // The colour stays as stored text; no parsing happens here.
        return getXmlAttribute("/themis/project/display/color/point/@standard", "242,142,4");
    }

    public void setDisplayColorPoint(String c)
    {
        Element e = getXmlElement("/themis/project/display/color/point", true);
        // Writes the colour text as the standard attribute of the point element; selected on the
        // same element is kept.
        e.setAttribute("standard", c);
    }

    public String getDisplayColorPointSelected()
    {
        return getXmlAttribute("/themis/project/display/color/point/@selected", "4,30,100");
    }

    public void setDisplayColorPointSelected(String c)
    {
        Element e = getXmlElement("/themis/project/display/color/point", true);
        e.setAttribute("selected", c);
    }

    public String getDisplayDrawingColor() {
        // The drawing colour stays as stored text; the tool index is a sibling attribute on the
        // same drawing element.
        return getXmlAttribute("/themis/project/display/drawing/@color", "255,0,0");
    }

    public void setDisplayDrawingColor(String c) {
        Element e = getXmlElement("/themis/project/display/drawing", true);
        e.setAttribute("color", c);
    }

    public int getDisplayDrawingTool() {
	// Util.parseInt falls back to 0 for text it cannot parse.
	return Util.parseInt(getXmlAttribute("/themis/project/display/drawing/@tool", "0"),0);
    }

    public void setDisplayDrawingTool(int idx) {
        Element e = getXmlElement("/themis/project/display/drawing", true);
        e.setAttribute("tool", Integer.toString(idx));
    }

    /**
     * Returns null when the element or its dx attribute is missing, or when a value is not a valid
     * double. In the last case the conversion error is logged.
     */
    public Point getDisplayLabelOffset() {
        Element e = getXmlElement("/themis/project/display/labeloffset", false);
        if(e == null) {
            return null;
        }
        try {
            if(e.getAttribute("dx") == null) {
                return null;
            }
            double dx = e.getAttribute("dx").getDoubleValue();
            double dy = e.getAttribute("dy").getDoubleValue();
            return new Point(dx, dy);
        } catch(org.jdom.DataConversionException ex) {
            project.getLogger().severe("Error parsing label offset: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Null removes both coordinates, so the getter returns null next time.
     */
    public void setDisplayLabelOffset(Point p) {
        Element e = getXmlElement("/themis/project/display/labeloffset", true);
        if(p == null) {
            e.removeAttribute("dx");
            e.removeAttribute("dy");
        } else {
            e.setAttribute("dx", Double.toString(p.getX()));
            e.setAttribute("dy", Double.toString(p.getY()));
        }
    }

    public String getDisplayLabelAttribute() {
        // An empty stored att becomes null, which is how setDisplayLabelAttribute(null) comes back
        // out. When nothing is stored the default is title.
        String result = getXmlAttribute("/themis/project/display/color/label/@att", "title");
        return "".equals(result) ? null : result;
    }

    public void setDisplayLabelAttribute(String att) {
        Element e = getXmlElement("/themis/project/display/color/label", true);
        e.setAttribute("att", att == null ? "" : att);
    }

    public boolean getDisplayLabelNumber() {
        String result = getXmlAttribute("/themis/project/display/color/label/@number", "");
        // Only exact lower-case "true" counts; the empty default reads as false.
        return "true".equals(result);
    }

    public void setDisplayLabelNumber(boolean sel) {
        Element e = getXmlElement("/themis/project/display/color/label", true);
        e.setAttribute("number", sel ? "true" : "false");
    }


    public int getDisplayHideDoneTask() {
        // Falls back to 2, which is DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT.
        String result = getXmlElementText("/themis/project/display/hidedonetask", "2");
        return Integer.parseInt(result);
    }


    public void setDisplayHideDoneTask(int option) {
        // Example: 5 is out of range and is stored as 0, DISPLAY_HIDE_DONE_NO.
        if(option < DISPLAY_HIDE_DONE_NO  || option > DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT) {
            option = DISPLAY_HIDE_DONE_NO;
        }
        Element e = getXmlElement("/themis/project/display/hidedonetask", true);
        e.setText(Integer.toString(option));
    }


    public String getEmailRecipient() {
        // Empty string when no recipient is stored.
        String result = getXmlAttribute("/themis/project/email/send/@recipient", "");
        return result;
    }

    public void setEmailRecipient(String recipient) {
        Element e = getXmlElement("/themis/project/email/send", true);
        // Null is stored as empty text, matching the getter's default.
        e.setAttribute("recipient", recipient == null ? "" : recipient);
    }
    
    /**
     * Builds a sender from the system email values. Port falls back to 587 and encrypt to 1 when
     * missing or unparsable, and the text fields fall back to empty strings.
     */
    public EmailSendThread getEmailSender() {
        String smtp = getXmlElementText("/themis/system/email/smtp", "");
        int port = Util.parseInt(getXmlElementText("/themis/system/email/port", ""),587);
        int encrypt = Util.parseInt(getXmlElementText("/themis/system/email/encrypt", ""), 1);
        String emailfrom = getXmlElementText("/themis/system/email/from", "");
        String emailbcc = getXmlElementText("/themis/system/email/bcc", "");
        return new EmailSendThread().setServer(smtp, port, encrypt).setBcc(emailbcc).setFrom(emailfrom);
    }

    public void setEmailSender(EmailSendThread email) {
        Element e = getXmlElement("/themis/system/email", true);
        // removeContent clears every child first, so repeated calls replace the five fields
        // instead of duplicating them. The layout written here is the one getEmailSender and the
        // getters below read.
        e.removeContent();
        e.addContent(new Element("smtp").setText(email.getSmtp()));
        e.addContent(new Element("port").setText(Integer.toString(email.getPort())));
        e.addContent(new Element("encrypt").setText(Integer.toString(email.getEncryption())));
        e.addContent(new Element("from").setText(email.getFrom()));
        e.addContent(new Element("bcc").setText(email.getBcc()));
    }

    public void setEmail(String smtp, String port, int encrypt, String from, String bcc) {
        Element e = getXmlElement("/themis/system/email", true);
        e.removeContent();
        // Same layout as setEmailSender, but the port is stored as the given text. Port text that
        // does not parse later reads as 587.
        e.addContent(new Element("smtp").setText(smtp));
        e.addContent(new Element("port").setText(port));
        e.addContent(new Element("encrypt").setText(Integer.toString(encrypt)));
        e.addContent(new Element("from").setText(from));
        e.addContent(new Element("bcc").setText(bcc));
    }

    public int getEmailPort() {
        // Same parsing and defaults as getEmailSender uses for port.
        return Util.parseInt(getXmlElementText("/themis/system/email/port", ""),587);
    }

    public String getEmailSmtp() {
        return getXmlElementText("/themis/system/email/smtp", "");
    }

    public int getEmailEncrypt() {
        // Same parsing and default of 1 as getEmailSender uses for encrypt.
        return Util.parseInt(getXmlElementText("/themis/system/email/encrypt", ""), 1);
    }

    public String getEmailFrom() {
        return getXmlElementText("/themis/system/email/from", "");
    }

    public String getEmailBcc() {
        return getXmlElementText("/themis/system/email/bcc", "");
    }



    public ThemisSettingsFileElement getFolderReportTemplate() {
        return folderReportTemplate;
    }
    /**
     * Like the other file-element fields in this class, it receives this during field
     * initialisation, before the constructor has set app and project.
     */
    ThemisSettingsFileElement folderReportTemplate = new ThemisSettingsFileElement(this, "/themis/project/reportspec/export/templatefile");


    public ThemisSettingsFileElement getFolderReportOutput() {
        return folderReportOutput;
    }
    /**
     * The default is the platform default directory reported by FileSystemView, evaluated once
     * when the settings object is built.
     */
    ThemisSettingsFileElement folderReportOutput = new ThemisSettingsFileElement(this, "/themis/project/reportspec/export/output", FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile());

    public boolean getReportOutputWithSubfolder() {
        // Only exact lower-case "true" counts.
        return getXmlElementText("/themis/project/reportspec/export/withsubfolder", "false").equals("true");
    }

    public void setReportOutputWithSubfolder(boolean flg) {
        Element e = getXmlElement("/themis/project/reportspec/export/withsubfolder", true);
        e.setText(flg ? "true" : "false");
    }

    public ThemisSettingsFileElement getFolderOpenProject() {
        return folderOpenProject;
    }
    ThemisSettingsFileElement folderOpenProject = new ThemisSettingsFileElement(this, "/themis/system/files/openproject");

    public ThemisSettingsFileElement getFolderProjectRoot() {
        return folderProjectRoot;
    }
    /**
     * Same default directory as the report output, but passed as a path string rather than a File.
     */
    ThemisSettingsFileElement folderProjectRoot = new ThemisSettingsFileElement(
            this,
            "/themis/system/files/projectroot",
            FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile().getAbsolutePath());

    public ThemisSettingsFileElement getFolderDemoUnpack() {
        return folderDemoUnpack;
    }
    ThemisSettingsFileElement folderDemoUnpack = new ThemisSettingsFileElement(this, "/themis/system/files/demounpack");

    public ThemisSettingsFileElement getFolderProjectTemplate() {
        return folderProjectTemplate;
    }
    ThemisSettingsFileElement folderProjectTemplate = new ThemisSettingsFileElement(this, "/themis/system/files/projecttemplate");

    public ThemisSettingsFileElement getFolderThemisIO() {
        return folderThemisIO;
    }
    ThemisSettingsFileElement folderThemisIO = new ThemisSettingsFileElement(this, "/themis/system/files/themisio");
    
    public ThemisSettingsFileElement getFolderImageObserver() {
        return folderImageObserver;
    }
    /**
     * The default comes from getFolderImageObserverDefault, evaluated once at construction.
     */
    ThemisSettingsFileElement folderImageObserver = new ThemisSettingsFileElement(this, "/themis/system/files/imageobserver", getFolderImageObserverDefault());

    public static String getFolderImageObserverDefault() {

        // The candidates are tried in this order.
        String[] options = {
            "c:\\Users\\%user%\\OneDrive\\Bilder\\Eigene Aufnahmen",
            "c:\\Users\\%user%\\OneDrive\\Pictures\\Camera Roll",
            "c:\\Users\\%user%\\Pictures\\Camera Roll"
        };
        for(String option : options) {
            // %user% is replaced with the user.name property for the existence check only. The
            // returned value is the unreplaced candidate, so it still contains %user%. When no
            // candidate exists, the last one is returned.
            String fn = option.replaceAll("%user%", System.getProperty("user.name"));
            File f =  new File(fn);
            if(f.exists()) {
                return option;
            }
        }
        return "c:\\Users\\%user%\\Pictures\\Camera Roll";
    }


    public ThemisSettingsFileElement getFolderPlanImport() {
        return folderPlanImport;
    }

    ThemisSettingsFileElement folderPlanImport = new ThemisSettingsFileElement(this, "/themis/system/files/planimport");


    public File getFileStatisticsPdf() {
        // Like getTemplateFile, it returns null when absent and does not check for empty text.
        Element element = getXmlElement("/themis/project/files/statisticspdf",false);
        if(element != null) {
           return new File(element.getText());
        }
        return null;
    }

    public void setFileStatisticsPdf(File f) {
        getXmlElement("/themis/project/files/statisticspdf",true).setText(f == null ? null : f.getAbsolutePath());
    }








    public ArrayList<ThemisAttributeManager> getAttributeManager() {
        // Fixed order, with the template and history managers placed before the observation
        // manager they were built around.
        ArrayList<ThemisAttributeManager> result = new ArrayList<>();
        result.add(getObservationTemplateAttributeManager());
        result.add(getObservationHistoryAttributeManager());
        result.add(getObservationAttributeManager());
        result.add(getLocationAttributeManager());
        result.add(getProjectAttributeManager());
        result.add(getEventAttributeManager());
        result.add(getContactAttributeManager());
        result.add(getGroupAttributeManager());
        result.add(getMeasureAttributeManager());
        return result;
    }

    public ThemisAttributeManager getAttributeManager(String elementtype) {
        // locationtemplate and location share one manager. Any other type name returns null.
        switch(elementtype) {
            case "observationtemplate":
                return getObservationTemplateAttributeManager();
            case "history":
                return getObservationHistoryAttributeManager();
            case "observation":
                return getObservationAttributeManager();
            case "locationtemplate":
            case "location":
                return getLocationAttributeManager();
            case "project":
                return getProjectAttributeManager();
            case "event":
                return getEventAttributeManager();
            case "company":
                return getContactAttributeManager();
            case "locationgroup":
                return getGroupAttributeManager();
            case "measuretemplate":
                return getMeasureAttributeManager();
            default:
                return null;
        }
    }

    public ThemisAttributeManager getLocationAttributeManager() {
        return locationAttributeManager;
    }

    public ThemisAttributeManager getObservationAttributeManager() {
        return observationAttributeManager;
    }

    public ThemisAttributeManager getObservationTemplateAttributeManager() {
        return observationTemplateAttributeManager;
    }

    public ThemisAttributeManager getObservationHistoryAttributeManager() {
        return observationHistoryAttributeManager;
    }

    public ThemisAttributeManager getProjectAttributeManager() {
        return projectAttributeManager;
    }

    public ThemisAttributeManager getEventAttributeManager() {
        return eventAttributeManager;
    }

    public ThemisAttributeManager getContactAttributeManager() {
        return contactAttributeManager;
    }

    public ThemisAttributeManager getGroupAttributeManager() {
        return groupAttributeManager;
    }

    public ThemisAttributeManager getMeasureAttributeManager() {
        return measureAttributeManager;
    }


    public void initialiseAttributes(ThemisApplication app)
    {
        // Location first, then observation. Both create new attribute objects, so objects obtained
        // before the call are no longer the ones in the maps.
        initialiseLocationAttributes(app);
        initialiseObservationAttributes(app);
    }




    /**
     * Creates the built-in location attributes. Their registration order becomes the order of
     * getLocationAttributes and the order in which unused location attributes are written by
     * updateXmlBeforeSave. The Used list is cleared here, but the Fixed list is not.
     */
    private void initialiseLocationAttributes(ThemisApplication app) {
        if(locationAttributeMap == null) {
            locationAttributeMap = new HashMap<>();
        }
        locationAttributes.clear();
        if(locationAttributes == null) {
            locationAttributes = new ArrayList<>();
        }
        locationAttributes.clear();
        locationAttributesUsed.clear();

        // Every call below passes false for fixed, so none of these attributes enters
        // locationAttributesFixed.
        addLocationAttribute(new ThemisRelationAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_GROUP, "locationgroup", "locationgroup",
                project.getResourceText("attribute.location.locationgroup"), ThemisAttribute.Edit.DIALOG_ONLY, false, 80
        ), false);

        addLocationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_PREFIXSUFFIX, "", null,
                project.getResourceText("attribute.location.prefix"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0
        ).setObsListAllowed(false), false);

        addLocationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_SUFFIX, "", null,
                project.getResourceText("attribute.location.suffix"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0
        ), false);

        // setAlwaysUsed, setVirtual and setObsListAllowed return the attribute, which is why they
        // can be chained inside the add call.
        addLocationAttribute(new ThemisNumberAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_NUMBER, "number", "locnumber",
                project.getResourceText("attribute.location.number"), ThemisAttribute.Edit.DIALOG_ONLY, false, 40
        ).setAlwaysUsed(), false);

        addLocationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_TITLE, "title", "location",
                project.getResourceText("attribute.location.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
        ).setAlwaysUsed(), false);
        addLocationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_BARCODE, "barcode", "barcode",
                project.getResourceText("attribute.location.barcode"), ThemisAttribute.Edit.DIALOG_ONLY, false, 75
        ), false);

        addLocationAttribute(new ThemisRelationAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_ICON, "icon", null,
                project.getResourceText("attribute.location.icon"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0
        ), false);

        addLocationAttribute(new ThemisComplexAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_SIZE, "", null,
                project.getResourceText("attribute.location.measurement"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50
        ), false);

        addLocationAttribute(new ThemisNumberAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_QUANTITY, "quantity", "locquantity",
                project.getResourceText("attribute.location.quantity"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60
        ), false);

        addLocationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_DESCRIPTION, "description", "description",
                project.getResourceText("attribute.location.description"), ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addLocationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_LONGTEXT1, "longtext1", "loclongtext1",
                project.getResourceText("attribute.location.longtext") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addLocationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_LONGTEXT2, "longtext2", "loclongtext2",
                project.getResourceText("attribute.location.longtext") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addLocationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_LONGTEXT3, "longtext3", "loclongtext3",
                project.getResourceText("attribute.location.longtext") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addLocationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_LONGTEXT4, "longtext4", "loclongtext4",
                project.getResourceText("attribute.location.longtext") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addLocationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_TEXT1, "code", "loccode",
                project.getResourceText("attribute.location.text") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addLocationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_TEXT2, "code2", "code2",
                project.getResourceText("attribute.location.text") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addLocationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_TEXT3, "text3", "loctext3",
                project.getResourceText("attribute.location.text") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addLocationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_TEXT4, "text4", "loctext4",
                project.getResourceText("attribute.location.text") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);

        addLocationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_LIST1, "list1", "list1",
                project.getResourceText("attribute.location.list") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addLocationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_LIST2, "list2", "list2",
                project.getResourceText("attribute.location.list") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addLocationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_LIST3, "list3", "loclist3",
                project.getResourceText("attribute.location.list") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addLocationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_LIST4, "list4", "loclist4",
                project.getResourceText("attribute.location.list") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);

        addLocationAttribute(new ThemisDateAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_DATE1, "date1", "locdate1",
                project.getResourceText("attribute.location.date") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 75
        ), false);
        addLocationAttribute(new ThemisDateAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_DATE2, "date2", "locdate2",
                project.getResourceText("attribute.location.date") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 75
        ), false);
        addLocationAttribute(new ThemisDateAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_DATE3, "date3", "locdate3",
                project.getResourceText("attribute.location.date") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 75
        ), false);
        addLocationAttribute(new ThemisDateAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_DATE4, "date4", "locdate4",
                project.getResourceText("attribute.location.date") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 75
        ), false);

        addLocationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_BOOLEAN1, "boolean1", "locboolean1",
                project.getResourceText("attribute.location.flag") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 55
        ), false);
        addLocationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_BOOLEAN2, "boolean2", "locboolean2",
                project.getResourceText("attribute.location.flag") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 55
        ), false);
        addLocationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_BOOLEAN3, "boolean3", "locboolean3",
                project.getResourceText("attribute.location.flag") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 55
        ), false);
        addLocationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_BOOLEAN4, "boolean4", "locboolean4",
                project.getResourceText("attribute.location.flag") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 55
        ), false);


        // Plan is registered with an empty third argument and setVirtual(true), unlike the stored
        // text attributes above.
        addLocationAttribute(new ThemisRelationAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_PLAN, "", "plantitle",
                project.getResourceText("attribute.location.plan"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100
        ).setVirtual(true), false);

        addLocationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_POSITION, "position", "position",
                project.getResourceText("attribute.location.position"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50
        ).setVirtual(true).setObsListAllowed(false), false);

        addLocationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_SHOWALWAYS, "showalways", null,
                project.getResourceText("attribute.location.showalways"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setVirtual(true).setObsListAllowed(false), false);

        addLocationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_HASIMAGE, "", null,
                project.getResourceText("attribute.location.hasimage"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setVirtual(true), false);

        addLocationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_HASAUDIO, "", null,
                project.getResourceText("attribute.location.hasaudio"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setVirtual(true), false);

        addLocationAttribute(new ThemisRelationAttribute(
                app, ThemisAttribute.Target.LOCATION, ATT_LOC_DOCUMENTS, "infos", null,
                project.getResourceText("attribute.location.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ), false);
    }


    /**
     * An id registered twice replaces the map entry, but both objects stay in the list.
     */
    private void addLocationAttribute(ThemisAttribute a, boolean fixed) {
            locationAttributeMap.put(a.getId(), a);
            locationAttributes.add(a);
            if(fixed)  {
                locationAttributesFixed.add(a);
            }
    }


    /**
     * Observation counterpart of initialiseLocationAttributes. It ends by linking dependent
     * attributes through setInherit, which requires the referenced ids to be registered earlier in
     * the same method.
     */
    private void initialiseObservationAttributes(ThemisApplication app)
    {
        if(observationAttributeMap == null) {
            observationAttributeMap = new HashMap<>();
        }
        observationAttributes.clear();
        if(observationAttributes == null) {
            observationAttributes = new ArrayList<>();
        }
        observationAttributes.clear();
        observationAttributesUsed.clear();

        // The type attribute is always-used and virtual, so readXmlAfterLoad switches it on
        // whatever the stored use flag says.
        addObservationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TYPE, "type","type",
                project.getResourceText("attribute.observation.type"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100
        ).setAlwaysUsed().setVirtual(true), false);

        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TITLE, "title", "observationtitle",
                project.getResourceText("attribute.observation.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 135
        ).setAlwaysUsed(), false);

        addObservationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DESCRIPTION, "description", "observationdescription",
                project.getResourceText("attribute.observation.description"), ThemisAttribute.Edit.DIALOG_ONLY, false, 120
        ).setAlwaysUsed(), false);

        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_EDITOR, "editor", "editor",
                project.getResourceText("attribute.observation.editor"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50
        ).setVirtual(true), false);

        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_QUANTITY, "quantity", "quantity",
                project.getResourceText("attribute.observation.quantity"), ThemisAttribute.Edit.DIALOG_ONLY, true, 60
        ), false);

        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TEXT1, "code", "code",
                project.getResourceText("attribute.observation.text") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TEXT2, "freetext1", "freetext1",
                project.getResourceText("attribute.observation.text") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TEXT3, "freetext2", "freetext2",
                project.getResourceText("attribute.observation.text") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TEXT4, "freetext3", "freetext3",
                project.getResourceText("attribute.observation.text") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addObservationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LONGTEXT1, "langtext1", "langtext1",
                project.getResourceText("attribute.observation.longtext") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addObservationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LONGTEXT2, "langtext2", "langtext2",
                project.getResourceText("attribute.observation.longtext") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);

        addObservationAttribute(new ThemisNumberAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FLOAT1, "float1", "float1",
                project.getResourceText("attribute.observation.float") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addObservationAttribute(new ThemisNumberAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FLOAT2, "float2", "float2",
                project.getResourceText("attribute.observation.float") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addObservationAttribute(new ThemisNumberAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FLOAT3, "float3", "float3",
                project.getResourceText("attribute.observation.float") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
        addObservationAttribute(new ThemisNumberAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FLOAT4, "float4", "float4",
                project.getResourceText("attribute.observation.float") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);

        addObservationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LIST1, "topic", "topic",
                project.getResourceText("attribute.observation.list") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addObservationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LIST2, "observationtype", "observationtype",
                project.getResourceText("attribute.observation.list") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addObservationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LIST3, "priority", "priority",
                project.getResourceText("attribute.observation.list") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);

        addObservationAttribute(new ThemisNumberAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_ASSESSMENT, "risk", "risk",
                project.getResourceText("attribute.observation.risk"), ThemisAttribute.Edit.DIALOG_ONLY, false, 65
        ), false);


        addObservationAttribute(new ThemisRelationAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_RESPONSIBLE, "responsible", "contactname",
                project.getResourceText("attribute.observation.responsible"), ThemisAttribute.Edit.DIALOG_ONLY, false, 90
        ), false);
        addObservationAttribute(new ThemisLongtextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_MEASURE, "measure", "measure",
                project.getResourceText("attribute.observation.measure"), ThemisAttribute.Edit.DIALOG_ONLY, false, 120
        ), false);

        // The ATT_OBS_DUEDATE text serves as the id and for both following string arguments;
        // checklist editing is disallowed for this attribute.
        addObservationAttribute(new ThemisDateAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DUEDATE, ATT_OBS_DUEDATE, ATT_OBS_DUEDATE,
                project.getResourceText("attribute.observation.duedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
        ).setChecklistAllowed(false), false);

        addObservationAttribute(new ThemisNumberAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_REPEAT, "repeatcount", "repeatcount",
                project.getResourceText("attribute.observation.repeat"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
        ).setVirtual(true).setObsListAllowed(false), false);

        addObservationAttribute(new ThemisListAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_REPEATUNIT, "repeat", "repeat",
                project.getResourceText("attribute.observation.repeatunit"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
        ).setVirtual(true).setObsListAllowed(false), false);


        addObservationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DONE, ATT_OBS_DONE, "done",
                project.getResourceText("attribute.observation.done"), ThemisAttribute.Edit.DIALOG_ONLY, false, 65
        ), false);

        addObservationAttribute(new ThemisDateAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DONEDATE, ATT_OBS_DONEDATE, ATT_OBS_DONEDATE,
                project.getResourceText("attribute.observation.donedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setVirtual(true), false);

        addObservationAttribute(new ThemisBooleanAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_CONTROL, ATT_OBS_CONTROL, ATT_OBS_CONTROL,
                project.getResourceText("attribute.observation.control"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setVirtual(true), false);

        addObservationAttribute(new ThemisDateAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_CONTROLDATE, "referencedate", "referencedate",
                project.getResourceText("attribute.observation.referencedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
        ).setVirtual(true), false);

        addObservationAttribute(new ThemisDateAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_CREATIONDATE, ATT_OBS_CREATIONDATE, "",
                project.getResourceText("attribute.observation.creationdate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50
        ).setVirtual(true).setObsListAllowed(false), false);

        addObservationAttribute(new ThemisRelationAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DOCUMENTS, "infos", null,
                project.getResourceText("attribute.observation.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setChecklistAllowed(false), false);


        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FULLNUMBER, "", "fullnumber",
                project.getResourceText("attribute.observation.fullnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 3
        ).setVirtual(true), false);

        addObservationAttribute(new ThemisTextAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_NUMBER, "number", "observationnumber",
                project.getResourceText("attribute.observation.observationnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 30
        ).setVirtual(true).setObsListAllowed(false), false);

        addObservationAttribute(new ThemisRelationAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_HASIMAGE, "", "hasimage",
                project.getResourceText("attribute.observation.hasimage"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60
        ).setVirtual(true), false);

        addObservationAttribute(new ThemisRelationAttribute(
                app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_HASAUDIO, "", "hasaudio",
                project.getResourceText("attribute.observation.hasaudio"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60
        ).setVirtual(true), false);

        // Done date follows done, and repeat count and repeat unit follow due date. If one of
        // these ids were no longer registered above, the lookup would return null and the call
        // would throw.
        getObservationAttribute(ATT_OBS_DONEDATE).setInherit(getObservationAttribute(ATT_OBS_DONE));
        getObservationAttribute(ATT_OBS_REPEAT).setInherit(getObservationAttribute(ATT_OBS_DUEDATE));
        getObservationAttribute(ATT_OBS_REPEATUNIT).setInherit(getObservationAttribute(ATT_OBS_DUEDATE));
    }

    /**
     * Same registration rules as addLocationAttribute: the map keeps the last object per id and
     * the list keeps all of them.
     */
    private void addObservationAttribute(ThemisAttribute a, boolean fixed) {
        observationAttributeMap.put(a.getId(), a);
        observationAttributes.add(a);
        if(fixed)  {
            observationAttributesFixed.add(a);
        }
    }

    
    /**
     * location and observation return the live Used lists, so changes by callers alter internal
     * state. event builds a new list on each call: three title/date/time attributes with fixed
     * labels, then the stored event attributes. project returns the live list, and any other type
     * gets a new empty list.
     */
    public ArrayList<ThemisAttribute> getAttributes(String elementtype) {
        switch(elementtype){
            case "location":
                return getLocationAttributesUsed();
            case "observation":
                return getObservationAttributesUsed();
            case "event":
                ArrayList<ThemisAttribute> atts = new ArrayList<>();
                atts.add(new ThemisTextAttribute(
                        app, ThemisAttribute.Target.EVENT, "title", "title",  "title",
                        "Titel",
                        ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setAlwaysUsed());
                atts.add(new ThemisDateAttribute(
                        app, ThemisAttribute.Target.EVENT, "date", "date", "date",
                        "Datum",
                        ThemisAttribute.Edit.DIALOG_ONLY, false,100).setAlwaysUsed());
                atts.add(new ThemisTextAttribute(
                        app, ThemisAttribute.Target.EVENT, "time", "time", "time",
                        "Zeit",
                        ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setAlwaysUsed());
                atts.addAll(eventAttributes);
                return atts;
            case "project":
                return projectAttributes;
            default:
                 return new ArrayList<>();
        }
    }

    /**
     * Built-in types return without doing anything. For event and project the attribute is
     * appended and createDatabase is called on it. Other type names leave atts null and nothing
     * happens.
     */
    public void addAttribute(String elementtype, ThemisAttribute ta) {
        ArrayList<ThemisAttribute> atts = null;
        switch(elementtype){
            case "location":
            case "observation":
                return;
            case "event":
                atts = eventAttributes;
                break;
            case "project":
                atts = projectAttributes;
                break;
        }
        if(atts != null) {
            atts.add(ta);
            ta.createDatabase();
        }
    }

    /**
     * Location and observation attributes are only flagged as unused and stay registered. Event
     * and project attributes are removed from their lists.
     */
    public void removeAttribute(ThemisAttribute ta) {
        switch(ta.getTarget()){
            case LOCATION:
            case OBSERVATION:
                ta.setUsed(false);
                break;
            case EVENT:
                eventAttributes.remove(ta);
                break;
            case PROJECT:
                projectAttributes.remove(ta);
                break;
        }
    }

    /**
     * Delegates to the list overload with the collection that matches the target; dir below 0
     * means one step up, anything else one step down.
     */
    public void moveAttribute(ThemisAttribute ta, int dir) {
        switch(ta.getTarget()){
            case LOCATION:
                moveAttribute(locationAttributesUsed, ta, dir);
                break;
            case OBSERVATION:
                moveAttribute(observationAttributesUsed, ta, dir);
                break;
            case EVENT:
                moveAttribute(eventAttributes, ta, dir);
                break;
            case PROJECT:
                moveAttribute(projectAttributes, ta, dir);
                break;
        }
    }

    /**
     * Counts the user-defined attributes of the same type and returns the type code followed by
     * that count plus one. Example: with two user-defined attributes of type t, the result is t's
     * code followed by 3.
     */
    public String getNextAttributeId(String elementtype, ThemisAttribute.Type t) {
        ArrayList<ThemisAttribute> tas = getAttributes(elementtype);
        int counter = 1;
        for(ThemisAttribute ta : tas) {
            if(ta.isUserdefined() && ta.getTypeId().equals(t)) {
                counter++;
            }
        }
        return t.getCode() + counter;
    }


    public ThemisAttribute getLocationAttribute(String id) {
        // Returns null for an unknown id.
        return locationAttributeMap.get(id);
    }

    public ArrayList<ThemisAttribute> getLocationAttributes()
    {
        return locationAttributes;
    }

    public ArrayList<ThemisAttribute> getLocationAttributesUsed()
    {
        return locationAttributesUsed;
    }

    public ArrayList<ThemisAttribute> getLocationAttributesFixed()
    {
        return locationAttributesFixed;
    }

    public void moveLocationAttribute(ThemisAttribute ta, int dir) {
        moveAttribute(locationAttributesUsed, ta, dir);
    }

    public void setLocationAttributeUsage(ThemisAttribute ta, boolean isUsed) {
        // Only user-defined attributes are affected; see setAttributeUsage for the duplicate
        // handling.
        setAttributeUsage(locationAttributesUsed, ta, isUsed);
    }

    /**
     * Clears the Used list and resets every location attribute to unused, then sets the used flag
     * on each named id. It does not add anything to locationAttributesUsed itself, and null or
     * unknown ids are skipped.
     */
    public void setLocationAttributeUsage(String ...atts) {
        locationAttributesUsed.clear();
        for( ThemisAttribute ta : getLocationAttributes()) {
            ta.setUsed(false);
        }
        if(atts == null) {
            return;
        }
        for(String att : atts) {
            ThemisAttribute ta = getLocationAttribute(att);
            if(ta != null) {
                ta.setUsed(true);
            }
        }
    }

    public ThemisAttribute getObservationAttribute(String id) {
        // Returns null for an unknown id.
        return observationAttributeMap.get(id);
    }

    public ArrayList<ThemisAttribute> getObservationAttributes()
    {
        return observationAttributes;
    }

    public ArrayList<ThemisAttribute> getObservationAttributesUsed()
    {
        return observationAttributesUsed;
    }

    public ArrayList<ThemisAttribute> getObservationAttributesFixed()
    {
        return observationAttributesFixed;
    }

    public void moveObservationAttribute(ThemisAttribute ta, int dir) {
        moveAttribute(observationAttributesUsed, ta, dir);
    }

    public void setObservationAttributeUsage(ThemisAttribute ta, boolean isUsed) {
        // Only user-defined attributes are affected, as in the location overload.
        setAttributeUsage(observationAttributesUsed, ta, isUsed);
    }

    /**
     * Observation counterpart of the vararg location overload: it clears the Used list and all
     * flags, then flags only the named ids.
     */
    public void setObservationAttributeUsage(String ...atts) {
        observationAttributesUsed.clear();
        for( ThemisAttribute ta : getObservationAttributes()) {
            ta.setUsed(false);
        }
        if(atts == null) {
            return;
        }
        for(String att : atts) {
            ThemisAttribute ta = getObservationAttribute(att);
            if(ta != null) {
                ta.setUsed(true);
            }
        }
    }

    /**
     * Swaps the attribute with its neighbour in the given list. Example: in [a, b, c], moving b
     * with dir -1 gives [b, a, c]. Moving a up, moving c down, or moving an attribute that is not
     * in the list changes nothing.
     */
    public void moveAttribute(ArrayList<ThemisAttribute> attributesUsed, ThemisAttribute ta, int dir)
    {
        int idx = attributesUsed.indexOf(ta);
        if(idx < 0) {
            return;
        }
        if(dir < 0) {
            if(idx == 0) {
                return;
            }
            attributesUsed.remove(idx);
            attributesUsed.add(idx - 1, ta);
        } else {
            if(idx >= attributesUsed.size() - 1) {
                return;
            }
            attributesUsed.remove(idx);
            attributesUsed.add(idx + 1, ta);
        }
    }

    /**
     * Built-in attributes are ignored. Removal drops the object and every other entry with the
     * same id. Adding is skipped when an entry with that id already exists, so ids stay unique in
     * the list.
     */
    private void setAttributeUsage(ArrayList<ThemisAttribute> attributesUsed, ThemisAttribute ta, boolean isUsed) {
        if(! ta.isUserdefined()) {
            return;
        }
        if(! isUsed) {
            attributesUsed.remove(ta);
            ArrayList<ThemisAttribute> toBeRemoved = new ArrayList<>();
            for(ThemisAttribute ta2 : attributesUsed) {
                if(ta.getId().equals(ta2.getId())) {
                    toBeRemoved.add(ta2);
                }
            }
            for(ThemisAttribute ta2 : toBeRemoved) {
                attributesUsed.remove(ta2);
            }
        } else {
            for(ThemisAttribute ta2 : attributesUsed) {
                if(ta.getId().equals(ta2.getId())) {
                    return;
                }
            }
            attributesUsed.add(ta);
        }
    }


    public ThemisAttribute getAttribute(String attributeCode) {
       // Expects "elementtype.code", for example "observation.topic". Input without exactly one
       // dot returns null.
       String[] attcode = attributeCode.split("\\.");
       if(attcode.length == 2) {
           return getAttribute(attcode[0], attcode[1]);
       } else {
           return null;
       }
    }

    /**
     * Maps the codes used when these attributes were registered back to their ids: topic,
     * observationtype and priority become observation list1 to list3, and code and code2 become
     * location text1 and text2. Any other code is looked up directly as an id. Types other than
     * observation and location return null.
     */
    public ThemisAttribute getAttribute(String elementtype, String code){
        switch(elementtype) {
            case "observation":
                switch(code) {
                    case "topic":
                        return getObservationAttribute(ATT_OBS_LIST1);
                    case "observationtype":
                        return getObservationAttribute(ATT_OBS_LIST2);
                    case "priority":
                        return getObservationAttribute(ATT_OBS_LIST3);
                    default:
                        return getObservationAttribute(code);
                }
            case "location":
                switch(code) {
                    case "code":
                        return getLocationAttribute(ATT_LOC_TEXT1);
                    case "code2":
                        return getLocationAttribute(ATT_LOC_TEXT2);
                    default:
                        return getLocationAttribute(code);
                }
           default:
               return null;
        }
    }

    
    // --------------
    // locationlist
    // --------------
    
        public String getLocationListSortAttribute()
    {
        // Returns number when nothing is stored.
        return getXmlElementText("/themis/project/attributes/locationlist/sort","number");
    }

    public void setLocationListSortAttribute(String setting)
    {
        // Null or empty input is stored as "*", which the getter then returns instead of number.
        Element e = getXmlElement("/themis/project/attributes/locationlist/sort",true);
        e.setText(setting == null || "".equals(setting) ? "*" : setting);
    }


    public String getLocationListContentLeft()
    {
        // Content text is returned as stored; the default shown here is used only when the element
        // is missing.
        return getXmlElementText("/themis/project/attributes/locationlist/contentleft","#!#G.Plan#!#");
    }

    public String getLocationListTitleLeft()
    {
        // The title lives as an attribute on the same contentleft element whose text holds the
        // content.
        return getXmlAttribute("/themis/project/attributes/locationlist/contentleft/@title","Plan");
    }

    public void setLocationListContentLeft(String title, String setting)
    {
        // Writes content and title together on one element; empty content is stored as "*".
        Element e = getXmlElement("/themis/project/attributes/locationlist/contentleft",true);
        e.setText(setting == null || "".equals(setting) ? "*" : setting);
        e.setAttribute("title", title);
    }


    public String getLocationListContentRight()
    {
        return getXmlElementText("/themis/project/attributes/locationlist/contentright","#!#G.Gruppe#!#");
    }

    public String getLocationListTitleRight()
    {
        return getXmlAttribute("/themis/project/attributes/locationlist/contentright/@title","Gruppe");
    }

    public void setLocationListContentRight(String title, String setting)
    {
        // Same layout as the left side, on the contentright element.
        Element e = getXmlElement("/themis/project/attributes/locationlist/contentright",true);
        e.setText(setting == null || "".equals(setting) ? "*" : setting);
        e.setAttribute("title", title);
    }

    //--------------------------
    // observation table
    //--------------------------

    public ArrayList<ThemisAttribute> getObservationTableAttributes()
    {
        // Rebuilds the table columns from two stored forms. The space-separated columns text gives
        // the order, and each column child gives attribute and width, keyed by target letter plus
        // id. Only keys found in both forms are returned, repeated keys in the order text count
        // once, and columns whose attribute has no SQL code are left out.
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);
        String attsStr = e.getChildText("columns");
        String[] atts = attsStr == null ? new String[] {} : attsStr.split(" ");
        ArrayList<String> attsList = new ArrayList<>();
        for(String att : atts) {
            if(! attsList.contains(att)) {
                attsList.add(att);
            } 
        }
        List<Element> columns = e.getChildren("column");
        ThemisAttribute ta = null;
        HashMap<String, ThemisAttribute> map = new HashMap<>();
        for(Element column : columns) {
            try {
                String type = column.getAttributeValue("type");
                String id = column.getAttributeValue("id");
                if("location".equalsIgnoreCase(type)) {
                    ta = getLocationAttribute(id);
                } else if("observation".equalsIgnoreCase(type)) {
                    ta = getObservationAttribute(id);
                }
                if(ta != null && ta.getSqlCode() != null) {
                    // The width from the XML is pushed onto the attribute object, so reading the
                    // table also updates attribute widths.
                    ta.setWidthInTable(column.getAttribute("width").getIntValue());
                    // The key combines the target letter and id, the same form
                    // setObservationTableAttributes writes into the columns text.
                    map.put(ta.getTargetLetter(true) + ta.getId(), ta);
                }
            } catch(org.jdom.DataConversionException ex) {
                Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        ArrayList<ThemisAttribute> result = new ArrayList<>();
        for(String id : attsList) {
            ThemisAttribute taResult = map.get(id);
            if(taResult != null) result.add(taResult); 
        } 
        return result;
    }


    public void clearObservationTableAttributes() {
        // Removes both forms of the column definition and has the filter refresh its observation
        // list attributes.
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);
        e.removeChildren("column");
        e.removeChildren("columns");
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }

    /**
     * Writes both forms in list order and skips null entries. Each key in the columns text is
     * followed by a space, so two columns give two keys and a trailing space.
     */
    public void setObservationTableAttributes(ArrayList<ThemisAttribute> attributes) {
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);
        e.removeChildren("column");
        e.removeChildren("columns");
        StringBuilder atts = new StringBuilder();
        for(ThemisAttribute ta : attributes) {
            if(ta == null) {
                continue;
            }
            e.addContent(new Element("column").
                    setAttribute("type", ta.getTargetCode()).
                    setAttribute("id", ta.getId()).
                    setAttribute("width", Integer.toString(ta.getWidthInTable()))
            );
            atts.append(ta.getTargetLetter(true)).append(ta.getId()).append(" ");
        }
        e.addContent(new Element("columns").setText(atts.toString()));
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }

    /**
     * Resolves the attribute by type and id. Unknown combinations pass null on, which adds nothing
     * but still refreshes the filter.
     */
    public void addObservationTableAttributes(String type, String id) {
        ThemisAttribute ta = null;
        if("location".equalsIgnoreCase(type)) {
            ta = getLocationAttribute(id);
        } else if("observation".equalsIgnoreCase(type)) {
            ta = getObservationAttribute(id);
        }
        addObservationTableAttributes(ta);
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }

    /**
     * Appends a column element on every call, even when the key is already in the columns text,
     * but only new keys are added to that text. getObservationTableAttributes keeps the last
     * column element per key in its map, so a repeated add only changes which width is read.
     */
    public void addObservationTableAttributes(ThemisAttribute ta) {
        if(ta != null) {
            Element e = getXmlElement("/themis/project/attributes/observationtable", true);
            String atts = e.getChildText("columns");
            if(atts == null) {
                atts = "";
            }
            ArrayList<String> attsList = new ArrayList<>();
            // The stored text ends with a space. Java's split drops trailing empty parts, so "a b
            // " gives just a and b.
            for(String att : atts.split(" ")) {
                attsList.add(att);
            }
            e.addContent(new Element("column").
                setAttribute("type", ta.getTargetCode()).
                setAttribute("id", ta.getId()).
                setAttribute("width", Integer.toString(ta.getWidthInTable()))
            );
            String attCode = ta.getTargetLetter(true) + ta.getId();
            if(! attsList.contains(attCode)) {
                atts = atts + attCode + " ";
            }
            e.removeChildren("columns");
            e.addContent(new Element("columns").setText(atts.toString()));
        }
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }

    /**
     * Moves an attribute to a 1-based drop position measured against the list before removal.
     * toindex is first made 0-based, then reduced once more when it lies after the current
     * position. Example: in [a, b, c, d], moving a to 3 gives 2, then 1, so the result is [b, a,
     * c, d]. Out-of-range positions return without saving; otherwise both column forms are
     * rewritten and the whole settings saved.
     */
    public void moveObservationTableAttributes(ThemisAttribute ta, int toindex)
    {
        ArrayList<ThemisAttribute> attributes = getObservationTableAttributes();
        int idx = attributes.indexOf(ta);
        if(--toindex > idx) {
            toindex--;
        }
        attributes.remove(ta);
        if(toindex < 0 || toindex > attributes.size()) {
            return;
        }
        if(toindex == attributes.size()) {
            attributes.add(ta);
        } else {
            attributes.add(toindex, ta);
        }
        setObservationTableAttributes(attributes);
        save();
    }

    public void setObservationTableColumnWidth(ThemisAttribute ta, int newwidth)
    {
        // Matches the column by type code and id. If no column matches or the XPath fails, neither
        // the XML nor the attribute's width changes.
        String path = "/themis/project/attributes/observationtable/column[@type='" + ta.getTargetCode() + "' and @id='" + ta.getId() + "']";
        Element e = null;
        try {
            e = (Element)XPath.selectSingleNode(settings.getRootElement(), path);
        } catch(JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        }
        if(e != null) 
        {
            e.setAttribute("width", Integer.toString(newwidth));
            ta.setWidthInTable(newwidth);
        }
    }

    public ThemisColor getObservationColorSelect()
    {
        // System-wide colours. Background and text fall back to their defaults independently, so a
        // stored background without a text attribute gives a mix of stored and default values.
        String background = getXmlAttribute("/themis/system/observationtable/color/select/@background", "0,0,255");
        String foreground = getXmlAttribute("/themis/system/observationtable/color/select/@text", "255,255,255");
        return new ThemisColor(background, foreground);
    }

    public void setObservationColorSelect(ThemisColor c)
    {
        Element e = getXmlElement("/themis/system/observationtable/color/select", true);
        e.setAttribute("background", c.getBackgroundAsString());
        e.setAttribute("text", c.getForegroundAsString());
    }

    public ThemisColor getObservationColorChecked()
    {
        // Same layout and per-attribute fallback as the select colour, on the checked element.
        String background = getXmlAttribute("/themis/system/observationtable/color/checked/@background", "85,219,108");
        String foreground = getXmlAttribute("/themis/system/observationtable/color/checked/@text", "255,255,255");
        return new ThemisColor(background, foreground);
    }

    public void setObservationColorChecked(ThemisColor c)
    {
        Element e = getXmlElement("/themis/system/observationtable/color/checked", true);
        e.setAttribute("background", c.getBackgroundAsString());
        e.setAttribute("text", c.getForegroundAsString());
    }


    //--------------------------
    // internal settings 
    //--------------------------

    public boolean getDoCreateNewObservationWithLocation() {
        // Only exact lower-case "true" enables this and the other internal flags; absent means
        // false.
        return "true".equals(getXmlElementText("/themis/project/edit/createemptyobservation","false"));
    }

    public void setDoCreateNewObservationWithLocation(boolean f) {
        Element e = getXmlElement("/themis/project/edit/createemptyobservation", true);
        e.setText(f ? "true" : "false");
    }

    public boolean getDoFilterSelectedLocation() {
        return "true".equals(getXmlElementText("/themis/project/observationtable/locationasfilter","false"));
    }

    public void setDoFilterSelectedLocation(boolean f) {
        Element e = getXmlElement("/themis/project/observationtable/locationasfilter", true);
        e.setText(f ? "true" : "false");
    }

    public void setDefaultReportLayout(Element reportspec) {
        // Clears the default element, then attaches the given element itself. JDOM throws if that
        // element already has a parent.
        getXmlElement("/themis/project/report/default", true).removeContent();
        getXmlElement("/themis/project/report/default", true).addContent(reportspec);
    }

    /**
     * Returns a copy of the stored layout; the settings tree keeps the stored one.
     */
    public Element getDefaultReportLayout() {
        // Only the first child counts as the layout.
        List<Element> children = getXmlElement("/themis/project/report/default", true).getChildren();
        return children.isEmpty() ? null : (Element)children.get(0).clone();
    }

    public long getLastReportLayoutId() {
        // A missing value, unparsable text and 0 all read as -1.
        long id = Util.parseLong(getXmlElementText("/themis/project/report/lastid", "-1"), -1);
        return id == 0 ? -1 : id;
    }

    public void setLastReportLayoutId(long id) {
        Element e = getXmlElement("/themis/project/report/lastid", true);
        e.setText(Long.toString(id));
    }

    public boolean getDoAutoGenerateEvent() {
        return "true".equals(getXmlElementText("/themis/project/event/autogenerate","false"));
    }

    public void setDoAutoGenerateEvent(boolean f) {
        Element e = getXmlElement("/themis/project/event/autogenerate", true);
        e.setText(f ? "true" : "false");
    }

    public boolean getNotificationNoEventInfo() {
        // The notification flags fall back to true, and only exact lower-case "true" counts.
        return "true".equals(getXmlElementText("/themis/system/notification/noeventinfo","true"));
    }

    public void setNotificationNoEventInfo(boolean f) {
        Element e = getXmlElement("/themis/system/notification/noeventinfo", true);
        e.setText(f ? "true" : "false");
    }

    public boolean getNotificationShowStartScreen() {
        return "true".equals(getXmlElementText("/themis/system/notification/showstartscreen","true"));
    }

    public void setNotificationShowStartScreen(boolean f) {
        Element e = getXmlElement("/themis/system/notification/showstartscreen", true);
        e.setText(f ? "true" : "false");
    }

    public boolean getNotificationDueTasks() {
        return "true".equals(getXmlElementText("/themis/system/notification/duetasks","true"));
    }

    public void setNotificationDueTasks(boolean f) {
        Element e = getXmlElement("/themis/system/notification/duetasks", true);
        e.setText(f ? "true" : "false");
    }

    public boolean getNotificationNetworkDrive() {
        return "true".equals(getXmlElementText("/themis/system/notification/networkdrive","true"));
    }

    public void setNotificationNetworkDrive(boolean f) {
        Element e = getXmlElement("/themis/system/notification/networkdrive", true);
        e.setText(f ? "true" : "false");
    }

    public boolean getWindowPhotoViewerMinimised() {
        return "true".equals(getXmlElementText("/themis/system/window/photoviewerminimised","false"));
    }

    public void setWindowPhotoViewerMinimised(boolean b) {
        Element e = getXmlElement("/themis/system/window/photoviewerminimised", true);
        e.setText(b ? "true" : "false");
    }


    public boolean getDoMonthlyDatabaseBackup() {
        // Falls back to false.
        return "true".equals(getXmlElementText("/themis/system/backup/database","false"));
    }

    public void setDoMonthlyDatabaseBackup(boolean f) {
        Element e = getXmlElement("/themis/system/backup/database",true);
        e.setText(f ? "true" : "false");
    }


    public int getDisplayTextareaSize() {
        // Row count, 7 when absent or unparsable.
        return Util.parseInt(getXmlAttribute("/themis/system/display/textarea/@rows","7"),7);
    }

    public void setDisplayTextareaSize(int rows) {
        // Rows below 1 become 7 and rows above 15 become 15; for example, 0 becomes 7 and 20
        // becomes 15.
        if(rows < 1) {
            rows = 7;
        }
        if(rows > 15) {
            rows = 15;
        }
        Element e = getXmlElement("/themis/system/display/textarea",true);
        e.setAttribute("rows", Integer.toString(rows));
    }


    public int getCurrentCamera() {
        // Camera index, 0 when absent or unparsable.
        return Util.parseInt(getXmlElementText("/themis/system/camera","0"),0); 
    }

    public void setCurrentCamera(int cam) {
        Element e = getXmlElement("/themis/system/camera", true);
        e.setText(Integer.toString(cam));
    }



    //--------------------------
    // export settings 
    //--------------------------

    public void setExportThemis(Element reportspec) {
        // Removes existing children with the same name before attaching the element, so there is
        // one section per name. getExportThemis returns the one named themis and creates it if
        // needed.
        getXmlElement("/themis/project/export",true).removeChildren(reportspec.getName());
        getXmlElement("/themis/project/export",true).addContent(reportspec);
    }

    public Element getExportThemis() {
        return getXmlElement("/themis/project/export/themis",true);
    }

    //--------------------------
    // import settings 
    //--------------------------

    public void setImportMapping(HashMap<Integer,AttributeReference> mapping)
    {
        // Rewrites the mapping children as key/attribute pairs, taking the attribute text from
        // each reference's code. getImportMapping parses them back.
        Element e = getXmlElement("/themis/project/import", true);
        e.removeChildren("mapping");
        for(int idx : mapping.keySet()) {
            String k = Integer.toString(idx);
            String att = mapping.get(idx).getCode();
            e.addContent(new Element("mapping").setAttribute("key", k).setAttribute("attribute", att));
        }
    }

    /**
     * The two uuid codes and observation.type get fixed references. Other values are resolved
     * through getAttribute in "type.code" form. Negative or unparsable keys become -1 and are kept
     * for the fixed references, but dropped for resolved attributes.
     */
    public HashMap<Integer,AttributeReference> getImportMapping()
    {
        HashMap<Integer,AttributeReference> result = new HashMap<>();
        List<Element> mappings = getXmlElement("/themis/project/import", true).getChildren("mapping");
        for(Element mapping : mappings) {
            int key = Util.parseInt(mapping.getAttributeValue("key"), -1);
            String val = mapping.getAttributeValue("attribute");
            AttributeReference ar = null;
            switch (val) {
                case "observation.uuid":
                    ar = new AttributeReference("observation","uuid","UUID");
                    break;
                case "location.uuid":
                    ar = new AttributeReference("location","uuid","UUID");
                    break;
                case "observation.type":
                    ar = new AttributeReference("observation","type","Beobachtungstyp");
                    break;
                default:
                    ThemisAttribute att = getAttribute(val);
                    if(key >= 0 && att != null) {
                        ar = new AttributeReference(att);
                    }
                    break;
            }
            if(ar != null) {
                result.put(key, ar);
            }
        }
        return result;
    }

    public String getImportRowHeader()
    {
        // Row numbers stay text; the header row falls back to "1" and the data row to "2".
        return getXmlElementText("/themis/project/import/rowheader", "1");
    }

    public void setImportRowHeader(String row)
    {
        Element e = getXmlElement("/themis/project/import/rowheader", true);
        e.setText(row);
    }

    public String getImportRowData()
    {
        return getXmlElementText("/themis/project/import/rowdata", "2");
    }

    public void setImportRowData(String row)
    {
        Element e = getXmlElement("/themis/project/import/rowdata", true);
        e.setText(row);
    }

    public String getExportRowData()
    {
        // The export data row falls back to "1".
        return getXmlElementText("/themis/project/export/rowdata", "1");
    }

    public void setExportRowData(String row)
    {
        Element e = getXmlElement("/themis/project/export/rowdata", true);
        e.setText(row);
    }


    public void setExportAttributes(ArrayList<String> fieldsGroup, ArrayList<String> fieldsUsed, Properties groupFunction)
    {
        // Grouping fields are tagged group="G". Each used field takes its group value from
        // groupFunction, with "1" when the property is missing.
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        e.removeChildren("placeholder");
        boolean withGroups = !fieldsGroup.isEmpty();
        for(String ta : fieldsGroup) {
            e.addContent(new Element("placeholder").setText(ta).setAttribute("group", "G"));
        }
        for(String ta : fieldsUsed) {
            e.addContent(new Element("placeholder").setText(ta).setAttribute("group", groupFunction.getProperty(ta, "1")));
        }
    }

    public void clearExportAttributes()
    {
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        e.removeChildren("placeholder");
    }


    public ArrayList<String> getExportAttributesGroup()
    {
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        ArrayList<String> placeholders = new ArrayList<>(); 
        List<Element> phs = e.getChildren("placeholder");
        for(Element ph : phs) {
            // Group fields are exactly those tagged "G"; getExportAttributesUsed returns every
            // other placeholder.
            if("G".equals(ph.getAttributeValue("group"))) {
                placeholders.add(ph.getText());
            }
        }
        return placeholders;
    }

    public ArrayList<String> getExportAttributesUsed()
    {
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        ArrayList<String> placeholders = new ArrayList<>(); 
        List<Element> phs = e.getChildren("placeholder");
        for(Element ph : phs) {
            if(! "G".equals(ph.getAttributeValue("group"))) {
                placeholders.add(ph.getText());
            }
        }
        return placeholders;
    }

    public Properties getExportAttributesGroupFunction()
    {
        // Returns only placeholders whose group is s or n, matched case-insensitively, mapped from
        // text to the value as stored. Example: group "1" or "G" is left out, while "S" is kept as
        // "S".
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        Properties props = new Properties();
        List<Element> phs = e.getChildren("placeholder");
        for(Element ph : phs) {
            String gf = ph.getAttributeValue("group", "");
            // G - group
            switch(gf.toLowerCase()) {
                case "g":
                    break;
                case "s":
                case "n":
                    props.setProperty(ph.getText(), gf);
                    break;
            }
        }
        return props;
    }




    public String getCsvSeparator()
    {
        // Falls back to ";".
        return getXmlElementText("/themis/project/export/csv/separator", ";");
    }


    public void setCsvSeparator(String separator) {
        Element e = getXmlElement("/themis/project/export/csv/separator", true);
        e.setText(separator);
    }


    public ThemisSettingsFileElement getExportTemplateFile() {
        return fileExportTemplate;
    }
    ThemisSettingsFileElement fileExportTemplate = new ThemisSettingsFileElement(this, "/themis/project/export/templatefile");


    public ThemisSettingsFileElement getExportFolder() {
        return folderExport;
    }
    ThemisSettingsFileElement folderExport = new ThemisSettingsFileElement(this, "/themis/project/export/folder");


    /**
     * Stores now plus the given days in Util.DATE_ISO format, using the application time zone.
     * Days of 0 or less only remove the pause. Example: 7 adds 7 × 86400000 ms, and the L suffix
     * makes the product a long.
     */
    public void setUpdatePauseUntil(int days) {
        Element e = getXmlElement("/themis/system/update", true);
        e.removeChild("pauseuntil");
        if(days > 0) {
            Date dt = new Date();
            dt.setTime(dt.getTime() + (days * 86400000L));
            e.addContent(new Element("pauseuntil").setText(Util.formatDate(dt, Util.DATE_ISO, app.getTimeZone())));
        }
    }

    public Date getUpdatePauseUntil() { 
        // Returns null when unset, and when the text cannot be parsed, through the parseDate
        // default.
        String txt = getXmlElementText("/themis/system/update/pauseuntil", null);
        return txt == null ? null : Util.parseDate(txt, Util.DATE_ISO, app.getTimeZone(), null);
    }


    public UpdateMethod getUpdateMethod() { 
        // Exact lower-case match; any other text gives INSTALLER.
        String txt = getXmlElementText("/themis/system/update/method", "installer");
        switch(txt) {
            case "installer":
                return UpdateMethod.INSTALLER;    
            case "module":
                return UpdateMethod.MODULE;    
            case "zip":
                return UpdateMethod.ZIP;    
            default:
                return UpdateMethod.INSTALLER;    
        }
    }

    public void setUpdateMethod(UpdateMethod m) { 
        switch(m) {
            case INSTALLER:
                getXmlElement("/themis/system/update/method", true).setText("installer");
                break;
            case MODULE:
                getXmlElement("/themis/system/update/method", true).setText("module");
                break;
            case ZIP:
                getXmlElement("/themis/system/update/method", true).setText("zip");
                break;
        }
    }


    public boolean useElementCache() {
        // Only exact lower-case "true" counts. readXmlAfterLoad passes this flag to the project
        // cache.
        return getXmlElementText("/themis/project/other/cache", "false").equals("true");
    }

    public void setElementCache(boolean flg) {
        Element e = getXmlElement("/themis/project/other/cache", true);
        e.setText(flg ? "true" : "false");
    }


    public String getTerm(Term t) {
        // Example: TypMangel reads /themis/project/terms/typmangel and falls back to the project's
        // resource text for that term.
        return getXmlElementText("/themis/project/terms/" + getTermCode(t), getTermDefault(t));
    }

    public void setTerm(Term t, String v) {
        Element e = getXmlElement("/themis/project/terms/" + getTermCode(t), true);
        e.setText(v);
    }


    /**
     * Defaults come from project resources, except TextNoContent, which is a literal "-".
     */
    private String getTermDefault(Term t) {
        switch(t) {
            case StatusErledigt:
                return project.getResourceText("text.status-erledigt-default");
            case StatusOffen:
                return project.getResourceText("text.status-offen-default");
            case TextNoContent:
                return "-";
            case TextNoEvent:
                return project.getResourceText("text.filter-noevent.info");
            case TextNoImage:
                return project.getResourceText("text.no-image");
            case TypAufgabe:
                return project.getResourceText("text.observationtype.aufgabe-default");
            case TypInformation:
                return project.getResourceText("text.observationtype.info-default");
            case TypMangel:
                return project.getResourceText("text.observationtype.mangel-default");
            case TypKontrolle:
                return project.getResourceText("text.observationtype.kontrolle-default");
            case NewEventTitle:
                return project.getResourceText("text.new-event.title");
                
            default:
                return "";
        }
    }

    /**
     * Each code is the lower-cased constant name and serves as the element name under terms.
     * Renaming one would make terms stored under the old name unreachable.
     */
    private String getTermCode(Term t) {
        switch (t){
            case StatusErledigt:
                return "statuserledigt";
            case StatusOffen:
                return "statusoffen";
            case TextNoContent:
                return "textnocontent";
            case TextNoEvent:
                return "textnoevent";
            case TextNoImage:
                return "textnoimage";
            case TypAufgabe:
                return "typaufgabe";
            case TypInformation:
                return "typinformation";
            case TypMangel:
                return "typmangel";
            case TypKontrolle:
                return "typkontrolle";
            case NewEventTitle:
                return "neweventtitle";
            default:
                return "";
        }
    }

    // ------------- Sequence -------------------

    public long getLastEventId() {
        // Returns -1 when no project is open, when nothing is stored, or when the text cannot be
        // parsed.
        return project.isOpen() ? Util.parseLong(getXmlElementText("/themis/project/event/lastid", "-1"), -1) : -1;
    }

    public void setLastEventId(long id) {
        Element e = getXmlElement("/themis/project/event/lastid", true);
        e.setText(Long.toString(id));
    }

    // ------------- Welcomescreen -------------------

    public void setWelcomeScreenSplitMain(double v)
    {
        Element e = getXmlElement("/themis/system/welcomescreen/split", true);
        e.setAttribute("main", Double.toString(v));
    }

    public double getWelcomeScreenSplitMain()
    {
        // Reading creates the split element if it is missing. Main falls back to 0.25 and left to
        // 0.75.
        Element e = getXmlElement("/themis/system/welcomescreen/split", true);
        double v = Util.parseDouble(e.getAttributeValue("main"), 0.25);
        return v;
    }

    public void setWelcomeScreenSplitLeft(double v)
    {
        Element e = getXmlElement("/themis/system/welcomescreen/split", true);
        e.setAttribute("left", Double.toString(v));
    }

    public double getWelcomeScreenSplitLeft()
    {
        Element e = getXmlElement("/themis/system/welcomescreen/split", true);
        double v = Util.parseDouble(e.getAttributeValue("left"), 0.75);
        return v;
    }


    // --------------------- Server code ----------------------------

    public boolean hasDefaultThemisServerCode() {
        // Relies on the "" default of getDefaultThemisServerCode for an absent element.
        return ! "".equals(getDefaultThemisServerCode());
    }

    public String getDefaultThemisServerCode() {
        return getXmlElementText("/themis/system/server/code", "");
    }
    
    public void setDefaultThemisServerCode(String c) {
        Element e = getXmlElement("/themis/system/server/code", true);
        e.setText(c);
    }

    public boolean hasThemisServerCode() {
        // Project-level code, which reads as empty when no project is open.
        String c = getThemisServerCode();
        return c != null && ! "".equals(c);
    }

    public void setThemisServerCode(String code)
    {
        Element e = getXmlElement("/themis/project/server/code", true);
        e.setText(code);
    }

    public String getThemisServerCode()
    {
        return project.isOpen() ? getXmlElementText("/themis/project/server/code", "") : "";
    }



    // --------------------- AutoExecute ----------------------------


    public ThemisSettingsFileElement getAutoImportFolder() {
        return folderAutoImport;
    }
    ThemisSettingsFileElement folderAutoImport = new ThemisSettingsFileElement(this, "/themis/project/autoexecute/importfolder");

    public boolean getAutoImportFromServer() {
        // importfromserver and exportfullproject fall back to true, and the other auto-export
        // flags to false. Only exact lower-case "true" counts.
        return getXmlElementText("/themis/project/autoexecute/importfromserver", "true").equals("true");
    }

    public void setAutoImportFromServer(boolean flg) {
        Element e = getXmlElement("/themis/project/autoexecute/importfromserver", true);
        e.setText(flg ? "true" : "false");
    }

    
    public ThemisSettingsFileElement getAutoExportFolder() {
        return folderAutoExport;
    }
    ThemisSettingsFileElement folderAutoExport = new ThemisSettingsFileElement(this, "/themis/project/autoexecute/exportfolder");
    
    public boolean getAutoExportWithSubfolder() {
        return getXmlElementText("/themis/project/autoexecute/exportwithsubfolder", "false").equals("true");
    }

    public void setAutoExportWithSubfolder(boolean flg) {
        Element e = getXmlElement("/themis/project/autoexecute/exportwithsubfolder", true);
        e.setText(flg ? "true" : "false");
    }

    public boolean getAutoExportToServer() {
        return getXmlElementText("/themis/project/autoexecute/exporttoserver", "false").equals("true");
    }

    public void setAutoExportToServer(boolean flg) {
        Element e = getXmlElement("/themis/project/autoexecute/exporttoserver", true);
        e.setText(flg ? "true" : "false");
    }

    public boolean getAutoExportFullProject() {
        return getXmlElementText("/themis/project/autoexecute/exportfullproject", "true").equals("true");
    }

    public void setAutoExportFullProject(boolean flg) {
        Element e = getXmlElement("/themis/project/autoexecute/exportfullproject", true);
        e.setText(flg ? "true" : "false");
    }

    public void setPlanUsage(boolean use) {
        Element e = getXmlElement("/themis/project/plan/use", true);
        e.setText(use ? "true" : "false");
    }

    public boolean getPlanUsage() {
        // Anything except "false", in any case, means plans are used; that includes a missing
        // element.
        String use =  getXmlElementText("/themis/project/plan/use", "true");
        return ! "false".equalsIgnoreCase(use);
    }


    // --------------------- LICENSE ----------------------------

    public void setLicenseFloatingServer(String s) {
        Element e = getXmlElement("/themis/system/license/floatingserver", true);
        e.setText(s);
    }

    public String getLicenseFloatingServer() {
        // Returns null when nothing is stored.
        return getXmlElementText("/themis/system/license/floatingserver", null);
    }

    public void setLicenseType(int idx) {
        Element e = getXmlElement("/themis/system/license/type", true);
        e.setText(Integer.toString(idx));
    }

    public int getLicenseType() {
        // Returns 0 when the license type is missing or unparsable.
        return Util.parseInt(getXmlElementText("/themis/system/license/type", "0"),0);
    }
}

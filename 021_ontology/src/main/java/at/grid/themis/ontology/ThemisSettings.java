/*
 * Keeps the application's settings in one JDOM XML tree rooted at a themis element, with a system
 * branch for machine options and a project branch that is stored both in a local file and inside
 * the open project. Loading reads the file chosen by getSettingsFile, or merges the project branch
 * parsed from the project element's settings attribute. Loading then runs the versioned upgrade
 * chains updateSettingsSystem and updateSettingsProject, which fall through from the stored
 * version to the newest and save when anything changed. The location and observation attribute
 * catalogues are rebuilt by initialiseAttributes and overlaid from XML in readXmlAfterLoad, and
 * updateXmlBeforeSave writes their state back before every serialisation. Most other members are
 * getters and setters that address one element or attribute by path through getXmlElement and
 * getXmlAttribute, creating missing elements on write and falling back to a default on read.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.gui.Point;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisBooleanAttribute;
import at.grid.themis.ontology.attribute.ThemisComplexAttribute;
import at.grid.themis.ontology.attribute.ThemisDateAttribute;
import at.grid.themis.ontology.attribute.ThemisListAttribute;
import at.grid.themis.ontology.attribute.ThemisLongtextAttribute;
import at.grid.themis.ontology.attribute.ThemisNumberAttribute;
import at.grid.themis.ontology.attribute.ThemisRelationAttribute;
import at.grid.themis.ontology.attribute.ThemisTextAttribute;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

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
 * Holds mutable state shared by every method: the settings document, the attribute catalogues and
 * lists, and the file-element helpers declared at the end. loadFromFile reads the machine file,
 * applyProjectSettings needs an open project and replaces only the project branch, and save writes
 * the project copy first and then the file.
 */
public class ThemisSettings {

    /**
     * Stored as plain integers in /themis/project/display/colorsetting; getDisplayColorSetting
     * falls back to 0, DISPLAY_COLOR_SETTING_NONE, when the element is missing.
     */
    final public static int DISPLAY_COLOR_SETTING_NONE = 0;
    final public static int DISPLAY_COLOR_SETTING_URGENCY = 1;

    /**
     * Options for the hidedonetask element. setDisplayHideDoneTask stores any value outside 0 to 2
     * as DISPLAY_HIDE_DONE_NO, while getDisplayHideDoneTask defaults to 2,
     * DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT, when nothing is stored.
     */
    final public static int DISPLAY_HIDE_DONE_NO = 0;
    final public static int DISPLAY_HIDE_DONE_ALWAYS = 1;
    final public static int DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT = 2;

    /**
     * Location attribute ids: keys of locationAttributeMap, the id written on each
     * locationattribute element by getThemisAttributeAsElement and the id matched when
     * readXmlAfterLoad reads them back. Changing a value orphans settings saved under the old id,
     * because unknown ids are skipped on load.
     */
    final public static String ATT_LOC_BARCODE = "barcode";
    final public static String ATT_LOC_BOOLEAN1 = "boolean1";
    final public static String ATT_LOC_BOOLEAN2 = "boolean2";
    final public static String ATT_LOC_BOOLEAN3 = "boolean3";
    final public static String ATT_LOC_BOOLEAN4 = "boolean4";
    final public static String ATT_LOC_DATE1 = "date1";
    final public static String ATT_LOC_DATE2 = "date2";
    final public static String ATT_LOC_DATE3 = "date3";
    final public static String ATT_LOC_DATE4 = "date4";
    final public static String ATT_LOC_DESCRIPTION = "description";
    final public static String ATT_LOC_DOCUMENTS = "documents";
    final public static String ATT_LOC_GPS = "gps";
    final public static String ATT_LOC_GROUP = "group";
    final public static String ATT_LOC_HASAUDIO = "hasaudio";
    final public static String ATT_LOC_HASIMAGE = "hasimage";
    final public static String ATT_LOC_ICON = "icon";
    final public static String ATT_LOC_LIST1 = "list1";
    final public static String ATT_LOC_LIST2 = "list2";
    final public static String ATT_LOC_LIST3 = "list3";
    final public static String ATT_LOC_LIST4 = "list4";
    final public static String ATT_LOC_LONGTEXT1 = "longtext1";
    final public static String ATT_LOC_LONGTEXT2 = "longtext2";
    final public static String ATT_LOC_LONGTEXT3 = "longtext3";
    final public static String ATT_LOC_LONGTEXT4 = "longtext4";
    final public static String ATT_LOC_NUMBER = "number";
    final public static String ATT_LOC_PLAN = "plan";
    final public static String ATT_LOC_POSITION = "position";
    final public static String ATT_LOC_PREFIXSUFFIX = "prefixsuffix";
    final public static String ATT_LOC_SUFFIX = "suffix";
    final public static String ATT_LOC_QUANTITY = "quantity";
    final public static String ATT_LOC_SHOWALWAYS = "showalways";
    final public static String ATT_LOC_SIZE = "size";
    final public static String ATT_LOC_TEXT1 = "text1";
    final public static String ATT_LOC_TEXT2 = "text2";
    final public static String ATT_LOC_TEXT3 = "text3";
    final public static String ATT_LOC_TEXT4 = "text4";
    final public static String ATT_LOC_TITLE = "title";

    // Beobachtungsattribute
    final public static String ATT_OBS_ASSESSMENT = "assessment";
    /**
     * Observation attribute ids, looked up in observationAttributeMap. Several values, such as
     * description, documents, title and number, equal location ids; they do not clash because each
     * target has its own map, and table columns carry a type attribute or target letter to tell
     * them apart.
     */
    final public static String ATT_OBS_CONTROLDATE = "controldate";
    final public static String ATT_OBS_CONTROL = "control";
    final public static String ATT_OBS_CREATIONDATE = "creationdate";
    final public static String ATT_OBS_DESCRIPTION = "description";
    final public static String ATT_OBS_DOCUMENTS = "documents";
    final public static String ATT_OBS_DONE = "done";
    final public static String ATT_OBS_DONEDATE = "donedate";
    final public static String ATT_OBS_DUEDATE = "duedate";
    final public static String ATT_OBS_REPEAT = "repeat";
    final public static String ATT_OBS_REPEATUNIT = "repeatunit";
    final public static String ATT_OBS_EDITOR = "editor";
    final public static String ATT_OBS_HASAUDIO = "hasaudio";
    final public static String ATT_OBS_HASIMAGE = "hasimage";
    final public static String ATT_OBS_LIST1 = "list1";
    final public static String ATT_OBS_LIST2 = "list2";
    final public static String ATT_OBS_LIST3 = "list3";
    final public static String ATT_OBS_LONGTEXT1 = "longtext1";
    final public static String ATT_OBS_LONGTEXT2 = "longtext2";
    final public static String ATT_OBS_FLOAT1 = "float1";
    final public static String ATT_OBS_FLOAT2 = "float2";
    final public static String ATT_OBS_FLOAT3 = "float3";
    final public static String ATT_OBS_FLOAT4 = "float4";
    final public static String ATT_OBS_MEASURE = "measure";
    final public static String ATT_OBS_NUMBER = "number";
    final public static String ATT_OBS_FULLNUMBER = "fullnumber";
    final public static String ATT_OBS_QUANTITY = "quantity";
    final public static String ATT_OBS_RESPONSIBLE = "responsible";
    final public static String ATT_OBS_TEXT1 = "text1";
    final public static String ATT_OBS_TEXT2 = "text2";
    final public static String ATT_OBS_TEXT3 = "text3";
    final public static String ATT_OBS_TEXT4 = "text4";
    final public static String ATT_OBS_TITLE = "title";
    final public static String ATT_OBS_TYPE = "type";

    /**
     * Configurable wording. getTermCode turns each constant into an element name under
     * /themis/project/terms and getTermDefault supplies the text used until one is stored; project
     * upgrade step 12 seeds every constant except NewEventTitle.
     */
    public enum Term {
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
     * Persisted by setUpdateMethod as installer, module or zip in /themis/system/update/method;
     * getUpdateMethod maps unknown or missing text back to INSTALLER.
     */
    public enum UpdateMethod {
        INSTALLER, MODULE, ZIP
    }
    
    /**
     * The whole settings tree. loadFromFile and applySettings replace this object outright, so an
     * Element obtained before such a call belongs to the discarded tree and edits to it are not
     * saved.
     */
    Document settings = new Document();
    /**
     * Assigned only by the constructor; the field initialisers further down, such as the
     * ThemisSettingsFileElement fields, run before these two are set.
     */
    ThemisApplication app; 
    ThemisProject project;

    // Attributes
    private HashMap<String, ThemisAttribute> locationAttributeMap = new HashMap<String, ThemisAttribute>();
    /**
     * Full location catalogue in registration order, cleared and refilled by
     * initialiseLocationAttributes. The next list holds the used subset in display order, which
     * moveAttribute rearranges and updateXmlBeforeSave writes first; the fixed list grows only
     * when addLocationAttribute gets fixed set to true.
     */
    private ArrayList<ThemisAttribute> locationAttributes = new ArrayList<ThemisAttribute>();
    private ArrayList<ThemisAttribute> locationAttributesUsed = new ArrayList<ThemisAttribute>();
    private ArrayList<ThemisAttribute> locationAttributesFixed = new ArrayList<ThemisAttribute>();

    /**
     * Observation counterparts of the location structures above: id lookup map, full catalogue,
     * ordered used subset and fixed list, kept by initialiseObservationAttributes and
     * addObservationAttribute in the same way.
     */
    private HashMap<String, ThemisAttribute> observationAttributeMap = new HashMap<String, ThemisAttribute>();
    private ArrayList<ThemisAttribute> observationAttributes = new ArrayList<ThemisAttribute>();
    private ArrayList<ThemisAttribute> observationAttributesUsed = new ArrayList<ThemisAttribute>();
    private ArrayList<ThemisAttribute> observationAttributesFixed = new ArrayList<ThemisAttribute>();

    /**
     * User-defined event attributes only; getAttributes("event") puts three freshly built standard
     * attributes in front of them on every call.
     */
    private ArrayList<ThemisAttribute> eventAttributes = new ArrayList<>();
    
    /**
     * User-defined project attributes; getAttributes("project") returns this list itself rather
     * than a copy.
     */
    private ArrayList<ThemisAttribute> projectAttributes = new ArrayList<>();
    
    /**
     * Takes the application for folder, configuration and resource lookups and the project for
     * file access, logger and project element. A new Document has no root, so a themis root is
     * added here to give the path lookups, which all start at the root element, something to start
     * from before any file is read.
     */
    public ThemisSettings(ThemisApplication app, ThemisProject project) {
        this.app = app;
        this.project = project;      
        if (!settings.hasRootElement()) {
            settings.addContent(new Element("themis"));
        }
    }    
    
    /**
     * Resolves the machine settings file and seeds it by copy when absent: first from settings.xml
     * in the same config folder, then from etc/themis_settings.xml under the working directory,
     * then from .themis/themis_settings.xml in the user's home. Each later source is tried only if
     * the earlier steps left no file. The returned File may still not exist, which loadFromFile
     * treats as a fresh start.
     */
    public File getSettingsFile() {
        // check for new settings version file
        File f = new File(app.getApplicationDataConfigFolder(), "settings52.xml");
        if (!f.isFile()) {
            // try to find settings file of older version
            File f1 = new File(app.getApplicationDataConfigFolder(), "settings.xml");
            if (f1.isFile()) {
                project.getFileAccess().copy(f1, f);
            }
        }
        if (!f.isFile()) {
            // try to find settings file in etc folder
            File f0 = new File("etc/themis_settings.xml");
            // The etc copy wins over the home copy when both exist, because the home path is tried
            // only when the etc file is missing.
            if (!f0.isFile()) {
                // check in user directory
                f0 = new File(System.getProperty("user.home", "") + "/.themis/themis_settings.xml");
            }
            if (f0.isFile()) {
                app.getProject().getFileAccess().copy(f0, f);
            }
        }
        return f;
    }
    
    /**
     * Makes a backup beside the settings file, named themis_settings_ followed by the current time
     * formatted with Util.DATETIME_FILE in the project's time zone, with no extension. A failed
     * copy is logged and otherwise ignored.
     */
    public void copySettings() {
        File f1 = getSettingsFile();
        File f2 = new File(f1.getParentFile(), "themis_settings_" + Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()));
        try {
            Util.copy(f1, f2);
        } catch (IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Serialises the tree in pretty format after updateXmlBeforeSave has written the current
     * attribute catalogues into it, so the string includes in-memory attribute changes.
     */
    public String getXmlAsString() {
        updateXmlBeforeSave();
        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat());
        return output.outputString(settings);
    }
    
    /**
     * Builds the parser used for every settings read. The three features turn off external general
     * entities, external parameter entities and loading of an external DTD, so parsing a settings
     * string or file does not pull in outside resources.
     */
    private static SAXBuilder createSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }
    
    /**
     * Reads the machine settings file into the tree and brings it up to the current system
     * version. When the file exists it is parsed, attribute state is overlaid by readXmlAfterLoad,
     * and the stored version drives updateSettingsSystem. Parse and read failures reach the caller
     * as JDOMException or IOException.
     */
    public void loadFromFile() throws JDOMException, IOException {     
        File f = getSettingsFile();        
        if (f.isFile()) {
            SAXBuilder builder = createSaxBuilder();
            settings = builder.build(f);              
            // Guards against a parsed document without a root so the following path lookups have a
            // themis element to start from.
            if (settings.getRootElement() == null) {
                settings.addContent(new Element("themis"));
            }
            readXmlAfterLoad();
        } else {
            // No file: a new tree with version 0 makes updateSettingsSystem run every step and
            // save, which writes the first settings file.
            settings = new Document(new Element("themis").setAttribute("version", "0"));
        }
        updateSettingsSystem(getXmlVersion());
    }    
    
    /**
     * Rebuilds the attribute catalogues and overlays the states stored in the project branch.
     * initialiseAttributes clears and recreates everything first, so calling this again discards
     * attribute changes made since the last save; changes must be saved before a re-read to
     * survive it.
     */
    private void readXmlAfterLoad() {        
        initialiseAttributes(app);
        Element e;

        // Location entries are matched by id and ids outside the catalogue are skipped. Every
        // matched location attribute takes its label from XML, and write protection comes from its
        // flag, where a missing flag means false.
        e = getXmlElement("/themis/project/attributes/locationattributes", false);
        if (e != null) {
            List<Element> atts = e.getChildren("locationattribute");
            ThemisAttribute ta;
            for (Element a : atts) {
                ta = getLocationAttribute(a.getAttributeValue("id"));
                if (ta != null) {
                    ta.setLabel(a.getAttributeValue("label"));                       
                    ta.setWriteprotected("true".equalsIgnoreCase(a.getAttributeValue("writeprotected")));
                    // The use flag can only switch an attribute on here; attributes without
                    // use="true" stay as initialiseAttributes left them. Entries are handled in
                    // document order, which updateXmlBeforeSave writes with used attributes first
                    // in their display order.
                    if ("true".equalsIgnoreCase(a.getAttributeValue("use"))) {
                        ta.setUsed(true);
                    }
                }
            }
        }          

        e = getXmlElement("/themis/project/attributes/observationattributes", false);
        if (e != null) {
            List<Element> atts = e.getChildren("observationattribute");
            ThemisAttribute ta;
            for (Element a : atts) {
                ta = getObservationAttribute(a.getAttributeValue("id"));
                if (ta != null) {
                    // Only user-defined observation attributes take the stored label; standard
                    // ones keep the resource-text label set by initialiseObservationAttributes.
                    if (ta.isUserdefined()) {
                        ta.setLabel(a.getAttributeValue("label"));   
                    }
                    ta.setWriteprotected("true".equalsIgnoreCase(a.getAttributeValue("writeprotected")));
                    ta.setChecklistedit("true".equalsIgnoreCase(a.getAttributeValue("checklist")));   
                    // Attributes flagged always-used are marked used even when the stored entry
                    // says use="false" or has no use flag.
                    if (ta.isAlwaysUsed() || "true".equalsIgnoreCase(a.getAttributeValue("use"))) {
                        ta.setUsed(true);
                    }
                    // A missing show attribute falls back to the default string mkia.
                    ta.setShow(a.getAttributeValue("show", "mkia"));
                }
            }
        }         
        
        // Event and project attributes are read only while the application's project is open. Both
        // lists are emptied first so a repeated read starts from nothing, and each stored element
        // is then handed to ThemisAttribute.create.
        if (ThemisApplication.getInstance().getProject().isOpen()) {               
            eventAttributes.clear();
            e = getXmlElement("/themis/project/attributes/eventattributes", false);
            if (e != null) {
                List<Element> atts = e.getChildren("eventattribute");                
                for (Element a : atts) {
                    ThemisAttribute.create(a);
                }
            }               

            projectAttributes.clear();
            e = getXmlElement("/themis/project/attributes/projectattributes", false);
            if (e != null) {
                List<Element> atts = e.getChildren("projectattribute");                
                for (Element a : atts) {
                    ThemisAttribute.create(a);
                }
            }               
        }  
        
        // Applies the cache flag to the project's element cache on every read, so a change made
        // through setElementCache takes effect at the next read.
        project.getCache().setEnabled(useElementCache());
    }

    public void applyProjectSettings() {
        if (project.isOpen()) {
            // The settings attribute holds the XML string that saveToProject writes.
            String xml = project.getProjectElement().getAttributeValue("settings");
            applyProjectSettings(xml);
        }
    }
    
    /**
     * Merges the project branch from the given XML, upgrades it and rebuilds attribute state.
     * Parse and IO errors are logged, and then the upgrade, the re-read and the filter refresh are
     * all skipped.
     */
    protected void applyProjectSettings(String xml) {
        try {
            int projectXmlVersion = 0;
            
            // Null or empty XML leaves the version at 0, so updateSettingsProject runs the whole
            // project upgrade chain on the current tree.
            if ((xml != null) && !"".equals(xml)) {
                SAXBuilder saxbuilder = createSaxBuilder();
                Document projectsettings = saxbuilder.build(new StringReader(xml));
                projectXmlVersion = applyProjectSettings(projectsettings);                
            }
            // The upgrade runs before the final read: when it advances the version it saves, and
            // that save writes the upgraded attribute state into the XML that readXmlAfterLoad
            // then reloads.
            updateSettingsProject(projectXmlVersion);
            readXmlAfterLoad();
            // Lets the application's filter pick up the possibly changed observation list
            // attributes.
            ThemisApplication.getInstance().getFilter().updateObservationListAttributes();            
        } catch (JDOMException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        } 

    }
    
    /**
     * Replaces this tree's project branch with the one from the given document and returns the
     * project settings version. Example: a root with version="15" and a project element without a
     * version yields 15, while a project element with version="9" yields 9. A null document
     * returns 0 and only re-reads the attributes.
     */
    protected int applyProjectSettings(Document projectsettings) {
        int projectXmlVersion = 0;
        if (projectsettings != null) {
            int systemVersion = Integer.parseInt(projectsettings.getRootElement().getAttributeValue("version", "0"));

            Element projectChild = projectsettings.getRootElement().getChild("project");
            // detach takes the element out of the parsed document so it can be added to this tree,
            // since a JDOM element has at most one parent.
            Content projectElement = projectChild == null ? null : projectChild.detach();
            if (projectElement != null) {
                projectXmlVersion = Integer.parseInt(((Element) projectElement).getAttributeValue("version", "0"));
                // The first existing project element is removed before the imported one is
                // appended.
                settings.getRootElement().removeChild("project");
                settings.getRootElement().addContent(projectElement);
            }
            
            // A project branch without its own version, or with version 0, takes the document's
            // system version.
            if (projectXmlVersion == 0) {
                projectXmlVersion = systemVersion;
            }
        }
        // Runs even for a null document, so the catalogues always match the tree as it now stands.
        readXmlAfterLoad();

        return projectXmlVersion;
    }  
    
    /**
     * Replaces the whole tree with the parsed XML and runs both upgrade chains, system first and
     * then project, with both version numbers read before either chain starts. The project chain
     * does nothing without an open project. Parse errors are logged and leave the current tree in
     * place.
     */
    public void applySettings(String xml) {
        try {
            SAXBuilder saxbuilder = createSaxBuilder();
            this.settings = saxbuilder.build(new StringReader(xml)); 
            int vSystem = getXmlVersion();
            int vProject = getXmlProjectVersion();
            updateSettingsSystem(vSystem);
            updateSettingsProject(vProject);            
        } catch (JDOMException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * Resets attribute usage, labels and table columns to project defaults; does nothing without
     * an open project. It rebuilds the catalogues, marks a fixed set of location and observation
     * attributes as used, relabels observation list 3 and long text 1 from resource texts and
     * replaces the table columns.
     */
    protected void applyProjectDefaultSettings() {
        if (project.isOpen()) {
            initialiseAttributes(app);
            // set default attributes for location list
            setLocationAttributeUsage(ATT_LOC_TITLE, ATT_LOC_GROUP, ATT_LOC_DESCRIPTION, ATT_LOC_PLAN);
            // set default attributes for observation list
            setObservationAttributeUsage(ATT_OBS_TITLE, ATT_OBS_DESCRIPTION, ATT_OBS_LONGTEXT1, ATT_OBS_LIST3, ATT_OBS_DONE, ATT_OBS_DUEDATE);
            // renaming fixed observation list attribute
            getObservationAttribute(ThemisSettings.ATT_OBS_LIST3).setLabel(project.getResourceText("attribute.observation.priority"));
            getObservationAttribute(ThemisSettings.ATT_OBS_LONGTEXT1).setLabel(project.getResourceText("attribute.observation.langtext1"));  
            // define default table settings            
            clearObservationTableAttributes(); 
            // Table columns in this order: full number, plan, location title, observation title,
            // due date, image flag, audio flag. Each add also refreshes the application's filter.
            addObservationTableAttributes(getObservationAttribute(ThemisSettings.ATT_OBS_FULLNUMBER));
            addObservationTableAttributes(getLocationAttribute(ThemisSettings.ATT_LOC_PLAN));
            addObservationTableAttributes(getLocationAttribute(ThemisSettings.ATT_LOC_TITLE));   
            addObservationTableAttributes(getObservationAttribute(ThemisSettings.ATT_OBS_TITLE));   
            addObservationTableAttributes(getObservationAttribute(ThemisSettings.ATT_OBS_DUEDATE));   
            addObservationTableAttributes(getObservationAttribute(ThemisSettings.ATT_OBS_HASIMAGE));   
            addObservationTableAttributes(getObservationAttribute(ThemisSettings.ATT_OBS_HASAUDIO));             
        }
    }
    
    
    /**
     * Writes the tree, current attribute state included, to the path from getSettingsFile; returns
     * null on success or an error text.
     */
    public String saveToFile() {
        updateXmlBeforeSave();
        return saveToFile(settings, getSettingsFile());
    }
    
    /**
     * Writes a document as pretty-printed UTF-8. Returns null on success, the text File is NULL
     * for a missing destination, or the IOException message; write permission is set only after a
     * successful write.
     */
    private String saveToFile(Document doc, File dest) {
        if (dest == null) return "File is NULL";
        
        // The declared encoding and the writer's charset are both UTF-8, so the XML header matches
        // the bytes written.
        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));

        try {
            output.output(doc, new OutputStreamWriter(new FileOutputStream(dest), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            return ex.getMessage();
        }
        project.getFileAccess().setWritePermission(dest);
        return null;     
    }
    
    /**
     * Stores the full serialised tree, system branch included, in the settings attribute of the
     * open project's element and saves that element. Without an open project or project element
     * nothing is stored.
     */
    public void saveToProject() {
        if (project.isOpen()) {
            String xml = getXmlAsString();

            CmsProject p = project.getProjectElement();
            if (p != null) {
                project.getProjectElement().setAttributeValue("settings", xml);
                project.getProjectElement().save();
            }
        }
    }
    
    /**
     * Saves the project copy first and then the file; the return value reflects only the file
     * write. Both paths run updateXmlBeforeSave, which rebuilds the same entries from the same
     * lists each time.
     */
    public String save() {
        saveToProject();
        return saveToFile();        
    }
    
    /**
     * Copies the in-memory attribute state into the project branch, creating the paths when
     * missing. For location and observation attributes the used ones come first in display order,
     * followed by the unused rest in catalogue order, and readXmlAfterLoad handles the entries in
     * that same order.
     */
    private void updateXmlBeforeSave() {
        Element e;
        
        e = getXmlElement("/themis/project/attributes/locationattributes", true);
        // Old entries are removed first, so repeated saves do not pile up copies of the same
        // attribute.
        e.removeChildren("locationattribute");
        for (ThemisAttribute ta : getLocationAttributesUsed()) {
            e.addContent(getThemisAttributeAsElement(ta));
        }
        for (ThemisAttribute ta : getLocationAttributes()) {
            if (!getLocationAttributesUsed().contains(ta)) {
                e.addContent(getThemisAttributeAsElement(ta));
            }
        }

        e = getXmlElement("/themis/project/attributes/observationattributes", true);
        e.removeChildren("observationattribute");
        for (ThemisAttribute ta : getObservationAttributesUsed()) {
            e.addContent(getThemisAttributeAsElement(ta));
        }
        for (ThemisAttribute ta : getObservationAttributes()) {
            if (!getObservationAttributesUsed().contains(ta)) {
                e.addContent(getThemisAttributeAsElement(ta));
            }
        }

        // Event and project attributes are written only when user-defined, so the three standard
        // event attributes built by getAttributes are not stored.
        e = getXmlElement("/themis/project/attributes/eventattributes", true);
        e.removeChildren("eventattribute");
        for (ThemisAttribute ta : getAttributes("event")) {
            // only user defined attributes will be stored (not standard themis attributes)
            if (ta.isUserdefined()) {
                e.addContent(getThemisAttributeAsElement(ta));
            } 
        }

        e = getXmlElement("/themis/project/attributes/projectattributes", true);
        e.removeChildren("projectattribute");
        for (ThemisAttribute ta : getAttributes("project")) {
            // only user defined attributes will be stored (not standard themis attributes)
            if (ta.isUserdefined()) {
                e.addContent(getThemisAttributeAsElement(ta));
            } 
        }         
    }
 
    /**
     * Describes one attribute as an XML element whose name depends on the target, for example
     * locationattribute for LOCATION. The project's default element of that type supplies the
     * backing CMS attribute for the extra keytable or relation field. Returns null when the
     * project has no default element of that type or the target is not one of the four.
     */
    private Element getThemisAttributeAsElement(ThemisAttribute ta) {
        CmsElement ref;
        String xmlTitle;
        switch (ta.getTarget()) {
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
        }
        
        if (ref == null) return null;        
        
        // Booleans are written as the words true or false, matching the case-insensitive checks in
        // readXmlAfterLoad.
        Element xmlElement = new Element(xmlTitle);
        xmlElement
                .setAttribute("id", ta.getId())
                    .setAttribute("code", ta.getCode())
                    .setAttribute("type", ta.getTypeForXml())
                    .setAttribute("label", ta.getLabel())
                    .setAttribute("writeprotected", ta.isWriteprotected() ? "true" : "false")
                    .setAttribute("checklist", ta.isChecklistedit() ? "true" : "false")
                    .setAttribute("show", ta.getShow())
                    .setAttribute("use", ta.isUsed() ? "true" : "false");


        CmsAttribute att = ref.getAttribute(ta.getCode());            

        // Only list and relation attributes get an extra field, and only when the default
        // element's attribute has the matching CMS class; other types and a null type id add
        // nothing.
        if (ta.getTypeId() != null) {
            switch (ta.getTypeId()) {
                case LIST:
                    if (att instanceof KeyAttribute) {
                        xmlElement.setAttribute("keytable", ((KeyAttribute) att).getTableCode());
                    }
                    break;
                case RELATION:
                    if (att instanceof RelationAttribute) {
                        // Relation targets are joined with commas, so element types a and b give
                        // relation="a,b".
                        xmlElement.setAttribute("relation", String.join(",", ((RelationAttribute) att).getElementtypes()));
                    }
                    break;
                default:
                    break;
            }
        }
        return xmlElement;
    }
        
    // ===================================================================================
    // configuration settings on system level
    // ===================================================================================    
    
    public String getProperty(String key, String defaultvalue) {
        // Reads the text of /themis/system/properties/<key>; the default applies only when that
        // element is missing, while an existing empty element yields an empty string.
        return getXmlElementText("/themis/system/properties/" + key, defaultvalue);
    }
    
    /**
     * Each key becomes a path below properties, created on demand, so a key such as a/b is stored
     * as nested elements a and b, and each segment has to be a valid XML element name.
     */
    public void setProperty(String key, String val) {
        Element e = getXmlElement("/themis/system/properties/" + key, true);
        if (e != null) {
            e.setText(val);
        }
    }    

    /**
     * Removes the first direct child of properties named after the key, creating the properties
     * element if it is missing.
     */
    public void removeProperty(String key) {
        getXmlElement("/themis/system/properties", true).removeChild(key);        
    } 
    
    /**
     * Evaluates an XPath expression from the root element and returns the first match; with create
     * set, a missing plain path is built element by element. Example: /themis/system/camera on a
     * tree holding only /themis/system adds camera under system. Returns null when nothing matches
     * and create is false, or when evaluation fails, which is logged.
     */
    public Element getXmlElement(String path, boolean create) {      
        try {
            Element e = (Element) XPath.selectSingleNode(settings.getRootElement(), path);
            if ((e == null) && (create)) {                
                e = settings.getRootElement();
                for (String s : path.split("/")) {
                    // Empty segments from the leading slash and the root name are skipped because
                    // the walk already starts at the root. Segments are used literally as element
                    // names, so paths with predicates are passed in this class only with create
                    // set to false.
                    if ("".equals(s)) continue;
                    if ("themis".equals(s)) continue;

                    Element child = e.getChild(s);
                    if (child == null) {
                         child = new Element(s);
                         e.addContent(child);
                    }
                    e = child;
                }
            }
            return e;
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        } 
        return null;
    }
    
    /**
     * Returns the element's text, which is empty rather than the default when the element exists
     * without text.
     */
    protected String getXmlElementText(String path, String defaultvalue) {      
        Element e = getXmlElement(path, false);
        return e == null ? defaultvalue : e.getText();
    } 
    
    public String getXmlAttribute(String path, String defaultvalue) {
        try {
            Object att = XPath.selectSingleNode(settings.getRootElement(), path);
            if (att == null) return defaultvalue; // attribute does not exist
            if (att instanceof Attribute) {
                return ((Attribute) att).getValue();
            } else {
               project.getLogger().severe("Error accessing settings using path '" + path + "' - not an attribute");
            }
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        } 
        return defaultvalue;
    }        
    
    /**
     * Version numbers are the version attributes of the root and of the project element,
     * defaulting to 0; text that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    protected int getXmlVersion() {
        return Integer.parseInt(getXmlElement("/themis", true).getAttributeValue("version", "0"));       
    }   
    protected void setXmlVersion(int v) {
        getXmlElement("/themis", true).setAttribute("version", Integer.toString(v));       
    }    
    /**
     * Reading creates an empty project element when none exists, so this getter can change the
     * tree.
     */
    protected int getXmlProjectVersion() {
        return Integer.parseInt(getXmlElement("/themis/project", true).getAttributeValue("version", "0"));       
    }   
    protected void setXmlProjectVersion(int v) {
        getXmlElement("/themis/project", true).setAttribute("version", Integer.toString(v));       
    }    
    
    /**
     * Runs the project upgrade steps from version v onward and records the version reached. Cases
     * have no break until 15, so entering at case v runs that case and every later one: v = 13
     * runs 13, 14 and 15 and ends at 16, and v = 0 runs all sixteen steps. A version of 16 or more
     * matches no case and changes nothing.
     */
    protected void updateSettingsProject(int v) {       
        // Without an open project the method returns before any step, so the stored project
        // version stays as it is.
        boolean isProjectOpen = app.getProject().isOpen();
        // if no project file is open then no project specific upgrade is performed 
        if (!isProjectOpen) return;
      
        int newVersion = v;
        switch (v) {
            case 0 :
                // Step 0 rebuilds the project's config table through a copy: config2 is created
                // from config, config is dropped and config2 renamed to config. The copy has to
                // exist before the drop, or the table's rows would be gone.
                app.getProject().getDatastorage().executeUpdate("CREATE TABLE config2 AS SELECT * FROM config", true);
                app.getProject().getDatastorage().executeUpdate("DROP TABLE config", true);
                app.getProject().getDatastorage().executeUpdate("ALTER TABLE config2 RENAME TO config", true);        
                
                // The image size comes from the project property, else the application
                // configuration, else 2000; any parse or lookup failure is ignored and leaves the
                // stored size as it was.
                try {
                    setImageUploadSize(Integer.parseInt(project.getProjectProperty("image.size", app.getConfiguration("image.size", "2000"))));
                } catch (Exception ex) {                    
                }
                
                newVersion++;
            case 1 :
                // Step 1 leaves exactly one image target: obs, the default of attribute.addfoto,
                // selects observations only, and any other value selects locations only.
                boolean imageForObs = "obs".equalsIgnoreCase(project.getProjectProperty("attribute.addfoto", "obs"));
                setImageForObservation(imageForObs);
                setImageForLocation(!imageForObs);
                newVersion++;
            case 2 :                
                // Step 2 copies the template edit permission with * as default;
                // setPermissionEditTemplates also turns an empty value into *.
                setPermissionEditTemplates(project.getProjectProperty("permission.edittemplate", "*"));
                newVersion++;       
            case 3 :
                // Step 3 takes each display size from the project property, else the application
                // configuration, else 30, 15, 6 and 14, and passes it through
                // ThemisUtil.validateInteger with that same number as its second argument.
                setDisplayIconSize(ThemisUtil.validateInteger(project.getProjectProperty("icon.size", app.getConfiguration("icon.size", "30")), 30, true, "", false));
                setDisplayPointSize(ThemisUtil.validateInteger(project.getProjectProperty("point.size", app.getConfiguration("point.size", "15")), 15, true, "", false));
                setDisplayLineSize(ThemisUtil.validateInteger(project.getProjectProperty("line.size", app.getConfiguration("line.size", "6")), 6, true, "", false));
                setDisplayFontSize(ThemisUtil.validateInteger(project.getProjectProperty("font.size", app.getConfiguration("font.size", "14")), 14, true, "", false));
                newVersion++;  
            case 4 :
                // Step 4 seeds the normal and selected point colours, which both live as
                // attributes on one point element.
                setDisplayColorPoint(project.getProjectProperty("display.color.default", "242,142,4"));
                setDisplayColorPointSelected(project.getProjectProperty("display.color.sel", "4,30,100"));
                newVersion++;
            case 5 :
                // Step 5 switches location attributes on or off from the application's
                // showAttribute switches and copies list and text labels from project properties
                // with fixed fallbacks. Prefix and suffix share the locPrefixSuffix switch, so
                // both are used or both unused.
                getLocationAttribute(ATT_LOC_DOCUMENTS).setUsed(app.showAttribute("locDocument"));
                getLocationAttribute(ATT_LOC_LIST1).setUsed(app.showAttribute("locList1")); 
                getLocationAttribute(ATT_LOC_LIST1).setLabel(project.getProjectProperty("attribute.loclist1.name", "Liste 1"));
                getLocationAttribute(ATT_LOC_LIST2).setUsed(app.showAttribute("locList2")); 
                getLocationAttribute(ATT_LOC_LIST2).setLabel(project.getProjectProperty("attribute.loclist2.name", "Liste 2"));
                getLocationAttribute(ATT_LOC_TEXT1).setUsed(app.showAttribute("locCode1"));
                getLocationAttribute(ATT_LOC_TEXT1).setLabel(project.getProjectProperty("attribute.loccode.name", "Text 1"));
                getLocationAttribute(ATT_LOC_TEXT2).setUsed(app.showAttribute("locCode2")); 
                getLocationAttribute(ATT_LOC_TEXT2).setLabel(project.getProjectProperty("attribute.loccode2.name", "Text 2"));
                getLocationAttribute(ATT_LOC_BARCODE).setUsed(app.showAttribute("locBarcode"));            
                getLocationAttribute(ATT_LOC_QUANTITY).setUsed(app.showAttribute("locQuantity"));
                getLocationAttribute(ATT_LOC_ICON).setUsed(app.showAttribute("locIcon"));
                getLocationAttribute(ATT_LOC_GROUP).setUsed(app.showAttribute("locGroup"));
                getLocationAttribute(ATT_LOC_SIZE).setUsed(app.showAttribute("locDimension")); 
                getLocationAttribute(ATT_LOC_PREFIXSUFFIX).setUsed(app.showAttribute("locPrefixSuffix")); 
                getLocationAttribute(ATT_LOC_SUFFIX).setUsed(app.showAttribute("locPrefixSuffix"));            
                newVersion++;
            case 6 :
                // Step 6 does the same for observation attributes; done and donedate both follow
                // the done switch, and the three list attributes take their labels from project
                // properties.
                getObservationAttribute(ATT_OBS_QUANTITY).setUsed(app.showAttribute("quantity"));
                getObservationAttribute(ATT_OBS_DUEDATE).setUsed(app.showAttribute("duedate"));
                getObservationAttribute(ATT_OBS_DONEDATE).setUsed(app.showAttribute("done"));
                getObservationAttribute(ATT_OBS_DONE).setUsed(app.showAttribute("done"));
                getObservationAttribute(ATT_OBS_ASSESSMENT).setUsed(app.showAttribute("risk"));
                getObservationAttribute(ATT_OBS_ASSESSMENT).setLabel(project.getProjectProperty("attribute.obsrisk.name", "Beurteilung"));
                getObservationAttribute(ATT_OBS_RESPONSIBLE).setUsed(app.showAttribute("contactname"));
                getObservationAttribute(ATT_OBS_MEASURE).setUsed(app.showAttribute("measure"));
                getObservationAttribute(ATT_OBS_DOCUMENTS).setUsed(app.showAttribute("document"));            
                getObservationAttribute(ATT_OBS_TEXT1).setUsed(app.showAttribute("obsCode1")); 
                getObservationAttribute(ATT_OBS_TEXT1).setLabel(project.getProjectProperty("attribute.obscode.name", "Text 1"));
                getObservationAttribute(ATT_OBS_TEXT2).setUsed(app.showAttribute("freetext1")); 
                getObservationAttribute(ATT_OBS_TEXT2).setLabel(project.getProjectProperty("attribute.obsfreetext1.name", "Text 2"));
                getObservationAttribute(ATT_OBS_TEXT3).setUsed(app.showAttribute("freetext2")); 
                getObservationAttribute(ATT_OBS_TEXT3).setLabel(project.getProjectProperty("attribute.obsfreetext2.name", "Text 3"));
                getObservationAttribute(ATT_OBS_TEXT4).setUsed(app.showAttribute("freetext3")); 
                getObservationAttribute(ATT_OBS_TEXT4).setLabel(project.getProjectProperty("attribute.obsfreetext3.name", "Text 4"));            
                getObservationAttribute(ATT_OBS_LONGTEXT1).setUsed(app.showAttribute("langtext1")); 
                getObservationAttribute(ATT_OBS_LONGTEXT1).setLabel(project.getProjectProperty("attribute.obslangtext1.name", "Langtext 1"));
                getObservationAttribute(ATT_OBS_LONGTEXT2).setUsed(app.showAttribute("langtext2")); 
                getObservationAttribute(ATT_OBS_LONGTEXT2).setLabel(project.getProjectProperty("attribute.obslangtext2.name", "Langtext 2"));
                getObservationAttribute(ATT_OBS_LIST1).setUsed(app.showAttribute("topic")); 
                getObservationAttribute(ATT_OBS_LIST1).setLabel(project.getProjectProperty("attribute.obstopic.name", "Liste 1"));
                getObservationAttribute(ATT_OBS_LIST2).setUsed(app.showAttribute("observationtype")); 
                getObservationAttribute(ATT_OBS_LIST2).setLabel(project.getProjectProperty("attribute.observationtype.name", "Liste 2"));
                getObservationAttribute(ATT_OBS_LIST3).setUsed(app.showAttribute("priority")); 
                getObservationAttribute(ATT_OBS_LIST3).setLabel(project.getProjectProperty("attribute.obspriority.name", "Liste 3"));                       
                newVersion++;
            case 7 : 
                // Step 7 rebuilds the table columns from a comma-separated list of names, in list
                // order, and ignores names without a case. location maps to the location title and
                // description to the location description, while observationdescription is the
                // observation one. The default list gives type, full number, location title,
                // observation title, plan, due date, done, control, audio and image.
                String atts = app.getConfiguration("observationtable.display", "type,fullnumber,location,observationtitle,plan,duedate,done,control,hasaudio,hasimage");                
                clearObservationTableAttributes();
                for (String att: atts.split(",")) {
                    switch (att) {
                        case "type": addObservationTableAttributes("observation", ATT_OBS_TYPE); break;
                        case "fullnumber": addObservationTableAttributes("observation", ATT_OBS_FULLNUMBER); break;
                        case "plan": addObservationTableAttributes("location", ATT_LOC_PLAN); break;
                        case "location": addObservationTableAttributes("location", ATT_LOC_TITLE); break;
                        case "referencedate": addObservationTableAttributes("observation", ATT_OBS_CONTROLDATE); break; 
                        case "editor": addObservationTableAttributes("observation", ATT_OBS_EDITOR); break;   
                        case "control": addObservationTableAttributes("observation", ATT_OBS_CONTROL); break;
                        case "observationtitle": addObservationTableAttributes("observation", ATT_OBS_TITLE); break;
                        case "description": addObservationTableAttributes("location", ATT_LOC_DESCRIPTION); break;
                        case "observationdescription": addObservationTableAttributes("observation", ATT_OBS_DESCRIPTION); break;
                        case "langtext1": addObservationTableAttributes("observation", ATT_OBS_LONGTEXT1); break;
                        case "langtext2": addObservationTableAttributes("observation", ATT_OBS_LONGTEXT2); break;
                        case "measure": addObservationTableAttributes("observation", ATT_OBS_MEASURE); break;
                        case "duedate": addObservationTableAttributes("observation", ATT_OBS_DUEDATE); break;
                        case "done": addObservationTableAttributes("observation", ATT_OBS_DONE); break;
                        case "contactname": addObservationTableAttributes("observation", ATT_OBS_RESPONSIBLE); break; 
                        case "topic": addObservationTableAttributes("observation", ATT_OBS_LIST1); break; 
                        case "observationtype": addObservationTableAttributes("observation", ATT_OBS_LIST2); break; 
                        case "priority": addObservationTableAttributes("observation", ATT_OBS_LIST3); break;   
                        case "risk": addObservationTableAttributes("observation", ATT_OBS_ASSESSMENT); break;
                        case "code": addObservationTableAttributes("observation", ATT_OBS_TEXT1); break;                           
                        case "freetext1": addObservationTableAttributes("observation", ATT_OBS_TEXT2); break;                           
                        case "freetext2": addObservationTableAttributes("observation", ATT_OBS_TEXT3); break;                           
                        case "freetext3": addObservationTableAttributes("observation", ATT_OBS_TEXT4); break;
                        case "quantity": addObservationTableAttributes("observation", ATT_OBS_QUANTITY); break;
                        case "hasimage": addObservationTableAttributes("observation", ATT_OBS_HASIMAGE); break; 
                        case "hasaudio": addObservationTableAttributes("observation", ATT_OBS_HASAUDIO); break;                         
                    }
                }
                newVersion++;
            case 8 :
                // Step 8 picks the plan label attribute and number flag. Example: display.label 2
                // with no project properties gives sel = title, which exists as a location
                // attribute, and a number default of no; display.label 0 gives an empty sel, no
                // label attribute and numbers on. A non-numeric display.label throws
                // NumberFormatException.
                int systemsetting = Integer.parseInt( app.getConfiguration("display.label", "0") );
                String sel = project.getProjectProperty("project.plan.label", (systemsetting == 1 || systemsetting == 2) ? "title" : "");
                if (!"".equals(sel) && (getLocationAttribute(sel) != null)) {
                    setDisplayLabelAttribute(sel);
                } else {
                    setDisplayLabelAttribute(null);
                }
                boolean withNumber = "yes".equalsIgnoreCase( project.getProjectProperty("project.plan.label-number", (systemsetting < 2) ? "yes" : "no") );
                setDisplayLabelNumber(withNumber);                
                newVersion++;
            case 9 : 
                // Step 9 maps the yes/no configuration to NO or ALWAYS; this step does not choose
                // ALWAYS_EXCEPT_EVENT.
                int option = DISPLAY_HIDE_DONE_NO;
                if ("yes".equalsIgnoreCase(app.getConfiguration("display.hidedone", "no"))) option = DISPLAY_HIDE_DONE_ALWAYS;
                setDisplayHideDoneTask(option);
                newVersion++;
            case 10 :               
                // Step 10 assembles a reportspec element with report, export, content, plan,
                // plansnippt and options sections from project properties with fixed fallbacks,
                // then stores it through setReportSpecification.
                Element reportspec = new Element("reportspec");
                // ### Report spec ###
                Element report = new Element("report");
                reportspec.addContent(report);
                report.addContent(new Element("title").setText(""));
                report.addContent(new Element("number").setText(project.getProjectProperty("export.protocol.number", "")));
                report.addContent(new Element("author").setText(project.getProjectProperty("export.protocol.author", "")));
                report.addContent(new Element("version").setText(project.getProjectProperty("export.protocol.version", "")));
                report.addContent(new Element("distribution").setText(project.getProjectProperty("export.protocol.distribution", "")));
                report.addContent(new Element("information").setText(project.getProjectProperty("export.protocol.information", "")));
                // ### Export spec ###
                Element export = new Element("export");
                reportspec.addContent(export);                
                export.addContent(new Element("folder").setText(project.getProjectProperty("export.folder", "")));
                export.addContent(new Element("subfolder").setText(project.getProjectProperty("export.createSubfolder", "yes")));                
                export.addContent(new Element("filename").setText(project.getProjectProperty("export.name", "")));
                export.addContent(new Element("includenumber").setText(project.getProjectProperty("export.includeNumber", "no")));
                export.addContent(new Element("includedate").setText(project.getProjectProperty("export.includeDate", "no")));                
                export.addContent(new Element("v1").setText("no"));
                
                // ### Content spec ###
                Element content = new Element("content");
                reportspec.addContent(content);
                // onlylocation is yes exactly when export.includeDate is no or unset, and
                // emptyPlans in the plan section copies that same property.
                content.addContent(new Element("onlylocation").setText("no".equals(project.getProjectProperty("export.includeDate", "no")) ? "yes" : "no"));                
                content.addContent(new Element("withhistory").setText("no"));
                
                // ### Plan spec ###
                Element plan = new Element("plan");
                reportspec.addContent(plan);                
                String withPlans = "no";
                plan.addContent(new Element("export").setText(withPlans));
                plan.addContent(new Element("emptyPlans").setText(project.getProjectProperty("export.includeDate", "no")));
                plan.addContent(new Element("transparency").setText(project.getProjectProperty("export.transparency", "0")));
                plan.addContent(new Element("compression").setText(project.getProjectProperty("export.pdf.compression", "0")));
                plan.addContent(new Element("infostamp").setText(project.getProjectProperty("export.infostamp", "0"))); 
                
                // ### Plansnippt spec ###
                Element plansnippt = new Element("plansnippt");
                reportspec.addContent(plansnippt);
                plansnippt.addContent(new Element("size").setText(project.getProjectProperty("export.plansize", "0")));
                plansnippt.addContent(new Element("label").setText(project.getProjectProperty("export.mapsnippet.withlabel", "no")));
                
                // ### Options spec ###
                Element options = new Element("options");
                reportspec.addContent(options);
                // export.allimages equal to 1, its default, gives all images, any other value
                // gives event; document links follow the same pattern, with export.hyperlink 1
                // giving folder and anything else document.
                String showimages = "event"; 
                if ("1".equals( project.getProjectProperty("export.allimages", "1")) ) showimages = "all";
                options.addContent(new Element("images").setText(showimages));
                options.addContent(new Element("documents").setText(project.getProjectProperty("export.withDocuments", "no")));                
                String hyperlink = "document"; 
                if ("1".equals( project.getProjectProperty("export.hyperlink", "1")) ) hyperlink = "folder";
                options.addContent(new Element("documentlink").setText(hyperlink));                
                
                // Any earlier reportspec under the project element is removed before this one is
                // added.
                setReportSpecification(reportspec);                
                newVersion++;
            // Steps 11 and 14 only advance the version.
            case 11 :
                newVersion++;
            case 12 : // terms
                // Step 12 seeds the terms, each from the application configuration with the
                // matching resource text as fallback; TextNoContent is set to a dash.
                setTerm(Term.StatusOffen, app.getConfiguration("export.statusoffen", project.getResourceText("text.status-offen-default")));
                setTerm(Term.StatusErledigt, app.getConfiguration("export.statuserledigt", project.getResourceText("text.status-erledigt-default")));
                setTerm(Term.TypAufgabe, app.getConfiguration("text.observationtype.aufgabe", project.getResourceText("text.observationtype.aufgabe-default")));
                setTerm(Term.TypInformation, app.getConfiguration("text.observationtype.info", project.getResourceText("text.observationtype.info-default")));
                setTerm(Term.TypKontrolle, app.getConfiguration("text.observationtype.kontrolle", project.getResourceText("text.observationtype.kontrolle-default")));
                setTerm(Term.TypMangel, app.getConfiguration("text.observationtype.mangel", project.getResourceText("text.observationtype.mangel-default")));
                setTerm(Term.TextNoContent, "-");
                setTerm(Term.TextNoEvent, app.getConfiguration("text.noevent", project.getResourceText("text.filter-noevent.info")));
                setTerm(Term.TextNoImage, app.getConfiguration("text.noimage", project.getResourceText("text.no-image")));
                newVersion++;
            case 13 : // label color
                // Step 13 turns the label colour attributes under display/color/label into one
                // ColorOption. A transparent label gets an option named by the ColorOption.none
                // resource text; otherwise the background and text colour strings, defaulting to
                // 51,102,255 and 255,255,255, are parsed by ColorOption.getColorFromString.
                String colorBackground = getXmlAttribute("/themis/project/display/color/label/@background", "51,102,255");
                boolean labelTransparent = getXmlAttribute("/themis/project/display/color/label/@transparent", "false").equalsIgnoreCase("true");
                String colorText = getXmlAttribute("/themis/project/display/color/label/@text", "255,255,255");                
                ColorOption co;
                if (labelTransparent) {
                    co = new ColorOption(project.getResourceText("ColorOption.none"));
                } else {
                    int coBackground = ColorOption.getColorFromString(colorBackground);
                    int coText = ColorOption.getColorFromString(colorText);
                    co = new ColorOption("", coBackground);
                    co.setForegroundColor(coText);
                }
                setDisplayColorOption(co);
                newVersion++;
            case 14 : // nothing to do here
                newVersion++;
            case 15 : // rescale display sizes by 254/300
                int sizePx = getDisplayIconSize();
                sizePx = (int) (254.0 * sizePx / 300.0);
                setDisplayIconSize(sizePx);
                setDisplayPointSize((int) (254.0 * getDisplayPointSize() / 300.0));
                setDisplayLineSize((int) (254.0 * getDisplayLineSize() / 300.0));
                setDisplayFontSize((int) (254.0 * getDisplayFontSize() / 300.0));
                Point offset = getDisplayLabelOffset();
                if (offset != null) {
                    offset.setX(254.0 * offset.getX() / 300.0);
                    offset.setY(254.0 * offset.getY() / 300.0);
                    setDisplayLabelOffset(offset);
                }
                newVersion++;
                break;
        }        
        // Only an actual upgrade writes the new version and saves both copies, which also syncs
        // attribute state into the tree.
        if (v < newVersion) {
            project.getLogger().info("XML project settings updated to version " + (v + 1));   

            setXmlProjectVersion(newVersion);            
            save();
        }     
    }    
    
    /**
     * Runs the machine-level upgrade steps from version v onward with the same fall-through
     * pattern as updateSettingsProject, ending at 16. Steps 0 to 10 and 12 to 14 only count up;
     * the work happens at 11 and 15. There is no open-project check here, but the saves in step 15
     * and at the end include saveToProject, which stores nothing without an open project.
     */
    protected void updateSettingsSystem(int v) {       
        project.getLogger().info("Starting settings update with settings version " + v);
        
        int newVersion = v;
        switch (v) {
            case 0 :
                newVersion++;
            case 1 :
                newVersion++;
            case 2 :
                newVersion++;
            case 3 :
                newVersion++;
            case 4 :
                newVersion++;
            case 5 :
                newVersion++;
            case 6 :
                newVersion++;
            case 7 :
                newVersion++;
            case 8 :
                newVersion++;
            case 9 :
                newVersion++;
            case 10 :
                newVersion++;
            case 11 :
                // Step 11 copies two notification switches from the application configuration,
                // where show, the default, means on, and switches the start screen on.
                setNotificationDueTasks( "show".equals(app.getConfiguration("display.notification.duedate", "show")) );
                setNotificationNoEventInfo( "show".equals(app.getConfiguration("display.notification.noevent", "show")) );   
                setNotificationShowStartScreen(true);
                newVersion++;
            case 12 :
                newVersion++;
            case 13 :
                newVersion++;
            case 14 : // nothing to do here
                newVersion++;
            case 15 :
                // Step 15 moves the two folder properties into their file-element locations and
                // removes the property entries, so a second run finds nothing to move.
                if (getProperty("file.openprojectfolder", null) != null) {
                    getFolderOpenProject().setValue(new File(getProperty("file.openprojectfolder", null)));
                    removeProperty("file.openprojectfolder");
                }
                if (getProperty("file.rootfolder", null) != null) {
                    getFolderProjectRoot().setValue(new File(getProperty("file.rootfolder", null)));
                    removeProperty("file.rootfolder");
                }
                
                project.getLogger().info("Trying to copy license to new location... ");               
                // License text and key are each looked for first in etc under the working
                // directory, then in .themis in the user's home, copied into the application data
                // license location and hidden. The license folder is hidden whether or not
                // anything was copied.
                File licenseTextFile = new File(new File("").getAbsolutePath(), "etc/themis.lic");
                if (!licenseTextFile.isFile()) {
                    licenseTextFile = new File(System.getProperty("user.home", "") + "/.themis", "themis.lic");
                }
                if (licenseTextFile.isFile()) {
                    app.getProject().getFileAccess().copy(licenseTextFile, app.getApplicationDataLicenseTextFile());  
                    app.getProject().getFileAccess().setHidden(app.getApplicationDataLicenseTextFile(), true);
                    project.getLogger().info("... ok, license text file copied");
                } else {
                    project.getLogger().info("... no license text file found");
                }
                File licenseKeyFile = new File(new File("").getAbsolutePath(), "etc/themis.key");
                if (!licenseKeyFile.isFile()) {
                    licenseKeyFile = new File(System.getProperty("user.home", "") + "/.themis", "themis.key");
                }                
                if (licenseKeyFile.isFile()) {
                    app.getProject().getFileAccess().copy(licenseKeyFile, app.getApplicationDataLicenseKeyFile());  
                    app.getProject().getFileAccess().setHidden(app.getApplicationDataLicenseKeyFile(), true);
                    project.getLogger().info("... ok, license key file copied");                    
                } else {
                    project.getLogger().info("... no license key file found");
                }                  
                
                app.getProject().getFileAccess().setHidden(app.getApplicationDataLicenseFolder(), true);
                
                // remove unnecessary folders and files from installation
                app.getProject().getFileAccess().delete(new File("docs"));
                // These deletions, like docs above, are relative to the working directory and run
                // after the copies, so the etc license files have already been read.
                app.getProject().getFileAccess().delete(new File("temp"));
                app.getProject().getFileAccess().delete(new File("etc/themis.key"));
                app.getProject().getFileAccess().delete(new File("etc/themis.lic"));

                // load application configuration properties from ~/.themis/themis42.properties
                File propsFile = new File(System.getProperty("user.home", "") + "/.themis/themis42.properties");
                // Imports every entry of the user's themis42.properties as a system property, in
                // sorted key order so the resulting elements come out in a stable order, then
                // saves. A read failure is logged as a warning and the upgrade still finishes.
                try {
                    if (propsFile.isFile()) {
                        Properties conf = new Properties();
                        conf.load(new FileReader(propsFile));
                        ArrayList<String> ks = new ArrayList<>();
                        for (String k : conf.stringPropertyNames()) {
                            ks.add(k);
                        }
                        Collections.sort(ks);
                        for (String k : ks) {
                            setProperty(k, conf.getProperty(k));
                        }
                        save();
                    }
                } catch (IOException ex) {
                    ThemisLogger.logger.warning("Error while loading application configuration properties from " + propsFile.getAbsolutePath());
                }


                newVersion ++;
                break;
        }
        // As in the project chain, the version is written and saved only when at least one step
        // ran.
        if (v < newVersion) {
            project.getLogger().info("XML system settings updated to version " + (v + 1)); 
            
            setXmlVersion(newVersion);
            save();
        }                
    }    
      
    // ===================================================================================
    // configuration settings on system level
    // ===================================================================================    
    
    // quotes a value as an XPath string literal
    private static String toXPathLiteral(String value) {
        // Quotes a value for an XPath predicate. Without single quotes it is wrapped in single
        // quotes, without double quotes in double quotes, and otherwise it becomes a concat call;
        // a'b"c gives concat('a',"'",'b"c'). A null value becomes the literal 'null' through
        // String.valueOf.
        String v = String.valueOf(value);
        if (!v.contains("'")) return "'" + v + "'";
        if (!v.contains("\"")) return "\"" + v + "\"";
        return "concat('" + v.replace("'", "',\"'\",'") + "')";
    }
    
    /**
     * Returns the title of every projectlist under /themis/system/projectlists in document order;
     * an XPath error is logged and gives an empty list.
     */
    public ArrayList<String> getProjectLists() {
        String path = "/themis/system/projectlists/projectlist/@title";
        ArrayList<String> result = new ArrayList<>();
        try {
            List<Attribute> attributes = (List<Attribute>) (XPath.selectNodes(settings.getRootElement(), path));
            if (attributes != null) {
                for (Attribute a: attributes) {
                    result.add(a.getValue());
                }
            }
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        } 
        return result;
    } 
    
    /**
     * True when a projectlist with exactly this title exists; quoting through toXPathLiteral keeps
     * quotes in the title from breaking the expression.
     */
    public boolean hasProjectList(String listtitle) {
        String path = "/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(listtitle) + "]";
        try {
            Element e = (Element) (XPath.selectSingleNode(settings.getRootElement(), path));
            if (e != null) return true;
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        } 
        return false;
    }         
    
    /**
     * Adds a list only when no list with that title exists, creating the projectlists container if
     * needed.
     */
    public void addProjectList(String listtitle) {
       if (!hasProjectList(listtitle)) {
           Element e = getXmlElement("/themis/system/projectlists", true);
           e.addContent(new Element("projectlist").setAttribute("title", listtitle));
       }
    }  
    
    /**
     * Renames only when the old title exists and the new one is free, returning false otherwise;
     * renaming a list to its own title therefore returns false.
     */
    public boolean renameProjectList(String oldtitle, String newtitle) {
       if (hasProjectList(oldtitle) && (!hasProjectList(newtitle))) {
           Element e = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(oldtitle) + "]", false);
           e.setAttribute("title", newtitle);
           return true;
       }
       return false;
    }         
    
    /**
     * Removes the list with this title together with its project entries; detach takes the matched
     * element out of its parent.
     */
    public void removeProjectList(String listtitle) {
       if (hasProjectList(listtitle)) {           
           Element eList = getXmlElement("/themis/system/projectlists/projectlist", true);
           Element el = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(listtitle) + "]", false);
           eList.removeContent(el);
           el.detach();
       }
    }      
    
    /**
     * Lists the projects stored under a named list; children without a file attribute are skipped,
     * and a missing list gives an empty result.
     */
    public ArrayList<ThemisFile> getProjectsForList(String projectlist) {
        ArrayList<ThemisFile> result = new ArrayList<>();
        Element e = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(projectlist) + "]", false);
        if (e != null) {
            List<Element> projects = e.getChildren();
            for (Element p : projects) {
                if (p.getAttributeValue("file") != null) {
                    result.add(new ThemisFile(new File(p.getAttributeValue("file")), p.getAttributeValue("title")));
                }
            }
        }
        return result;
    }                
  
    /**
     * Appends a project entry titled with the file's name and pointing at its absolute path.
     * Nothing is added when the list does not exist, and adding the same file twice produces two
     * entries.
     */
    public void addProjectToList(String listtitle, ThemisFile f) {
       Element e = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(listtitle) + "]", false);
       if (e != null) {
           e.addContent(new Element("project")
                    .setAttribute("title", f.getFile().getName())
                    .setAttribute("file", f.getFile().getAbsolutePath())
           );
       }
    }   
  
    /**
     * Removes the entry of the named list whose file attribute equals the file's absolute path; a
     * missing list or entry leaves the tree unchanged.
     */
    public void removeProjectFromList(String listtitle, ThemisFile f) {
       Element e = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(listtitle) + "]", false);
       Element eChild = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(listtitle) + "]/project[@file=" + toXPathLiteral(f.getFile().getAbsolutePath()) + "]", false);
       if ((e != null) && (eChild != null)) {
           e.removeContent(eChild);
       }
    }    
    
    // ===================================================================================
    // configuration settings on the basis of project and PC
    // ===================================================================================

    public File getTemplateFile() {
        // Returns the path stored as element text, or null when the element is missing.
        Element element = getXmlElement("/themis/project/template/file", false);
        if (element != null) {
            return new File(element.getText());
        } else {
            return null;
        }
    }
    
    public void setTemplateFile(File f) {
        getXmlElement("/themis/project/template/file", true).setText(f == null ? null : f.getAbsolutePath());
    }    
    
    /**
     * The usesection and settings flags below are attributes on
     * /themis/project/template/usesection and /themis/project/template/settings; all default to
     * true except matchtitle, which defaults to false.
     */
    public boolean getTemplateUseIcons() {
        return getTemplateSetting("usesection", "icons", true);
    }    
    
    public void setInternalTemplateFile(File f) {
        getXmlElement("/themis/project/internaltemplate/file", true).setText(f == null ? null : f.getAbsolutePath());
    }    
    
    /**
     * Unlike getTemplateFile, an element with empty text also yields null, so an empty stored path
     * reads back as no file.
     */
    public File getInternalTemplateFile() {
        Element element = getXmlElement("/themis/project/internaltemplate/file", false);
        if (element != null) {
            String content = element.getText();            
            if ((content == null) || (content.isEmpty())) {
                return null;
            } else {
                return new File(content);
            }            
        } else {
            return null;
        }
    }      
    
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
    
    public boolean getTemplateUseContacts() {
        return getTemplateSetting("usesection", "contacts", true);
    } 
    
    public void setTemplateUseContacts(boolean flag) {      
        setTemplateSetting("usesection", "contacts", flag);
    }
    
    public void setTemplateUseSettings(boolean flag) {      
        setTemplateSetting("usesection", "settings", flag);
    }
    
    public boolean getTemplateUseSettings() {
        return getTemplateSetting("usesection", "settings", true);
    } 
    
    public void setTemplateUseAttributes(boolean flag) {      
        setTemplateSetting("usesection", "attributes", flag);
    }
    
    public boolean getTemplateUseAttributes() {
        return getTemplateSetting("usesection", "attributes", true);
    }    
        
    public void setTemplateUseIcons(boolean flag) {      
        setTemplateSetting("usesection", "icons", flag);
    }
    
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
        String val = getXmlAttribute("/themis/project/template/" + setting + "/@" + section, defaultIsTrue ? "true" : "false");
        return "true".equalsIgnoreCase(val);
    }    

    /**
     * Writes the flag as true or false, creating the template element and its setting child when
     * missing.
     */
    private void setTemplateSetting(String setting, String section, boolean flag) {
        Element e;
        e = getXmlElement("/themis/project/template/" + setting, true);
        e.setAttribute(section, flag ? "true" : "false");
    }    
    
    /**
     * Favourites are one comma-separated text of ids. Entries that do not parse as long are
     * skipped, so an empty text gives an empty list and ,5 gives [5].
     */
    public ArrayList<Long> getTemplateFavourites() {
        String val = getXmlElementText("/themis/project/template/favourites", "");
        ArrayList<Long> result = new ArrayList<>();
        for (String v : val.split(",")) {
            try {
                result.add(Long.parseLong(v));
            } catch (Exception ex) {
                // do nothing here if element is not an id
            }
        }
        return result;
    }
    
    /**
     * Returns the raw split entries without parsing; an empty text gives one empty string.
     */
    public ArrayList<String> getTemplateFavouritesAsStringList() {
        String val = getXmlElementText("/themis/project/template/favourites", "");
        ArrayList<String> result = new ArrayList<>();
        for (String v : val.split(",")) {
            result.add(v);
        }
        return result;
    }    
    
    /**
     * Overwrites the favourites with the given ids in their order, duplicates included.
     */
    public void setTemplateFavourite(ArrayList<Long> ids) {
        ArrayList<String> idsStr = new ArrayList<>();
        for (long id :ids) {
            idsStr.add(Long.toString(id));
        }
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", idsStr));        
    }      

    /**
     * Appends the id unless already present. Example: with no favourites the raw list is one empty
     * entry, so adding 5 stores ,5, which getTemplateFavourites reads back as [5].
     */
    public void addTemplateFavourite(long id) {
        String idStr = Long.toString(id);
        ArrayList<String> val = getTemplateFavouritesAsStringList(); 
        if (!val.contains(idStr)) val.add(idStr);
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", val));        
    }      

    /**
     * Removes only the first matching entry, as ArrayList.remove(Object) does, and writes the rest
     * back.
     */
    public void removeTemplateFavourite(long id) {
        String idStr = Long.toString(id);
        ArrayList<String> val = getTemplateFavouritesAsStringList(); 
        val.remove(idStr);
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", val));        
    }         
    
    /**
     * Permissions default to *, and both setters store * for null or empty input, so an empty
     * permission cannot be stored.
     */
    public String getPermissionEditTemplates() {
        return getXmlElementText("/themis/project/permission/edittemplates", "*");
    }    
    
    public void setPermissionEditTemplates(String setting) {
        Element e = getXmlElement("/themis/project/permission/edittemplates", true);
        e.setText(((setting == null) || (("".equals(setting)))) ? "*" : setting);
    }    
    
    public String getPermissionEditAttributes() {
        return getXmlElementText("/themis/project/permission/editattributes", "*");
    }    
    
    public void setPermissionEditAttributes(String setting) {
        Element e = getXmlElement("/themis/project/permission/editattributes", true);
        e.setText(((setting == null) || (("".equals(setting)))) ? "*" : setting);
    }    
    
    /**
     * Image size in the project branch, default 2000; stored text that is not an integer makes
     * this throw NumberFormatException.
     */
    public int getImageUploadSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/image/size", "2000"));
    }
    
    public void setImageUploadSize(int size) {
        getXmlElement("/themis/project/image/size", true).setText(Integer.toString(size));
    }    

    /**
     * Quality is written with Float.toString and defaults to 0.8.
     */
    public float getImageUploadQuality() {
        return Float.parseFloat(getXmlElementText("/themis/project/image/quality", "0.8"));
    }
    
    public void setImageUploadQuality(float quality) {
        getXmlElement("/themis/project/image/quality", true).setText(Float.toString(quality));
    }    
    
    /**
     * Both image targets share one text that may contain loc, obs, both or neither, tested
     * case-insensitively. The default obs applies only when the element is missing; an empty
     * stored text means neither target.
     */
    public boolean getImageForObservation() {
        return getXmlElementText("/themis/project/image/target", "obs").toLowerCase().contains("obs");
    }
    
    /**
     * Each setter keeps the other flag by reading it first. Example: with both on the text is
     * locobs; setImageForObservation(false) then stores loc, and setImageForLocation(false) after
     * that stores an empty text.
     */
    public void setImageForObservation(boolean flagObs) {
        boolean flagLoc = getImageForLocation();
        String target;        
        target = (flagLoc ? "loc" : "") + (flagObs ? "obs" : "");
        
        getXmlElement("/themis/project/image/target", true).setText(target);
    }    

    public boolean getImageForLocation() {
        return getXmlElementText("/themis/project/image/target", "obs").toLowerCase().contains("loc");
    }
    
    public void setImageForLocation(boolean flagLoc) {
        boolean flagObs = getImageForObservation();
        String target;        
        target = (flagLoc ? "loc" : "") + (flagObs ? "obs" : "");
        
        getXmlElement("/themis/project/image/target", true).setText(target);
    }
    
    /**
     * Compared case-insensitively with false as default; the location-list, icon-move and
     * individual-number flags below follow the same pattern.
     */
    public boolean getImageKeepOriginal() {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/images/keeporiginal", "false"));
    }
    
    public void setImageKeepOriginal(boolean setting) {
        Element e = getXmlElement("/themis/project/images/keeporiginal", true);
        e.setText(setting ? "true" : "false");
    }    

    /**
     * Plan snippet size, default 30; non-integer text throws NumberFormatException.
     */
    public int getImagePlansnippetSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/image/plansnippetsize", "30"));
    }
    
    public void setImagePlansnippetSize(int size) {
        getXmlElement("/themis/project/image/plansnippetsize", true).setText(Integer.toString(size));
    }
    
    public boolean getShowBuildingsInLocList() {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/loclist/showbuildings", "false"));
    }
    
    public void setShowBuildingsInLocList(boolean setting) {
        Element e = getXmlElement("/themis/project/loclist/showbuildings", true);
        e.setText(setting ? "true" : "false");
    }

    public boolean getDisplayMoveIconWithLabel() {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/display/moveicons", "false"));
    }
    
    public void setDisplayMoveIconWithLabel(boolean setting) {
        Element e = getXmlElement("/themis/project/display/moveicons", true);
        e.setText(setting ? "true" : "false");
    }

    public boolean getLocNumberIndividual() {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/other/locnumberindividual", "false"));
    }
    
    public void setLocNumberIndividual(boolean setting) {
        Element e = getXmlElement("/themis/project/other/locnumberindividual", true);
        e.setText(setting ? "true" : "false");
    }    

    public int getDisplayIconSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/iconsize", "30"));
    }
    
    public void setDisplayIconSize(int setting) {
        Element e = getXmlElement("/themis/project/display/iconsize", true);
        e.setText(Integer.toString(setting));
    }

    public int getDisplayPointSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/pointsize", "15"));
    }
    
    public void setDisplayPointSize(int setting) {
        Element e = getXmlElement("/themis/project/display/pointsize", true);
        e.setText(Integer.toString(setting));
    } 

    public int getDisplayLineSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/linesize", "6"));
    }
    
    public void setDisplayLineSize(int setting) {
        Element e = getXmlElement("/themis/project/display/linesize", true);
        e.setText(Integer.toString(setting));
    }     

    public int getDisplayFontSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/fontsize", "14"));
    }
    
    public void setDisplayFontSize(int setting) {
        Element e = getXmlElement("/themis/project/display/fontsize", true);
        e.setText(Integer.toString(setting));
    }
    
    public int getDisplayColorSetting() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/colorsetting", "0"));
    }
    
    public void setDisplayColorSetting(int setting) {
        Element e = getXmlElement("/themis/project/display/colorsetting", true);
        e.setText(Integer.toString(setting));
    }
    
    /**
     * The option is stored as the text from toStringDefinition and parsed back by
     * ColorOption.fromString; without a stored value the text none is parsed.
     */
    public ColorOption getDisplayColorOption() {
        return ColorOption.fromString(getXmlElementText("/themis/project/display/coloroption", "none"));
    }
    
    public void setDisplayColorOption(ColorOption co) {
        Element e = getXmlElement("/themis/project/display/coloroption", true);
        e.setText(co.toStringDefinition());
    }
    
    /**
     * Point and drawing colours are comma-separated colour strings kept as attributes; the
     * standard and selected point colours share one point element.
     */
    public String getDisplayColorPoint() {
        return getXmlAttribute("/themis/project/display/color/point/@standard", "242,142,4");
    }
    
    public void setDisplayColorPoint(String c) {
        Element e = getXmlElement("/themis/project/display/color/point", true);
        e.setAttribute("standard", c);        
    }
    
    public String getDisplayColorPointSelected() {
        return getXmlAttribute("/themis/project/display/color/point/@selected", "4,30,100");
    }
    
    public void setDisplayColorPointSelected(String c) {
        Element e = getXmlElement("/themis/project/display/color/point", true);
        e.setAttribute("selected", c);                
    }
    
    public String getDisplayDrawingColor() {
        return getXmlAttribute("/themis/project/display/drawing/@color", "255,0,0");
    }
    
    public void setDisplayDrawingColor(String c) {
        Element e = getXmlElement("/themis/project/display/drawing", true);
        e.setAttribute("color", c);                
    }     
   
    /**
     * Returns the stored label offset, or null when the element or its dx attribute is missing; a
     * value that is not a number is logged and also gives null.
     */
    public Point getDisplayLabelOffset() {
        Element e = getXmlElement("/themis/project/display/labeloffset", false);
        if (e == null) return null;
        try {
            if (e.getAttribute("dx") == null) return null;
            double dx = e.getAttribute("dx").getDoubleValue();
            double dy = e.getAttribute("dy").getDoubleValue();
            return new Point(dx, dy);
        } catch (DataConversionException ex) {
            project.getLogger().severe("Error parsing label offset: " + ex.getMessage());
            return null;
        }
    }
    
    /**
     * Null removes both coordinates, which getDisplayLabelOffset then reads as no offset; the
     * element itself stays.
     */
    public void setDisplayLabelOffset(Point p) {
        Element e = getXmlElement("/themis/project/display/labeloffset", true);
        if (p == null) {
            e.removeAttribute("dx");
            e.removeAttribute("dy");
        } else {
            e.setAttribute("dx", Double.toString(p.getX()));
            e.setAttribute("dy", Double.toString(p.getY()));
        }
    }   
    
    /**
     * The label attribute id shares the label element with the number flag; an empty value reads
     * back as null, and setDisplayLabelAttribute stores null as empty.
     */
    public String getDisplayLabelAttribute() {
        String result = getXmlAttribute("/themis/project/display/color/label/@att", "");
        return "".equals(result) ? null : result;
    }
    
    public void setDisplayLabelAttribute(String att) {
        Element e = getXmlElement("/themis/project/display/color/label", true);
        e.setAttribute("att", att == null ? "" : att);                
    }      
    
    /**
     * Only the exact lower-case text true counts here.
     */
    public boolean getDisplayLabelNumber() {
        String result = getXmlAttribute("/themis/project/display/color/label/@number", "");
        return "true".equals(result);
    }
    
    public void setDisplayLabelNumber(boolean sel) {
        Element e = getXmlElement("/themis/project/display/color/label", true);
        e.setAttribute("number", sel ? "true" : "false");
    }     
    
    /**
     * Default 2 applies when nothing is stored; non-integer text throws NumberFormatException.
     */
    public int getDisplayHideDoneTask() {
        String result = getXmlElementText("/themis/project/display/hidedonetask", "2");
        return Integer.parseInt(result);
    }
    
    public void setDisplayHideDoneTask(int option) {
        // Example: 5 or -1 is stored as 0, DISPLAY_HIDE_DONE_NO.
        if ((option < 0) || (option > 2)) option = DISPLAY_HIDE_DONE_NO;
        Element e = getXmlElement("/themis/project/display/hidedonetask", true);
        e.setText(Integer.toString(option));
    }    
    
    /**
     * Recipient defaults to empty text, and the setter stores null as empty.
     */
    public String getEmailRecipient() {
        String result = getXmlAttribute("/themis/project/email/send/@recipient", "");
        return result;
    }
    
    public void setEmailRecipient(String recipient) {
        Element e = getXmlElement("/themis/project/email/send", true);
        e.setAttribute("recipient", recipient == null ? "" : recipient);
    }       

    
    /**
     * Stored like the template file: element text holding a path, null when the element is
     * missing.
     */
    public File getFileStatisticsPdf() {
        Element element = getXmlElement("/themis/project/files/statisticspdf", false);
        if (element != null) {
            return new File(element.getText());
        } else {
            return null;
        }
    }
    
    public void setFileStatisticsPdf(File f) {
        getXmlElement("/themis/project/files/statisticspdf", true).setText(f == null ? null : f.getAbsolutePath());
    }
    
    /**
     * Picks the first candidate camera-roll folder that exists for the current user, testing each
     * with %user% replaced by the user.name property. The result keeps the %user% placeholder
     * rather than the expanded path, and the last candidate is returned when none exists.
     */
    public static String getFolderImageObserverDefault() {
        String[] options = {"c:\\Users\\%user%\\OneDrive\\Bilder\\Eigene Aufnahmen", "c:\\Users\\%user%\\OneDrive\\Pictures\\Camera Roll", "c:\\Users\\%user%\\Pictures\\Camera Roll"};
        for (String option : options) {
            String fn = option.replaceAll("%user%", System.getProperty("user.name"));
            File f = new File(fn);
            if (f.exists()) return option;
        }
        return "c:\\Users\\%user%\\Pictures\\Camera Roll"; 
    }
    
    /**
     * Rebuilds both catalogues, locations first and then observations; labels and used flags set
     * since the last save are reset to their initial state.
     */
    public void initialiseAttributes(ThemisApplication app) {             
        initialiseLocationAttributes(app);
        initialiseObservationAttributes(app);
    }
    
    /**
     * Creates every location attribute with its resource-text label and registers it in map and
     * list. The used list is cleared here, and usage comes back only through readXmlAfterLoad or
     * the default-setting methods.
     */
    private void initialiseLocationAttributes(ThemisApplication app) { 
        if (locationAttributeMap == null) locationAttributeMap = new HashMap<String, ThemisAttribute>();
        locationAttributes.clear();
        if (locationAttributes == null) locationAttributes = new ArrayList<ThemisAttribute>();
        locationAttributes.clear();
        locationAttributesUsed.clear();
        
        // Registration order defines catalogue order and so the order of unused entries written by
        // updateXmlBeforeSave. Every call in both initialisers passes fixed as false.
        addLocationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_GROUP, "locationgroup", "locationgroup", project.getResourceText("attribute.location.locationgroup"), ThemisAttribute.Edit.DIALOG_ONLY, false, 80), false);
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_PREFIXSUFFIX,  "", null, project.getResourceText("attribute.location.prefix"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0).setObsListAllowed(false), false);
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_SUFFIX,  "", null, project.getResourceText("attribute.location.suffix"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0), false);
        // Number and title are flagged always-used; prefix, position and showalways are created
        // with setObsListAllowed(false).
        addLocationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_NUMBER, "number", "locnumber", project.getResourceText("attribute.location.number"), ThemisAttribute.Edit.DIALOG_ONLY, false, 40).setAlwaysUsed(), false);
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_TITLE, "title", "location", project.getResourceText("attribute.location.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAlwaysUsed(), false);
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_BARCODE, "barcode", "barcode", project.getResourceText("attribute.location.barcode"), ThemisAttribute.Edit.DIALOG_ONLY, false, 75), false);
        addLocationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_ICON, "icon", null, project.getResourceText("attribute.location.icon"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0), false);
        addLocationAttribute(new ThemisComplexAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_SIZE, "", null, project.getResourceText("attribute.location.measurement"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50), false);
        addLocationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_QUANTITY, "quantity", "locquantity", project.getResourceText("attribute.location.quantity"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60), false);
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_DESCRIPTION, "description", "description", project.getResourceText("attribute.location.description"), ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_LONGTEXT1, "longtext1", "loclongtext1", project.getResourceText("attribute.location.longtext") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_LONGTEXT2, "longtext2", "loclongtext2", project.getResourceText("attribute.location.longtext") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_LONGTEXT3, "longtext3", "loclongtext3", project.getResourceText("attribute.location.longtext") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_LONGTEXT4, "longtext4", "loclongtext4", project.getResourceText("attribute.location.longtext") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_TEXT1, "code", "loccode", project.getResourceText("attribute.location.text") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_TEXT2, "code2", "code2", project.getResourceText("attribute.location.text") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_TEXT3, "text3", "loctext3", project.getResourceText("attribute.location.text") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_TEXT4, "text4", "loctext4", project.getResourceText("attribute.location.text") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addLocationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_LIST1, "list1", "list1", project.getResourceText("attribute.location.list") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addLocationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_LIST2, "list2", "list2", project.getResourceText("attribute.location.list") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addLocationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_LIST3, "list3", "loclist3", project.getResourceText("attribute.location.list") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addLocationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_LIST4, "list4", "loclist4", project.getResourceText("attribute.location.list") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addLocationAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_DATE1, "date1", "locdate1", project.getResourceText("attribute.location.date") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 75), false);
        addLocationAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_DATE2, "date2", "locdate2", project.getResourceText("attribute.location.date") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 75), false);
        addLocationAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_DATE3, "date3", "locdate3", project.getResourceText("attribute.location.date") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 75), false);
        addLocationAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_DATE4, "date4", "locdate4", project.getResourceText("attribute.location.date") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 75), false);
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_BOOLEAN1, "boolean1", "locboolean1", project.getResourceText("attribute.location.flag") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 55), false);
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_BOOLEAN2, "boolean2", "locboolean2", project.getResourceText("attribute.location.flag") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 55), false);
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_BOOLEAN3, "boolean3", "locboolean3", project.getResourceText("attribute.location.flag") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 55), false);
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_BOOLEAN4, "boolean4", "locboolean4", project.getResourceText("attribute.location.flag") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 55), false);
       
        // Plan, position, showalways and the image and audio flags are created virtual; documents
        // is not.
        addLocationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_PLAN, "", "plantitle", project.getResourceText("attribute.location.plan"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setVirtual(true), false);
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_POSITION, "position", "position", project.getResourceText("attribute.location.position"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50).setVirtual(true).setObsListAllowed(false), false);
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_SHOWALWAYS, "showalways", null, project.getResourceText("attribute.location.showalways"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setVirtual(true).setObsListAllowed(false), false);
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_HASIMAGE, "", null, project.getResourceText("attribute.location.hasimage"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setVirtual(true), false);
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_HASAUDIO, "", null, project.getResourceText("attribute.location.hasaudio"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setVirtual(true), false);
        addLocationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION, ATT_LOC_DOCUMENTS, "infos", null, project.getResourceText("attribute.location.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15), false);      
    }

    /**
     * A second registration with the same id replaces the map entry but adds another list entry,
     * so ids have to stay unique within one initialisation.
     */
    private void addLocationAttribute(ThemisAttribute a, boolean fixed) {
        locationAttributeMap.put(a.getId(), a);
        locationAttributes.add(a);   
        if (fixed) locationAttributesFixed.add(a);
    }    
    
    /**
     * Creates every observation attribute, registers it and then links dependent attributes; type,
     * title and description are flagged always-used, and due date and documents get
     * setChecklistAllowed(false).
     */
    private void initialiseObservationAttributes(ThemisApplication app) { 
        if (observationAttributeMap == null) observationAttributeMap = new HashMap<String, ThemisAttribute>();
        observationAttributes.clear();
        if (observationAttributes == null) observationAttributes = new ArrayList<ThemisAttribute>();
        observationAttributes.clear();
        observationAttributesUsed.clear();
        
        addObservationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TYPE, "type", "type", project.getResourceText("attribute.observation.type"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setAlwaysUsed().setVirtual(true), false);        
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TITLE, "title", "observationtitle", project.getResourceText("attribute.observation.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 135).setAlwaysUsed(), false);
        addObservationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DESCRIPTION, "description", "observationdescription", project.getResourceText("attribute.observation.description"), ThemisAttribute.Edit.DIALOG_ONLY, false, 120).setAlwaysUsed(), false);        
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_EDITOR, "editor", "editor", project.getResourceText("attribute.observation.editor"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50).setVirtual(true), false);
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_QUANTITY, "quantity", "quantity", project.getResourceText("attribute.observation.quantity"), ThemisAttribute.Edit.DIALOG_ONLY, true, 60), false);
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TEXT1, "code", "code", project.getResourceText("attribute.observation.text") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TEXT2, "freetext1", "freetext1", project.getResourceText("attribute.observation.text") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TEXT3, "freetext2", "freetext2", project.getResourceText("attribute.observation.text") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_TEXT4, "freetext3", "freetext3", project.getResourceText("attribute.observation.text") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addObservationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LONGTEXT1, "langtext1", "langtext1", project.getResourceText("attribute.observation.longtext") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addObservationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LONGTEXT2, "langtext2", "langtext2", project.getResourceText("attribute.observation.longtext") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);        
        addObservationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FLOAT1, "float1", "float1", project.getResourceText("attribute.observation.float") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addObservationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FLOAT2, "float2", "float2", project.getResourceText("attribute.observation.float") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addObservationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FLOAT3, "float3", "float3", project.getResourceText("attribute.observation.float") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addObservationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FLOAT4, "float4", "float4", project.getResourceText("attribute.observation.float") + " 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);
        addObservationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LIST1, "topic", "topic", project.getResourceText("attribute.observation.list") + " 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addObservationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LIST2, "observationtype", "observationtype", project.getResourceText("attribute.observation.list") + " 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addObservationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_LIST3, "priority", "priority", project.getResourceText("attribute.observation.list") + " 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80), false);
        addObservationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_ASSESSMENT, "risk", "risk", project.getResourceText("attribute.observation.risk"), ThemisAttribute.Edit.DIALOG_ONLY, false, 65), false);
        addObservationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_RESPONSIBLE, "responsible", "contactname", project.getResourceText("attribute.observation.responsible"), ThemisAttribute.Edit.DIALOG_ONLY, false, 90), false);
        addObservationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_MEASURE, "measure", "measure", project.getResourceText("attribute.observation.measure"), ThemisAttribute.Edit.DIALOG_ONLY, false, 120), false);
        addObservationAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DUEDATE, "duedate", "duedate", project.getResourceText("attribute.observation.duedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setChecklistAllowed(false), false);
        addObservationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_REPEAT, "repeatcount", "repeatcount", project.getResourceText("attribute.observation.repeat"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setVirtual(true).setObsListAllowed(false), false);
        addObservationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_REPEATUNIT, "repeat", "repeat", project.getResourceText("attribute.observation.repeatunit"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setVirtual(true).setObsListAllowed(false), false);
        
        addObservationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DONE, "done", "done", project.getResourceText("attribute.observation.done"), ThemisAttribute.Edit.DIALOG_ONLY, false, 65), false);
        addObservationAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DONEDATE, "donedate", "donedate", project.getResourceText("attribute.observation.donedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setVirtual(true), false);        
        addObservationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_CONTROL, "control", "control", project.getResourceText("attribute.observation.control"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setVirtual(true), false);      
        addObservationAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_CONTROLDATE, "referencedate", "referencedate", project.getResourceText("attribute.observation.referencedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setVirtual(true), false);        
        addObservationAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_CREATIONDATE, "creationdate", "", project.getResourceText("attribute.observation.creationdate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50).setVirtual(true).setObsListAllowed(false), false);        
        
        addObservationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_DOCUMENTS, "infos", null, project.getResourceText("attribute.observation.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setChecklistAllowed(false), false);
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_FULLNUMBER, "", "fullnumber", project.getResourceText("attribute.observation.fullnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 3).setVirtual(true), false);
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_NUMBER, "number", "observationnumber", project.getResourceText("attribute.observation.observationnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 30).setVirtual(true).setObsListAllowed(false), false);
        addObservationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_HASIMAGE, "", "hasimage", project.getResourceText("attribute.observation.hasimage"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60).setVirtual(true), false);      
        addObservationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, ATT_OBS_HASAUDIO, "", "hasaudio", project.getResourceText("attribute.observation.hasaudio"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60).setVirtual(true), false);      
        
        // The inherit links come after all registrations because they look attributes up by id in
        // the map: done date follows done, and both repeat attributes follow the due date.
        getObservationAttribute(ATT_OBS_DONEDATE).setInherit(getObservationAttribute(ATT_OBS_DONE));
        getObservationAttribute(ATT_OBS_REPEAT).setInherit(getObservationAttribute(ATT_OBS_DUEDATE));
        getObservationAttribute(ATT_OBS_REPEATUNIT).setInherit(getObservationAttribute(ATT_OBS_DUEDATE));
    }    

    /**
     * Same rules as addLocationAttribute, applied to the observation structures.
     */
    private void addObservationAttribute(ThemisAttribute a, boolean fixed) {
        observationAttributeMap.put(a.getId(), a);
        observationAttributes.add(a);   
        if (fixed) observationAttributesFixed.add(a);
    }    
    
    /**
     * Returns the attributes for an element type. Observation and location give the live used
     * lists, project gives the live project list, event gives a new list on each call, and any
     * other type an empty list.
     */
    public ArrayList<ThemisAttribute> getAttributes(String elementtype) {
        switch (elementtype) {
            case "observation":
                return getObservationAttributesUsed();
            case "location":
                return getLocationAttributesUsed();
            case "event": 
                ArrayList<ThemisAttribute> atts = new ArrayList<>();
                // The three standard event attributes are new objects on each call, so changes to
                // them are not kept; they are passed the fixed texts Titel, Datum and Zeit.
                atts.add(new ThemisTextAttribute(app, ThemisAttribute.Target.EVENT , "title", "title", "title", "Titel", ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setAlwaysUsed());
                atts.add(new ThemisDateAttribute(app, ThemisAttribute.Target.EVENT , "date", "date", "date", "Datum", ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setAlwaysUsed());
                atts.add(new ThemisTextAttribute(app, ThemisAttribute.Target.EVENT , "time", "time", "time", "Zeit", ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setAlwaysUsed());
                atts.addAll(eventAttributes);
                return atts;
            case "project": 
                return projectAttributes;                
            default:
                return new ArrayList<>();
        }
    }
 
    /**
     * Adds a user-defined attribute for event or project elements and calls createDatabase on it.
     * Observation and location attributes are not added here, and other element types are ignored.
     */
    public void addAttribute(String elementtype, ThemisAttribute ta) {
        ArrayList<ThemisAttribute> atts = null;
        
        switch (elementtype) {
            case "observation":
                return;
            case "location":
                return;
            case "event": 
                atts = eventAttributes;
                break;
            case "project": 
                atts = projectAttributes;
                break;                
        }
        
        if (atts != null) {
            atts.add(ta);
            ta.createDatabase();
        }
    }
    
    /**
     * Observation and location attributes stay in their catalogues and are only marked unused;
     * event and project attributes are dropped from their lists.
     */
    public void removeAttribute(ThemisAttribute ta) {
        switch (ta.getTarget()) {            
            case OBSERVATION: 
            case LOCATION: 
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
     * Moves an attribute one step within the list that holds it for its target, following the
     * direction rule of moveAttribute(ArrayList, ...).
     */
    public void moveAttribute(ThemisAttribute ta, int dir) {
        switch (ta.getTarget()) {            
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
     * Builds an id for a new user-defined attribute from the type code plus one more than the
     * count of user-defined attributes of that type. Example: two existing user-defined attributes
     * of type t give t's code followed by 3.
     */
    public String getNextAttributeId(String elementtype, ThemisAttribute.Type t) {
        ArrayList<ThemisAttribute> tas = getAttributes(elementtype);        
        int c = 1;
        for (ThemisAttribute ta : tas) {
            if (ta.isUserdefined() && (ta.getTypeId().equals(t))) {
                c++;
            }
        }
        return t.getCode() + c;
    }

    /**
     * Returns null for an unknown id.
     */
    public ThemisAttribute getLocationAttribute(String id) {
       return locationAttributeMap.get(id); 
    }

    /**
     * The getters here return the live lists, not copies, so changing a returned list changes this
     * object's state.
     */
    public ArrayList<ThemisAttribute> getLocationAttributes() {
        return locationAttributes;
    } 
    
    public ArrayList<ThemisAttribute> getLocationAttributesUsed() {
        return locationAttributesUsed;
    }  
 
    public ArrayList<ThemisAttribute> getLocationAttributesFixed() {
        return locationAttributesFixed;
    }
    
    /**
     * Moves within the used list only, following the direction rule of moveAttribute.
     */
    public void moveLocationAttribute(ThemisAttribute ta, int dir) {
        moveAttribute(locationAttributesUsed, ta, dir);
    }    
    
    /**
     * Only user-defined attributes are added or removed; see setAttributeUsage.
     */
    public void setLocationAttributeUsage(ThemisAttribute ta, boolean isUsed) {
        setAttributeUsage(locationAttributesUsed, ta, isUsed);
    }
    
    /**
     * Resets usage to exactly the given ids: the used list is cleared, every catalogue entry
     * marked unused, and the named ones marked used. Unknown ids are skipped and a null argument
     * leaves everything unused.
     */
    public void setLocationAttributeUsage(String... atts) {
        locationAttributesUsed.clear();
        for (ThemisAttribute ta : getLocationAttributes()) {
            ta.setUsed(false);
        }
        if (atts == null) return;
        for (String att : atts) {
            ThemisAttribute ta = getLocationAttribute(att);
            if (ta != null) ta.setUsed(true);
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public ThemisAttribute getObservationAttribute(String id) {
       return observationAttributeMap.get(id); 
    }    
    
    public ArrayList<ThemisAttribute> getObservationAttributes() {
        return observationAttributes;
    } 
    
    public ArrayList<ThemisAttribute> getObservationAttributesUsed() {
        return observationAttributesUsed;
    }
    
    public ArrayList<ThemisAttribute> getObservationAttributesFixed() {
        return observationAttributesFixed;
    }
    
    public void moveObservationAttribute(ThemisAttribute ta, int dir) {
        moveAttribute(observationAttributesUsed, ta, dir);
    }          
    
    public void setObservationAttributeUsage(ThemisAttribute ta, boolean isUsed) {
        setAttributeUsage(observationAttributesUsed, ta, isUsed);
    }
    
    /**
     * Observation counterpart of setLocationAttributeUsage(String...); readXmlAfterLoad marks
     * always-used attributes used again for each stored entry.
     */
    public void setObservationAttributeUsage(String... atts) {      
        observationAttributesUsed.clear();
        for (ThemisAttribute ta : getObservationAttributes()) {
            ta.setUsed(false);
        }
        if (atts == null) return;
        for (String att : atts) {
            ThemisAttribute ta = getObservationAttribute(att);
            if (ta != null) ta.setUsed(true);
        }
    }
    
    /**
     * Moves an attribute one position: a negative direction towards the front, zero or positive
     * towards the end. Example: in [a, b, c] moving b with -1 gives [b, a, c]; moving a backward
     * or c forward, or an attribute not in the list, changes nothing.
     */
    public void moveAttribute(ArrayList<ThemisAttribute> attributesUsed, ThemisAttribute ta, int dir) {
        int idx = attributesUsed.indexOf(ta);
        if (idx < 0) return;
        if (dir < 0) {
          if (idx == 0) return;  
          attributesUsed.remove(idx); 
          attributesUsed.add(idx - 1, ta);
        } else {
          if (idx >= attributesUsed.size() - 1) return;
          attributesUsed.remove(idx); 
          attributesUsed.add(idx + 1, ta);
        }  
    }

    /**
     * Adds or removes an attribute in a used list, matching by id rather than identity, and
     * returns at once for standard attributes. Removing deletes every entry with the same id;
     * adding does nothing when an entry with that id is present, so this method does not put an id
     * in twice.
     */
    private void setAttributeUsage(ArrayList<ThemisAttribute> attributesUsed, ThemisAttribute ta, boolean isUsed) {
        if (!ta.isUserdefined()) return;
        if (isUsed == false) {
            attributesUsed.remove(ta);
            // scan through and remove all attributes with same id
            ArrayList<ThemisAttribute> toBeRemoved = new ArrayList<>();
            for (ThemisAttribute ta2: attributesUsed) {
                if (ta.getId().equals(ta2.getId())) {
                    toBeRemoved.add(ta2);
                }
            }
            for (ThemisAttribute ta2: toBeRemoved) {
                attributesUsed.remove(ta2);
            }
        } else {
            // abort if attribute is already in list
            for (ThemisAttribute ta2: attributesUsed) {
                if (ta.getId().equals(ta2.getId())) {
                    return;
                }
            }
            attributesUsed.add(ta);
        }
    }

    /**
     * Resolves a dotted type.code reference; anything but exactly two parts, such as location or
     * a.b.c, gives null. Example: observation.topic resolves to the observation list 1 attribute.
     */
    public ThemisAttribute getAttribute(String attributeCode) {
            String[] attcode = attributeCode.split("\\.");
            if (attcode.length == 2) {
                return getAttribute(attcode[0], attcode[1]);
            }

        return null;
    }    
    
    /**
     * For observations the codes topic, observationtype and priority map to lists 1, 2 and 3, and
     * any other code is tried as an attribute id. Locations use the code as id directly; other
     * types give null.
     */
    public ThemisAttribute getAttribute(String elementtype, String code) {
        switch (elementtype) {
            case "observation":
                switch (code) {
                    case "topic":  return getObservationAttribute(ATT_OBS_LIST1);
                    case "observationtype": return getObservationAttribute(ATT_OBS_LIST2);
                    case "priority": return getObservationAttribute(ATT_OBS_LIST3);
                    default: return getObservationAttribute(code);
                }
            case "location":
                return getLocationAttribute(code);
            default:
                return null;
        }      
    }
    
    /**
     * Sort attribute for the location list, default number; the setter stores * for null or empty
     * input.
     */
    public String getLocationListSortAttribute() {
        return getXmlElementText("/themis/project/attributes/locationlist/sort", "number");
    }    
    
    public void setLocationListSortAttribute(String setting) {
        Element e = getXmlElement("/themis/project/attributes/locationlist/sort", true);
        e.setText(((setting == null) || (("".equals(setting)))) ? "*" : setting);
    }      
    
    //  /themis/project/attributes/locationlist/contentleft
    public String getLocationListContentLeft() {
        // Left and right location-list contents are element text with a title attribute; the
        // defaults are #!#G.Plan#!# titled Plan and #!#G.Gruppe#!# titled Gruppe, and the setters
        // store * for empty content.
        return getXmlElementText("/themis/project/attributes/locationlist/contentleft", "#!#G.Plan#!#");
    }
    
    public String getLocationListTitleLeft() {
        return getXmlAttribute("/themis/project/attributes/locationlist/contentleft/@title", "Plan");
    }   
    
    public void setLocationListContentLeft(String title, String setting) {
        Element e = getXmlElement("/themis/project/attributes/locationlist/contentleft", true);
        e.setText(((setting == null) || (("".equals(setting)))) ? "*" : setting);   
        e.setAttribute("title", title);
    }      
    
    public String getLocationListContentRight() {
        return getXmlElementText("/themis/project/attributes/locationlist/contentright", "#!#G.Gruppe#!#");
    }
    
    public String getLocationListTitleRight() {
        return getXmlAttribute("/themis/project/attributes/locationlist/contentright/@title", "Gruppe");
    }    
     
    public void setLocationListContentRight(String title, String setting) {
        Element e = getXmlElement("/themis/project/attributes/locationlist/contentright", true);
        e.setText(((setting == null) || (("".equals(setting)))) ? "*" : setting);    
        e.setAttribute("title", title);   
    }   
    
    /**
     * Returns the observation table columns in display order. The order comes from the
     * space-separated columns text, while attributes and widths come from the column elements,
     * keyed by target letter plus id. A key without a matching column element, or a column whose
     * attribute has no SQL select, is left out.
     */
    public ArrayList<ThemisAttribute> getObservationTableAttributes() {
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);        
        String attsStr = e.getChildText("columns");        
        // Repeated keys in the text are dropped, keeping the first position.
        String[] atts = attsStr == null ? new String[0] : attsStr.split(" ");
        ArrayList<String> attsList = new ArrayList<>();        
        for (String att : atts) {
            if (!attsList.contains(att)) attsList.add(att);
        }
        // A column with an unknown id contributes nothing; a width that is not an integer is
        // logged and that column skipped.
        List<Element> columns = e.getChildren("column");
        ThemisAttribute ta = null;
        HashMap<String, ThemisAttribute> map = new HashMap<>();        
        for (Element column : columns) {
            try {
                String type = column.getAttributeValue("type");
                String id = column.getAttributeValue("id");
                if ("location".equalsIgnoreCase(type)) {
                    ta = getLocationAttribute(id);
                } else if ("observation".equalsIgnoreCase(type)) {
                    ta = getObservationAttribute(id);
                }
                if (ta != null) {
                    // Setting the width changes the shared attribute object, which keeps that
                    // width until the next catalogue rebuild.
                    if (ta.getSqlSelect() != null) {
                        ta.setWidthInTable(column.getAttribute("width").getIntValue());
                        map.put(ta.getTargetLetter(true) + ta.getId(), ta);  
                    }
                }
            } catch (DataConversionException ex) {
                Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        ArrayList<ThemisAttribute> result = new ArrayList<>();
        for (String id : attsList) {
            ThemisAttribute tr = map.get(id);
            if (tr != null) {
                result.add(tr);
            }
        }
        return result;
    }
    
    /**
     * Removes every column and the order text, leaving an empty table, then refreshes the filter.
     */
    public void clearObservationTableAttributes() {
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);   
        e.removeChildren("column");
        e.removeChildren("columns");
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }    
    
    /**
     * Rewrites the table from the list: one column element per non-null attribute with target
     * code, id and current width, plus the order text of target letter and id, each followed by a
     * space. A duplicate in the list is written twice, but the reader keeps one.
     */
    public void setObservationTableAttributes(ArrayList<ThemisAttribute> attributes) {
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);   
        e.removeChildren("column");
        e.removeChildren("columns");
        StringBuilder atts = new StringBuilder();  
        for (ThemisAttribute ta : attributes) {
            if (ta == null) continue;
            e.addContent(new Element("column").setAttribute("type", ta.getTargetCode()).setAttribute("id", ta.getId()).setAttribute("width", Integer.toString(ta.getWidthInTable())));            
            atts.append(ta.getTargetLetter(true)).append(ta.getId()).append(" ");
        }
        e.addContent(new Element("columns").setText(atts.toString()));
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }   
    
    public void addObservationTableAttributes(String type, String id) {      
        ThemisAttribute ta = null;
        if ("location".equalsIgnoreCase(type)) {
            ta = getLocationAttribute(id);
        } else if ("observation".equalsIgnoreCase(type)) {
            ta = getObservationAttribute(id);
        } 
        addObservationTableAttributes(ta);
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }    
    
    /**
     * Appends one column at the end. The column element is always added, but its key enters the
     * order text only when not already there, so adding an attribute twice still shows one column.
     * A null attribute only refreshes the filter.
     */
    public void addObservationTableAttributes(ThemisAttribute ta) {      
        if (ta != null) {
            Element e = getXmlElement("/themis/project/attributes/observationtable", true); 
            String atts = e.getChildText("columns");
            // Without an order text the split gives one empty entry, which no real key equals.
            if (atts == null) atts = "";
            ArrayList<String> attsList = new ArrayList<>();
            for (String att : atts.split(" ")) {
                attsList.add(att);
            }     
            e.addContent(new Element("column").setAttribute("type", ta.getTargetCode()).setAttribute("id", ta.getId()).setAttribute("width", Integer.toString(ta.getWidthInTable())));            
            String attCode = ta.getTargetLetter(true) + ta.getId();
            // Each key keeps a trailing space, matching the text setObservationTableAttributes
            // writes.
            if (!attsList.contains(attCode)) {
                atts += attCode + " ";
            }
            e.removeChildren("columns");
            e.addContent(new Element("columns").setText(atts.toString()));        
        }
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }
    
    /**
     * Moves a column to a new position and saves. The target index is decremented once, and once
     * more when it still lies beyond the current position. Example: with [A, B, C, D], moving A
     * with toindex 3 gives 1 and [B, A, C, D]; moving D with toindex 1 gives 0 and [D, A, B, C].
     * An out-of-range result leaves the stored table as it was.
     */
    public void moveObservationTableAttributes(ThemisAttribute ta, int toindex) {  
        ArrayList<ThemisAttribute> attributes = getObservationTableAttributes();      
        int idx = attributes.indexOf(ta);        
        if (--toindex > idx) toindex--;
        attributes.remove(ta);
        if ((toindex < 0) || (toindex > attributes.size())) return;
        if (toindex == attributes.size()) {
            attributes.add(ta); 
        } else {
            attributes.add(toindex, ta); 
        }        
        setObservationTableAttributes(attributes);
        save();        
    }     

    /**
     * Location filter switch for the observation table, exact text true, default true; it sits
     * under /themis/project/observationtable, apart from the column settings under attributes.
     */
    public boolean getDoFilterSelectedLocation() {
        return "true".equals(getXmlElementText("/themis/project/observationtable/filterlocation", "true"));
    }    
    
    public void setDoFilterSelectedLocation(boolean f) {
        Element e = getXmlElement("/themis/project/observationtable/filterlocation", true);
        e.setText(f ? "true" : "false");
    } 
    
    /**
     * Updates the width of an existing column only; when no column matches the type and id,
     * neither the XML nor the attribute changes.
     */
    public void setObservationTableColumnWidth(ThemisAttribute ta, int newwidth) {      
        String path = "/themis/project/attributes/observationtable/column[@type='" + ta.getTargetCode() + "' and @id='" + ta.getId() + "']";
        Element e = null;
        try {
            e = (Element) (XPath.selectSingleNode(settings.getRootElement(), path));
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        } 
        if (e != null) {
            e.setAttribute("width", Integer.toString(newwidth));
            ta.setWidthInTable(newwidth);
        }
    }   
    
    /**
     * Selection and checked colours are machine-level settings under /themis/system, each a
     * background and a text colour string combined into a ThemisColor.
     */
    public ThemisColor getObservationColorSelect() {
        String background = getXmlAttribute("/themis/system/observationtable/color/select/@background", "0,0,255");
        String foreground = getXmlAttribute("/themis/system/observationtable/color/select/@text", "255,255,255");
        
        ThemisColor c = new ThemisColor(background, foreground);
        return c;
    }
    
    public void setObservationColorSelect(ThemisColor c) {
        Element e = getXmlElement("/themis/system/observationtable/color/select", true);
        e.setAttribute("background", c.getBackgroundAsString());
        e.setAttribute("text", c.getForegroundAsString());                
    }     
    
    public ThemisColor getObservationColorChecked() {
        String background = getXmlAttribute("/themis/system/observationtable/color/checked/@background", "85,219,108");
        String foreground = getXmlAttribute("/themis/system/observationtable/color/checked/@text", "255,255,255");
        
        ThemisColor c = new ThemisColor(background, foreground);
        return c;
    }
    
    public void setObservationColorChecked(ThemisColor c) {
        Element e = getXmlElement("/themis/system/observationtable/color/checked", true);
        e.setAttribute("background", c.getBackgroundAsString());
        e.setAttribute("text", c.getForegroundAsString());                
    }         
    
    /**
     * The switches from here to the backup settings store true or false as element text and
     * compare the exact lower-case text true. Event locking and showing the event selection
     * default to true, creating an empty observation and auto-generating events to false.
     */
    public boolean getDoCreateNewObservationWithLocation() {
        return "true".equals(getXmlElementText("/themis/project/edit/createemptyobservation", "false"));
    }  
    
    public void setDoCreateNewObservationWithLocation(boolean f) {
        Element e = getXmlElement("/themis/project/edit/createemptyobservation", true);
        e.setText(f ? "true" : "false");
    } 
    
    public boolean getDoLockEvents() {
        return "true".equals(getXmlElementText("/themis/project/edit/lockevent", "true"));
    }  
    
    public void setDoLockEvents(boolean f) {
        Element e = getXmlElement("/themis/project/edit/lockevent", true);
        e.setText(f ? "true" : "false");
    } 
    
    public boolean getDoAutoGenerateEvent() {
        return "true".equals(getXmlElementText("/themis/project/event/autogenerate", "false"));
    }  
    
    public void setDoAutoGenerateEvent(boolean f) {
        Element e = getXmlElement("/themis/project/event/autogenerate", true);
        e.setText(f ? "true" : "false");
    } 
    
    public boolean getShowEventSelectionAfterOpen() {
        return "true".equals(getXmlElementText("/themis/project/event/showselection", "true"));
    }  
    
    public void setShowEventSelectionAfterOpen(boolean f) {
        Element e = getXmlElement("/themis/project/event/showselection", true);
        e.setText(f ? "true" : "false");
    }     
    
    /**
     * Notification switches are machine-level under /themis/system/notification and all default to
     * true; step 11 of the system upgrade seeds three of them.
     */
    public boolean getNotificationNoEventInfo() {
        return "true".equals(getXmlElementText("/themis/system/notification/noeventinfo", "true"));
    }  
    
    public void setNotificationNoEventInfo(boolean f) {
        Element e = getXmlElement("/themis/system/notification/noeventinfo", true);
        e.setText(f ? "true" : "false");
    }   
    
    public boolean getNotificationShowStartScreen() {
        return "true".equals(getXmlElementText("/themis/system/notification/showstartscreen", "true"));
    }  
    
    public void setNotificationShowStartScreen(boolean f) {
        Element e = getXmlElement("/themis/system/notification/showstartscreen", true);
        e.setText(f ? "true" : "false");
    }       
    
    public boolean getNotificationDueTasks() {
        return "true".equals(getXmlElementText("/themis/system/notification/duetasks", "true"));
    }  
    
    public void setNotificationDueTasks(boolean f) {
        Element e = getXmlElement("/themis/system/notification/duetasks", true);
        e.setText(f ? "true" : "false");
    }    
    
    public boolean getNotificationNetworkDrive() {
        return "true".equals(getXmlElementText("/themis/system/notification/networkdrive", "true"));
    }  
    
    public void setNotificationNetworkDrive(boolean f) {
        Element e = getXmlElement("/themis/system/notification/networkdrive", true);
        e.setText(f ? "true" : "false");
    }     
    
    public boolean getWindowPhotoViewerMinimised() {
        return "true".equals(getXmlElementText("/themis/system/window/photoviewerminimised", "false"));
    }  
    
    public void setWindowPhotoViewerMinimised(boolean b) {
        Element e = getXmlElement("/themis/system/window/photoviewerminimised", true);
        e.setText(b ? "true" : "false");
    }        
    
    /**
     * Backup switches are machine-level and default to false.
     */
    public boolean getDoMonthlyDatabaseBackup() {
        return "true".equals(getXmlElementText("/themis/system/backup/database", "false"));
    }    
    
    public void setDoMonthlyDatabaseBackup(boolean f) {
        Element e = getXmlElement("/themis/system/backup/database", true);
        e.setText(f ? "true" : "false");
    } 
    
    public boolean getLocalCopyOfDatabase() {
        return "true".equals(getXmlElementText("/themis/system/backup/localcopy", "false"));
    }    
    
    public void setLocalCopyOfDatabase(boolean f) {
        Element e = getXmlElement("/themis/system/backup/localcopy", true);
        e.setText(f ? "true" : "false");
    }   
    
    /**
     * The row count defaults to 7 when the attribute is missing, and Util.parseInt is passed 7 as
     * well.
     */
    public int getDisplayTextareaSize() {	
        return Util.parseInt(getXmlAttribute("/themis/system/display/textarea/@rows", "7"), 7);	    	
    }
    
    /**
     * Clamps the row count: values below 1 become 7 and values above 15 become 15, so 0 is stored
     * as 7 and 20 as 15.
     */
    public void setDisplayTextareaSize(int rows) {
        if (rows < 1) rows = 7;
        if (rows > 15) rows = 15;
        Element e = getXmlElement("/themis/system/display/textarea", true);
        e.setAttribute("rows", Integer.toString(rows));
    } 
    
    /**
     * Index of the selected camera, text under /themis/system/camera with 0 as default.
     */
    public int getCurrentCamera() {
        return Util.parseInt(getXmlElementText("/themis/system/camera", "0"), 0);
    }
    
    public void setCurrentCamera(int cam) {
        Element e = getXmlElement("/themis/system/camera", true);
        e.setText(Integer.toString(cam));
    }

    /**
     * Removes any children of the project element sharing the given element's name, then appends
     * the given element itself, so later changes to that object show up in the tree.
     */
    public void setReportSpecification(Element reportspec) {
        getXmlElement("/themis/project", true).removeChildren(reportspec.getName());
        getXmlElement("/themis/project", true).addContent(reportspec);        
    }

    /**
     * Creates an empty reportspec when none is stored, so a result comes back unless the path
     * lookup fails.
     */
    public Element getReportSpecification() {
        Util.toXml(getXmlElement("/themis/project/reportspec", true));
        return getXmlElement("/themis/project/reportspec", true);    
    }
    
    /**
     * Same replace-by-name pattern under /themis/project/export; getExportThemis reads the child
     * named themis, so only an element with that name is found again.
     */
    public void setExportThemis(Element reportspec) {
        getXmlElement("/themis/project/export", true).removeChildren(reportspec.getName());
        getXmlElement("/themis/project/export", true).addContent(reportspec);        
    }

    public Element getExportThemis() {
        return getXmlElement("/themis/project/export/themis", true);     
    }
    
    /**
     * Stores each column index with its reference's code as a mapping element, replacing all
     * earlier mappings.
     */
    public void setImportMapping(HashMap<Integer, AttributeReference> mapping) {
        Element e = getXmlElement("/themis/project/import", true);          
        e.removeChildren("mapping");
        for (int idx : mapping.keySet()) {
            String k = Integer.toString(idx);
            String att = mapping.get(idx).getCode();
            e.addContent(new Element("mapping")
                            .setAttribute("key", k)
                            .setAttribute("attribute", att));            
        }
    }
    
    /**
     * Rebuilds the import mapping. The uuid and observation type codes get fixed references; any
     * other code goes through getAttribute and is kept only with a known attribute and a key of at
     * least 0. Example: key 3 with observation.topic maps 3 to a reference for observation list 1,
     * while an entry whose key parses to -1 is dropped unless it names a fixed code.
     */
    public HashMap<Integer, AttributeReference> getImportMapping() {
        HashMap<Integer, AttributeReference> result = new HashMap<>();
        Element e; 
        AttributeReference ar;
        e = getXmlElement("/themis/project/import", true);          
        List<Element> mappings = e.getChildren("mapping");        
        for (Element mapping : mappings) {
            int key = Util.parseInt(mapping.getAttributeValue("key"), -1);
            String val = mapping.getAttributeValue("attribute");
            ar = null;
            switch (val) {
                case "observation.uuid" :
                    ar = new AttributeReference("observation", "uuid", "UUID");
                    break;
                case "location.uuid" :
                    ar = new AttributeReference("location", "uuid", "UUID");
                    break;                    
                case "observation.type" :
                    ar = new AttributeReference("observation", "type", "Beobachtungstyp");
                    break;                  
                default :
                    ThemisAttribute att = getAttribute(val);
                    if ((key >= 0) && (att != null)) ar = new AttributeReference(att);
            }
            if (ar != null) result.put(key, ar);
        }
        return result;
    }    
    
    public String getImportRowHeader() {
        return getXmlElementText("/themis/project/import/rowheader", "1");
    }
    
    public void setImportRowHeader(String row) {
        Element e = getXmlElement("/themis/project/import/rowheader", true);
        e.setText(row);
    }
    
    public String getImportRowData() {
        return getXmlElementText("/themis/project/import/rowdata", "1");
    }
    
    public void setImportRowData(String row) {
        Element e = getXmlElement("/themis/project/import/rowdata", true);
        e.setText(row);
    }   
    
    public String getExportRowData() {
        return getXmlElementText("/themis/project/export/rowdata", "1");
    }
    
    public void setExportRowData(String row) {
        Element e = getXmlElement("/themis/project/export/rowdata", true);
        e.setText(row);
    }      
    
    /**
     * Stores group fields first with group G, then used fields with their group function, 1 when
     * the properties have none; all earlier placeholders are removed.
     */
    public void setExportAttributes(ArrayList<String> fieldsGroup, ArrayList<String> fieldsUsed, Properties groupFunction) {
        Element e = getXmlElement("/themis/project/export/placeholders", true);        
        e.removeChildren("placeholder");  
        boolean withGroups = !fieldsGroup.isEmpty();
        for (String ta: fieldsGroup) {
            e.addContent(new Element("placeholder").setText(ta).setAttribute("group", "G"));
        }
        for (String ta: fieldsUsed) {
            e.addContent(new Element("placeholder").setText(ta).setAttribute("group", groupFunction.getProperty(ta, "1")));
        }
    }
    
    public void clearExportAttributes() {
        Element e = getXmlElement("/themis/project/export/placeholders", true);        
        e.removeChildren("placeholder");   
    }
    
    /**
     * Group fields are the placeholders marked G, and getExportAttributesUsed returns all others.
     */
    public ArrayList<String> getExportAttributesGroup() {
        Element e = getXmlElement("/themis/project/export/placeholders", true);  
        ArrayList<String> placeholders = new ArrayList<>();
        List<Element> phs = e.getChildren("placeholder");
        for (Element ph : phs) {
            if ("G".equals(ph.getAttributeValue("group"))) {
                placeholders.add(ph.getText());
            }
        }        
        return placeholders;
    }    
    
    public ArrayList<String> getExportAttributesUsed() {
        Element e = getXmlElement("/themis/project/export/placeholders", true);  
        ArrayList<String> placeholders = new ArrayList<>();
        List<Element> phs = e.getChildren("placeholder");
        for (Element ph : phs) {
            if (!"G".equals(ph.getAttributeValue("group"))) {
                placeholders.add(ph.getText());
            }
        }        
        return placeholders;
    }   
    
    /**
     * Returns only placeholders whose group is s or n in either case, keeping the stored spelling.
     * G and 1 entries are left out, so passing the result back to setExportAttributes restores 1
     * for them.
     */
    public Properties getExportAttributesGroupFunction() {
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        Properties props = new Properties();
        List<Element> phs = e.getChildren("placeholder");
        for (Element ph : phs) {
            String gf = ph.getAttributeValue("group", "");
            switch (gf.toLowerCase()) {
                case "s" :
                case "n" :
                    props.setProperty(ph.getText(), gf);
                    break;
                case "g" :
                default:
                    break;
            }                                    
        }        
        return props;
    }      
    
    /**
     * File and folder settings are ThemisSettingsFileElement objects bound to fixed paths; these
     * initialisers run when the object is created, before the constructor body sets app and
     * project.
     */
    ThemisSettingsFileElement folderReportTemplate = new ThemisSettingsFileElement(this,
        "/themis/project/reportspec/export/templatefile");

    public ThemisSettingsFileElement getFolderReportTemplate() {
        return folderReportTemplate;
    }

    ThemisSettingsFileElement folderOpenProject = new ThemisSettingsFileElement(this,
        "/themis/system/files/openproject");

    public ThemisSettingsFileElement getFolderOpenProject() {
        return folderOpenProject;
    }

    ThemisSettingsFileElement folderProjectRoot = new ThemisSettingsFileElement(this,
        "/themis/system/files/projectroot");    
    
    public ThemisSettingsFileElement getFolderProjectRoot() {
        return folderProjectRoot;
    } 
    
    ThemisSettingsFileElement folderDemoUnpack = new ThemisSettingsFileElement(this,
        "/themis/system/files/demounpack");   
    
    public ThemisSettingsFileElement getFolderDemoUnpack() {
        return folderDemoUnpack;
    }     
    
    ThemisSettingsFileElement folderThemisIO = new ThemisSettingsFileElement(this,
        "/themis/system/files/themisio");

    public ThemisSettingsFileElement getFolderThemisIO() {
        return folderThemisIO;
    }    

    /**
     * The image observer folder is the only one given a default, computed once by
     * getFolderImageObserverDefault when the object is created.
     */
    ThemisSettingsFileElement folderImageObserver = new ThemisSettingsFileElement(this,
        "/themis/system/files/imageobserver", getFolderImageObserverDefault());

    public ThemisSettingsFileElement getFolderImageObserver() {
        return folderImageObserver;
    }

    /**
     * The export template and export folder live in the project branch; of the folders above, all
     * but the report template are machine-level under /themis/system/files.
     */
    ThemisSettingsFileElement folderExportTemplate = new ThemisSettingsFileElement(this,
        "/themis/project/export/templatefile");
    
    public ThemisSettingsFileElement getExportTemplateFile() {
        return folderExportTemplate;
    } 
    
    ThemisSettingsFileElement folderExport = new ThemisSettingsFileElement(this,
        "/themis/project/export/folder");
    
    public ThemisSettingsFileElement getExportFolder() {
        return folderExport;
    }   
    
    /**
     * Stores the date until which updates pause: now plus the given days, formatted with
     * Util.DATE_ISO in the application's time zone. Zero or negative days only remove the stored
     * date. Example: 3 days add 259200000 milliseconds to the current time.
     */
    public void setUpdatePauseUntil(int days) {
        Element e = getXmlElement("/themis/system/update", true);
        e.removeChild("pauseuntil");
        if (days > 0) {
            Date dt = new Date();
            dt.setTime(dt.getTime() + (long) days * 86400000L);
            e.addContent(new Element("pauseuntil").setText(Util.formatDate(dt, Util.DATE_ISO, app.getTimeZone())));
        }
    } 
    
    /**
     * Returns null when no pause date is stored; otherwise the text is parsed with the same format
     * and time zone used when writing.
     */
    public Date getUpdatePauseUntil() {
        String txt;
        txt = getXmlElementText("/themis/system/update/pauseuntil", null);
        return  txt == null ? null : Util.parseDate(txt, Util.DATE_ISO, app.getTimeZone(), null);
    }    
    
    public UpdateMethod getUpdateMethod() {
        String txt;
        txt = getXmlElementText("/themis/system/update/method", "installer");
        switch (txt) {
            case "installer" : return UpdateMethod.INSTALLER;
            case "module" : return UpdateMethod.MODULE;
            case "zip" : return UpdateMethod.ZIP;
            default : return UpdateMethod.INSTALLER;
        }

    }  
    
    /**
     * Writes the lower-case word that getUpdateMethod maps back to the same constant.
     */
    public void setUpdateMethod(UpdateMethod m) {
        switch (m) {
            case INSTALLER :
                getXmlElement("/themis/system/update/method", true).setText("installer");
                break;
            case MODULE :
                getXmlElement("/themis/system/update/method", true).setText("module");
                break;                
            case ZIP :
                getXmlElement("/themis/system/update/method", true).setText("zip");
                break;                                
        }
    }     
    
    /**
     * Only the exact text true enables the cache; readXmlAfterLoad applies this flag to the
     * project's cache.
     */
    public boolean useElementCache() {
        return getXmlElementText("/themis/project/other/cache", "false").equals("true");
    }
    
    public void setElementCache(boolean flg) {
        Element e;
        e = getXmlElement("/themis/project/other/cache", true);
        e.setText(flg ? "true" : "false");
    }
    
    /**
     * A missing term falls back to getTermDefault; stored text is returned even when empty.
     */
    public String getTerm(Term t) {
        return getXmlElementText("/themis/project/terms/" + getTermCode(t), getTermDefault(t));
    }
    
    public void setTerm(Term t, String v) {
        Element e;
        e = getXmlElement("/themis/project/terms/" + getTermCode(t), true);
        e.setText(v);
    }
    
    /**
     * Resource texts supply the defaults, except TextNoContent, which is a dash; the final empty
     * string is reached only by a constant without a case.
     */
    private String getTermDefault(Term t) {
        switch (t) {            
            case StatusErledigt : return project.getResourceText("text.status-erledigt-default");
            case StatusOffen : return project.getResourceText("text.status-offen-default");
            case TextNoContent : return "-";
            case TextNoEvent : return project.getResourceText("text.filter-noevent.info");
            case TextNoImage : return project.getResourceText("text.no-image");
            case TypAufgabe : return project.getResourceText("text.observationtype.aufgabe-default");
            case TypInformation : return project.getResourceText("text.observationtype.info-default");
            case TypMangel : return project.getResourceText("text.observationtype.mangel-default");
            case TypKontrolle : return project.getResourceText("text.observationtype.kontrolle-default");    
            case NewEventTitle : return project.getResourceText("text.new-event.title");            
        }
        return "";
    }
    
    /**
     * Maps each term to its lower-case element name; changing a name leaves terms stored under the
     * old name unread.
     */
    private String getTermCode(Term t) {
        switch (t) {            
            case StatusErledigt : return "statuserledigt"; 
            case StatusOffen : return "statusoffen";
            case TextNoContent : return "textnocontent"; 
            case TextNoEvent : return "textnoevent"; 
            case TextNoImage : return "textnoimage";
            case TypAufgabe : return "typaufgabe"; 
            case TypInformation : return "typinformation"; 
            case TypMangel : return "typmangel"; 
            case TypKontrolle : return "typkontrolle";     
            case NewEventTitle : return "neweventtitle";
        }
        return "";
    }   
    
    /**
     * Returns -1 when no project is open or no id is stored; -1 is also the fallback text handed
     * to Util.parseLong.
     */
    public long getLastEventId() {
        return project.isOpen() ? Util.parseLong(getXmlElementText("/themis/project/event/lastid", "-1"), -1) : -1;
    }
    
    /**
     * Writes the id even without an open project, while getLastEventId reads it only with one.
     */
    public void setLastEventId(long id) {
        Element e;
        e = getXmlElement("/themis/project/event/lastid", true);
        e.setText(Long.toString(id));
    }      
}

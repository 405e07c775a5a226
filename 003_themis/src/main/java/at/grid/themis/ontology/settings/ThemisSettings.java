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
import at.grid.themis.ontology.util.FileInfo;
import at.grid.util.CryptoUtilites;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.xml.sax.InputSource;

/**
 * Verwaltet die gesamten XML-Einstellungen.
 */
public class ThemisSettings {

    /**
     * Keine farbliche Unterscheidung von Eintragen.
     */
    public static final int DISPLAY_COLOR_SETTING_NONE = 0;
    /**
     * Farbliche Unterscheidung anhand von Eintragen nach "Dringlichkeit" (1-4).
     */
    public static final int DISPLAY_COLOR_SETTING_URGENCY = 1;

    /**
     * Erledigte Tasks werden angezeigt.
     */
    public static final int DISPLAY_HIDE_DONE_NO = 0;
    /**
     * Erledigte Tasks werden immer ausgeblendet.
     */
    public static final int DISPLAY_HIDE_DONE_ALWAYS = 1;
    /**
     * Erledigte Tasks werden ausgeblendet, aber erscheinen wieder, wenn sie den Termin haben.
     */
    public static final int DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT = 2;

    /**
     * Attribut Code für "Barcode".
     */
    public static final String ATT_LOC_BARCODE = "barcode";
    /**
     * Attribut Code für "Ja/Nein1".
     */
    public static final String ATT_LOC_BOOLEAN1 = "boolean1";
    /**
     * Attribut Code für "Ja/Nein2".
     */
    public static final String ATT_LOC_BOOLEAN2 = "boolean2";
    /**
     * Attribut Code für "Ja/Nein3".
     */
    public static final String ATT_LOC_BOOLEAN3 = "boolean3";
    /**
     * Attribut Code für "Ja/Nein4".
     */
    public static final String ATT_LOC_BOOLEAN4 = "boolean4";
    /**
     * Attribut Code für "Datum1".
     */
    public static final String ATT_LOC_DATE1 = "date1";
    /**
     * Attribut Code für "Datum2".
     */
    public static final String ATT_LOC_DATE2 = "date2";
    /**
     * Attribut Code für "Datum3".
     */
    public static final String ATT_LOC_DATE3 = "date3";
    /**
     * Attribut Code für "Datum4".
     */
    public static final String ATT_LOC_DATE4 = "date4";
    /**
     * Attribut Code für "Beschreibung".
     */
    public static final String ATT_LOC_DESCRIPTION = "description";
    /**
     * Attribut Code für "Dokument".
     */
    public static final String ATT_LOC_DOCUMENTS = "documents";
    /**
     * Attribut Code für "GPS".
     */
    public static final String ATT_LOC_GPS = "gps";
    /**
     * Attribut Code für "Gruppe".
     */
    public static final String ATT_LOC_GROUP = "group";
    /**
     * Attribut Code für "Tonaufnahme".
     */
    public static final String ATT_LOC_HASAUDIO = "hasaudio";
    /**
     * Attribut Code für "Bild".
     */
    public static final String ATT_LOC_HASIMAGE = "hasimage";
    /**
     * Attribut Code für "Icon".
     */
    public static final String ATT_LOC_ICON = "icon";
    /**
     * Attribut Code für "Liste1".
     */
    public static final String ATT_LOC_LIST1 = "list1";
    /**
     * Attribut Code für "Liste2".
     */
    public static final String ATT_LOC_LIST2 = "list2";
    /**
     * Attribut Code für "Liste3".
     */
    public static final String ATT_LOC_LIST3 = "list3";
    /**
     * Attribut Code für "Liste4".
     */
    public static final String ATT_LOC_LIST4 = "list4";
    /**
     * Attribut Code für "Langtext1".
     */
    public static final String ATT_LOC_LONGTEXT1 = "longtext1";
    /**
     * Attribut Code für "Langtext2".
     */
    public static final String ATT_LOC_LONGTEXT2 = "longtext2";
    /**
     * Attribut Code für "Langtext3".
     */
    public static final String ATT_LOC_LONGTEXT3 = "longtext3";
    /**
     * Attribut Code für "Langtext4".
     */
    public static final String ATT_LOC_LONGTEXT4 = "longtext4";
    /**
     * Attribut Code für "Nummer".
     */
    public static final String ATT_LOC_NUMBER = "number";
    /**
     * Attribut Code für "Plan".
     */
    public static final String ATT_LOC_PLAN = "plan";
    /**
     * Attribut Code für "Position".
     */
    public static final String ATT_LOC_POSITION = "position";
    /**
     * Attribut Code für "PräfixSuffix".
     */
    public static final String ATT_LOC_PREFIXSUFFIX = "prefixsuffix";
    public static final String ATT_LOC_PREFIX = "prefixsuffix";
    public static final String ATT_LOC_SUFFIX = "suffix";
    /**
     * Attribut Code für "Quantität".
     */
    public static final String ATT_LOC_QUANTITY = "quantity";
    /**
     * Attribut Code für "Immer Zeigen".
     */
    public static final String ATT_LOC_SHOWALWAYS = "showalways";
    /**
     * Attribut Code für "Abmessungen".
     */
    public static final String ATT_LOC_SIZE = "size";
    /**
     * Attribut Code für "Text1".
     */
    public static final String ATT_LOC_TEXT1 = "text1";
    /**
     * Attribut Code für "Text2".
     */
    public static final String ATT_LOC_TEXT2 = "text2";
    /**
     * Attribut Code für "Text3".
     */
    public static final String ATT_LOC_TEXT3 = "text3";
    /**
     * Attribut Code für "Text4".
     */
    public static final String ATT_LOC_TEXT4 = "text4";
    /**
     * Attribut Code für "Titel".
     */
    public static final String ATT_LOC_TITLE = "title";
    /**
     * Attribut Code für "Files".
     */
    public static final String ATT_LOC_FILES = "files";

    /**
     * Attribut Code für "Beobachtungen".
     */
    public static final String ATT_LOC_OBSERVATIONS = "observations";

    /**
     * Attribut Code für "Bewertung".
     */
    public static final String ATT_OBS_ASSESSMENT = "assessment";
    /**
     * Attribut Code für "KontrolleAm".
     */
    public static final String ATT_OBS_CONTROLDATE = "controldate";
    /**
     * Attribut Code für "Kontrolliert".
     */
    public static final String ATT_OBS_CONTROL = "control";
    /**
     * Attribut Code für "ErstelltAm".
     */
    public static final String ATT_OBS_CREATIONDATE = "creationdate";
    /**
     * Attribut Code für "Beschreibung".
     */
    public static final String ATT_OBS_DESCRIPTION = "description";
    /**
     * Attribut Code für "Dokumente".
     */
    public static final String ATT_OBS_DOCUMENTS = "documents";
    /**
     * Attribut Code für "Erledigt".
     */
    public static final String ATT_OBS_DONE = "done";
    /**
     * Attribut Code für "ErledigtAm".
     */
    public static final String ATT_OBS_DONEDATE = "donedate";
    /**
     * Attribut Code für "ErledigenBis".
     */
    public static final String ATT_OBS_DUEDATE = "duedate";
    /**
     * Attribut Code für "Widerholungen".
     */
    public static final String ATT_OBS_REPEAT = "repeat";
    /**
     * Attribut Code für "Wiederholungen Zeiteinheit".
     */
    public static final String ATT_OBS_REPEATUNIT = "repeatunit";
    /**
     * Attribut Code für "Editor".
     */
    public static final String ATT_OBS_EDITOR = "editor";
    /**
     * Attribut Code für "Tonaufnahme".
     */
    public static final String ATT_OBS_HASAUDIO = "hasaudio";
    /**
     * Attribut Code für "Bild".
     */
    public static final String ATT_OBS_HASIMAGE = "hasimage";
    /**
     * Attribut Code für "Liste1".
     */
    public static final String ATT_OBS_LIST1 = "list1";
    /**
     * Attribut Code für "Liste2".
     */
    public static final String ATT_OBS_LIST2 = "list2";
    /**
     * Attribut Code für "Liste3".
     */
    public static final String ATT_OBS_LIST3 = "list3";
    /**
     * Attribut Code für "Langtext1".
     */
    public static final String ATT_OBS_LONGTEXT1 = "longtext1";
    /**
     * Attribut Code für "Langtext2".
     */
    public static final String ATT_OBS_LONGTEXT2 = "longtext2";
    /**
     * Attribut Code für "Float1".
     */
    public static final String ATT_OBS_FLOAT1 = "float1";
    /**
     * Attribut Code für "Float2".
     */
    public static final String ATT_OBS_FLOAT2 = "float2";
    /**
     * Attribut Code für "Float3".
     */
    public static final String ATT_OBS_FLOAT3 = "float3";
    /**
     * Attribut Code für "Float4".
     */
    public static final String ATT_OBS_FLOAT4 = "float4";
    /**
     * Attribut Code für "Maßnahme".
     */
    public static final String ATT_OBS_MEASURE = "measure";
    /**
     * Attribut Code für "Nummer".
     */
    public static final String ATT_OBS_NUMBER = "number";
    /**
     * Attribut Code für "NummerKomplett".
     */
    public static final String ATT_OBS_FULLNUMBER = "fullnumber";
    /**
     * Attribut Code für "Quantität".
     */
    public static final String ATT_OBS_QUANTITY = "quantity";
    /**
     * Attribut Code für "Verantwortlichkeit".
     */
    public static final String ATT_OBS_RESPONSIBLE = "responsible";
    /**
     * Attribut Code für "Text1".
     */
    public static final String ATT_OBS_TEXT1 = "text1";
    /**
     * Attribut Code für "Text2".
     */
    public static final String ATT_OBS_TEXT2 = "text2";
    /**
     * Attribut Code für "Text3".
     */
    public static final String ATT_OBS_TEXT3 = "text3";
    /**
     * Attribut Code für "Text4".
     */
    public static final String ATT_OBS_TEXT4 = "text4";
    /**
     * Attribut Code für "Title".
     */
    public static final String ATT_OBS_TITLE = "title";
    /**
     * Attribut Code für "Typ".
     */
    public static final String ATT_OBS_TYPE = "type";
    /**
     * Attribut Code für "Files".
     */
    public static final String ATT_OBS_FILES = "files";

    /**
     * XML settings as Document.
     */
    Document settings = new Document();
    /**
     * THEMIS application instance.
     */
    ThemisApplication app;

    /**
     * THEMIS Project instance.
     */
    ThemisProject project;

    /**
     * Initialises THEMIS settings.
     *
     * @param app THEMIS application instance
     * @param tp ThemisProject instance
     */
    public ThemisSettings(ThemisApplication app, ThemisProject tp) {
        this.app = app;
        this.project = tp;
        // The field initialiser always starts with an empty Document, so this check always passes
        // here and adds a bare "themis" root. Without that root, every getXmlElement call made
        // before a load would have no root element to resolve paths against. loadFromFile and
        // applySettings later replace the whole document.
        if (!settings.hasRootElement()) {
            settings.addContent(new Element("themis"));
        }
    }

    /**
     * Gibt das File mit den XML-Settings zurück.
     * <p>
     * <i>settings52.xml</i> wird, wenn noch nicht vorhanden, aus <i>settings.xml</i> kopiert. Existiert auch diese
     * Datei noch nicht, wird sie aus <i>etc/themis_settings.xml</i> bzw. <i>~/.themis/themis_settings.xml</i> kopiert.
     * </p>
     *
     * @return File object
     */
    public File getSettingsFile() {
        // The settings file is looked up in this order: settings52.xml, then a copy of
        // settings.xml from the same config folder, then a copy of etc/themis_settings.xml
        // (relative to the working directory), then ~/.themis/themis_settings.xml. The returned
        // File may still not exist if none of these sources is present.
        File f = new File(app.getApplicationDataConfigFolder(), "settings52.xml");
        if (!f.isFile()) {
            File f2 = new File(app.getApplicationDataConfigFolder(), "settings.xml");
            if (f2.isFile()) {
                project.getFileAccess().copy(f2, f);
            }
        }
        // This is checked again because the copy from settings.xml above may already have created
        // the file.
        if (!f.isFile()) {
            //Anlegen und kopieren aus den Standard-Einstellungen
            File f2 = new File("etc/themis_settings.xml");
            if (!f2.isFile()) {
                f2 = new File(System.getProperty("user.home", "") + "/.themis/themis_settings.xml");
            }
            if (f2.isFile()) {
                app.getProject().getFileAccess().copy(f2, f);
            }
        }
        return f;
    }
    
    public void copySettings () {
        File sourceFile = getSettingsFile();
        // The backup sits next to the settings file, with the current date-time in the project's
        // time zone appended. Repeated calls therefore produce separate copies unless they fall
        // within the same formatted timestamp.
        File destFile = new File(sourceFile.getParentFile(),"themis_settings_"+Util.formatDate(new Date(),Util.DATETIME_FILE,project.getTimeZone()));
        try {
            Util.copy(sourceFile, destFile);
        } catch (IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Gibt alle Projekt-bezogenen Settings der Settings-Datei als String zurück.
     *
     * @return String mit allen Einstellungen
     */
    public String getProjectSettingsAsString() {
        return getXmlAsString();
    }

    /**
     * Gibt einen MD5-Hash (zum Abgleich) aller Projekt-bezogenen Settings als String zurück.
     *
     * @return String mit MD5-Hash
     */
    public String getProjectSettingsMD5() {
        // Only the "project" branch is hashed, so changes under "system" never change this value.
        String s = Util.toXml(settings.getRootElement().getChild("project"));
        return Util.md5(s);
    }

    /**
     * Gibt alle System-bezogenen Settings der Settings-Datei als String zurück.
     *
     * @return String mit allen Einstellungen
     */
    public String getSystemSettingsAsString() {
        return getXmlAsString();
    }

    /**
     * Gibt alle Settings und die Settings-Datei als String zurück.
     *
     * @return String mit allen Einstellungen
     */
    public String getXmlAsString() {
        // In-memory attribute definitions are written into the XML first. Without this the string
        // would carry the attribute state from the last load.
        updateXmlBeforeSave();
        return Util.toXml(settings);
    }

    /**
     * Returns setting document as copy.
     *
     * @return Settings document as copy.
     */
    public Document getSettingsAsCopy() {
        updateXmlBeforeSave();
        // Document.clone is a deep copy in JDOM, so changes to the returned document do not reach
        // the live settings.
        return (Document) settings.clone();
    }

    /**
     * Returns only the project settings document as copy.
     *
     * @return Project settings document as copy.
     */
    public Document getProjectSettingsAsCopy() {
        Document doc = getSettingsAsCopy();
        // The "system" branch is removed from the copy only; the live settings keep it.
        doc.getRootElement().removeChild("system");
        return doc;
    }

    /**
     * Lädt die Settings aus der Settings-Datei.
     *
     * @throws JDOMException wenn der Aufbau der XML-Datei nicht korrekt ist,
     * @throws java.io.IOException wenn es nicht möglich ist die Datei einzulesen.
     */
    public void loadFromFile() throws JDOMException, IOException {
        File f = getSettingsFile();
        if (f.isFile()) {
            SAXBuilder builder = new SAXBuilder();
            // Every external DTD or entity reference resolves to empty input. Parsing therefore
            // never opens another file or URL named inside the XML.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            settings = builder.build(f);
            if (settings.getRootElement() == null) {
                settings.addContent(new Element("themis"));
            }
            readXmlAfterLoad();
        } else {
            // If no settings file can be found or copied, an empty document with version 0 is
            // used. readXmlAfterLoad is not run in that case, so the attribute lists stay as they
            // were.
            settings = new Document(new Element("themis").setAttribute("version", "0"));
        }
    }

    /**
     * Read XML after load. Makes sure the attributes are correctly ordered and set.
     */
    private void readXmlAfterLoad() {
        // The attribute lists are rebuilt from scratch first, with fresh objects, default labels
        // and empty used-lists. The loop below then overlays only what the XML stores. Any
        // ThemisAttribute reference held from before this call no longer belongs to the maps.
        initialiseAttributes(app);
        Element e; 
        //------------------------------------Location Attributes--------------
        e = getXmlElement("/themis/project/attributes/locationattributes", false);
        if (e != null) {
            List<Element> atts = e.getChildren("locationattribute");
            for (Element a : atts) {
                ThemisAttribute ta = getLocationAttribute(a.getAttributeValue("id"));
                if (ta != null) {
                    // Only user-defined attributes take their label from the file. Built-in labels
                    // always come from the resource texts set in initialiseLocationAttributes.
                    if (ta.isUserdefined()) {
                        ta.setLabel(a.getAttributeValue("label"));
                    }
                    // writeprotected is always overwritten. A missing attribute or any value other
                    // than "true" (case-insensitive) turns protection off.
                    ta.setWriteprotected("true".equalsIgnoreCase(a.getAttributeValue("writeprotected")));
                    // A stored "use" can only switch an attribute on, never off. Attributes not
                    // listed keep whatever usage the freshly created objects have.
                    if ("true".equalsIgnoreCase(a.getAttributeValue("use"))) {
                        ta.setUsed(true);
                    }
                }
            }
        }

        //------------------------------------Observation Attributes-----------
        e = getXmlElement("/themis/project/attributes/observationattributes", false);
        Util.toXml(e);
        if (e != null) {
            List<Element> atts = e.getChildren("observationattribute");
            for (Element a : atts) {
                ThemisAttribute ta = getObservationAttribute(a.getAttributeValue("id"));
                if (ta != null) {
                    if (ta.isUserdefined()) {
                        ta.setLabel(a.getAttributeValue("label"));
                    }
                    ta.setWriteprotected("true".equalsIgnoreCase(a.getAttributeValue("writeprotected")));
                    ta.setChecklistedit("true".equalsIgnoreCase(a.getAttributeValue("checklist")));
                    // Attributes marked always-used are switched on even if the file says
                    // use="false".
                    if (ta.isAlwaysUsed() || "true".equalsIgnoreCase(a.getAttributeValue("use"))) {
                        ta.setUsed(true);
                    }
                    // "mkia" is the show value used when the element has no show attribute.
                    ta.setShow(a.getAttributeValue("show", "mkia"));
                }
            }
        }

        //------------------------------------Event Attributes-----------------
        if (ThemisApplication.getInstance().getProject().isOpen()) {
            // Event and project attribute lists are only reset while a project is open. With no
            // open project they keep their previous contents.
            eventAttributes.clear();
            e = getXmlElement("/themis/project/attributes/eventattributes", false);
            if (e != null) {
                List<Element> atts = e.getChildren("eventattribute");
                for (Element a : atts) {
                    ThemisAttribute ta = ThemisAttribute.create(a);
                }
            }
            //------------------------------------Project Attributes---------------
            projectAttributes.clear();
            e = getXmlElement("/themis/project/attributes/projectattributes", false);
            if (e != null) {
                List<Element> atts = e.getChildren("projectattribute");
                for (Element a : atts) {
                    ThemisAttribute ta = ThemisAttribute.create(a);
                }
            }
        }

        // The element cache follows useElementCache(), which always returns false in this class.
        project.getCache().setEnabled(useElementCache());
    }

    /**
     * Applies default settings to project. This function is called when no project-specific settings are found when opening a project.
     */
    public void applyProjectDefaultSettings() {
        if (project.isOpen()) {
            // The whole stored "project" branch is discarded before the defaults are applied.
            // Every project-level setting falls back to its getter default, not just the
            // attributes.
            settings.getRootElement().removeChild("project");
            initialiseAttributes(app);

            // This marks exactly these ids as used and clears all other usage flags.
            setLocationAttributeUsage(ATT_LOC_TITLE, ATT_LOC_GROUP, ATT_LOC_DESCRIPTION, ATT_LOC_PLAN);
            setObservationAttributeUsage(ATT_OBS_TITLE, ATT_OBS_DESCRIPTION, ATT_OBS_DONE, ATT_OBS_DUEDATE);
            // The table is cleared first, so the columns below appear in exactly this order with
            // no leftovers.
            clearObservationTableAttributes();
            addObservationTableAttributes(getObservationAttribute(ATT_OBS_FULLNUMBER));
            addObservationTableAttributes(getLocationAttribute(ATT_LOC_PLAN));
            addObservationTableAttributes(getLocationAttribute(ATT_LOC_TITLE));
            addObservationTableAttributes(getObservationAttribute(ATT_OBS_TITLE));
            addObservationTableAttributes(getObservationAttribute(ATT_OBS_DUEDATE));
            addObservationTableAttributes(getObservationAttribute(ATT_OBS_HASIMAGE));
            // This adds "obs" to the image target while keeping any "loc" flag already stored.
            setImageForObservation(true);
        }
    }

    /**
     * Apply the stored project settings.
     */
    public void applyProjectSettings() {
        if (project.isOpen()) {
            // Project settings live as an XML string in the project element's "settings"
            // attribute. Null or empty means the project has never stored any, so the defaults are
            // applied instead.
            String xml = project.getProjectElement().getAttributeValue("settings");
            if (xml != null && !"".equals(xml)) {
                applyProjectSettings(xml);
            } else {
                applyProjectDefaultSettings();
            }
        }
    }

    /**
     * Apply the stored project settings.
     *
     * @param xml XML string
     */
    protected void applyProjectSettings(String xml) {
        try {
            int projectXmlVersion = 0;
            if (xml != null && !"".equals(xml)) {
                SAXBuilder saxbuilder = new SAXBuilder();
                saxbuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                // The same external-entity resolver is used as in loadFromFile. A parse error is
                // logged and leaves the current settings and attributes untouched.
                Document projectsettings = saxbuilder.build(new StringReader(xml));
                projectXmlVersion = applyProjectSettings(projectsettings);
            }

            readXmlAfterLoad();
            ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
        } catch (JDOMException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Applies new project settings. Returns project XML version for update.
     *
     * @param projectsettings JDOM document with stored settings
     * @return Project XML version for update
     */
    public int applyProjectSettings(Document projectsettings) {
        int projectXmlVersion = 0;
        if (projectsettings != null) {
            // The root "version" is read before the project branch is detached. It serves as the
            // fallback when the project branch has no version of its own.
            int systemVersion = Integer.parseInt(projectsettings.getRootElement().getAttributeValue("version", "0"));
            app.isUserAdministrator();
            // detach moves the "project" element out of the passed document, so the caller's
            // document loses that branch. A project element already in the live settings is
            // replaced, not merged.
            Element projectChild = projectsettings.getRootElement().getChild("project");
            Content projectElement = projectChild == null ? null : projectChild.detach();
            if (projectElement != null) {
                projectXmlVersion = Integer.parseInt(((Element) projectElement).getAttributeValue("version", "0"));
                settings.getRootElement().removeChild("project");
                settings.getRootElement().addContent(projectElement);
            }

            // A version of 0 means none was stored on the project branch; the root version is used
            // instead.
            if (projectXmlVersion == 0) {
                projectXmlVersion = systemVersion;
            }
            String permission = getPermissionEditTemplates();

            // An empty permission means everyone, the same as "*".
            if ("".equals(permission)) {
                permission = "*";
            }
            // Unless everyone is allowed, the current user is appended so that applying foreign
            // settings never locks them out. Example: "u1, u2" with current user "u3" becomes "u1,
            // u2,u3".
            if (!"*".equals(permission)) {//make sure the current user keeps the permission
                String usernames[] = permission.split(",");
                boolean foundSelf = false;
                String self = project.getUser().getUsername();

                // Names are compared after trimming, so " u3" in the list still counts as a match.
                for (String username : usernames) {
                    if (username.trim().equals(self)) {
                        foundSelf = true;
                        break;
                    }
                }
                if (!foundSelf) {
                    permission += "," + self;
                }
            }
            // Templates and attributes receive the same permission string.
            setPermissionEditTemplates(permission);
            setPermissionEditAttributes(permission);
        }
        readXmlAfterLoad();
        return projectXmlVersion;
    }

    /**
     * Liest die Daten aus dem String ein und speichert diese in settings.
     * <p>
     * Wird beim Wechsel des Projektes in einer Mehrprojektversion benötigt
     * </p>
     *
     * @param xml String mit den Settings - aus getXmlAsString vorher ausgelesen
     */
    public void applySettings(String xml) {
        try {
            SAXBuilder saxbuilder = new SAXBuilder();
            saxbuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            // The whole document, including the "system" branch, is replaced. Attribute objects
            // are not re-read here. On a parse error the previous document stays in place.
            settings = saxbuilder.build(new StringReader(xml));
        } catch (JDOMException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Speichert die Settings in der Datei.
     *
     * @return error message or null if everything was ok.
     */
    public String saveToFile() {
        updateXmlBeforeSave();
        return saveToFile(settings, getSettingsFile());
    }

    /**
     * Speichert die übergebenen Settings in der Datei.
     *
     * @param doc JDOM document with settings
     * @param dest File to save settings
     * @return error message or null if everything was ok.
     */
    private String saveToFile(Document doc, File dest) {
        if (dest == null) {
            return "File is NULL";
        }
        ThemisApplication.getLogger().info("saving settings to file");
        // Whitespace-only text nodes are removed because TextMode.PRESERVE keeps existing
        // whitespace. Otherwise the pretty-printer's indentation would pile up on every save.
        Util.removeWhitespaceOnlyNodes(doc.getRootElement());
        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat()
                .setEncoding("UTF-8").setTextMode(Format.TextMode.PRESERVE));
        // The writer's charset matches the encoding named in the XML declaration. Both are UTF-8.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(dest), StandardCharsets.UTF_8)) {
            output.output(doc, writer);
        } catch (IOException ex) {
            // I/O failures are returned as text instead of thrown. In that case the file
            // permissions are not changed.
            return ex.getMessage();
        }

        ThemisApplication.getLogger().info("file created, now changing permissions");
        // This only runs after a complete write.
        project.getFileAccess().setWritePermission(dest);
        return null;
    }

    /**
     * Speichert die Settings in der Projekt-Datei.
     */
    public void saveToProject() {
        if (project.isOpen()) {
            // The stored string is the whole document, including the "system" branch. It is only
            // written when a project is open and has a project element.
            String xml = getXmlAsString();
            project.getLogger().info("saving settings to project");
            CmsProject p = project.getProjectElement();
            if (p != null) {
                project.getProjectElement().setAttributeValue("settings", xml);
                project.getProjectElement().save();
            }
        }
    }
    
    public String save () {
        // The project copy is written first. Only the file save's error message is returned.
        saveToProject();
        return saveToFile();
    }

    /**
     * Write all attribute definitions to XML.
     */
    private void updateXmlBeforeSave() {
        // With no open project the attribute XML is left as it is.
        if (!project.isOpen()) {
            return;
        }
        Element e;
        e = getXmlElement("/themis/project/attributes/locationattributes", true);
        // The stored entries are rebuilt from the in-memory lists each time, so ids no longer
        // defined disappear from the XML.
        e.removeChildren("locationattribute");
        // Used attributes are written first, in their list order, followed by the remaining ones
        // in definition order. The file order therefore mirrors the order the user arranged.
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

        e = getXmlElement("/themis/project/attributes/eventattributes", true);
        e.removeChildren("eventattribute");
        // Only user-defined event and project attributes are written. The built-in event title,
        // date and time are added by getAttributes on every call.
        for (ThemisAttribute ta : getAttributes("event")) {
            if (ta.isUserdefined()) {
                e.addContent(getThemisAttributeAsElement(ta));
            }
        }

        e = getXmlElement("/themis/project/attributes/projectattributes", true);
        e.removeChildren("projectattribute");
        for (ThemisAttribute ta : getAttributes("project")) {
            if (ta.isUserdefined()) {
                e.addContent(getThemisAttributeAsElement(ta));
            }
        }
    }

    /**
     * Converts a themis attribute into a XML element.
     *
     * @param ta ThemisAttribute
     * @return XML element
     */
    private Element getThemisAttributeAsElement(ThemisAttribute ta) {
        CmsElement ref;
        String xmlTitle;
        // Event and project attributes are matched against the default element of their own type.
        // An unknown target yields null.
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
        if (ref == null) {
            return null;
        }
        Element xmlElement = new Element(xmlTitle);
        xmlElement.setAttribute("id", ta.getId())
                .setAttribute("code", ta.getCmsCode())
                .setAttribute("type", ta.getTypeForXml())
                .setAttribute("label", ta.getLabel())
                .setAttribute("writeprotected", ta.isWriteprotected() ? "true" : "false")
                .setAttribute("checklist", ta.isChecklistedit() ? "true" : "false")
                .setAttribute("show", ta.getShow())
                .setAttribute("use", ta.isUsed() ? "true" : "false");

        // The list key table and the relation element types are not held in ThemisAttribute. They
        // are read from the CMS attribute of the default element.
        CmsAttribute att = ref.getAttribute(ta.getCmsCode());
        if (ta.getTypeId() != null) {
            switch (ta.getTypeId()) {
                case LIST:
                    if (att instanceof KeyAttribute) {
                        xmlElement.setAttribute("keytable", ((KeyAttribute) att).getTableCode());
                    }
                    break;
                case RELATION:
                    if (att instanceof RelationAttribute) {
                        // Relation element types are stored comma-separated, for example "a,b".
                        xmlElement.setAttribute("relation", String.join(",", ((RelationAttribute) att).getElementtypes()));
                    }
            }
        }
        return xmlElement;
    }

    /**
     * Gibt die angelegten Eigenschaften zurück. Wenn es unter "/themis/system/properties" keinen Eintrag mit dem übergebenen Namen gibt, gibt es "def" zurück.
     *
     * @param key String - name des Eintrages
     * @param def String - default, wenn der Eintrag nicht existiert
     *
     * @return String mit der gesetzten Eigenschaft oder def
     */
    public String getProperty(String key, String def) {
        try {
            // The key is appended as a path step, so it must be a valid element name. Any error
            // falls back to def.
            return getXmlElementText("/themis/system/properties/" + key, def);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Setzt eine Eigenschaft.
     *
     * @param key String - name des Eintrages
     * @param val String - Wert des Eintrages
     */
    public void setProperty(String key, String val) {
        Element xmlElement = getXmlElement("/themis/system/properties/" + key, true);
        if (xmlElement != null) {
            try {
                // Null is stored as empty text, which getProperty then returns as "" instead of
                // def.
                xmlElement.setText(val == null ? "" : val);
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Entfernt eine Eigenschaft.
     *
     * @param key String - name des Eintrages
     */
    public void removeProperty(String key) {
        // This creates the "properties" element if it is missing.
        getXmlElement("/themis/system/properties", true).removeChild(key);
    }

    /**
     * Returns XML element for given path.
     *
     * @param path Path
     * @param create create element if missing
     * @return XML element or NULL
     */
    public Element getXmlElement(String path, boolean create) {
        try {
            // Path errors are logged and give null, even when create is true.
            return Util.getXmlElement(settings.getRootElement(), path, create);
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
            return null;
        }
    }

    /**
     * Returns the text of the XML element for given path.
     *
     * @param path Path
     * @param defaultvalue Default value if not found
     * @return Text of the element or the default value
     */
    public String getXmlElementText(String path, String defaultvalue) {
        Element e = getXmlElement(path, false);
        // A present but empty element returns "". The default applies only when the element is
        // missing.
        return (e == null ? defaultvalue : e.getText());
    }

    /**
     * Returns the value of the XML attribute for given path.
     *
     * @param path Path
     * @param defaultvalue Default value if not found
     * @return Attribute value or the default value
     */
    public String getXmlAttribute(String path, String defaultvalue) {
        try {
            return Util.getXmlAttribute(settings.getRootElement(), path, defaultvalue);
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
            return defaultvalue;
        }
    }

    /**
     * Gibt die Version der settings zurück.
     *
     * @return Settings-Version
     */
    public int getXmlVersion() {
        // A non-numeric "version" attribute makes parseInt throw NumberFormatException.
        return Integer.parseInt(getXmlElement("/themis", true).getAttributeValue("version", "0"));
    }

    /**
     * Setzt die Version der settings.
     *
     * @param v Settings-Version
     */
    public void setXmlVersion(int v) {
        getXmlElement("/themis", true).setAttribute("version", Integer.toString(v));
    }

    /**
     * Gibt die Projekt-Version zurück.
     *
     * @return Projekt-Version
     */
    protected int getXmlProjectVersion() {
        return Integer.parseInt(getXmlElement("/themis/project", true).getAttributeValue("version", "0"));
    }

    /**
     * Setzt die Projekt-Version.
     *
     * @param v Settings-Version
     */
    protected void setXmlProjectVersion(int v) {
        getXmlElement("/themis/project", true).setAttribute("version", Integer.toString(v));
    }

    /**
     * Gibt die Liste mit Projektlisten der THEMIS-Einstellungen zurück.
     *
     * @return ArrayList mit Titel
     */
    public ArrayList<String> getProjectLists() {
        String path = "/themis/system/projectlists/projectlist/@title";
        ArrayList<String> result = new ArrayList<>();
        try {
            // Titles come back in document order; an empty list is returned if there are none or
            // on a path error.
            List<Attribute> attributes = XPath.selectNodes(settings.getRootElement(), path);
            if (attributes != null) {
                for (Attribute a : attributes) {
                    result.add(a.getValue());
                }
            }
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        }
        return result;
    }

    /**
     * Gibt zurück, ob die Liste bereits existiert.
     *
     * @param listtitle String - Projektname
     * @return boolean - ist die Liste schon in der ProjektListe
     */
    public boolean hasProjectList(String listtitle) {
        return getProjectListElement(listtitle) != null;
    }

    /**
     * Fügt der Projektliste eine neue hinzu.
     *
     * @param listtitle Listentitel
     */
    public void addProjectList(String listtitle) {
        // Titles are unique: adding an existing title does nothing.
        if (!hasProjectList(listtitle)) {
            Element e = getXmlElement("/themis/system/projectlists", true);
            e.addContent(new Element("projectlist").setAttribute("title", listtitle));
        }
    }

    /**
     * Benennt eine Projektliste um.
     *
     * @param oldtitle Alter Listentitel
     * @param newtitle Neuer Listentitel
     * @return Umbenennen sinnvoll?
     */
    public boolean renameProjectList(String oldtitle, String newtitle) {
        Element e = getProjectListElement(oldtitle);
        if (e != null) {
            // Returns false if the old title is unknown or the new one is taken, which includes
            // renaming a list to its own title.
            if (!hasProjectList(newtitle)) {
                e.setAttribute("title", newtitle);
                return true;
            }
        }
        return false;
    }

    /**
     * Löscht eine Projektliste.
     *
     * @param listtitle Listentitel
     */
    public void removeProjectList(String listtitle) {
        if (hasProjectList(listtitle)) {
            Element projectlist = getXmlElement("/themis/system/projectlists", true);
            List<Element> lists = projectlist.getChildren("projectlist");
            for (Element list : lists) {
                // Only the first list with this title is removed.
                if (list.getAttributeValue("title", "").equals(listtitle)) {
                    projectlist.removeContent(list);
                    break;
                }
            }
        }
    }

    /**
     * Returns a list of ThemisFolder projects for a given projectlist.
     *
     * @param projectlist Name of Projectlist.
     * @return ArrayList of ThemisFolders for projectlist.
     */
    public ArrayList<ThemisFolder> getProjectsForList(String projectlist) {
        ArrayList<ThemisFolder> result = new ArrayList<>();
        Element e = getProjectListElement(projectlist);
        if (e != null) {
            List<Element> projects = e.getChildren();
            for (Element p : projects) {
                // Every child element is considered, not only "project" elements. Children without
                // a "file" attribute are skipped.
                if (p.getAttributeValue("file") != null) {
                    result.add(new ThemisFolder(
                            new File(p.getAttributeValue("file")),
                            p.getAttributeValue("title")
                    ));
                }
            }
        }
        return result;
    }

    /**
     * Fügt der Projektliste ein neues Projekt hinzu.
     *
     * @param listtitle Name der Projektliste
     * @param f File des Themisprojekts
     */
    public void addProjectToList(String listtitle, ThemisFolder f) {
        Element e = getProjectListElement(listtitle);
        if (e != null) {
            // Nothing happens if the list does not exist. The same folder can be added more than
            // once.
            e.addContent(new Element("project")
                    .setAttribute("title", f.getProjectFolder().getName())
                    .setAttribute("file", f.getProjectFolder().getAbsolutePath()));
        }
    }

    /**
     * Löscht eines der Projekte aus der Projektliste.
     *
     * @param listtitle Names der Projektliste
     * @param f Projekt-File
     */
    public void removeProjectFromList(String listtitle, ThemisFolder f) {
        Element e = getProjectListElement(listtitle);
        Element eChild = null;
        if (e != null) {
            String file = f.getProjectFolder().getAbsolutePath();
            List<Element> projects = e.getChildren("project");
            for (Element p : projects) {
                // Entries are matched by absolute folder path, and only the first match is
                // removed.
                if (file.equals(p.getAttributeValue("file"))) {
                    eChild = p;
                    break;
                }
            }
        }
        if (e != null && eChild != null) {
            e.removeContent(eChild);
        }
    }

    /**
     * Gibt die Projektlisten-XML für die übergebene Liste zu rück.
     *
     * @param listtitle Projektlistenname
     * @return org.jdom.Element für die übergebene Liste zu rück oder null
     */
    public Element getProjectListElement(String listtitle) {
        String path = "/themis/system/projectlists/projectlist[@title=$title]";
        try {
            // title is bound as variable so quotes in it cannot alter the expression
            XPath xpath = XPath.newInstance(path);
            xpath.setVariable("title", listtitle);
            return (Element) xpath.selectSingleNode(settings.getRootElement());
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
            return null;
        }
    }

    /**
     * Download URL for templates.
     *
     * @return URL
     */
    public String getTemplateDownloadURL() {
        // templates lie in "vorlagen" on a configured update server (see UpdateManager.getUpdateUrls)
        String server = ThemisApplication.getInstance().getConfiguration("system.update.server", "");
        if (!server.isEmpty()) {
            return (server.endsWith("/") ? server : server + "/") + "vorlagen/";
        }
        return "https://update.vendor.example/vorlagen";
    }

    /**
     * Gibt die im Projekt verwendete Vorlagen-Datei oder NULL zurück.
     *
     * @return Vorlagen-File
     */
    public File getTemplateFile() {
        Element element = getXmlElement("/themis/project/template/file", false);
        if (element != null) {
            return new File(element.getText());
        }
        return null;
    }

    /**
     * Setzt die aktuell im Projekt verwendete Vorlagen-Datei für die Übernahme von Eigenschaften.
     *
     * @param f Vorlagen-File
     */
    public void setTemplateFile(File f) {
        getXmlElement("/themis/project/template/file", true).setText(f == null ? null : f.getAbsolutePath());
    }

    public boolean getTemplateUseIcons() {
        return getTemplateSetting("usesection", "icons", true);
    }
    
    //=======InternalTemplateMethods=======
    /**
     * Setzt die aktuell im Projekt verwendete, interne Vorlagendatei.
     * die Datei ist die intern verwendete Vorlagendatei, eine etwaige Gleichheit mit der eigentlich verwendeten Datei ist
     * nicht garantiert
     * @param f Vorlagen-File
     */
    public void setInternalTemplateFile(File f) {
        getXmlElement("/themis/project/internaltemplate/file", true).setText(f == null ? null : f.getAbsolutePath());
    }
    
    /**
     * Gibt die im Projekt verwendete Vorlagen-Datei zurück.
     * die Datei ist die intern verwendete Vorlagendatei, eine etwaige Gleichheit mit der eigentlich verwendeten Datei ist
     * nicht garantiert
     * @return Vorlagen-File
     */
    public File getInternalTemplateFile() {
        Element element = getXmlElement("/themis/project/internaltemplate/file", false);
        if (element != null) {
            String content = element.getText();
            // An empty stored path counts as "no internal template".
            if(content != null && !content.isEmpty()){
                return new File(content);
            }
            return null;
        }
        return null;
    }
    //=======InternalTemplateMethods=======

    /**
     * Setzt, ob Texte beim Vorlagenimport importiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateUseTexts(boolean flag) {
        setTemplateSetting("usesection", "texts", flag);
    }

    /**
     * Gibt, ob Texte von Typ label, description, text, longtext beim Vorlagenimport importiert werden.
     *
     * @return true/false
     */
    public boolean getTemplateUseTexts() {
        return getTemplateSetting("usesection", "texts", true);
    }

    /**
     * Setzt, ob Listen von Typ flag oder list beim Vorlagenimport importiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateUseLists(boolean flag) {
        setTemplateSetting("usesection", "lists", flag);
    }

    /**
     * Gibt, ob Listen von Typ flag oder list beim Vorlagenimport importiert werden.
     *
     * @return true/false
     */
    public boolean getTemplateUseLists() {
        return getTemplateSetting("usesection", "lists", true);
    }

    /**
     * Setzt, ob Dokumentvorlagen beim Vorlagenimport importiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateUseDocuments(boolean flag) {
        setTemplateSetting("usesection", "documents", flag);
    }

    /**
     * Gibt, ob Dokumentvorlagen beim Vorlagenimport importiert werden.
     *
     * @return true/false
     */
    public boolean getTemplateUseDocuments() {
        return getTemplateSetting("usesection", "documents", true);
    }

    /**
     * Setzt, ob Kontakte beim Vorlagenimport importiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateUseContacts(boolean flag) {
        setTemplateSetting("usesection", "contacts", flag);
    }

    /**
     * Gibt, ob Kontakte beim Vorlagenimport importiert werden.
     *
     * @return true/false
     */
    public boolean getTemplateUseContacts() {
        return getTemplateSetting("usesection", "contacts", true);
    }

    /**
     * Setzt, ob Einstellungen beim Vorlagenimport importiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateUseSettings(boolean flag) {
        setTemplateSetting("usesection", "settings", flag);
    }

    /**
     * Gibt, ob Einstellungen beim Vorlagenimport importiert werden.
     *
     * @return true/false
     */
    public boolean getTemplateUseSettings() {
        return getTemplateSetting("usesection", "settings", true);
    }
    
    /**
     * Gibt, ob Formulare beim Vorlagenimport importiert werden.
     *
     * @return true/false
     */
    public boolean getTemplateUseForms() {
        return getTemplateSetting("usesection", "forms", true);
    }

    /**
     * Setzt, ob Formulare beim Vorlagenimport importiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateUseForms(boolean flag) {
        setTemplateSetting("usesection", "forms", flag);
    }

    /**
     * Gibt, ob Berichtsvorlagen beim Vorlagenimport importiert werden.
     *
     * @return true/false
     */
    public boolean getTemplateUseReportTemplates() {
        return getTemplateSetting("usesection", "reporttemplates", true);
    }

    /**
     * Setzt, ob Berichtsvorlagen beim Vorlagenimport importiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateUseReportTemplates(boolean flag) {
        setTemplateSetting("usesection", "reporttemplates", flag);
    }

    /**
     * Setzt, ob Icons beim Vorlagenimport importiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateUseIcons(boolean flag) {
        setTemplateSetting("usesection", "icons", flag);
    }

    /**
     * Gibt, ob fehlende Attribute beim Vorlagenimport gelöscht werden sollen.
     *
     * @return true/false
     */
    public boolean getTemplateDeleteMissingItems() {
        return getTemplateSetting("settings", "deletemissing", true);
    }

    /**
     * Setzt, ob fehlende Attribute beim Vorlagenimport gelöscht werden sollen.
     *
     * @param flag true/false
     */
    public void setTemplateDeleteMissingItems(boolean flag) {
        setTemplateSetting("settings", "deletemissing", flag);
    }

    /**
     * Gibt zurück, ob ausgewählte Vorlagen automatisch aktualisiert werden.
     *
     * @return true/false
     */
    public boolean getTemplateAutoUpdate() {
        return getTemplateSetting("settings", "autoupdate", true);
    }

    /**
     * Setzt, ob ausgewählte Vorlagen automatisch aktualisiert werden.
     *
     * @param flag true/false
     */
    public void setTemplateAutoUpdate(boolean flag) {
        setTemplateSetting("settings", "autoupdate", flag);
    }

    /**
     * Gibt zurück, ob Einträge beim Vorlagenimport anhand des Titels zugeordnet werden.
     *
     * @return false/true
     */
    public boolean getTemplateMatchByTitle() {
        return getTemplateSetting("settings", "matchtitle", false);
    }

    /**
     * Setzt, ob Einträge beim Vorlagenimport anhand des Titels zugeordnet werden.
     *
     * @param flag false/true
     */
    public void setTemplateMatchByTitle(boolean flag) {
        setTemplateSetting("settings", "matchtitle", flag);
    }

    /**
     * Gibt nachgefragte Einstellung zurück.
     *
     * @param setting Einstellung (usesection/settings)
     * @param section Teil
     * @param defaultIsTrue Defaultwert: true/false
     * @return true/false
     */
    private boolean getTemplateSetting(String setting, String section, boolean defaultIsTrue) {
        // The flag is an attribute of the setting element. Example: ("usesection", "icons") reads
        // /themis/project/template/usesection/@icons. Only "true" (case-insensitive) gives true.
        String val = getXmlAttribute("/themis/project/template/" + setting + "/@" + section, (defaultIsTrue ? "true" : "false"));
        return "true".equalsIgnoreCase(val);
    }

    /**
     * Setzt Einstellung.
     *
     * @param setting Einstellung (usesection/settings)
     * @param section Teil
     * @param flag true/false
     */
    private void setTemplateSetting(String setting, String section, boolean flag) {
        Element e = getXmlElement("/themis/project/template/" + setting, true);
        e.setAttribute(section, flag ? "true" : "false");
    }

    /**
     * Gibt die ausgewählten Favoriten zurück.
     *
     * @return ArrayList
     */
    public ArrayList<Long> getTemplateFavourites() {
        String val = getXmlElementText("/themis/project/template/favourites", "");
        ArrayList<Long> result = new ArrayList<>();
        // Entries that are not numbers are skipped. Example: "12,x,7" gives [12, 7], and an empty
        // setting gives an empty list.
        for (String v : val.split(",")) {
            try {
                result.add(Long.parseLong(v));
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Gibt die ausgewählten Favoriten zurück.
     *
     * @return ArrayList
     */
    public ArrayList<String> getTemplateFavouritesAsStringList() {
        String val = getXmlElementText("/themis/project/template/favourites", "");
        ArrayList<String> result = new ArrayList<>();
        // Unlike getTemplateFavourites, nothing is filtered. An empty setting yields a list with
        // one empty entry, so adding 5 stores ",5", which getTemplateFavourites reads back as [5].
        for (String v : val.split(",")) {
            result.add(v);
        }
        return result;
    }

    /**
     * Setzt die Id's der Favoriten.
     *
     * @param ids ArrayList
     */
    public void setTemplateFavourite(ArrayList<Long> ids) {
        ArrayList<String> idsStr = new ArrayList<>();
        long id;
        for (Long l : ids) {
            id = l;
            idsStr.add(Long.toString(id));
        }
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", idsStr));
    }

    /**
     * Setzt einen Favoriten dazu.
     *
     * @param id id
     */
    public void addTemplateFavourite(long id) {
        String idStr = Long.toString(id);
        ArrayList<String> val = getTemplateFavouritesAsStringList();
        // Ids are compared as strings, so no duplicate entry is stored.
        if (!val.contains(idStr)) {
            val.add(idStr);
        }
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", val));
    }

    /**
     * Entfernt einen Favoriten.
     *
     * @param id id
     */
    public void removeTemplateFavourite(long id) {
        String idStr = Long.toString(id);
        ArrayList<String> val = getTemplateFavouritesAsStringList();
        // Only the first matching entry is removed.
        val.remove(idStr);
        getXmlElement("/themis/project/template/favourites", true).setText(String.join(",", val));
    }

    /**
     * Gibt die Einstellung für das Speichern von Vorlagen zurück.
     *
     * @return String (* oder Usernamen, durch Komma getrennt)
     */
    public String getPermissionEditTemplates() {
        // "*" means every user may save templates; otherwise the value is a comma-separated list
        // of user names.
        return getXmlElementText("/themis/project/permission/edittemplates", "*");
    }

    /**
     * Setzt die Einstellung für das Speichern von Vorlagen.
     *
     * @param setting String ("*" oder Usernamen)
     */
    public void setPermissionEditTemplates(String setting) {
        Element e = getXmlElement("/themis/project/permission/edittemplates", true);
        // Null or empty is stored as "*".
        e.setText((setting == null || "".equals(setting)) ? "*" : setting);
    }

    /**
     * Ergänzt den Text um einen Usernamen
     *
     * @param newuser Usernamen
     */
    public void addPermissionEditTemplates(String newuser) {
        String permission = getPermissionEditTemplates();
        // Names are compared after trimming; a missing name is appended with a leading comma.
        String usernames[] = permission.split(",");
        boolean found = false;
        for (String username : usernames) {
            if (username.trim().equals(newuser)) {
                found = true;
                break;
            }
        }
        if (!found) {
            permission += "," + newuser;
        }
        setPermissionEditTemplates(permission);
    }

    /**
     * Gibt die Einstellung für das Editieren von Attributen zurück.
     *
     * @return String (* oder Usernamen, durch Komma getrennt)
     */
    public String getPermissionEditAttributes() {
        return getXmlElementText("/themis/project/permission/edittemplates", "*");
    }

    /**
     * Setzt die Einstellung für das Editieren von Attributen
     *
     * @param setting String (* oder Usernamen, durch Komma getrennt)
     */
    public void setPermissionEditAttributes(String setting) {
        Element e = getXmlElement("/themis/project/permission/edittemplates", true);
        e.setText((setting == null || "".equals(setting)) ? "*" : setting);
    }

    /**
     * Gibt die Bildgröße für Fotos auf Beobachtungen zurück.
     *
     * @return Bildgröße in Pixeln
     */
    public int getImageUploadSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/image/size", "2000"));
    }

    /**
     * Setzt die Bildgröße für Fotos auf Beobachtungen.
     *
     * @param size Bildgröße in Pixeln
     */
    public void setImageUploadSize(int size) {
        getXmlElement("/themis/project/image/size", true).setText(Integer.toString(size));
    }

    /**
     * Gibt die Qualität für Fotos auf Beobachtungen zurück.
     *
     * @return Faktor zwischen 0 und 1 (max. Qualität)
     */
    public float getImageUploadQuality() {
        return Float.parseFloat(getXmlElementText("/themis/project/image/quality", "0.8"));
    }

    /**
     * Setzt die Qualität für Fotos auf Beobachtungen.
     *
     * @param quality Faktor zwischen 0 und 1 (max. Qualität)
     */
    public void setImageUploadQuality(float quality) {
        getXmlElement("/themis/project/image/quality", true).setText(Float.toString(quality));
    }

    /**
     * Gibt zurück, ob das Image für die Beobachtung gelten soll, bzw. für den Standort.
     * <p><i>obs</i> gilt für die Beobachtung, <i>loc</i> für den Standort</p>
     *
     * @return boolean
     */
    public boolean getImageForObservation() {
        // The target text can hold both markers. "locobs" means both location and observation; ""
        // means neither. The default "obs" applies only when the element is missing.
        return getXmlElementText("/themis/project/image/target", "obs").toLowerCase().contains("obs");
    }

    /**
     * Setzt das Image für die Beobachtung, bzw. für den Standort.
     * <p><i>obs</i> gilt für die Beobachtung, <i>loc</i> für den Standort</p>
     *
     * @param flagObs boolean
     */
    public void setImageForObservation(boolean flagObs) {
        // The other flag is read first so that setting one target keeps the other. Example: "obs"
        // followed by setImageForLocation(true) gives "locobs".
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

    /**
     * Gibt zurück, ob das Original behalten werden soll.
     *
     * @return boolean
     */
    public boolean getImageKeepOriginal() {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/images/keeporiginal", "false"));
    }

    /**
     * Setzt, ob das Originalbild behalten werden soll.
     *
     * @param setting boolean
     */
    public void setImageKeepOriginal(boolean setting) {
        Element e = getXmlElement("/themis/project/images/keeporiginal", true);
        e.setText(setting ? "true" : "false");
    }

    /**
     * Gibt die Größe des Planausschnitts zurück.
     *
     * @return Größe
     */
    public int getImagePlansnippetSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/image/plansnippetsize", "30"));
    }

    /**
     * Setzt die Größe des Planausschnitts.
     *
     * @param size Größe
     */
    public void setImagePlansnippetSize(int size) {
        getXmlElement("/themis/project/image/plansnippetsize", true).setText(Integer.toString(size));
    }

    /**
     * Returns the current Location numbering scheme.
     *
     * @return Numbering scheme, default 0
     */
    public int getLocationNumberingScheme() {
        // A non-numeric value falls back to 0 instead of throwing.
        return Util.parseInt(getXmlElementText("/themis/project/location/numbering", "0"), 0);
    }

    /**
     * Sets the location numbering style. Default is 0.
     *
     * @param setting Numbering scheme
     */
    public void setLocationNumberingScheme(int setting) {
        getXmlElement("/themis/project/location/numbering", true).setText(Integer.toString(setting));
    }

    /**
     * Returns whether individual or unique location numbers are used.
     * @return true = individual numbers
     */
    public boolean getLocNumberIndividual() {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/other/locnumberindividual", "false"));
    }

    /**
     * Sets to use individual or unique location numbers.
     * @param setting true = individual numbers
     */
    public void setLocNumberIndividual(boolean setting) {
        Element e = getXmlElement("/themis/project/other/locnumberindividual", true);
        e.setText(setting ? "true" : "false");
    }

    /**
     * Returns if the location list contains a buildings section.
     *
     * @return true = yes
     */
    public boolean getShowBuildingsInLocList() {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/loclist/showbuildings", "false"));
    }

    /**
     * Sets if the location list contains a buildings section.
     *
     * @param setting true = yes
     */
    public void setShowBuildingsInLocList(boolean setting) {
        Element e = getXmlElement("/themis/project/loclist/showbuildings", true);
        e.setText(setting ? "true" : "false");
    }

    /**
     * Gibt zurück, ob ein größerer Puffer für Pläne verwendet werden soll. Immer false.
     *
     * @return true = yes
     */
    public boolean useLargePlanBuffer() {
        return false;//stored setting is ignored
    }

    /**
     * Sets if a large buffer should be used for plan files.
     *
     * @param setting true = large buffer, false = small or no buffer
     */
    public void setLargePlanBuffer(boolean setting) {
        Element e = getXmlElement("/themis/project/plan/largebuffer", true);
        e.setText(setting ? "true" : "false");
    }

    /**
     * Gibt zurück, ob das Buege-Icon mit dem Label zusammen angezeigt wird.
     *
     * @return boolean
     */
    public boolean getDisplayMoveIconWithLabel() {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/project/display/moveicons", "false"));
    }

    /**
     * Setzt, ob das Buege-Icon zusammen mit dem Label angezeigt wird.
     *
     * @param setting boolean
     */
    public void setDisplayMoveIconWithLabel(boolean setting) {
        Element e = getXmlElement("/themis/project/display/moveicons", true);
        e.setText(setting ? "true" : "false");
    }

    /**
     * Gibt die Anzeige-Größe eines Icons auf dem Plan zurück.
     *
     * @return Größe in Pixeln
     */
    public int getDisplayIconSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/iconsize", "30"));
    }

    /**
     * Setzt die Anzeige-Größe eines Icons auf dem Plan.
     *
     * @param size Größe in Pixeln
     */
    public void setDisplayIconSize(int size) {
        Element e = getXmlElement("/themis/project/display/iconsize", true);
        e.setText(Integer.toString(size));
    }

    /**
     * Gibt die Anzeige-Größe eines Punktes auf dem Plan zurück.
     *
     * @return Größe in Pixeln
     */
    public int getDisplayPointSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/pointsize", "15"));
    }

    /**
     * Setzt die Anzeige-Größe eines Punktes als Icon auf dem Plan.
     *
     * @param size Größe in Pixeln
     */
    public void setDisplayPointSize(int size) {
        Element e = getXmlElement("/themis/project/display/pointsize", true);
        e.setText(Integer.toString(size));
    }

    /**
     * Gibt die Anzeige-Breite einer Linie auf dem Plan zurück.
     *
     * @return Breite in Pixeln
     */
    public int getDisplayLineSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/linesize", "6"));
    }

    /**
     * Setzt die Anzeige-Breite einer Linie auf dem Plan.
     *
     * @param size Breite in Pixeln
     */
    public void setDisplayLineSize(int size) {
        Element e = getXmlElement("/themis/project/display/linesize", true);
        e.setText(Integer.toString(size));
    }

    /**
     * Gibt die Anzeige-Größe eines Textes auf dem Plan zurück.
     *
     * @return Größe in Pixeln
     */
    public int getDisplayFontSize() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/fontsize", "14"));
    }

    /**
     * Setzt die Anzeige-Größe eines Textes auf dem Plan.
     *
     * @param size Größe in Pixeln
     */
    public void setDisplayFontSize(int size) {
        Element e = getXmlElement("/themis/project/display/fontsize", true);
        e.setText(Integer.toString(size));
    }

    /**
     * Gibt die zu verwendete Farbkodierung zurück.
     *
     * @return int
     */
    public int getDisplayColorSetting() {
        return Integer.parseInt(getXmlElementText("/themis/project/display/colorsetting", "0"));
    }

    /**
     * Setzt die zu verwendende Farbkodierung.
     *
     * @param setting int
     */
    public void setDisplayColorSetting(int setting) {
        Element e = getXmlElement("/themis/project/display/colorsetting", true);
        e.setText(Integer.toString(setting));
    }

    /**
     * Gibt die zu verwendende Farbkodierung zurück.
     *
     * @return ColorOption
     */
    public ColorOption getDisplayColorOption() {
        String co = getXmlElementText("/themis/project/display/coloroption", "static:-13525505:-1#-13525505#-1");
        return ColorOption.fromString(co);
    }

    /**
     * Setzt die zu verwendende Farbkodierung.
     *
     * @param co ColorOption
     */
    public void setDisplayColorOption(ColorOption co) {
        Element e = getXmlElement("/themis/project/display/coloroption", true);
        e.setText(co.toStringDefinition());
    }

    /**
     * Gibt die Standard-Farbe für ungewählte Punkte und Linien zurück.
     *
     * @return String mit RGB
     */
    public String getDisplayColorPoint() {
        return getXmlAttribute("/themis/project/display/color/point/@standard", "242,142,4");
    }

    /**
     * Setzt die Standard-Farbe für ungewählte Punkte und Linien.
     *
     * @param c String mit RGB
     */
    public void setDisplayColorPoint(String c) {
        Element e = getXmlElement("/themis/project/display/color/point", true);
        e.setAttribute("standard", c);
    }

    /**
     * Gibt die Standard-Farbe für gewählte Punkte und Linien zurück.
     *
     * @return String mit RGB
     */
    public String getDisplayColorPointSelected() {
        return getXmlAttribute("/themis/project/display/color/point/@selected", "4,30,100");
    }

    /**
     * Setzt die Standard-Farbe für gewählte Punkte und Linien.
     *
     * @param c String mit RGB
     */
    public void setDisplayColorPointSelected(String c) {
        Element e = getXmlElement("/themis/project/display/color/point", true);
        e.setAttribute("selected", c);
    }

    /**
     * Gibt die Standard-Farbe eines Zeichenobjektes zurück.
     *
     * @return String mit RGB
     */
    public String getDisplayDrawingColor() {
        return getXmlAttribute("/themis/project/display/drawing/@color", "255,0,0");
    }

    /**
     * Setzt die Standard-Farbe eines Zeichenobjektes.
     *
     * @param c String mit RGB
     */
    public void setDisplayDrawingColor(String c) {
        Element e = getXmlElement("/themis/project/display/drawing", true);
        e.setAttribute("color", c);
    }

    /**
     * Gibt die mit dem letzten Button ausgewählte Draw-Option zurück.
     *
     * @return int
     */
    public int getDisplayDrawingTool() {
        return Util.parseInt(getXmlAttribute("/themis/project/display/drawing/@tool", "0"), 0);
    }

    /**
     * Setzt die mit dem letzten Button ausgewählte Draw-Option.
     *
     * @param idx int
     */
    public void setDisplayDrawingTool(int idx) {
        Element e = getXmlElement("/themis/project/display/drawing", true);
        e.setAttribute("tool", Integer.toString(idx));
    }

    /**
     * Returns the relative position of the label to the icon.
     *
     * @return Point containing the relative position (on zoom 1.0)
     */
    public Point getDisplayLabelOffset() {
        Element e = getXmlElement("/themis/project/display/labeloffset", false);
        if (e == null) {
            return null;
        }
        try {
            if (e.getAttribute("dx") == null) {
                return null;
            }
            // A missing dx attribute means no offset is set. Values are in units at zoom 1.0.
            double dx = e.getAttribute("dx").getDoubleValue();
            double dy = e.getAttribute("dy").getDoubleValue();
            return new Point(dx, dy);
        } catch (DataConversionException ex) {
            project.getLogger().severe("Error parsing label offset: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Sets the relative position of the label to the icon.
     *
     * @param p Point containing the relative position (on zoom 1.0) or NULL to remove
     */
    public void setDisplayLabelOffset(Point p) {
        Element e = getXmlElement("/themis/project/display/labeloffset", true);
        // The element is kept but without dx, so getDisplayLabelOffset returns null afterwards.
        if (p == null) {
            e.removeAttribute("dx");
            e.removeAttribute("dy");
        } else {
            e.setAttribute("dx", Double.toString(p.getX()));
            e.setAttribute("dy", Double.toString(p.getY()));
        }
    }

    /**
     * Gibt die Beobachtungsattribut-Spalte zurück, deren Inhalt zur Beschriftung der Punkte verwendet werden soll.
     *
     * @return Spalte oder NULL
     */
    public String getDisplayLabelAttribute() {
        String result = getXmlAttribute("/themis/project/display/color/label/@att", ATT_OBS_TITLE);
        // An empty stored value means no label at all. ATT_OBS_TITLE is used only when nothing is
        // stored.
        return ("".equals(result) ? null : result);
    }

    /**
     * Setzt die Beobachtungsattribut-Spalte, deren Inhalt zur Beschriftung der Punkte verwendet werden soll.
     *
     * @param att String - Beobachtungsattribut
     */
    public void setDisplayLabelAttribute(String att) {
        Element e = getXmlElement("/themis/project/display/color/label", true);
        e.setAttribute("att", (att == null ? "" : att));
    }

    /**
     * Gibt zurück, ob die Nummer des Standortes angezeigt werden soll.
     *
     * @return boolean
     */
    public boolean getDisplayLabelNumber() {
        String result = getXmlAttribute("/themis/project/display/color/label/@number", "");
        // Only the exact lowercase "true" enables the number.
        return "true".equals(result);
    }

    /**
     * Setzt, ob die Nummer des Standortes angezeigt werden soll.
     *
     * @param sel boolean
     */
    public void setDisplayLabelNumber(boolean sel) {
        Element e = getXmlElement("/themis/project/display/color/label", true);
        e.setAttribute("number", (sel ? "true" : "false"));
    }

    /**
     * Gibt den Defaultwerte für ausgeblendete Task in der Beobachtungsliste aus.
     *
     * @return 0=nicht,1=immer,2=wenn fällig
     */
    public int getDisplayHideDoneTask() {
        String result = getXmlElementText("/themis/project/display/hidedonetask", "2");
        // The default 2 equals DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(result);
    }

    /**
     * Setzt die Defaultwerte für ausgeblendete Task in der Beobachtungsliste.
     *
     * @param option 0=nicht,1=immer,2=wenn fällig
     */
    public void setDisplayHideDoneTask(int option) {
        // Values outside 0..2 are stored as 2, matching the getter default.
        if (option < 0 || option > 2) {
            option = 2;
        }
        Element e = getXmlElement("/themis/project/display/hidedonetask", true);
        e.setText(Integer.toString(option));
    }

    /**
     * Gibt die Defaultwerte für den Empfänger der E-Mails an.
     *
     * @return String
     */
    public String getEmailRecipient() {
        return getXmlAttribute("/themis/project/email/send/@recipient", "");
    }

    /**
     * Setzt den Defaultwert für den Empfänger der E-Mails.
     *
     * @param recipient Empfängername
     */
    public void setEmailRecipient(String recipient) {
        Element e = getXmlElement("/themis/project/email/send", true);
        e.setAttribute("recipient", (recipient == null ? "" : recipient));
    }

    /**
     * Gibt eine vorbereitete Klasse zum Senden von E-Mails zurück.
     *
     * @return EmailSendThread
     */
    public EmailSendThread getEmailSender() {
        String smtp = getXmlElementText("/themis/system/email/smtp", "");
        // An empty or non-numeric port gives 587, and an encryption index missing or not a number
        // gives 1.
        int port = Util.parseInt(getXmlElementText("/themis/system/email/port", ""), 587);
        int encrypt = Util.parseInt(getXmlElementText("/themis/system/email/encrypt", ""), 1);
        String emailfrom = getXmlElementText("/themis/system/email/from", "");
        String emailbcc = getXmlElementText("/themis/system/email/bcc", "");
        return new EmailSendThread()
                .setServer(smtp, port, encrypt)
                .setBcc(emailbcc)
                .setFrom(emailfrom);
    }

    /**
     * Sets the E-Mail Settings.
     *
     * @param email EmailSendThread
     */
    public void setEmailSender(EmailSendThread email) {
        Element e = getXmlElement("/themis/system/email", true);
        // All content of the email element is cleared, including IMAP settings, username and
        // stored password. Only the five SMTP fields are written back.
        e.removeContent();
        e.addContent(new Element("smtp").setText(email.getSmtp()));
        e.addContent(new Element("port").setText(Integer.toString(email.getPort())));
        e.addContent(new Element("encrypt").setText(Integer.toString(email.getEncryption())));
        e.addContent(new Element("from").setText(email.getFrom()));
        e.addContent(new Element("bcc").setText(email.getBcc()));
    }

    /**
     * Sets the E-Mail Settings.
     *
     * @param smtp Server as String
     * @param port Port as String
     * @param encrypt Encryption index
     * @param from From address
     * @param bcc Bcc address
     */
    public void setEmail(String smtp, String port, int encrypt, String from, String bcc) {
        Element e = getXmlElement("/themis/system/email", true);
        // As in setEmailSender, IMAP settings, username and password are removed here too.
        e.removeContent();
        e.addContent(new Element("smtp").setText(smtp));
        e.addContent(new Element("port").setText(port));
        e.addContent(new Element("encrypt").setText(Integer.toString(encrypt)));
        e.addContent(new Element("from").setText(from));
        e.addContent(new Element("bcc").setText(bcc));
    }

    /**
     * SMTP Port.
     *
     * @return Default: 587
     */
    public int getEmailPort() {
        return Util.parseInt(getXmlElementText("/themis/system/email/port", ""), 587);
    }

    /**
     * SMTP Server.
     *
     * @return SMTP Server as String
     */
    public String getEmailSmtp() {
        return getXmlElementText("/themis/system/email/smtp", "");
    }

    /**
     * Verschlüsselung SMTP.
     *
     * @return Index, default: 1
     */
    public int getEmailEncrypt() {
        return Util.parseInt(getXmlElementText("/themis/system/email/encrypt", ""), 1);
    }

    /**
     * Absenderadresse.
     *
     * @return Email address as String, default empty
     */
    public String getEmailFrom() {
        return getXmlElementText("/themis/system/email/from", "");
    }

    /**
     * Gets the BCC email address.
     *
     * @return Email address as String
     */
    public String getEmailBcc() {
        return getXmlElementText("/themis/system/email/bcc", "");
    }

    /**
     * Sets the email IMAP settings.
     *
     * @param imapServer Server
     * @param imapPort Port
     * @param imapEncrypt Encryption
     */
    public void setEmailImap(String imapServer, String imapPort, int imapEncrypt) {
        Element e = getXmlElement("/themis/system/email", true);
        // Only the IMAP children are replaced; SMTP and login entries stay.
        e.removeChildren("imap");
        e.removeChildren("imapport");
        e.removeChildren("imapencrypt");
        e.addContent(new Element("imap").setText(imapServer));
        e.addContent(new Element("imapport").setText(imapPort));
        e.addContent(new Element("imapencrypt").setText(Integer.toString(imapEncrypt)));
    }

    /**
     * Returns the IMAP server.
     *
     * @return String, default empty
     */
    public String getEmailImap() {
        return getXmlElementText("/themis/system/email/imap", "");
    }

    /**
     * Returns the email IMAP port.
     *
     * @return IMAP port, default 143
     */
    public int getEmailImapPort() {
        return Util.parseInt(getXmlElementText("/themis/system/email/imapport", "143"), 143);
    }

    /**
     * Returns the email IMAP encryption.
     *
     * @return Encryption index
     */
    public int getEmailImapEncrypt() {
        return Util.parseInt(getXmlElementText("/themis/system/email/imapencrypt", ""), 1);
    }

    /**
     * Sets the email login data.
     *
     * @param username Username
     * @param pwd Password
     * @param savePwd Save password too
     */
    public void setEmailLogin(String username, String pwd, boolean savePwd) {
        Element e = getXmlElement("/themis/system/email", true);
        e.removeChildren("username");
        e.addContent(new Element("username").setText(username));
        // Without savePwd any previously stored password is kept unchanged.
        if (savePwd) {
            try {
                e.removeChildren("password");
                // The old password is removed before encryption runs. If encryptAes throws, no
                // password is stored afterwards.
                e.addContent(new Element("password").setText(CryptoUtilites.encryptAes(pwd)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the username.
     *
     * @param username Username
     */
    public void setEmailUsername(String username) {
        Element e = getXmlElement("/themis/system/email", true);
        e.removeChildren("username");
        e.addContent(new Element("username").setText(username));
    }

    /**
     * Returns the username.
     *
     * @return String, default empty
     */
    public String getEmailUsername() {
        return getXmlElementText("/themis/system/email/username", "");
    }

    /**
     * Returns the email password.
     *
     * @return String, default empty
     */
    public String getEmailPassword() {
        try {
            String aes = getXmlElementText("/themis/system/email/password", "");
            // A decryption failure returns "" instead of throwing.
            return CryptoUtilites.decryptAes(aes);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the text used last in email dialog.
     *
     * @return Default empty
     */
    public String getEmailLastUsedText() {
        return getXmlElementText("/themis/project/email/lastusedtext", "");
    }

    /**
     * Sets the email text.
     *
     * @param txt String
     */
    public void setEmailLastUsedText(String txt) {
        Element e = getXmlElement("/themis/project/email", true);
        e.removeChildren("lastusedtext");
        e.addContent(new Element("lastusedtext").setText(txt));
    }

    /**
     * Returns the subject text used last in email dialog.
     *
     * @return Default empty
     */
    public String getEmailLastUsedAbout() {
        return getXmlElementText("/themis/project/email/lastusedabout", "");
    }

    /**
     * Sets the subject text.
     *
     * @param txt String
     */
    public void setEmailLastUsedAbout(String txt) {
        Element e = getXmlElement("/themis/project/email", true);
        e.removeChildren("lastusedabout");
        e.addContent(new Element("lastusedabout").setText(txt));
    }

    /**
     * Returns the last selected template file.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderReportTemplate() {
        return folderReportTemplate;
    }

    ThemisSettingsFileElement folderReportTemplate = new ThemisSettingsFileElement(this,
            "/themis/project/reportspec/export/templatefile"
    );

    /**
     * Returns the last selected output file.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderReportOutput() {
        return folderReportOutput;
    }

    ThemisSettingsFileElement folderReportOutput = new ThemisSettingsFileElement(this,
            "/themis/project/reportspec/export/output"
    );

    /**
     * Returns setting if report output folder contains subdirectories and files by LO type.
     *
     * @return TRUE if folder contains subfolders, FALSE if not (default)
     */
    public boolean getReportOutputWithSubfolder() {
        return getXmlElementText("/themis/project/reportspec/export/withsubfolder", "false").equals("true");
    }

    /**
     * Sets setting if report output folder contains subdirectories and files by LO type.
     *
     * @param flg TRUE if folder contains subfolders, FALSE if not
     */
    public void setReportOutputWithSubfolder(boolean flg) {
        Element e = getXmlElement("/themis/project/reportspec/export/withsubfolder", true);
        e.setText(flg ? "true" : "false");
    }

    /**
     * Returns the last selected folder.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderOpenProject() {
        return folderOpenProject;
    }

    ThemisSettingsFileElement folderOpenProject = new ThemisSettingsFileElement(this,
            "/themis/system/files/openproject"
    );
    
    /**
     * Returns the default folder.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderProjectRoot () {
        return folderProjectRoot;
    }

    /**
     * Field initialisers like this one run before the constructor body assigns app and project. A
     * default value computed here must therefore not use those fields; this one relies only on the
     * static ThemisApplication.getUserHomeFolder.
     */
    ThemisSettingsFileElement folderProjectRoot = new ThemisSettingsFileElement(this,
            "/themis/system/files/projectroot", getFolderProjectRootDefault().getAbsolutePath()
    );
 
    /**
     * Returns the default folder for THEMIS Projekte.
     *
     * @return File
     */
    public File getFolderProjectRootDefault() {
        return new File(ThemisApplication.getUserHomeFolder(), "THEMIS/Projekte");
    }
    
    /**
     * Returns the default folder.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderReport() {
        return folderReport;
    }

    ThemisSettingsFileElement folderReport = new ThemisSettingsFileElement(this,
            "/themis/system/files/report", getFolderReportDefault().getAbsolutePath()
    );
 
    /**
     * Returns the default folder for THEMIS Protokolle.
     *
     * @return File
     */
    public File getFolderReportDefault() {
        return new File(ThemisApplication.getUserHomeFolder(),"THEMIS/Protokolle");
    }
    
     /**
     * Returns the default folder.
     * 
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderTemplates () {
        return folderTemplates;
    }

    ThemisSettingsFileElement folderTemplates = new ThemisSettingsFileElement(this,
            "/themis/system/files/templates"
    );
 
    /**
     * Name des Standardunterverzeichnisses zur Speicherung archivierter Vorlagen.
     */
    public static final String TEMPLATE_FOLDER_ARCHIVE = "archiv";
    
    public void setFolderTemplates (File f) {
        folderTemplates.setValue(f);
        // The archive subfolder is created right away, so getFolderTemplateArchived finds it.
        new File(f, TEMPLATE_FOLDER_ARCHIVE).mkdirs();
    }
    
    public File getFolderTemplatesDefault () {
        return new File(ThemisApplication.getUserHomeFolder(), "THEMIS/Vorlagen");
    }
 
    public File getFolderTemplateProject () {
        File fld = getFolderTemplates().getValue(true);
        if (fld == null) { //update situation
           fld = getFolderTemplatesDefault();
           fld.mkdirs();
           // The default is stored, so later calls get the same folder without creating it again.
           getFolderTemplates().setValue(fld);
        }
        return fld;
    }
 
    public File getFolderTemplateArchived () {
        File fld = getFolderTemplates().getValue(true);
        if (fld == null) {  // update situation
            // This fallback is not stored, unlike in getFolderTemplateProject. The archive folder
            // is always created if it is missing.
            fld = new File(getFolderProjectRoot().getValue(true),"Vorlagen");
        }
        File f = new File(fld, TEMPLATE_FOLDER_ARCHIVE);
        f.mkdirs();
        return f;
    }
    
    public ArrayList<FileInfo> getProjectTemplates () {
        return getProjectTemplates(false);
    }

    public ArrayList<FileInfo> getProjectTemplatesArchive () {
        return getProjectTemplates(true);
    }

    private ArrayList<FileInfo> getProjectTemplates (boolean inArchiv) {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        
        File fld = inArchiv ? getFolderTemplateArchived() : getFolderTemplateProject();
        if (fld == null) return fileInfos;
        if (!fld.isDirectory()) {
            // A missing archive folder yields an empty list. A missing project template folder
            // falls back to the application's custom templates folder.
            if (inArchiv) return fileInfos;
            fld = app.getApplicationDataTemplatesCustomFolder();
        }
        
        List<File> files = Arrays.asList(fld.listFiles());
        for (File f : files) {
            if (f.isDirectory()) continue;
            String fn = f.getName().toLowerCase();
            // Only .themis and .xlsx files count, matched case-insensitively.
            if (f.isFile() && (fn.endsWith(".themis") || fn.endsWith(".xlsx"))) {
                fileInfos.add(new FileInfo(f));
            } 
        }
        
        // The order is FileInfo's natural order, not the directory order.
        Collections.sort(fileInfos);
        return fileInfos;
    }    
    
    /**
     * Returns folder to unpack demo projects to.
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderDemoUnpack() {
        return folderDemoUnpack;
    }

    ThemisSettingsFileElement folderDemoUnpack = new ThemisSettingsFileElement(this,
            "/themis/system/files/demounpack"
    );
 
     /**
     * Returns the folder for selecting a project template.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderProjectTemplate() {
        return folderProjectTemplate;
    }

    ThemisSettingsFileElement folderProjectTemplate = new ThemisSettingsFileElement(this,
            "/themis/system/files/projecttemplate"
    );
    
     /**
     * Returns the folder for THEMIS IO export.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderThemisIO() {
        return folderThemisIO;
    }

    ThemisSettingsFileElement folderThemisIO = new ThemisSettingsFileElement(this,
            "/themis/system/files/themisio"
    );
    
     /**
     * Returns the default folder for ImageObserver.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderImageObserver () {
        return folderImageObserver;
    }

    ThemisSettingsFileElement folderImageObserver = new ThemisSettingsFileElement(this,
            "/themis/system/files/imageobserver", getFolderImageObserverDefault()
    );
 
    public static String getFolderImageObserverDefault () {
        String options[] = {
            "c:\\Users\\%user%\\OneDrive\\Bilder\\Eigene Aufnahmen",
            "c:\\Users\\%user%\\OneDrive\\Pictures\\Camera Roll",
            "c:\\Users\\%user%\\Pictures\\Camera Roll",
            
        };
        for (String option : options) {
            // The existence check uses the real user name, but the returned string keeps the
            // %user% placeholder, so callers must substitute it themselves.
            File f = new File(option.replaceAll("%user%", System.getProperty("user.name")));
            if (f.exists()) {
                return option;
            }
        }
        //last option:
        return "c:\\Users\\%user%\\Pictures\\Camera Roll";
    }
       
    /**
     * Returns the folder for plan import.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getFolderPlanImport() {
        return folderPlanImport;
    }

    ThemisSettingsFileElement folderPlanImport = new ThemisSettingsFileElement(this,
            "/themis/system/files/planimport"
    );
 
  /**
     * Returns the statistics PDF file or NULL.
     *
     * @return File
     */
    public File getFileStatisticsPdf () {
        Element element = getXmlElement("/themis/project/files/statisticspdf", false);        
        if (element != null) {
            return new File(element.getText());
        }
        return null;
    }

    /**
     * Setzt die Statistik-PDF-Datei.
     *
     * @param f File
     */
    public void setFileStatisticsPdf (File f) {
        getXmlElement("/themis/project/files/statisticspdf", true).setText(f == null ? null : f.getAbsolutePath());
    }
   
    ThemisAttributeManager locationAttributeManager, observationAttributeManager, observationTemplateAttributeManager,
            observationHistoryAttributeManager, projectAttributeManager, eventAttributeManager, contactAttributeManager,
            groupAttributeManager, measureAttributeManager;
    
    /**
     * Returns a list with all attribute managers.
     * @return ArrayList Liste
     */
    public ArrayList<ThemisAttributeManager> getAttributeManager () {
        ArrayList<ThemisAttributeManager> result = new ArrayList<>();
        // Template and history managers come before the observation manager in this list.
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
    
    /**
     * Returns the attribute manager for the given element type.
     * @param elementtype (observationtemplate, history, observation, locationtemplate, location, project, event, company, locationgroup, measuretemplate)
     * @return ThemisAttributManager
     */
    public ThemisAttributeManager getAttributeManager(String elementtype) {
        // elementtype must not be null, because a switch on a null String throws
        // NullPointerException. Unknown types return null.
        switch (elementtype) {
            case "observationtemplate":
                return getObservationTemplateAttributeManager();
            case "history":
                return getObservationHistoryAttributeManager();
            case "observation":
                return getObservationAttributeManager();
            case "locationtemplate":
            // Location templates share the location manager.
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
        }
        return null;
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
    
    public ThemisAttributeManager getGroupAttributeManager () {
        return groupAttributeManager;
    }
    
    public ThemisAttributeManager getMeasureAttributeManager () {
        return measureAttributeManager;
    }
    
    /**
     * Initialiere alle benötigten Attribute.
     * @param app instanz von THEMIS
     */
    public void initialiseAttributes (ThemisApplication app) {
        // The attribute lists are built before the managers are initialised.
        initialiseLocationAttributes(app);
        initialiseObservationAttributes(app);   
        getLocationAttributeManager().initialise();
        getObservationAttributeManager().initialise();
        getGroupAttributeManager().initialise();
        getMeasureAttributeManager().initialise();
    }
    
    {
        // This instance initialiser also runs before the constructor body, so the managers exist
        // before app and project are set.
        locationAttributeManager = new ThemisLocationAttributeManager();
        observationAttributeManager = new ThemisObservationAttributeManager();
        // The template and history managers are built on top of observationAttributeManager, so
        // that manager must be created first.
        observationTemplateAttributeManager = new ThemisObservationTemplateAttributeManager(observationAttributeManager);
        observationHistoryAttributeManager = new ThemisObservationHistoryAttributeManager(observationAttributeManager);
        projectAttributeManager = new ThemisProjectAttributeManager();  
        eventAttributeManager = new ThemisEventAttributeManager();
        contactAttributeManager = new ThemisContactAttributeManager();
        groupAttributeManager = new ThemisGroupAttributeManager();
        measureAttributeManager = new ThemisMeasureAttributeManager();
    }
    
    private HashMap <String,ThemisAttribute> locationAttributeMap = new HashMap<>();
    private ArrayList<ThemisAttribute> locationAttributes = new ArrayList<>();  
    private ArrayList<ThemisAttribute> locationAttributesUsed = new ArrayList<>();
    private ArrayList<ThemisAttribute> locationAttributesFixed = new ArrayList<>();
    
    private HashMap <String,ThemisAttribute> observationAttributeMap = new HashMap<>();
    private ArrayList<ThemisAttribute> observationAttributes = new ArrayList<>();  
    private ArrayList<ThemisAttribute> observationAttributesUsed = new ArrayList<>();
    private ArrayList<ThemisAttribute> observationAttributesFixed = new ArrayList<>();

    private ArrayList<ThemisAttribute> eventAttributes = new ArrayList<>();
    private ArrayList<ThemisAttribute> projectAttributes = new ArrayList<>();
    
    private void initialiseLocationAttributes (ThemisApplication app) {
        if (locationAttributeMap == null) locationAttributeMap = new HashMap<>();
        // Each call builds new attribute objects and clears the used list. The order of the calls
        // below is the default definition order, which getLocationAttributesOrdered and the saved
        // XML both follow.
        locationAttributes.clear();
        if (locationAttributes == null) locationAttributes = new ArrayList<>();
        locationAttributes.clear();
        locationAttributesUsed.clear();
        
        addLocationAttribute(new ThemisRelationAttribute( app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_GROUP, "locationgroup", "locationgroup", 
                project.getResourceText("attribute.location.locationgroup"), ThemisAttribute.Edit.DIALOG_ONLY, false, 80
        ), false);
       
        addLocationAttribute(new ThemisTextAttribute( app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_PREFIXSUFFIX, "prenumber", null, 
                project.getResourceText("attribute.location.prefix"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0
        ).setObsListAllowed(false), false);
        
        addLocationAttribute(new ThemisTextAttribute( app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_SUFFIX, "postnumber", null, 
                project.getResourceText("attribute.location.suffix"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0
        ), false);
        
        addLocationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_NUMBER, "number", "locnumber", 
                project.getResourceText("attribute.location.number"), ThemisAttribute.Edit.DIALOG_ONLY, false, 40
        ).setAlwaysUsed(), false);
        
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_TITLE, "title", "location", 
                project.getResourceText("attribute.location.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
        ).setAlwaysUsed(), false);
        
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_BARCODE, "barcode", "barcode", 
                project.getResourceText("attribute.location.barcode"), ThemisAttribute.Edit.DIALOG_ONLY, false, 75
        ), false);   
        
        addLocationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_ICON, "icon", null, 
                project.getResourceText("attribute.location.icon"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0
        ), false);   
        
        addLocationAttribute(new ThemisComplexAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_SIZE, "", null, 
                project.getResourceText("attribute.location.measurement"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50
        ), false);    
        
        addLocationAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_QUANTITY, "quantity", "locquantity",
                project.getResourceText("attribute.location.quantity"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60
        ), false);    
        
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_DESCRIPTION, "description", "description", 
                project.getResourceText("attribute.location.description"), ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
        
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_LONGTEXT1, "longtext1", "loclongtext1", 
                project.getResourceText("attribute.location.longtext")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
       
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_LONGTEXT2, "longtext2", "loclongtext2", 
                project.getResourceText("attribute.location.longtext")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
        
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_LONGTEXT3, "longtext3", "loclongtext3", 
                project.getResourceText("attribute.location.longtext")+" 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
        
        addLocationAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_LONGTEXT4, "longtext4", "loclongtext4", 
                project.getResourceText("attribute.location.longtext")+" 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
                
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_TEXT1, "code", "loccode", 
                project.getResourceText("attribute.location.text")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);                 
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_TEXT2, "code2", "code2", 
                project.getResourceText("attribute.location.text")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);                 
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_TEXT3, "text3", "loctext3", 
                project.getResourceText("attribute.location.text")+" 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);                 
        addLocationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_TEXT4, "text4", "loctext4", 
                project.getResourceText("attribute.location.text")+" 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);                 
        
        addLocationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_LIST1, "list1", "list1", 
                project.getResourceText("attribute.location.list")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);                 
        addLocationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_LIST2, "list2", "list2", 
                project.getResourceText("attribute.location.list")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addLocationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_LIST3, "list3", "loclist3", 
                project.getResourceText("attribute.location.list")+" 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
        addLocationAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_LIST4, "list4", "loclist4", 
                project.getResourceText("attribute.location.list")+" 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);
      
        addLocationAttribute(new ThemisDateAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_DATE1, "date1", "locdate1",
                project.getResourceText("attribute.location.date")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 75
        ), false);    
        addLocationAttribute(new ThemisDateAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_DATE2, "date2", "locdate2",
                project.getResourceText("attribute.location.date")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 75
        ), false);    
        addLocationAttribute(new ThemisDateAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_DATE3, "date3", "locdate3",
                project.getResourceText("attribute.location.date")+" 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 75
        ), false);    
        addLocationAttribute(new ThemisDateAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_DATE4, "date4", "locdate4",
                project.getResourceText("attribute.location.date")+" 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 75
        ), false);    
    
        addLocationAttribute(new ThemisBooleanAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_BOOLEAN1, "boolean1", "locboolean1",
                project.getResourceText("attribute.location.flag")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 55
        ), false);    
        addLocationAttribute(new ThemisBooleanAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_BOOLEAN2, "boolean2", "locboolean2",
                project.getResourceText("attribute.location.flag")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 55
        ), false);    
        addLocationAttribute(new ThemisBooleanAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_BOOLEAN3, "boolean3", "locboolean3",
                project.getResourceText("attribute.location.flag")+" 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 55
        ), false);    
        addLocationAttribute(new ThemisBooleanAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_BOOLEAN4, "boolean4", "locboolean4",
                project.getResourceText("attribute.location.flag")+" 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 55
        ), false);    

        addLocationAttribute(new ThemisRelationAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_PLAN, "", "plantitle",
                project.getResourceText("attribute.location.plan"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100
        ).setAlwaysUsed().setVirtual(true), false);
        
        addLocationAttribute(new ThemisLongtextAttribute(app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_POSITION, "position", "position",
                project.getResourceText("attribute.location.position"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50
        ).setVirtual(true).setObsListAllowed(false), false);//virtuell, Obslist nicht möglich
                
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_SHOWALWAYS, "showalways", null,
                project.getResourceText("attribute.location.showalways"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setVirtual(true).setObsListAllowed(false) , false);
                
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_HASIMAGE, "", null,
                project.getResourceText("attribute.location.hasimage"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setVirtual(true), false);
                
        addLocationAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION,
                ATT_LOC_HASAUDIO, "", null,
                project.getResourceText("attribute.location.hasaudio"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ).setVirtual(true), false);
        
        addLocationAttribute(new ThemisRelationAttribute( app,ThemisAttribute.Target.LOCATION,
                ATT_LOC_DOCUMENTS, "infos", null, 
                project.getResourceText("attribute.location.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ), false);       
    }
    private void addLocationAttribute (ThemisAttribute a, boolean fixed) {
        locationAttributeMap.put(a.getId(), a);
        locationAttributes.add(a);
        if (fixed) locationAttributesFixed.add(a);
    }
    
    private void initialiseObservationAttributes (ThemisApplication app) {
        if (observationAttributeMap == null) observationAttributeMap = new HashMap<>();
        observationAttributes.clear();
        if (observationAttributes == null) observationAttributes = new ArrayList<>();
        observationAttributes.clear();
        observationAttributesUsed.clear();
        
        addObservationAttribute(new ThemisListAttribute( app, ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_TYPE, "type", "type", 
               project.getResourceText("attribute.observation.type"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100
        ).setAlwaysUsed().setVirtual(true), false );
       
        addObservationAttribute(new ThemisTextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_TITLE, "title", "observationtitle",
                project.getResourceText("attribute.observation.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 135
        ).setAlwaysUsed(), false);    

        addObservationAttribute(new ThemisLongtextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_DESCRIPTION, "description", "observationdescription", 
                project.getResourceText("attribute.observation.description"), ThemisAttribute.Edit.DIALOG_ONLY,  false, 120
        ).setAlwaysUsed(), false);  
                    
        addObservationAttribute(new ThemisTextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_EDITOR, "editor", "editor",
                project.getResourceText("attribute.observation.editor"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50
        ).setVirtual(true), false);
        
        addObservationAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_QUANTITY, "quantity", "quantity",
                project.getResourceText("attribute.observation.quantity"), ThemisAttribute.Edit.DIALOG_ONLY, true, 60
        ), false);
        
        addObservationAttribute(new ThemisTextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_TEXT1, "code", "code",
                project.getResourceText("attribute.observation.text")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);    
        addObservationAttribute(new ThemisTextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_TEXT2, "freetext1", "freetext1",
                project.getResourceText("attribute.observation.text")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);    
        addObservationAttribute(new ThemisTextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_TEXT3, "freetext2", "freetext2",
                project.getResourceText("attribute.observation.text")+" 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);    
        addObservationAttribute(new ThemisTextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_TEXT4, "freetext3", "freetext3",
                project.getResourceText("attribute.observation.text")+" 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
        ), false);    
        addObservationAttribute(new ThemisLongtextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_LONGTEXT1, "langtext1", "langtext1",
                project.getResourceText("attribute.observation.longtext")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
         
        addObservationAttribute(new ThemisLongtextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_LONGTEXT2, "langtext2", "langtext2",
                project.getResourceText("attribute.observation.longtext")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);
         
        addObservationAttribute(new ThemisNumberAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_FLOAT1, "float1", "float1",
                project.getResourceText("attribute.observation.float")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
        addObservationAttribute(new ThemisNumberAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_FLOAT2, "float2", "float2",
                project.getResourceText("attribute.observation.float")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
        addObservationAttribute(new ThemisNumberAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_FLOAT3, "float3", "float3",
                project.getResourceText("attribute.observation.float")+" 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
        addObservationAttribute(new ThemisNumberAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_FLOAT4, "float4", "float4",
                project.getResourceText("attribute.observation.float")+" 4", ThemisAttribute.Edit.DIALOG_ONLY, true, 120
        ), false);    
        
        addObservationAttribute(new ThemisListAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_LIST1, "topic", "topic", 
               project.getResourceText("attribute.observation.list")+" 1", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
         ), false );
         addObservationAttribute(new ThemisListAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_LIST2, "observationtype", "observationtype", 
               project.getResourceText("attribute.observation.list")+" 2", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
         ), false );
         addObservationAttribute(new ThemisListAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_LIST3, "priority", "priority", 
               project.getResourceText("attribute.observation.list")+" 3", ThemisAttribute.Edit.DIALOG_ONLY, true, 80
         ), false );
         
         addObservationAttribute(new ThemisNumberAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_ASSESSMENT, "risk", "risk", 
               project.getResourceText("attribute.observation.risk"), ThemisAttribute.Edit.DIALOG_ONLY, false, 65
         ), false );
         
        addObservationAttribute(new ThemisRelationAttribute( app, ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_RESPONSIBLE, "responsible", "contactname", 
               project.getResourceText("attribute.observation.responsible"), ThemisAttribute.Edit.DIALOG_ONLY, false, 90
         ), false );
         
         addObservationAttribute(new ThemisLongtextAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_MEASURE, "measure", "measure", 
               project.getResourceText("attribute.observation.measure"), ThemisAttribute.Edit.DIALOG_ONLY, false,120
         ), false );
         
         addObservationAttribute(new ThemisDateAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_DUEDATE, "duedate", "duedate", 
               project.getResourceText("attribute.observation.duedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
         ).setChecklistAllowed(false), false );
         addObservationAttribute(new ThemisNumberAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_REPEAT, "repeatcount", "repeatcount", 
               project.getResourceText("attribute.observation.repeat"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
         ).setVirtual(true).setObsListAllowed(false), false );
         addObservationAttribute(new ThemisListAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_REPEATUNIT, "repeat", "repeat", 
               project.getResourceText("attribute.observation.repeatunit"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
         ).setVirtual(true).setObsListAllowed(false), false );
         addObservationAttribute(new ThemisBooleanAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_DONE, "done", "done", 
               project.getResourceText("attribute.observation.done"), ThemisAttribute.Edit.DIALOG_ONLY, false, 65
         ), false );
        addObservationAttribute(new ThemisDateAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_DONEDATE, "donedate", "donedate", 
               project.getResourceText("attribute.observation.donedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
         ).setVirtual(true), false );
                       
         addObservationAttribute(new ThemisBooleanAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_CONTROL, "control", "control", 
                project.getResourceText("attribute.observation.control"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
        ). setVirtual(true), false );
        addObservationAttribute(new ThemisDateAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_CONTROLDATE, "referencedate", "referencedate", 
               project.getResourceText("attribute.observation.referencedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125
        ). setVirtual(true), false );
        
        addObservationAttribute(new ThemisDateAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_CREATIONDATE, "creationdate", "", 
               project.getResourceText("attribute.observation.creationdate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50
        ). setVirtual(true).setObsListAllowed(false), false );
                
        addObservationAttribute(new ThemisRelationAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_DOCUMENTS, "infos", null, 
               project.getResourceText("attribute.observation.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15
         ).setChecklistAllowed(false), false );       
         
        addObservationAttribute(new ThemisTextAttribute(app,ThemisAttribute.Target.OBSERVATION,
               ATT_OBS_FULLNUMBER, "", ATT_OBS_FULLNUMBER, 
               project.getResourceText("attribute.observation.fullnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 3
         ). setVirtual(true), false );  
         
         addObservationAttribute(new ThemisTextAttribute(app,ThemisAttribute.Target.OBSERVATION,
                ATT_OBS_NUMBER, "number", "observationnumber", 
               project.getResourceText("attribute.observation.observationnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 30
         ). setVirtual(true).setObsListAllowed(false), false );
         
         addObservationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, 
                 ATT_OBS_HASIMAGE,"", ATT_OBS_HASIMAGE, 
                    project.getResourceText("attribute.observation.hasimage"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60
            ). setVirtual(true), false);

         addObservationAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, 
                 ATT_OBS_HASAUDIO,"", ATT_OBS_HASAUDIO, 
                    project.getResourceText("attribute.observation.hasaudio"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60
            ). setVirtual(true), false);
                               
         // These links are set after all attributes are added, because getObservationAttribute
         // looks them up in the map. The done date follows "done", and repeat and repeat unit
         // follow the due date.
         getObservationAttribute(ATT_OBS_DONEDATE).setInherit(getObservationAttribute(ATT_OBS_DONE));
         getObservationAttribute(ATT_OBS_REPEAT).setInherit(getObservationAttribute(ATT_OBS_DUEDATE));
         getObservationAttribute(ATT_OBS_REPEATUNIT).setInherit(getObservationAttribute(ATT_OBS_DUEDATE));
    }
    private void addObservationAttribute (ThemisAttribute a, boolean fixed) {
        observationAttributeMap.put(a.getId(), a);
        observationAttributes.add(a);
        if (fixed) observationAttributesFixed.add(a);
    }
    
    /**
     * Gibt die Attribute für den entsprechenden type als ArrayList zurück.
     * @param elementtype
     * @return ArrayList
     */
    public ArrayList<ThemisAttribute> getAttributes(String elementtype) {
        switch (elementtype) {
            case "location":
                // Location and observation return the live used lists, not copies, so changes by
                // the caller alter the settings.
                return getLocationAttributesUsed();
            case "observation":
                return getObservationAttributesUsed();
            case "event": {
                // The event list is built anew on each call: three built-in attributes with fixed
                // German labels, followed by the live eventAttributes. Changing the returned list
                // does not change the stored event attributes.
                ArrayList<ThemisAttribute> atts = new ArrayList<>();   
                atts.add(new ThemisTextAttribute(app, ThemisAttribute.Target.EVENT,
                    "title", "title", "title",
                    "Titel", ThemisAttribute.Edit.DIALOG_ONLY, false, 100
                ).setAlwaysUsed());
                atts.add(new ThemisDateAttribute(app, ThemisAttribute.Target.EVENT,
                    "date", "date", "date",
                    "Datum", ThemisAttribute.Edit.DIALOG_ONLY, false, 100
                ).setAlwaysUsed());
                atts.add(new ThemisTextAttribute(app, ThemisAttribute.Target.EVENT,
                    "time", "time", "time",
                    "Zeit", ThemisAttribute.Edit.DIALOG_ONLY, false, 100
                ).setAlwaysUsed());
                atts.addAll(eventAttributes);
                return atts;
            }
            case "project":
                return projectAttributes;
            default:  // other element types have no attributes here
                return new ArrayList<>(); 
        }
    }
    /**
     * Fügt dem entsprechenden type ein Attribut hinzu.
     * @param elementtype
     * @param ta Attribut
     */
    public void addAttribute(String elementtype, ThemisAttribute ta) {
        ArrayList<ThemisAttribute> atts = null;
        switch (elementtype) {
            case "location":
            case "observation":
                return; // Cannot add / remove attributes!
            case "event":
                atts = eventAttributes;
                break;
            case "project":
                atts = projectAttributes;
                break;
        }
        if (atts != null) {
            atts.add(ta);
            // The database field is created only after the attribute has been added to its list.
            ta.createDatabase();
        }
    }   
    /**
     * Löscht ein bestimmtes ThemisAttribute.
     * @param ta Themis-Attribut, das zu löschen ist
     */
    public void removeAttribute(ThemisAttribute ta) {
        switch(ta.getTarget()) {
            case LOCATION:
            case OBSERVATION:
                // Cannot remove attributes, only hide!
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
     * Verändert die Reihenfolge der Attribute im Projekt.
     * @param ta ThemisAttribute, das verschoben wird
     * @param dir -1 - Verschieben "nach links", +1 - Verschieben "nach rechts"
     */
    public void moveAttribute(ThemisAttribute ta, int dir) {
        switch(ta.getTarget()) {
            case LOCATION:
                moveAttribute (locationAttributesUsed,ta,dir);
                break;
            case OBSERVATION:
                moveAttribute (observationAttributesUsed,ta,dir);
                break;
            case EVENT:
                moveAttribute (eventAttributes,ta,dir);
                break;
            case PROJECT:
                moveAttribute (projectAttributes,ta,dir);
                break;
        }     
    }
    /**
     * Makes sure attribute id is unique.
     * @param elementtype CmsElementtype
     * @param t Attribute Type
     * @return Next free attribute id
     */
    public String getNextAttributeId (String elementtype, ThemisAttribute.Type t) {
        // The number is one more than the count of user-defined attributes of the same type.
        // Example: two user-defined attributes of type t give t.getCode() + "3".
        ArrayList<ThemisAttribute> tas = getAttributes(elementtype);
        int counter = 1;
        for (ThemisAttribute ta : tas) {
            if (ta.isUserdefined() && ta.getTypeId().equals(t)) {
                counter++;
            }
        }
        return t.getCode() + counter;
    }
    
    /**
     * Gibt ein ThemisAttribute anhande der Id wieder.
     * @param id Attribute-Id
     * @return ThemisAttribute
     */
    public ThemisAttribute getLocationAttribute (String id) {
        return locationAttributeMap.get(id);
    }
    public ArrayList<ThemisAttribute> getLocationAttributes () {
        return locationAttributes;
    }
    public ArrayList<ThemisAttribute> getLocationAttributesUsed () {
        return locationAttributesUsed;
    }
    public ArrayList<ThemisAttribute> getLocationAttributesFixed () {
        return locationAttributesFixed;
    }
        
    /**
     * Erzeugt eine geordnete Liste aller benutzten Standort-Attribute.
     * @return Liste der aktiven Standortattribute
     */
    public ArrayList<ThemisAttribute> getLocationAttributesOrdered () {
        ArrayList<ThemisAttribute> atts = new ArrayList<>();
        // Built-in attributes come first in definition order, followed by user-defined ones in the
        // order of the used list.
        for (ThemisAttribute ta : getLocationAttributes()) {
            if (!ta.isUserdefined() && ta.isUsed()) {
                atts.add(ta);
            }
        }
        for (ThemisAttribute ta : getLocationAttributesUsed()) {
            if (ta.isUserdefined() && ta.isUsed()) {
                atts.add(ta);
            }
        }
        return atts;
    }
    /**
     * Verändert die Reihenfolge der Attribute im Projekt.
     * @param ta ThemisAttribute, das verschoben wird
     * @param dir -1 - Verschieben "nach links", +1 - Verschieben "nach rechts"
     */
    public void moveLocationAttribute (ThemisAttribute ta, int dir) {
        moveAttribute (locationAttributesUsed,ta,dir);
    }
    
    /**
     * Setzt ein bestimmtes Standort-Attribut auf active.
     * @param ta ThemisAttribute
     * @param isUsed true = verwendet
     */
    public void setLocationAttributeUsage(ThemisAttribute ta, boolean isUsed) {
        setAttributeUsage (locationAttributesUsed,ta,isUsed);
    }
    /**
     * Setzt die Attribute mit den ids als standortattribute.
     * @param atts Ids der Attribute
     */
    public void setLocationAttributeUsage(String... atts) {
        // All usage is reset first, so only the listed ids end up used. Unknown ids are ignored.
        locationAttributesUsed.clear();
        for (ThemisAttribute ta : getLocationAttributes()) {
            ta.setUsed(false);
        }
        // Null leaves every location attribute unused.
        if (atts == null)  return;
        for (String att : atts) {
            ThemisAttribute ta = getLocationAttribute(att);
            if (ta != null) ta.setUsed(true);
        }
    }
    
    // Beobachtungen-bezogen
    /**
     * Gibt ein ThemisAttribute anhande der Id wieder.
     * @param id Attribute-Id
     * @return ThemisAttribut
     */
    public ThemisAttribute getObservationAttribute (String id) {
        return observationAttributeMap.get(id);
    }
    public ArrayList<ThemisAttribute> getObservationAttributes () {
        return observationAttributes;
    }  
    public ArrayList<ThemisAttribute> getObservationAttributesUsed () {
        return observationAttributesUsed;
    }
    public ArrayList<ThemisAttribute> getObservationAttributesFixed () {
        return observationAttributesFixed;
    }

    /**
     * Erzeugt eine geordnete Liste aller benutzten Beobachtung-Attribute.
     * @return Liste der aktiven Attribute
     */
    public ArrayList<ThemisAttribute> getObservationAttributesOrdered () {
        ArrayList<ThemisAttribute> atts = new ArrayList<>();
        for (ThemisAttribute ta : getObservationAttributes()) {
            if (!ta.isUserdefined() && ta.isUsed()) {
                atts.add(ta);
            }
        }
        for (ThemisAttribute ta : getObservationAttributesUsed()) {
            if (ta.isUserdefined() && ta.isUsed()) {
                atts.add(ta);
            }
        }
        return atts;
    }
   
    /**
     * Erzeugt eine geordnete Liste aller benutzten Beobachtung-Attribute für Vorlagen.
     * @return Liste der aktiven Beobachtungsattribute
     */
    public ArrayList<ThemisAttribute> getObservationtemplateAttributesOrdered () {
        ArrayList<ThemisAttribute> atts = getObservationAttributesOrdered();
        ArrayList<ThemisAttribute> result = new ArrayList<>();
        ThemisAttribute source, ta;
        getObservationAttribute(ATT_OBS_DUEDATE).isUsed();
        for (ThemisAttribute att : atts) {
            source = att;
            // Each attribute is copied, so the changes below do not touch the project's
            // observation attributes.
            ta = ThemisAttribute.create(source);
            switch (ta.getId()) {
                // Due date, done, done date and quantity are left out of templates.
                case ATT_OBS_DUEDATE:
                case ATT_OBS_DONE :
                case ATT_OBS_DONEDATE:
                case ATT_OBS_QUANTITY:
                    break;
                // Repeat settings are made editable in templates by clearing their virtual flag.
                case ATT_OBS_REPEAT:
                case ATT_OBS_REPEATUNIT:
                    ta.setVirtual(false);
                    result.add(ta);
                    break;
                // The type is always used and editable in templates.
                case ATT_OBS_TYPE:
                    ta.setVirtual(false);
                    ta.setUsed(true);
                    result.add(ta);
                    break;
                default:
                    result.add(ta);
                    break;
            }
        }
       return result;
    }
    /**
     * Verändert die Reihenfolge der Attribute im Projekt.
     * @param ta ThemisAttribute, das verschoben wird
     * @param dir -1 - Verschieben "nach links", +1 - Verschieben "nach rechts"
     */
    public void moveObservationAttribute (ThemisAttribute ta, int dir) {
        moveAttribute (observationAttributesUsed,ta,dir);
    }
    /**
     * Setzt ein bestimmtes Beobachtungsattribut auf active.
     * @param ta ThemisAttribute
     * @param isUsed true = verwendet
     */
    public void setObservationAttributeUsage(ThemisAttribute ta, boolean isUsed) {
        setAttributeUsage (observationAttributesUsed,ta,isUsed);
    }
   /**
     * Setzt die Attribute mit den ids als Beobachtungsattribute.
     * @param atts Ids der Attribute
     */
    public void setObservationAttributeUsage(String... atts) {
        observationAttributesUsed.clear();
        for (ThemisAttribute ta : getObservationAttributes()) {
            ta.setUsed(false);
        }
        if (atts == null)  return;
        for (String att : atts) {
            ThemisAttribute ta = getObservationAttribute(att);
            if (ta != null) ta.setUsed(true);
        }
    }
    
    /**
     * Verändert die Reihenfolge der Attribute im Projekt.
     * @param attributesUsed Liste
     * @param ta ThemisAttribute, das verschoben wird
     * @param dir -1 - Verschieben "nach links", +1 - Verschieben "nach rechts"
     */
    @SuppressWarnings("empty-statement")
    public void moveAttribute (ArrayList<ThemisAttribute> attributesUsed, ThemisAttribute ta, int dir) {
        // Nothing happens if the attribute is not in the list.
        int idx = attributesUsed.indexOf(ta);
        if (idx < 0) return;
        // Any dir of 0 or more moves one step right; only a negative dir moves left.
        if (dir < 0) {
            if (idx == 0) return;
            attributesUsed.remove(idx);
            attributesUsed.add(idx-1, ta);
        } else {
            if (idx >= attributesUsed.size() - 1) return; // last element cannot move further right
            attributesUsed.remove(idx);
            attributesUsed.add(idx+1, ta);
        }
    }
    /**
     * Setzt ein bestimmtes Attribut auf active.
     * @param attributesUsed Liste
     * @param ta ThemisAttribute
     * @param isUsed true = verwendet
     */
    private void setAttributeUsage (ArrayList<ThemisAttribute> attributesUsed, ThemisAttribute ta, boolean isUsed) {
        if (!ta.isUserdefined()) return; // cannot change fixed attributes
        if (!isUsed) { //remove: delete all entries with the same id
            // All other entries with the same id are removed as well, so no copy under that id is
            // left.
            attributesUsed.remove(ta);
            ArrayList<ThemisAttribute> toBeRemoved = new ArrayList<>();
            for (ThemisAttribute existing : attributesUsed) {
                if (ta.getId().equals(existing.getId())) {
                    toBeRemoved.add(existing);
                }
            }
            for (ThemisAttribute existing : toBeRemoved) {
                attributesUsed.remove(existing);
            }
        } else {//add
            // Duplicates are detected by id, not by object identity.
            for (ThemisAttribute existing : attributesUsed) {//already in list?
                if (ta.getId().equals(existing.getId())) {
                    return;
                }
            }
            attributesUsed.add(ta);
        }
    }
    
    public ThemisAttribute getAttribute(String attributeCode) {
        // This expects "elementtype.code", for example "observation.topic". Any other number of
        // dot-separated parts gives null.
        String attcode[] = attributeCode.split("\\.");
        if (attcode.length == 2) {
            return getAttribute(attcode[0], attcode[1]);
        }
        return null;
    }
    /**
     * Gibt das entspechende Attribut
     * @param elementtype
     * @param code
     * @return ThemisAttribute
     */
    public ThemisAttribute getAttribute(String elementtype, String code) {
        switch(elementtype) {
            case "observation":
                // These are CMS codes that differ from the attribute ids. Any other code is looked
                // up directly as an id.
                switch (code) {
                    case "topic":
                        return getObservationAttribute(ATT_OBS_LIST1);
                    case "observationtype":
                        return getObservationAttribute(ATT_OBS_LIST2);
                    case "priority":
                        return getObservationAttribute(ATT_OBS_LIST3);
                    case "code":
                        return getObservationAttribute(ATT_OBS_TEXT1);
                    case "freetext1":
                        return getObservationAttribute(ATT_OBS_TEXT2);
                    case "freetext2":
                        return getObservationAttribute(ATT_OBS_TEXT3);
                    case "freetext3":
                        return getObservationAttribute(ATT_OBS_TEXT4);
                    default:
                        return getObservationAttribute(code);
                }
            case "location":
                switch (code) {
                    case "code":
                        return getLocationAttribute(ATT_LOC_TEXT1);
                    case "code2":
                        return getLocationAttribute(ATT_LOC_TEXT2);               
                    default:
                        return getLocationAttribute(code);
                }
            default: //contact, user, company     
                return null;
        }
    }
    
    public String getLocationListSortAttribute() {
        return getXmlElementText("/themis/project/attributes/locationlist/sort", ATT_LOC_NUMBER);
    }
    public void setLocationListSortAttribute(String setting) {
        Element e = getXmlElement("/themis/project/attributes/locationlist/sort", true);
        // Null or empty is stored as "*".
        e.setText((setting == null || "".equals(setting)) ? "*" : setting);
    }
    
    public String getLocationListContentLeft() {
        return getXmlElementText("/themis/project/attributes/locationlist/contentleft", "#!#G.Plan#!#");
    }
    public String getLocationListTitleLeft() {
        return getXmlAttribute("/themis/project/attributes/locationlist/contentleft/@title", "Plan");
    }
    public void setLocationListContentLeft(String title, String setting) {
        Element e = getXmlElement("/themis/project/attributes/locationlist/contentleft", true);
        e.setText((setting == null || "".equals(setting)) ? "*" : setting);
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
        e.setText((setting == null || "".equals(setting)) ? "*" : setting);
        e.setAttribute("title", title);
    }
    
    // Koordiniert Einstellungen für die Anzuzeigenden Attribute auf der Beobachtungsliste
    /**
     * Gibt die zu anzuzeigenden Attribute auf der Beobachtungsliste zurück.
     * @return ArrayList mit den anzuzeigenden Attributen
     */
    public ArrayList<ThemisAttribute> getObservationTableAttributes () {
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);
        String attsStr = e.getChildText("columns");
        // "columns" holds the column order as space-separated keys, each the target letter
        // followed by the id. Repeated keys keep only their first position.
        String atts[] = attsStr == null ? new String[0] : attsStr.split(" ");
        ArrayList<String> attsList = new ArrayList<>();
        for (String att : atts) {
            if (!attsList.contains(att)) {
                attsList.add(att);
            }
        }
        
        List<Element> columns = e.getChildren("column");
        String type, id;
        ThemisAttribute ta = null;
        HashMap<String, ThemisAttribute> map = new HashMap<>();
        for (Element column : columns) {
            try {
                type = column.getAttributeValue("type");
                id = column.getAttributeValue("id");
                if ("location".equalsIgnoreCase(type)) {
                    ta = getLocationAttribute(id);
                } else if ("observation".equalsIgnoreCase(type)) {
                    ta = getObservationAttribute(id);
                }
                if (ta != null && ta.getSqlCode() != null) {// skip attributes without SQL field
                    ta.setWidthInTable(column.getAttribute("width").getIntValue());
                    // The key has the same format as in "columns", so the map lookup below matches
                    // the stored order. If several column elements share a key, the last one's
                    // width wins.
                    map.put(ta.getTargetLetter(true)+ta.getId(), ta);
                }
                
            } catch (DataConversionException ex) {
                Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        ArrayList<ThemisAttribute> result = new ArrayList<> ();
        for (String attId : attsList) {//keep the stored column order
            ThemisAttribute taResult = map.get(attId);
            if (taResult != null) {
                result.add(taResult);
            }
        }
        return result;
    }
    /**
     * Löscht alle Attribute, die angezeigt wurden.
     */
    public void clearObservationTableAttributes () {
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);
        // The order text and the column elements are both removed, so no stale width or order is
        // left.
        e.removeChildren("column");
        e.removeChildren("columns");
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }
    /**
     * Setzt die anzuzeigenden Attribute auf der Beobachtungsliste. 
     * Alle zuvor anzuzeigenden Attribute werden gelöscht.
     * @param attributes ArrayList
     */
    public void setObservationTableAttributes (ArrayList<ThemisAttribute> attributes) {
        Element e = getXmlElement("/themis/project/attributes/observationtable", true);
        e.removeChildren("column");
        e.removeChildren("columns");
        StringBuilder atts = new StringBuilder();
        for (ThemisAttribute ta : attributes) {
            if(ta == null) continue;
            e.addContent(new Element("column").setAttribute("type", ta.getTargetCode())
                .setAttribute("id", ta.getId())
                .setAttribute("width", Integer.toString(ta.getWidthInTable()))
            );
            // Each key is followed by a space, leaving a trailing space that the space-split
            // reader tolerates.
            atts.append(ta.getTargetLetter(true)).append(ta.getId()).append(" ");
        }
        e.addContent(new Element("columns").setText(atts.toString()));
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }
    
    /**
     * Fügt ein Attribut den anzuzeigenden hinzu.
     * @param type Attributtyp
     * @param id Attribut-Id
     */
    public void addObservationTableAttributes (String type, String id) {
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
     * Fügt ein Attribut den anzuzeigenden hinzu.
     * @param ta ThemisAttribute
     */          
    public void addObservationTableAttributes (ThemisAttribute ta) {
        if (ta != null) {            
            Element e = getXmlElement("/themis/project/attributes/observationtable", true);
            String atts = e.getChildText("columns");
            if (atts == null) atts = "";
            ArrayList<String> attsList = new ArrayList<> ();
            for (String att : atts.split(" ")) {
                attsList.add(att);
            }
            
            // A column element is always appended, even for an attribute already shown, but its
            // key goes into "columns" only once.
            e.addContent(new Element("column")
                .setAttribute("type", ta.getTargetCode())
                .setAttribute("id", ta.getId())
                .setAttribute("width", Integer.toString(ta.getWidthInTable()))
            );
            String attCode = (ta.getTargetLetter(true)+ta.getId());
            if (!attsList.contains(attCode)) atts += attCode+" ";
            e.removeChildren("columns");
            e.addContent(new Element("columns").setText(atts.toString()));            
        }        
        ThemisApplication.getInstance().getFilter().updateObservationListAttributes();
    }
    /**
     * Verschiebt ein ObservationTable Attribute entsprechend des Index.
     * @param ta ThemisObservationAttribute
     * @param toindex Index, wohin verschoben werden soll.
     */
    public void moveObservationTableAttributes (ThemisAttribute ta, int toindex) {
        ArrayList<ThemisAttribute> attributes = getObservationTableAttributes();
        int idx = attributes.indexOf(ta);
        // toindex is taken as one past the target slot. When moving right it drops one more,
        // because removing the attribute shifts later entries left. Example: [A,B,C,D], moving A
        // with toindex 3, gives [B,A,C,D].
        if (--toindex > idx) toindex--;
        attributes.remove(ta);
        
        // An index out of range returns without changing or saving the settings.
        if (toindex < 0 || toindex > attributes.size()) {
            return;
        } else if (toindex == attributes.size()) {
            attributes.add(ta);
        } else {
            attributes.add(toindex, ta);
        }
        setObservationTableAttributes(attributes);
        save();
    }
    /**
     * Setzt die Breite der Spalte, die ein entsprechendes Attribut beinhaltet.
     * @param ta ThemisAttribute
     * @param newwidth Breite der Spalte
     */
    public void setObservationTableColumnWidth (ThemisAttribute ta, int newwidth) {
        // Only the first column with matching type and id is updated. The attribute's width
        // changes only if that column exists.
        String path = "/themis/project/attributes/observationtable/column"
            +"[@type='"+ta.getTargetCode()+"' and @id='"+ta.getId()+"']";
        Element e = null;
        try {
            e = (Element) XPath.selectSingleNode(settings.getRootElement(), path);
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '"+path+"'");            
        }
        if (e != null) {
            e.setAttribute("width", Integer.toString(newwidth));
            ta.setWidthInTable(newwidth);
        }
    }
    /**
     * Gibt die Farbwerte für den Select-Modus zurück.
     * @return Farben als ThemisColor zurück.
     */
    public ThemisColor getObservationColorSelect () {
        String background = getXmlAttribute("/themis/system/observationtable/color/select/@background", "0,0,255");
        String foreground = getXmlAttribute("/themis/system/observationtable/color/select/@text", "255,255,255");
        return new ThemisColor(background, foreground);
    }
    /**
     * Setzt die Farben im Select-Modus.
     * @param c ThemisColor mit den Farben.
     */
    public void setObservationColorSelect (ThemisColor c) {
        Element e = getXmlElement("/themis/system/observationtable/color/select", true);
        e.setAttribute("background", c.getBackgroundAsString());
        e.setAttribute("text", c.getForegroundAsString());
    }
    /**
     * Gibt die Farbwerte für den Check-Modus zurück.
     * @return Farben als ThemisColor zurück.
     */
    public ThemisColor getObservationColorChecked () {
        String background = getXmlAttribute("/themis/system/observationtable/color/checked/@background", "85,219,108");
        String foreground = getXmlAttribute("/themis/system/observationtable/color/checked/@text", "255,255,255");
        return new ThemisColor(background, foreground);
    }
    /**
     * Setzt die Farben im Check-Modus.
     * @param c ThemisColor mit den Farben.
     */
    public void setObservationColorChecked (ThemisColor c) {
        Element e = getXmlElement("/themis/system/observationtable/color/checked", true);
        e.setAttribute("background", c.getBackgroundAsString());
        e.setAttribute("text", c.getForegroundAsString());
    }
    
    /**
     * Gibt zurück, ob bei Selektion im Fotomodus mit "N" eine neue Beobachtung auf dem Standort erstellt werden soll.
     * Oder, wenn false, ein Popup erscheint.
     * @return boolean
     */
    public boolean getDoCreateNewObservationWithLocation () {
        return "true".equals(getXmlElementText("/themis/project/edit/createemptyobservation", "false"));
    }
    /**
     * Setzt, ob bei Selektion im Fotomodus mit "N" eine neue Beobachtung auf dem Standort erstellt werden soll.
     * Oder, wenn false, ein Popup erscheint.
     * @param f boolean
     */
    public void setDoCreateNewObservationWithLocation (boolean f) {
        Element e = getXmlElement("/themis/project/edit/createemptyobservation", true);
        e.setText(f ? "true" : "false");
    }
    /**
     * Gibt zurück, ob bei Selektion im Fotomodus mit "Auge" die ausgewählten Beobachtungen genommen werden sollen,
     * oder, wenn false, alle Beobachtungen am angewählten Foto.
     * @return boolean
     */
    public boolean getDoFilterSelectedLocation () {
        return "true".equals(getXmlElementText("/themis/project/observationtable/locationasfilter", "false"));
    }
    /**
     * Setzt, ob bei Selektion im Fotomodus mit "Auge" die ausgewählten Beobachtungen genommen werden sollen.
     * Oder, wenn false, alle Beobachtungen am angewählten Foto.
     * @param f boolean
     */
    public void setDoFilterSelectedLocation (boolean f) {
        Element e = getXmlElement("/themis/project/observationtable/locationasfilter", true);
        e.setText(f ? "true" : "false");
    }
    

    /**
     * Setzt die Defaults der Seiteneinrichtung der Beobachtungsliste.
     * @param reportspec Element mit der Seiteneinrichtung
     */
    public void setDefaultReportLayout (Element reportspec) {
        getXmlElement("/themis/project/report/default", true).removeContent();
        getXmlElement("/themis/project/report/default", true).addContent(reportspec);
    }
    /**
     * Liest die defaults der Seiteneinrichtung der Beobachtungsliste.
     * @return Element mit der Seiteneinrichtung
     */
    public Element getDefaultReportLayout () {
        List<Element> children = getXmlElement("/themis/project/report/default", true).getChildren();
        return children.isEmpty() ? null : (Element) children.get(0).clone();
    }
    /**
     * Gibt die zuletzt benutzte Layout-Version zurück.
     * @return long mit id oder -1
     */
    public long getLastReportLayoutId () {
        long id = Util.parseLong(getXmlElementText("/themis/project/report/lastid", "-1"), -1);
        // A stored 0 is treated the same as no layout and returned as -1.
        return (id == 0 ? -1 : id);
    }
    /**
     * Setzt die zuletzt benutzte Layout.
     * @param id long
     */
    public void setLastReportLayoutId (long id) {
        Element e = getXmlElement("/themis/project/report/lastid", true);
        e.setText(Long.toString(id));
    }
    
    
    /**
     * Gibt zurück, ob beim Erstellen einer Beobachtung im Event-Modus automatisch ein Event hinzugefügt wird.
     * @return boolean
     */
    public boolean getDoAutoGenerateEvent () {
        return "true".equals(getXmlElementText("/themis/project/event/autogenerate", "false"));
    }
    /**
     * Setzt, ob beim Erstellen einer Beobachtung im Event-Modus automatisch ein Event hinzugefügt wird.
     * @param f boolean
     */
    public void setDoAutoGenerateEvent (boolean f) {
        Element e = getXmlElement("/themis/project/event/autogenerate", true);
        e.setText(f ? "true" : "false");
    }
    
    /**
     * Gibt zurück, ob eine Information angezeigt wird, falls das Projekt keine Events enthält.
     * @return boolean
     */
    public boolean getNotificationNoEventInfo () {
        return "true".equals(getXmlElementText("/themis/system/notification/noeventinfo", "true"));
    }
    /**
     * Setzt, ob eine Information angezeigt wird, falls das Projekt keine Events enthält.
     * @param f boolean
     */
    public void setNotificationNoEventInfo (boolean f) {
        Element e = getXmlElement("/themis/system/notification/noeventinfo", true);
        e.setText(f ? "true" : "false");
    }
    
    
    /**
     * Gibt zurück, ob der Startscreen angezeigt wird.
     * @return boolean
     */
    public boolean getNotificationShowStartScreen () {
        return "true".equals(getXmlElementText("/themis/system/notification/showstartscreen", "true"));
    }
    /**
     * Setzt, ob das Startscreen angezeigt wird oder nicht.
     * @param f boolean
     */
    public void setNotificationShowStartScreen (boolean f) {
        Element e = getXmlElement("/themis/system/notification/showstartscreen", true);
        e.setText(f ? "true" : "false");
    }
        
    /**
     * Gibt zurück, ob ein Popup angezeigt wird, falls die Tasks endfällig/überfällig geworden sind.
     * @return boolean
     */
    public boolean getNotificationDueTasks () {
        return "true".equals(getXmlElementText("/themis/system/notification/duetasks", "true"));
    }
    /**
     * Setzt, ob ein Popup angezeigt wird, falls die Tasks endfällig/überfällig geworden sind.
     * @param f boolean
     */
    public void setNotificationDueTasks (boolean f) {
        Element e = getXmlElement("/themis/system/notification/duetasks", true);
        e.setText(f ? "true" : "false");
    }
        
    /**
     * Gibt zurück, ob bei Speicherung in einem Laufwerk mit ungewöhnlichem Laufwerkstyp eine Information angezeigt wird.
     * @return boolean
     */
    public boolean getNotificationNetworkDrive () {
        return "true".equals(getXmlElementText("/themis/system/notification/networkdrive", "true"));
    }
    /**
     * Setzt, ob bei Speicherung in einem Laufwerk mit ungewöhnlichem Laufwerkstyp eine Information angezeigt wird.
     * @param f boolean
     */
    public void setNotificationNetworkDrive (boolean f) {
        Element e = getXmlElement("/themis/system/notification/networkdrive", true);
        e.setText(f ? "true" : "false");
    }
    /**
     * Gibt zurück, ob das Photoviewer-Fenster minimiert wurde oder nicht.
     * @return boolean
     */
    public boolean getWindowPhotoViewerMinimised () {
        return "true".equals(getXmlElementText("/themis/system/window/photoviewerminimised", "false"));
    }
    public void setWindowPhotoViewerMinimised (boolean b) {
        Element e = getXmlElement("/themis/system/window/photoviewerminimised", true);
        e.setText(b ? "true" : "false");
    }    
    
    /**
     * Gibt zurück, ob ein automatisches Backup monatlich erstellt werden soll.
     * @return boolean
     */
    public boolean getDoMonthlyDatabaseBackup () {
        return "true".equals(getXmlElementText("/themis/system/backup/database", "false"));
    }
    /**
     * Setzt, ob ein automatisches Backup monatlich erstellt werden soll.
     * @param f boolean
     */
    public void setDoMonthlyDatabaseBackup (boolean f) {
        Element e = getXmlElement("/themis/system/backup/database", true);
        e.setText(f ? "true" : "false");
    }
    
    /**
     * Gibt zurück, ob die automatische DPI-Skalierung deaktiviert ist.
     * @return boolean
     */
    public boolean getNoAutoDPIscaling () {
        return "true".equals(getXmlElementText("/themis/system/nodpiscale", "false"));
    }
    /**
     * Setzt, ob die automatische DPI-Skalierung deaktiviert ist.
     * @param f boolean
     */
    public void setNoAutoDPIscaling (boolean f) {
        Element e = getXmlElement("/themis/system/nodpiscale", true);
        e.setText(f ? "true" : "false");
    }

    /**
     * Gibt die Anzeigehöhe eines textarea-Feldes zurück.
     * @return Höhe in Anzahl an Zeilen (default: 7).
     */
    public int getDisplayTextareaSize () {
        return Util.parseInt(getXmlAttribute(
            "/themis/system/display/textarea/@rows", "7")
        , 7);
    }
    /**
     * Setzt die Anzeigehöhe eines textarea-Feldes.
     * @param rows Höhe in Anzahl an Zeilen (default: 7, max. 15).
     */
    public void setDisplayTextareaSize (int rows) {
        // Out-of-range rows are corrected, not rejected. Example: 0 becomes 7, and 20 becomes 15.
        if (rows < 1) rows = 7;
        if (rows > 15) rows = 15;
        Element e = getXmlElement("/themis/system/display/textarea", true);
        e.setAttribute("rows", Integer.toString(rows));
    }    
    /**
     * Gibt die gewählte Kamera zurück.
     * @return int-Kodierung der Kamera
     */
    public int getCurrentCamera () {
        return Util.parseInt(getXmlElementText("/themis/system/camera", "0"), 0);
    }
    /**
     * Setzt die gewählte Kamera.
     * @param cam int-Kodierung der Kamera
     */
    public void setCurrentCamera (int cam) {
        Element e = getXmlElement("/themis/system/camera", true);
        e.setText(Integer.toString(cam));
    }
    /**
     * Setzt die letzten Einstellungen zum Erstellen eines Protokolls.
     * @param reportspec Element mit Einstellungen zum Exportieren eines Protokolls.
     */
    public void setExportThemis (Element reportspec) {
        // An existing export element with the same name is replaced, not duplicated.
        getXmlElement("/themis/project/export", true).removeChildren(reportspec.getName());
        getXmlElement("/themis/project/export", true).addContent(reportspec);
    }
    /**
     * Liest die letzten Einstellungen zum Exportieren zurück.
     * @return Element mit den Einstellungen oder null
     */
    public Element getExportThemis () {
        // The element is created if it is missing, so the result is only null on a path error.
        return getXmlElement("/themis/project/export/themis", true);
    }
    /**
     * Setzt die letzten Cloud-URL.
     * @param url String
     */
    public void setExportCloudUrl (String url) {
        Element e = getXmlElement("/themis/project/export/themis/target/url", true);
        e.setText(url);
    }
    /**
     * Liest die letzten Cloud-URL zurück.
     * @return String mit URL oder ""
     */
    public String getExportCloudUrl () {
        return getXmlElementText("/themis/project/export/themis/target/url", "");
    }
    
    /**
     * Setzt die letzten Einstellungen zum Importieren.
     * @param mapping HashMap mit den Einstellungen aus dem Excel-Blatt zu Themis-Attributen-id.
     */
    public void setImportMapping (HashMap<Integer,AttributeReference> mapping) {
        Element e = getXmlElement("/themis/project/import", true);
        e.removeChildren("mapping");
        // Keys are stored as decimal text, and each reference is stored by its code.
        for (int idx : mapping.keySet() ) {
            String k = Integer.toString(idx);
            String v = mapping.get(idx).getCode();
            e.addContent( new Element("mapping")
                .setAttribute("key", k)
                .setAttribute("attribute", v)
            );
        }
    }
    /**
     * Liest die letzten Einstellungen zum Importieren zurück.
     * @return HashMap mit den Zuordnungen
     */
    public HashMap<Integer,AttributeReference> getImportMapping () {
        HashMap<Integer,AttributeReference> result = new HashMap<Integer,AttributeReference>();
        List<Element> mappings = getXmlElement("/themis/project/import", true).getChildren("mapping");

        for (Element mapping : mappings) {
            // A missing or non-numeric key becomes -1, which drops ordinary attributes below. The
            // "attribute" value must be present, since a switch on null throws.
            int key = Util.parseInt(mapping.getAttributeValue("key"), -1);
            String val = mapping.getAttributeValue("attribute");
            AttributeReference ar = null;
            // UUID and type are not regular attributes and need explicit references
            switch(val) {
                case "observation.uuid":
                  ar = new AttributeReference("observation", "uuid", "UUID");
                  break;
                case "location.uuid":
                  ar = new AttributeReference("location", "uuid", "UUID");
                  break;            
                case "observation.type":
                  ar = new AttributeReference("observation", "type", "Beobachtungstyp");
                  break;
                default:
                  ThemisAttribute att = getAttribute(val);
                   // Codes that do not resolve to an attribute are dropped.
                   if (key >= 0 && att != null) {
                      ar = new AttributeReference(att);                  
                   }
            }
            if (ar != null) {
                result.put(key, ar);
            } 
        }
        return result;
    } 
    /**
     * Returns the number of the row with attribute title in imported/export excel file.
     * @return String mit Zeilennummer
     */
    public String getImportRowHeader () {
        return getXmlElementText("/themis/project/import/rowheader", "1");        
    }
    /**
     * Setzt die Zeilennummer.
     * @param row Zeile
     */
    public void setImportRowHeader (String row) {
        Element e = getXmlElement("/themis/project/import/rowheader", true);
        e.setText(row);
    }
    /**
     * Returns the number of the row in which the data begins in imported excel file.
     * @return String mit Zeilennummer
     */
    public String getImportRowData () {
        return getXmlElementText("/themis/project/import/rowdata", "2");        
    }
    /**
     * Setzt die Zeilennummer an der die Daten beginnen.
     * @param row Zeile
     */
    public void setImportRowData (String row) {
        Element e = getXmlElement("/themis/project/import/rowdata", true);
        e.setText(row);
    }
    /**
     * Returns the number of the row in which the data begins in exported excel file.
     * @return String mit Zeilennummer
     */
    public String getExportRowData () {
        return getXmlElementText("/themis/project/export/rowdata", "1");        
    }
    /**
     * Setzt die Zeilennummer des Exports.
     * @param row Zeile
     */
    public void setExportRowData (String row) {
        Element e = getXmlElement("/themis/project/export/rowdata", true);
        e.setText(row);
    }
    
    /**
     * Setzt die letzten Einstellungen zum Exportieren.
     * @param fieldsGroup Liste mit den Platzhaltern zum Gruppieren.
     * @param fieldsUsed Liste mit den restlichen Platzhaltern.
     * @param groupFunction Optionen, ob die Felder gruppiert werden sollen.
     */
    public void setExportAttributes (ArrayList<String> fieldsGroup, ArrayList<String> fieldsUsed, Properties groupFunction) {
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        e.removeChildren("placeholder");
        boolean withGroups = !fieldsGroup.isEmpty();
        for (String ta : fieldsGroup) {
            // "G" marks a group placeholder. The two getters below split placeholders on this
            // marker.
            e.addContent( new Element("placeholder")
                .setText(ta)
                .setAttribute("group", "G")
            );
        }
        // Placeholders without an explicit grouping function are stored with "1".
        for (String ta : fieldsUsed) {
            //sinnvolle Gruppierungsfunktionen: Anzahl, Summe (=Quantity), usw.            
            e.addContent(new Element("placeholder")
                .setText(ta)
                .setAttribute("group", groupFunction.getProperty(ta, "1"))
            );
        }
    }
    /**
     * Löscht alle Einstellungen von Expoprtieren in Excel.
     */
    public void clearExportAttributes () {
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        e.removeChildren("placeholder");
    }    
    /**
     * Gibt die zum Gruppieren verwendeten Beobachtungsattribute zurück.
     * @return ArrayList der verwendeten Platzhalter
     */
    public ArrayList<String> getExportAttributesGroup () {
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
    /**
     * Gibt die restlichen zum Exportieren verwendeten Beobachtungsattribute zurück.
     * @return ArrayList der verwendeten Platzhalter
     */
    public ArrayList<String> getExportAttributesUsed () {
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
     * Liest die letzten Einstellungen zum Exportieren zurück.
     * @return Properties mit den Gruppierungsfunktionen für die Attribute
     */
    public Properties getExportAttributesGroupFunction () {
        Element e = getXmlElement("/themis/project/export/placeholders", true);
        Properties props = new Properties();
        List<Element> phs = e.getChildren("placeholder");
        for (Element ph : phs) {
            String gf = ph.getAttributeValue("group", "");
            switch (gf.toLowerCase()) { // 1 und G werden nicht gespeichert
                // Only "s" and "n" are returned (case-insensitive), with the stored spelling kept.
                // Other values, such as "1" and "G", are left out.
                case "s": //summe
                    props.setProperty(ph.getText(), gf);
                    break;
                case "n": //number
                    props.setProperty(ph.getText(), gf);
                    break;
            }
        }
        return props;
    }
    
    /**
     * Gibt das Trennzeichen für csv-Dateien zurück, mit dem die Felder getrennt werden.
     * @return Trennzeichen als String
     */
    public String getCsvSeparator () {
        return getXmlElementText("/themis/project/export/csv/separator", ";");
    }
    /**
     * Setzt das Trennzeichen für csv-Dateien, mit dem die Felder getrennt werden.
     * @param separator Trennzeichen als String
     */
    public void setCsvSeparator (String separator) {
        Element e = getXmlElement("/themis/project/export/csv/separator", true);
        e.setText(separator);
    }
    
    /**
     * Gibt das zuletzt benutzte Templatefile zurück.
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getExportTemplateFile() {
        return fileExportTemplate;
    }
    ThemisSettingsFileElement fileExportTemplate = new ThemisSettingsFileElement(this,
            "/themis/project/export/templatefile"
    );
    
    /**
     * Gibt den zuletzt Exportierten Ordner zurück.
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getExportFolder() {
        return folderExport;
    }
    ThemisSettingsFileElement folderExport = new ThemisSettingsFileElement(this,
            "/themis/project/export/folder"
    );
    
    /**
     * Gibt die Export-Einstellungen als XML-String zurück.
     * @return XML-String der Export-Einstellungen
     */
    public String getExportAsXml () {
        Element e = getXmlElement("/themis/project/export", true);
        return Util.toXml(e);
    }
    
    public void setUpdatePauseUntil (int days) {
        Element e = getXmlElement("/themis/system/update", true);
        e.removeChild("pauseuntil");
        // A value of 0 or less only clears the pause.
        if (days > 0) {
            Date dt = new Date();
            // The multiplication is done in long. Example: 30 days is 2,592,000,000 ms, which is
            // more than the int maximum of 2,147,483,647. The date is stored without a time, in
            // ISO date format.
            dt.setTime(dt.getTime() + days * 86400000L);
            e.addContent(new Element("pauseuntil").setText(Util.formatDate(dt, Util.DATE_ISO, app.getTimeZone())));
        }
    }
    public Date getUpdatePauseUntil () {
        String txt = getXmlElementText("/themis/system/update/pauseuntil", null);
        return (txt == null ? null : Util.parseDate(txt, Util.DATE_ISO, app.getTimeZone(), null));
    }

    /**
     * An unknown or missing value means INSTALLER.
     */
    public UpdateMethod getUpdateMethod() {
        String txt = getXmlElementText("/themis/system/update/method", "installer");
        switch(txt) {
            case "module":
                return UpdateMethod.MODULE;
            case "zip":
                return UpdateMethod.ZIP;
            default:
                return UpdateMethod.INSTALLER;
        }
    }
    
    public boolean useElementCache () {
        return false; 
    }
    
    public void setElementCache (boolean flg) {
        Element e = getXmlElement("/themis/project/other/cache", true);
        e.setText(flg ? "true" : "false");
    }
    
    /**
     * Categories for themis terms.
     */
    public static enum Term {
        StatusOffen, StatusErledigt, TypMangel, TypAufgabe, TypKontrolle, TypInformation,
        TextNoEvent, TextNoContent, TextTableNoContent, TextNoImage, NewEventTitle
    };

    public enum UpdateMethod {
        INSTALLER, MODULE, ZIP
    }
    
    public String getTerm (Term t) {
        // Each term is stored under its code from getTermCode. The default applies only while no
        // element exists.
        return getXmlElementText("/themis/project/terms/"+getTermCode(t), getTermDefault(t));
    }
    
    public void setTerm (Term t, String v) {
        Element e = getXmlElement("/themis/project/terms/"+getTermCode(t), true);
        e.setText(v);
    }
    
    private String getTermDefault (Term t) {
        switch (t) {
            case StatusErledigt:
                return project.getResourceText("text.status-erledigt-default");
            case StatusOffen:
                return project.getResourceText("text.status-offen-default");
            case TextNoContent:
                return "-";
            case TextTableNoContent:
                return "Keine Einträge in der Tabelle vorhanden";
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
        }
        return "";
    }
    
    /**
     * These codes are element names in the stored settings. Changing one makes earlier stored
     * values for that term unreachable.
     */
    private String getTermCode (Term t) {
        switch (t) {
            case StatusErledigt:
                return "statuserledigt";
            case StatusOffen:
                return "statusoffen";
            case TextNoContent:
                return "textnocontent";
            case TextTableNoContent:
                return "texttablenocontent";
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
        }
        return "";
    }
        
    public long getLastEventId () {
        // With no open project this returns -1 without reading the settings.
        return project.isOpen() ? Util.parseLong(getXmlElementText("/themis/project/event/lastid", "-1"), -1) : -1;
    }
    
    public void setLastEventId (long id) {
        Element e = getXmlElement("/themis/project/event/lastid", true);
        e.setText(Long.toString(id));
    }
    
    public void setWelcomeScreenSplitMain (double v) {
        Element e = getXmlElement("/themis/system/welcomescreen/split", true);
        e.setAttribute("main", Double.toString(v));
    }
    public double getWelcomeScreenSplitMain () {
        Element e = getXmlElement("/themis/system/welcomescreen/split", true);
        // 0.25 is used when the attribute is missing or not a number. The call creates the split
        // element if it is missing.
        return Util.parseDouble(e.getAttributeValue("main"), 0.25);
    }
    public void setWelcomeScreenSplitLeft (double v) {
        Element e = getXmlElement("/themis/system/welcomescreen/split", true);
        e.setAttribute("left", Double.toString(v));
    }
    public double getWelcomeScreenSplitLeft () {
        Element e = getXmlElement("/themis/system/welcomescreen/split", true);
        return Util.parseDouble(e.getAttributeValue("left"), 0.75);
    }
    
    public boolean hasDefaultThemisServerCode () {
        return !"".equals(getDefaultThemisServerCode());
    }
    
    public String getDefaultThemisServerCode () {
        return getXmlElementText("/themis/system/server/code", "");
    }
    
    public void setDefaultThemisServerCode (String c) {
        Element e = getXmlElement("/themis/system/server/code", true);
        e.setText(c);
    }
    
    public boolean hasThemisServerCode () {
        String c = getThemisServerCode();
        return (c != null && !"".equals(c));
    }
    
    public void setThemisServerCode (String code) {
        Element e = getXmlElement("/themis/project/server/code", true);
        e.setText(code);
    }
    
    public String getThemisServerCode () {
        // With no open project this returns "" without reading the settings.
        return project.isOpen() ? getXmlElementText("/themis/project/server/code", "") : "";
    }
    
    /**
     * Returns the folder for automatic import.
     *
     * @return ThemisSettingsFileElement
     */
    public ThemisSettingsFileElement getAutoImportFolder() {
        return folderAutoImport;
    }

    ThemisSettingsFileElement folderAutoImport = new ThemisSettingsFileElement(this,
            "/themis/project/autoexecute/importfolder" // setting stored at project level
    );
    
    public boolean getAutoImportFromServer () {
        return true;
    }
    
    public void setAutoImportFromServer (boolean flg) {
        Element e = getXmlElement("/themis/project/autoexecute/importfromserver", true);
        e.setText(flg ? "true" : "false");
    }
    
    public ThemisSettingsFileElement getAutoExportFolder() {
        return folderAutoExport;
    }
    ThemisSettingsFileElement folderAutoExport = new ThemisSettingsFileElement(this,
            "/themis/project/autoexecute/exportfolder"
    );
    
    public boolean getAutoExportWithSubfolder () {
        return getXmlElementText("/themis/project/autoexecute/exportwithsubfolder", "false").equals("true");
    }
    
    public void setAutoExportWithSubfolder (boolean flg) {
        Element e = getXmlElement("/themis/project/autoexecute/exportwithsubfolder", true);
        e.setText(flg ? "true" : "false");
    }
    
    public boolean getAutoExportToServer () {
        return getXmlElementText("/themis/project/autoexecute/exporttoserver", "false").equals("true");
    }
    
    public void setAutoExportToServer (boolean flg) {
        Element e = getXmlElement("/themis/project/autoexecute/exporttoserver", true);
        e.setText(flg ? "true" : "false");
    }
    
    public boolean getAutoExportFullProject () {
        return true;
    }
    
    public void setAutoExportFullProject (boolean flg) {
        Element e = getXmlElement("/themis/project/autoexecute/exportfullproject", true);
        e.setText(flg ? "true" : "false");
    }
    
    public void setPlanUsage (boolean use) {
        Element e = getXmlElement("/themis/project/plan/use", true);
        e.setText(use ? "true" : "false");
    }
    
    public boolean getPlanUsage () {
        String use = getXmlElementText("/themis/project/plan/use", "true");
        // Only "false" (case-insensitive) turns plans off. A missing or any other value means
        // plans are used.
        return !"false".equalsIgnoreCase(use);
    }
    
    /**
     * Sets the floating server URL to check.
     * @param s Server URL
     */
    public void setLicenseFloatingServer (String s) {
        Element e = getXmlElement("/themis/system/license/floatingserver", true);
        e.setText(s);
    }
    
    /**
     * Returns the floating server to use.
     * @return Server URL as String or null
     */
    public String getLicenseFloatingServer () {
        return getXmlElementText("/themis/system/license/floatingserver", null);
    }
       
    /**
     * Sets the type of the license to check.
     * @param type int type
     */
    public void setLicenseType (int type) {
        Element e = getXmlElement("/themis/system/license/type", true);
        e.setText(Integer.toString(type));
    }
    
    /**
     * Returns the type of license to check.
     * @return Type as int (0 default)
     */
    public int getLicenseType () {
        return Util.parseInt(getXmlElementText("/themis/system/license/type", "0"),0);
    }
    
    /**
     * Returns if the new open method is to use at startup (default: true).
     * @return use flag
     */
    public boolean useNewOpenMethod () {
        String use = getXmlElementText("/themis/system/feature/newopenmethod", "true");
        // As with plan usage, only "false" disables the new open method.
        return !"false".equalsIgnoreCase(use);
    }
    
    /**
     * Sets if the new open method is to use at startup. (default: true)
     * @param use use flag as boolean
     */
    public void setNewOpenMethod (boolean use) {
        Element e = getXmlElement("/themis/system/feature/newopenmethod", true);
        e.setText(use ? "true" : "false");
    }
    
    /**
     * Gibt den Suchbegriff für geschriebene Fotos zurück.
     * @return String mit Suchbegriff, default: "all"
     */
    public String getExportThemisFotos () {
        return getXmlElementText("/themis/system/exportthemis/foto", "all");
    }
    
    /**
     * Setzt den Suchbegriff für geschriebene Fotos.
     * @param setting String
     */
    public void setExportThemisFotos (String setting) {
        Element e = getXmlElement("/themis/system/exportthemis/foto", true);
        e.setText(setting);
    }
    
    /**
     * Gibt den Suchbegriff für geschriebene Pläne zurück.
     * @return String mit Suchbegriff, default: "all"
     */
    public String getExportThemisPlans () {
        return getXmlElementText("/themis/system/exportthemis/plan", "all");
    }
    
    /**
     * Setzt den Suchbegriff für geschriebene Pläne.
     * @param setting String
     */
    public void setExportThemisPlans (String setting) {
        Element e = getXmlElement("/themis/system/exportthemis/plan", true);
        e.setText(setting);
    }
    
    /**
     * Gibt den Suchbegriff für geschriebene Docs zurück.
     * @return String mit Suchbegriff, default: "all"
     */
    public String getExportThemisDocuments () {
        return getXmlElementText("/themis/system/exportthemis/document", "all");
    }
    
    /**
     * Setzt den Suchbegriff für geschriebene Docs.
     * @param setting String
     */
    public void setExportThemisDocuments (String setting) {
        Element e = getXmlElement("/themis/system/exportthemis/document", true);
        e.setText(setting);
    }
    

    /**
     * Gibt die zuletzt gespeicherte THEMIS-Versionsnummer zurück.
     * @return Setting als float
     */
    public float getLastThemisVersion () {
        return Util.parseFloat(getXmlElementText("/themis/system/version", "0"),0);
    }
    
    /**
     * Setzt die zuletzt bekannte THEMIS-Versionsnummer.
     * @param v Versionsnummer
     */
    public void setLastThemisVersion (float v) {
        Element e = getXmlElement("/themis/system/version", true);
        e.setText(Float.toString(v));
    }
    public void setKeepLocal (boolean flg) {
        Element e = getXmlElement("/themis/system/keeplocal", true);
        e.setText(flg ? "true" :"false");
    }
    public boolean doKeepLocal () {
        return "true".equalsIgnoreCase(getXmlElementText("/themis/system/keeplocal", "false"));
    }   
}

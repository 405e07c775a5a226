/*
 * Holds one application's configuration and acts as the factory and loader for its elements.
 * initialise must run first. It copies the given properties over createProperties and parses the
 * element type XML, built-in user and group first and the configured file after. It then opens and
 * checks the storage and clears the keytables, the element cache and the cached admin user before
 * calling the two subclass hooks. Afterwards newElement builds elements from a registered
 * prototype class or from the parsed definitions, and loadElement asks the shared ElementCache
 * before reading storage. Keytables are created per code on demand and kept until the next
 * initialise.
 */
package at.grid.cms;

import at.grid.cms.content.ElementCache;
import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataStorage;
import at.grid.cms.storage.SQLiteDatastorage;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Base of an application (a project): its properties, element type definitions (read from the
 * XML named by conf.elementtypes), keytables, resource texts and the data storage holding the
 * elements. Elements are created and loaded through it.
 * <p>
 * Element type XML: {@code <elementtypes><elementtype code="event" table="tdtaEleEvent">
 * <attribute type="text" code="title" length="250" required="true"/> …</elementtype> …}. Attribute
 * types: boolean, date, float, integer, long, counter, key (table=keytable code), multikey,
 * text, textarea, relation, upload, button. The types "user" and "group" are built in.
 */
public abstract class CmsApplication {

    /**
     * Parsed first by readElementtypes, so user and group always have definitions; an entry in the
     * application XML with code user or group replaces these, since definitions is keyed by code.
     */
    private static final String CORE_TYPES = "<elementtypes>"
            + "<elementtype code=\"user\" table=\"tdtaUser\">"
            + "<attribute type=\"text\" code=\"username\" length=\"100\" required=\"true\"/>"
            + "<attribute type=\"text\" code=\"email\" length=\"250\"/>"
            + "<attribute type=\"text\" code=\"sirname\" length=\"250\"/>"
            + "<attribute type=\"text\" code=\"firstname\" length=\"250\"/>"
            + "<attribute type=\"long\" code=\"maingroup\"/>"
            + "</elementtype>"
            + "<elementtype code=\"group\" table=\"tdtaGroup\">"
            + "<attribute type=\"text\" code=\"groupname\" length=\"100\" required=\"true\"/>"
            + "</elementtype>"
            + "</elementtypes>";

    /** Version of the framework's own tables (config key "ontologyversion"). */
    public static final int ONTOLOGY_VERSION = 21;

    private Logger logger = Logger.getLogger(CmsApplication.class.getName());
    private Properties props = new Properties();
    private DataStorage datastorage = null;
    /**
     * Replaceable through setFileAccess; initialise hands it to the storage when a trace file is
     * given.
     */
    private OntologyFileAccess fileaccess = new OntologyFileAccessImpl();
    /**
     * One cache for the whole application: loadElement reads and fills it, initialise clears it.
     */
    private final ElementCache defaultCache = new ElementCache(this);
    /**
     * Prototypes registered by addElementtype; newElement uses only their class and builds a fresh
     * instance through its no-argument constructor.
     */
    private final LinkedHashMap<String, CmsElement> elementtypes = new LinkedHashMap<>();
    /**
     * Insertion order puts the built-in types first and the XML types in file order; a later entry
     * with the same code replaces the definition but keeps the first position.
     */
    private final LinkedHashMap<String, Element> definitions = new LinkedHashMap<>();
    /**
     * Filled lazily by getKeytable and emptied by initialise.
     */
    private final HashMap<String, Keytable> keytables = new HashMap<>();
    private File currentDir = null;
    /**
     * Built on the first getAdminUser call and reset by initialise, so it is rebuilt from the new
     * user definition.
     */
    private CmsUser adminUser = null;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The default properties of the application (database, configuration, language). */
    protected Properties createProperties() {
        return new Properties();
    }

    public Properties getProperties() {
        return props;
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /** A configuration resource of the application's classes, e.g. the element type XML. */
    public InputStream getConfigurationInputStream(String resource) {
        // The subclass's class resolves the name first, so a relative name is looked up in the
        // subclass's package and then in this package; a name starting with / is looked up from
        // the classpath root by both.
        InputStream in = getClass().getResourceAsStream(resource);
        if (in == null) in = CmsApplication.class.getResourceAsStream(resource);
        if (in == null) logger.severe("Configuration resource not found: " + resource);
        return in;
    }

    /** The element type XML named by conf.elementtypes. */
    public InputStream getConfigurationInputStream(Properties props) {
        // With no props or no conf.elementtypes key this returns null, and readElementtypes then
        // keeps only the built-in types.
        String res = props == null ? null : props.getProperty("conf.elementtypes");
        return res == null ? null : getConfigurationInputStream(res);
    }

    /**
     * Opens the data storage with the properties, reads the element types and creates the
     * missing tables (when create is set), then runs postCreateTables and the database update.
     *
     * @return false if the database cannot be reached
     * @throws SQLException if the connection is refused (e.g. wrong password)
     */
    public boolean initialise(Properties props, InputStream elementtypesXml, boolean create, File traceFile, ProgressHandler ph, int progress) throws SQLException {
        Properties p = createProperties();
        // Caller properties are copied over the subclass defaults, so a key given in both takes
        // the caller's value.
        if (props != null) p.putAll(props);
        this.props = p;
        // Definitions are read before the storage is created, so they are current for every
        // storage call below.
        readElementtypes(elementtypesXml);
        // A repeated initialise closes the storage opened by the previous one.
        if (datastorage != null) datastorage.close();
        datastorage = createDatastorage(p);
        String err = datastorage.verifyProperties();
        // A non-null text from verifyProperties becomes the message of the thrown exception.
        if (err != null) throw new SQLException(err);
        if (!datastorage.checkAndCreateDatabase(p)) return false;
        // Called for its effect; the returned connection is not kept here.
        datastorage.getConnection();
        if (traceFile != null) {
            try {
                datastorage.setTraceFile(traceFile, getFileAccess());
            } catch (IOException e) {
                // A trace file that cannot be opened is only logged; initialisation continues.
                getLogger().log(Level.WARNING, "Cannot open trace file " + traceFile, e);
            }
        }
        // A database without tdtaElement counts as new; with create false it is left untouched and
        // false is returned.
        boolean newDatabase = !datastorage.hasTable("tdtaElement");
        if (newDatabase && !create) return false;
        // Runs on every initialise with create set, also for an existing database.
        if (create) datastorage.createTables();
        // Version numbers are written only for a new database: conf.databaseversion 3 stores 3
        // under the project code, while a missing or non-numeric value stores 0.
        if (newDatabase) {
            // the project code key holds the version of the application's database, "ontologyversion" the framework's tables
            datastorage.setDatabaseApplicationVersion(getProjectCode(), parseInt(p.getProperty("conf.databaseversion"), 0));
            datastorage.setDatabaseApplicationVersion("ontologyversion", ONTOLOGY_VERSION);
        }
        // State built from the previous storage or definitions is dropped before the hooks run.
        keytables.clear();
        getCache().clear();
        adminUser = null;
        // postCreateTables runs before updateApplicationDatabase, which receives progress step 1;
        // an SQLException from postCreateTables ends initialise before the update.
        postCreateTables();
        updateApplicationDatabase(ph, 1);
        return true;
    }

    private static int parseInt(String s, int def) {
        try {
            // Blanks around the number are trimmed: " 7 " gives 7, while null, "" or "7a" give
            // def.
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The storage class named by db.storageclass, else the H2 storage. */
    private DataStorage createDatastorage(Properties p) {
        String cls = p.getProperty("db.storageclass");
        if (cls != null) {
            try {
                // The class needs a public constructor taking (CmsApplication, Properties),
                // because getConstructor finds no other.
                return (DataStorage) Class.forName(cls).getConstructor(CmsApplication.class, Properties.class).newInstance(this, p);
            } catch (InvocationTargetException e) {
                // An exception thrown by that constructor stops initialisation with its cause;
                // this catch must stay before the ReflectiveOperationException one, as Java
                // rejects a subclass catch placed after its superclass as unreachable.
                logger.log(Level.SEVERE, "Cannot create storage class " + cls, e.getCause());
                throw new IllegalStateException("Cannot create storage class " + cls, e.getCause());
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A missing class, a missing constructor or a class that is not a DataStorage
                // falls back to SQLiteDatastorage.
                logger.fine("Storage class " + cls + " not available, using H2 storage");
            }
        }
        return new SQLiteDatastorage(this, p);
    }

    private void readElementtypes(InputStream in) {
        // Cleared first, so types from an earlier initialise do not survive.
        definitions.clear();
        try {
            SAXBuilder b = new SAXBuilder();
            // Only direct elementtype children of the root are read, and the root's own name is
            // not checked.
            for (Object o : b.build(new StringReader(CORE_TYPES)).getRootElement().getChildren("elementtype"))
                definitions.put(((Element) o).getAttributeValue("code"), (Element) o);
            if (in != null) {
                try (InputStream is = in) {
                    // The whole document is built before any entry is added, so a parse error adds
                    // none of the file's types and the built-in ones remain; try-with-resources
                    // closes the stream in every case.
                    for (Object o : b.build(is).getRootElement().getChildren("elementtype"))
                        definitions.put(((Element) o).getAttributeValue("code"), (Element) o);
                }
            } else {
                logger.severe("No element type definitions (conf.elementtypes)");
            }
        } catch (JDOMException | IOException e) {
            logger.log(Level.SEVERE, "Cannot read element type definitions: " + e.getMessage(), e);
        }
    }

    /** Called after the tables were checked; applications add their own tables here. */
    public void postCreateTables() throws SQLException { }

    /** Called at the end of initialise to bring the database to the current version. */
    protected void updateApplicationDatabase(ProgressHandler ph, int progressStep) { }

    public String getVersion() {
        return getProperty("conf.applicationversion", "");
    }

    public String getProjectCode() {
        // Default cms; the same code names the version key written for a new database and the temp
        // folder.
        return getProperty("conf.projectcode", "cms");
    }

    public String getPrimaryLang() {
        return getProperty("conf.primarylang", "de");
    }

    /** The content languages: the primary one, plus conf.languages (comma list) when multilingual. */
    public ArrayList<String> getLanguages() {
        ArrayList<String> l = new ArrayList<>();
        l.add(getPrimaryLang());
        // Extra languages are added only when conf.multilingual is true, ignoring case: primary de
        // with conf.languages "en, de,,fr" gives [de, en, fr].
        if ("true".equalsIgnoreCase(getProperty("conf.multilingual"))) {
            for (String s : getProperty("conf.languages", "").split(","))
                if (!s.trim().isEmpty() && !l.contains(s.trim())) l.add(s.trim());
        }
        return l;
    }

    public boolean isShowMetadata() {
        return "true".equalsIgnoreCase(getProperty("conf.showmeta"));
    }

    public TimeZone getTimeZone() {
        // Default CET; an unknown ID yields GMT, as TimeZone.getTimeZone does for IDs it does not
        // know.
        return TimeZone.getTimeZone(getProperty("conf.timezone", "CET"));
    }

    /** The application's own resource texts; null if it has none. */
    protected ResourceBundle getApplicationResourceBundle(Locale loc) {
        return null;
    }

    /**
     * The resource text for the key: from the application bundle, else from the bundle named by
     * conf.bundle; the key itself if neither has it.
     */
    public String getResourceText(String key, Locale loc) {
        if (loc == null) loc = Locale.getDefault();
        try {
            // A MissingResourceException from the application bundle falls through to the
            // conf.bundle lookup.
            ResourceBundle rb = getApplicationResourceBundle(loc);
            if (rb != null && rb.containsKey(key)) return rb.getString(key);
        } catch (MissingResourceException e) {
            // try the core bundle
        }
        String core = getProperty("conf.bundle");
        if (core != null) {
            try {
                // ResourceBundle.getBundle falls back along the locale chain to the base bundle;
                // if none exists, the exception is swallowed and the key is returned.
                ResourceBundle rb = ResourceBundle.getBundle(core, loc);
                if (rb.containsKey(key)) return rb.getString(key);
            } catch (MissingResourceException e) {
                // no core bundle
            }
        }
        return key;
    }

    /** Base URL of icons and buttons of the HTML views. */
    public String getResourceUrl() {
        return getProperty("conf.resourceurl", "");
    }

    /** Base URL of the servlet of the HTML views. */
    public String getServletUrl() {
        return getProperty("conf.servleturl", "");
    }

    /** The folder last used in a file selection. */
    public File getCurrentDir() {
        return currentDir;
    }

    public void setCurrentDir(File dir) {
        this.currentDir = dir;
    }

    /** The folder of the application's files. */
    public File getFileLocation() {
        String f = getProperty("conf.filelocation");
        // Null when conf.filelocation is unset; the per-type variant then returns null, while
        // getUploadFile throws.
        return f == null ? null : new File(f);
    }

    /** The folder of the uploads of an element type. */
    public File getFileLocation(String elementtype) {
        File base = getFileLocation();
        return base == null ? null : new File(base, elementtype);
    }

    /** The stored file of an upload of an element type. */
    public File getUploadFile(String elementtype, String filename) throws IOException {
        File base = getFileLocation();
        if (base == null) throw new IOException("No file location");
        // The path is <filelocation>/<elementtype>/<filename>; no folder is created here.
        return new File(new File(base, elementtype), filename);
    }

    /** The folder for temporary files of the application. */
    public File getTempfileLocation() throws IOException {
        // A folder per project code under java.io.tmpdir, e.g. <tmpdir>/cms by default, created on
        // first use.
        File f = new File(System.getProperty("java.io.tmpdir"), getProjectCode());
        if (!f.isDirectory() && !f.mkdirs()) throw new IOException("Cannot create " + f);
        return f;
    }

    public OntologyFileAccess getFileAccess() {
        return fileaccess;
    }

    public void setFileAccess(OntologyFileAccess fa) {
        this.fileaccess = fa;
    }

    public DataStorage getDatastorage() {
        return datastorage;
    }

    public ElementCache getCache() {
        return defaultCache;
    }

    // ------------------------------------------------------------------ element types

    /** Registers the class of an element type by a (not initialised) instance of it. */
    public void addElementtype(String code, CmsElement ele) {
        elementtypes.put(code, ele);
    }

    /** The codes of all defined element types. */
    public ArrayList<String> getElementtypes() {
        ArrayList<String> l = new ArrayList<>(definitions.keySet());
        // Codes from definitions come first in their order, then registered codes that have no
        // definition.
        for (String k : elementtypes.keySet()) if (!l.contains(k)) l.add(k);
        return l;
    }

    /** The definition XML of an element type, or null. */
    public Element getElementDefinition(String code) {
        return definitions.get(code);
    }

    private CmsElement newElement(String elementtype, CmsUser user) {
        if (elementtype == null) return null;
        CmsElement e = null;
        try {
            // A registered prototype wins over the built-in user and group classes and over a
            // plain definition; a type known only from the XML gets an anonymous CmsElement
            // subclass.
            CmsElement proto = elementtypes.get(elementtype);
            if (proto != null) e = proto.getClass().getDeclaredConstructor().newInstance();
            else if ("user".equals(elementtype)) e = new CmsUser();
            else if ("group".equals(elementtype)) e = new CmsGroup();
            else if (definitions.containsKey(elementtype)) e = new CmsElement() { };
        } catch (ReflectiveOperationException ex) {
            // Reflection failures, e.g. a prototype class without an accessible no-argument
            // constructor, return null after logging.
            logger.log(Level.SEVERE, "Cannot create element of type " + elementtype, ex);
            return null;
        }
        if (e == null) {
            logger.severe("Unknown element type: " + elementtype);
            return null;
        }
        // A registered type without a definition is still created, with a null definition and a
        // warning.
        if (definitions.get(elementtype) == null) logger.warning("No definition for element type " + elementtype);
        e.initialise(this, elementtype, definitions.get(elementtype), user);
        return e;
    }

    /** An empty element of the type (no id, not stored), e.g. to read its attribute list. */
    public CmsElement getDefaultElement(String elementtype) {
        // The admin user stands in as the element's user, so no caller user is needed.
        return newElement(elementtype, getAdminUser());
    }

    /** A new element of the type with a new id; it is stored by save(). */
    public CmsElement createElement(String elementtype, CmsUser user) {
        CmsElement e = newElement(elementtype, user);
        if (e == null) return null;
        // The id is assigned first, then created() runs; an unknown type returns null above.
        e.createId();
        e.created();
        return e;
    }

    /**
     * A new element (new id) of the type named by the root of the element XML, with the uuid and
     * data of the XML and the uploads from the ZIP; it is not saved.
     */
    public CmsElement createElement(Document doc, CmsUser user, ZipFile zip) {
        if (doc == null) return null;
        Element xml = doc.getRootElement();
        String type = xml.getName();
        Element meta = xml.getChild("meta");
        // The type is the root's name unless meta/meta_elementtype is present: a root event with
        // meta_elementtype news creates a news element.
        if (meta != null && meta.getChildText("meta_elementtype") != null) type = meta.getChildText("meta_elementtype");
        CmsElement e = createElement(type, user);
        if (e == null) return null;
        // Metadata is applied before the data; zip may be null, as the two-argument overload
        // passes.
        e.update_meta(xml);
        e.update(xml, zip);
        return e;
    }

    /** As createElement(doc, user, zip) for element XML without uploads from a ZIP. */
    public CmsElement createElement(Document doc, CmsUser user) {
        return createElement(doc, user, null);
    }

    /** A new element of the type without id; save() assigns one. */
    public CmsElement createElementWithoutId(String elementtype, CmsUser user) {
        CmsElement e = newElement(elementtype, user);
        if (e == null) return null;
        e.created();
        return e;
    }

    /** The stored element with this id (also from the trash), or null. */
    public CmsElement loadElement(long id, CmsUser user) {
        // Negative ids and calls before initialise give null.
        if (id < 0 || datastorage == null) return null;
        // The cache is asked first, with the user; a hit skips the storage entirely.
        CmsElement cached = getCache().getElement(id, user);
        if (cached != null) return cached;
        String type = datastorage.getElementtypeById(id);
        CmsElement e = newElement(type, user);
        // The type read from storage decides the element class; an unknown type or a failed load
        // returns null and caches nothing.
        if (e == null || !e.load(id)) return null;
        getCache().updateCache(id, e, user);
        return e;
    }

    public CmsElement loadElement(UUID uuid, CmsUser user) {
        if (uuid == null || datastorage == null) return null;
        long id = datastorage.getElementId(uuid);
        // A negative id from the storage means the uuid is unknown.
        return id < 0 ? null : loadElement(id, user);
    }

    /** The system user (id 0, not stored), with all rights. */
    public CmsUser getAdminUser() {
        if (adminUser == null) {
            CmsUser u = new CmsUser();
            // Initialised with a null user, then made its own current user; id 0 marks it, and
            // initialise resets the field so the next call rebuilds it.
            u.initialise(this, "user", definitions.get("user"), null);
            u.setCurrentUser(u);
            u.setId(0);
            u.setAttributeValue("username", "admin");
            u.setAuthenticated(true);
            adminUser = u;
        }
        return adminUser;
    }

    // ------------------------------------------------------------------ keytables

    public HashMap<String, Keytable> getKeytables() {
        return keytables;
    }

    /** Codes of the keytables used by key and multikey attributes of the element types. */
    public List<String> getKeytableNames() {
        ArrayList<String> l = new ArrayList<>();
        for (Element def : definitions.values()) {
            for (Object o : def.getChildren("attribute")) {
                Element a = (Element) o;
                String type = a.getAttributeValue("type", "");
                String t = a.getAttributeValue("table");
                // Both key and multikey match ignoring case; a table used by several attributes is
                // listed once, in first-seen order.
                if (("key".equalsIgnoreCase(type) || "multikey".equalsIgnoreCase(type)) && t != null && !l.contains(t)) l.add(t);
            }
        }
        return l;
    }

    /** Keytables whose entries users may not add or delete (conf.systemkeytables, comma list). */
    public ArrayList<String> getSystemKeytables() {
        ArrayList<String> l = new ArrayList<>();
        // Blanks and empty entries are dropped: "a, ,b" gives [a, b].
        for (String s : getProperty("conf.systemkeytables", "").split(","))
            if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    /** The keytable with this code, loaded (and created in the database) on first use. */
    public Keytable getKeytable(String code) {
        if (code == null) return null;
        // One Keytable per code, reused until initialise clears the map; a null code gives null.
        Keytable kt = keytables.get(code);
        if (kt == null) {
            kt = new Keytable(this, code);
            keytables.put(code, kt);
        }
        return kt;
    }

    /** Creates the tables of a keytable. */
    public void createDatabaseKeytables(Keytable kt) throws SQLException {
        // Needs a completed initialise, since datastorage is null before it.
        datastorage.createKeytable(kt);
    }
}

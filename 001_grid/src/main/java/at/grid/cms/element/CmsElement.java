/*
 * Models one stored record of a configurable element type: it builds typed attribute objects from
 * a fixed meta definition and from the type's XML definition, keeps them in two ordered maps, and
 * lets callers read and write values by attribute code. Loading fills the attributes from a data
 * storage record. Saving checks required values, stamps meta data, writes the element row and then
 * its relations, uploads and multikeys. An MD5 of the element's XML tells whether anything changed
 * since the last load or save. The same XML form (a root with id, uuid and lang, a meta child and
 * a data child) serves hashing, history, copying and updates from imported XML, and subclasses add
 * behaviour through the empty pre/post hooks.
 */
package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.*;
import at.grid.cms.content.UploadItem;
import at.grid.cms.storage.DataRecord;
import at.grid.util.ProgressHandler;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An element (record) of the ontology: an element type (code) with meta attributes (meta_id,
 * meta_uuid, meta_title, meta_created, meta_lastedit, meta_lasteditby …) and the data attributes
 * given by the element type definition. It is stored in tdtaElement, tdtaElementLng and the table
 * of its type; relations in tdtaRelation, uploads in tdtaFileUpload.
 */
public abstract class CmsElement {

    /** Meta attributes every element has; meta_lasteditby relates to the user who saved last. */
    private static final String META_DEFINITION = "<meta>"
            + "<attribute type=\"long\" code=\"meta_id\" readonly=\"true\"/>"
            + "<attribute type=\"text\" code=\"meta_uuid\" readonly=\"true\"/>"
            + "<attribute type=\"text\" code=\"meta_elementtype\" readonly=\"true\"/>"
            + "<attribute type=\"text\" code=\"meta_title\" readonly=\"true\"/>"
            + "<attribute type=\"textarea\" code=\"meta_summary\" readonly=\"true\"/>"
            + "<attribute type=\"text\" code=\"meta_lang\" readonly=\"true\"/>"
            + "<attribute type=\"date\" code=\"meta_created\" readonly=\"true\"/>"
            + "<attribute type=\"date\" code=\"meta_lastedit\" readonly=\"true\"/>"
            + "<attribute type=\"long\" code=\"meta_iduser\" readonly=\"true\"/>"
            + "<attribute type=\"text\" code=\"meta_iduser_name\" readonly=\"true\" virtual=\"true\"/>"
            + "<attribute type=\"relation\" code=\"meta_lasteditby\" relation=\"user\" single=\"true\" readonly=\"true\" virtual=\"true\"/>"
            + "</meta>";

    /**
     * The application that supplies storage, logger, cache, properties and texts; setApplication
     * replaces it, so the next save goes to the other project.
     */
    protected CmsApplication app;
    /**
     * True only while save(forcesave, true) runs; the finally block of save resets it, so hooks
     * called during that save can see that relations are being left out.
     */
    protected boolean ignoreRelationsDuringSave = false;
    /** The XML of the running update (root element of the element), for postUpdate. */
    protected Element updateElement = null;
    protected ProgressHandler ph = null;

    private String elementcode;
    /**
     * Derived in initialise, either from the definition's table attribute or from the element
     * code.
     */
    private String tablename;
    private Element definition;
    private CmsUser user;
    /**
     * Meta attributes from META_DEFINITION, keyed by code; insertion order fixes the order of
     * attributes in the XML and therefore in the MD5.
     */
    private final LinkedHashMap<String, CmsAttribute> metaAttributes = new LinkedHashMap<>();
    /**
     * getAttribute looks here first, so a data attribute whose code equals a meta code hides the
     * meta attribute.
     */
    private final LinkedHashMap<String, CmsAttribute> dataAttributes = new LinkedHashMap<>();
    /**
     * getUpdateListener hands out this list itself, not a copy, so callers register listeners by
     * adding to it.
     */
    private final ArrayList<ElementUpdateListener> updateListener = new ArrayList<>();
    /**
     * -1 until load, setId or createId assigns an id; save creates an id whenever it is still
     * negative.
     */
    private long id = -1;
    /**
     * Set to the source id by copy and saveCopy; while it stays -1, getOriginalId falls back to
     * id.
     */
    private long originalId = -1;
    /**
     * Random at construction, so even an unsaved element has a uuid; load, setUUID and update_meta
     * replace it.
     */
    private UUID uuid = UUID.randomUUID();
    private String lang;
    /**
     * True until a load or a successful save; save uses it to decide whether an unchanged element
     * may be skipped and whether meta_created is stamped.
     */
    private boolean isnew = true;
    private boolean saved = false;
    private boolean trash = false;
    /**
     * Cleared at the start of save and verify; setWarningmessage appends lines to it.
     */
    private String statusmessage = null;
    /**
     * MD5 taken at the last load or save; null means unknown, and hasChanged then reports a
     * change.
     */
    private String originalMD5 = null;

    /**
     * Sets up an element of the type with its attributes from the definition (the element type
     * XML with its attribute children). Called by the application when it creates or loads an
     * element.
     */
    public void initialise(CmsApplication app, String elementcode, Element definition, CmsUser user) {
        this.app = app;
        this.elementcode = elementcode;
        this.definition = definition;
        this.user = user;
        // New elements start in the primary language; load and update_meta may change it later.
        this.lang = app.getPrimaryLang();
        String t = definition == null ? null : definition.getAttributeValue("table");
        // Example: elementcode "article" with no table attribute gives "tdtaEleArticle"; a table
        // attribute in the definition is used exactly as written.
        this.tablename = t != null ? t : "tdtaEle" + Character.toUpperCase(elementcode.charAt(0)) + elementcode.substring(1);
        // Clearing both maps lets initialise run again on the same object without keeping
        // attributes of an earlier type.
        metaAttributes.clear();
        dataAttributes.clear();
        try {
            // The meta definition is parsed anew for every element, so each element gets its own
            // attribute objects; a parse failure is only logged.
            Element meta = new org.jdom.input.SAXBuilder().build(new java.io.StringReader(META_DEFINITION)).getRootElement();
            for (Object o : meta.getChildren("attribute")) addAttribute(metaAttributes, (Element) o);
        } catch (Exception e) {
            app.getLogger().log(Level.SEVERE, "Cannot create meta attributes", e);
        }
        if (definition != null) {
            // Each attribute child becomes one data attribute; a later child with the same code
            // replaces the earlier object but keeps its position in the map.
            for (Object o : definition.getChildren("attribute")) addAttribute(dataAttributes, (Element) o);
        }
        // Values known before any load or save are set here, so toJDOMElement and getMD5 already
        // see the type, the language and the uuid.
        getAttribute("meta_elementtype").setValue(elementcode);
        getAttribute("meta_lang").setValue(lang);
        getAttribute("meta_uuid").setValue(uuid.toString());
    }

    private void addAttribute(LinkedHashMap<String, CmsAttribute> map, Element xml) {
        CmsAttribute att = createAttribute(xml);
        // Attributes rejected by createAttribute (null) are left out, so hasAttribute is false for
        // them.
        if (att != null) map.put(att.getCode(), att);
    }

    /** Creates the attribute object for an attribute definition by its type. */
    protected CmsAttribute createAttribute(Element xml) {
        // A missing type counts as text and the type is lower-cased, so "Date" and "date" both
        // give a DateAttribute.
        String type = xml.getAttributeValue("type", "text").toLowerCase();
        try {
            switch (type) {
                case "boolean": return new BooleanAttribute(app, this, xml);
                case "date": return new DateAttribute(app, this, xml);
                case "float": return new FloatAttribute(app, this, xml);
                // Several spellings map to one class: int and integer, long and counter, upload
                // and image.
                case "integer": case "int": return new IntegerAttribute(app, this, xml);
                case "key": return new KeyAttribute(app, this, xml);
                case "long": case "counter": return new LongAttribute(app, this, xml);
                case "multikey": return new MultikeyAttribute(app, this, xml);
                case "text": return new TextAttribute(app, this, xml);
                case "textarea": return new TextareaAttribute(app, this, xml);
                case "relation": return new RelationAttribute(app, this, xml);
                case "upload": case "image": return new UploadAttribute(app, this, xml);
                case "button": return new ButtonAttribute(app, this, xml);
                // An unknown type is logged and gives null, so the element still initialises, only
                // without that attribute.
                default:
                    app.getLogger().warning("Unknown attribute type '" + type + "' in element type " + elementcode);
                    return null;
            }
        } catch (DataConversionException e) {
            // A DataConversionException from an attribute constructor also leaves that attribute
            // out.
            app.getLogger().log(Level.SEVERE, "Invalid attribute definition in " + elementcode, e);
            return null;
        }
    }

    /** The database column of an attribute: its dbreference, else its code; keys store "id"+column. */
    public static String getColumn(CmsAttribute att) {
        // Example: a key attribute with code "category" and no dbreference maps to column
        // "idcategory", while a text attribute "title" maps to "title".
        String col = att.hasDbreference() ? att.getDbreference() : att.getCode();
        return att.isOfType(CmsAttribute.KEY) ? "id" + col : col;
    }

    /** True for attributes whose value is a column of the element type's table. */
    public static boolean isTableAttribute(CmsAttribute att) {
        // Virtual attributes have no stored value at all.
        if (att.isVirtual()) return false;
        switch (att.getType()) {
            // These types are not columns of the type's table: save writes relations, uploads and
            // multikeys separately, and buttons and sections hold no data.
            case CmsAttribute.RELATION: case CmsAttribute.UPLOAD: case CmsAttribute.IMAGE: case CmsAttribute.MULTIKEY:
            case CmsAttribute.BUTTON: case CmsAttribute.SECTION:
                return false;
            default:
                return true;
        }
    }

    public Element getDefinition() { return definition; }

    public CmsApplication getApplication() { return app; }
    public String getElementcode() { return elementcode; }
    /** The element type's name (its code). */
    public String getName() { return elementcode; }
    public String getTablename() { return tablename; }
    public String getLang() { return lang; }

    public long getId() { return id; }

    public void setId(long id) {
        // Keeps the meta_id attribute in step with the field, since the meta part of the XML reads
        // the attribute while the root id reads the field.
        this.id = id;
        ((LongAttribute) getAttribute("meta_id")).setValue(id);
    }

    /** The id the element had before it was copied or re-numbered, else its id. */
    public long getOriginalId() { return originalId < 0 ? id : originalId; }

    public long getCreatorId() {
        LongAttribute a = (LongAttribute) getAttribute("meta_iduser");
        // -1 when no creator is stored, as for a new element before its first save.
        return a.hasValue() ? a.getLong() : -1;
    }

    public UUID getUUID() { return uuid; }
    public String getUUIDasString() { return uuid == null ? null : uuid.toString(); }

    public void setUUID(String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string before the meta
        // attribute is touched.
        this.uuid = UUID.fromString(uuid);
        getAttribute("meta_uuid").setValue(uuid);
    }

    public void createNewUUID() {
        setUUID(UUID.randomUUID().toString());
    }

    public CmsUser getCurrentUser() {
        // With no user given, the application's admin user is taken and kept in the field; a
        // CmsUser element gets no such default and may return null.
        if (user == null && app != null && !(this instanceof CmsUser)) user = app.getAdminUser();
        return user;
    }

    public void setCurrentUser(CmsUser user) { this.user = user; }

    /** The title: attribute "title", else "name", else type and id. Subclasses override it. */
    public String getTitle() {
        // Example: an "article" type with neither a title nor a name attribute and id 17 gives
        // "article 17".
        if (hasAttribute("title")) return getAttributeValue("title");
        if (hasAttribute("name")) return getAttributeValue("name");
        return elementcode + " " + id;
    }

    /** Sets the attribute "title". */
    public void setTitle(String title) {
        // For a type without a "title" attribute this only logs a warning through
        // setAttributeValue.
        setAttributeValue("title", title);
    }

    /**
     * The base summary is empty; save stores whatever a subclass returns here in meta_summary.
     */
    public String getSummary() { return ""; }

    /** The message of the last failed save (missing values, database error). */
    public String getStatusmessage() { return statusmessage; }

    /** Adds a warning to the status message. */
    public void setWarningmessage(String msg) {
        // Messages are joined by a newline: after "a" and then "b" the message is "a", a line
        // break and "b"; a null or empty message is simply replaced.
        statusmessage = (statusmessage == null || statusmessage.isEmpty()) ? msg : statusmessage + "\n" + msg;
    }

    public boolean isNew() { return isnew; }

    /** Marks the element as not stored (e.g. to store it in another application). */
    public void setNew(boolean isnew) { this.isnew = isnew; }

    /** Moves the element to another application (project), e.g. before storing it there. */
    public void setApplication(CmsApplication app) { this.app = app; }
    public boolean isSaved() { return saved; }
    public void setSaved(boolean saved) { this.saved = saved; }
    public boolean isTrash() { return trash; }

    public Date getLastEdit() {
        return ((DateAttribute) getAttribute("meta_lastedit")).getDate();
    }

    public boolean equalsId(CmsElement e) {
        // Compares ids only, so two unsaved elements (both -1) count as equal here, unlike with
        // isSameElement.
        return e != null && e.getId() == id;
    }

    /** True if e is the same element (same uuid), also in another project. */
    public boolean isSameElement(CmsElement e) {
        return e != null && uuid != null && uuid.equals(e.getUUID());
    }

    // ------------------------------------------------------------------ attributes

    public boolean hasAttribute(String code) {
        // Both maps count, so meta codes such as meta_id are attributes of every element.
        return dataAttributes.containsKey(code) || metaAttributes.containsKey(code);
    }

    public boolean hasAttributeValue(String code) {
        CmsAttribute a = getAttribute(code);
        // The value must be present, non-null and non-empty; a text holding "" counts as no value.
        return a != null && a.hasValue() && a.getValue() != null && !a.getValue().isEmpty();
    }

    /** The data or meta attribute with this code, or null (logged). */
    public CmsAttribute getAttribute(String code) {
        // Data attributes are looked up first; a miss is logged at fine level only and gives null.
        CmsAttribute a = dataAttributes.get(code);
        if (a == null) a = metaAttributes.get(code);
        if (a == null && app != null) app.getLogger().fine("No attribute '" + code + "' in element type " + elementcode);
        return a;
    }

    /** The value of the attribute, "" for an unknown attribute. */
    public String getAttributeValue(String code) {
        // meta_iduser_name is answered from the creator id on every call instead of from its
        // attribute.
        if ("meta_iduser_name".equals(code)) return getCreatorName();
        CmsAttribute a = getAttribute(code);
        if (a == null) return "";
        String v = a.getValue();
        return v == null ? "" : v;
    }

    public String getAttributeValue(String code, String defaultValue) {
        // Relies on hasAttributeValue, so an empty value also gives the default.
        return hasAttributeValue(code) ? getAttributeValue(code) : defaultValue;
    }

    private String getCreatorName() {
        long uid = getCreatorId();
        // No creator, no application or no data storage gives "" rather than null, and so does a
        // user id that storage cannot name.
        if (uid < 0 || app == null || app.getDatastorage() == null) return "";
        String name = app.getDatastorage().checkUser(uid);
        return name == null ? "" : name;
    }

    public boolean getAttributeValueBoolean(String code) {
        CmsAttribute a = getAttribute(code);
        // A boolean attribute reports its setting; any other attribute counts as true as soon as
        // it has a value.
        if (a instanceof BooleanAttribute) return ((BooleanAttribute) a).isSet();
        return a != null && a.hasValue();
    }

    public long getAttributeValueLong(String code) {
        CmsAttribute a = getAttribute(code);
        // Typed attributes answer directly: an empty long gives -1, a key gives its id and a
        // relation the id of its first element.
        if (a instanceof LongAttribute) return a.hasValue() ? ((LongAttribute) a).getLong() : -1;
        if (a instanceof KeyAttribute) return ((KeyAttribute) a).getId();
        if (a instanceof RelationAttribute) return ((RelationAttribute) a).getFirstElementId();
        // Other attributes are parsed from their trimmed text: " 42 " gives 42, while "abc" or an
        // unknown code gives -1.
        if (a == null || a.getValue() == null) return -1;
        try {
            return Long.parseLong(a.getValue().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setAttributeValue(String code, String value) {
        CmsAttribute a = getAttribute(code);
        if (a == null) {
            if (app != null) app.getLogger().warning("Cannot set unknown attribute '" + code + "' of element type " + elementcode);
            return;
        }
        // A null value clears the attribute instead of storing null text.
        if (value == null) a.clear();
        else a.setValue(value);
    }

    /** Sets every attribute named by a property key to the property value. */
    public void setAttributes(Properties props) {
        if (props == null) return;
        for (String k : props.stringPropertyNames()) {
            // Only data attributes are set; property keys that name meta attributes or unknown
            // codes are ignored.
            if (dataAttributes.containsKey(k)) setAttributeValue(k, props.getProperty(k));
        }
    }

    /**
     * These getters cast without checking: a code of another type throws ClassCastException, and
     * an unknown code gives null.
     */
    public BooleanAttribute getBooleanAttribute(String code) { return (BooleanAttribute) getAttribute(code); }
    public DateAttribute getDateAttribute(String code) { return (DateAttribute) getAttribute(code); }
    public IntegerAttribute getIntegerAttribute(String code) { return (IntegerAttribute) getAttribute(code); }
    public LongAttribute getLongAttribute(String code) { return (LongAttribute) getAttribute(code); }
    public KeyAttribute getKeyAttribute(String code) { return (KeyAttribute) getAttribute(code); }
    public RelationAttribute getRelationAttribute(String code) { return (RelationAttribute) getAttribute(code); }
    public UploadAttribute getUploadAttribute(String code) { return (UploadAttribute) getAttribute(code); }

    /**
     * Returns a new list each time, so callers may change the list but not the map; the attribute
     * objects themselves are shared.
     */
    public ArrayList<CmsAttribute> getDataAttributes() { return new ArrayList<>(dataAttributes.values()); }

    /** Data and meta attributes. */
    public ArrayList<CmsAttribute> getAttributes() {
        // Data attributes come before meta attributes in the result.
        ArrayList<CmsAttribute> l = getDataAttributes();
        l.addAll(metaAttributes.values());
        return l;
    }
    public ArrayList<CmsAttribute> getMetaAttributes() { return new ArrayList<>(metaAttributes.values()); }

    private <T> ArrayList<T> getDataAttributes(Class<T> c) {
        ArrayList<T> l = new ArrayList<>();
        // Filtering by class includes subclasses of the requested attribute type.
        for (CmsAttribute a : dataAttributes.values()) if (c.isInstance(a)) l.add(c.cast(a));
        return l;
    }

    public ArrayList<KeyAttribute> getKeyAttributes() { return getDataAttributes(KeyAttribute.class); }
    public ArrayList<RelationAttribute> getRelationAttributes() { return getDataAttributes(RelationAttribute.class); }

    /** The relation attributes among the given attributes. */
    public ArrayList<RelationAttribute> getRelationAttributes(List<CmsAttribute> atts) {
        ArrayList<RelationAttribute> l = new ArrayList<>();
        for (CmsAttribute a : atts) if (a instanceof RelationAttribute) l.add((RelationAttribute) a);
        return l;
    }
    public ArrayList<UploadAttribute> getUploadAttributes() { return getDataAttributes(UploadAttribute.class); }

    /**
     * Attributes whose values are ids of other elements; they are rewritten by applyIdMapping.
     * These are the relation attributes; subclasses add their id attributes.
     */
    public ArrayList<CmsAttribute> getElementReferenceAttributes() {
        // The base class returns only relation attributes; the long and text branches of
        // applyIdMapping take effect only when a subclass adds such attributes here.
        return new ArrayList<>(getRelationAttributes());
    }

    public ArrayList<ElementUpdateListener> getUpdateListener() { return updateListener; }

    // ------------------------------------------------------------------ change tracking

    /** MD5 of the data of the element (its XML without meta data). */
    public String getMD5() {
        return getMD5(new ArrayList<String>());
    }

    /** MD5 of the data without the attributes in the comma separated list. */
    public String getMD5(String ignoreAttributes) {
        // Example: " a, ,b " yields the codes a and b; blank entries are dropped.
        ArrayList<String> l = new ArrayList<>();
        if (ignoreAttributes != null)
            for (String s : ignoreAttributes.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        return getMD5(l);
    }

    /** MD5 of the data alone, without the element's id and uuid, so two elements with equal content match. */
    public String getMD5withoutMeta(String ignoreAttributes) {
        ArrayList<String> l = new ArrayList<>();
        for (String s : ignoreAttributes.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        // withIds false hashes only the data child, so the root's id, uuid and lang stay out of
        // the hash and two elements with equal data match.
        return getMD5(l, false);
    }

    /** MD5 of the data without the listed attributes. */
    public String getMD5(List<String> ignoreAttributes) {
        return getMD5(ignoreAttributes, true);
    }

    private String getMD5(List<String> ignoreAttributes, boolean withIds) {
        // Meta attributes are left out, so the values save stamps, such as meta_lastedit and
        // meta_title, do not by themselves count as a change.
        Element data = toJDOMElement(false, true);
        if (ignoreAttributes != null)
            for (String code : ignoreAttributes) data.getChild("data").removeChildren(code);
        // The compact format keeps layout whitespace out of the hash, and the removeChildren call
        // above drops every data child named like an ignored code.
        String xml = new XMLOutputter(Format.getCompactFormat()).outputString(withIds ? data : data.getChild("data"));
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Sign 1 makes the digest a positive number, and %032x pads it to 32 hex digits so
            // leading zero bytes are kept.
            return String.format("%032x", new BigInteger(1, md.digest(xml.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 provider, the hex form of the XML string's hash code is used instead.
            return Integer.toHexString(xml.hashCode());
        }
    }

    /** True if the data changed since the element was loaded or saved. */
    public boolean hasChanged() {
        // A null originalMD5 (never loaded, or saved with relations left out) always counts as
        // changed.
        return originalMD5 == null || !originalMD5.equals(getMD5());
    }

    public boolean hasChanged(String md5) {
        // Compares against a hash the caller kept from an earlier getMD5; null counts as changed.
        return md5 == null || !md5.equals(getMD5());
    }

    public void storeOriginalMD5() {
        // load and save call this only once their values are final.
        originalMD5 = getMD5();
    }

    public void updateMD5() {
        storeOriginalMD5();
    }

    // ------------------------------------------------------------------ load / save

    /** Reads the element with this id from the data storage. */
    public boolean load(long idelement) {
        // Returns false without touching the element when storage has no record for this id.
        DataRecord rec = app.getDatastorage().loadElementRecord(this, idelement);
        if (rec == null) return false;
        id = idelement;
        isnew = false;
        saved = true;
        // The record's meta_trash, meta_uuid and meta_lang replace the defaults from initialise
        // only when present.
        trash = rec.getBoolean("meta_trash", false);
        String u = rec.getString("meta_uuid");
        // A non-empty uuid that is not a valid UUID makes UUID.fromString throw out of load.
        if (u != null && !u.isEmpty()) uuid = UUID.fromString(u);
        String l = rec.getString("meta_lang");
        if (l != null) lang = l;
        ((LongAttribute) getAttribute("meta_id")).setValue(id);
        getAttribute("meta_uuid").setValue(getUUIDasString());
        getAttribute("meta_lang").setValue(lang);
        setMeta("meta_title", rec.getString("meta_title"));
        setMeta("meta_summary", rec.getString("meta_summary"));
        ((DateAttribute) getAttribute("meta_created")).setDate(rec.getDate("meta_created", null, app.getTimeZone()));
        ((DateAttribute) getAttribute("meta_lastedit")).setDate(rec.getDate("meta_lastedit", null, app.getTimeZone()));
        // A creator below 0 means none is stored and clears meta_iduser.
        long creator = rec.getLong("meta_iduser", -1);
        if (creator >= 0) ((LongAttribute) getAttribute("meta_iduser")).setValue(creator);
        else getAttribute("meta_iduser").clear();
        // The editor comes from the column idmeta_lasteditby: 0 is mapped to the admin user, a
        // positive id is used only if that element still exists, and anything else clears the
        // relation.
        long editor = rec.getLong("idmeta_lasteditby", -1);
        if (editor == 0) ((RelationAttribute) getAttribute("meta_lasteditby")).set(app.getAdminUser());
        else if (editor > 0 && app.getDatastorage().hasElement(editor)) ((RelationAttribute) getAttribute("meta_lasteditby")).set(editor);
        else getAttribute("meta_lasteditby").clear();
        for (CmsAttribute att : dataAttributes.values()) {
            // Virtual attributes have no column and are skipped; a failing attribute is logged and
            // the rest still load.
            if (att.isVirtual()) continue;
            try {
                att.setValue(rec, true);
            } catch (Exception e) {
                app.getLogger().log(Level.SEVERE, "Cannot load attribute " + att.getIdentifier() + " of element " + idelement, e);
            }
        }
        // The hash is taken after all values are read and before postLoad, so changes made by
        // postLoad count as unsaved changes.
        storeOriginalMD5();
        postLoad();
        return true;
    }

    private void setMeta(String code, String value) {
        // A null record value clears the meta attribute.
        if (value == null) getAttribute(code).clear();
        else getAttribute(code).setValue(value);
    }

    /** Assigns a new id from the element sequence (new elements). */
    public void createId() {
        // The id comes from the storage sequence named idelement, not from the type's table.
        setId(app.getDatastorage().createId("idelement"));
    }

    public boolean save() {
        return save(false, false);
    }

    /**
     * Stores the element. Unless forcesave is set, an element whose data did not change is not
     * written again. Relations are not written when ignoreRelations is set.
     *
     * @return false if the element is incomplete (see getStatusmessage) or cannot be stored
     */
    public boolean save(boolean forcesave, boolean ignoreRelations) {
        // Reset first so the message reflects only this save.
        statusmessage = null;
        // A stored, unchanged element returns true without verification, without writing and
        // without running preSave or postSave.
        if (!forcesave && !isnew && !hasChanged()) {
            saved = true;
            return true;
        }
        // Required values are checked before preSave, so a failed check changes nothing and leaves
        // the reason in statusmessage.
        if (!verifyElement()) return false;
        ignoreRelationsDuringSave = ignoreRelations;
        try {
            preSave();
            // An id is created only when missing, so the fresh id from saveCopy is kept.
            if (id < 0) createId();
            Date now = new Date();
            DateAttribute created = (DateAttribute) getAttribute("meta_created");
            // meta_created is set on the first save and refilled when empty; later saves keep it.
            if (isnew || !created.hasValue()) created.setDate(now);
            ((DateAttribute) getAttribute("meta_lastedit")).setDate(now);
            CmsUser u = getCurrentUser();
            if (u != null) {
                // The creator is set only once, while meta_lasteditby follows the user of every
                // save.
                if (!getAttribute("meta_iduser").hasValue()) ((LongAttribute) getAttribute("meta_iduser")).setValue(u.getId());
                ((RelationAttribute) getAttribute("meta_lasteditby")).set(u);
            }
            // Title and summary are stored from getTitle and getSummary, so subclass overrides
            // decide them; null becomes "".
            getAttribute("meta_title").setValue(nullToEmpty(getTitle()));
            getAttribute("meta_summary").setValue(nullToEmpty(getSummary()));
            // The element row is written first; relations, uploads and multikeys are then stored
            // with its id.
            app.getDatastorage().saveElement(this);
            for (CmsAttribute att : dataAttributes.values()) {
                if (att.isVirtual()) continue;
                if (att instanceof RelationAttribute) {
                    if (!ignoreRelations) ((RelationAttribute) att).saveToDatabase(id);
                } else if (att instanceof UploadAttribute) {
                    saveUploads((UploadAttribute) att);
                } else if (att instanceof MultikeyAttribute) {
                    app.getDatastorage().saveMultikey((MultikeyAttribute) att, id);
                }
            }
            // History is written only when the property conf.elementhistory is "true" in any
            // letter case; it stores the full XML with meta data, which revertToHistory reads
            // back.
            if ("true".equalsIgnoreCase(app.getProperty("conf.elementhistory", "false")))
                app.getDatastorage().insertElementHistory(id, toXML());
            // The flags change only after every write succeeded; an exception leaves isnew and
            // saved as they were.
            isnew = false;
            saved = true;
            // relations left out here are still to be written: the next save must not be skipped
            if (ignoreRelations) originalMD5 = null; else storeOriginalMD5();
            // The cache receives this object together with the current user.
            if (app.getCache() != null) app.getCache().updateCache(id, this, getCurrentUser());
            postSave();
            return true;
        } catch (Exception e) {
            // Any failure is logged, appended to the status message and reported as false; the
            // element row may already be written at that point.
            app.getLogger().log(Level.SEVERE, "Cannot save element " + elementcode + " " + id, e);
            setWarningmessage(e.getLocalizedMessage());
            return false;
        } finally {
            // Resetting in finally keeps the flag from carrying into a later save, even after an
            // exception.
            ignoreRelationsDuringSave = false;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private void saveUploads(UploadAttribute att) throws SQLException {
        // Every current upload item is bound to this element's id, type and attribute before it is
        // stored.
        for (UploadItem item : att.getAllUploadItems()) {
            item.setReference(id, elementcode);
            item.setAttributecode(att.getCode());
            app.getDatastorage().saveUploadItem(item);
        }
        // Items removed in the form are deleted afterwards, and the removal list is emptied so a
        // later save does not delete them again.
        for (UploadItem item : att.getRemovedUploadItems()) {
            app.getDatastorage().removeUploadItem(item);
        }
        att.clearItemsToBeRemoved();
    }

    /**
     * Stores the data of this element as a new element (new id and uuid); this object then is
     * the new element.
     *
     * @return the id of the new element, -1 if it could not be saved
     */
    public long saveCopy() {
        // This object becomes the copy: originalId keeps the source id, and the new id and uuid
        // are assigned before saving.
        originalId = id;
        isnew = true;
        createId();
        createNewUUID();
        // Clearing meta_created and meta_iduser makes save stamp the copy with the current time
        // and the current user.
        getAttribute("meta_created").clear();
        getAttribute("meta_iduser").clear();
        // The save is forced so the unchanged data is written anyway; on failure -1 is returned,
        // though the object keeps its new id and uuid.
        return save(true, false) ? id : -1;
    }

    /** Sets the data to the stored version of the element saved at dt (or the last before it). */
    public boolean revertToHistory(Date dt) {
        // floorEntry picks the newest version at or before dt: with versions saved at times 10 and
        // 12, asking for 11 gives the one at 10, and asking for 9 gives none.
        java.util.Map.Entry<Date, String> e = app.getDatastorage().getElementHistory(id).floorEntry(dt);
        if (e == null || e.getValue() == null) return false;
        try {
            // Only the data child is applied, with no ZIP for uploads; nothing is saved, so the
            // reverted state lasts only if save is called afterwards.
            update(new org.jdom.input.SAXBuilder().build(new java.io.StringReader(e.getValue())).getRootElement(), null);
            return true;
        } catch (org.jdom.JDOMException | java.io.IOException ex) {
            app.getLogger().log(Level.WARNING, "Cannot read history of element " + id, ex);
            return false;
        }
    }

    /** Reads the element again from the data storage; unsaved changes are lost. */
    public void reload() {
        // Only stored elements can be reloaded; the cached copy is dropped before reading again.
        if (id >= 0 && !isnew) {
            if (app.getCache() != null) app.getCache().removeElement(id);
            load(id);
        }
    }

    /** Resets all data attributes to their empty values. */
    public void clear() {
        // Meta attributes such as id, uuid and creator keep their values.
        for (CmsAttribute att : dataAttributes.values()) att.clear();
    }

    /** A new, unsaved element of the same type with the data of this one. */
    public CmsElement copy() {
        return copy("");
    }

    /**
     * A new, unsaved element of the same type with the data of this one, except the attributes
     * in the comma separated list.
     */
    public CmsElement copy(String ignoreAttributes) {
        // preCopy runs on the source and postCopy on the new element.
        preCopy();
        ArrayList<String> ignore = new ArrayList<>();
        if (ignoreAttributes != null)
            for (String s : ignoreAttributes.split(",")) if (!s.trim().isEmpty()) ignore.add(s.trim());
        // The new element is created through the application with the current user; if that fails,
        // null is returned after preCopy has already run.
        CmsElement c = app.createElement(elementcode, getCurrentUser());
        if (c == null) return null;
        // Only data attributes are copied, so meta values stay the copy's own while getOriginalId
        // points to the source.
        c.originalId = id;
        for (CmsAttribute att : dataAttributes.values()) {
            if (ignore.contains(att.getCode())) continue;
            // Attributes missing in the new element's type are skipped.
            CmsAttribute target = c.dataAttributes.get(att.getCode());
            if (target != null) target.copyFrom(att);
        }
        c.postCopy();
        return c;
    }

    /** Deletes the element with its relations and uploads from the data storage. */
    public void remove() {
        // Storage removal comes first, then the cache entry is dropped and trash is set; the
        // object itself remains usable.
        preRemove();
        app.getDatastorage().removeElement(this);
        if (app.getCache() != null) app.getCache().removeElement(id);
        trash = true;
        postRemove();
    }

    /**
     * Marks the element as deleted (trash); it can be restored.
     *
     * @return the title of the element moved to the trash
     */
    public String moveToTrash() {
        preTrash();
        // Trash is a flag in storage, unlike remove; restoreFromTrash clears it again.
        app.getDatastorage().setElementTrash(id, true);
        trash = true;
        if (app.getCache() != null) app.getCache().removeElement(id);
        postTrash();
        // The title is read after postTrash and returned for messages.
        return getTitle();
    }

    public void restoreFromTrash() {
        app.getDatastorage().setElementTrash(id, false);
        trash = false;
        if (app.getCache() != null) app.getCache().removeElement(id);
        postUntrash();
    }

    /** Loads the element and moves it to the trash; "" if there is none. */
    public static String moveToTrash(CmsApplication app, long id, CmsUser user) {
        // An element that cannot be loaded gives "" and nothing changes.
        CmsElement e = app.loadElement(id, user);
        return e == null ? "" : e.moveToTrash();
    }

    public static void remove(CmsApplication app, long id, CmsUser user) {
        CmsElement e = app.loadElement(id, user);
        if (e != null) e.remove();
    }

    public static void restoreFromTrash(CmsElementSummary summary) {
        // A null summary, or one without a loadable element, is ignored.
        CmsElement e = summary == null ? null : summary.getElement();
        if (e != null) e.restoreFromTrash();
    }

    /** Replaces references to the element oldId by newId (after an import). */
    public void applyIdMapping(long oldId, long newId) {
        // Example with oldId 17 and newId 42: a relation holding 17 then holds 42, a long
        // attribute with 17 becomes 42, and any other reference attribute whose text is exactly
        // "17" becomes "42".
        for (CmsAttribute att : getElementReferenceAttributes()) {
            if (att instanceof RelationAttribute) {
                RelationAttribute r = (RelationAttribute) att;
                // ids read from XML that were not in the database yet are held as temporary ids
                if (r.contains(oldId) | r.getTemporaryElementIds().remove(Long.valueOf(oldId))) {
                    r.remove(oldId);
                    r.add(newId);
                }
            } else if (att instanceof LongAttribute) {
                if (att.hasValue() && ((LongAttribute) att).getLong() == oldId) ((LongAttribute) att).setValue(newId);
            } else if (att.hasValue() && Long.toString(oldId).equals(att.getValue())) {
                att.setValue(Long.toString(newId));
            }
        }
        // Type-specific mapping runs after the attribute references have been rewritten.
        applyIdMappingForElementtype(oldId, newId);
    }

    /** Hook for type specific references (e.g. ids inside texts). */
    public void applyIdMappingForElementtype(long oldId, long newId) { }

    /** Called when a button attribute is pressed in an edit form. */
    public void actionButton(String buttoncode) { }

    /** Called before the edit form copies its values into the element. */
    public void preUpdateElement() { }

    /** Called after the edit form copied its values into the element. */
    public void postUpdateElement() { }

    // ------------------------------------------------------------------ XML

    public Element toJDOMElement() {
        return toJDOMElement(true, true);
    }

    /**
     * The element as XML: root named by the element type with id, uuid and lang, a meta child
     * (meta attributes) and a data child (data attributes).
     */
    public Element toJDOMElement(boolean withMeta, boolean withData) {
        // Example: <article id="17" uuid="…" lang="en"><meta>…</meta><data>…</data></article>; a
        // new element has id "-1".
        Element root = new Element(elementcode);
        root.setAttribute("id", Long.toString(id));
        root.setAttribute("uuid", getUUIDasString());
        // A null language becomes lang="", so the attribute is always present.
        root.setAttribute("lang", lang == null ? "" : lang);
        if (withMeta) {
            Element meta = new Element("meta");
            for (CmsAttribute att : metaAttributes.values()) {
                // The creator name is computed, as in getAttributeValue, rather than taken from
                // its attribute.
                if ("meta_iduser_name".equals(att.getCode())) meta.addContent(new Element(att.getCode()).setText(getCreatorName()));
                else meta.addContent(att.toJDOMElement());
            }
            // The uuid also appears as a meta child; update_meta falls back to it when the root
            // has no uuid attribute.
            meta.addContent(new Element("uuid").setText(getUUIDasString()));
            // meta_trash is written only for trashed elements.
            if (isTrash()) meta.addContent(new Element("meta_trash").setText("true"));
            root.addContent(meta);
        }
        if (withData) {
            Element data = new Element("data");
            for (CmsAttribute att : dataAttributes.values()) {
                // Buttons and sections carry no data and are left out of the data child, and so
                // out of the MD5.
                if (att.isOfType(CmsAttribute.BUTTON) || att.isOfType(CmsAttribute.SECTION)) continue;
                data.addContent(att.toJDOMElement());
            }
            root.addContent(data);
        }
        return root;
    }

    public String toXML() {
        // Pretty format with both meta and data; this is the text save stores as history.
        return new XMLOutputter(Format.getPrettyFormat()).outputString(toJDOMElement());
    }

    /** Sets the data of this element from another element (see update(Element, ...)). */
    public void update(CmsElement e, ZipFile zip) {
        // The other element's XML is built with meta, but update reads only its data child.
        update(e.toJDOMElement(), zip);
    }

    public void update(Document doc) {
        update(doc.getRootElement(), null);
    }

    public void update(Element xml, ZipFile zip) {
        // Full update: nothing is ignored and relations are included.
        update(xml, zip, new ArrayList<>(), true);
    }

    /**
     * Sets the data attributes from the data child of the element XML (as written by
     * toJDOMElement). Attributes missing in the XML or listed in ignoreAttributes keep their
     * values; relations are set only with updateRelations; uploads are taken from the ZIP.
     */
    public void update(Element xml, ZipFile zip, ArrayList<String> ignoreAttributes, boolean updateRelations) {
        if (xml == null) return;
        // Kept in updateElement so postUpdate can read the whole XML, not just the data child
        // applied here.
        updateElement = xml;
        Element data = xml.getChild("data");
        if (data != null) {
            for (CmsAttribute att : dataAttributes.values()) {
                if (ignoreAttributes != null && ignoreAttributes.contains(att.getCode())) continue;
                Element child = data.getChild(att.getCode());
                // An attribute without a matching child keeps its value, so partial XML updates
                // only the attributes it lists.
                if (child == null) continue;
                // Uploads are read with the given ZIP, and relations are skipped entirely unless
                // updateRelations is set.
                if (att instanceof UploadAttribute) {
                    ((UploadAttribute) att).setValue(child, zip);
                } else if (att instanceof RelationAttribute) {
                    if (updateRelations) att.setValue(child);
                } else {
                    att.setValue(child);
                }
            }
        }
        // postUpdate runs even when the XML has no data child, but not when xml is null.
        postUpdate();
    }

    /** Takes over uuid, language and creation date from the meta data of the element XML. */
    public void update_meta(Element xml) {
        if (xml == null) return;
        // The root's uuid attribute wins over the meta child uuid; an empty value leaves the uuid
        // unchanged.
        String u = xml.getAttributeValue("uuid");
        Element meta = xml.getChild("meta");
        if ((u == null || u.isEmpty()) && meta != null) u = meta.getChildText("uuid");
        if (u != null && !u.isEmpty()) setUUID(u);
        String l = xml.getAttributeValue("lang");
        // The language is taken only when non-empty, and both the field and meta_lang change so
        // the XML stays consistent.
        if (l != null && !l.isEmpty()) {
            lang = l;
            getAttribute("meta_lang").setValue(l);
        }
        // The creation date is taken over only for new elements, so a stored element keeps its own
        // date.
        if (meta != null && meta.getChild("meta_created") != null && isnew)
            getAttribute("meta_created").setValue(meta.getChild("meta_created"));
    }

    // ------------------------------------------------------------------ hooks

    /**
     * Checks the required attributes; missing ones are listed in the status message.
     *
     * @return true if the element may be saved
     */
    protected boolean verifyElement() {
        List<String> missing = new ArrayList<>();
        for (CmsAttribute att : dataAttributes.values()) {
            // Missing values are collected by label, in attribute order, into a single message.
            if (att.isRequired() && !att.hasValue()) missing.add(att.getLabel());
        }
        if (missing.isEmpty()) return true;
        String key = "core.message.required_missing";
        String text = app.getResourceText(key, getCurrentUser() == null ? null : getCurrentUser().getCurrentLocale());
        // When the resource lookup returns the key itself, a built-in text is used; for example,
        // missing labels Title and Date give that text, a colon and "Title, Date".
        setWarningmessage((key.equals(text) ? "Bitte füllen Sie die Pflichtfelder aus" : text) + ": " + String.join(", ", missing));
        return false;
    }

    /** Checks the element before saving; false with the reason in getStatusmessage(). */
    public boolean verify(ProgressHandler ph) {
        // Clears the status message so it holds only this check's result; nothing is written.
        statusmessage = null;
        return verifyElement();
    }

    /** The dates of the stored versions of the element. */
    public ArrayList<Date> getHistory() {
        return app.getDatastorage().getElementHistoryDates(id);
    }

    /**
     * Order in save is verifyElement, preSave, the writes, then postSave; preSave runs before a
     * new element's id is created, so id may still be -1 there.
     */
    protected void preSave() { }
    protected void postSave() { }
    /**
     * Runs after all values and the original MD5 are set.
     */
    protected void postLoad() { }
    /** Called once when a new element was created by the application. */
    protected void postCreate() { }
    protected void preCopy() { }
    protected void postCopy() { }
    protected void preTrash() { }
    protected void postTrash() { }
    protected void postUntrash() { }
    /**
     * preRemove runs before the storage removal, and postRemove runs after trash was set.
     */
    protected void preRemove() { }
    protected void postRemove() { }
    /**
     * Runs at the end of every non-null update, with updateElement holding the XML.
     */
    protected void postUpdate() { }

    /** Runs postCreate; for the application, which creates elements outside this package. */
    public void created() {
        // A public bridge, since postCreate itself is protected.
        postCreate();
    }

    /**
     * Delegates to getTitle, so an element without title or name prints as its type and id.
     */
    @Override
    public String toString() {
        return getTitle();
    }
}

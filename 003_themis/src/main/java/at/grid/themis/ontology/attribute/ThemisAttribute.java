package at.grid.themis.ontology.attribute;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.IntegerAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.TextAttribute;
import at.grid.cms.attribute.TextareaAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.manager.ThemisAttributeManager;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.interfaces.IconItem;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Metadata of a wildcard attribute as used in observation list and dialogs
 */
public abstract class ThemisAttribute implements IconItem {

    /**
     * code is written to XML and forms the resource key "attribute.type.<code>"; getTypeFromId
     * maps each code back, including "unknown" to NONE. sqltype is a separate vocabulary from
     * getTypeCode, e.g. NUMBER gives "float" here but "number" there.
     */
    public enum Type {
        TEXT("text", "string"), LONGTEXT("longtext", "string"), DATE("date", "date"), BOOLEAN("boolean", "boolean"), COMPLEX("complex", "unknown"), NUMBER("number", "float"),
        RELATION("relation", "string"), LIST("list", "string"), UPLOAD("upload","unknown"), NONE("unknown", "unknown");
        private final String code;
        private final String sqltype;

        Type(String code, String sqltype) {
            this.code = code;
            this.sqltype = sqltype;
        }

        public String getCode() {
            return code;
        }

        public String getSQLtype() {
            return sqltype;
        }

        @Override
        public String toString() {
            // Needs a running ThemisApplication with a project. create uses this localized text as
            // the default label of new attributes.
            return ThemisApplication.getInstance().getProject().getResourceText("attribute.type." + code);
        }
    };

    public enum Edit {
        NONE("none"), ADMIN("admin"), EDITOR("editor"), USER("user"), DIALOG_ONLY("dialogonly"), ADMIN_ONLY("adminonly"), DIALOG_AND_CHECKLIST("dialogandchecklist");

        private final String code;

        Edit(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }

        /**
         * Case-insensitive. Only "admin", "editor" and "user" are recognised; null or any other
         * text, including "dialogonly", gives NONE.
         */
        public Edit fromString(String s) {
            if (s == null) {
                return NONE;
            }
            switch(s.toLowerCase()) {
            case "admin": return ADMIN;
            case "editor": return EDITOR;
            case "user": return USER;
            default: return NONE;
            }
        }
    }

    /**
     * The toString values are the keys passed to the settings in create. They differ from
     * getTargetCode for OBSERVATIONTEMPLATE ("observationtemplate" versus "observation"), and NONE
     * yields an empty string.
     */
    public enum Target {
        OBSERVATION {
            @Override
            public String toString() {
                return "observation";
            }
        }, OBSERVATIONTEMPLATE {
            @Override
            public String toString() {
                return "observationtemplate";
            }
        }, LOCATION {
            @Override
            public String toString() {
                return "location";
            }
        }, EVENT {
            @Override
            public String toString() {
                return "event";
            }
        }, CONTACT {
            @Override
            public String toString() {
                return "company";
            }
        }, PROJECT {
            @Override
            public String toString() {
                return "project";
            }
        }, GROUP {
            @Override
            public String toString() {
                return "locationgroup";
            }
        },
        MEASURE {
            @Override
            public String toString() {
                return "measuretemplate";
            }
        }, NONE {
            @Override
            public String toString() {
                return "";
            }
        }
    };

    /**
     * To which datatype of table does this attribute belong?
     */
    protected Type type;

    /**
     * To which element is this attribute linked?
     */
    private Target target;

    ThemisApplication app;

    /**
     * Short code to identify attribute
     */
    private String id;

    /**
     * Code in CMS to identify attribute
     */
    private String cmsCode;

    private CmsAttribute cmsatt = null;

    /**
     * Code in SQL database to identifies attribute
     */
    protected String sqlCode;

    /**
     * Title visible in all screens
     */
    private String label;

    /**
     * Is this attribute used in this project?
     */
    private boolean used;

    /**
     * Only user group 0 can edit writeprotected attributes
     */
    private boolean writeprotected;

    /**
     * Can this attribute be edited in observation list?
     */
    private boolean checklistedit;

    /**
     * Width in observation table
     */
    private int width;

    /**
     * Mandatory attributes overwrite {@link #used} and are always used. Cannot
     * be changed by user.
     */
    private boolean mandatory = false;

    /**
     * Was this attribute added by user?
     */
    private boolean userdefined;

    /**
     * Is this a virtual attribute? (Calculated on the fly by Themis, no data
     * stored in database)
     */
    private boolean virtual;

    /**
     * Can this attribute be shown in observation list?
     */
    private boolean allowObservationList = true;

    /**
     * Can this attribute be edited in checklist?
     */
    private boolean allowChecklistEdit = true;

    /**
     * Can this attribute be edited/removed in workflow editor?
     */
    protected boolean allowCustomise = true;

    /**
     * When set, isUsed, isWriteprotected, getEditStyle, isAlwaysUsed and isChecklistedit answer
     * from this attribute, and setUsed does nothing. The other setters still change the local
     * fields, which stay hidden while inherit is set.
     */
    private ThemisAttribute inherit = null;

    /**
     * A null cmscode becomes "" and an empty label falls back to id, while a null label stays
     * null. The edit style is reduced to the writeprotected and checklistedit flags.
     */
    public ThemisAttribute(ThemisApplication app, Target target, String id, String cmscode, String sqlSelect, String label, Edit style, boolean userdefined, int defaultWidth) {
        this.app = app;
        if (cmscode == null) {
            cmscode = "";
        }
        this.target = target;
        this.id = id;
        this.cmsCode = cmscode;
        this.sqlCode = sqlSelect;
        this.label = label;
        if ("".equals(this.label)) {
            this.label=id;
        }
        setEditStyle(style);
        this.userdefined = userdefined;
        this.width = defaultWidth;
    }

     public static ThemisAttribute create(Type t, Target target) {
        return create(t, target, null);
    }


    public static ThemisAttribute create(Type t, Target target, String id) {
        ThemisApplication app = ThemisApplication.getInstance();

        ThemisAttribute ta = null;
        // Without an id the settings supply the next one for this target and type.
        if (id == null) {
            id = app.getSettings().getNextAttributeId(target.toString(), t);
        }

        switch (t) {
            case TEXT:
                // New attributes use the id as CMS code and SQL column, the localized type name as
                // label, dialog-only editing, userdefined set and width 0, so they start hidden
                // from the table.
                ta = new ThemisTextAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case LONGTEXT:
                ta = new ThemisLongtextAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case BOOLEAN:
                ta = new ThemisBooleanAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case COMPLEX:
                ta = new ThemisComplexAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case DATE:
                ta = new ThemisDateAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case LIST:
                ta = new ThemisListAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case NUMBER:
                ta = new ThemisNumberAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case RELATION:
                ta = new ThemisRelationAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case UPLOAD:
                ta = new ThemisUploadAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
            case NONE:
                ta = new ThemisNoneAttribute(app, target, id, id, id, t.toString(), Edit.DIALOG_ONLY, true, 0);
                break;
        }
        // Registration happens here, so every call of create adds the attribute to the settings.
        if (ta != null) {
            app.getSettings().addAttribute(target.toString(), ta);
        }
        return ta;
    }

    public static ThemisAttribute create(ThemisAttribute ta0) {
        ThemisAttribute ta;
        // The copy goes through create, so it is registered in the settings under the same target
        // and id as the original. Fields are then assigned directly, which bypasses setUsed and
        // its settings update. show is not copied and keeps its default "mkia".
        ta = ThemisAttribute.create(ta0.type, ta0.target, ta0.id);
        ta.cmsCode = ta0.cmsCode;
        ta.sqlCode = ta0.sqlCode;
        ta.label = ta0.label;
        ta.used = ta0.used;
        ta.userdefined = ta0.userdefined;
        ta.mandatory = ta0.mandatory;
        ta.virtual = ta0.virtual;
        ta.allowChecklistEdit = ta0.allowChecklistEdit;
        ta.allowCustomise = ta0.allowCustomise;
        ta.allowObservationList = ta0.allowObservationList;
        ta.writeprotected = ta0.writeprotected;
        ta.checklistedit = ta0.checklistedit;
        ta.inherit = ta0.inherit;
        ta.width = ta0.width;
        return ta;
    }

    /**
     * Serialise this item to XML
     *
     * @return The XML represenation of this item or NULL if this attribute doesn't exist in CMS
     */
    public org.jdom.Element toXml() {
        String targetCode = getTargetCode();
        CmsElement ref = ThemisApplication.getInstance().getProject().getDefaultElement(targetCode);
        String xmlTitle=targetCode + "attribute";
        // Null when the project has no default element for the target code; callers must handle a
        // missing XML element.
        if (ref == null) {
            return null;
        }
        Element xmlElement = new org.jdom.Element(xmlTitle);

        xmlElement.setAttribute("id", this.getId())
                .setAttribute("code", this.getCmsCode())
                .setAttribute("type", this.getTypeForXml())
                .setAttribute("label", this.getLabel())
                .setAttribute("writeprotected", this.isWriteprotected() ? "true" : "false")
                .setAttribute("checklist", this.isAllowChecklistEdit() ? "true" : "false")
                .setAttribute("show", this.getShow())
                .setAttribute("use", this.isUsed() ? "true" : "false");

        // Add type-specific details
        CmsAttribute att = ref.getAttribute(this.getCmsCode());
        // keytable and relation are only written when the CMS attribute found under the code has
        // the matching class; otherwise the element carries only the common attributes.
        if (getTypeId() != null) {
            switch (getTypeId()) {
                case LIST:
                    if (att instanceof KeyAttribute) {
                        xmlElement.setAttribute("keytable", ((KeyAttribute)att).getTableCode());
                    }
                    break;
                case RELATION:
                    if (att instanceof RelationAttribute) {
                        xmlElement.setAttribute("relation", String.join(",", ((RelationAttribute)att).getElementtypes()));
                    }
                    break;
            }
        }

        return xmlElement;
    }

/**
     * Update this item from XML
     *
     * @param xml The XML represenation of this item
     */
    public void updateFromXml(org.jdom.Element xml) {
        String id = xml.getAttributeValue("id");
        // Missing boolean attributes read as false, a missing label falls back to the id, and a
        // missing show to "mkia", which is visible for all four observation types.
        this.setLabel(xml.getAttributeValue("label", id));
        this.setWriteprotected("true".equalsIgnoreCase(xml.getAttributeValue("writeprotected")));
        this.setAllowChecklistEdit("true".equalsIgnoreCase(xml.getAttributeValue("checklist")));
        this.setShow(xml.getAttributeValue("show", "mkia"));
        this.setUsed("true".equalsIgnoreCase(xml.getAttributeValue("use")));
    }
    /**
     * Update properties from XML
     *
     * @param xml The XML represenation of this item
     */
    public void createFromXml(org.jdom.Element xml) {
        String id = xml.getAttributeValue("id");
        // code defaults to id, matching create(Type, Target, String), and is set before the shared
        // update.
        this.setCmsCode(xml.getAttributeValue("code", id));
        updateFromXml(xml);
    }

    /**
     * Create and return an item according to the XML, but without adding the item anywhere
     *
     * @param xml The XML represenation of this item
     */
    public static ThemisAttribute create(org.jdom.Element xml) {
        // Get target
        String name = xml.getName();

        // Every occurrence of "attribute" in the tag name is removed, e.g. "locationattribute"
        // gives "location". getTarget knows no observation template code, so such a tag resolves to
        // Target.NONE.
        Target tar = ThemisAttribute.getTarget(name.replaceAll("attribute", ""));
        String id = xml.getAttributeValue("id");

        // Must have same attribute type as stored with this id
        Type t = ThemisAttribute.getTypeFromId(xml.getAttributeValue("type"));
        // create registers the new attribute in the settings under the target's toString value.
        // Here "checklist" goes into checklistedit, and a missing "show" reads as "mkia".
        ThemisAttribute ta = create(t, tar, id);
        ta.setCmsCode(xml.getAttributeValue("code", id));

        ta.setLabel(xml.getAttributeValue("label", id));
        ta.setWriteprotected("true".equalsIgnoreCase(xml.getAttributeValue("writeprotected")));
        ta.setChecklistedit("true".equalsIgnoreCase(xml.getAttributeValue("checklist")));
        ta.setShow(xml.getAttributeValue("show", "mkia"));
        ta.setUsed("true".equalsIgnoreCase(xml.getAttributeValue("use")));
        return ta;
    }

    /**
     * A customised attribute does not yet exist in the SQL database. Create the
     * fields in the database.
     */
    public abstract void createDatabase();

    /**
     * Returns a code for this attribute's type used by JDBC to filter the correct comparison operators like LIKE.
     *
     * @return One of "string", "date" or "number", other values reserved
     */
    public String getTypeCode() {
        String res = "string";
        // Only DATE and NUMBER differ; BOOLEAN, LIST, RELATION and the rest all report "string".
        switch (type) {
            case DATE:
                res = "date";
                break;
            case NUMBER:
                res = "number";
                break;

        }
        return res;
    }

    /**
     * Translates a type ID into enum
     * @param id  Base instance on last chars, e.g. "text3" would create Type.TEXT instance
     * @return One of the possible target types or 'NONE' if not recognised
     */
    public static Type getTypeFromId(String id) {
        int count = 0;
        // Strips the trailing run of characters that Util.isNumber accepts, so "text3" or "list12"
        // reduce to "text" and "list" before matching. The id must be non-null and non-empty,
        // since the first check already takes substring(length - 1).
        while (Util.isNumber(id.substring(id.length()-count-1))) {
            count++;
        }
        String ch = id.substring(0,id.length()-count);
        switch(ch.toLowerCase()) {
        case "text": return Type.TEXT;
        case "longtext": return Type.LONGTEXT;
        case "date": return Type.DATE;
        case "boolean": return Type.BOOLEAN;
        case "complex": return Type.COMPLEX;
        case "list": return Type.LIST;
        case "unknown": return Type.NONE;
        case "number": return Type.NUMBER;
        case "relation": return Type.RELATION;
        case "upload": return Type.UPLOAD;
        }
        return Type.NONE;
    }

    /**
     * Code in SQL database to identifies attribute
     *
     * @return
     */
    public String getSqlCode() {
        return sqlCode;
    }

    /**
     * Code in SQL database to identify a unique (numeric) sort key that can be
     * used to create the column in a LEFT JOIN.
     *
     * Usually this is the same as {@link #getSqlCode getSqlCode()} but for lists or relations
     * this field needs to be defined separately to cover the IDENT field.
     *
     * @return
     */
    public String getSqlSort() {
        return sqlCode;
    }

    /**
     * Code in SQL database to identifies attribute
     *
     * @param code
     * @return self for chained create new
     */
    public ThemisAttribute setSqlCode(String code) {
        sqlCode = code;
        return this;
    }

    public String getCmsCode() {
        return cmsCode;
    }

    /**
     * Change the CMS code
     *
     * @param code
     * @return self for chained create new
     */
    public ThemisAttribute setCmsCode(String code) {
        cmsCode = code;
        return this;
    }

    /**
     * Creates the corresponding CMS element object to read the values of this
     * attribute in a specific element instance.
     *
     * @param ele
     * @return
     */
    public CmsAttribute createCmsAttribute(CmsElement ele) {
        if (ele==null) {
            return null;
        }
        // May be null for COMPLEX and NONE; those types also fall to the default branch and yield
        // null.
        Element xml = getCmsAttributeSpecification();

        try {
            CmsAttribute attribute;
            switch (type) {
                case TEXT:
                    attribute = new TextAttribute(app.getProject(), ele, xml);
                    break;
                case LONGTEXT:
                    attribute = new TextareaAttribute(app.getProject(), ele, xml);
                    break;
                case BOOLEAN:
                    attribute = new BooleanAttribute(app.getProject(), ele, xml);
                    break;
                case DATE:
                    attribute = new DateAttribute(app.getProject(), ele, xml);
                    break;
                case LIST:
                    attribute = new KeyAttribute(app.getProject(), ele, xml);
                    break;
                case NUMBER:
                    attribute = new IntegerAttribute(app.getProject(), ele, xml);
                    break;
                case RELATION:
                    attribute = new RelationAttribute(app.getProject(), ele, xml);
                    break;
                case UPLOAD:
                    attribute = new UploadAttribute(app.getProject(), ele, xml);
                    break;
                default:
                    attribute = null;
                    break;
            }
            return attribute;
        } catch (DataConversionException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Returns a reference to the CMS attribute object that is used for this
     * ThemisAttribute. If the attribute was deleted this method returns NULL.
     *
     * @return
     */
    public CmsAttribute getCmsAttribute() {
        CmsAttribute att = null;
        String attcode = getCmsCode();
        // Null when the target has no default element or the element has no attribute with this
        // CMS code, e.g. after deletion.
        CmsElement ele = app.getProject().getDefaultElement(getTargetCode());
        if (ele != null) {
            att = ele.getAttribute(attcode);
        }
        return att;
    }

    /**
     * Returns the element tag in CMS $MEASUREMENT/elements.xml that corresponds
     * to this attribute. This does <em>not</em> check that this ThemisAttribute
     * exists in the data table. Returns null if type is not recognised.
     *
     * @return
     */
    public Element getCmsAttributeSpecification() {
        String code = getCmsCode();
        String target = getTargetCode();
        String sql;
        sql = getSqlCode();

        switch (type) {
            case TEXT:
                return new org.jdom.Element("attribute")
                        .setAttribute("code", code)
                        .setAttribute("type", "text")
                        .setAttribute("field", sql)
                        .setAttribute("multilingual", "false")
                        .setAttribute("size", "250");
            case LONGTEXT:
                return new org.jdom.Element("attribute")
                        .setAttribute("code", code)
                        .setAttribute("type", "textarea")
                        .setAttribute("field", sql)
                        .setAttribute("multilingual", "false");
            case BOOLEAN:
                return new org.jdom.Element("attribute")
                        .setAttribute("code", code)
                        .setAttribute("type", "boolean")
                        .setAttribute("field", sql);
            case DATE:
                return new org.jdom.Element("attribute")
                        .setAttribute("code", code)
                        .setAttribute("type", "date")
                        .setAttribute("field", sql);
            // The key table name joins target code and CMS code, e.g. "location" and "list2" give
            // "locationlist2".
            case LIST:
                return new org.jdom.Element("attribute")
                        .setAttribute("code", code)
                        .setAttribute("type", "key")
                        .setAttribute("field", sql)
                        .setAttribute("table", target + code);
            case NUMBER:
                return new org.jdom.Element("attribute")
                        .setAttribute("code", code)
                        .setAttribute("type", "float")
                        .setAttribute("field", sql);
            // Relation and upload specifications carry no "field", so they are not bound to the
            // SQL column.
            case RELATION:
                // TODO: how to implement relation attributes with multiple allowed types in same table?
                return new org.jdom.Element("attribute")
                        .setAttribute("code", code)
                        .setAttribute("type", "relation")
                        .setAttribute("elementcodes", "")
                        .setAttribute("relationcode", code)
                        .setAttribute("group", "_meta");
            case UPLOAD:
                return new org.jdom.Element("attribute")
                        .setAttribute("code", code)
                        .setAttribute("type", "upload");
        }
        // COMPLEX and NONE have no CMS specification.
        return null;
    }

    /**
     * Translates an element code into enum
     * @param elementtype Item type as String, e.g. from XML
     * @return One of the possible target types or 'NONE' if not recognised
     */
    public static Target getTarget(String elementtype) {
        switch(elementtype) {
            case "project": return Target.PROJECT;
            case "event": return Target.EVENT;
            case "observation": return Target.OBSERVATION;
            case "location": return Target.LOCATION;
            case "company": return Target.CONTACT;
            case "locationgroup": return Target.GROUP;
            case "measuretemplate": return Target.MEASURE;
        }
        return Target.NONE;
    }

    public Target getTarget() {
        return target;
    }

    /**
     * translate selects the short prefix used in translated placeholders, otherwise the prefix of
     * the untranslated placeholder. Target NONE gives "".
     */
    public String getTargetLetter(boolean translate) {
        switch (target) {
            case OBSERVATION: return translate ? "b." : "obs.";
            case LOCATION: return translate ? "g." : "loc.";
            case EVENT: return translate ? "e." : "eve.";
            case PROJECT: return translate ? "p." : "prj.";
            case GROUP: return translate ? "grp." : "grp.";
            case CONTACT: return translate ? "c." : "com.";
            case MEASURE: return translate ? "m." : "msr.";
            case OBSERVATIONTEMPLATE: return translate ? "vo" : "tob.";
        }
        return "";
    }

    public String getTargetCode() {
        switch (target) {
            case OBSERVATION: return "observation";
            case OBSERVATIONTEMPLATE: return "observation";
            case LOCATION: return "location";
            case EVENT: return "event";
            case PROJECT: return "project";
            case GROUP: return "locationgroup";
            case CONTACT: return "company";
            case MEASURE: return "measuretemplate";
        }
        // Only Target.NONE reaches here.
        return null;
    }

    public String getUniqueKey() {
        // Example: "location$text3". getAttribute splits on this separator.
        return getTargetCode() + "$" + getId();
    }

    public static ThemisAttribute getAttribute(String uniqueKey) {
        // The dollar sign is escaped because split takes a regular expression. A key without "$"
        // gives one part and returns null.
        String[] split = uniqueKey.split("\\$");
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        ThemisAttributeManager tam = settings.getAttributeManager(split[0]);
        if (tam!=null && split.length>1) {
            return tam.getAttribute(split[1]);
        }
        return null;
    }

    /**
     * Short code to identify attribute
     *
     * @return
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlaceholder(boolean translate) {
        if (!translate) {
            return getTargetLetter(false) + getId();
        }
        int count=1;
        // Starting at 1 always treats the last character as part of the numeric suffix, so the id
        // is expected to end in at least one digit. Example: "text3" on an observation yields "B."
        // + the resource text of "attribute.type.text" + "3".
        while (Util.isNumber(id.substring(id.length()-count-1))) {
            count++;
        }
        String ch = id.substring(0,id.length()-count);
        return getTargetLetter(true).toUpperCase() + ThemisApplication.getInstance().getProject().getResourceText("attribute.type." + ch) + id.substring(id.length()-count);
    }

    /**
     * Check whether a string corresponds to the placeholder for this attribute
     *
     * @param ph The string to check
     * @return {@code true} if the placeholder matches this item, {@code false}
     * otherwise
     */
    public boolean checkPlaceholder(String ph) {
        // Strings shorter than three characters never match. Both the translated and the
        // untranslated placeholder are accepted, ignoring case.
        if (ph == null || ph.length() < 3) {
            return false;
        }
        return ph.equalsIgnoreCase(getPlaceholder(true)) || ph.equalsIgnoreCase(getPlaceholder(false));
    }

    /**
     * Get a printable string for datatype
     *
     * @return
     */
    public String getTypeAsString() {
        return type.toString();
    }

    /**
     * Get a short unique code for XML for datatype
     *
     * @return
     */
    public String getTypeForXml() {
        return type.getCode();
    }

    /**
     * Datatype
     *
     * @return
     */
    public Type getTypeId() {
        return type;
    }

    /**
     * Title visible in all screens
     *
     * @return
     */
    public String getLabel() {
        return label;
    }

    /**
     * Title visible in all screens
     *
     * @param label
     * @return Self for chaining
     */
    public ThemisAttribute setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Is this attribute used in this project?
     *
     * @return True if this attribute is used
     */
    public boolean isUsed() {
        if (inherit!=null) return inherit.isUsed();
        return isAlwaysUsed() ? true : used;
    }

    /**
     * Is this attribute used in this project?
     *
     * @param used True if this attribute is used?
     * @return
     */
    public ThemisAttribute setUsed(boolean used) {
        // Inherited and mandatory attributes ignore the call entirely, including the settings
        // update. Only observation and location targets push the new usage into ThemisSettings;
        // other targets keep it in this object alone.
        if ((inherit!=null) || isAlwaysUsed()) return this;
        this.used = used;
        ThemisSettings settings = app.getSettings();
        switch(target) {
            case OBSERVATION:
                settings.setObservationAttributeUsage(this, used);
                break;
            case LOCATION:
                settings.setLocationAttributeUsage(this, used);
                break;
        }
        return this;
    }

    public void setInherit(ThemisAttribute ta) {
        inherit = ta;
    }

    public boolean isInherit() {
        return inherit!=null;
    }


    /**
     * Only user group 0 can edit writeprotected attributes
     *
     * @return the writeprotected
     */
    public boolean isWriteprotected() {
        if (inherit!=null) return inherit.isWriteprotected();
        return writeprotected;
    }

    /**
     * @param writeprotected the writeprotected to set
     */
    public void setWriteprotected(boolean writeprotected) {
        this.writeprotected = writeprotected;
    }

    /**
     * Bridging int-based enum to Edit enum
     * @param editstyle 0 = Dialog, 1 = Admin, 2 = Dialog + Checklist
     */
    @Deprecated
    public void setEditStyle(int editstyle) {
        // Any value other than 0, 1 or 2 is ignored and leaves both flags unchanged.
        switch(editstyle) {
            case 0: setEditStyle(Edit.DIALOG_ONLY); break;
            case 1: setEditStyle(Edit.ADMIN_ONLY); break;
            case 2: setEditStyle(Edit.DIALOG_AND_CHECKLIST); break;
        }
    }
    /**
     * Sets editstyle
     * @param style Type to specfiy in which contexts attribute can be edited.
     */
    public void setEditStyle(Edit style) {
        // Only ADMIN_ONLY and DIALOG_AND_CHECKLIST set a flag. NONE, ADMIN, EDITOR, USER and
        // DIALOG_ONLY all clear both, so getEditStyle afterwards reports DIALOG_ONLY for them.
        writeprotected = style==Edit.ADMIN_ONLY;
        checklistedit = style==Edit.DIALOG_AND_CHECKLIST;
    }

    /**
     * Returns editstyle
     *
     * @return Type to specfiy in which contexts attribute can be edited.
     */
    public Edit getEditStyle() {
        if (inherit!=null) return inherit.getEditStyle();
        // writeprotected takes precedence, so an attribute with both flags set reports ADMIN_ONLY.
        if (writeprotected) return Edit.ADMIN_ONLY;
        if (checklistedit) return Edit.DIALOG_AND_CHECKLIST;
        return Edit.DIALOG_ONLY;
    }

    /**
     * Width 0, the default from create, hides the column.
     */
    public boolean isShowInTable() {
        return width > 0;
    }

    /**
     * @param width the width of the attribute column in observation list
     */
    public void setWidthInTable(int width) {
        this.width = width;
    }

    /**
     * @return the width of the attribute in observation list
     */
    public int getWidthInTable() {
        return width;
    }

    /**
     * Mandatory attributes overwrite {@link #used} and are always used. Cannot
     * be changed by user.
     *
     * @return Self for successive calls
     */
    public ThemisAttribute setAlwaysUsed() {
        // mandatory is set first, so the following setUsed returns straight away without touching
        // used or the settings. isUsed then reports true through isAlwaysUsed.
        this.mandatory = true;
        setUsed(true);
        return this;
    }

    /**
     * Mandatory attributes overwrite {@link #used} and are always used. Cannot
     * be changed by user.
     *
     * @return True if this attribute is always used and cannot be switched off
     */
    public boolean isAlwaysUsed() {
        if (inherit!=null) return inherit.isAlwaysUsed();
        return mandatory;
    }

    /**
     * @return the checklistedit
     */
    public boolean isChecklistedit() {
        if (inherit!=null) return inherit.isChecklistedit();
        return checklistedit;
    }

    /**
     * @param checklistedit the checklistedit to set
     */
    public void setChecklistedit(boolean checklistedit) {
        this.checklistedit = checklistedit;
    }

    /**
     * @return the userdefined
     */
    public boolean isUserdefined() {
        return userdefined;
    }

    /**
     * @param userdefined the userdefined to set
     */
    public void setUserdefined(boolean userdefined) {
        this.userdefined = userdefined;
    }

    public boolean isObsListAllowed() {
        return allowObservationList;
    }

    /**
     * Should this attribute be edited in checklist?
     *
     * @param checklistAllowed
     * @return Self for successive calls
     */
    public ThemisAttribute setChecklistAllowed(boolean checklistAllowed) {
        this.allowChecklistEdit = checklistAllowed;
        return this;
    }

    public boolean isChecklistAllowed() {
        return allowChecklistEdit;
    }

    /**
     * Should this attribute be shown in observation list?
     *
     * @param obsListAllowed
     * @return Self for successive calls
     */
    public ThemisAttribute setObsListAllowed(boolean obsListAllowed) {
        this.allowObservationList = obsListAllowed;
        return this;
    }

    public boolean isVirtual() {
        return virtual;
    }

    /**
     * Set this attribute to virtual? (Calculated on the fly by Themis, no data
     * stored in database)
     *
     * @param virtual
     * @return Self for successive calls
     */
    public ThemisAttribute setVirtual(boolean virtual) {
        this.virtual = virtual;
        return this;
    }

    public String getValue(CmsLocation e) {
        // Both lookups run on every call, whatever the id, so the location settings must hold
        // "prefixsuffix" and "suffix" attributes.
        boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
        String w,h,d;
        switch (id) {
            case "group":
                return e.getAttributeValue("locationgroup");
            case "prefixsuffix":
                return e.getAttributeValue("prenumber");
            case "suffix":
                return e.getAttributeValue("postnumber");
            case "number":
                // Example: prefix "A", number "12" and suffix "b" with both in use give "A12b";
                // unused parts are left out.
                return (usePrefix ? e.getAttributeValue("prenumber") : "") + e.getAttributeValue("number") + (useSuffix ? e.getAttributeValue("postnumber") : "");
            case "documents":
                return e.getRelationAttribute("infos").isEmpty() ? "" : "X";
            case "size":
                w = e.getAttributeValue("dimwidth");
                h = e.getAttributeValue("dimheight");
                d = e.getAttributeValue("dimdiameter");
                // A non-empty diameter wins, e.g. "d=30"; otherwise width and height as "40x60".
                // Through Java string concatenation a null width or height appears as "null".
                if (d!=null && !"".equals(d)) return "d=" + d;
                return w + "x" + h;
            case "hasimage":
                return e.getImageUploadItems().isEmpty() ? "" : "X";
            case "hasaudio":
                return e.getAudioUploadItems().isEmpty() ? "" : "X";
            default:
                // Booleans show "X" when set and "" otherwise; relations show only the first
                // related element's title.
                if (type == Type.BOOLEAN) {
                    return e.getBooleanAttribute(cmsCode).isSet() ? "X" : "";
                }
                if (type == Type.RELATION) {
                    return e.getRelationAttribute(cmsCode).getFirstElementTitle();
                }
                return e.getAttributeValue(getCmsCode());
        }
    }

    public String getValue(CmsObservation e) {
        switch (id) {
            case "number":
                return e.getAttributeValue("number");
            case "documents":
                return e.getRelationAttribute("infos").isEmpty() ? "" : "X";
            // Observations have no image or audio indicator and always show "".
            case "hasimage":
                return "";
            case "hasaudio":
                return "";
            default:
                if (type == Type.BOOLEAN) {
                    return e.getBooleanAttribute(cmsCode).isSet() ? "X" : "";
                }
                if (type == Type.RELATION) {
                    return e.getRelationAttribute(cmsCode).getFirstElementTitle();
                }
                return e.getAttributeValue(getCmsCode());
        }
    }

    @Override
    public String toString() {
        // Shows the label, or "-" when empty, followed by the resource text for
        // "themisattribute.<target code>.<id>" in brackets.
        if (getId() == null) return "-";
        String attString = "themisattribute." + getTargetCode() + "." + getId();
        String resString = ThemisApplication.getInstance().getProject().getResourceText(attString);
        return (label!=null && !"".equals(label) ? label : "-") + " [" + resString + "]";
    }

    @Override
    public String getIconKey() {
        if (id.equals("barcode")) return("key_barcode");
        if (id.equals("responsible")) return("key_person");
        if (id.equals("plan")) return("key_plan");
        if (id.equals("gps")) return("key_gps");
        if (id.equals("size")) return("key_measure");
        // quantity gets a number icon only on locations; elsewhere it falls through to its type.
        if (id.equals("quantity") && target == Target.LOCATION) return("key_number");
        if (id.equals("assessment")) return("key_assessment");
        if (id.equals("documents")) return("key_file");
        if (id.equals("icon")) return("key_icon");
        if (id.equals("group")) return("key_group");
        if (id.equals("prefixsuffix")) return("key_prefix_suffix");
        if (id.equals("suffix")) return("key_prefix_suffix");
        // COMPLEX, RELATION, UPLOAD and NONE have no icon and return null.
        if (type != null) switch (type) {
            case TEXT:
            case LONGTEXT:
                return("key_text");
            case BOOLEAN:
                return("key_checkbox");
            case DATE: return("key_date");
            case LIST: return("key_list");
            case NUMBER: return("key_number");
        }
        return null;
    }

    @Override
    public int getForegroundColor() {
        return -1;
    }

    @Override
    public int getBackgroundColor() {
        return -1;
    }

    @Override
    public int hashCode() {
        // Identity is target plus id only, matching equals; CMS code, label and flags do not
        // count.
        int hash = 3;
        hash = 89 * hash + Objects.hashCode(this.target);
        hash = 89 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so instances of different subclasses with the same target and id are
        // not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ThemisAttribute other = (ThemisAttribute) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        if (this.target != other.target) {
            return false;
        }
        return true;
    }

    public boolean doShow(long observationtype) {
        // show holds the letters m, k, i, a for observation types 1 to 4. Null or empty show means
        // visible everywhere, and any other type is hidden. Example: "mk" shows only types 1 and
        // 2.
        if (show==null || show.isEmpty()) return true;
        // The long is cast to int before matching.
        switch ((int)observationtype) {
        case 1: return show.contains("m");
        case 2: return show.contains("k");
        case 3: return show.contains("i");
        case 4: return show.contains("a");
        }
        return false;
    }

    String show = "mkia";

    public String getShow() {
        return show;
    }

    public ThemisAttribute setShow(String show) {
        this.show = show;
        return this;
    }

    public boolean isShowDefault() {
        // Letter order does not matter; "aikm" also counts as default.
        return show.contains("m") && show.contains("k") && show.contains("i") && show.contains("a");
    }

    public ThemisAttribute setAllowObservationList(boolean obsListAllowed) {
        this.allowObservationList = obsListAllowed;
        return this;
    }

    public boolean isAllowObservationList() {
        return allowObservationList;
    }

    public ThemisAttribute setAllowChecklistEdit(boolean checklistAllowed) {
        this.allowChecklistEdit = checklistAllowed;
        return this;
    }

    public boolean isAllowChecklistEdit() {
        return allowChecklistEdit;
    }

    public ThemisAttribute setAllowCustomise(boolean flg) {
        allowCustomise = flg;
        return this;
    }

    public boolean isAllowCustomise() {
        return allowCustomise;
    }
}

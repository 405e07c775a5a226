/*
 * Describes one configurable attribute of an element kind such as observation or location, and
 * maps it to a CMS attribute, an SQL column, placeholder text and table display settings. Static
 * factories build the subclass for a Type, either from a Type and Target or from an XML element,
 * and register it with the application settings. getAttribute finds it again by its target$id key.
 * The used, write-protection and checklist flags are read through an optional inherited attribute,
 * which overrides this instance's own values. getValue turns a location or observation into
 * display text, handling special ids before the generic per-type rule.
 */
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

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.openide.util.Exceptions;

public abstract class ThemisAttribute implements IconItem {
    
    /**
     * Each type carries a code, used in XML and as the prefix of generated ids, and a column type
     * name; toString gives the localised label looked up as attribute.type.<code>, so it needs the
     * application project to be available.
     */
    public static enum Type {
        TEXT("text", "string"),
        LONGTEXT("longtext", "string"),
        DATE("date", "date"),
        BOOLEAN("boolean", "boolean"),
        COMPLEX("complex", "unknown"),
        NUMBER("number", "float"),
        RELATION("relation", "string"),
        LIST("list", "string"),
        UPLOAD("upload", "unknown"),
        NONE("unknown", "unknown");
        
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
            return ThemisApplication.getInstance().getProject().getResourceText("attribute.type." + code);
        }
        
    };
    
    /**
     * Edit styles; only DIALOG_ONLY, ADMIN_ONLY and DIALOG_AND_CHECKLIST are told apart by the two
     * stored flags, and setEditStyle clears both for the rest.
     */
    public static enum Edit {
        NONE("none"),
        ADMIN("admin"),
        EDITOR("editor"),
        USER("user"),
        DIALOG_ONLY("dialogonly"),
        ADMIN_ONLY("adminonly"),
        DIALOG_AND_CHECKLIST("dialogandchecklist");
        
        private final String code;

        Edit(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
        
        /**
         * An instance method, so it needs an existing constant to call on; matching ignores case,
         * only admin, editor and user are recognised, and anything else, null included, gives
         * NONE. The codes of the other four constants are not mapped back.
         */
        public Edit fromString(String s) {
            if (s==null) return NONE;
            switch (s.toLowerCase()) {
                case "admin": return ADMIN;
                case "editor": return EDITOR;
                case "user": return USER;
                default: return NONE;
            }
        }
    }
    
    
    
    /**
     * toString gives the element-kind code used as the settings key and read back by
     * getTarget(String); CONTACT maps to company, GROUP to locationgroup, MEASURE to
     * measuretemplate and NONE to an empty string.
     */
    public static enum Target {
        OBSERVATION {
            @Override
            public String toString() { return "observation"; }
        },
        OBSERVATIONTEMPLATE {
            @Override
            public String toString() { return "observationtemplate"; }
        },
        LOCATION {
            @Override
            public String toString() { return "location"; }
        },
        EVENT {
            @Override
            public String toString() { return "event"; }
        },
        CONTACT {
            @Override
            public String toString() { return "company"; }
        },
        PROJECT {
            @Override
            public String toString() { return "project"; }
        },
        GROUP {
            @Override
            public String toString() { return "locationgroup"; }
        },
        MEASURE {
            @Override
            public String toString() { return "measuretemplate"; }
        },
        NONE {
            @Override
            public String toString() { return ""; }
        },
    };
    
    
    /**
     * Drives every type-based switch; this class never assigns it, and getIconKey is the only
     * reader here that checks it for null.
     */
    protected Type type;
    private Target target;
    ThemisApplication app;

    
    /**
     * id is the key within its target and cmsCode the CMS attribute code; create(Type, Target, id)
     * starts them as the same string.
     */
    private String id, cmsCode;
    private CmsAttribute cmsatt = null;
    /**
     * Column expression returned for both selecting and sorting.
     */
    protected String sqlCode;
    private String label;

    /**
     * Own value of the flag; isUsed ignores it when the attribute is mandatory or has an inherited
     * attribute.
     */
    private boolean used;
    private boolean writeprotected;
    private boolean checklistedit;
    /**
     * Table column width; zero or less hides the column, and create starts every new attribute at
     * zero.
     */
    private int width;
    /**
     * Set only through setAlwaysUsed; it makes isUsed true and turns setUsed into a no-op.
     */
    private boolean mandatory = false;
    private boolean userdefined;
    private boolean virtual;
    /**
     * Each of these two flags has two equivalent getter and setter pairs below, which read and
     * write the same field.
     */
    private boolean allowObservationList = true, allowChecklistEdit = true;
    protected boolean allowCustomise =true;
    /**
     * When non-null, reads of used, always-used, write-protected, checklist-edit and edit style
     * come from this attribute, while the local setters keep writing the local fields.
     */
    private ThemisAttribute inherit=null;
    

    /**
     * A null CMS code becomes empty and an empty label falls back to the id, while a null label
     * stays null; the edit style only sets the write-protection and checklist flags.
     */
    public ThemisAttribute(ThemisApplication app, Target target, String id, String cmscode, String sqlSelect, String label, Edit style, boolean userdefined, int defaultWidth) {
        this.app = app;
        if (cmscode==null) cmscode = "";
        this.target = target;
        this.id = id;
        this.cmsCode = cmscode;
        this.sqlCode = sqlSelect;
        this.label = label;
        if ("".equals(this.label)) { this.label = id;}
        setEditStyle(style);
        this.userdefined = userdefined;
        this.width = defaultWidth;
    }
    
    public static ThemisAttribute create(Type t, Target target) {
        return create(t, target, null);
    }
    
    /**
     * With no id, the settings supply the next id for this target and type. Every branch passes
     * the id as id, CMS code and SQL expression, the localised type name as label, DIALOG_ONLY,
     * user-defined and width zero, so the new attribute starts hidden from tables. It is
     * registered under target.toString() before it is returned.
     */
    public static ThemisAttribute create(Type t, Target target, String id) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisAttribute ta = null;
        if (id==null) id = app.getSettings().getNextAttributeId(target.toString(), t); 

        switch (t) {
            case TEXT: ta = new ThemisTextAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case LONGTEXT: ta = new ThemisLongtextAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case BOOLEAN: ta = new ThemisBooleanAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case COMPLEX: ta = new ThemisComplexAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case DATE: ta = new ThemisDateAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case LIST: ta = new ThemisListAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case NUMBER: ta = new ThemisNumberAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case RELATION: ta = new ThemisRelationAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case UPLOAD: ta = new ThemisUploadAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
            case NONE: ta = new ThemisNoneAttribute(app, target, id, id,id, t.toString(), Edit.DIALOG_ONLY, true, 0); break;
        }
        if (ta!=null) app.getSettings().addAttribute(target.toString(), ta);
        return ta;
    }

    /**
     * The element name minus the word attribute gives the target, so locationattribute yields
     * LOCATION; names reducing to observationtemplate or measuretemplate fall to NONE because
     * getTarget does not list them. The type comes from the prefix of the type attribute, for
     * example number3 gives NUMBER.
     */
    public static ThemisAttribute create(Element xml) {
        String name = xml.getName();
        Target tar = getTarget(name.replaceAll("attribute", ""));
        String id = xml.getAttributeValue("id");
        Type t = getTypeFromId(xml.getAttributeValue("type"));
        ThemisAttribute ta = create(t, tar, id);
        // Properties are applied after create has already registered the attribute; code and label
        // default to the id when absent.
        ta.setCmsCode(  xml.getAttributeValue("code", id));
        ta.setLabel(  xml.getAttributeValue("label", id));
        // Each flag is true only for the text true in any letter case, so a missing value counts
        // as false. setUsed also pushes usage to the settings for observation and location targets
        // unless the attribute is mandatory or inherited.
        ta.setWriteprotected("true".equalsIgnoreCase(xml.getAttributeValue("writeprotected")));
        ta.setChecklistedit("true".equalsIgnoreCase(xml.getAttributeValue("checklist")));                
        ta.setUsed("true".equalsIgnoreCase(xml.getAttributeValue("use")));                
        return ta;
    }
    
    
    public abstract void createDatabase();
     
    
    /**
     * Coarse value kind: only DATE and NUMBER are told apart, and every other type, BOOLEAN and
     * LIST included, reports string.
     */
    public String getTypeCode() {
        switch (type) {
            case DATE: return "date";
            case NUMBER: return "number";
            default: return "string";
        }
    }
    
    /**
     * Strips the trailing run of characters that Util.isNumber accepts by growing a suffix one
     * character at a time. For text12 the suffixes 2 and 12 pass and t12 does not, so count is 2
     * and the prefix text selects TEXT. The id must be non-empty with at least one leading
     * character outside that suffix. Unknown prefixes, and unknown itself, give NONE.
     */
    public static Type getTypeFromId(String id) {
        int count = 0;
        while (Util.isNumber(id.substring(id.length()-count-1))) {
            count ++;
        }

        String ch = id.substring(0,id.length()-count);
        switch (ch.toLowerCase()) {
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
            default: return Type.NONE;
        }
    }

    
    public String getSqlCode() {
        return sqlCode;
    }
    
    /**
     * Sorts by the same expression used for selection.
     */
    public String getSqlSort() {
        return sqlCode;
    }
    
    public ThemisAttribute setSqlCode(String code) {
        this.sqlCode = code;
        return this;
    }

    public String getCmsCode() {
        return cmsCode;
    }
    
    public ThemisAttribute setCmsCode(String code) {
        this.cmsCode = code;
        return this;
    }

    /**
     * Builds a new CMS attribute for the given element from the XML specification below; LIST
     * becomes a KeyAttribute and NUMBER an IntegerAttribute built from a float specification.
     * COMPLEX and NONE yield null, as do a null element and a DataConversionException, which is
     * printed rather than thrown.
     */
    public CmsAttribute createCmsAttribute(CmsElement ele) {
        if (ele==null) return null;
        Element xml = getCmsAttributeSpecification();
 
        try {
            switch (type) {
                case TEXT: return new TextAttribute(app.getProject(), ele, xml);
                case LONGTEXT: return new TextareaAttribute(app.getProject(), ele, xml);
                case BOOLEAN: return new BooleanAttribute(app.getProject(), ele, xml);
                case DATE: return new DateAttribute(app.getProject(), ele, xml);
                case LIST: return new KeyAttribute(app.getProject(), ele, xml);
                case NUMBER: return new IntegerAttribute(app.getProject(), ele, xml);
                case RELATION: return new RelationAttribute(app.getProject(), ele, xml);
                case UPLOAD: return new UploadAttribute(app.getProject(), ele, xml);
            }
            return null;
        } catch (DataConversionException ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;
    }
    
    /**
     * Looks up an existing attribute rather than building one: the project's default element for
     * this target code is asked for the attribute under the CMS code, and null comes back when
     * there is no default element.
     */
    public CmsAttribute getCmsAttribute() {
        CmsAttribute att=null;
        String attcode = getCmsCode();
        CmsElement ele = app.getProject().getDefaultElement(getTargetCode());
        if (ele!=null) {
            att = ele.getAttribute(attcode);
        }
        return att;
    }
    
    /**
     * Each type gets an XML attribute element with its code and CMS type name; the SQL expression
     * becomes the field for every type except RELATION and UPLOAD, and COMPLEX and NONE give null.
     */
    public Element getCmsAttributeSpecification() {
        String                 code = getCmsCode();
        String target = getTargetCode();
        String                  sql = getSqlCode();
 
        switch (type) {
            case TEXT: return new Element("attribute").setAttribute("code", code)
                            .setAttribute("type", "text")
                            .setAttribute("field", sql)
                            .setAttribute("multilingual", "false")
                            .setAttribute("size", "250");
            case LONGTEXT: return new Element("attribute").setAttribute("code", code)
                            .setAttribute("type", "textarea")
                            .setAttribute("field", sql)
                            .setAttribute("multilingual", "false");
            case BOOLEAN: return new Element("attribute").setAttribute("code", code)
                            .setAttribute("type", "boolean")
                            .setAttribute("field", sql);
            case DATE: return new Element("attribute").setAttribute("code", code)
                            .setAttribute("type", "date")
                            .setAttribute("field", sql);
            // A list's key table is the target code followed by the CMS code, so a location
            // attribute list2 uses table locationlist2.
            case LIST: return new Element("attribute").setAttribute("code", code)
                            .setAttribute("type", "key")
                            .setAttribute("field", sql)
                            .setAttribute("table", target+code);
            case NUMBER: return new Element("attribute").setAttribute("code", code)
                            .setAttribute("type", "float")
                            .setAttribute("field", sql);
            // Relations store no field of their own; they use their code as relation code, leave
            // the element codes empty and sit in the _meta group.
            case RELATION: return new Element("attribute").setAttribute("code", code)
                            .setAttribute("type", "relation")
                            .setAttribute("elementcodes", "")
                            .setAttribute("relationcode", code)
                            .setAttribute("group", "_meta");
            case UPLOAD: return new Element("attribute").setAttribute("code", code)
                            .setAttribute("type", "upload");
        }
        return null;
    }
    
    
    /**
     * Inverse of Target.toString for six targets; observationtemplate, measuretemplate and any
     * other text give NONE, because the default label shares the empty-string case.
     */
    public static Target getTarget(String elementtype) {
        switch (elementtype) {
            default :
            case "": return Target.NONE;
            case "project": return Target.PROJECT;
            case "event": return Target.EVENT;
            case "observation": return Target.OBSERVATION;
            case "location": return Target.LOCATION;
            case "company": return Target.CONTACT;
            case "locationgroup": return Target.GROUP;
        }
    }

    public Target getTarget() {
        return target;
    }
    
    
    /**
     * Prefix for placeholders: the untranslated form is a lower-case abbreviation with a dot, the
     * translated one a short letter that getPlaceholder upper-cases. OBSERVATIONTEMPLATE's
     * translated form has no dot, and NONE gives an empty string.
     */
    public String getTargetLetter(boolean translate) {
        switch (target) {
            case OBSERVATION: return translate ? "b." :  "obs.";
            case LOCATION: return translate ? "g." : "loc.";
            case EVENT: return translate ? "e." : "eve.";
            case PROJECT: return translate ? "p." : "prj.";
            case GROUP: return translate ? "grp." : "grp.";
            case CONTACT: return translate ? "c." : "com.";
            case MEASURE: return translate ? "m." : "msr." ;
            case OBSERVATIONTEMPLATE: return translate ? "vo" : "tob.";
            
        }
        return "";
    }

    /**
     * Element-kind code for CMS and settings lookups; observation templates share observation, and
     * NONE gives null.
     */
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
        return null;
    }
    
    /**
     * Key of the form target$id, for example location$text3, which getAttribute reads back.
     */
    public String getUniqueKey() {
        return getTargetCode() +"$" + getId();
    }

    /**
     * Splits on the dollar sign, finds the attribute manager for the target part and asks it for
     * the id part; returns null when no manager exists or the key has no dollar sign.
     */
    public static ThemisAttribute getAttribute(String uniqueKey) {
        String[] split = uniqueKey.split("\\$");
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        ThemisAttributeManager tam = settings.getAttributeManager(split[0]);
        if ((tam!=null)&&(split.length>1)) return tam.getAttribute(split[1]);
        return null;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Untranslated, the placeholder is the abbreviation plus the id, such as loc.text3.
     */
    public String getPlaceholder(boolean translate) {
        if (!translate) return getTargetLetter(false) + getId();

        // Starting the count at 1 puts the last character in the number part without checking it,
        // then widens that part while the longer suffix is numeric. For a location id text12 the
        // suffix 12 passes and t12 fails, giving G. plus the localised name for text plus 12.
        int count = 1;
        while (Util.isNumber(id.substring(id.length()-count-1))) {
            count ++;
        }
        String ch = id.substring(0,id.length()-count);
        return getTargetLetter(true).toUpperCase() + ThemisApplication.getInstance().getProject().getResourceText("attribute.type."+ch)
                + id.substring(id.length()-count);
    }
    
    /**
     * Accepts either placeholder form regardless of letter case; null and strings shorter than
     * three characters are rejected before either form is built.
     */
    public boolean checkPlaceholder(String ph) {
        if (ph==null) return false;
        if (ph.length()<3) return false;
        return  ph.equalsIgnoreCase(getPlaceholder(true)) || 
                ph.equalsIgnoreCase(getPlaceholder(false));
    }
        
    /**
     * Localised type name; getTypeForXml gives the fixed code instead.
     */
    public String getTypeAsString() {
        return type.toString();
    }
    
    public String getTypeForXml() {
        return type.getCode();
    }
    
    public Type getTypeId() {
        return type;
    }
    
    public String getLabel() {
        return label;
    }
    
    public ThemisAttribute setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * An inherited attribute decides entirely; otherwise a mandatory attribute is always used,
     * whatever the stored flag says.
     */
    public boolean isUsed() {
        if (inherit!=null) return inherit.isUsed();
        return isAlwaysUsed() ? true : used;
    }

    /**
     * No effect on inherited or mandatory attributes. Usage is forwarded to the settings only for
     * observation and location targets, and other targets keep it locally.
     */
    public ThemisAttribute setUsed(boolean used) {
        if (inherit!=null) return this;
        if (isAlwaysUsed()) return this;
        this.used = used;
        
        ThemisSettings settings = app.getSettings();
        switch (target) {
            case OBSERVATION: settings.setObservationAttributeUsage(this, used); break;
            case LOCATION: settings.setLocationAttributeUsage(this, used); break;
        }
        return this;
    }

    public void setInherit(ThemisAttribute ta) {
        inherit = ta;
    }
        
    public boolean isInherit() {
        return inherit!=null;
    }
        
    public boolean isWriteprotected() {
        if (inherit!=null) return inherit.isWriteprotected();
        return writeprotected;
    }

    /**
     * Writes the local flag even while an inherited attribute hides it, so the value applies once
     * inherit is cleared.
     */
    public void setWriteprotected(boolean writeprotected) {
        this.writeprotected = writeprotected;
    }

    /**
     * Numeric styles 0, 1 and 2 map to DIALOG_ONLY, ADMIN_ONLY and DIALOG_AND_CHECKLIST; any other
     * number leaves both flags unchanged.
     */
    @Deprecated
    public void setEditStyle(int editstyle) {
        switch (editstyle) {
            case 0: setEditStyle(Edit.DIALOG_ONLY); break;
            case 1: setEditStyle(Edit.ADMIN_ONLY); break;
            case 2: setEditStyle(Edit.DIALOG_AND_CHECKLIST); break;
        }
    }

    /**
     * ADMIN_ONLY sets only write protection and DIALOG_AND_CHECKLIST only checklist editing; every
     * other style clears both, so getEditStyle then reports DIALOG_ONLY.
     */
    public void setEditStyle(Edit style) {
        this.writeprotected = style==Edit.ADMIN_ONLY;
        this.checklistedit = style==Edit.DIALOG_AND_CHECKLIST;
    }

    /**
     * Write protection wins when both flags are set, which can happen because setWriteprotected
     * and setChecklistedit set them independently.
     */
    public Edit getEditStyle() {
        if (inherit!=null) return inherit.getEditStyle();
        if (writeprotected) return Edit.ADMIN_ONLY;
        if (checklistedit) return Edit.DIALOG_AND_CHECKLIST;
        return Edit.DIALOG_ONLY;
    }

    public boolean isShowInTable() {
        return width>0;
    }
    public void setWidthInTable(int width) {
        this.width = width;
    }
    public int getWidthInTable() {
        return width;
    }

    /**
     * mandatory is set before setUsed runs, so setUsed returns at its mandatory check and neither
     * the stored flag nor the settings usage changes; isUsed still answers true through mandatory.
     */
    public ThemisAttribute setAlwaysUsed() {
        this.mandatory = true;
        setUsed(true);
        return this;
    }

    public boolean isAlwaysUsed() {
        if (inherit!=null) return inherit.isAlwaysUsed();

        return mandatory;
    }

    public boolean isChecklistedit() {
        if (inherit!=null) return inherit.isChecklistedit();
        return checklistedit;
    }

    public void setChecklistedit(boolean checklistedit) {
        this.checklistedit = checklistedit;
    }

    public boolean isUserdefined() {
        return userdefined;
    }

    public void setUserdefined(boolean userdefined) {
        this.userdefined = userdefined;
    }

    public boolean isObsListAllowed() {
        return allowObservationList;
    }

    public ThemisAttribute setChecklistAllowed(boolean checklistAllowed) {
        allowChecklistEdit = checklistAllowed;
        return this;
    }

    public boolean isChecklistAllowed() {
        return allowChecklistEdit;
    }


    public ThemisAttribute setObsListAllowed(boolean obsListAllowed) {
        this.allowObservationList = obsListAllowed;
        return this;
    }

    public boolean isVirtual() {
        return virtual;
    }


    public ThemisAttribute setVirtual(boolean virtual) {
        this.virtual = virtual;
        return this;
    }
    
    
    /**
     * Reads the settings location attributes prefixsuffix and suffix on every call, whatever the
     * id, so both must be registered. The number joins prefix, number and suffix, adding each end
     * only when its setting is used: A, 12 and b give A12b.
     */
    public String getValue(CmsLocation e) {
        boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();

        switch (id) {
            case "group": return e.getAttributeValue("locationgroup");
            case "prefixsuffix": return e.getAttributeValue("prenumber");
            case "suffix": return e.getAttributeValue("postnumber");
            case "number": 
                return (usePrefix ? e.getAttributeValue("prenumber") : "")
                         + e.getAttributeValue("number") + 
                        (useSuffix ? e.getAttributeValue("postnumber") : "");
            // Marker columns return X when at least one related or uploaded item exists and an
            // empty string otherwise.
            case "documents": return e.getRelationAttribute("infos").isEmpty() ? "" : "X";
            // A non-empty diameter wins, giving d=5; otherwise width and height are joined, giving
            // 30x40.
            case "size": {
                    String w = e.getAttributeValue("dimwidth");
                    String h = e.getAttributeValue("dimheight");
                    String d = e.getAttributeValue("dimdiameter");
                    if ((d!=null)&&(!"".equals(d))) return "d="+d;
                    else return w+"x"+h;
                }
            case "hasimage": return e.getImageUploadItems().isEmpty() ? "" : "X";
            case "hasaudio": return e.getAudioUploadItems().isEmpty() ? "" : "X";
            // Generic case: booleans show X when set, relations the title of the first related
            // element, and everything else the raw value stored under the CMS code.
            default:
                if (type==Type.BOOLEAN) return e.getBooleanAttribute(cmsCode).isSet() ? "X" : "";
                else if (type==Type.RELATION) return e.getRelationAttribute(cmsCode).getFirstElementTitle();
                return e.getAttributeValue(getCmsCode());
        }
    }
    
    /**
     * For observations only number and documents are special; the image and audio markers are
     * always empty, and every other id follows the same per-type rule as for locations.
     */
    public String getValue(CmsObservation e) {
        switch (id) {
            case "number": return e.getAttributeValue("number");
            case "documents": return e.getRelationAttribute("infos").isEmpty() ? "" : "X";
            case "hasimage":  return "";
            case "hasaudio":  return "";
            default:
                if (type==Type.BOOLEAN) return e.getBooleanAttribute(cmsCode).isSet() ? "X" : "";
                else if (type==Type.RELATION) return e.getRelationAttribute(cmsCode).getFirstElementTitle();
                return e.getAttributeValue(getCmsCode());
        }
    }

    /**
     * Shows the label, or a dash when it is null or empty, then the localised text for
     * themisattribute.<target>.<id> in brackets; a null id gives just a dash.
     */
    @Override
    public String toString() {
        if (getId()==null) return "-";
        String attString = "themisattribute." + getTargetCode()+ "." +getId();
        String resString = ThemisApplication.getInstance().getProject().getResourceText(attString);
        return ((label!=null)&&(!"".equals(label)) ? label : "-") + " " + "["+resString+"]";
    }

    /**
     * Fixed ids get their own icon first, quantity only on locations; the rest fall back to the
     * type, where COMPLEX, NONE, RELATION and UPLOAD have no icon and give null.
     */
    @Override
    public String getIconKey() {
        if      (id.equals("barcode")) return "key_barcode";
        else if (id.equals("responsible")) return "key_person";
        else if (id.equals("plan")) return "key_plan";
        else if (id.equals("gps")) return "key_gps";
        else if (id.equals("size")) return "key_measure";
        else if ((id.equals("quantity"))&&(target==Target.LOCATION)) return "key_number";
        else if (id.equals("assessment")) return "key_assessment";
        else if (id.equals("documents")) return "key_file";
        else if (id.equals("icon")) return "key_icon";
        else if (id.equals("group")) return "key_group";
        else if (id.equals("prefixsuffix")) return "key_prefix_suffix";
        else if (id.equals("suffix")) return "key_prefix_suffix";


        if (type==null) return null;
        switch (type) {
            case TEXT:
            case LONGTEXT:
                return "key_text";
            case BOOLEAN:
                return "key_checkbox";
            case COMPLEX: break;
            case DATE:
                return "key_date";
            case LIST:
                return "key_list";
            case NONE: break;
            case NUMBER:
                return "key_number";
            case RELATION: break;
            case UPLOAD: break;
        }
        return null;
    }

    /**
     * No attribute-specific colours; both colour getters return -1.
     */
    @Override
    public int getForegroundColor() {
        return -1;
    }

    @Override
    public int getBackgroundColor() {
        return -1;
    }

    
    /**
     * Hash and equality use only target and id, so the same id on different targets stays
     * distinct. equals also requires the same runtime class, which hashCode ignores, and the two
     * stay consistent.
     */
    @Override
    public int hashCode() {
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

    /**
     * Observation types 1 to 4 are checked against the letters m, k, i and a in show; any other
     * value, including a long whose int cast wraps, gives false. With show set to mk, types 1 and
     * 2 show and type 3 does not.
     */
    public boolean doShow(long observationtype) {
        switch ((int)observationtype) {
            case 1: return show.contains("m");
            case 2: return show.contains("k");
            case 3: return show.contains("i");
            case 4: return show.contains("a");
        }
        return false;
    }
    
    /**
     * Letters of the observation types the attribute appears for; the default holds all four.
     */
    String show = "mkia";
    public String getShow() {
        return show;
    }

    public ThemisAttribute setShow(String show) {
        this.show = show;
        return this;
    }

    /**
     * True when all four letters are present, in any order and beside any other characters.
     */
    public boolean isShowDefault() {
        return    show.contains("m")
               && show.contains("k")
               && show.contains("i")
               && show.contains("a");
    }
    
    public ThemisAttribute setAllowObservationList(boolean obsListAllowed) {
        this.allowObservationList = obsListAllowed;
        return this;
    }

    public boolean isAllowObservationList() {
        return allowObservationList;
    }

    public ThemisAttribute setAllowChecklistEdit(boolean checklistAllowed) {
        allowChecklistEdit = checklistAllowed;
        return this;
    }

    public boolean isAllowChecklistEdit() {
        return allowChecklistEdit;
    }

    /**
     * Customisation is allowed by default; this class only stores the flag.
     */
    public ThemisAttribute setAllowCustomise(boolean flg) {
        allowCustomise = flg;
        return this;
    }

    public boolean isAllowCustomise() {
        return allowCustomise;
    }

    
}

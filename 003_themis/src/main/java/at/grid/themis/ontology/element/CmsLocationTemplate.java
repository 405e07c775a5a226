/*
 * Template for a location that holds the same text, list, date, boolean, dimension and relation
 * fields as CmsLocation. setAttributes(CmsLocation) captures a location into the template. applyTo
 * writes the template back into a location and stamps the template id, and applyLinkTo copies only
 * the group, the icon and that id. A Properties overload imports values keyed by attribute code.
 * Saving caches the icon's file name, loading and creating apply visibility and labels from
 * settings, and trashing or removing cascades to observation templates whose idlocation is this
 * id.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CmsLocationTemplate extends ThemisElement{
    /**
     * Filled only through addObservationTemplate.
     */
    ArrayList<CmsObservationTemplate> observationtemplates = new ArrayList<>();

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public String getTitle() {
        // Null or whitespace-only titles fall back to the localized "text.noTitle" text.
        String t = getAttributeValue("title");
        if(t == null || "".equals(t.trim()))
            t = app.getResourceText("text.noTitle", themis.getLocale());
        return t;
    }

    /**
     * The parent is the first related location group id.
     */
    public long getParentId() {
         return getRelationAttribute("locationgroup").getFirstElementId();
    }
    
    public void addObservationTemplate(CmsObservationTemplate o) {
        observationtemplates.add(o);
    }

    /**
     * Each key is matched to an attribute code. Unknown codes and meta_ attributes are skipped.
     * Relation values are resolved only for "infos"; "icon" and any other relation codes are
     * ignored. Key attributes are set by term, and all others take the raw string.
     */
    @Override
    public void setAttributes(Properties props) {
        Iterator<Object> it = props.keySet().iterator();
        
        while(it.hasNext()) {
            String key = (String)it.next();
            String val = props.getProperty(key);
            CmsAttribute att = getAttribute(key);
            if(att != null && !att.getCode().startsWith("meta_")) {
                if(att.isOfType(CmsAttribute.RELATION)) {
                    switch (att.getCode()) {
                        case "infos"://linked infos
                            // Looks up an info element whose title equals the value and takes the
                            // first row. With no match the relation is left unchanged.
                            DataRecord rec = app.getDatastorage().executeQuery("SELECT idelement FROM tdtaEleInfo WHERE title="+Util.toSqlString(val), true).firstRow();
                            if(rec != null) {
                                ((RelationAttribute)att).set(rec.getLong("idelement"));
                            } break;
                        case "icon"://ignore, uses relation
                            break;
                    }
                } else {
                    if(att instanceof KeyAttribute)
                        ((KeyAttribute)att).setValueByTerm(val,true);
                    else
                        att.setValue(val);
                }
            }
        }   
    }    
    
    /**
     * Copies a location into this template. Lists are copied by key id, and dates and booleans by
     * value. The field code lists must stay identical to those in applyTo, or a round trip would
     * lose fields.
     */
    public void setAttributes(CmsLocation loc) {
        for(String code : new String[] {"title","description","prenumber","postnumber","quantity","code","code2", "text3", "text4","longtext1","longtext2","longtext3","longtext4" , "dimwidth", "dimheight", "dimdiameter", "dimarea"}) {
            setAttributeValue(code, loc.getAttributeValue(code));
        }
        for(String code : new String[] {"list1","list2","list3","list4"}) {
            getKeyAttribute(code).setValue(loc.getKeyAttribute(code).getId());
        }
        for(String code : new String[] {"date1","date2","date3","date4"}) {
            getDateAttribute(code).setDate(loc.getDateAttribute(code).getDate());
        }
        for(String code : new String[] {"boolean1","boolean2","boolean3","boolean4"}) {
            getBooleanAttribute(code).setValue(loc.getBooleanAttribute(code).isSet());
        }
        // Each relation is cleared first and then set only for a non-negative first id, so a
        // negative id leaves it empty and at most the first group or icon is kept.
        long groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
        getRelationAttribute("locationgroup").clear();
        if (groupid >= 0)
                            getRelationAttribute("locationgroup").set(groupid);
        long iconid = loc.getRelationAttribute("icon").getFirstElementId();
        getRelationAttribute("icon").clear();
        if (iconid >= 0)
                            getRelationAttribute("icon").set(iconid);
        // Unlike group and icon, every linked info id is copied, not only the first.
        List<Long> infoids = loc.getRelationAttribute("infos").getElementIds();
        getRelationAttribute("infos").clear();
        for( long infoid: infoids)
            getRelationAttribute("infos").add(infoid);

        getBooleanAttribute("showalways").setValue(loc.getBooleanAttribute("showalways").isSet());
    }

   
    /**
     * Mirror of setAttributes(CmsLocation) in the other direction. It additionally stores this
     * template's id in the location's templateid and does not save the location.
     */
    public void applyTo(CmsLocation loc) {
        for(String code : new String[] {"title","description","prenumber","postnumber","quantity","code","code2", "text3", "text4","longtext1","longtext2","longtext3","longtext4" , "dimwidth", "dimheight", "dimdiameter", "dimarea"}) {
            loc.setAttributeValue(code, getAttributeValue(code));
        }
        for(String code : new String[] {"list1","list2","list3","list4"}) {
            loc.getKeyAttribute(code).setValue(getKeyAttribute(code).getId());
        }
        for(String code : new String[] {"date1","date2","date3","date4"}) {
            loc.getDateAttribute(code).setDate(getDateAttribute(code).getDate());
        }
        for(String code : new String[] {"boolean1","boolean2","boolean3","boolean4"}) {
            loc.getBooleanAttribute(code).setValue(getBooleanAttribute(code).isSet());
        }
        long groupid = getRelationAttribute("locationgroup").getFirstElementId();
        loc.getRelationAttribute("locationgroup").clear();
        if (groupid >= 0)
                            loc.getRelationAttribute("locationgroup").set(groupid);
        long iconid = getRelationAttribute("icon").getFirstElementId();
        loc.getRelationAttribute("icon").clear();
        if (iconid >= 0)
                            loc.getRelationAttribute("icon").set(iconid);
        List<Long> infoids = getRelationAttribute("infos").getElementIds();
        loc.getRelationAttribute("infos").clear();
        for( long infoid: infoids)
            loc.getRelationAttribute("infos").add(infoid);

        // Links the location back to this template.
        loc.getLongAttribute("templateid").setValue(getId());
        loc.getBooleanAttribute("showalways").setValue(getBooleanAttribute("showalways").isSet());
    }

    /**
     * Defaults to also copying the icon.
     */
    public void applyLinkTo(CmsLocation loc) {
        applyLinkTo(loc,true);
    }
    /**
     * Touches only the group, optionally the icon, and templateid. With withIcon false the
     * location keeps its own icon.
     */
    public void applyLinkTo(CmsLocation loc, boolean withIcon) {
        long groupid = getRelationAttribute("locationgroup").getFirstElementId();
        loc.getRelationAttribute("locationgroup").clear();
        if (groupid >= 0)
                            loc.getRelationAttribute("locationgroup").set(groupid);
        if(withIcon) {
            long iconid = getRelationAttribute("icon").getFirstElementId();
            loc.getRelationAttribute("icon").clear();
            if (iconid >= 0)
                                loc.getRelationAttribute("icon").set(iconid);
        }

        loc.getLongAttribute("templateid").setValue(getId());
    }
    
    /**
     * iconfile is cleared and then refilled from the related icon's "file" upload on every save.
     * It stays empty when there is no icon or the icon has no file.
     */
    @Override
    protected void preSave() {
        CmsElementSummary ele = getRelationAttribute("icon").getFirstElement();
        getAttribute("iconfile").clear();
        if(ele != null) {
            // Assumes the icon relation points to a CmsIcon element.
            CmsIcon icon = (CmsIcon)ele.getElement();
            File f = icon.getUploadAttribute("file").getFirstUploadItemFile();
            if(f != null) 
                setAttributeValue("iconfile", f.getName());
        }
    }

    @Override
    protected void postLoad() {
        setAttributeVisibility();
    }

    @Override
    protected void postCreate() {
        setAttributeVisibility();
    }

    @Override
    protected void postTrash() {
        super.postTrash(); 
        // Each observation template whose idlocation equals this id is moved to trash with the
        // current user.
        List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaeleobservationtemplate where idlocation="+getId(), true).getResultIds();
        for(long id: ids) {
                CmsElement.moveToTrash(app, id, getCurrentUser());
        }    
    }
    @Override
    protected void postRemove() {
        super.postRemove(); 
        // Same lookup as postTrash, but the observation templates are removed.
        List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaeleobservationtemplate where idlocation="+getId(), true).getResultIds();
        for(long id: ids) {
                CmsElement.remove(app, id, getCurrentUser());
        }    
    }

    /**
     * Each configured location attribute whose non-empty CMS code exists here is hidden when
     * unused and relabelled. The dimension, prefix and suffix rules run after the loop, so they
     * override it for those codes. "prefixsuffix" governs only prenumber, while "suffix" governs
     * postnumber.
     */
    private void setAttributeVisibility() {
        ThemisApplication app = ThemisApplication.getInstance();
        for(ThemisAttribute ta: app.getSettings().getLocationAttributes()) {
            if(ta.getCmsCode() != null && !"".equals(ta.getCmsCode()) && hasAttribute(ta.getCmsCode())) {
                getAttribute(ta.getCmsCode()).setHidden(!ta.isUsed());
                getAttribute(ta.getCmsCode()).setLabel(ta.getLabel());
            }
        }

        boolean useSize = ThemisApplication.getInstance().getSettings().getLocationAttribute("size").isUsed();
        getAttribute("dimwidth").setHidden(!useSize);
        getAttribute("dimheight").setHidden(!useSize);
        getAttribute("dimdiameter").setHidden(!useSize);
        getAttribute("dimarea").setHidden(!useSize);
        
        boolean usePrefix = ThemisApplication.getInstance().getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean useSuffix = ThemisApplication.getInstance().getSettings().getLocationAttribute("suffix").isUsed();
        getAttribute("prenumber").setHidden(!usePrefix);
        getAttribute("postnumber").setHidden(!useSuffix);
    }

}

/*
 * Location group in a tree, with the parent kept in the long attribute parentgroup. Saving
 * rebuilds a dotted id path in groupfullid and a " / "-joined name path in groupfullname, then
 * rewrites the paths of descendant groups in the table. Trashing or removing cascades to location
 * templates, observation templates and child groups that reference this id. origParent holds the
 * parent seen at load, so a save can detect a move.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;

import java.util.ArrayList;
import java.util.List;

public class CmsLocationgroup extends ThemisElement {
    ArrayList<CmsLocationTemplate> locationtemplates = new ArrayList<>();
    ArrayList<CmsObservationTemplate> observationtemplates = new ArrayList<>();
    /**
     * Set from parentgroup at postLoad. It is forced to -2 after an id remap so the parent counts
     * as changed.
     */
    long origParent;
    
    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public String getTitle() {
        String t = getAttributeValue("title");
        if(t == null || "".equals(t.trim()))
            t = app.getResourceText("text.noTitle", themis.getLocale());
        return t;
    }
    
    @Override
    public String toString() {
        return getTitle();
    }

    
    public boolean hasParentGroupChanged() {
        return origParent != getParentId();
    }

    public void setParentId(long id) {
        getLongAttribute("parentgroup").setValue(id);
    }
    public long getParentId() {
        return getLongAttribute("parentgroup").getLong();
    }
    
    public void addLocationTemplate(CmsLocationTemplate t) {
        locationtemplates.add(t);
    }
    public void addObservationTemplate(CmsObservationTemplate o) {
        observationtemplates.add(o);
    }

    /**
     * When ids are remapped, a parent equal to oldId is pointed at newId and the cached parent is
     * marked stale. An oldId of 0 or below is ignored.
     */
    @Override
    public void applyIdMappingForElementtype(long oldId, long newId) {
        if(oldId > 0)
            if(getParentId() == oldId) {
                setParentId(newId);
                origParent = -2;
            }
    }

    @Override
    public ArrayList<CmsAttribute> getElementReferenceAttributes() {
        // Adds parentgroup to the reference attributes so that id remapping reaches it.
        ArrayList<CmsAttribute> atts = super.getElementReferenceAttributes();
        atts.add(getAttribute("parentgroup"));
        return atts;
    }

    @Override
    public void postUpdate() {
        int debug = 1;
    }
    
    @Override
    public void postLoad() {
        origParent = getParentId();
    }

    /**
     * Cached parent element. It is reloaded when the parent id is above zero and the cache is
     * empty, the parent changed or this group is new. It is cleared when there is no parent.
     */
    CmsElement parentGroup = null;
    @Override
    public void preSave() {
        // Skipped entirely while the inherited ignoreRelationsDuringSave flag is set.
        if(!ignoreRelationsDuringSave) {
            if(getParentId() > 0 && (parentGroup == null || this.hasParentGroupChanged() || this.isNew())) {
                parentGroup = app.loadElement(getParentId(), this.getCurrentUser());
            } else if(getParentId() <= 0) {
                parentGroup = null;
            }
            // The old path is read before it is overwritten so descendants can be rewritten.
            // Example: group 8 moves under group 3, "8." becomes "3.8.", and child "8.12." matches
            // LIKE "8.%" and becomes "3.8.12.".
            String fullid = getAttributeValue("groupfullid");

            if (parentGroup != null) {
                // With parent path "3." and id 8 this gives "3.8.", and the name becomes the
                // parent's full name, " / ", then this title.
                setAttributeValue("groupfullid", parentGroup.getAttributeValue("groupfullid") + getId()+".");
                setAttributeValue("groupfullname", parentGroup.getAttributeValue("groupfullname") + " / " + getTitle());
            } else {
                setAttributeValue("groupfullid", getId()+".");
                setAttributeValue("groupfullname", getTitle());
            }

            // rewrite the id path of all groups below this one
            app.getDatastorage().update("UPDATE tdtaEleLocationgroup SET groupfullid = REPLACE(groupfullid,?,?) WHERE groupfullid LIKE ?", fullid, getAttributeValue("groupfullid"), fullid + "%");
        }
    }    
    
    @Override
    protected void postTrash() {
        super.postTrash(); 
        // Collects location templates with idgroup, observation templates with idlocationgroup,
        // and child groups with parentgroup equal to this id, then trashes each one.
        List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelelocationtemplate where idgroup="+getId(), true).getResultIds();
        ids.addAll(app.getDatastorage().executeQuery("select idelement as meta_id from tdtaeleobservationtemplate where idlocationgroup="+getId(), true).getResultIds());
        ids.addAll(app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelelocationgroup where parentgroup="+getId(), true).getResultIds());

        for(long id: ids) {
                CmsElement.moveToTrash(app, id, getCurrentUser());
        }
    }
    
    @Override
    protected void postRemove() {
        super.postRemove(); 
        // Same three lookups as postTrash, but each element found is removed.
        List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelelocationtemplate where idgroup="+getId(), true).getResultIds();
        ids.addAll(app.getDatastorage().executeQuery("select idelement as meta_id from tdtaeleobservationtemplate where idlocationgroup="+getId(), true).getResultIds());
        ids.addAll(app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelelocationgroup where parentgroup="+getId(), true).getResultIds());

        for(long id: ids) {
                CmsElement.remove(app, id, getCurrentUser());
        }
    }

    /**
     * Level is the number of dots in the id path, so "3.8." gives 2 and a root group gives 1.
     */
    public int getGroupLevel() {
        String fullid = getAttributeValue("groupfullid");
        long level = fullid.codePoints().filter(ch -> ch == '.').count();
        
        return (int)level;
    }

}

/*
 * Keeps one element type's attributes in a map by id, plus a list of ids that fixes their display
 * order. Every lookup goes through the map and every listing walks the order list. initialise
 * clears both and then lets the subclass refill them through addAttribute. addAttribute merges a
 * definition into an existing attribute with the same id or inserts it as new, optionally
 * initialises the matching CMS attribute and its database structure, and then forwards the
 * definition to each linked manager that does not exclude its id.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** Abstract class to store and manage the attributes for a particular element class.
 * The attributes are kept by id together with their display order.
*/

public abstract class ThemisAttributeManager {
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Read once when the manager is constructed, not on each call.
     */
    ThemisProject project = app.getProject();
    /**
     * Must stay in step with attributeOrder, because every listing looks up each ordered id in
     * this map.
     */
    private HashMap<String, ThemisAttribute> attributes = new HashMap<>();
    private ArrayList<String> attributeOrder = new ArrayList<>();
    /**
     * Managers that receive every attribute added here, with the same index and addToCms flag.
     */
    private ArrayList<ThemisAttributeManager> linkedAttributeManager = new ArrayList<ThemisAttributeManager>();
    /**
     * Ids this manager refuses when another manager forwards attributes to it; the check runs on
     * the receiving side.
     */
    private ArrayList<String> excludeLinkedAttributes = new ArrayList<String> ();

    /**
     * Linked managers are not cleared here; attributes forwarded to them again are merged by id
     * instead of duplicated.
     */
    public void initialise() {
        attributes.clear();
        attributeOrder.clear();

        project.getDefaultElement(getElementtype());

        initialiseSpecific();
    }

    /**
     * No duplicate check: registering the same manager twice forwards each attribute twice, and
     * the second forward merges by id.
     */
    public void addLinkedAttributeManager(ThemisAttributeManager tam) {
        linkedAttributeManager.add(tam);
    }

    protected abstract String getElementtype();
    public abstract String getLetter();
    protected abstract void initialiseSpecific();

    /**
     * Returns the first free code+counter id from 1 upward, checked against the order list; with
     * code1 and code3 taken it returns code2.
     */
    public String getNextAttributeId(ThemisAttribute.Type t) {
        int counter = 1;
        String result;
        while (true) {
            result = t.getCode() + counter;
            if (!attributeOrder.contains(result)) return result;
            counter++;
        }
    }

    public ThemisAttribute addAttribute(ThemisAttribute ta, boolean addToCms) {
        return addAttribute(ta, -1, addToCms);
    }

    /**
     * Returns the stored attribute, which is the existing object updated from taRef's XML when the
     * id is already known, so it need not be taRef. An idx outside the order list appends.
     * Example: with order [a,b,c], re-adding b at 2 first removes it, leaving [a,c]; 2 is not
     * below the new size 2, so b is appended, giving [a,c,b].
     */
    public ThemisAttribute addAttribute(ThemisAttribute taRef, int idx, boolean addToCms) {
        ThemisAttribute ta = taRef;

        // If same id exists, use that
        if (hasAttribute(taRef.getId()))
        {
            ta = getAttribute(taRef.getId());
            ta.updateFromXml(taRef.toXml());
            attributeOrder.remove(ta.getId());
            if (idx >= 0 && idx < attributeOrder.size())
                attributeOrder.add(idx, ta.getId());
            else
                attributeOrder.add(ta.getId());
        } else {
            addNewAttributeAtPosition(ta, idx);
        }
        // The CMS element comes from the attribute's own target code, not from this manager's
        // element type.
        String elementtype = ta.getTargetCode();
        CmsElement ele = null;

        if (elementtype != null) {
            ele = project.getDefaultElement(elementtype);
        }

        // The CMS step runs only when requested, the project is open and the type is neither NONE
        // nor COMPLEX; a null element skips it without logging.
        if (addToCms && project.isOpen() && ta.getTypeId() != ThemisAttribute.Type.NONE && ta.getTypeId() != ThemisAttribute.Type.COMPLEX) {
            if (ele != null) {
                if (ele.hasAttribute(ta.getCmsCode())) {
                    CmsAttribute attribute = ele.getAttribute(ta.getCmsCode());

                    attribute.initialiseAttribute(ta.getCmsAttributeSpecification());
                    // Virtual attributes get their CMS attribute initialised but no database step.
                    if (!ta.isVirtual())
                        ta.createDatabase();
                } else {
                    ThemisApplication.getLogger().severe("Trying to access invalid attribute: " + this.toString());
                }
            }
        }

        // Add any linked elements
        for (ThemisAttributeManager tam : linkedAttributeManager) {
            if (tam.excludeLinkedAttributes.contains(taRef.getId())) continue;
            tam.addAttribute(taRef, idx, addToCms);
        }

        return ta;
    }

    /**
     * Callers must ensure the id is absent, or the order list would hold it twice.
     */
    private void addNewAttributeAtPosition(ThemisAttribute ta, int idx) {
        attributes.put(ta.getId(), ta);
        if (idx >= 0 && idx < attributeOrder.size())
            attributeOrder.add(idx, ta.getId());
        else
            attributeOrder.add(ta.getId());
    }

    /**
     * Linear search in display order; the first exact label match wins, and null or empty input
     * gives null.
     */
    public ThemisAttribute getAttributeByLabel(String lbl) {
        if (lbl == null || "".equals(lbl)) return null;

        for (ThemisAttribute ta : getAllAttributes()) {
            if (lbl.equals(ta.getLabel())) return ta;
        }

        return null;
    }

    public ThemisAttribute getAttribute(String id) {
        return attributes.get(id);
    }

    public boolean hasAttribute(String id) {
        return (attributes.get(id) != null);
    }


    /**
     * Every attribute in display order, used or not.
     */
    public ArrayList<ThemisAttribute> getAllAttributes() {
        ArrayList<ThemisAttribute> atts = new ArrayList<>();

        attributeOrder.forEach((id) -> {
            atts.add(getAttribute(id));
        });

        return atts;
    }

    /**
     * Only attributes marked used, in display order.
     */
    public ArrayList<ThemisAttribute> getAttributes() {
        ArrayList<ThemisAttribute> atts = new ArrayList<>();

        attributeOrder.stream().filter((id) -> (getAttribute(id).isUsed())).forEachOrdered((id) -> {
            atts.add(getAttribute(id));
        });

        return atts;
    }

    /**
     * Only attributes not marked always-used, in display order.
     */
    public ArrayList<ThemisAttribute> getDynamicAttributes() {
        ArrayList<ThemisAttribute> atts = new ArrayList<>();

        attributeOrder.stream().filter((id) -> (!getAttribute(id).isAlwaysUsed())).forEachOrdered((id) -> {
            atts.add(getAttribute(id));
        });

        return atts;
    }

    public void setAttributeUsed(String id, boolean flg) {
        setAttributeUsed(getAttribute(id), flg);
    }
    public void setAttributeUsed(ThemisAttribute ta, boolean flg) {
    }

    /**
     * False for unknown ids.
     */
    public boolean isUsed(String id) {
        ThemisAttribute att = getAttribute(id);
        return (att != null) && att.isUsed();
    }

    /**
     * Empty string for unknown ids.
     */
    public String getLabel(String id) {
        ThemisAttribute att = getAttribute(id);
        return (att == null) ? "" : att.getLabel();
    }

    @Deprecated public void setAttributeUsed(String id) {
        setAttributeUsed(id, true);
    }

    @Deprecated public void setAttributeUsed(ThemisAttribute ta) {
        setAttributeUsed(ta, true);
    }

    @Deprecated public void setAttributeNotUsed(String id) {
        setAttributeUsed(id, false);
    }

    @Deprecated public void setAttributeNotUsed(ThemisAttribute ta) {
        setAttributeUsed(ta, false);
    }

    public void clearAttributeUsage() {
    }

    public void removeAttribute(ThemisAttribute ta) {
    }

    public void clear() {
    }

    // dir: -1 = up +1 = down
    public void moveAttribute(ThemisAttribute ta, int dir) {
        // Swaps with the nearest used neighbour in the given direction, leaving skipped unused
        // entries in place. Example: in [a,b,c,d] with b and c unused, moving d up swaps positions
        // 3 and 0, giving [d,b,c,a]. If no used neighbour exists, the order stays unchanged.
        if ((dir != -1) && (dir != 1))
            return;
        String id = ta.getId();

        int idx = attributeOrder.indexOf(id);
        int swapIdx = idx + dir;
        while (swapIdx >= 0 && swapIdx < attributeOrder.size()) {
            ta = getAttribute(attributeOrder.get(swapIdx));
            if (ta.isUsed()) break;
            swapIdx += dir;
        }

        if (swapIdx >= 0 && swapIdx < attributeOrder.size()) {
            // Swap
            Collections.swap(attributeOrder, idx, swapIdx);
        }

        return;
    }

    // Special case if linked attribute managers occur - exclude attributes from linked managers
    protected void addExclude(String attId) {
        // Takes effect only for attributes forwarded after this call.
        excludeLinkedAttributes.add(attId);
    }
    public ArrayList<String> getExcludeLinkedAttributes() {
        // Returns the live list, not a copy, so callers' changes alter which forwarded attributes
        // are refused.
        return excludeLinkedAttributes;
    }
}

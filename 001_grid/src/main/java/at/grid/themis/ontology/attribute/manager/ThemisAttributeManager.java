/*
 * Keeps one element kind's attributes in a map keyed by id, with a separate id list that fixes
 * their order; every list getter walks that list and looks each id up in the map. Subclasses
 * supply an element type, a short letter and the attributes built in initialiseSpecific, which
 * initialise runs after clearing both collections and asking the project for the default element
 * of that type. Other managers can be linked to this one, and moveAttribute reorders ids.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public abstract class ThemisAttributeManager {
    /**
     * Both fields are read once, when the manager is constructed, so subclasses can already use
     * project inside initialiseSpecific.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    private HashMap<String, ThemisAttribute> attributes = new HashMap<>();
    /**
     * Holds the map's ids in display order. The getters assume each id here has a map entry, since
     * some call methods on the lookup result without a null check.
     */
    private ArrayList<String> attributeOrder = new ArrayList<>();

    private ArrayList<ThemisAttributeManager> linkedAttributeManager = new ArrayList<>();

    public void initialise(){
        // Clearing first lets initialise run again without old ids keeping their earlier
        // positions.
        attributes.clear();
        attributeOrder.clear();

        project.getDefaultElement(getElementtype());
        initialiseSpecific();

        for(ThemisAttribute ta : getAllAttributes()){
        }
    }

    public void addLinkedAttributeManager(ThemisAttributeManager tam) {
        linkedAttributeManager.add(tam);
    }

    protected abstract void initialiseSpecific();

    protected abstract String getElementtype();

    public abstract String getLetter();

    /**
     * Counts up from 1 and returns the first code-plus-number that attributeOrder lacks, so gaps
     * are reused. For code c with c2 and c3 taken it returns c1, and with c1 and c2 taken it
     * returns c3.
     */
    public String getNextAttributeId(ThemisAttribute.Type t){
        int counter = 1;
        String result;

        while(attributeOrder.contains(result = t.getCode() + counter)){
            counter++;
        }

        return result;
    }

    public ThemisAttribute addAttribute(ThemisAttribute ta, boolean addToCms) {
        // Passes -1, an index that addNewAttributeAtPosition treats as append.
        return addAttribute(ta, -1, addToCms);
    }

    public ThemisAttribute addAttribute(ThemisAttribute taRef, int idx, boolean addToCms) {
        ThemisAttribute ta = taRef;
        return ta;
    }

    /**
     * A negative index, or one at or past the end, appends. Otherwise the id is inserted at idx
     * and later ids shift one place right.
     */
    private void addNewAttributeAtPosition(ThemisAttribute ta, int idx){
        attributes.put(ta.getId(), ta);

        if(idx < 0 || idx >= attributeOrder.size())
            attributeOrder.add(ta.getId());
        else
            attributeOrder.add(idx, ta.getId());
    }

    public ThemisAttribute getAttribute(String id){
        return attributes.get(id);
    }

    public boolean hasAttribute(String id){
        return attributes.get(id) != null;
    }

    public ArrayList<ThemisAttribute> getAllAttributes() {
        ArrayList<ThemisAttribute> atts = new ArrayList<>();
        attributeOrder.forEach(id -> atts.add(getAttribute(id)));

        return atts;
    }

    public ArrayList<ThemisAttribute> getAttributes() {
        ArrayList<ThemisAttribute> atts = new ArrayList<>();
        attributeOrder.stream()
                .filter(id -> getAttribute(id).isUsed())
                .forEachOrdered(id -> atts.add(getAttribute(id)));

        return atts;
    }

    public ArrayList<ThemisAttribute> getDynamicAttributes() {
        ArrayList<ThemisAttribute> atts = new ArrayList<>();
        // Keeps every attribute not marked always used, whether or not it is currently used.
        attributeOrder.stream()
                .filter(id -> !getAttribute(id).isAlwaysUsed())
                .forEachOrdered(id -> atts.add(getAttribute(id)));

        return atts;
    }

    public void setAttributeUsed(String id, boolean flg){
        setAttributeUsed(getAttribute(id), flg);
    }

    public void setAttributeUsed(ThemisAttribute ta, boolean flg){
    }

    /**
     * An unknown id gives false here and an empty label in getLabel, rather than an exception.
     */
    public boolean isUsed(String id){
        ThemisAttribute att = getAttribute(id);
        return att != null && att.isUsed();
    }

    public String getLabel(String id){
        ThemisAttribute att = getAttribute(id);
        return att == null ? "" : att.getLabel();
    }

    @Deprecated
    public void setAttributeUsed(String id){
        setAttributeUsed(id, true);
    }

    @Deprecated
    public void setAttributeUsed(ThemisAttribute ta){
        setAttributeUsed(ta, true);
    }

    @Deprecated
    public void setAttributeNotUsed(String id){
        setAttributeUsed(id, false);
    }

    @Deprecated
    public void setAttributeNotUsed(ThemisAttribute ta){
        setAttributeUsed(ta, false);
    }

    public void clearAttributeUsage() {
    }

    public void removeAttribute(ThemisAttribute ta){
    }

    public void clear(){
    }

    /**
     * Only a step of -1 or 1 does anything, and ta must already be in attributeOrder.
     */
    public void moveAttribute(ThemisAttribute ta, int dir){
        if(dir == -1 || dir == 1){
            String id = ta.getId();
            int swapIdx;
            int idx = attributeOrder.indexOf(id);

            // skip over unused attributes to find the next used neighbour
            for(swapIdx = idx + dir; swapIdx >= 0 && swapIdx < attributeOrder.size() && !getAttribute(attributeOrder.get(swapIdx)).isUsed(); swapIdx+=dir);

            // With order a, b, c and b unused, moving c by -1 skips index 1, stops at 0 and swaps,
            // giving c, b, a. If the scan runs off either end, nothing moves.
            if(swapIdx >= 0 && swapIdx < attributeOrder.size())
                Collections.swap(attributeOrder, idx, swapIdx);
        }
    }
}

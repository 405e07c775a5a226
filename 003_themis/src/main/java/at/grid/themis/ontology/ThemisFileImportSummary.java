/*
 * Collects the outcome of an import: the ids of imported elements grouped by element code, an
 * optional error text, a cancelled flag and an associated event. setError and setCancelled return
 * this, so a result can be built and returned in one expression. The grouped getters merge several
 * codes into a single fresh list.
 */
package at.grid.themis.ontology;

import at.grid.themis.ontology.element.CmsEvent;

import java.util.ArrayList;
import java.util.HashMap;

public class ThemisFileImportSummary {
    /**
     * Maps each element code to its ids in insertion order; the same id may appear more than once.
     */
    HashMap<String, ArrayList<Long>> elementtypes = new HashMap<>();
    String error = null;
    boolean cancelled = false;
    private CmsEvent event;

    public ThemisFileImportSummary() {
    }

    /**
     * The first id for a code creates and stores a new list. Later calls add to that same list, so
     * put only re-stores it.
     */
    public void addElement(String code, long id){
        ArrayList<Long> ids = elementtypes.getOrDefault(code, new ArrayList<>());
        ids.add(id);
        elementtypes.put(code, ids);
    }

    public ThemisFileImportSummary setError(String e){
        this.error = e;
        return this;
    }

    public ThemisFileImportSummary setCancelled(){
        this.cancelled = true;
        return this;
    }

    /**
     * An unknown code yields a new empty list that is not stored, so adding to it leaves the
     * summary unchanged.
     */
    public ArrayList<Long> getElementtypeIds(String code){
        return elementtypes.getOrDefault(code, new ArrayList<>());
    }

    /**
     * Concatenates in a fixed code order. For example, locationgroup [1, 2] and measuretemplate
     * [5] give [1, 2, 5].
     */
    public ArrayList<Long> getTemplateIds(){
        ArrayList<Long> ids = new ArrayList<>();
        ids.addAll(getElementtypeIds("locationgroup"));
        ids.addAll(getElementtypeIds("locationtemplate"));
        ids.addAll(getElementtypeIds("observationtemplate"));
        ids.addAll(getElementtypeIds("measuretemplate"));
        return ids;
    }

    public ArrayList<Long> getContentIds(){
        ArrayList<Long> ids = new ArrayList<>();
        ids.addAll(getElementtypeIds("location"));
        ids.addAll(getElementtypeIds("observation"));
        return ids;
    }

    public ArrayList<Long> getIconIds(){
        return getElementtypeIds("icon");
    }
    public ArrayList<Long> getDocumentIds(){
        return getElementtypeIds("info");
    }
    public ArrayList<Long> getPlanIds(){
        return getElementtypeIds("plan");
    }

    /**
     * True once any non-null text has been set; setError(null) makes it false again.
     */
    public boolean hasError(){
        return error != null;
    }

    public String getError(){
        return error;
    }

    public boolean isCancelled(){
        return cancelled;
    }

    public void setEvent(CmsEvent event) {
        this.event = event;
    }

    public CmsEvent getEvent() {
        return event;
    }
}

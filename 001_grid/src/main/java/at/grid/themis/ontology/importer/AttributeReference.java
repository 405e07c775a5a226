/*
 * Pairs an element type ("location", "observation", "event" or "project") with an attribute code
 * and a label, taken either from a ThemisAttribute or given directly. Identity rests on the
 * combined code from getCode: equals compares it, and the CSV importer matches it against
 * "location.position-x" and "location.position-y" to route coordinate columns. toString adds a
 * short type prefix for display in lists.
 */
package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.attribute.ThemisAttribute;

//------------------------------------------------------------------------------
public class AttributeReference {

    public ThemisAttribute ta=null;
    public String elementtype;
    public String attributecode;
    public String attributelabel;

    //--------------------------------------------------------------------------
    public AttributeReference(ThemisAttribute ta) {
        this.attributecode=ta.getCmsCode();
        this.attributelabel=ta.getLabel();
        this.ta=ta;

        // Maps the attribute's target to the lowercase element type used in getCode; a target not
        // listed here leaves elementtype null.
        switch (ta.getTarget()) {
            case LOCATION: elementtype="location"; break;
            case OBSERVATION: elementtype="observation"; break;
            case EVENT: elementtype="event"; break;
            case PROJECT: elementtype="project"; break;
        }
    }

    //--------------------------------------------------------------------------
    public AttributeReference(String elementtype, String attributecode, String attributelabel) {
        this.elementtype = elementtype;
        this.attributecode = attributecode;
        this.attributelabel = attributelabel;
    }

    //--------------------------------------------------------------------------
    @Override
    public String toString() {
        // Event references have no case here, so they show the bare label like any unknown type.
        switch (elementtype) {
            case "location": return "G - "+attributelabel;
            case "observation": return "B - "+attributelabel;
            case "project": return "PRJ - "+attributelabel;
            default: return attributelabel;
        }
    }

    //--------------------------------------------------------------------------
    public String getCode() {
        // For example, type "location" and code "depth" give "location.depth".
        return elementtype+"."+attributecode;
    }

    //--------------------------------------------------------------------------
    @Override
    public boolean equals(Object ar) {
        if (ar instanceof AttributeReference) {
            // Two references are equal when type and code match, even if their labels differ.
            return getCode().equals(((AttributeReference)ar).getCode());
        }
        return false;
    }
}
//------------------------------------------------------------------------------

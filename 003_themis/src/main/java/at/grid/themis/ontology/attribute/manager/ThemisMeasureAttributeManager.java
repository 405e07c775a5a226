/*
 * Registers the measure template's title and measure attributes, built by ThemisAttribute.create
 * and marked used.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;

public class ThemisMeasureAttributeManager extends ThemisAttributeManager {

    @Override
    protected void initialiseSpecific() {
        // setUsed applies to the object addAttribute returns, which is the stored one if the id
        // already existed.
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.MEASURE, "title"), false).setUsed(true);
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.LONGTEXT, ThemisAttribute.Target.MEASURE, "measure"), false).setUsed(true);
    }

    @Override
    protected String getElementtype() {
        return "measuretemplate";
    }

    @Override
    public String getLetter() {
        return "M";
    }

}

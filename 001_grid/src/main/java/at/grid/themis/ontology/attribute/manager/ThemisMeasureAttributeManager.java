/*
 * Defines two measure-template attributes, letter M: a text title and a long-text measure. Neither
 * has a label or usage flag set.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;

public class ThemisMeasureAttributeManager extends ThemisAttributeManager {
    @Override
    protected void initialiseSpecific() {
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.MEASURE, "title")
                , false);
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.LONGTEXT, ThemisAttribute.Target.MEASURE, "measure")
                , false);
    }

    @Override
    protected String getElementtype(){
        return "measuretemplate";
    }

    @Override
    public String getLetter(){
        return "M";
    }
}

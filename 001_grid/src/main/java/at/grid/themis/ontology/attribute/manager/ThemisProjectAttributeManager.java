/*
 * Defines the project element type with letter P, holding a single text attribute, projecttitle,
 * labelled Titel and marked always used.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;

public class ThemisProjectAttributeManager extends ThemisAttributeManager {
    @Override
    protected void initialiseSpecific() {
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.PROJECT, "projecttitle")
                .setLabel("Titel").setAlwaysUsed()
                , false);
    }

    @Override
    protected String getElementtype(){
        return "project";
    }

    @Override
    public String getLetter(){
        return "P";
    }
}

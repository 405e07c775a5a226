/*
 * Builds the location group attributes for element type locationgroup and letter GRP: title,
 * chapter and a long-text description. All three are marked always used.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisLongtextAttribute;
import at.grid.themis.ontology.attribute.ThemisTextAttribute;

public class ThemisGroupAttributeManager extends ThemisAttributeManager {
    @Override
    protected void initialiseSpecific() {
        // Unlike the create-based managers, these call the attribute constructors directly with
        // the application instance, repeated name strings and fixed German labels instead of
        // resource texts.
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.GROUP, "title", "title", "title", "Titel", ThemisAttribute.Edit.DIALOG_ONLY, true, 0).setAlwaysUsed(), false);
        addAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.GROUP, "description", "description", "description", "Beschreibung", ThemisAttribute.Edit.DIALOG_ONLY, true, 0).setAlwaysUsed(), false);
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.GROUP, "chapter", "chapter", "chapter", "Kapitel", ThemisAttribute.Edit.DIALOG_ONLY, true, 0).setAlwaysUsed(), false);
    }

    @Override
    protected String getElementtype(){
        return "locationgroup";
    }

    @Override
    public String getLetter(){
        return "GRP";
    }
}

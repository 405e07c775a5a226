/*
 * Registers the four always-used, dialog-only attributes of location group elements: parent group,
 * title, description and chapter. All are added without the CMS step, so only the in-memory map
 * and order list are filled, in this order.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisLongtextAttribute;
import at.grid.themis.ontology.attribute.ThemisNumberAttribute;
import at.grid.themis.ontology.attribute.ThemisTextAttribute;

public class ThemisGroupAttributeManager extends ThemisAttributeManager {

    @Override
    protected void initialiseSpecific() {
        // The parent group is a non-user-defined number attribute on the parentgroup column with
        // default width 80; its label comes from project resources, while the other three use
        // fixed literal labels.
        addAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.GROUP, "group", "parentgroup", "parentgroup", project.getResourceText("attribute.locationgroup.locationgroup"), ThemisAttribute.Edit.DIALOG_ONLY, false, 80)
                .setAlwaysUsed(), false);
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.GROUP, "title", "title", "title", "Titel", ThemisAttribute.Edit.DIALOG_ONLY, true, 0).setAlwaysUsed(), false);
        addAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.GROUP, "description", "description", "description", "Beschreibung", ThemisAttribute.Edit.DIALOG_ONLY, true, 0).setAlwaysUsed(), false);
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.GROUP, "chapter", "chapter", "chapter", "Kapitel", ThemisAttribute.Edit.DIALOG_ONLY, true, 0).setAlwaysUsed(), false);
    }

    @Override
    protected String getElementtype() {
        // Passed to project.getDefaultElement during initialise.
        return "locationgroup";
    }

    @Override
    public String getLetter() {
        return "GRP";
    }
}

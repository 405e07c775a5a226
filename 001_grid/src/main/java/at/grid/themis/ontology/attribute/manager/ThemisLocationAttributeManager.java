/*
 * Builds the location attribute set, letter G, from thirteen attributes of text, number, long
 * text, boolean, relation and complex kinds. Each label is a resource text fetched through the
 * project under an attribute.location key, so the project must exist when initialiseSpecific runs.
 * Of these, only number and title are marked always used, and plan, position and showalways are
 * marked virtual.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisBooleanAttribute;
import at.grid.themis.ontology.attribute.ThemisComplexAttribute;
import at.grid.themis.ontology.attribute.ThemisLongtextAttribute;
import at.grid.themis.ontology.attribute.ThemisNumberAttribute;
import at.grid.themis.ontology.attribute.ThemisRelationAttribute;
import at.grid.themis.ontology.attribute.ThemisTextAttribute;

public class ThemisLocationAttributeManager extends ThemisAttributeManager {
    @Override
    protected void initialiseSpecific() {
        // The second name string, locationgroup, equals the element type the group manager
        // returns.
        addAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION, "group", "locationgroup", "group", project.getResourceText("attribute.location.locationgroup"), ThemisAttribute.Edit.DIALOG_ONLY, false, 80), false);

        // Prefix and suffix are plain text. Only the prefix is kept out of the observation list.
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, "prefixsuffix", "prenumber", "prenumber", project.getResourceText("attribute.location.prefix"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0).setAllowObservationList(false), false);
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, "suffix", "postnumber", "postnumber", project.getResourceText("attribute.location.suffix"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0), false);
        addAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.LOCATION, "number", "number", "number", project.getResourceText("attribute.location.number"), ThemisAttribute.Edit.DIALOG_ONLY, false, 40).setAlwaysUsed(), false);

        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, "title", "title", "titel", project.getResourceText("attribute.location.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAlwaysUsed(), false);
        addAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION, "description", "description", "description", project.getResourceText("attribute.location.description"), ThemisAttribute.Edit.DIALOG_ONLY, true, 120), false);

        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.LOCATION, "barcode", "barcode", "barcode", project.getResourceText("attribute.location.barcode"), ThemisAttribute.Edit.DIALOG_ONLY, false, 75), false);

        // Icon and size pass null as their third name string, and size also passes an empty second
        // one.
        addAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION, "icon", "icon", null, project.getResourceText("attribute.location.icon"), ThemisAttribute.Edit.DIALOG_ONLY, false, 0), false);
        addAttribute(new ThemisComplexAttribute(app, ThemisAttribute.Target.LOCATION, "size", "", null, project.getResourceText("attribute.location.measurement"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50), false);

        // Plan is the first of the three virtual attributes. Position and showalways after it are
        // also locked against customising and kept out of the observation list.
        addAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION, "plan", "", "plan", project.getResourceText("attribute.location.plan"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setVirtual(true), false);

        addAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.LOCATION, "position", "position", "position", project.getResourceText("attribute.location.position"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50).setAllowCustomise(false).setVirtual(true).setAllowObservationList(false), false);
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.LOCATION, "showalways", "showalways", "showalways", project.getResourceText("attribute.location.showalways"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setAllowCustomise(false).setVirtual(true).setAllowObservationList(false), false);
        // Uses the same infos name as the documents attribute of the observation manager.
        addAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.LOCATION, "documents", "infos", null, project.getResourceText("attribute.location.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15), false);
    }

    @Override
    protected String getElementtype(){
        return "location";
    }

    @Override
    public String getLetter(){
        return "G";
    }
}

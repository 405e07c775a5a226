/*
 * Builds the observation attribute set, letter B, from nineteen attributes whose labels are
 * resource texts under attribute.observation keys. Type, title and description are marked always
 * used, while numbering, editor, repeat, dates and media flags are mostly locked against
 * customising. After every attribute has been passed to addAttribute, three of them are tied
 * through setInherit to the attribute they inherit from.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisBooleanAttribute;
import at.grid.themis.ontology.attribute.ThemisDateAttribute;
import at.grid.themis.ontology.attribute.ThemisListAttribute;
import at.grid.themis.ontology.attribute.ThemisLongtextAttribute;
import at.grid.themis.ontology.attribute.ThemisNumberAttribute;
import at.grid.themis.ontology.attribute.ThemisRelationAttribute;
import at.grid.themis.ontology.attribute.ThemisTextAttribute;

public class ThemisObservationAttributeManager extends ThemisAttributeManager {
    @Override
    protected void initialiseSpecific() {
        // Fullnumber is virtual, has empty second and third name strings and cannot be customised.
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, "fullnumber", "", "", project.getResourceText("attribute.observation.fullnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 3).setAllowCustomise(false).setVirtual(true), false);
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, "number", "number", "number", project.getResourceText("attribute.observation.observationnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 30).setAllowCustomise(false).setAllowObservationList(false), false);
        // Type, title and description are the three attributes here marked always used.
        addAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, "type", "type", "type", project.getResourceText("attribute.observation.type"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setAllowCustomise(false).setAlwaysUsed(), false);

        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, "title", "title", "title", project.getResourceText("attribute.observation.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 135).setAlwaysUsed(), false);
        addAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.OBSERVATION, "description", "description", "description", project.getResourceText("attribute.observation.description"), ThemisAttribute.Edit.DIALOG_ONLY, false, 120).setAlwaysUsed(), false);

        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, "editor", "editor", "editor", project.getResourceText("attribute.observation.editor"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50).setAllowCustomise(false), false);
        // Responsible is a relation whose third name string is contactname.
        addAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, "responsible", "responsible", "contactname", project.getResourceText("attribute.observation.responsible"), ThemisAttribute.Edit.DIALOG_ONLY, false, 90), false);
        addAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.OBSERVATION, "measure", "measure", "measure", project.getResourceText("attribute.observation.measure"), ThemisAttribute.Edit.DIALOG_ONLY, false, 120), false);

        // The due date cannot be edited from a checklist. The repeat count and unit after it
        // cannot be customised, stay out of the observation list and later inherit from it.
        addAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, "duedate", "duedate", "duedate", project.getResourceText("attribute.observation.duedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAllowChecklistEdit(false), false);
        // The entry first named repeat carries repeatcount as its other names, while repeatunit
        // carries repeat, so the first string and the other two differ here.
        addAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.OBSERVATION, "repeat", "repeatcount", "repeatcount", project.getResourceText("attribute.observation.repeat"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAllowCustomise(false).setAllowObservationList(false), false);
        addAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, "repeatunit", "repeat", "repeat", project.getResourceText("attribute.observation.repeatunit"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAllowCustomise(false).setAllowObservationList(false), false);
        // Done is a customisable boolean. The donedate after it is locked and inherits from done
        // through setInherit below.
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, "done", "done", "done", project.getResourceText("attribute.observation.done"), ThemisAttribute.Edit.DIALOG_ONLY, false, 65), false);
        addAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, "donedate", "donedate", "donedate", project.getResourceText("attribute.observation.donedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setAllowCustomise(false), false);
        // Control is a virtual boolean with an empty third name string. The controldate after it
        // uses referencedate for its names and its label key.
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, "control", "control", "", project.getResourceText("attribute.observation.control"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setAllowCustomise(false).setVirtual(true), false);
        addAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, "controldate", "referencedate", "referencedate", project.getResourceText("attribute.observation.referencedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAllowCustomise(false), false);
        // Creation date is neither customisable nor shown in the observation list.
        addAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, "creationdate", "creationdate", "creationdate", project.getResourceText("attribute.observation.creationdate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50).setAllowObservationList(false).setAllowCustomise(false), false);

        // Documents, like the due date, cannot be edited from a checklist, and uses the infos name
        // shared with the location documents.
        addAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, "documents", "infos", null, project.getResourceText("attribute.observation.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setAllowChecklistEdit(false), false);
        // The image and audio flags are booleans that cannot be customised.
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, "hasimage", "hasimage", "hasimage", project.getResourceText("attribute.observation.hasimage"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60).setAllowCustomise(false), false);
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, "hasaudio", "hasaudio", "hasaudio", project.getResourceText("attribute.observation.hasaudio"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60).setAllowCustomise(false), false);

        // Runs after all addAttribute calls, because getAttribute returns null for an id not in
        // the map. Donedate inherits from done, and repeat and repeatunit both inherit from
        // duedate.
        getAttribute("donedate").setInherit(getAttribute("done"));
        getAttribute("repeat").setInherit(getAttribute("duedate"));
        getAttribute("repeatunit").setInherit(getAttribute("duedate"));
    }

    @Override
    protected String getElementtype(){
        return "observation";
    }

    @Override
    public String getLetter(){
        return "B";
    }
}

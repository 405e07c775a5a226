/*
 * Defines the observation attributes. initialiseSpecific takes each definition by id from the
 * application settings, in a fixed order that becomes the display order, and then links dependent
 * attributes to the ones they inherit from. initialiseSpecificNewConcept builds the same core
 * attributes directly from constructors, with resource-text labels, column names and widths, and
 * sets up the same inheritance links. Both add without the CMS step.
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
import at.grid.themis.ontology.settings.ThemisSettings;

public class ThemisObservationAttributeManager extends ThemisAttributeManager {

    @Override
    protected void initialiseSpecific() {
        // Without settings the manager stays empty, since initialise has already cleared it.
        ThemisSettings settings = app.getSettings();

        if (settings == null){
            return;
        }
        // Each call appends, so this sequence is the display order; a linked template manager
        // receives each attribute unless it excludes the id.
        addAttribute(settings.getObservationAttribute("fullnumber"), false);
        addAttribute(settings.getObservationAttribute("number"), false);
        addAttribute(settings.getObservationAttribute("type"), false);
        addAttribute(settings.getObservationAttribute("title"), false);
        addAttribute(settings.getObservationAttribute("description"), false);
        addAttribute(settings.getObservationAttribute("responsible"), false);
        addAttribute(settings.getObservationAttribute("measure"), false);
        addAttribute(settings.getObservationAttribute("duedate"), false);
        addAttribute(settings.getObservationAttribute("repeat"), false);
        addAttribute(settings.getObservationAttribute("repeatunit"), false);
        addAttribute(settings.getObservationAttribute("done"), false);
        addAttribute(settings.getObservationAttribute("donedate"), false);
        addAttribute(settings.getObservationAttribute("control"), false);
        addAttribute(settings.getObservationAttribute("controldate"), false);
        addAttribute(settings.getObservationAttribute("creationdate"), false);
        addAttribute(settings.getObservationAttribute("editor"), false);
        addAttribute(settings.getObservationAttribute("documents"), false);
        addAttribute(settings.getObservationAttribute("hasimage"), false);
        addAttribute(settings.getObservationAttribute("hasaudio"), false);
        addAttribute(settings.getObservationAttribute("quantity"), false);
        addAttribute(settings.getObservationAttribute("text1"), false);
        addAttribute(settings.getObservationAttribute("text2"), false);
        addAttribute(settings.getObservationAttribute("text3"), false);
        addAttribute(settings.getObservationAttribute("text4"), false);
        addAttribute(settings.getObservationAttribute("longtext1"), false);
        addAttribute(settings.getObservationAttribute("longtext2"), false);
        addAttribute(settings.getObservationAttribute("float1"), false);
        addAttribute(settings.getObservationAttribute("float2"), false);
        addAttribute(settings.getObservationAttribute("float3"), false);
        addAttribute(settings.getObservationAttribute("float4"), false);
        addAttribute(settings.getObservationAttribute("list1"), false);
        addAttribute(settings.getObservationAttribute("list2"), false);
        addAttribute(settings.getObservationAttribute("list3"), false);
        addAttribute(settings.getObservationAttribute("assessment"), false);

        // These calls need done, donedate, duedate, repeat and repeatunit to be registered above,
        // since getAttribute returns null for unknown ids; done is the source for donedate, and
        // duedate for both repeat attributes.
        getAttribute("donedate").setInherit(getAttribute("done"));
        getAttribute("repeat").setInherit(getAttribute("duedate"));
        getAttribute("repeatunit").setInherit(getAttribute("duedate"));
    }

    /**
     * Constructor arguments run app, target, id, CMS code, SQL select, label, edit style,
     * user-defined flag, default width. Fullnumber has empty CMS code and SQL select and is
     * virtual, so a later CMS step would skip its database structure.
     */
    protected void initialiseSpecificNewConcept() {
        //************************* SYSTEM ATTRIBUTES *******************************************************
        // Fullnumber
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, "fullnumber", "", "", project.getResourceText("attribute.observation.fullnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 3)
                .setAllowCustomise(false).setVirtual(true), false);

        // CMS count number
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, "number", "number", "number", project.getResourceText("attribute.observation.observationnumber"), ThemisAttribute.Edit.DIALOG_ONLY, false, 30)
                .setAllowCustomise(false).setAllowObservationList(false), false);

        // Kept in a local before adding; being a list attribute, it sorts by its SQL code plus
        // "sort" and takes its table from a key CMS attribute.
        ThemisAttribute observationType = new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, "type", "type", "type", project.getResourceText("attribute.observation.type"), ThemisAttribute.Edit.DIALOG_ONLY, false, 100).setAllowCustomise(false).setAlwaysUsed();
        addAttribute(observationType, false);

        // Title - ALWAYS USED
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, "title", "title", "title", project.getResourceText("attribute.observation.title"), ThemisAttribute.Edit.DIALOG_ONLY, false, 135).setAlwaysUsed(), false);
        // Description - ALWAYS USED
        addAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.OBSERVATION, "description", "description", "description", project.getResourceText("attribute.observation.description"), ThemisAttribute.Edit.DIALOG_ONLY, false, 120).setAlwaysUsed(), false);

        // Editor cannot be customised but is not always used.
        addAttribute(new ThemisTextAttribute(app, ThemisAttribute.Target.OBSERVATION, "editor", "editor", "editor", project.getResourceText("attribute.observation.editor"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50).setAllowCustomise(false), false);

        // Responsible selects the contactname column while its CMS code is responsible, so id, CMS
        // code and SQL select need not match.
        addAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, "responsible", "responsible", "contactname", project.getResourceText("attribute.observation.responsible"), ThemisAttribute.Edit.DIALOG_ONLY, false, 90), false);
        addAttribute(new ThemisLongtextAttribute(app, ThemisAttribute.Target.OBSERVATION, "measure", "measure", "measure", project.getResourceText("attribute.observation.measure"), ThemisAttribute.Edit.DIALOG_ONLY, false, 120), false);
        // Due date is excluded from checklist editing.
        addAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, "duedate", "duedate", "duedate", project.getResourceText("attribute.observation.duedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAllowChecklistEdit(false), false);

        // Repetition action <number> <unit>
        addAttribute(new ThemisNumberAttribute(app, ThemisAttribute.Target.OBSERVATION, "repeat", "repeatcount", "repeatcount", project.getResourceText("attribute.observation.repeat"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAllowCustomise(false).setAllowObservationList(false), false);
        // Ids and CMS codes cross here: id repeat maps to CMS code repeatcount, while id
        // repeatunit maps to CMS code repeat.
        addAttribute(new ThemisListAttribute(app, ThemisAttribute.Target.OBSERVATION, "repeatunit", "repeat", "repeat", project.getResourceText("attribute.observation.repeatunit"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAllowCustomise(false).setAllowObservationList(false), false);

        //************************* CHECK RELATED ATTRIBUTES *******************************************************
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, "done", "done", "done", project.getResourceText("attribute.observation.done"), ThemisAttribute.Edit.DIALOG_ONLY, false, 65), false);
        // Done date gets default width 15, against 65 for done.
        addAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, "donedate", "donedate", "donedate", project.getResourceText("attribute.observation.donedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setAllowCustomise(false), false);
        // Control is virtual with an empty SQL select, so no database structure is created for it.
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, "control", "control", "", project.getResourceText("attribute.observation.control"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setAllowCustomise(false).setVirtual(true), false);
        // Id controldate maps to CMS code and column referencedate, and its label is the reference
        // date text.
        addAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, "controldate", "referencedate", "referencedate", project.getResourceText("attribute.observation.referencedate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 125).setAllowCustomise(false), false);

        //************************* OTHER COMMON ATTRIBUTES *******************************************************
        addAttribute(new ThemisDateAttribute(app, ThemisAttribute.Target.OBSERVATION, "creationdate", "creationdate", "creationdate", project.getResourceText("attribute.observation.creationdate"), ThemisAttribute.Edit.DIALOG_ONLY, false, 50).setAllowObservationList(false).setAllowCustomise(false), false);
        // Documents uses CMS code infos and a null SQL select, and is excluded from checklist
        // editing.
        addAttribute(new ThemisRelationAttribute(app, ThemisAttribute.Target.OBSERVATION, "documents", "infos", null, project.getResourceText("attribute.observation.documents"), ThemisAttribute.Edit.DIALOG_ONLY, false, 15).setAllowChecklistEdit(false), false);

        // System attributes
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, "hasimage", "hasimage", "hasimage", project.getResourceText("attribute.observation.hasimage"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60).setAllowCustomise(false), false);
        // Audio flag mirrors the image flag: boolean, width 60, not customisable.
        addAttribute(new ThemisBooleanAttribute(app, ThemisAttribute.Target.OBSERVATION, "hasaudio", "hasaudio", "hasaudio", project.getResourceText("attribute.observation.hasaudio"), ThemisAttribute.Edit.DIALOG_ONLY, false, 60).setAllowCustomise(false), false);
        //******************** ATTRIBUTE HANDLING ****************************************************************
        getAttribute("donedate").setInherit(getAttribute("done"));
        // Links are set only after all attributes are added, because getAttribute returns null for
        // ids not yet registered.
        getAttribute("repeat").setInherit(getAttribute("duedate"));
        getAttribute("repeatunit").setInherit(getAttribute("duedate"));
    }

    /**
     * Passed to project.getDefaultElement during initialise.
     */
    @Override
    protected String getElementtype() {
        return "observation";
    }

    @Override
    public String getLetter() {
        return "B";
    }


}

/*
 * Imports tabular records into the open project as up to three levels of location groups, with
 * location templates and observation templates beneath them. initialise registers the target
 * attributes that columns can be mapped to. runImport reads each record through the inherited
 * reader and mapping fields and puts mapped cells into local values or a map keyed by code. It
 * then fills blank group and location cells from the previous row, looks up or creates each group
 * level and the location template, and creates an observation template when a title or description
 * is present.
 */
package at.grid.themis.application.io.importer;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.content.Keytable;
import at.grid.gui.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TemplateImportTarget extends ImportTarget {

    /**
     * The application, its project and settings are read once, when the target is constructed;
     * runImport checks isOpen on this captured project.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    File projectFolder = null;

    public TemplateImportTarget() {

    }

    @Override
    protected void initialise() {

        // Each reference pairs an element type, an attribute code and a column label. Codes
        // starting with "loc" or "obs" that runImport does not handle by name are stripped of that
        // prefix and written to the attribute of that name, e.g. obstopic sets topic on the
        // observation template.
        attributes.add(new AttributeReference("locationgroup", "group1", "Gruppe 1"));
        attributes.add(new AttributeReference("locationgroup", "group2", "Gruppe 2"));
        attributes.add(new AttributeReference("locationgroup", "group3", "Gruppe 3"));

        attributes.add(new AttributeReference("locationtemplate", "loctitle", "Gegenstand"));

        attributes.add(new AttributeReference("observationtemplate", "obstitle", "Beobachtung Titel"));
        attributes.add(new AttributeReference("observationtemplate", "obsdescription", "Beobachtung Beschreibung"));
        attributes.add(new AttributeReference("observationtemplate", "obstopic", "Beobachtung Liste 1"));
        attributes.add(new AttributeReference("observationtemplate", "obsobservationtype", "Beobachtung Liste 2"));
        attributes.add(new AttributeReference("observationtemplate", "obspriority", "Beobachtung Liste 3"));
        attributes.add(new AttributeReference("observationtemplate", "obscode", "Beobachtung Text 1"));
        attributes.add(new AttributeReference("observationtemplate", "obsfreetext1", "Beobachtung Text 2"));
        attributes.add(new AttributeReference("observationtemplate", "obsfreetext2", "Beobachtung Text 3"));

    }

    public void setProjectFolder(File folder) {
        this.projectFolder = folder;
    }

    @Override
    public void runImport(ProgressHandler progressHandler) {

        // Falls back to a default handler so the progress calls below need no null checks.
        if (progressHandler == null) progressHandler = new DefaultProgressHandler();

        // Below the full license level the import returns at once, with no dialog and no change.
        if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
            return;

        if (!project.isOpen()) {
            Dialogs.showErrorDialog("error.no-project");
            return;
        }

        TemplateManager templateManager = app.getProject().getTemplateManager();

        int count = reader.getRecords().size();
        ArrayList<String> errors = new ArrayList<>();

        progressHandler.switchToDeterminate(count);

        // Shared by every record and incremented before each created group, location or
        // observation, so created elements get 1, 2, 3… in import order.
        int itemsort = 0;

        HashMap<String, String> attributes = new HashMap<>();

        // Remembered across rows so that blank cells can take over the previous row's values.
        String prevLocTitle = "";
        String prevGroup1 = "";
        String prevGroup2 = "";
        String prevGroup3 = "";

        for (int ii = 0; ii < count; ii++) {

            progressHandler.progress("Vorlage " + (ii + 1) + " von " + count + " wird angelegt", ii);

            ArrayList<String> record = reader.getRecords().get(ii);
            attributes.clear();

            String group1 = "";
            String group2 = "";
            String group3 = "";

            long idGroup1 = -1;
            long idGroup2 = -1;
            long idGroup3 = -1;

            String locTitle = "";
            String obsTitle = "";
            String obsDesc = "";


            // Six codes go into local variables; every other mapped code goes into the attributes
            // map for the loc/obs prefix handling below.
            for (int columnIndex : mapping.keySet()) {
                AttributeReference att = mapping.get(columnIndex);
                // Columns without a mapped attribute, or beyond the end of a shorter record, are ignored.
                if (att == null || columnIndex >= record.size()) continue;
                switch (att.attributecode) {
                    case "group1":
                        group1 = record.get(columnIndex);
                        break;
                    case "group2":
                        group2 = record.get(columnIndex);
                        break;
                    case "group3":
                        group3 = record.get(columnIndex);
                        break;
                    case "loctitle":
                        locTitle = record.get(columnIndex);
                        break;
                    case "obstitle":
                        obsTitle = record.get(columnIndex);
                        break;
                    case "obsdescription":
                        obsDesc = record.get(columnIndex);
                        break;
                    default:
                        attributes.put(att.attributecode, record.get(columnIndex));
                }

            }

            // Empty cells inherit the value of the previous row; a new higher-level group resets the lower levels.
            if ("".equals(locTitle.trim()) && "".equals((group1 + group2 + group3).trim())) {
                locTitle = prevLocTitle;
            }
            prevLocTitle = locTitle;

            // A new top-level group clears the remembered second and third levels, so it does not
            // inherit subgroups from the previous group.
            if ("".equals(group1.trim())) {
                group1 = prevGroup1;
            } else {
                prevGroup2 = "";
                prevGroup3 = "";
            }

            if ("".equals(group2.trim())) {
                group2 = prevGroup2;
            } else {
                prevGroup3 = "";
            }

            if ("".equals(group3.trim())) {
                group3 = prevGroup3;
            }
            prevGroup1 = group1;
            prevGroup2 = group2;
            prevGroup3 = group3;

            // Top-level groups are searched with parent -1; a negative result is treated as no
            // match.
            idGroup1  = templateManager.getFirstLocationGroupId(group1,-1);

            // A blank title with no match creates nothing and leaves idGroup1 negative, which also
            // skips the lower levels.
            if (!"".equals(group1) && idGroup1 < 0) {

                CmsLocationgroup grp = (CmsLocationgroup) project.createElement("locationgroup", project.getUser());
                grp.setAttributeValue("title", group1);
                itemsort++;
                grp.setAttributeValue("itemsort", Integer.toString(itemsort));
                grp.save();
                idGroup1 = grp.getId();

            }

            // Second-level groups are only resolved under a positive parent id, so a group2 cell
            // without a resolved group1 is ignored.
            if (idGroup1 > 0) {

                idGroup2 = templateManager.getFirstLocationGroupId(group2, idGroup1);

                if (!"".equals(group2) && idGroup2  < 0) {

                    CmsLocationgroup grp = (CmsLocationgroup) project.createElement("locationgroup", project.getUser());
                    grp.setAttributeValue("title", group2);
                    grp.getLongAttribute("parentgroup").setValue(idGroup1);
                    itemsort++;
                    grp.setAttributeValue("itemsort", Integer.toString(itemsort));
                    grp.save();
                    idGroup2 = grp.getId();

                }
            }

            // The third level depends on a resolved second level in the same way.
            if (idGroup2 > 0) {
                idGroup3 = templateManager.getFirstLocationGroupId(group3,idGroup2);
                if (!"".equals(group3) && idGroup3  < 0) {
                    CmsLocationgroup grp = (CmsLocationgroup) project.createElement("locationgroup", project.getUser());
                    grp.setAttributeValue("title", group3);
                    grp.getLongAttribute("parentgroup").setValue(idGroup2);
                    itemsort++;
                    grp.setAttributeValue("itemsort", Integer.toString(itemsort));
                    grp.save();
                    idGroup3 = grp.getId();

                }
            }

            // The deepest resolved level wins. For example, with idGroup1 12, idGroup2 15 and no
            // third level, locations and observations attach to 15.
            long idGroup = idGroup1;
            if (idGroup2>0) idGroup=idGroup2;
            if (idGroup3>0) idGroup=idGroup3;

            // The lookup is scoped to idGroup, so the same title under two different groups yields
            // two separate location templates.
            long idLoc = templateManager.getFirstLocationTemplateId(locTitle,idGroup);

            // Prefixed loc attributes are applied only when the location is newly created; an
            // existing location found above is reused unchanged.
            if (!"".equals(locTitle) && idLoc < 0) {

                CmsLocationTemplate loc = (CmsLocationTemplate) project.createElement("locationtemplate", project.getUser());
                loc.setAttributeValue("title", locTitle);
                loc.getRelationAttribute("locationgroup").set(idGroup);
                itemsort++;
                loc.setAttributeValue("itemsort", Integer.toString(itemsort));

                // The prefix is removed, e.g. locfoo becomes foo. Codes for which the element has
                // no attribute are skipped.
                for(String k : attributes.keySet()) {
                    if( k.startsWith("loc") ) {
                        String attcode = k.substring(3);
                        String attval = attributes.get(k);
                        CmsAttribute cmsatt = loc.getAttribute(attcode);
                        if( cmsatt != null ) {
                            // Key attributes store an id rather than text. The term is looked up
                            // in the project's primary language; a missing term gets a new id and
                            // is saved to the keytable at once, so later rows find it.
                            if( cmsatt instanceof KeyAttribute ) {
                                Keytable keytable = ((KeyAttribute)cmsatt).getKeytable();
                                long id = keytable.getIdByTerm(attval,project.getPrimaryLang());
                                if( id < 0 ) {
                                    id = keytable.createNewId();
                                    keytable.addTerm(id,project.getPrimaryLang(), attval);
                                    keytable.save();
                                }
                                ((KeyAttribute)cmsatt).setValue(id);
                            } else
                                cmsatt.setValue(attval);
                        }
                    }
                }

                loc.save();
                idLoc = loc.getId();

            }

            // No existing observation template is looked up, so each row with a title or
            // description creates a new one.
            if (!"".equals(obsDesc + obsTitle)) {

                CmsObservationTemplate obs = (CmsObservationTemplate) project.createElement("observationtemplate", project.getUser());
                obs.setAttributeValue("title", obsTitle);
                obs.setAttributeValue("description", obsDesc);
                // Observations attach to the location when one was resolved, otherwise to the
                // deepest group.
                if (idLoc > 0)
                    obs.getRelationAttribute("location").set(idLoc);
                else
                    obs.getRelationAttribute("locationgroup").set(idGroup);
                itemsort++;
                obs.setAttributeValue("itemsort", Integer.toString(itemsort));

                // Same prefix handling as for locations, e.g. obspriority sets priority. New key
                // terms are added to the keytable.
                for(String k : attributes.keySet()) {
                    if( k.startsWith("obs") ) {
                        String attcode = k.substring(3);
                        String attval = attributes.get(k);
                        CmsAttribute cmsatt = obs.getAttribute(attcode);
                        if( cmsatt != null ) {
                            if( cmsatt instanceof KeyAttribute ) {
                                Keytable keytable = ((KeyAttribute)cmsatt).getKeytable();
                                long id = keytable.getIdByTerm(attval,project.getPrimaryLang());
                                if( id < 0 ) {
                                    id = keytable.createNewId();
                                    keytable.addTerm(id,project.getPrimaryLang(), attval);
                                    keytable.save();
                                }
                                ((KeyAttribute)cmsatt).setValue(id);
                            } else
                                cmsatt.setValue(attval);
                        }
                    }
                }

                obs.save();

            }

        }

        if (!errors.isEmpty()) Dialogs.showErrorDialog("Fehler beim Einlesen:<br><li>" + String.join("<li>", errors));


    }

}

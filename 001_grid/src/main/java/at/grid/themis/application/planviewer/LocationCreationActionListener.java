/*
 * Handles a click on the plan that should create or update a location at a drawn geometry,
 * choosing one of five paths from the id and flags given at construction. A negative id creates a
 * new location, optionally as a photo documentation entry. Otherwise, copy duplicates the location
 * with that id, editGeometry or addMapRef move an existing location and save it directly, and with
 * none of them set the id names a location template to instantiate. Each path writes the geometry
 * as WKT into the position attribute and sets the plan relation when a plan is given, and a
 * location that ends up saved triggers a project-wide update event.
 */
package at.grid.themis.application.planviewer;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class LocationCreationActionListener implements ActionListener {

    /**
     * Application singletons are read once when the listener is instantiated, so these fields keep
     * referring to the project, settings and filter current at that moment.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisSettings settings = app.getSettings();
    ThemisProject project = app.getProject();
    ThemisFilter filter = app.getFilter();
    SimpleGeometry geo;
    CmsPlan plan;
    /**
     * Id of an existing location or template; -1 or any other negative value selects creation from
     * scratch.
     */
    long id = -1;
    /**
     * The flags are only consulted when id is not negative and are tested in the order copy,
     * editGeometry, addMapRef, so the first true one wins; e.g. id 7 with editGeometry and
     * addMapRef both true runs only the geometry-edit branch and clears only the edit-geometry id.
     */
    boolean copy = false;
    boolean editGeometry = false;
    boolean addMapRef = false;
    boolean createFoto = false;

    public LocationCreationActionListener(long id, SimpleGeometry geo,
        CmsPlan plan, boolean copyLocation,
        boolean editLocGeometry, boolean addMapRef, boolean createFoto) {
        // Keeps a new SimpleGeometry built from the argument rather than the caller's object
        // itself.
        this.geo = new SimpleGeometry(geo, false);
        this.plan = plan;
        this.id = id;
        this.copy = copyLocation;
        this.editGeometry = editLocGeometry;
        this.addMapRef = addMapRef;
        this.createFoto = createFoto;
    }

    public void actionPerformed(ActionEvent e) {
        CmsLocation location = null;

        // Created before branching; only the scratch and copy branches use this instance, the
        // template branch opens its own dialogs.
        LocationObservationDialog locationObservationDialog =
            new LocationObservationDialog();

        if (id < 0) //create from scratch
        {
            location = (CmsLocation) project.createElement("location");
            location.setAttributeValue("position", geo.toWKT());
            if (plan != null) {
                location.getRelationAttribute("plan").set(plan);
            }

            // Photo documentation: the location title comes from the project resource text, and
            // the image-for-observation setting decides whether an observation is created with it
            // and both are edited, or only the location dialog opens.
            if (createFoto) {
                //set created object title to predefined foto-doki string
                location.setAttributeValue("title",
                    project.getResourceText("location.foto-doku-title"));
                boolean addFotoToObs = settings.getImageForObservation();

                if (addFotoToObs) {
                    CmsObservation obs =
                        (CmsObservation) project.createElement("observation");
                    obs.setLocation(location);
                    obs.setNumber(location.getNextObservationNumber());
                    obs.setAttributeValue("title",
                        project.getResourceText("observation.foto-doku-title"));
                    obs.setAttributeValue("description",
                        project.getResourceText("observation.foto-doku-title"));
                    obs.getKeyAttribute("type").setValue(3L);

                    //hash berechnen damit der eintrag gleich wieder gefunden
                    //wird
                    location.updateMD5();

                    locationObservationDialog.editObservation(location, obs);
                }
                else {
                    //hash berechnen damit der eintrag gleich wieder gefunden
                    //wird
                    location.updateMD5();

                    locationObservationDialog.editLocation(location);
                }
            }
            else {
                //an der stelle muss hash der location noch aktualisiert
                //werden damit die observation gleich wieder gefunden wird
                location.updateMD5();

                locationObservationDialog.editLocation(location);
            }
        }
        else if (copy) //create from existing location
        {
            // Duplicates the stored location with this id onto the given plan and geometry, then
            // lets the user edit the copy.
            location = CmsLocation.duplicate(id, plan, geo);

            locationObservationDialog.editLocation(location);
        }
        else if (editGeometry) //replace geometry of selected location
        {
            // Announces that geometry editing is finished before the location is reloaded and
            // changed; this branch then saves without opening any dialog.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_GEOMETRY_EDIT_DONE);
            location = (CmsLocation) project.loadElement(id, project.getUser());
            location.setAttributeValue("position", geo.toWKT());
            if (plan != null) {
                location.getRelationAttribute("plan").set(plan);
            }
            location.save();
            //update filter
            app.getFilter().resetSearchResult();
                        
            // Listeners are told about the saved location with element type location and its id,
            // after which the pending edit-geometry id on the project is cleared.
            ThemisActionProvider.getInstance().invokeAction(
            	ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("location").setId(location.getId()));
            project.clearEditLocGeometryId();
        }
        else if (addMapRef) {
            // Same save sequence as the geometry edit, but without the done notification, and it
            // clears the pending map-reference id instead.
            location = (CmsLocation) project.loadElement(id, project.getUser());
            location.setAttributeValue("position", geo.toWKT());
            if (plan != null) {
                location.getRelationAttribute("plan").set(plan);
            }
            location.save();
            //update filter
            app.getFilter().resetSearchResult();
            
            ThemisActionProvider.getInstance().invokeAction(
            	ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("location").setId(location.getId()));
            project.clearAddMapRefToLocId();

        }
        else //create from location template
        {
            // Here the id names a location template; its values are applied to a new location
            // before position and plan are set, so the drawn geometry replaces any position
            // applyTo may have set.
            CmsLocationTemplate template =
                (CmsLocationTemplate) project.loadElement(id, project.getUser());

            location = (CmsLocation) project.createElement("location");
            template.applyTo(location);
            location.setAttributeValue("position", geo.toWKT());
            if (plan != null) {
                location.getRelationAttribute("plan").set(plan);
            }
            // Stores the template id as a string project property, e.g. id 42 becomes "42", and
            // passes it to the recent-template list update with false.
            project.setProjectProperty("lastlocationtemplateid", "" +
                template.getId());

            //update recent location templates list
            project.updateRecentLocTemplatesList(template.getId(), false);

            // The setting decides whether a new observation is created with the location and
            // edited together with it, or only the location dialog opens.
            if (app.getSettings().getDoCreateNewObservationWithLocation()) {
                CmsObservation obs = project.createObservation(location);

                new LocationObservationDialog().editObservation(location, obs);
            }
            else {
                new LocationObservationDialog().editLocation(location);
            }
        }

        // isSaved is checked after the dialogs return, so a location left unsaved fires no update.
        if (location != null && location.isSaved()) {
            //this will fire a onUpdateEvent for all views
            project.updateCurrentEvent();
        }
    }
}

/*
 * Creates a new photo documentation location at the clicked geometry, titled from the project
 * resource text. When the image-for-observation setting is on, an observation with its own
 * predefined title, description and type is attached and edited in the dialog together with the
 * location; otherwise only the location dialog opens. A location saved by the dialog refreshes the
 * plan and becomes the selected location.
 */
package at.grid.themis.application.planviewer;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;

import java.awt.event.ActionEvent;

public class PlanActionListenerCreatePhotoDoc extends PlanActionListener {

    public PlanActionListenerCreatePhotoDoc(SimpleGeometry geo, CmsPlan plan) {
        super(geo, plan);
    }

    public void actionPerformed(ActionEvent e) {
        CmsLocation location = null;

        LocationObservationDialog locationObservationDialog =
            new LocationObservationDialog();
        // The isSaved check at the end tells whether the dialog stored this new location.
        location = (CmsLocation) project.createElement("location");
        location.setAttributeValue("position", geo.toWKT());

        if (plan != null) {
            location.getRelationAttribute("plan").set(plan);
        }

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


        if (location != null && location.isSaved()) {
            //tell layer to update itself
            project.updateCurrentEvent();

            // Selected with true and this listener as source, the same as in the map-reference
            // listener.
            project.getSelectionManager().setSelectedLocation(location.getId(),
                true, this);

        }
    }
}

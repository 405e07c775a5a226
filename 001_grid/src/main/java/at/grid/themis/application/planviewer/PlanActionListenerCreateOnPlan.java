/*
 * Places an already existing location object at the clicked geometry on a plan, then opens the
 * dialog for it, together with a new observation when the settings ask for one. After the dialog
 * the pending map-reference id is cleared, and if the location ended up saved the plan is
 * refreshed and it becomes the selected location.
 */
package at.grid.themis.application.planviewer;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;

import java.awt.event.ActionEvent;

public class PlanActionListenerCreateOnPlan extends PlanActionListener {

    CmsLocation location;

    public PlanActionListenerCreateOnPlan(SimpleGeometry geo, CmsPlan plan,
        CmsLocation loc) {
        super(geo, plan);
        location = loc;
    }

    public void actionPerformed(ActionEvent e) {
        location.setAttributeValue("position", geo.toWKT());

        if (plan != null) {
            location.getRelationAttribute("plan").set(plan);
        }

        if (app.getSettings().getDoCreateNewObservationWithLocation()) {
            CmsObservation obs = project.createObservation(location);
            new LocationObservationDialog().editObservation(location, obs);
        } else {
            new LocationObservationDialog().editLocation(location);
        }

        //reset location id waiting for a map reference
        project.clearAddMapRefToLocId();

        if (location != null && location.isSaved()) {
            //tell layer to update itself
            project.updateCurrentEvent();

            // Selection passes false and this listener as source, unlike the photo and
            // map-reference listeners, which pass true.
            project.getSelectionManager().setSelectedLocation(location.
                    getId(),
                false, this);
        }
    }
}

/*
 * Gives an already stored location, looked up by id, the clicked geometry and plan, and saves it
 * immediately without a dialog. The filter search result is then reset, listeners are told the
 * location was saved, the pending map-reference id is cleared, and the plan is refreshed with the
 * location selected.
 */
package at.grid.themis.application.planviewer;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;

import java.awt.event.ActionEvent;

public class PlanActionListenerSetPlanReference extends PlanActionListener {

    long id;

    public PlanActionListenerSetPlanReference(SimpleGeometry geo, CmsPlan plan,
        long id) {
        super(geo, plan);
        this.id = id;
    }

    public void actionPerformed(ActionEvent e) {
        CmsLocation location =
            (CmsLocation) project.loadElement(id, project.getUser());
        location.setAttributeValue("position", geo.toWKT());

        if (plan != null) {
            location.getRelationAttribute("plan").set(plan);
        }
        location.save();

        //update filter
        app.getFilter().resetSearchResult();
        // Sends the same notification as LocationCreationActionListener, with the setters called
        // in the other order.
        ThemisActionProvider.getInstance().invokeAction(
                ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()).
                setElementtype("location"));
        project.clearAddMapRefToLocId();

        if (location != null && location.isSaved()) {
            //tell layer to update itself
            project.updateCurrentEvent();

            project.getSelectionManager().setSelectedLocation(location.getId(),
                true, this);

        }
    }
}

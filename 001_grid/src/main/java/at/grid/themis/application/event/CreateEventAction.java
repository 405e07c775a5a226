/*
 * Ribbon action that creates a new event element dated now with the configured default title. It
 * lets the user edit the event in an EventPanel and makes it the project's current event only if
 * editing saved it.
 */
package at.grid.themis.application.event;

import at.grid.themis.application.EventPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * add event
 */
public final class CreateEventAction extends ToggleRibbonAction implements ActionListener {

    /**
     * All three are captured once when the action is constructed and reused for every invocation.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    public CreateEventAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/event/Bundle"), "CTL_CreateEventAction", "at/grid/themis/application/media/action_createEvent.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        // With direct file access, checkNoEvent can veto creating another event.
        if (project.isThemisFileDirectAccess() && !THEMIS.checkNoEvent(this)) {
            return;
        }
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.getDateAttribute("date").setDate(new Date());
        ev.setAttributeValue("title", settings.getTerm(ThemisSettings.Term.NewEventTitle));
        EventPanel event = new EventPanel();
        event.editEvent(ev);
        // An unsaved event is dropped and the current event stays as it was.
        if (!ev.isSaved()) {
            return;
        }
        project.setCurrentEvent(ev);
    }
}

/*
 * Front end for the event dialog: both create paths prepare an event and pass it to
 * editEvent(CmsElement), which shows ElementDialog and reports whether the user saved. Only a
 * saved event becomes the project's current event (on create) and is announced by invoking the
 * EVENT_SAVED action with its id. A cancelled dialog triggers neither step.
 */
package at.grid.themis.application;

import at.grid.cms.element.CmsElement;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.element.ElementDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.settings.ThemisSettings;
import java.util.Date;

/**
 * Opens the event editor dialog to create, copy or edit an event (Begehung) of the open project.
 */
public class EventPanel {

    private final ThemisApplication app = ThemisApplication.getInstance();

    /** Creates a new event dated today with the default title; once saved it becomes the current event. */
    public void createEvent() {
        ThemisProject project = app.getProject();
        // The cast requires the project to create a CmsEvent for the type name event.
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.getDateAttribute("date").setDate(new Date());
        ev.setAttributeValue("title", app.getSettings().getTerm(ThemisSettings.Term.NewEventTitle));
        createEvent(ev);
    }

    /** Shows the given new (e.g. copied) event; once saved it becomes the current event. */
    public void createEvent(CmsElement ev) {
        // The cast to CmsEvent requires the element passed in to be an event; its id is read only
        // after the dialog returns.
        if (editEvent(ev)) {
            app.getProject().setCurrentEvent((CmsEvent) ev);
            // The saved event's id travels with the EVENT_SAVED action to whatever
            // ThemisActionProvider dispatches it to.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED.setId(ev.getId()));
        }
    }

    /** Loads the event with the given id and shows it for editing. */
    public void editEvent(long id) {
        ThemisProject project = app.getProject();
        // The element is loaded for the project's user; an id that yields no element shows no
        // dialog and does nothing.
        CmsElement ev = project.loadElement(id, project.getUser());
        if (ev != null && editEvent(ev)) {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED.setId(ev.getId()));
        }
    }

    /** Shows the event in the element dialog; returns true when the user saved it. */
    public boolean editEvent(CmsElement ev) {
        return ElementDialog.show(ev);
    }
}

/*
 * Toggles the current-event filter from the ribbon, but only when the project has a current event.
 * Each click reads the current event id from the project held by the application singleton. A
 * negative id shows a localized warning and stops there; any other id has the shared ThemisFilter
 * switch its current-event filter.
 */
package at.grid.themis.application.filter.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 *
 * Lets the user toggle the current-event filter, a ribbon action
 */
public final class FilterCurrentEventAction extends ToggleRibbonAction implements ActionListener {

    /**
     * Fetched once when the action is built, so every later click goes through this same
     * application instance.
     */
    ThemisApplication app = ThemisApplication.getInstance();

    public FilterCurrentEventAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/filter/action/Bundle"), 
                "CTL_FilterCurrentEventAction", 
                "at/grid/themis/application/media/action_filterTodo.gif", 
                "MEDIUM");
    }
 
    @Override
    public void actionPerformed(ActionEvent e) {
        
        // abort if no event is set
        long eventId = app.getProject().getCurrentEventId();
        if (eventId < 0) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
            return;
        }
        // activate/deactivate filter
        ThemisFilter filter = app.getFilter();
        filter.setCurrentEventFilter();

    }

}

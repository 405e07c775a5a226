/*
 * Ribbon toggle for the due-date filter. A click looks up the filter held by the application
 * singleton at that moment and calls setDuedateFilter on it. The action has no fields of its own,
 * so each click depends only on the filter returned then.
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
 * Lets the user toggle the "Duedate"-Filter, a ribbon action
 */
public final class FilterDuedateAction extends ToggleRibbonAction implements ActionListener {

    /**
     * Passes the shared Bundle, the label key, the icon path and "TOP" to the ribbon superclass.
     */
    public FilterDuedateAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/filter/action/Bundle"), 
                "CTL_FilterDuedateAction", 
                "at/grid/themis/application/media/action_nextAppointments.gif", 
                "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // activate/deactivate filter
        ThemisFilter filter = ThemisApplication.getInstance().getFilter();
        filter.setDuedateFilter();

    }

}

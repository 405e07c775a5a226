/*
 * Ribbon toggle for the current-plan filter. Each click fetches the shared ThemisFilter from the
 * application singleton and calls its current-plan switch. Unlike the current-event action, it
 * checks nothing before that call.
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
 * Lets the user toggle the current-plan filter, a ribbon action
 */
public final class FilterCurrentPlanAction extends ToggleRibbonAction implements ActionListener {

    /**
     * Uses the same Bundle, icon and "MEDIUM" string as the to-do filter action; only the label
     * key differs.
     */
    public FilterCurrentPlanAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/filter/action/Bundle"), 
                "CTL_FilterCurrentPlanAction", 
                "at/grid/themis/application/media/action_filterTodo.gif", 
                "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // activate/deactivate filter
        ThemisFilter filter = ThemisApplication.getInstance().getFilter();
        filter.setCurrentPlanFilter();

    }

}

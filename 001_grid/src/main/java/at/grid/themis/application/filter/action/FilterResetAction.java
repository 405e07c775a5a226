/*
 * Ribbon action that clears all filters at once. Each click fetches the filter from the
 * application singleton and calls clearAll, passing the flag true and this action as the second
 * argument.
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
 * Lets the user clear all filters, a ribbon action
 */
public final class FilterResetAction extends ToggleRibbonAction implements ActionListener {

    /**
     * The label key here is CTL_ResetFilterAction, unlike the CTL_Filter…Action pattern of the
     * other filter actions.
     */
    public FilterResetAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/filter/action/Bundle"), 
                "CTL_ResetFilterAction", 
                "at/grid/themis/application/media/action_resetFilter.gif", 
                "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // clear all filters
        ThemisFilter filter = ThemisApplication.getInstance().getFilter();
        filter.clearAll(true, this);

    }

}

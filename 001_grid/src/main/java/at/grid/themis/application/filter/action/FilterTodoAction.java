/*
 * Ribbon toggle for the to-do filter. A click takes the ThemisFilter from the application
 * singleton and calls setTodoFilter on it, with no check beforehand.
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
 * Lets the user toggle the "Todo"-Filter, a ribbon action
 */
public final class FilterTodoAction extends ToggleRibbonAction implements ActionListener {

    public FilterTodoAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/filter/action/Bundle"), 
                "CTL_FilterTodoAction", 
                "at/grid/themis/application/media/action_filterTodo.gif", 
                "MEDIUM");
    }

    /**
     * Reached through ActionListener; the event itself is not read, so any source triggers the
     * same switch.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // activate/deactivate filter
        ThemisFilter filter = ThemisApplication.getInstance().getFilter();
        filter.setTodoFilter();

    }

}

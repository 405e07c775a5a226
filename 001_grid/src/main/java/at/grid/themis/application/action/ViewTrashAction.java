/*
 * Ribbon entry that opens the trash view. The constructor gives DefaultRibbonAction a label key,
 * an icon path and top priority, and actionPerformed delegates to ViewHelper.showTrash, which also
 * closes the other explorer views.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

@SuppressWarnings("serial")
public final class ViewTrashAction extends DefaultRibbonAction implements
        ActionListener {

    /**
     * Returns a new instance on every call.
     */
    public static ViewTrashAction getRibbonProjectInstance() {
        return new ViewTrashAction();
    }

    public ViewTrashAction() {
        super(ResourceBundle
                        .getBundle("at/grid/themis/application/action/Bundle"),
                "CTL_ViewTrashAction",
                "at/grid/themis/application/media/trash.gif",
                PRIORITY_TOP);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ViewHelper.showTrash();
    }
}

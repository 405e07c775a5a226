/*
 * Ribbon action that opens the trash view when the application reports a license, and otherwise
 * shows a localized error dialog.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * This action shows the trash view.
 *
 */

public final class ViewTrashAction extends DefaultRibbonAction implements ActionListener {

    /**
     * Creates a new instance for the ribbon.
     *
     * @return an instance of the class
     */
    public static ViewTrashAction getRibbonProjectInstance() {
        // Each call builds a new action instead of sharing one instance.
        return new ViewTrashAction();
    }

    /**
     * Constructor.
     */
    public ViewTrashAction() {
        // The label comes from the CTL_ViewTrashAction key of this package's Bundle.
        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_ViewTrashAction",
                "at/grid/themis/application/media/trash.gif", "TOP");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The license is checked on every click, since ViewHelper.showTrash does no license check
        // for the trash view.
        if (ThemisApplication.getInstance().getLicense().hasLicense()) {
            // TRASH is an explorer view, so ViewHelper later closes the other explorer views
            // except the location list.
            ViewHelper.showTrash();
        } else {
            // The message uses the license.no-license text for the current locale.
            ThemisApplication.getInstance().getDialog()
                    .showErrorDialog(ThemisApplication.getInstance().getProject()
                            .getResourceText("license.no-license", ThemisApplication.getInstance().getLocale()));
        }
    }

}

/*
 * Ribbon toggle action that shows the documents top component when triggered, taking its label
 * from this package's resource bundle.
 */
package at.grid.themis.documents;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewProjectLibraryAction extends ToggleRibbonAction implements ActionListener {

    public ViewProjectLibraryAction() {
        // Hands the base class the bundle, the label key, the icon path and the TOP argument.
        super(ResourceBundle.getBundle("at/grid/themis/documents/Bundle"), "CTL_ViewProjectLibraryAction", "at/grid/themis/media/action_ViewProjectLibrary.gif", "TOP");
    }

    public void actionPerformed(ActionEvent e) {
        ViewHelper.enableTopComponent("DocumentsTopComponent");
    }
}

/*
 * Ribbon action that hands off entirely to ViewHelper.showDocuments to display the project
 * library; it runs no license or project checks of its own.
 */
package at.grid.themis.application.documents;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewProjectLibraryAction extends ToggleRibbonAction implements ActionListener {
    public ViewProjectLibraryAction() {
        // The label key, icon path and TOP placement are passed through to ToggleRibbonAction.
        super(ResourceBundle.getBundle(
                "at/grid/themis/application/documents/Bundle"),
                "CTL_ViewProjectLibraryAction", "at/grid/themis/application/documents/media/action_ViewProjectLibrary.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ViewHelper.showDocuments();
    }
}

/*
 * Opens an editor for the selected locations. With more than one selected, it shows a
 * MultiLocationPanel inside a resizable dialog that has a single close button. With exactly one,
 * it loads that location and passes it to LocationObservationDialog.editLocation. A denied license
 * returns silently, and an empty selection produces a warning.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.planviewer.MultiLocationPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Opens the location edit dialog for the selected location(s).
 */
public final class EditLocationAction extends ToggleRibbonAction {
    /**
     * Both fields are read when the action is constructed, not on each click.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

   
	public EditLocationAction() {
         super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"), "CTL_EditLocationAction",
	    			"at/grid/themis/application/media/edit.gif", "MEDIUM"); 
	 }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        if (project.getSelectionManager().hasSelectedLocationIds()) { 
            ArrayList<Long> sel = project.getSelectionManager()
                    .getSelectedLocationIds();
            // The branch depends on the selection size: ids [12, 15] open the multi panel, while
            // [12] falls to the else branch and loads location 12.
            if (sel.size() > 1) {
                String LOCATION_PANEL_CLOSE = ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle")
                        .getString("EditLocationAction.close.text"); //$NON-NLS-1$
                MultiLocationPanel p = new MultiLocationPanel(sel);
                String[] btnObsPanel = {LOCATION_PANEL_CLOSE };
                // The one-element options array replaces the yes/no buttons, so only the close
                // label is shown, and it is also the initially selected value.
                JOptionPane panel = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE,
                        JOptionPane.YES_NO_OPTION, null, btnObsPanel, btnObsPanel[0]);
                // The dialog from createDialog is modal, so setVisible blocks until it is closed;
                // any exception raised while building or showing it is caught and the action
                // simply ends.
                try {
                    JDialog dialog = panel.createDialog(null, ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle").getString("EditLocationAction.editLocation.text")); //$NON-NLS-1$                                                                                                                                   //$NON-NLS-2$
                    dialog.setResizable(true);
                    THEMIS.setDialogIcon(dialog);
                    dialog.setVisible(true);
                } catch (Exception ignore) {
                }
            } else {
                // edit one location
                long locid = sel.get(0);    
                CmsLocation loc = (CmsLocation) project.loadElement(locid,
                        project.getUser());
                // If loading the location returns null, no dialog opens and no warning is shown.
                if (loc != null) {
                    new LocationObservationDialog().editLocation(loc);
                }
            }
        } else {
            Dialogs.getInstance().showWarningDialog("location.no-location-selected");
        }
    }
}

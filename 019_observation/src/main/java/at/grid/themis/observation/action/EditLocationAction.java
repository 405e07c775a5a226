/*
 * Ribbon toggle action that opens an editor for the locations selected in the current project.
 * After the license check it warns when nothing is selected. Several selected locations are shown
 * together in a resizable panel dialog, while a single one is loaded as an element and handed to
 * the location-observation dialog.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.planviewer.MultiLocationPanel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class EditLocationAction extends ToggleRibbonAction {

    ThemisApplication app = ThemisApplication.getInstance();

    ThemisProject project = app.getProject();

    public EditLocationAction() {
        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_EditLocationAction", "at/grid/themis/observation/media/edit.gif",
                "MEDIUM");
    }

    public void actionPerformed(ActionEvent e) {
        // aktion nicht ausführen
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())
                || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        // This local variable shadows the field, so the project current at invocation time is used
        // rather than the one captured at construction.
        ThemisProject project = app.getProject();

        // no locations selected
        if (!project.getSelectionManager().hasSelectedLocationIds()) {
            Dialogs.getInstance().showWarningDialog("location.no-location-selected");
            return;
        }

        ArrayList<Long> sel = project.getSelectionManager().getSelectedLocationIds();

        if (sel.size() > 1) {
            MultiLocationPanel p = new MultiLocationPanel(sel);

            String[] btnObsPanel = new String[]{ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle").getString("EditLocationAction.close.text")};
            // The option pane gets one button, the localized close text, which is also the
            // default, so the dialog offers only closing.
            JOptionPane panel = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, btnObsPanel, btnObsPanel[0]);
            try {
                JDialog dialog = panel.createDialog(null, ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle").getString("EditLocationAction.editLocation.text"));
                dialog.setResizable(true);
                THEMIS.setDialogIcon(dialog);
                // JOptionPane.createDialog returns a modal dialog, so this call blocks until the
                // user closes it.
                dialog.setVisible(true);
            } catch (Exception ex) {
            }

        } else {
            // Reaching here means exactly one id is selected: the selection was checked as
            // non-empty and not larger than one.
            long locid = sel.get(0);

            CmsLocation loc = (CmsLocation) project.loadElement(locid, project.getUser());
            // If loading yields null, nothing is opened and no message is shown.
            if (loc != null) {
                LocationObservationDialog d = new LocationObservationDialog();
                d.editLocation(loc);
            }
        }
    }

}

/*
 * Ribbon toggle action that opens the CSV export wizard. Before it shows anything, the license
 * checks can stop it silently. Any exception thrown while the dialog runs ends up as a generic
 * error dialog.
 */
package at.grid.themis.application.io.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.io.importer.ExportWizard2;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ExportCsvAction extends ToggleRibbonAction implements ActionListener {

    public ExportCsvAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/io/action/Bundle"), "CTL_ExportCsvAction", "at/grid/themis/application/media/action_importCAD.gif", "TOP");
    }

   
	@Override
    public void actionPerformed(ActionEvent e) {
		ThemisApplication app = ThemisApplication.getInstance();
		app.getProject();
		// Any one of these license checks returning true ends the action with no wizard; the
		// checks themselves decide whether to show the user a message.
		if (ThemisLicense.isActionDeniedForNoProject(app) ||
				ThemisLicense.isActionDeniedForViewer(app) ||
				ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
		
		ExportWizard2 panel = new ExportWizard2();
		// Exceptions from the wizard are caught here and not passed on to the ribbon framework.
		// The user sees only the fixed error-dialog key, not the exception's details.
		try {
            panel.showDialog();
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("EventReportAction.errorFileExists.text");            
        }
    }
}

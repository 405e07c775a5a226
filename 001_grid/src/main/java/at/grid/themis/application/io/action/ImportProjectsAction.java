/*
 * Ribbon action that opens ImportWizard2 with a ProjectImportTarget to import projects. It is a
 * plain DefaultRibbonAction, not a toggle action. It shares the generic error handling of the
 * other import actions.
 */
package at.grid.themis.application.io.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.application.io.importer.ImportWizard2;
import at.grid.themis.application.io.importer.ProjectImportTarget;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ImportProjectsAction extends DefaultRibbonAction implements ActionListener {

    public ImportProjectsAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/io/importer/Bundle"), "CTL_ImportProjectsAction", "at/grid/themis/application/media/action_importCAD.gif", "TOP");
    }

	@Override
    public void actionPerformed(ActionEvent e) {
		ThemisApplication app = ThemisApplication.getInstance();
		app.getProject();

		// There is no no-project check here, unlike the CSV actions, so this import can start with
		// no project open. Only the viewer and BSbuch license checks apply.
		if (ThemisLicense.isActionDeniedForViewer(app) ||
				ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
		
		// The wizard works only through the ImportTarget contract: reader, mapping and runImport.
		// Swapping the target changes what gets imported without changing the wizard.
		ProjectImportTarget target = new ProjectImportTarget();
		ImportWizard2 panel = new ImportWizard2(target);
        try {
            panel.showDialog();
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
        }
    }
}

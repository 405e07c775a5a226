/*
 * Ribbon toggle action that imports locations and observations from CSV. It passes the same
 * license checks as the export action and also needs a current event. It then builds a
 * LocationObservationImportTarget and hands it to ImportWizard2, which drives the column mapping
 * and the import. Exceptions from the wizard turn into a generic error dialog.
 */
package at.grid.themis.application.io.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.io.importer.ImportWizard2;
import at.grid.themis.application.io.importer.LocationObservationImportTarget;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ImportCsvAction extends ToggleRibbonAction implements ActionListener {

    public ImportCsvAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/io/importer/Bundle"), "CTL_ImportCsvAction", "at/grid/themis/application/media/action_importCAD.gif", "TOP");
    }

	@Override
    public void actionPerformed(ActionEvent e) {
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		
		if (ThemisLicense.isActionDeniedForNoProject(app) ||
				ThemisLicense.isActionDeniedForViewer(app) ||
				ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
		
		// A negative current event id means no event is selected. In that case the user gets a
		// localized warning and no wizard opens.
		if (project.getCurrentEventId() < 0) {
			Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
			return;
		}
		// The target is created fresh on each click. Its constructor reads the project settings to
		// build the list of mappable attributes, so the list always matches the current
		// configuration.
		LocationObservationImportTarget target = new LocationObservationImportTarget();
		ImportWizard2 panel = new ImportWizard2(target);
		try {
            panel.showDialog();
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
        }
    }
}

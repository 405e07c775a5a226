/*
 * Ribbon action that imports CSV data as location observations into the current event.
 * actionPerformed runs the same three license checks as the export action. It then needs a
 * selected event: a negative current event id shows a localized warning instead of the wizard.
 * Otherwise an ImportWizard2 bound to a new LocationObservationImportTarget is shown, and any
 * exception becomes an error dialog.
 */
package at.grid.themis.importer.action;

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

/**
 * Creates an ImportWizard that allows the user to import
 * from a CSV file.
 */
public final class ImportCsvAction extends ToggleRibbonAction implements ActionListener {
    /**
     * Constructor for module
     */
    public ImportCsvAction() {
        super(ResourceBundle.getBundle("at/grid/themis/importer/Bundle"),
                "CTL_ImportCsvAction", "at/grid/themis/importer/media/action_importCAD.gif", "TOP");
    }

    /**
     * Creates the import wizard and shows it, if an event is selected
     *
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final ThemisApplication app = ThemisApplication.getInstance();
        // The project is read before the no-project check, but it is only dereferenced after that
        // check has passed.
        final ThemisProject project = app.getProject();

        // Each license check returns without importing when it denies the action, and the event
        // check below runs only after all three pass.
        if(ThemisLicense.isActionDeniedForNoProject(app))
            return;

        if(ThemisLicense.isActionDeniedForViewer(app))
            return;

        if(ThemisLicense.isActionDeniedForBSbuch(app))
            return;

        // A negative id means no event is selected. For example, -1 leads to the warning, while 0
        // or higher opens the wizard.
        if (project.getCurrentEventId() < 0) {
            Dialogs dialogs = Dialogs.getInstance();
            String msg = app.getProject().getResourceText("app.core.text.noevent", app.getLocale());
            dialogs.showWarningDialog(msg);
        } else {
            // A fresh target is created for each import, so imported rows are handled as location
            // observations for the current event.
            ImportWizard2 panel = new ImportWizard2(new LocationObservationImportTarget());
            try {
                panel.showDialog();
            } catch (Exception ex) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
            }
        }
    }
}

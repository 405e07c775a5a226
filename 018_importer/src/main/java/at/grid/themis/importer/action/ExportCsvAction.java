/*
 * Ribbon action that opens ExportWizard2 once three license checks allow it. actionPerformed
 * returns at the first check that denies the action. Otherwise it shows the wizard, and any
 * exception thrown while the wizard runs becomes a single error dialog.
 */
package at.grid.themis.importer.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.io.importer.ExportWizard2;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Creates an ExportWizard that allows the user to export data
 * into a CSV file.
 */
public final class ExportCsvAction extends ToggleRibbonAction implements ActionListener {
    /**
     * Constructor for module
     */
    public ExportCsvAction() {
        // The label is looked up under CTL_ExportCsvAction in the importer Bundle, and it shares
        // its icon with the import action.
        super(ResourceBundle.getBundle("at/grid/themis/importer/Bundle"),
                "CTL_ExportCsvAction", "at/grid/themis/importer/media/action_importCAD.gif", "TOP");
    }

    /**
     * Creates the export wizard and shows it
     *
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final ThemisApplication app = ThemisApplication.getInstance();
        app.getProject();

        // The checks run in a fixed order: no open project, viewer mode, then BSbuch. Any one of
        // them ends the action before the wizard is created.
        if(ThemisLicense.isActionDeniedForNoProject(app))
            return;

        if(ThemisLicense.isActionDeniedForViewer(app))
            return;

        if(ThemisLicense.isActionDeniedForBSbuch(app))
            return;

        ExportWizard2 panel = new ExportWizard2();
        try {
            // A failure inside the wizard is caught here, so it never reaches the ribbon's event
            // dispatch.
            panel.showDialog();
        } catch (Exception ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
        }
    }
}

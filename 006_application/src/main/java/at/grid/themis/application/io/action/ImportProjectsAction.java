/*
 * A ribbon action that opens the project import wizard on a new ProjectImportTarget once the
 * license checks allow it. Its label and icon come from the importer package's resource bundle and
 * media path.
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
        super(ResourceBundle.getBundle("at/grid/themis/application/io/importer/Bundle"), "CTL_ImportProjectsAction", 
        "at/grid/themis/importer/media/action_importCAD.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ThemisApplication app = ThemisApplication.getInstance();
        app.getProject();

        // Either license denial returns before any import target or wizard is built.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }        
        if (ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }

        ProjectImportTarget target = new ProjectImportTarget();
        
        ImportWizard2 panel = new ImportWizard2(target);
        // Any exception thrown while the wizard dialog runs is reported through a generic error
        // dialog, identified by its resource key, and the action then ends.
        try {
            panel.showDialog();
        } catch (Exception ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
            return;
        }
    }
}

/*
 * Lets the user pick a demo project template and unpack it into a folder they choose. After the
 * viewer-license check, a JavaFX selection panel is shown inside a Swing-hosted dialog. The Save
 * button asks for a target directory, remembers it in the settings, then writes the template under
 * a progress dialog and shows the resulting file.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxSwingDialog;
import at.grid.themis.fx.demo.SelectDemoProjectFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.TemplateDescription;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import org.netbeans.api.progress.BaseProgressUtils;

public final class UnpackDemoProjectsAction implements ActionListener {

    /**
     * Both fields are set when the action object is created, so project is the project that was
     * open at that moment.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    @Override
    public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }
        // The return values are discarded; these calls run only for their side effects on the two
        // folder settings.
        app.getSettings().getFolderProjectRoot().getValue(true);
        app.getSettings().getFolderDemoUnpack().getValue(true);
        final ThemisFxSwingDialog dlg = new ThemisFxSwingDialog("demoprojects", 800, 600)
                .setParent(THEMIS.getMainWindow());

        final SelectDemoProjectFxPanel fx = new SelectDemoProjectFxPanel();
        final ThemisFxDialog fxDialog = new ThemisFxDialog(fx);
        // Cancel closes both the FX content and its Swing host window.
        fxDialog.addCancelButton("Abbrechen").setOnAction(ev -> {
            fxDialog.closeDialog();
            dlg.close();
        });
        fxDialog.addSaveButton("Speichern").setOnAction(ev -> {
            final TemplateDescription currentItem = fx.getCurrentItem();
            if (currentItem == null) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Es ist nichts ausgewählt");
            } else {
                // The last used unpack folder is the starting directory; a null result means the
                // user cancelled, and then nothing is saved or remembered.
                final File sel = app.getSettings().getFolderDemoUnpack().getValue(false);
                final File fld = new ThemisFileDialog("Ordner auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, sel, null, null, null, false).getSelectedFile();
                if (fld != null) {
                    // Stored before saving, so the folder is remembered even if the save fails.
                    app.getSettings().getFolderDemoUnpack().setValue(fld);
                    BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
                        @Override
                        public void run() {
                            // The result dialog appears only when saveToFile reports success; the
                            // shown file is resolved by name inside the chosen folder, e.g. fld
                            // plus the name of getFileToShow().
                            if (currentItem.saveToFile(fld)) {
                                THEMIS.showFileResultDialog(new File(fld, currentItem.getFileToShow().getName()), currentItem.doShow());
                            }
                        }
                    }, project.getResourceText("Daten speichern"));

                }
            }
        });

        dlg.setContent(fxDialog);
        dlg.show();
    }

}

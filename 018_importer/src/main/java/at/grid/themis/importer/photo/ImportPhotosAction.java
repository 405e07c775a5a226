/*
 * Ribbon action that opens the photo import view. actionPerformed applies the same license checks
 * as the CSV actions: no project, viewer, then BSbuch, stopping at the first denial. It then
 * requires a selected event. A negative current event id shows the localized no-event warning.
 * Otherwise it enables the top component registered as ImportPhotoTopComponent, which does the
 * importing itself.
 */
package at.grid.themis.importer.photo;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ImportPhotosAction extends ToggleRibbonAction implements ActionListener {

    public ImportPhotosAction() {
        // The label key is read from the photo package's bundle, and its icon differs from the CSV
        // actions' icon.
        super(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle"),"CTL_ImportPhotos", "at/grid/themis/importer/media/action_importPictures.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final ThemisApplication app = ThemisApplication.getInstance();
        final ThemisProject project = app.getProject();

        if(ThemisLicense.isActionDeniedForNoProject(app))
            return;

        if(ThemisLicense.isActionDeniedForViewer(app))
            return;

        if(ThemisLicense.isActionDeniedForBSbuch(app))
            return;

        // The photo view opens only when an event is selected; an id of -1, for example, shows the
        // warning.
        if (project.getCurrentEventId() < 0) {
            Dialogs dialogs = Dialogs.getInstance();
            String msg = app.getProject().getResourceText("app.core.text.noevent", app.getLocale());
            dialogs.showWarningDialog(msg);
        } else {
            // The name passed here must match the registered top component's name for the view to
            // open.
            ViewHelper.enableTopComponent("ImportPhotoTopComponent");
        }
    }
}

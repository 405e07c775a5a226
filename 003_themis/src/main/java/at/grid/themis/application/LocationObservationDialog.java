/*
 * Builds a modal editor for a location and, optionally, one of its observations, with the panels
 * laid out from the ordered attribute lists in the settings. The public edit methods reject null
 * input and pass on to show. show assembles the panels, an upload panel that a FolderObserver
 * feeds from the image folder, and the buttons, and then waits on the dialog. The save button runs
 * save, which sets the saved flag that show returns once setVisible comes back. The observer lives
 * only while the dialog is open.
 */
package at.grid.themis.application;

import at.grid.cms.element.CmsElement;
import at.grid.cms.observer.FolderObserver;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.element.ThemisElementPanel;
import at.grid.themis.application.ui.attributes.UploadAttributePanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Modal dialog to edit a location, or a location together with one of its observations, with the
 * attributes used in the project settings; "Speichern" stores both and fires
 * LOCATION_OBSERVATION_SAVED.
 */
public class LocationObservationDialog {

    /**
     * Key under which the dialog's window size and position are restored and stored again on both
     * buttons.
     */
    private static final String DIALOG_CODE = "locationobservation";

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /**
     * Set only by save; show returns it after the dialog closes, so Cancel or closing the window
     * leaves it false on a fresh instance.
     */
    private boolean saved = false;

    /** Edits a location alone; returns true when it was saved. */
    public boolean editLocation(CmsElement location) {
        if (location == null) {
            return false;
        }
        // A null observation makes show build the location-only layout without tabs.
        return show(location, null);
    }

    /** Loads the observation with this id and edits it together with its location. */
    public boolean editObservation(CmsLocation location, long observationId) {
        // The lookup runs before the null check, so it also happens when location is null.
        CmsObservation obs = (CmsObservation) project.loadElement(observationId, project.getUser());
        if (location == null || obs == null) {
            return false;
        }
        return show(location, obs);
    }

    /** Edits the location and the (possibly new) observation; returns true when both were saved. */
    public boolean editObservation(CmsLocation location, CmsObservation obs) {
        if (location == null || obs == null) {
            return false;
        }
        return show(location, obs);
    }

    /**
     * Because setVisible on the modal dialog blocks, the observer teardown and the returned value
     * run only after a button was pressed or the window was closed.
     */
    private boolean show(final CmsElement location, final CmsObservation obs) {
        final ThemisElementPanel locPanel = new ThemisElementPanel(location, app.getSettings().getLocationAttributesOrdered()).withoutButtons();
        locPanel.populate();
        // obsPanel is non-null exactly when obs is non-null; later this choice selects the tabbed
        // layout and lets save touch the observation.
        final ThemisElementPanel obsPanel = obs == null ? null
                : new ThemisElementPanel(obs, app.getSettings().getObservationAttributesOrdered()).withoutButtons();

        JPanel content = new JPanel(new BorderLayout());
        if (obsPanel == null) {
            content.add(locPanel, BorderLayout.CENTER);
        } else {
            obsPanel.populate();
            // The observation tab is added first, so it is the one shown when the dialog opens.
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(project.getResourceText("element.observation"), obsPanel);
            tabs.addTab(project.getResourceText("element.location"), locPanel);
            content.add(tabs, BorderLayout.CENTER);
        }

        // Photos, files and audio of the edited element; webcam photos arrive in the image folder.
        final CmsElement uploadElement = obs == null ? location : obs;
        // Uploads attach to the observation when there is one, otherwise to the location.
        final UploadAttributePanel uploads = new UploadAttributePanel(uploadElement);
        uploads.setAllowEdit(true);
        uploads.populate();
        content.add(uploads, BorderLayout.NORTH);
        final FolderObserver observer = new FolderObserver(project.getLogger(), app.getSettings().getFolderImageObserver().getValue(true));
        observer.registerListener((o, names) -> {
            ArrayList<String> files = new ArrayList<>(names); // the observer clears its list after the call
            // The listener is called on the observer's side, so adding the files and refreshing
            // the upload panel are moved onto the event thread.
            SwingUtilities.invokeLater(() -> {
                for (String n : files) {
                    // Each reported name is resolved against the observer's folder and added to
                    // the edited element's "files" upload attribute.
                    uploadElement.getUploadAttribute("files").addUpload(new File(o.getFolder(), n));
                }
                uploads.populateUploads();
            });
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnSave = new JButton("Speichern");
        JButton btnCancel = new JButton(project.getResourceText("dialog.cancel"));
        buttons.add(btnSave);
        buttons.add(btnCancel);
        content.add(buttons, BorderLayout.SOUTH);

        // The title key is element.observation when an observation is edited, otherwise
        // element.location.
        String title = project.getResourceText("element." + (obs == null ? "location" : "observation"));
        final JDialog dlg = THEMIS.createDialog(title, content, true, true);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, new Dimension(600, 700), new Dimension(400, 400));

        btnSave.addActionListener(evt -> {
            // Image references are stored before the elements are applied and saved.
            uploads.saveImageReferences();
            save(locPanel, location, obsPanel, obs);
            THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, dlg);
            dlg.dispose();
        });
        btnCancel.addActionListener(evt -> {
            THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, dlg);
            dlg.dispose();
        });
        // Started just before showing, so files that arrive while the dialog is open are picked
        // up.
        observer.start();
        dlg.setVisible(true);
        // Unregistering before stopping keeps a late callback from adding uploads after the dialog
        // has gone.
        observer.unregisterListener();
        observer.stopRunning();
        return saved;
    }

    /**
     * The location is stored first, so a new observation is saved with it (CmsLocation saves the
     * new observations added to it); elements that are new are saved even when nothing was typed.
     */
    private void save(ThemisElementPanel locPanel, CmsElement location, ThemisElementPanel obsPanel, CmsObservation obs) {
        // A new observation that is not yet in the location's list is added, so saving the
        // location also stores it. The contains check keeps it from being added twice.
        if (obs != null && obs.isNew() && location instanceof CmsLocation
                && !((CmsLocation) location).getObservations().contains(obs)) {
            ((CmsLocation) location).addObservation(obs);
        }
        // Values are applied to both elements, but only new elements get an explicit save call
        // here.
        locPanel.apply();
        if (location.isNew()) {
            location.save();
        }
        // obsPanel is non-null only together with obs, so obs.isNew() cannot meet a null.
        if (obsPanel != null) {
            obsPanel.apply();
            if (obs.isNew()) {
                obs.save();
            }
        }
        saved = true;
        // The cached search result is reset so lists reload, and the event carries the location's
        // id.
        app.getFilter().resetSearchResult();
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()).from(this, "location/observation dialog saved"));
    }
}

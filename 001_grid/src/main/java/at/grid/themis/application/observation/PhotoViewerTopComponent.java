/*
 * Displays images for the current selection in a PhotoViewerPanel, either for each selected
 * observation or for the first selected location, depending on the settings. The window registers
 * with ThemisActionProvider and reacts in onAction. Selection, save and delete actions redraw the
 * images, project open reloads upload details first, and event changes only refresh the panel's
 * controls. Photo import shows a single file, and locking or closing the project empties the
 * panel. componentOpened and componentShowing redo the selection lookup, but only while a project
 * is open, and a componentShown listener asks the panel to draw its current image.
 */
package at.grid.themis.application.observation;

import at.grid.themis.application.PhotoViewerPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.openide.windows.TopComponent;

/**
 * Top component showing the images of the selected observations or location.
 */
@TopComponent.Description(
        preferredID = "PhotoViewerTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class PhotoViewerTopComponent extends TopComponent implements ThemisActionListener {

    ThemisApplication app = ThemisApplication.getInstance();

    /**
     * Settings captured when the window is built; componentOpened and componentShowing use this
     * field, while updateDisplay reads app.getSettings() each time.
     */
    ThemisSettings settings = app.getSettings();

    ThemisProject project = app.getProject();

    PhotoViewerPanel panel;



    public PhotoViewerTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        THEMIS.getLicense();
        initComponents();
        setName(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("CTL_PhotoViewerTopComponent"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("HINT_PhotoViewerTopComponent"));

        // The panel is added with constraints that fill both directions with weight 1, so it takes
        // all the space of the GridBagLayout that initComponents installs.
        panel = new PhotoViewerPanel(true);
        GridBagConstraints imagePanelConstraints = new GridBagConstraints();
        imagePanelConstraints.gridx = 0;
        imagePanelConstraints.gridy = 0;
        imagePanelConstraints.fill = GridBagConstraints.BOTH;
        imagePanelConstraints.weightx = 1.0;
        imagePanelConstraints.weighty = 1.0;

        add(panel, imagePanelConstraints);

        // Registration makes onAction receive each action the provider dispatches.
        ThemisActionProvider.getInstance().register(this);

        panel.updateComponents();

        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    @Override
    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            case ThemisAction.OBSERVATION_DELETED_ID:
            case ThemisAction.SELECTION_CHANGED_ID:
            case ThemisAction.LOCATION_OBSERVATION_SAVED_ID:
            {
                // The action's id is passed on as lastSelectedId; the image list itself still
                // comes from the current selection.
                updateDisplay(action.getId());
                break;
            }
            case ThemisAction.PROJECT_OPENED_ID: {
                // Upload details are loaded before the components refresh, and updateDisplay()
                // then uses the selection with no last selected id (-1).
                panel.populateUploadDetails();
                panel.updateComponents();

                updateDisplay(); // update based on the current selection
                break;
            }
            case ThemisAction.EVENT_SET_AS_CURRENT_ID:
            case 1300: {
                // These actions only refresh the panel's controls; the images shown stay
                // unchanged.
                panel.updateComponents();
                break;
            }
            case ThemisAction.FOTOIMPORT_SHOW_IMAGE_ID: {
                // Old geometries are removed before any new image is shown. The reference is the
                // imported File, passed with an empty string and false, and requestActive brings
                // the window to the front; a null file empties the panel instead.
                panel.removeGeometries();
                File f = (File) action.getReference();
                if (f != null) {
                    panel.createImageReferences(f, "", false);
                    requestActive();
                } else {
                    panel.reset();
                }
                break;
            }
            case ThemisAction.EVENT_LOCKED_ID:
            case ThemisAction.PROJECT_CLOSED_ID: {
                panel.reset();
                break;
            }
            default:
                 // ignore it
           }
    }

    /**
     * Looks up an observation in this order: the action's reference if it is a CmsObservation,
     * then the action's id if it is not negative, then the first selected observation id if it is
     * not negative; otherwise it returns null.
     */
    private CmsObservation getObservationFromAction(ThemisAction action) {
        if (action.getReference() instanceof CmsObservation) {
            return (CmsObservation) action.getReference();
        } else if (action.getId() >= 0) {
            return (CmsObservation) project.loadElement(action.getId(), project.getUser());
        } else {
            ArrayList<Long> selectedObservationIds = project.getSelectionManager().getSelectedObservationIds();
            if (selectedObservationIds.size() > 0 && selectedObservationIds.get(0) > -1) {
                return (CmsObservation) project.loadElement(selectedObservationIds.get(0), project.getUser());
            }
        }

        return null;
    }

    private void updateDisplay() {
        // -1 stands for no particular last selected observation.
        updateDisplay(-1);
    }

    private void updateDisplay(long lastSelectedId) {
        // The image-for-observation setting wins. In every other case the first selected location
        // is shown, or the panel is emptied when no location is selected; getImageForLocation is
        // not consulted here.
        if (app.getSettings().getImageForObservation()) {
            panel.updateImagesBasedOnSelection(project.getSelectionManager().getSelectedObservationIds(), lastSelectedId);
        } else {
            ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
            if (!ids.isEmpty()) {
                panel.updateImageBasedOnLocation(project.loadElement(ids.get(0), project.getUser()));
            } else {
                panel.reset();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();

        jPanel1.setPreferredSize(new Dimension(70, 100));

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)

                        .addGap(0, 89, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 340, Short.MAX_VALUE)
        );

        // Preferred size is 800 by 150, and the shown listener redraws the current image each time
        // the window becomes visible.
        setPreferredSize(new Dimension(800, 150));
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        setLayout(new GridBagLayout());
    }

    private void formComponentShown(ComponentEvent evt) {
        panel.displayImage();
    }

    @Override
    public void componentOpened() {
        // Nothing is done while no project is open, and the panel keeps what it showed.
        // Observation images take priority over location images; with neither setting on, the
        // panel is emptied.
        if (project.isOpen()) {
            if (settings.getImageForObservation()) {
                panel.updateImagesBasedOnSelection(project.getSelectionManager().getSelectedObservationIds());
            } else if (settings.getImageForLocation()) {
                ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
                if (!ids.isEmpty()) {
                    panel.updateImageBasedOnLocation(project.loadElement(ids.get(0), project.getUser()));
                } else {
                    panel.reset();
                }
            } else {
                panel.reset();
            }
        }
    }

    @Override
    protected void componentShowing() {
        // The TopComponent implementation runs first, then the selection lookup is repeated on
        // every showing.
        super.componentShowing();

        if (project.isOpen()) {
            if (settings.getImageForObservation()) {
                ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
                panel.updateImagesBasedOnSelection(ids);

                // Unlike componentOpened, when observation images are on and no observation is
                // selected, the first selected location's image is used instead.
                if (ids.isEmpty() && project.getSelectionManager().getSelectedLocationIds().size() > 0) {
                    panel.updateImageBasedOnLocation(project.loadElement(project.getSelectionManager().getSelectedLocationIds().get(0), project.getUser()));
                }
            } else if (settings.getImageForLocation()) {
                ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
                if (!ids.isEmpty()) {
                    panel.updateImageBasedOnLocation(project.loadElement(ids.get(0), project.getUser()));
                } else {
                    panel.reset();
                }
            } else {
                panel.reset();
            }
        }
    }

    @Override
    public void componentClosed() {
    }

    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

    private javax.swing.JPanel jPanel1;
}

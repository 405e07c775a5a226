/*
 * Shows the photo for the current selection in a PhotoViewerPanel that fills the whole window.
 * Actions from ThemisActionProvider and window lifecycle calls (componentOpened, componentShowing
 * and the componentShown listener) all end in the panel's update, reset or display methods. Which
 * image is chosen depends on the settings: in observation mode all selected observation ids are
 * passed on, while in location mode only the first selected location is used. The panel must be
 * created and added before registering for actions, because every handler dereferences it.
 */
package at.grid.themis.observation;

import at.grid.themis.application.PhotoViewerPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsObservation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.openide.windows.TopComponent;

/**
 * Shows photos related to observations in a component that can be placed next to the observation table.
 */
@TopComponent.Description(
        preferredID = "PhotoViewerTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)

@SuppressWarnings("serial")
public final class PhotoViewerTopComponent extends TopComponent implements ThemisActionListener {
    
    /**
     * Looked up once at construction; settings and project below refer to those instances for the
     * life of the component.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisSettings settings = app.getSettings();
    ThemisProject project = app.getProject();
    
    PhotoViewerPanel panel;
    
    public PhotoViewerTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " +this.getClass().getName() + " ...");
        THEMIS.getLicense();
        initComponents();
                
        setName(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("CTL_PhotoViewerTopComponent"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("HINT_PhotoViewerTopComponent"));
        
        // The panel is created after initComponents has set a GridBagLayout, which the constraints
        // below require.
        panel = new PhotoViewerPanel(true);
        
        GridBagConstraints imagePanelConstraints = new GridBagConstraints();
        imagePanelConstraints.gridx = 0;
        imagePanelConstraints.gridy = 0;
        // BOTH fill with weights of 1 lets the single panel take all the space the window gives
        // it.
        imagePanelConstraints.fill = GridBagConstraints.BOTH;
        imagePanelConstraints.weightx = 1;
        imagePanelConstraints.weighty = 1;
        
        add(panel, imagePanelConstraints);

        // Registration follows the add, so any action delivered afterwards finds the panel in
        // place.
        ThemisActionProvider.getInstance().register(this);           
        
        // Brings the panel's controls into line with the state present at construction.
        panel.updateComponents();
        
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " +this.getClass().getName() + " - Version "+ ThemisProject.VERSION);
    }
    
    public void onAction(ThemisAction action) {
        // Dispatch uses the numeric action ids, so each case label has to be a compile-time
        // constant.
        switch (action.getAction()) {
            case ThemisAction.LOCATION_SAVED_ID:
            case ThemisAction.LOCATION_SELECTED_ID:
            case ThemisAction.LOCATION_SELECTED_IN_LIST_ID:
            case ThemisAction.OBSERVATION_DELETED_ID:
            // These three bare codes take the same refresh path as the named location and deletion
            // actions.
            case 609:
            case 1001:
            case 1002:
                // The action id is forwarded as the last selected id, which observation mode
                // passes to the panel alongside all selected ids.
                updateDisplay(action.getId());
                break;            

            case ThemisAction.EVENT_LOCKED_ID:
            case ThemisAction.PROJECT_CLOSED_ID:
                panel.reset();
                break;

            case ThemisAction.EVENT_SET_AS_CURRENT_ID:
                panel.updateComponents();    
                break;
            
            // On a newly opened project, upload details are read first, then the controls are
            // refreshed, then the image is chosen with -1 as the last selected id.
            case ThemisAction.PROJECT_OPENED_ID:
                panel.populateUploadDetails();
                panel.updateComponents();
                updateDisplay();
                break;
            case ThemisAction.LICENSE_CHANGED_ID:
                panel.updateComponents();
                break;
            
            // read and show image 
            case ThemisAction.FOTOIMPORT_SHOW_IMAGE_ID:    
                // remove selector rectangle
                panel.removeGeometries();
                // The reference of this action is cast to File; a null reference means the image
                // is gone, and the display is reset.
                File f = (File)action.getReference();
                if (f != null) {
                    // if the image is still present then create image and reference
                    panel.createImageReferences(f,"",false);                              
                    // Activates this window so that an image newly created from an upload is
                    // visible.
                    this.requestActive(); // if image is created (from upload) then make viewer visible
                } else {
                    // if image has been deleted then set display to no image
                    panel.reset();                    
                }
                break;
            
            default:
        }                
    } 
    
    
    /**
     * Resolves the observation in this order: the action's reference when it is a CmsObservation,
     * else the action id when it is 0 or more, else the first selected observation id when it is
     * above -1, else null. For example, an action with id -1 and no observation reference, with
     * observations 42 and 7 selected, loads observation 42.
     */
    private CmsObservation getObservationFromAction(ThemisAction action) {
        if (action.getReference() instanceof CmsObservation) {
            return (CmsObservation) action.getReference();            
        } else if (action.getId() >= 0) {
            return (CmsObservation)project.loadElement(action.getId(), project.getUser());
        } else {
            ArrayList<Long> selectedObservationIds = project.getSelectionManager().getSelectedObservationIds();
            if (selectedObservationIds.size() > 0 && selectedObservationIds.get(0)>-1) {
                return (CmsObservation)project.loadElement(selectedObservationIds.get(0), project.getUser());
            } else {
                return null;
            }
        }
    }
    
    private void updateDisplay() {        
        updateDisplay(-1);
    }
        
    private void updateDisplay(long lastSelectedId) {        
        // Observation mode passes every selected observation id; in any other mode the first
        // selected location is shown, and an empty location selection resets the panel.
        if (app.getSettings().getImageForObservation()) {
            panel.updateImagesBasedOnSelection(project.getSelectionManager().getSelectedObservationIds(), lastSelectedId);
        } else {
            ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
            // can only show one image at one time, so show just the first
            if (!ids.isEmpty()) {                
                panel.updateImageBasedOnLocation(project.loadElement(ids.get(0), project.getUser()));
            } else {
                panel.reset();
            }
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        
        jPanel1 = new JPanel();

        jPanel1.setPreferredSize(new Dimension(70, 100));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 89, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 340, Short.MAX_VALUE)
        );

        setPreferredSize(new Dimension(800, 150));
        // Each time the window becomes visible, formComponentShown has the panel redraw its
        // current image.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        // The constructor adds the photo panel with GridBagConstraints, so this layout must be in
        // place before that add.
        setLayout(new GridBagLayout());
    }// </editor-fold>//GEN-END:initComponents

    private void formComponentShown(ComponentEvent evt) {//GEN-FIRST:event_formComponentShown        
        panel.displayImage();
    }//GEN-LAST:event_formComponentShown
    
    
    @Override
    public void componentOpened() {
        // Nothing happens while no project is open; with neither image setting active, the panel
        // is reset.
        if (project.isOpen()) {
            // display image belonging to location or observation
            if (settings.getImageForObservation()) {
                // display the image for first selected observation
                panel.updateImagesBasedOnSelection(project.getSelectionManager().getSelectedObservationIds());
            } else if (settings.getImageForLocation()) {
                ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
                // can only show one image at one time, so show just the first
                if (!ids.isEmpty()) {                
                    panel.updateImageBasedOnLocation(project.loadElement(ids.get(0), project.getUser()));
                } else {
                    panel.reset();
                }            
            } else {      
                // viewer menu item is greyed out
                panel.reset();
            }
        } 
    }
    
     /**
      * Unlike componentOpened, observation mode here falls back to the first selected location's
      * image when no observation is selected but a location is.
      */
     @Override
    protected void componentShowing() {
        super.componentShowing();
        if (project.isOpen()) {
            // display image belonging to location or observation
            if (settings.getImageForObservation()) {
                // one or more observations are selected
                ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
                panel.updateImagesBasedOnSelection(ids);
                
                // if no observations are selected but a location, then still show the image
                if (ids.isEmpty() && project.getSelectionManager().getSelectedLocationIds().size()>0) {
                    panel.updateImageBasedOnLocation(project.loadElement(project.getSelectionManager().getSelectedLocationIds().get(0), project.getUser()));
                }
            } else if (settings.getImageForLocation()) {
                ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
                // can only show one image at one time, so show just the first
                if (!ids.isEmpty()) {                
                    panel.updateImageBasedOnLocation(project.loadElement(ids.get(0), project.getUser()));
                } else {
                    panel.reset();
                }            
            } else {      
                // viewer menu item is greyed out
                panel.reset();
            }
        }
    }
    
        /**
         * Closing passes control to ViewHelper.showPhotoViewer.
         */
        @Override
    public void componentClosed() {
        ViewHelper.showPhotoViewer();
    }
  
    // <editor-fold defaultstate="collapsed" desc="Variables declaration">//GEN-BEGIN:variables
    // Variables declaration - do not modify                     
    private JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
    
    void writeProperties(Properties p) {
        // Persists only a version marker; no viewer state is written.
        p.setProperty("version", "1.0");     
        
    }
    
    void readProperties(Properties p) {
        String version = p.getProperty("version");     
        
    }
}

/*
 * Panel for creating a building location from a typed title. It is hosted in a dialog opened by
 * showDialog. The save button and pressing Enter in the title field save the location directly.
 * The details button instead opens the location observation editor and leaves saving to it. Once a
 * save succeeds, the panel stores the new id, refreshes the project's current event, selects the
 * location and writes an action log entry. Callers can then query isBuildingCreated and
 * getBuildingId.
 */
package at.grid.themis.application.planviewer.planlist;

import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class CreateBuildingPanel extends JPanel {
    
    /**
     * Supplies the empty-title warning and the fallback title used when an edited building ends up
     * without a title.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/planviewer/planlist/Bundle");
    /**
     * Forms the project resource key dialog.createbuilding.title that showDialog uses for the
     * window title.
     */
    private String DIALOG_CODE = "createbuilding";
    
    /**
     * Holds -1 until a location is confirmed saved; it is only assigned after isSaved returns
     * true.
     */
    long buildingId = -1;

    public CreateBuildingPanel() {
        initComponents();
    }

    /**
     * Returns false only in direct-save mode when the title is empty. In every other case it
     * returns true, even when the editor left the location unsaved. Callers that close on true
     * therefore close in that case too.
     */
    private boolean createBuilding(boolean edit) {

        ThemisProject project   = ThemisApplication.getInstance().getProject();
        String title            = fieldBuildingTitle.getText();
        
        // Edit mode accepts an empty title; after the editor saves, a still-empty title is
        // replaced by the fallback text.
        if (edit == false && title.isEmpty()) {

            Dialogs.getInstance().showWarningDialog(bundle.getString("CreateBuildingPanel.buildingTitleEmpty.text"));
            return false;
        }
        
        // The cast relies on the element type location producing a CmsLocation.
        CmsLocation location = (CmsLocation) project.createElement("location");
        
        location.setAttributeValue("title", title);
        // The building flag is set before either path runs, so it is part of the location whether
        // saved directly or through the editor.
        location.setAsBuilding();
        
        if (edit) {
            // Saving is left to the editor here; the isSaved check below tells whether the user
            // actually stored the location.
            new LocationObservationDialog().editLocation(location);
        }
        else {
        
            location.save();
            // Notifies listeners of the newly stored element, tagged with element type observation
            // and the location's id.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(location.getId()));
        }
        
        // If the editor was left without saving, nothing below runs and buildingId stays -1,
        // although true is still returned.
        if (location.isSaved()) {

            if (edit) {
                
                // Check if title has been changed (not empty)
                title = location.getAttributeValue("title");
                
                if (title == null || title.isEmpty()) {
                    
                    location.setAttributeValue("title", bundle.getString("CreateBuildingPanel.noTitle.text"));
                    // Saving again and sending a second notification keep listeners in step with
                    // the fallback title.
                    location.save();
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(location.getId()));
                }
            }
            
            // From here on isBuildingCreated reports true and getBuildingId returns this id.
            buildingId = location.getId();
            
            project.updateCurrentEvent();
            // Selects the new location, passing this panel as the source of the selection change.
            project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
            project.createActionLog("building_create", location.getId(), "");            
        }

        return true;
    }
    
    /**
     * Any id of 0 or above counts as created; the initial -1 does not.
     */
    public boolean isBuildingCreated() { return (buildingId >= 0); }
    public long getBuildingId() { 
        
        return buildingId; 
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jLabel1 = new JLabel();
        fieldBuildingTitle = new JTextField();
        btnBuildingDetails = new JButton();
        btnSaveAndClsoe = new JButton();
        btnCancel = new JButton();

        // Layout: label in row 0, title field in row 1 and details button in row 2, each spanning
        // two columns. Save and cancel share row 3 in columns 0 and 1.
        setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(CreateBuildingPanel.class, "CreateBuildingPanel.jLabel1.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        fieldBuildingTitle.setFont(THEMIS.fontTextfield);
        fieldBuildingTitle.setText(NbBundle.getMessage(CreateBuildingPanel.class, "CreateBuildingPanel.fieldBuildingTitle.text")); // NOI18N
        // Setting minimum and preferred size to 200x24 keeps the field from collapsing in the grid
        // bag layout.
        fieldBuildingTitle.setMinimumSize(new Dimension(200, 24));
        fieldBuildingTitle.setPreferredSize(new Dimension(200, 24));
        fieldBuildingTitle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fieldBuildingTitleActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fieldBuildingTitle, gridBagConstraints);

        btnBuildingDetails.setFont(THEMIS.fontButton);
        // The icon is loaded from the classpath; getResource returns null if the file is absent.
        btnBuildingDetails.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnBuildingDetails, NbBundle.getMessage(CreateBuildingPanel.class, "CreateBuildingPanel.btnBuildingDetails.text")); // NOI18N
        btnBuildingDetails.setBorder(new SoftBevelBorder(0));
        btnBuildingDetails.setPreferredSize(new Dimension(190, 35));
        btnBuildingDetails.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBuildingDetailsActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnBuildingDetails, gridBagConstraints);

        btnSaveAndClsoe.setFont(THEMIS.fontButton);
        btnSaveAndClsoe.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnSaveAndClsoe, NbBundle.getMessage(CreateBuildingPanel.class, "CreateBuildingPanel.btnSaveAndClsoe.text")); // NOI18N
        btnSaveAndClsoe.setBorder(new SoftBevelBorder(0));
        btnSaveAndClsoe.setPreferredSize(new Dimension(190, 35));
        btnSaveAndClsoe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveAndClsoeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnSaveAndClsoe, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCancel, NbBundle.getMessage(CreateBuildingPanel.class, "CreateBuildingPanel.btnCancel.text")); // NOI18N
        btnCancel.setBorder(new SoftBevelBorder(0));
        btnCancel.setPreferredSize(new Dimension(190, 35));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnCancel, gridBagConstraints);
    }

    /**
     * The dialog stays open when createBuilding returns false, so the user can fix the empty title
     * after the warning.
     */
    private void btnSaveAndClsoeActionPerformed(ActionEvent evt) {
        
        if (createBuilding(false)) {
            closeDialog();
        }
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        
        closeDialog();
    }

    /**
     * The dialog closes whatever createBuilding returns, because the editor has already handled
     * the location by then.
     */
    private void btnBuildingDetailsActionPerformed(ActionEvent evt) {

        createBuilding(true);
        closeDialog();
    }

    /**
     * Pressing Enter in the title field behaves exactly like the save button.
     */
    private void fieldBuildingTitleActionPerformed(ActionEvent evt) {

        if (createBuilding(false)) {
            closeDialog();
        }
    }

    private JButton btnBuildingDetails;
    private JButton btnCancel;
    private JButton btnSaveAndClsoe;
    private JTextField fieldBuildingTitle;
    private JLabel jLabel1;

    public void showDialog() {

        // The window title comes from the project's resource text for the key built from
        // DIALOG_CODE.
        JDialog dlg = THEMIS.createDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, false);
        dlg.setVisible(true);
    }

    private void closeDialog() {

        // Precondition: the panel must be hosted directly in a JDialog, as showDialog arranges, or
        // this cast fails.
        JDialog parent = (JDialog)this.getRootPane().getParent();
        parent.dispose();
    }
}

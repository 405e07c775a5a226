/*
 * Status bar panel, created once as a singleton, that shows the current user, the filter state,
 * the current event and the project title, plus one link-styled button whose job changes with the
 * application state. It registers itself with the action provider at construction and updates its
 * labels in onAction according to the received action codes. The buttonAction field is shared
 * state: onAction sets it together with the button text and visibility, and the button's click
 * handler reads it to either open the explorer or show the event list. Clicking the filter label
 * toggles the filter between reapplied and cleared.
 */
package at.grid.themis.application.system;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsEvent;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class StatusBarPanel extends javax.swing.JPanel implements ThemisActionListener {
    /**
     * Eager singleton; the constructor is private and only called here, so the panel is registered
     * with the action provider exactly once.
     */
    private final static StatusBarPanel instance = new StatusBarPanel();
    /**
     * Resource texts for the state labels and button captions; the filter label texts in onAction
     * are fixed strings, not looked up here.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/system/Bundle");
    
    /**
     * Possible values of buttonAction, deciding what btnActionActionPerformed does on a click;
     * ACTION_NONE makes a click do nothing.
     */
    private final static int ACTION_NONE = -1;
    private final static int ACTION_OPEN_PROJECT = 0;
    private final static int ACTION_SEL_EVENT = 1;
    
    /**
     * Kept in step with btnAction's caption: every place that sets the caption also sets this
     * field.
     */
    private int buttonAction = ACTION_NONE;

    /** Creates new form StatusBarPanel */
    private StatusBarPanel() {
        // Must run first, since all labels and the button used below are created in
        // initComponents.
        initComponents();
        // init labels for no project
        lblProject.setText(bundle.getString("StatusBar.noProject.text"));
        // Event label and its separator stay hidden until onAction receives a project action.
        lblEvent.setVisible(false);
        sepEvent.setVisible(false);
        
        // init Action Button
        btnAction.setOpaque(false);
        btnAction.setContentAreaFilled(false);
        btnAction.setBorderPainted(false);
        btnAction.setFocusPainted(false);
        btnAction.setText(bundle.getString("StatusBar.openProject.text"));
        
        buttonAction = ACTION_OPEN_PROJECT;
        
        // Done last, after all components exist, so an incoming action never finds uninitialized
        // labels.
        ThemisActionProvider.getInstance().register(this);
    }
    
    @Override
    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            // refresh the user name
            case 1:
                setUsername();
                break;
            // project available: show its title and ask for an event
            case 1100:
            case 1107:
                // Moves to the project-without-event state; getProject() must return a project
                // here, since its project element title is read directly.
                lblEvent.setText(bundle.getString("StatusBar.noEvent.text"));
                buttonAction = ACTION_SEL_EVENT;
                btnAction.setText(bundle.getString("StatusBar.selectEvent.text"));
                btnAction.setVisible(true);
                lblEvent.setVisible(true);
                sepEvent.setVisible(true);
                lblProject.setText(ThemisApplication.getInstance().getProject().getProjectElement().getTitle());
                setUsername();                
                break;
            // no project: offer to open one
            case 1101:
                // Back to the no-project state set by the constructor, and the button is made
                // visible again, since case 302 may have hidden it.
                buttonAction = ACTION_OPEN_PROJECT;
                btnAction.setText(bundle.getString("StatusBar.openProject.text"));
                btnAction.setVisible(true);
                
                lblEvent.setVisible(false);
                sepEvent.setVisible(false);
                lblProject.setText(bundle.getString("StatusBar.noProject.text"));
                
                setUsername();                
                break;
            // show the current event
            case 302:
                CmsEvent event = ThemisApplication.getInstance().getProject().getCurrentEvent();
                // With no current event the button asks for one; with an event its title is shown,
                // the button and separator are hidden, and buttonAction becomes ACTION_NONE.
                if (event == null) {
                    lblEvent.setText(bundle.getString("StatusBar.noEvent.text"));
                    buttonAction = ACTION_SEL_EVENT;
                    btnAction.setText(bundle.getString("StatusBar.selectEvent.text"));
                    btnAction.setVisible(true);
                    sepEvent.setVisible(true);
                }
                else {
                    lblEvent.setText(event.getTitle());
                    buttonAction = ACTION_NONE;
                    btnAction.setVisible(false);
                    sepEvent.setVisible(false);
                }
                // Shown in both branches, whatever state lblEvent was in before.
                lblEvent.setVisible(true);
                break;
            // show the filter state
            case 1110:
                // isEmpty2 decides the label look here, while the click handler tests isEmpty.
                ThemisFilter filter = ThemisApplication.getInstance().getFilter();
                if (filter.isEmpty2()) {
                    lblFilter.setText("kein Filter");
                    lblFilter.setBackground(Color.LIGHT_GRAY);
                    lblFilter.setForeground(Color.DARK_GRAY);
                    // Not opaque, so the light grey background is not painted and the label blends
                    // into the panel; the active state sets opaque so the red shows.
                    lblFilter.setOpaque(false);
                }
                else {
                    lblFilter.setText("FILTER AKTIV");
                    lblFilter.setBackground(Color.RED);
                    lblFilter.setForeground(Color.WHITE);
                    lblFilter.setOpaque(true);
                }
                break;
        }
    }
    

    /**
     * Package-private accessor returning the panel itself as a plain component.
     */
    JComponent getComponent(){
        return this;
    }
    
    /**
     * Sets the event label text only; buttonAction, the button and the separators keep their
     * current state.
     */
    public void setEventTitle(String eventTitle){
        lblEvent.setText(eventTitle);
    }
    
    /**
     * Shows the open project's user name, or clears the label when no project is open;
     * getProject() must not return null.
     */
    public void setUsername(){
        if(ThemisApplication.getInstance().getProject().isOpen()){
            String username = ThemisApplication.getInstance().getProject().getUser().getUsername();
            lblUsername.setText(username);
        } else {
            lblUsername.setText("");
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        lblUsername1 = new javax.swing.JLabel();
        lblUsername = new javax.swing.JLabel();
        sepProject2 = new javax.swing.JSeparator();
        lblFilter = new javax.swing.JLabel();
        sepProject1 = new javax.swing.JSeparator();
        lblEvent = new javax.swing.JLabel();
        sepProject = new javax.swing.JSeparator();
        lblProject = new javax.swing.JLabel();
        sepEvent = new javax.swing.JSeparator();
        lblSepRight = new javax.swing.JLabel();
        btnAction = new javax.swing.JButton();

        // Each component gets its own GridBagConstraints with 5-pixel insets on every side; ipadx
        // and ipady add internal padding, so ipadx = 20 adds 20 pixels of width to the filter
        // label.
        setLayout(new java.awt.GridBagLayout());

        lblUsername1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Mnemonics.setLocalizedText takes the text from the NbBundle properties by key and treats
        // an & in it as the mnemonic marker.
        org.openide.awt.Mnemonics.setLocalizedText(lblUsername1, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblUsername1.text")); // NOI18N
        lblUsername1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblUsername1, gridBagConstraints);

        lblUsername.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblUsername.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblUsername, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblUsername.text")); // NOI18N
        lblUsername.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblUsername, gridBagConstraints);

        sepProject2.setOrientation(javax.swing.SwingConstants.VERTICAL);
        sepProject2.setPreferredSize(new java.awt.Dimension(1, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(sepProject2, gridBagConstraints);

        lblFilter.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblFilter.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblFilter, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblFilter.text")); // NOI18N
        lblFilter.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        // Clicks on the filter label are routed to lblFilterMouseClicked, which toggles the
        // filter.
        lblFilter.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblFilterMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblFilter, gridBagConstraints);

        sepProject1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        sepProject1.setPreferredSize(new java.awt.Dimension(1, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(sepProject1, gridBagConstraints);

        lblEvent.setFont(THEMIS.fontLabel);
        // The icon is read from the classpath at this path; the file must be present, as a null
        // URL from getResource makes the ImageIcon constructor fail.
        lblEvent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_viewEvent.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblEvent, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblEvent.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblEvent, gridBagConstraints);

        sepProject.setOrientation(javax.swing.SwingConstants.VERTICAL);
        sepProject.setPreferredSize(new java.awt.Dimension(1, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(sepProject, gridBagConstraints);

        lblProject.setFont(THEMIS.fontLabel);
        lblProject.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_showProjectInfo.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblProject, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblProject.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblProject, gridBagConstraints);

        sepEvent.setOrientation(javax.swing.SwingConstants.VERTICAL);
        sepEvent.setPreferredSize(new java.awt.Dimension(1, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(sepEvent, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(lblSepRight, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.lblSepRight.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblSepRight, gridBagConstraints);

        btnAction.setFont(THEMIS.fontLabelBold);
        // Orange text over the transparent button set up in the constructor is what makes the
        // action stand out as a link.
        btnAction.setForeground(new java.awt.Color(255, 102, 0));
        org.openide.awt.Mnemonics.setLocalizedText(btnAction, org.openide.util.NbBundle.getMessage(StatusBarPanel.class, "StatusBarPanel.btnAction.text")); // NOI18N
        btnAction.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // 16 pixels matches the separators' preferred height.
        btnAction.setMaximumSize(new java.awt.Dimension(100, 16));
        btnAction.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnAction, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Acts on the state stored in buttonAction: open-project enables the explorer top component
     * and then invokes the show-explorer action, select-event opens the event list, and
     * ACTION_NONE does nothing. ViewHelper here is the one in the action package, not the image
     * helper in the project package.
     */
    private void btnActionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnActionActionPerformed
        if(buttonAction == ACTION_OPEN_PROJECT){
            ViewHelper.enableTopComponent(ViewHelper.TC.EXPLORER);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.EXPLORER_SHOW_EXPLORER);
        } else if (buttonAction == ACTION_SEL_EVENT) {
            ViewHelper.showEventList();
        }        
    }//GEN-LAST:event_btnActionActionPerformed

    private void lblFilterMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblFilterMouseClicked
        // Toggles the filter: an empty filter is reapplied, and a non-empty one is cleared with
        // clearAll(true).
        ThemisFilter filter = ThemisApplication.getInstance().getFilter();
        if (filter.isEmpty()) {
            filter.reapply();
        }
        else {
            ThemisApplication.getInstance().getFilter().clearAll(true);
        }
    }//GEN-LAST:event_lblFilterMouseClicked
    
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btnAction;
    /**
     * Form fields created in initComponents; lblEvent, sepEvent, btnAction, lblProject,
     * lblUsername and lblFilter are changed at runtime by onAction and the setters.
     */
    private javax.swing.JLabel lblEvent;
    private javax.swing.JLabel lblFilter;
    private javax.swing.JLabel lblProject;
    private javax.swing.JLabel lblSepRight;
    private javax.swing.JLabel lblUsername;
    private javax.swing.JLabel lblUsername1;
    private javax.swing.JSeparator sepEvent;
    private javax.swing.JSeparator sepProject;
    private javax.swing.JSeparator sepProject1;
    private javax.swing.JSeparator sepProject2;
    // End of variables declaration//GEN-END:variables

    public static StatusBarPanel getInstance() {
        // Returns the single instance built during class initialization.
        return instance;
    }

}

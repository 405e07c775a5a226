/*
 * Lets the user either create a new event or pick an existing one from the project, then makes
 * that event the project's current event and closes the surrounding dialog. The constructor takes
 * the application singleton, its project and its settings, builds the form, and then fills in the
 * title, the date and the event list. The buttons lead either to createNewEvent or to the
 * selection handlers, which check whether an event is locked or signed. Each successful path ends
 * with project.setCurrentEvent followed by closeDialog. showDialog wraps the panel in a dialog
 * whose size comes from geometry stored under DIALOG_CODE, and closeDialog saves that geometry
 * again before disposing.
 */
package at.grid.themis.application;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;



/**
 * Panel for Event selection.
 * 
 */
public class EventSelectionPanel extends javax.swing.JPanel {

    /**
     * Shared context read once in the constructor; populate and the event handlers use project to
     * read, create and select events, and settings to supply the default new-event title.
     */
    ThemisApplication app;
    ThemisProject project;
    ThemisSettings settings;
    
    /** Creates new form EventSelectionPanel */
    public EventSelectionPanel() {
        // The fields must be set before populate runs, because populate reads project and
        // settings. initComponents must run before populate, because populate writes into the
        // components it creates.
        this.app = ThemisApplication.getInstance();
        this.project = app.getProject();
        this.settings = app.getSettings();
        initComponents();
        this.populate();
    }

    /**
     * Runs after initComponents, so the settings term replaces the bundle text that initComponents
     * put into the title field. The date picker starts at the current moment.
     */
    private void populate() {
        this.fldNewEventTitle.setText(settings.getTerm(ThemisSettings.Term.NewEventTitle));

        this.fldNewEventDate.setDate(new java.util.Date());
        
        // populate event list
        ((DefaultComboBoxModel)this.fldEvents.getModel()).removeAllElements();

        ArrayList<CmsElementSummary> events = this.project.getEvents();
        for (CmsElementSummary ev : events) {
            ((DefaultComboBoxModel)this.fldEvents.getModel()).addElement(ev);
        }
        // With an empty list, the combo box and its OK button keep the disabled state set in
        // initComponents, leaving only "create new" and cancel usable. The unlock button is not
        // enabled here; only the item listener turns it on, depending on the selected event's lock
        // state.
        if(!events.isEmpty()){
            this.fldEvents.setEnabled(true);
            this.btnEventOk.setEnabled(true);
        }
        
    }
    
    /**
     * Builds a new "event" element from the title and date fields. With edit false, the event is
     * saved at once. With edit true, it is handed to an EventPanel editor and kept only if
     * ev.isSaved() reports true afterwards; otherwise the method returns with the dialog still
     * open and no current event set.
     */
    private void createNewEvent(boolean edit){
        CmsEvent ev = (CmsEvent)project.createElement("event");
        java.util.Date dt = this.fldNewEventDate.getDate();
        // The date picker can return null when its text is cleared. In that case the event gets
        // the current date and time instead of no date.
        if(dt==null) dt = new java.util.Date();
        ev.getDateAttribute("date").setDate(dt);
        ev.setAttributeValue("title", this.fldNewEventTitle.getText());
        if(edit){
            EventPanel event = new EventPanel();
            event.editEvent(ev);
            if(ev.isSaved()){
            }
            else{
                return;
            }
        }
        else{
            ev.save();
        }
        // Reached only when the event has been saved, either directly or through the editor; only
        // then does it become current and the dialog close.
        project.setCurrentEvent(ev);
        closeDialog();
        
    }
    
    
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        fldNewEventTitle = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        fldNewEventDate = new org.jdesktop.swingx.JXDatePicker();
        btnNewEventOk = new javax.swing.JButton();
        btnNewEventEdit = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        fldEvents = new javax.swing.JComboBox<CmsElementSummary>();
        btnEventOk = new javax.swing.JButton();
        btnEventUnlock = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        btnCancel = new javax.swing.JButton();

        // Rows are formed by GridBagConstraints: a component with gridwidth REMAINDER ends its
        // row, and one without REMAINDER lets the next components share the row. Labels and the
        // title field use REMAINDER, so each gets a full row of its own.
        setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.jLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(jLabel2, gridBagConstraints);

        fldNewEventTitle.setFont(THEMIS.fontTextfield);
        fldNewEventTitle.setText(org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.fldNewEventTitle.text")); // NOI18N
        fldNewEventTitle.setMinimumSize(new java.awt.Dimension(200, 30));
        fldNewEventTitle.setPreferredSize(new java.awt.Dimension(200, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        add(fldNewEventTitle, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(jLabel3, gridBagConstraints);

        // The date picker has no REMAINDER, so btnNewEventOk and btnNewEventEdit follow it on the
        // same row. Its weightx of 1.0 lets it take the spare width there.
        fldNewEventDate.setMinimumSize(new java.awt.Dimension(200, 30));
        fldNewEventDate.setPreferredSize(new java.awt.Dimension(200, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(fldNewEventDate, gridBagConstraints);

        btnNewEventOk.setFont(THEMIS.fontButton);
        btnNewEventOk.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNewEventOk, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.btnNewEventOk.text")); // NOI18N
        btnNewEventOk.setMaximumSize(new java.awt.Dimension(400, 30));
        btnNewEventOk.setMinimumSize(new java.awt.Dimension(55, 35));
        btnNewEventOk.setPreferredSize(new java.awt.Dimension(55, 35));
        // Each anonymous listener only forwards to a private handler below, so behaviour lives in
        // those handler methods rather than in the generated block.
        btnNewEventOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewEventOkActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(btnNewEventOk, gridBagConstraints);

        btnNewEventEdit.setFont(THEMIS.fontButton);
        btnNewEventEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNewEventEdit, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.btnNewEventEdit.text")); // NOI18N
        btnNewEventEdit.setMaximumSize(new java.awt.Dimension(400, 30));
        btnNewEventEdit.setMinimumSize(new java.awt.Dimension(55, 35));
        btnNewEventEdit.setPreferredSize(new java.awt.Dimension(55, 35));
        btnNewEventEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewEventEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(btnNewEventEdit, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        // The top inset of 25 visually separates the "create new event" section above from the
        // "choose existing event" section that starts here.
        gridBagConstraints.insets = new java.awt.Insets(25, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        fldEvents.setFont(THEMIS.fontList);
        fldEvents.setModel(new javax.swing.DefaultComboBoxModel<CmsElementSummary>());
        // The list starts disabled and is enabled only by populate when the project has at least
        // one event.
        fldEvents.setEnabled(false);
        fldEvents.setMinimumSize(new java.awt.Dimension(100, 30));
        fldEvents.setPreferredSize(new java.awt.Dimension(100, 30));
        // The listener is registered here, before populate fills the model. When the first element
        // is added to an empty DefaultComboBoxModel it becomes the selected item, so filling the
        // list can already fire a SELECTED event.
        fldEvents.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldEventsItemStateChanged(evt);
            }
        });
        // The combo box has no REMAINDER, so btnEventOk and btnEventUnlock sit to its right on the
        // same row.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldEvents, gridBagConstraints);

        btnEventOk.setFont(THEMIS.fontButton);
        btnEventOk.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEventOk, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.btnEventOk.text")); // NOI18N
        // Disabled until populate finds events, so the OK handler is normally reached only with a
        // non-empty list.
        btnEventOk.setEnabled(false);
        btnEventOk.setMaximumSize(new java.awt.Dimension(400, 30));
        btnEventOk.setMinimumSize(new java.awt.Dimension(55, 35));
        btnEventOk.setPreferredSize(new java.awt.Dimension(55, 35));
        btnEventOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEventOkActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnEventOk, gridBagConstraints);

        btnEventUnlock.setFont(THEMIS.fontButton);
        btnEventUnlock.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/unlock.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEventUnlock, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.btnEventUnlock.text")); // NOI18N
        // Starts disabled. fldEventsItemStateChanged enables it only while the selected event
        // reports as locked.
        btnEventUnlock.setEnabled(false);
        btnEventUnlock.setMaximumSize(new java.awt.Dimension(400, 30));
        btnEventUnlock.setMinimumSize(new java.awt.Dimension(55, 35));
        btnEventUnlock.setPreferredSize(new java.awt.Dimension(55, 35));
        btnEventUnlock.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEventUnlockActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnEventUnlock, gridBagConstraints);

        // jLabel6 is given no font or size settings, only weighty 1.0 and fill BOTH. It absorbs
        // all spare vertical space, which pushes the cancel button to the bottom of the panel when
        // the dialog is enlarged.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        add(jLabel6, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(EventSelectionPanel.class, "EventSelectionPanel.btnCancel.text")); // NOI18N
        btnCancel.setMaximumSize(new java.awt.Dimension(400, 30));
        // Setting the minimum and preferred sizes to null makes the button fall back to sizes
        // computed from its text, unlike the other buttons with fixed 55x35 values.
        btnCancel.setMinimumSize(null);
        btnCancel.setPreferredSize(null);
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The fixed gridy of 8 places cancel in its own row below the others, whose rows are
        // assigned implicitly in the order they are added.
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new java.awt.Insets(15, 5, 5, 5);
        add(btnCancel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Only SELECTED events are handled. A selection change also fires a DESELECTED event for the
     * previous item, which is ignored so that the unlock state is not evaluated twice.
     */
    private void fldEventsItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldEventsItemStateChanged
        if(evt.getStateChange()==ItemEvent.SELECTED){
            CmsElementSummary ev = (CmsElementSummary)this.fldEvents.getSelectedItem();
            // The lock is checked through the static CmsEvent.isLocked with the summary's id, so
            // the full element is not loaded just to decide whether unlocking is offered.
            this.btnEventUnlock.setEnabled(ev!=null && CmsEvent.isLocked(ev.getId()));
        }
        
    }//GEN-LAST:event_fldEventsItemStateChanged

    private void btnNewEventOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNewEventOkActionPerformed
        createNewEvent(false);
    }//GEN-LAST:event_btnNewEventOkActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        closeDialog();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnEventOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEventOkActionPerformed
        // Locked events are refused with an error dialog, and the dialog stays open so the user
        // can pick another event or unlock this one. Only an unlocked event becomes current.
        CmsElementSummary ev = (CmsElementSummary)this.fldEvents.getSelectedItem();
        if(ev!=null){
            CmsEvent event = (CmsEvent)ev.getElement();
            if(event.isLocked()){
                app.getDialog().showErrorDialog("error.event-is-locked");
            }
            else{
                project.setCurrentEvent(event);
                closeDialog();
            }
        }
    }//GEN-LAST:event_btnEventOkActionPerformed

    private void btnEventUnlockActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEventUnlockActionPerformed
        // Signed events are rejected before anything else, so a signed event is never unlocked or
        // made current through this button, even if it is locked.
        CmsElementSummary ev = (CmsElementSummary)this.fldEvents.getSelectedItem();
        if(ev!=null){
            CmsEvent event = (CmsEvent)ev.getElement();
            if(event.isSigned()){
                app.getDialog().showErrorDialog("error.event-is-signed");
                return;
            }
            // The unlock step runs only for a locked event. EVENT_SAVED is raised through the
            // action provider after unlocking so that other listeners learn of the change, and the
            // info dialog names the event by title. An event that is not locked skips this block
            // and is simply made current.
            if(event.isLocked()){
                event.unlock();
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED);
                app.getDialog().showInfoDialog("info.event-unlocked-set-as-current", new String[]{event.getTitle()});
            }
            project.setCurrentEvent(event);
            closeDialog();
        }
    }//GEN-LAST:event_btnEventUnlockActionPerformed

    private void btnNewEventEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNewEventEditActionPerformed
        createNewEvent(true);
    }//GEN-LAST:event_btnNewEventEditActionPerformed


    /**
     * Key shared by showDialog and closeDialog: it forms the title resource name
     * "dialog.eventselection.title" and identifies the saved window size and location.
     */
    private String DIALOG_CODE = "eventselection";
    
    /**
     * Default size 420x335 used when no saved geometry applies. The minimum height equals the
     * default height of 335, so the dialog can grow taller but never shrink below its default
     * height.
     */
    public static final int DIALOG_WIDTH = 420;
    public static final int DIALOG_HEIGHT = 335;
    public static final int DIALOG_WIDTH_MIN = 350;
    public static final int DIALOG_HEIGHT_MIN = 335;
    
    /**
     * Builds the dialog with this panel, applies stored or default geometry, and then sets a
     * minimum size so a saved size cannot reduce it below 350x335. setVisible(true) is the last
     * step, so all sizing is done before the dialog appears.
     */
    public void showDialog(){
        JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog."+DIALOG_CODE+".title"), this, true, true);
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setMinimumSize(new Dimension(DIALOG_WIDTH_MIN, DIALOG_HEIGHT_MIN));
        dlg.setVisible(true);
    }
    
    /**
     * The cast requires the root pane's parent to be a JDialog, so this must only be called while
     * the panel is shown through showDialog; otherwise it throws a ClassCastException. The
     * geometry is saved before dispose so the next showDialog can restore the same size and
     * position under DIALOG_CODE.
     */
    private void closeDialog(){
        JDialog parent = ((JDialog)this.getRootPane().getParent());
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
        parent.dispose();
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    /**
     * Buttons for the existing-event section. Their enabled state is managed by populate and
     * fldEventsItemStateChanged rather than fixed at creation.
     */
    private javax.swing.JButton btnEventOk;
    private javax.swing.JButton btnEventUnlock;
    private javax.swing.JButton btnNewEventEdit;
    private javax.swing.JButton btnNewEventOk;
    /**
     * Holds CmsElementSummary items. The handlers load the full CmsEvent through getElement only
     * when one is confirmed or unlocked.
     */
    private javax.swing.JComboBox<CmsElementSummary> fldEvents;
    /**
     * Source of the new event's date. createNewEvent falls back to the current date when it yields
     * null.
     */
    private org.jdesktop.swingx.JXDatePicker fldNewEventDate;
    /**
     * Its text becomes the new event's "title" attribute unchanged, so an empty field gives an
     * event with an empty title.
     */
    private javax.swing.JTextField fldNewEventTitle;
    /**
     * Plain section and field labels. jLabel6 carries no visible role beyond serving as vertical
     * filler in the layout.
     */
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    // End of variables declaration//GEN-END:variables

}

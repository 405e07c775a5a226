/*
 * Shows a small form for one CmsCompany contact's name, email and telephone inside a dialog, and
 * writes the edits back when the user confirms. The constructor builds the Swing widgets, copies
 * the contact's three attributes into the text fields, then creates and shows the dialog, so the
 * fields hold real data before the user sees them. The save button checks that the name is
 * non-empty, stores the three attributes, saves the contact, logs the change and fires a
 * COMPANY_SAVED action, and only then disposes the dialog. Cancel disposes the dialog without
 * writing. The saved flag, read through isSaved, records whether any save succeeded.
 */
package at.grid.themis.application;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsCompany;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;

public class ContactPanel extends javax.swing.JPanel {

    /**
     * Both app and project are captured once, when the panel is built and before the constructor
     * body runs, so this panel does not see a project opened or switched later.
     */
    ThemisApplication app        = ThemisApplication.getInstance();
    ThemisProject     project    = app.getProject();
    /**
     * The contact being edited; only the constructor sets it, and saveContact updates it in place.
     */
    CmsCompany        contact    = null;
    /**
     * One shared preferred size of 80 by 30 pixels for all three labels, which keeps the label
     * column a fixed width.
     */
    private Dimension labelDimension   = new Dimension(80,30);
    /**
     * The dialog hosting this panel, assigned in initialiseDialog; both button handlers dispose
     * it.
     */
    JDialog           dlg        = null;
    /**
     * Becomes true after the first successful save and is never reset, so it stays true even if
     * the user later cancels.
     */
    boolean           saved      = false;

    public ContactPanel(CmsCompany contact) {
        // A null contact returns before any widget is created, leaving the panel empty, all
        // component fields null and no dialog shown.
        if (contact==null) return;
        this.contact = contact;
        // Order matters: the text fields must exist before populateContact fills them, and the
        // dialog is shown last so it opens with the contact's values rather than the bundle
        // defaults set in initComponents.
        initComponents();
        populateContact();
        initialiseDialog();
    }

    private void populateContact() {
        // With no open project the fields keep the default texts from the resource bundle, and a
        // warning is shown instead.
        if (this.project!=null && this.project.isOpen()==true) {
            // Each attribute key maps to one field (name, email, tel), and saveContact writes the
            // same three keys back.
            this.fldName.setText(this.contact.getAttributeValue("name"));
            this.fldEmail.setText(this.contact.getAttributeValue("email"));
            this.fldTel.setText(this.contact.getAttributeValue("tel"));
        } else {
            Dialogs.getInstance().showWarningDialog(this.app.getProject().getResourceText("app.core.text.noproject",this.app.getLocale()));
        }
    }

    private boolean saveContact() {
        if (this.project!=null && this.project.isOpen()==true) {
            String title = this.fldName.getText();
            // Only the name is required, so email and telephone may be empty; isEmpty does not
            // trim, so a name made only of spaces passes.
            if (title!=null && !title.isEmpty()) {
                // All three attributes are set first so that the single save call below persists
                // them together.
                this.contact.setAttributeValue("name", this.fldName.getText());
                this.contact.setAttributeValue("email", this.fldEmail.getText());
                this.contact.setAttributeValue("tel", this.fldTel.getText());
                this.contact.save();
                // The flag is set as soon as the contact is persisted, before the log entry and
                // the action broadcast.
                this.saved = true;
                // Records the save in the project's action log under the contact's id, with an
                // empty detail string.
                this.project.createActionLog("contact_create",this.contact.getId(),"");
                // Broadcasts through the action provider a COMPANY_SAVED action whose source is
                // this panel.
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_SAVED.from(this));
                return true;
            } else {
                // Returning false after this warning keeps the dialog open so the user can enter a
                // name.
                Dialogs.getInstance().showWarningDialog(this.app.getProject().getResourceText("contact.name-empty.text",this.app.getLocale()));
                return false;
            }
        } else {
            Dialogs.getInstance().showWarningDialog(this.app.getProject().getResourceText("app.core.text.noproject",this.app.getLocale()));
            return false;
        }
    }

    private void initialiseDialog() {
        if (this.project.isOpen()==true && this.project!=null && this.contact!=null) {
            String title = "Kontakt";
            // The panel becomes the dialog's content, and the dialog is kept in dlg so the button
            // handlers can close it later.
            dlg = THEMIS.createDialog(title, this, false, true);
            dlg.setVisible(true);
        } else {
            Dialogs.getInstance().showErrorDialog(this.app.getProject().getResourceText("app.core.text.noproject",this.app.getLocale()));
        }
    }

    /**
     * Lets a caller check whether the contact was written at least once through this panel.
     */
    public boolean isSaved() {
        return saved;
    }



    // ##########################################################################
    // This method is called from within the constructor to initialize the form.
    // WARNING: Do NOT modify this code. The content of this method is always
    // regenerated by the Form Editor.
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane3 = new javax.swing.JScrollPane();
        jPanel1 = new javax.swing.JPanel();
        lblName = new javax.swing.JLabel();
        fldName = new javax.swing.JTextField();
        lblEmail = new javax.swing.JLabel();
        fldEmail = new javax.swing.JTextField();
        lblTel = new javax.swing.JLabel();
        fldTel = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        btnSaveAndClsoe = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // jPanel1 lays out rows that each hold a label and a field, followed by a last row for the
        // buttons.
        jPanel1.setLayout(new java.awt.GridBagLayout());

        lblName.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblName, org.openide.util.NbBundle.getMessage(ContactPanel.class, "ContactPanel.lblName.text")); // NOI18N
        lblName.setPreferredSize(labelDimension);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The 15-pixel right inset adds extra space between each label and its field.
        gridBagConstraints.insets = new Insets(5, 5, 5, 15);
        jPanel1.add(lblName, gridBagConstraints);

        fldName.setFont(THEMIS.fontTextfield);
        // This bundle default text is replaced by populateContact when a project is open.
        fldName.setText(org.openide.util.NbBundle.getMessage(ContactPanel.class, "ContactPanel.fldName.text")); // NOI18N
        fldName.setPreferredSize(new Dimension(50,30));
        fldName.addInputMethodListener(new InputMethodListener() {
            public void caretPositionChanged(InputMethodEvent evt) {
            }
            public void inputMethodTextChanged(InputMethodEvent evt) {
                fldNameInputMethodTextChanged(evt);
            }
        });
        fldName.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                fldNameKeyReleased(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // REMAINDER makes the field the last cell of its row, so the next label starts a new row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // weightx 1.0 gives the field all the spare width, because the labels keep the default
        // weight of 0 and their 80-pixel preferred width; ipady 10 adds 10 pixels to the field's
        // height.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(fldName, gridBagConstraints);

        lblEmail.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblEmail, org.openide.util.NbBundle.getMessage(ContactPanel.class, "ContactPanel.lblEmail.text")); // NOI18N
        lblEmail.setPreferredSize(labelDimension);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 15);
        jPanel1.add(lblEmail, gridBagConstraints);

        fldEmail.setFont(THEMIS.fontTextfield);
        fldEmail.setText(org.openide.util.NbBundle.getMessage(ContactPanel.class, "ContactPanel.fldEmail.text")); // NOI18N
        fldEmail.setPreferredSize(new Dimension(50,30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(fldEmail, gridBagConstraints);

        lblTel.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblTel, org.openide.util.NbBundle.getMessage(ContactPanel.class, "ContactPanel.lblTel.text")); // NOI18N
        lblTel.setPreferredSize(labelDimension);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 15);
        jPanel1.add(lblTel, gridBagConstraints);

        fldTel.setFont(THEMIS.fontTextfield);
        fldTel.setText(org.openide.util.NbBundle.getMessage(ContactPanel.class, "ContactPanel.fldTel.text")); // NOI18N
        fldTel.setPreferredSize(new Dimension(50,30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(fldTel, gridBagConstraints);

        // jPanel2 holds the two buttons side by side; both have weightx 1.0, so they split any
        // extra width equally.
        jPanel2.setLayout(new java.awt.GridBagLayout());

        btnSaveAndClsoe.setFont(THEMIS.fontButton);
        btnSaveAndClsoe.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSaveAndClsoe, org.openide.util.NbBundle.getMessage(ContactPanel.class, "ContactPanel.btnSaveAndClsoe.text")); // NOI18N
        btnSaveAndClsoe.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSaveAndClsoe.setPreferredSize(new Dimension(190,35));
        // The save-and-close button goes through btnSaveAndClsoeActionPerformed, which closes the
        // dialog only after a successful save.
        btnSaveAndClsoe.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveAndClsoeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(btnSaveAndClsoe, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        btnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(ContactPanel.class, "ContactPanel.btnCancel.text")); // NOI18N
        btnCancel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCancel.setPreferredSize(new Dimension(190,35));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(btnCancel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        // The button panel takes a full row of its own below the telephone row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jPanel2, gridBagConstraints);

        // The form sits in a scroll pane so it can still be reached when the dialog is smaller
        // than the form.
        jScrollPane3.setViewportView(jPanel1);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane fills the whole panel in both directions, preferring 467 by 229 pixels
        // and able to grow up to Short.MAX_VALUE.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 467, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnSaveAndClsoeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSaveAndClsoeActionPerformed
        // Disposing only on true leaves the dialog open, with its warning shown, after a failed
        // name check or when no project is open.
        if (this.saveContact()) this.dlg.dispose();
    }//GEN-LAST:event_btnSaveAndClsoeActionPerformed

    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Closes without writing anything, so edits in the fields are discarded and saved keeps
        // its current value.
        this.dlg.dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void fldNameInputMethodTextChanged(InputMethodEvent evt) {//GEN-FIRST:event_fldNameInputMethodTextChanged
    }//GEN-LAST:event_fldNameInputMethodTextChanged

    private void fldNameKeyReleased(KeyEvent evt) {//GEN-FIRST:event_fldNameKeyReleased
    }//GEN-LAST:event_fldNameKeyReleased



    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnSaveAndClsoe;
    private javax.swing.JTextField fldEmail;
    /**
     * The three text fields are the only input; saveContact reads them back when the save button
     * is pressed.
     */
    private javax.swing.JTextField fldName;
    private javax.swing.JTextField fldTel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JLabel lblEmail;
    private javax.swing.JLabel lblName;
    private javax.swing.JLabel lblTel;
    // End of variables declaration//GEN-END:variables
}

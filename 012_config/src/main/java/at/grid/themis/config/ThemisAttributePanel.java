/*
 * Builds one editable row for a ThemisAttribute: a label field, a read-only type text, an
 * edit-style combo, up/down/remove buttons and a settings icon. The constructor first lets
 * initComponents create the widgets and attach their listeners, then fills them from the attribute
 * and hides or disables controls the attribute may not use. Label and edit-style changes are
 * written straight into the attribute, while move and remove requests go to the
 * AttributeSettingsPanelInterface, which receives this row as the argument. The settings icon
 * opens an AttributeDisplayOptionPanel and then recolours itself from the attribute's
 * isShowDefault flag.
 */
package at.grid.themis.config;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.IconItemRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.interfaces.StringIconItem;
import at.grid.themis.application.config.AttributeSettingsPanelInterface;

import javax.swing.DefaultComboBoxModel;

public class ThemisAttributePanel extends javax.swing.JPanel {

    /**
     * Attribute shown by this row; the listeners change it in place rather than through a copy.
     */
    ThemisAttribute ta;
    /**
     * Owner that carries out remove and move requests for this row.
     */
    AttributeSettingsPanelInterface panel;
    /** Creates new form ThemisAttributePanel */
    public ThemisAttributePanel(ThemisAttribute ta, AttributeSettingsPanelInterface panel) {
        // Must run first, because every widget used below is created here.
        initComponents();
        this.panel=panel;
        this.ta = ta;
        // The resource key is built as "themisattribute." + target code + "." + id. A lookup
        // result equal to the key itself counts as no text, and the placeholder is shown instead
        // of a bracketed resource text.
        String attString = "themisattribute." + ta.getTargetCode() + "." + ta.getId();
        String resString = ThemisApplication.getInstance().getProject().getResourceText(attString);
        if (!attString.equals(resString)) {
            lblType.setText("[" + resString + "]");
        } else {
           lblType.setText(ta.getPlaceholder(true));
        }
        fldLabel.setText(ta.getLabel());
        ThemisAttribute.Edit es = ta.getEditStyle();
        // Combo positions map to edit styles as 0 standard, 1 admin-only and 2
        // dialog-and-checklist. The same position is later passed unchanged to setEditStyle.
        DefaultComboBoxModel<StringIconItem> model = new DefaultComboBoxModel<>();

        model.addElement(new StringIconItem(ThemisApplication.getInstance().getProject().getResourceText("attribute.permission.standard"), "key_rename"));
        model.addElement(new StringIconItem(ThemisApplication.getInstance().getProject().getResourceText("attribute.permission.admin"), "key_lock"));
        // The checklist entry is offered only for non-virtual OBSERVATION attributes that allow
        // checklists and whose id is neither "title" nor "done".
        if (!ta.isVirtual() && ta.getTarget()== ThemisAttribute.Target.OBSERVATION && !ta.getId().equals("title") && !ta.getId().equals("done") && ta.isChecklistAllowed()) {
           model.addElement(new StringIconItem(ThemisApplication.getInstance().getProject().getResourceText("attribute.permission.checklist"), "key_checklist"));
        }
        
        int index = 0;
        switch (es) {
            case ADMIN_ONLY:
                index = 1;
                break;
            case DIALOG_AND_CHECKLIST:
                index = 2;
                break;
            default:
                break;
        }
        // Clamps a style the combo cannot show. For example, a DIALOG_AND_CHECKLIST attribute that
        // gets no checklist entry has index 2 with a model of size 2, so it falls back to 0.
        if (index>=model.getSize()) index=0;
        fldEditStyle.setModel(model);
        fldEditStyle.setRenderer(IconItemRenderer.getInstanceNoBorder());
        // The listener is already attached, so a non-zero index fires the item listener and writes
        // the same style back. Index 0 fires nothing because the model has already selected its
        // first entry, so a clamped style stays stored until the user picks one.
        fldEditStyle.setSelectedIndex(index);

        // Attributes that are always used cannot be removed from this row.
        if (ta.isAlwaysUsed())
            btnRemove.setVisible(false);
        // Built-in attributes keep a fixed label and position: the label is shown bold and
        // disabled, and the move buttons are hidden.
        if (!ta.isUserdefined()) {
            btnDown.setVisible(false);
            btnUp.setVisible(false);
            fldLabel.setEnabled(false);
            fldLabel.setFont(THEMIS.fontLabelBold);
        }
        // The settings control works only for user-defined OBSERVATION attributes. When disabled,
        // it shows the empty disabled icon set in initComponents.
        if (!ta.isUserdefined() || ta.getTarget() != ThemisAttribute.Target.OBSERVATION) {
            lblSetting.setEnabled(false);
        }
        // A red settings icon marks an attribute whose isShowDefault is false.
        // lblSettingMouseClicked repeats this rule.
        if (!ta.isShowDefault()) {
            lblSetting.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/action_settings_red.gif")));
        } else {
            lblSetting.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/action_settings.gif")));
        }

    }

    /**
     * Hides the up button so this row cannot ask for moveAttribute(this, -1). The constructor may
     * already have hidden it for built-in attributes.
     */
    public void setAsFirstPanel() {
        btnUp.setVisible(false);
    }

    /**
     * Counterpart of setAsFirstPanel for the down button and moveAttribute(this, 1).
     */
    public void setAsLastPanel() {
        btnDown.setVisible(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fldLabel = new javax.swing.JTextField();
        lblType = new javax.swing.JTextField();
        fldEditStyle = new javax.swing.JComboBox<>();
        jPanel1 = new javax.swing.JPanel();
        btnUp = new javax.swing.JButton();
        btnDown = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        lblSetting = new javax.swing.JLabel();

        setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        // Minimum, preferred and maximum heights are all 50, so the row keeps a fixed height,
        // while the maximum width of 32767 lets it stretch sideways.
        setMaximumSize(new java.awt.Dimension(32767, 50));
        setMinimumSize(new java.awt.Dimension(350, 50));
        setPreferredSize(new java.awt.Dimension(350, 50));
        setLayout(new java.awt.GridBagLayout());

        fldLabel.setFont(THEMIS.fontTextfield);
        // The bundle text here is only a start value, because the constructor overwrites it with
        // the attribute's label.
        fldLabel.setText(org.openide.util.NbBundle.getMessage(ThemisAttributePanel.class, "ThemisAttributePanel.fldLabel.text")); // NOI18N
        fldLabel.setAlignmentX(0.0F);
        // Losing focus also commits the label, so an edit is kept even if Enter is never pressed.
        fldLabel.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldLabelFocusLost(evt);
            }
        });
        fldLabel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldLabelActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        // The only horizontal weight in this layout, so the label field takes all extra width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldLabel, gridBagConstraints);

        // A non-editable, borderless text field used as a label, showing either the resource text
        // or the placeholder.
        lblType.setEditable(false);
        lblType.setFont(THEMIS.fontLabel);
        lblType.setHorizontalAlignment(javax.swing.JTextField.LEFT);
        lblType.setText(org.openide.util.NbBundle.getMessage(ThemisAttributePanel.class, "ThemisAttributePanel.lblType.text")); // NOI18N
        lblType.setBorder(null);
        lblType.setMaximumSize(new java.awt.Dimension(200, 26));
        lblType.setMinimumSize(new java.awt.Dimension(50, 26));
        lblType.setPreferredSize(new java.awt.Dimension(100, 26));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblType, gridBagConstraints);

        fldEditStyle.setFont(THEMIS.fontList);
        // An empty start model that the constructor replaces with the permission entries.
        fldEditStyle.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldEditStyle.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldEditStyleItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldEditStyle, gridBagConstraints);

        // GridLayout also places invisible components, so a hidden button still keeps its cell in
        // the row of three.
        jPanel1.setLayout(new java.awt.GridLayout(1, 3, 5, 0));

        btnUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/arrow_up24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUp, org.openide.util.NbBundle.getMessage(ThemisAttributePanel.class, "ThemisAttributePanel.btnUp.text")); // NOI18N
        btnUp.setPreferredSize(new java.awt.Dimension(50, 30));
        btnUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpActionPerformed(evt);
            }
        });
        jPanel1.add(btnUp);

        btnDown.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/arrow_down24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDown, org.openide.util.NbBundle.getMessage(ThemisAttributePanel.class, "ThemisAttributePanel.btnDown.text")); // NOI18N
        btnDown.setPreferredSize(new java.awt.Dimension(50, 30));
        btnDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDownActionPerformed(evt);
            }
        });
        jPanel1.add(btnDown);

        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(ThemisAttributePanel.class, "ThemisAttributePanel.btnRemove.text")); // NOI18N
        btnRemove.setPreferredSize(new java.awt.Dimension(50, 30));
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        jPanel1.add(btnRemove);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jPanel1, gridBagConstraints);

        lblSetting.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/action_settings.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblSetting, org.openide.util.NbBundle.getMessage(ThemisAttributePanel.class, "ThemisAttributePanel.lblSetting.text")); // NOI18N
        // This icon is shown while the settings control is disabled, so the control appears blank.
        lblSetting.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/empty.gif"))); // NOI18N
        lblSetting.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblSettingMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblSetting, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // The owner removes the row, and this panel passes itself so the owner can tell which row
        // to remove.
        panel.removeAttribute(this);
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnUpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUpActionPerformed
        // An offset of -1 asks the owner to move this row one place up, and the down button uses
        // +1.
        panel.moveAttribute(this, -1);
    }//GEN-LAST:event_btnUpActionPerformed

    private void btnDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDownActionPerformed
        panel.moveAttribute(this, 1);
    }//GEN-LAST:event_btnDownActionPerformed

    private void fldLabelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldLabelActionPerformed
        // Enter commits the text, and the focus-lost handler below does the same.
        ta.setLabel(fldLabel.getText());
    }//GEN-LAST:event_fldLabelActionPerformed

    private void fldLabelFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_fldLabelFocusLost
        ta.setLabel(fldLabel.getText());
    }//GEN-LAST:event_fldLabelFocusLost

    private void fldEditStyleItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldEditStyleItemStateChanged
        // Combo events arrive for both deselection and selection, and each time the current index
        // is stored. That is one of the three positions noted in the constructor.
        ta.setEditStyle(fldEditStyle.getSelectedIndex());


    }//GEN-LAST:event_fldEditStyleItemStateChanged

    private void lblSettingMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblSettingMouseClicked
        // The icon below is refreshed once showDialog returns, so it matches any change the dialog
        // made to isShowDefault.
        AttributeDisplayOptionPanel ao = new AttributeDisplayOptionPanel(ta);
        ao.showDialog();

        if (!ta.isShowDefault()) {
            lblSetting.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/action_settings_red.gif")));
        } else {
            lblSetting.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/config/media/action_settings.gif")));
        }
    }//GEN-LAST:event_lblSettingMouseClicked
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnDown;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnUp;
    private javax.swing.JComboBox<StringIconItem> fldEditStyle;
    private javax.swing.JTextField fldLabel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel lblSetting;
    private javax.swing.JTextField lblType;
    // End of variables declaration//GEN-END:variables
}

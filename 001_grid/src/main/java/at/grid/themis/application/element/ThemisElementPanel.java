/*
 * Builds a form for editing one CmsElement's attributes and writes the edits back into the
 * element. The chained configuration methods must run before populate, because populate reads
 * target, dragScrollHandler and attributeChangeAction. populate adds a heading and one component
 * for each used, non-virtual attribute, keyed by CMS code in attributeMap. apply pushes those
 * components back through THEMIS.applyAttribute between the element's pre- and post-update hooks,
 * and saves only if the element changed. Save applies and then closes the dialog, while Cancel
 * closes it without applying.
 */
package at.grid.themis.application.element;

import at.grid.cms.element.CmsElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ThemisElementPanel extends ThemisPanel {

    /**
     * May be null; populate then omits the heading.
     */
    CmsElement element;
    ArrayList<ThemisAttribute> attributes;
    /**
     * Keyed by CMS code, so two attributes with the same code leave only the later component here,
     * and only that one is applied.
     */
    HashMap<String, JComponent> attributeMap = new HashMap<>();
    /**
     * Container that populate fills: panelMain inside the scroll pane by default, or panelNoScroll
     * after withoutScrollPane.
     */
    JPanel target;
    /**
     * Set only when apply actually saved, and never reset afterwards.
     */
    boolean elementSaved = false;
    SimpleAction attributeChangeAction = null;
    DragScrollHandler dragScrollHandler = null;

    /**
     * Creates new form ThemisElementPanel
     *
     * @param element the element
     * @param atts the attributes
     */
    public ThemisElementPanel(CmsElement element, ArrayList<ThemisAttribute> atts) {
        // Must run first, because it creates panelMain, which target refers to.
        initComponents();
        target = panelMain;
        this.element = element;
        this.attributes = atts;
        // Both panels carry a vertical weight of 1.0, so hiding this one gives the scroll pane all
        // the space.
        panelNoScroll.setVisible(false);
    }

    public ThemisElementPanel withoutButtons() {
        panelButtons.setVisible(false);
        return this;
    }

    public ThemisElementPanel withDragScroll(DragScrollHandler dsh) {
        dragScrollHandler = dsh;
        return this;
    }

    /**
     * Has to precede populate, otherwise the components are already in panelMain and stay in the
     * hidden scroll pane.
     */
    public ThemisElementPanel withoutScrollPane() {
        scrollPane.setVisible(false);
        panelNoScroll.setVisible(true);
        target = panelNoScroll;
        return this;
    }

    public ThemisElementPanel setAttributeChangeAction(SimpleAction action) {
        this.attributeChangeAction = action;
        return this;
    }

    public CmsElement getElement() {
        return element;
    }

    @Override
    public void populate(ProgressHandler ph) {
        int panelRow = 0;
        if (element != null) {
            // The heading text comes from the resource key "element." plus the element code, so
            // code X looks up "element.X".
            JLabel lbl = new JLabel(project.getResourceText("element." + element.getElementcode()));
            lbl.setFont(THEMIS.fontHeading);
            target.add(lbl, THEMIS.getConstraintHeading());
        }
        for (ThemisAttribute att : attributes) {
            // Unused and virtual attributes get no component, so apply never touches them.
            if (att.isUsed() && !att.isVirtual()) {
                JComponent comp = THEMIS.addAttributeToPanel(att, element, target, attributeChangeAction);
                // A null component is skipped entirely: it gets no drag handling, no map entry and
                // no write-back.
                if (comp != null) {
                    if (dragScrollHandler != null) {
                        dragScrollHandler.addDragComponent(comp);
                    }
                    attributeMap.put(att.getCmsCode(), comp);
                    panelRow++;
                }
            }
        }
        // An empty label that takes the vertical fill, pushing the attribute rows to the top.
        target.add(new JLabel(), THEMIS.getConstraintVerticalFill());
    }

    @Override
    public void apply() {
        // Runs the pre-hook, write-back and post-hook in that order before checking hasChanged, so
        // changes made by the post-hook also trigger the save.
        element.preUpdateElement();
        THEMIS.applyAttribute(attributeMap, element);
        element.postUpdateElement();
        // An unchanged element is not saved, and elementSaved keeps its previous value.
        if (element.hasChanged()) {
            element.save();
            elementSaved = true;
        }
    }

    public boolean isElementSaved() {
        return elementSaved;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelNoScroll = new javax.swing.JPanel();
        scrollPane = new javax.swing.JScrollPane();
        panelMain = new javax.swing.JPanel();
        panelButtons = new javax.swing.JPanel();
        btnSave = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        panelNoScroll.setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(panelNoScroll, gridBagConstraints);

        // Horizontal scrolling is disabled, so the scroll pane only ever scrolls vertically.
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        panelMain.setLayout(new java.awt.GridBagLayout());
        scrollPane.setViewportView(panelMain);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(scrollPane, gridBagConstraints);

        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnSave.setFont(THEMIS.fontButton);
        btnSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSave, org.openide.util.NbBundle.getMessage(ThemisElementPanel.class, "ThemisElementPanel.btnSave.text")); // NOI18N
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnSave, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        btnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(ThemisElementPanel.class, "ThemisElementPanel.btnCancel.text")); // NOI18N
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnCancel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // Anchored south with no weight, so the button row keeps its preferred height at the
        // bottom.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        add(panelButtons, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        closeDialog();
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Applies before closing, so the values are read while the editor components still exist.
     */
    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
        apply();
        closeDialog();
    }//GEN-LAST:event_btnSaveActionPerformed

    @Override
    public Dimension getPanelMinimumSize() {
        // Minimum size of 300 by 400 pixels.
        return new Dimension(300, 400);
    }

    @Override
    public String getDialogCode() {
        return "themiselement";
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnSave;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelMain;
    private javax.swing.JPanel panelNoScroll;
    private javax.swing.JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables
}

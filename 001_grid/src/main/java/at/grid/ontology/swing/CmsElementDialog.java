/*
 * Dialog that shows a CMS element in an element panel and lets the user save or cancel. The
 * constructor builds the generated button layout first and then places the panel in the central
 * area, because panelMain must exist before anything is added to it. On save, the panel's values
 * are written into the element, the element saves itself and the dialog closes. If the save fails,
 * the element's status message is shown and the dialog stays open. After the dialog closes,
 * callers read isSaved to learn whether a save succeeded.
 */
package at.grid.ontology.swing;

import at.grid.cms.element.CmsElement;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class CmsElementDialog extends JDialog {

    CmsElementPanel elementPanel;
    CmsElement element;
    boolean saved;

    /**
     * When modal is true, setVisible blocks the caller until dispose runs, so isSaved can be read
     * right after that call returns.
     */
    public CmsElementDialog(CmsElement ele, Frame parent, boolean modal) {
        super(parent, modal);
        saved = false;
        initComponents();
        element = ele;
        // The panel is created in editable mode, using the default fonts.
        elementPanel = new CmsElementPanel(ele);
        panelMain.add(elementPanel, BorderLayout.CENTER);
        // Packing again sizes the dialog to include the panel; the pack inside initComponents ran
        // while panelMain was still empty.
        pack();
        setResizable(false);
        setLocationByPlatform(true);
    }

    /**
     * True only after a successful save; it stays false after cancel, after closing with the
     * window button, and after any failed save attempt.
     */
    public boolean isSaved() {
        return saved;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelMain = new JPanel();
        btnSave = new JButton();
        btnCancel = new JButton();

        // Closing the window disposes it without setting saved, so it has the same effect as
        // cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        panelMain.setLayout(new BorderLayout());

        btnSave.setText("Speichern");
        btnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        btnCancel.setText("Abbrechen");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The buttons sit right-aligned in one row below the panel; a flexible gap of at least 220
        // pixels pushes them to the trailing edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(220, Short.MAX_VALUE)
                                .addComponent(btnSave)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnCancel)
                                .addContainerGap())
                        .addComponent(panelMain, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(panelMain, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnCancel)
                                        .addComponent(btnSave))
                                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // <editor-fold defaultstate="collapsed" desc="btnSaveActionPerformed">
    private void btnSaveActionPerformed(ActionEvent evt) {
        // The panel's edits must be copied into the element before save, or the element's old
        // values would be stored.
        elementPanel.updateElement();
        if (element.save()) {
            saved = true;
            dispose();
        }
        else {
            // Shows the element's status message under a title looked up in the current user's
            // locale; the dialog stays open so the user can correct the input and try again.
            JOptionPane.showMessageDialog(rootPane, element.getStatusmessage(), element.getApplication().getResourceText("core.message.save_incomplete", element.getCurrentUser().getCurrentLocale()), JOptionPane.ERROR_MESSAGE);
        }
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="btnCancelActionPerformed">
    private void btnCancelActionPerformed(ActionEvent evt) {
        // Closes without calling updateElement, so no panel input reaches the element.
        dispose();
    }// </editor-fold>


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnSave;
    private JPanel panelMain;
    // End of variables declaration//GEN-END:variables

}

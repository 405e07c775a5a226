/*
 * Swing panel that shows a heading, two grey hint labels and two buttons in one column. One button
 * opens the project script editor, but only when a project is open; otherwise it shows an error.
 * The other always opens a new command panel as a dialog over the main window. GridBagLayout puts
 * each component on its own row, and a final empty panel takes up all extra space so the controls
 * stay at the top.
 */
package at.grid.themis.special.ukm;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.config.ConfProjectScripts;
import at.grid.themis.fx.cli.CommandFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * Panel with buttons to edit the project scripts and to open the command panel.
 */
public class UkmPanel extends JPanel {

    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Captured once when the panel is created; whether the project is open is checked only at
     * click time.
     */
    private final ThemisProject project = app.getProject();

    /**
     * Creates new panel.
     */
    public UkmPanel() {
        initComponents();

    }

    @SuppressWarnings( "unchecked" )
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel8 = new JLabel();
        jLabel107 = new JLabel();
        btnEditScripts = new JButton();
        jLabel108 = new JLabel();
        btnCommand = new JButton();

        jPanel1 = new JPanel();

        setLayout(new GridBagLayout());

        jLabel8.setFont(at.grid.themis.application.THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(UkmPanel.class, "UkmPanel.jLabel8.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // REMAINDER ends the row, so every component added with these settings sits alone on its
        // own line.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel8, gridBagConstraints);

        jLabel107.setFont(at.grid.themis.application.THEMIS.fontLabel);
        jLabel107.setForeground(new Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel107,
                org.openide.util.NbBundle.getMessage(UkmPanel.class, "UkmPanel.jLabel107.text")); // NOI18N
        // Passing null clears any set maximum size, so the label falls back to its computed
        // maximum.
        jLabel107.setMaximumSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel107, gridBagConstraints);

        btnEditScripts.setFont(at.grid.themis.application.THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnEditScripts,
                org.openide.util.NbBundle.getMessage(UkmPanel.class, "UkmPanel.btnEditScripts.text")); // NOI18N
        btnEditScripts.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        // Minimum and preferred sizes are both 60x30, but horizontal fill still stretches the
        // button to the panel width.
        btnEditScripts.setMinimumSize(new Dimension(60, 30));
        btnEditScripts.setPreferredSize(new Dimension(60, 30));
        btnEditScripts.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnEditScriptsActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnEditScripts, gridBagConstraints);

        jLabel108.setFont(at.grid.themis.application.THEMIS.fontLabel);
        jLabel108.setForeground(new Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel108,
                org.openide.util.NbBundle.getMessage(UkmPanel.class, "UkmPanel.jLabel108.text")); // NOI18N
        jLabel108.setMaximumSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The larger top inset of 25 sets the command section apart from the script section above
        // it.
        gridBagConstraints.insets = new Insets(25, 5, 5, 5);
        add(jLabel108, gridBagConstraints);

        // Unlike the script button, this button keeps the default font and border.
        org.openide.awt.Mnemonics.setLocalizedText(btnCommand,
                org.openide.util.NbBundle.getMessage(UkmPanel.class, "UkmPanel.btnCommand.text")); // NOI18N
        btnCommand.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCommandjButton18ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Internal padding adds 10 pixels to the button's minimum width and height, so it is drawn
        // larger than its text needs.
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnCommand, gridBagConstraints);

        // Empty filler panel with weight 1.0 in both directions that takes up all leftover space,
        // so the controls above stay packed at the top left.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnEditScriptsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditScriptsActionPerformed
        // Opening the script editor without an open project shows an error instead.
        if (project.isOpen()) {
            ConfProjectScripts ed = new ConfProjectScripts();
            ed.showDialog();
        } else {
            app.getDialog().showErrorDialog("Kein Projekt ge\u00f6ffnet");
        }

    }//GEN-LAST:event_btnEditScriptsActionPerformed

    private void btnCommandjButton18ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCommandjButton18ActionPerformed
        // Each click builds a new command panel; none is reused between clicks.
        CommandFxPanel commandPanel = new CommandFxPanel();
        commandPanel.showAsSwingDialog(THEMIS.getMainWindow());

    }//GEN-LAST:event_btnCommandjButton18ActionPerformed
    // <editor-fold defaultstate="collapsed" desc="Auto generated variables">

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCommand;
    private JButton btnEditScripts;
    private JLabel jLabel107;
    private JLabel jLabel108;
    private JLabel jLabel8;
    private JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
    //</editor-fold>
}

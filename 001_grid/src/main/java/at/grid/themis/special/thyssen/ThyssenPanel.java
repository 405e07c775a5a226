/*
 * Swing panel that writes one e-mail draft file for each selected observation into a folder the
 * user chooses. The select button opens a directory dialog. That dialog starts at the folder
 * stored under configuration key "file.emailfolderthyssen", or at the export folder if none is
 * stored, and it saves the new choice back under that key. The create button reads the folder from
 * the text field at the time of the click, so a path typed by hand is used as well. The field
 * first holds text from the resource bundle, not the stored folder.
 */
package at.grid.themis.special.thyssen;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.mail.MessagingException;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class ThyssenPanel extends JPanel {

    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Read once when the panel is created; the handlers always use this project, not whichever
     * project is current when they run.
     */
    ThemisProject project = app.getProject();
    

    /**
     * Creates new form ThyssenPanel
     */
    public ThyssenPanel() {
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents

    private void initComponents() {

        btnCreateEmails = new JButton();
        jLabel1 = new JLabel();
        fldFolder = new JTextField();
        btnSelectFolder = new JButton();

        // Each label and button text comes from the resource bundle, and Mnemonics turns a marked
        // character in it into the keyboard shortcut.
        btnCreateEmails.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnCreateEmails, NbBundle.getMessage(ThyssenPanel.class, "ThyssenPanel.btnCreateEmails.text")); // NOI18N
        btnCreateEmails.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCreateEmails.setMinimumSize(new Dimension(5, 22));
        btnCreateEmails.setPreferredSize(new Dimension(197, 35));
        // Both listeners only pass the event on to the private handlers below.
        btnCreateEmails.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCreateEmailsActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ThyssenPanel.class, "ThyssenPanel.jLabel1.text")); // NOI18N

        fldFolder.setText(NbBundle.getMessage(ThyssenPanel.class, "ThyssenPanel.fldFolder.text")); // NOI18N
        fldFolder.setMinimumSize(new Dimension(5, 24));

        Mnemonics.setLocalizedText(btnSelectFolder, NbBundle.getMessage(ThyssenPanel.class, "ThyssenPanel.btnSelectFolder.text")); // NOI18N
        btnSelectFolder.setMinimumSize(new Dimension(5, 32));
        btnSelectFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSelectFolderActionPerformed(evt);
            }
        });

        // Layout
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);

        // The create button takes the full width, with 402 as its preferred width. The folder
        // field stretches, while the select button next to it keeps its preferred width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(btnCreateEmails, GroupLayout.DEFAULT_SIZE, 402, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(fldFolder, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnSelectFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );

        // The label sits above the field and the select button, which share a baseline, with the
        // create button below them. A trailing gap of at least 160 that can grow keeps everything
        // at the top.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(fldFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnSelectFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(btnCreateEmails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(160, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnCreateEmailsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCreateEmailsActionPerformed
        // Without any selected observations nothing is created and only a warning is shown.
        if (!project.getSelectionManager().hasSelectedObservationIds()) {
            Dialogs.getInstance().showWarningDialog("Keine Beobachtungen ausgew\u00e4hlt");
            return;
        }
        // One e-mail draft (.eml) per selected observation, moved into the chosen folder.
        try {
            // An exception stops the loop at the failing observation. Drafts that were already
            // moved stay in the folder, and the info dialog is not shown.
            for (long obsId : project.getSelectionManager().getSelectedObservationIds()) {
                File eml = ((CmsObservation) project.loadElement(obsId, project.getUser())).createEmail();
                // The draft keeps its own file name in the target folder; REPLACE_EXISTING
                // overwrites an earlier file with the same name.
                Files.move(eml.toPath(), new File(fldFolder.getText(), eml.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Dialogs.getInstance().showInfoDialog("E-Mails erstellt");
        } catch (MessagingException | IOException ex) {
            Dialogs.getInstance().showErrorDialog("E-Mails k\u00f6nnen nicht erstellt werden", ex);
        }
    }//GEN-LAST:event_btnCreateEmailsActionPerformed

    private void btnSelectFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectFolderActionPerformed

        // The stored folder is used only as the start folder for the dialog; it is not put into
        // the text field until the user picks one.
        String folderStr = app.getConfiguration("file.emailfolderthyssen", app.getPathExportFolder().getAbsolutePath());
        File folder = new File(folderStr);
        File f = new ThemisFileDialog("Auswahl E-Mail-Speicherort", ThemisFileDialog.DIALOGTYPE.DIRECTORY, folder, null, null, null, false).getSelectedFile();
        // A null result means nothing was chosen, so both the field and the stored setting stay
        // unchanged.
        if (f != null) {
            fldFolder.setText(f.getAbsolutePath());
            app.setConfiguration("file.emailfolderthyssen", f.getAbsolutePath(), true);
        }
    }//GEN-LAST:event_btnSelectFolderActionPerformed
    // <editor-fold defaultstate="collapsed" desc="Auto generated variables">

    private JButton btnCreateEmails;
    private JButton btnSelectFolder;
    private JTextField fldFolder;
    private JLabel jLabel1;
    // End of variables declaration//GEN-END:variables
    //</editor-fold>
}

/*
 * Gives a settings panel three actions: send observations to a SOAP endpoint, edit that transfer's
 * configuration, and rewrite the observation type of every observation from its stored history.
 * Each button's listener hands off to one private handler. The handlers share the application and
 * project captured when the panel is built. The two dialog actions wrap a JavaFX pane in a
 * JavaFxDialog shown inside a JavaFxSwingDialog owned by the main window, and their buttons must
 * close both layers. The history rewrite runs as a cancellable task with a progress counter, one
 * database pass per observation.
 */
package at.grid.themis.special.wrw;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.Dialogs;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class WienerWohnenPanel extends JPanel {
    
    /**
     * Read once when the panel is constructed; every handler uses these references rather than
     * looking the project up again.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /**
     * Creates new form WienerWohnenPanel
     */
    public WienerWohnenPanel() {
        initComponents();
    }
    
    /**
     * Loads all observations before the task starts, then for each one takes the newest history
     * row saved before a fixed date, inflates its data bytes to XML and reads the observation type
     * id from it. That id is written to the observation and to every history element linked to it.
     * Example: for observation 42 whose snapshot holds type 7, both updates set
     * idobservationtype=7; a snapshot holding -1 or no type sets it to null instead.
     */
    private void correctFristSettings() {
        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idelement,title FROM tdtaEleObservation", true).getResult();
        ThemisTaskWithDialog.createTaskWithCounterAndCancel("Wird aktualisiert", ph -> {
            // The total is the record count, and progress is raised before the work so the counter
            // still reaches the total when a record is skipped or fails.
            ph.switchToDeterminate(recs.size());
            for (DataRecord rec : recs) {
                long id = rec.getLong("idelement");
                ph.progress("OBS #"+ id + " (" + rec.getString("title") + ")");
                ph.increaseProgress(1);
                
                ResultSet rs = null;
                try {
                    // Descending order with LIMIT 1 picks the single latest snapshot before the
                    // date; an observation with no such snapshot is left as it is.
                    rs = project.getDatastorage().executeQueryForResultSet(" SELECT * FROM tdtaelementhistory AS h WHERE idelement="+id+" AND savedate<'2023-06-16' ORDER BY savedate DESC LIMIT 1", true);
                    if (rs.next()) {
                        String xml = Util.inflate(rs.getBytes("data"));
                        rs.getString("savedate");
                        SAXBuilder sb = new SAXBuilder();
                        Document doc = sb.build(new StringReader(xml));
                        String obstype = Util.getXmlAttribute(doc.getRootElement(), "/observation/data/observationtype/@id", null);
                        // The value is spliced into SQL unquoted, so a missing type or the marker
                        // -1 becomes the SQL literal null, and any other id is written as given.
                        String set = obstype == null || "-1".equals(obstype) ? "null" : obstype;
                        String sql = "UPDATE tdtaEleObservation SET idobservationtype="+set+" WHERE idelement="+id;
                        project.getDatastorage().executeUpdate(sql, true);

                        // Targets the history elements whose relation of code historyobservation
                        // points from them to this observation.
                        sql = "UPDATE tdtaEleHistory SET idobservationtype="+set+" WHERE idelement IN (SELECT elementfrom FROM tdtaRelation WHERE elementto="+id+" AND relationcode='historyobservation')";
                        project.getDatastorage().executeUpdate(sql, true);
                    }
                } catch (SQLException | JDOMException | IOException ex) {
                } finally {
                    // Runs in finally so each record's result set is released whether the update
                    // succeeded or threw. After an exception the loop moves on to the next record.
                    try {
                        if (rs != null) project.getDatastorage().closeResultSet(rs);
                    } catch (SQLException ex) {
                    }
                }
                
                // Checked only after a record is finished, so cancelling stops before the next one
                // and keeps the updates already made.
                if (ph.isCancelled()) break;
            }
        });
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel2 = new JLabel();
        btnTransfer = new JButton();
        jPanel1 = new JPanel();
        jLabel3 = new JLabel();
        btnSettings = new JButton();
        jLabel4 = new JLabel();
        btnUpdateFrist = new JButton();

        setLayout(new GridBagLayout());

        jLabel2.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.jLabel2.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // REMAINDER ends the row, so each component gets its own line in the grid.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        btnTransfer.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnTransfer, NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.btnTransfer.text")); // NOI18N
        btnTransfer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnTransferActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Adds eight pixels of internal height, making the transfer button taller than the others.
        gridBagConstraints.ipady = 8;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnTransfer, gridBagConstraints);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 185, Short.MAX_VALUE)
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // This empty panel takes all spare space through its weights and fill, separating the
        // transfer section at the top from the configuration and update sections below it.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel1, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        btnSettings.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSettings, NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.btnSettings.text")); // NOI18N
        btnSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSettingsActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnSettings, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.jLabel4.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel4, gridBagConstraints);

        btnUpdateFrist.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnUpdateFrist, NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.btnUpdateFrist.text")); // NOI18N
        btnUpdateFrist.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpdateFristActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnUpdateFrist, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Fills the configuration pane before showing it. Save closes both dialog layers only after
     * applyConfig returns; an IOException is printed and the dialog stays open for another try.
     * Cancel closes without applying.
     */
    private void btnSettingsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSettingsActionPerformed
        JavaFxSwingDialog dlg = new JavaFxSwingDialog("WienerWohnenSAPKonfiguration", 500, 500)
                .setParentFrame(THEMIS.getMainWindow());
        WienerWohnenConfigurationPanelFx pane = new WienerWohnenConfigurationPanelFx();
        pane.populate();
        JavaFxDialog fxDlg = new JavaFxDialog(pane);
        fxDlg
                .addSaveButton("Speichern")
                .setOnAction((ev) -> {
                    try {
                        pane.applyConfig();
                        fxDlg.closeDialog();
                        dlg.close();
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                });
        fxDlg
                .addCancelButton("Abbrechen")
                .setOnAction((ev) -> {
                    fxDlg.closeDialog();
                    dlg.close();
                });
        dlg.setContent(fxDlg);
        dlg.show();
    }//GEN-LAST:event_btnSettingsActionPerformed

    /**
     * Requires an open project and a hab.properties file in the application's configuration folder
     * with a non-blank custom.wrw.soap.endpoint. Otherwise it shows a warning and opens nothing.
     * The endpoint is fixed when the dialog opens, so later edits to the file apply only to the
     * next dialog.
     */
    private void btnTransferActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnTransferActionPerformed
         if (!project.isOpen()) {
            Dialogs.showWarningDialog("Es ist kein Projekt geöffnet!");
            return;
        }
        
        File propertiesFile = new File(app.getApplicationDataConfigFolder(), "hab.properties");
        try {
            if (propertiesFile.isFile()) {
                Properties sapConfig = new Properties();
                sapConfig.load(new FileReader(propertiesFile));
                
                String endpoint = sapConfig.getProperty("custom.wrw.soap.endpoint", "");
                // A value that is empty or only whitespace counts as unset.
                if (endpoint == null || endpoint.trim().length() < 1) {
                    Dialogs.showWarningDialog("Keine URL für die Übertragung definiert!");
                    return;
                }
                
                JavaFxSwingDialog dlg = new JavaFxSwingDialog("DatentransferWienerWohnenSAP", 500, 500)
                        .setParentFrame(THEMIS.getMainWindow());
                WienerWohnenObservationPanelFx pane = new WienerWohnenObservationPanelFx();
                JavaFxDialog fxDlg = new JavaFxDialog(pane);
                fxDlg
                        .addCancelButton("Abbrechen")
                        .setOnAction((ev) -> {
                            fxDlg.closeDialog();
                            dlg.close();
                        });
                fxDlg
                        .addSaveButton("Nur prüfen")
                        .setOnAction((ev) -> {
                            // Passes true for a check-only run and leaves the dialog open so the
                            // result can be read.
                            pane.transferObservations(endpoint, true);
                        });
                fxDlg
                        .addSaveButton("Senden")
                        .setOnAction((ev) -> {
                            // Passes false for a real send. The dialog closes only if the pane
                            // reports through doClose that it may.
                            pane.transferObservations(endpoint, false);
                            if (pane.doClose()) {
                                fxDlg.closeDialog();
                                dlg.close();
                            }
                        });
                dlg.setContent(fxDlg);
                dlg.show();
            } else {
                // Reached when the path is missing or is not a regular file, such as a directory.
                Dialogs.showWarningDialog("Konfigurationsdatei nicht gefunden! (hab.properties)");
            }
        } catch (FileNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } 
    }//GEN-LAST:event_btnTransferActionPerformed

    private void btnUpdateFristActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdateFristActionPerformed
        // Starts the history rewrite at once, with no confirmation step before the database
        // updates.
        correctFristSettings();
    }//GEN-LAST:event_btnUpdateFristActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnSettings;
    private JButton btnTransfer;
    private JButton btnUpdateFrist;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}

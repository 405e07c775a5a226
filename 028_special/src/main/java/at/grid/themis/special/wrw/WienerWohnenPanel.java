/*
 * Provides a Swing panel with four actions: sending or checking observations against a SOAP
 * endpoint, editing the connection settings, rewriting observation types from stored history, and
 * extracting the attachment of a saved SOAP message. The two dialog actions host a JavaFX pane
 * inside a Swing window and hand the transfer work back to the Swing event thread. The type
 * correction reads each observation's newest history snapshot before a fixed cutoff date, parses
 * its compressed XML and updates two tables, running as a cancellable progress task. Every action
 * except the settings dialog uses the project captured when the panel is created.
 */
package at.grid.themis.special.wrw;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.Dialogs;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.openide.util.Exceptions;
import org.xml.sax.InputSource;

public class WienerWohnenPanel extends javax.swing.JPanel {

    /**
     * Looked up once when the panel is built, and project is taken from it at the same moment, so
     * later actions work on that project object.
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
     * Loads every observation id and title on the calling thread, then runs the per-record work as
     * a task with a counter and a cancel option. For each observation it reads the type id from
     * the newest snapshot saved before the cutoff and writes it to the observation row and to each
     * history element linked to it. Observations without such a snapshot stay unchanged. An
     * exception on one record skips that record's remaining updates, and the loop goes on.
     */
    private void correctFristSettings() {
        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idelement,title FROM tdtaEleObservation", true).getResult();
        ThemisTaskWithDialog.createTaskWithCounterAndCancel("Wird aktualisiert", (ProgressHandler ph) -> {
            // The progress total is the number of observations, and each pass advances it by one
            // before doing its work, so a cancelled run shows how far it got.
            ph.switchToDeterminate(recs.size());
            for (DataRecord rec : recs) {
                long id = rec.getLong("idelement");
                ph.progress("OBS #" + id + " (" + rec.getString("title") + ")");
                ph.increaseProgress(1);
                ResultSet rs = null;
                try {
                    // DESC with LIMIT 1 selects the newest snapshot older than the cutoff. The
                    // result set is released in finally through closeResultSet, so its connection
                    // goes back to the storage.
                    rs = project.getDatastorage().executeQueryForResultSet(" SELECT * FROM tdtaelementhistory AS h"
                            + " WHERE idelement=" + id + " AND savedate<'2023-06-16' ORDER BY savedate DESC LIMIT 1", true);
                    if (rs.next()) {
                        // History data is stored compressed; inflating it yields the observation
                        // XML text.
                        String xml = Util.inflate(rs.getBytes("data"));
                        rs.getString("savedate");
                        SAXBuilder sb = new SAXBuilder();
                        // never resolve external entities or DTDs
                        sb.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                        Document doc = sb.build(new StringReader(xml));
                        // Reads the id attribute at observation/data/observationtype; a missing
                        // attribute gives null.
                        String obstype = Util.getXmlAttribute(doc.getRootElement(), "/observation/data/observationtype/@id", null);
                        // Both null and "-1" become SQL null. For example, id 7 yields SET
                        // idobservationtype=7, while -1 yields SET idobservationtype=null.
                        String set = (((obstype != null) && (!"-1".equals(obstype))) ? obstype : "null");
                        String sql = "UPDATE tdtaEleObservation SET idobservationtype=" + set + " WHERE idelement=" + id;
                        project.getDatastorage().executeUpdate(sql, true);
                        // History elements are linked through tdtaRelation rows with relationcode
                        // historyobservation, where elementfrom is the history element and
                        // elementto is the observation. For observation 42, every elementfrom with
                        // elementto=42 gets the same type.
                        sql = "UPDATE tdtaEleHistory SET idobservationtype=" + set
                                + " WHERE idelement IN "
                                + "(SELECT elementfrom FROM tdtaRelation WHERE elementto=" + id + " AND relationcode='historyobservation')";
                        project.getDatastorage().executeUpdate(sql, true);
                    }
                } catch (SQLException | JDOMException | IOException e) {
                } finally {
                    closeResultSet(rs);
                }
                // Cancellation is checked only after a record is done, so a cancel never stops a
                // record between its two updates.
                if (ph.isCancelled()) {
                    break;
                }
            }
        });
    }

    /**
     * Releases a result set from executeQueryForResultSet together with its statement and pooled
     * connection. The statement is fetched before the result set is closed, because JDBC rejects
     * calls on a closed result set. For the same reason the connection is fetched before the
     * statement is closed, and it is then returned with freeConnection. A null result set is
     * ignored, a null statement means no connection is returned, and SQL errors during cleanup are
     * ignored.
     */
    private void closeResultSet(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            Statement st = rs.getStatement();
            rs.close();
            if (st != null) {
                Connection conn = st.getConnection();
                st.close();
                project.getDatastorage().freeConnection(conn);
            }
        } catch (SQLException e) {
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        btnTransfer = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        btnSettings = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        btnUpdateFrist = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        btnUpdateFrist1 = new javax.swing.JButton();

        // Each component below gets gridwidth REMAINDER, so the panel stacks them one per row in
        // the order they are added.
        setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontSubheading);
        // The label text comes from this class's resource bundle key, and Mnemonics treats an
        // ampersand in that text as the mnemonic marker.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.jLabel2.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        btnTransfer.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTransfer, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.btnTransfer.text")); // NOI18N
        btnTransfer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTransferActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 8;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnTransfer, gridBagConstraints);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 127, Short.MAX_VALUE)
        );

        // The empty jPanel1 is the only component with weights, so it absorbs all extra width and
        // height. This keeps the transfer section at the top and the later buttons at the bottom.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel1, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        btnSettings.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSettings, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.btnSettings.text")); // NOI18N
        btnSettings.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSettingsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSettings, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.jLabel4.text_1")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel4, gridBagConstraints);

        btnUpdateFrist.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnUpdateFrist, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.btnUpdateFrist.text")); // NOI18N
        btnUpdateFrist.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpdateFristActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnUpdateFrist, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.jLabel5.text_1")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        btnUpdateFrist1.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnUpdateFrist1, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.btnUpdateFrist1.text")); // NOI18N
        btnUpdateFrist1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpdateFrist1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnUpdateFrist1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the configuration form in a JavaFX dialog hosted by a Swing window over the main
     * window. populate runs before the dialog is shown, so the controls hold the stored values.
     * Save applies the settings and closes; only an IOException from applyConfig keeps the dialog
     * open, after its stack trace is printed. Cancel closes without writing anything.
     */
    private void btnSettingsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSettingsActionPerformed
        final JavaFxSwingDialog dlg = new JavaFxSwingDialog("WienerWohnenSAPKonfiguration", 500,500).setParentFrame(THEMIS.getMainWindow());
        WienerWohnenConfigurationPanelFx pane = new WienerWohnenConfigurationPanelFx();
        pane.populate();
        JavaFxDialog fxDlg = new JavaFxDialog(pane);
        fxDlg
                .addSaveButton("Speichern")
                .setOnAction((javafx.event.ActionEvent t) -> {
                    try {
                        pane.applyConfig();
                        fxDlg.closeDialog();
                        dlg.close();
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                });
        fxDlg.addCancelButton("Abbrechen").setOnAction((javafx.event.ActionEvent t) -> {
            fxDlg.closeDialog();
            dlg.close();
        });
        dlg.setContent(fxDlg);
        dlg.show();
    }//GEN-LAST:event_btnSettingsActionPerformed

    /**
     * Checks three preconditions in order and stops with a dialog at the first that fails: an open
     * project, a configuration that loads (loadConfig returns null on success, otherwise an error
     * message), and an endpoint URL. It then shows the observation pane with Cancel, a check-only
     * button and a send button.
     */
    private void btnTransferActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTransferActionPerformed
        if (!project.isOpen()) {
            Dialogs.showWarningDialog("Es ist kein Projekt geöffnet!");
            return;
        }
        String result = WienerWohnen.loadConfig();
        if (result != null) {
            Dialogs.showErrorDialog(result);
            return;
        }
        if (!WienerWohnen.hasEndpointUrl()) {
            Dialogs.showWarningDialog("Keine URL für die Übertragung definiert!");
            return;
        }
        final JavaFxSwingDialog dlg = new JavaFxSwingDialog("DatentransferWienerWohnenSAP", 500,500).setParentFrame(THEMIS.getMainWindow());
        WienerWohnenObservationPanelFx pane = new WienerWohnenObservationPanelFx();
        JavaFxDialog fxDlg = new JavaFxDialog(pane);
        fxDlg
                .addCancelButton("Abbrechen").setOnAction((javafx.event.ActionEvent t) -> {
            fxDlg.closeDialog();
            dlg.close();
        });
        fxDlg
                .addSaveButton("Nur prüfen").setOnAction((javafx.event.ActionEvent t) -> {
                    // The JavaFX button handler passes the work to the Swing event thread, and
                    // true is the flag used by the check-only button. This dialog stays open
                    // afterwards.
                    SwingUtilities.invokeLater(() -> {
                        pane.transferObservations(WienerWohnen.endpointUrl, true);
                    });
                });
        fxDlg
                .addSaveButton("Senden").setOnAction((javafx.event.ActionEvent t) -> {
                    SwingUtilities.invokeLater(() -> {
                        // The endpoint URL is read from the static field when the click is
                        // handled, not when the dialog opened. The dialog closes only if the
                        // pane's doClose returns true after the send.
                        pane.transferObservations(WienerWohnen.endpointUrl, false);
                        if (pane.doClose()) {
                            fxDlg.closeDialog();
                            dlg.close();
                        }
                    });
                });
        dlg.setContent(fxDlg);
        dlg.show();
    }//GEN-LAST:event_btnTransferActionPerformed

    private void btnUpdateFristActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUpdateFristActionPerformed
        correctFristSettings();
    }//GEN-LAST:event_btnUpdateFristActionPerformed

    /**
     * Lets the user pick a saved SOAP XML message, starting in the project folder's soap
     * subfolder, and opens its embedded attachment with the desktop's default application. The
     * path walked is Envelope, Body, CreateReportRequest, Attachments, Base64Content. Body is
     * looked up in the SOAP envelope namespace, CreateReportRequest in the ns3 namespace, and the
     * two inner elements without a namespace. A missing element raises a NullPointerException,
     * which the catch-all reports like parse or I/O errors.
     */
    private void btnUpdateFrist1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUpdateFrist1ActionPerformed
        File f = new ThemisFileDialog("Übertragungsdatei auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, new File(project.getThemisFile().getProjectFolder(), "soap"), null, THEMIS.getFileExtensionFilter("xml", "*.xml SOAP Nachrichten"), "xml", false).getSelectedFile();
        if (f!=null) {
            SAXBuilder builder = new SAXBuilder();
            // never resolve external entities or DTDs
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            try {
                Namespace nsSoap = Namespace.getNamespace("SOAP-ENV","http://schemas.xmlsoap.org/soap/envelope/");
                Namespace ns3 = Namespace.getNamespace("ns3","http://www.wien.gv.at/befundung");  
                Document doc = builder.build(f);
                Element root = doc.getRootElement();
                Element body = root.getChild("Body",nsSoap);
                Element request = body.getChild("CreateReportRequest",ns3);
                Element attachments = request.getChild("Attachments");
                Element base64 = attachments.getChild("Base64Content");
                String base64content = base64.getText();
                byte[] data = Base64.getDecoder().decode(base64content);
                // The decoded bytes are written unchanged, and the .pdf suffix decides which
                // viewer the desktop picks. The millisecond timestamp keeps names apart; for
                // example, 123456 gives wrw123456.pdf in the project's temp location.
                File ftemp = new File(project.getTempfileLocation(), "wrw"+new Date().getTime()+".pdf");
                FileUtils.writeByteArrayToFile(ftemp, data);
                Desktop.getDesktop().open(ftemp);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
                app.getDialog().showErrorDialog("Fehler beim Laden der DAtei", ex);
            }
        }
    }//GEN-LAST:event_btnUpdateFrist1ActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnSettings;
    private javax.swing.JButton btnTransfer;
    private javax.swing.JButton btnUpdateFrist;
    private javax.swing.JButton btnUpdateFrist1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    /**
     * Empty spacer panel whose size and weights are set in initComponents.
     */
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}

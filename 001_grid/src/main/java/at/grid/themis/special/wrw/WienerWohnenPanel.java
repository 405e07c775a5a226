/*
 * Provides a panel with four actions on the open project. It sends observations as SOAP requests
 * to an endpoint read from a properties file. It edits the transfer settings in a dialog. It
 * resets the observation type of every observation, and of its linked history entries, from the
 * newest stored history snapshot before a fixed cutoff. It extracts the Base64 PDF attachment from
 * a saved SOAP XML file and opens it. The generated initComponents runs in the constructor and
 * wires each button to its handler. The app and project fields are resolved once at construction
 * and shared by every handler.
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
import at.grid.util.Util;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.openide.util.Exceptions;

/**
 * Panel zum Export von Beobachtungen als SOAP Request an einen Server.
 * Bietet außerdem die Konfiguration, die Korrektur der Fristen und das Anzeigen
 * des Anhangs einer gespeicherten SOAP Nachricht.
 */

public class WienerWohnenPanel extends javax.swing.JPanel {

    /**
     * Read once when the panel is built; the project field below is taken from this instance at
     * the same moment and is not re-read later, so all handlers work on that project object.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /** Creates new form WienerWohnenPanel */
    public WienerWohnenPanel() {
        // Must run before any handler can fire, since it creates the buttons and registers the
        // listeners that call the handlers below.
        initComponents();
    }
    
    
    /**
     * Korrigiere die Zuordnung von Observationtyp zu Beobachtungen und deren TODOs
     * anhand der letzten History vor dem 2023-06-16.
     */
    private void correctFristSettings(){
        
        //Lade alle Beobachtungen:
        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idelement,title FROM tdtaEleObservation", true).getResult();
        // The observation list is loaded completely before the task starts, so the loop works on a
        // fixed snapshot; the task shows a counter and offers a cancel option.
        ThemisTaskWithDialog.createTaskWithCounterAndCancel("Wird aktualisiert", (ph) -> {
            // One step per observation, and each iteration adds exactly one, so for 200
            // observations the bar runs from 0 to 200.
            ph.switchToDeterminate(recs.size());
            for(DataRecord rec: recs){
                long id=rec.getLong("idelement");
                ph.progress("OBS #"+id+" ("+ rec.getString("title")+")");
                ph.increaseProgress(1);
                ResultSet rs = null;
                try {
                    // DESC ordering with LIMIT 1 selects only the newest history row saved before
                    // the cutoff; if the element has no such row, rs.next() is false and neither
                    // update runs for this observation.
                    rs = project.getDatastorage().executeQueryForResultSet(" SELECT * FROM tdtaelementhistory AS h WHERE idelement="+id+" AND savedate<'2023-06-16' ORDER BY savedate DESC LIMIT 1", true);
                    if(rs.next()){
                        //Lade letzte History vor dem Stichtag:
                        String xml=Util.inflate(rs.getBytes("data"));
                        rs.getString("savedate");
                        SAXBuilder sb=new SAXBuilder();
                        Document doc=sb.build(new StringReader(xml));
                        // Reads the id attribute of the observationtype element at that path,
                        // falling back to null when the attribute is absent.
                        String obstype=Util.getXmlAttribute(doc.getRootElement(), "/observation/data/observationtype/@id", null);
                        // The value is inserted unquoted into the SQL; an id of "17" sets 17,
                        // while a missing id or "-1" sets SQL null, clearing the type.
                        String set=obstype!=null && !"-1".equals(obstype)?obstype:"null";
                        String sql="UPDATE tdtaEleObservation SET idobservationtype="+set+" WHERE idelement="+id;
                        // The observation row is updated first; the history update below runs only
                        // if this one did not throw.
                        project.getDatastorage().executeUpdate(sql, true);
                        // Applies the same type to every history element related to this
                        // observation by a 'historyobservation' relation in which the observation
                        // is the target.
                        sql="UPDATE tdtaEleHistory SET idobservationtype="+set+" WHERE idelement IN (SELECT elementfrom FROM tdtaRelation WHERE elementto="+id+" AND relationcode='historyobservation')";
                        project.getDatastorage().executeUpdate(sql, true);
                    }
                } catch (SQLException | JDOMException | IOException ex) {
                    
                } finally {
                    // Runs on both success and failure, so each observation's result set is closed
                    // before the next query is opened.
                    try {
                        if (rs != null) project.getDatastorage().closeResultSet(rs);
                    } catch (SQLException ex) {
                    }
                }
                // Cancel is checked only after an observation has been handled completely, so the
                // one in progress always finishes first.
                if(ph.isCancelled()) break;
            }
        });
    }
    
    

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        jLabel2 = new javax.swing.JLabel();
        btnTransfer = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        btnSettings = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        btnUpdateFrist = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        btnUpdateFrist1 = new javax.swing.JButton();

        // Every component below gets a REMAINDER gridwidth, so they are stacked one per row in the
        // order they are added.
        setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontSubheading);
        // The texts come from the resource bundle under these keys; Mnemonics handles an ampersand
        // in the text as the mnemonic marker.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(WienerWohnenPanel.class, "WienerWohnenPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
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
        // Together with the horizontal fill, this makes the transfer button span the panel width
        // and stand taller than the other buttons.
        gridBagConstraints.ipady = 8;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnTransfer, gridBagConstraints);

        // jPanel1 has no children; its 400 by 127 gap gives it a preferred size.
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
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // With weight 1 on both axes and fill BOTH, this empty panel takes all spare space,
        // keeping the transfer section at the top and pushing the three sections below it to the
        // bottom.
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
     * Zeige den Konfigurationsdialog
     * @param evt 
     */
    private void btnSettingsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSettingsActionPerformed
        // A 500 by 500 Swing dialog, parented to the main window, that hosts the JavaFX content
        // built below.
        JavaFxSwingDialog dlg = new JavaFxSwingDialog("WienerWohnenSAPKonfiguration", 500, 500)
            .setParentFrame(THEMIS.getMainWindow());
        WienerWohnenConfigurationPanelFx pane = new WienerWohnenConfigurationPanelFx();
        // Filled before wrapping, so the dialog opens showing the current stored settings.
        pane.populate();
        final JavaFxDialog fxDlg=new JavaFxDialog(pane);
        // The dialogs close only when applyConfig returns normally; on an IOException the trace is
        // printed and the dialog stays open with the entered values.
        fxDlg.addSaveButton("Speichern").setOnAction((event) -> {
            try {
                pane.applyConfig();
                fxDlg.closeDialog();
                dlg.close();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        });
        // Closes both the inner dialog and its host window without applying anything.
        fxDlg.addCancelButton("Abbrechen").setOnAction((event) -> {
            fxDlg.closeDialog();
            dlg.close();
        });
        // Content must be set before show so the window opens with the buttons in place.
        dlg.setContent(fxDlg);
        dlg.show();
    }//GEN-LAST:event_btnSettingsActionPerformed

    /**
     * Zeige den Dialog
     * @param evt 
     */
    private void btnTransferActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnTransferActionPerformed

        // The transfer needs an open project, so the handler stops here with a warning instead of
        // building the dialog.
        if(!project.isOpen()){
            Dialogs.showWarningDialog("Es ist kein Projekt geöffnet!");            
            return;
        }
        //Prüfen, ob eine Konfigurationsdatei vorliegt:
        File propertiesFile=new File(app.getApplicationDataConfigFolder(), "hab.properties");
        try {
            if(propertiesFile.isFile()){
                Properties sapConfig = new Properties();
                sapConfig.load(new FileReader(propertiesFile));
                // The empty default together with the trim check means a missing key, an empty
                // value and a whitespace-only value all lead to the same warning.
                String endpoint=sapConfig.getProperty("custom.wrw.soap.endpoint", "");
                if(endpoint==null || endpoint.trim().length()<1){
                    Dialogs.showWarningDialog("Keine URL für die Übertragung definiert!");
                }else{
                    //Öffne den neuen Dialog:
                    JavaFxSwingDialog dlg = new JavaFxSwingDialog("DatentransferWienerWohnenSAP", 500, 500)
                        .setParentFrame(THEMIS.getMainWindow());
                    // endpoint is captured by the button lambdas below, so every transfer started
                    // from this dialog uses the value read at this moment, even if the file
                    // changes later.
                    WienerWohnenObservationPanelFx pane = new WienerWohnenObservationPanelFx();
                    final JavaFxDialog fxDlg=new JavaFxDialog(pane);
                    fxDlg.addCancelButton("Abbrechen").setOnAction((event) -> {
                        fxDlg.closeDialog();
                        dlg.close();
                    });
                    // Passes true for the check-only button and never closes the dialog, so the
                    // user can check repeatedly and then send.
                    fxDlg.addSaveButton("Nur prüfen").setOnAction((event) -> {
                        // Moves the transfer call out of the button handler onto the Swing event
                        // thread with invokeLater.
                        SwingUtilities.invokeLater(() -> {
                            pane.transferObservations(endpoint, true);                        
                        });
                    });
                    fxDlg.addSaveButton("Senden").setOnAction((event) -> {
                        SwingUtilities.invokeLater(() -> {
                            pane.transferObservations(endpoint, false);                        
                            // After a send, the dialog closes only when the pane reports through
                            // doClose() that it may close; otherwise it stays open.
                            if(pane.doClose()){
                                fxDlg.closeDialog();
                                dlg.close();
                            }
                        });
                    });
                    dlg.setContent(fxDlg);
                    dlg.show();
                    
                }
            }else{
                // Reached when the path is missing or is not a regular file, for example a
                // directory with that name.
                Dialogs.showWarningDialog("Konfigurationsdatei nicht gefunden! (hab.properties)");
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before its superclass IOException; both branches
            // only print the stack trace, so the user sees no dialog.
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }//GEN-LAST:event_btnTransferActionPerformed

    /**
     * Starts the bulk type correction directly, with no confirmation before the database is
     * updated.
     */
    private void btnUpdateFristActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdateFristActionPerformed
        this.correctFristSettings();
    }//GEN-LAST:event_btnUpdateFristActionPerformed

    /**
     * Öffne das PDF aus dem Anhang einer gespeicherten SOAP Nachricht
     * @param evt 
     */
    private void btnUpdateFrist1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdateFrist1ActionPerformed
        // Opens in the project's "soap" subfolder with an xml filter; getSelectedFile() is null
        // when the user cancels, and then nothing happens.
        File f = new ThemisFileDialog("Übertragungsdatei auswählen", 
                ThemisFileDialog.DIALOGTYPE.OPEN, 
                    new File(project.getThemisFile().getProjectFolder(), "soap"),
                null,
                THEMIS.getFileExtensionFilter("xml", "*.xml SOAP Nachrichten"),
                "xml", false).getSelectedFile();
        if(f!=null){
            SAXBuilder builder=new SAXBuilder();
            try {
                Namespace nsSoap, ns3;
                // Body and CreateReportRequest must carry these namespaces, while Attachments and
                // Base64Content are looked up with no namespace; JDOM's getChild returns null on a
                // mismatch, and the next dereference throws into the catch below.
                nsSoap = Namespace.getNamespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
                ns3= Namespace.getNamespace("ns3", "http://www.wien.gv.at/befundung");
                Document doc=builder.build(f);
                Element root=doc.getRootElement();
                Element body=root.getChild("Body", nsSoap);
                Element request=body.getChild("CreateReportRequest", ns3);
                //Attachment
                Element attachments=request.getChild("Attachments");
                Element base64=attachments.getChild("Base64Content");
                String base64content=base64.getText();
                // The basic decoder rejects any character outside the Base64 alphabet, including
                // line breaks, by throwing IllegalArgumentException, which lands in the catch
                // below.
                byte[] data=Base64.getDecoder().decode(base64content);
                // Named with the current time in milliseconds, so each viewing writes a new file
                // in the project's temp location instead of overwriting an earlier one.
                File ftemp = new File(project.getTempfileLocation(), "wrw" + (new Date().getTime()) + ".pdf");
                FileUtils.writeByteArrayToFile(ftemp, data);
                // Opens the file in the desktop's default application for .pdf; the temp file
                // stays in place after it is opened.
                Desktop.getDesktop().open(ftemp);  
            } catch (Exception ex) {
                // Any failure, from parsing through to opening, is both printed and shown to the
                // user together with the exception.
                Exceptions.printStackTrace(ex);
                app.getDialog().showErrorDialog("Fehler beim Laden der DAtei", ex);
            }
            
        }
    }//GEN-LAST:event_btnUpdateFrist1ActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnSettings;
    private javax.swing.JButton btnTransfer;
    private javax.swing.JButton btnUpdateFrist;
    /**
     * Despite its name, this button is wired to the attachment viewer handler, not to the type
     * correction.
     */
    private javax.swing.JButton btnUpdateFrist1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}

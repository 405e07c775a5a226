/*
 * Swing panel with two mail actions. One sends a mail to the address typed in the field for each
 * selected observation, built from the texts of its location and observation, with the
 * observation's uploads attached. The other connects to an IMAPS server and shows the count and
 * subjects of the INBOX mails. Both actions first ask for credentials in an
 * EmailAuthenticationPanel dialog and take server details from the application settings. The
 * button listeners built in initComponents call sendEmails and readEmails.
 */
package at.grid.themis.special.kyberna;

import at.grid.cms.content.UploadItem;
import at.grid.themis.application.EmailAuthenticationPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.util.EmailSendThread;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.openide.util.Exceptions;

public class KybernaPanel extends javax.swing.JPanel {

    /**
     * Field initializers run before the constructor body, so app and project are set when the
     * panel is built. Neither field is reassigned in this class, so later calls use the project
     * that was current at construction.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /**
     * Builds and lays out the generated components; the fields above are already initialized at
     * this point.
     */
    public KybernaPanel() {
        initComponents();
    }

    /**
     * Stops with a warning when nothing is selected, before any credential dialog opens. Otherwise
     * it asks for credentials once and reuses them, the recipient and the server settings for
     * every mail in the loop.
     */
    private void sendEmails() {

        if (!this.project.getSelectionManager().hasSelectedObservationIds()) {
            Dialogs.getInstance().showWarningDialog("Keine Beobachtungen ausgewählt");
            return;
        }

        //** Authentication...
        EmailAuthenticationPanel panel = new EmailAuthenticationPanel();
        panel.populate();
        // The dialog returns the index of the pressed option, so 0 is "OK". Any other result, such
        // as "Abbrechen" or closing the dialog, skips all sending and the final info dialog.
        int result = Dialogs.getInstance().showDialog(panel, "E-Mail Server", new String[]{"OK", "Abbrechen"});
        if (result == 0) {
            panel.apply();

            String emailAuthUser = panel.getUser();
            String emailAuthPwd = panel.getPassword();
            // Read once before the loop, so every selected observation goes to this single address
            // as its own mail.
            String emailAddress = this.fldEmailAddress.getText();

            //** Settings...
            String smtp = this.app.getSettings().getEmailSmtp();
            // Port and encryption are turned into strings here and parsed back to int for each
            // setServer call.
            String port = Integer.toString(this.app.getSettings().getEmailPort());
            String encrypt = Integer.toString(this.app.getSettings().getEmailEncrypt());
            String emailFrom = this.app.getSettings().getEmailFrom();

            // Loads each selected observation as the project user and sends its mail before moving
            // to the next id.
            for (long obsId : this.project.getSelectionManager().getSelectedObservationIds()) {

                //** get data...
                CmsObservation obs = (CmsObservation) this.project.loadElement(obsId, this.project.getUser());
                CmsLocation loc = obs.getLocation();
                CmsEvent event = (CmsEvent) this.project.loadElement(obs.getLatestHistory().getEventId(), this.project.getUser());

                //. Text and betreff
                String emailText = loc.toFormattedString() + obs.toFormattedString();
                // Subject layout is "themis <project UUID> <observation UUID> [<location full
                // number>.<number attribute>]"; for example, full number 3.2 and number 7 give the
                // tag "[3.2.7]".
                String emailBetreff = "themis " + this.project.getProjectElement().getUUID().toString() + " "
                        + obs.getUUID().toString() + " " + "[" + loc.getFullNumber() + "." + obs.getAttributeValue("number") + "]";

                // e-mail stuff
                EmailSendThread email = new EmailSendThread(emailBetreff, emailText);
                email.setServer(smtp, Integer.parseInt(port), Integer.parseInt(encrypt));
                email.addRecipient(emailAddress);
                email.setFrom(emailFrom);
                email.setAuthentication(emailAuthUser, emailAuthPwd);

                // add uploads
                ArrayList<UploadItem> uploads = obs.getUploads(true);
                // Every upload item returned by getUploads(true) contributes its file as one
                // attachment.
                for (UploadItem upload : uploads) {
                    email.addAttachment(upload.getFile());
                }

                // send
                email.send(false); // not async
            }//* per observation
            // Shown once after the whole loop, not once per mail.
            Dialogs.getInstance().showInfoDialog("E-Mails versendet!");
        }
    }

    /**
     * Reads the IMAP host setting, asks for credentials and gets an "imaps" store from the mail
     * session. getStore throws a MessagingException subclass when no provider for the protocol
     * exists. Connects to the host and IMAP port of the settings, reads the INBOX read-only and
     * shows the count and subjects of its mails.
     */
    private void readEmails() throws MessagingException {
        String imapServer = this.app.getSettings().getEmailImap();

        //** Authentication...
        EmailAuthenticationPanel panel = new EmailAuthenticationPanel();
        panel.populate();
        int result = Dialogs.getInstance().showDialog(panel, "E-Mail Server", new String[]{"OK", "Abbrechen"});
        // Any answer other than "OK" leaves before any connection is made.
        if (result != 0) {
            return;
        } else {
            panel.apply();
        }

        String emailAuthUser = panel.getUser();
        String emailAuthPwd = panel.getPassword();

        //** Create properties field
        Properties props = System.getProperties();
        // System.getProperties is the JVM-wide property set, so this protocol setting stays in
        // effect for the rest of the process.
        props.setProperty("mail.store.protocol", "imaps");

        // JavaMail's getDefaultInstance returns one shared session. Properties passed on later
        // calls are ignored once that session exists.
        Session session = Session.getDefaultInstance(props, null);
        Store store = session.getStore("imaps");
        // The host comes from the settings read at the start of the method. The port is read here,
        // and the user and password come from the dialog.
        store.connect(imapServer, this.app.getSettings().getEmailImapPort(), emailAuthUser, emailAuthPwd);

        //** Read the INBOX: count and subjects in one info dialog
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        // Count and subjects come from the same open folder. For example, two mails with subjects
        // "A" and "B" give "2 E-Mails gelesen:\nA\nB".
        String text = inbox.getMessageCount() + " E-Mails gelesen:";
        for (Message msg : inbox.getMessages()) {
            text += "\n" + msg.getSubject();
        }
        // false means messages marked deleted are not expunged on close. The folder was opened
        // read-only in any case.
        inbox.close(false);
        // The store is closed before the dialog appears, so the connection is not held open while
        // the user reads the list.
        store.close();
        Dialogs.getInstance().showInfoDialog(text);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnCreateEmails = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        fldEmailAddress = new javax.swing.JTextField();
        btnReadEmails = new javax.swing.JButton();

        // Both buttons share the application's button font, the raised bevel border and the 197 by
        // 35 preferred size.
        btnCreateEmails.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnCreateEmails, org.openide.util.NbBundle.getMessage(KybernaPanel.class, "KybernaPanel.btnCreateEmails.text")); // NOI18N
        btnCreateEmails.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCreateEmails.setMinimumSize(new java.awt.Dimension(5, 22));
        btnCreateEmails.setPreferredSize(new java.awt.Dimension(197, 35));
        btnCreateEmails.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCreateEmailsActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(KybernaPanel.class, "KybernaPanel.jLabel1.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jLabel15, org.openide.util.NbBundle.getMessage(KybernaPanel.class, "KybernaPanel.jLabel15.text")); // NOI18N

        // The field's starting text comes from the resource bundle, so a default recipient can be
        // set there.
        fldEmailAddress.setText(org.openide.util.NbBundle.getMessage(KybernaPanel.class, "KybernaPanel.fldEmailAddress.text")); // NOI18N
        fldEmailAddress.setMinimumSize(new java.awt.Dimension(5, 24));
        fldEmailAddress.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldEmailAddressActionPerformed(evt);
            }
        });

        btnReadEmails.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnReadEmails, org.openide.util.NbBundle.getMessage(KybernaPanel.class, "KybernaPanel.btnReadEmails.text")); // NOI18N
        btnReadEmails.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnReadEmails.setMinimumSize(new java.awt.Dimension(5, 22));
        btnReadEmails.setPreferredSize(new java.awt.Dimension(197, 35));
        btnReadEmails.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnReadEmailsActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, all rows share one leading column: the buttons start at 402 wide and
        // stretch, and the address field grows to fill the width next to its label.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(btnCreateEmails, javax.swing.GroupLayout.DEFAULT_SIZE, 402, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel15)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fldEmailAddress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(btnReadEmails, javax.swing.GroupLayout.DEFAULT_SIZE, 402, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the order is the heading label, the label-and-field row aligned on baseline,
        // the send button, then the read button, with a bottom gap of at least 127 that absorbs
        // extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel15)
                    .addComponent(fldEmailAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCreateEmails, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnReadEmails, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(127, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnCreateEmailsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateEmailsActionPerformed
        // Runs the whole send flow synchronously in this listener.
        this.sendEmails();
    }//GEN-LAST:event_btnCreateEmailsActionPerformed

    /**
     * Pressing Enter in the address field calls this handler, which has no body, so mails are sent
     * only from the button.
     */
    private void fldEmailAddressActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldEmailAddressActionPerformed
    }//GEN-LAST:event_fldEmailAddressActionPerformed

    private void btnReadEmailsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnReadEmailsActionPerformed
        // readEmails declares only MessagingException; that is the one exception type handled
        // here.
        try {
            this.readEmails();

        } catch (MessagingException ex) {
            // A failed connect or read is only reported through the NetBeans exception handler,
            // and no warning dialog is shown.
            Exceptions.printStackTrace(ex);
        }
    }//GEN-LAST:event_btnReadEmailsActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCreateEmails;
    private javax.swing.JButton btnReadEmails;
    /**
     * Its text is read only when sending starts, so editing it between sends changes the recipient
     * of the next run.
     */
    private javax.swing.JTextField fldEmailAddress;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel15;
    // End of variables declaration//GEN-END:variables
}

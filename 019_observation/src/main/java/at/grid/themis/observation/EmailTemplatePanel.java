/*
 * Builds emails about the currently selected observations from editable text templates and either
 * sends them over SMTP through EmailSendThread or writes each one as an .eml file into a folder.
 * The constructor builds the form, loads the placeholder mapping, and calls populate(), which
 * fills the fields from project properties and the application configuration. Both buttons call
 * sendEmails and then apply(); apply() writes the fields back under the same property keys, so the
 * next populate() restores them. During sending, each template passes through four steps in order:
 * placeholder renaming, project values, then the observation, its location and its latest event.
 * setFolder must be called before files are saved.
 */
package at.grid.themis.observation;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.util.Util;
import at.grid.themis.ontology.util.EmailSendThread;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Panel zum Erstellen von E-Mails zu den ausgewählten Beobachtungen anhand von Textvorlagen.
 */
public class EmailTemplatePanel extends JPanel {
    /**
     * The project is read once, when the panel is created, and is used for every later element
     * load and property read or write.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    
    /**
     * Maps placeholder names to the names they are rewritten to. It stays empty if the first
     * mapping file cannot be read.
     */
    Properties placeholder_mapping = new Properties();
    /**
     * Filled by populate() from the application configuration. sendMail parses port and encrypt
     * with Integer.parseInt, so both must hold integer strings. Their defaults are "587" and "0";
     * smtp has no default.
     */
    String smtp;
    String port;
    String encrypt;
    
    /**
     * Target directory for saved .eml files. It is null until setFolder is called, and new
     * File(null, name) then resolves the file name against the working directory.
     */
    File folder;
    
    /** Erzeugt das Panel und setzt die UI-Eigenschaften */
    public EmailTemplatePanel() {
        // Must run before populate(), which writes into the components created here.
        initComponents();
        
        try {
            // The second file is merged with putAll, so a key present in both files takes the
            // value from the second file. If the first load throws, the second is never tried and
            // the mapping stays empty.
            placeholder_mapping = at.grid.themis.ontology.export.Placeholder.loadMapping("placeholder_mapping.properties");
            placeholder_mapping.putAll(at.grid.themis.ontology.export.Placeholder.loadMapping("placeholder_mapping_v4.properties"));
        } catch(IOException ex) {
            // The error is shown and construction continues, so the panel still opens without the
            // mapping.
            Dialogs.getInstance().showErrorDialog("error.read-placeholder-mapping", ex);
        }
        
        
        populate();
    }
    
    /**
     * Setzt den Ausgabepfad, wenn E-Mails gespeichert werden sollen.
     * @param f Ausgabepfad
     */
    public void setFolder(File f) {
        folder = f;
    }
    
    /**
     * Befüllt die Textfelder aus den Projekteinstellungen.
     */
    public void populate() {
        // The count is taken when populate() runs and is not refreshed if the selection changes
        // later.
        fldCountObs.setText(Integer.toString(project.getSelectionManager().getSelectedObservationIds().size()));
        // Every template text and address defaults to the empty string when the project has no
        // value for its key.
        fldTextIntro.setText(project.getProjectProperty("emailtemplate.txtintro",""));
        fldTextFinal.setText(project.getProjectProperty("emailtemplate.txtfinal",""));
        fldTextLocation.setText(project.getProjectProperty("emailtemplate.txtlocation",""));
        fldTextObservation.setText(project.getProjectProperty("emailtemplate.txtobservation",""));
        
        fldEmailSender.setText(project.getProjectProperty("emailtemplate.emailfrom",""));
        fldEmailRecipient.setText(project.getProjectProperty("emailtemplate.emailto",""));
        fldEmailBCC.setText(project.getProjectProperty("emailtemplate.emailbcc",""));
        fldEmailAbout.setText(project.getProjectProperty("emailtemplate.emailsubject",""));
        
        fldAuthUser.setText(project.getProjectProperty("emailtemplate.emailauthuser",""));
        
        // Flags are stored as "1" or "0". Any value other than "1", including a missing one,
        // leaves the box unchecked.
        chkSingle.setSelected("1".equals(project.getProjectProperty("emailtemplate.singlemail","0")));
        chkRemoveLineFeed.setSelected("1".equals(project.getProjectProperty("emailtemplate.removelinefeed","0")));
        
        // The password is not a project property. It lives in a static field of ThemisApplication,
        // so it is shared by every panel in the same run. While that field is null, the password
        // field keeps its initial bundle text.
        if(ThemisApplication.emailAuthenticationPassword!=null)
            fldAuthPwd.setText(ThemisApplication.emailAuthenticationPassword);
        
        smtp = app.getConfiguration("system.email.smtp");
        port = app.getConfiguration("system.email.port","587");
        encrypt = app.getConfiguration("system.email.encrypt","0");
        
        // Only a warning label is shown. The buttons stay enabled, and sending with a missing
        // server is left to EmailSendThread.
        if(smtp==null || "".equals(smtp)) {
            lblError.setText("E-Mail Konfiguration nicht definiert");
        }
    }
    
    /**
     * Übernimmt die Texte in die Projekteinstellungen.
     */
    public void apply() {
        // Uses exactly the keys populate() reads, so the two methods must be kept in step when a
        // field is added.
        project.setProjectProperty("emailtemplate.txtintro", fldTextIntro.getText());
        project.setProjectProperty("emailtemplate.txtfinal",fldTextFinal.getText());
        project.setProjectProperty("emailtemplate.txtlocation",fldTextLocation.getText());
        project.setProjectProperty("emailtemplate.txtobservation",fldTextObservation.getText());
        
        project.setProjectProperty("emailtemplate.emailfrom", fldEmailSender.getText());
        project.setProjectProperty("emailtemplate.emailto", fldEmailRecipient.getText());
        project.setProjectProperty("emailtemplate.emailbcc", fldEmailBCC.getText());
        project.setProjectProperty("emailtemplate.emailsubject", fldEmailAbout.getText());
        
        project.setProjectProperty("emailtemplate.emailauthuser", fldAuthUser.getText());
        
        // Encodes the flags as "1"/"0", matching the "1".equals check in populate().
        project.setProjectProperty("emailtemplate.singlemail", chkSingle.isSelected()?"1":"0");
        project.setProjectProperty("emailtemplate.removelinefeed", chkRemoveLineFeed.isSelected()?"1":"0");
        
        // An empty password field leaves the stored password unchanged, so clearing the field does
        // not erase it.
        String p = new String(fldAuthPwd.getPassword());
        if(!"".equals(p))
            ThemisApplication.emailAuthenticationPassword = p;
    }
    
    /**
     * Startet den Mailversand zu den ausgewählten Beobachtungen.
     * Die Methode öffnet einen Progress-Dialog und sendet die E-Mails im Hintergrund.
     * @param saveToFile Bei true wird die E-Mail als Datei gespeichert anstatt sie zu senden 
     */
    public void sendEmails(final boolean saveToFile) {
        // Runs inside BaseProgressUtils.showProgressDialogAndRun, which shows the given message in
        // a progress dialog while the work is done.
        Runnable runner = new Runnable() {
            public void run() {
                // The renaming step must come first, so the project and element steps match the
                // rewritten placeholder names. Project placeholders do not depend on the
                // observation, so they are resolved once for all mails.
                String templateText = replacePlaceholderMapping(fldTextObservation.getText());
                String templateBetreff = replacePlaceholderMapping(fldEmailAbout.getText());
                templateText = replaceTemplateProject(templateText);
                templateBetreff = replaceTemplateProject(templateBetreff);
                
                boolean sendSingle = chkSingle.isSelected();
                chkRemoveLineFeed.isSelected();
                StringBuilder sb = new StringBuilder();

                // In combined mode, the intro goes once at the start and the final text once at
                // the end. In single mode, every mail gets its own intro and final text inside the
                // loop.
                if(!sendSingle)
                    sb.append(fldTextIntro.getText());

                // Starts as the template so the combined mail still has a subject when no
                // observation is selected. In combined mode, the subject resolved for the last
                // observation in the loop is the one used; with three observations selected, that
                // is the third one's.
                String emailBetreff = templateBetreff;
                boolean error = false;
                int counter = 0;
                // Each ID is loaded as a CmsObservation. Its location comes from the observation,
                // and its event is loaded through the event ID of its latest history entry.
                for(Long l: project.getSelectionManager().getSelectedObservationIds()) {
                    long obsId = l.longValue();
                    CmsObservation obs = (CmsObservation)project.loadElement(obsId,project.getUser());
                    CmsLocation loc = obs.getLocation();
                    CmsEvent event = (CmsEvent)project.loadElement(obs.getLatestHistory().getEventId(),project.getUser());                    

                    // The same text goes through three passes, one per element, so the
                    // observation, location and event can each fill the placeholders that apply to
                    // them.
                    String emailText = replaceTemplateObservation(obs,templateText);
                    emailText = replaceTemplateObservation(loc,emailText);
                    emailText = replaceTemplateObservation(event,emailText);
                    
                    emailBetreff = replaceTemplateObservation(obs,templateBetreff);
                    emailBetreff = replaceTemplateObservation(loc,emailBetreff);
                    emailBetreff = replaceTemplateObservation(event,emailBetreff);

                    // Applies only when the text has no CRLF at all: "a\nb" becomes "a\r\nb". A
                    // text that already contains one CRLF keeps its line endings as they are.
                    // Intro and final texts are added after this step and keep their own line
                    // endings.
                    if(emailText.indexOf("\r\n")<0)
                        emailText = emailText.replaceAll("\n","\r\n");

                    if(sendSingle) {
                        emailText = fldTextIntro.getText() + emailText + fldTextFinal.getText();
                        // nach dem ersten Fehler werden keine weiteren E-Mails mehr versendet
                        if(!error) {
                            // The counter numbers mails from 1 and becomes the file name when
                            // saving (1.eml, 2.eml, ...). error is false whenever this call is
                            // reached, so sendMail reports the first failure itself.
                            counter++;
                            error = !sendMail(counter,emailBetreff,emailText,error,saveToFile);
                        }
                    } else {
                        sb.append(emailText);
                    }
                }

                // The combined mail is always number 1, because counter is still 0 here. The
                // return value is not checked, but sendMail shows its own error dialog because
                // ignoreError is false.
                if(!sendSingle) {
                    sb.append(fldTextFinal.getText());
                    sendMail(++counter,emailBetreff,sb.toString(),false,saveToFile);
                } else if(error) {
                    // Only single mode ends with a summary message. A failed combined mail was
                    // already reported inside sendMail.
                    at.grid.gui.Dialogs.showErrorDialog("Es konnten nicht alle E-Mails gesendet werden.");
                }
            }
        };
       
        BaseProgressUtils.showProgressDialogAndRun(runner,"Die E-Mails werden versendet ...");
    }
    
    /**
     * Returns true when the mail was written or sent. ignoreError suppresses the error dialogs in
     * the file branch and is passed on to EmailSendThread.send in the send branch.
     */
    private boolean sendMail(int counter, String betreff, String txt, boolean ignoreError, boolean saveToFile) {
        // The file branch builds a MIME message holding only the subject, the To recipient, an
        // X-Unsent header and one text/plain part. Sender and BCC are not written into the file.
        if(saveToFile) {
            try {
                Properties props = new Properties();
                props.setProperty("mail.transport.protocol", "smtp");
                // No server is contacted here. The session only lets the MimeMessage be built and
                // serialised.
                Session mailSession = Session.getDefaultInstance(props, null);
                MimeMessage message = new MimeMessage(mailSession);
                message.setSubject(betreff);
                // An unparsable recipient throws AddressException, a MessagingException subclass,
                // which ends in the first catch and returns false.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(fldEmailRecipient.getText()));
                
                // Marks the stored message as not yet sent, which some mail clients use to open an
                // .eml file as an editable draft.
                message.setHeader("X-Unsent","1"); 
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(txt, "text/plain");

                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);
                message.setContent(multipart);
                // For example, counter 3 gives "3.eml" in folder. FileOutputStream truncates an
                // existing file of that name, so a second run overwrites earlier files.
                String filename = counter+".eml";
                File emailfile = new File(folder,filename);
                
                FileOutputStream fos = new FileOutputStream(emailfile);
                message.writeTo(fos);
                fos.close();
                
                return true;
            } catch(MessagingException ex) {
                if(!ignoreError)
                    Dialogs.getInstance().showErrorDialog("Fehler beim Speichern der E-Mail", ex);
                
                return false;
            } catch(FileNotFoundException ex) {
                if(!ignoreError)
                    Dialogs.getInstance().showErrorDialog("Fehler beim Speichern der E-Mail", ex);
                
                return false;
            } catch(IOException ex) {
                if(!ignoreError)
                    Dialogs.getInstance().showErrorDialog("Fehler beim Speichern der E-Mail", ex);
                
                return false;
            } 
        }
        
        // The send branch hands everything to EmailSendThread; the port and encryption mode come
        // from the configuration that populate() read.
        EmailSendThread email = new EmailSendThread(betreff,txt);
        email.setServer(smtp,Integer.parseInt(port),Integer.parseInt(encrypt));
        // The recipient field is passed as one string, exactly as typed.
        email.addRecipient(fldEmailRecipient.getText());
        email.setFrom(fldEmailSender.getText());
        String bcc = fldEmailBCC.getText();
        // BCC is set only when the field contains an "@", so an empty field or text without an
        // address adds no BCC.
        if(bcc.contains("@"))
            email.setBcc(bcc);
        
        // Authentication is used only when a user name is given. The password is taken straight
        // from the field, not from the static copy that apply() stores.
        if(!"".equals(fldAuthUser.getText()))
            email.setAuthentication(fldAuthUser.getText(),new String(fldAuthPwd.getPassword()));
        
        return email.send(ignoreError);
        
    }
    
    /**
     * Used for values that are placed into a single line, the project description and location
     * attribute values. Only "\n" is replaced, literally, so "a\r\nb" becomes "a\r | b".
     */
    private String replaceLinefeed(String txt) {
        if(chkRemoveLineFeed.isSelected()) {
            return txt.replace("\n"," | ");
        }
        
        return txt;
    }
    
    /**
     * Rewrites "#!#key#!#" to "#!#value#!#" for each mapping entry. The delimiters are kept, so
     * the later project and element steps still see a placeholder. For example, with a mapping
     * x=y, "#!#x#!#" becomes "#!#y#!#".
     */
    private String replacePlaceholderMapping(String template) {
        String result = new String(template);
        for(Iterator<Object> it = placeholder_mapping.keySet().iterator();it.hasNext();) {
            String key = (String)it.next();
            result = result.replaceAll("#!#"+key+"#!#", "#!#"+placeholder_mapping.getProperty(key)+"#!#");
        }
        
        return result;
    }
    
    /**
     * Fills placeholders that depend only on the project, its current user and the current time.
     * Missing project attributes become empty strings.
     */
    private String replaceTemplateProject(String template) {
        String result = new String(template);
        CmsProject projectElement = project.getProjectElement();
        // Matcher.quoteReplacement makes "$" and "\" in attribute values literal text instead of
        // group references in replaceAll.
        result = result.replaceAll("#!#project.client#!#",Matcher.quoteReplacement(projectElement.getAttributeValue("customer","")));
        result = result.replaceAll("#!#project.title#!#",Matcher.quoteReplacement(projectElement.getAttributeValue("projecttitle","")));
        result = result.replaceAll("#!#project.number#!#",Matcher.quoteReplacement(projectElement.getAttributeValue("projectnumber","")));
        // The description is the only project value passed through replaceLinefeed, so it follows
        // the line-feed checkbox.
        result = result.replaceAll("#!#project.description#!#",Matcher.quoteReplacement(replaceLinefeed(projectElement.getAttributeValue("info",""))));
        result = result.replaceAll("#!#project.location#!#",Matcher.quoteReplacement(projectElement.getAttributeValue("projectlocation","")));
        result = result.replaceAll("#!#other.user#!#",Matcher.quoteReplacement(project.getUser().getUsername()));
        
        // Dates are formatted in the application's time zone. Each placeholder takes its own new
        // Date().
        result = result.replaceAll("#!#other.now-date#!#", Util.formatDate(new Date(),Util.DATE_READ,ThemisApplication.getInstance().getTimeZone()));
        result = result.replaceAll("#!#other.now-datetime#!#", Util.formatDate(new Date(),Util.DATETIME_READ,ThemisApplication.getInstance().getTimeZone()));

        return result;
    }
    
    /**
     * Works for any CmsElement. Placeholder.analyse finds the placeholders in the template, and
     * each one is given the element and then applied to the running result. The placeholder list
     * comes from the template argument, not from the result as it changes.
     */
    private String replaceTemplateObservation(CmsElement obs, String template) {
        ArrayList<Placeholder> placeholders = Placeholder.analyse(template);
        String result = new String(template);
        for(Placeholder ph : placeholders) {
            ph.setContent(obs);
            result = ph.apply(result);
        }
        
        return result;
    }
    
    /**
     * Replaces "#!#location.<code>#!#" with each attribute value of the location, after
     * replaceLinefeed.
     */
    private String replaceTemplateLocation(CmsLocation loc, String template) {
        String result = new String(template);
        for(CmsAttribute att : loc.getAttributes()) {
            String val = att.getValue();
            val = replaceLinefeed(val);
            result = result.replaceAll("#!#location."+att.getCode()+"#!#", val);
        }
        return result;
    }
    
    /**
     * Replaces "#!#event.<code>#!#" with each attribute value of the event. Values go into
     * replaceAll without quoting.
     */
    private String replaceTemplateEvent(CmsEvent ev, String template) {
        String result = new String(template);
        for(CmsAttribute att : ev.getAttributes()) {
            result = result.replaceAll("#!#event."+att.getCode()+"#!#", att.getValue());
        }
        return result;
    }
    
    /**
     * Works like replaceTemplateEvent, but over the element's getMetaAttributes() instead of
     * getAttributes().
     */
    private String replaceTemplateMetadata(CmsElement ele, String template) {
        String result = new String(template);
        for(CmsAttribute att : ele.getMetaAttributes()) {
            result = result.replaceAll("#!#event."+att.getCode()+"#!#", att.getValue());
        }
        return result;
    }
    
    /**
     * Builds a left column with four labelled template areas and a right column with the count,
     * options, addresses, login and the two buttons. The error label sits under the right column.
     * All texts come from the NetBeans resource bundle.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel3 = new JLabel();
        jScrollPane1 = new JScrollPane();
        fldTextIntro = new JTextArea();
        jScrollPane3 = new JScrollPane();
        fldTextObservation = new JTextArea();
        jScrollPane2 = new JScrollPane();
        fldTextLocation = new JTextArea();
        jScrollPane4 = new JScrollPane();
        fldTextFinal = new JTextArea();
        jLabel2 = new JLabel();
        jLabel4 = new JLabel();
        jLabel7 = new JLabel();
        jPanel2 = new JPanel();
        jLabel5 = new JLabel();
        fldCountObs = new JTextField();
        jLabel6 = new JLabel();
        jComboBox1 = new JComboBox<>();
        jLabel1 = new JLabel();
        fldEmailRecipient = new JTextField();
        jLabel8 = new JLabel();
        fldEmailBCC = new JTextField();
        btnSend = new JButton();
        chkSingle = new JCheckBox();
        jLabel9 = new JLabel();
        fldEmailAbout = new JTextField();
        chkRemoveLineFeed = new JCheckBox();
        jLabel10 = new JLabel();
        fldAuthPwd = new JPasswordField();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        fldAuthUser = new JTextField();
        jLabel13 = new JLabel();
        fldEmailSender = new JTextField();
        btnSend1 = new JButton();
        lblError = new JLabel();

        jLabel3.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel3.text")); // NOI18N

        fldTextIntro.setColumns(20);
        fldTextIntro.setFont(THEMIS.fontTextfieldFixed);
        fldTextIntro.setRows(5);
        jScrollPane1.setViewportView(fldTextIntro);

        fldTextObservation.setColumns(20);
        fldTextObservation.setFont(THEMIS.fontTextfieldFixed);
        fldTextObservation.setRows(5);
        jScrollPane3.setViewportView(fldTextObservation);

        fldTextLocation.setColumns(20);
        fldTextLocation.setFont(THEMIS.fontTextfieldFixed);
        fldTextLocation.setRows(5);
        jScrollPane2.setViewportView(fldTextLocation);

        fldTextFinal.setColumns(20);
        fldTextFinal.setFont(THEMIS.fontTextfieldFixed);
        fldTextFinal.setRows(5);
        jScrollPane4.setViewportView(fldTextFinal);

        jLabel2.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel2.text")); // NOI18N

        jLabel4.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel4.text")); // NOI18N

        jLabel7.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel7.text")); // NOI18N

        // Top to bottom, the left column holds jLabel7 with the intro area, jLabel2 with the
        // location area, jLabel3 with the observation area and jLabel4 with the final area. Every
        // scroll pane stretches to the full width.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
            .addComponent(jScrollPane2)
            .addComponent(jScrollPane3)
            .addComponent(jScrollPane4)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4)
                    .addComponent(jLabel7))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel7)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        jLabel5.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel5.text")); // NOI18N

        fldCountObs.setFont(THEMIS.fontTextfield);
        fldCountObs.setText(NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.fldCountObs.text")); // NOI18N
        // Display only; populate() overwrites the bundle text with the number of selected
        // observations.
        fldCountObs.setEnabled(false);

        jLabel6.setFont(THEMIS.fontLabelBigBold);
        Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel6.text")); // NOI18N

        jComboBox1.setFont(THEMIS.fontTextfield);
        jComboBox1.setModel(new DefaultComboBoxModel<>(new String[] { "Beobachtung Kontakt", "Adresse unten", "Kontakt + Adresse", "Kontakt oder Adresse" }));

        jLabel1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel1.text")); // NOI18N

        fldEmailRecipient.setFont(THEMIS.fontTextfield);
        fldEmailRecipient.setText(NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.fldEmailRecipient.text")); // NOI18N

        jLabel8.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel8.text")); // NOI18N

        fldEmailBCC.setFont(THEMIS.fontTextfield);
        fldEmailBCC.setText(NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.fldEmailBCC.text")); // NOI18N

        btnSend.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSend, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.btnSend.text")); // NOI18N
        // btnSend sends by SMTP. btnSend1 (handler below) saves the mails as files.
        btnSend.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSendActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(chkSingle, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.chkSingle.text")); // NOI18N

        jLabel9.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel9.text")); // NOI18N

        fldEmailAbout.setFont(THEMIS.fontTextfield);
        fldEmailAbout.setText(NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.fldEmailAbout.text")); // NOI18N

        Mnemonics.setLocalizedText(chkRemoveLineFeed, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.chkRemoveLineFeed.text")); // NOI18N

        jLabel10.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel10.text")); // NOI18N

        // This initial bundle text stays in place unless populate() finds a stored password.
        fldAuthPwd.setText(NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.fldAuthPwd.text")); // NOI18N

        jLabel11.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel11, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel11.text")); // NOI18N

        jLabel12.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel12, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel12.text")); // NOI18N

        fldAuthUser.setFont(THEMIS.fontTextfield);
        fldAuthUser.setText(NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.fldAuthUser.text")); // NOI18N

        jLabel13.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel13, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.jLabel13.text")); // NOI18N

        fldEmailSender.setFont(THEMIS.fontTextfield);
        fldEmailSender.setText(NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.fldEmailSender.text")); // NOI18N

        btnSend1.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSend1, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.btnSend1.text")); // NOI18N
        btnSend1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSend1ActionPerformed(evt);
            }
        });

        // Top to bottom, the right column holds the count, the two checkboxes, the combo box,
        // sender, subject, recipient, BCC, user and password. The two buttons sit side by side at
        // 202 pixels wide and 40 high.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 170, Short.MAX_VALUE)
                .addComponent(fldCountObs, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
            .addComponent(jComboBox1, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(fldEmailRecipient)
            .addComponent(fldEmailBCC)
            .addComponent(fldEmailAbout)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel12, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(fldAuthPwd, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(fldAuthUser)))
            .addComponent(fldEmailSender)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel6)
                    .addComponent(jLabel1)
                    .addComponent(jLabel8)
                    .addComponent(chkSingle)
                    .addComponent(jLabel9)
                    .addComponent(chkRemoveLineFeed)
                    .addComponent(jLabel10)
                    .addComponent(jLabel13))
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(btnSend, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnSend1, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5)
                    .addComponent(fldCountObs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(chkSingle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkRemoveLineFeed)
                .addGap(18, 18, 18)
                .addComponent(jLabel6)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabel13)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fldEmailSender, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel9)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fldEmailAbout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fldEmailRecipient, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fldEmailBCC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabel10)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel12)
                    .addComponent(fldAuthUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fldAuthPwd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel11))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSend, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSend1, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 19, Short.MAX_VALUE))
        );

        lblError.setFont(THEMIS.fontLabelBold);
        // Shown in red bold. populate() replaces its bundle text when no SMTP server is
        // configured.
        lblError.setForeground(Color.red);
        Mnemonics.setLocalizedText(lblError, NbBundle.getMessage(EmailTemplatePanel.class, "EmailTemplatePanel.lblError.text")); // NOI18N

        // The left column grows horizontally. The right column and the error label share one
        // width, with an 18 pixel gap between the columns.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblError, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblError)
                        .addGap(6, 6, 6)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void btnSendActionPerformed(ActionEvent evt) {
        // apply() runs only after sendEmails returns, so the entered templates and addresses are
        // stored for the next populate().
        sendEmails(false);
        apply();
    }

    private void btnSend1ActionPerformed(ActionEvent evt) {
        // Saving writes into folder, so setFolder must have been called before this button is
        // used.
        sendEmails(true);
        apply();
    }
    
    /**
     * Created and laid out by initComponents(). populate(), apply() and the send code read and
     * write these components directly.
     */
    private JButton btnSend;
    private JButton btnSend1;
    private JCheckBox chkRemoveLineFeed;
    private JCheckBox chkSingle;
    private JPasswordField fldAuthPwd;
    private JTextField fldAuthUser;
    private JTextField fldCountObs;
    private JTextField fldEmailAbout;
    private JTextField fldEmailBCC;
    private JTextField fldEmailRecipient;
    private JTextField fldEmailSender;
    private JTextArea fldTextFinal;
    private JTextArea fldTextIntro;
    private JTextArea fldTextLocation;
    private JTextArea fldTextObservation;
    private JComboBox<String> jComboBox1;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JLabel lblError;

}

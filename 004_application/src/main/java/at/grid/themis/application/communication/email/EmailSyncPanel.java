/*
 * Shows unseen messages from a mail account in a scrolling list and lets the user attach the
 * selected ones to observations of the current project. Refresh authenticates through
 * MailAuthenticator, then a SwingWorker replaces the shared ImapMessageLoader and fetches messages
 * off the event thread. Its done() sorts the messages with the loader's comparator and builds one
 * EmailPanel per message into both panelMails and emailPanels. Apply collects the UIDs of the
 * selected panels and has the loader save each message. It reads a bracketed project UUID and
 * observation ID from each body and adds the text and attachments to the matching observation, all
 * under a progress dialog. Apply relies on an earlier refresh, because that refresh fills
 * emailPanels and messageLoader.
 */
package at.grid.themis.application.communication.email;

import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.util.Email;
import at.grid.themis.ontology.util.EmailAttachment;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.awt.Notification;
import org.openide.util.Exceptions;

/**
 * Panel to sync THEMIS with email accounts.
 *
 */
public final class EmailSyncPanel extends ThemisPanel {
    
    /**
     * Supplies the notification, loading and result texts used by readEmails and applyEmails; the
     * form's own labels are read through NbBundle instead.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/communication/email/Bundle");
    
    /**
     * Holds the panels of the current list in display order; each successful refresh rebuilds it,
     * and applyEmails reads it to find the selected message UIDs.
     */
    private List<EmailPanel> emailPanels = new ArrayList<>();
    
    /**
     * Stays null until the first refresh. Each refresh replaces it, every EmailPanel receives it,
     * and applyEmails uses it to save messages by UID.
     */
    private ImapMessageLoader messageLoader;

    /** Constructor */
    public EmailSyncPanel() {
        // The buttons are created in initComponents, so updateVisibility must run after it.
        initComponents();
        updateVisibility();
    }
    
    /**
     * Does nothing; the list is filled only through the refresh button.
     */
    @Override
    public void populate(ProgressHandler ph) {
    }
    
    /**
     * Does nothing; applying messages is started by the apply button.
     */
    @Override
    public void apply() {
    }
    
    /**
     * Clears the list of e-mail messages.
     */
    private void clear() {
        // After removing the children, revalidate and repaint are needed so that the layout is
        // recomputed and stale rows disappear from the screen.
        panelMails.removeAll();
        panelMails.revalidate();
        panelMails.repaint();
    }
    
    /**
     * Enables the buttons depending on the license and clears the list if the license is insufficient.
     */
    private void updateVisibility() {
        // Both buttons are disabled below the FULL license level, and any list already shown is
        // cleared.
        boolean insufficientLicense = ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL);
        btnApply.setEnabled(!insufficientLicense);
        btnRefresh.setEnabled(!insufficientLicense);
        if (insufficientLicense) {
            clear();
        }
    }
    
    private void readEmails() {        
        
        ThemisApplication.getInstance();

        try {

            // If authentication returns false, nothing else happens and no worker is started.
            if (MailAuthenticator.getInstance().authenticate()) {
            
                // The handle is kept so that done() can clear the notification after both success
                // and failure.
                Notification notify = THEMIS.notify(
                        1,
                        bundle.getString("EmailSyncTopComponent.loading.title"),
                        bundle.getString("EmailSyncTopComponent.loading.text"));               

                JLabel loadingMessages = new JLabel(bundle.getString("EmailSyncTopComponent.loadingMessages.text"));
                loadingMessages.setFont(THEMIS.fontLabelBig);
                loadingMessages.setBorder(new EmptyBorder(5, 5, 5, 5));
                // The label is inserted at index 0 so that done() can drop it with remove(0)
                // before the real rows are added.
                panelMails.add(loadingMessages, 0);
                panelMails.revalidate();
                panelMails.repaint();

                // Use worker thread to avoid GUI freeze during email loading.
                SwingWorker<Map<Long, Message>, Void> worker = new SwingWorker<Map<Long, Message>, Void>() {
                    @Override
                    protected Map<Long, Message> doInBackground() throws Exception {

                        // Runs on the worker thread. The previous loader is disconnected before it
                        // is replaced, so the panel keeps only one loader.
                        if (messageLoader != null) {
                            messageLoader.disconnect();
                        }
                        
                        messageLoader = new ImapMessageLoader();
                        // A null map here is treated by done() as a failed load, not as an empty
                        // mailbox.
                        return messageLoader.getMessages();
                    }

                    @Override
                    public void done() {

                        // done() runs on the event dispatch thread, so Swing components can be
                        // changed here. Any failure that doInBackground throws reaches this block
                        // through get().
                        try {

                            // Remove "loading" info element
                            panelMails.remove(0);

                            // Get loaded messages
                            Map<Long, Message> unseenMessages = get();                         

                            // On a null result, the dialog depends on the authenticator: if still
                            // authenticated, a connection warning is shown; otherwise an
                            // authentication error is shown.
                            if (unseenMessages == null) {
                                
                                if (MailAuthenticator.getInstance().isAuthenticated()) {
                                    Dialogs.getInstance().showWarningDialog("error.email.connect");
                                } else {
                                    Dialogs.getInstance().showErrorDialog("MailAuthenticator.failed.text");
                                }
                                
                            } else {                            

                                // Both the visible rows and emailPanels are emptied, so a
                                // selection from a previous refresh cannot reach applyEmails.
                                panelMails.removeAll();
                                EmailSyncPanel.this.emailPanels.clear();

                                // create info element in case no new messages are available
                                JLabel noNewMessages = new JLabel(bundle.getString("EmailSyncTopComponent.noNewMessages.text"));
                                // The label is built ahead of time because two cases use it: an
                                // empty map, and the case where every message failed to become a
                                // row.
                                noNewMessages.setFont(THEMIS.fontLabelBig);
                                noNewMessages.setBorder(new EmptyBorder(5, 5, 5, 5));

                                if (unseenMessages.isEmpty()) {

                                    panelMails.add(noNewMessages);

                                } else {

                                    Set<Map.Entry<Long, Message>> entrySet = unseenMessages.entrySet();
                                    
                                    // Display order comes only from the loader's comparator on the
                                    // message values; the UID keys play no part in sorting.
                                    final Comparator<Message> comp = messageLoader.msgComparator();
                                    
                                    Comparator<Map.Entry<Long, Message>> entryComparator = new Comparator<Map.Entry<Long, Message>>() {

                                        @Override
                                        public int compare(Map.Entry<Long, Message> o1, Map.Entry<Long, Message> o2) {

                                            Message val1 = o1.getValue();
                                            Message val2 = o2.getValue();

                                            return comp.compare(val1, val2);
                                        }
                                        
                                        
                                    };
                                    
                                    // Rows are added in sorted order, and the vertical BoxLayout
                                    // shows them top to bottom in that same order.
                                    entrySet.stream()
                                            .sorted(entryComparator) 
                                            .forEach(new Consumer<Map.Entry<Long, Message>>() {

                                        @Override
                                        public void accept(Map.Entry<Long, Message> t) {

                                            try {

                                                // The UID is stored in the panel so that applyEmails
                                                // can later ask the loader to save exactly this
                                                // message.
                                                long uid = t.getKey();

                                                Message m = t.getValue();

                                                m.getSubject();

                                                // The date is shown as today/yesterday text or as a
                                                // full date. The sender is the address of the first
                                                // From entry, cast to InternetAddress.
                                                EmailPanel panel = new EmailPanel(
                                                        formatToYesterdayOrToday(m.getSentDate()),
                                                        m.getSubject(),
                                                        ((InternetAddress) m.getFrom()[0]).getAddress(),
                                                        -1L,
                                                        uid, 
                                                        messageLoader);
                                                emailPanels.add(panel);

                                                // The panel is added with REMAINDER width
                                                // constraints.
                                                GridBagConstraints c = new GridBagConstraints();
                                                c.gridwidth = GridBagConstraints.REMAINDER;
                                                panelMails.add(panel, c);

                                            } catch (Exception e) {

                                                // A message that throws here, for example because it
                                                // has no From entry or no sent date, is logged and
                                                // skipped; the remaining messages are still shown.
                                                ThemisLogger.logger.severe("Could not refresh emails: "
                                                        + e.getLocalizedMessage());
                                            }                            
                                        }
                                        
                                    });
                                    
                                    // If every message failed, the list shows the no-new-messages
                                    // label instead of staying blank.
                                    if (emailPanels.isEmpty()) {
                                        panelMails.add(noNewMessages);
                                    }

                                }

                                // The layout is refreshed once after all rows are added, not after
                                // each row.
                                panelMails.revalidate();
                                panelMails.repaint();
                            }

                        } catch (Exception ex) {
                            // This also catches failures from doInBackground, which get()
                            // rethrows. The notification is cleared after the catch, so it is
                            // removed on every path.
                            ThemisLogger.logger.severe("Could not refresh emails: " + ex.getLocalizedMessage());
                            Exceptions.printStackTrace(ex);
                        } 

                        notify.clear();
                    }
                };

                // execute() schedules doInBackground on a worker thread and returns at once; the
                // loading label stays visible until done().
                worker.execute();

            }

        } catch (Exception e) {
            // Catches exceptions from authentication or from setting up the notification and
            // label, before any worker starts.
            ThemisLogger.logger.severe("Could not refresh emails: " + e.getLocalizedMessage());
        }        
    }
    
    private void applyEmails() {
        
        final ThemisProject project = ThemisApplication.getInstance().getProject();
        
        // A negative current event ID means no event is selected; the method warns and stops
        // before reading any selection.
        if (project.getCurrentEventId() < 0) {
            Dialogs.getInstance().showWarningDialog(project.getResourceText("app.core.text.noevent"));
            return;
        }
        
        // The whole apply loop runs inside showProgressDialogAndRun, so the progress dialog stays
        // visible until every selected message has been processed.
        Runnable runner = new Runnable() {
            
            @Override
            public void run() {
            
                // apply selected messages to the observations referenced in their bodies
                List<Long> msgUIDs = new ArrayList<>();
                // Only panels from the latest refresh are considered, and only their selected
                // state counts.
                for (EmailPanel p : emailPanels) {
                    if (p.isSelected()) {
                        msgUIDs.add(p.getMessageUID());
                    }
                }

                // Every message body must name this project's UUID before its observation is
                // touched.
                UUID thisPUID = ThemisApplication.getInstance().getProject().getProjectElement().getUUID();
                // These counters only decide which info dialog appears after the loop.
                int projectMismatch = 0;
                int obsNotFound = 0;

                for (Long msgUID : msgUIDs) {


                    // saveMessage runs before the body is checked, so messages that are later
                    // skipped as mismatches have still been saved.
                    Email email = messageLoader.saveMessage(msgUID);

                    CmsObservation obs;
                    CmsLocation loc;

                    String body = email.body;

                    try {
                        
                        // Regexp for searching project and observation IDs from body in format "[3e24d7a1-517E-4c14-9aa0-0f52cfac1c20:8586]"
                        Pattern p = Pattern.compile("\\[(.*?)\\]"); 
                        Matcher matcher = p.matcher(body);
                        String pUIDString = null;
                        String obsIdString = null;
                        // Every bracket pair in the body is examined, and later matches overwrite
                        // earlier values. For example, the body "see [a:7] and [b:12]" ends with
                        // pUIDString "b" and obsIdString "12". A final "[note]" with no colon
                        // replaces only pUIDString and keeps the earlier ID. Any parts after a
                        // second colon are ignored.
                        while (matcher.find()) {
                            String result = matcher.group(1);                            
                            String[] split = result.split(":");
                            if (split.length > 0) {
                                pUIDString = split[0];
                            }
                            if (split.length > 1) {
                                obsIdString = split[1];
                            }
                        }
                        
                        UUID pUUID = null;
                        // A string that is not a valid UUID leaves pUUID null, and the check below
                        // then counts the message as a mismatch.
                        if (pUIDString != null) {
                            try {
                                pUUID = UUID.fromString(pUIDString);
                            } catch (Exception e) {
                                // message does not contain a valid project UUID
                            }
                        }
                        
                        long obsId = -1;
                        // A non-numeric ID such as "12a" leaves obsId at -1, and the message is
                        // then skipped as a mismatch.
                        if (obsIdString != null) {
                            try {
                                obsId = Long.valueOf(obsIdString);
                            } catch (Exception e) {
                                // could not parse observation ID
                            }
                        }
                        
                        // Before loading observation, the project UUID and observation ID have to match the current project and an existing observation!
                        if ( (pUUID == null) || (pUUID.compareTo(thisPUID) != 0) || (obsId == -1)) {
                            // A missing UUID, a UUID from another project, or an unparsed
                            // observation ID all count as a project mismatch, and the loop moves
                            // to the next message.
                            projectMismatch++;
                            ThemisLogger.logger.warning("Did not apply email to observation because of project or obs ID mismatch.");
                            continue;
                        }                        
                        
                        // The element is loaded for the current user and cast to CmsObservation; a
                        // cast failure falls into the per-message catch below.
                        obs = (CmsObservation) project.loadElement(obsId, project.getUser());
                        // A missing observation is counted separately from a mismatch, and that
                        // message is skipped.
                        if ((obs == null) || (email == null)) {
                            obsNotFound++;
                            continue;
                        }                      
                        // The location is read before any changes, because the single-message case
                        // below passes it to the observation dialog.
                        loc = obs.getLocation();

                        // The description gets a blank line, then "sender (received):", then the
                        // body converted by ViewEmailPanel.getContentAsText. Earlier description
                        // text is kept in front.
                        if ((body != null) && (!body.isEmpty())) {

                            obs.setAttributeValue("description", obs.getAttributeValue("description")
                                    + "\n\n" + email.from + " (" + email.received + "):\n" + ViewEmailPanel.getContentAsText(body));

                        }

                        for (EmailAttachment attachment : email.attachments) {

                            // The suffix check ignores case and does not require a dot, so
                            // "photo.JPG" matches. Image and wav files are uploaded to the
                            // observation's files; pdf files become info elements; any other
                            // attachment is ignored.
                            if (attachment.name.toLowerCase().endsWith("jpg")
                                    || attachment.name.toLowerCase().endsWith("jpeg")
                                    || attachment.name.toLowerCase().endsWith("png")
                                    || attachment.name.toLowerCase().endsWith("gif")
                                    || attachment.name.toLowerCase().endsWith("wav")) {

                                obs.getUploadAttribute("files").addUpload(new File(attachment.path));

                            } else if (attachment.name.toLowerCase().endsWith("pdf")) {

                                // create information element for infos
                                CmsInfo info = (CmsInfo) project.createElement("info");
                                // Each pdf gets its own info element, which holds the file as an
                                // upload and is titled by Util.getFileNameWithoutExtension.
                                File f = new File(attachment.path);
                                info.getUploadAttribute("files").addUpload(f);
                                String title = Util.getFileNameWithoutExtension(f);
                                info.setAttributeValue("title", title);
                                // The info is saved before it is added to the observation's infos
                                // relation; the observation itself is saved or edited afterwards.
                                info.save();
                                obs.getRelationAttribute("infos").add(info);
                            }

                        }

                        // With exactly one selected message, the observation editor opens for its
                        // location so the user can review the changes; with several messages, each
                        // observation is saved directly. The test uses the number of selected
                        // messages, not the number actually applied.
                        if (msgUIDs.size() == 1) {
                            new LocationObservationDialog().editObservation(loc, obs);
                        } else {
                            obs.save(); // for multiple observations, do not open the dialog
                        }

                    } catch (Exception e) {
                        // A failure on one message is logged, and the loop continues with the next
                        // message.
                        ThemisLogger.logger.warning("Could not apply email to observation: " + e.getLocalizedMessage());
                    }
                }

                // Only one info dialog is shown. When both counters are positive, the
                // project-mismatch text wins over the not-found text.
                if ((projectMismatch > 0) || (obsNotFound > 0)) {

                    if (projectMismatch > 0) {
                        Dialogs.getInstance().showInfoDialog(bundle.getString("EmailSyncTopComponent.projectMismatch.text"));
                    } else {
                        Dialogs.getInstance().showInfoDialog(bundle.getString("EmailSyncTopComponent.obsMismatch.text"));
                    }   
                }

                // The reported count is the number of selected messages, including any that were
                // skipped or failed.
                if (msgUIDs.size() > 1) {
                    Dialogs.getInstance().showInfoDialog(bundle.getString("EmailSyncTopComponent.updatedObservations.text")
                            + ": " + msgUIDs.size());
                }
            }
        };
        
        // Runs the runner while showing a progress dialog whose text comes from the project's
        // resource text "email.apply.text".
        BaseProgressUtils.showProgressDialogAndRun(runner, ThemisApplication.getInstance().getProject().getResourceText("email.apply.text"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
  private void initComponents() {

    btnApply = new javax.swing.JButton();
    jPanel3 = new javax.swing.JPanel();
    panelMailsScroll = new javax.swing.JScrollPane();
    panelMails = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    btnRefresh = new javax.swing.JButton();

    setMinimumSize(new java.awt.Dimension(10, 30));
    setPreferredSize(new java.awt.Dimension(300, 100));
    // The grid has three rows: row 0 holds the heading and the refresh button, row 1 the scrolling
    // message list, and row 2 the apply button.
    setLayout(new java.awt.GridBagLayout());

    btnApply.setFont(THEMIS.fontButton);
    btnApply.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
    org.openide.awt.Mnemonics.setLocalizedText(btnApply, org.openide.util.NbBundle.getMessage(EmailSyncPanel.class, "EmailSyncPanel.btnApply.text")); // NOI18N
    btnApply.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnApply.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnApplyActionPerformed(evt);
      }
    });
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    add(btnApply, gridBagConstraints);

    jPanel3.setLayout(new java.awt.BorderLayout());

    // Each scroll step moves 16 pixels, so mouse-wheel scrolling through the rows is not too slow.
    panelMailsScroll.getVerticalScrollBar().setUnitIncrement(16);

    // PAGE_AXIS stacks the message rows vertically in the order they were added.
    panelMails.setLayout(new javax.swing.BoxLayout(panelMails, javax.swing.BoxLayout.PAGE_AXIS));
    panelMailsScroll.setViewportView(panelMails);

    jPanel3.add(panelMailsScroll, java.awt.BorderLayout.CENTER);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    // Only the list row has weighty 1.0, so it takes all extra vertical space when the panel
    // grows.
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
    add(jPanel3, gridBagConstraints);

    jLabel1.setFont(THEMIS.fontSubheading);
    org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(EmailSyncPanel.class, "EmailSyncPanel.jLabel1.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    add(jLabel1, gridBagConstraints);

    btnRefresh.setFont(THEMIS.fontButton);
    btnRefresh.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/refresh24.gif"))); // NOI18N
    org.openide.awt.Mnemonics.setLocalizedText(btnRefresh, org.openide.util.NbBundle.getMessage(EmailSyncPanel.class, "EmailSyncPanel.btnRefresh.text")); // NOI18N
    btnRefresh.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnRefresh.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnRefreshActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    add(btnRefresh, gridBagConstraints);
  }// </editor-fold>                        

    private void btnRefreshActionPerformed(java.awt.event.ActionEvent evt) {                                           
        
        // Each click starts a new authentication check and a new background load.
        readEmails();
    }                                          
    
    /**
     * Formats a date as the localized "today" or "yesterday" text followed by the time,
     * or falls back to the full formatted date.
     * 
     * @param dateTime the date to format
     * @return the formatted date
     * @throws ParseException 
     */
    public static String formatToYesterdayOrToday(Date dateTime) throws ParseException {
        // This is the fallback text: a 12-hour time with an AM/PM marker, then the abbreviated
        // month, the day and the year.
        String dateString = new SimpleDateFormat("hh:mma MMM d, yyyy").format(dateTime);

        // Day matching compares year and day-of-year in the default calendar. Because "yesterday"
        // is made by subtracting one day from now, a message from the last day of last year still
        // counts as yesterday on New Year's Day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        
        // For today or yesterday, only the 12-hour time follows the localized word; for example, a
        // message sent at 09:05 today becomes the "time.today" text followed by "09:05 AM".
        DateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
        
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return ThemisApplication.getInstance().getProject().getResourceText("time.today") + " " + timeFormatter.format(dateTime);
        } else if (calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return ThemisApplication.getInstance().getProject().getResourceText("time.yesterday") + " " + timeFormatter.format(dateTime);
        } else {
            return dateString;
        }
    }
    

    private void btnApplyActionPerformed(java.awt.event.ActionEvent evt) {                                         
        
        // Applies the current selection; an earlier refresh must have filled the list and created
        // the loader.
        applyEmails();
    }

    /**
     * These components are created and laid out in initComponents.
     */
    private javax.swing.JButton btnApply;
    private javax.swing.JButton btnRefresh;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel panelMails;
    private javax.swing.JScrollPane panelMailsScroll;

    /** {@inheritDoc} */
    @Override
    public String getDialogCode() {
        // Returns the fixed code "emailsync" that identifies this panel as a dialog.
        return "emailsync";
    }

    @Override
    public Dimension getPanelSize() {
        // The panel reports 400 by 500 as its size, separately from the sizes that initComponents
        // sets on the component.
        return new Dimension(400, 500);
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // The minimum size is the same as the preferred size, so the panel is not asked to shrink
        // below 400 by 500.
        return new Dimension(400, 500);
    }
}

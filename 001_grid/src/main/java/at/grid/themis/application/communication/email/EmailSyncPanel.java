/*
 * Lists mails read from an IMAP server as a vertical stack of EmailPanel rows in a scrollable
 * area, with a refresh button that reads them again. Both populate and the refresh button go
 * through readEmails, which drops the old rows, authenticates through MailAuthenticator, fetches
 * mails with EmailImapReader and adds one EmailPanel per mail, labelling its sent time with
 * formatToYesterdayOrToday. The emailPanels list and panelMails hold the same rows in the same
 * order and are cleared together. Below the full license level both buttons are disabled and the
 * list is emptied.
 */
package at.grid.themis.application.communication.email;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.util.Email;
import at.grid.themis.ontology.util.EmailImapReader;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.SoftBevelBorder;

public final class EmailSyncPanel extends ThemisPanel {

    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/communication/email/Bundle");
    /**
     * Mirrors the rows added to panelMails, in the same order; readEmails clears both before
     * adding, so the two stay in step.
     */
    private List<EmailPanel> emailPanels = new ArrayList<EmailPanel>();
    private JButton btnApply;
    private JButton btnRefresh;
    private JLabel jLabel1;
    private JPanel jPanel3;
    private JPanel panelMails;
    private JScrollPane panelMailsScroll;

    public EmailSyncPanel() {
        // Must run before updateVisibility, which calls setEnabled on btnApply and btnRefresh;
        // those fields are null until initComponents creates them.
        initComponents();
        updateVisibility();
    }

    @Override
    public void populate(ProgressHandler ph) {
        // The progress handler is not passed on, and the whole IMAP read runs inside this call
        // before it returns.
        readEmails();
    }

    @Override
    public void apply() {
    }

    private void clear() {
        // After removeAll, revalidate and repaint make the layout and the screen drop the old
        // rows; without them the removed rows can stay visible until the next layout pass.
        panelMails.removeAll();
        panelMails.revalidate();
        panelMails.repaint();
    }

    private void updateVisibility() {
        // True when the license level is below FULL, which turns both buttons off.
        boolean insufficientLicense = ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL);
        btnApply.setEnabled(!insufficientLicense);
        btnRefresh.setEnabled(!insufficientLicense);
        if (insufficientLicense) {
            clear();
        }
    }

    private void readEmails() {
        // drop the panels of a previous read so a refresh does not list mails twice
        clear();
        emailPanels.clear();
        ThemisApplication app = ThemisApplication.getInstance();
        List<Email> emails = new ArrayList<Email>();
        // If authentication is refused, emails stays empty, the loop below adds nothing and the
        // list stays blank without an error dialog.
        if (MailAuthenticator.authenticate()) {
            String username = MailAuthenticator.getAuthentication().getUserName();
            String password = MailAuthenticator.getAuthentication().getPassword();
            EmailImapReader imap = new EmailImapReader(username, password);
            // On an authentication error, authenticate(true) is called for the credentials; this
            // read is not retried, so mails appear only if isConnected below still reports true.
            if (imap.hasAuthenticationError()) {
                MailAuthenticator.authenticate(true);
            }
            if (imap.isConnected()) {
                emails.addAll(imap.readEmails());
            } else {
                // The list stays empty after this dialog, since no mails were added.
                app.getDialog().showErrorDialog("Keine Verbindung zum E-Mail Server möglich");
            }
        }
        for (Email e : emails) {
            // The sent time is turned into display text here, so each row shows the today,
            // yesterday or full date form at the moment of the read.
            EmailPanel panel = new EmailPanel(formatToYesterdayOrToday(e.sent), e.subject, e.from, -1, e.messageId);
            emailPanels.add(panel);
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            panelMails.add(panel, c);
        }
    }

    private void applyEmails() {
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnApply = new JButton();
        jPanel3 = new JPanel();
        panelMailsScroll = new JScrollPane();
        panelMails = new JPanel();
        jLabel1 = new JLabel();
        btnRefresh = new JButton();

        // The label sits at row 0, column 0 and the refresh button at row 0, column 1; the mail
        // list fills row 1 across both columns, and the apply button sits at row 2.
        setMinimumSize(new Dimension(10, 30));
        setPreferredSize(new Dimension(300, 100));
        setLayout(new GridBagLayout());

        btnApply.setFont(THEMIS.fontButton);
        btnApply.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnApply, org.openide.util.NbBundle.getMessage(EmailSyncPanel.class, "EmailSyncPanel.btnApply.text")); // NOI18N
        btnApply.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnApplyActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnApply, gridBagConstraints);

        jPanel3.setLayout(new BorderLayout());

        // A unit increment of 16 pixels makes each wheel or arrow step move the mail list by a
        // useful amount rather than a single pixel.
        panelMailsScroll.getVerticalScrollBar().setUnitIncrement(16);

        // PAGE_AXIS stacks the mail rows top to bottom in the order they are added.
        panelMails.setLayout(new BoxLayout(panelMails, BoxLayout.PAGE_AXIS));
        panelMailsScroll.setViewportView(panelMails);

        jPanel3.add(panelMailsScroll, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        // Fill BOTH with weights of 1.0 gives the mail list all extra space when the panel grows,
        // while the label and buttons keep their natural size.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        add(jPanel3, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(EmailSyncPanel.class, "EmailSyncPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        btnRefresh.setFont(THEMIS.fontButton);
        btnRefresh.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/refresh24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRefresh, org.openide.util.NbBundle.getMessage(EmailSyncPanel.class, "EmailSyncPanel.btnRefresh.text")); // NOI18N
        btnRefresh.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRefreshActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnRefresh, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnRefreshActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRefreshActionPerformed
        readEmails();
    }//GEN-LAST:event_btnRefreshActionPerformed

    /**
     * Returns the localized today or yesterday text plus a 12-hour time when the date falls on one
     * of those days, and the full time and date form otherwise; a mail sent at 14:05 today yields
     * the today text, a space and 02:05 PM.
     */
    public static String formatToYesterdayOrToday(Date dateTime) {
        // Date and time format
        String dateString = new SimpleDateFormat("hh:mma MMM d, yyyy").format(dateTime);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Adding -1 to DATE rolls back across month and year ends, so yesterday is right on the
        // first day of a month or year.
        yesterday.add(Calendar.DATE, -1);

        DateFormat timeFormatter = new SimpleDateFormat("hh:mm a");

        // Year and day-of-year are compared together, so the same calendar day in another year
        // does not match; on the first day of a year, yesterday carries the previous year and its
        // last day, so that mail still gets the yesterday text.
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            // The label comes from the current project's resource texts, so a project must be
            // loaded in ThemisApplication; a time later than today matches neither branch and
            // falls to the full form.
            return ThemisApplication.getInstance().getProject().getResourceText("time.today") + " " + timeFormatter.format(dateTime);
        } else if (calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return ThemisApplication.getInstance().getProject().getResourceText("time.yesterday") + " " + timeFormatter.format(dateTime);
        } else {
            return dateString;
        }
    }

    private void btnApplyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnApplyActionPerformed
        applyEmails();
    }//GEN-LAST:event_btnApplyActionPerformed

    /**
     * Fixed code that names this panel for the dialog system.
     */
    @Override
    public String getDialogCode() {
        return "emailsync";
    }

    @Override
    public Dimension getPanelSize() {
        // Preferred and minimum size are both 400 by 500.
        return new Dimension(400, 500);
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(400, 500);
    }
}

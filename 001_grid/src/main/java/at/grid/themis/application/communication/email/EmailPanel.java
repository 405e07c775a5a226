/*
 * Shows one email as a fixed-height row with a selection checkbox, sender, subject and time
 * labels, and an open button. Clicking the row selects it and clears the checkboxes of its sibling
 * panels in the same container, so only one row is marked at a time. A double click or the button
 * loads the message by its UID through the shared ImapMessageLoader on a background thread under a
 * progress dialog. The viewer dialog or a warning is then shown on the event thread. The
 * constructor must run initComponents before setContent, because the labels it fills are created
 * there.
 */
package at.grid.themis.application.communication.email;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.util.Email;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.mail.MessagingException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

import org.netbeans.api.progress.BaseProgressUtils;

/**
 * Swing component for representing and interacting with Emails.
 * 
 */
public class EmailPanel extends JPanel {
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/communication/email/Bundle");
    private long obsId = -1;

    /** Imap message loader used to load the emails */
    private ImapMessageLoader messageLoader;
    /**
     * UID handed to messageLoader.saveMessage when this email is opened; it is fixed at
     * construction.
     */
    private long messageUID;

    /** Creates new form EmailPanel */
    public EmailPanel(String date, String subject, String sender, long obsId, long messageUID, ImapMessageLoader messageLoader) throws IOException, MessagingException {
        // Must come first: setContent below writes into the labels that this call creates, and
        // they are null until then.
        initComponents();

        this.messageLoader = messageLoader;

        // Swing reports a double click as a click with count 1 followed by one with count 2, so a
        // double click first selects this row and then opens the email.
        addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent e)
            {
               if (e.getClickCount() == 2)
               {
                   // The open handler never reads its event, so passing null is enough here.
                   readEmailActionPerformed(null);
               }
               else
               {
                   setSelection();

               }

            }
        });
        this.obsId = obsId;
        this.messageUID = messageUID;
        setContent(date, subject, sender, obsId);

        new DragScrollHandler(this);
    }

    /**
     * Replaces the placeholder texts loaded from the bundle in initComponents; it can be called
     * again later to refresh the row.
     */
    public void setContent(String date, String subject, String sender, long obsId)
    {
         lblSender.setText(sender);
         lblSubject.setText(subject);
         lblTime.setText(date);
    }

    /** Auxiliary method for setting that this email is selected and
     * also set all other visible emails to unselected
    */
    public void setSelection()
    {
            // Requires that the panel has already been added to a container, because getParent()
            // is dereferenced here. Only siblings that are EmailPanels are touched.
            Component[] components =  this.getParent().getComponents();
            for (Component c : components)
            {
                if (c instanceof EmailPanel)
                {
                    ((EmailPanel)c).setSelectCheckbox(false);
                }
            }

            // Done after the loop, because the loop also clears this panel's own checkbox. Each
            // change also fires the item listener, which repaints the background.
            chkSelection.setSelected(true);
    }

    public void setSelectCheckbox(boolean flag)
    {
        chkSelection.setSelected(flag);
    }

    private void updateSelection()
    {
        if (chkSelection.isSelected())
        {

        }
    }

    /**
     * Reports the checkbox state, so a row ticked by hand counts the same as one selected by a
     * click.
     */
    public boolean isSelected()
    {
        return chkSelection.isSelected();
    }

    /** Associated Observation Id*/
    public long getObsId(){
        return obsId;
    }

    /**
     Corresponding message UID
     */
    public long getMessageUID(){
        return messageUID;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        lblSubject = new JLabel();
        lblTime = new JLabel();
        lblSender = new JLabel();
        panelStatus = new JPanel();
        chkSelection = new JCheckBox();
        readEmail = new JButton();

        // Setting the maximum width to Integer.MAX_VALUE while fixing the height at 50 lets rows
        // stretch to the list width without growing taller.
        setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        setMinimumSize(new Dimension(174, 50));
        setPreferredSize(new Dimension(174, 50));
        setLayout(new GridBagLayout());

        lblSubject.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblSubject, org.openide.util.NbBundle.getMessage(EmailPanel.class, "EmailPanel.lblSubject.text")); // NOI18N
        // Column 0 holds the checkbox spanning both rows. Row 0 holds the subject across columns 2
        // and 3, row 1 holds the sender in column 2 and the time in column 3, and column 4 holds
        // the button. Only the subject has weightx 1, so it absorbs all extra width.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        add(lblSubject, gridBagConstraints);

        lblTime.setFont(THEMIS.fontLabel);
        lblTime.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/time-16.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblTime, org.openide.util.NbBundle.getMessage(EmailPanel.class, "EmailPanel.lblTime.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        add(lblTime, gridBagConstraints);

        lblSender.setFont(THEMIS.fontLabel);
        lblSender.setHorizontalAlignment(SwingConstants.RIGHT);
        lblSender.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/contacts-16.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblSender, org.openide.util.NbBundle.getMessage(EmailPanel.class, "EmailPanel.lblSender.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        add(lblSender, gridBagConstraints);

        // At 46 by 46 the status area fits inside the 50 pixel row height together with the raised
        // border.
        panelStatus.setMinimumSize(new Dimension(46, 46));
        panelStatus.setPreferredSize(new Dimension(46, 46));
        panelStatus.setLayout(new BorderLayout());

        org.openide.awt.Mnemonics.setLocalizedText(chkSelection, org.openide.util.NbBundle.getMessage(EmailPanel.class, "EmailPanel.chkSelection.text")); // NOI18N
        chkSelection.setHorizontalAlignment(SwingConstants.CENTER);
        chkSelection.setHorizontalTextPosition(SwingConstants.CENTER);
        chkSelection.setMaximumSize(new Dimension(46, 46));
        chkSelection.setMinimumSize(new Dimension(46, 46));
        chkSelection.setPreferredSize(new Dimension(46, 46));
        // Every change of the checkbox, whether by the user or by setSelection, passes through
        // here and so updates the row colour.
        chkSelection.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkSelectionItemStateChanged(evt);
            }
        });
        panelStatus.add(chkSelection, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(panelStatus, gridBagConstraints);

        readEmail.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/email-open24.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(readEmail, org.openide.util.NbBundle.getMessage(EmailPanel.class, "EmailPanel.readEmail.text")); // NOI18N
        readEmail.setMargin(new Insets(2, 2, 2, 2));
        readEmail.setMaximumSize(new Dimension(40, 40));
        readEmail.setMinimumSize(new Dimension(40, 40));
        readEmail.setPreferredSize(new Dimension(40, 40));
        readEmail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                readEmailActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(readEmail, gridBagConstraints);
    }//GEN-END:initComponents

    private void chkSelectionItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkSelectionItemStateChanged
        // A selected row turns light gray, and any other row gets the neutral grey (240,240,240).
        setBackground(chkSelection.isSelected() ? Color.LIGHT_GRAY : new Color(240,240,240));
    }//GEN-LAST:event_chkSelectionItemStateChanged

    /** Handles open email action*/
    private void readEmailActionPerformed(ActionEvent evt) {//GEN-FIRST:event_readEmailActionPerformed

        // Run this operation in background and load the email asynchronously
        Runnable runner = new Runnable()
        {
            // This runs off the event thread, so the IMAP fetch does not freeze the UI;
            // saveMessage returns null when loading fails.
            public void run()
            {
                    final Email loaded = EmailPanel.this.messageLoader.saveMessage(messageUID);
                   // Swing components may only be touched on the event dispatch thread, so the
                   // result is handed back through invokeLater.
                   SwingUtilities.invokeLater(new Runnable(){
                                        public void run()
                                        {
                                            if (loaded!=null)
                                            {
                                                     ViewEmailPanel.showDialog(loaded);
                                            } else
                                            {
                                                // The argument is a message key rather than display
                                                // text, which the Dialogs helper resolves.
                                                Dialogs.getInstance().showWarningDialog("error.email.loading");
                                            }

                                        }
                    });

            }

        };


        // NetBeans runs the runnable in the background while a progress dialog shows the project's
        // localized "email.loading.text". The dialog can close before the invokeLater result above
        // is shown.
        BaseProgressUtils.showProgressDialogAndRun(runner, ThemisApplication.getInstance().getProject().getResourceText("email.loading.text"));

    }//GEN-LAST:event_readEmailActionPerformed

    private JCheckBox chkSelection;
    private JLabel lblSender;
    private JLabel lblSubject;
    private JLabel lblTime;
    private JPanel panelStatus;
    private JButton readEmail;
}

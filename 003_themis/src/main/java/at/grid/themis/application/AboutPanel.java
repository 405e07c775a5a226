package at.grid.themis.application;

import at.grid.themis.fx.libraries.LibrariesFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;

/**
 * Every component field is assigned only in initComponents, so any method that touches them must
 * run after it.
 */
public class AboutPanel extends JPanel {

    private JButton btnLizenzen;
    private JPanel jPanel1;
    private JLabel lblCopyright;
    private JLabel lblLizenzen;
    private JLabel lblLogo;
    private JLabel lblMail;
    private JLabel lblMail1;
    private JLabel lblPhone;
    private JLabel lblPhone1;
    private JLabel lblQRcode;
    private JLabel lblVersion;
    private JLabel lblWebsite;
    private JLabel lblWebsite1;


    public AboutPanel() {
        // Order matters: populate dereferences the labels created here, so calling it first would
        // throw a NullPointerException. Running it second also lets its computed texts overwrite
        // the placeholder bundle texts set in initComponents.
        initComponents();
        populate();
    }

    private void populate() {
        // The end year is read in the application's own time zone and locale rather than the JVM
        // defaults. Around New Year the year shown therefore follows that zone.
        Calendar cal = Calendar.getInstance(ThemisApplication.getInstance().getTimeZone(), ThemisApplication.getInstance().getLocale());
        cal.setTime(new Date());
        int y = cal.get(Calendar.YEAR);
        // The text must start with <html> for Swing to render it as HTML. Otherwise &copy; would
        // show literally.
        lblCopyright.setText("<html>Copyright &copy; 2010 - " + y + " Example Corp</html>");
        // Replaces the bundle text set for lblVersion in initComponents with the project's version
        // constant.
        lblVersion.setText("THEMIS Version " + ThemisProject.VERSION);
        String url = "http://www.vendor.example";
        // A JLabel only renders the href as styled link text and never follows it. The actual
        // target of a click is whatever string the mouse listener below receives.
        lblWebsite.setText("<html><a href=\"http://www.vendor.example\">www.vendor.example</a></html>");
        // The listener reacts to a click anywhere on the label, not just on the underlined text.
        // The hand cursor marks the whole label as clickable.
        lblWebsite.setCursor(new Cursor(Cursor.HAND_CURSOR));
        lblWebsite.addMouseListener(getMouseListenerOpenURL(url));
        // This mailto URI, with its subject query, is what a click on the mail label hands to the
        // desktop, regardless of the href in the label text.
        String urlMail = "mailto:info@vendor.example?subject=THEMIS_6.3";
        lblMail.setText("<html><a href=\"http://www.vendor.example\">info@vendor.example</a></html>");
        lblMail.setCursor(new Cursor(Cursor.HAND_CURSOR));
        lblMail.addMouseListener(getMouseListenerOpenURL(urlMail));

    }


    /**
     * Each call returns a new adapter bound to its own url. Website and mail labels therefore
     * share the code but not the target.
     */
    private MouseAdapter getMouseListenerOpenURL(final String url) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // The URI is parsed on every click, not once at setup. A malformed string or a
                    // failed launch is caught here, so the click has no effect instead of throwing
                    // out of the event handler.
                    Desktop.getDesktop().browse(new URI(url));
                } catch (IOException | URISyntaxException e1) {
                }
            }
        };
    }

    private void initComponents() {

        lblLogo = new JLabel();
        lblQRcode = new JLabel();
        jPanel1 = new JPanel();
        lblVersion = new JLabel();
        lblCopyright = new JLabel();
        lblPhone = new JLabel();
        lblPhone1 = new JLabel();
        lblMail1 = new JLabel();
        lblMail = new JLabel();
        lblWebsite1 = new JLabel();
        lblWebsite = new JLabel();
        lblLizenzen = new JLabel();
        btnLizenzen = new JButton();

        // Outer grid: the logo sits at cell (0,0), the QR code at (1,0) spanning two rows, and the
        // nested info panel at (0,1) beneath the logo.
        setLayout(new GridBagLayout());

        lblLogo.setHorizontalAlignment(SwingConstants.LEFT);
        lblLogo.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/themis-logo-4c.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblLogo, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblLogo.text")); // NOI18N
        lblLogo.setToolTipText(NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblLogo.toolTipText")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // RELATIVE makes the logo occupy rows up to the next-to-last one, leaving the bottom row
        // of column 0 to the info panel.
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The logo and the QR code both have weightx 1.0, so extra width is split evenly between
        // the two columns.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(25, 25, 25, 25);
        add(lblLogo, gridBagConstraints);

        lblQRcode.setHorizontalAlignment(SwingConstants.RIGHT);
        lblQRcode.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/themis_qrcode.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblQRcode, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblQRcode.text")); // NOI18N
        lblQRcode.setToolTipText(NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblQRcode.toolTipText")); // NOI18N
        // Fixing minimum and maximum at 150 by 150 keeps the QR image cell from shrinking or
        // growing with the dialog.
        lblQRcode.setMaximumSize(new Dimension(150, 150));
        lblQRcode.setMinimumSize(new Dimension(150, 150));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        // Only the QR cell has a vertical weight, so it absorbs extra height. This keeps the info
        // panel, anchored NORTHWEST, pinned to the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblQRcode, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        lblVersion.setFont(THEMIS.fontSubheading);
        // Light grey so the version line reads as a subheading under the logo rather than as body
        // text.
        lblVersion.setForeground(new Color(174, 174, 174));
        org.openide.awt.Mnemonics.setLocalizedText(lblVersion, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblVersion.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblVersion, gridBagConstraints);

        lblCopyright.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblCopyright, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblCopyright.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblCopyright, gridBagConstraints);

        lblPhone.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblPhone, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblPhone.text")); // NOI18N
        // The bold caption has no REMAINDER, so the next component, the value with REMAINDER,
        // lands in the same row. Each caption/value pair (phone, mail, website) thereby forms a
        // two-column row.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblPhone, gridBagConstraints);

        lblPhone1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblPhone1, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblPhone1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblPhone1, gridBagConstraints);

        lblMail1.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblMail1, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblMail1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblMail1, gridBagConstraints);

        lblMail.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblMail, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblMail.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblMail, gridBagConstraints);

        lblWebsite1.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblWebsite1, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblWebsite1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblWebsite1, gridBagConstraints);

        lblWebsite.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblWebsite, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblWebsite.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblWebsite, gridBagConstraints);

        lblLizenzen.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLizenzen, NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblLizenzen.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The larger top inset of 15 sets the licence text apart from the contact rows above.
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        jPanel1.add(lblLizenzen, gridBagConstraints);

        btnLizenzen.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnLizenzen, NbBundle.getMessage(AboutPanel.class, "AboutPanel.btnLizenzen.text")); // NOI18N
        btnLizenzen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnLizenzenActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The zero top inset keeps the button close to the licence text, and the left inset of 25
        // indents it under that text.
        gridBagConstraints.insets = new Insets(0, 25, 5, 5);
        jPanel1.add(btnLizenzen, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        // NORTHWEST keeps the info block in the top-left of its cell even when the row gains extra
        // height from the QR cell's weighty.
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 25, 5, 5);
        add(jPanel1, gridBagConstraints);
    }

    private void btnLizenzenActionPerformed(ActionEvent evt) {
        // A fresh libraries panel is built on each click. populate's return value is cast back to
        // LibrariesFxPanel so that showAsSwingDialog can be called on it.
        LibrariesFxPanel fx = (LibrariesFxPanel) new LibrariesFxPanel().populate();
        // The main window returned by THEMIS is passed as the dialog's owner, so the libraries
        // view is shown over it.
        fx.showAsSwingDialog(THEMIS.getMainWindow());
    }
}

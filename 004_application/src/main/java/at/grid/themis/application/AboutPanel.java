package at.grid.themis.application;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.libraries.LibrariesFxPanel;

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

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Übersicht des Programms.
 *
 */
public class AboutPanel extends javax.swing.JPanel {

	/**
	 * Widgets created in initComponents; all of them stay null until it has run, so nothing may
	 * touch them earlier.
	 */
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

	/**
	 * Creates new form AboutPanel
	 */
	public AboutPanel() {
		// Must run before populate, which sets text and listeners on labels that initComponents
		// creates.
		initComponents();

		populate();
	}

	private void populate() {
		// The calendar uses the application's own time zone and locale, so the year shown follows
		// the application's settings rather than the JVM defaults.
		Calendar cal = Calendar.getInstance(ThemisApplication.getInstance().getTimeZone(), ThemisApplication.getInstance().getLocale());
		cal.setTime(new Date());
		int y = cal.get(Calendar.YEAR);

		lblCopyright.setText("<html>Copyright &copy; 2010 - " + y + " Sample Vendor Ltd</html>");
		lblVersion.setText("THEMIS Version " + ThemisProject.VERSION);
		String url = "http://www.vendor.example";
		// Wrapping the text in an HTML anchor only gives the label link styling; the actual
		// navigation comes from the mouse listener added below.
		lblWebsite.setText("<html><a href=\"" + url + "\">www.vendor.example</a></html>");
		lblWebsite.setCursor(new Cursor(Cursor.HAND_CURSOR));
		lblWebsite.addMouseListener(getMouseListenerOpenURL(url));

		// A mailto URI whose query part presets the mail subject when the desktop mail handler
		// opens it.
		String urlMail = "mailto:info@vendor.example?subject=THEMIS_6.0";
		lblMail.setText("<html><a href=\"" + url + "\">info@vendor.example</a></html>");
		lblMail.setCursor(new Cursor(Cursor.HAND_CURSOR));
		lblMail.addMouseListener(getMouseListenerOpenURL(urlMail));

	}

	/**
	 * Returns a new listener per call that captures the given URL; on every click it parses the
	 * string into a URI and asks the platform desktop to open it. URI syntax and I/O failures are
	 * caught inside the listener, so a click that fails gives the user no feedback.
	 */
	private MouseAdapter getMouseListenerOpenURL(String url) {
		return new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI(url));
				} catch (IOException | URISyntaxException e1) {

				}
			}

		};

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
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

		setLayout(new GridBagLayout());

		lblLogo.setHorizontalAlignment(SwingConstants.LEFT);
		// Icons are loaded from the classpath relative to the application's media package.
		lblLogo.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/themis-logo-4c.png"))); // NOI18N
		org.openide.awt.Mnemonics.setLocalizedText(lblLogo, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblLogo.text")); // NOI18N
		lblLogo.setToolTipText(org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblLogo.toolTipText")); // NOI18N
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// RELATIVE makes the logo the next-to-last cell in column 0, leaving row 1 of that column
		// for the info panel.
		gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(25, 25, 25, 25);
		add(lblLogo, gridBagConstraints);

		lblQRcode.setHorizontalAlignment(SwingConstants.RIGHT);
		lblQRcode.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/themis_qrcode.gif"))); // NOI18N
		org.openide.awt.Mnemonics.setLocalizedText(lblQRcode, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblQRcode.text")); // NOI18N
		lblQRcode.setToolTipText(org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblQRcode.toolTipText")); // NOI18N
		// Equal minimum and maximum sizes keep the QR code at 150 by 150 pixels however the layout
		// resizes.
		lblQRcode.setMaximumSize(new Dimension(150, 150));
		lblQRcode.setMinimumSize(new Dimension(150, 150));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		// Spanning two rows lets the QR code sit beside both the logo and the info panel in column
		// 1.
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(lblQRcode, gridBagConstraints);

		jPanel1.setLayout(new GridBagLayout());

		lblVersion.setFont(THEMIS.fontSubheading);
		lblVersion.setForeground(new Color(174, 174, 174));
		org.openide.awt.Mnemonics.setLocalizedText(lblVersion, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblVersion.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		// REMAINDER ends the grid row after this cell, so the version line stands alone in the
		// info panel.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(lblVersion, gridBagConstraints);

		lblCopyright.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(lblCopyright, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblCopyright.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(lblCopyright, gridBagConstraints);

		// The bold labels without REMAINDER act as captions; each shares its row with the plain
		// value label added next, which does end the row. Phone pairs with lblPhone1, while mail
		// and website pair in the reverse naming order, with lblMail1 and lblWebsite1 as captions.
		lblPhone.setFont(THEMIS.fontLabelBold);
		org.openide.awt.Mnemonics.setLocalizedText(lblPhone, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblPhone.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(lblPhone, gridBagConstraints);

		lblPhone1.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(lblPhone1, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblPhone1.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(lblPhone1, gridBagConstraints);

		lblMail1.setFont(THEMIS.fontLabelBold);
		org.openide.awt.Mnemonics.setLocalizedText(lblMail1, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblMail1.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(lblMail1, gridBagConstraints);

		lblMail.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(lblMail, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblMail.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(lblMail, gridBagConstraints);

		lblWebsite1.setFont(THEMIS.fontLabelBold);
		org.openide.awt.Mnemonics.setLocalizedText(lblWebsite1, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblWebsite1.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(lblWebsite1, gridBagConstraints);

		lblWebsite.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(lblWebsite, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblWebsite.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(lblWebsite, gridBagConstraints);

		lblLizenzen.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(lblLizenzen, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.lblLizenzen.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// The larger top inset of 15 separates the licence section from the contact rows above it.
		gridBagConstraints.insets = new Insets(15, 5, 5, 5);
		jPanel1.add(lblLizenzen, gridBagConstraints);

		btnLizenzen.setFont(THEMIS.fontButton);
		org.openide.awt.Mnemonics.setLocalizedText(btnLizenzen, org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.btnLizenzen.text")); // NOI18N
		// Forwards button clicks to btnLizenzenActionPerformed, which builds the dialog on demand.
		btnLizenzen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnLizenzenActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// A left inset of 25 indents the button under the licence label.
		gridBagConstraints.insets = new Insets(0, 25, 5, 5);
		jPanel1.add(btnLizenzen, gridBagConstraints);

		// The whole info panel goes into column 0, row 1 of the outer grid, below the logo and
		// left of the QR code.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 25, 5, 5);
		add(jPanel1, gridBagConstraints);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Builds a fresh 960 by 500 dialog on every click, parented to the main window from THEMIS, so
	 * each click gives a new dialog instance.
	 */
	private void btnLizenzenActionPerformed(ActionEvent evt) {
		JavaFxSwingDialog dlg = new JavaFxSwingDialog("librariespanel", 960, 500).setParentFrame(THEMIS.getMainWindow());
		LibrariesFxPanel fx = new LibrariesFxPanel();
    // The close action captures dlg, so the dialog must exist before the panel is configured; when
    // triggered it closes the dialog and returns false to the panel.
    fx.setCloseAction(() -> {
      dlg.close();
      return false;
    });
		// The content is set before show so the dialog is displayed with the libraries panel
		// already in place.
		dlg.setContent(fx).show();
	}
}

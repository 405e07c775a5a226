/*
 * Shows the current license state in a Swing panel and lets the user change it. The user can
 * activate a standard key, point at a floating-license server, load a license file, copy the
 * machine info or deactivate. populatePanel reads the saved license type and the shared license
 * object and fills the fields and the color-coded status. Each action handler first changes the
 * application configuration and that license object, then fires LICENSE_CHANGED and calls
 * populatePanel again so the view matches the new state. initComponents must run before
 * populatePanel, because populatePanel writes into the widgets that initComponents creates.
 */
package at.grid.themis.application.license;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.ValidationStatus;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * The panel registers itself as an AncestorListener in populatePanel, but all three ancestor
 * callbacks at the end of the class have empty bodies.
 */
public class ThemisLicensePanel extends javax.swing.JPanel implements AncestorListener
{
	/**
	 * Both singletons are captured once, when the panel is built. Activation, deactivation and
	 * file loading all change this same license object, and populatePanel reads its state back
	 * from it.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisLicense lic=THEMIS.getLicense();
	/**
	 * These two constants have two roles: they are the combo-box indexes of fldLicenseType and the
	 * values stored under the "license.type" setting. They only work because the combo model lists
	 * the standard entry first and the floating entry second.
	 */
	private static int LICENSE_FILE=0;
	private static int FLOATING_SERVER=1;

	/**
	 * Creates new panel
	 */
	public ThemisLicensePanel()
	{
		// The order matters: populatePanel sets text, visibility and the combo selection on fields
		// that only exist after initComponents, so swapping these calls fails with a
		// NullPointerException.
		initComponents();
		populatePanel();
	}

	/**
	 * Builds a fresh panel and wraps it in a JOptionPane dialog whose only button is the localized
	 * "close" text. JOptionPane.createDialog returns a modal dialog, so setVisible blocks until
	 * the user closes it. The chosen option is never read, because every change takes effect
	 * inside the panel's own handlers.
	 */
	public static void showDialog()
	{
		ThemisLicensePanel panel= new ThemisLicensePanel();
		String[] options= {
			ThemisApplication.getInstance().getProject().getResourceText("dialog.close")
		};
		// Because a custom options array is passed, its single entry replaces the buttons that
		// YES_NO_OPTION would otherwise give.
		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[0]);
		JDialog dlg=pane.createDialog(null, ResourceBundle.getBundle("at/grid/themis/application/license/Bundle").getString("LicenseManagerAction.licensemanager.text"));
		THEMIS.setDialogIcon(dlg);
		THEMIS.setAssistantMoveListener(dlg);
		dlg.setVisible(true);
	}


	/**
	 * Refreshes every field from the configuration and the license object. It is called on
	 * construction and again after each activate, deactivate or file load. The status is first
	 * reset to red "invalid" and then overwritten from the validation and activation status. When
	 * there is no license object the method returns early, so that default status stays and the
	 * info area keeps the computer info.
	 */
	private void populatePanel()
	{
		addAncestorListener(this);
		fldLicenseInfo.setText(lic.getComputerInfo());
		// The deactivate button is shown only when the license has the "deactivate" module.
		// Otherwise it stays hidden whatever the validation result.
		btnDeactivate.setVisible(lic.hasModule("deactivate"));

		// An unset setting falls back to LICENSE_FILE, which is 0. A non-numeric value throws
		// NumberFormatException, and any number other than 0 or 1 makes setSelectedIndex below
		// throw IllegalArgumentException.
		int licensetype=Integer.parseInt(ThemisApplication.getInstance().getConfiguration("license.type", Integer.toString(LICENSE_FILE)));
		String floatingServer="";
		if (licensetype==FLOATING_SERVER) {
			floatingServer=ThemisApplication.getInstance().getConfiguration("license.floating-server");
			// The stored server string is split on colons. For example "server:1234" gives a host
			// field of "server" and a port field of "1234", while "server" alone gives an empty
			// port field. In standard mode both fields keep whatever text they already had.
			String serverAndPort[]=floatingServer.split(":");
			fldFloatingServer.setText(serverAndPort[0]);
			if (serverAndPort.length>1)
				fldFloatingPort.setText(serverAndPort[1]);
			else
				fldFloatingPort.setText("");
		}
		// Changing the selection fires fldLicenseTypeItemStateChanged, which also shows or hides
		// the file and viewer buttons. If the index does not change, no event fires, so the two
		// panels are set directly below as well.
		fldLicenseType.setSelectedIndex(licensetype);
		panelFloatingLicense.setVisible(licensetype==FLOATING_SERVER);
		panelStandardLicense.setVisible(licensetype==LICENSE_FILE);

		//License status
		ThemisProject project = app.getProject();
		// This red "invalid" text is the default for every case that does not overwrite it: a
		// missing license object, LICENSE_MAINTENANCE_EXPIRED, and any activation status the inner
		// switch does not list.
		fldStatus.setText(project.getResourceText("license.invalid"));
		fldStatus.setBackground(Color.RED);

		//License details
		License license=lic.getL4jLicense();
		if (license==null) {
			return;
		}
		LicenseText licenseText=license.getLicenseText();
		String liecenseKey=lic.getLicenseKey();
		// The stored key is copied in only while the key field is empty. Repeated calls after an
		// activation therefore never overwrite what the user typed.
		if ("".equals(fldKey.getText()))
			fldKey.setText(liecenseKey);

		ValidationStatus validationStatus=license.getValidationStatus();
		ActivationStatus activationStatus=license.getActivationStatus();

		// The activation status is looked at only when validation gives LICENSE_VALID. Green means
		// usable (activated or activation not needed), yellow means activation is still needed,
		// orange means expired, and red covers all other problems.
		switch (validationStatus) {
			case LICENSE_VALID:
				switch (activationStatus) {
					case ACTIVATION_REQUIRED:
						fldStatus.setText(project.getResourceText("license.activation.required"));
						fldStatus.setBackground(Color.YELLOW);
						break;
					case ACTIVATION_NOT_REQUIRED:
						fldStatus.setText(project.getResourceText("license.activation.not-required"));
						fldStatus.setBackground(Color.GREEN);
						break;
					case ACTIVATION_COMPLETED:
						fldStatus.setText(project.getResourceText("license.activated"));
						fldStatus.setBackground(Color.GREEN);
						break;
					case ALREADY_ACTIVATED_ON_ANOTHER_COMPUTER:
						fldStatus.setText(project.getResourceText("license.activation.other"));
						fldStatus.setBackground(Color.RED);
						break;
					case MULTIPLE_ACTIVATION_LIMIT_REACHED:
						fldStatus.setText(project.getResourceText("license.activation.max-reached"));
						fldStatus.setBackground(Color.RED);
						break;
					case ACTIVATION_SERVER_CONNECTION_ERROR:
						fldStatus.setText(project.getResourceText("license.server.no-connection"));
						fldStatus.setBackground(Color.RED);
						break;
					case LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER:
						fldStatus.setText(project.getResourceText("license.not-found"));
						fldStatus.setBackground(Color.RED);
						break;

				}
				break;
			case LICENSE_INVALID:
				fldStatus.setText(project.getResourceText("license.invalid"));
				fldStatus.setBackground(Color.RED);
				break;
			case LICENSE_EXPIRED:
				fldStatus.setText(project.getResourceText("license.expired"));
				fldStatus.setBackground(Color.ORANGE);
				break;
			// No branch body, so the red "invalid" default set above stays on screen.
			case LICENSE_MAINTENANCE_EXPIRED:
				break;
			case INCORRECT_SYSTEM_TIME:
				fldStatus.setText(project.getResourceText("license.invalid.systemtime"));
				fldStatus.setBackground(Color.RED);
				break;
			case MISMATCH_HARDWARE_ID:
				fldStatus.setText(project.getResourceText("license.invalid.hardwareid"));
				fldStatus.setBackground(Color.RED);
				break;
			case MISMATCH_PRODUCT_ID:
				fldStatus.setText(project.getResourceText("license.invalid.productid"));
				fldStatus.setBackground(Color.RED);
				break;
			case MISMATCH_PRODUCT_EDITION:
				fldStatus.setText(project.getResourceText("license.invalid.productedition"));
				fldStatus.setBackground(Color.RED);
				break;
			case MISMATCH_PRODUCT_VERSION:
				fldStatus.setText(project.getResourceText("license.invalid.productversion"));
				fldStatus.setBackground(Color.RED);
				break;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				fldStatus.setText(app.getProject().getResourceText("license.floating-all-in-use", app.getLocale()));
				fldStatus.setBackground(Color.RED);
				break;
			default:
				// Unknown validation statuses show the long invalid text followed by the enum
				// constant's name, so the raw status is visible for diagnosis.
				fldStatus.setText(project.getResourceText("license.invalid.long")+validationStatus);
				fldStatus.setBackground(Color.RED);
		}
		// When the library returns no license text, the expiry date is shown blank rather than
		// keeping a date from an earlier call.
		if (licenseText != null)
			fldDate.setText(Util.formatDate(licenseText.getLicenseExpireDate(), Util.DATE_READ, app.getTimeZone()));
		else
			fldDate.setText("");

		// Swaps the plain computer info for the license status text, which is also what the copy
		// button sends.
		fldLicenseInfo.setText(lic.displayLicenseStatus());
	}

	/**
	 * Runs the whole activation inside a NetBeans progress dialog captioned with the "activating
	 * license" text. Standard mode validates the key and activates it; floating mode stores the
	 * server address and activates against it. Both paths then refresh the license details and
	 * repopulate the panel.
	 */
	private void activateLicense()
	{
		BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
			@Override
			public void run() {
				if (fldLicenseType.getSelectedIndex()==LICENSE_FILE) {
					// An empty or whitespace-only key stops here with an info dialog, before the
					// configuration or the license object is touched.
					if ("".equals(fldKey.getText().trim())) {
						app.getDialog().showInfoDialog(app.getProject().getResourceText("license.no-key", app.getLocale()));
						return;
					}
					String key=fldKey.getText().trim();
					boolean problemWithKey=false;
					// The format check accepts exactly five groups of five characters joined by
					// dashes: 5×5 + 4 = 29 characters, with dashes at indexes 5, 11, 17 and 23.
					// The characters inside each group are not checked, and a key of any other
					// length is rejected.
					if (key.length() == 29) {
						if ("-".equals(String.valueOf(key.charAt(5))) && "-".equals(String.valueOf(key.charAt(11)))
								&& "-".equals(String.valueOf(key.charAt(17))) && "-".equals(String.valueOf(key.charAt(23)))) {
							//good case key has ok format
						} else
							problemWithKey=true;
					} else
						problemWithKey=true;
					if (problemWithKey) {
						app.getDialog().showWarningDialog(app.getProject().getResourceText("license.problem-with-key.text", app.getLocale()));
						return;
					}
					// The configuration is switched to standard before the key is stored and
					// activation runs, so activation happens under the standard setting.
					ThemisApplication.getInstance().setStandardLicense();
					lic.setLicenseKey(key);
					lic.activateLicense();
					// After a failed activation, the server connection check decides which of two
					// error message keys is shown. These keys are passed unresolved, unlike the
					// info dialogs above.
					if (!lic.isActivated()) {
						if (lic.checkConnectionToLicenseServer())
							app.getDialog().showErrorDialog("license.no-connection");
						else
							app.getDialog().showErrorDialog("license.no-activation");
					}
				} else {
					//floating server
					ThemisApplication.getInstance().setFloatingLicense(fldFloatingServer.getText().trim()+":"+fldFloatingPort.getText().trim());
					// The floating branch stores the trimmed server and port joined by a colon,
					// the same form that populatePanel splits. Neither value is checked, so two
					// empty fields are stored as ":".
					lic.activateLicense();
				}
				// The library details are refreshed before LICENSE_CHANGED is fired and the panel
				// is repopulated. Without this, other listeners and populatePanel would read the
				// status from before activation.
				lic.updateL4jLicenseDetails();
				app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
				populatePanel();
				License lic2=lic.getL4jLicense();
				ValidationStatus val=null;
				if (lic2 != null)
					val=lic2.getValidationStatus();
			}
		}, app.getProject().getResourceText("progress.activating-license"));
	}

	/**
	 * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this method is always regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jPanel2 = new JPanel();
		jLabel8 = new JLabel();
		fldLicenseType = new JComboBox<>();
		panelFloatingLicense = new JPanel();
		lblFloatingServer = new JLabel();
		fldFloatingServer = new JTextField();
		fldFloatingPort = new JTextField();
		lblFloatingServer1 = new JLabel();
		panelStandardLicense = new JPanel();
		jLabel10 = new JLabel();
		fldKey = new JTextField();
		jLabel1 = new JLabel();
		fldStatus = new JTextField();
		jLabel9 = new JLabel();
		fldDate = new JTextField();
		jScrollPane1 = new JScrollPane();
		fldLicenseInfo = new JTextArea();
		jPanel3 = new JPanel();
		jPanel1 = new JPanel();
		btnActivateViewer = new JButton();
		btnReadLicensefile = new JButton();
		btnCopy = new JButton();
		btnActivate = new JButton();
		btnDeactivate = new JButton();

		setFont(THEMIS.fontButton);

		jPanel2.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jPanel2.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, THEMIS.fontSubheading)); // NOI18N

		jLabel8.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jLabel8.text")); // NOI18N

		fldLicenseType.setFont(THEMIS.fontList);
		// The entry order here is what makes index 0 LICENSE_FILE and index 1 FLOATING_SERVER;
		// reordering it breaks both the stored setting and the visibility toggling.
		fldLicenseType.setModel(new DefaultComboBoxModel<>( new String[]{app.getProject().getResourceText("license.standard"), app.getProject().getResourceText("license.floating")} ));

		fldLicenseType.setPreferredSize(new java.awt.Dimension(200, 30));
		// Every selection change, whether from the user or from setSelectedIndex in populatePanel
		// and the viewer handler, runs fldLicenseTypeItemStateChanged.
		fldLicenseType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt)
			{
				fldLicenseTypeItemStateChanged(evt);
			}
		});

		lblFloatingServer.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblFloatingServer, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.lblFloatingServer.text")); // NOI18N

		fldFloatingServer.setFont(THEMIS.fontTextfield);
		fldFloatingServer.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldFloatingServer.text")); // NOI18N

		fldFloatingPort.setFont(THEMIS.fontTextfield);
		fldFloatingPort.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldFloatingPort.text")); // NOI18N

		lblFloatingServer1.setFont(THEMIS.fontLabel);
		lblFloatingServer1.setHorizontalAlignment(SwingConstants.RIGHT);
		Mnemonics.setLocalizedText(lblFloatingServer1, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.lblFloatingServer1.text")); // NOI18N

		GroupLayout panelFloatingLicenseLayout = new GroupLayout(panelFloatingLicense);
		panelFloatingLicense.setLayout(panelFloatingLicenseLayout);
		panelFloatingLicenseLayout.setHorizontalGroup(
			panelFloatingLicenseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelFloatingLicenseLayout.createSequentialGroup()
				.addComponent(lblFloatingServer, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(fldFloatingServer)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(lblFloatingServer1, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(fldFloatingPort, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE))
		);
		panelFloatingLicenseLayout.setVerticalGroup(
			panelFloatingLicenseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelFloatingLicenseLayout.createSequentialGroup()
				.addGroup(panelFloatingLicenseLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(lblFloatingServer, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addComponent(fldFloatingServer, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addComponent(fldFloatingPort, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblFloatingServer1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 0, 0))
		);

		jLabel10.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jLabel10.text")); // NOI18N

		fldKey.setFont(THEMIS.fontTextfield);
		fldKey.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldKey.text")); // NOI18N
		// Both the input-method listener and the key listener pass events to handlers whose bodies
		// are empty, so typing in the key field triggers no validation.
		fldKey.addInputMethodListener(new InputMethodListener() {
			public void inputMethodTextChanged(InputMethodEvent evt)
			{
				fldKeyInputMethodTextChanged(evt);
			}
			public void caretPositionChanged(InputMethodEvent evt)
			{
			}
		});
		fldKey.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt)
			{
				fldKeyKeyReleased(evt);
			}
		});

		GroupLayout panelStandardLicenseLayout = new GroupLayout(panelStandardLicense);
		panelStandardLicense.setLayout(panelStandardLicenseLayout);
		panelStandardLicenseLayout.setHorizontalGroup(
			panelStandardLicenseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, panelStandardLicenseLayout.createSequentialGroup()
				.addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(fldKey)
				.addGap(0, 0, 0))
		);
		panelStandardLicenseLayout.setVerticalGroup(
			panelStandardLicenseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelStandardLicenseLayout.createSequentialGroup()
				.addGroup(panelStandardLicenseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addComponent(fldKey, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 0, 0))
		);

		jLabel1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jLabel1.text")); // NOI18N

		// The status and date fields are read-only displays that only populatePanel writes; the
		// status field's background color carries the severity.
		fldStatus.setEditable(false);
		fldStatus.setFont(THEMIS.fontTextfield);
		fldStatus.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldStatus.text")); // NOI18N

		jLabel9.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jLabel9.text")); // NOI18N

		fldDate.setEditable(false);
		fldDate.setFont(THEMIS.fontTextfield);
		fldDate.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldDate.text")); // NOI18N

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(panelFloatingLicense, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(panelStandardLicense, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanel2Layout.createSequentialGroup()
						.addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(fldLicenseType, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(565, Short.MAX_VALUE))
					.addGroup(jPanel2Layout.createSequentialGroup()
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(fldStatus)
							.addComponent(fldDate)))))
		);
		jPanel2Layout.setVerticalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addComponent(fldLicenseType, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
				.addGap(12, 12, 12)
				.addComponent(panelStandardLicense, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(panelFloatingLicense, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addComponent(fldStatus, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addComponent(fldDate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);

		// The info area is read-only and uses a fixed-width font. It holds either the computer
		// info or the license status text, and the copy button reads it.
		fldLicenseInfo.setEditable(false);
		fldLicenseInfo.setColumns(20);
		fldLicenseInfo.setFont(THEMIS.fontTextfieldFixed);
		fldLicenseInfo.setRows(5);
		jScrollPane1.setViewportView(fldLicenseInfo);

		btnActivateViewer.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnActivateViewer, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnActivateViewer.text")); // NOI18N
		btnActivateViewer.setPreferredSize(new java.awt.Dimension(155, 40));
		btnActivateViewer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				btnActivateViewerActionPerformed(evt);
			}
		});

		btnReadLicensefile.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnReadLicensefile, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnReadLicensefile.text")); // NOI18N
		btnReadLicensefile.setPreferredSize(new java.awt.Dimension(205, 40));
		btnReadLicensefile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				btnReadLicensefileActionPerformed(evt);
			}
		});

		btnCopy.setFont(THEMIS.fontButton);
		// The icon is loaded from the classpath. If the resource is missing, getResource returns
		// null and the ImageIcon constructor throws, which stops the panel from being built.
		btnCopy.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
		Mnemonics.setLocalizedText(btnCopy, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnCopy.text")); // NOI18N
		btnCopy.setPreferredSize(new java.awt.Dimension(205, 40));
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				btnCopyActionPerformed(evt);
			}
		});

		btnActivate.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnActivate, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnActivate.text")); // NOI18N
		btnActivate.setPreferredSize(new java.awt.Dimension(155, 40));
		btnActivate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				btnActivateActionPerformed(evt);
			}
		});

		btnDeactivate.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnDeactivate, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnDeactivate.text")); // NOI18N
		btnDeactivate.setPreferredSize(new java.awt.Dimension(165, 40));
		btnDeactivate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				btnDeactivateActionPerformed(evt);
			}
		});

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(btnCopy, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnReadLicensefile, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnActivateViewer, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnDeactivate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnActivate, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGap(3, 3, 3)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btnActivate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(btnCopy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(btnDeactivate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(btnActivateViewer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(btnReadLicensefile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(3, 3, 3))
		);

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
				.addGap(0, 0, Short.MAX_VALUE)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1)
					.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		// Only the scroll pane with the license info takes extra vertical space: it can grow from
		// its preferred 194 pixels to the maximum, while the other blocks stay at their preferred
		// heights.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0)
				.addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
				.addContainerGap())
		);
	}// </editor-fold>//GEN-END:initComponents

	private void btnActivateActionPerformed(ActionEvent evt)
	{//GEN-FIRST:event_btnActivateActionPerformed
		activateLicense();
	}//GEN-LAST:event_btnActivateActionPerformed

	/**
	 * Standard mode shows the key row plus the file and viewer buttons. Floating mode shows the
	 * server and port row and hides those two buttons, since both only apply to key or file
	 * licenses.
	 */
	private void fldLicenseTypeItemStateChanged(ItemEvent evt)
	{//GEN-FIRST:event_fldLicenseTypeItemStateChanged
		boolean standardLicense=fldLicenseType.getSelectedIndex()==LICENSE_FILE;
		panelFloatingLicense.setVisible(!standardLicense);
		panelStandardLicense.setVisible(standardLicense);
		btnReadLicensefile.setVisible(standardLicense);
		btnActivateViewer.setVisible(standardLicense);
	}//GEN-LAST:event_fldLicenseTypeItemStateChanged

	private void btnCopyActionPerformed(ActionEvent evt)
	{//GEN-FIRST:event_btnCopyActionPerformed
		// The info text goes to the system clipboard with no clipboard owner. It is also handed to
		// THEMIS.prepareEmail with a subject built from the license client ID, so the user can
		// paste it or send it.
		StringSelection stringSelection = new StringSelection(fldLicenseInfo.getText());
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		clpbrd.setContents(stringSelection, null);
		THEMIS.prepareEmail("THEMIS License "+app.getLicense().getClientID(), fldLicenseInfo.getText(), false, null);
	}//GEN-LAST:event_btnCopyActionPerformed

	private void btnDeactivateActionPerformed(ActionEvent evt)
	{//GEN-FIRST:event_btnDeactivateActionPerformed
		// Nothing is changed unless the license object allows deactivation; otherwise only the "no
		// license" info dialog appears.
		if (lic.isDeactivationAllowed()) {
			if (fldLicenseType.getSelectedIndex()==LICENSE_FILE) {
				// A standard license can be deactivated only after activation has completed. Any
				// other activation status shows an info dialog and returns without changes.
				if (!ActivationStatus.ACTIVATION_COMPLETED.equals(lic.getL4jLicense().getActivationStatus())) {
					app.getDialog().showInfoDialog(app.getProject().getResourceText("license.not-yet-activated", app.getLocale()));
					return;
				}
				// The order differs between the two modes. A standard license is deactivated first
				// and the configuration reset to standard afterwards, while floating mode stores
				// the untrimmed server and port first and then deactivates.
				lic.deactivate();
				ThemisApplication.getInstance().setStandardLicense();
			} else {
				ThemisApplication.getInstance().setFloatingLicense(fldFloatingServer.getText()+":"+fldFloatingPort.getText());
				lic.deactivate();
			}
			// Like activation, this notifies other listeners through LICENSE_CHANGED and then
			// repopulates the panel from the new state.
			app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
			populatePanel();
		} else {
			app.getDialog().showInfoDialog(app.getProject().getResourceText("license.no-license", app.getLocale()));
		}
	}//GEN-LAST:event_btnDeactivateActionPerformed

	private void btnActivateViewerActionPerformed(ActionEvent evt)
	{//GEN-FIRST:event_btnActivateViewerActionPerformed
		// Only after the user confirms, the type is forced to standard (which fires the item
		// listener), and a fixed key is put into the field. That key passes the length and dash
		// check, and then the normal activation runs.
		ResourceBundle bundle=ResourceBundle.getBundle("at/grid/themis/application/license/Bundle");
		boolean confirmed = Dialogs.getInstance().showConfirmDialog(bundle.getString("ThemisLicensePanel.confirmViewerLicenseMsg.text"), bundle.getString("ThemisLicensePanel.confirmViewerLicenseTitle.text"));
		if (confirmed) {
			fldLicenseType.setSelectedIndex(LICENSE_FILE);
			fldKey.setText("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");
			activateLicense();
		}
	}//GEN-LAST:event_btnActivateViewerActionPerformed

	private void btnReadLicensefileActionPerformed(ActionEvent evt)
	{//GEN-FIRST:event_btnReadLicensefileActionPerformed
		String desktopPath = System.getProperty("user.home") + "/Desktop";
		// Opens a file chooser in the user's Desktop folder, filtered to .l4j and .txt files. A
		// cancelled dialog gives null and returns at once.
		File f = new ThemisFileDialog(app.getProject().getResourceText("license.load-license-file", app.getLocale()),
			ThemisFileDialog.DIALOGTYPE.OPEN,
			new File(System.getProperty("user.home") + "/Desktop"),
			null,
			new FileNameExtensionFilter(app.getProject().getResourceText("license.file-types", app.getLocale()), "l4j", "txt"),
			null,
			false).getSelectedFile();
		if (f == null)
			return;
		try {
			// The whole file content goes to saveL4jLicense. A false result shows the "cannot load
			// file" info dialog, but the panel is repopulated either way once the file was read.
			// An IOException skips both steps.
			if (!app.getLicense().saveL4jLicense(Util.fileToString(f)))
				app.getDialog().showInfoDialog(app.getProject().getResourceText("license.cannot-load-file", app.getLocale()));
			populatePanel();
		} catch (IOException ex) {
		}
	}//GEN-LAST:event_btnReadLicensefileActionPerformed

	private void fldKeyKeyReleased(KeyEvent evt)
	{//GEN-FIRST:event_fldKeyKeyReleased
	}//GEN-LAST:event_fldKeyKeyReleased

	private void fldKeyInputMethodTextChanged(InputMethodEvent evt)
	{//GEN-FIRST:event_fldKeyInputMethodTextChanged
	}//GEN-LAST:event_fldKeyInputMethodTextChanged

	@Override
	public void ancestorAdded(AncestorEvent event)
	{
	}

	@Override
	public void ancestorRemoved(AncestorEvent event)
	{
	}

	@Override
	public void ancestorMoved(AncestorEvent event)
	{
	}
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton btnActivate;
	private JButton btnActivateViewer;
	private JButton btnCopy;
	private JButton btnDeactivate;
	private JButton btnReadLicensefile;
	private JTextField fldDate;
	private JTextField fldFloatingPort;
	private JTextField fldFloatingServer;
	/**
	 * populatePanel fills this field from the stored key only while it is empty; activation reads
	 * it trimmed and checks its format.
	 */
	private JTextField fldKey;
	private JTextArea fldLicenseInfo;
	/**
	 * The selected index is compared directly with LICENSE_FILE and FLOATING_SERVER throughout the
	 * panel.
	 */
	private JComboBox<String> fldLicenseType;
	private JTextField fldStatus;
	private JLabel jLabel1;
	private JLabel jLabel10;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	private JLabel lblFloatingServer;
	private JLabel lblFloatingServer1;
	private JPanel panelFloatingLicense;
	private JPanel panelStandardLicense;
	// End of variables declaration//GEN-END:variables
}

/*
 * Swing panel where the user enters, generates or removes the server code of the current project,
 * sees it as a QR code, and registers the project on that server. populate fills the code field,
 * the project UUID and the QR image from the panel's settings and project, then sets which parts
 * are visible. The confirm button checks that the code is server-enabled and calls
 * createProjectConfigurationOnServer, which runs its network work inside a progress task;
 * afterwards either the wizard is told about the change or the dialog closes. The settings section
 * for deleting, overwriting and managing server content is shown only while the project has a
 * server. Every path that changes the code field recomputes whether the apply-default button is
 * enabled.
 */
package at.grid.themis.application.server;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.barcode.BarcodeGenerator;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.themis.special.grid.ThemisServerManagePanel;
import at.grid.util.ProgressHandler;

import com.google.zxing.WriterException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdom.JDOMException;
import org.openide.util.Exceptions;

/**
 * Works in two modes, chosen by the constructor: embedded in a project settings wizard, or
 * standalone in its own dialog.
 */
public class ServerCodePanel extends ThemisPanel {

	/**
	 * Null in standalone mode. When set, it receives updateServerInfo(this) after confirm, remove
	 * and delete. When null, confirming closes the dialog instead.
	 */
	private final ProjectSettingsPanel wizard;
	/**
	 * Its enabled state is set only through updateStandardButtonEnabled.
	 */
	private JButton btnApplyStandard;
	private JButton btnDeleteServerContent;
	private JButton btnManageServer;
	private JButton btnOverrideServerContent;
	private JButton btnRemove;
	private JButton btnThemisServerCreateCode;
	private JButton btnThemisServerCreateCode1;
	private ButtonGroup buttonGroup1;
	private ButtonGroup buttonGroup2;
	private JLabel fldProjektId;
	/**
	 * Holds the code being edited. The stored settings change only on confirm, remove or delete,
	 * not while the user types.
	 */
	private JTextField fldThemisServerCode;
	private JLabel jLabel3;
	private JLabel jLabel86;
	private JLabel jLabel87;
	private JLabel jLabel88;
	private JLabel jLabel90;
	private JLabel jLabel91;
	private JLabel jLabel92;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JLabel lblProjektID;
	/**
	 * A 200x200 label that shows the QR image of the code. It is hidden while the code is blank.
	 */
	private JLabel lblThemisServerQRcode;
	private JPanel panelServer;
	private JScrollPane panelServerScroll;
	/**
	 * Holds the delete, overwrite and manage buttons. populate and the server setup task show or
	 * hide it.
	 */
	private JPanel panelSettings;
	
	/**
	 * Creates new form ServerCodePanel
	 */
	public ServerCodePanel() {
		// A null wizard puts the panel in standalone mode, so confirming closes the dialog.
		this(null);
	}

	/**
	 * Creates a server code panel
	 *
	 * @param wizard wizard when called from the wizard otherwise null
	 */
	public ServerCodePanel(ProjectSettingsPanel wizard) {
		// The components must exist before anything uses them. The final wizard field is assigned
		// after the layout is built.
		initComponents();
		this.wizard = wizard;
	}

	@Override
	public void populate(ProgressHandler ph) {
		// The whole panel is hidden unless the license level is exactly FULL. The fields below are
		// still filled either way.
		if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
			this.setVisible(false);
		}
		// The field is filled from the stored settings, so edits that were never confirmed are
		// dropped on each populate.
		String serverCode = settings.getThemisServerCode();
		fldThemisServerCode.setText(serverCode);
		fldProjektId.setText(project.getProjectElement().getUUIDasString());
		// Must come after the setText above, because showServerQrCode reads the code from the
		// field and not from the settings.
		showServerQrCode();
		boolean hasServer = project.hasThemisServer();
		// Visibility follows whether the project actually has a server attached, not whether the
		// field contains text.
		panelSettings.setVisible(hasServer);
		updateStandardButtonEnabled();
	}

	@Override
	public void apply() {
		// Nothing is saved here. apply only warns, through showJavaHint, when a non-blank code is
		// not server-enabled; a blank code raises no hint.
		String servercode = fldThemisServerCode.getText().trim();
		if (!servercode.isEmpty() && !ThemisApplication.isServerEnabled(servercode)) {
			ThemisCloudServer.showJavaHint();
		}
	}

	public void showServerQrCode() {
		// Clearing the text leaves the label showing only the image.
		lblThemisServerQRcode.setText("");
		String serverCode = this.fldThemisServerCode.getText();
		// Blankness is tested on the trimmed text, but the untrimmed field text is what gets
		// encoded. For example, " abc " is encoded with its spaces.
		if ("".equals(serverCode.trim())) {
			lblThemisServerQRcode.setIcon(null);
			lblThemisServerQRcode.setVisible(false);
		} else {
			try {
				// Asks for a 200-pixel image, which matches the 200x200 size the layout gives the
				// label.
				BufferedImage bi = BarcodeGenerator.createQRcodeImage(serverCode, 200, 1);
				lblThemisServerQRcode.setVisible(true);
				lblThemisServerQRcode.setIcon(new ImageIcon(bi));
			} catch (WriterException | IOException ex) {
				// On an encoding or IO failure only the icon is cleared. The label's visibility is
				// left as it was.
				lblThemisServerQRcode.setIcon(null);
			}
		}
	}

	/**
	 * Creates the project configuration on the server
	 */
	private boolean createProjectConfigurationOnServer() {
		// Returns false right away for a blank code, after removing the server from the project.
		// Otherwise it stores the code, runs the connect-and-upload work in a progress task, and
		// returns whatever the task set on result by the time createTask returns.
		String serverCode = this.fldThemisServerCode.getText().trim();
		// empty, if the server is removed
		if ("".equals(serverCode)) {
			project.getLogger().info("Server settings removed");
			project.removeThemisServer();
			return false;
		}
		// The code is stored before the task starts. The failure branches below reset it to an
		// empty string.
		settings.setThemisServerCode(serverCode);
		ThemisTaskResult result = new ThemisTaskResult();
		ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
			try {
				ph.progress("task.server.progress.connecting");
				project.getLogger().info("Loading server, Server code: " + serverCode);
				ThemisCloudServer s = project.getThemisServer();
				// If the project yields no server object, the stored code, the field and the
				// button state are cleared, and the result is false.
				if (s == null) {
					settings.setThemisServerCode("");
					fldThemisServerCode.setText("");
					updateStandardButtonEnabled();
					result.setOk(false);
					return;
				}
				// If the attached server has a different code, a new server is built from the
				// typed code and attached to the project. The upload then goes to the code the
				// user entered.
				if (!serverCode.equals(s.getServerCode())) {
					s = ThemisCloudServer.fromCode(serverCode);
					project.setThemisServer(s);
				}
				project.getLogger().info("Creating server with code " + serverCode);
				ph.progress("task.server.progress.configuring");
				// The true argument is passed through unchanged. The returned info reports whether
				// a project with this UUID already exists on the server under another title.
				ThemisCloudProjectInfo i = s.uploadProjectInfo(project, true);
				// On a title mismatch the server is detached, the field is cleared and the
				// settings section is hidden. The error dialog shows the title that the server
				// holds.
				if (i.isProjectTitleDiffers()) {
					project.setThemisServer(null);
					fldThemisServerCode.setText("");
					updateStandardButtonEnabled();
					panelSettings.setVisible(false);
					app.getDialog().showErrorDialog("error.server.uuid-already-on-server", i.getTitle());
				} else {
					panelSettings.setVisible(true);
				}
				result.setOk(true);
			} catch (Exception ex) {
				// Any exception from connecting or uploading clears both the stored code and the
				// field, shows an error dialog with the exception, and marks the result as failed.
				settings.setThemisServerCode("");
				fldThemisServerCode.setText("");
				updateStandardButtonEnabled();
				app.getDialog().showErrorDialog("task.server.progress.setup-error", ex);
				result.setOk(false);
			}

		});
		return result.isOk();
	}

	/**
	 * Enabled only when a default code exists and the field is empty. With default "X" and an
	 * empty field it is enabled. With a single space in the field it is disabled, because the
	 * field text is not trimmed here.
	 */
	private void updateStandardButtonEnabled() {
		if (app.getSettings().getDefaultThemisServerCode().isEmpty()) {
			// kein Standardcode vorhanden
			btnApplyStandard.setEnabled(false);
		} else {
			if (!fldThemisServerCode.getText().isEmpty()) {
				// Server-Code ist da
				btnApplyStandard.setEnabled(false);
			} else {
				btnApplyStandard.setEnabled(true);
			}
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
        java.awt.GridBagConstraints gridBagConstraints;

        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        panelServerScroll = new javax.swing.JScrollPane();
        panelServer = new javax.swing.JPanel();
        jLabel86 = new javax.swing.JLabel();
        jLabel92 = new javax.swing.JLabel();
        jLabel87 = new javax.swing.JLabel();
        fldThemisServerCode = new javax.swing.JTextField();
        btnThemisServerCreateCode1 = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        btnApplyStandard = new javax.swing.JButton();
        lblProjektID = new javax.swing.JLabel();
        fldProjektId = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jLabel91 = new javax.swing.JLabel();
        lblThemisServerQRcode = new javax.swing.JLabel();
        btnThemisServerCreateCode = new javax.swing.JButton();
        panelSettings = new javax.swing.JPanel();
        jLabel90 = new javax.swing.JLabel();
        jLabel88 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        btnDeleteServerContent = new javax.swing.JButton();
        btnOverrideServerContent = new javax.swing.JButton();
        btnManageServer = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();

        // Allows the panel to shrink very narrow; the scroll pane below supplies any height that
        // is missing.
        setMinimumSize(new java.awt.Dimension(200, 10));
        setLayout(new java.awt.BorderLayout());

        // Without a horizontal scrollbar, content is laid out to the viewport width instead of
        // scrolling sideways.
        panelServerScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        panelServer.setLayout(new java.awt.GridBagLayout());

        jLabel86.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel86, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel86.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the grid row, so the heading sits on a row of its own.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 15, 5);
        panelServer.add(jLabel86, gridBagConstraints);

        jLabel92.setFont(THEMIS.fontLabel);
        jLabel92.setForeground(new java.awt.Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel92, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel92.text")); // NOI18N
        jLabel92.setPreferredSize(new java.awt.Dimension(130, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelServer.add(jLabel92, gridBagConstraints);

        jLabel87.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel87, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel87.text")); // NOI18N
        jLabel87.setMaximumSize(null);
        jLabel87.setMinimumSize(null);
        jLabel87.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelServer.add(jLabel87, gridBagConstraints);

        // One column is only a nominal width. The BOTH fill and weightx of 1 below let the layout
        // decide the real width.
        fldThemisServerCode.setColumns(1);
        fldThemisServerCode.setFont(THEMIS.fontTextfield);
        fldThemisServerCode.setText(org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.fldThemisServerCode.text")); // NOI18N
        fldThemisServerCode.setMinimumSize(new java.awt.Dimension(150, 30));
        // Each keystroke recomputes whether the apply-default button is enabled.
        fldThemisServerCode.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                fldThemisServerCodeKeyTyped(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelServer.add(fldThemisServerCode, gridBagConstraints);

        btnThemisServerCreateCode1.setFont(THEMIS.fontButton);
        btnThemisServerCreateCode1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnThemisServerCreateCode1, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnThemisServerCreateCode1.text")); // NOI18N
        btnThemisServerCreateCode1.setMaximumSize(null);
        btnThemisServerCreateCode1.setMinimumSize(null);
        btnThemisServerCreateCode1.setPreferredSize(null);
        btnThemisServerCreateCode1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnThemisServerCreateCode1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Confirm, remove and apply-default share one row. Confirm starts in column 1, below the
        // field and to the right of the label in column 0.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelServer.add(btnThemisServerCreateCode1, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnRemove.text")); // NOI18N
        btnRemove.setMaximumSize(null);
        btnRemove.setMinimumSize(null);
        btnRemove.setPreferredSize(null);
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // RELATIVE makes remove the second-to-last cell, so apply-default ends the row.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelServer.add(btnRemove, gridBagConstraints);

        btnApplyStandard.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnApplyStandard, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnApplyStandard.text")); // NOI18N
        btnApplyStandard.setToolTipText(org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnApplyStandard.toolTipText")); // NOI18N
        btnApplyStandard.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnApplyStandardActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        // Apply-default takes the spare width and, anchored EAST, sits at the right edge.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelServer.add(btnApplyStandard, gridBagConstraints);

        lblProjektID.setFont(THEMIS.fontLabel);
        lblProjektID.setForeground(new java.awt.Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(lblProjektID, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.lblProjektID.text_1")); // NOI18N
        lblProjektID.setPreferredSize(new java.awt.Dimension(130, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelServer.add(lblProjektID, gridBagConstraints);

        fldProjektId.setFont(THEMIS.fontLabel);
        fldProjektId.setForeground(new java.awt.Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(fldProjektId, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.fldProjektId.text")); // NOI18N
        fldProjektId.setPreferredSize(new java.awt.Dimension(130, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The project UUID label ends its row after the caption label before it.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelServer.add(fldProjektId, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel91.setFont(THEMIS.fontLabel);
        jLabel91.setForeground(new java.awt.Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel91, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel91.text")); // NOI18N
        jLabel91.setPreferredSize(new java.awt.Dimension(130, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel91, gridBagConstraints);

        // The label text is cleared again in showServerQrCode, so only the icon shows at run time.
        org.openide.awt.Mnemonics.setLocalizedText(lblThemisServerQRcode, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.lblThemisServerQRcode.text")); // NOI18N
        lblThemisServerQRcode.setToolTipText(org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.lblThemisServerQRcode.toolTipText")); // NOI18N
        lblThemisServerQRcode.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        lblThemisServerQRcode.setMinimumSize(new java.awt.Dimension(200, 200));
        lblThemisServerQRcode.setPreferredSize(new java.awt.Dimension(200, 200));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        // Spans both rows of jPanel1, so the QR image sits beside the caption and the create-code
        // button.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblThemisServerQRcode, gridBagConstraints);

        btnThemisServerCreateCode.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnThemisServerCreateCode, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnThemisServerCreateCode.text")); // NOI18N
        btnThemisServerCreateCode.setToolTipText(org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnThemisServerCreateCode.toolTipText")); // NOI18N
        btnThemisServerCreateCode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnThemisServerCreateCodeActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        // The create-code button sits in row 1, below the caption, in the lower-left corner.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel1.add(btnThemisServerCreateCode, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panelServer.add(jPanel1, gridBagConstraints);

        panelSettings.setLayout(new java.awt.GridBagLayout());

        jLabel90.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel90, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel90.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        // The larger top inset separates the settings section from the code area above it.
        gridBagConstraints.insets = new java.awt.Insets(15, 5, 5, 5);
        panelSettings.add(jLabel90, gridBagConstraints);

        jLabel88.setFont(THEMIS.fontLabel);
        jLabel88.setForeground(new java.awt.Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel88, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel88.text_1")); // NOI18N
        jLabel88.setPreferredSize(new java.awt.Dimension(130, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(jLabel88, gridBagConstraints);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        btnDeleteServerContent.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnDeleteServerContent, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnDeleteServerContent.text")); // NOI18N
        btnDeleteServerContent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteServerContentActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnDeleteServerContent, gridBagConstraints);

        btnOverrideServerContent.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnOverrideServerContent, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnOverrideServerContent.text")); // NOI18N
        btnOverrideServerContent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOverrideServerContentActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnOverrideServerContent, gridBagConstraints);

        btnManageServer.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnManageServer, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnManageServer.text")); // NOI18N
        btnManageServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnManageServerActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        // The manage button takes the spare width and sits at the right end of the button row.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnManageServer, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelSettings.add(jPanel2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // panelSettings is added as one block, so hiding it removes the whole section from the
        // layout.
        panelServer.add(panelSettings, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The weighty of 1 lets this label absorb the extra height, which keeps the other rows at
        // the top.
        gridBagConstraints.weighty = 1.0;
        panelServer.add(jLabel3, gridBagConstraints);

        // The form lives inside the scroll pane, which fills the center of this panel.
        panelServerScroll.setViewportView(panelServer);

        add(panelServerScroll, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

	private void btnThemisServerCreateCodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnThemisServerCreateCodeActionPerformed
		// Opens the code generator. When showDialog returns, a non-null code goes into the field
		// only; nothing is saved until confirm.
		ServerCreateCodePanel p = new ServerCreateCodePanel();
		p.showDialog();
		if (p.getCode() != null) { // null bei Abbruch
			fldThemisServerCode.setText(p.getCode());
			updateStandardButtonEnabled();
		}
	}//GEN-LAST:event_btnThemisServerCreateCodeActionPerformed

	private void btnThemisServerCreateCode1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnThemisServerCreateCode1ActionPerformed
		// When the trimmed code is server-enabled, the server is configured and the QR image
		// refreshed; otherwise only the hint is shown. In both cases the wizard is told about the
		// change, or the standalone dialog closes.
		String servercode = fldThemisServerCode.getText().trim();
		if (ThemisApplication.isServerEnabled(servercode)) {
			createProjectConfigurationOnServer();
			showServerQrCode();
		} else {
			ThemisCloudServer.showJavaHint();
		}
		// In wizard mode the wizard is updated even when the code was rejected.
		if (wizard != null) {
			wizard.updateServerInfo(this);
		} else {
			closeDialog();
		}

	}//GEN-LAST:event_btnThemisServerCreateCode1ActionPerformed

	/**
	 * Removes the server code from the project after confirmation
	 */
	private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
		// Runs only if the user confirms. It clears the field, sets the stored code to null and
		// detaches the server from the project.
		if (app.getDialog().showConfirmDialog("dialog.server-delete-code.text")) {
			fldThemisServerCode.setText("");
			settings.setThemisServerCode(null);
			project.setThemisServer(null);
			if (wizard != null) {
				// The wizard is notified before the panel refreshes itself.
				wizard.updateServerInfo(this);
			}
			// Re-reads the now-null code, which hides the QR label and the settings section.
			this.populate();
		}
	}//GEN-LAST:event_btnRemoveActionPerformed

	private void btnDeleteServerContentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeleteServerContentActionPerformed
		// The user must type a confirmation word, which prevents deleting by a single click.
		String ask = ThemisApplication.getInstance().getDialog().showInputDialog("dialog.server.deletecontent", "dialog.server.deletecontent.title");
		// Only "löschen" or "delete" in any case continues. Any other input does nothing,
		// including a null from a cancelled dialog, because equalsIgnoreCase returns false for
		// null.
		if ("löschen".equalsIgnoreCase(ask) || "delete".equalsIgnoreCase(ask)) {
			ThemisTaskResult result = new ThemisTaskResult();
			ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
				try {
					ph.progress("task.server.progress.connecting");
					// Without an attached server the task ends silently and no message is
					// recorded.
					ThemisCloudServer s = project.getThemisServer();
					if (s == null) {
						return;
					}
					ph.progress("task.server.progress.deleting");
					// Deletes the project on the server by its UUID. Only after that succeeds are
					// the local server link, the field and the stored code cleared, in the same
					// way as remove.
					s.deleteProject(project.getProjectElement().getUUIDasString());
					project.removeThemisServer();
					fldThemisServerCode.setText("");
					settings.setThemisServerCode(null);
					project.setThemisServer(null);
					if (wizard != null) {
						wizard.updateServerInfo(this);
					}
					this.populate();
				} catch (IOException ex) {
					result.addMessage("task.server.progress.deletion-error");
				}
			});
			if (result.hasMessages()) {
				Dialogs.getInstance().showErrorDialog(result.getFirstMessage());
			}
		}
	}//GEN-LAST:event_btnDeleteServerContentActionPerformed

	private void btnApplyStandardActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnApplyStandardActionPerformed
		// The default code comes from the application-wide settings, not from the project settings
		// held in settings.
		String servercode = this.app.getSettings().getDefaultThemisServerCode();
		// Fills the field only when it is blank after trimming and the default is non-blank.
		// Nothing is saved, and the QR image is not refreshed.
		if (fldThemisServerCode.getText().trim().isEmpty()) {
			if (servercode != null && !servercode.trim().isEmpty()) {
				fldThemisServerCode.setText(servercode);
			}
		}
	}//GEN-LAST:event_btnApplyStandardActionPerformed

	private void fldThemisServerCodeKeyTyped(KeyEvent evt) {//GEN-FIRST:event_fldThemisServerCodeKeyTyped
		// The button state depends on the field text, so it is recomputed on every key.
		updateStandardButtonEnabled();
	}//GEN-LAST:event_fldThemisServerCodeKeyTyped

	private void btnOverrideServerContentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOverrideServerContentActionPerformed
		// Uploads the whole project to the attached server, passing the progress handler so the
		// upload can report its own steps. Without a server it does nothing.
		ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
			ThemisCloudServer s = project.getThemisServer();
			if (s == null) {
				return;
			}
			ph.progress("task.server.progress.update");
			try {
				s.uploadProject(project, true, ph);
			} catch (IOException | JDOMException ex) {
				// Upload and XML errors are passed to the platform's exception reporter; this
				// handler shows no dialog of its own.
				Exceptions.printStackTrace(ex);
			}
		});
	}//GEN-LAST:event_btnOverrideServerContentActionPerformed

	private void btnManageServerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnManageServerActionPerformed
		String servercode = "";
		// Prefers the code of the server attached to the project. Without one, it falls back to
		// the code stored in the application-wide settings.
		if (project.hasThemisServer()) {
			servercode = project.getThemisServer().getServerCode();
		} else {
			servercode = app.getSettings().getThemisServerCode();
		}
		new ThemisServerManagePanel(servercode, true).showDialog();
	}//GEN-LAST:event_btnManageServerActionPerformed

	@Override
	public String getDialogCode() {
		// The fixed identifier this panel returns to its host through getDialogCode.
		return "servercode";
	}

	@Override
	public Dimension getPanelSize() {
		// The same 600x230 size is returned as both the preferred and the minimum size.
		return new Dimension(600, 230);
	}

	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(600, 230);
	}
}

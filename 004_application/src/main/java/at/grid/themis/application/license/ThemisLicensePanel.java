/*
 * A Swing settings panel that shows the state of the application's license and lets the user enter
 * an activation key, point the license at a floating server, load a license file, deactivate the
 * license, or copy the license text to the clipboard and an email draft. The constructor builds
 * the generated form and then fills it through populatePanel, which reads the license object and
 * the stored settings. Activating, deactivating and loading a file each call populatePanel again,
 * fire ThemisAction.LICENSE_CHANGED and reset the main window title, so the panel and the rest of
 * the application show the new state. The combo box index also serves as the license type kept in
 * settings, so its item order must match LICENSE_FILE and FLOATING_SERVER.
 */
package at.grid.themis.application.license;

import at.grid.gui.Dialogs;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Implements the ThemisPanel hooks (populate, apply, dialog code and sizes) and uses its
 * closeDialog for the close button.
 */
public class ThemisLicensePanel extends ThemisPanel {

    /**
     * Looked up once when the panel is built. Every handler below reads and changes the license
     * through the license field, so all of them work on the same instance.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisLicense license = THEMIS.getLicense();

    /**
     * Serves both as the combo index of the key-based entry and as the license type value read
     * from settings. It must equal that entry's position in the fldLicenseType model, which is
     * index 0.
     */
    private static int LICENSE_FILE = 0;

    /**
     * Index of the floating entry, which is second in the combo model, and the settings value that
     * makes populatePanel split the stored server string into host and port.
     */
    private static int FLOATING_SERVER = 1;

    /**
     * Creates new form ThemisLicensePanel
     */
    public ThemisLicensePanel() {
        // initComponents must run first because populatePanel writes into the components it
        // creates. In the other order the first field access would throw a NullPointerException.
        initComponents();
        populatePanel();
    }

    /**
     * Refreshes every visible field from the license and the settings. Its steps are the
     * test-server checkbox, the type-dependent rows, the status text and colour, the expiry date
     * and the text area. It is called after every change to the license, so it has to be
     * repeatable and must not depend on what the user last selected.
     */
    private void populatePanel() {
        // The test-server checkbox is only offered for an internal license. This method never sets
        // it visible again, so once hidden it stays hidden for the panel's lifetime.
        if (!(ThemisApplication.getInstance().getLicense().isInternalLicense())) {
            chkTestServer.setVisible(false);
        }

        fldLicenseInfo.setText(license.getComputerInfo());

        // The deactivate button appears only when the license reports the "deactivate" feature.
        // Its handler still checks isDeactivationAllowed before acting.
        btnDeactivate.setVisible(license.hasFeature("deactivate"));
        // The stored type must be 0 or 1, because it is passed to setSelectedIndex below and
        // compared with the two index constants.
        int licensetype = ThemisApplication.getInstance().getSettings().getLicenseType();
        if (licensetype == FLOATING_SERVER) {
            String floatingServer = ThemisApplication.getInstance().getSettings().getLicenseFloatingServer();
            // Splits the stored value at colons, for example "host:5053" gives host "host" and
            // port "5053", and "host" gives an empty port. Because String.split drops trailing
            // empty parts, "host:" also yields an empty port. Only the first two parts are used.
            String[] serverAndPort = floatingServer.split(":");
            fldFloatingServer.setText(serverAndPort[0]);
            if (serverAndPort.length > 1) {
                fldFloatingPort.setText(serverAndPort[1]);
            } else {
                fldFloatingPort.setText("");
            }
        }

        // Changing the selection here fires fldLicenseTypeItemStateChanged, which also sets the
        // visibility of the read-file button. If the index is already the selected one, no event
        // fires, and the rows below are set directly instead.
        fldLicenseType.setSelectedIndex(licensetype);

        lblFloatingServer.setVisible(licensetype == FLOATING_SERVER);
        panelFloatingLicense.setVisible(licensetype == FLOATING_SERVER);

        lblKey.setVisible(licensetype == LICENSE_FILE);
        fldKey.setVisible(licensetype == LICENSE_FILE);

        // Starts from the invalid text on red. Both branches of the hasLicense check below
        // overwrite it, so this only matters if a call in between throws.
        fldStatus.setText(app.getProject().getResourceText("license.invalid"));

        fldStatus.setBackground(Color.RED);

        String liecenseKey = license.getLicenseDetails().getLicenseKey();
        // The stored key is copied in only while the field is empty. A key the user has typed
        // therefore survives the refresh that follows an activation attempt.
        if ("".equals(fldKey.getText())) {
            fldKey.setText(liecenseKey);
        }

        if (license.hasLicense()) {
            fldStatus.setText(app.getProject().getResourceText("license.activated"));
            fldStatus.setBackground(Color.GREEN);
        } else {
            // The status string from the license details is used as a resource key, so the field
            // shows its translated text.
            String licenseStatus = license.getLicenseDetails().getLicenseStatus();
            fldStatus.setText(app.getProject().getResourceText(licenseStatus));
            fldStatus.setBackground(Color.RED);
        }

        // The expiry date is formatted with the DATE_READ pattern in the application's time zone,
        // not the JVM default.
        fldDate.setText(Util.formatDate(license.getLicenseDetails().getValidUntil(),
                Util.DATE_READ, app.getTimeZone()));

        // After all earlier writes, the text area ends up showing the status description. This is
        // the text the copy button puts on the clipboard and into the email draft.
        fldLicenseInfo.setText(license.getLicenseDetails().getLicenseStatusDescription());
    }

    /**
     * Runs the activation inside BaseProgressUtils.showProgressDialogAndRun, which blocks with a
     * progress dialog until the lambda finishes. A key-based activation returns early on a bad
     * key, and then no refresh or LICENSE_CHANGED happens.
     */
    private void activateLicense() {
        BaseProgressUtils.showProgressDialogAndRun(() -> {
            if (fldLicenseType.getSelectedIndex() == LICENSE_FILE) {
                // check key

                if ("".equals(fldKey.getText().trim())) {
                    // An empty or all-blank key only shows an info dialog and returns before any
                    // call to the license.
                    app.getDialog().showInfoDialog(app.getProject().getResourceText("license.no-key", app.getLocale()));
                    return;
                }
                String key = fldKey.getText().trim();
                // 25 characters + 4 dashes
                if ((key.length() != (29))) {
                    app.getDialog().showWarningDialog(app.getProject().getResourceText("license.problem-with-key.text", app.getLocale()));
                    return;
                }
                // The key must have five groups of five characters separated by dashes, so dashes
                // sit at indexes 5, 11, 17 and 23. For example, "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX"
                // passes, while the same 29 characters with a dash moved one place fails here.
                if (!"-".equals(String.valueOf(key.charAt(5)))
                        || !"-".equals(String.valueOf(key.charAt(11)))
                        || !"-".equals(String.valueOf(key.charAt(17)))
                        || !"-".equals(String.valueOf(key.charAt(23)))
                        ) {
                    app.getDialog().showWarningDialog(app.getProject().getResourceText("license.problem-with-key.text", app.getLocale()));
                    return;
                }

                // The checkbox value is passed to the license before the server call so that the
                // activation goes to the chosen service. A hidden checkbox stays unselected and so
                // selects the regular service.
                license.setTestService(chkTestServer.isSelected()); // switch to test server
                license.activateLicenseOnServer(key);

                // The error type is read back from the license details after the call. The four
                // error cases show error dialogs with their resource keys, and any other value,
                // including no error, shows nothing.
                switch (license.getLicenseDetails().getErrorType()) {
                    case SERVER_ERROR ->
                        app.getDialog().showErrorDialog("license.error.no-connection");
                    case ALL_IN_USE ->
                        app.getDialog().showErrorDialog("license.error.activation-max-reached");
                    case KEY_UNKOWN ->
                        app.getDialog().showErrorDialog("license.invalid");
                    case OTHER ->
                        app.getDialog().showErrorDialog("license.error.no-activation");
                    default -> {
                    }
                }

            } else {
                // Host and port are trimmed and joined with a colon, for example "host" and "5053"
                // give "host:5053". An empty port gives "host:", which populatePanel later shows
                // as an empty port.
                license.setFloatingServer(
                        fldFloatingServer.getText().trim() 
                        + ":" + fldFloatingPort.getText().trim());
                license.activateLicense();
            }

            // Listeners are notified before the panel is refreshed and the window title is reset,
            // in the same order for both license types.
            app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
            populatePanel();
            ThemisApplication.getInstance().getGUImanager().setTitle();

        }, app.getProject().getResourceText("progress.activating-license"));
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel2 = new JPanel();
        jLabel8 = new JLabel();
        fldLicenseType = new JComboBox<>();
        lblKey = new JLabel();
        fldKey = new JTextField();
        lblFloatingServer = new JLabel();
        panelFloatingLicense = new JPanel();
        fldFloatingServer = new JTextField();
        lblFloatingServer1 = new JLabel();
        fldFloatingPort = new JTextField();
        jLabel1 = new JLabel();
        fldStatus = new JTextField();
        jLabel9 = new JLabel();
        fldDate = new JTextField();
        jPanel3 = new JPanel();
        jPanel1 = new JPanel();
        btnReadLicensefile = new JButton();
        btnCopy = new JButton();
        btnActivate = new JButton();
        btnDeactivate = new JButton();
        jScrollPane1 = new JScrollPane();
        fldLicenseInfo = new JTextArea();
        chkTestServer = new JCheckBox();
        btnCloseDialog = new JButton();

        setFont(THEMIS.fontButton);
        setLayout(new GridBagLayout());

        // jPanel2 is the titled group that holds one row each for type, key, floating server,
        // status and date. In each row a label takes one cell and the field after it ends the row
        // with gridwidth REMAINDER.
        jPanel2.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jPanel2.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, THEMIS.fontSubheading)); // NOI18N
        jPanel2.setLayout(new GridBagLayout());

        jLabel8.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jLabel8.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel8, gridBagConstraints);

        fldLicenseType.setFont(THEMIS.fontList);
        // The item order fixes the index mapping: the standard entry is index 0 (LICENSE_FILE) and
        // the floating entry is index 1 (FLOATING_SERVER).
        fldLicenseType.setModel(new DefaultComboBoxModel<>(new String[]{app.getProject().getResourceText("license.standard"),
            app.getProject().getResourceText("license.floating")}));
        fldLicenseType.setPreferredSize(new Dimension(200, 30));
        // Every selection change is forwarded to fldLicenseTypeItemStateChanged, which switches
        // between the key row and the floating-server row.
        fldLicenseType.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldLicenseTypeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldLicenseType, gridBagConstraints);

        lblKey.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblKey, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.lblKey.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(lblKey, gridBagConstraints);

        fldKey.setFont(THEMIS.fontTextfield);
        fldKey.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldKey.text")); // NOI18N
        // Both listeners forward to handlers further down whose bodies are empty.
        fldKey.addInputMethodListener(new java.awt.event.InputMethodListener() {
            public void caretPositionChanged(java.awt.event.InputMethodEvent evt) {
            }
            public void inputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
                fldKeyInputMethodTextChanged(evt);
            }
        });
        fldKey.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldKeyKeyReleased(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // weightx 1.0 with horizontal fill lets the key field take the spare width of the group.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldKey, gridBagConstraints);

        lblFloatingServer.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblFloatingServer, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.lblFloatingServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(lblFloatingServer, gridBagConstraints);

        // The host field, the port label and the port field share one row inside this sub-panel,
        // so the whole floating row can be hidden with a single setVisible call.
        panelFloatingLicense.setLayout(new GridBagLayout());

        fldFloatingServer.setFont(THEMIS.fontTextfield);
        fldFloatingServer.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldFloatingServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Only the host field has weight, so it stretches while the port label and port field keep
        // their preferred widths.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 5, 5);
        panelFloatingLicense.add(fldFloatingServer, gridBagConstraints);

        lblFloatingServer1.setFont(THEMIS.fontLabel);
        lblFloatingServer1.setHorizontalAlignment(SwingConstants.RIGHT);
        Mnemonics.setLocalizedText(lblFloatingServer1, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.lblFloatingServer1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFloatingLicense.add(lblFloatingServer1, gridBagConstraints);

        fldFloatingPort.setFont(THEMIS.fontTextfield);
        fldFloatingPort.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldFloatingPort.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFloatingLicense.add(fldFloatingPort, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(panelFloatingLicense, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel1, gridBagConstraints);

        // Status and date are display-only. populatePanel fills them, and the status field also
        // gets a red or green background.
        fldStatus.setEditable(false);
        fldStatus.setFont(THEMIS.fontTextfield);
        fldStatus.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldStatus.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldStatus, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.jLabel9.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel9, gridBagConstraints);

        fldDate.setEditable(false);
        fldDate.setFont(THEMIS.fontTextfield);
        fldDate.setText(NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.fldDate.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldDate, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel2, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        btnReadLicensefile.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnReadLicensefile, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnReadLicensefile.text")); // NOI18N
        // Passing null makes Swing compute the minimum and preferred sizes from the button's
        // content again instead of using fixed values.
        btnReadLicensefile.setMinimumSize(null);
        btnReadLicensefile.setPreferredSize(null);
        btnReadLicensefile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnReadLicensefileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // All four buttons use gridy 0, so they share a single row in jPanel1 in the order they
        // are added.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnReadLicensefile, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCopy, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnCopy.text")); // NOI18N
        btnCopy.setMinimumSize(null);
        btnCopy.setPreferredSize(null);
        btnCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnCopy, gridBagConstraints);

        btnActivate.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnActivate, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnActivate.text")); // NOI18N
        btnActivate.setMinimumSize(null);
        btnActivate.setPreferredSize(null);
        btnActivate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnActivateActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // The activate button is the only one with weight. It takes the spare width and anchors
        // east, so the read and copy buttons stay left and activate sits just before deactivate.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnActivate, gridBagConstraints);

        btnDeactivate.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnDeactivate, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnDeactivate.text")); // NOI18N
        btnDeactivate.setMinimumSize(null);
        btnDeactivate.setPreferredSize(null);
        btnDeactivate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeactivateActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnDeactivate, gridBagConstraints);

        // jPanel3 wraps the button row in a GroupLayout. The row fills the width, and a flexible
        // gap above pushes it to the bottom at its preferred height.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 716, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(jPanel3, gridBagConstraints);

        // With horizontal scrolling off and line wrap on, long license text wraps to the viewport
        // width.
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        fldLicenseInfo.setEditable(false);
        fldLicenseInfo.setColumns(20);
        fldLicenseInfo.setFont(THEMIS.fontTextfieldFixed);
        fldLicenseInfo.setLineWrap(true);
        fldLicenseInfo.setRows(5);
        jScrollPane1.setViewportView(fldLicenseInfo);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // Only the text area gets vertical weight, so it takes all the extra height when the
        // dialog grows.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jScrollPane1, gridBagConstraints);

        Mnemonics.setLocalizedText(chkTestServer, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.chkTestServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The larger left inset (15 instead of 5) indents the test-server checkbox from the edge.
        gridBagConstraints.insets = new Insets(5, 15, 5, 5);
        add(chkTestServer, gridBagConstraints);

        btnCloseDialog.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnCloseDialog, NbBundle.getMessage(ThemisLicensePanel.class, "ThemisLicensePanel.btnCloseDialog.text")); // NOI18N
        btnCloseDialog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseDialogActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnCloseDialog, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Activation runs in activateLicense, which performs its own key validation.
     */
    private void btnActivateActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnActivateActionPerformed
        activateLicense();
    }// GEN-LAST:event_btnActivateActionPerformed

    /**
     * Any index other than LICENSE_FILE is treated as floating. The key row and the read-file
     * button are shown only for the standard type, and the floating row only for the other one.
     */
    private void fldLicenseTypeItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_fldLicenseTypeItemStateChanged
        boolean standardLicense = fldLicenseType.getSelectedIndex() == LICENSE_FILE;
        lblFloatingServer.setVisible(!standardLicense);
        panelFloatingLicense.setVisible(!standardLicense);

        lblKey.setVisible(standardLicense);
        fldKey.setVisible(standardLicense);

        btnReadLicensefile.setVisible(standardLicense);
    }// GEN-LAST:event_fldLicenseTypeItemStateChanged

    /**
     * The text area content goes to the system clipboard, and the same text is then passed to
     * THEMIS.prepareEmail with a subject that ends in the license's client ID.
     */
    private void btnCopyActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnCopyActionPerformed
        StringSelection stringSelection = new StringSelection(fldLicenseInfo.getText());
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        clpbrd.setContents(stringSelection, null);
        THEMIS.prepareEmail("THEMIS License " + app.getLicense().getClientID(), fldLicenseInfo.getText(), 
                false, null);

    }// GEN-LAST:event_btnCopyActionPerformed

    /**
     * Deactivation happens only if the license allows it; otherwise an info dialog is shown and
     * nothing changes. After deactivating, this handler refreshes the panel before notifying
     * listeners, which is the reverse of activateLicense.
     */
    private void btnDeactivateActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnDeactivateActionPerformed
        if (license.isDeactivationAllowed()) {
            license.deactivate();
            populatePanel();
            app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
            ThemisApplication.getInstance().getGUImanager().setTitle();
        } else {
            app.getDialog().showInfoDialog(app.getProject().getResourceText("license.no-license", app.getLocale()));
        }
    }// GEN-LAST:event_btnDeactivateActionPerformed

    /**
     * The file dialog starts in the Desktop folder under user.home and filters for .lic and .txt
     * files. Cancelling returns null, and then nothing happens.
     */
    private void btnReadLicensefileActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnReadLicensefileActionPerformed
        File f = new ThemisFileDialog(
                app.getProject().getResourceText("license.load-license-file", app.getLocale()),
                ThemisFileDialog.DIALOGTYPE.OPEN,
                new File(System.getProperty("user.home") + "/Desktop"),
                null,
                new FileNameExtensionFilter(
                        app.getProject().getResourceText("license.file-types", app.getLocale()),
                        "lic",
                        "txt"
                ),
                null,
                false).getSelectedFile();
        if (f != null) {
            try {
                // The order matters. The chosen file is first copied to the license's own file
                // location, then the details are read back from that copy, and only then is the
                // parsed key written to the key file.
                Util.copy(f, license.getLicenseDetails().getFile());
                license.getLicenseDetails().fromFile();
                Util.stringToFile(license.getLicenseDetails().getLicenseKey(), license.getLicenseDetails().getKeyFile());
                populatePanel();
                app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
                ThemisApplication.getInstance().getGUImanager().setTitle();
            } catch (IOException e) {
            }
        }
    }// GEN-LAST:event_btnReadLicensefileActionPerformed

    private void fldKeyInputMethodTextChanged(InputMethodEvent evt) {// GEN-FIRST:event_fldKeyInputMethodTextChanged
    }// GEN-LAST:event_fldKeyInputMethodTextChanged

    private void fldKeyKeyReleased(KeyEvent evt) {// GEN-FIRST:event_fldKeyKeyReleased
    }// GEN-LAST:event_fldKeyKeyReleased

    private void btnCloseDialogActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnCloseDialogActionPerformed
        // closeDialog comes from ThemisPanel.
        closeDialog();
    }// GEN-LAST:event_btnCloseDialogActionPerformed

    @Override
    public void populate(ProgressHandler ph) {
        // The progress handler is not used, because populatePanel reads only in-memory license and
        // settings values.
        populatePanel();
    }

    /**
     * Applying does not activate anything. It only compares the key field with the stored key and
     * shows an info dialog when they differ, so a typed key takes effect only through the activate
     * button.
     */
    @Override
    public void apply() {
        // Check if key was changed
        String keyInDialog = fldKey.getText();
        String key = license.getLicenseDetails().getLicenseKey();
        if (!keyInDialog.equals(key)) {
            Dialogs.showInfoDialog("warning.license-key-not-updated");
        }
    }

    @Override
    public String getDialogCode() {
        // Fixed identifier this panel reports to ThemisPanel for its dialog.
        return "themislicensepanel";
    }

    @Override
    public Dimension getPanelSize() {
        // Preferred dialog size in pixels, width 920 by height 590.
        return new Dimension(920, 590);
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // The dialog should not shrink below 620 by 480 pixels.
        return new Dimension(620, 480);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnActivate;
    private JButton btnCloseDialog;
    private JButton btnCopy;
    private JButton btnDeactivate;
    private JButton btnReadLicensefile;
    private JCheckBox chkTestServer;
    private JTextField fldDate;
    private JTextField fldFloatingPort;
    private JTextField fldFloatingServer;
    /**
     * Holds the activation key. populatePanel fills it only while it is empty, and apply compares
     * it with the stored key.
     */
    private JTextField fldKey;
    /**
     * Read-only text area whose content the copy button sends to the clipboard and the email
     * draft.
     */
    private JTextArea fldLicenseInfo;
    /**
     * The selected index is used directly as the license type: 0 is LICENSE_FILE and 1 is
     * FLOATING_SERVER.
     */
    private JComboBox<String> fldLicenseType;
    /**
     * Shows the status text on a red or green background, chosen in populatePanel from
     * license.hasLicense().
     */
    private JTextField fldStatus;
    private JLabel jLabel1;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JLabel lblFloatingServer;
    private JLabel lblFloatingServer1;
    private JLabel lblKey;
    /**
     * Holds the host and port fields, shown only for the floating license type.
     */
    private JPanel panelFloatingLicense;
    // End of variables declaration//GEN-END:variables
}

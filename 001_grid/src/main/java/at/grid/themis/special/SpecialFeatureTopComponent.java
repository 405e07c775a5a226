/*
 * Shows a panel of client-specific functions picked by a license client ID, inside a NetBeans
 * TopComponent window. The constructor builds the form and then calls updateVisibility(null),
 * which takes the client ID from the current license. It shows that ID and finds the matching
 * panel through a chain of LicenseUtils.isClientEquals checks. showPanel then swaps the chosen
 * panel into mainPanel. When the license is internal, a combo box of customer entries is visible,
 * and the ID after an entry's '#' can be applied in place of the license's own ID. Clicking
 * jLabel13 goes back to the license ID, and nothing is chosen unless the license level is exactly
 * FULL.
 */
package at.grid.themis.special;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.LicenseUtils;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.special.bellinger.BellingerPanel;
import at.grid.themis.special.endress.EndressPanel;
import at.grid.themis.special.fix.FixPanel;
import at.grid.themis.special.grid.GridItPanel;
import at.grid.themis.special.ibs.IbsPanel;
import at.grid.themis.special.kaefer.KaeferPanel;
import at.grid.themis.special.kempenkrause.KempenKrausePanel;
import at.grid.themis.special.kristlseibt.KristlSeibtPanel;
import at.grid.themis.special.kubus360.Kubus360Panel;
import at.grid.themis.special.kyberna.KybernaPanel;
import at.grid.themis.special.lippmann.LippmannPanel;
import at.grid.themis.special.oehmke.OehmkePanel;
import at.grid.themis.special.oking.OkIngPanel;
import at.grid.themis.special.securitas.SecuritasPanel;
import at.grid.themis.special.terra.TerraPanel;
import at.grid.themis.special.thyssen.ThyssenPanel;
import at.grid.themis.special.ukm.UkmPanel;
import at.grid.themis.special.wrw.WienerWohnenPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

@TopComponent.Description(
        preferredID = "SpecialFeatureTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class SpecialFeatureTopComponent extends TopComponent {

    public static final int FEATURE_DEACTIVATE_LICENSE = 1266;
    public static final int FEATURE_SQL_DIALOG = 1173;
    public static final int FEATURE_RESET_PASSWORD = 1032;
    public static final int FEATURE_BUGFIX_QUANTITY = 1311;
    public static final int FEATURE_ACTIVATE_EMAIL_SYNC = 1097;
    public static final int FEATURE_DATABASE_DUMP = 1066;
    public static final int FEATURE_DBVERSION_504 = 1417;
    public static final int FEATURE_REPAIR_DATABASE = 1722;

    public static final int FEATURE_UPDATE_INTERN = 1891;
    public static final int FEATURE_PROJECT_VOLLVERSION = 1219;

    public static final int FEATURE_PROJECT_BRANDSCHUTZBUCH = 1777;

    /**
     * These are field initializers, so they run before the constructor body and are ready when
     * initComponents and updateVisibility run; project is read once here and is not refreshed
     * later in this class.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    File pathToKevoxImport = null;

    private int specialFeatureAttemptCounter = 0;
    private JButton btnSetCustomer;
    private JPanel codePanel;
    private JTextField fldClientId;
    private JComboBox<String> fldCustomer;
    private JLabel jLabel1;
    private JLabel jLabel13;
    private JPanel jPanel1;
    private JLabel lblFeatureInfo;
    private JPanel mainPanel;

    /**
     * initComponents must run first, because codePanel, fldClientId, lblFeatureInfo and mainPanel
     * stay null until it creates them, and the later calls use them.
     */
    public SpecialFeatureTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        initComponents();
        setName(Bundle.CTL_SpecialFeatureTopComponent());
        setToolTipText(Bundle.HINT_SpecialFeatureTopComponent());
        codePanel.setVisible(app.getLicense().isInternalLicense());
        updateVisibility(null);
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * A null clientID means "use the ID from the current license". The codePanel visibility is set
     * before the license check, so it is updated even when that check stops the method early.
     */
    private void updateVisibility(String clientID) {
        codePanel.setVisible(app.getLicense().isInternalLicense());

        // When the level is not exactly FULL, the method returns before it touches fldClientId,
        // lblFeatureInfo or mainPanel, so they keep whatever they showed before. At construction
        // that is the bundle text and an empty mainPanel.
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            project.getLogger().info("No license for special features");
            return;
        }

        // The fallback applies only when the license object exists; otherwise clientID stays null
        // and is passed to setText and to the client checks as it is.
        if (clientID == null) {
            ThemisLicense license = ThemisApplication.getInstance().getLicense();

            if (license != null) {
                clientID = Integer.toString(license.getClientID());
            }
        }

        fldClientId.setText(clientID);
        // Clearing the label first means a message left by an earlier unmatched ID does not stay
        // beside a panel that now matches.
        lblFeatureInfo.setText("");

        // The branches are tried in order and the first match wins. Each match builds a new panel
        // instance, so the state of the panel shown before is dropped, and adding a client means
        // adding a branch to this chain.
        if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.GRID_IT)) {
            showPanel(new GridItPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.KUBUS360)) {
            showPanel(new Kubus360Panel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.FIX)) {
            showPanel(new FixPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.KAEFER)) {
            showPanel(new KaeferPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.BELLINGER)) {
            showPanel(new BellingerPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.THYSSEN)) {
            showPanel(new ThyssenPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.TERRA)) {
            showPanel(new TerraPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.OEHMKE)) {
            showPanel(new OehmkePanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.ENDRESS)) {
            showPanel(new EndressPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.KYBERNA)) {
            showPanel(new KybernaPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.OK_ING)) {
            showPanel(new OkIngPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.KEMPENKRAUSE)) {
            showPanel(new KempenKrausePanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.WIENERWOHNEN)) {
            showPanel(new WienerWohnenPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.SECURITAS)) {
            showPanel(new SecuritasPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.IBS)) {
            showPanel(new IbsPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.LIPPMANN)) {
            showPanel(new LippmannPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.KRISTLSEIBT)) {
            showPanel(new KristlSeibtPanel());
        } else if (LicenseUtils.isClientEquals(clientID, LicenseUtils.Client.UKM)) {
            showPanel(new UkmPanel());
        } else {
            lblFeatureInfo.setText("Keine Spezialfunktion verfügbar!");
        }
    }

    /**
     * removeAll keeps at most one panel in mainPanel's CENTER. revalidate lays out the new child,
     * and repaint redraws the area the old one covered.
     */
    private void showPanel(JPanel p) {
        mainPanel.removeAll();
        mainPanel.add(p, BorderLayout.CENTER);
        mainPanel.repaint();
        mainPanel.revalidate();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        codePanel = new JPanel();
        jLabel1 = new JLabel();
        fldCustomer = new JComboBox<>();
        btnSetCustomer = new JButton();
        jPanel1 = new JPanel();
        jLabel13 = new JLabel();
        fldClientId = new JTextField();
        lblFeatureInfo = new JLabel();
        mainPanel = new JPanel();

        // The three top-level children each use gridwidth REMAINDER, so each sits on its own row:
        // codePanel, then jPanel1 with the client ID, then mainPanel.
        setLayout(new GridBagLayout());

        codePanel.setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(SpecialFeatureTopComponent.class, "SpecialFeatureTopComponent.jLabel1.text")); // NOI18N
        jLabel1.setMinimumSize(new Dimension(5, 16));
        jLabel1.setPreferredSize(null);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        codePanel.add(jLabel1, gridBagConstraints);

        // btnSetCustomerActionPerformed uses the text after '#' in each entry as the client ID, so
        // an entry without '#' does nothing when applied.
        fldCustomer.setModel(new DefaultComboBoxModel<>(new String[]{"Kunde A #1097", "Kunde B #32030", "Kunde C #34366", "Kunde D #33140", "Kunde E #36791", "Kunde F #55041", "Kunde G #28934", "Kunde H #66168", "Kunde I #36268", "Kunde J #78842", "Kunde K #42579", "Kunde L #42694", "Kunde M #73113", "Kunde N #28716", "Kunde O #45925", "Kunde P #74639", "Kunde Q #82684"}));
        fldCustomer.setMinimumSize(new Dimension(5, 26));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        codePanel.add(fldCustomer, gridBagConstraints);

        btnSetCustomer.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSetCustomer, NbBundle.getMessage(SpecialFeatureTopComponent.class, "SpecialFeatureTopComponent.btnSetCustomer.text")); // NOI18N
        btnSetCustomer.setMinimumSize(new Dimension(50, 30));
        btnSetCustomer.setPreferredSize(new Dimension(50, 30));
        btnSetCustomer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSetCustomerActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        codePanel.add(btnSetCustomer, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(codePanel, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(jLabel13, NbBundle.getMessage(SpecialFeatureTopComponent.class, "SpecialFeatureTopComponent.jLabel13.text")); // NOI18N
        jLabel13.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jLabel13MouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jLabel13, gridBagConstraints);

        // The field is display-only; updateVisibility sets its text to the client ID that is in
        // effect.
        fldClientId.setEditable(false);
        fldClientId.setHorizontalAlignment(SwingConstants.CENTER);
        fldClientId.setText(NbBundle.getMessage(SpecialFeatureTopComponent.class, "SpecialFeatureTopComponent.fldClientId.text")); // NOI18N
        fldClientId.setMinimumSize(new Dimension(5, 24));
        fldClientId.setPreferredSize(new Dimension(100, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(fldClientId, gridBagConstraints);

        Mnemonics.setLocalizedText(lblFeatureInfo, NbBundle.getMessage(SpecialFeatureTopComponent.class, "SpecialFeatureTopComponent.lblFeatureInfo.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(lblFeatureInfo, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel1, gridBagConstraints);

        mainPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // Only mainPanel has weighty, so it takes all extra vertical space and the two rows above
        // keep their preferred height.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(mainPanel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The selected entry is split on '#', and the second piece is passed on as the client ID. For
     * example, "Kunde B #32030" splits to ["Kunde B ", "32030"], and updateVisibility("32030")
     * runs. Any further '#' pieces are ignored.
     */
    private void btnSetCustomerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetCustomerActionPerformed
        String customer = (String) fldCustomer.getSelectedItem();
        String[] customerSplit = customer.split("#");

        // An entry with no '#' splits to a single piece, so the length check skips the update.
        if (customerSplit.length > 1) {
            updateVisibility(customerSplit[1]);
        }
    }//GEN-LAST:event_btnSetCustomerActionPerformed

    /**
     * Passing null makes updateVisibility fall back to the license's own client ID, which undoes a
     * customer chosen from the combo box.
     */
    private void jLabel13MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jLabel13MouseClicked
        updateVisibility(null);
    }//GEN-LAST:event_jLabel13MouseClicked
    /**
     * Nothing happens on open; the panel shown is whatever updateVisibility last chose, whether
     * from the constructor or from a user action.
     */
    @Override
    public void componentOpened() {

    }

    @Override
    public void componentClosed() {
    }

    /**
     * Only a version marker is stored, so the chosen customer and the shown panel are not kept
     * across sessions.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    /**
     * The version value is read but not used, and no other state is restored from the properties.
     */
    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

}

/*
 * Settings panel that shows and stores three automatic server-transfer switches of the application
 * settings. populate copies the stored values into the check boxes, and apply writes the box
 * states back. The no-argument constructor gives the standalone form, whose close button calls
 * apply and then closes the dialog. The wizard constructor hides that button, so saving then
 * depends on apply being called from outside.
 */
package at.grid.themis.application.server;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class JobAutoExecutePanel extends ThemisPanel
{
    /**
     * Application, project and settings are looked up once when the panel is created, so populate
     * and apply act on the project that was open at that moment.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    CmsBasicElement exportProject = new CmsBasicElement(-1L, "Ganzes Projekt");

    boolean doExportFullProject = false;
    ProjectSettingsPanel wizard = null;

    public JobAutoExecutePanel()
    {
        initComponents();
        // The jobs box is hidden in both forms, since the wizard constructor runs this one first.
        panelClose.setVisible(false);
    }

    public JobAutoExecutePanel(ProjectSettingsPanel wizard)
    {
        this();
        this.wizard = wizard;
        // Embedded in the settings wizard the panel has no close button of its own, so the host
        // decides when apply runs.
        btnClose.setVisible(false);
    }


    /**
     * Built outside initComponents; it only round-trips the export-to-server setting through
     * populate and apply.
     */
    JCheckBox chkProjectExport = new JCheckBox("Gesamtes Projekt");
    ArrayList<CmsBasicElement> jobs = new ArrayList();
    ArrayList<JCheckBox> chkJobExport = new ArrayList();

    @Override
    public void populate(ProgressHandler handler)
    {
        // Without a professional license the panel hides itself and returns before touching any
        // check box, so they keep their initial unselected state.
        if (!ThemisLicense.isProfessional(app))
        {
            setVisible(false);
            return;
        }

        // With no server both server boxes are cleared whatever the settings hold; for example,
        // auto-import stored as true with no server shows an unselected box, and a later apply
        // stores false.
        boolean hasServer = project.hasThemisServer();
        chkImportFromServer.setSelected(hasServer && settings.getAutoImportFromServer());
        // Note the pairing: chkExportToServer mirrors the full-project setting and
        // chkProjectExport mirrors the export-to-server setting; apply must keep the same pairing,
        // or the two values swap on every save.
        chkExportToServer.setSelected(hasServer && settings.getAutoExportFullProject());
        chkProjectExport.setSelected(settings.getAutoExportToServer());
    }

    @Override
    public void apply()
    {
        settings.setAutoImportFromServer(chkImportFromServer.isSelected());
        settings.setAutoExportToServer(chkProjectExport.isSelected());
        settings.setAutoExportFullProject(chkExportToServer.isSelected());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        jLabel86 = new JLabel();
        jLabel1 = new JLabel();
        chkImportFromServer = new JCheckBox();
        jLabel2 = new JLabel();
        chkExportToServer = new JCheckBox();
        panelClose = new JPanel();
        jScrollPane1 = new JScrollPane();
        panelJobs = new JPanel();
        jLabel3 = new JLabel();
        jPanel2 = new JPanel();
        btnClose = new JButton();

        // Every row below uses gridwidth REMAINDER, so each component sits alone on its own row in
        // the order it is added.
        setLayout(new GridBagLayout());

        jLabel86.setFont(THEMIS.fontSubheading);
        // Mnemonics.setLocalizedText takes the bundle text and turns an ampersand marker in it
        // into the component's mnemonic.
        Mnemonics.setLocalizedText(jLabel86, NbBundle.getMessage(JobAutoExecutePanel.class, "JobAutoExecutePanel.jLabel86.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 5, 15, 3);
        add(jLabel86, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(JobAutoExecutePanel.class, "JobAutoExecutePanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        chkImportFromServer.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkImportFromServer, NbBundle.getMessage(JobAutoExecutePanel.class, "JobAutoExecutePanel.chkImportFromServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(chkImportFromServer, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(JobAutoExecutePanel.class, "JobAutoExecutePanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        chkExportToServer.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkExportToServer, NbBundle.getMessage(JobAutoExecutePanel.class, "JobAutoExecutePanel.chkExportToServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(chkExportToServer, gridBagConstraints);

        // The jobs box gets a black line border with a localized title in the subheading font.
        panelClose.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), NbBundle.getMessage(JobAutoExecutePanel.class, "JobAutoExecutePanel.panelClose.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, THEMIS.fontSubheading)); // NOI18N
        panelClose.setLayout(new BorderLayout());

        // Removing the scroll pane border leaves the titled border of the surrounding box as the
        // only frame.
        jScrollPane1.setBorder(null);

        // Anything added to the jobs list is stacked top to bottom and scrolls inside the box.
        panelJobs.setLayout(new BoxLayout(panelJobs, BoxLayout.Y_AXIS));
        jScrollPane1.setViewportView(panelJobs);

        panelClose.add(jScrollPane1, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // fill BOTH with weight 1.0 on both axes lets the jobs box take spare width and height.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelClose, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(JobAutoExecutePanel.class, "JobAutoExecutePanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // This label also has vertical weight 1.0, so it shares the spare height with the jobs
        // box; GridBagLayout skips hidden components, so while the jobs box is hidden this label
        // takes all of it and pushes the close-button row to the bottom.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jLabel3, gridBagConstraints);

        jPanel2.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(btnClose, NbBundle.getMessage(JobAutoExecutePanel.class, "JobAutoExecutePanel.btnClose.text")); // NOI18N
        btnClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnCloseActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // ipadx 20 and ipady 10 make the button 20 pixels wider and 10 pixels taller than its
        // minimum size.
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        jPanel2.add(btnClose, gridBagConstraints);

        // With no fill and the default CENTER anchor, the button row keeps its natural size and
        // sits centred horizontally.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel2, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnCloseActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnCloseActionPerformed
    {//GEN-HEADEREND:event_btnCloseActionPerformed
        // apply runs before closeDialog so the box states are stored before the panel goes away.
        apply();
        closeDialog();
    }//GEN-LAST:event_btnCloseActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnClose;
    private JCheckBox chkExportToServer;
    private JCheckBox chkImportFromServer;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel86;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JPanel panelClose;
    private JPanel panelJobs;
    // End of variables declaration//GEN-END:variables

    @Override
    public String getDialogCode()
    {
        return "autoexecute";
    }

    @Override
    public Dimension getPanelSize()
    {
        // Preferred size is 450 by 400; the minimum below is 100 smaller in each direction, at 350
        // by 300.
        return new Dimension(450, 400);
    }

    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension(350, 300);
    }
}

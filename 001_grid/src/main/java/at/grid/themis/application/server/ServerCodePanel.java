/*
 * Lets a user enter, generate or clear the code that links a project to a THEMIS cloud server, and
 * wipe the project's content on that server. populate copies the stored code and the two automatic
 * sync flags from the inherited settings into the widgets. apply writes only the two checkbox
 * states back. The confirm button stores the trimmed code and runs a progress task that uploads
 * project info. The remove and delete-content buttons ask the user first, and when a
 * ProjectSettingsPanel owns this panel it is told of changes through updateServerInfo, while
 * without an owner confirming closes the dialog.
 */
package at.grid.themis.application.server;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.javafx.ThemisTaskResult;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.jdom.JDOMException;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Panel for entering, creating or removing the THEMIS server code of a project
 *
 */
public class ServerCodePanel extends ThemisPanel {

    /**
     * Owning settings panel, or null when built with the no-argument constructor; null makes
     * confirm close the dialog itself and makes remove skip the owner update.
     */
    private final ProjectSettingsPanel wizard;
    private JButton btnDeleteServerContent;
    private JButton btnRemove;
    private JButton btnThemisServerCreateCode;
    private JButton btnThemisServerCreateCode1;
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private JCheckBox chkExportToServer;
    private JCheckBox chkImportFromServer;
    /**
     * Holds the code as typed; handlers trim it before storing, and a trimmed empty result takes
     * the removal path.
     */
    private JTextField fldThemisServerCode;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel86;
    private JLabel jLabel87;
    private JLabel jLabel88;
    private JLabel jLabel89;
    private JLabel jLabel90;
    private JLabel jLabel91;
    private JLabel jLabel92;
    private JPanel panelServer;
    private JScrollPane panelServerScroll;
    /**
     * Sync options and the delete-content button; shown only while the project has a server,
     * switched by populate and by a successful upload.
     */
    private JPanel panelSettings;

    /**
     * Constructor
     */
    public ServerCodePanel() {
        // A null owner means this panel runs in a dialog of its own.
        this(null);
    }

    /**
     * Constructor
     * @param wizard Panel containing this panel.
     */
    public ServerCodePanel(ProjectSettingsPanel wizard) {
        initComponents();
        this.wizard = wizard;
    }

    @Override
    public void populate(ProgressHandler ph) {
        // Without a professional license the whole panel is hidden, but population still
        // continues, so apply later writes the checkbox values read here.
        if (!ThemisLicense.isProfessional(app)) {
            this.setVisible(false);
        }
        fldThemisServerCode.setText(settings.getThemisServerCode());
        boolean hasServer = settings.hasThemisServer();
        // Both flags are forced off when no server is set, e.g. hasServer false with auto import
        // true still gives an unchecked box.
        chkImportFromServer.setSelected(hasServer && settings.getAutoImportFromServer());
        chkExportToServer.setSelected(hasServer && settings.getAutoExportFullProject());
        panelSettings.setVisible(hasServer);
    }

    @Override
    public void apply() {
        // Stores the checkboxes as shown, even with no server; populate leaves them unchecked in
        // that case, so apply then writes false for both.
        settings.setAutoImportFromServer(chkImportFromServer.isSelected());
        settings.setAutoExportFullProject(chkExportToServer.isSelected());
    }

    /**
     * Create or update the project settings based on what is entered in the text field.
     */
    private void createOrUpdateProjectConfiguration() {
        String serverCode = fldThemisServerCode.getText().trim();
        // Only the exact empty string takes the removal path. The text is trimmed first, so text
        // made only of blanks also takes the removal path.
        if ("".equals(serverCode)) {
            project.getLogger().info("Server settings removed");
            // Returns before any task starts, so nothing is uploaded and panelSettings keeps its
            // current visibility.
            project.removeThemisServer();
            return;
        }
        // This stores the trimmed code again, the same value the confirm handler stored just
        // before this call.
        settings.setThemisServerCode(serverCode);
        // The body receives a progress handler; each progress key names the step shown in the task
        // dialog.
        ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
            ph.progress("task.server.progress.connecting");
            project.getLogger().info("Loading server, Server code: " + serverCode);
            // The server is taken from the project after the code was stored in settings just
            // above.
            ThemisCloudServer s = project.getThemisServer();
            try {
                project.getLogger().info("Creating server with code " + serverCode);
                ph.progress("task.server.progress.configuring");
                s.uploadProjectInfo(project);
                // The sync options are revealed only when the upload did not throw.
                panelSettings.setVisible(true);
            } catch (IOException | JDOMException ex) {
                // On a failed upload the stored code is reset to an empty string and the error is
                // shown; exceptions other than these two types are not caught here.
                settings.setThemisServerCode("");
                Dialogs.getInstance().showErrorDialog("task.server.progress.setup-error", ex);
            }
        });
    }

    /**
     * Builds the widget tree: panelServer inside a vertical scroll pane, laid out as GridBagLayout
     * rows where REMAINDER ends each row, with panelSettings nested as one full-width row. Texts
     * come from the class's NbBundle, and Mnemonics reads any mnemonic marker from them.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        panelServerScroll = new JScrollPane();
        panelServer = new JPanel();
        jLabel86 = new JLabel();
        jLabel92 = new JLabel();
        jLabel87 = new JLabel();
        fldThemisServerCode = new JTextField();
        btnThemisServerCreateCode1 = new JButton();
        btnRemove = new JButton();
        jLabel91 = new JLabel();
        btnThemisServerCreateCode = new JButton();
        panelSettings = new JPanel();
        jLabel89 = new JLabel();
        jLabel1 = new JLabel();
        chkImportFromServer = new JCheckBox();
        jLabel2 = new JLabel();
        chkExportToServer = new JCheckBox();
        jLabel90 = new JLabel();
        jLabel88 = new JLabel();
        btnDeleteServerContent = new JButton();
        jLabel3 = new JLabel();

        setMinimumSize(new Dimension(200, 10));
        setLayout(new BorderLayout());

        // No horizontal bar is shown, so content wider than the viewport cannot be scrolled
        // sideways.
        panelServerScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        panelServer.setLayout(new GridBagLayout());

        jLabel86.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel86, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel86.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // REMAINDER makes this the last cell of its row, so the heading gets a row of its own; the
        // same holds for every later component using it.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 15, 5);
        panelServer.add(jLabel86, gridBagConstraints);

        jLabel92.setFont(THEMIS.fontLabel);
        jLabel92.setForeground(new Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel92, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel92.text")); // NOI18N
        jLabel92.setPreferredSize(new Dimension(130, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelServer.add(jLabel92, gridBagConstraints);

        jLabel87.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel87, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel87.text")); // NOI18N
        jLabel87.setMaximumSize(null);
        jLabel87.setMinimumSize(null);
        jLabel87.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        // Without REMAINDER the label stays in column 0 and the text field follows it on the same
        // row.
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelServer.add(jLabel87, gridBagConstraints);

        // One column keeps the preferred width tiny; the real width comes from fill BOTH and
        // weightx 1.0, with 150 by 30 as the floor.
        fldThemisServerCode.setColumns(1);
        fldThemisServerCode.setFont(THEMIS.fontTextfield);
        // This bundle text is only an initial value; populate overwrites it with the stored code.
        fldThemisServerCode.setText(NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.fldThemisServerCode.text")); // NOI18N
        fldThemisServerCode.setMinimumSize(new Dimension(150, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelServer.add(fldThemisServerCode, gridBagConstraints);

        btnThemisServerCreateCode1.setFont(THEMIS.fontButton);
        // The icon must be on the classpath; a null URL from getResource makes the ImageIcon
        // constructor throw.
        btnThemisServerCreateCode1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnThemisServerCreateCode1, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnThemisServerCreateCode1.text")); // NOI18N
        btnThemisServerCreateCode1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnThemisServerCreateCode1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // gridx 1 puts the confirm button on the next row under the text field, leaving column 0
        // below the label empty; the remove button follows it on that same row.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelServer.add(btnThemisServerCreateCode1, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnRemove.text")); // NOI18N
        btnRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelServer.add(btnRemove, gridBagConstraints);

        jLabel91.setFont(THEMIS.fontLabel);
        jLabel91.setForeground(new Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel91, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel91.text")); // NOI18N
        jLabel91.setPreferredSize(new Dimension(130, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelServer.add(jLabel91, gridBagConstraints);

        btnThemisServerCreateCode.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnThemisServerCreateCode, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnThemisServerCreateCode.text")); // NOI18N
        btnThemisServerCreateCode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnThemisServerCreateCodeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // This button uses 3-pixel insets, unlike the 5 of its neighbours.
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelServer.add(btnThemisServerCreateCode, gridBagConstraints);

        panelSettings.setLayout(new GridBagLayout());

        jLabel89.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel89, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel89.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        // The 15-pixel top inset separates the settings section from the rows above it.
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        panelSettings.add(jLabel89, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSettings.add(jLabel1, gridBagConstraints);

        chkImportFromServer.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkImportFromServer, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.chkImportFromServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSettings.add(chkImportFromServer, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSettings.add(jLabel2, gridBagConstraints);

        chkExportToServer.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkExportToServer, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.chkExportToServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSettings.add(chkExportToServer, gridBagConstraints);

        jLabel90.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel90, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel90.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        panelSettings.add(jLabel90, gridBagConstraints);

        jLabel88.setFont(THEMIS.fontLabel);
        jLabel88.setForeground(new Color(102, 102, 102));
        // This label reads the bundle key with the _1 suffix, not the plain .text key used by the
        // others.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel88, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel88.text_1")); // NOI18N
        jLabel88.setPreferredSize(new Dimension(130, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSettings.add(jLabel88, gridBagConstraints);

        btnDeleteServerContent.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnDeleteServerContent, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.btnDeleteServerContent.text")); // NOI18N
        btnDeleteServerContent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnDeleteServerContentActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSettings.add(btnDeleteServerContent, gridBagConstraints);

        // panelSettings spans its row and stretches horizontally, so hiding it removes the whole
        // sync section at once.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelServer.add(panelSettings, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(ServerCodePanel.class, "ServerCodePanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // This last label takes all spare width and height, pushing the rows above to the top-left
        // of the scroll view.
        gridBagConstraints.weighty = 1.0;
        panelServer.add(jLabel3, gridBagConstraints);

        panelServerScroll.setViewportView(panelServer);

        // The scroll pane in CENTER fills the whole panel.
        add(panelServerScroll, BorderLayout.CENTER);
    }

    /**
     * Opens the code generator dialog and copies its code into the field; a null code leaves the
     * field unchanged, and nothing is stored until confirm is pressed.
     */
    private void btnThemisServerCreateCodeActionPerformed(ActionEvent evt) {
        ServerCreateCodePanel p = new ServerCreateCodePanel();
        p.showDialog();
        if (p.getCode() != null) {
            fldThemisServerCode.setText(p.getCode());
        }
    }

    /**
     * Stores the trimmed code, then creates or updates the configuration; afterwards the owner is
     * told, or without an owner the dialog is closed, both right after createTask returns.
     */
    private void btnThemisServerCreateCode1ActionPerformed(ActionEvent evt) {
        settings.setThemisServerCode(fldThemisServerCode.getText().trim());
        createOrUpdateProjectConfiguration();
        if (wizard != null) {
            wizard.updateServerInfo(this);
        } else {
            closeDialog();
        }
    }

    /**
     * On confirmation clears the field and sets the stored code to null, unlike the empty string
     * the failed-upload path stores.
     */
    private void btnRemoveActionPerformed(ActionEvent evt) {
        if (app.getDialog().showConfirmDialog("dialog.server-delete-code.text")) {
            fldThemisServerCode.setText("");
            settings.setThemisServerCode(null);
            if (wizard != null) {
                wizard.updateServerInfo(this);
            }
            // This is the parameterless populate inherited from the base panel, not the override
            // above that takes a ProgressHandler.
            populate();
        }
    }

    /**
     * Wipes the project's content on the server only if the user types one of two confirmation
     * words, compared ignoring case; a null answer never matches, so cancelling does nothing.
     */
    private void btnDeleteServerContentActionPerformed(ActionEvent evt) {
        //Deleting server content
        String ask = ThemisApplication.getInstance().getDialog().showInputDialog("dialog.server.deletecontent", "dialog.server.deletecontent.title");
        if ("löschen".equalsIgnoreCase(ask) || "delete".equalsIgnoreCase(ask)) {
            // Collects failure messages inside the task for display after it; they are seen below
            // only if createTask has run the body by the time it returns.
            final ThemisTaskResult result = new ThemisTaskResult();
            ThemisTaskWithDialog.createTask("task.server.progress.title", ph -> {
                try {
                    ph.progress("task.server.progress.connecting");
                    ThemisCloudServer s = project.getThemisServer();
                    ph.progress("task.server.progress.deleting");
                    // Deletes by the project's UUID string; the local server link is removed and
                    // the field cleared only after this call returns, so an IOException leaves
                    // both in place.
                    s.deleteProject(project.getProjectElement().getUUIDasString());
                    project.removeThemisServer();
                    fldThemisServerCode.setText("");
                    if (wizard != null) {
                        // With an owner the whole settings dialog is closed; standalone, this
                        // panel stays open.
                        wizard.closeDialog();
                    }
                } catch (IOException ex) {
                    result.addMessage("task.server.progress.deletion-error");
                }
            });
            // Only the first collected message is shown; with no failure nothing is displayed.
            if (result.hasMessages()) {
                Dialogs.getInstance().showErrorDialog(result.getFirstMessage());
            }
        }
    }

    @Override
    public String getDialogCode() {
        // Fixed key identifying this panel's dialog.
        return "servercode";
    }

    @Override
    public Dimension getPanelSize() {
        // Same 600 by 230 as the minimum below; content taller than this scrolls vertically.
        return new Dimension(600, 230);
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(600, 230);
    }
}

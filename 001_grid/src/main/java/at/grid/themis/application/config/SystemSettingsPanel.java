/*
 * Edits options for the whole installation in five tabs. Values move between the form and two
 * stores: the inherited settings object and the application's configuration keys. The constructor
 * builds every tab from GridBag forms and then loads the values once. populate copies stored
 * values into the fields, clamping indices and counts to what the widgets accept, and apply copies
 * them back without saving. applySettings runs apply and also writes the settings file, showing
 * any error in a dialog. The project template tab is a separate panel whose populate and apply run
 * at the end of this panel's own.
 */
package at.grid.themis.application.config;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.settings.ThemisSettingsFileElement;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * System settings of this installation (not of a project): notices, display, folders, e-mail
 * server and the project template folder. applySettings writes them into the settings file.
 */
public class SystemSettingsPanel extends ThemisPanel {

    /**
     * The index in this array is the stored encryption code, 0 to 2; populate clamps stored codes
     * into that range.
     */
    private static final String[] ENCRYPTION = {"Keine", "StartTLS", "SSL"};

    private final JCheckBox chkShowStartScreen = new JCheckBox("Startbildschirm anzeigen");
    private final JCheckBox chkNoEventInfo = new JCheckBox("Hinweis, wenn keine Begehung aktiv ist");
    private final JCheckBox chkDueTasks = new JCheckBox("Fällige Aufgaben beim Öffnen eines Projekts anzeigen");
    private final JCheckBox chkNetworkDrive = new JCheckBox("Hinweis bei Projekten auf Netzlaufwerken");
    private final JCheckBox chkBackup = new JCheckBox("Monatliche Sicherung der Projektdatenbank");
    private final JCheckBox chkNoDpiScaling = new JCheckBox("Keine automatische DPI-Skalierung");
    private final JCheckBox chkPhotoViewerMinimised = new JCheckBox("Fotoanzeige minimiert öffnen");
    private final JCheckBox chkKeepLocal = new JCheckBox("Lokale Kopien von Netzwerkprojekten behalten");
    /**
     * The spinner starts at 7 and allows 1 to 50 in steps of 1; populate clamps stored values to
     * the same bounds.
     */
    private final JSpinner fldTextareaRows = new JSpinner(new SpinnerNumberModel(7, 1, 50, 1));
    private final JTextField fldServerCode = new JTextField();

    private final JTextField fldFolderProjectRoot = new JTextField();
    private final JTextField fldFolderReport = new JTextField();
    private final JTextField fldFolderReportTemplate = new JTextField();
    private final JTextField fldFolderImageObserver = new JTextField();

    private final JTextField fldSmtp = new JTextField();
    private final JTextField fldSmtpPort = new JTextField();
    private final JComboBox<String> fldSmtpEncrypt = new JComboBox<>(ENCRYPTION);
    private final JTextField fldFrom = new JTextField();
    private final JTextField fldBcc = new JTextField();
    private final JTextField fldImap = new JTextField();
    private final JTextField fldImapPort = new JTextField();
    private final JComboBox<String> fldImapEncrypt = new JComboBox<>(ENCRYPTION);
    private final JTextField fldUsername = new JTextField();

    /**
     * The position in this array is the stored update source selection, 0 to 3, saved as its index
     * under system.update.source.selection.
     */
    private static final String[] UPDATE_SOURCES = {"THEMIS-Server", "Lokaler Ordner", "Beta-Programm", "Alpha-Programm"};
    private final JComboBox<String> fldUpdateSelection = new JComboBox<>(UPDATE_SOURCES);
    private final JTextField fldUpdateFolder = new JTextField();
    private final JTextField fldUpdateServer = new JTextField();

    private final SystemTemplateManagementPanel panelTemplates = new SystemTemplateManagementPanel(true);

    public SystemSettingsPanel() {
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(700, 560));
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(THEMIS.fontLabel);

        // Each tab restarts the row counter at zero. After the last addRow the counter equals the
        // number of rows, which wrap needs to place its filler below them.
        JPanel general = createForm();
        int row = 0;
        // Checkboxes get no label, so column 0 of their row stays empty and they sit in the field
        // column.
        for (JCheckBox chk : new JCheckBox[]{chkShowStartScreen, chkNoEventInfo, chkDueTasks, chkNetworkDrive,
            chkBackup, chkNoDpiScaling, chkPhotoViewerMinimised, chkKeepLocal}) {
            chk.setFont(THEMIS.fontLabel);
            THEMIS.setCheckboxIcon(chk);
            addRow(general, row++, null, chk);
        }
        addRow(general, row++, "Zeilen in Textfeldern:", fldTextareaRows);
        addRow(general, row++, "Standard-Servercode:", fldServerCode);
        tabs.addTab("Allgemein", wrap(general, row));

        JPanel folders = createForm();
        row = 0;
        addRow(folders, row++, "Projektverzeichnis:", withChooser(fldFolderProjectRoot));
        addRow(folders, row++, "Protokolle:", withChooser(fldFolderReport));
        addRow(folders, row++, "Protokollvorlagen:", withChooser(fldFolderReportTemplate));
        addRow(folders, row++, "Überwachter Bildordner:", withChooser(fldFolderImageObserver));
        tabs.addTab("Ordner", wrap(folders, row));

        JPanel email = createForm();
        row = 0;
        addRow(email, row++, "SMTP-Server:", fldSmtp);
        addRow(email, row++, "SMTP-Port:", fldSmtpPort);
        addRow(email, row++, "Verschlüsselung:", fldSmtpEncrypt);
        addRow(email, row++, "Absender:", fldFrom);
        addRow(email, row++, "Bcc:", fldBcc);
        addRow(email, row++, "IMAP-Server:", fldImap);
        addRow(email, row++, "IMAP-Port:", fldImapPort);
        addRow(email, row++, "Verschlüsselung IMAP:", fldImapEncrypt);
        addRow(email, row++, "Benutzername:", fldUsername);
        tabs.addTab("E-Mail", wrap(email, row));

        // update source as UpdateManager reads it: selection 1 = local folder, else the update server
        JPanel updates = createForm();
        row = 0;
        addRow(updates, row++, "Update-Quelle:", fldUpdateSelection);
        addRow(updates, row++, "Update-Ordner:", withChooser(fldUpdateFolder));
        addRow(updates, row++, "Eigener Update-Server (URL):", fldUpdateServer);
        tabs.addTab("Updates", wrap(updates, row));

        // The template panel is added as it is, without the form helpers, and keeps its own
        // layout.
        tabs.addTab("Projektvorlagen", panelTemplates);
        add(tabs, BorderLayout.CENTER);

        // Values load last, so every field already exists when populate writes into it.
        populate();
    }

    private static JPanel createForm() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return p;
    }

    /**
     * Places one row in a two-column grid: an optional label at column 0 and the field at column
     * 1. The field fills horizontally and takes all extra width (weightx 1); a null label leaves
     * column 0 empty.
     */
    private static void addRow(JPanel form, int row, String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        if (label != null) {
            JLabel lbl = new JLabel(label);
            lbl.setFont(THEMIS.fontLabel);
            c.gridx = 0;
            form.add(lbl, c);
        }
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        field.setFont(THEMIS.fontTextfield);
        form.add(field, c);
    }

    /**
     * Pushes the rows to the top of the tab.
     */
    private static JPanel wrap(JPanel form, int rows) {
        GridBagConstraints c = new GridBagConstraints();
        // The filler sits one row below the last field and takes all extra height (weighty 1), so
        // the rows above keep their natural size.
        c.gridy = rows;
        c.weighty = 1.0;
        form.add(new JLabel(), c);
        return form;
    }

    /**
     * Puts a "..." button next to the field that opens a folder dialog starting at the typed path,
     * or with null as the start when the field is blank. The chosen absolute path replaces the
     * text only if a folder was picked, so cancelling keeps the old value.
     */
    private JPanel withChooser(JTextField fld) {
        JPanel p = new JPanel(new BorderLayout(5, 0));
        p.add(fld, BorderLayout.CENTER);
        JButton btn = new JButton("...");
        btn.setFont(THEMIS.fontButton);
        btn.addActionListener(e -> {
            File root = fld.getText().trim().isEmpty() ? null : new File(fld.getText().trim());
            File f = new ThemisFileDialog("Ordner auswählen", root).getSelectedFile();
            if (f != null) {
                fld.setText(f.getAbsolutePath());
            }
        });
        p.add(btn, BorderLayout.EAST);
        return p;
    }

    @Override
    public void populate(ProgressHandler ph) {
        chkShowStartScreen.setSelected(settings.getNotificationShowStartScreen());
        chkNoEventInfo.setSelected(settings.getNotificationNoEventInfo());
        chkDueTasks.setSelected(settings.getNotificationDueTasks());
        chkNetworkDrive.setSelected(settings.getNotificationNetworkDrive());
        chkBackup.setSelected(settings.getDoMonthlyDatabaseBackup());
        chkNoDpiScaling.setSelected(settings.getNoAutoDPIscaling());
        chkPhotoViewerMinimised.setSelected(settings.getWindowPhotoViewerMinimised());
        chkKeepLocal.setSelected(settings.doKeepLocal());
        // Clamped to the spinner's bounds of 1 to 50: a stored 0 shows as 1 and a stored 80 as 50.
        fldTextareaRows.setValue(Math.max(1, Math.min(50, settings.getDisplayTextareaSize())));
        fldServerCode.setText(settings.getDefaultThemisServerCode());

        // Folder paths come from settings elements; apply writes them back through setFolder.
        fldFolderProjectRoot.setText(settings.getFolderProjectRoot().getValueAsPath(false));
        fldFolderReport.setText(settings.getFolderReport().getValueAsPath(false));
        fldFolderReportTemplate.setText(settings.getFolderReportTemplate().getValueAsPath(false));
        fldFolderImageObserver.setText(settings.getFolderImageObserver().getValueAsPath(false));

        fldSmtp.setText(settings.getEmailSmtp());
        fldSmtpPort.setText(Integer.toString(settings.getEmailPort()));
        // Codes outside 0 to 2 are clamped so the selection is always a valid combo index; for
        // example, a stored 5 selects "SSL".
        fldSmtpEncrypt.setSelectedIndex(Math.max(0, Math.min(2, settings.getEmailEncrypt())));
        fldFrom.setText(settings.getEmailFrom());
        fldBcc.setText(settings.getEmailBcc());
        fldImap.setText(settings.getEmailImap());
        fldImapPort.setText(Integer.toString(settings.getEmailImapPort()));
        fldImapEncrypt.setSelectedIndex(Math.max(0, Math.min(2, settings.getEmailImapEncrypt())));
        fldUsername.setText(settings.getEmailUsername());

        // The selection is read from configuration, not from settings. A missing key gives "0",
        // unparseable text falls back to 0, and the result is clamped to the four sources, so "7"
        // selects index 3.
        fldUpdateSelection.setSelectedIndex(Math.max(0, Math.min(3, Util.parseInt(app.getConfiguration("system.update.source.selection", "0"), 0))));
        fldUpdateFolder.setText(app.getConfiguration("system.update.source", ""));
        fldUpdateServer.setText(app.getConfiguration("system.update.server", ""));

        // The template tab loads together with the rest of the panel.
        panelTemplates.populate();
    }

    @Override
    public void apply() {
        // Only updates the settings in memory; applySettings is what saves the file.
        settings.setNotificationShowStartScreen(chkShowStartScreen.isSelected());
        settings.setNotificationNoEventInfo(chkNoEventInfo.isSelected());
        settings.setNotificationDueTasks(chkDueTasks.isSelected());
        settings.setNotificationNetworkDrive(chkNetworkDrive.isSelected());
        settings.setDoMonthlyDatabaseBackup(chkBackup.isSelected());
        settings.setNoAutoDPIscaling(chkNoDpiScaling.isSelected());
        settings.setWindowPhotoViewerMinimised(chkPhotoViewerMinimised.isSelected());
        settings.setKeepLocal(chkKeepLocal.isSelected());
        // A SpinnerNumberModel built from int arguments holds Integer values, so this cast matches
        // the model.
        settings.setDisplayTextareaSize((Integer) fldTextareaRows.getValue());
        settings.setDefaultThemisServerCode(fldServerCode.getText().trim());

        // Each folder is set or cleared depending on whether its field is blank.
        setFolder(settings.getFolderProjectRoot(), fldFolderProjectRoot);
        setFolder(settings.getFolderReport(), fldFolderReport);
        setFolder(settings.getFolderReportTemplate(), fldFolderReportTemplate);
        setFolder(settings.getFolderImageObserver(), fldFolderImageObserver);

        // setEmail replaces the whole e-mail block, so IMAP, user name and the stored password are
        // written again afterwards.
        String password = settings.getEmailPassword();
        // Port text that does not parse becomes the default, so "abc" is stored as "587". The
        // encryption code stored is the combo index.
        settings.setEmail(fldSmtp.getText().trim(), Integer.toString(Util.parseInt(fldSmtpPort.getText().trim(), 587)),
                fldSmtpEncrypt.getSelectedIndex(), fldFrom.getText().trim(), fldBcc.getText().trim());
        // IMAP follows the same rule, with unparseable port text becoming "143".
        settings.setEmailImap(fldImap.getText().trim(), Integer.toString(Util.parseInt(fldImapPort.getText().trim(), 143)),
                fldImapEncrypt.getSelectedIndex());
        // The password read before setEmail goes back unchanged. The third argument is true only
        // when that password is non-null and non-empty.
        settings.setEmailLogin(fldUsername.getText().trim(), password, password != null && !password.isEmpty());
        // sending (ImapHelper) and the IMAP sync (ImapMessageLoader) read the mail server as configuration keys
        String[][] mailConf = {{"system.email.smtp", fldSmtp.getText().trim()}, {"system.email.port", fldSmtpPort.getText().trim()},
            {"system.email.encrypt", Integer.toString(fldSmtpEncrypt.getSelectedIndex())}, {"system.email.from", fldFrom.getText().trim()},
            {"system.email.imap", fldImap.getText().trim()}, {"system.email.imap.port", fldImapPort.getText().trim()},
            {"system.email.imap.encrypt", Integer.toString(fldImapEncrypt.getSelectedIndex())}};
        // Blank fields are passed to the configuration as null rather than as an empty string.
        for (String[] c : mailConf) {
            app.setConfiguration(c[0], c[1].isEmpty() ? null : c[1], false);
        }

        // The update source is stored as its combo index; the folder and server are stored as
        // trimmed text that may be empty.
        app.setConfiguration("system.update.source.selection", Integer.toString(fldUpdateSelection.getSelectedIndex()), false);
        app.setConfiguration("system.update.source", fldUpdateFolder.getText().trim(), false);
        app.setConfiguration("system.update.server", fldUpdateServer.getText().trim(), true);

        // The template tab applies last, after all system values are written.
        panelTemplates.apply();
    }

    /**
     * An empty field clears the folder, so its default applies again.
     */
    private static void setFolder(ThemisSettingsFileElement e, JTextField fld) {
        // The text is trimmed first, so a field holding only spaces also clears the folder.
        String txt = fld.getText().trim();
        if (txt.isEmpty()) {
            e.clear();
        } else {
            e.setValue(new File(txt));
        }
    }

    /**
     * Writes the panel into the settings and saves the settings file.
     */
    public void applySettings() {
        apply();
        // saveToFile returns a message string on failure and null on success.
        String error = settings.saveToFile();
        // The settings in memory keep the applied values even when saving fails.
        if (error != null) {
            app.getDialog().showErrorDialog("Die Einstellungen konnten nicht gespeichert werden: " + error);
        }
    }

    @Override
    public String getDialogCode() {
        return "systemsettings";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // This minimum is below the 700 by 560 preferred size set in the constructor, so the
        // dialog can shrink by up to 100 by 60 pixels.
        return new Dimension(600, 500);
    }
}

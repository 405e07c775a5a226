/*
 * Shows the update described by an XML document and records the user's choice. The constructors
 * parse the document into an UpdateInfo and settle the preselected method; initComponents builds
 * the fixed layout. populate fills the title and text and enables the buttons by comparing the
 * offered build with ThemisProject.BUILD_NUMBER. The button handlers set the update or ignore flag
 * and close the dialog, after which the caller reads doUpdate, doIgnore and getUpdateMethod. The
 * method reflects the radio buttons only after "update now", because only that button calls apply.
 */
package at.grid.themis.application;

import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.update.UpdateInfo;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.NumberRange;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Element;

/**
 * Shows the update found in themis_version.xml (version, notes, urgency) and lets the user pick
 * the update method, update now or postpone.
 */
public class UpdatePanel extends ThemisPanel {

    private final UpdateInfo info;
    private final boolean beta;
    /**
     * Starts as the given or stored method, with INSTALLER used when that is null, and is
     * overwritten by apply from the radio buttons.
     */
    private ThemisSettings.UpdateMethod method;
    /**
     * Both flags stay false when the user cancels, so the caller then sees neither choice.
     */
    private boolean update = false;
    private boolean ignore = false;

    private final JLabel lblTitle = new JLabel();
    private final JTextArea fldInfo = new JTextArea();
    private final JRadioButton optInstaller = new JRadioButton("Installationsprogramm");
    private final JRadioButton optModule = new JRadioButton("Modul-Update");
    private final JRadioButton optZip = new JRadioButton("ZIP-Archiv");
    private final JButton btnUpdate = new JButton("Jetzt aktualisieren");
    private final JButton btnIgnore = new JButton("In 14 Tagen erinnern");
    private final JButton btnCancel = new JButton("Abbrechen");

    public UpdatePanel(Element xmlRoot, boolean beta) {
        // Preselects the update method stored in the application settings.
        this(xmlRoot, ThemisApplication.getInstance().getSettings().getUpdateMethod(), beta);
    }

    public UpdatePanel(Element xmlRoot, ThemisSettings.UpdateMethod method, boolean beta) {
        // Only the document that owns the given element is read, whichever element of it is passed
        // in.
        this.info = UpdateInfo.fromXml(xmlRoot.getDocument(), null);
        this.method = method == null ? ThemisSettings.UpdateMethod.INSTALLER : method;
        this.beta = beta;
        // A MODULE preference falls back to INSTALLER when the installed build is older than the
        // full-install build, so the disabled module option is never the preselected one.
        if (this.method == ThemisSettings.UpdateMethod.MODULE && !isModuleUpdateAllowed()) {
            this.method = ThemisSettings.UpdateMethod.INSTALLER;
        }
        initComponents();
    }

    public boolean isUpdateAvailable() {
        // The comparison is strict, so an offered build equal to the installed one counts as
        // current.
        return info.getBuild() > ThemisProject.BUILD_NUMBER;
    }

    /**
     * "silent" holds the last build that must be announced; newer builds up to the offered one
     * install without asking.
     */
    public boolean isSilent() {
        // A silent build of 0 means none is set. With silent build 2200, an installed build of
        // 2210 gives true, while an installed build of 2190 gives false.
        return info.getSilentBuild() != 0 && info.getSilentBuild() <= ThemisProject.BUILD_NUMBER;
    }

    /**
     * Urgent when an "urgent" build range contains the installed build.
     */
    public boolean isUrgentUpdate() {
        // Both conditions are needed, because an urgent range may contain the installed build even
        // when nothing newer is offered.
        return isUpdateAvailable() && getUrgentText() != null;
    }

    /**
     * A module update only works from "fullinstall" on; older installations need the installer.
     */
    public boolean isModuleUpdateAllowed() {
        // An installed build of 2100 with fullinstall 2150 gives false, so only the installer and
        // the ZIP option remain enabled.
        return ThemisProject.BUILD_NUMBER >= info.getFullInstall();
    }

    public ThemisSettings.UpdateMethod getUpdateMethod() {
        return method;
    }

    public boolean doUpdate() {
        return update;
    }

    public boolean doIgnore() {
        return ignore;
    }

    /**
     * Download file name of the offered version for the method, e.g. THEMIS_v6.3-2230_modules.zip.
     */
    public String getFilename(ThemisSettings.UpdateMethod m) {
        String versionText = info.getVersion() + "-" + info.getBuild();
        switch (m) {
            case MODULE:
                return "THEMIS_v" + versionText + "_modules.zip";
            case ZIP:
                return "THEMIS_v" + versionText + ".zip";
            // Every other method, INSTALLER included, gets the name of the setup executable.
            default:
                return "THEMIS_v" + versionText + "_64bit_setup.exe";
        }
    }

    /**
     * Returns the text of the first range, in the map's iteration order, that contains the
     * installed build, or null when no range does.
     */
    private String getUrgentText() {
        for (Map.Entry<NumberRange, String> e : info.getUrgent().entrySet()) {
            if (e.getKey().containsNumber(ThemisProject.BUILD_NUMBER)) {
                return e.getValue();
            }
        }
        return null;
    }

    private void initComponents() {
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        lblTitle.setFont(THEMIS.fontSubheading);
        add(lblTitle, BorderLayout.NORTH);

        fldInfo.setEditable(false);
        fldInfo.setLineWrap(true);
        fldInfo.setWrapStyleWord(true);
        fldInfo.setFont(THEMIS.fontLabel);
        add(new JScrollPane(fldInfo), BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout());
        JPanel methods = new JPanel(new FlowLayout(FlowLayout.LEFT));
        methods.add(new JLabel("Update-Methode:"));
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton opt : new JRadioButton[]{optInstaller, optModule, optZip}) {
            opt.setFont(THEMIS.fontLabel);
            group.add(opt);
            methods.add(opt);
        }
        // This option is disabled when the installed build is too old; in that case the
        // constructor has already moved the method away from MODULE.
        optModule.setEnabled(isModuleUpdateAllowed());
        optInstaller.setSelected(method == ThemisSettings.UpdateMethod.INSTALLER);
        optModule.setSelected(method == ThemisSettings.UpdateMethod.MODULE);
        optZip.setSelected(method == ThemisSettings.UpdateMethod.ZIP);
        south.add(methods, BorderLayout.NORTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : new JButton[]{btnUpdate, btnIgnore, btnCancel}) {
            b.setFont(THEMIS.fontButton);
            buttons.add(b);
        }
        // apply copies the radio selection into method before the dialog closes, so
        // getUpdateMethod then reports the chosen method.
        btnUpdate.addActionListener(e -> {
            update = true;
            apply();
            closeDialog();
        });
        // Postponing leaves the preselected method untouched.
        btnIgnore.addActionListener(e -> {
            ignore = true;
            closeDialog();
        });
        btnCancel.addActionListener(e -> closeDialog());
        south.add(buttons, BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);
    }

    @Override
    public void populate(ProgressHandler ph) {
        lblTitle.setText("THEMIS " + info.getVersion() + " (Build " + info.getBuild() + ")" + (beta ? " - BETA" : ""));
        StringBuilder sb = new StringBuilder();
        if (isUpdateAvailable()) {
            sb.append("Ein UPDATE ist verfügbar!\n");
            sb.append("Installiert ist Build ").append(ThemisProject.BUILD_NUMBER).append(".\n");
        } else {
            sb.append("THEMIS ist auf dem aktuellen Stand (Build ").append(ThemisProject.BUILD_NUMBER).append(").\n");
        }
        if (info.getDatetime() != null && !info.getDatetime().isEmpty()) {
            sb.append("Veröffentlicht: ").append(info.getDatetime()).append("\n");
        }
        String urgent = getUrgentText();
        if (isUpdateAvailable() && urgent != null) {
            sb.append("\nDRINGEND: ").append(urgent).append("\n");
        }
        if (info.getHint() != null && !info.getHint().isEmpty()) {
            sb.append("\n").append(info.getHint()).append("\n");
        }
        if (!isModuleUpdateAllowed()) {
            sb.append("\nFür diese Version ist eine Neuinstallation mit dem Installationsprogramm erforderlich.\n");
        }
        // Notes of every build newer than the installed one, newest first.
        NavigableMap<Integer, String> notes = new TreeMap<>(info.getWhatsnew()).tailMap(ThemisProject.BUILD_NUMBER, false);
        if (!notes.isEmpty()) {
            sb.append("\nNeuigkeiten:\n");
            for (Map.Entry<Integer, String> e : notes.descendingMap().entrySet()) {
                sb.append("\nBuild ").append(e.getKey()).append(":\n").append(e.getValue().trim()).append("\n");
            }
        }
        fldInfo.setText(sb.toString());
        // Moves the caret to the start so that the scroll pane shows the top of the text.
        fldInfo.setCaretPosition(0);
        btnUpdate.setEnabled(isUpdateAvailable());
        // An urgent update cannot be postponed, and with nothing newer on offer there is nothing
        // to postpone.
        btnIgnore.setEnabled(isUpdateAvailable() && !isUrgentUpdate());
    }

    @Override
    public void apply() {
        // When neither module nor ZIP is selected, the method falls through to INSTALLER.
        if (optModule.isSelected()) {
            method = ThemisSettings.UpdateMethod.MODULE;
        } else if (optZip.isSelected()) {
            method = ThemisSettings.UpdateMethod.ZIP;
        } else {
            method = ThemisSettings.UpdateMethod.INSTALLER;
        }
    }

    @Override
    public String getDialogCode() {
        return "update";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(520, 420);
    }
}

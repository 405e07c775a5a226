/*
 * Builds a form whose rows hold the template, target folder, file name, editor, report number,
 * output type and a defects-only switch, prefilled from the stored configuration. Template and
 * folder are chosen only through file dialogs; the other fields are typed in. Creating the report
 * validates the folder and file name, stores the entries and copies all values into finals. It
 * then runs the report generator behind a progress dialog and shows either the written file or the
 * error.
 */
package at.grid.themis.special.oehmke;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.netbeans.api.progress.BaseProgressUtils;

/**
 * Special panel of the client Oehmke: fills a Word template with the project's locations and
 * observations (OehmkeReportGenerator). The entries are kept in the configuration keys
 * ThemisApplication.CONF_OEHMKE_EXPORT_*.
 */
public class OehmkePanel extends JPanel {

    /**
     * Read once when the panel is built; resource texts, the template folder setting and the
     * open-project check all go through these references.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    private JTextField fldTemplate;
    private JTextField fldFolder;
    private JTextField fldFilename;
    private JTextField fldEditor;
    private JTextField fldNr;
    /** Index is the report type: 0 shows done items only as "erledigt", 1 with their text. */
    private JComboBox<String> fldOutput;
    /**
     * The defects switch is neither restored in the constructor nor stored on create, so it starts
     * unchecked in every new panel.
     */
    private JCheckBox chkOnlyDefects;
    private JButton btnCreateReport;

    public OehmkePanel() {
        initComponents();

        fldTemplate.setText(app.getConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_TEMPLATE, ""));
        fldFolder.setText(app.getConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_FOLDER, ""));
        fldFilename.setText(app.getConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_FILENAME, ""));
        fldEditor.setText(app.getConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_EDITOR, ""));
        fldNr.setText(app.getConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_NR, ""));
        // Only a stored "1" selects the second output entry; "0", a missing key or any other value
        // selects the first.
        int output = "1".equals(app.getConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_OUTPUT, "0")) ? 1 : 0;
        fldOutput.setSelectedIndex(output);
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        JLabel lblTitle = new JLabel("Oehmke - Bericht aus Word-Vorlage");
        lblTitle.setFont(THEMIS.fontSubheading);
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        add(lblTitle, c);

        fldTemplate = new JTextField();
        // Not editable, so the path only comes from the template dialog and is either empty or
        // absolute.
        fldTemplate.setEditable(false);
        JButton btnSelectTemplate = new JButton("...");
        btnSelectTemplate.addActionListener(this::btnSelectTemplateActionPerformed);
        addRow("Vorlage", fldTemplate, btnSelectTemplate);

        fldFolder = new JTextField();
        // Likewise set only by the folder dialog, which is why the create step can test it for an
        // exact empty string.
        fldFolder.setEditable(false);
        JButton btnSelectFolder = new JButton("...");
        btnSelectFolder.addActionListener(this::btnSelectFolderActionPerformed);
        addRow("Ordner", fldFolder, btnSelectFolder);

        fldFilename = new JTextField();
        addRow("Dateiname", fldFilename, null);
        fldEditor = new JTextField();
        addRow("Bearbeiter", fldEditor, null);
        fldNr = new JTextField();
        addRow("Berichtnummer", fldNr, null);
        fldOutput = new JComboBox<>(new String[]{"Erledigte Punkte nur als \"erledigt\"", "Erledigte Punkte mit Beschreibung"});
        addRow("Ausgabe", fldOutput, null);
        chkOnlyDefects = new JCheckBox("nur Mängel anzeigen");
        chkOnlyDefects.setFont(THEMIS.fontLabel);
        // The empty label still fills the first column, which keeps the check box aligned with the
        // fields above; addRow sets its font again.
        addRow("", chkOnlyDefects, null);

        btnCreateReport = new JButton("Bericht erstellen");
        btnCreateReport.setFont(THEMIS.fontButton);
        btnCreateReport.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCreateReport.setMinimumSize(new Dimension(5, 22));
        btnCreateReport.setPreferredSize(new Dimension(197, 35));
        btnCreateReport.addActionListener(this::btnCreateReportActionPerformed);
        c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(5, 5, 5, 5);
        // Without an anchor the button stays centred in its row.
        add(btnCreateReport, c);

        // filler that keeps the rows above at the top
        c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(new JLabel(), c);
    }

    /** One form row: label, field filling the width, optional button at the end. */
    private void addRow(String label, JComponent field, JButton button) {
        JLabel lbl = new JLabel(label);
        lbl.setFont(THEMIS.fontLabel);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        add(lbl, c);

        // Text fields get the text-field font; other components, such as the combo box and the
        // check box, get the label font.
        field.setFont(field instanceof JTextField ? THEMIS.fontTextfield : THEMIS.fontLabel);
        c = new GridBagConstraints();
        // Without a button the field ends the row; with one, the field takes one cell and the
        // button ends the row. weightx 1 gives the field all spare width.
        c.gridwidth = button == null ? GridBagConstraints.REMAINDER : 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.insets = new Insets(5, 5, 5, 5);
        add(field, c);

        if (button != null) {
            button.setFont(THEMIS.fontButton);
            c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(5, 5, 5, 5);
            add(button, c);
        }
    }

    private void btnSelectTemplateActionPerformed(ActionEvent evt) {
        // Starts in the folder from the report-template setting and shows only .docx files; a
        // cancelled dialog returns null and leaves the field unchanged.
        File f = new ThemisFileDialog("Vorlage auswählen", ThemisFileDialog.DIALOGTYPE.OPEN,
                app.getSettings().getFolderReportTemplate().getValue(true), null,
                new FileNameExtensionFilter(project.getResourceText("dialog.load.protocol-template.word"), "docx"),
                null, false).getSelectedFile();
        if (f != null) {
            fldTemplate.setText(f.getAbsolutePath());
        }
    }

    private void btnSelectFolderActionPerformed(ActionEvent evt) {
        // Offers directories only, starting in the export folder; unlike the PDF export, this
        // choice is not written back as the export folder.
        File f = new ThemisFileDialog("Ordner für Bericht auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                app.getPathExportFolder(), null, null, null, false).getSelectedFile();
        if (f != null) {
            fldFolder.setText(f.getAbsolutePath());
        }
    }

    /**
     * Keeps the entries, then writes folder/filename(.docx) from the template behind a progress
     * dialog and offers the file.
     */
    private void btnCreateReportActionPerformed(ActionEvent evt) {
        // Without an open project nothing happens and no message is shown.
        if (!app.isProjectOpen()) return;

        if ("".equals(fldFolder.getText())) {
            app.getDialog().showErrorDialog(project.getResourceText("error.folder-required"));
            return;
        }
        // The file name is checked after trimming, so a name of blanks alone is rejected like an
        // empty one.
        if ("".equals(fldFilename.getText().trim())) {
            app.getDialog().showErrorDialog(project.getResourceText("error.filename-required"));
            return;
        }

        // Entries are stored before generation starts, so they persist even when the report fails.
        // The file name is stored untrimmed, and only the last call passes true.
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_TEMPLATE, fldTemplate.getText(), false);
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_FOLDER, fldFolder.getText(), false);
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_FILENAME, fldFilename.getText(), false);
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_EDITOR, fldEditor.getText(), false);
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_NR, fldNr.getText(), false);
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_OUTPUT, Integer.toString(fldOutput.getSelectedIndex()), true);

        String fname = fldFilename.getText().trim();
        // The .docx test ignores case: "Bericht 3" becomes "Bericht 3.docx", while "plan.DOCX" is
        // kept as is.
        final File f = new File(fldFolder.getText(), fname.toLowerCase().endsWith(".docx") ? fname : fname + ".docx");
        final File template = new File(fldTemplate.getText());
        final String editor = fldEditor.getText();
        final String nr = fldNr.getText();
        // Index 0 or 1 from the output box goes to the generator as the report type.
        final int reporttype = fldOutput.getSelectedIndex();
        // Every input is read here into a final local, because the lambda can only capture
        // effectively final values and runs while the progress dialog is shown.
        final boolean onlyDefects = chkOnlyDefects.isSelected();

        Runnable runner = () -> {
            try {
                // The template is passed as entered, and the result dialog opens only after
                // createReport returns.
                new OehmkeReportGenerator(template).createReport(f, editor, nr, reporttype, onlyDefects);
                THEMIS.showFileResultDialog(f);
            } catch (IOException | InvalidFormatException ex) {
                // I/O and template-format errors are shown with their message; no file result is
                // offered then.
                app.getDialog().showErrorDialog(ex.getMessage(), ex);
            }
        };
        // Runs the runner while a progress dialog with this text is shown.
        BaseProgressUtils.showProgressDialogAndRun(runner, "Der Bericht wird erzeugt ...");
    }
}

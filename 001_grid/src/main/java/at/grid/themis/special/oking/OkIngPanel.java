/*
 * Builds a Swing panel with a layout-name field and two buttons that export an acceptance report
 * as PDF. Both buttons first check that a project is open. They then build a fresh report element
 * through createReport, hand it with the typed layout name to OkIngPdfReport and run the export
 * inside a NetBeans progress dialog. The full report goes to a file picked in a save dialog, and
 * that file's folder becomes the next export folder. Title page and contents always go to
 * content.pdf in the project's temp location. Either way the file is offered only if it exists
 * afterwards.
 */
package at.grid.themis.special.oking;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressRunnable;

/**
 * Special panel of the client OK-ING: the acceptance report (OkIngPdfReport) of the locations with
 * flag 1 as one numbered PDF, or only its title page and table of contents.
 */
public class OkIngPanel extends JPanel {

    /**
     * Read once when the panel is built; the handlers check app.isProjectOpen() but then work with
     * this stored project.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    private JTextField fldLayout;
    private JButton btnCreateReport;
    private JButton btnCreateContent;

    public OkIngPanel() {
        initComponents();
    }

    private void initComponents() {
        // Rows come from call order: each component with gridwidth REMAINDER ends its row, so the
        // title, the label-plus-field pair and each button get a row of their own.
        setLayout(new GridBagLayout());

        JLabel lblTitle = new JLabel("OK-ING - Bauabnahme");
        lblTitle.setFont(THEMIS.fontSubheading);
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        add(lblTitle, c);

        JLabel lblLayout = new JLabel("Tabellenlayout");
        lblLayout.setFont(THEMIS.fontLabel);
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        add(lblLayout, c);

        // Default layout name, read again at each export, so edits take effect without rebuilding
        // the panel.
        fldLayout = new JTextField("ok-inb_bauabnahme");
        fldLayout.setFont(THEMIS.fontTextfield);
        c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(5, 5, 5, 5);
        add(fldLayout, c);

        // createButton adds the button to the panel itself, so these calls must stay after the
        // field and before the filler to keep the buttons in that position.
        btnCreateReport = createButton("Bauabnahme-Bericht erstellen");
        btnCreateReport.addActionListener(this::btnCreateReportActionPerformed);
        btnCreateContent = createButton("Inhaltsverzeichnis erstellen");
        btnCreateContent.addActionListener(this::btnCreateContentActionPerformed);

        // filler that keeps the rows above at the top
        c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(new JLabel(), c);
    }

    private JButton createButton(String text) {
        JButton btn = new JButton(text);
        btn.setFont(THEMIS.fontButton);
        btn.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btn.setMinimumSize(new Dimension(5, 22));
        btn.setPreferredSize(new Dimension(240, 35));
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        add(btn, c);
        return btn;
    }

    /** A new report for the file f (folder, name without extension, PDF). */
    private CmsReport createReport(File f) {
        // exportFilename drops the extension, e.g. a chosen file abnahme.pdf gives the name
        // abnahme in its parent folder; the format is always standard PDF.
        CmsReport rep = (CmsReport) project.createElement("report");
        rep.exportFolder = f.getParentFile();
        rep.exportFilename = Util.getFileNameWithoutExtension(f);
        rep.exportFormat = CmsReport.ReportFormat.PDF_STANDARD;
        return rep;
    }

    private void btnCreateReportActionPerformed(ActionEvent evt) {
        if (!app.isProjectOpen()) return;

        File f = new ThemisFileDialog("Bericht speichern", ThemisFileDialog.DIALOGTYPE.SAVE, app.getPathExportFolder(), null,
                THEMIS.getPdfFilter(), "pdf", false).getSelectedFile();
        if (f != null) {
            // Stored before the export runs, so the next dialog opens in the same folder even if
            // the export fails.
            app.setPathExportFolder(f.getParentFile());
            exportReport(f);
        }
    }

    /** Writes the whole report into f behind a progress dialog, then offers the file. */
    void exportReport(final File f) {
        ProgressRunnable<String> runner = ph -> {
            // Report element and PDF writer are built inside the runnable on each run, so every
            // export starts fresh; progress spans 0 to 100 through a ThemisProgressHandler
            // wrapper.
            CmsReport rep = createReport(f);
            OkIngPdfReport pdf = new OkIngPdfReport(rep);
            pdf.setLayoutName(fldLayout.getText());
            pdf.exportToPdf(f, rep, project.getUser(), new ThemisProgressHandler(ph), 0, 100);
            // Offers the result only if the export actually wrote a file.
            if (f.isFile()) {
                THEMIS.showFileResultDialog(f);
            }
            return null;
        };
        BaseProgressUtils.showProgressDialogAndRun(runner, "Der Bericht wird erzeugt ...", true);
    }

    private void btnCreateContentActionPerformed(ActionEvent evt) {
        if (!app.isProjectOpen()) return;
        exportContent();
    }

    /** Writes title page and table of contents into the project's temporary content.pdf and offers it. */
    void exportContent() {
        // Fixed name, so each run overwrites the previous content.pdf instead of asking for a
        // target.
        final File f = new File(project.getTempfileLocation(), "content.pdf");
        ProgressRunnable<String> runner = ph -> {
            CmsReport rep = createReport(f);
            OkIngPdfReport pdf = new OkIngPdfReport(rep);
            pdf.setLayoutName(fldLayout.getText());
            // Unlike exportReport this calls exportToPdf0 and passes the progress handle
            // unwrapped.
            pdf.exportToPdf0(f, rep, project.getUser(), ph, 0, 100);
            if (f.isFile()) {
                THEMIS.showFileResultDialog(f);
            }
            return null;
        };
        BaseProgressUtils.showProgressDialogAndRun(runner, "Das Inhaltsverzeichnis wird erzeugt ...", true);
    }
}

/*
 * Lays out a heading and one export button in a single GridBag column, with a filler row below.
 * The button asks for a PDF target in a save dialog and remembers its folder as the export folder.
 * It then passes the file to exportPdf, which builds the report for the project's user behind a
 * progress dialog and afterwards shows the result file. Nothing happens when no project is open or
 * the dialog returns no file.
 */
package at.grid.themis.special.kaefer;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import com.lowagie.text.DocumentException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.netbeans.api.progress.BaseProgressUtils;

/**
 * Special panel of the client Käfer: writes the PDF report of the open project (KaeferExporter).
 */
public class KaeferPanel extends JPanel {

    /**
     * Both are read once when the panel is created; the export later uses this project's user.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    private JButton btnExportPdf;

    public KaeferPanel() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        JLabel lblTitle = new JLabel("Käfer - PDF-Bericht");
        lblTitle.setFont(THEMIS.fontSubheading);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // REMAINDER ends the row, so heading and button each sit on their own line, left-aligned
        // with 5 pixel insets.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblTitle, gridBagConstraints);

        btnExportPdf = new JButton("PDF-Bericht erstellen");
        btnExportPdf.setFont(THEMIS.fontButton);
        btnExportPdf.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnExportPdf.setMinimumSize(new Dimension(5, 22));
        btnExportPdf.setPreferredSize(new Dimension(197, 35));
        btnExportPdf.addActionListener(this::btnExportPdfActionPerformed);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnExportPdf, gridBagConstraints);

        // filler that keeps the rows above at the top
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(new JLabel(), gridBagConstraints);
    }

    private void btnExportPdfActionPerformed(ActionEvent evt) {
        // Without an open project the button does nothing.
        if (!app.isProjectOpen()) return;

        // Opens a save dialog in the export folder with the PDF filter; a null result ends the
        // action.
        File f = new ThemisFileDialog("Bericht speichern", ThemisFileDialog.DIALOGTYPE.SAVE, app.getPathExportFolder(), null,
                THEMIS.getPdfFilter(), "pdf", false).getSelectedFile();
        if (f != null) {
            // The chosen folder becomes the export folder, so the next dialog starts there.
            app.setPathExportFolder(f.getParentFile());
            exportPdf(f);
        }
    }

    /** Writes the report into f behind a progress dialog, then offers the file. */
    void exportPdf(final File f) {
        Runnable runner = () -> {
            try {
                // The result dialog opens only after a successful write.
                new KaeferExporter().exportToPdf(f, project.getUser());
                THEMIS.showFileResultDialog(f);
            } catch (DocumentException ex) {
                // Only DocumentException is caught here, and it is reported with its message.
                app.getDialog().showErrorDialog(ex.getMessage(), ex);
            }
        };
        // Runs the runner while a progress dialog with this text is shown.
        BaseProgressUtils.showProgressDialogAndRun(runner, "Der Bericht wird erzeugt ...");
    }
}

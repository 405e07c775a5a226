/*
 * Collects the QR codes of the target locations and offers a form for label size, leading empty
 * rows, font size and border. It then asks for a PDF file and hands everything to
 * BarcodeGenerator, whose createPdf runs under a modal NetBeans progress dialog. A failure comes
 * back as the exception message and is shown as an error; otherwise the written file is offered to
 * the user.
 */
package at.grid.themis.application.barcode;

import at.grid.cms.element.CmsElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;

/**
 * Writes a PDF sheet of QR-code labels for the QR codes of the selected (or all filtered) locations.
 */
public class PrintBarcodePanel extends JPanel {

    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();
    /**
     * Label width ranges from 10 to 200 mm with a default of 70, and height from 10 to 280 mm with
     * a default of 37, both in steps of 1.
     */
    private final JSpinner fldWidth = new JSpinner(new SpinnerNumberModel(70.0, 10.0, 200.0, 1.0));
    private final JSpinner fldHeight = new JSpinner(new SpinnerNumberModel(37.0, 10.0, 280.0, 1.0));
    /**
     * This is an integer model, unlike the others, which is why showDialog casts its value to
     * Integer.
     */
    private final JSpinner fldStartRow = new JSpinner(new SpinnerNumberModel(0, 0, 30, 1));
    private final JSpinner fldFontsize = new JSpinner(new SpinnerNumberModel(10.0, 4.0, 30.0, 1.0));
    private final JCheckBox chkBorder = new JCheckBox();

    public PrintBarcodePanel() {
        super(new GridLayout(0, 2, 5, 5));
        add(new JLabel("Etikettenbreite (mm)"));
        add(fldWidth);
        add(new JLabel("Etikettenhöhe (mm)"));
        add(fldHeight);
        add(new JLabel("Leere Zeilen am Anfang"));
        add(fldStartRow);
        add(new JLabel("Schriftgröße"));
        add(fldFontsize);
        add(new JLabel("Mit Rahmen"));
        add(chkBorder);
    }

    public void showDialog() {
        ArrayList<String> codes = new ArrayList<>();
        // The targets are the same as in CreateBarcodePanel: the selection, or all filtered
        // locations when nothing is selected.
        for (long id : CreateBarcodePanel.getLocationIds(project)) {
            CmsElement loc = project.loadElement(id, project.getUser());
            // Locations that fail to load or have no code are left off the sheet.
            if (loc != null && !loc.getAttributeValue("barcode").isEmpty()) {
                codes.add(loc.getAttributeValue("barcode"));
            }
        }
        // This check runs before the settings dialog, so the user is not asked for label settings
        // when there is nothing to print.
        if (codes.isEmpty()) {
            Dialogs.getInstance().showInfoDialog("Die gewählten Gegenstände haben keinen QR-Code.");
            return;
        }
        if (Dialogs.getInstance().showDialog(this, "user-action.loc.print-barcode",
                new String[]{"app.core.text.apply", "app.core.text.cancel"}) != 0) {
            return;
        }
        // Proposes QR-Codes.pdf in the default folder. A cancelled file dialog yields null and
        // ends here.
        final File pdf = new ThemisFileDialog(project.getResourceText("file.save.title"), ThemisFileDialog.DIALOGTYPE.SAVE,
                THEMIS.getDefaultFolder(), new File(THEMIS.getDefaultFolder(), "QR-Codes.pdf"),
                new FileNameExtensionFilter("PDF", "pdf"), "pdf", false).getSelectedFile();
        if (pdf == null) {
            return;
        }
        // The double spinners return Double, so their values are read as Number and converted with
        // floatValue for the generator.
        BarcodeGenerator gen = new BarcodeGenerator()
                .setLabelSize(((Number) fldWidth.getValue()).floatValue(), ((Number) fldHeight.getValue()).floatValue())
                .setStartRow((Integer) fldStartRow.getValue())
                .setFontsize(((Number) fldFontsize.getValue()).floatValue());
        if (chkBorder.isSelected()) {
            gen.setWithBorder();
        }
        // Runs the PDF creation off the event thread behind a modal progress dialog and returns
        // the runnable's result: null on success, or the exception message once the exception has
        // been logged.
        String error = BaseProgressUtils.showProgressDialogAndRun((ProgressRunnable<String>) (ProgressHandle h) -> {
            try {
                gen.createPdf(pdf, codes, new ThemisProgressHandler(h));
                return null;
            } catch (Exception ex) {
                app.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                return ex.getMessage();
            }
        }, "QR-Codes", true);
        if (error != null) {
            Dialogs.getInstance().showErrorDialog(error);
        } else if (pdf.isFile()) {
            THEMIS.showFileResultDialog(pdf);
        }
    }
}

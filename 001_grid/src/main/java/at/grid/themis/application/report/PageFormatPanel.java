/*
 * Lets a dialog change a report page setup while the caller's object stays untouched. The
 * constructor copies the given setup into a second ReportPageSetup, sets the status to cancel and
 * builds a two-column form with OK and Cancel buttons. populate moves the copy into the fields.
 * The OK button runs apply and marks the status OK before closing, and getPageFormat picks the
 * copy or the original from that status.
 */
package at.grid.themis.application.report;

import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.report.ReportPageSetup;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog panel for a report's page format (size, orientation, borders, header, footer, logo).
 * It edits a copy; getPageFormat returns the edited copy after OK, otherwise the unchanged setup.
 */
public class PageFormatPanel extends ThemisPanel {

    /**
     * The setup passed in; this class only reads it, to copy from it and to return it when the
     * dialog was not confirmed.
     */
    private final ReportPageSetup original;
    /**
     * The working copy that populate reads and apply writes.
     */
    private final ReportPageSetup edited = new ReportPageSetup();

    private final JComboBox<ReportPageSetup.PageSize> fldSize = new JComboBox<>(ReportPageSetup.PageSize.values());
    private final JComboBox<ReportPageSetup.PageOrientation> fldOrientation = new JComboBox<>(ReportPageSetup.PageOrientation.values());
    private final JTextField fldBorderTop = new JTextField();
    private final JTextField fldBorderLeft = new JTextField();
    private final JTextField fldBorderRight = new JTextField();
    private final JTextField fldBorderBottom = new JTextField();
    private final JCheckBox chkBorderSync = new JCheckBox("alle R\u00e4nder wie oben");
    private final JTextField fldHeaderLeft = new JTextField();
    private final JTextField fldHeaderCenter = new JTextField();
    private final JTextField fldHeaderRight = new JTextField();
    private final JTextField fldHeaderOffset = new JTextField();
    private final JTextField fldFooterLeft = new JTextField();
    private final JTextField fldFooterCenter = new JTextField();
    private final JTextField fldFooterRight = new JTextField();
    private final JTextField fldFooterOffset = new JTextField();
    private final JComboBox<ReportPageSetup.LogoPosition> fldLogoPosition = new JComboBox<>(ReportPageSetup.LogoPosition.values());
    private final JTextField fldLogoWidth = new JTextField();

    public PageFormatPanel(ReportPageSetup pageFormat) {
        this.original = pageFormat;
        // Copies the caller's setup through its XML form into edited, so the fields start from the
        // same values.
        edited.fromXml(pageFormat.toXml());
        // Starting as CANCEL means any close other than the OK button leaves getPageFormat
        // returning the original.
        setStatus(Status.CANCEL);
        initComponents();
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        // Zero rows with two columns lets the grid add one row per label and field pair, so each
        // addRow must add exactly two components.
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        addRow(form, "Seitengr\u00f6\u00dfe", fldSize);
        addRow(form, "Ausrichtung", fldOrientation);
        addRow(form, "Rand oben (cm)", fldBorderTop);
        addRow(form, "Rand links (cm)", fldBorderLeft);
        addRow(form, "Rand rechts (cm)", fldBorderRight);
        addRow(form, "Rand unten (cm)", fldBorderBottom);
        // The empty label keeps the checkbox in the right-hand column.
        addRow(form, "", chkBorderSync);
        addRow(form, "Kopfzeile links", fldHeaderLeft);
        addRow(form, "Kopfzeile Mitte", fldHeaderCenter);
        addRow(form, "Kopfzeile rechts", fldHeaderRight);
        addRow(form, "Abstand Kopfzeile (cm)", fldHeaderOffset);
        addRow(form, "Fu\u00dfzeile links", fldFooterLeft);
        addRow(form, "Fu\u00dfzeile Mitte", fldFooterCenter);
        addRow(form, "Fu\u00dfzeile rechts", fldFooterRight);
        addRow(form, "Abstand Fu\u00dfzeile (cm)", fldFooterOffset);
        addRow(form, "Logo Position", fldLogoPosition);
        addRow(form, "Logo Breite (cm)", fldLogoWidth);
        // Toggling the checkbox enables or disables the other border fields at once, before any
        // apply.
        chkBorderSync.addActionListener(e -> updateBorderFields());
        add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnOk = new JButton("OK");
        btnOk.addActionListener(e -> {
            // apply runs before the status turns OK, so getPageFormat returns the edited values
            // once the dialog closes.
            apply();
            setStatus(Status.OK);
            closeDialog();
        });
        JButton btnCancel = new JButton("Abbrechen");
        btnCancel.addActionListener(e -> {
            // Cancel skips apply; the original is returned whatever edited holds.
            setStatus(Status.CANCEL);
            closeDialog();
        });
        buttons.add(btnOk);
        buttons.add(btnCancel);
        add(buttons, BorderLayout.SOUTH);
    }

    private static void addRow(JPanel form, String label, java.awt.Component field) {
        form.add(new JLabel(label));
        form.add(field);
    }

    /**
     * The top field stays editable because, with sync on, it is the single source for all four
     * borders.
     */
    private void updateBorderFields() {
        boolean sync = chkBorderSync.isSelected();
        fldBorderLeft.setEnabled(!sync);
        fldBorderRight.setEnabled(!sync);
        fldBorderBottom.setEnabled(!sync);
    }

    @Override
    public void populate(ProgressHandler pb) {
        fldSize.setSelectedItem(edited.size);
        fldOrientation.setSelectedItem(edited.orientation);
        // Floats appear in Java's own text form, so 2.5 shows as "2.5" and 2 as "2.0".
        fldBorderTop.setText(Float.toString(edited.borderTop));
        fldBorderLeft.setText(Float.toString(edited.borderLeft));
        fldBorderRight.setText(Float.toString(edited.borderRight));
        fldBorderBottom.setText(Float.toString(edited.borderBottom));
        chkBorderSync.setSelected(edited.borderSync);
        fldHeaderLeft.setText(edited.headerLeft);
        fldHeaderCenter.setText(edited.headerCenter);
        fldHeaderRight.setText(edited.headerRight);
        fldHeaderOffset.setText(Float.toString(edited.headerOffset));
        fldFooterLeft.setText(edited.footerLeft);
        fldFooterCenter.setText(edited.footerCenter);
        fldFooterRight.setText(edited.footerRight);
        fldFooterOffset.setText(Float.toString(edited.footerOffset));
        fldLogoPosition.setSelectedItem(edited.logoPosition);
        fldLogoWidth.setText(Float.toString(edited.logoWidth));
        // setSelected does not fire action listeners, so the enabled state is set here to match
        // the loaded flag.
        updateBorderFields();
    }

    /**
     * Writes the fields into the edited copy; unparseable numbers keep the previous value.
     */
    @Override
    public void apply() {
        edited.size = (ReportPageSetup.PageSize) fldSize.getSelectedItem();
        edited.orientation = (ReportPageSetup.PageOrientation) fldOrientation.getSelectedItem();
        // Top is parsed before the sync branch because it feeds the other three borders. With sync
        // on and top "1.5", all four become 1.5; an unparseable top keeps the previous top and
        // copies it to the others.
        edited.borderTop = Util.parseFloat(fldBorderTop.getText(), edited.borderTop);
        edited.borderSync = chkBorderSync.isSelected();
        if (edited.borderSync) {
            edited.borderLeft = edited.borderTop;
            edited.borderRight = edited.borderTop;
            edited.borderBottom = edited.borderTop;
        } else {
            // Without sync, each border falls back to its own previous value, so "abc" in the left
            // field leaves only the left border unchanged.
            edited.borderLeft = Util.parseFloat(fldBorderLeft.getText(), edited.borderLeft);
            edited.borderRight = Util.parseFloat(fldBorderRight.getText(), edited.borderRight);
            edited.borderBottom = Util.parseFloat(fldBorderBottom.getText(), edited.borderBottom);
        }
        // Header and footer texts are taken as typed, without trimming, and may be empty.
        edited.headerLeft = fldHeaderLeft.getText();
        edited.headerCenter = fldHeaderCenter.getText();
        edited.headerRight = fldHeaderRight.getText();
        edited.headerOffset = Util.parseFloat(fldHeaderOffset.getText(), edited.headerOffset);
        edited.footerLeft = fldFooterLeft.getText();
        edited.footerCenter = fldFooterCenter.getText();
        edited.footerRight = fldFooterRight.getText();
        edited.footerOffset = Util.parseFloat(fldFooterOffset.getText(), edited.footerOffset);
        edited.logoPosition = (ReportPageSetup.LogoPosition) fldLogoPosition.getSelectedItem();
        edited.logoWidth = Util.parseFloat(fldLogoWidth.getText(), edited.logoWidth);
    }

    /**
     * The edited setup after OK, otherwise the setup the panel was opened with.
     */
    public ReportPageSetup getPageFormat() {
        // The status decides which object is returned; edited is returned itself, not a copy.
        return getStatus() == Status.OK ? edited : original;
    }

    @Override
    public String getDialogCode() {
        return "pageformat";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(500, 550);
    }
}

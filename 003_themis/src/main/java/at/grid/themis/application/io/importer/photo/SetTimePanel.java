/*
 * Keeps the chosen time in date, which stays null until OK copies the spinner value through apply;
 * Cancel only closes. hasDate therefore tells the caller whether getDate holds a confirmed value.
 * populate resets the spinner to the current time each time the dialog is filled.
 */
package at.grid.themis.application.io.importer.photo;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Asks for the real date and time at which the selected photo was taken, so the camera's clock
 * offset can be worked out.
 */
public class SetTimePanel extends ThemisPanel {

    /**
     * A SpinnerDateModel holds Date values, which apply relies on in its cast.
     */
    private final JSpinner fldDate = new JSpinner(new SpinnerDateModel());
    /**
     * Null means the dialog was not confirmed.
     */
    private Date date = null;

    public SetTimePanel() {
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel lbl = new JLabel("Tatsächliche Aufnahmezeit des gewählten Bildes:");
        lbl.setFont(THEMIS.fontLabel);
        add(lbl, BorderLayout.NORTH);

        // The editor shows day, month, year and time to the second on a 24-hour clock.
        fldDate.setEditor(new JSpinner.DateEditor(fldDate, "dd.MM.yyyy HH:mm:ss"));
        fldDate.setFont(THEMIS.fontTextfield);
        add(fldDate, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnOk = new JButton("OK");
        JButton btnCancel = new JButton("Abbrechen");
        btnOk.setFont(THEMIS.fontButton);
        btnCancel.setFont(THEMIS.fontButton);
        btnOk.addActionListener(e -> {
            // apply runs before closeDialog, so date is set before the caller reads it.
            apply();
            closeDialog();
        });
        btnCancel.addActionListener(e -> closeDialog());
        buttons.add(btnOk);
        buttons.add(btnCancel);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * True only after the dialog was confirmed with OK.
     */
    public boolean hasDate() {
        return date != null;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public void populate(ProgressHandler ph) {
        // A previous entry is not kept; each populate starts again from now.
        fldDate.setValue(new Date());
    }

    @Override
    public void apply() {
        date = (Date) fldDate.getValue();
    }

    @Override
    public String getDialogCode() {
        return "settime";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(360, 150);
    }
}

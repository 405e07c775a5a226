/*
 * The caller builds the panel with the lock holder's details, calls showDialog, which blocks while
 * the dialog is up, and then reads confirmOpen. Both buttons record the answer and dispose the
 * dialog.
 */
package at.grid.themis.application.api;

import at.grid.themis.application.THEMIS;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal notice that a project is locked by another user: shows who, where and since when, and asks whether to go on.
 */
public class OpenLockedProjectPanel extends JPanel {

    /**
     * Only OK sets it to true, so closing the window by its frame counts as not confirmed.
     */
    private boolean confirmed = false;
    private JDialog dlg;

    public OpenLockedProjectPanel(String username, String openSince, String computer) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        add(new JLabel("<html><b>Das Projekt ist gesperrt.</b><br>Es wird gerade von einem anderen Benutzer verwendet.</html>"), BorderLayout.NORTH);

        // Three label and value pairs in two columns, with 8 pixels between columns and 4 between
        // rows.
        JPanel details = new JPanel(new GridLayout(3, 2, 8, 4));
        details.add(new JLabel("Benutzer:"));
        details.add(new JLabel(username));
        details.add(new JLabel("Computer:"));
        details.add(new JLabel(computer));
        details.add(new JLabel("Geöffnet seit:"));
        details.add(new JLabel(openSince));
        add(details, BorderLayout.CENTER);

        JButton btnOk = new JButton("OK");
        btnOk.addActionListener(e -> close(true));
        JButton btnCancel = new JButton("Abbrechen");
        btnCancel.addActionListener(e -> close(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Shows the panel in a modal dialog; returns when the user has answered or closed it. */
    public void showDialog() {
        // The dialog is kept in a field so the button handlers can dispose it.
        dlg = THEMIS.createDialog("Projekt gesperrt", this, false, true);
        dlg.setVisible(true);
    }

    /** True when the user confirmed with OK. */
    public boolean confirmOpen() {
        return confirmed;
    }

    private void close(boolean ok) {
        confirmed = ok;
        // Before showDialog there is no dialog yet; the answer is still recorded.
        if (dlg != null) {
            dlg.dispose();
        }
    }
}

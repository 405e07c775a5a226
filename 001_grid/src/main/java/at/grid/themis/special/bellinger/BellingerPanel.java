/*
 * Builds a panel that holds only a heading label, set in the subheading font at the top of a
 * BorderLayout. The rest of the area stays empty.
 */
package at.grid.themis.special.bellinger;

import at.grid.themis.application.THEMIS;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Special panel of the client Bellinger. Nothing in the program tells what it offers, so it only shows
 * the client's name.
 */
public class BellingerPanel extends JPanel {

    public BellingerPanel() {
        super(new BorderLayout());
        JLabel lblTitle = new JLabel("Bellinger");
        lblTitle.setFont(THEMIS.fontSubheading);
        add(lblTitle, BorderLayout.NORTH);
    }
}

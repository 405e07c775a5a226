/*
 * Produces a panel with one fixed heading label in the subheading font at the top of a
 * BorderLayout, and no other components or behaviour.
 */
package at.grid.themis.special.kristlseibt;

import at.grid.themis.application.THEMIS;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Special panel of the client Kristl Seibt. Nothing in the program tells what it offers, so it only shows
 * the client's name.
 */
public class KristlSeibtPanel extends JPanel {

    public KristlSeibtPanel() {
        super(new BorderLayout());
        JLabel lblTitle = new JLabel("Kristl Seibt");
        lblTitle.setFont(THEMIS.fontSubheading);
        add(lblTitle, BorderLayout.NORTH);
    }
}

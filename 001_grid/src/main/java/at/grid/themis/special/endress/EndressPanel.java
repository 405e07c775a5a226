/*
 * Shows a single fixed heading in the subheading font at the top of a BorderLayout panel; nothing
 * else is added and there is no behaviour.
 */
package at.grid.themis.special.endress;

import at.grid.themis.application.THEMIS;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Special panel of the client Endress. Nothing in the program tells what it offers, so it only shows
 * the client's name.
 */
public class EndressPanel extends JPanel {

    public EndressPanel() {
        super(new BorderLayout());
        JLabel lblTitle = new JLabel("Endress");
        lblTitle.setFont(THEMIS.fontSubheading);
        add(lblTitle, BorderLayout.NORTH);
    }
}

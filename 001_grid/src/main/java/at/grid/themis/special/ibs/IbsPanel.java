/*
 * Creates a BorderLayout panel whose only content is a fixed title label in the subheading font,
 * placed at the top.
 */
package at.grid.themis.special.ibs;

import at.grid.themis.application.THEMIS;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Special panel of the client IBS. Nothing in the program tells what it offers, so it only shows
 * the client's name.
 */
public class IbsPanel extends JPanel {

    public IbsPanel() {
        super(new BorderLayout());
        JLabel lblTitle = new JLabel("IBS");
        lblTitle.setFont(THEMIS.fontSubheading);
        add(lblTitle, BorderLayout.NORTH);
    }
}

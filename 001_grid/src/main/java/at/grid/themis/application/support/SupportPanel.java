/*
 * Wraps one SupportTopComponent in a dialog panel, with a right-aligned close button underneath.
 * Each call to populate reruns the component's open step. apply does nothing, and the dialog key
 * and minimum size are fixed values.
 */
package at.grid.themis.application.support;

import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.tutorial.SupportTopComponent;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Support dialog: shows the support functions of SupportTopComponent (client number, feature
 * codes, project upload, info mails, debug log) in a modal dialog.
 */
public class SupportPanel extends ThemisPanel {

	/**
	 * One component per panel instance, created with the field and reused by every populate call.
	 */
	private final SupportTopComponent support = new SupportTopComponent();

	public SupportPanel() {
		setLayout(new BorderLayout());
		add(support, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnClose = new JButton("Schließen");
		// The button only calls the inherited closeDialog; there is nothing to save first, since
		// apply is empty.
		btnClose.addActionListener(e -> closeDialog());
		buttons.add(btnClose);
		add(buttons, BorderLayout.SOUTH);
	}

	@Override
	public void populate(ProgressHandler pb) {
		// a new random number for the feature code, as when the window is opened
		support.componentOpened();
	}

	@Override
	public void apply() {
		// every support function acts at once; nothing to apply
	}

	@Override
	public String getDialogCode() {
		return "support";
	}

	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(700, 550);
	}
}

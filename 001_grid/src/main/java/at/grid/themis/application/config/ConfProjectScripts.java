/*
 * Edits three project attributes, postopen, preclose and postclose, in one text area each.
 * populate copies the project element's values into the areas, and apply writes all three back and
 * saves the element once. The save button applies and then closes the dialog; the cancel button
 * closes it without writing anything.
 */
package at.grid.themis.application.config;

import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Editor for the project scripts: the CLI commands (one per line) that ThemisProject runs after
 * opening, before closing and after closing the project (project attributes postopen, preclose,
 * postclose).
 */
public class ConfProjectScripts extends ThemisPanel {

	private final JTextArea txtPostOpen = new JTextArea();
	private final JTextArea txtPreClose = new JTextArea();
	private final JTextArea txtPostClose = new JTextArea();

	public ConfProjectScripts() {
		setLayout(new BorderLayout());
		// Three equal rows, one per attribute, with 5 pixels between them.
		JPanel areas = new JPanel(new GridLayout(3, 1, 0, 5));
		areas.add(titled("Befehle nach dem Öffnen", txtPostOpen));
		areas.add(titled("Befehle vor dem Schließen", txtPreClose));
		areas.add(titled("Befehle nach dem Schließen", txtPostClose));
		add(areas, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnSave = new JButton("Speichern");
		btnSave.addActionListener(e -> {
			apply();
			closeDialog();
		});
		JButton btnCancel = new JButton("Abbrechen");
		btnCancel.addActionListener(e -> closeDialog());
		buttons.add(btnSave);
		buttons.add(btnCancel);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Each area gets its own scroll pane, and the title sits in that pane's border.
	 */
	private static JScrollPane titled(String title, JTextArea area) {
		JScrollPane sp = new JScrollPane(area);
		sp.setBorder(BorderFactory.createTitledBorder(title));
		return sp;
	}

	@Override
	public void populate(ProgressHandler pb) {
		CmsProject prj = project.getProjectElement();
		// A missing attribute shows as an empty area instead of passing null to setText.
		txtPostOpen.setText(value(prj.getAttributeValue("postopen")));
		txtPreClose.setText(value(prj.getAttributeValue("preclose")));
		txtPostClose.setText(value(prj.getAttributeValue("postclose")));
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	@Override
	public void apply() {
		CmsProject prj = project.getProjectElement();
		// All three values are written even when unchanged, so an empty area stores an empty
		// string; the single save that follows stores them together.
		prj.setAttributeValue("postopen", txtPostOpen.getText());
		prj.setAttributeValue("preclose", txtPreClose.getText());
		prj.setAttributeValue("postclose", txtPostClose.getText());
		prj.save();
	}

	@Override
	public String getDialogCode() {
		return "ConfProjectScripts";
	}

	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(500, 450);
	}
}

/*
 * Shows a read-only summary of the project settings before the project is created. initialise lays
 * out a grid of caption and value rows. The setters then fill the value labels from outside and
 * can be called again to refresh them. The panel owns no project data: populate does nothing, and
 * apply always reports success.
 */
package at.grid.themis.fx.createproject;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.element.CmsPlan.Papersize;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.GridPane;

public class ProjectSummaryFxPanel extends ThemisFxPanel {
	private final Label fldFolder = ThemisFxFactory.createLabelHint();
	private final Label fldFile = ThemisFxFactory.createLabelHint();
	private final Label fldTitle = ThemisFxFactory.createLabelHint();
	private final Label fldTemplate = ThemisFxFactory.createLabelHint();
	private final Label fldPlans = ThemisFxFactory.createLabelHint();
	private final Label fldEvent = ThemisFxFactory.createLabelHint();
	private final Label fldCode = ThemisFxFactory.createLabelHint();

	@Override
	public ThemisFxPanel initialise() {
		// The row counter is advanced after each added row, so a new row only needs another addRow
		// call at the wanted place.
		int row = 0;
		GridPane root = new GridPane();
		root.setMinSize(100, 100);
		root.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsLabel());
		root.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsField());

		Label lblHeading = ThemisFxFactory.createLabelHeading("Zusammenfassung");
		lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
		lblHeading.setWrapText(true);
		// The heading and hint span both columns; each row below puts a bold caption in column 0
		// and its value label in column 1.
		root.add(lblHeading, 0, row++, 2, 1);
		var lblInfo = ThemisFxFactory.createTextHint(
				"Es sind alle Einstellungen gesetzt. Klicken Sie unten auf 'Fertig', um das Projekt zu erzeugen. Dieser Vorgang kann ein paar Sekunden dauern.");
		// Binding the wrap width to the grid width minus 10 makes the hint rewrap as the panel is
		// resized.
		lblInfo.wrappingWidthProperty().bind(root.widthProperty().subtract(10));
		root.add(lblInfo, 0, row++, 2, 1);

		var label = ThemisFxFactory.createLabelHeading("Ordner:");
		label.setStyle("-fx-font-weight: bold");
		root.addRow(row++, label, fldFolder);

		label = ThemisFxFactory.createLabelHeading("Dateiname:");
		label.setStyle("-fx-font-weight: bold");
		root.addRow(row++, label, fldFile);

		label = ThemisFxFactory.createLabelHeading("Projekttitel:");
		label.setStyle("-fx-font-weight: bold");
		root.addRow(row++, label, fldTitle);

		label = ThemisFxFactory.createLabelHeading("Vorlage:");
		label.setStyle("-fx-font-weight: bold");
		root.addRow(row++, label, fldTemplate);

		label = ThemisFxFactory.createLabelHeading("Pläne:");
		label.setStyle("-fx-font-weight: bold");
		root.addRow(row++, label, fldPlans);

		label = ThemisFxFactory.createLabelHeading("Ereignis:");
		label.setStyle("-fx-font-weight: bold");
		root.addRow(row++, label, fldEvent);

		label = ThemisFxFactory.createLabelHeading("Server:");
		label.setStyle("-fx-font-weight: bold");
		root.addRow(row++, label, fldCode);

		setContent(root);
		return this;
	}

	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
	}

	public void setProjectFolder(File folder) {
		// A null folder shows an empty value instead of failing.
		fldFolder.setText(folder == null ? "" : folder.getPath());
	}

	public void setProjectFileName(String name) {
		fldFile.setText(name);
	}

	public void setProjectTitle(String title) {
		fldTitle.setText(title);
	}

	public void setProjectTemplate(String template) {
		fldTemplate.setText(template);
	}

	/**
	 * Examples: one file plan.pdf with A3 gives "plan.pdf [A3]"; three files with A3 give "3 Pläne
	 * [A3]"; no files give an empty value even when a size is passed. plans must not be null.
	 */
	public void setPlans(List<File> plans, Papersize papersize) {
		var value = "";
		if (!plans.isEmpty()) {
			if (plans.size() == 1)
				value += plans.get(0).getName();
			else
				value += plans.size() + " Pläne";
			if (papersize != null)
				value += " [" + papersize.name() + "]";
		}
		fldPlans.setText(value);
	}

	public void setEvent(String title, LocalDate date) {
		// title must not be null because it is trimmed; a given date is appended in parentheses,
		// day first.
		var value = title.trim();
		if (date != null)
			value += " (" + date.format(DateTimeFormatter.ofPattern("dd.MM.yyy")) + ")";
		fldEvent.setText(value);
	}

	public void setServerCode(String code) {
		fldCode.setText(code);
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {
		// nothing to do here
		return this;
	}

	@Override
	public boolean apply(ProgressHandler ph) {
		// There is nothing to store, because the summary only mirrors the values passed to its
		// setters.
		return true;
	}

	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(400, 400);
	}
}

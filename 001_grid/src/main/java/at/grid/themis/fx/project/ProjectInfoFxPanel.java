/*
 * Edits five free-text attributes of the open project's element in a labelled two-column grid:
 * title, number, location, customer and other info. populate copies the stored attribute values
 * into the fields, and apply copies the trimmed field texts back and saves the element. Both do
 * nothing to the project when none is open. The constructor builds the controls, so populate and
 * apply can be called right after construction.
 */
package at.grid.themis.fx.project;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class ProjectInfoFxPanel extends ThemisFxPanel {
	
	private TextField fldTitle;
	private TextField fldNumber;
	private TextArea fldLocation;
	private TextArea fldCustomer;
	private TextArea fldInfo;
	
	public ProjectInfoFxPanel() {
		initialise();
	}
	
	@Override
	public ThemisFxPanel initialise() {
		
		VBox root = ThemisFxFactory.createVBox();
		root.setPadding(new Insets(10));

		Label lblHeading = ThemisFxFactory.createLabelHeading("Projektinformationen");
		root.getChildren().add(lblHeading);

		Label lblHint = ThemisFxFactory.createLabelHint("Hier können Informationen zum Projekt erfasst werden, die im Protokoll bzw. Bericht z.B. im Protokollkopf ausgegeben werden können. Der Projekttitel wird auch im Startbildschirm angezeigt. Die Projektinformationen können jederzeit bearbeitet werden.");
		lblHint.setWrapText(true);
		root.getChildren().add(lblHint);
		
		// Incremented after each addRow, so the five rows land at indices 0 to 4 in the order they
		// are declared.
		int row = 0;
		
		GridPane grid = ThemisFxFactory.createGridPane();
		ThemisFxFactory.setTwoColumnConstraints(grid);
		Label lblTitle = ThemisFxFactory.createLabel("Titel");
		fldTitle = ThemisFxFactory.createTextField("");
		grid.addRow(row++, lblTitle, fldTitle);
		
		Label lblNumber = ThemisFxFactory.createLabel("Nummer");
		fldNumber = ThemisFxFactory.createTextField("");
		grid.addRow(row++, lblNumber, fldNumber);

		Label lblLocation = ThemisFxFactory.createLabel("Ort");
		fldLocation = ThemisFxFactory.createTextArea("");
		grid.addRow(row++, lblLocation, fldLocation);

		Label lblCustomer = ThemisFxFactory.createLabel("Auftraggeber");
		fldCustomer = ThemisFxFactory.createTextArea("");
		grid.addRow(row++, lblCustomer, fldCustomer);

		Label lblInfo = ThemisFxFactory.createLabel("Sonstiges");
		fldInfo = ThemisFxFactory.createTextArea("");
		grid.addRow(row++, lblInfo, fldInfo);
		
		root.getChildren().add(grid);
		
		setContent(root);
		
		return this;
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {
		// Without an open project the fields keep whatever text they already hold.
		if (project.isOpen()) {
			CmsProject p = project.getProjectElement();
			fldTitle.setText(p.getAttributeValue("projecttitle"));
			fldNumber.setText(p.getAttributeValue("projectnumber"));
			fldLocation.setText(p.getAttributeValue("projectlocation"));
			fldCustomer.setText(p.getAttributeValue("customer"));
			fldInfo.setText(p.getAttributeValue("info"));
		}
		return this;
	}

	@Override
	public boolean apply(ProgressHandler ph) {
		if (project.isOpen()) {
			CmsProject p = project.getProjectElement();
			
			// Whitespace is trimmed before storing, so a title typed as "  Bridge " is saved as
			// "Bridge". The attribute keys match those read in populate.
			p.setAttributeValue("projecttitle", fldTitle.getText().trim());
			p.setAttributeValue("projectnumber", fldNumber.getText().trim());
			p.setAttributeValue("projectlocation", fldLocation.getText().trim());
			p.setAttributeValue("customer", fldCustomer.getText().trim());
			p.setAttributeValue("info", fldInfo.getText().trim());
			
			// Called once after all five values are set. The method returns true whether or not a
			// project was open, so callers can't tell from the result whether anything was stored.
			p.save();
		}
		return true;
	}

	/**
	 * Reads the field's current text rather than the stored attribute, so it reflects unsaved
	 * edits.
	 */
	public String getProjectTitle() {
		return fldTitle.getText().trim();
	}
	
	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(400, 400);
	}
	
	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
	}

}

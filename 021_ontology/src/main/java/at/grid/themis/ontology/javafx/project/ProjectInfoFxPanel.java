/*
 * Edits the descriptive attributes of the open project: title, number, location, customer and free
 * notes. populate copies each attribute into its field. apply trims the field texts, writes them
 * back under the same keys and saves the project element. Both do nothing when no project is open,
 * and edits stay only in the fields until apply runs.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.javafx.JavaFxFactory;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ProjectInfoFxPanel extends VBox
{

	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();

	private final TextField fldTitle;
	private final TextField fldNumber;
	private final TextArea fldLocation;
	private final TextArea fldCustomer;
	private final TextArea fldInfo;

	public ProjectInfoFxPanel()
	{
		setSpacing(6.0);

		Label heading = JavaFxFactory.createLabelHeading("Projektinformationen");
		getChildren().add(heading);

		GridPane pane = new GridPane();
		pane.setHgap(16.0);
		pane.setVgap(8.0);
		pane.setMinSize(300, 400);
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());

		Text lblHint = JavaFxFactory.createTextHint("Hier können Informationen zum Projekt erfasst werden, die im Protokoll bzw. Bericht z.B. im Protokollkopf ausgegeben werden können. "
				+ "Der Projekttitel wird auch im Startbildschirm angezeigt. Die Projektinformationen können jederzeit bearbeitet werden.");
		// Binding the wrap width to the pane width re-wraps the hint whenever the pane is resized.
		lblHint.wrappingWidthProperty().bind(pane.widthProperty());
		lblHint.setTextAlignment(javafx.scene.text.TextAlignment.JUSTIFY);
		// The hint spans both columns of row 0; row 1 is left empty, so the fields start at row 2.
		pane.add(lblHint, 0, 0, 2, 1);

		Label lblTitle = JavaFxFactory.createLabel("Titel");
		fldTitle = JavaFxFactory.createTextField("");
		pane.addRow(2, lblTitle, fldTitle);

		Label lblNumber = JavaFxFactory.createLabel("Nummer");
		fldNumber = JavaFxFactory.createTextField("");
		pane.addRow(3, lblNumber, fldNumber);

		Label lblLocation = JavaFxFactory.createLabel("Ort");
		fldLocation = JavaFxFactory.createTextArea("");
		pane.addRow(4, lblLocation, fldLocation);

		Label lblCustomer = JavaFxFactory.createLabel("Auftraggeber");
		fldCustomer = JavaFxFactory.createTextArea("");
		pane.addRow(5, lblCustomer, fldCustomer);

		Label lblInfo = JavaFxFactory.createLabel("Sonstiges");
		fldInfo = JavaFxFactory.createTextArea("");
		pane.addRow(6, lblInfo, fldInfo);

		getChildren().add(pane);
	}

	public ProjectInfoFxPanel populate()
	{
		// With no open project the fields keep whatever text they already hold.
		if (project.isOpen())
		{
			CmsProject p = project.getProjectElement();
			fldTitle.setText(p.getAttributeValue("projecttitle"));
			fldNumber.setText(p.getAttributeValue("projectnumber"));
			fldLocation.setText(p.getAttributeValue("projectlocation"));
			fldCustomer.setText(p.getAttributeValue("customer"));
			fldInfo.setText(p.getAttributeValue("info"));
		}

		return this;
	}

	public void apply()
	{
		if (project.isOpen())
		{
			CmsProject p = project.getProjectElement();
			// Trimming stores a title entered as "  Bridge A " as "Bridge A".
			p.setAttributeValue("projecttitle", fldTitle.getText().trim());
			p.setAttributeValue("projectnumber", fldNumber.getText().trim());
			p.setAttributeValue("projectlocation", fldLocation.getText().trim());
			p.setAttributeValue("customer", fldCustomer.getText().trim());
			p.setAttributeValue("info", fldInfo.getText().trim());
			// One save after all five writes commits the attributes together.
			p.save();
		}
	}

	/**
	 * Reads the field, not the stored attribute, so the result includes edits that apply has not
	 * yet written.
	 */
	public String getProjectTitle()
	{
		return fldTitle.getText().trim();
	}

}

/*
 * Dialog that gathers a job title, scope, access code and optional due date, and on save turns
 * them into a new open ThemisJob that callers read through getJob. getMainPanel builds the
 * controls and layout; populate then fills the scope and access-code combos and the observation
 * count, so it relies on getMainPanel having already run, because it uses the fields created
 * there. save checks the title, reads the current control state into a fresh job and reports
 * through its return value whether the dialog may close.
 */
package at.grid.themis.ontology.javafx.jobmanager;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisAlert;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisJob;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class CreateJobFxPanel extends JavaFxDialog {

	private static final boolean SHOW_USER = false;
	private final ThemisFilter jobFilter;
	private final ThemisCloudProjectInfo info;
	private ThemisJob job;
	private GridPane root;

	private ComboBox<CmsBasicElement> fldSelection;

	private ComboBox<String> fldAccessCodes;
	private TextField fldJobTitle;
	private Label lblCount;
	private TextField fldUser;
	private DatePicker fldDate;
	
	public CreateJobFxPanel(final ThemisCloudProjectInfo info) {
		// The observation count shown in the dialog is taken from this filter object, which the
		// panel keeps in its own field.
		this.jobFilter = app.getFilter().getCopy();
		this.info = info;

		populate();
		addSaveButton("Auftrag hochladen");
		addCancelButton("Abbrechen");
	}

	private void populate() {
		int filterSize = jobFilter.getFilteredObservationIds().size();
		lblCount.setText(filterSize + " Beobachtungen");
		// Entry 0 stands for the filtered observations and entry 1 for the current selection; save
		// tests for index 1, so this order must hold.
		fldSelection.getItems().addAll(new CmsBasicElement(1, "Filter: " + filterSize));
		fldSelection.getItems().addAll(new CmsBasicElement(1, "Auswahl: " + project.getSelectionManager().getSelectedObservationIds().size()));
		fldSelection.getSelectionModel().select(0);

		// "*" is always the first entry, and save maps index 0 to "*" no matter what else the list
		// holds.
		fldAccessCodes.getItems().add("*");
		for (ThemisCloudProjectInfo.ServerAccess access : info.getAccessCodes()) {
			fldAccessCodes.getItems().add(access.getCode());
		}
		fldAccessCodes.getSelectionModel().select(0);
	}

	public ThemisJob getJob() {
		return job;
	}

	@Override
	public boolean save() {
		String jobTitle = fldJobTitle.getText();
		// A null or blank title aborts with an error and returns false, and job is left as it was.
		if (jobTitle == null || jobTitle.trim().isEmpty()) {
			ThemisAlert.error(project.getResourceText("error.job-template-no-title"));
			return false;
		} else {
			job = new ThemisJob();
			// Only the "Auswahl" entry sets Selection content; otherwise the job keeps whatever
			// content a new ThemisJob has by default.
			if (fldSelection.getSelectionModel().getSelectedIndex()==1)
				job.setContent(ThemisJob.Content.Selection);

			job.setTitle(jobTitle.trim());
		
			if (fldAccessCodes.getSelectionModel().getSelectedIndex() == 0) {
				job.setAccessCode("*");
			} else {
				job.setAccessCode(fldAccessCodes.getSelectionModel().getSelectedItem());
			}
			
			// The due date is optional; a chosen day becomes midnight at the start of that day in
			// the system time zone, so picking a day stores that day at 00:00 local time.
			LocalDate d = fldDate.getValue();
			if (d!=null)
				job.setDuedate(Date.from(d.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
			job.setStatus(ThemisJob.Status.open);
			// The history entry records the current user together with the open status the job
			// starts with.
			job.addHistoryUpload(project.getUser().getUsername(), ThemisJob.Status.open.toString());

			return true;
		}
	}

	@Override
	protected ScrollPane getMainPanel() {
		int row = 0;
		// Column 0 holds the labels, and each field spans the remaining three columns (cols - 1 =
		// 3).
		int cols = 4;
		root = JavaFxFactory.createGridPane();
		root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
		root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
		root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
		root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

		fldJobTitle = JavaFxFactory.createTextField("");
		
		fldDate = JavaFxFactory.createDatePicker(null);
		fldDate.setMaxWidth(Double.MAX_VALUE);
		
		// Created empty here; populate adds the entries afterwards.
		fldAccessCodes = JavaFxFactory.createComboBox(new ArrayList(), null, false);
		lblCount = JavaFxFactory.createLabel("");
		fldSelection = JavaFxFactory.createComboBox(new ArrayList(), null, false);

		root.add(JavaFxFactory.createLabelHeading("Auftragsdetails"), 0, row++, cols, 1);
		root.add(JavaFxFactory.createLabel("Umfang"), 0, row, 1, 1);
		// The scope can only be chosen when observations are selected; otherwise only the count
		// label is shown, fldSelection stays on entry 0 and the job covers the filter.
		if (!project.getSelectionManager().getSelectedObservationIds().isEmpty()) {
			// row advances only after the field is placed, so each label and its field share a
			// row.
			root.add(fldSelection, 1, row++, cols - 1, 1);
		} else {
			root.add(lblCount, 1, row++, cols - 1, 1);
		}
		root.add(JavaFxFactory.createLabel("Auftragstitel"), 0, row, 1, 1);
		root.add(fldJobTitle, 1, row++, cols - 1, 1);
		root.add(JavaFxFactory.createLabel("Freigabe"), 0, row, 1, 1);
		root.add(fldAccessCodes, 1, row++, cols - 1, 1);
		root.add(JavaFxFactory.createLabel("Zu erledigen bis"), 0, row, 1, 1);
		root.add(fldDate, 1, row++, cols - 1, 1);
		ScrollPane scroll = new ScrollPane(root);
		scroll.setFitToWidth(true);

		return scroll;
	}
}

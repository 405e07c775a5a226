/*
 * Lets the user collect plan files (PDF or JPEG) for a new project and pick one common paper size
 * for them. Files can be dragged onto a list or picked in a file chooser. The list view's own item
 * list holds the chosen files, and getPlans, getNumberOfPlans and apply all read it directly.
 * initialise must run before the panel is shown so that the handlers exist. apply later turns the
 * listed files into plan elements of the project in one call and announces the first new plan as
 * saved, while the folder of each added batch is stored in the system settings and reused as the
 * chooser's start folder.
 */
package at.grid.themis.fx.createproject;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxDialogs;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlan.Papersize;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class ProjectPlanFxPanel extends ThemisFxPanel {
	private final ListView<File> lstPlanFiles = ThemisFxFactory.createListView(null, null);
	private final ComboBox<Papersize> comboPlanPaperSizes = ThemisFxFactory
			.createComboBox(getPlanPapersizes(), CmsPlan.Papersize.A3, true);

	/**
	 * Upper bound on listed plans that the Add button enforces; any negative value means no limit.
	 */
	private int maxPlanCount = -1;

	public ProjectPlanFxPanel() {
		// Only the APP license level caps the list at 15 plans; every other level keeps -1 and so
		// has no limit.
		switch (app.getLicense().getLicenseDetails().getLicenseLevel()) {
		case APP:
			maxPlanCount = 15;
			break;
		default:
			break;
		}
	}

	@Override
	public ThemisFxPanel initialise() {
		VBox root = ThemisFxFactory.createVBox();
		root.setPadding(new Insets(10));

		var lblHeading = ThemisFxFactory.createLabelHeading("Pläne");
		lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
		lblHeading.setWrapText(true);
		root.getChildren().add(lblHeading);

		var lblPlanInfo = ThemisFxFactory.createLabelHint(
				"Hier können Sie Pläne in das Projekt laden. Ziehen Sie dazu einfach die Plandateien in das Listenfeld oder wählen sie mit 'Hinzufügen' neue Dateien aus. Die Pläne können später noch bearbeitet werden.");
		root.getChildren().add(lblPlanInfo);

		// drag and drop
		lstPlanFiles.setOnDragOver(ev -> {
			Dragboard db = ev.getDragboard();
			// Accepting a drag only when it carries files keeps other drag content from being
			// dropped on the list.
			if (db.hasFiles())
				ev.acceptTransferModes(TransferMode.ANY);
		});
		lstPlanFiles.setOnDragDropped(ev -> {
			Dragboard db = ev.getDragboard();
			if (db.hasFiles()) {
				var files = db.getFiles();
				// All dropped files are appended in drop order, and the first file's parent folder
				// becomes the chooser's next start folder.
				lstPlanFiles.getItems().addAll(files);
				app.getSystemSettings().getFolderPlanImport().setValue(files.get(0).getParentFile());
			}
		});

		var btnAdd = ThemisFxFactory.createButton("Hinzufügen", e -> {
			int count = lstPlanFiles.getItems().size();
			boolean showWarning = false;

			FileChooser chooser = new FileChooser();
			chooser.setTitle("Pläne auswählen");
			chooser.getExtensionFilters().add(new ExtensionFilter("PDF oder JPG (*.pdf, *.jpg, *.jpeg)", "*.pdf", "*.jpg", "*.jpeg"));
			chooser.setInitialDirectory(app.getSystemSettings().getFolderPlanImport().getValue(true));

			var files = chooser.showOpenMultipleDialog(null);
			// showOpenMultipleDialog returns null when the dialog is cancelled, which leaves both
			// the list and the settings untouched.
			if (files != null) {
				for (var ff : files) {
					// A negative cap disables this check. Example with cap 15, 13 files listed and
					// 4 chosen: the first two are added, count reaches 15, the last two are
					// skipped, and one warning follows after the loop.
					if (count >= maxPlanCount && maxPlanCount >= 0) {
						showWarning = true;
						continue;
					}
					lstPlanFiles.getItems().add(ff);
					count++;
				}
				// The folder is taken from the first chosen file even when that file was skipped
				// by the cap.
				app.getSystemSettings().getFolderPlanImport().setValue(files.get(0).getParentFile());
			}

			if (showWarning)
				ThemisFxDialogs.showWarnDialog("Maximale Anzahl von Plänen erreicht!");
		});
		btnAdd.setMinWidth(100);

		var btnRemove = ThemisFxFactory.createButton("Entfernen", e -> {
			// Removes every list entry equal to a selected file, so duplicates of a selected file
			// are removed as well.
			lstPlanFiles.getItems().removeAll(lstPlanFiles.getSelectionModel().getSelectedItems());
		});
		btnRemove.setMinWidth(100);

		var boxButton = ThemisFxFactory.createVBox(btnAdd, btnRemove);

		var boxPlanList = ThemisFxFactory.createHBox(lstPlanFiles, boxButton);
		boxPlanList.setMaxWidth(Double.MAX_VALUE);

		lstPlanFiles.setMaxWidth(Double.MAX_VALUE);
		// Lets the list take all spare width beside the button column.
		HBox.setHgrow(lstPlanFiles, Priority.ALWAYS);
		root.getChildren().add(boxPlanList);

		Label lblPlanFormat = ThemisFxFactory.createLabelHeading("Format:");
		lblPlanFormat.setStyle("-fx-font-weight: bold");
		HBox boxPlanFormat = ThemisFxFactory.createHBox(lblPlanFormat, comboPlanPaperSizes);
		HBox.getHgrow(comboPlanPaperSizes);
		root.getChildren().add(boxPlanFormat);

		var lblFormatInfo = ThemisFxFactory
				.createLabelHint("Anmerkung: Sie können die Plänen in einem einheitlichen Format speichern.");
		root.getChildren().add(lblFormatInfo);

		setContent(root);
		return this;
	}

	/**
	 * Offers A4 through A0 in that order; the field initialiser preselects A3.
	 */
	private ArrayList<Papersize> getPlanPapersizes() {
		var list = new ArrayList<Papersize>();
		list.add(Papersize.A4);
		list.add(Papersize.A3);
		list.add(Papersize.A2);
		list.add(Papersize.A1);
		list.add(Papersize.A0);
		return list;
	}

	public int getNumberOfPlans() {
		return getPlans().size();
	}

	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {
		// nothing to do here
		return this;
	}

	@Override
	public boolean apply(ProgressHandler ph) {
		try {
			var files = new ArrayList<File>();
			// plan
			files.addAll(getPlans());

			// With no plans nothing is created, no progress is shown, and the step still counts as
			// successful.
			if (files.isEmpty())
				return true;

			var papersize = comboPlanPaperSizes.getSelectionModel().getSelectedItem();
			// One progress step per file plus one; for example, 3 files give 4 steps.
			ph.switchToDeterminate(files.size() + 1);

			// load plans
			ph.progress(project.getResourceText("task.create-project.load-plans"));

			var planIds = project.getPlanManager().createNewPlanElements(files, -1L, papersize, 0, null);
			// Only the first created id is passed with PLAN_SAVED, and with no ids no action
			// fires.
			if (!planIds.isEmpty())
				app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED.setId(planIds.get(0)));

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(400, 400);
	}

	/**
	 * Returns the list view's live item list, so changes made through it show in the view.
	 */
	public List<File> getPlans() {
		return lstPlanFiles.getItems();
	}

	public Papersize getPapersize() {
		return comboPlanPaperSizes.getSelectionModel().getSelectedItem();
	}
}

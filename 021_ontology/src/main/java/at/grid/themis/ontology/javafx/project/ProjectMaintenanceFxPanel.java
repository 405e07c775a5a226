/*
 * Offers three repair actions for the open project: shrinking oversized images, shrinking
 * oversized icons, and checking and correcting the layout of uploaded files. Each button returns
 * silently when no project is open. Otherwise it finds the affected items, asks for confirmation
 * with their count, and runs the correction only after a yes; when nothing is found it reports
 * that no update is needed. The image size limit comes from the application settings at click
 * time, while icons use a fixed 100 px limit. populate and apply hold no state to load or commit.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisProjectStatus;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisAlert;
import at.grid.themis.ontology.javafx.ThemisTaskWithFxDialog;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class ProjectMaintenanceFxPanel extends VBox
{

	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();

	public ProjectMaintenanceFxPanel()
	{
		setSpacing(16.0);

		Label heading = JavaFxFactory.createLabelHeading("Projektwartung");
		getChildren().add(heading);

		GridPane pane = new GridPane();
		pane.setHgap(16.0);
		pane.setVgap(8.0);
		pane.setMinSize(300, 400);
		// Column 0 holds the labels and wrapped descriptions; column 1 is the right-aligned button
		// column with a 50 px minimum, followed by two more button columns.
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());

		ColumnConstraints cc = JavaFxFactory.getColumnConstraintsButton();
		cc.setMinWidth(50);
		cc.setHalignment(HPos.RIGHT);
		pane.getColumnConstraints().add(cc);
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

		Label photos = JavaFxFactory.createLabel("Bilder mit falscher Größe");
		Button correctPhotos = JavaFxFactory.createButton("Prüfen & Korrigieren", e ->
		{
			if (!project.isOpen())
			{
				return;
			}
			// Read on every click, so a changed setting takes effect without rebuilding the panel.
			int pixel = app.getSettings().getImageUploadSize();
			float quality = app.getSettings().getImageUploadQuality();
			ArrayList<File> files = ThemisUtil.getImageFiles(project.getThemisFile(), pixel);

			if (files.size() > 0)
			{
				if (ThemisAlert.confirmYesNo("Sollen " + files.size() + " Bilder korrigiert werden?"))
				{
					// The quality setting is multiplied by 100, so a setting of 0.8 is passed as
					// 80.0f, the same scale as the fixed 70.0f used for icons.
					ThemisUtil.updateImage(files, pixel, quality * 100.0f, null);
				}
			} else
			{
				ThemisAlert.inform("Keine Aktualisierung erforderlich", ButtonType.OK);
			}
		});
		correctPhotos.setMinWidth(100);
		pane.addRow(0, photos, correctPhotos);

		// The size is joined into the text when the panel is built, so the label keeps showing
		// that value even if the setting changes later.
		Label photoDescription = JavaFxFactory.createLabel("Es wird die Größe der Bilder mit "
				+ "der hinterlegten Konfiguration in den Projekteinstellungen abgeglichen. Sind die Bilder größer als die hinterlegte maximale Pixelgröße, werden diese "
				+ "zur Korrektur aufgelistet. Derzeit ist eine maximale Pixelgröße von " + app.getSettings().getImageUploadSize() + "px angegeben.");
		photoDescription.setStyle("-fx-text-fill: gray");
		photoDescription.setWrapText(true);
		// Only one node is given, so the description sits in column 0 alone.
		pane.addRow(1, photoDescription);

		Label icons = JavaFxFactory.createLabel("Icons mit falscher Größe");
		Button correctIcons = JavaFxFactory.createButton("Prüfen & Korrigieren", e ->
		{
			if (!project.isOpen())
			{
				return;
			}
			ArrayList<File> files = ThemisUtil.getIconFiles(project.getThemisFile(), 100);

			if (files.size() > 0)
			{
				if (ThemisAlert.confirmYesNo("Sollen " + files.size() + " Icons korrigiert werden?"))
				{
					// Icons are resized to the same 100 px limit used to find them, at quality 70.
					ThemisUtil.updateImage(files, 100, 70.0f, null);
				}
			} else
			{
				ThemisAlert.inform("Keine Aktualisierung erforderlich", ButtonType.OK);
			}
		});
		correctIcons.setMinWidth(100);
		pane.addRow(2, icons, correctIcons);

		Label iconsDescription = JavaFxFactory.createLabel("Für die Icons wird eine Maximalgröße "
				+ "von 100px angenommen. Alle Icons, die größer als diese Maximalgröße sind, werden hier zur Korrektur aufgelistet.");
		iconsDescription.setStyle("-fx-text-fill: gray");
		iconsDescription.setWrapText(true);
		pane.addRow(3, iconsDescription);

		Label folderStructure = JavaFxFactory.createLabel("Ordnerstruktur des Projekts");
		Button correctFolderStructure = JavaFxFactory.createButton("Prüfen & Korrigieren", e ->
		{
			if (!project.isOpen())
			{
				return;
			}
			// Filled by the first task and read as soon as createTask returns.
			ThemisProjectStatus status = new ThemisProjectStatus();

			ThemisTaskWithFxDialog.createTask("Struktur wird überprüft", (ProgressHandler ph) ->
			{
				status.setUploadStatus(ThemisUtil.checkUploadFileStatus(ph));
			});

			if (status.hasUploadIssues())
			{
				// Only non-zero counts get a line; 3 missing and 1 misplaced upload give two count
				// lines followed by the question, joined by newlines.
				ArrayList<String> infos = new ArrayList<>();
				if (status.countMissingUploads() > 0)
				{
					infos.add("Fehlende Dateien: " + status.countMissingUploads());
				}
				if (status.countMoveUploads() > 0)
				{
					infos.add("Speicherort korrigieren: " + status.countMoveUploads());
				}
				if (status.countNotUsedUploads() > 0)
				{
					infos.add("Nicht verwendet: " + status.countNotUsedUploads());
				}
				if (status.countErrorUploads() > 0)
				{
					infos.add("Mit Fehler: " + status.countErrorUploads());
				}
				infos.add("Soll die Korrektur durchgeführt werden?");

				String info = String.join("\n", infos);
				if (ThemisAlert.confirmYesNo(info))
				{
					ThemisTaskWithFxDialog.createTask("Ordnerstruktur wird aktualisiert", (ProgressHandler ph) ->
					{
						// Runs only after the user confirms the listed issues.
						ThemisUtil.updateUploadFiles(true, ph);
					});
				}
			} else
			{
				ThemisAlert.inform("Keine Aktualisierung erforderlich", ButtonType.OK);
			}

		});
		pane.addRow(4, folderStructure, correctFolderStructure);

		Label folderStructureDescription = JavaFxFactory.createLabel("THEMIS Projekte, welche "
				+ "mit einer älteren Version von THEMIS erstellt wurden, weisen eine andere Ordnerstruktur auf. Dadurch kann es zu Fehlern, "
				+ "wie Bilder oder Icons werden nicht angezeigt bzw. gefunden und ähnlichem, kommen.");
		folderStructureDescription.setStyle("-fx-text-fill: gray");
		folderStructureDescription.setWrapText(true);
		pane.addRow(5, folderStructureDescription);

		getChildren().add(pane);
	}

	public ProjectMaintenanceFxPanel populate()
	{
		return this;
	}

	public void apply()
	{
	}
	

}

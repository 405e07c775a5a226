/*
 * Offers three maintenance actions for the open project, each a check-and-correct button followed
 * by a grey explanatory text: shrinking oversized photos, shrinking oversized icons, and repairing
 * the upload folder layout. Each action returns at once when no project is open. Otherwise it
 * collects the affected items and asks for confirmation with a count, or reports that no update is
 * needed. It extends VBox directly, and its populate and apply do nothing.
 */
package at.grid.themis.fx.project;

import at.grid.themis.fx.ThemisFxDialogs;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisProjectStatus;
import at.grid.themis.ontology.ThemisUtil;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class ProjectMaintenanceFxPanel extends VBox {

	/**
	 * The application and its project are looked up once when the panel is created, and every
	 * button handler uses these references.
	 */
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();
	
	public ProjectMaintenanceFxPanel() {
		
		this.setSpacing(16);
		
		Label heading = ThemisFxFactory.createLabelHeading("Projektwartung");
		this.getChildren().add(heading);
		
		GridPane pane = new GridPane();
		pane.setHgap(16);
		pane.setVgap(8);
		pane.setMinSize(300, 400);
		// Four columns are set up: a field column for the labels, then three button columns. The
		// first button column is at least 50 wide and right-aligned, and it is where each row's
		// correct button lands.
		pane.getColumnConstraints().add( ThemisFxFactory.getColumnConstraintsField());

		ColumnConstraints cc = ThemisFxFactory.getColumnConstraintsButton();
		cc.setMinWidth(50);
		cc.setHalignment(HPos.RIGHT);
		pane.getColumnConstraints().add(cc);
		pane.getColumnConstraints().add( ThemisFxFactory.getColumnConstraintsButton());
		pane.getColumnConstraints().add( ThemisFxFactory.getColumnConstraintsButton());
		
		Label photos = ThemisFxFactory.createLabel("Bilder mit falscher Größe");
		Button correctPhotos = ThemisFxFactory.createButton("Prüfen & Korrigieren", e-> {
			if (!project.isOpen()) return;
			// The limit and quality are read from the settings at click time, so a later change
			// applies to the next click without rebuilding the panel.
			int pixel = app.getSettings().getImageUploadSize();
			float quality = app.getSettings().getImageUploadQuality();
			ArrayList<File> files = ThemisUtil.getImageFiles(project.getThemisFile(), pixel);
			if (files.size() > 0) {
				if (ThemisFxDialogs.showYesNoDialog("Sollen "+files.size()+" Bilder korrigiert werden?")) {
					// The quality is scaled by 100 before passing, so a setting of 0.8 is passed
					// as 80.
					ThemisUtil.updateImage(files, pixel, 100*quality, null);
				}
			} else {
				ThemisFxDialogs.showInformDialog("Keine Aktualisierung erforderlich", ButtonType.OK);
			}
		});
		correctPhotos.setMinWidth(100);
		pane.addRow(0,photos, correctPhotos);
		// The pixel size in this text is read once at construction, so it can differ from the
		// limit a later click uses.
		Label photoDescription = ThemisFxFactory.createLabel("Es wird die Größe der Bilder mit der hinterlegten Konfiguration in den Projekteinstellungen abgeglichen. Sind die Bilder größer als die hinterlegte maximale Pixelgröße, werden diese zur Korrektur aufgelistet. Derzeit ist eine maximale Pixelgröße von "+app.getSettings().getImageUploadSize()+"px angegeben.");
		photoDescription.setStyle("-fx-text-fill: gray");
		photoDescription.setWrapText(true);
		pane.addRow(1,photoDescription);
		
		Label icons = ThemisFxFactory.createLabel("Icons mit falscher Größe");
		Button correctIcons = ThemisFxFactory.createButton("Prüfen & Korrigieren", e-> {
			if (!project.isOpen()) return;
			// Icons use a fixed 100 pixel limit instead of the settings. They are corrected with a
			// fixed 70 where photos pass the scaled quality.
			ArrayList<File> files = ThemisUtil.getIconFiles(project.getThemisFile(), 100);
			if (files.size() > 0) {
				if (ThemisFxDialogs.showYesNoDialog("Sollen "+files.size()+" Icons korrigiert werden?")) {
					ThemisUtil.updateImage(files, 100,70, null);
				}
			} else {
				ThemisFxDialogs.showInformDialog("Keine Aktualisierung erforderlich", ButtonType.OK);
			}
		});
		correctIcons.setMinWidth(100);
		pane.addRow(2,icons, correctIcons);
		Label iconsDescription = ThemisFxFactory.createLabel("Für die Icons wird eine Maximalgröße von 100px angenommen. Alle Icons, die größer als diese Maximalgröße sind, werden hier zur Korrektur aufgelistet.");
		iconsDescription.setStyle("-fx-text-fill: gray");
		iconsDescription.setWrapText(true);
		pane.addRow(3,iconsDescription);
		
		Label folderStructure = ThemisFxFactory.createLabel("Ordnerstruktur des Projekts");
		Button correctFolderStructure = ThemisFxFactory.createButton("Prüfen & Korrigieren", e-> {
			if (!project.isOpen()) return;
			// The check task fills this status object, and the decision below reads it right after
			// createTask returns.
			ThemisProjectStatus status = new ThemisProjectStatus();
			ThemisTaskWithFxDialog.createTask("Struktur wird überprüft", ph -> {
				status.setUploadStatus(ThemisUtil.checkUploadFileStatus(ph));
			});
			
			if (status.hasUploadIssues()) {
				// Only non-zero counts become lines. For example, 3 missing and 2 to move give two
				// lines, followed by the closing question, all joined with line breaks.
				ArrayList<String> infos = new ArrayList<String>();
				if (status.countMissingUploads() > 0) infos.add("Fehlende Dateien: "+status.countMissingUploads()); 
				if (status.countMoveUploads() > 0) infos.add("Speicherort korrigieren: "+status.countMoveUploads()); 
				if (status.countNotUsedUploads() > 0) infos.add("Nicht verwendet: "+status.countNotUsedUploads()); 
				if (status.countErrorUploads() > 0) infos.add("Mit Fehler: "+status.countErrorUploads()); 
				infos.add("Soll die Korrektur durchgeführt werden?");
				if (ThemisFxDialogs.showYesNoDialog(String.join("\n", infos))) {
					// The correction runs as a second task with the flag set to true, and only
					// after the user agrees.
					ThemisTaskWithFxDialog.createTask("Ordnerstruktur wird aktualisiert", ph -> ThemisUtil.updateUploadFiles(true, ph));
				}
			} else {
				ThemisFxDialogs.showInformDialog("Keine Aktualisierung erforderlich", ButtonType.OK);
			}
		});
		pane.addRow(4,folderStructure, correctFolderStructure);
		Label folderStructureDescription = ThemisFxFactory.createLabel("THEMIS Projekte, welche mit einer älteren Version von THEMIS erstellt wurden, weisen eine andere Ordnerstruktur auf. Dadurch kann es zu Fehlern, wie Bilder oder Icons werden nicht angezeigt bzw. gefunden und ähnlichem, kommen.");
		folderStructureDescription.setStyle("-fx-text-fill: gray");
		folderStructureDescription.setWrapText(true);
		pane.addRow(5,folderStructureDescription);
		
		this.getChildren().add(pane);
		
	}

	/**
	 * Nothing to load; returns this so the call can be chained.
	 */
	public ProjectMaintenanceFxPanel populate() {
		return this;
	}
	
	public void apply() {
	}
	
}

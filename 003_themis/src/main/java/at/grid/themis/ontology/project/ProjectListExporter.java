/*
 * Writes one spreadsheet row per project folder. Each folder's project is opened in the
 * application's shared project object, its project element attributes and the folder's statistics
 * are read into a Properties row, and the project is closed again. Headers are registered first,
 * and their keys must match the property keys set for each row. Rows are collected in the exporter
 * and written to the file only after the loop. Opening errors are gathered and shown together in
 * one dialog before the file is written.
 */
package at.grid.themis.ontology.project;

import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.importer.ThemisXlsExporter;
import at.grid.themis.ontology.statistics.ThemisStatisticsAnalyser;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Exportiert die folgenden Informationen über Projekte in eine Excel-Datei:
 * - Folder
 * - filename
 * - title
 * - number
 * - info
 * - address
 * - customer
 * - #open defects
 * - next appointment
 * - last access
 * - last user
 * - THEMIS server code
 *
 */
public class ProjectListExporter {

	/**
	 * Filled from the constructor argument; a null argument leaves it empty, so the export loop
	 * does nothing.
	 */
	ArrayList <ThemisFolder>   folders = new ArrayList <> ();

	public ProjectListExporter (List <ThemisFolder> folders) {
		if (folders != null) this.folders.addAll(folders);
	}

	/**
	 * Requires that no project is open and that f is non-null; otherwise it returns without
	 * writing anything.
	 */
	public void export (File f, ProgressHandler ph) {

		ph.progress("Vorbereitungen ...");

		ThemisProject project  = ThemisApplication.getInstance().getProject();
		// The loop reuses this same project object to open and close every folder, so an already
		// open project blocks the export.
		if (project.isOpen()) return;

		if (f == null) return;
		f.getParentFile().mkdirs();

		// One step per folder plus one for writing the file, matching the increases at the loop
		// start and after it; 3 folders give 4 steps.
		ph.switchToDeterminate (folders.size() + 1);

		ThemisStatisticsAnalyser analyser = new ThemisStatisticsAnalyser();

		ThemisXlsExporter exporter = new ThemisXlsExporter();
		// Each key here must match a property key set in the loop below.
		exporter.addHeader("folder", "Verzeichnis");
		exporter.addHeader("filename", "Projekt-Datei");
		exporter.addHeader("title", "Projekttitel");
		exporter.addHeader("number", "Projektnummer");
		exporter.addHeader("info", "Sonstige Information");
		exporter.addHeader("address", "Ortsangabe");
		exporter.addHeader("customer", "Auftraggeber");
		exporter.addHeader("defects", "Offene Punkte");
		exporter.addHeader("nextdate", "Nächster Termin");
		exporter.addHeader("lastaccess", "Letzter Zugriff");
		exporter.addHeader("lastuser", "Anwender");
		exporter.addHeader("themisserver", "THEMIS Server-Code");

		ArrayList <String> errors = new ArrayList <> ();
		for (ThemisFolder folder : folders) {

			ph.increaseProgress(1);
			ph.progress(folder.getFolderName());

			// Statistics are bound before opening, so the defects, due date, last access and last
			// user values come from the folder statistics, not from the opened project.
			analyser.setStatistics(folder.getStatistics());

			// An opening error is recorded but does not stop the loop; a row is still written if a
			// project element is available.
			project.openProject(folder, true, null);
			if (project.hasError())
				errors.add("Fehler in '" + folder.getFolderName() + "': " + project.getErrorMessage());

			Properties props = new Properties();
			CmsProject ele = project.getProjectElement();
			// Without a project element no row is added for this folder, but the project is still
			// closed below.
			if (ele != null) {
				props.setProperty("folder", folder.getProjectFolder().getParentFile().getAbsolutePath());
				props.setProperty("filename", folder.getFolderName());
				props.setProperty("title", folder.getFolderName());
				props.setProperty("number", ele.getAttributeValue("projectnumber"));
				props.setProperty("info", ele.getAttributeValue("info"));
				props.setProperty("address", ele.getAttributeValue("projectlocation"));
				props.setProperty("customer", ele.getAttributeValue("customer"));
				props.setProperty("defects", Integer.toString(analyser.getCountOpenIssues()));

				props.setProperty("nextdate", Util.formatDate(analyser.getHistoryNextDuedate(), Util.DATE_READ, TimeZone.getDefault()));
				props.setProperty("lastaccess", Util.formatDate(analyser.getHistoryLastAccess(), Util.DATE_READ, TimeZone.getDefault()));
				props.setProperty("lastuser", analyser.getHistoryLastUser());

				String c = project.getThemisServerCode();
				// Properties rejects null values, so the server code is set only when present.
				if (c != null) props.setProperty("themisserver", project.getThemisServerCode());
				exporter.addData(props);
			}


			// Closed quietly before the cancel check, so a cancelled run leaves no project open.
			project.closeProject(new Closing().setQuiet(), null);
			// After cancelling, the file is still written with the rows collected so far.
			if (ph.isCancelled()) break;

		}

		ph.progress("Datei wird erzeugt ...");
		ph.increaseProgress(1);

		if (! errors.isEmpty()) ThemisApplication.getInstance().getDialog().showErrorDialog(
			"Fehler in folgenden Projekten:\n- " + String.join("\n- ", errors));

		exporter.runExport(f);

		ph.progressDone();
	}

}

/*
 * Builds a multi-page JavaFX wizard that gathers settings for a new project and then writes them
 * into the application's currently open project. Each page is an inner GridPane class. When the
 * user leaves a page, onPageChange copies that page's values into the summary page, which rebuilds
 * its rows on every setter call. After the pages, applyConfiguration loads a template, creates a
 * building, plan elements and an optional event, stores the server code, applies the project-info
 * panel, and uploads project info to the server, reporting five progress steps through a
 * ProgressHandler. The license level decides which pages are added and how many plans the file
 * chooser may add.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan.Papersize;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.JavaFxIcon;
import at.grid.themis.ontology.javafx.wizard.JavaFxPage;
import at.grid.themis.ontology.javafx.wizard.JavaFxWizard;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.jdom.JDOMException;

/**
 * The page panels are created once in the constructor and kept as fields, so switching pages keeps
 * the user's input and applyConfiguration can read every page directly at the end.
 */
public abstract class CreateProjectWizard extends JavaFxWizard
{
	/**
	 * Both references are read once when the wizard is built, and every element created by
	 * applyConfiguration goes into this captured project instance.
	 */
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();

	/**
	 * The page numbers in the field names are not the display order: page2 (template) is shown
	 * first when it is present, and page7 (project info) sits between the file page and the plan
	 * page.
	 */
	private final PageTitleAndFile page1;
	private final PageProjectTemplate page2;
	private final PagePlan page3;
	private final PageEvent page4;
	private final PageServerCode page5;
	private final PageSummary page6;
	private final ProjectInfoFxPanel page7;
	
	/**
	 * A value of -1 means unlimited. It is set to 15 for the APP license and is checked only by
	 * the Hinzufügen button on the plan page.
	 */
	int maxPlanCount = -1;	// no limit
	
	/**
	 * A null folder leaves the folder field empty, so the user has to pick a folder with the
	 * chooser because the field itself is disabled.
	 */
	public CreateProjectWizard(File projectFolder)
	{
		// Formular rendern
		page1 = new PageTitleAndFile(projectFolder!=null ? projectFolder.getAbsolutePath() : "");
		page2 = new PageProjectTemplate();
		page3 = new PagePlan();
		page4 = new PageEvent();
		page5 = new PageServerCode();
		page6 = new PageSummary();
		page7 = new ProjectInfoFxPanel();

		
		// This page is conditional, so page indices shift with the license. With FULL, index 0 is
		// the template page and index 1 is the file page. With any other level, index 0 is the
		// file page and index 1 is the project-info page.
		if (ThemisLicense.isLicenseLevelExact(LicenseLevel.FULL))
			addPage(new JavaFxPage("Projektvorlage", page2, true));
		addPage(new JavaFxPage("Projektdatei", page1, true));
		addPage(new JavaFxPage("Projektinformation", page7, true));
		addPage(new JavaFxPage("Pläne", page3, true));
		addPage(new JavaFxPage("Ereignis", page4, true));
		// The server page is also added only for the FULL level. Without it, page5 keeps an empty
		// code and applyConfiguration skips storing it.
		if (ThemisLicense.isLicenseLevelExact(LicenseLevel.FULL))
			addPage(new JavaFxPage("THEMIS Server", page5, true));
		addPage(new JavaFxPage("Zusammenfassung", page6, true));
		
		// The pages have already been added at this point. The license level only decides the plan
		// limit and whether a start page gets selected.
		switch (app.getLicense().getLicenseDetails().getLicenseLevel())
		{
		// With no license the constructor returns before selectPage(0), so it leaves no page
		// selected.
		case NONE: 
			return;
		// The APP level caps the plans added through the chooser at 15. The NONE case has already
		// returned, and every other level leaves the limit at -1.
		case APP:
			{
				maxPlanCount = 15;
			}
				break;		
		default:
			break;		
		}
		

		// Index 0 is the first page added, which is the template page with FULL and the file page
		// otherwise.
		this.selectPage(0);
	}
	
	/**
	 * Triggered when we go from one page to another
	 * @param oldPage
	 * @param newPage
	 * @return return true to allow page change
	 */
	@Override
	protected boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage)
	{
		// Each branch matches the page being left and copies its values into page6 before
		// validating, so the summary is updated even if validation were to block the switch. Every
		// page's validate here returns true.
		if (oldPage.getPage() == page1)
		{
			page6.setProjectFolder(page1.getProjectFolder());
			page6.setProjectFileName(page1.getProjectFileName());
			return page1.validate();
		}
		
		else if (oldPage.getPage() == page7)
		{
			// The project-info panel is not validated here; the switch is always allowed.
			page6.setProjectTitle(page7.getProjectTitle());
			return true;
		}
		
		else if (oldPage.getPage() == page2)
		{
			// A standard template shows its title in the summary; otherwise the custom file path
			// is shown. If neither is set, the summary keeps its previous template text rather
			// than clearing it.
			TemplateDescription template = page2.getProjectStandardTemplate();
			if (template!=null)
				page6.setProjectTemplate(template.title);
			else
			{
				File customTemplate = page2.getProjectCustomTemplate();
				if (customTemplate!=null)
					page6.setProjectTemplate(customTemplate.getAbsolutePath());
			}
			return page2.validate();
		}
		
		else if (oldPage.getPage() == page3)
		{
			// getPlans hands over the ListView's own item list, so the summary reads the current
			// list size whenever it re-renders.
			page6.setPlans(page3.getPlans());
			page6.setPapersize(page3.getPaperSize());
			return page3.validate();
		}
		
		else if (oldPage.getPage() == page4)
		{
			page6.setEventTitle(page4.getEventTitle());
			page6.setEventDate(page4.getEventDate());
			return page4.validate();
		}

		else if (oldPage.getPage() == page5)
		{
			page6.setServerCode(page5.getServerCode());
			return page5.validate();
		}
		
		else if (oldPage.getPage() == page6)
			return page6.validate();
		
		// Reached only for a page that is none of the seven panels, and that blocks the page
		// change.
		return false;
	}
	
	/**
	 * Wird gerufen, nachdem auf eine neue Seite gewechselt wurde.
	 * @param page
	 */
	@Override
	protected void onPageChanged(JavaFxPage page)
	{
		// Moves keyboard focus to the main input of pages that have one. The plan, project-info
		// and summary pages get no focus request.
		if (page.getPage() == page1)
			page1.fldProjectFileName.requestFocus();
		
		else if (page.getPage() == page2)
			page2.fldProjectTemplate.requestFocus();

		else if (page.getPage() == page4)
			page4.fldEventTitle.requestFocus();
	
		else if (page.getPage() == page5)
			page5.fldServerCode.requestFocus();
		
	}
	
	/**
	 * Combines the chosen folder and file name into the new project folder. For example, folder
	 * C:\proj with name Haus gives C:\proj\Haus. Each failure shows an error dialog and returns
	 * null.
	 */
	public ThemisFolder getProjectFolder()
	{
		File projectFolder = page1.getProjectFolder();
		// Missing input jumps back to index 1, which is the file page only when the template page
		// is present.
		if (projectFolder==null)
		{
			app.getDialog().showErrorDialog("error.noProjectRootFolderDefined");
			this.selectPage(1);
			return null;
		}
		
		String projectFileName = page1.getProjectFileName();
		if (projectFileName==null || projectFileName.trim().isEmpty())
		{
			app.getDialog().showErrorDialog("error.noProjectFilenameDefined");
			this.selectPage(1);
			return null;
		}
		
		// An existing target is reported, but no page is selected, so the wizard stays where it
		// is.
		File folder = new File(projectFolder, projectFileName);
		if (folder.exists())
		{
			app.getDialog().showErrorDialog("error.project-already-exists");
			return null;
		}
		else
			return new ThemisFolder(folder);		
	}
	
	/**
	 * Stays -1 until applyConfiguration creates at least one plan, and is then the id of the first
	 * created plan.
	 */
	long firstPlanId = -1;
	
	public long getFirstPlanId()
	{
		return firstPlanId;
	}
	
	/**
	 * Returns null on success and a resource key on failure. The steps run in a fixed order:
	 * template, building, plans, event, server code, project info and logo, server upload. The
	 * building must exist before the plans so its id can be attached to them.
	 */
	public String applyConfiguration(ProgressHandler ph)
	{	
		String result = null;
		
		try
		{
			// Returns before the progress handler is touched, so no progress is shown in this
			// case.
			if (!app.getProject().isOpen())
				return "error.updateproject.no-project-open";
			
			// Five units, matched by the five increaseProgress calls below, one after each stage.
			ph.switchToDeterminate(5);
			
			File templateFile = null;
			// The temp location is the extraction target for a standard template and the copy
			// target for the APP-level template.
			File tempFile = project.getTempfileLocation();
			
			ph.increaseProgress(1);
			
			// Without the FULL level the template page is never shown, so page2 keeps its initial
			// selection (index 0), which is not a standard template.
			TemplateDescription standardTemplate = page2.getProjectStandardTemplate();
			if (standardTemplate!=null)
			{
				ph.progress(project.getResourceText("task.create-project.prepare-template"));
				// If saving fails, templateFile stays null and no template is loaded, with no
				// error reported.
				boolean success = standardTemplate.saveToFile(tempFile);
				if (success)
				{
					String fn = standardTemplate.file;
					// For a zip template, the file loaded afterwards is an .xlsx whose name is
					// derived from the zip's name inside the temp location, rather than the zip
					// itself.
					if (fn.toLowerCase().endsWith(".zip")) 
						fn = Util.getFileNameWithoutExtension(new File(tempFile, standardTemplate.file)) + ".xlsx";
					
					templateFile = new File(tempFile, fn);
				}
			}
			else
			{
				// This may be null when the template path field is empty.
				templateFile = page2.getProjectCustomTemplate();
			}

			// For the APP level, any earlier template choice is replaced by a fresh temp file
			// named after the current time in milliseconds, which gives each run its own file
			// name.
			if (ThemisLicense.isLicenseLevelExact(LicenseLevel.APP))
			{
				// get template file from ressource
				templateFile = new File(tempFile, Long.toString(new Date().getTime()) + ".themis");
				ph.progress(project.getResourceText("task.create-project.load-template"));

				// The bundled template is copied only for the edition matched below. The switch on
				// the edition string requires that the edition is not null.
				String productEdition = ThemisApplication.getInstance().getLicense().getProductEdition();
				switch (productEdition)
				{
				// check for product edition specific project templates
				case "Brandschutzbuch":
				{
					URL url = CreateProjectWizard.class.getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_brandschutzbuch.themis");
					Util.copy(url.openStream(),new FileOutputStream(templateFile));
				}
				break;
				default:
					break;
				}
			}
			
			// The extension decides the loader: .themis files go through ThemisFile as a project
			// template, and anything else goes to the template manager.
			if (templateFile != null)
			{
				ph.progress(project.getResourceText("task.create-project.load-template"));

				// project templates can be stored in ThemisFile objects
				if (templateFile.getName().toLowerCase().endsWith(".themis"))
				{
					ThemisFile tf = new ThemisFile(ph).setAsProjectTemplate();
					tf.loadFromFile(templateFile,true);
				}
				else
				{
					// legacy call - load xlsx template
					
					// set flags to import everything from template
					app.getSettings().setTemplateUseTexts(true);
					// All six import flags are written to the application settings before the
					// template is loaded, and they stay set after this call.
					app.getSettings().setTemplateUseLists(true);
					app.getSettings().setTemplateUseIcons(true);
					app.getSettings().setTemplateUseSettings(true);
					app.getSettings().setTemplateUseContacts(true);
					app.getSettings().setTemplateUseDocuments(true);
					
					project.getTemplateManager().loadTemplate(templateFile);
				}
				
				// message to all
				app.getActionProvider().invokeAction(ThemisAction.TEMPLATES_CHANGED);
			}
	
			
			// Second progress unit: the template stage is done, whether or not a template was
			// loaded.
			ph.increaseProgress(1);
			
			// create building and apply to all plans
			String buildingTitle = page3.getBuilding();
			
			// The building and its id stay null and -1 when the building field is empty, and the
			// plans are then created with id -1.
			CmsLocation building = null;
	
			long id_building = -1;
			
			// Only an empty title skips the building. A title of only spaces still creates a
			// location element.
			if (!"".equals(buildingTitle))
			{
				building = (CmsLocation) project.createElement("location");
				building.setAttributeValue("title", buildingTitle);
				building.setAsBuilding();
				building.save();
				
				id_building = building.getId();
			}
	
			// The live ListView items are copied into a new ArrayList before they are passed to
			// the plan manager.
			ArrayList<File> files = new ArrayList<File>();
			files.addAll(page3.getPlans());
			if (!files.isEmpty())
				ph.progress(project.getResourceText("task.create-project.load-plans"));
			
			// plans are created in the chosen paper size, A3 when none is chosen
			ArrayList<Long> planIds = project.getPlanManager().createNewPlanElements(files, id_building, page3.getPaperSize() != null ? page3.getPaperSize() : Papersize.A3, 0, ph);
			// Only the first returned id is kept, and PLAN_SAVED is broadcast only when at least
			// one plan was created.
			if (!planIds.isEmpty())
			{
				this.firstPlanId = planIds.get(0);
				app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED);
			}
				
			ph.increaseProgress(1);
			
			// An event is created only when a date is set. A title without a date creates no
			// event.
			LocalDate eventDate = page4.getEventDate();
			if (eventDate!=null)
			{
				ph.progress(project.getResourceText("task.create-project.create-event"));

				// create a new event
				CmsEvent ev = (CmsEvent) project.createElement("event");
				// Converting through java.sql.Date gives midnight of that day in the default time
				// zone.
				Date dt = java.sql.Date.valueOf(eventDate);
				ev.getDateAttribute("date").setDate(dt);
				String eventtitle = page4.getEventTitle();
				// An empty title falls back to the default title. A title of only spaces is kept
				// as it is.
				if ("".equals(eventtitle))
					eventtitle = "Ereignis";
				ev.setAttributeValue("title", eventtitle);
				ev.save();
				// The new event becomes the current event and is announced to listeners.
				project.getSelectionManager().setCurrentEvent(ev, true, this);
				app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT);
			}
			
			ph.increaseProgress(1);

			String serverCode = page5.getServerCode();
			// The code is stored in the application settings rather than in the project, and an
			// empty field leaves the existing setting unchanged.
			if (!"".equals(serverCode))
			{
				ph.progress(project.getResourceText("task.create-project.create-server"));
				ThemisApplication.getInstance().getSettings().setThemisServerCode(serverCode);
			}

			ph.increaseProgress(1);
			ph.progress(project.getResourceText("task.create-project.saving"));	
			
			// The project-info panel's values are applied only at this point, after the template
			// and elements have been created.
			page7.apply();
			
			
			// apply the project logo from the configuration, if it exists
			String projectLogo = ThemisApplication.getInstance().getConfiguration("system.project.logo", null);
			// The logo is attached only when the configuration names a path and a file exists at
			// that path; otherwise this step is silently skipped.
			if (projectLogo!=null && !projectLogo.isEmpty())
			{
				File projectLogoFile = new File(projectLogo);
				if (projectLogoFile.exists())
					project.getProjectElement().getUploadAttribute("projectlogo").addUpload(projectLogoFile);
			}
			
			// upload project info to the THEMIS server
			ThemisCloudServer server = project.getThemisServer();
			// When the project has a server, its info is uploaded. If the server reports a
			// different title for the same project, the project is detached from the server and
			// the user is told.
			if (server!=null)
			{
				ThemisCloudProjectInfo projectInfo = server.uploadProjectInfo(project, true);
				if (projectInfo.isProjectTitleDiffers())
				{
					// untether project
					project.setThemisServer(null);
					
					// inform user
					Alert a = new Alert(AlertType.NONE, 
							project.getResourceText("error.server.uuid-already-on-server", projectInfo.getTitle()), 
							ButtonType.OK);
					// Owning the alert by the wizard window keeps the modal message above the
					// wizard.
					a.initOwner(getWindow());
					a.showAndWait();
				}
			}
			
	
			
		}
		catch (IOException | IllegalArgumentException | JDOMException e)
		{
			// Only I/O, argument and JDOM errors are caught here. Any other runtime exception
			// propagates to the caller.
			ThemisApplication.getInstance().getDialog().showErrorDialog("Fehler beim anlegen des Projekts: "+e.getLocalizedMessage());
			return "error.updateproject";
		}
	
		// result is never assigned, so reaching this line means success and returns null.
		return result;
	}
	
	/**
	 * Seite 1: Projektname und Projekt-Datei
	 *
	 */
	private class PageTitleAndFile extends GridPane
	{
		/**
		 * The first page collects the target folder and the file name. Its checks run from the
		 * text listeners, not from validate.
		 */
		private final ThemisApplication app = ThemisApplication.getInstance();
		
		/**
		 * These error rows start at height 0. The validation methods switch them between 0 and the
		 * computed size, so an error row takes space only while its label is visible.
		 */
		private final RowConstraints projectFolderErrorConstratins = new RowConstraints(0d, 0d, 0d, Priority.NEVER, VPos.CENTER, false);
		private final RowConstraints projectFileNameErrorConstratins = new RowConstraints(0d, 0d, 0d, Priority.NEVER, VPos.CENTER, false);
		private final RowConstraints projectNameErrorConstratins = new RowConstraints(0d, 0d, 0d, Priority.NEVER, VPos.CENTER, false);
		
		private final TextField fldProjectFolder;
		private final TextField fldProjectFileName;
		
		private final Label lblProjectFolderError;
		private final Label lblProjectFileNameError;

		public PageTitleAndFile(String folder)
		{
			int row = 0;
			
			// RASTER
			this.setVgap(0);
			this.setHgap(8);
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Projektdatei
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Info
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Ordner
			this.getRowConstraints().add(projectFolderErrorConstratins);		// Fehler1
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Dateiname
			this.getRowConstraints().add(projectFileNameErrorConstratins);		// Fehler2
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// SPACING

			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Titel
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Hinweis
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Projektname
			this.getRowConstraints().add(projectNameErrorConstratins);			// Fehler3


			// REITER TITEL + INFO
			Label lblProjectFile = JavaFxFactory.createLabelHeading("Projektdatei");
			lblProjectFile.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblProjectFile.setWrapText(true);
			
			this.add(lblProjectFile, 0, row++, 3, 1);

			Label lblProjectFileInfo = JavaFxFactory.createLabelHeading("Definieren Sie den Namen und Speicherort der Projektdatei.");
			lblProjectFileInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblProjectFileInfo.setWrapText(true);
			lblProjectFileInfo.setStyle("-fx-text-fill: grey");
			
			this.add(lblProjectFileInfo, 0, row++, 3, 1);
			
			// ORDNER
			Label lblProjectFolder = JavaFxFactory.createLabelHeading("Ordner:");
			lblProjectFolder.setStyle("-fx-font-weight: bold");
			
			// The folder field is disabled, so it changes only through the chooser or the
			// constructor argument. The listener re-checks the folder on every change.
			fldProjectFolder = JavaFxFactory.createTextField(folder);
			fldProjectFolder.setDisable(true);
			fldProjectFolder.textProperty().addListener((ov,prev,next)->{validateProjectFolder();});

			Button btnProjectFolder = JavaFxFactory.createButton("Auswählen", e ->
			{
				DirectoryChooser chooser = new DirectoryChooser();
				chooser.setTitle("Zielordner für das Projekt auswählen");
				
				// use last folder path as initial dir if possible
				String ff = fldProjectFolder.getText();
				// The chooser starts in the folder already entered, or else in the last folder
				// remembered in the settings.
				if (ff!=null && ff.trim().length()>0)
					chooser.setInitialDirectory(new File(ff.trim()));
				else
					chooser.setInitialDirectory(app.getSettings().getFolderOpenProject().getValue(true));

				File f = chooser.showDialog(null);
				if (f!=null)
				{
					fldProjectFolder.setText(f.getAbsolutePath());
					// The chosen folder is remembered in the settings for the next time the
					// chooser opens.
					app.getSettings().getFolderOpenProject().setValue(f);
				}
			});
			btnProjectFolder.setMinWidth(100);
			
			// GRID
			this.addRow(row++, lblProjectFolder, fldProjectFolder, btnProjectFolder);

			// FEHLER 1
			lblProjectFolderError = JavaFxFactory.createLabelHeading("");
			lblProjectFolderError.setVisible(false);	// initially, label is hidden
			lblProjectFolderError.setStyle("-fx-text-fill: red");
			this.add(lblProjectFolderError, 1, row++, 1, 1);


			// DATEINAME
			Label lblProjectFileName = JavaFxFactory.createLabelHeading("Dateiname:");
			lblProjectFileName.setStyle("-fx-font-weight: bold");
			
			fldProjectFileName = JavaFxFactory.createTextField("");
			// Each keystroke in the file name runs the full file-name check, which also re-checks
			// the folder.
			fldProjectFileName.textProperty().addListener((ov,prev,next)->{validateProjectFileName();});
			
			// GRID
			this.addRow(row++, lblProjectFileName, fldProjectFileName);

			// FEHLER 2
			lblProjectFileNameError = JavaFxFactory.createLabelHeading("");
			lblProjectFileNameError.setVisible(false);		// initially, label is hidden
			lblProjectFileNameError.setStyle("-fx-text-fill: red");
			this.add(lblProjectFileNameError, 1, row++, 1, 1);
			
			// ABSTAND
			Region spacer = new Region();
			spacer.setMinHeight(20);
			addRow(row++, spacer);
		}
		
		
		
		// ********** FOLDER **********************************************************

		private boolean validateProjectFolder()
		{
			// The error display is reset first, then set again only when the check fails. An empty
			// path gives the choose-folder message; a path that is missing or not a directory
			// gives the does-not-exist message.
			boolean isValid = false;
			
			lblProjectFolderError.setVisible(false);
			projectFolderErrorConstratins.setMinHeight(0);
			projectFolderErrorConstratins.setMaxHeight(0);
			projectFolderErrorConstratins.setPrefHeight(0);
			
			String error = "Bitte wählen Sie einen Ordner aus.";
			
			String path = fldProjectFolder.getText();
			if (path!=null && !path.trim().isEmpty())
			{
				File folder = new File(path.trim());
				if (folder.exists() && folder.isDirectory())
				isValid = true;
				
				else
					error = "Der ausgewählte Ordner existiert nicht.";
			}
			
			if (!isValid)
			{
				lblProjectFolderError.setText(error);
				lblProjectFolderError.setVisible(true);
				projectFolderErrorConstratins.setMinHeight(10);
				projectFolderErrorConstratins.setMaxHeight(GridPane.USE_COMPUTED_SIZE);
				projectFolderErrorConstratins.setPrefHeight(GridPane.USE_COMPUTED_SIZE);
			}
			
			return isValid;
		}
		
		
		
		// ********** FILENAME **********************************************************
		
		private boolean validateProjectFileName()
		{
			// The file name is valid only when the folder is valid, the name is not blank,
			// Util.isValidFilename accepts it, and no file with that name exists yet in the
			// folder.
			boolean isValid = false;
			
			lblProjectFileNameError.setVisible(false);
			projectFileNameErrorConstratins.setMinHeight(0);
			projectFileNameErrorConstratins.setMaxHeight(0);
			projectFileNameErrorConstratins.setPrefHeight(0);
			
			// When the folder is invalid, the folder error is shown and the file-name error stays
			// hidden.
			if (!validateProjectFolder())
				return false;
			
			
			String error = null;
			
			String folder = fldProjectFolder.getText().trim();
			String filename = fldProjectFileName.getText().trim();
			
			if (filename == null || filename.trim().isEmpty())
			{
				error = "Bitte geben Sie einen gültigen Dateinamen ein!";
				isValid = false;
			}
			else if (Util.isValidFilename(filename)==false)
			{
				error = "Bitte geben Sie einen gültigen Dateinamen ein!";
				isValid = false;
			}
			else
			{
				// The existence check uses the same folder-plus-name combination that
				// getProjectFolder later creates.
				File file = new File(folder.trim(), filename.trim());
				if (file.exists())
				{
					error = "Es existiert bereits ein Projekt mit diesem Dateinamen!";
					isValid = false;
				}
				else
					isValid = true;
			}

			if (!isValid)
			{
				lblProjectFileNameError.setText(error);
				lblProjectFileNameError.setVisible(true);
				projectFileNameErrorConstratins.setMinHeight(10);
				projectFileNameErrorConstratins.setMaxHeight(GridPane.USE_COMPUTED_SIZE);
				projectFileNameErrorConstratins.setPrefHeight(GridPane.USE_COMPUTED_SIZE);
			}
	
				
			
			return isValid;
		}
		
		
		// ********** TITLE *****************************************************
		
		private boolean validateProjectTitel()
		{
			boolean isValid = true;
			
			return isValid;
		}

		/**
		 * Always returns true, so leaving this page is never blocked. The folder and name checks
		 * come only from the listeners and from the outer getProjectFolder.
		 */
		public boolean validate()
		{
			return true;
		}
		
		
		/**
		 * Returns null for a blank field and otherwise the trimmed path as a File, without
		 * checking that it exists.
		 */
		public File getProjectFolder()
		{
			String folder = fldProjectFolder.getText();
			if (folder==null || folder.trim().isEmpty())
				return null;
			else
				return new File(folder.trim());
		}
		
		/**
		 * The name is trimmed and may be empty; callers check for that.
		 */
		public String getProjectFileName()
		{
			return fldProjectFileName.getText().trim();
		}

	}

	
	/**
	 * Seite 2: Projektvorlagen
	 *
	 */
	private class PageProjectTemplate extends GridPane
	{
		private final ThemisApplication app = ThemisApplication.getInstance();
		
		/**
		 * Index 0 holds the file-source entry and the following entries are the demo-pack
		 * templates, in the order getAvailableTemplates returns them.
		 */
		private final ComboBox comboProjectTemplate;
		
		private final TextField fldProjectTemplate;


		public PageProjectTemplate()
		{
			// GRID
			int row = 0;
				
			// RASTER
			this.setVgap(0);
			this.setHgap(8);
				
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
				
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Projektvorlage
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Info
			this.getRowConstraints().add(JavaFxFactory.getRowConstraints());	// Vorlage
			
			// REITER TITEL + INFO
			Label lblHeading = JavaFxFactory.createLabelHeading("Art des Projekts (Projektvorlage)");
			lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblHeading.setWrapText(true);
			this.add(lblHeading, 0, row++, 3, 1);


			Label lblProjectTemplateInfo = JavaFxFactory
					.createLabelHeading("Sie können jetzt eine Projektvorlage auswählen. Dabei können Sie eine der hinterlegten " +
							"Standardvorlagen oder eine eigene Vorlage aus einer Datei laden.");
			lblProjectTemplateInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblProjectTemplateInfo.setWrapText(true);
			lblProjectTemplateInfo.setStyle("-fx-text-fill: grey");

			this.add(lblProjectTemplateInfo, 0, row++, 3, 1);

			// TEMPLATES
			Label lblProjectTemplate = JavaFxFactory.createLabelHeading("Vorlage:");
			lblProjectTemplate.setStyle("-fx-font-weight: bold");

			fldProjectTemplate = JavaFxFactory.createTextField("");

				
			Label lblProjectFolder = JavaFxFactory.createLabelHeading("Vorlagendatei:");
			lblProjectFolder.setStyle("-fx-font-weight: bold");
			
			Button btnProjectTemplate = JavaFxFactory.createButton("Auswählen", e ->
			{
				FileChooser chooser = new FileChooser();
				chooser.setTitle("Vorlage auswählen");
				
				File file = null;
				if (fldProjectTemplate.getText()!=null && !fldProjectTemplate.getText().trim().isEmpty())
					file = new File(fldProjectTemplate.getText().trim()).getParentFile();
				else
					file = app.getSettings().getFolderProjectTemplate().getValue(true);
				
				chooser.setInitialDirectory(file);
				FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Projektvorlage (*.themis, *.xlsx)",
						"*.themis", "*.xlsx");
				chooser.getExtensionFilters().add(filter);

				File f = chooser.showOpenDialog(null);
				if (f!=null)
				{
					fldProjectTemplate.setText(f.getAbsolutePath());
					app.getSettings().getFolderProjectTemplate().setValue(f.getParentFile());
				}
			});
			btnProjectTemplate.setMinWidth(100);
			
			// PROJEKTVORLAGEN AUS FOLDER UND DEMOPACKAGES
			comboProjectTemplate = JavaFxFactory.createComboBox(getAvailableTemplates(), null, true);
			// The template-file row is shown only for a file-type entry. A standard template hides
			// it, and if that template has a hint, the hint is shown in a modal dialog each time
			// the template is selected.
			comboProjectTemplate.valueProperty().addListener((ov, oldValue, newValue) ->
			{
				if (!(newValue instanceof TemplateDescription))
				{
					lblProjectFolder.setVisible(false);
					fldProjectTemplate.setVisible(false);
					btnProjectTemplate.setVisible(false);
				}
				else if (((TemplateDescription)newValue).isFile())
				{
					// custom template
					lblProjectFolder.setVisible(true);
					fldProjectTemplate.setVisible(true);
					btnProjectTemplate.setVisible(true);
				}
				else
				{
					// hide selectfile dialog
					lblProjectFolder.setVisible(false);
					fldProjectTemplate.setVisible(false);
					btnProjectTemplate.setVisible(false);
					
					// show hint - ONLY if is selected!
					if (((TemplateDescription)newValue).hasHint())
					{
						Alert alert = new Alert (AlertType.NONE, ((TemplateDescription)newValue).getHint(), ButtonType.OK);
						alert.initOwner(getWindow());
						alert.setTitle("Hinweis");
						alert.showAndWait();
					}
				}
			});

			// Picking a standard template clears the custom path, so getProjectCustomTemplate
			// returns null after that.
			comboProjectTemplate.setOnAction(e ->
			{
				if (comboProjectTemplate.getSelectionModel().getSelectedIndex() > 0)
				{
					fldProjectTemplate.setText("");
				}
			});

			// Any drag carrying files is accepted, whatever its type.
			fldProjectTemplate.setOnDragOver(ev ->
			{
				Dragboard db = ev.getDragboard();
				if (db.hasFiles())
				{
					ev.acceptTransferModes(TransferMode.ANY);
				}
			});
								
			// Only the first dropped file is used as the template path.
			fldProjectTemplate.setOnDragDropped(ev ->
			{
				Dragboard db = ev.getDragboard();
				if (db.hasFiles())
				{
					List<File> files = db.getFiles();
					if (!files.isEmpty())
						fldProjectTemplate.setText(files.get(0).getAbsolutePath());
				}
			});
				
			this.addRow(row++, lblProjectTemplate, comboProjectTemplate);
			// Selecting the first entry fires the value listener once, which sets the visibility
			// of the file row before that row is added.
			comboProjectTemplate.getSelectionModel().selectFirst();
		
			this.addRow(row++, lblProjectFolder, fldProjectTemplate, btnProjectTemplate);
				
		}
			
		/**
		 * The file-source entry is always placed first, which getProjectStandardTemplate relies on
		 * when it skips index 0.
		 */
		private ArrayList<TemplateDescription> getAvailableTemplates()
		{
			ArrayList<TemplateDescription> list = new ArrayList<TemplateDescription>();
		
			list.add(TemplateDescription.createFileSource());
			
			for (TemplateDescription td : DemoPackManager.getInstance().getProjectTemplates())
				list.add(td);
						
			return list;
		}

		public boolean validate()
		{		
			return true;
		}
		
		private TemplateDescription getProjectStandardTemplate()
		{
			// With no selection the index is -1, and this also returns null.
			int template = comboProjectTemplate.getSelectionModel().getSelectedIndex();
			// Index 0 (the file source) never counts as a standard template; the custom file path
			// is used instead.
			if (template > 0)	// skip first entry
			{
				return (TemplateDescription)comboProjectTemplate.getSelectionModel().getSelectedItem();
			}
			
			return null;
		}
		
		private File getProjectCustomTemplate()
		{
			// Returns the trimmed path without checking that the file exists or has a supported
			// extension.
			String templateFile = fldProjectTemplate.getText().trim();
			
			if (templateFile.isEmpty())
				return null;
			else
				return new File(templateFile);
		}
	}

	
	/**
	 * Seite 3: Plandateien (PDF, JPG)
	 *
	 */
	private class PagePlan extends GridPane
	{
		private final ThemisApplication app = ThemisApplication.getInstance();
		
		private final ComboBox<Papersize> comboPlanPaperSizes;
		
		/**
		 * The items of this list are handed out live by getPlans and read directly by the summary
		 * page.
		 */
		private final ListView<File> lstPlanFiles;
		
		private final TextField fldPlanBuilding;
		
		public PagePlan()
		{		
			// GRID
			int row = 0;
			
			// RASTER
			this.setVgap(0);
			this.setHgap(8);
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
				
			// REITER TITEL + INFO
			Label lblHeading = JavaFxFactory.createLabelHeading("Pläne");
			lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblHeading.setWrapText(true);
			this.add(lblHeading, 0, row++, 3, 1);
				
			Label lblPlanInfo = JavaFxFactory.createLabelHeading("Hier können Sie Pläne in das Projekt laden. " +
					"Ziehen Sie dazu einfach die Plandateien in das Listenfeld " +
					"oder wählen sie mit 'Hinzufügen' neue Dateien aus. " +
					"Die Pläne können später noch bearbeitet werden.");
			lblPlanInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblPlanInfo.setWrapText(true);
			lblPlanInfo.setStyle("-fx-text-fill: grey");
			
			this.add(lblPlanInfo, 0, row++, 3, 1);
			
			// GEBÄUDE
			Label lblBuilding = JavaFxFactory.createLabelHeading("Gebäude:");
			lblBuilding.setStyle("-fx-font-weight: bold");
			
			fldPlanBuilding = JavaFxFactory.createTextField("");
			
			
			// LISTVIEV - NEUE DATEIEN
			lstPlanFiles = JavaFxFactory.createListView(null, null);
			
			// Dropped files are appended as they are. The plan limit and the PDF/JPG filter apply
			// only to the Hinzufügen button.
			lstPlanFiles.setOnDragOver(ev ->
			{
				Dragboard db = ev.getDragboard();
				if (db.hasFiles())
				{
					ev.acceptTransferModes(TransferMode.ANY);
				}
			});
			
			lstPlanFiles.setOnDragDropped(ev ->
			{
				Dragboard db = ev.getDragboard();
				if (db.hasFiles())
				{
					List<File> files = db.getFiles();
					lstPlanFiles.getItems().addAll(files);
				}
			});
			
			// The list spans two columns and two rows, and the add and remove buttons sit beside
			// it in column 2.
			this.add(lstPlanFiles, 0, row, 2, 2);


			// NEUE DATEIEN AUSWÄHLEN
			Button btnAdd = JavaFxFactory.createButton("Hinzufügen", e ->
			{
				// count the existing plans
				int count = lstPlanFiles.getItems().size();
				// With a limit of 15 and 14 plans listed, choosing 3 files adds one (count goes
				// from 14 to 15) and skips the other two. With -1 the limit test is always false,
				// so every file is added.
				boolean showWarning = false;
				
				FileChooser chooser = new FileChooser();
				chooser.setTitle("Pläne auswählen");
				
				chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF oder JPG (*.pdf, *.jpg, *.jpeg)"
						,"*.pdf", "*.jpg", "*.jpeg"));
				
				chooser.setInitialDirectory(app.getSettings().getFolderPlanImport().getValue(true));
				List<File> files = chooser.showOpenMultipleDialog(null);
				if (files!=null)
				{
					for (File ff : files)
					{
						// having a maxPlanCount (gt=0) and we have reached this limit?
						if (count >= maxPlanCount && maxPlanCount>=0)
							showWarning = true;
						else
						{
							lstPlanFiles.getItems().add(ff);
							count++;
						}
					}
					// The folder of the first chosen file is remembered, even if none of the files
					// were added because of the limit.
					app.getSettings().getFolderPlanImport().setValue(files.get(0).getParentFile());
				}
			});
			btnAdd.setMinWidth(100);
			this.add(btnAdd, 2, row++, 1, 1);
				
			Button btnRemove = JavaFxFactory.createButton("Entfernen", e ->
			{
				// Removes every selected file from the list.
				List<File> selected = lstPlanFiles.getSelectionModel().getSelectedItems();
				lstPlanFiles.getItems().removeAll(selected);
			});
			btnRemove.setMinWidth(100);
			this.add(btnRemove, 2, row++, 1, 1);
				

			// FORMAT
			Label lblPlanFormat = JavaFxFactory.createLabelHeading("Format:");
			lblPlanFormat.setStyle("-fx-font-weight: bold");
				
			comboPlanPaperSizes = JavaFxFactory.createComboBox(getPlanPapersizes(), null, true);

			this.addRow(row++, lblPlanFormat, comboPlanPaperSizes);
				
			// FORMAT Info
			Label lblFormatInfo = JavaFxFactory.createLabelHeading("Anmerkung: Sie können die Plänen in einem einheitlichen Format speichern.");
			lblFormatInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblFormatInfo.setWrapText(true);
			lblFormatInfo.setStyle("-fx-text-fill: grey");
			
			this.add(lblFormatInfo, 0, row++, 3, 1);	
		}
		
		/**
		 * The order of this list is the order of the format choices shown, from A4 to A0.
		 */
		private ArrayList<Papersize> getPlanPapersizes()
		{
			ArrayList<Papersize> list = new ArrayList<Papersize>();
			list.add(Papersize.A4);
			list.add(Papersize.A3);
			list.add(Papersize.A2);
			list.add(Papersize.A1);
			list.add(Papersize.A0);
			return list;
		}
		
		public boolean validate()
		{	
			return true;
		}
		
		public List<File> getPlans()
		{
			// Returns the ListView's own item list, so later changes to the list are visible to
			// anyone holding it.
			return lstPlanFiles.getItems();
		}
		
		public String getBuilding()
		{
			return fldPlanBuilding.getText();
		}
		
		public Papersize getPaperSize()
		{
			// Returns null when no format is selected; applyConfiguration then uses A3.
			Object selected = comboPlanPaperSizes.getSelectionModel().getSelectedItem();
			if (selected instanceof Papersize)
				return (Papersize) selected;
			else
				return null;
		}
	}

	
	/**
	 * Seite 4: Ereignis
	 *
	 */
	private class PageEvent extends GridPane
	{
		/**
		 * An event is created only when a date is set, so clearing the date here means no event.
		 */
		private final TextField fldEventTitle;
		private final DatePicker pickerEventDate;

		public PageEvent()
		{
			int row = 0;
			
			// RASTER
			this.setVgap(0);
			this.setHgap(8);
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
					
			// REITER TITEL + INFO
			Label lblHeading = JavaFxFactory.createLabelHeading("Ereignis");
			lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblHeading.setWrapText(true);
			this.add(lblHeading, 0, row++, 2, 1);
	
			Label lblEventInfo = JavaFxFactory.createLabelHeading("Bevor Sie mit der Arbeit beginnen, müssen Sie ein Ereignis anlegen. " +
					"Sie können Datum und Titel frei wählen.");
			lblEventInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblEventInfo.setWrapText(true);
			lblEventInfo.setStyle("-fx-text-fill: grey");
			this.add(lblEventInfo, 0, row++, 2, 1);
					
			// TITEL
			fldEventTitle = JavaFxFactory.createTextField("");

			// DATUM
			pickerEventDate = JavaFxFactory.createDatePicker(null);

				
			//
			// Vorlagen für Events
			//
			Label lblTemplate = JavaFxFactory.createLabelHeading("Vorlage:");
			lblTemplate.setStyle("-fx-font-weight: bold");
					
			HBox buttonBox = new HBox();
			buttonBox.setMaxWidth(Double.MAX_VALUE);
					
			// Both preset buttons fill in their title and today's date.
			Button prepare = JavaFxFactory.createButton("Vorbereitung", e ->
			{
				fldEventTitle.setText("Vorbereitung");
				// The current instant is converted to a LocalDate in the system time zone, which
				// gives today's date.
				pickerEventDate.setValue(new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
			});
			prepare.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(prepare, Priority.ALWAYS);
					
			Button event = JavaFxFactory.createButton("Begehung", e ->
			{
				fldEventTitle.setText("Begehung");
				pickerEventDate.setValue(new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
			});
			event.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(event, Priority.ALWAYS);

					
			// Clearing both fields removes the date, so applyConfiguration creates no event.
			Button clear = JavaFxFactory.createButton("Kein Ereignis", e ->
			{
				fldEventTitle.setText("");
				pickerEventDate.setValue(null);
			});
			clear.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(clear, Priority.ALWAYS);
					
			buttonBox.getChildren().add(prepare);
			buttonBox.getChildren().add(event);
			buttonBox.getChildren().add(clear);
					
			addRow(row++, lblTemplate, buttonBox);

			Label lblTitle = JavaFxFactory.createLabelHeading("Titel:");
			lblTitle.setStyle("-fx-font-weight: bold");
				
			addRow(row++, lblTitle, fldEventTitle);
			
			Label lblDate = JavaFxFactory.createLabelHeading("Datum:");
			lblDate.setStyle("-fx-font-weight: bold");
				
			addRow(row++, lblDate, pickerEventDate);
		}
		
		public boolean validate()
		{
			return true;
		}

		public String getEventTitle()
		{
			return fldEventTitle.getText();
		}
		
		public LocalDate getEventDate()
		{
			return pickerEventDate.getValue();
		}
	}

	/**
	 * Seite 5: THEMIS Server Code
	 *
	 */
	private class PageServerCode extends GridPane
	{
		private final TextField fldServerCode;
		
		public PageServerCode()
		{	
			int row = 0;
			
			// RASTER
			this.setVgap(0);
			this.setHgap(8);
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

			// REITER TITEL + INFO
			Label lblHeading = JavaFxFactory.createLabelHeading("THEMIS Server");
			lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblHeading.setWrapText(true);
			this.add(lblHeading, 0, row++, 3, 1);
		
			Label lblInfo = JavaFxFactory.createLabelHeading("Wenn Daten über den THEMIS Server ausgetauscht werden sollen, " +
					"kann hier der Server-Code hinterlegt werden.");
			lblInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblInfo.setWrapText(true);
			lblInfo.setStyle("-fx-text-fill: grey");
					
			this.add(lblInfo, 0, row++, 3, 1);
						
			// CODE
			Label lblCode = JavaFxFactory.createLabelHeading("Code:");
			lblCode.setStyle("-fx-font-weight: bold");
					
			fldServerCode = JavaFxFactory.createTextField("");
			
			// Empties the code field, so no server code is stored.
			Button clearButton = JavaFxFactory.createButton("", e -> {fldServerCode.clear(); });
			clearButton.setGraphic(new JavaFxIcon(JavaFxIcon.CANCEL, "#F44336", 16));

			// GRID
			addRow(row++, lblCode, fldServerCode, clearButton);
					
			// System Default Server
			String servercode = app.getSettings().getDefaultThemisServerCode();
			
			// Allgemeiner Server-Code aus den Systemeinstellungen
			Region spacer = new Region();
			spacer.setMinHeight(20);
			addRow(row++, spacer);
			
			// The default server code is read once when the page is built, and the button below
			// copies that value into the field.
			Label lblServerCode = JavaFxFactory.createLabelHeading(
					"In den Systemeinstellungen ist ein allgemeiner Server-Code hinterlegt. " +
					"Per Klick auf 'Standard übernehmen' können Sie diesen Server-Code direkt verwenden.");
			lblServerCode.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblServerCode.setWrapText(true);
			lblServerCode.setStyle("-fx-text-fill: grey");
			
			this.add(lblServerCode, 0, row++, 3, 1);
			
			// Standard übernehmen Button
			Button applyServerButton = JavaFxFactory.createButton("Standard übernehmen", e -> {fldServerCode.setText(servercode);});
			// The button is disabled when the settings hold an empty default code.
			applyServerButton.setDisable(servercode.isEmpty());

			GridPane.setColumnSpan( applyServerButton, GridPane.REMAINING );
			addRow(row++, applyServerButton);
		}
		
		public boolean validate()
		{
			return true;
		}
		
		public void setServerCode(String c)
		{
			fldServerCode.setText(c);
		}
		
		public String getServerCode()
		{
			return fldServerCode.getText();
		}
	}
	
	
	/**
	 * Seite 6: Zusammenfassung
	 *
	 */
	private class PageSummary extends GridPane
	{
		// Properties for summary
		File projectFolder;
		/**
		 * These values are pushed in by the outer onPageChange, and render reads them to build the
		 * summary rows.
		 */
		String projectFileName;
		String projectTitle;
		String projectTemplate;
		List<File> plans;
		Papersize papersize;
		String eventTitle;
		LocalDate eventDate;
		String serverCode;
		
		public PageSummary()
		{
			// RENDER
			render();
		}
		
		/**
		 * Rebuilds the whole page from the current field values. The children and column
		 * constraints are cleared first so that repeated calls do not stack rows or columns.
		 */
		private void render()
		{
			// RASTER
			this.setVgap(0);
			this.setHgap(8);
			this.getColumnConstraints().clear();
			this.getChildren().clear();
			
			int row = 0;
			
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
			this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
					
			// REITER TITEL + INFO
			Label lblHeading = JavaFxFactory.createLabelHeading("Zusammenfassung");
			lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblHeading.setWrapText(true);
			this.add(lblHeading, 0, row++, 2, 1);
	
			Label lblInfo = JavaFxFactory.createLabelHeading("Es sind alle Einstellungen gesetzt. " +
					"Klicken Sie unten auf 'Fertig', um das Projekt zu erzeugen. Dieser Vorgang kann ein paar Sekunden dauern.");
			lblInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
			lblInfo.setWrapText(true);
			lblInfo.setStyle("-fx-text-fill: grey");
			this.add(lblInfo, 0, row++, 2, 1);

			// Each value is listed only when it is set and not blank. Row numbers are assigned in
			// sequence, so skipped values leave no gaps.
			if (projectFolder!=null)
			{
				// PROJEKTORDNER
				Label lblProjectFolder = JavaFxFactory.createLabelHeading("Ordner:");
				lblProjectFolder.setStyle("-fx-font-weight: bold");
				
				Label lblProjectFolderValue = JavaFxFactory.createLabel(projectFolder.getPath());
	
				addRow(row++, lblProjectFolder, lblProjectFolderValue);
			}
			
			// PROJEKT-DATEINAME
			if (projectFileName!=null && projectFileName.trim().length()>0)
			{
				Label lblProjectFilename = JavaFxFactory.createLabelHeading("Dateiname:");
				lblProjectFilename.setStyle("-fx-font-weight: bold");
				
				Label lblProjectFilenameValue = JavaFxFactory.createLabel(projectFileName);
				
				addRow(row++, lblProjectFilename, lblProjectFilenameValue);
			}
				
			// PROJEKTTITEL
			if (projectTitle!=null && projectTitle.trim().length()>0)
			{
				Label lblProjectTitle = JavaFxFactory.createLabelHeading("Projekttitel:");
				lblProjectTitle.setStyle("-fx-font-weight: bold");

				Label lblProjectTitleValue = JavaFxFactory.createLabel(projectTitle);
				
				addRow(row++, lblProjectTitle, lblProjectTitleValue);
			}

			// PROJEKTVORLAGE
			if (projectTemplate!=null && projectTemplate.trim().length()>0)
			{
				Label lblProjectTemplate = JavaFxFactory.createLabelHeading("Vorlage:");
				lblProjectTemplate.setStyle("-fx-font-weight: bold");
				
				Label lblProjectTemplateValue = JavaFxFactory.createLabel(projectTemplate);
				
				addRow(row++, lblProjectTemplate, lblProjectTemplateValue);
			}
				
				// PLÄNE
				if (plans!=null && !plans.isEmpty())
				{
					// Shows how many plans there are rather than their names.
					Label lblPlans = JavaFxFactory.createLabelHeading("Pläne:");
					lblPlans.setStyle("-fx-font-weight: bold");

					Label lblPlansValue = JavaFxFactory.createLabel(String.valueOf(plans.size()));
					
					addRow(row++, lblPlans, lblPlansValue);
					
				}
			
			// EREIGNIS
			if ((eventTitle!=null && !eventTitle.trim().isEmpty())
					|| eventDate!=null)
			{
				Label label = JavaFxFactory.createLabelHeading("Ereignis:");
				label.setStyle("-fx-font-weight: bold");

				// Shows the trimmed title followed by the date in parentheses as day.month.year. A
				// title alone leaves a trailing space, and a date alone shows only the
				// parenthesised date.
				String event = "";
				if (eventTitle!=null && !eventTitle.trim().isEmpty())
				{
					event += eventTitle.trim() + " ";
				}
				if (eventDate!=null)
				{
					event += "(" + eventDate.format(DateTimeFormatter.ofPattern("dd.MM.yyy")) + ")";
				}
				
				Label val = JavaFxFactory.createLabel(event);
				addRow(row++, label, val);
			}
			
				
			// THEMIS Server Code
			if (serverCode!=null && !serverCode.trim().isEmpty())
			{
				Label label = JavaFxFactory.createLabelHeading("THEMIS Server Code:");
				label.setStyle("-fx-font-weight: bold");
								
				Label value = JavaFxFactory.createLabel(serverCode);
				addRow(row++, label, value);
			}
		}
	
		/**
		 * Each setter stores its value and re-renders the whole page immediately.
		 */
		public void setProjectFolder(File folder)
		{
			this.projectFolder = folder;
			render();
		}
		
		public void setProjectFileName(String name)
		{
			this.projectFileName = name;
			render();
		}
		
		public void setProjectTitle(String title)
		{
			this.projectTitle = title;
			render();
		}
		
		public void setProjectTemplate(String template)
		{
			this.projectTemplate = template;
			render();
		}
		
		public void setPlans(List<File> plans)
		{
			this.plans = plans;
			render();
		}
		
		public void setPapersize(Papersize papersize)
		{
			this.papersize = papersize;
			render();
		}

		public void setEventTitle(String title)
		{
			this.eventTitle = title;
			render();
		}

		public void setEventDate(LocalDate date)
		{
			eventDate = date;
			render();
		}
		public void setServerCode(String code)
		{
			this.serverCode = code;
			render();
		}
		
		
		/**
		 * Always returns true, so leaving the summary page is never blocked.
		 */
		public boolean validate()
		{
			return true;
		}
	}
}

/*
 * Collects the settings for a new project over six wizard pages and, on save, builds the project
 * inside a task that shows a progress dialog. Whenever the user leaves a page, onPageChanged
 * copies that page's values to the summary page. apply first requires a folder and a file name on
 * the template page. It then creates the project file, opens it and applies the info, template,
 * plan, server and event panels in that order, followed by an optional logo upload. Each later
 * panel step runs only while the steps before it succeeded. The first failure or exception runs
 * the shared RollbackActions and leaves false in the ThemisTaskResult that apply returns.
 */
package at.grid.themis.fx.createproject;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.fx.project.ProjectInfoFxPanel;
import at.grid.themis.fx.wizard.ThemisFxWizard;
import at.grid.themis.fx.wizard.ThemisFxWizardPage;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.themis.ontology.util.RollbackActions;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;

public class CreateProjectFxWizard extends ThemisFxWizard
{
	private final ThemisFolder folder;
	/**
	 * The page panels are kept as fields so apply and onPageChanged can reach them directly and
	 * recognise them by identity.
	 */
	private final ProjectTemplateFxPanel projectTemplatePanel;
	private final ProjectInfoFxPanel projectInfoPanel;
	private final ProjectPlanFxPanel projectPlanPanel;
	private final ProjectEventFxPanel projectEventPanel;
	private final ProjectServerFxPanel projectServerPanel;
	private final ProjectSummaryFxPanel projectSummaryPanel;

	private boolean isApplied;

	public CreateProjectFxWizard(ThemisFolder folder)
	{
		super(true);

		this.folder = folder;

		// create pages
		this.projectTemplatePanel = new ProjectTemplateFxPanel(this.folder);
		// The template page is added first, so selectPage(0) in apply goes back to it.
		this.addPage(new ThemisFxWizardPage("Projektvorlage", this.projectTemplatePanel));

		this.projectInfoPanel = new ProjectInfoFxPanel();
		this.addPage(new ThemisFxWizardPage("Projektinformationen", this.projectInfoPanel));

		this.projectPlanPanel = new ProjectPlanFxPanel();
		this.addPage(new ThemisFxWizardPage("Pläne", this.projectPlanPanel));

		this.projectEventPanel = new ProjectEventFxPanel();
		this.addPage(new ThemisFxWizardPage("Ereignis", this.projectEventPanel));

		this.projectServerPanel = new ProjectServerFxPanel();
		this.addPage(new ThemisFxWizardPage("THEMIS Server", this.projectServerPanel));

		this.projectSummaryPanel = new ProjectSummaryFxPanel();
		this.addPage(new ThemisFxWizardPage("Zusammenfassung", this.projectSummaryPanel));
	}

	@Override
	public boolean apply(ProgressHandler phNotUsed)
	{
		final int totalSteps = 8;

		final RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());

		// Both checks show the validation text on the template page and jump back to it, so the
		// user sees why creation did not start.
		if (this.projectTemplatePanel.getProjectDirectory() == null)
		{
			this.projectTemplatePanel.validateProjectFolder();
			this.selectPage(0);
			return false;
		}

		if (this.projectTemplatePanel.getProjectFileName().trim().isEmpty())
		{
			this.projectTemplatePanel.validateProjectFolder();
			this.selectPage(0);
			return false;
		}

		final ThemisTaskResult taskresult = new ThemisTaskResult();
		ThemisTaskWithFxDialog.createTask(getWindow(), "Projekt anlegen", true, true, ph -> {

			int countStep = 0;

			try
			{
				ph.switchToDeterminate(totalSteps);

				// create synchron project
				countStep++;
				ph.progress("Projektdatei wird angelegt ...", countStep);

				// This cannot be null here, because the two checks above already rejected an empty
				// directory and an empty file name.
				ThemisFolder tf = projectTemplatePanel.getProjectFolder();
				String createResult = project.createProject(tf, null);

				// add rollback deletion of project folder
				rollback.add(ph3 -> Util.delete(tf.getProjectFolder()), "delete project folder");

				// The folder deletion is registered before the result is checked, so the rollback
				// here also deletes tf's project folder; a non-null createResult is the error text
				// that is shown and logged.
				if (createResult != null)
				{
					app.getDialog().showErrorDialog(createResult);
					ThemisApplication.getLogger().severe("Project cannot be created: " + createResult);
					rollback.rollback(ph);
					taskresult.setOk(false);
					return;
				}

				// open project
				countStep++;
				ph.progress("Projekt wird geöffnet ...", countStep);
				project.openProject(tf, false, null);

				// and check for project open an valid
				if (!project.isOpen())
				{
					app.getDialog().showErrorDialog("Projekt kann nicht angelegt werden");
					rollback.rollback(ph);
					taskresult.setOk(false);
					return;
				}

				boolean ok = taskresult.isOk();

				// project info
				countStep++;
				ph.progress("Projektinfos werden gespeichert ...", countStep);
				ok = ok && projectInfoPanel.apply(null);

				if (!ok)
				{
					app.getDialog().showErrorDialog("Projekt kann nicht angelegt werden");
					rollback.rollback(ph);
					taskresult.setOk(false);
					return;
				}

				// project create
				if (ok)
				{
					countStep++;
					ph.progress(countStep);

					// The template panel returns true when no template is selected, so a project
					// without a template passes this step.
					ok = ok && projectTemplatePanel.apply(ph);
					taskresult.setOk(ok);
				}

				// plan
				if (ok)
				{
					// Determinate mode is set again with the same total because the previous step
					// was handed ph.
					ph.switchToDeterminate(totalSteps);
					countStep++;
					ph.progress(countStep);

					ok = ok && projectPlanPanel.apply(ph);
					taskresult.setOk(ok);
				}

				// server
				if (ok)
				{
					ph.switchToDeterminate(totalSteps);

					countStep++;
					ph.progress(countStep);

					ok = ok && projectServerPanel.apply(ph);
					taskresult.setOk(ok);
				}

				// events
				if (ok)
				{
					ph.switchToDeterminate(totalSteps);

					countStep++;
					ph.progress(countStep);

					ok = ok && projectEventPanel.apply(ph);
					taskresult.setOk(ok);
				}

				// check PROJEKTLOGO
				String projectLogo = app.getConfiguration("system.project.logo", null);
				// The logo is uploaded even when a panel step failed; the check below then rolls
				// everything back.
				if ((projectLogo != null) && (!projectLogo.isEmpty()))
				{
					File projectLogoFile = new File(projectLogo);
					if (projectLogoFile.exists())
					{
						CmsProject prj = project.getProjectElement();
						prj.getUploadAttribute("projectlogo").addUpload(projectLogoFile);
						prj.save();
					}
				}

				// Reached only by the panel chain, because the earlier failures already returned;
				// a false here undoes the project after the logo upload.
				if (!ok)
				{
					rollback.rollback(ph);
					taskresult.setOk(false);
					return;
				}

			}
			catch (Exception e)
			{
				// Any exception ends here: the error is shown, an opened project is closed
				// without asking and without triggers, and the creation is rolled back.
				taskresult.setOk(false);
				app.getDialog().showErrorDialog("Fehler beim Projekt anlegen", e);
				if (project.isOpen())
				{
					project.closeProject(new Closing().withoutAsking().withoutTrigger(), null);
				}
				rollback.rollback(ph);
			}
		});

		return taskresult.isOk();
	}

	@Override
	public Dimension getPanelMinimumSize()
	{
		return new Dimension(720, 520);
	}

	@Override
	protected void onPageChanged(ThemisFxWizardPage oldPage, ThemisFxWizardPage newPage)
	{
		// On the first display there is no previous page, so nothing is copied.
		if (oldPage == null)
		{
			return;
		}

		// Values are copied when a page is left, so the summary shows each page as it was the last
		// time the user left it.
		if (oldPage.getPanel() == this.projectTemplatePanel)
		{
			this.projectSummaryPanel.setProjectTemplate(this.projectTemplatePanel.getTemplateString());
			this.projectSummaryPanel.setProjectFolder(this.projectTemplatePanel.getProjectDirectory());
			this.projectSummaryPanel.setProjectFileName(this.projectTemplatePanel.getProjectFileName());
		}
		else if (oldPage.getPanel() == this.projectInfoPanel)
		{
			this.projectSummaryPanel.setProjectTitle(this.projectInfoPanel.getProjectTitle());
		}
		else if (oldPage.getPanel() == this.projectPlanPanel)
		{
			this.projectSummaryPanel.setPlans(this.projectPlanPanel.getPlans(), this.projectPlanPanel.getPapersize());
		}
		else if (oldPage.getPanel() == this.projectEventPanel)
		{
			this.projectSummaryPanel.setEvent(this.projectEventPanel.getEventTitle(), this.projectEventPanel.getEventDate());
		}
		else if (oldPage.getPanel() == this.projectServerPanel)
		{
			this.projectSummaryPanel.setServerCode(this.projectServerPanel.getServerCode());
		}
	}

	@Override
	public void addDialogButtons(ThemisFxDialog dlg)
	{
		// Cancel Button
		dlg.addCancelButton("Abbrechen");

		// optional previous and next buttons
		if (showPreviousNext())
		{
			// trennen
			dlg.addButtonSpacer();

			// previous & next buttons
			dlg.addButton(this.btnPrev);
			dlg.addButton(this.btnNext);

			// trennen
			dlg.addButtonSpacer();
		}

		// The save button runs the full creation; its boolean result decides whether saving
		// succeeded.
		dlg.setSaveAction(() -> this.apply(null));

		// save action
		dlg.addSaveButton("Erstellen");
	}
}

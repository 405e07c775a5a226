/*
 * Wizard that gathers the settings for a new project over six pages (template, info, plans, event,
 * server, summary). onPageChanged copies each page's values into the summary panel when the user
 * leaves that page. On save, apply checks the template page first. It then runs a progress task
 * that creates the project from the template folder, opens it, and applies the info, template,
 * plan, server and event panels in that order, stopping at the first failure. A rollback deletes
 * the new project folder on any failure, and the outcome is passed back through a
 * ThemisTaskResult.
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

/**
 * A THEMIS project wizard.
 */
@SuppressWarnings("serial")
public class CreateProjectFxWizard extends ThemisFxWizard {

    /**
     * The folder chosen for the new project; it is handed to the template panel, which yields the
     * project folder used when creating the project.
     */
    private final ThemisFolder folder;

    /**
     * Each panel is kept in a field so that apply and onPageChanged can reach it directly, not
     * only through its page.
     */
    private final ProjectTemplateFxPanel projectTemplatePanel;
    private final ProjectInfoFxPanel projectInfoPanel;
    private final ProjectPlanFxPanel projectPlanPanel;
    private final ProjectEventFxPanel projectEventPanel;
    private final ProjectServerFxPanel projectServerPanel;
    private final ProjectSummaryFxPanel projectSummaryPanel;

    private boolean isApplied;

    public CreateProjectFxWizard(final ThemisFolder folder) {
        super(true);
        this.folder = folder;

        // add pages to wizard
        projectTemplatePanel = new ProjectTemplateFxPanel(this.folder);
        addPage(new ThemisFxWizardPage("Projektvorlage", projectTemplatePanel));

        projectInfoPanel = new ProjectInfoFxPanel();
        addPage(new ThemisFxWizardPage("Projektinformationen", projectInfoPanel));

        projectPlanPanel = new ProjectPlanFxPanel();
        addPage(new ThemisFxWizardPage("Pl\u00e4ne", projectPlanPanel));
        
        projectEventPanel = new ProjectEventFxPanel();
        addPage(new ThemisFxWizardPage("Ereignis", projectEventPanel));
        
        projectServerPanel = new ProjectServerFxPanel();
        addPage(new ThemisFxWizardPage("THEMIS Server", projectServerPanel));
        
        projectSummaryPanel = new ProjectSummaryFxPanel();
        addPage(new ThemisFxWizardPage("Zusammenfassung", projectSummaryPanel));
    }

    @Override
    public boolean apply(final ProgressHandler phNotUsed) {
        // The progress range is eight steps; each stage below raises countStep by one and reports
        // it.
        int totalSteps = 8;
        // Collects undo actions; the failure paths run it so that a half-created project folder
        // does not remain.
        final RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
        
        // validation
        if (projectTemplatePanel.getProjectDirectory() == null) {
            projectTemplatePanel.validateProjectFolder();
            this.selectPage(0);
            return false;
        }
        if (projectTemplatePanel.getProjectFileName().trim().isEmpty()) {
            projectTemplatePanel.validateProjectFolder();
            this.selectPage(0);
            return false;
        }

        // The task lambda cannot assign a local variable, so success is recorded in this holder
        // and read after createTask returns.
        final ThemisTaskResult taskresult = new ThemisTaskResult();
        ThemisTaskWithFxDialog.createTask(getWindow(), "Projekt anlegen", true, true, ph -> {
            int countStep = 0;
            try {
                ph.switchToDeterminate(totalSteps);
                countStep++;
                ph.progress("Projektdatei wird angelegt ...", countStep);
                // create new project from template
                final ThemisFolder tf = projectTemplatePanel.getProjectFolder();
                // A null result means success; any other value is an error message, which is shown
                // and logged before rolling back.
                final String createResult = project.createProject(tf, null);
                // The rollback is registered before the result is checked, so a failed creation
                // also removes whatever folder it left behind.
                rollback.add(progress -> Util.delete(tf.getProjectFolder()), "delete project folder");

                if (createResult != null) {
                    app.getDialog().showErrorDialog(createResult);
                    ThemisApplication.getLogger().severe("Project cannot be created: " + createResult);
                    rollback.rollback(ph);
                    taskresult.setOk(false);
                    return;
                }

                countStep++;
                ph.progress("Projekt wird ge\u00f6ffnet ...", countStep);
                // open project
                
                project.openProject(tf, false, null);

                // Opening is not checked through a return value but by asking whether the project
                // is now open.
                if (!project.isOpen()) {
                    app.getDialog().showErrorDialog("Projekt kann nicht angelegt werden");
                    rollback.rollback(ph);
                    taskresult.setOk(false);
                    return;
                }
                
                // apply project info attributes
                boolean ok = taskresult.isOk();
                countStep++;
                ph.progress("Projektinfos werden gespeichert ...", countStep);
                ok = ok && projectInfoPanel.apply(null);

                if (!ok) {
                    app.getDialog().showErrorDialog("Projekt kann nicht angelegt werden");
                    rollback.rollback(ph);
                    taskresult.setOk(false);
                    return;
                }

                // apply panels
                if (ok) {
                    countStep++;
                    ph.progress(countStep);
                    ok = ok && projectTemplatePanel.apply(ph);
                    taskresult.setOk(ok);
                }
                if (ok) {
                    // Restores the eight-step range before counting on, because the previous
                    // panel's apply was given the same handler.
                    ph.switchToDeterminate(totalSteps);
                    countStep++;
                    ph.progress(countStep);
                    ok = ok && projectPlanPanel.apply(ph);
                    taskresult.setOk(ok);
                }
                if (ok) {
                    ph.switchToDeterminate(totalSteps);
                    countStep++;
                    ph.progress(countStep);
                    ok = ok && projectServerPanel.apply(ph);
                    taskresult.setOk(ok);
                }
                if (ok) {
                    ph.switchToDeterminate(totalSteps);
                    countStep++;
                    ph.progress(countStep);
                    ok = ok && projectEventPanel.apply(ph);
                    taskresult.setOk(ok);
                }
                // set project logo
                final String projectLogo = app.getConfiguration("system.project.logo", null);
                if (projectLogo != null && !projectLogo.isEmpty()) {
                    final File  projectLogoFile = new File(projectLogo);
                    if (projectLogoFile.exists()) {
                        final CmsProject prj = project.getProjectElement();
                        prj.getUploadAttribute("projectlogo").addUpload(projectLogoFile);
                        prj.save();
                    }
                }
                // A failing panel triggers the rollback here without an error dialog from this
                // method.
                if (!ok) {
                    rollback.rollback(ph);
                    taskresult.setOk(false);
                }
            } catch (Exception e) {
                taskresult.setOk(false);
                app.getDialog().showErrorDialog("Fehler beim Projekt anlegen", e);
                // An open project is closed without asking and without triggers before the
                // rollback deletes its folder.
                if (project.isOpen()) {
                    project.close(new Closing().withoutAsking().withoutTrigger(), null);
                }
                try {
                    rollback.rollback(ph);
                } catch (Exception re) {
                    ThemisApplication.getLogger().severe("Project rollback failed: " + re);
                }
            }
        });

        return taskresult.isOk();
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(720, 520);
    }

    @Override
    protected void onPageChanged(final ThemisFxWizardPage oldPage, final ThemisFxWizardPage newPage) {
        // oldPage is null on the first selection. Values are taken from the page being left, so
        // the summary shows what each page held when the user last left it. Leaving the summary
        // page itself copies nothing.
        if (oldPage != null) {
            if (oldPage.getPanel() == projectTemplatePanel) {
                projectSummaryPanel.setProjectTemplate(projectTemplatePanel.getTemplateString());
                projectSummaryPanel.setProjectFolder(projectTemplatePanel.getProjectDirectory());
                projectSummaryPanel.setProjectFileName(projectTemplatePanel.getProjectFileName());
            } else if (oldPage.getPanel() == projectInfoPanel) {
                projectSummaryPanel.setProjectTitle(projectInfoPanel.getProjectTitle());
            } else if (oldPage.getPanel() == projectPlanPanel) {
                projectSummaryPanel.setPlans(projectPlanPanel.getPlans(), projectPlanPanel.getPapersize());
            } else if (oldPage.getPanel() == projectEventPanel) {
                projectSummaryPanel.setEvent(projectEventPanel.getEventTitle(), projectEventPanel.getEventDate());
            } else if (oldPage.getPanel() == projectServerPanel) {
                projectSummaryPanel.setServerCode(projectServerPanel.getServerCode());
            }
        }
    }

    @Override
    public void addDialogButtons(final ThemisFxDialog dlg) {
        dlg.addCancelButton("Abbrechen");
        // Back and next buttons, set between spacers, appear only when showPreviousNext allows
        // them.
        if (showPreviousNext()) {
            dlg.addButtonSpacer();
            dlg.addButton(btnPrev);
            dlg.addButton(btnNext);
            dlg.addButtonSpacer();
        }
        // The save button calls apply with a null handler, which is fine because apply does not
        // use that parameter.
        dlg.setSaveAction(() -> apply(null));
        dlg.addSaveButton("Erstellen");
    }
}

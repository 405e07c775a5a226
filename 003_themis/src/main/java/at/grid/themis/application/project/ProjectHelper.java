package at.grid.themis.application.project;

import at.grid.themis.application.CreateProjectPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.createproject.CreateProjectFxWizard;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.jdom.JDOMException;
import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.awt.Notification;
import org.openide.util.Exceptions;

/**
 * <p>
 * Helperclass for project activities
 *
 */
public class ProjectHelper {

    private static FileSystemView fsv = FileSystemView.getFileSystemView();
    
    /**
     * force closing the project in any case
     */
    private static boolean closeProject = true;
    

    /**
     * set when another project was open before a project is created or opened
     */
    private static boolean otherProjectOpened = false;
   
        
    /**
     * Searches the project root folder for projects that carry the given UUID.
     * 
     * Returns a <b>List of projects</b> that have the same UUID, e.g. because of copies of projects.
     * 
     * @param projectUUID
     * @return a List of themisFolder objects with the matching UUID, an empty list if none matches
     */
    public static List<ThemisFolder> checkProjectUUID(UUID projectUUID) {        
        List<ThemisFolder> uuidProjects = new ArrayList<>();
        // A null UUID gives an empty list without scanning the root folder.
        if (projectUUID != null) {
            File rootFolder = ThemisApplication.getInstance().getSettings().getFolderProjectRoot().getValue(true);
            List<ThemisFolder> projects = THEMIS.findThemisProjects(rootFolder);
            for (ThemisFolder project : projects) {
                Properties props = project.getProperties();

                // Projects without a stored UUID are skipped.
                String uuidString = props.getProperty("project.uuid", null);
                if (uuidString != null) {
                    // A malformed UUID string makes UUID.fromString throw, which ends the whole
                    // search.
                    UUID uuid = UUID.fromString(uuidString);
                    if (uuid.equals(projectUUID)) {
                        uuidProjects.add(project);
                    }

                }
            }
        }
        return uuidProjects;
    }
    
    /**
     * show the wizard for the project creation
     * 
     * @param pg 
     */
    public static void createProject(ThemisFolder folder, File rootFolder, CreateProjectPanel pg) {
        ThemisApplication app = ThemisApplication.getInstance();
        // check if license file is available in the installation
        if (!app.getLicense().hasLicense()) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("license.no-license", app.getLocale()));
            return;
        }
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        // An open project must close first. If the user cancels the close, no wizard is shown.
        if (app.isProjectOpen()) {
            otherProjectOpened = true;
            if (!closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutTrigger()), null)) {
                return;
            }
        }

        new CreateProjectFxWizard(folder).populate().showAsSwingDialog(THEMIS.getMainWindow());

        
        // The view follows whether a project is open after the wizard, which also covers a wizard
        // that created nothing.
        if (app.getProject().isOpen()) {
            ViewHelper.showOpenProject();
        } else {
           // load other project failed, remove existing project view
           ViewHelper.showStartScreen(); 
        } 
    }
    
    /**
     * create a project based on the create project dialog
     * and update it afterwards
     * 
     * @param projectFolder
     * @param props
     * @param ph
     * @return list of error messages, null if the project could not be opened
     */
    public static ArrayList<String> createAndUpdateProject(File projectFolder, Properties props, ProgressHandler ph) {
        // Null properties are treated as empty, so only the config logo, if any, can apply.
        if (props == null) {
            props = new Properties();
        }
        ArrayList<String> result = new ArrayList<>();
        boolean networkDrive = ThemisUtil.isOnNetworkDrive(projectFolder);
        ThemisProject project = ThemisApplication.getInstance().createProject(projectFolder, null, false, networkDrive, ph);
        // Null, unlike an empty list, tells the caller the project could not be loaded.
        if (project.isOpen() == false) {
            // error when loading project
            return null;
        }

        // preset project logo from config
        String projectLogo = ThemisApplication.getInstance().getConfiguration("system.project.logo", null);
        // The configured logo is only a default and never replaces one given in the properties.
        // The caller's Properties object is changed.
        if (props.getProperty("projectlogo") == null && projectLogo != null) {
            props.setProperty("projectlogo", projectLogo);
        }

        result.addAll(updateProject(project, props));
        ThemisUtil.setProjectIcon(projectFolder);
        return result;
    }


  /**
   * updates a project based on project properties
   * 
   * @param project  a ThemisProject, must be open
   * @param props Properties that should be attributes of the project
   */
  public static ArrayList<String> updateProject(ThemisProject project, Properties props) {
      // Missing logo, image or template files do not abort the update. They are collected as
      // messages and the rest is still applied and saved.
      ArrayList<String> result = new ArrayList<>();
      CmsProject projectEle = project.getProjectElement();
      projectEle.setAttributeValue("projecttitle", props.getProperty("projecttitle"));
      projectEle.setAttributeValue("projectnumber", props.getProperty("projectnumber"));
      projectEle.setAttributeValue("customer", props.getProperty("customer"));
      projectEle.setAttributeValue("info", props.getProperty("info"));
      projectEle.setAttributeValue("projectlocation", props.getProperty("projectlocation"));
      String projectLogo = props.getProperty("projectlogo");
      File projectLogoFile;
      if (projectLogo != null && !projectLogo.isEmpty()) {
          projectLogoFile = new File(projectLogo);
          if (projectLogoFile.exists()) {
              projectEle.getUploadAttribute("projectlogo").addUpload(projectLogoFile);
          } else {
              // no logo file
              result.add("Die Datei für das Projektlogo existiert nicht '" + projectLogo + "'");
          }
      }
      projectLogo = projectLogo = props.getProperty("projectimage");
      File projectImageFile;
      if (projectLogo != null && !projectLogo.isEmpty()) {
          projectImageFile = new File(projectLogo);
          if (projectImageFile.exists()) {
              projectEle.getUploadAttribute("projectimage").addUpload(projectImageFile);
          } else {
              // no image file
              result.add("Die Datei für das Projektfoto existiert nicht '" + projectLogo + "'");
          }
      }
      // set the uuid to the predefined on the server
      if (props.getProperty("uuid")!=null) {
        // The value must be a valid UUID string, or UUID.fromString throws
        // IllegalArgumentException. The new UUID takes effect when the project closes.
        project.changeProjectUUIDonClose(UUID.fromString(props.getProperty("uuid")));
      }
      
      // has a template file?
      File templateFile = null;
      String fn  = props.getProperty("projecttemplate");
      if (fn != null &&!"".equals(fn)) {
          templateFile = new File(fn);
          if (!templateFile.isFile()) {
              result.add("Projektvorlage '" + templateFile.getAbsolutePath() + "' existiert nicht");
          }
          else {
              // set simple loader if a *.themis file is selected as template, else try to load the template
              if (templateFile.getName().toLowerCase().endsWith(".themis")) {
                  try {
                      ThemisFile tf = new ThemisFile().setAsProjectTemplate();
                      String importresult = tf.loadFromFile(templateFile, true).getError();
                      if (importresult != null) {
                          result.add(importresult);
                      }

                  } catch (IOException e) {
                      
                  } catch (JDOMException e) {
                  }
              } else {
                  // set the template usage settings
                  ThemisApplication.getInstance().getSettings().setTemplateUseTexts(true);
                  ThemisApplication.getInstance().getSettings().setTemplateUseLists(true);
                  ThemisApplication.getInstance().getSettings().setTemplateUseIcons(true);
                  ThemisApplication.getInstance().getSettings().setTemplateUseSettings(true);
                  ThemisApplication.getInstance().getSettings().setTemplateUseContacts(true);
                  ThemisApplication.getInstance().getSettings().setTemplateUseDocuments(true);

                  if (project.getTemplateManager().loadTemplate(templateFile) == false) {
                      result.add("Fehler beim Laden der Projektvorlage '" + templateFile.getAbsolutePath() + "'");
                  }
              }
          }
      }
      
      // connect Themis Server
      String serverCode = props.getProperty("themisserver");
      // A failed upload is only logged. The server stays assigned and the project is still saved.
      if (Util.hasStringValue(serverCode)) {
        ThemisCloudServer server = ThemisCloudServer.fromCode(serverCode);    
        project.setThemisServer(server);
        try {
            server.uploadProjectInfo(project, false);
        } catch (IOException | JDOMException ex) {
            Exceptions.printStackTrace(ex);
            
        }
      }
      // Saving comes last so all attribute changes, uploads and template data are stored together.
      projectEle.save();
      return result;
  }    
    
    /**
     * @param themis the ThemisFolder to be opened
     */
    public static void openProject(ThemisFolder themis) {
        openProject(themis, true, null);
    }

    /**
     * @param tf the ThemisFolder to be opened
     * @param force currently not used
     * @param themisFile currently not used
     */
    public static void openProject(ThemisFolder tf, boolean force, File themisFile) {
    	    	
    	ThemisTaskWithDialog.createTask("task.open-project", ph -> {
        ThemisApplication.getInstance().getProject().openProject(tf, false, ph);
      });  

	    // fehler bei projekt öffnen
	    if (ThemisApplication.getInstance().getProject().hasError()) {
	    	ThemisApplication.getInstance().getDialog().showErrorDialog(ThemisApplication.getInstance().getProject().getErrorMessage());
	    	// The error is cleared after it is shown so a later check does not show it again.
	    	ThemisApplication.getInstance().getProject().clearError();
	    }
    	
      // update the mainwindow
      if (ThemisApplication.getInstance().getProject().isOpen()) {
          // The plan view is shown only after a successful open. On failure the start screen
          // replaces any old project view.
          ViewHelper.showOpenProject();
          ViewHelper.showPlan();
      } else {
          ViewHelper.showStartScreen();
      }

    }
    
    public static void openProjectOld(ThemisFolder themis, boolean force, File themisFile) {
		// Entries that are *.themis files are not opened by this method.
		if (themis.isThemisFile()) {return;}
    	
        ThemisApplication app = ThemisApplication.getInstance();
        boolean isNetworkDrive = ThemisUtil.isOnNetworkDrive(themis);

        // should we open a project for an installation using a simple editor only, we do 
        // hide some nodes and actions to preven the raw access to the data
        boolean isSimpleEditor = "yes".equals(ThemisApplication.getInstance().getConfiguration("interface.simple-editor", "no"));
        // the simple editor setting is currently ignored
        isSimpleEditor = false;
        
        if (isSimpleEditor) {
          ThemisActionProvider.getInstance().setTarget(ActionProvider.Target.EDITOR);
        }
        else {
          ThemisActionProvider.getInstance().setTarget(ActionProvider.Target.GUI); 
        }
        
        if (null == themis) {
            return;
        }
        if (!themis.isProject()) {
            return;
        }
        if (app.isProjectOpen()) {
            otherProjectOpened = true;
            // If the user cancels closing the current project, the new one is not opened.
            if (!closeProject(new Closing().withoutTrigger(), null)) {
                return;
            }
        } 
        
        if (closeProject) {
            if (themis != null && themis.isProject()) {
                // The parent folder is remembered as the location of the last opened project.
                app.getSettings().getFolderOpenProject().setValue(themis.getProjectFolder().getParentFile());
                final ThemisProgressHandler p = new ThemisProgressHandler(app.getProject().getResourceText("app.core.text.openproject", app.getLocale()), 11);
                // load project
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        // show notification
                        Notification notify = THEMIS.notify(1, app.getProject().getResourceText("app.core.text.loadproject", app.getLocale()), MessageFormat.format(app.getProject().getResourceText("ExplorerTopComponent.openProjectBubble.text"), themis.getProjectFolder().getName()));
                        // The progress runs in 11 steps, matching the handler created with 11.
                        p.switchToDeterminate(11);
                        // set icon to ensure the project has a "colored" icon
                        app.getProject().getLogger().finer("saving project icon ...");
                        ThemisUtil.setProjectIcon(themis.getProjectFolder());

                        app.loadProject(themis, false, true, isNetworkDrive, p, themisFile);

                        // if no root folder has been defined, set one
                        File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
                        if (rootFolder == null) {
                            // Without a root folder, the parent of this project becomes the root
                            // and listeners are notified of the change.
                            app.getSettings().getFolderProjectRoot().setValue(themis.getProjectFolder().getParentFile());
                            ThemisActionProvider.getInstance().invokeAction(ThemisAction.ROOT_FOLDER_CHANGED);
                        }
                        if (app.getProject().isOpen()) {
                            // View changes are queued to the Swing event thread, since this runs
                            // under the progress dialog.
                            SwingUtilities.invokeLater(() -> {
                                ViewHelper.showEventList();
                            });
                            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED);
                        }
                        notify.clear();
                        p.done();
                    }
                                };
                BaseProgressUtils.showProgressDialogAndRun(runner, p.getProgressHandle(), true);
            }
        }
    }

  
    
  public static boolean closeProject(Closing c) {
    return closeProject(c, null);
  }

  /**
   * close the project if it is open
   * @param c the closing options
   * @param ph a ProgressHandler or null
   * @return false, if the close operation was cancelled by the user
   */
  public static boolean closeProject(Closing c, ProgressHandler ph) {
      
    // A closing marked dontClose reports false, the same as a cancel by the user.
    if (c.dontClose) {
      return false;
    }
    // save the *.themis file if the currently open object is from a *.themis file
    if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess() && c.withSave) {
      File f0 = ThemisApplication.getInstance().getProject().getThemisFileDirectAccess();
      String fn = Util.getFileNameWithoutExtension(f0);
      
      // if no event is selected, propose a file name with the current date, else use the old name
      CmsEvent ev = ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEvent();
      if (ev == null) {
        // With no event selected the proposed name becomes "<old name>_<ISO date>.themis".
        // Otherwise the bare old name is proposed.
        fn += "_"+Util.formatDate(new Date(), Util.DATE_ISO, ThemisApplication.getInstance().getTimeZone()) + ".themis";
      }
      
      File f = new ThemisFileDialog("*.themis Datei speichern", ThemisFileDialog.DIALOGTYPE.SAVE, ThemisApplication.getInstance().getProject().getThemisFileDirectAccess().getParentFile(), new File(f0.getParentFile(), fn), THEMIS.getThemisFileFilter(), "themis", false).getSelectedFile();
      // No file means the save dialog was cancelled. The project stays open and false is returned.
      if (f == null) {
        return false;
      }
      // The target is switched before closeProject so the close writes to the chosen file.
      ThemisApplication.getInstance().getProject().setThemisFileDirectAccess(f);
    }
    return ThemisApplication.getInstance().getProject().closeProject(c, ph);
  }

    /**
     * make a copy of an existing project
     * @param themis ThemisFolder to be copied
     */
    public static void copyProject(ThemisFolder themis) {
        copyOrRenameProject(themis, false);
    }

    /**
     * rename a project to a new name
     * @param themis ThemisFolder to be renamed
     */
    public static void renameProject(ThemisFolder themis) {
        copyOrRenameProject(themis, true);
    }
    
 

    /**
     * rename oder copy projects
     * @param themis
     * @param rename if true the project gets renamed, if false the project is copied
     */
    private static void copyOrRenameProject(ThemisFolder themis, boolean rename) {
        copyOrRenameProjectNewMethod(themis, rename);
    }

    
    
    /** 
     * copy or rename a project into a chosen folder
     *  - select a foldername
     *  - for a copy: create a new UUID for the project
     *  - for a copy: delete the lockfile (in the DB folder)
     *  
     * @param themis
     * @param rename 
     */    
    private static void copyOrRenameProjectNewMethod(ThemisFolder themis, boolean rename) {
        ThemisApplication app = ThemisApplication.getInstance();
        if (themis == null || !themis.isProject()) {
            app.getDialog().showInfoDialog("project.no-project-selected");
            return;
        }
        
        boolean oldProjectWasOpen = false;        
        if (app.getProject().isOpen() && app.getProject().getProjectFolder().equals(themis.getProjectFolder())) {
            // if the to be copied project is open, ask user to close the project
            if (!app.getDialog().showConfirmDialog("project.project-open-close")) {
                return;
            }
            oldProjectWasOpen = true;
            // The project is closed without saving or asking so its folder can be renamed or
            // copied while no files are held open.
            app.getProject().closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger().withoutSave(), null);
        }
        
        final String dlgTitle = rename ? app.getProject().getResourceText("project.rename") : app.getProject().getResourceText("project.copy");
        final CopyProjectPanel panel = new CopyProjectPanel(themis.getProjectFolder().getParentFile(), themis.getProjectFolder().getName(), rename);
        int result = Dialogs.getInstance().showDialog(panel, dlgTitle, new String[] { app.getProject().getResourceText("core.text.cancel"), app.getProject().getResourceText("core.text.ok") });
        // Index 1 is the OK button, because the button array lists cancel first.
        if (result==1) {
           ThemisTaskWithDialog.createTask("progress.saving-project", ph -> {
           try {
            File newProjectFile = new File(panel.getFolder(), panel.getNewName());
            if (newProjectFile.exists()) {
                app.getDialog().showErrorDialog("error.project-already-exists");
                return;
            }
            if (rename) {
                File origFile = themis.getProjectFolder();
                // renameTo returns false when the rename cannot be done, and the folder then keeps
                // its old name.
                boolean ok = themis.getProjectFolder().renameTo(newProjectFile);
                if (ok == false) {
                    app.getDialog().showErrorDialog("error.project-rename", themis.getFolderName());
                    return;
                }
                app.updateRecentProjectList(origFile, newProjectFile);
                // A rename keeps the same project and UUID, so the UUID handling below applies
                // only to copies.
                return;
            } 
            // copy project
            FileUtils.copyDirectory(themis.getProjectFolder(), newProjectFile);
            ThemisUtil.setProjectIcon(newProjectFile);
            // remove the lock
            Util.delete(new File(newProjectFile, "db/themis.lock.db"));                        
            Util.delete(new File(newProjectFile, "db/themis.lock"));                        

            
            // change the UUID of the copied project by reopening the project and then closing it again
            app.getProject().openProject(new ThemisFolder(newProjectFile), true, null);
            app.getProject().changeProjectUUIDonClose(UUID.randomUUID());            
            
            // do we have a server code?
            boolean hasThemisServer = app.getSettings().hasThemisServerCode();
            
            if (hasThemisServer)  {
                // The copy now has a new ID, so a server would treat it as a different project.
                // The server link is cut to avoid mixing it with the original.
                app.getDialog().showWarningDialog("ACHTUNG - Die Projektkopie erhält eine <b>neue Projekt-ID</b> und ist damit NICHT mehr mit dem urpsrünglichen THEMIS Server verknüpft. Wenn Sie für das kopierte Projekt den THEMIS Server einrichten, erscheint die Kopie als NEUES Projekt!");
                // cut the server connection
                app.getSettings().setThemisServerCode(null);
                app.getProject().setThemisServer(null);
            }
            app.getProject().closeProject(new Closing().withoutAsking().withoutTrigger(), null);
            
          } catch (IOException ex) {
              Exceptions.printStackTrace(ex);
          }  
          });
          // The original project is reopened if it had to be closed for the copy or rename.
          if (oldProjectWasOpen) openProject(rename && !themis.getProjectFolder().exists() ? new ThemisFolder(new File(panel.getFolder(), panel.getNewName())) : themis);
          }
          
    }

    
    /** 
     * move projects to a chosen folder
     * 
     * The following problems can arise while moving a project:
     * - target folder is a project folder -> stop moving, display error dialog
     * - target project exists already -> skip the project, display error dialog
     * - source project is currently in use -> skip the project, display error dialog
     * - copying fails -> skip the project, display error dialog
     * 
     */
    public static void moveProjects(ArrayList<ThemisFolder> projects) {
        if (projects == null || projects.isEmpty()) {return;}
            
        final ArrayList<String> errors = new ArrayList<>();
            
        ThemisFileDialog dialog = new ThemisFileDialog(
                ThemisApplication.getInstance().getProject().getResourceText("dialog.select-folder.title"),
                ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                 projects.get(0).getProjectFolder().getParentFile(),
                 null, 
                 null,
                 null,
                 false
                 );
        
        File f = dialog.getSelectedFile();
        if (f == null) {return;}
       
        // A target that is itself a project folder stops the whole move, not just one project.
        if (ThemisProject.isProjectFolder(f)) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("error.folder-is-project-folder");
        }
        else {
            // move the projects
            BaseProgressUtils.showProgressDialogAndRun(() -> {
                ThemisApplication app = ThemisApplication.getInstance();
                for (ThemisFolder project : projects) {
                   File targetFile = new File(f, project.getFolderName());
                   // 1. stop if target file exits already
                   if (targetFile.exists()) {
                       errors.add(project.getFolderName() + " - Ein gleichnamiges Verzeichnis existiert bereits");
                       continue;
                   }
                   // 2. project is currently in use?
                   if (project.hasProjectLock()) {
                       errors.add(project.getFolderName() + " - Projekt ist in Verwendung");
                       continue;
                   } 
                   // 3. move it or stop in case of error
                   try {
                       Util.copy(project.getProjectFolder(), targetFile);
                   } catch (IOException ex) {
                       app.getProject().getLogger().severe("error-moving-project ("+ex.getMessage()+")");
                       errors.add(project.getFolderName()+ "("+ex.getMessage()+")");
                       continue;
                   }
                  // The source is deleted only after the copy exists as a directory. Moving is
                  // copy-then-delete, so a failed copy always leaves the original in place.
                  if (!targetFile.isDirectory()) {
                      errors.add(project.getFolderName() + " - Fehler beim Verschieben"); 
                      continue;
                  }
                  // move ok
                  Util.delete(project.getProjectFolder());
                  // The recent-project list is pointed at the new location so it does not refer to
                  // the removed folder.
                  app.updateRecentProjectList(project.getProjectFolder(), targetFile);
                }
            },"Projekte werden verschoben");      
            
            // errors
            if (!errors.isEmpty()) {
                // The errors gathered inside the progress runnable are reported here, after the
                // progress dialog returns.
                displayErrors("Folgende Projekte können nicht verschoben werden:", errors);
            }
        }
    }    
    
    /**
     * delete projects completely
     * @param projects ThemisFolders to be deleted
     * @returns an ArrayList<String> with the deleted UUIDs
     */
    public static ArrayList<String> deleteProjects(ArrayList<ThemisFolder> projects) {
        ArrayList<String> result = new ArrayList<>();
       
        if (projects == null || projects.isEmpty()) {return result;}
            
        final ArrayList<String> errors = new ArrayList<>();
        String msg = projects.size() == 1 ? 
                "Geben Sie 'löschen' ein, um das Projekt endgültig zu löschen. ACHTUNG: Das Projekt kann nicht wiederhergestellt werden!" :
                "<html>Sie haben <b>"+projects.size()+"</b> Projekte ausgewählt. Geben Sie 'löschen' ein, um die Projekte endgültig zu löschen. ACHTUNG: Die Projekte können nicht wiederhergestellt werden!</html>";
        String r =  ThemisApplication.getInstance().getDialog().showInputDialog(msg, "Projekt löschen");
        // The typed word is compared ignoring case. A cancelled input dialog gives null, which
        // never matches, so nothing is deleted.
        if ("löschen".equalsIgnoreCase(r)) {
            ThemisTaskWithDialog.createTaskWithCounterAndCancel("progress.delete-projects", ph -> {
                // There is one step per project plus one, so with 3 projects the bar stands at 3
                // of 4 when the loop ends.
                ph.switchToDeterminate(projects.size() + 1);
                for (ThemisFolder project : projects) {
                    ph.increaseProgress(1);
                    ph.progress("Lösche Projekt '" + project.getFolderName()+ "' ...");
                    // Locked projects are reported as in use and never reach deleteProject, so its
                    // own lock check only matters for other callers.
                    if (project.hasProjectLock()) {
                        errors.add(project.getFolderName()+" (in Verwendung)");
                    }
                    else {
                        boolean success = deleteProject(project);
                        if (!success) {
                           errors.add(project.getFolderName());
                        } else {
                            result.add(project.getUUID());
                        }
                    }
                    // Cancellation is checked only after the current project is fully handled, so
                    // a project is never left half deleted by cancelling. Projects later in the
                    // list stay untouched.
                    if (ph.isCancelled()) {
                        // user cancelled dialog
                        break;
                    }
                }
            });            
        }
        
        // errors
        if (!errors.isEmpty()) {
            displayErrors("Folgende Projekte können nicht gelöscht werden:", errors);
        }
        
        // This holds the UUIDs of successfully deleted projects only. It is empty when the
        // confirmation did not match.
        return result;
    }
    
    public static boolean deleteProject(ThemisFolder tf) {
        // A locked project is never opened or touched. Returning false lets callers list it as an
        // error.
        if (tf.hasProjectLock()) {return false;}
        // TODO: check if there is a themis basis folder and if yes, remove the project from a themis basis
        // TODO: update recent projects file und frequently opened projects list
        File fld = tf.getProjectFolder();

        // open the project to handle a connected Themis server, then close it again
        ThemisApplication.getInstance().getProject().openProject(tf, true, null);
        if (ThemisApplication.getInstance().getProject().isOpen()) {
  
            // Themis server handling
            if (ThemisApplication.getInstance().getSettings().hasThemisServerCode()) {
                boolean doDelServer = ThemisApplication.getInstance().getDialog().showConfirmDialog("Das Projekt '"+tf.getFolderName()+"' ist mit einem THEMIS Server verknüpft. Sollen die betreffenden Daten vom THEMIS Server gelöscht werden?");
                if (doDelServer) {
                    ThemisCloudServer s = ThemisApplication.getInstance().getProject().getThemisServer();
                    if (s != null) {
                      try {
                        s.deleteProject(ThemisApplication.getInstance().getProject().getProjectElement().getUUIDasString());
                      }
                      catch (IOException ex) {
                          ThemisApplication.getInstance().getDialog().showErrorDialog("task.server.progress.deletion-error");
                      }
                    }
                }
            }
         
        // close the project without asking, without exporting, without saving and without trigger
            ThemisApplication.getInstance().getProject().closeProject(new Closing().withoutTrigger().withoutExport().withoutSave().withoutAsking(), null);
        }
        // The flag is combined with &= and not &&, so every delete below still runs after an
        // earlier one fails, and the method returns false if any single delete failed.
        boolean success = true;

        // delete the most fundamental folders of a themis project (folders: data, db, conf)
        success &= Util.delete(new File(fld, "data"));
        success &= Util.delete(new File(fld, "db"));
        success &= Util.delete(new File(fld, "conf"));

        // delete additional resource folders, if they exist
        success &= Util.delete(new File(fld, "dbbackup"));
        success &= Util.delete(new File(fld, "temp"));
        success &= Util.delete(new File(fld, "emails"));
        success &= Util.delete(new File(fld, "plansnippet"));

        // delete additional files (folder icon, themis icon, statistics)
        success &= Util.delete(new File(fld, "desktop.ini"));
        success &= Util.delete(new File(fld, "statistics.properties"));
        success &= Util.delete(new File(fld, "statistics.xml"));
        success &= Util.delete(new File(fld, "themis.ico"));

        // delete the folder itself, if it's empty
        if (fld.list().length==0) {
           Util.delete(fld);
        }
        
        return success;
    }
    
    
    
    public static void displayErrors(String msg, ArrayList<String> errors) {
        // Null or empty errors show no dialog. Otherwise the message is followed by one HTML list
        // item per error.
        if (errors != null && !errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(msg).append("<br/>");
            for (String error : errors) {
                sb.append("<li>").append(error).append("</li>");
            }
            // show errors
            ThemisApplication.getInstance().getDialog().showErrorDialog(sb.toString());
        }            
    }    
    
    
}

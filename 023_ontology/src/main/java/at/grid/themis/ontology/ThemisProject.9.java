package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.themis.ontology.settings.ThemisSettingsFileElement;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.themis.ontology.util.RollbackActions;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public final class ThemisProject 
  extends CmsApplication
{
  public static Object[] OPTIONS_YES_NO_DONTSHOW;

  ThemisApplication app = ThemisApplication.getInstance();
  private File projectFolder;  
  private ThemisFolder projectThemisFolder;
  private Properties themisProperties;
  private boolean isOpening = false;
  private boolean usingNewOpenMethod = false;
  
  /** list of "themis" files that could not be accessed
   */
  private static ArrayList<String> notAccessableFiles = new ArrayList<>();
  
  //#region DATABASE MANIPULATION METHODS  
  // ----------------------------------------------------------------------------------

  /**
   * open a remote project
   * @param tf
   * @param quiet
   * @param ph 
   */
  public void openProjectDatabaseServer(ThemisFolder tf, boolean quiet, ProgressHandler ph)
  {
    clearError();    
    if (isOpen()) {
      addError("error.project-already-open");
      return;
    }
    
    PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
    RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
    
    // With a default handler in place, the later progress calls need no null check.
    if (ph == null) {
      ph = new DefaultProgressHandler();
    }
    
    if (quiet) {
      // In quiet mode actions are switched off during opening. They are switched back on near the
      // end of a completed open.
      app.getActionProvider().setActive(false);
    }
    
    try { 
      isOpening = true;
      ThemisProjectUpdater.getInstance().reset();
      
      // pull current information from server
      tf.reload();  

      //====================================================================
      // PROJECT DIRECTORY FOR ASSMENT DATA FILES
      //====================================================================
      File folder = tf.getProjectFolder();
      // Project state is reset before the new folder and settings are assigned.
      this.reset();

      // if server or user data is missing ...
      Properties serverConfig = tf.getServerConfig();
      // Without server configuration the open ends here, before the project fields below are
      // assigned.
      if (serverConfig == null || serverConfig.isEmpty()) {
        return;
      }

      // set state to "opened" (with internal code)
      this.projectFolder = folder;
      this.projectThemisFolder = tf;
      this.usingNewOpenMethod = true;
      
      //====================================================================
      // INITIALISE PROJECT AND INTERNAL SETTINGS
      //====================================================================
      themisProperties = createProperties();      
      // Uploads are stored in the folder's project data folder, and the database URI comes from
      // the server.
      themisProperties.setProperty("cms.upload.1.location", tf.getProjectDataFolder().getAbsolutePath());
      themisProperties.setProperty("db.uri", tf.getServerDatabaseUri());

      tf.getDatabaseBackupFileList();

      // OPEN the project database
      boolean dbOk = openProjectDatabase(folder, null, false, ph);
      if (!dbOk) {
        app.getDialog().showWarningDialog("Die Datenbank kann nicht geöffnet werden.");
        return;
      }
      tracker.checkpoint("database initialised and opened");
      
      // check license limitation      
      int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
      // A project needing a higher license level than the application's shows an error and is
      // recorded in the action log with value 0.
      if (getLicenseLevel() > appLicenseLevel) {
        app.getDialog().showErrorDialog("license.insufficient-for-project");
        createActionLog("project_open", 0, "failed, insufficient license");
      }

      // check database version
      int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();
      // A stored application version of 53 is treated as 52 and written back, so the version check
      // below compares 52.
      if (dbVersionApp == 53) {
         dbVersionApp = 52;
         getDatastorage().setDatabaseApplicationVersion("themis", 52);
      }   
      
      int dbVersionOnt = getDatastorage().getDatabaseVersion();
      
      // Opening is refused if the database is newer than the updater knows or its ontology version
      // is above 21. Rollback runs before the error is added.
      if (dbVersionApp > ThemisProjectUpdater.getLastDatabaseVersion() || dbVersionOnt > 21) {
        // cancel open
        rollback.rollback(ph);
        addError("error.project-database-version-mismatch");
        return;
      }
      
      tracker.checkpoint("license and version checked");
      
      // finish opening of project section: update the relevant application attributes
      setProjectProperty("project.version", Integer.toString(getSoftwareVersion()));

      // initialise other attributes
      app.getSettings().initialiseAttributes(app);
      app.getSettings().applyProjectSettings();
      
      // update database if needed
      ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);
          
      // update project icon if possible
      ThemisUtil.setProjectIcon(folder);

      // set application title
      app.getGUImanager().setTitle();

      // isOpening covers only the initialisation and update steps above.
      isOpening = false;

      // clear application flags
      ThemisProject.notAccessableFiles.remove(tf.getProjectFolder().getAbsolutePath());
  
      // update list of known projects
      app.updateRecentProjectList();

      // SAVE the current settings
      app.getSettings().saveToFile();
      // The remembered open folder is the parent of the project folder.
      app.getSettings().getFolderOpenProject().setValue(folder.getParentFile());

      // log status           
      tf.logStatus();
      tracker.checkpoint("project initialised, attributes loaded");

      ph.progress(getResourceText("ThemisProject.open.done"));

      // check if we should not be quiet - update everything and check for reminders
      if ( ! quiet) {
        // Server errors raised as IOException are ignored, so the open completes without the
        // import.
        try
        {
          ph.progress("Prüfe Server Verbindung");
          ThemisCloudServer server = getThemisServer();
          if (server != null && server.isServerAvailable()) {
            ph.progress("Prüfe Server auf abgeschlossene Aufträge");
            // get ThemisJobs (done jobs) from server
            ArrayList<ThemisJob> doneJobs = server.getDoneJobs(getProjectElement().getUUIDasString());
            // Jobs are listed and imported in ThemisJob's natural order.
            Collections.sort(doneJobs);
            
            // import what we have got from the server
            if (!doneJobs.isEmpty()) {
              ArrayList<String> doneJobTitles = new ArrayList<>();
              for (ThemisJob j : doneJobs) {
                doneJobTitles.add(j.toString());
              }
              
              // ask user if he really wants to ...
              if (app.getDialog().showConfirmDialog("server.autoimport.text", 
                "server.autoimport.title",  
                new String[] { "\n- " + String.join("\n- ", doneJobTitles)})
              ){
                ph.progress("Lade abgeschlossene Aufträge vom Server");
                importDoneJobs(server, doneJobs, ph);
              }
            }
          }
        }
        catch (IOException e) {
        }
        
        // trigger - ProjectOpened
        getLogger().info("triggering opened project ...");
        app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED.from(this, "project loaded"));

        // trigger - check filter for reminder for due dates
        if (app.getSettings().getNotificationDueTasks()) {
          if (ph != null) {
            ph.progress(getResourceText("ThemisProject.open.checkNotification", app.getLocale()), 10);
          }
          getLogger().info("checking dates for reminders ...");
          ThemisFilter tempFilter = new ThemisFilter(app);
          // Triggers are off so setting criteria on this temporary filter fires nothing.
          tempFilter.setTriggerEnabled(false);
          String[] appointmentInfo = app.getAppointmentInfo();
          // Both appointment values must be numeric. Otherwise the parse throws into the outer
          // catch and the open is rolled back.
          Date appointment = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(appointmentInfo[1]), Integer.parseInt(appointmentInfo[0]));
          tempFilter.setDuedate(appointment, this);
          tempFilter.setStatus(3, this);
          List<DataRecord> recs = tempFilter.getFilteredObservations();
          getLogger().info("found " + recs.size() + " records for reminder ...");
          if (!recs.isEmpty()) {
            int response = app.getDialog().showInfoOptionDialog(ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"),
                    ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"),
                    OPTIONS_YES_NO_DONTSHOW);
            // Option 0 applies the due-date criteria to the main filter with triggers paused while
            // both are set. Option 2 turns off future notifications. Any other answer changes
            // nothing.
            switch (response) {
              case 0:
                app.getFilter().setTriggerEnabled(false);
                app.getFilter().setDuedateFilter();
                app.getFilter().setStatus(3, this);
                app.getFilter().setTriggerEnabled(true);
                break;
              case 2:
                app.getSettings().setNotificationDueTasks(false);
                break;
            }
          }
        }
      }

      app.getActionProvider().setActive(true);  
      tracker.checkpoint("project opened, user interface updated");
      tracker.stop();
    } 
    catch (Exception ex) {
      // Any exception during opening rolls back and returns without adding an error.
      rollback.rollback(ph);
      return;
    }
  }
    
  /**
   * Handles preparation for opening a themis file.
   */
  public String openProjectQuietly(ThemisFolder themisFile, boolean openLocal, ProgressHandler ph) {
    
    // The network-drive flag is derived from the project folder. The method always returns null.
    open(themisFile, null, null, false, ThemisUtil.isOnNetworkDrive(themisFile.getProjectFolder()), false, openLocal, false, ph);
    return null;
  }
  
  /**
   * Copies the project data files to the local data folder of the given folder.
   * @param tf 
   */
  private void copyFilesToProgramData(ThemisFolder tf) {
    
    // copy plan files
    if (isOpen()) {
      // get project plans
      for(CmsElementSummary plan: getPlans()) {
        // With the project open, elements are loaded through the storage instead of copying
        // folders.
        CmsPlan plan1 = (CmsPlan) loadElement(plan.getId(), getUser());
      }
    }
    else {
      // With the project closed, the whole folder is copied as is.
      File targetFolder = new File(tf.getLocalDataFolder(), "planfile");
      getFileAccess().copy(new File(tf.getProjectDataFolder(), "planfile"), targetFolder);
    }
    
    //  copy icon files
    if (isOpen()) {
      // get project icons
      for(CmsBasicElement icon: getIcons()) {
        CmsIcon icon1 = (CmsIcon) loadElement(icon.getId(), getUser());
      }
    }
    else {
      File targetFolder = new File(tf.getLocalDataFolder(), "icon");
      getFileAccess().copy(new File(tf.getProjectDataFolder(), "icon"), targetFolder);
    }
    
    // copy documents
    if (isOpen()) {
      // get project documents
      for(CmsElementSummary doc: getDocuments()) {
        loadElement(doc.getId(), getUser());
      }
    }
    else {
      File targetFolder = new File(tf.getLocalDataFolder(), "info");
      getFileAccess().copy(new File(tf.getProjectDataFolder(), "info"), targetFolder);
    }
    
    // copy latest photo per observation
    // an observation may have more than one image assigned - only the most
    // current ones are copied
    File targetFolder = new File(tf.getLocalDataFolder(), "history");
    // project is open
    if (isOpen()) {
      // raw sql approach      
      String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n" +
      "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n" +
      "order by idobservation,eventdate desc, timehours desc"; 
      List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();
      
      // get most current uploads - one per observation.
      ArrayList<String> filenames = new ArrayList<>();
      // Relies on the query order: rows are grouped by observation with the newest history item
      // first. The first row of each observation starts a new group (prevObs starts at -1, so the
      // first row always does unless an observation id is -1). Later rows are kept only if they
      // belong to that same newest history item.
      long prevObs = -1, prevHist = -1, idobs, idhist;
      String filename;
      for(DataRecord rec: recs) {
        idobs = rec.getLong("idobservation");
        idhist = rec.getLong("idhistory");
          
        filename = rec.getString("path");
        // Example: rows (obs 7, hist 20, a.jpg), (obs 7, hist 20, b.jpg), (obs 7, hist 15, c.jpg)
        // keep a.jpg and b.jpg and skip c.jpg.
        if (idobs != prevObs) {
          filenames.add(filename);
          prevObs = idobs;
          prevHist = idhist;
          
        // further uploads of the newest history item in the same observation
        } else {
          if (idhist == prevHist) {
            filenames.add(filename);
          }
        }
      }      
      
      // copy latest images
      for(String fn: filenames){        
        // Each stored path is relative to the history folder and keeps the same relative name in
        // the target folder.
        getFileAccess().copy(new File(tf.getProjectDataFolder(), "history/" + fn), new File(targetFolder, fn));
      }
    }
    // project is not open
    else {
      // copy original folder / this might take some time, depending on the number of pictures
      getFileAccess().copy(new File(tf.getProjectDataFolder(), "history"), targetFolder);
    }

  }
  

  public void open2(ThemisFolder tf, ProgressHandler ph)
  {
    ArrayList<File> fileList = tf.getDatabaseBackupFileList();
    // delete oldest database files if more than 3 give
    while (fileList.size() > 3) {
      getFileAccess().delete(fileList.remove(0));
    }

    // merge original properties with database connection settings
    Properties dbProps = getDatastorage().getConfig();
    // Database settings override properties with the same key.
    for (String k : dbProps.stringPropertyNames()) {
      themisProperties.setProperty(k, dbProps.getProperty(k));
    }

    // is there a default title? otherwise set it to project
    if (getProjectProperty("project.title") == null) {
      setProjectProperty("project.title", getResourceText("ThemisProject.Project.text", app.getLocale()));
    }
    // generate AUTO IMPORT for done Jobs from ThemisServer
    if (app.getSettings().getAutoImportFromServer() && app.getSettings().hasThemisServerCode()) {
      try
      {
        ph.progress("Prüfe Server Verbindung");
        ThemisCloudServer server = getThemisServer();
        if (server != null && server.isServerAvailable()) {
          ph.progress("Prüfe Server auf abgeschlossene Aufträge");
          // get ThemisJobs (done jobs) from server
          ArrayList<ThemisJob> doneJobs = server.getDoneJobs(getProjectElement().getUUIDasString());

          // import what we have got from the server
          if (!doneJobs.isEmpty()) {
            ArrayList<String> doneJobTitles = new ArrayList<>();
            for (ThemisJob j : doneJobs) {
              doneJobTitles.add(j.toString());
            }

            // ask user if he really wants to ...
            if (app.getDialog().showConfirmDialog("server.autoimport.text", 
              "server.autoimport.title",  
              new String[] { "\n- " + String.join("\n- ", doneJobTitles)})
            ){
              ph.progress("Lade abgeschlossene Aufträge vom Server");
              importDoneJobs(server, doneJobs, ph);
            }
          }
        }
      }
      catch (IOException e) {
      }
    } 

    // generate AUTO IMPORT for themis files from change directory
    ThemisSettingsFileElement autoImportFolder = app.getSettings().getAutoImportFolder();
    if (autoImportFolder.hasValue()) {
      File importFolder = autoImportFolder.getValue(true);
      // Collects the files with the "themis" extension from the import folder; the true flag is
      // passed on to Util.getFiles.
      ArrayList<File> files = Util.getFiles(importFolder, "themis", true);
      int counter = 1;

      ArrayList<File> errors = new ArrayList<>();
      // One ThemisFile instance is reused for every file.
      ThemisFile tfImport = new ThemisFile();
      for (File fAuto : files) {
        // load and import file
        ph.progress("Lade abgeschlossene Aufträge aus Verzeichnis - " + counter++ + " von " + files.size());
        try
        {
          tfImport.loadFromFile(fAuto, false);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          // A file that fails to load is recorded, and the remaining files are still processed.
          errors.add(fAuto);
        }
      }
    }

  }    
  ThemisCloudServer server = null;
  public void removeThemisServer()
  {
    // The stored code is cleared together with the instance so getThemisServer cannot recreate it.
    this.server = null;
    app.getSettings().setThemisServerCode(null);
  }
  
  public ThemisCloudServer getThemisServer() throws IllegalArgumentException
  {
    // The server is built lazily from the stored code. If building it throws, it stays null and
    // the next call tries again.
    if (server == null  && app.getSettings().hasThemisServerCode()) {      
      String servercode = app.getSettings().getThemisServerCode();
      try
      {
        server = ThemisCloudServer.fromCode(servercode);
      }
      catch (Exception ex) {
      }
      
    }
    return server;
  }

  public void setThemisServer(ThemisCloudServer s)
  {
    this.server = s;
    // Clearing the server also clears the stored code; otherwise getThemisServer would rebuild it
    // from that code.
    if (s == null) {
      app.getSettings().setThemisServerCode(null);
    }
  }
  
  public boolean hasThemisServer()
  {
    return getThemisServer() != null;
  }
  
  public ArrayList<Long> importDoneJobs(ThemisCloudServer server, List<ThemisJob> jobs, ProgressHandler ph)
  {
    if (ph == null) {
      ph = new DefaultProgressHandler();
    }

    ArrayList<Long> eventIds = new ArrayList<>();
    ArrayList<String> errors = new ArrayList<>();
    int counter = 0;
    int jobcount = 0;
    // The progress range is three units per job, so 4 jobs give 12. It is set even for an empty
    // list, which returns right after.
    ph.switchToDeterminate(jobs.size() * 3);
    if (jobs.isEmpty()) {
      return eventIds;
    }
    getLogger().info("importing " + jobs.size() + " jobs ...");
    for (ThemisJob job : jobs) {
      jobcount++;
      // import data
      ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden importiert", counter++);
      getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Downloading ...");
      try
      {
        ThemisFile tf = server.importJob(this, job);
        getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Importing into project ...");
        CmsEvent ev = tf.getEvent();
        if (ev != null) {
          // Several jobs for the same event yield that event id only once.
          if (!eventIds.contains(ev.getId())) {
            eventIds.add(ev.getId());
          }
        }
        // move job and import folder / data to imported
        getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Moving to archive on server ...");
        ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden vom Server gelöscht", counter++);
        server.moveJobFromDoneToImported(this, job);

        // delete job data on server
        server.deleteJobData(this, job);
      }
      catch (Exception ex)
      {
        // A failing job does not stop the others. All failures are shown together in one dialog
        // after the loop.
        errors.add(job.toString() + ": " + ex.getLocalizedMessage());
      }

      
    }
    if (!errors.isEmpty()) {
      app.getDialog().showErrorDialog("Fehler beim Lesen der Aufträge:\n- " + String.join("\n- ", errors));
    }
    return eventIds;
  }
  
  public boolean hasEmail(String messageId)
  {
    // A negative result means no observation is linked to the message id.
    return getDatastorage().getObservationForEmail(messageId) >= 0;
  }

  //#endregion
  
}

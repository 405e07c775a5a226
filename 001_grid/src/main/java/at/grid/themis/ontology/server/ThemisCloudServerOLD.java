package at.grid.themis.ontology.server;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.gui.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.CryptoUtilites;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Timer;
import at.grid.util.Util;
import at.grid.webdav.NextCloudWebDAV;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Abstraction of a Themis Cloudserver (currently NextCloud WEBDAV).
 * Static methods for decoding the remote server description aren provided.
 * Methods to read/write the server config and handle projects and jobs are provided.
 *
 */
public class ThemisCloudServerOLD {

  /**
   * Subfolders are created under "projects/<project uuid>". Job descriptions are sorted into the
   * jobs-* folders by state, and job data archives go in FOLDER_DATA.
   */
  final public static String FOLDER_OPEN_JOBS = "jobs-open";
  final public static String FOLDER_WORKING_JOBS = "jobs-working";
  final public static String FOLDER_DONE_JOBS = "jobs-done";
  final public static String FOLDER_IMPORTED_JOBS = "jobs-imported";
  final public static String FOLDER_DELETED_JOBS = "jobs-deleted";
  final public static String FOLDER_DIFF = "project-diff";
  final public static String FOLDER_DATA = "data";

  public static enum Permission {
    OPEN, USER
  };

  /**
   * Both fields are read once, when the instance is created. Nothing here updates them later, so
   * every path below refers to the project that was open at that moment.
   */
  ThemisApplication app = ThemisApplication.getInstance(); 
  ThemisProject project = app.getProject();

  /**
   * Holds the access to the WEBDAV on the remote server.
   */
  NextCloudWebDAV webdav;

  /**
   * Holds the current settings and informations about the remote/cloud project.
   * Default: if available, loads the settings from the cloud, otherwise create them.
   */
  ThemisCloudProjectInfoOLD info;

  /**
   * Starts as true and is only cleared when initialise finds the server unreachable. The
   * no-argument instance also reports true.
   */
  boolean connectionAvailable = true;

  /**
   * Creates a new instance and initialises the project folders on the server.
   * 
   * @param url WebDAV url of the NextCloud server.
   * @param user User name
   * @param pwd Password
   * @param ph Optional: Gives feedback to the user.
   */
  public ThemisCloudServerOLD(String url, String user, String pwd, ProgressHandler ph) {
    this.webdav = new NextCloudWebDAV(url, user, pwd);
    initialise(ph);
  }

  /**
   * Creates a new instance and initialises the project folders on the server.
   * Expects a normal share URL from a NextCloud server: scheme://servername/s/serverid
   * 
   * @param url Normal share url from a NextCloud server (Format: scheme://servername/s/serverid).
   * @param pwd Share Password
   * @param ph Optional: Gives feedback to the user.
   */
  public ThemisCloudServerOLD(String url, String pwd, ProgressHandler ph) {
    this.webdav = NextCloudWebDAV.fromShareUrl(url, pwd);
    initialise(ph);
  }

  /**
   * Creates an invalid instance. Can be used if there is no WEBDAV configured.
   */
  public ThemisCloudServerOLD() {
    webdav = null;
  }
  
  public boolean isConnectionAvailable() {
    return connectionAvailable;
  }
  
  /**
   * Null or empty codes return false. Any failure to decrypt, parse the JSON, find "url" or build
   * the URL is caught and also returns false.
   */
  public static boolean checkServerConnection(String code, ProgressHandler ph) {
    if (code == null || "".equals(code)) return false;

    try {
      String server = CryptoUtilites.decryptAes(code);

      JSONObject o = new JSONObject(server);

      String url = o.getString("url");
      
      URL u = new URL(url);
      
      u.openConnection().connect();
      
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }
  
  /**
   * Creates a new instance, parameters from code.
   * Returns an invalid instance for an empty code and null if the code is invalid.
   * 
   * @param code Encrypted server access code.
   * @param ph Optional: Gives feedback to the user.
   */
  public static ThemisCloudServerOLD fromCode(String code, ProgressHandler ph) {
    // There are three outcomes: an empty code gives an invalid instance whose webdav is null, a
    // failure shows a dialog and returns null, and anything else builds a share-URL instance. The
    // decrypted JSON must hold both "url" and "pwd".
    if (code == null || "".equals(code)) return new ThemisCloudServerOLD();

    try {
      String server = CryptoUtilites.decryptAes(code);

      JSONObject o = new JSONObject(server);

      String url = o.getString("url");
      String pwd = o.getString("pwd");

      return new ThemisCloudServerOLD(url, pwd, ph);
    } catch (Exception ex) {
      ThemisApplication.getInstance().getDialog().showErrorDialog("Der angegebene Code für den THEMIS Server ist nicht gültig.");
      ex.printStackTrace();
      return null;
    }
  }
  
  /**
   * Initialises this instance, parameters from code. Does nothing for an empty code.
   * 
   * @param code Encrypted server access code.
   * @param ph Optional: Gives feedback to the user.
   * @throws Exception If the code cannot be decrypted or is otherwise invalid.
   */
  public void initialiseFromCode(String code, ProgressHandler ph) throws Exception {
    // Unlike fromCode, failures propagate to the caller. An empty code leaves this instance
    // unchanged.
    if (code == null || "".equals(code)) return;

    String server = CryptoUtilites.decryptAes(code);

    JSONObject o = new JSONObject(server);

    String url = o.getString("url");
    String pwd = o.getString("pwd");

    this.webdav = NextCloudWebDAV.fromShareUrl(url, pwd);
    initialise(ph);
  }

  /**
   * Initialisation scheme. Should be run once after instance is created.
   * Creates the nextcloud folder, if not available (includes all project subfolders).
   * Retreived project information from the cloud, if available, else creates defaults.
   * @param ph Optional: Gives feedback to the user.
   */
  private void initialise(ProgressHandler ph) {
    // If the server is unreachable, nothing is created and info is never loaded. It stays null, so
    // hasConfiguration() is false.
    if (!webdav.checkServerConnection()) {
      connectionAvailable = false;
      return;
    }
    
    //verify/create folder structure
    Timer t = Timer.start();
    // "projects" is created on its own first because every project folder lives under it. A
    // failure is only reported, and the project folder creation below is still attempted.
    if (!webdav.hasFolder("projects")) {
      try {
        webdav.createFolder("projects");
      } catch (IOException ex) {
        app.getDialog().showErrorDialog("Fehler beim Vorbereiten des Servers: "+ex.getLocalizedMessage());
        ex.printStackTrace();
      }
    }
    String folder = "projects/"+project.getProjectElement().getUUIDasString();
    try {
      // The parent folder is listed before its subfolders. An error here is shown, but
      // initialisation still goes on to read the configuration.
      webdav.createFolder(folder,
        folder + "/" + FOLDER_OPEN_JOBS,
        folder + "/" + FOLDER_WORKING_JOBS,
        folder + "/" + FOLDER_DONE_JOBS,
        folder + "/" + FOLDER_IMPORTED_JOBS,
        folder + "/" + FOLDER_DELETED_JOBS,
        folder + "/" + FOLDER_DIFF,
        folder + "/" + FOLDER_DATA
      );
    } catch (IOException ex) {
      Dialogs.showErrorDialog("Server-Fehler: Projektordner kann nicht vollständig angelegt werden", ex);
    }
    
    project.getLogger().info("server initialised in "+t.end()+"ms");
    
    //verify/load nextcloud project info objects
    readConfigurationFromCloud(ph);
  }

  public void deleteProjectServer() {
    // Only runs when a server is set and its configuration was loaded. The whole "projects/<uuid>"
    // folder is removed by name from "projects".
    if (!isValid() || !hasConfiguration()) return;
    UUID uuid = project.getProjectElement().getUUID();
    String folder = "projects/"+uuid.toString();
    if (webdav.hasFolder(folder)) {
      try {
        webdav.deleteFile("projects", uuid.toString());
      } catch (IOException ex) {
        app.getDialog().showErrorDialog("Fehler beim Löschen der Projektdaten: "+ex.getLocalizedMessage());
        ex.printStackTrace();
      }
    }
  }

  /**
   * Gets the normal URL ubder which the current server is accessible.
   * @return Share URL
   */
  public String getUrl() {
    return webdav.getShareUrl();
  }

  /**
   * Gets the password named to access the WebDAV server.
   * @return Share password
   */
  public String getPassword() {
    return webdav.getPwd();
  }

  /**
   * Gets whether a webdav server is configured.
   * @return
   */
  public boolean isValid() {
    return webdav != null;
  }

  /**
   * Resets this object, including the connection info.
   */
  public void clear() {
    // After this, isValid() is false. Methods that use webdav without checking it, such as
    // readConfigurationFromCloud, need a new webdav first.
    info = null;
    webdav = null;
  }

  /**
   * Gets the availability of the server configuration data.
   * @return
   */
  public boolean hasConfiguration() {
    return info != null && info.isAvailable();
  }

  /**
   * Creates (and changes) the server configuration of the project.
   * Project must be open.
   * Needs to write to the server.
   * @param p Permission for guests
   * @param ph Gives feedback to the user.
   * @return the stored ThemisCloudProjectInfoOLD object
   */
  public ThemisCloudProjectInfoOLD createConfiguration(Permission p, ProgressHandler ph) {
    // Replaces any loaded info with values taken from the open project. The info is returned even
    // when writeConfigurationToCloud fails.
    if (!project.isOpen()) return null;
    
    info = new ThemisCloudProjectInfoOLD();
    info.fromProject(project);
    info.setAccessPermission(p);
    writeConfigurationToCloud(ph);
    return info;
  }

  /**
   * Loads the project description from the server.
   * @param ph Optional: Gives feedback to the user.
   * @return
   */
  public ThemisCloudProjectInfoOLD readConfigurationFromCloud(ProgressHandler ph) {
    // The existing object is reused and cleared. So if config.xml is missing or cannot be read,
    // callers holding it see an empty info.
    if (info == null) info = new ThemisCloudProjectInfoOLD();
    
    info.clear();
    
    UUID uuid = project.getProjectElement().getUUID();
    if (ph != null) ph.progress("Lese Projekt-Konfiguration vom Server");
    if (webdav.hasFile("projects/"+uuid.toString(), "config.xml")) {
      try {
        Timer t = Timer.start();
        String config = webdav.getString("projects/"+uuid.toString(), "config.xml");
        info.fromXml(config);
        project.getLogger().info("server configuration read in "+t.end()+"ms");
      } catch (IOException ex) {
        app.getDialog().showErrorDialog("Fehler beim Lesen der Server-Konfiguration", ex);
        ex.printStackTrace();
      }
    } else {
      project.getLogger().warning("no config.xml on server");
    }
    return info;
  }

  //TODO do I need this? maybe directly test the server password?
  public void setAccessPermission(Permission p) {
    // Changes only the in-memory info. It reaches the server only through a later
    // writeConfigurationToCloud.
    if (!hasConfiguration()) return;
    if (info.getAccessPermission() == p) return;
    
    info.setAccessPermission(p);
  }

  /**
   * Reads the current server info object. If there is none or no server is configured, creates a new empty one.
   * @return
   */
  public ThemisCloudProjectInfoOLD getConfiguration() {
    if (!project.isOpen()) return null;
    
    // When no server is set, each call replaces info with a new empty object. Any earlier values
    // are dropped.
    if (info == null || webdav == null) info = new ThemisCloudProjectInfoOLD();
    
    return info;
  }

  /**
   * Verifies the current configuration (folder structure) on the server.
   * @param infoProject
   * @param ph Optional: Gives feedback to the user.
   * @return
   */
  private ThemisCloudProjectInfoOLD verifyServerAndProject(ThemisCloudProjectInfoOLD infoProject, ProgressHandler ph) {
    if (!project.isOpen()) return null;

    // This creates a smaller set of folders than initialise; jobs-working and data are not among
    // them.
    if (ph != null) ph.progress("Lese Info vom Server", 0);

    String folder = "projects/"+project.getProjectElement().getUUIDasString();
    try {
      webdav.createFolder(
        folder,
        folder + "/" + FOLDER_OPEN_JOBS,
        folder + "/" + FOLDER_DONE_JOBS,
        folder + "/" + FOLDER_IMPORTED_JOBS,
        folder + "/" + FOLDER_DELETED_JOBS,
        folder + "/" + FOLDER_DIFF
      );
    } catch (IOException ex) {
      Dialogs.showErrorDialog("Server-Fehler: Projektordner kann nicht angelegt werden", ex);
      return null;
    }
    ThemisCloudProjectInfoOLD infoServer = new ThemisCloudProjectInfoOLD();
    try {
      // A missing or unreadable config.xml leaves infoServer empty instead of aborting.
      String projectInfo = webdav.getString(folder, "config.xml");
      if (projectInfo != null) infoServer.fromXml(projectInfo);

    } catch (IOException ex) {
      //ignorieren - auf dem Server liegt noch keine Konfiguration!
    }

    // A title difference needs the user's confirmation. Declining returns null so that nothing is
    // updated.
    if (infoProject.changedTitle(infoServer)) {
      if (!app.getDialog().showConfirmDialog(
              "Projekttitel auf dem Server: {0}\nProjekttitel lokal: {1}\nSoll das Projekt auf dem Server aktualisiert werden?", 
              "Projekttitel stimmt nicht überein",
              new Object[]{infoServer.title, infoProject.title})) {
        return null;
      }
    }
    return infoServer;
  }

  /**
   * Stores the current project configuration to the Nextcloud server.
   * Needs to write to the server.
   *      
   * @param ph Gives feedback to the user.
   * @return
   */
  public boolean writeConfigurationToCloud(ProgressHandler ph) {
    if (!project.isOpen()) return false;
    // ph is used without a null check, so callers must pass a handler. Only the project folder is
    // created here, not its subfolders.
    if (!webdav.checkServerConnection()) return false;
    
    String folder = "projects/"+project.getProjectElement().getUUIDasString();
    //create a folder if necessary
    try {
      ph.progress("Projekt prüfen und ggf. anlegen ...");
      webdav.createFolder(folder);
    } catch (IOException ex) {
      Dialogs.showErrorDialog("Server-Fehler: Projektordner kann nicht angelegt werden", ex);
      return false;
    }
    //write config into the folder
    try {
      ph.progress("Speichere Projektinfo auf dem Server");
      // The project image is loaded before toXml runs, so the stored XML is built after it.
      info.loadProjectImageFromDatabase();
      webdav.putString(info.toXml(), folder, "config.xml");
      return true;
    } catch (IOException ex) {
      Dialogs.showErrorDialog("Server-Zugriffsfehler: Kann Konfiguration nicht speichern", ex);
      ex.printStackTrace();
      return false;
    } catch (Exception ex) {
      Dialogs.showErrorDialog("Sonstiger Fehler: Kann Konfiguration nicht speichern", ex);
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Prepares a themis plan archive file.
   * Only needed when plans changed. Checked in calling method!
   * @param ph Optional: Gives feedback to the user.
   * @param progressCounter
   * @return 
   */
  protected File preparePlans(ProgressHandler ph, int progressCounter) {
    File f = null;
    ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.CONTENT);

    ArrayList<CmsElementSummary> buildings = project.getBuildings();
    for (CmsElementSummary ele : buildings) tf.addContent(ele.getId());

    ArrayList<CmsElementSummary> plans = project.getPlans();
    for (CmsElementSummary ele : plans) tf.addPlan(ele.getId());

    try {
      f = tf.saveToTempFile("plans.themis");
      // The MD5 is recorded only when saving succeeds. On an IOException the method returns null,
      // and writeToCloud then skips the plans.
      info.setUploadPlanMD5(tf.getMd5());
    } catch (IOException e) {}

    return f;
  }

  /**
   * Prepares a themis template file.
   * Only needed when templates changed. Checked in calling method!
   * @param ph Optional: Gives feedback to the user.
   * @param progressCounter
   * @return 
   */
  protected File prepareTemplates(ProgressHandler ph, int progressCounter) {
    File f = null;

    ThemisFile tf = new ThemisFile().setAsProjectTemplate();

    try {
      f = tf.saveToTempFile("templates.themis");
      info.setUploadTemplateMD5(tf.getMd5());
    } catch (IOException e) {}

    return f;
  }

  /**
   * Prepares a themis archive file from the current project content.
   * @param ph Optional: Gives feedback to the user.
   * @param progressCounter
   * @return 
   */
  protected File prepareContentProject(ProgressHandler ph, int progressCounter) {
    File f = null;
    
    ThemisFile tf = new ThemisFile();
    tf.setWithAllImages();
    // The copy is taken before clearAll and restored after the ids are read. This way the archive
    // holds every element, not just the visible ones, and the user's filter comes back afterwards.
    ThemisFilter currentFilter = app.getFilter().getCopy();
    app.getFilter().clearAll(false, this);
    tf.addContent(app.getFilter().getFilteredElementIds());
    app.getFilter().setFilter(currentFilter);

    try {
      f = tf.saveToTempFile("project.themis");
      info.setUploadContentMD5(tf.getMd5());
    } catch (IOException e) {}

    return f;
  }

  /**
   * Prepares a themis archive with the intended content for the job, including all images.
   * @param job job to upload
   * @param ph Gives feedback to the user.
   * @param progressCounter
   * @return 
   */
  protected File prepareContentJob(ThemisJob job, ProgressHandler ph, int progressCounter) {
    File f = null;

    ph.progress("Aufbereiten der Beobachtungen und Gegenstände", progressCounter);
    ThemisFile tf = new ThemisFile();
    tf.setWithAllImages();
    // Filter jobs take the currently filtered observations; all other content types take the
    // current selection.
    if (job.getContent() == ThemisJob.Content.Filter) {
      tf.addContent(app.getFilter().getFilteredObservationIds());
    }
    else tf.addContent(project.getSelectionManager().getSelectedObservationIds());

    try {
      f = tf.saveToTempFile(job.uuid+".themis");
    } catch (IOException e) {}

    return f;
  }

  /**
   * Writes a data stream to the cloud server. Gets data from prepareSubmit methods.
   * @param planFile Plan data or NULL, if not changed
   * @param templateFile Template data or NULL, if not changed
   * @param projectFile Project data or NULL, if not changed
   * @param job Job or NULL, if project import
   * @param folder folder at FILE directory (!) on server
   * @param ph
   * @param progressCounter 
   */
  protected void writeToCloud(File planFile, File templateFile, File projectFile, ThemisJob job, String folder, ProgressHandler ph, int progressCounter) {
    //create info file
    ThemisCloudProjectInfoOLD infoProject2 = new ThemisCloudProjectInfoOLD();
    infoProject2.fromProject(project);
    
    // Each finished step is recorded here, so the error dialog can list what already reached the
    // server before the failure.
    ArrayList<String> status = new ArrayList<>();
    try {
      //save plans
      if (planFile != null && info.changedPlans()) {
        project.getLogger().info("plan.themis is saved to server");
        ph.progress("Speichere Pläne auf dem Server",progressCounter++);
        webdav.putFile(folder, planFile);
        info.setPlanUpdated();
        status.add("Pläne hochgeladen");
      } else {
        project.getLogger().info("plan.themis is already available on server, unchanged");
        ph.progress("Überspringe Pläne", progressCounter++);
      }
      
      //save templates
      if (templateFile != null && info.changedTemplates()) {
        project.getLogger().info("templates.themis is saved to server");
        ph.progress("Speichere Vorlagen auf dem Server",progressCounter++);
        webdav.putFile(folder, templateFile);
        info.setTemplateUpdated();
        status.add("Vorlagen hochgeladen");
      } else {
        project.getLogger().info("templates.themis is already available on server, unchanged");
        ph.progress("Überspringe Vorlagen", progressCounter++);
      }
      
      if (job == null) {
        //save project content - OBSERVATIONS / OBJECTS
        if (projectFile != null && info.changedContent()) {
          project.getLogger().info("project.themis is saved to server");
          ph.progress("Speichere Beobachtungen und Gegenstände auf Server",progressCounter++);
          //TODO kann ich hier archivieren und zurückspielen?
          // ...oder dann statistisch alt und neu ermitteln und Unterschiede herausprügeln?
          webdav.putFile(folder, projectFile, "project.themis");
          info.setContentUpdated();
          status.add("Projekt hochgeladen");

          //remove all diff files
          webdav.deleteFolderContent(folder+"/"+FOLDER_DIFF);
        } else {
          project.getLogger().info("project.themis is already available on server, unchanged");
          ph.progress("Überspringe Beobachtungen und Gegenstände", progressCounter++);
        }
      }
      else {
        project.getLogger().info("job content *.themis is saved to server");
        ph.progress("Speichere Beobachtungen und Gegenstände",progressCounter++);
        // The data must be stored as "<uuid>.themis" in FOLDER_DATA. getJobsFromFolder lists a job
        // only when that file exists, so the data is written before the description.
        webdav.putFile(folder+"/"+FOLDER_DATA, projectFile, job.uuid+".themis");
        webdav.putString(job.toXml(), folder+"/"+FOLDER_OPEN_JOBS, job.getFilename());
        status.add("Auftrag hochgeladen");
      }

      //save info file //after everything else, more failsave in case of errors
      writeConfigurationToCloud(ph);
    } catch (Exception ex) {
      app.getDialog().showErrorDialog("Fehler beim Hochladen des Auftrags: "+ex.getMessage()+"\n"+"Status:\n"+String.join("\n", status));
      project.getLogger().severe("Error while uploading data to server: "+ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Stores the current project content and plans to the Nextcloud server.
   * Needs tos write to the server.
   * @param projectFile
   * @param ph Optional: Gives feedback to the user.
   * @return true, if successful
   */
  public boolean uploadProject(File projectFile, ProgressHandler ph) {
    if (ph == null) ph = new DefaultProgressHandler();

    if (!isValid() || !hasConfiguration()) {
      app.getDialog().showErrorDialog("error.server.notvalid");
      return false;
    }

    //INIT
    String folder = "projects/"+project.getProjectElement().getUUIDasString();
    // A mismatch with the server title needs confirmation. Declining ends the upload with false
    // before anything is prepared.
    String projectTitle = project.getProjectElement().getAttributeValue("projecttitle");
    if (!projectTitle.equals(info.title)) {
      if (!app.getDialog().showConfirmDialog("dialog.server-project-mismatch.text", "dialog.server-project-mismatch.title")) {
        return false;
      }
    }
    
    //PREPARE
    int counter = 1;
    File planFile = createPlanFile(ph, counter++);
    File templateFile = createTemplateFile(ph, counter++);
    
    //UPLOAD
    ph.progress(project.getResourceText("progress.serverupload.writetocloud"));
    writeToCloud(planFile, templateFile, projectFile, null, folder, ph, counter);
    
    return true;
  }
  
  private File createPlanFile(ProgressHandler ph, int counter) {
    //check if new plans are available
      boolean createFile = true;
      // With no stored plan date (first upload), the plan file is always built. Otherwise it is
      // built only if a non-trashed plan was edited after that date.
      if (info.datePlan != null) {
        CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "plan");
        s.addSelectMeta();
        s.addWhere("el.metalastedit", ">", Util.toSqlString(info.datePlan, project.getTimeZone()));
        s.setIgnoreTrash();
        createFile = !s.search().getResult().isEmpty();
        if (!createFile) {
          //test if location related to building changed
          CmsElement loc = project.getDefaultElement("location");
          // Even with unchanged plans, a location flagged as a building that was edited after the
          // plan date rebuilds the plan archive.
          s = new CmsBasicSearch(project, project.getUser(), "location");
          s.addSelectMeta();
          s.addSelectAttribute(loc.getAttribute("building"));
          s.addWhereBoolean("ele.building", true);
          s.addWhere("el.metalastedit", ">", Util.toSqlString(info.datePlan, project.getTimeZone()));
          s.setIgnoreTrash();
          createFile = !s.search().getResult().isEmpty();
        }
      }
      if (createFile) {
        ph.progress(project.getResourceText("progress.serverupload.prepareplans"));
        return preparePlans(ph, counter);
      }
      return null;
  }
  
  private File createTemplateFile(ProgressHandler ph, int counter) {
    //check if templates changed since the last plan upload
      boolean createFile = true;
      // Templates are compared against the same plan date. No date means the template file is
      // always built.
      if (info.datePlan != null) {
        CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), new String[]{
          "locationgroup", "locationtemplate", "observationtemplate", "icon"
        });
        s.addSelectMeta();
        s.addWhere("el.metalastedit", ">", Util.toSqlString(info.datePlan, project.getTimeZone()));
        createFile = !s.search().getResult().isEmpty();
      }
      if (createFile) {
        ph.progress(project.getResourceText("progress.serverupload.preparetemplates"));
        return prepareTemplates(ph, counter++);
      }
      return null;
  }
  
  /**
   * Stores the current project content and plans to the Nextcloud server.
   * Needs to write to the server.
   * @param ph Optional: Gives feedback to the user.
   * @return true, if successful
   */
  public boolean uploadProject(ProgressHandler ph) {
    if (ph == null) ph = new DefaultProgressHandler();
    
    // PREPARE
    ph.progress(project.getResourceText("progress.serverupload.preparedata"));
    File projectFile = prepareContentProject(ph, 0);
    
    //UPLOAD
    return uploadProject(projectFile, ph);
  }
  
  /**
   * Stores a job configuration.
   * 
   * Needs to write to the server.
   * 
   * @param job
   * @param ph
   * @return 
   */
  public boolean updateJobOnServer(ThemisJob job, ProgressHandler ph) {
    if (ph == null) ph = new DefaultProgressHandler();

    String folder = "projects/"+project.getProjectElement().getUUIDasString();
    
    try {
      // The description is written as "<uuid>.job" into the open jobs folder. An IOException is
      // shown and the method returns false.
      webdav.putString(job.toXml(), folder+"/"+FOLDER_OPEN_JOBS, job.uuid+".job");
    } catch (IOException e) {
      Dialogs.showErrorDialog("Server-Fehler: Auftrag kann nicht gespeichert werden", e);
      return false;
    }
     return true;
  }
  
  /**
   * Writes a job specific data archive and configuration to the server.
   * Also uploads any plan or template changes.
   * Needs to write to the server.
   * @param job
   * @param jobFile
   * @param ph Optional: Gives feedback to the user.
   * @return true, if successful
   */
  public boolean uploadJob(ThemisJob job, File jobFile, ProgressHandler ph) {
    if (ph == null) ph = new DefaultProgressHandler();

    String folder = "projects/"+project.getProjectElement().getUUIDasString();
    
    //PREPARE
    ph.switchToDeterminate(10);
    int counter = 1;
    File planFile = createPlanFile(ph, counter++);
    File templateFile = createTemplateFile(ph, counter++);
    
    //UPLOAD
    ph.progress(project.getResourceText("progress.serverupload.writetocloud"));
    writeToCloud(planFile, templateFile, jobFile, job, folder, ph, counter);
    
    return true;
  }
  
  /**
   * Writes a job specific data archive and object/observation configuration to the server.
   * Also uploads any plan or template changes.
   * Needs to write to the server.
   * @param job
   * @param ph Optional: Gives feedback to the user.
   * @return true, if successful
   */
  public boolean uploadJob(ThemisJob job, ProgressHandler ph) {
    if (ph == null) ph = new DefaultProgressHandler();
    
    //PREPARE
    File contentFile = prepareContentJob(job, ph, 0);
    
    //UDPATE
    return uploadJob(job, contentFile, ph);
  }

  /**
   * Gets all available completed jobs.
   * @param ph Optional: Gives feedback to the user.
   * @return 
   */
  public ArrayList<ThemisJob> getDoneJobs(ProgressHandler ph) {
    return getJobsFromFolder(FOLDER_DONE_JOBS, ph);
  }
  
  /**
   * Gets all available working jobs.
   * @param ph Optional: Gives feedback to the user.
   * @return 
   */
  public ArrayList<ThemisJob> getWorkingJobs(ProgressHandler ph) {
    return getJobsFromFolder(FOLDER_WORKING_JOBS, ph);
  }
  
  /**
   * Gets all available open jobs.
   * @param ph Optional: Gives feedback to the user.
   * @return 
   */
  public ArrayList<ThemisJob> getOpenJobs(ProgressHandler ph) {
    return getJobsFromFolder(FOLDER_OPEN_JOBS, ph);
  }
  
  /**
   * Gets all jobs with indicated status.
   * @param status
   * @param ph Optional: Gives feedback to the user.
   * @return 
   */
  public ArrayList<ThemisJob> getJobs(ThemisJob.Status status, ProgressHandler ph) {
      // open, accepted and cancelled all read the open folder, and done and restored both read the
      // done folder. Any other status gives an empty list.
      switch (status) {
        case open:
        case accepted:
            return getJobsFromFolder(FOLDER_OPEN_JOBS, ph);
        case done:
            return getJobsFromFolder(FOLDER_DONE_JOBS, ph);
        case cancelled:
            return getJobsFromFolder(FOLDER_OPEN_JOBS, ph);
        case working:
            return getJobsFromFolder(FOLDER_WORKING_JOBS, ph);
        case restored:
            return getJobsFromFolder(FOLDER_DONE_JOBS, ph);
        default:
            return new ArrayList<>();
      }
  }
  
  /**
   * Gets a list of all jobs found in the indicated server folder.
   * Checks, if the job description AND the DATA are available, else, it is ignored.
   * @param subfolder
   * @param ph
   * @return 
   */
  public ArrayList<ThemisJob> getJobsFromFolder(String subfolder, ProgressHandler ph) {
    if (ph == null) ph = new DefaultProgressHandler();
    
    ArrayList<ThemisJob> jobs = new ArrayList<>();
    
    ThemisCloudProjectInfoOLD infoProject = new ThemisCloudProjectInfoOLD();
    infoProject.fromProject(project);
    
    if (ph.isCancelled()) return jobs;
    
    //get filenames from folder on server
    ArrayList<String> filenamesJob = new ArrayList<>();
    ArrayList<String> filenamesData = new ArrayList<>();
    String baseurl = "projects/"+project.getProjectElement().getUUIDasString()+"/"+subfolder;
    try {
      // A listing failure is only logged. If the data listing fails, no description can match a
      // data file, so the result is empty.
      filenamesJob.addAll(webdav.getFilenames(baseurl, null));
      filenamesData.addAll(webdav.getFilenames("projects/"+project.getProjectElement().getUUIDasString()+"/"+FOLDER_DATA, null));
    } catch (IOException ex) {
      project.getLogger().severe("Error while accassing WEBDAV: " + ex.getMessage());
    }
    
    if (ph.isCancelled()) return jobs;
    
   
    int filecounter = 0;
    //for each job description:
    for (String fn : filenamesJob) {
      ph.progress("Prüfen Datei "+(++filecounter)+" von "+filenamesJob.size());
      
      // wenn filename extension = .job
      if ( fn.toLowerCase().endsWith(".job")) {
        try {
          // => create job object
          String jobUUID;
          // The uuid is the name before the first "_", or before the first "." if there is no "_".
          // For example, "abc_x.job" and "abc.job" both give "abc".
          if (fn.contains("_")) jobUUID = fn.substring(0, fn.indexOf("_"));
          else jobUUID = fn.substring(0, fn.indexOf("."));
          
          // A description is skipped unless a matching "<uuid>.themis" exists in the data folder.
          if (filenamesData.contains(jobUUID+".themis")) {
            String xml = webdav.getString(baseurl, fn);
            ThemisJob job = new ThemisJob(jobUUID);
            job.fromXml(xml);
            jobs.add(job);
          }
          
          // Cancelling discards even the jobs already read and returns an empty list.
          if (ph.isCancelled()) return new ArrayList<>();
        } catch (Exception ex) {
          project.getLogger().severe("Error while loading job description from server: " + ex.getMessage());
          ex.printStackTrace();
        }
      }
    }
    return jobs;
  }

  /**
   * Imports received field data of ThemisJobs to the current Themis project.
   * Moves the imported job descriptions to the imported folder on the server.
   * TODO check if filter intelligent enough for mass import.
   *      Limit connect calls...
   * 
   * @param jobs
   * @param ph Optional: Gives feedback to the user.
   * @return internal IDs of the events of the imported jobs
   */
  public ArrayList<Long> importDoneJobs(List<ThemisJob> jobs, ProgressHandler ph) {
    if (ph == null) ph = new DefaultProgressHandler();
    
    String folder = "projects/"+project.getProjectElement().getUUIDasString();
    ArrayList<Long> eventIds = new ArrayList<>();
    ArrayList<String> errors = new ArrayList<>();
    
    int counter = 0;
    int jobcount = 0;
    // Three progress steps per job: download, import and move. This is set before the empty check,
    // so an empty list gives a total of zero.
    ph.switchToDeterminate(jobs.size()*3);
    
    if (jobs.isEmpty()) return eventIds;
    project.getLogger().info("importing "+jobs.size()+" jobs ...");
    for (ThemisJob job : jobs) {
      jobcount++;
      String fnData = job.uuid+".themis";

      File fld = ThemisApplication.getInstance().getProject().getTempfileLocation();
      File targetFile = new File(fld,fnData); //TODO tempdir must have long name to get opened
      
      //download job data file (structure + images)
      project.getLogger().info("job '"+jobs.toString()+"' ["+job.getUuid()+"]: Downloading ...");
      ph.progress(jobcount+" von "+jobs.size()+" Aufträgen werden heruntergeladen", counter++);
      try {
        webdav.getFile(folder+"/"+FOLDER_DATA, fnData, targetFile);
        
        //import job data file (structure + images)
        ThemisFile tf = new ThemisFile();
        project.getLogger().info("job '"+jobs.toString()+"' ["+job.getUuid()+"]: Importing into project ...");
        ph.progress(jobcount+" von "+jobs.size()+" Aufträgen werden importiert", counter++);
        tf.loadFromFile2(targetFile, false);
        CmsEvent ev = tf.getEvent();
        // Several jobs can carry the same event, so ids are added only once.
        if (ev != null && !eventIds.contains(ev.getId())) eventIds.add(ev.getId());

        //move job description to other folder (to indicate it was successfully imported)
        //folder: project-uuid -> jobs-done -> jobs-imported
        project.getLogger().info("job '"+jobs.toString()+"' ["+job.getUuid()+"]: Moving to archive on server ...");
        // The temporary copy is deleted before the move. If the move throws, the error is
        // collected and the description stays in jobs-done.
        ph.progress(jobcount+" von "+jobs.size()+" Aufträgen werden vom Server gelöscht", counter++);

        //TODO temp directory:
        targetFile.delete();

        //TODO do delete / move properly to archive!! - check if download is finished
        webdav.moveFile(
          folder+"/"+FOLDER_DONE_JOBS,
          job.getFilename(),
          folder+"/"+FOLDER_IMPORTED_JOBS
          );
      } catch (Exception ex) {
        // Errors are gathered and shown together after the loop, so one failing job does not stop
        // the others.
        errors.add(job.toString() + ": "+ex.getLocalizedMessage());
        ex.printStackTrace();
      }
    }
    
    if (!errors.isEmpty()) {
      app.getDialog().showErrorDialog("Fehler beim Lesen der Aufträge:\n- "+String.join("\n- ", errors));
    }
    
    return eventIds;
  }
  
  /**
   * Removes an existing job.
   * @param job
   * @param keep true: Keep data and job description, move them to the deleted jobs folder.
   *             false: Delete from server. (This may cause errors if accessers are still working on it.)
   */
  public void deleteJob(ThemisJob job, boolean keep) {
    //job data file (structure + images)
    String fnData = job.uuid+".themis";
    //job description file
    String fnJob = job.uuid+".job";
    
    // The description is looked up in the folder that matches the job's current status.
    String subfolder = job.status.getServerFolder();
    String folder = "projects/"+project.getProjectElement().getUUIDasString();
    
    // With keep set, data and description are moved separately, and each failure is reported on
    // its own.
    if (keep) {
      try {
        //move job data file (structure + images)
        //folder: project-uuid -> data -> jobs-deleted
        webdav.moveFile(
          folder+"/"+FOLDER_DATA,
          fnData,
          folder+"/"+FOLDER_DELETED_JOBS
          );
      } catch (Exception ex) {
        ThemisUtil.showError("Fehler beim Verschieben des Auftrags (Daten)", ex);
      }

      try {
        //move job description to other folder
        //folder: project-uuid -> status folder -> jobs-deleted
        webdav.moveFile(
          folder+"/"+subfolder,
          fnJob,
          folder+"/"+FOLDER_DELETED_JOBS
          );
      } catch (Exception ex) {
        ThemisUtil.showError("Fehler beim Verschieben des Auftrags (Job)", ex);
      }
      
    } else {
      // Without keep, the data is deleted first. If that throws, the description is not deleted.
      try {
        //delete job data file (structure + images) and job description
        webdav.deleteFile(               
          folder+"/"+FOLDER_DATA, 
          fnData
        );

        webdav.deleteFile(
          folder+"/"+subfolder,
          fnJob
          );
      } catch (Exception ex) {
        ThemisUtil.showError("Fehler beim Löschen des Auftrags", ex);
      }
    }
  }

}

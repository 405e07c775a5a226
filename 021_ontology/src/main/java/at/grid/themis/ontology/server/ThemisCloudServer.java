/*
 * Keeps a project's data on a WebDAV server, under a folder per project UUID below "projects".
 * Each folder holds config.xml, the exported plans, templates and content files, job descriptors
 * sorted into status folders, and job payloads in the data folder. An instance comes from an
 * AES-encrypted server code (fromCode) or from credentials given directly, and every remote call
 * goes through one NextCloudWebDAV object. uploadProject writes the project info, re-exports plans
 * and templates only when their edit dates say so, always uploads the content, and then stores the
 * new MD5 values in config.xml. The info field is shared by readProjectInfo, uploadProjectInfo,
 * updateProjectInfo and uploadJob: once it is read or written, later reads return that object
 * instead of going back to the server.
 */
package at.grid.themis.ontology.server;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.CryptoUtilites;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import at.grid.webdav.NextCloudWebDAV;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.jdom.JDOMException;
import org.json.JSONObject;

/**
 * Each instance wraps exactly one WebDAV connection. All paths it builds are relative to that
 * connection's root.
 */
public class ThemisCloudServer {

    /**
     * Subfolder names created under every project folder. The job status folders hold "<uuid>.job"
     * descriptors and FOLDER_DATA holds the matching "<uuid>.themis" payloads. FOLDER_DIFF is
     * deleted and recreated at the end of each full project upload.
     */
    public static final String FOLDER_OPEN_JOBS = "jobs-open";
    public static final String FOLDER_WORKING_JOBS = "jobs-working";
    public static final String FOLDER_DONE_JOBS = "jobs-done";
    public static final String FOLDER_IMPORTED_JOBS = "jobs-imported";
    public static final String FOLDER_DELETED_JOBS = "jobs-deleted";
    public static final String FOLDER_DIFF = "project-diff";
    public static final String FOLDER_DATA = "data";

    public enum Permission {
      OPEN, USER
    }

    /**
     * Chosen from the "type" field of the decoded server code: "apache" in any letter case gives
     * APACHE, and any other value or a missing field gives NEXTCLOUD.
     */
    public enum Type {
      NEXTCLOUD, APACHE
    }

    /**
     * Final, so an instance never switches servers; getUrl, getUser, getPassword and
     * getTypeAsString all read from it.
     */
    private final NextCloudWebDAV webdav;

    /**
     * Cache of the last project info read from or written to the server. While it is non-null,
     * readProjectInfo returns it without consulting its projectUuid argument.
     */
    private ThemisCloudProjectInfo info;

    /**
     * Set only by fromCode, so instances built with either constructor directly return null from
     * getServerCode.
     */
    private String servercode; // the original servercode used to instantiate the ThemisCloudServer instance

    /**
     * Opens the connection from a share link plus password; no user name is involved. fromCode
     * uses this path for NEXTCLOUD codes.
     */
    public ThemisCloudServer(String shareUrl, String pwd) {

      webdav = NextCloudWebDAV.fromShareUrl(shareUrl, pwd);
    }

    /**
     * Opens the connection with an explicit URL, user and password. fromCode uses this path for
     * APACHE codes, passing null for any field the code lacks.
     */
    public ThemisCloudServer(String url, String user, String pwd) {

      webdav = new NextCloudWebDAV(url, user, pwd);
    }

    /**
     * Returns true only when fromCode yields an instance. An invalid code therefore also triggers
     * fromCode's error dialog and clears the saved server code.
     */
    public static boolean checkServerCode(String code) {
      try {
        ThemisCloudServer server = fromCode(code);
        return server != null;
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * Decrypts the code with AES into a JSON object with optional keys type, url, user and pwd;
     * missing keys become null. Example: {"type":"Apache","url":"u","user":"x","pwd":"p"} gives
     * APACHE and the three-argument constructor, while the same JSON without "type" gives
     * NEXTCLOUD and the share constructor, and the user is dropped. A null or empty code shows a
     * dialog and returns null but leaves the stored settings alone.
     */
    public static ThemisCloudServer fromCode(String code) {

      try {

        if (code == null || "".equals(code)) {
          ThemisApplication.getInstance().getDialog().showErrorDialog("task.server.progress.setup-error");
          return null;
        }

        String server = CryptoUtilites.decryptAes(code);

        JSONObject json = new JSONObject(server);
        Type type = Type.NEXTCLOUD;
        String stype = json.has("type") ? json.getString("type") : null;
        if ("apache".equalsIgnoreCase(stype)) {
          type = Type.APACHE;
        }

        String url = json.has("url") ? json.getString("url") : null;
        String pwd = json.has("pwd") ? json.getString("pwd") : null;
        String user = json.has("user") ? json.getString("user") : null;

        // Throwing here, rather than returning, routes an empty URL through the catch block, so
        // the stored code is reset and the dialog shows the cause.
        if (url == null || "".equals(url)) {
          throw new IllegalArgumentException("Invalid code");
        }

        switch (type) {
          case APACHE:
            ThemisApplication.getLogger().info("created server of type APACHE/IIS");
            ThemisCloudServer apacheServer = new ThemisCloudServer(url, user, pwd);
            apacheServer.servercode = code;
            return apacheServer;
          case NEXTCLOUD:
          default:
            ThemisApplication.getLogger().info("created server of type NEXTCLOUD");
            ThemisCloudServer cloudServer = new ThemisCloudServer(url, pwd);
            cloudServer.servercode = code;
            return cloudServer;
        }

      } catch (Exception ex) {
        // the code carries the server credentials, so it is not written to the log
        ThemisApplication.getLogger().severe("Invalid server code");
        // reset invalid server code from settings
        ThemisApplication.getInstance().getSettings().setThemisServerCode("");
        ThemisApplication.getInstance().getDialog().showErrorDialog("task.server.progress.setup-error", ex);
        return null;
      }
    }

    public String getServerCode() {
      return servercode;
    }

    /**
     * Uses the project element's UUID as the folder name. When config.xml already exists, the info
     * comes from readProjectInfo (possibly the cached object) and is refreshed from the project;
     * otherwise new info is created. If checkProjectTitle is set and the titles differ, it returns
     * at once with the differs flag set, without creating folders or writing anything, so callers
     * must test that flag before going on.
     */
    public ThemisCloudProjectInfo uploadProjectInfo(ThemisProject project, boolean checkProjectTitle) throws IOException, JDOMException {
      if (!isServerAvailable()) {
        ThemisApplication.getLogger().severe("Server not availalbe, no connection");
      }

      String rootFolder = "projects";
      String projectUuid = project.getProjectElement().getUUIDasString();
      ThemisApplication.getLogger().info("uploading project info with project UUID " + projectUuid);
      String projectFolder = rootFolder + "/" + projectUuid;

      // Read existing ProjectInfo
      ThemisCloudProjectInfo projectInfo;
      if (webdav.hasFile(projectFolder, "config.xml")) {
        projectInfo = readProjectInfo(projectUuid);
        String serverProjectTitle = projectInfo.getTitle();
        String localProjectTitle = project.getProjectElement().getTitle();
        // String.equals is called on the local title, so a null title on the server counts as
        // different. Example: local "A" with server "B" returns early, while both "A" goes on to
        // update.
        if (checkProjectTitle && !localProjectTitle.equals(serverProjectTitle)) {
          projectInfo.setProjectTitleDiffers(true);
          return projectInfo;
        }
        projectInfo.updateProject(project);
      } else {
        projectInfo = ThemisCloudProjectInfo.createFromProject(project);
      }

      // Ensure that folders exist
      webdav.createFolder(new String[]{rootFolder,
              projectFolder,
              projectFolder + "/" + FOLDER_OPEN_JOBS,
              projectFolder + "/" + FOLDER_WORKING_JOBS,
              projectFolder + "/" + FOLDER_DONE_JOBS,
              projectFolder + "/" + FOLDER_IMPORTED_JOBS,
              projectFolder + "/" + FOLDER_DELETED_JOBS,
              projectFolder + "/" + FOLDER_DIFF,
              projectFolder + "/" + FOLDER_DATA
      });

      ThemisApplication.getLogger().info("project folders created");

      // Upload ProjectInfo
      updateProjectInfo(projectInfo);

      return projectInfo;
    }

    /**
     * Overwrites config.xml in the folder named by info's own UUID, then stores info as the cache,
     * so readProjectInfo afterwards returns this exact object. The connection check runs before
     * any write.
     */
    public void updateProjectInfo(ThemisCloudProjectInfo info) throws IOException, JDOMException {
      if (!isServerAvailable()) {
        throw new IOException("server not available");
      }
      String rootFolder = "projects";
      String projectUuid = info.getUuid();
      String projectFolder = rootFolder + "/" + projectUuid;

      ThemisApplication.getLogger().info("writing project info to server at " + projectFolder);

      // Upload ProjectInfo
      webdav.putString(info.toXml(), projectFolder, "config.xml");
      this.info = info;
    }

    /**
     * Removes the entire project folder, jobs and payloads included; a missing folder is a silent
     * no-op. The cached info is left as it is.
     */
    public void deleteProject(String projectUuid) throws IOException {
      if (!isServerAvailable()) {
        throw new IOException("server not available");
      }
      String projectFolder = "projects/" + projectUuid;
      if (webdav.hasFolder(projectFolder)) {
        webdav.deleteFolder("projects", projectUuid);
      }
    }

    /**
     * Contacts the server only while the cache is empty. A missing config.xml raises an
     * IOException instead of creating anything.
     */
    public ThemisCloudProjectInfo readProjectInfo(String projectUuid) throws IOException, JDOMException {
      if (info == null) {
        if (!isServerAvailable()) {
          throw new IOException("server not available");
        }

        String folder = "projects/" + projectUuid;
        // Check if project still exists on server
        if (!webdav.hasFile(folder, "config.xml")) {
          throw new IOException("Project missing on server");
        }

        String config = webdav.getString(folder, "config.xml");
        info = ThemisCloudProjectInfo.createFromXml(config);
        ThemisApplication.getLogger().info("project info read from server with project UUID " + projectUuid);
      }
      return info;
    }

    /**
     * Reports progress steps 1 to 6 and checks for cancellation between steps. A cancel after
     * uploadProjectInfo leaves config.xml written but without the new MD5 values, because those
     * are stored only at the end. A null handler is replaced by a default one, so the checks below
     * can call it unconditionally.
     */
    public void uploadProject(ThemisProject project, ProgressHandler ph) throws IOException, JDOMException {
      if (ph == null) {
        ph = new DefaultProgressHandler();
      }

      if (!isServerAvailable()) {
        throw new IOException("server not available");
      }

      project.getLogger().info("reading project UUID ...");

      String projectUuid = project.getProjectElement().getUUIDasString();
      String projectFolder = "projects/" + projectUuid;

      // create cloud info folders for project
      ph.progress("progress.server.update-project-info", 1);
      if (ph.isCancelled()) {
        return;
      }
      project.getLogger().info("uploading project info ...");
      // Passing false skips the title comparison, so a title mismatch never stops a full upload.
      ThemisCloudProjectInfo projectInfo = uploadProjectInfo(project, false);
      if (ph.isCancelled()) {
        return;
      }

      String md5Plan = projectInfo.getMd5Plan();
      String md5Template = projectInfo.getMd5Template();
      String md5Content = projectInfo.getMd5Content();

      boolean changed = false;

      // check if plans changed
      project.getLogger().info("checking plans ...");
      // The plan MD5 is taken from the file after saveToServer. When nothing changed, the stored
      // value is carried over unchanged.
      boolean plansChanged = didPlansChange(project, projectInfo);
      if (plansChanged) {
        ph.progress("progress.server.upload-plans", 2);
        project.getLogger().info("uploading plans ...");
        ThemisFile plans = preparePlans(project);
        plans.saveToServer(webdav, "plans.themis", true);
        md5Plan = plans.getMd5();
        changed = true;
      } else {
        project.getLogger().info("plans not changed!");
      }

      if (ph.isCancelled()) {
        return;
      }
      // check if templates changed

      project.getLogger().info("checking templates ...");
      // Same pattern as the plans step, for templates.
      boolean templatesChanged = didTemplatesChange(project, projectInfo);
      if (templatesChanged) {
        ph.progress("progress.server.upload-templates", 3);
        project.getLogger().info("uploading templates ...");
        ThemisFile templates = prepareTemplates();
        templates.saveToServer(webdav, "templates.themis", true);
        md5Template = templates.getMd5();
        changed = true;
      } else {
        project.getLogger().info("templates not changed!");
      }

      if (ph.isCancelled()) {
        return;
      }

      ph.progress("progress.server.upload-project", 4);

      project.getLogger().info("preparing project content ...");
      // Content is uploaded on every call. The MD5 comparison below only decides whether
      // config.xml has to be rewritten.
      ThemisFile content = prepareContentProject();
      content.setProgressHandler(ph);

      if (ph.isCancelled()) {
        return;
      }
      project.getLogger().info("uploading project content ...");
      content.saveToServer(webdav, "project.themis", true);
      if (ph.isCancelled()) {
        return;
      }

      // A missing stored MD5 counts as a change. Example: stored "abc" and new "abc" leaves
      // changed as the plan and template steps set it.
      if (projectInfo.getMd5Content() == null || !projectInfo.getMd5Content().equals(content.getMd5())) {
        md5Content = content.getMd5();
        changed = true;
      }

      ph.progress("progress.server.cleanup", 5);

      // remove and recreate DIFF folder
      String diffFolder = projectFolder + "/" + FOLDER_DIFF;
      project.getLogger().info("checking DIFF folder (" + diffFolder + ")");
      // Deleting and then recreating the folder leaves an empty diff folder after each full
      // upload, whether it existed before or not.
      if (webdav.hasFolder(diffFolder)) {
        project.getLogger().info("deleting DIFF folder (" + diffFolder + ")");
        webdav.deleteFolder(projectFolder, FOLDER_DIFF);
      }
      project.getLogger().info("recreating DIFF folder (" + diffFolder + ")");
      webdav.createFolder(new String[]{diffFolder});

      // if changed, update project info file
      if (changed) {
        // config.xml is rewritten only when at least one of the three MD5 values may have changed.
        ph.progress("progress.server.update-project-info", 6);
        project.getLogger().info("updating project info ...");
        projectInfo.updateMD5(md5Plan, md5Template, md5Content);
        updateProjectInfo(projectInfo);
      }

      project.getLogger().info("... project upload DONE");
    }

    /**
     * With no stored plan date, the answer is true, so the first upload always exports plans.
     * Otherwise it looks for plan elements edited after that date, ignoring trashed ones. Only if
     * none are found does it look for location elements flagged as buildings and edited after the
     * date. Example: one plan edited after the stored date returns true without running the second
     * search.
     */
    private boolean didPlansChange(ThemisProject project, ThemisCloudProjectInfo info) {
      boolean result = true;

      if (info.getDatePlan() != null) {
        Date date = info.getDatePlan();
        CmsBasicSearch search = new CmsBasicSearch(project, project.getUser(), "plan");
        search.addSelectMeta();
        search.addWhere("el.metalastedit", ">", Util.toSqlString(date, project.getTimeZone()));
        search.setIgnoreTrash();
        result = !search.search().getResult().isEmpty();

        if (!result) {
          CmsElement loc = project.getDefaultElement("location");

          search = new CmsBasicSearch(project, project.getUser(), "location");
          search.addSelectMeta();
          search.addSelectAttribute(loc.getAttribute("building"));
          search.addWhereBoolean("ele.building", true);
          search.addWhere("el.metalastedit", ">", Util.toSqlString(date, project.getTimeZone()));
          search.setIgnoreTrash();
          result = !search.search().getResult().isEmpty();
        }
      }
      return result;
    }

    /**
     * With no stored template date, the answer is true. Otherwise any location group, template or
     * icon element edited after that date returns true.
     */
    private boolean didTemplatesChange(ThemisProject project, ThemisCloudProjectInfo info) {
      boolean result = true;

      if (info.getDateTemplate() != null) {
        Date date = info.getDateTemplate();
        CmsBasicSearch search = new CmsBasicSearch(project, project.getUser(), new String[]{"locationgroup", "locationtemplate", "observationtemplate",
          "measuretemplate", "icon"});
        search.addSelectMeta();
        search.addWhere("el.metalastedit", ">", Util.toSqlString(date, project.getTimeZone()));
        result = !search.search().getResult().isEmpty();
      }
      return result;
    }

    /**
     * Buildings go in as content ids and plans as plan ids, so one file carries both.
     */
    private ThemisFile preparePlans(ThemisProject project) {
      ThemisFile themisFile = new ThemisFile();
      ArrayList<CmsElementSummary> buildings = project.getBuildings();
      for (CmsElementSummary ele : buildings) {
        themisFile.addContent(ele.getId());
      }
      ArrayList<CmsElementSummary> plans = project.getPlans();
      for (CmsElementSummary ele : plans) {
        themisFile.addPlan(ele.getId());
      }
      return themisFile;
    }

    /**
     * Starts an empty file typed TEMPLATE; which elements it writes is left to ThemisFile.
     */
    private ThemisFile prepareTemplates() {
      ThemisFile themisFile = new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
      return themisFile;
    }

    /**
     * Works on a copy so the application's own filter stays untouched. Triggers are switched off
     * on the copy before clearAll, and the element ids the copy then yields become the content,
     * together with all images and the key tables.
     */
    private ThemisFile prepareContentProject() {
      ThemisFile themisFile = new ThemisFile();
      // Assign all image fields
      themisFile.setWithAllImages();
      themisFile.setWithKeytables();
      // - filtered project elements

      ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
      filter.setTriggerEnabled(false); // disable triggers for copy!
      filter.clearAll(false, this);
      themisFile.addContent(filter.getFilteredElementIds());

      return themisFile;
    }

    /**
     * A Filter job takes observation ids from a copy of the current filter, with its criteria
     * kept. Any other job takes the observations currently selected in the project. Key tables are
     * not included here, unlike the full project content.
     */
    protected ThemisFile prepareContentJob(ThemisProject project, ThemisJob job) {
      ThemisFile themisFile = new ThemisFile();
      // Assign all image fields
      themisFile.setWithAllImages();

      if (job.getContent() == ThemisJob.Content.Filter) {
        ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();

        themisFile.addContent(filter.getFilteredObservationIds());

      } else {
        themisFile.addContent(project.getSelectionManager().getSelectedObservationIds());
      }
      return themisFile;
    }

    /**
     * Moves the payload from the data folder and the descriptor from the folder of the job's
     * current status into the deleted folder, payload first. Nothing is removed from the server.
     */
    public void deleteJob(String projectUuid, ThemisJob job) throws IOException {

      String fnData = job.uuid + ".themis";
      String fnJob = job.uuid + ".job";
      String subfolder = job.status.getServerFolder();
      String folder = "projects/" + projectUuid;

      webdav.moveFile(folder + "/" + FOLDER_DATA, fnData, folder + "/" + FOLDER_DELETED_JOBS);
      webdav.moveFile(folder + "/" + subfolder, fnJob, folder + "/" + FOLDER_DELETED_JOBS);
    }

    public ArrayList<ThemisJob> getDoneJobs(String projectUuid) throws IOException {
      return getJobsFromFolder(projectUuid, FOLDER_DONE_JOBS);
    }

    public ArrayList<ThemisJob> getOpenJobs(String projectUuid) throws IOException {
      return getJobsFromFolder(projectUuid, FOLDER_OPEN_JOBS);
    }

    public ArrayList<ThemisJob> getWorkingJobs(String projectUuid) throws IOException {
      return getJobsFromFolder(projectUuid, FOLDER_WORKING_JOBS);
    }

    public ArrayList<ThemisJob> getDeletedJobs(String projectUuid) throws IOException {
      return getJobsFromFolder(projectUuid, FOLDER_DELETED_JOBS);
    }

    /**
     * Lists the descriptor folder and the data folder once each. For each name ending in ".job"
     * (any case), the job UUID is the text before the first underscore, or else before the first
     * dot. Example: "42_x.job" and "42.job" both give "42". A job is returned only if "42.themis"
     * exists in the data folder. A descriptor that fails to read shows an error and is skipped,
     * while a failed listing throws.
     */
    public ArrayList<ThemisJob> getJobsFromFolder(String projectUuid, String subfolder) throws IOException {
      ArrayList<ThemisJob> jobs = new ArrayList<>();
      ArrayList<String> filenamesJob = new ArrayList<>();
      ArrayList<String> filenamesData = new ArrayList<>();
      String baseurl = "projects/" + projectUuid + "/" + subfolder;
      filenamesJob.addAll(webdav.getFilenames(baseurl, null));
      filenamesData.addAll(webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_DATA, null));

      for (String fn : filenamesJob) {
        if (fn.toLowerCase().endsWith(".job")) {
          // read XML
          try {
            String jobUUID;
            if (fn.contains("_")) {
              jobUUID = fn.substring(0, fn.indexOf("_"));
            } else {
              jobUUID = fn.substring(0, fn.indexOf("."));
            }
            if (filenamesData.contains(jobUUID + ".themis")) {
              String xml = webdav.getString(baseurl, fn);
              ThemisJob job = new ThemisJob(jobUUID);
              job.fromXml(xml);
              jobs.add(job);
            }
          } catch (IOException | JDOMException ex) {
            ThemisUtil.showError("Fehler beim Auslesen des Jobs", ex);
          }
        }
      }
      return jobs;
    }

    /**
     * Downloads the payload into the project's temp location, loads it and then deletes the temp
     * file. The descriptor stays where it is; moveJobFromDoneToImported moves it.
     */
    public ThemisFile importJob(ThemisProject project, ThemisJob job) throws IOException, JDOMException {

      String fnData = job.getUuid() + ".themis";
      String projectUuid = project.getProjectElement().getUUIDasString();
      String folder = "projects/" + projectUuid;

      File tempFolder = project.getTempfileLocation();
      File targetFile = new File(tempFolder, fnData);
      webdav.getFile(folder + "/" + FOLDER_DATA, fnData, targetFile);
      ThemisFile themisFile = new ThemisFile();
      themisFile.loadFromFile(targetFile, false);
      targetFile.delete();

      return themisFile;
    }

    /**
     * Moves only the descriptor, found by the job's file name, from done to imported. The payload
     * stays in the data folder.
     */
    public void moveJobFromDoneToImported(ThemisProject project, ThemisJob job) throws IOException {

      String projectUuid = project.getProjectElement().getUUIDasString();
      String folder = "projects/" + projectUuid;
      webdav.moveFile(folder + "/" + FOLDER_DONE_JOBS, job.getFilename(), folder + "/" + FOLDER_IMPORTED_JOBS);
    }

    /**
     * Needs config.xml on the server, since readProjectInfo throws without it. Plans and templates
     * are written to temp files and uploaded only when their MD5 differs from the stored one, and
     * the stored content MD5 is kept. The payload and the descriptor are then uploaded to the data
     * and open folders.
     */
    public void uploadJob(ThemisProject project, ThemisJob job) throws IOException, JDOMException {

      String projectUuid = project.getProjectElement().getUUIDasString();
      String projectFolder = "projects/" + projectUuid;

      ThemisCloudProjectInfo projectInfo = readProjectInfo(projectUuid);
      String md5Plan = projectInfo.getMd5Plan();
      String md5Template = projectInfo.getMd5Template();

      boolean changed = false;

      // check if plans changed
      boolean plansChanged = didPlansChange(project, projectInfo);
      if (plansChanged) {

        ThemisFile plans = preparePlans(project);
        File plansFile = plans.saveToTempFile("plans.themis");

        // Date and hash must both show a change. Example: a newer plan edit that leaves the
        // exported file's MD5 equal to the stored one uploads nothing and leaves changed false.
        if (projectInfo.getMd5Plan() == null || !projectInfo.getMd5Plan().equals(plans.getMd5())) {
          webdav.putFile(projectFolder, plansFile);
          md5Plan = plans.getMd5();
          changed = true;
        }
      }

      // check if templates changed
      boolean templatesChanged = didTemplatesChange(project, projectInfo);
      if (templatesChanged) {

        ThemisFile templates = prepareTemplates();
        File templatesFile = templates.saveToTempFile("templates.themis");
        if (projectInfo.getMd5Template() == null || !projectInfo.getMd5Template().equals(templates.getMd5())) {
          webdav.putFile(projectFolder, templatesFile);
          md5Template = templates.getMd5();
          changed = true;
        }
      }

      // if changed, update project info file
      if (changed) {
        projectInfo.updateMD5(md5Plan, md5Template, projectInfo.getMd5Content());
        updateProjectInfo(projectInfo);
      }

      ThemisFile content = prepareContentJob(project, job);
      File jobFile = content.saveToTempFile(job.getUuid() + ".themis");

      // upload job content to data folder
      webdav.putFile(projectFolder + "/" + FOLDER_DATA, jobFile);

      // upload job xml+info to open jobs folder
      webdav.putString(job.toXml(), projectFolder + "/" + FOLDER_OPEN_JOBS, job.getUuid() + ".job");
    }

    /**
     * Always writes the descriptor to the open folder, whatever the job's current status is.
     */
    public void updateJobInfo(ThemisProject project, ThemisJob job) throws IOException {
      String projectUuid = project.getProjectElement().getUUIDasString();
      String projectFolder = "projects/" + projectUuid;

      // upload job xml+info to open jobs folder
      webdav.putString(job.toXml(), projectFolder + "/" + FOLDER_OPEN_JOBS, job.getUuid() + ".job");

    }

    public void deleteJobData(ThemisProject project, ThemisJob job) {

    }

    /**
     * Performs a live connection check on every call; most of the server methods above run it
     * before doing anything else.
     */
    public boolean isServerAvailable() {
      return webdav.checkServerConnection();
    }

// ---------  Getter ------------
    public String getUrl() {
      // Prefers the share URL and falls back to the plain URL when the connection was built with
      // explicit credentials.
      String url = webdav.getShareUrl();
      return url == null ? webdav.getUrl() : url;
    }

    public String getUser() {
      return webdav.getUser();
    }

    public String getPassword() {
      return webdav.getPwd();
    }

    /**
     * Returns the WebDAV object's own type string, not a value of the Type enum.
     */
    public String getTypeAsString() {
      return webdav.getType();
    }
}

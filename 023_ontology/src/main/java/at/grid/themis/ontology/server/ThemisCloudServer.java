/*
 * Keeps a project's copy on a WebDAV share in step with the local project, with every call going
 * through one NextCloudWebDAV client built by a constructor or by fromCode. fromCode decrypts a
 * server code into a JSON connection description. Each project lives under projects/<uuid>, which
 * holds config.xml, the plans, templates and project .themis files, and the job subfolders named
 * by the constants. Uploads write or refresh config.xml first, then push plans, templates and
 * content, and send plans and templates again only when local elements were edited after the dates
 * recorded in that info. Jobs move between status subfolders as .job XML files, each paired with a
 * <uuid>.themis data file in the data folder, and the project info last written or read is cached
 * for readProjectInfo.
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

import com.github.sardine.DavResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.jdom.JDOMException;
import org.json.JSONObject;
import org.openide.util.Exceptions;

public class ThemisCloudServer {

    /**
     * Subfolder names under each projects/<uuid> folder; uploadProjectInfo creates these along
     * with FOLDER_DIFF and FOLDER_DATA, and a job's .job file lives in one of the job folders
     * depending on its state.
     */
    public static final String FOLDER_OPEN_JOBS = "jobs-open";
    public static final String FOLDER_WORKING_JOBS = "jobs-working";
    public static final String FOLDER_DONE_JOBS = "jobs-done";

    public static final String FOLDER_IMPORTED_JOBS = "jobs-imported";
    public static final String FOLDER_DELETED_JOBS = "jobs-deleted";

    /**
     * FOLDER_DIFF is deleted and recreated empty at the end of every full uploadProject;
     * FOLDER_DATA holds the <uuid>.themis data file of every job.
     */
    public static final String FOLDER_DIFF = "project-diff";
    public static final String FOLDER_DATA = "data";

    public enum Permission {
        OPEN,
        USER
    }

    /**
     * Picked in fromCode from the JSON "type" key: "apache" in any letter case selects APACHE, and
     * any other value, or no key at all, gives NEXTCLOUD.
     */
    public enum Type {
        NEXTCLOUD,
        APACHE
    }

    /**
     * The single connection; no method reaches the server any other way.
     */
    private final NextCloudWebDAV webdav;
    /**
     * Holds only one project's info at a time, so asking readProjectInfo for a different uuid
     * replaces it with a fresh read.
     */
    private ThemisCloudProjectInfo info;
    /**
     * Set only by fromCode, so it stays null for instances built directly with a constructor.
     */
    private String servercode;

    /**
     * Share-link form, with a URL and password but no user name; fromCode uses it for NEXTCLOUD
     * codes.
     */
    public ThemisCloudServer(String shareUrl, String pwd) {
        webdav = NextCloudWebDAV.fromShareUrl(shareUrl, pwd);
    }

    /**
     * Account form with user and password; fromCode uses it for APACHE codes.
     */
    public ThemisCloudServer(String url, String user, String pwd) {
        webdav = new NextCloudWebDAV(url, user, pwd);
    }

    /**
     * True only when fromCode returns an instance; a bad code still triggers fromCode's side
     * effects, the error dialog and the reset of the stored server code.
     */
    public static boolean checkServerCode(String code) {
        try {
            ThemisCloudServer s = fromCode(code);
            return (s != null);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null or empty code shows a setup error and returns null. Otherwise the code is
     * AES-decrypted and parsed as a JSON object whose optional keys type, url, pwd and user are
     * read, with a missing key giving null. A missing or empty url, a failed decryption or a JSON
     * error all reach the catch, which logs, sets the stored server code to empty, shows an error
     * dialog and returns null. On success the code is kept on the instance for getServerCode.
     */
    public static ThemisCloudServer fromCode(String code) {
        try {
            if (code == null || "".equals(code)) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("task.server.progress.setup-error");
                return null;
            }
            String server = CryptoUtilites.decryptAes(code);

            JSONObject o = new JSONObject(server);
            Type type = Type.NEXTCLOUD;
            String stype = o.has("type") ? o.getString("type") : null;
            if ("apache".equalsIgnoreCase(stype)) {
                type = Type.APACHE;
            }
            String url = o.has("url") ? o.getString("url") : null;
            String pwd = o.has("pwd") ? o.getString("pwd") : null;
            String user = o.has("user") ? o.getString("user") : null;

            if (url == null || "".equals(url)) {
                throw new IllegalArgumentException("Invalid code");
            }

            // A code that decrypts to an object with type "Apache" plus url, user and pwd takes
            // the account branch; one without type takes the share-link branch, where a given user
            // is ignored.
            switch (type) {
                case APACHE:
                    ThemisApplication.getLogger().info("created server of type APACHE/IIS");
                    ThemisCloudServer s1 = new ThemisCloudServer(url, user, pwd);
                    s1.servercode = code;
                    return s1;
                case NEXTCLOUD:
                default:
                    ThemisApplication.getLogger().info("created server of type NEXTCLOUD");
                    ThemisCloudServer s = new ThemisCloudServer(url, pwd);
                    s.servercode = code;
                    return s;
            }
        } catch (Exception ex) {
            ThemisApplication.getLogger().severe("Invalid server code");
            ThemisApplication.getInstance().getSettings().setThemisServerCode("");
            ThemisApplication.getInstance().getDialog().showErrorDialog("task.server.progress.setup-error", ex);
        }
        return null;
    }

    public String getServerCode() {
        return servercode;
    }

    /**
     * Creates config.xml from the project when it is absent, or refreshes the existing info with
     * updateProject. When checkProjectTitle is true and the server title differs from the local
     * one, nothing is written and the server info comes back flagged through
     * setProjectTitleDiffers so the caller can decide. Otherwise all project subfolders are
     * created and the info is written and cached through updateProjectInfo. A failed connection
     * check here is only logged and does not throw by itself.
     */
    public ThemisCloudProjectInfo uploadProjectInfo(ThemisProject project, boolean checkProjectTitle) throws IOException, JDOMException {
        if (!isServerAvailable()) {
            ThemisApplication.getLogger().severe("Server not availalbe, no connection");
        }
        String rootFolder = "projects";
        String projectUuid = project.getProjectElement().getUUIDasString();
        ThemisApplication.getLogger().info("uploading project info with project UUID " + projectUuid);

        String projectFolder = rootFolder + "/" + projectUuid;
        ThemisCloudProjectInfo i;
        if (webdav.hasFile(projectFolder, "config.xml")) {
            // readProjectInfo may answer from the cache when it already holds this uuid, so the
            // title compared can be the one in memory rather than a fresh server read.
            i = readProjectInfo(projectUuid);
            String serverProjectTitle = i.getTitle();
            String localProjectTitle = project.getProjectElement().getTitle();
            if (checkProjectTitle && !localProjectTitle.equals(serverProjectTitle)) {
                i.setProjectTitleDiffers(true);
                return i;
            }
            i.updateProject(project);
        } else {
            i = ThemisCloudProjectInfo.createFromProject(project);
        }

        // Folders are listed parent first: projects, then the project folder, then its subfolders.
        webdav.createFolder(
                rootFolder,
                projectFolder,
                projectFolder + "/" + FOLDER_OPEN_JOBS,
                projectFolder + "/" + FOLDER_WORKING_JOBS,
                projectFolder + "/" + FOLDER_DONE_JOBS,
                projectFolder + "/" + FOLDER_IMPORTED_JOBS,
                projectFolder + "/" + FOLDER_DELETED_JOBS,
                projectFolder + "/" + FOLDER_DIFF,
                projectFolder + "/" + FOLDER_DATA
        );
        ThemisApplication.getLogger().info("project folders created");

        updateProjectInfo(i);
        return i;
    }

    /**
     * Writes the XML form of info as projects/<uuid>/config.xml after a connection check that
     * throws IOException. The cache is replaced only after the write returns, so a failed write
     * leaves the previous cached info in place.
     */
    public void updateProjectInfo(ThemisCloudProjectInfo info) throws IOException, JDOMException {
        if (!isServerAvailable()) {
            throw new IOException("server not available");
        }
        String rootFolder = "projects";
        String projectFolder = rootFolder + "/" + info.getUuid();
        ThemisApplication.getLogger().info("writing project info to server at " + projectFolder);
        webdav.putString(info.toXml(), projectFolder, "config.xml");
        this.info = info;
    }

    /**
     * A project folder that does not exist is not an error; the method just returns.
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
     * Once info is set, whether by this method or by updateProjectInfo, it is returned without
     * contacting the server as long as it belongs to the requested projectUuid.
     */
    public ThemisCloudProjectInfo readProjectInfo(String projectUuid) throws IOException, JDOMException {
        // On a miss the connection is checked, config.xml must exist or an IOException is thrown,
        // and the parsed result replaces the cache even if it belonged to another project.
        if (info == null || !projectUuid.equals(info.getUuid())) {
            if (!isServerAvailable()) {
                throw new IOException("server not available");
            }
            String folder = "projects/" + projectUuid;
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
     * Unlike readProjectInfo, this always reads config.xml from the server and never reads or sets
     * the cache. It also attaches the resource details that getFileDetails returns with the
     * "themis" argument for the project folder and its data folder. These are merged into one map,
     * where a data-folder entry replaces a project-folder entry with the same key.
     * getProjectsOnServer calls it once per project.
     */
    public ThemisCloudProjectInfo getProjectInfo(String projectUuid) throws IOException, JDOMException {
        if (!isServerAvailable()) {
            throw new IOException("server not available");
        }
        String folder = "projects/" + projectUuid;
        if (!webdav.hasFile(folder, "config.xml")) {
            throw new IOException("Project missing on server");
        }
        String config = webdav.getString(folder, "config.xml");
        ThemisCloudProjectInfo i = ThemisCloudProjectInfo.createFromXml(config);

        HashMap<String, DavResource> fileDetails = webdav.getFileDetails(folder, "themis");
        fileDetails.putAll(webdav.getFileDetails(folder + "/data", "themis"));

        i.setFileDetails(fileDetails);
        ThemisApplication.getLogger().info("project info read from server with project UUID " + projectUuid);
        return i;
    }

    /**
     * Fetches plans.themis, project.themis and templates.themis into folder and each file listed
     * in the server data folder into folder/data, creating both local folders first. A failure
     * while listing or fetching one of the three main files stops the method with false, and a
     * failed data file also gives false. A null handler is replaced with a default one.
     */
    public boolean downloadProject(String projectUuid, File folder, ProgressHandler ph) {
        ProgressHandler phLocal = ph == null ? new DefaultProgressHandler() : ph;
        phLocal.progress("Prüfe den Server ...");

        folder.mkdirs();
        File datafolder = new File(folder, "data");
        datafolder.mkdirs();
        // A one-element array, because the lambda below cannot assign a plain local boolean.
        boolean[] complete = {true};

        try {
            HashMap<String, DavResource> fileDetails = webdav.getFileDetails("projects/" + projectUuid, "themis");

            ArrayList<String> filenames = webdav.getFilenames("projects/" + projectUuid + "/data");
            // The total is one step per data file plus four fixed steps, so 10 data files give a
            // total of 14.
            phLocal.switchToDeterminate(filenames.size() + 3 + 1);
            phLocal.increaseProgress(1);

            phLocal.progress("Pläne laden...");
            webdav.getFile("projects/" + projectUuid, "plans.themis", folder);
            phLocal.increaseProgress(1);

            phLocal.progress("Projektdaten laden...");
            webdav.getFile("projects/" + projectUuid, "project.themis", folder);
            phLocal.increaseProgress(1);

            phLocal.progress("Vorlagen laden...");
            webdav.getFile("projects/" + projectUuid, "templates.themis", folder);

            phLocal.progress("Begehungen laden...");
            // A failed file download is printed and skipped; the remaining files are still
            // fetched, and the result is false.
            filenames.stream().forEach(fn -> {
                try {
                    phLocal.increaseProgress(1);
                    webdav.getFile("projects/" + projectUuid + "/data", fn, datafolder);
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                    complete[0] = false;
                }
            });
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        }
        return complete[0];
    }

    /**
     * Calls the three-argument form with forceUpdate false, so plans and templates are sent only
     * when detected as changed.
     */
    public void uploadProject(ThemisProject project, ProgressHandler ph) throws IOException, JDOMException {
        uploadProject(project, false, ph);
    }

    /**
     * Order of work: refresh config.xml without the title check, send plans and templates when
     * changed or forced, always send the project content, reset the diff folder, and rewrite
     * config.xml with new MD5 values only if something changed. The handler is polled for
     * cancellation between steps. A cancel returns silently, leaving on the server whatever was
     * already sent and config.xml as written in the first step. Progress is reported as steps 1 to
     * 6.
     */
    public void uploadProject(ThemisProject project, boolean forceUpdate, ProgressHandler ph) throws IOException, JDOMException {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        if (!isServerAvailable()) {
            throw new IOException("server not available");
        }

        project.getLogger().info("reading project UUID ...");
        String projectUuid = project.getProjectElement().getUUIDasString();
        String projectFolder = "projects/" + projectUuid;

        ph.progress("progress.server.update-project-info", 1);
        if (ph.isCancelled()) {
            return;
        }
        project.getLogger().info("uploading project info ...");
        ThemisCloudProjectInfo i = uploadProjectInfo(project, false);

        if (ph.isCancelled()) {
            return;
        }

        // These start as the server's recorded values; each branch that uploads replaces only its
        // own value, and all three reach updateMD5 at the end.
        String md5Plan = i.getMd5Plan();
        String md5Template = i.getMd5Template();
        String md5Content = i.getMd5Content();
        boolean changed = false;

        project.getLogger().info("checking plans ...");
        boolean plansChanged = didPlansChange(project, i);
        // forceUpdate sends plans even when the date check finds no later edits; with no recorded
        // plan date the check itself already returns true.
        if (!plansChanged && !forceUpdate) {
            project.getLogger().info("plans not changed!");
        } else {
            ph.progress("progress.server.upload-plans", 2);
            project.getLogger().info("uploading plans ...");
            ThemisFile plans = preparePlans(project);
            plans.saveToServer(webdav, "plans.themis", true);
            md5Plan = plans.getMd5();
            changed = true;
        }

        if (ph.isCancelled()) {
            return;
        }

        project.getLogger().info("checking templates ...");
        boolean templatesChanged = didTemplatesChange(project, i);
        if (!templatesChanged && !forceUpdate) {
            project.getLogger().info("templates not changed!");
        } else {
            ph.progress("progress.server.upload-templates", 3);
            project.getLogger().info("uploading templates ...");
            // Templates are not tied to the project argument; prepareTemplates builds the file
            // from its content type alone.
            ThemisFile templates = prepareTemplates();
            templates.saveToServer(webdav, "templates.themis", true);
            md5Template = templates.getMd5();
            changed = true;
        }

        if (ph.isCancelled()) {
            return;
        }

        ph.progress("progress.server.upload-project", 4);
        project.getLogger().info("preparing project content ...");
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

        // Content is always sent but counts as a change only when no MD5 is recorded or the new
        // MD5 differs. For example, with plans, templates and content all unchanged, changed stays
        // false and config.xml is not rewritten.
        if (i.getMd5Content() == null || !i.getMd5Content().equals(content.getMd5())) {
            md5Content = content.getMd5();
            changed = true;
        }

        ph.progress("progress.server.cleanup", 5);
        // Deleting and then recreating the folder leaves the diff folder present and empty after
        // every completed upload.
        String diffFolder = projectFolder + "/" + FOLDER_DIFF;
        project.getLogger().info("checking DIFF folder (" + diffFolder + ")");
        if (webdav.hasFolder(diffFolder)) {
            project.getLogger().info("deleting DIFF folder (" + diffFolder + ")");
            webdav.deleteFolder(projectFolder, FOLDER_DIFF);
        }
        project.getLogger().info("recreating DIFF folder (" + diffFolder + ")");
        webdav.createFolder(diffFolder);

        if (changed) {
            ph.progress("progress.server.update-project-info", 6);
            project.getLogger().info("updating project info ...");
            i.updateMD5(md5Plan, md5Template, md5Content);
            updateProjectInfo(i);
        }
        project.getLogger().info("... project upload DONE");
    }

    /**
     * With no recorded plan date the answer is true. Otherwise it first searches for plan elements
     * outside the trash whose last-edit time is after that date. Only if none are found does it
     * search location elements whose building attribute is true and that were edited after the
     * date. Any hit gives true, and the date is formatted as SQL in the project's time zone.
     */
    private boolean didPlansChange(ThemisProject project, ThemisCloudProjectInfo info) {
        boolean result = true;
        if (info.getDatePlan() != null) {
            Date date = info.getDatePlan();

            CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "plan");
            s.addSelectMeta();
            s.addWhere("el.metalastedit", ">", Util.toSqlString(date, project.getTimeZone()));
            s.setIgnoreTrash();
            result = !s.search().getResult().isEmpty();

            if (!result) {
                CmsElement loc = project.getDefaultElement("location");
                s = new CmsBasicSearch(project, project.getUser(), "location");
                s.addSelectMeta();
                s.addSelectAttribute(loc.getAttribute("building"));
                s.addWhereBoolean("ele.building", true);
                s.addWhere("el.metalastedit", ">", Util.toSqlString(date, project.getTimeZone()));
                s.setIgnoreTrash();
                result = !s.search().getResult().isEmpty();
            }
        }
        return result;
    }

    /**
     * True when no template date is recorded; otherwise true when any element of the five listed
     * types has a last-edit time after that date.
     */
    private boolean didTemplatesChange(ThemisProject project, ThemisCloudProjectInfo info) {
        boolean result = true;
        if (info.getDateTemplate() != null) {
            Date date = info.getDateTemplate();

            CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), new String[]{"locationgroup", "locationtemplate", "observationtemplate", "measuretemplate", "icon"});
            s.addSelectMeta();
            s.addWhere("el.metalastedit", ">", Util.toSqlString(date, project.getTimeZone()));
            result = !s.search().getResult().isEmpty();
        }
        return result;
    }

    /**
     * Buildings go in as content and plans as plan entries, both by element id, in a file marked
     * specific.
     */
    private ThemisFile preparePlans(ThemisProject project) {
        ThemisFile tf = new ThemisFile();
        tf.setAsSpecific();

        ArrayList<CmsElementSummary> buildings = project.getBuildings();
        for (CmsElementSummary ele : buildings) {
            tf.addContent(ele.getId());
        }
        ArrayList<CmsElementSummary> plans = project.getPlans();
        for (CmsElementSummary ele : plans) {
            tf.addPlan(ele.getId());
        }
        return tf;
    }

    /**
     * Only the TEMPLATE content type is set; no element ids are added.
     */
    private ThemisFile prepareTemplates() {
        return new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
    }

    /**
     * Besides images, project, settings and key tables, the element ids come from the object
     * returned by getCopy, with triggers disabled before clearAll is run on it.
     */
    private ThemisFile prepareContentProject() {
        ThemisFile tf = new ThemisFile();
        tf.setAsSpecific();
        tf.setWithImages();
        tf.setWithProject();
        tf.setWithSettings();
        tf.setWithKeytables();

        ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
        filter.setTriggerEnabled(false);
        filter.clearAll(false, this);
        tf.addContent(filter.getFilteredElementIds());

        return tf;
    }

    /**
     * Includes images; the observation ids come from the filter's result when the job content is
     * Filter, and from the current selection otherwise.
     */
    protected ThemisFile prepareContentJob(ThemisProject project, ThemisJob job) {
        ThemisFile tf = new ThemisFile();
        tf.setAsSpecific();
        tf.setWithImages();

        if (job.getContent() == ThemisJob.Content.Filter) {
            ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
            tf.addContent(filter.getFilteredObservationIds());
        } else {
            tf.addContent(project.getSelectionManager().getSelectedObservationIds());
        }
        return tf;
    }

    /**
     * Both the data file, taken from data, and the <uuid>.job file, taken from the folder of the
     * job's current status, go to jobs-deleted. If the first move throws, the second is not tried.
     */
    public void deleteJob(String projectUuid, ThemisJob job) throws IOException {
        String fnData = job.uuid + ".themis";
        String fnJob = job.uuid + ".job";

        String subfolder = job.status.getServerFolder();
        String folder = "projects/" + projectUuid;

        webdav.moveFile(folder + "/" + FOLDER_DATA, fnData, folder + "/" + FOLDER_DELETED_JOBS);
        webdav.moveFile(folder + "/" + subfolder, fnJob, folder + "/" + FOLDER_DELETED_JOBS);
    }

    /**
     * This and the next three methods each list the jobs of one status folder through
     * getJobsFromFolder.
     */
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
     * Each file ending in .job, in any letter case, gives a uuid: the part before the first
     * underscore, or else before the first dot. For example, "ab12_v2.job" and "ab12.job" both
     * give "ab12". Its XML is parsed into a ThemisJob, and a read or parse error shows an error
     * and skips only that file. A failure while listing either folder is passed to the caller.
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
                String xml;
                try {
                    String jobUUID;
                    if (fn.contains("_")) {
                        jobUUID = fn.substring(0, fn.indexOf("_"));
                    } else {
                        jobUUID = fn.substring(0, fn.indexOf("."));
                    }
                    // only jobs whose data file exists are listed
                    if (filenamesData.contains(jobUUID + ".themis")) {
                        xml = webdav.getString(baseurl, fn);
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
     * The data file is downloaded to the project's temp location, loaded into a ThemisFile, and
     * the local copy is then deleted. The server copy and the .job file stay where they are.
     */
    public ThemisFile importJob(ThemisProject project, ThemisJob job) throws IOException, JDOMException {
        String fnData = job.getUuid() + ".themis";
        String projectUuid = project.getProjectElement().getUUIDasString();
        String folder = "projects/" + projectUuid;

        File fld = project.getTempfileLocation();
        File targetFile = new File(fld, fnData);
        webdav.getFile(folder + "/" + FOLDER_DATA, fnData, targetFile);

        ThemisFile tf = new ThemisFile();
        tf.loadFromFile(targetFile, false);
        targetFile.delete();
        return tf;
    }

    /**
     * Moves only the .job file, by the job's own getFilename, from jobs-done to jobs-imported; the
     * data file stays in data.
     */
    public void moveJobFromDoneToImported(ThemisProject project, ThemisJob job) throws IOException {
        String projectUuid = project.getProjectElement().getUUIDasString();
        String folder = "projects/" + projectUuid;
        webdav.moveFile(folder + "/" + FOLDER_DONE_JOBS, job.getFilename(), folder + "/" + FOLDER_IMPORTED_JOBS);
    }

    /**
     * Brings plans and templates up to date much as uploadProject does, but writes temp files and
     * uploads one only when its date check fires and its MD5 is missing or differs from the
     * recorded one. config.xml is rewritten only if something was uploaded, and it keeps the
     * recorded content MD5. The data file goes into data before the .job file goes into jobs-open,
     * so getJobsFromFolder never meets this .job without its data file.
     */
    public void uploadJob(ThemisProject project, ThemisJob job) throws IOException, JDOMException {
        String projectUuid = project.getProjectElement().getUUIDasString();
        String projectFolder = "projects/" + projectUuid;

        // May be the cached info when it already holds this project.
        ThemisCloudProjectInfo i = readProjectInfo(projectUuid);
        String md5Plan = i.getMd5Plan();
        String md5Template = i.getMd5Template();
        boolean changed = false;

        boolean plansChanged = didPlansChange(project, i);
        if (plansChanged) {
            ThemisFile plans = preparePlans(project);
            File plansFile = plans.saveToTempFile("plans.themis");
            if (i.getMd5Plan() == null || !i.getMd5Plan().equals(plans.getMd5())) {
                webdav.putFile(projectFolder, plansFile);
                md5Plan = plans.getMd5();

                changed = true;
            }
        }

        boolean templatesChanged = didTemplatesChange(project, i);
        if (templatesChanged) {
            ThemisFile templates = prepareTemplates();
            File templatesFile = templates.saveToTempFile("templates.themis");
            if (i.getMd5Template() == null || !i.getMd5Template().equals(templates.getMd5())) {
                webdav.putFile(projectFolder, templatesFile);
                md5Template = templates.getMd5();

                changed = true;
            }
        }

        if (changed) {
            i.updateMD5(md5Plan, md5Template, i.getMd5Content());
            updateProjectInfo(i);
        }

        ThemisFile content = prepareContentJob(project, job);
        File jobFile = content.saveToTempFile(job.getUuid() + ".themis");
        webdav.putFile(projectFolder + "/" + FOLDER_DATA, jobFile);
        webdav.putString(job.toXml(), projectFolder + "/" + FOLDER_OPEN_JOBS, job.getUuid() + ".job");
    }

    /**
     * Always writes the job as <uuid>.job in jobs-open, whatever status folder the job is in.
     */
    public void updateJobInfo(ThemisProject project, ThemisJob job) throws IOException {
        String projectUuid = project.getProjectElement().getUUIDasString();
        String projectFolder = "projects/" + projectUuid;
        webdav.putString(job.toXml(), projectFolder + "/" + FOLDER_OPEN_JOBS, job.getUuid() + ".job");
    }

    public void deleteJobData(ThemisProject project, ThemisJob job) {
    }

    /**
     * Every method guarded by this makes a connection check through the client before its own
     * work.
     */
    public boolean isServerAvailable() {
        return webdav.checkServerConnection();
    }

    /**
     * Uses the share URL when one is set, and otherwise the plain URL, as with account-based
     * servers.
     */
    public String getUrl() {
        String url = webdav.getShareUrl();
        return (url == null ? webdav.getUrl() : url);
    }

    public String getUser() {
        return webdav.getUser();
    }

    public String getPassword() {
        return webdav.getPwd();
    }

    public String getTypeAsString() {
        return webdav.getType();
    }

    /**
     * Reads getProjectInfo for each entry under projects. The first failure is printed and ends
     * the loop, so the list then holds only the projects read before it.
     */
    public ArrayList<ThemisCloudProjectInfo> getProjectsOnServer(ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ArrayList<ThemisCloudProjectInfo> projects = new ArrayList<>();
        try {
            ph.progress("Prüfe Server ...");
            ArrayList<String> filenames = webdav.getFilenames("projects");
            ph.switchToDeterminate(filenames.size() + 1);
            for (String fn : filenames) {
                ph.increaseProgress(1);
                ThemisCloudProjectInfo pi = getProjectInfo(fn);
                ph.progress("... " + pi.getTitle() + " geladen");
                projects.add(pi);
            }
        } catch (IOException | JDOMException ex) {
            Exceptions.printStackTrace(ex);
        }
        return projects;
    }

    /**
     * Counts the entries in the data folder; a listing error is printed and gives 0, so 0 can also
     * mean failure.
     */
    public int getDataCount(String projectUuid) {
        try {
            return webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_DATA).size();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return 0;
    }

    /**
     * Counts the entries in jobs-done; as with getDataCount, a listing error also gives 0.
     */
    public int getDoneJobsCount(String projectUuid) {
        try {
            return webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_DONE_JOBS).size();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return 0;
    }
}

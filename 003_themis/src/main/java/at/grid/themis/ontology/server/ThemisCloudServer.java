/*
 * Mirrors local projects to a WebDAV server under "projects/<uuid>" and exchanges work jobs with
 * it. A server object is built from an encrypted connection code (fromCode) or from a URL and
 * credentials, and all remote IO goes through its single webdav client. Bundle uploads compare the
 * stored project info (dates and MD5 hashes in config.xml) with local last-edit times to decide
 * which .themis files to rewrite, then write config.xml again; readProjectInfo and
 * updateProjectInfo share the cached info field. Jobs are a "<uuid>.job" XML in a status folder
 * plus "<uuid>.themis" data in the data folder, moved between folders as their status changes.
 * Upload methods clear the selection manager's current event while working and restore it when
 * they finish or are cancelled.
 */
package at.grid.themis.ontology.server;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.fx.dialogs.InvalidJreFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileImportSummary;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.CryptoUtilites;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import at.grid.webdav.NextCloudWebDAV;

import com.github.sardine.DavResource;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONObject;

public class ThemisCloudServer {

    /**
     * Subfolders of each "projects/<uuid>" folder; uploadProjectInfo creates all of them, and a
     * job descriptor moves between the five job folders while its data stays in FOLDER_DATA.
     */
    public static final String FOLDER_OPEN_JOBS = "jobs-open", FOLDER_WORKING_JOBS = "jobs-working", FOLDER_DONE_JOBS = "jobs-done",FOLDER_IMPORTED_JOBS = "jobs-imported",FOLDER_DELETED_JOBS = "jobs-deleted";
    public static final String FOLDER_DIFF = "project-diff";
    public static final String FOLDER_DATA = "data";
    
    public enum Permission {OPEN, USER}
    /**
     * Chosen in fromCode from the decoded "type" key: only "apache", in any letter case, gives
     * APACHE, and a missing or different value gives NEXTCLOUD.
     */
    public enum Type {NEXTCLOUD, APACHE}

    /**
     * Every server read, write, move and listing in this class goes through this one client.
     */
    private final NextCloudWebDAV webdav;
    /**
     * Cache of the last project info read or written; readProjectInfo returns it unchanged while
     * the requested UUID matches, so it holds one project at a time.
     */
    private ThemisCloudProjectInfo info;
    /**
     * The encrypted code this server was built from; only fromCode sets it, so servers made
     * directly with a constructor return null from getServerCode.
     */
    private String servercode;

    /**
     * Share-URL form of the connection, with a password but no user name; fromCode uses it for the
     * NEXTCLOUD type.
     */
    public ThemisCloudServer(String shareUrl, String pwd) {
        this.webdav = NextCloudWebDAV.fromShareUrl(shareUrl, pwd);
    }

    /**
     * Full WebDAV URL with user and password; fromCode uses it for the APACHE type.
     */
    public ThemisCloudServer(String url, String user, String pwd) {
        this.webdav = new NextCloudWebDAV(url, user, pwd);
    }

    /**
     * Returns true only when fromCode yields a server; because fromCode shows an error dialog and
     * clears the stored code setting when decoding fails, this check has the same side effects.
     */
    public static boolean checkServerCode(String code) {
        try {
            ThemisCloudServer s = ThemisCloudServer.fromCode(code);
            return s != null;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Turns an encrypted code into a server, or returns null after telling the user why; the
     * decrypted text is a JSON object with keys type, url, user and pwd, of which only url is
     * required.
     */
    public static ThemisCloudServer fromCode(String code) {
        try {
            // A null or empty code shows the setup error and returns null without touching the
            // stored setting, unlike the failure path below.
            if (code == null || "".equals(code)) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("task.server.progress.setup-error");
                return null;
            }
            String server = CryptoUtilites.decryptAes(code.trim());
            JSONObject o = new JSONObject(server);
            Type type = Type.NEXTCLOUD;
            String t = o.has("type") ? o.getString("type") : null;
            if ("apache".equalsIgnoreCase(t)) {
                type = Type.APACHE;
            }

            String url = o.has("url") ? o.getString("url") : null;
            String pwd = o.has("pwd") ? o.getString("pwd") : null;
            String user = o.has("user") ? o.getString("user") : null;
            // A missing or empty url throws here and lands in the catch below, so the stored
            // server code is also reset in that case.
            if (url == null || "".equals(url)) {
                throw new IllegalArgumentException("Invalid code");
            }
            ThemisCloudServer s;
            switch (type) {
                case APACHE:
                    ThemisApplication.getLogger().info("created server of type APACHE/IIS");
                    ThemisCloudServer s1 = new ThemisCloudServer(url, user, pwd);
                    s1.servercode = code;
                    return s1;

                default:
                    ThemisApplication.getLogger().info("created server of type NEXTCLOUD");
                    // The NEXTCLOUD path uses the url as a share URL and drops any user value from
                    // the code.
                    s = new ThemisCloudServer(url, pwd);
                    s.servercode = code;
                    return s;
            }
        } catch (Exception ex) {
            ThemisApplication.getLogger().severe("Invalid server code");
            ThemisApplication.getInstance().getSettings().setThemisServerCode("");
            ThemisApplication.getInstance().getDialog().showErrorDialog("task.server.progress.setup-error",ex);
        }
        return null;
        
    }
    
    /**
     * Silent variant of the decoding in fromCode: it shows no dialog and changes no setting, and
     * returns null for an empty code, a code that will not decrypt, empty decrypted text, or JSON
     * without a url key.
     */
    public static String getServerUrl(String code) {
        if (code==null || code.isEmpty()) {
            return null;
        }
        try {
            String server = CryptoUtilites.decryptAes(code.trim());
            if (!Util.hasStringValue(server)) {
                return null;
            }
            JSONObject o = new JSONObject(server);
            String url = o.getString("url");
            return url;
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * True only when the decoded URL, lower-cased, contains "your-storagebox"; an empty or
     * undecodable code gives a null URL and therefore false.
     */
    public static boolean isHetznerServer(String servercode) {
        String url = getServerUrl(servercode);
        if (url!=null && url.toLowerCase().contains("your-storagebox")) {
            return true;
        }
        return false;
    }
    
    public static void showJavaHint() {
        ThemisApplication.getInstance().showFxPanel(new InvalidJreFxPanel());
    }

    public String getServerCode() {
        return this.servercode;
    }

    /**
     * Makes sure the server holds a project folder tree and a config.xml for this project, and
     * returns the project info written. An existing config.xml is read and updated from the local
     * project; otherwise a new info is built from the project. When checkProjectTitle is true and
     * the server title differs from the local one, the info is returned with the differing-title
     * flag set, and neither folders nor config.xml are written.
     */
    public ThemisCloudProjectInfo uploadProjectInfo(ThemisProject project, boolean checkProjectTitle) throws IOException, JDOMException {
        if (!isServerAvailable()) {
            ThemisApplication.getLogger().severe("Server not availalbe, no connection");
        }
        String rootFolder = "projects";
        String projectUuid = project.getProjectElement().getUUIDasString();
        ThemisApplication.getLogger().info("uploading project info with project UUID " + projectUuid);
        String projectFolder = rootFolder + "/" + projectUuid;
        ThemisCloudProjectInfo i = null;
        if (webdav.hasFile(projectFolder, "config.xml")) {
            try {
                // readProjectInfo may answer from the cached info field when the UUID matches, so
                // the server copy is not necessarily read again here.
                i = readProjectInfo(projectUuid);
                String serverProjectTitle = i.getTitle();
                String localProjectTitle = project.getProjectElement().getTitle();
                if (checkProjectTitle) {
                    if (!localProjectTitle.equals(serverProjectTitle)) {
                        i.setProjectTitleDiffers(true);
                        return i;
                    }
                }
                i.updateProject(project);
            } catch (Exception e) {
                ThemisApplication.getLogger().warning("Error while parsing config.xml for project!");
            }
        }
        if (i == null) {
            i = ThemisCloudProjectInfo.createFromProject(project);
        }
        // Paths are passed parent first, with "projects" and the project folder ahead of the
        // subfolders placed in them.
        webdav.createFolder(rootFolder, projectFolder, projectFolder + "/" + FOLDER_OPEN_JOBS, projectFolder + "/" + FOLDER_WORKING_JOBS, projectFolder + "/" + FOLDER_DONE_JOBS, projectFolder + "/" + FOLDER_IMPORTED_JOBS, projectFolder + "/" + FOLDER_DELETED_JOBS, projectFolder + "/" + FOLDER_DIFF, projectFolder + "/" + FOLDER_DATA);
        ThemisApplication.getLogger().info("project folders created");
        // Writing through updateProjectInfo also refreshes the cached info, so later
        // readProjectInfo calls for this UUID see this object.
        updateProjectInfo(i);
        return i;
    }

    /**
     * Serialises the info to "projects/<uuid>/config.xml", overwriting any previous file, and
     * stores it as the cached info.
     */
    public void updateProjectInfo(ThemisCloudProjectInfo info) throws IOException, JDOMException {
        if (!isServerAvailable()) {
            throw new IOException("server not available");
        }
        String rootFolder = "projects";
        String projectFolder = rootFolder + "/" + info.getUuid();
        ThemisApplication.getLogger().info("writing project info to server at " + projectFolder);
        this.webdav.putString(info.toXml(), projectFolder, "config.xml");
        this.info = info;
    }

    /**
     * Removes the whole project folder, jobs and data included; a project that is not on the
     * server is a no-op rather than an error.
     */
    public void deleteProject(String projectUuid) throws IOException {
        if (!isServerAvailable()) {
            throw new IOException("server not available");
        }
        String projectFolder = "projects/" + projectUuid;
        if (this.webdav.hasFolder(projectFolder)) {
            this.webdav.deleteFolder("projects", projectUuid);
        }
    }

    /**
     * Once info is set it is returned as is for its own UUID, without contacting the server.
     */
    public ThemisCloudProjectInfo readProjectInfo(String projectUuid) throws IOException, JDOMException {
        // Cache miss, either because nothing is cached yet or because another project is cached:
        // the server is asked and the new info replaces the cache.
        if (info == null || !projectUuid.equals(info.getUuid())) {
            if (!isServerAvailable()) {
                throw new IOException("server not available");
            }
            String folder = "projects/" + projectUuid;
            if (!this.webdav.hasFile(folder, "config.xml")) {
                throw new IOException("Project missing on server");
            }
            info = ThemisCloudProjectInfo.createFromXml(this.webdav.getString(folder, "config.xml"));
            ThemisApplication.getLogger().info("project info read from server with project UUID " + projectUuid);
        }
        return info;
    }

    /**
     * Unlike readProjectInfo this always reads config.xml from the server and never touches the
     * cache. It also attaches file details: the map for the project folder and the map for its
     * data folder, each requested with the "themis" argument, are merged so that a data-folder
     * entry overwrites a project-folder entry under the same name.
     */
    public ThemisCloudProjectInfo getProjectInfo(String projectUuid) throws IOException, JDOMException {
        if (!isServerAvailable()) {
            throw new IOException("server not available");
        }
        String folder = "projects/" + projectUuid;
        if (!this.webdav.hasFile(folder, "config.xml")) {
            throw new IOException("Project missing on server");
        }
        ThemisCloudProjectInfo i = ThemisCloudProjectInfo.createFromXml(this.webdav.getString(folder, "config.xml"));
        HashMap<String, DavResource> fileDetails = webdav.getFileDetails(folder, "themis");
        fileDetails.putAll(webdav.getFileDetails(folder + "/" + FOLDER_DATA, "themis"));
        i.setFileDetails(fileDetails);
        ThemisApplication.getLogger().info("project info read from server with project UUID " + projectUuid);
        return i;
    }

    /**
     * Copies a project's three bundles and all its data files into the given local folder, the
     * data files into a "data" subfolder. Returns true only when every download succeeded.
     */
    public boolean downloadProject(String projectUuid, File folder, ProgressHandler ph) {
        ProgressHandler phLocal = ph == null ? new DefaultProgressHandler() : ph;
        phLocal.progress("Prüfe den Server ...");
        folder.mkdirs();
        File datafolder = new File(folder, FOLDER_DATA);
        datafolder.mkdirs();
        // One-element array so the lambda below can clear the flag, since locals it captures must
        // be effectively final.
        boolean[] complete = {true};
        try {
            // Any listing or download failure outside the per-file loop is logged, not thrown, and
            // the method returns false with whatever was fetched so far.
            webdav.getFileDetails("projects/" + projectUuid, "themis");
            ArrayList<String> filenames = webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_DATA);
            // The step count is the data files plus the three bundles plus one: with 5 data files
            // the handler gets 9 steps, and the increments below add up to 3 + 5 = 8 of them.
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
            // A data file that fails to download is logged and the loop continues with the rest;
            // the result is then false.
            filenames.stream().forEach((fn) -> {
                try {
                    phLocal.increaseProgress(1);
                    webdav.getFile("projects/" + projectUuid + "/" + FOLDER_DATA, fn, datafolder);
                } catch (IOException ex) {
                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                    complete[0] = false;
                }
            });
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return false;
        }
        return complete[0];
    }

    /**
     * Plain upload: bundles are rewritten only when the change checks say so, and a private
     * tracker is used.
     */
    public void uploadProject(ThemisProject project, ProgressHandler ph) throws IOException, JDOMException {
        uploadProject(project, false, ph);
    }

    /**
     * Same as the four-argument form without a caller tracker.
     */
    public void uploadProject(ThemisProject project, boolean forceUpdate, ProgressHandler ph) throws IOException, JDOMException {
        uploadProject(project, forceUpdate, null, ph);
    }
    /**
     * Uploads the project as three bundles (plans, templates, project content) over six progress
     * steps, then empties the diff folder and rewrites config.xml if anything changed. The plans
     * and templates bundles are skipped unless their change checks or forceUpdate ask for them;
     * the content bundle is always rebuilt and uploaded. A tracker created here is stopped on
     * every normal or cancelled return, while a caller's tracker is left running.
     */
    public void uploadProject(ThemisProject project, boolean forceUpdate, PerformanceTracker tracker, ProgressHandler ph) throws IOException, JDOMException {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ph.switchToDeterminate(6);
        ph.progress(0);
        if (!isServerAvailable()) {
            throw new IOException("server not available");
        }
        boolean isNewTracker = false;
        if (tracker==null) {
            tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
            isNewTracker = true;
        }
        tracker.checkpoint("Starting with project upload ...");
        // The current event is saved and cleared for the duration of the upload; each cancel
        // return below sets it back from this saved value before leaving.
        CmsEvent currentEvent = project.getSelectionManager().getCurrentEvent();
        project.getSelectionManager().clearCurrentEvent();
        project.getLogger().info("reading project UUID ...");
        String projectUuid = project.getProjectElement().getUUIDasString();

        String projectFolder = "projects/" + projectUuid;
        ph.progress("progress.server.update-project-info", 1);
        if (ph.isCancelled()) {
            project.getSelectionManager().setCurrentEvent(currentEvent, false, this);
            if (isNewTracker) {
                tracker.stop();
            }
            return;
        }
        project.getLogger().info("uploading project info ...");
        ThemisCloudProjectInfo i = uploadProjectInfo(project,false);
        if (ph.isCancelled()) {
            project.getSelectionManager().setCurrentEvent(currentEvent, false, this);
            if (isNewTracker) {
                tracker.stop();
            }
            return;
        }
        tracker.checkpoint("Project info uploaded");
        
        // Start from the hashes already on the server so that a bundle that is not re-uploaded
        // keeps its recorded hash when config.xml is written at the end.
        String md5Plan = i.getMd5Plan();
        String md5Template = i.getMd5Template();
        String md5Content = i.getMd5Content();

        boolean changed = false;
        project.getLogger().info("checking plans ...");

        // didPlansChange is asked even when forceUpdate is set, so the tracker always logs whether
        // plans changed.
        boolean plansChanged = didPlansChange(project, i);
        tracker.checkpoint("Plans checked - "+(plansChanged?"CHANGED":"no change"));
        if (plansChanged || forceUpdate) {
            ph.progress("progress.server.upload-plans",2);
            project.getLogger().info("uploading plans ...");
            ThemisFile plans = preparePlans(project);
            tracker.checkpoint("Plans prepared");
            plans.saveToServer(webdav, "plans.themis", true);
            tracker.checkpoint("Plans uploaded");
            md5Plan = plans.getMd5();
            changed = true;
        } else {
            project.getLogger().info("plans not changed!");
        }
        if (ph.isCancelled()) {
            project.getSelectionManager().setCurrentEvent(currentEvent, false, this);
            if (isNewTracker) {
                tracker.stop();
            }
            return;
        }
        project.getLogger().info("checking templates ...");

        boolean templatesChanged = didTemplatesChange(project, i);
        tracker.checkpoint("Templates checked - "+(templatesChanged?"CHANGED":"no change"));
        if (templatesChanged || forceUpdate) {
            ph.progress("progress.server.upload-templates",3);
            project.getLogger().info("uploading templates ...");
            ThemisFile templates = prepareTemplates();
            tracker.checkpoint("Templates prepared");
            templates.saveToServer(webdav, "templates.themis", true);
            tracker.checkpoint("Templates uploaded");
            md5Template = templates.getMd5();
            changed = true;
        } else {
            project.getLogger().info("templates not changed!");
        }
        if (ph.isCancelled()) {
            project.getSelectionManager().setCurrentEvent(currentEvent, false, this);
            if (isNewTracker) {
                tracker.stop();
            }
            return;
        }
        ph.progress("progress.server.upload-project",4);
        
        project.getLogger().info("preparing project content ...");
        ThemisFile content = prepareContentProject();
        tracker.checkpoint("Content prepared");
        // The content bundle reports its own progress through the same handler while it is saved.
        content.setProgressHandler(ph);
        if (ph.isCancelled()) {
            project.getSelectionManager().setCurrentEvent(currentEvent, false, this);
            if (isNewTracker) {
                tracker.stop();
            }
            return;
        }
        project.getLogger().info("uploading project content ...");
        content.saveToServer(webdav, "project.themis", true);
        // Because the content save was driving this handler, the six-step scale is set again
        // before the cleanup and info steps.
        ph.switchToDeterminate(6);
        tracker.checkpoint("Content file created and uploaded");
        if (ph.isCancelled()) {
            project.getSelectionManager().setCurrentEvent(currentEvent, false, this);
            if (isNewTracker) {
                tracker.stop();
            }
            return;
        }
        // Content counts as changed only when no hash was recorded or the new bundle's hash
        // differs, whereas plans and templates count as changed whenever they were uploaded.
        if (i.getMd5Content() == null || !i.getMd5Content().equals(content.getMd5())) {
            md5Content = content.getMd5();
            changed = true;
        }

        // delete DIFF folder and recreate it as empty folder
        ph.progress("progress.server.cleanup",5);
        // Deleting and then recreating the folder leaves an empty diff folder after each full
        // upload.
        String diffFolder = projectFolder+"/"+FOLDER_DIFF;
        project.getLogger().info("checking DIFF folder ("+diffFolder+")");
        if (webdav.hasFolder(diffFolder)) {
            project.getLogger().info("deleting DIFF folder ("+diffFolder+")");
            webdav.deleteFolder(projectFolder, FOLDER_DIFF);
            tracker.checkpoint("DIFF folder on server deleted");
        }
        project.getLogger().info("recreating DIFF folder ("+diffFolder+")");
        webdav.createFolder(diffFolder);

        // config.xml is written only when at least one hash changed, so an upload with identical
        // content leaves it as uploadProjectInfo wrote it.
        if (changed) {
            ph.progress("progress.server.update-project-info",6);
            project.getLogger().info("updating project info ...");
            i.updateMD5(md5Plan, md5Template, md5Content);
            updateProjectInfo(i);
            tracker.checkpoint("Project info updated");
        }
        project.getLogger().info("... project upload DONE");
        // Success path restores the event through the four-argument overload, unlike the cancel
        // paths.
        project.getSelectionManager().setCurrentEvent(currentEvent, false, true, this);
        if (isNewTracker) {
            tracker.stop();
        }
    }

    /**
     * Returns true when the info records no plan date. Otherwise it is true when any plan outside
     * the trash was edited after that date, or, failing that, when any location whose "building"
     * attribute is true was edited after it. Example: with a recorded date, no newer plan, and one
     * building location edited later, the second query finds it and the result is true.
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
                s.setIgnoreTrash();
                s.addSelectAttribute(loc.getAttribute("building"));
                s.addWhereBoolean("ele.building", true);
                s.addWhere("el.metalastedit", ">", Util.toSqlString(date, project.getTimeZone()));
                result = !s.search().getResult().isEmpty();
            }
        }
        return result;
    }

    /**
     * Returns true when the info records no template date; otherwise true only when an element of
     * one of the six listed types outside the trash was edited after that date.
     */
    private boolean didTemplatesChange(ThemisProject project, ThemisCloudProjectInfo info) {
        boolean result = true;
        if (info.getDateTemplate() != null) {
                Date date = info.getDateTemplate();
                CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "locationgroup", "locationtemplate", "observationtemplate", "measuretemplate", "icon", "company");
                s.addSelectMeta();
                s.setIgnoreTrash();
                s.addWhere("el.metalastedit", ">", Util.toSqlString(date, project.getTimeZone()));
                List<DataRecord> recs = s.search().getResult();
                s.getSql();
                result = !recs.isEmpty();
        }
        return result;
    }

    /**
     * Builds the plans bundle: each building's id is added as content and each plan's id as a
     * plan, in the order the project lists them.
     */
    private ThemisFile preparePlans(ThemisProject project) {
        ThemisFile tf = new ThemisFile();
        tf.setAsSpecific();

        ArrayList<CmsElementSummary> buildings = project.getBuildings();
        for (CmsElementSummary ele: buildings) {
            tf.addContent(ele.getId());
        }
        
        ArrayList<CmsElementSummary> plans = project.getPlans();
        for (CmsElementSummary ele: plans) {
            tf.addPlan(ele.getId());
        }
        return tf;
    }

    /**
     * Template bundle without documents, report templates and forms, independent of any project
     * argument.
     */
    private ThemisFile prepareTemplates() {
        return new ThemisFile().setAsProjectTemplate().setWithoutDocuments().setWithoutReportTemplates().setWithoutForms();
    }

    /**
     * Builds the content bundle from a copy of the application filter with triggers disabled and
     * clearAll applied to it. Every location row is added under its meta_id; observation rows are
     * added under their observationid, and rows whose observationid is 0 or less are skipped.
     */
    private ThemisFile prepareContentProject() {
        ThemisFile tf = new ThemisFile().setAsContent().setWithoutTemplates().setWithoutIcons().setWithoutForms().setWithoutFilters().setWithoutReportTemplates();
        final ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
        filter.setTriggerEnabled(false);
        filter.clearAll(false, this);
        List<DataRecord> recs = filter.getFilteredLocations();
        recs.forEach((rec) -> {
            tf.addContent(rec.getLong("meta_id"),rec);
        });
        recs = filter.getFilteredObservations();
        recs.stream().filter((rec) -> (rec.getLong("observationid")>0)).forEach((rec) -> {
            tf.addContent(rec.getLong("observationid"),rec);
        });
        return tf;
    }
    
    /**
     * Uploads the project element by element instead of as bundles: building, plan, location and
     * observation XML go to "elements", and plan images and upload items to "files". An element is
     * written only when its file is missing on the server or its local last edit is after the
     * server file's modification time, so an element with no last edit that already exists on the
     * server is never rewritten. The template bundle is handled as in uploadProject, without
     * recording its hash.
     */
    public void uploadProjectSingleFiles(ThemisProject project, boolean forceUpdate, PerformanceTracker performancetracker,ProgressHandler ph) throws IOException, JDOMException {
        if (!isServerAvailable()) {
            throw new IOException("server not available");
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        final boolean isNewTracker = performancetracker ==null;
        final PerformanceTracker tracker = performancetracker ==null?new PerformanceTracker(ThemisApplication.getLogger()).start():performancetracker;
        tracker.checkpoint("Starting with project upload ...");
        final CmsEvent currentEvent = project.getSelectionManager().getCurrentEvent();
        project.getSelectionManager().clearCurrentEvent();
        project.getLogger().info("reading project UUID ...");
        String projectUuid = project.getProjectElement().getUUIDasString();
        String projectFolder = "projects/" + projectUuid;
        String projectFiles = projectFolder + "/files";
        String projectElements = projectFolder + "/elements";
        // Shared exit action, used both on cancel and as the normal finish. Inside this anonymous
        // class "this" is the action itself, so the action, not the server, is passed to
        // setCurrentEvent as the source.
        SimpleAction cancelAction = new SimpleAction() {
            @Override
            public void execute(ProgressHandler ph) {
                project.getSelectionManager().setCurrentEvent(currentEvent, false, this);
                if (isNewTracker) {
                    tracker.stop();
                }
            }
        };
        
        // The step count is one, plus two for the two info steps, plus one per building and per
        // plan, plus two for the template step, plus one per location and per observation: 2
        // buildings, 3 plans, 10 locations and 40 observations give 1+2+2+3+2+10+40 = 60.
        int phCounter = 1;
        phCounter++;
        phCounter++;
        ArrayList<CmsElementSummary> buildings = project.getBuildings();
        phCounter += buildings.size();
        ArrayList<CmsElementSummary> plans = project.getPlans();
        phCounter += plans.size();
        phCounter ++;
        phCounter++;
        ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
        filter.setTriggerEnabled(false);
        filter.clearAll(false, this);
        ArrayList<CmsElementSummary> locations = new ArrayList<>();
        List<DataRecord> recs = filter.getFilteredLocations();
        recs.forEach(rec -> {
            locations.add(new CmsElementSummary(project, rec, project.getUser()));
        });
        phCounter += locations.size();
        ArrayList<Long> observationIds = new ArrayList<>();
        recs = filter.getFilteredObservations();
        recs.stream().filter(rec -> (rec.getLong("observationid") > 0)).forEach(rec -> {
            observationIds.add(rec.getLong("observationid"));
        });
        // Observation ids from the filter rows are turned into summaries through the data storage,
        // so the loop below works on what the storage returns for those ids.
        ArrayList<CmsElementSummary> observations = project.getDatastorage().getElementSummary(observationIds,project.getUser());
        phCounter+=observations.size();
        ph.switchToDeterminate(phCounter);
        ph.progress(0);
        ph.progress("progress.server.update-project-info",1);
        
        project.getLogger().info("uploading project info ...");
        ph.increaseProgress(1);
        // Both listings are taken once at the start and not refreshed, so files written during
        // this run are not in the maps, and the skip checks compare against the server state
        // before the upload.
        HashMap<String, DavResource> filesOnServer = this.webdav.getFileDetails(projectFiles,null);
        HashMap<String, DavResource> elementsOnServer = this.webdav.getFileDetails(projectElements,null);

        ph.progress("progress.server.update-project-info",1);
        project.getLogger().info("uploading project info ...");
        ph.increaseProgress(1);
        ThemisCloudProjectInfo i = uploadProjectInfo(project,false);

        if (ph.isCancelled()) {
            cancelAction.execute(ph);
            return;
        }
        tracker.checkpoint("Project info uploaded");

        project.getLogger().info("uploading buildings ...");
        ph.progress("progress.server.upload-plans");
        for (CmsElementSummary building: buildings) {
            ph.increaseProgress(1);
            // Buildings use the same "plan_" prefix as plans, so a building and a plan share one
            // namespace in the elements folder.
            String fn = "plan_"+building.getUUIDstring()+".xml";
            ThemisApplication.getLogger().fine("Uploading location "+building.getId()+" - "+building.getTitle()+" ["+building.getElementcode()+" ] ...");
            DavResource dav = elementsOnServer.get(fn);
            if (dav==null || (building.getLastEdit()!=null && building.getLastEdit().after(dav.getModified()))) {
                webdav.putString(building.getElement().toXML(), projectElements, fn);
            }
            
        }
        tracker.checkpoint("buildings uploaded");

        project.getLogger().info("uploading plans ...");
        for (CmsElementSummary plan: plans) {
            ph.increaseProgress(1);
            String fn = "plan_"+plan.getUUIDstring()+".xml";
            DavResource dav = elementsOnServer.get(fn);
            if (dav==null || (plan.getLastEdit()!=null && plan.getLastEdit().after(dav.getModified()))) {
                ThemisApplication.getLogger().fine("Uploading location "+plan.getId()+" - "+plan.getTitle()+" ["+plan.getElementcode()+" ] ...");
                CmsPlan planEle = (CmsPlan) plan.getElement();
                webdav.putString(planEle.toXML(), projectElements, fn);
                // The plan's image is stored in the files folder as "plan_<uuid>.jpg", uploaded
                // together with the plan XML.
                File f = planEle.getPlanFile();
                webdav.putFile(projectFiles, f, "plan_"+plan.getUUIDstring()+".jpg");
            }
            if (ph.isCancelled()) {
                cancelAction.execute(ph);
                return;
            }
        }
        tracker.checkpoint("Plans uploaded");
        
        project.getLogger().info("checking templates ...");
        boolean templatesChanged = didTemplatesChange(project, i);
        tracker.checkpoint("Templates checked - "+(templatesChanged?"CHANGED":"no change"));
        ph.increaseProgress(1);
        if (templatesChanged || forceUpdate) {
            ph.progress("progress.server.upload-templates",3);
            project.getLogger().info("uploading templates ...");
            ThemisFile templates = prepareTemplates();
            tracker.checkpoint("Templates prepared");
            templates.saveToServer(webdav, "templates.themis", true);
            tracker.checkpoint("Templates uploaded");
        }
        if (ph.isCancelled()) {
            cancelAction.execute(ph);
            return;
        }
        
        ph.progress("progress.server.upload-locations");
        project.getLogger().info("uploading locations ...");
        for (CmsElementSummary location: locations) {
            ph.increaseProgress(1);
            String fn = "location_"+location.getUUIDstring()+".xml";
            DavResource dav = elementsOnServer.get(fn);
            if (dav==null || (location.getLastEdit()!=null && location.getLastEdit().after(dav.getModified()))) {
                ThemisApplication.getLogger().fine("Uploading location "+location.getId()+" - "+location.getTitle()+" ["+location.getElementcode()+" ] ...");
                CmsLocation locationEle = (CmsLocation) location.getElement();
                webdav.putString(locationEle.toXML(), projectElements, fn);
                // Location images are sent only when the settings enable them, and only when the
                // location XML itself was rewritten.
                if (ThemisApplication.getInstance().getSettings().getImageForLocation()) {
                    ArrayList<UploadItem> uploadItems = project.getDatastorage().getUploadItems(locationEle.getId(),"file");
                    uploadUploadItems(uploadItems, projectFiles, filesOnServer);
                }
            }
            if (ph.isCancelled()) {
                cancelAction.execute(ph);
                return;
            }
        }
        tracker.checkpoint("locations uploaded");
        ph.progress("progress.server.upload-observations");
        
        project.getLogger().info("uploading observations ...");
        for (CmsElementSummary observation: observations) {
            ph.increaseProgress(1);
            String fn = "observation_"+observation.getUUIDstring()+".xml";
            DavResource dav = elementsOnServer.get(fn);
            if (dav==null || (observation.getLastEdit()!=null && observation.getLastEdit().after(dav.getModified()))) {
                ThemisApplication.getLogger().fine("Uploading observation "+observation.getId()+" - "+observation.getTitle()+" ["+observation.getElementcode()+" ] ...");
                CmsObservation observationEle = (CmsObservation) observation.getElement();
                webdav.putString(observationEle.toXML(), projectElements, fn);
                // Observation uploads follow the same rule, controlled by their own setting.
                if (ThemisApplication.getInstance().getSettings().getImageForObservation()) {
                    ArrayList<UploadItem> uploadItems = observationEle.getUploads(false);
                    uploadUploadItems(uploadItems, projectFiles, filesOnServer);
                }
            }
            if (ph.isCancelled()) {
                cancelAction.execute(ph);
                return;
            }
        }
        tracker.checkpoint("observations uploaded");

        // Moves the progress to the full count before the cleanup.
        ph.progress("progress.server.cleanup",phCounter);
        String diffFolder = projectFolder+"/"+FOLDER_DIFF;
        project.getLogger().info("checking DIFF folder ("+diffFolder+")");
        if (webdav.hasFolder(diffFolder)) {
            project.getLogger().info("deleting DIFF folder ("+diffFolder+")");
            webdav.deleteFolder(projectFolder, FOLDER_DIFF);
            tracker.checkpoint("DIFF folder on server deleted");
        }
        project.getLogger().info("recreating DIFF folder ("+diffFolder+")");
        webdav.createFolder(diffFolder);
        
        // The exit action also closes a successful run, restoring the event and stopping a tracker
        // created here.
        cancelAction.execute(ph);
    }
    
    /**
     * Sends each upload item that is a regular file: the file itself only when its name is not in
     * filesOnServer, and, whenever drawings exist for the item, a "<name without
     * extension>_drawings.xml" with a geometries element holding one child per drawing. Drawings
     * come from the application's current project. A failed put is dropped and the loop carries on
     * with the next item; items that are not regular files are skipped whole.
     */
    public void uploadUploadItems(ArrayList<UploadItem> uploads, String foldername, HashMap<String, DavResource> filesOnServer) {
        for (UploadItem item: uploads) {
            File f = item.getFile();
            if (f.isFile()) {
                if (filesOnServer.get(f.getName()) == null) {
                    try {
                        webdav.putFile(foldername, item.getFile());
                    } catch (IOException e) {
                    }
                }
                ArrayList<SimpleGeometry> drawings = ThemisApplication.getInstance().getProject().getDrawings(item.getId());
                if (!drawings.isEmpty()) {
                    Element geometries = new Element("geometries");
                    drawings.forEach((g) -> {
                        geometries.addContent(g.toXml());
                    });
                    String fn = Util.getFileNameWithoutExtension(item.getFile());
                    try {
                        webdav.putString(Util.toXml(geometries), foldername, fn + "_drawings.xml");
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Job bundles carry images, the project and key tables. A Filter job takes the observation ids
     * of a copy of the current application filter, with no clearAll here, so the filter's current
     * criteria apply; any other content type takes the selection manager's selected observations.
     */
    protected ThemisFile prepareContentJob(ThemisProject project, ThemisJob job) {
        ThemisFile tf = new ThemisFile().setAsContentOnly().setWithImages().setWithProject().setWithKeytables();
        if (job.getContent() == ThemisJob.Content.Filter) {
            final ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
            tf.addContent(filter.getFilteredObservationIds());
        } else {
            tf.addContent(project.getSelectionManager().getSelectedObservationIds());
        }
        return tf;
    }

    /**
     * Moves the job's data file out of the data folder and its descriptor out of the folder of its
     * current status, both into the deleted-jobs folder.
     */
    public void deleteJob(String projectUuid, ThemisJob job) throws IOException {
        String fnData = job.uuid + ".themis";
        String fnJob = job.uuid + ".job";
        String subfolder = job.status.getServerFolder();
        String folder = "projects/" + projectUuid;
        this.webdav.moveFile(folder + "/"+ FOLDER_DATA, fnData, folder + "/"+ FOLDER_DELETED_JOBS);
        this.webdav.moveFile(folder + "/" + subfolder, fnJob, folder + "/"+ FOLDER_DELETED_JOBS);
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
     * Lists a job folder and returns one parsed job per ".job" file, matched case-insensitively,
     * that has a matching "<uuid>.themis" in the data folder. The job id is the name up to the
     * first "_", or else up to the first ".": "abc_2.job" and "abc.job" both give "abc".
     * Descriptors without data are skipped silently; read or parse failures are shown to the user
     * and the loop goes on.
     */
    public ArrayList<ThemisJob> getJobsFromFolder(String projectUuid, String subfolder) throws IOException {
        ArrayList<ThemisJob> jobs = new ArrayList<>();
        ArrayList<String> filenamesJob = new ArrayList<>();
        ArrayList<String> filenamesData = new ArrayList<>();
        String baseurl = "projects/" + projectUuid + "/" + subfolder;
        filenamesJob.addAll(this.webdav.getFilenames(baseurl, null));
        filenamesData.addAll(this.webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_DATA, null));
        for (String fn : filenamesJob) {
            if (fn.toLowerCase().endsWith(".job")) {
                try {
                    String jobUUID;
                    if (fn.contains("_")) {
                        jobUUID = fn.substring(0, fn.indexOf("_"));
                    } else {
                        jobUUID = fn.substring(0, fn.indexOf("."));
                    }
                    if (filenamesData.contains(jobUUID + ".themis")) {
                        String xml = this.webdav.getString(baseurl, fn);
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
     * Downloads the job's data file into the project's temp location and returns it, or null after
     * logging when the download fails.
     */
    public File downloadJobFile(ThemisProject project, ThemisJob job) {
        String fnData = job.getUuid() + ".themis";
        String projectUuid = project.getProjectElement().getUUIDasString();
        String folder = "projects/" + projectUuid;

        File fld = project.getTempfileLocation();
        File targetFile = new File(fld, fnData);

        try {
            this.webdav.getFile(folder + "/" + FOLDER_DATA, fnData, targetFile);
            return targetFile;
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Loads a job's data into the project, from the file the job already holds or from a fresh
     * download. A failed download gives a summary carrying an error instead of an exception.
     */
    public ThemisFileImportSummary importJob(ThemisProject project, ThemisJob job) throws IOException, JDOMException {
        File targetFile = null;
        if (job.hasFile()) {
            targetFile = job.getFile();
        } else {
            targetFile = downloadJobFile(project, job);
        }
        if (targetFile == null) {
            ThemisFileImportSummary result = new ThemisFileImportSummary();
            return result.setError("Fehler beim Herunterladen der *.themis Datei");
        }
        ThemisFile tf = new ThemisFile();
        ThemisFileImportSummary result = tf.loadFromFile(targetFile, false);
        // The file is deleted after loading in both cases, including a file the job already held.
        targetFile.delete();
        return result;
    }

    /**
     * Moves only the descriptor named by job.getFilename(); the data file stays in the data
     * folder.
     */
    public void moveJobFromDoneToImported(ThemisProject project, ThemisJob job) throws IOException {
        String projectUuid = project.getProjectElement().getUUIDasString();
        String folder = "projects/" + projectUuid;
        this.webdav.moveFile(folder + "/" + FOLDER_DONE_JOBS, job.getFilename(), folder + "/" + FOLDER_IMPORTED_JOBS);
    }

    /**
     * Publishes a new job: plans and templates are refreshed first when their change checks say
     * so, then the job data goes to the data folder and its descriptor to the open-jobs folder.
     * readProjectInfo may answer from the cache. A changed bundle is uploaded only when no hash is
     * recorded or the new hash differs, its hash being read after the temp file is written;
     * config.xml is rewritten only then, keeping the recorded content hash.
     */
    public void uploadJob(ThemisProject project, ThemisJob job) throws IOException, JDOMException {
        String projectUuid = project.getProjectElement().getUUIDasString();
        String projectFolder = "projects/" + projectUuid;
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
        // Data file and descriptor share the job UUID, which getJobsFromFolder relies on to pair
        // them.
        File jobFile = content.saveToTempFile(job.getUuid() + ".themis");
        webdav.putFile(projectFolder + "/" + FOLDER_DATA, jobFile);
        webdav.putString(job.toXml(), projectFolder + "/" + FOLDER_OPEN_JOBS, job.getUuid() + ".job");
    }

    /**
     * Overwrites the job descriptor in the given status folder of the project with the job's
     * current XML.
     */
    public void updateJobInfo(ThemisProject project, String folder, ThemisJob job) throws IOException {
        String projectUuid = project.getProjectElement().getUUIDasString();
        String projectFolder = "projects/" + projectUuid;
        String jobXml = job.toXml();
        webdav.putString(jobXml, projectFolder + "/" + folder, job.getUuid() + ".job");
    }

    public void deleteJobData(ThemisProject project, ThemisJob job) {
    }

    /**
     * Upload and info methods ask this first and throw or log when it is false.
     */
    public boolean isServerAvailable() {
        return this.webdav.checkServerConnection();
    }

    /**
     * The share URL is preferred; the plain URL is returned only when no share URL is set.
     */
    public String getUrl() {
        String url = this.webdav.getShareUrl();
        return url == null ? this.webdav.getUrl() : url;
    }

    public String getUser() {
        return this.webdav.getUser();
    }

    public String getPassword() {
        return this.webdav.getPwd();
    }

    public String getTypeAsString() {
        return this.webdav.getType();
    }

    /**
     * Each entry under "projects" is taken as a project UUID and read with getProjectInfo, which
     * reads config.xml fresh; entries that fail to load are logged and left out. A failed listing
     * gives an empty list. The result is sorted by title without regard to letter case.
     */
    public ArrayList<ThemisCloudProjectInfo> getProjectsOnServer(ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ArrayList<ThemisCloudProjectInfo> projects = new ArrayList<>();
        ph.progress("Prüfe Server ...");
        ArrayList<String> filenames = new ArrayList<>();
        try {
            filenames.addAll(webdav.getFilenames("projects"));
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
        ph.switchToDeterminate(filenames.size() + 1);
        for (String fn : filenames) {
            ph.increaseProgress(1);
            try {
                ThemisCloudProjectInfo pi = getProjectInfo(fn);
                ph.progress("... "+pi.getTitle()+" geladen");
                projects.add(pi);
            } catch (IOException | JDOMException e) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(e));
            }
        }
        Collections.sort(projects, (p1,p2) -> {
            return p1.getTitle().toLowerCase().compareTo(p2.getTitle().toLowerCase());
        }
        );
        return projects;
    }

    /**
     * Number of entries in the project's data folder; a listing error is logged and gives 0, the
     * same as an empty folder.
     */
    public int getDataCount(String projectUuid) {
        try {
            return webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_DATA).size();
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return 0;
        }
    }

    /**
     * Same counting rule for the done-jobs folder.
     */
    public int getDoneJobsCount(String projectUuid) {
        try {
            return webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_DONE_JOBS).size();
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return 0;
        }
    }

    /**
     * Same counting rule for the open-jobs folder.
     */
    public int getOpenJobsCount(String projectUuid) {
        try {
            return webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_OPEN_JOBS).size();
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return 0;
        }
    }

    /**
     * Same counting rule for the working-jobs folder.
     */
    public int getWorkingJobsCount(String projectUuid) {
        try {
            return webdav.getFilenames("projects/" + projectUuid + "/" + FOLDER_WORKING_JOBS).size();
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return 0;
        }
    }
    
    /**
     * Builds the full content bundle and uploads it as "project.themis", marking both steps on the
     * tracker, which must not be null here.
     */
    public void tempUploadProjectAsZip(ThemisProject project, PerformanceTracker tracker) throws IOException {
        ThemisFile content = prepareContentProject();
        tracker.checkpoint("ZIP - THEMIS File object created");
        project.getLogger().info("uploading project content ...");
        content.saveToServer(this.webdav, "project.themis", true);
        tracker.checkpoint("ZIP - THEMIS file uploaded");
    }
    /**
     * Writes the content bundle into the project's temp folder as separate files and uploads each
     * of them into "projects/<uuid>/files".
     */
    public void tempUploadProjectAsSingleFiles(ThemisProject project, PerformanceTracker tracker) throws IOException {
        ThemisFile content = prepareContentProject();
        tracker.checkpoint("FILES - THEMIS File object created");
        project.getLogger().info("uploading project content ...");
        project.createTempFolderProcess();
        File fld = project.getTempfileLocation();
        content.saveToFolder(fld, true);
        tracker.checkpoint("FILES - files created");
        String webdavProjectfolder = "projects/"+project.getProjectElement().getUUIDasString()+"/files";
        this.webdav.createFolder(webdavProjectfolder);
        tracker.checkpoint("FILES - server folder created");
        ThemisApplication.getLogger().info("copying file to server "+this.webdav.getUrl());
        int count = fld.listFiles().length;
        ThemisApplication.getLogger().info("Uploading "+count+" file ...");
        int counter = 0;
        int percent = 10;
        for (File f: fld.listFiles()) {
            counter++;
            // Progress is logged in 10 percent steps with integer thresholds: for 25 files the 10,
            // 20 and 30 percent lines appear at files 2, 5 and 7, and at most one line is logged
            // per file.
            if (counter>=((percent*count)/100)) {
                ThemisApplication.getLogger().info(""+percent+"% uploaded...");
                percent+=10;
            }
            this.webdav.putFile(webdavProjectfolder,f, true);
        }
        ThemisApplication.getLogger().info("100% uploaded...");
        tracker.checkpoint("FILES - upload complete");
    }
    
    /**
     * Hands the content and the progress handler to the bundle, which writes itself to the server
     * as "project.themis" without a temp file step here.
     */
    public void saveDirectlyToServer(ThemisFile content, ProgressHandler ph) throws IOException {
        content.directWriteToServer(this.webdav, "project.themis", ph);
    }

}

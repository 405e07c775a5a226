/*
 * Decides whether a newer build exists and installs it, and keeps the bundled Java runtime in step
 * with what the update server offers. execute reads a themis_version.xml descriptor from a
 * configured local folder or, failing that, from each online server, and keeps the root with the
 * highest buildnr. With onlyCheck it only compares build numbers; otherwise it shows UpdatePanel,
 * closes an open project, downloads the chosen installer, module or zip, and then launches or
 * unpacks it before exiting the application. The JRE methods compare the jdkhome entry in
 * etc/themis.conf with runtimes found in local folders and listed in the server's
 * java/version.xml, download and unzip a missing one, and rewrite that config. Per-run flags live
 * in instance fields: execute rewrites ignoreUpdates and jreVersion, while manualUpdate and
 * forceBeta must be set before it is called.
 */
package at.grid.themis.application;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.NumberRange;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.openide.LifecycleManager;
import org.openide.util.Exceptions;

public class UpdateManager {

    public static final String UPDATE_AVAILABLE = "update-available";
    public static final String UP_TO_DATE = "up-to-date";
    /**
     * Timeout value handed to the Util URL helpers when fetching the version string and the
     * descriptor.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private final File updateFolder = new File("themis/update/download");
    /**
     * Loaded once in the constructor; showMessage looks up localized titles and texts here, and
     * updateThemisConfJre takes its restart notice from it.
     */
    private final ResourceBundle bundle;

    private boolean ignoreUpdates = false;
    private boolean manualUpdate = false;
    private boolean forceBeta = false;
    /**
     * Runtime folder name used when no descriptor supplies a non-empty jre element; each
     * descriptor read by execute that has one replaces it.
     */
    private String jreVersion = "jre";

    public UpdateManager() {
        bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");  // NOI18N
    }

    /**
     * One-way switch: once set, isUpdateBetaProgram returns true whatever the configured source
     * selection says, so execute queries the beta or alpha path.
     */
    public void setForceBeta() {
        forceBeta = true;
    }

    /**
     * A manual run always opens the update dialog, makes showMessage use dialogs instead of
     * notifications, and makes onlyCheck compare against the highest build rather than the last
     * non-silent one.
     */
    public void setManualUpdate(boolean f) {
        manualUpdate = f;
    }

    public boolean isManualUpdate() {
        return manualUpdate;
    }

    /**
     * Runs a full update (not just a check) with installer handling off.
     */
    public boolean execute(ProgressHandler ph) throws JDOMException, IOException {
        return this.execute(false, ph);
    }

    public boolean execute(boolean onlyCheck, ProgressHandler ph) throws JDOMException, IOException {
        return this.execute(onlyCheck, false, ph);
    }

    /**
     * Returns false when no descriptor can be read, when closing the project aborts the update, or
     * when unpacking fails. With onlyCheck it returns whether a newer build is available.
     * Otherwise it returns true after the dialog flow, including when the user declines. A null
     * handler is replaced with a DefaultProgressHandler.
     */
    public boolean execute(boolean onlyCheck, boolean fromInstaller, ProgressHandler ph) throws JDOMException, IOException {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        // Five determinate steps, of which only steps 1 and 2 are reported before progressDone.
        int numberOfSteps = 5;
        ph.switchToDeterminate(numberOfSteps);

        Date dtPauseUntil = ThemisApplication.getInstance().getSettings().getUpdatePauseUntil();
        // Updates stay suppressed while the stored pause date lies in the future; the pause is
        // stored when the user chooses to ignore an update.
        ignoreUpdates = dtPauseUntil != null && dtPauseUntil.after(new Date());

        Document xml = null;
        String updateUrlBase = "";
        // Both counters start at 0, so any positive build number in a descriptor replaces them,
        // and 0 afterwards means the descriptor had no usable value.
        int maxBuildNr = 0,
                lastNonSilentBuild = 0;
        Element xmlRoot = null;

        ThemisApplication.getInstance().getProject().getLogger().info("... loading descriptor ...");

        boolean updateFromLocalSource = isUpdateSourceLocal();

        //
        // check local folder
        //
        if (updateFromLocalSource) {
            boolean success = false;

            // The folder comes from configuration; a missing setting, a missing folder or a
            // missing descriptor each ends the run with a message and false.
            String fldName = ThemisApplication.getInstance().getConfiguration("system.update.source");              // NOI18N
            if (fldName == null) {
                showMessage(3, "FEHLER", "Es ist kein Ordner f\u00fcr die Updates definiert. Bitte legen Sie diesen in den Systemeinstellungen fest.", false);  // NOI18N
                return false;
            }

            File fld = new File(fldName);
            if (!fld.isDirectory()) {
                showMessage(3, "FEHLER", "Der definierte Ordner f\u00fcr die Updates ist nicht verf\u00fcgbar. Bitte aktualisieren Sie ihn in den Systemeinstellungen.\n\n" + fld.getAbsolutePath(), false);
                return false;
            }

            File fXml = new File(fld, "themis_version.xml");  // NOI18N
            if (!fXml.isFile()) {
                showMessage(3, "FEHLER", "Im definierten Ordner f\u00fcr Updates ist keine Update-Datei enthalten.\n\nthemis_version.xml", false);
                return false;
            }

            SAXBuilder saxbuilder = new SAXBuilder(false);
            // A malformed local descriptor makes SAXBuilder throw a JDOMException, which leaves
            // execute instead of falling back to the servers.
            xml = saxbuilder.build(fXml);
            Element rootelement = xml.getRootElement();
            if (rootelement == null) {
                ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is empty, no root element on local file");                   // NOI18N
            } else {
                // updateUrlBase stays empty on this path because the file is later copied straight
                // from the configured folder.
                xmlRoot = rootelement;
                String buildnrStr = rootelement.getChildText("buildnr");
                int buildnr = Util.parseInt(buildnrStr, 0);
                if (buildnr > maxBuildNr) {
                    maxBuildNr = buildnr;
                }

                String nonSilentBuildnrStr = rootelement.getChildText("silent");
                buildnr = Util.parseInt(nonSilentBuildnrStr, 0);
                if (buildnr > lastNonSilentBuild) {
                    lastNonSilentBuild = buildnr;
                }

                String xmlJre = rootelement.getChildText("jre");
                if (xmlJre != null && !"".equals(xmlJre)) {
                    jreVersion = xmlJre;
                }

                success = true;
            }

            // Only a local descriptor with a root element keeps the local source; otherwise
            // execute falls through to the online servers below.
            updateFromLocalSource = success;
        }

        //
        // check online repositories
        //
        if (!updateFromLocalSource) {
            ph.progress("Update-Information wird geladen ...", 1);
            ArrayList<String> updateUrls = getUpdateUrls();

            // control if current version is available
            String versionnumber = Float.toString(6.3F);

            // Servers are asked in order, and the first one that returns a version string decides
            // which version folder is queried; an exception from one server is ignored and the
            // next is tried.
            for (String updateUrl : updateUrls) {
                try {
                    String latestVersion = Util.urlToString(new URL(updateUrl + "currentversion"), CONNECTION_TIMEOUT);
                    if (latestVersion == null) {
                        ThemisApplication.getLogger().info("no version info on server '" + updateUrl + "' available");
                    } else {
                        versionnumber = latestVersion;
                        ThemisApplication.getLogger().info("available version on server '" + updateUrl + "' is " + latestVersion);
                        break;
                    }
                } catch (Exception e) {
                }
            }

            //
            // get all available updates from the server
            //
            String stadium = "";
            // The channel suffix is empty for normal updates, "beta" for selection 2 and "alpha"
            // for selection 3 or higher; for example selection "3" gives paths ending in update
            // alpha as one word, updatealpha.
            if (isUpdateBetaProgram()) {
                stadium = isUpdateAlphaProgram() ? "alpha" : "beta";
                ThemisApplication.getLogger().info("Update - Checking " + stadium.toUpperCase() + " server");
            }
            ThemisLicense license = ThemisApplication.getInstance().getLicense();
            for (String updateUrl : updateUrls) {
                try {
                    // Descriptor path layout is <server>themis_v<version>/update<channel>/, and
                    // the same base is later prefixed to the download file name.
                    String urlbase = updateUrl + "themis_v" + versionnumber + "/update" + stadium + "/";  // NOI18N
                    // The request reports the running build number and the license client ID, or
                    // "0" when there is no license.
                    URL url = new URL(urlbase + "themis_version.xml?currentbuild=" + ThemisProject.BUILD_NUMBER + "&reference=" + (license == null ? "0" : license.getClientID()));   // NOI18N

                    ph.setDisplayName("Checking version " + versionnumber + " " + stadium.toUpperCase());

                    // A quick reachability check on the descriptor lets unreachable servers be
                    // skipped without waiting on the full parse.
                    if (!Util.checkUrlConnection(urlbase + "themis_version.xml", 20000)) {
                        ThemisApplication.getInstance().getProject().getLogger().warning("Update server at '" + urlbase + "' not available");    // NOI18N
                        continue;
                    }
                    SAXBuilder saxbuilder = new SAXBuilder(false);
                    InputStream in = Util.getInputStream(url, CONNECTION_TIMEOUT);
                    Document updateXml = saxbuilder.build(in);
                    // The stream is closed only after a successful parse; a parse exception jumps
                    // to the catch below, which logs it and moves on to the next server.
                    in.close();
                    if (updateXml == null) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available" + urlbase);                 // NOI18N
                        continue;
                    }

                    Element rootelement = updateXml.getRootElement();
                    if (rootelement == null) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is empty, no root element" + urlbase);                   // NOI18N
                        continue;
                    }

                    ph.progress("Update-Information wird analysiert ...", 2);

                    String buildnrStr = rootelement.getChildText("buildnr");
                    int buildnr = Util.parseInt(buildnrStr, 0);
                    // Across servers the highest buildnr wins, and its root and base URL are kept
                    // together for the download; on equal numbers the earlier server stays. For
                    // example builds 510 and 512 keep the second server.
                    if (buildnr > maxBuildNr) {
                        xmlRoot = rootelement;
                        updateUrlBase = urlbase;
                        maxBuildNr = buildnr;
                    }

                    String nonSilentBuildnrStr = rootelement.getChildText("silent");
                    buildnr = Util.parseInt(nonSilentBuildnrStr, 0);
                    // The silent threshold is tracked on its own maximum, independent of which
                    // server had the highest buildnr.
                    if (buildnr > lastNonSilentBuild) {
                        lastNonSilentBuild = buildnr;
                    }

                    String xmlJre = rootelement.getChildText("jre");
                    // Every descriptor with a non-empty jre element overwrites jreVersion, so the
                    // last server read wins rather than the one with the highest build.
                    if (xmlJre != null && !"".equals(xmlJre)) {
                        jreVersion = xmlJre;
                    }
                } catch (Exception ex) {
                    ThemisApplication.getInstance().getProject().getLogger().severe("Exception in UpdateManager: \n" + ex);
                }
            }
        }

        File appFolder = (new File("")).getAbsoluteFile();
        File jreFolder = new File(appFolder, jreVersion);
        boolean jreUpdateRequired = !jreFolder.isDirectory();

        // With no descriptor from either source, the error dialog appears only for a full run that
        // was not started from the installer; checks fail quietly with false.
        if (xmlRoot == null) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available");    // NOI18N
            if (!onlyCheck && !fromInstaller) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("error.update-source-not-available");
            }
            return false;
        }

        if (onlyCheck) {
            // Automatic checks compare against the silent threshold when one is given. For
            // example, with the running build at 500, max 510 and silent 505 the check is true,
            // but with silent 490 it is false although 510 exists.
            if (!isManualUpdate() && lastNonSilentBuild != 0) {
                return lastNonSilentBuild > ThemisProject.BUILD_NUMBER;
            }

            return maxBuildNr > ThemisProject.BUILD_NUMBER;
        }
        ph.progressDone();

        //
        // ask which update method to run and install all used files
        //
        UpdatePanel panel = new UpdatePanel(xmlRoot, isUpdateBetaProgram());
        // The dialog opens for urgent updates, manual runs, or available updates that are neither
        // silent nor paused; otherwise the panel's own defaults decide whether an update is done.
        if (panel.isUrgentUpdate() || isManualUpdate() || (panel.isUpdateAvailable() && !panel.isSilent() && !doIgnoreUpdate())) {
            panel.showDialog();
        }

        // Always use Installer if module updates are not allowed
        ThemisSettings.UpdateMethod method = panel.getUpdateMethod();
        if (!panel.isModuleUpdateAllowed() && method == ThemisSettings.UpdateMethod.MODULE) {
            method = ThemisSettings.UpdateMethod.INSTALLER;
        }

        if (panel.doUpdate()) {
            // 1. Save and close project
            if (ThemisApplication.getInstance().getProject().isOpen()) {
                // A true result from closeProject aborts the update, and execute returns false
                // before anything is downloaded.
                if (ProjectHelper.closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()), null)) {
                    return false;
                }
            }

            // 2. Download installer or module
            String filename = panel.getFilename(method);
            // The module folder is emptied before every download, so leftovers from an earlier run
            // cannot be mistaken for the new files.
            File destFolder = new File("themis/update/download"); // use special subfolder in themis/update   // NOI18N
            destFolder.mkdirs();
            Util.deleteContent(destFolder);
            File dest = new File(destFolder, filename);

            final String updateUrlBaseFinal = updateUrlBase;
            // For a local source the file always lands in the module folder; only online downloads
            // choose the target by method.
            if (!updateFromLocalSource) {
                switch (method) {
                    case INSTALLER:
                        dest = new File(ThemisApplication.getInstance().getApplicationDataUpdateFolder(), filename); // use central download folder for installer
                        break;
                    case MODULE:
                        dest = new File(destFolder, filename); // use special subfolder in themis/update   // NOI18N
                        break;
                    case ZIP:
                        // Two parent steps from the absolute "." reach the folder above the
                        // application: with a working directory /opt/app, "/opt/app/." becomes
                        // /opt/app and then /opt.
                        File rootFolder = (new File(".")).getAbsoluteFile().getParentFile().getParentFile();
                        dest = new File(rootFolder, filename); // download into the parent of the application folder
                        break;
                }

                // An old file at the target is removed so that the size check after the download
                // cannot pass on a stale copy.
                if (dest.isFile()) {
                    dest.delete();
                }
            }
            final File downloadFile = dest;

            final boolean updateFromLocalSourceFinal = updateFromLocalSource;
            // Copy failures are only logged inside the task; whether the update goes on is judged
            // afterwards by the file existing with nonzero length.
            ThemisTaskWithDialog.createTask("progress.downloading-update", downloadPh -> {
                try {
                    if (updateFromLocalSourceFinal) {
                        Util.copy(new File(ThemisApplication.getInstance().getConfiguration("system.update.source"), filename), downloadFile);
                    } else {
                        URL urlFile = new URL(updateUrlBaseFinal + filename);
                        Util.copy(urlFile, downloadFile);
                    }
                } catch (IOException ex1) {
                    ThemisApplication.getInstance().getProject().getLogger().severe("  update file (installer) not found: " + ex1.getMessage());
                }
            });

            // 3. Show and start installer or unzip module and prepare for delay update
            if (downloadFile.isFile() && downloadFile.length() > 0) {
                switch (method) {
                    case INSTALLER: {
                        Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet.");
                        // Passes the current application folder to the installer as /prevDir
                        // before the application exits.
                        Runtime.getRuntime().exec(dest.getAbsolutePath() + " /prevDir=\"" + new File("").getAbsolutePath() + "\"");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                    }

                    case MODULE: {
                        // we unzip the update right here
                        if (unzipFile(downloadFile) == null) {
                            Dialogs.getInstance().showInfoDialog("Das Update konnte nicht entpackt werden, bitte nehmen Sie Kontakt mit dem Support auf.");
                            return false;
                        }
                        // The module archive holds one top-level folder; the plain files of the
                        // first entry listed in it are moved up into the download folder, where
                        // they are picked up on the next start.
                        File fld0 = new File(downloadFile.getAbsoluteFile().getParentFile(), Util.getFileNameWithoutExtension(downloadFile));
                        if (fld0.listFiles().length > 0) {
                            File fld1 = fld0.listFiles()[0];

                            for (File ff : fld1.listFiles()) {
                                if (ff.isFile()) {
                                    ff.renameTo(new File(downloadFile.getAbsoluteFile().getParentFile(), ff.getName()));
                                }
                            }
                        }

                        // The archive and its extraction folder are removed once the files have
                        // been moved out.
                        downloadFile.delete();
                        fld0.delete();

                        Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet. Starten Sie THEMIS neu, um das Update einzuspielen.");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                    }

                    case ZIP: {
                        // we unzip the update right here
                        if (unzipFile(downloadFile) == null) {
                            Dialogs.getInstance().showInfoDialog("Das Update konnte nicht entpackt werden, bitte nehmen Sie Kontakt mit dem Support auf.");
                            return false;
                        }

                        Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen und entpackt. Sie k\u00f6nnen die neue Version jetzt verwenden. Sie m\u00fcssen ggf. ihre Verkn\u00fcpfungen auf dem Desktop oder im Startmen\u00fc manuell anpassen. THEMIS wird jetzt beendet.");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                    }
                }
            } else {
                // A zero-length or missing file is removed, and the user is told the download
                // failed.
                downloadFile.delete();
                Dialogs.getInstance().showInfoDialog("Das Update konnte nicht heruntergeladen werden, bitte nehmen Sie Kontakt mit dem Support auf (support@helpdesk.example)");
            }
        } else if (panel.doIgnore()) {
            // Stores the pause that the next execute reads into ignoreUpdates.
            ThemisApplication.getInstance().getSettings().setUpdatePauseUntil(14);
        }

        return true;
    }

    /**
     * Lists subfolders of the working directory that contain bin/java.exe; names come back in the
     * order File.listFiles yields them, which the platform does not guarantee.
     */
    public static List<String> getAvailableLocalJRE() {
        ArrayList<String> javaVersions = new ArrayList<>();

        File folder = new File(".");
        for (File f : folder.listFiles()) {
            if (f != null && f.isDirectory()) {
                String fn = f.getName();
                File java = new File(f, "bin/java.exe");
                if (fn != null && java.isFile() && !javaVersions.contains(f.getName())) {
                    javaVersions.add(fn);
                }
            }
        }

        return javaVersions;
    }

    /**
     * Local runtimes come first and server runtimes are appended only when not already present, so
     * index 0 is a local runtime whenever one exists.
     */
    public static List<String> getAvailableJRE() {
        List<String> javaVersions = getAvailableLocalJRE();

        List<String> availableDownloadJRE = getAvailableDownloadJRE();
        if (availableDownloadJRE != null) {
            availableDownloadJRE.stream().filter((jre) -> !(javaVersions.contains(jre))).forEach((jre) -> {
                javaVersions.add(jre);
            });
        }

        return javaVersions;
    }

    /**
     * Returns an empty list when no server is reachable, the build matches no range, or reading
     * fails.
     */
    public static List<String> getAvailableDownloadJRE() {
        PerformanceTracker tracker = new PerformanceTracker().start();
        tracker.checkpoint("Starting JRE download");

        try {
            String serverUrl = UpdateManager.getUpdateServer();
            
            // Checkpoint - serverUrl ready
            tracker.checkpoint("Received server URL: " + serverUrl);

            if (serverUrl == null) {
                tracker.stop();  // Stop timer
                return new ArrayList<>();
            }

            ThemisApplication.getLogger().info("Checking JRE on server " + serverUrl);
            String javaVersionUrl = serverUrl + "java/version.xml";   // NOI18N

            SAXBuilder saxbuilder = new SAXBuilder(false);
            InputStream in = Util.getInputStream(new URL(javaVersionUrl));
            Document doc = saxbuilder.build(in);
            Element xml = doc.getRootElement();
            in.close();

            tracker.checkpoint("XML read");
            
            String javaVersionsStr = null;
            List<Element> builds = xml.getChildren();
            // Each child carries an "nr" range, and the first one containing the running build
            // supplies the list; later matches are ignored.
            for (Element build : builds) {
                String numberrange = build.getAttributeValue("nr");   // NOI18N

                NumberRange range = new NumberRange(numberrange, false);
                if (range.containsNumber(ThemisProject.BUILD_NUMBER)) {
                    javaVersionsStr = build.getText();
                    break;
                }
            }

            if (javaVersionsStr == null) {
                ThemisApplication.getLogger().info("No informatoin on available JRE on server (is null)");
                tracker.stop();
                return new ArrayList<>();
            }
            tracker.checkpoint("JRE's found: " + javaVersionsStr);

            ThemisApplication.getLogger().info("Available JRE on server is/are " + javaVersionsStr);

            // The text is split on commas without trimming, so "jre8,jre11" gives two names, while
            // a space after a comma stays part of the following name.
            String[] jres = javaVersionsStr.split(",");

            ArrayList<String> javaVersions = new ArrayList<>();
            javaVersions.addAll(Arrays.asList(jres));
            tracker.stop();
            return javaVersions;
        } catch (IOException | JDOMException ex) {
            ThemisApplication.getLogger().severe("Cannot check JRE:" + ex.getMessage());
            Exceptions.printStackTrace(ex);
            return new ArrayList<>();
        }
    }

    /**
     * Returns true only when a download task was started; an empty runtime list, an installed
     * runtime that is already listed, or a declined confirmation all return false.
     */
    public boolean checkAndUpdateJRE(boolean noWarning) {
        String installedJavaVersion = getInstalledJRE();
        List<String> javaVersions = getAvailableJRE();

        if (javaVersions == null || javaVersions.isEmpty()) {
            return false;
        }

        // A null installed version never triggers an update; otherwise the first listed runtime is
        // installed.
        if (installedJavaVersion != null && !javaVersions.contains(installedJavaVersion)) {
            if (ThemisApplication.getInstance().getDialog().showConfirmDialog("Eine wichtige technische Komponente f\u00fcr THEMIS muss aktualisiert werden. Bitte best\u00e4tigen Sie den Download.")) {
                final String finalJavaVersion = javaVersions.get(0);
                ThemisTaskWithDialog.createTask("Aktualisierung", ph -> updateJRE(finalJavaVersion, noWarning, ph));
                return true;
            }
        }

        return false;
    }

    /**
     * The result is marked done in every path but is marked ok only after java.exe is present and
     * the config has been updated.
     */
    public ThemisTaskResult updateJRE(String finalJavaVersion, boolean noWarning, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        ThemisTaskResult result = new ThemisTaskResult();

        try {
            File downloadFile = new File(finalJavaVersion + ".zip");
            File downloadJre = new File(finalJavaVersion);
            // A runtime folder without bin/java.exe is treated as a broken earlier install and
            // deleted so that it is downloaded again.
            if (downloadJre.isDirectory()) {
                File javaExe = new File(downloadJre, "bin/java.exe");
                if (!javaExe.isFile()) {
                    Util.delete(downloadJre);
                }
            }

            if (!downloadJre.isDirectory()) {
                ph.progress("Daten werden heruntergeladen");
                String serverUrl = getUpdateServer();
                if (serverUrl == null) {
                    result.addMessage("Der Update-Server konnte nicht kontaktiert werden, um die Java Runtime Environment (JRE) herunterzuladen.").setDone(true);
                    if (!noWarning) {
                        Dialogs.getInstance().showErrorDialog(result.getFirstMessage());
                    }
                    return result;
                }
                // The archive is fetched from <server>java/<name>.zip into the working directory
                // and unpacked into a folder of the same name.
                String javaDownloadUrl = serverUrl + "java/" + finalJavaVersion + ".zip";   // NOI18N

                URL urlFile = new URL(javaDownloadUrl);
                ThemisApplication.getLogger().info("downloading " + javaDownloadUrl);
                ThemisApplication.getLogger().info("copying to " + downloadFile.getAbsolutePath());
                Util.copy(urlFile, downloadFile);

                ph.progress("Daten werden entpackt");
                // A failed unzip returns null here and is caught by the java.exe check that
                // follows rather than by this call.
                UpdateManager.unzipFile(downloadFile, true);

                downloadFile.delete();
            }

            // Whether the runtime was just downloaded or already present, the install counts only
            // if bin/java.exe exists.
            File javaExe = new File(downloadJre, "bin/java.exe");
            if (!javaExe.isFile()) {
                result.addMessage("Es ist ein Fehler beim Aktualisieren der Java Runtime Environment (JRE) aufgetreten.").setDone(true);
                ThemisApplication.getLogger().severe("JRE could not be downloaded into " + downloadJre.getAbsolutePath());
                if (!noWarning) {
                    Dialogs.getInstance().showErrorDialog(result.getFirstMessage());
                }
                return result;
            }

            updateThemisConfJre(finalJavaVersion, noWarning);
            result.setDone(true).setOk(true);
        } catch (IOException ex) {
            result.addMessage("Es ist ein Fehler beim Aktualisieren der Java Runtime Environment (JRE) aufgetreten.").setDone(true);
            ThemisApplication.getLogger().severe("Cannot check JRE:" + ex.getMessage());
            if (!noWarning) {
                Dialogs.getInstance().showErrorDialog(result.getFirstMessage());
            }
        }

        return result;
    }

    /**
     * Returns the runtime folder name from jdkhome, null when that key is absent, or, if the
     * config cannot be read, the lowercased name of the first subfolder holding bin/java.exe.
     */
    public static String getInstalledJRE() {
        try {
            Properties props = new Properties();
            props.load(new FileInputStream("etc/themis.conf"));    // NOI18N

            String jre = props.getProperty("jdkhome");    // NOI18N
            if (jre == null) {
                return null;
            }

            jre = jre.replaceAll("\"", "");
            // Strips quotes, the leading character and all slashes: for example "./jre8/" becomes
            // "/jre8/" and then "jre8", the reverse of the form updateThemisConfJre writes.
            return jre.substring(1).replaceAll("/", "");
        } catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Could not read JRE from THEMIS configuration file: " + ex.getMessage());

            File fld = (new File("")).getAbsoluteFile();

            for (File f : fld.listFiles()) {
                File java = new File(f, "bin/java.exe");
                if (java.isFile()) {
                    return f.getName().toLowerCase();
                }
            }

            return null;
        }
    }

    /**
     * Writes jdkhome as "./<jre>/" and asks for a restart unless noWarning is set; a value already
     * equal to the bare name or the path form leaves the file untouched.
     */
    public void updateThemisConfJre(String jre, boolean noWarning) {
        try {
            ThemisApplication.getLogger().info("Updating THEMIS config for new JRE: " + jre);

            Properties props = new Properties();
            props.load(new FileInputStream("etc/themis.conf"));    // NOI18N

            String currentJre = props.getProperty("jdkhome", ""); // NOI18N
            String jreWithPath = "./" + jre + "/";
            if (!currentJre.equals(jre) && !currentJre.equals(jreWithPath)) {
                // only update if the config doesn't already point to the new JRE
                ThemisApplication.getLogger().info("updating config.properties");
                // A null or blank name removes jdkhome instead of writing an empty path.
                if (jre == null || jre.trim().isEmpty()) {
                    props.remove("jdkhome");            // NOI18N
                } else {
                    props.setProperty("jdkhome", "./" + jre + "/");            // NOI18N
                }
                FileWriter fw = new FileWriter("etc/themis.conf");    // NOI18N
                // The previous jdkhome value becomes the header comment of the rewritten file.
                props.store(fw, currentJre);
                fw.close();

                if (!noWarning) {
                    Dialogs.getInstance().showInfoDialog(bundle.getString("Installer.restartTHEMIS"));
                }
            }
        } catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Could not update THEMIS configuration file: " + ex.getMessage());  // NOI18N
            Dialogs.getInstance().showErrorDialog("Fehler beim Speichern der neuen Java Runtime Environment (JRE) Konfiguration.", ex);      // NOI18N
        }
    }

    /**
     * The update servers to ask. A server set in the configuration ("system.update.server", from
     * setup.properties update.source or the system settings) replaces the vendor's servers.
     */
    public static ArrayList<String> getUpdateUrls() {
        ArrayList<String> updateUrls = new ArrayList<>();
        String server = ThemisApplication.getInstance().getConfiguration("system.update.server", "");
        if (!server.isEmpty()) {
            // A trailing slash is added when missing, because callers append relative paths such
            // as "currentversion" and "java/version.xml" directly.
            updateUrls.add(server.endsWith("/") ? server : server + "/");
            return updateUrls;
        }
        updateUrls.add("https://updates-primary.example/");   // NOI18N
        updateUrls.add("https://updates-secondary.example/");   // NOI18N
        return updateUrls;
    }

    /**
     * Returns the first configured server that passes the connection check, in list order, or null
     * when none does.
     */
    public static String getUpdateServer() {
        ArrayList<String> updateUrls = getUpdateUrls();

        for (String updateUrl : updateUrls) {
            if (Util.checkUrlConnection(updateUrl)) {
                return updateUrl;
            }
        }

        return null;
    }

    /**
     * Runs execute in check-only mode with a default progress handler.
     */
    public String isUpdateAvailable() throws JDOMException, IOException {
        return execute(true, null) ? "YES" : "NO";
    }

    private void runUpdateInstaller() {

    }

    private void runUpdateZip() {

    }

    private void runUpdateModule() {

    }

    /**
     * Always extracts into a subfolder named after the archive.
     */
    public static File unzipFile(File zipFile) {
        return unzipFile(zipFile, true);
    }

    /**
     * Returns the extraction folder, or null on any exception, including a name shorter than four
     * characters.
     */
    public static File unzipFile(File zipFile, boolean createSubfolder) {
        try {
            final int BUFFER = 2048;
            // Open the ZIP file
            ZipFile zip = new ZipFile(zipFile);
            String zipName = zipFile.getName();
            // Cuts the last four characters, assuming a ".zip" style extension: "module.zip" gives
            // "module".
            String unzipName = zipFile.getName().substring(0, zipName.length() - 4);

            File destDir = createSubfolder ? new File(zipFile.getParentFile(), unzipName) : zipFile.getParentFile();
            // An existing subfolder is deleted first so that files from an earlier extraction do
            // not survive.
            if (createSubfolder && destDir.exists()) {
                FileUtils.deleteDirectory(destDir);
            }

            destDir.mkdirs();
            // The trailing separator makes the prefix test below reject sibling folders such as
            // "module2" that share the text "module".
            String destDirPath = destDir.getCanonicalPath() + File.separator;

            // Extract the contents of the ZIP file
            Enumeration zipFileEntries = zip.entries();
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                File destFile = new File(destDir, currentEntry);
                // skip entries that would end up outside the destination folder
                if (!destFile.getCanonicalPath().startsWith(destDirPath)) {
                    continue;
                }
                File destinationParent = destFile.getParentFile();
                // Create the parent directory structure if needed
                destinationParent.mkdirs();
                // Directory entries write nothing; their folders appear through the parent
                // creation above when files inside them are written.
                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zip
                            .getInputStream(entry));
                    int currentByte;

                    // Establish a stream for writing the entry data
                    // Read the data and write it to the output stream
                    byte data[] = new byte[BUFFER];
                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            BUFFER);

                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);
                    }
                    dest.flush();
                    dest.close();
                    is.close();
                }
            }
            zip.close();
            return destDir;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reflects the pause state read by the most recent execute call; it is false before any call.
     */
    public boolean doIgnoreUpdate() {
        return ignoreUpdates;
    }

    private void showMessage(int messagetype, String title, String msg, boolean forceDialog) {
        showMessage(messagetype, title, msg, forceDialog, null);
    }

    /**
     * Title and message are looked up as bundle keys prefixed with "UpdateManager." and used as
     * literal text when no such key exists. Manual runs or forceDialog show a dialog (an error
     * dialog when an exception is given); otherwise a notification of the given type is sent.
     */
    private void showMessage(int messagetype, String title, String msg, boolean forceDialog, Exception e) {
        String txt = msg;
        if (bundle.containsKey("UpdateManager." + msg)) {
            txt = bundle.getString("UpdateManager." + msg);
        }
        String tit = title;
        if (bundle.containsKey("UpdateManager." + title)) {
            tit = bundle.getString("UpdateManager." + title);
        }
        if (isManualUpdate() || forceDialog) {
            if (e == null) {
                Dialogs.getInstance().showInfoDialog(txt);
                ThemisApplication.getInstance().getProject().getLogger().info("  message: " + txt);
            } else {
                Dialogs.getInstance().showErrorDialog(txt, e);
                ThemisApplication.getInstance().getProject().getLogger().severe("  message: " + txt);
            }
        } else {
            THEMIS.notify(messagetype, tit, txt);
            ThemisApplication.getInstance().getProject().getLogger().info("  message: " + txt);
        }
    }

    public int getDaysAfterLastSuccessfulCheck() {
        Date lastUpdateCheck = getLastSuccessfulUpdateCheck();

        // A day is 24*60*60*1000 = 86,400,000 ms, and the division truncates, so 36 hours since
        // the last check gives 1.
        return (int) ((new Date().getTime() - lastUpdateCheck.getTime()) / (24 * 60 * 60 * 1000));
    }

    public Date getLastSuccessfulUpdateCheck() {
        String dt = ThemisApplication.getInstance().getConfiguration("system.update.lastcheck", null); // NOI18N
        // The modification time of the "themis" folder is the fallback; File.lastModified gives 0,
        // the epoch, when that folder does not exist.
        Date lastUpdateCheck = new Date(new File("themis").lastModified());

        if (dt != null) {
            try {
                lastUpdateCheck = Util.parseDate(dt, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone());
            } catch (Exception ex) {
                // nothing: last modification date is good enough
            }
        }

        return lastUpdateCheck;
    }

    public void setSuccessfulUpdateCheck() {
        // Stored in Util.DATE_XML form so that getLastSuccessfulUpdateCheck can parse it back with
        // the same time zone.
        ThemisApplication.getInstance().setConfiguration("system.update.lastcheck", Util.formatDate(new Date(), Util.DATE_XML, ThemisApplication.getInstance().getTimeZone()), true); // NOI18N
    }

    public boolean isUpdateSourceLocal() {
        // Compares the raw setting text, so only exactly "1" selects the local folder.
        return "1".equals(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"));
    }

    public boolean isUpdateBetaProgram() {
        // An unparsable selection counts as 1 and so is not beta; values 2 and above, or
        // forceBeta, select the beta channel.
        return forceBeta || Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 1) >= 2;
    }

    public boolean isUpdateAlphaProgram() {
        // Selection 3 or higher is alpha; since that also satisfies the beta test, execute picks
        // "alpha" over "beta".
        return Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 1) >= 3;
    }
}

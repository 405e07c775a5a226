/*
 * Checks for, downloads and installs application updates, and separately keeps the bundled Java
 * runtime current. execute reads a version descriptor from a configured local folder or from two
 * update servers, keeping the one with the highest build number. It then either only reports
 * whether a newer build than 2167 exists, or hands the descriptor to an UpdatePanel dialog and, if
 * the user accepts, fetches the chosen package and applies it as installer, module or zip before
 * exiting. The JRE methods look up the runtime names listed for build 2167, download and unzip
 * one, and rewrite jdkhome in etc/themis.conf. The configuration key
 * system.update.source.selection chooses between the local and remote sources and sets the release
 * channel.
 */
package at.grid.themis.application;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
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
import java.net.MalformedURLException;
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
     * Passed as the timeout argument to the Util connection and download calls in execute.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private final File updateFolder = new File("themis/update/download");
    private final ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");
    /**
     * Recomputed at the start of every execute from the stored pause date, and read through
     * doIgnoreUpdate.
     */
    private boolean ignoreUpdates = false;
    /**
     * When true, execute always shows the update dialog, check-only mode compares against the
     * highest build, and showMessage uses dialogs instead of notifications.
     */
    private boolean manualUpdate = false;
    /**
     * Has no reset: once set, isUpdateBetaProgram stays true for this instance whatever the
     * configuration says.
     */
    private boolean forceBeta = false;
    /**
     * Overwritten by the non-empty jre element of each descriptor read, so the last descriptor
     * parsed sets it, not necessarily the one with the highest build.
     */
    private String jreVersion = "jre";

    public void setForceBeta() {
        forceBeta = true;
    }

    public void setManualUpdate(boolean f) {
        manualUpdate = f;
    }

    public boolean isManualUpdate() {
        return manualUpdate;
    }

    /**
     * Runs a full update pass, with check-only mode off.
     */
    public boolean execute(ProgressHandler ph) throws JDOMException, IOException {
        return execute(false, ph);
    }

    public boolean execute(boolean onlyCheck, ProgressHandler ph) throws JDOMException, IOException {
        return execute(onlyCheck, false, ph);
    }

    /**
     * In check-only mode the result tells whether a newer build exists. Otherwise it returns false
     * when no descriptor could be read, when the local source is misconfigured, when
     * ProjectHelper.closeProject returns true, or when unpacking fails, and true in the remaining
     * cases, including when the user declines.
     */
    public boolean execute(boolean onlyCheck, boolean fromInstaller, ProgressHandler ph) throws JDOMException, IOException {
        // A default handler is used so the later progress calls need no null checks.
        if (ph == null) ph = new DefaultProgressHandler();
        // The progress steps used below run from 1 to 4 within these five.
        final int numberOfSteps = 5;
        ph.switchToDeterminate(numberOfSteps);
        Date dtPauseUntil = ThemisApplication.getInstance().getSettings().getUpdatePauseUntil();
        // The pause applies only while the stored date is still in the future; a null date means
        // no pause.
        ignoreUpdates = dtPauseUntil != null && dtPauseUntil.after(new Date());
        ThemisApplication.getInstance().getProject().getLogger().info("... loading descriptor ...");
        boolean updateFromLocalSource = isUpdateSourceLocal();
        Document xml = null;
        Element xmlRoot = null;
        String updateUrlBase = "";
        int maxBuildNr = 0;
        int lastNonSilentBuild = 0;
        // Each configuration problem here shows a message and returns false without trying the
        // servers. Only a document without a root element leaves success false, which resets the
        // flag so the remote branch runs instead.
        if(updateFromLocalSource) {
            boolean success = false;
            String fldName = ThemisApplication.getInstance().getConfiguration("system.update.source");
            if(fldName==null) {
                showMessage(3, "FEHLER", "Es ist kein Ordner für die Updates definiert. Bitte legen Sie diesen in den Systemeinstellungen fest.", false);
                return false;
            }
            File fld = new File(fldName);
            if(!fld.isDirectory()) {
                showMessage(3, "FEHLER", "Der definierte Ordner für die Updates ist nicht verfügbar. Bitte aktualisieren Sie ihn in den Systemeinstellungen.\n\n"+fld.getAbsolutePath(), false);
                return false;
            }
            File fXml = new File(fld, "themis_version.xml");
            if(!fXml.isFile()) {
                showMessage(3, "FEHLER", "Im definierten Ordner für Updates ist keine Update-Datei enthalten.\n\nthemis_version.xml", false);
                return false;
            }
            SAXBuilder saxbuilder = new SAXBuilder(false);
            disableExternalEntities(saxbuilder);
            xml = saxbuilder.build(fXml);
            Element rootelement = xml.getRootElement();
            if (rootelement == null) {
                ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is empty, no root element on local file");
            } else {
                xmlRoot = rootelement;
                String buildnrStr = rootelement.getChildText("buildnr");
                // A missing or unparsable buildnr becomes 0 and so never raises maxBuildNr above
                // its start value of 0.
                int buildnr = Util.parseInt(buildnrStr, 0);
                if(buildnr>maxBuildNr) maxBuildNr = buildnr;
                // The silent element holds the newest build that should be announced; check-only
                // mode compares against it.
                String nonSilentBuildnrStr = rootelement.getChildText("silent");
                buildnr = Util.parseInt(nonSilentBuildnrStr, 0);
                if(buildnr>lastNonSilentBuild) lastNonSilentBuild = buildnr;
                String xmlJre = rootelement.getChildText("jre");
                if(xmlJre!=null && !"".equals(xmlJre)) jreVersion = xmlJre;
                success = true;
            }
            updateFromLocalSource = success;
        }
        if (updateFromLocalSource == false) {
        ph.progress("Update-Information wird geladen ...", 1);
        // These are the same two server bases that getUpdateServer probes.
        ArrayList<String> updateUrls = new ArrayList();
            updateUrls.add("https://updates.primary.example/");
            updateUrls.add("https://updates.secondary.example/");
            // Fallback version folder used when no server supplies a currentversion text.
            String versionnumber = Float.toString(6.2F);
            // The first server that returns non-null version text decides the version folder, and
            // exceptions move on to the next server. Every server is then queried for that same
            // version.
            for (String updateUrl : updateUrls) {
                try {
                    String latestVersion = Util.urlToString(new URL(updateUrl + "currentversion"), CONNECTION_TIMEOUT);
                    if(latestVersion==null) {
                        ThemisApplication.getLogger().info("no version info on server '"+updateUrl+"' available");
                        continue;
                    }
                    versionnumber = latestVersion;
                    ThemisApplication.getLogger().info("available version on server '"+updateUrl+"' is "+latestVersion);
                    break;
                } catch (Exception ex) {
                    // next server
                }
            }
            // The release channel leaves the path segment as "update/", beta gives "updatebeta/"
            // and alpha gives "updatealpha/".
            String stadium = "";
            if (isUpdateBetaProgram()) {
                stadium = isUpdateAlphaProgram() ? "alpha" : "beta";
                ThemisApplication.getLogger().info("Update - Checking "+stadium.toUpperCase()+" server");
            }

            ThemisLicense license = ThemisApplication.getInstance().getLicense();
            // Unlike the version lookup, this loop queries every server. It keeps the root with
            // the strictly highest buildnr, so on a tie the first server's descriptor and base URL
            // remain.
            for (String updateUrl : updateUrls) {
                try {
                    // Example: version 6.2 on the beta channel gives server base +
                    // "themis_v6.2/updatebeta/".
                    String urlbase = updateUrl + "themis_v" + versionnumber + "/update" + stadium + "/";
                    // The query reports the running build 2167 and the license client id, or "0"
                    // when there is no license.
                    URL url = new URL(urlbase + "themis_version.xml?currentbuild=" + 2167 +
                            "&reference=" + (license==null ? "0" : license.getClientID()));

                    ph.setDisplayName("Checking version "+versionnumber+" "+stadium.toUpperCase());
                    // Check if server is available
                    if (Util.checkUrlConnection(urlbase + "themis_version.xml", CONNECTION_TIMEOUT) == false) {
                        ThemisApplication.getInstance().getProject().getLogger().warning("Update server at '" + urlbase + "' not available");
                        continue;
                    }
                    // Download file
                    SAXBuilder saxbuilder = new SAXBuilder(false);
                    disableExternalEntities(saxbuilder);
                    InputStream in = Util.getInputStream(url, CONNECTION_TIMEOUT);
                    Document updateXml = saxbuilder.build(in);
                    // The stream is closed only after a successful build; an exception thrown by
                    // build goes to the catch below.
                    in.close();

                    // Get descriptor
                    if (updateXml == null) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available"+urlbase);
                        continue;
                    }
                    Element rootelement = updateXml.getRootElement();
                    if (rootelement == null) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is empty, no root element"+urlbase);
                        continue;
                    }
                    // Any exception in this block is logged and the loop continues with the next
                    // server.
                    ph.progress("Update-Information wird analysiert ...", 2);
                    String buildnrStr = rootelement.getChildText("buildnr");
                    int buildnr = Util.parseInt(buildnrStr, 0);
                    // updateUrlBase is only set here, so later downloads come from the server
                    // whose descriptor won.
                    if(buildnr>maxBuildNr) {
                        xmlRoot = rootelement;
                        updateUrlBase = urlbase;
                        maxBuildNr = buildnr;
                    }
                    String nonSilentBuildnrStr = rootelement.getChildText("silent");
                    buildnr = Util.parseInt(nonSilentBuildnrStr, 0);
                    // The newest non-silent build is taken across all servers, independently of
                    // which descriptor won.
                    if(buildnr>lastNonSilentBuild) lastNonSilentBuild = buildnr;
                    String xmlJre = rootelement.getChildText("jre");
                    if(xmlJre!=null && !"".equals(xmlJre)) jreVersion = xmlJre;
                }
                catch (Exception ex) {
                    ThemisApplication.getInstance().getProject().getLogger().severe("Exception in UpdateManager: \n"+ex);
                }
            }
        }

        // The working directory is treated as the application folder.
        File appFolder = new File("").getAbsoluteFile();
        File jreFolder = new File(appFolder, jreVersion);
        boolean jreUpdateRequired = !jreFolder.isDirectory();

        // xmlRoot stays null when every source failed. The error dialog is suppressed in
        // check-only and installer runs.
        if(xmlRoot==null) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available");
            if(!onlyCheck && !fromInstaller) ThemisApplication.getInstance().getDialog().showErrorDialog("error.update-source-not-available");
            return false;
        }

        // Example: maxBuildNr 2170 and lastNonSilentBuild 2160 return false in automatic mode but
        // true in manual mode. When no silent value was found, the highest build is compared
        // instead.
        if(onlyCheck) {
            if(isManualUpdate() || lastNonSilentBuild==0) return (maxBuildNr>2167);
            return (lastNonSilentBuild>2167);
        }

        UpdatePanel panel = new UpdatePanel(xmlRoot, isUpdateBetaProgram());
        // The dialog appears for urgent updates, manual runs, or an available non-silent update
        // while no pause is active.
        if(panel.isUrgentUpdate() || isManualUpdate() || (panel.isUpdateAvailable() && !panel.isSilent() && !doIgnoreUpdate()))  {
            panel.showDialog();
        }
        ThemisSettings.UpdateMethod method = panel.getUpdateMethod();
        // A module update forbidden by the descriptor falls back to the installer.
        if(!panel.isModuleUpdateAllowed() && method== ThemisSettings.UpdateMethod.MODULE) {
            method= ThemisSettings.UpdateMethod.INSTALLER;
        }
        if(panel.doUpdate()) {
            // close open project?
            if(ThemisApplication.getInstance().getProject().isOpen()) {
                // The open project must be closed before files are replaced. If closeProject
                // returns true, the update is abandoned.
                if(ProjectHelper.closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()), null)) {
                    return false;
                }
            }
            String filename = panel.getFilename(method);
            // download folder
            File destFolder = new File("themis/update/download");
            destFolder.mkdirs();
            // The download folder is emptied first so leftovers from an earlier run are not moved
            // along in the module step.
            Util.deleteContent(destFolder);
            // For a local source this default target is kept whatever the method; the remote
            // branch below picks a target per method.
            File dest = new File(destFolder, filename);
            String updateUrlBaseFinal = updateUrlBase;
            if(!updateFromLocalSource) {
                ph.progress("Update wird heruntergeladen ...", 3);
                // target
                switch (method) {
                    case INSTALLER:
                        // The installer goes to the application data update folder, away from the
                        // files it will replace.
                        dest = new File(ThemisApplication.getInstance().getApplicationDataUpdateFolder(), filename);
                        break;
                    case MODULE:
                        dest = new File(destFolder, filename);
                        break;
                    case ZIP:
                        // The absolute "." resolves to "<working dir>/.", so two parents give the
                        // parent of the working directory. Example: working directory
                        // /opt/themis/app puts the zip in /opt/themis.
                        File rootFolder = new File(".").getAbsoluteFile().getParentFile().getParentFile();
                        dest = new File(rootFolder, filename);
                        break;
                }
                // A stale file is removed so the size check after the download only sees this
                // run's result.
                if(dest.isFile()) {
                    dest.delete();
                }
            }
            File downloadFile = dest;
            boolean updateFromLocalSourceFinal = updateFromLocalSource;
            // The task copies from the local folder or downloads updateUrlBase plus filename.
            // IOException is only logged, so a failure shows up only in the file check that
            // follows.
            ThemisTaskWithDialog.createTask("progress.downloading-update", (ProgressHandler ph2) -> {
                try {
                    if(updateFromLocalSourceFinal) {
                        Util.copy(new File(ThemisApplication.getInstance().getConfiguration("system.update.source"), filename), downloadFile);
                    }
                    else {
                        URL urlFile = new URL(updateUrlBaseFinal + filename);
                        Util.copy(urlFile, downloadFile);
                    }
                } catch (IOException ex1) {
                    ThemisApplication.getInstance().getProject().getLogger().severe("  update file (installer) not found: " + ex1.getMessage());
                }
            });
            // Only a non-empty file counts as a successful download.
            if (downloadFile.isFile() && downloadFile.length() > 0) {
                switch (method) {
                    case INSTALLER:
                        ph.progress("Update wird gestartet ...", 4);
                        Dialogs.getInstance().showInfoDialog(
                                "Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet.");
                        // The installer is started with /prevDir pointing at the current working
                        // directory, and the application then exits.
                        Runtime.getRuntime().exec(dest.getAbsolutePath() + " /prevDir=\"" + new File("").getAbsolutePath() + "\"");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                    case MODULE:
                        // unzipFile extracts into a folder named after the zip without its
                        // extension, which fld0 rebuilds below.
                        if(unzipFile(downloadFile)==null) {
                            Dialogs.getInstance().showInfoDialog("Das Update konnte nicht entpackt werden, bitte nehmen Sie Kontakt mit dem Support auf.");
                            return false;
                        }
                        // move to update folder
                        File fld0 = new File(downloadFile.getAbsoluteFile().getParentFile(),
                                Util.getFileNameWithoutExtension(downloadFile));
                        // Only the first listed entry inside the extracted folder is taken as the
                        // package's top folder. Its plain files are moved up into the download
                        // folder, and then the zip and the extracted folder are deleted.
                        if(fld0.listFiles().length>0) {
                            File fld1 = fld0.listFiles()[0];
                            for(File ff : fld1.listFiles()) {
                                if(ff.isFile()) {
                                    ff.renameTo(new File(downloadFile.getAbsoluteFile().getParentFile(), ff.getName()));
                                }
                            }
                        }
                        downloadFile.delete();
                        fld0.delete();
                        Dialogs.getInstance().showInfoDialog(
                                "Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet. Starten Sie THEMIS neu, um das Update einzuspielen.");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                    case ZIP:
                        // The zip target lies beside the application folder, so it is extracted
                        // there and the user adjusts shortcuts.
                        if(unzipFile(downloadFile)==null) {
                            Dialogs.getInstance().showInfoDialog("Das Update konnte nicht entpackt werden, bitte nehmen Sie Kontakt mit dem Support auf.");
                            return false;
                        }
                        Dialogs.getInstance().showInfoDialog(
                                "Die Updates wurden heruntergeladen und entpackt. Sie können die neue Version jetzt verwenden. Sie müssen ggf. ihre Verknüpfungen auf dem Desktop oder im Startmenü manuell anpassen. THEMIS wird jetzt beendet.");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                }
            } else {
                // An empty or partial file is removed before the failure message.
                downloadFile.delete();
                Dialogs.getInstance().showInfoDialog("Das Update konnte nicht heruntergeladen werden, bitte nehmen Sie Kontakt mit dem Support auf (support@updates.example)");
            }
        }
        else if(panel.doIgnore()) {
            // Stores a pause through setUpdatePauseUntil(14), which the next execute reads back
            // via getUpdatePauseUntil.
            ThemisApplication.getInstance().getSettings().setUpdatePauseUntil(14);
        }
        return true;
    }

    /**
     * Returns the JRE names listed for build 2167. The result is null when no server is reachable,
     * when no entry matches, or on read and parse errors.
     */
    public static List<String> getAvailableJRE() {
        try {
            String serverUrl = getUpdateServer();
            if(serverUrl==null) return null;
            ThemisApplication.getLogger().info("Checking JRE on server "+serverUrl);
            String javaVersionUrl = serverUrl+"java/version.xml";
            SAXBuilder saxbuilder = new SAXBuilder(false);
            disableExternalEntities(saxbuilder);
            InputStream in = Util.getInputStream(new URL(javaVersionUrl));
            Document doc = saxbuilder.build(in);
            Element xml = doc.getRootElement();
            in.close();
            String javaVersionsStr = null;
            // The first child whose nr attribute, parsed by NumberRange, contains 2167 supplies
            // the list; later matching children are ignored.
            List<Element> builds = xml.getChildren();
            for(Element build : builds) {
                String numberrange = build.getAttributeValue("nr");
                NumberRange range = new NumberRange(numberrange, false);
                if(range.containsNumber(2167)) {
                    javaVersionsStr = build.getText();
                    break;
                }
            }
            if(javaVersionsStr==null) {
                ThemisApplication.getLogger().info("No informatoin on available JRE on server (is null)");
                return null;
            }
            ThemisApplication.getLogger().info("Available JRE on server is/are "+javaVersionsStr);
            // Example: text "jreA,jreB" yields [jreA, jreB]. Spaces after commas are kept as part
            // of the names.
            String[] jres = javaVersionsStr.split(",");
            // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
            // or remove entries.
            List<String> javaVersions = Arrays.asList(jres);
            return javaVersions;
        } catch (IOException|JDOMException ex) {
            ThemisApplication.getLogger().severe("Cannot check JRE:"+ex.getMessage());
            Exceptions.printStackTrace(ex);
            return null;
        }
    }

    /**
     * An update is only offered when the installed JRE name is known and not in the server list;
     * the first listed name is installed. It returns true once the user confirms and updateJRE has
     * been called, and false otherwise.
     */
    public boolean checkAndUpdateJRE(boolean noWarning) {
        String installedJre = getInstalledJRE();
        List<String> availableJres = getAvailableJRE();
        if(availableJres==null || availableJres.isEmpty()) return false;

        // new jre available?
        if(installedJre != null && !availableJres.contains(installedJre)) {
            if(ThemisApplication.getInstance().getDialog().showConfirmDialog("Eine wichtige technische Komponente für THEMIS muss aktualisiert werden. Bitte bestätigen Sie den Download.")) {
                final String finalJavaVersion = availableJres.get(0);
                updateJRE(finalJavaVersion, noWarning);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns silently when no server is reachable. Otherwise a task downloads java/<name>.zip
     * from that server.
     */
    public void updateJRE(String finalJavaVersion, boolean noWarning) {
        String serverUrl = getUpdateServer();
        if(serverUrl==null) return;
        ThemisApplication.getLogger().info("Updating JRE from server "+serverUrl);
        ThemisTaskWithDialog.createTask("Aktualisierung", (ProgressHandler ph)-> {
                try {
                    String javaDownloadUrl = serverUrl+"java/"+finalJavaVersion+".zip";
                    ThemisApplication.getLogger().info("downloading "+javaDownloadUrl);
                    URL urlFile = new URL(javaDownloadUrl);
                    // The zip and the JRE folder are placed relative to the working directory, the
                    // same place getInstalledJRE scans.
                    File downloadFile = new File(finalJavaVersion+".zip");
                    File downloadJre = new File(finalJavaVersion);
                    // An existing folder is reused only if it contains bin/java.exe; otherwise it
                    // is deleted and downloaded again.
                    if(downloadJre.isDirectory()) {
                        File javaExe = new File(downloadJre, "bin/java.exe");
                        if(!javaExe.isFile()) Util.delete(downloadJre);
                    }
                    if(!downloadJre.isDirectory()) {
                        ph.progress("Daten werden heruntergeladen");
                        ThemisApplication.getLogger().info("copying to "+downloadFile.getAbsolutePath());
                        Util.copy(urlFile, downloadFile);
                        ph.progress("Daten werden entpackt");
                        // Extracting with a subfolder creates a folder named after the zip minus
                        // ".zip", which matches downloadJre.
                        unzipFile(downloadFile, true);
                        downloadFile.delete();
                    }
                    // The configuration is rewritten even when the folder already existed.
                    updateThemisConfJre(finalJavaVersion, noWarning);
                } catch(MalformedURLException ex) {
                    ThemisApplication.getLogger().severe("Cannot check JRE:"+ex.getMessage());
                    Exceptions.printStackTrace(ex);
                } catch (IOException ex) {
                    ThemisApplication.getLogger().severe("Cannot check JRE:"+ex.getMessage());
                    Exceptions.printStackTrace(ex);
                }
            });
    }

    /**
     * Trace: jdkhome "\"./jre17/\"" loses its quotes to "./jre17/", loses its first character to
     * "/jre17/", and loses its slashes to "jre17". If the file cannot be read, the first directory
     * in the working directory whose name starts with jre is returned in lower case.
     */
    public static String getInstalledJRE() {
        try {
            // read local installed version
            Properties props = new Properties();
            props.load(new FileInputStream("etc/themis.conf"));
            String jre = props.getProperty("jdkhome");
            if(jre==null) return null;
            jre = jre.replaceAll("\"", "");
            return jre.substring(1).replaceAll("/", "");
        } catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Could not update THEMIS configuration file: "+ex.getMessage());
            File fld = new File("").getAbsoluteFile();
            // The order of listFiles is not specified, so with several jre folders any of them may
            // be returned.
            for(File f : fld.listFiles()) {
                if(f!=null && f.isDirectory() && f.getName().toLowerCase().startsWith("jre")) {
                    return f.getName().toLowerCase();
                }
            }
            return null;
        }
    }

    /**
     * Writes the runtime as "./<name>/", the form that getInstalledJRE strips back to the bare
     * name.
     */
    public void updateThemisConfJre(String jre, boolean noWarning) {
        try {
            // read local installed version
            if(jre==null) jre = "";
            Properties props = new Properties();
            props.load(new FileInputStream("etc/themis.conf"));
            // The raw stored value, quotes and slashes included, is compared with the given name.
            String currentJre = props.getProperty("jdkhome", "");
            if(!currentJre.equals(jre)) {
                // write new version to themis.conf file
                ThemisApplication.getLogger().info("updating config.properties");
                if(jre==null) props.remove("jdkhome");
                else props.setProperty("jdkhome", "./"+jre+"/");
                FileWriter fw = new FileWriter("etc/themis.conf");
                // Properties.store rewrites the whole file in properties syntax, so earlier
                // comments and key order are not kept; the previous jdkhome value becomes the
                // header comment.
                props.store(fw, currentJre);
                fw.close();
                // The restart notice is read from the resource bundle and skipped when noWarning
                // is set.
                if(!noWarning) Dialogs.getInstance().showInfoDialog(bundle.getString("Installer.restartTHEMIS"));
            }
        } catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Could not update THEMIS configuration file: "+ex.getMessage());
        }
    }

    /**
     * Returns the first server that answers, in fixed order, or null when neither does.
     */
    public static String getUpdateServer() {
        ArrayList<String> updateUrls = new ArrayList();
        updateUrls.add("https://updates.primary.example/");
        updateUrls.add("https://updates.secondary.example/");
        for (String updateUrl : updateUrls) {
            if(Util.checkUrlConnection(updateUrl)) return updateUrl;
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

    public static File unzipFile(File zipFile) {
        return unzipFile(zipFile, true);
    }
    /**
     * The target folder name drops the last four characters of the file name; for example,
     * "jre17.zip" becomes "jre17". An existing subfolder is deleted first so no old files survive.
     * The method returns the target folder, or null on any exception, which callers test for.
     */
    public static File unzipFile(File zipFile, boolean createSubfolder) {
        try {
            int BUFFER = 2048;
            ZipFile zip = new ZipFile(zipFile);

            String zipName = zipFile.getName();
            String unzipName = zipFile.getName().substring(0, zipName.length()-4);

            File destDir = createSubfolder ? new File(zipFile.getParentFile(), unzipName) : zipFile.getParentFile();
            if(createSubfolder && destDir.exists()) FileUtils.deleteDirectory(destDir);

            destDir.mkdirs();

            Enumeration zipFileEntries = zip.entries();
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                File destFile = new File(destDir, currentEntry);
                File destinationParent = destFile.getParentFile();

                // Parent folders are created for every entry, because an archive may list files
                // before their directories or not list the directories at all.
                destinationParent.mkdirs();

                if (!entry.isDirectory())
                {
                    BufferedInputStream is = new BufferedInputStream(zip
                            .getInputStream(entry));
                    byte data[] = new byte[BUFFER];
                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            BUFFER);
                    int currentByte;
                    // Each entry is copied in 2048-byte chunks until read returns -1.
                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);
                    }
                    dest.flush();
                    dest.close();
                    is.close();
                }
            }
            return destDir;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds the pause state computed by the last execute; it is false before the first run.
     */
    public boolean doIgnoreUpdate() {
        return ignoreUpdates;
    }

    private void showMessage(int messagetype, String title, String msg, boolean forceDialog) {
        showMessage(messagetype, title, msg, forceDialog, null);
    }

    /**
     * msg and title are looked up as bundle keys with the prefix "UpdateManager.", and the literal
     * text is used when no key exists. Manual runs, or a forced dialog, show a dialog; otherwise
     * THEMIS.notify receives the message type.
     */
    private void showMessage(int messagetype, String title, String msg, boolean forceDialog, Exception e) {
        String txt = msg;
        if(bundle.containsKey("UpdateManager."+msg)) txt = bundle.getString("UpdateManager."+msg);
        String tit = title;
        if(bundle.containsKey("UpdateManager."+title)) tit = bundle.getString("UpdateManager."+title);
        if(isManualUpdate() || forceDialog) {
            if(e==null) {
                Dialogs.getInstance().showInfoDialog(txt);
                ThemisApplication.getInstance().getProject().getLogger().info("  message: "+txt);
            }
            else {
                Dialogs.getInstance().showErrorDialog(txt, e);
                ThemisApplication.getInstance().getProject().getLogger().severe("  message: "+txt);
            }
        }
        else {
            THEMIS.notify(messagetype, tit, txt);
            ThemisApplication.getInstance().getProject().getLogger().info("  message: "+txt);
        }
    }

    /**
     * Whole days, rounded down; for example, a check 36 hours ago gives 1.
     */
    public int getDaysAfterLastSuccessfulCheck() {
        Date lastUpdateCheck = getLastSuccessfulUpdateCheck();
        return (int)((new Date().getTime()-lastUpdateCheck.getTime())/(24*3600*1000l));
    }

    /**
     * Falls back to the modification time of the themis folder when no date is stored or parsing
     * fails. For a missing folder, File.lastModified gives 0, which is the epoch.
     */
    public Date getLastSuccessfulUpdateCheck() {
        String dt = ThemisApplication.getInstance().getConfiguration("system.update.lastcheck", null);
        Date lastUpdateCheck = new Date(new File("themis").lastModified());
        if(dt!=null) {
            try {
                lastUpdateCheck = Util.parseDate(dt, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone());
            }
            catch(Exception e) {
                // take default
            }
        }
        return lastUpdateCheck;
    }

    /**
     * Stores the current time in DATE_XML format, the format getLastSuccessfulUpdateCheck parses.
     */
    public void setSuccessfulUpdateCheck() {
        ThemisApplication.getInstance().setConfiguration("system.update.lastcheck", Util.formatDate(new Date(), Util.DATE_XML, ThemisApplication.getInstance().getTimeZone()), true);
    }

    /**
     * Only the exact value "1" selects the local folder; missing configuration defaults to "0",
     * the remote release channel.
     */
    public boolean isUpdateSourceLocal() {
        return "1".equals(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"));
    }

    /**
     * Values 2 and up select beta. Unparsable text counts as 1, so it stays on the release
     * channel; for example, "2" gives beta and "3" gives alpha.
     */
    public boolean isUpdateBetaProgram() {
        return forceBeta || Util.parseInt(ThemisApplication.getInstance().
                getConfiguration("system.update.source.selection", "0"), 1)>=2;
    }

    public boolean isUpdateAlphaProgram() {
        return Util.parseInt(ThemisApplication.getInstance().
                getConfiguration("system.update.source.selection", "0"), 1)>=3;
    }

    // keeps the parser from resolving external entities and external DTDs
    private static void disableExternalEntities(SAXBuilder builder) {
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

}

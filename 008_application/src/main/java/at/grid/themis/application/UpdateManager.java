/*
 * Checks for application updates in a local folder or on a list of remote servers, keeps the
 * descriptor with the highest build number, and, once the user agrees in an update panel,
 * downloads and deploys the update as an installer, a module archive or a ZIP before exiting. A
 * second path compares the installed Java runtime named in the etc configuration file with the
 * version a server offers for the current build, then downloads, unpacks and registers the new
 * one. execute does most of the work: it sets the ignore flag from the stored pause date and fills
 * jreVersion from the descriptor, and its onlyCheck mode backs isUpdateAvailable. The
 * configuration key system.update.source.selection chooses between local and remote sources and
 * between the release, beta and alpha channels, and system.update.lastcheck holds the date of the
 * last successful check.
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

/**
 * Each instance holds per-run flags, so a check and any later question about ignored updates
 * should use the same object.
 */
public class UpdateManager {

    public final static String UPDATE_AVAILABLE = "update-available";
    public final static String UP_TO_DATE = "up-to-date";

    private final File updateFolder;
    /**
     * Supplies localized texts to showMessage and the restart notice after a runtime change.
     */
    private final ResourceBundle bundle;
    /**
     * Recomputed at the start of every execute call from the stored pause date, so it reflects
     * only the most recent run.
     */
    private boolean ignoreUpdates;
    /**
     * When true, the update panel is always shown, onlyCheck compares the highest build number
     * instead of the silent one, and showMessage uses dialogs instead of notifications.
     */
    private boolean manualUpdate;
    /**
     * Can only be switched on; once set, isUpdateBetaProgram returns true whatever the
     * configuration says.
     */
    private boolean forceBeta;
    /**
     * Folder name of the runtime, relative to the working directory; it starts as "jre" and is
     * overwritten by any non-empty jre element in a descriptor that is read.
     */
    private String jreVersion;

    public UpdateManager() {
        // Relative paths resolve against the process working directory, like the other paths in
        // this class.
        updateFolder = new File("themis/update/download");
        bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");
        ignoreUpdates = false;
        manualUpdate = false;
        forceBeta = false;
        jreVersion = "jre";
    }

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
     * Runs a full update with onlyCheck and fromInstaller both false.
     */
    public boolean execute(ProgressHandler ph) throws JDOMException, IOException {
        return execute(false, ph);
    }

    public boolean execute(boolean onlyCheck, ProgressHandler ph) throws JDOMException, IOException {
        return execute(onlyCheck, false, ph);
    }

    /**
     * Returns false when no descriptor is usable, when the local source is misconfigured, when
     * closing the open project reports true, or when unpacking fails; with onlyCheck it returns
     * whether a newer build exists; otherwise it returns true, unless the deploy step has already
     * asked the platform to exit.
     */
    public boolean execute(boolean onlyCheck, boolean fromInstaller, ProgressHandler ph) throws JDOMException, IOException {

        // Replacing a null handler lets every later progress call skip its own null check.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        // Five determinate steps, of which the progress calls below report steps 1 to 4.
        int numberOfSteps = 5;
        ph.switchToDeterminate(numberOfSteps);
        Date dtPauseUntil = ThemisApplication.getInstance().getSettings().getUpdatePauseUntil();

        // A null date means no pause, and a date equal to or before now has already expired.
        ignoreUpdates = dtPauseUntil != null && dtPauseUntil.after(new Date());

        ThemisApplication.getInstance().getProject().getLogger().info("... loading descriptor ...");

        // The local branch may set this back to false so that the remote servers are tried as a
        // fallback.
        boolean updateFromLocalSource = isUpdateSourceLocal();

        org.jdom.Document xml = null;
        org.jdom.Element xmlRoot = null;
        String updateUrlBase = "";

        // Both counters start at zero, so a missing or unparsable buildnr parses to 0 and never
        // wins in the remote loop.
        int maxBuildNr = 0;
        int lastNonSilentBuild = 0;

        if (updateFromLocalSource) {
            boolean success = false;
            String fldName = ThemisApplication.getInstance().getConfiguration("system.update.source");
            // Each of the three checks below shows a message and returns false at once, without
            // falling back to the remote servers.
            if (fldName == null) {
                showMessage(3,
                        "FEHLER", "Es ist kein Ordner für die Updates definiert. Bitte legen Sie diesen in den Systemeinstellungen fest.", false);
                return false;
            }

            File fld = new File(fldName);
            if (!fld.isDirectory()) {
                showMessage(3,
                        "FEHLER", "Der definierte Ordner für die Updates ist nicht verfügbar. Bitte aktualisieren Sie ihn in den Systemeinstellungen.\n\n" + fld.getAbsolutePath(), false);
                return false;

            }
            File fXml = new File(fld, "themis_version.xml");
            if (!fXml.isFile()) {
                showMessage(3,
                        "FEHLER", "Im definierten Ordner für Updates ist keine Update-Datei enthalten.\n\nthemis_version.xml", false);
                return false;

            }
            SAXBuilder saxbuilder = new SAXBuilder(false);
            xml = saxbuilder.build(fXml);

            // Unlike the remote loop, the local branch takes the root element even when buildnr
            // does not exceed zero.
            Element rootelement = xml.getRootElement();
            if (rootelement == null) {
                ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is empty, no root element on local file");
            } else {
                xmlRoot = rootelement;
                String buildnrStr = rootelement.getChildText("buildnr");
                int buildnr = Util.parseInt(buildnrStr, 0);
                if (buildnr > maxBuildNr) {
                    maxBuildNr = buildnr;
                }

                // The number in the "silent" element is tracked separately; non-manual onlyCheck
                // runs compare it when it is not zero.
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

            // A descriptor without a root element leaves success false, which sends the run on to
            // the remote servers.
            updateFromLocalSource = success;
        }

        if (!updateFromLocalSource) {
            ph.progress("Update-Information wird geladen ...", 1);
            // List order matters: the first server that reports a version decides the version
            // folder for all servers.
            ArrayList<String> updateUrls = new ArrayList<>();
            updateUrls.add("https://update.product-one.example/");
            updateUrls.add("https://update.product-two.example/");

            // Float.toString(6.1F) yields "6.1", the version folder used when no server answers.
            String versionnumber = Float.toString(6.1F);

            for (String updateUrl : updateUrls) {
                // get current version from server (different versions on different update servers possible)
                try {
                    // A null answer or an exception moves on to the next server; the loop breaks
                    // on the first version string it gets.
                    String latestVersion = Util.urlToString(new java.net.URL(updateUrl + "currentversion"));
                    if (latestVersion == null) {
                        ThemisApplication.getLogger().info("no version info on server '" + updateUrl + "' available");
                        continue;
                    }
                    versionnumber = latestVersion;
                    ThemisApplication.getLogger().info("available version on server '" + updateUrl + "' is " + latestVersion);
                    break;
                } catch (Exception e) {
                }
            }

            // For example, a selection of "2" gives "beta" and "3" gives "alpha", which turns the
            // folder "update" into "updatebeta" or "updatealpha"; release users keep the plain
            // "update" folder.
            String stadium = "";
            if (isUpdateBetaProgram()) {
                stadium = isUpdateAlphaProgram() ? "alpha" : "beta";
                ThemisApplication.getLogger().info("Update - Checking " + stadium.toUpperCase() + " server");
            }

            ThemisLicense license = ThemisApplication.getInstance().getLicense();

            for (String updateUrl : updateUrls) {
                try {
                    // normal update check
                    String urlbase = updateUrl + "themis_v" + versionnumber + "/update" + stadium + "/";
                    // The query carries the fixed current build 2146 and the license client ID, or
                    // "0" when there is no license.
                    java.net.URL url = new java.net.URL(urlbase + "themis_version.xml"
                            + "?currentbuild=" + 2146
                            + "&reference=" + (license == null ? "0" : license.getClientID()));

                    ph.setDisplayName("Checking version " + versionnumber + " " + stadium.toUpperCase());

                    // Servers that fail the connection check are skipped before any XML is
                    // requested from them.
                    if (!Util.checkUrlConnection(urlbase + "themis_version.xml")) {
                        ThemisApplication.getInstance().getProject().getLogger().warning("Update server at '" + urlbase + "' not available");
                        continue;
                    }


                    SAXBuilder saxbuilder = new SAXBuilder(false);

                    InputStream in = Util.getInputStream(url);
                    org.jdom.Document updateXml = saxbuilder.build(in);
                    in.close();
                    if (updateXml == null) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available" + urlbase);
                        continue;
                    }
                    Element rootelement = updateXml.getRootElement();
                    if (rootelement == null) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is empty, no root element" + urlbase);
                    } else {
                        ph.progress("Update-Information wird analysiert ...", 2);
                        String buildnrStr = rootelement.getChildText("buildnr");
                        int buildnr = Util.parseInt(buildnrStr, 0);
                        // Only a strictly higher buildnr replaces the chosen descriptor and base
                        // URL, so on equal builds the earlier server wins; the silent number and
                        // the jre element are taken from every server read, even one whose build
                        // is not chosen.
                        if (buildnr > maxBuildNr) {
                            xmlRoot = rootelement;
                            updateUrlBase = urlbase;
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
                    }
                } catch (Exception ex) {
                    ThemisApplication.getInstance().getProject().getLogger().severe("Exception in UpdateManager: \n" + ex);
                }
            }
        }

        File appFolder = new File("").getAbsoluteFile();
        File jreFolder = new File(appFolder, jreVersion);
        boolean jreUpdateRequired = !jreFolder.isDirectory();


        // Interactive full runs show an error dialog; checks and installer-driven runs only log
        // and return false.
        if (xmlRoot == null) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available");
            if (!onlyCheck && !fromInstaller) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("error.update-source-not-available");
            }
            return false;
        }

        // For example, with maxBuildNr 2150 and silent 2148, a non-manual check returns true
        // because 2148 > 2146; with silent 0 it falls back to comparing 2150.
        if (onlyCheck) {
            if (isManualUpdate() || lastNonSilentBuild == 0) {
                return maxBuildNr > 2146;
            } else {
                return lastNonSilentBuild > 2146;
            }
        }
        // The panel reads the chosen descriptor, which decides urgency, availability, silence,
        // file names and the allowed methods.
        UpdatePanel panel = new UpdatePanel(xmlRoot, isUpdateBetaProgram());

        // falls Update installiert oder übersprungen werden soll: panel anzeigen -> erst nach panel.showDialog() sind alle Daten gesetzt!
        if (panel.isUrgentUpdate() // Fehlerbehebung/Sicherheitsupdate
                || isManualUpdate() // manuelles Update erzwungen
                || (panel.isUpdateAvailable()
                && !panel.isSilent() // kein stiller Update
                && !doIgnoreUpdate())) { // Update nicht übersprungen
            panel.showDialog();
        }

        // A MODULE choice becomes INSTALLER when the panel does not allow module updates; other
        // methods stay as chosen.
        ThemisSettings.UpdateMethod method = panel.getUpdateMethod();
        if (!panel.isModuleUpdateAllowed()) {
            if (method == ThemisSettings.UpdateMethod.MODULE) {
                method = ThemisSettings.UpdateMethod.INSTALLER;
            }
        }
        if (panel.doUpdate()) {

            // The open project is closed without export or trigger first; a true result from
            // closeProject ends the run with false.
            if (ThemisApplication.getInstance().getProject().isOpen()) {
                if (ProjectHelper.closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()), null)) {
                    return false;
                }
            }

            // The file name depends on the final method, so it has to be taken after the MODULE
            // downgrade above.
            String filename = panel.getFilename(method);
            // The download folder is created and emptied on every update, and a local-source copy
            // always lands here.
            File destFolder = new File("themis/update/download");
            destFolder.mkdirs();
            Util.deleteContent(destFolder);
            File dest = new File(destFolder, filename);

            final String updateUrlBaseFinal = updateUrlBase;
            // For remote downloads the target depends on the method: INSTALLER goes to the
            // application data update folder, MODULE to the download folder, ZIP to the parent of
            // the working directory.
            if (!updateFromLocalSource) {

                ph.progress("Update wird heruntergeladen ...", 3);

                // prepare update file folder
                switch (method) {
                    case INSTALLER:
                        dest = new File(ThemisApplication.getInstance().getApplicationDataUpdateFolder(), filename);
                        break;
                    case MODULE:
                        dest = new File(destFolder, filename);
                        break;
                    case ZIP:
                        // getAbsoluteFile of "." ends in "/.", so the first getParentFile gives
                        // the working directory and the second gives its parent.
                        File rootFolder = new File(".").getAbsoluteFile().getParentFile().getParentFile();
                        dest = new File(rootFolder, filename);
                        break;
                    default:
                        break;
                }
                // A stale file of the same name is removed so that an old copy cannot pass the
                // size check below.
                if (dest.isFile()) {
                    dest.delete();
                }
            }

            // Effectively final copies that the download lambda can capture.
            final File downloadFile = dest;
            final boolean updateFromLocalSourceFinal = updateFromLocalSource;

            // IO failures in the copy are only logged; the size check below decides whether a
            // usable file arrived.
            ThemisTaskWithDialog.createTask("progress.downloading-update", progressHandler -> {
                // download update
                try {
                    if (updateFromLocalSourceFinal) {
                        Util.copy(new File(ThemisApplication.getInstance().getConfiguration("system.update.source"), filename), downloadFile);
                    } else {
                        java.net.URL urlFile = new java.net.URL(updateUrlBaseFinal + filename);
                        Util.copy(urlFile, downloadFile);
                    }
                } catch (java.io.IOException ex1) {
                    ThemisApplication.getInstance().getProject().getLogger().severe("  update file (installer) not found: " + ex1.getMessage());
                }
            });

            // install / deploy update
            if (downloadFile.isFile() && downloadFile.length() > 0) {
                switch (method) {
                    case INSTALLER:
                        ph.progress("Update wird gestartet ...", 4);
                        Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. "
                                + "Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet.");
                        // The installer is started with the current working directory as its
                        // prevDir argument, and the application exits right after.
                        Runtime.getRuntime().exec(dest.getAbsolutePath() + " /prevDir=\"" + new File("").getAbsolutePath() + "\"");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                    case MODULE:
                        // Unpacks into a subfolder named after the archive, minus its last four
                        // characters, next to the archive.
                        if (unzipFile(downloadFile) == null) {
                            Dialogs.getInstance().showInfoDialog("Das Update konnte nicht entpackt werden, bitte nehmen Sie Kontakt mit dem Support auf.");
                            return false;
                        }

                        // move the files out of the unnecessary sub-folder
                        File fld0 = new File(downloadFile.getAbsoluteFile().getParentFile(), Util.getFileNameWithoutExtension(downloadFile));
                        if (fld0.listFiles().length > 0) {
                            File fld1 = fld0.listFiles()[0];
                            for (File ff : fld1.listFiles()) {
                                if (ff.isFile()) {
                                    ff.renameTo(new File(downloadFile.getAbsoluteFile().getParentFile(), ff.getName()));
                                }
                            }
                        }
                        // cleanup in update dir
                        downloadFile.delete();
                        fld0.delete();

                        Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. "
                                + "Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet. Starten Sie THEMIS neu, um das Update einzuspielen.");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                    case ZIP:
                        // The ZIP is unpacked into a subfolder beside the archive in the parent of
                        // the working directory.
                        if (unzipFile(downloadFile) == null) {
                            Dialogs.getInstance().showInfoDialog("Das Update konnte nicht entpackt werden, bitte nehmen Sie Kontakt mit dem Support auf.");
                            return false;
                        }
                        Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen und entpackt. "
                                + "Sie können die neue Version jetzt verwenden. "
                                + "Sie müssen ggf. ihre Verknüpfungen auf dem Desktop oder im Startmenü manuell anpassen. THEMIS wird jetzt beendet.");
                        Installer.ask = false;
                        LifecycleManager.getDefault().exit();
                        break;
                    default:
                        break;
                }
            } else {
                // Removes the empty file, if any, so that the next run starts clean.
                downloadFile.delete();
                Dialogs.getInstance().showInfoDialog("Das Update konnte nicht heruntergeladen werden, "
                        + "bitte nehmen Sie Kontakt mit dem Support auf (support@vendor.example)");
            }
        } else if (panel.doIgnore()) {
            // no update, pause update checks
            ThemisApplication.getInstance().getSettings().setUpdatePauseUntil(14);
        }
        return true;
    }

    /**
     * Returns true only when the user confirmed and the download task was started; it returns
     * false when no server is reachable, when the versions match, when the user declines, or when
     * reading the version list fails.
     */
    public boolean updateJRE(boolean noWarning) {
        try {
            String serverUrl = getUpdateServer();
            if (serverUrl == null) {
                return false;
            }

            ThemisApplication.getLogger().info("Checking JRE on server " + serverUrl);

            // load the JRE versions available on the server
            String javaVersionUrl = serverUrl + "java/version.xml";
            SAXBuilder saxbuilder = new SAXBuilder(false);

            InputStream in = Util.getInputStream(new java.net.URL(javaVersionUrl));
            org.jdom.Document doc = saxbuilder.build(in);
            org.jdom.Element xml = doc.getRootElement();
            in.close();

            String installedJavaVersion = getInstalledJRE();
            ThemisApplication.getLogger().info("Installed JRE is " + installedJavaVersion);
            String javaVersion = installedJavaVersion;
            // Each child carries a range in its "nr" attribute; the first range that contains
            // build 2146 supplies the runtime name as its text, and without a match the installed
            // name is kept, so nothing is downloaded.
            List<Element> builds = xml.getChildren();
            for (Element build : builds) {
                String numberrange = build.getAttributeValue("nr");
                NumberRange range = new NumberRange(numberrange, false);

                if (range.containsNumber(2146)) {
                    javaVersion = build.getText();
                    break;
                }
            }
            ThemisApplication.getLogger().info("Available JRE on server is " + javaVersion);

            // An unknown installed runtime (null) never triggers a download.
            if (installedJavaVersion != null && !installedJavaVersion.equals(javaVersion)) {
                if (ThemisApplication.getInstance().getDialog().showConfirmDialog("Eine wichtige technische Komponente für THEMIS muss aktualisiert werden. Bitte bestätigen Sie den Download.")) {
                    final String finalJavaVersion = javaVersion;
                    ThemisTaskWithDialog.createTask("Aktualisierung", ph -> {
                        try {
                            String javaDownloadUrl = serverUrl + "java/" + finalJavaVersion + ".zip";
                            ThemisApplication.getLogger().info("downloading " + javaDownloadUrl);
                            URL urlFile = new java.net.URL(javaDownloadUrl);
                            // The archive lands in the working directory and unpacks into a folder
                            // named after the version, which is the folder the configuration is
                            // then pointed at.
                            File downloadFile = new File(finalJavaVersion + ".zip");
                            ph.progress("Daten werden heruntergeladen");
                            ThemisApplication.getLogger().info("copying to " + downloadFile.getAbsolutePath());
                            Util.copy(urlFile, downloadFile);
                            ph.progress("Daten werden entpackt");
                            unzipFile(downloadFile, true);

                            downloadFile.delete();

                            // noWarning suppresses the restart notice that follows a changed
                            // configuration entry.
                            updateThemisConfJre(finalJavaVersion, noWarning);
                        } catch (MalformedURLException ex1) {
                            ThemisApplication.getLogger().severe("Cannot check JRE:" + ex1.getMessage());
                            Exceptions.printStackTrace(ex1);
                        } catch (IOException ex1) {
                            ThemisApplication.getLogger().severe("Cannot check JRE:" + ex1.getMessage());
                            Exceptions.printStackTrace(ex1);
                        }
                    });
                    return true;
                }
            }
            return false;
        } catch (IOException | JDOMException ex) {
            ThemisApplication.getLogger().severe("Cannot check JRE:" + ex.getMessage());
            Exceptions.printStackTrace(ex);
            return false;
        }
    }

    // reads the JRE folder from etc/themis.conf, falls back to the first "jre*" folder in the application folder
    public static String getInstalledJRE() {
        try {
            Properties props = new Properties();

            props.load(new FileInputStream("etc/themis.conf"));
            // The jdkhome value is expected in the form that updateThemisConfJre writes:
            // "\"./jre8/\"" loses its quotes to give "./jre8/", loses its first character to give
            // "/jre8/", and loses its slashes to give "jre8".
            String jre = ((String) props.getProperty("jdkhome"));
            jre = jre.replaceAll("\"", "");
            return jre.substring(1).replaceAll("/", "");
        } catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Could not update THEMIS configuration file: " + ex.getMessage());
            // Fallback when the configuration file cannot be read: the first directory whose
            // lowercased name starts with "jre", lowercased; File.listFiles does not promise any
            // order.
            File fld = new File("").getAbsoluteFile();
            for (File f : fld.listFiles()) {
                if (f != null && f.isDirectory() && f.getName().toLowerCase().startsWith("jre")) {
                    return f.getName().toLowerCase();
                }
            }
        }
        return null;
    }

    /**
     * Writes jdkhome as "./<jre>/", the form getInstalledJRE strips back to a bare folder name.
     */
    public void updateThemisConfJre(String jre, boolean noWarning) {
        try {
            if (jre == null) {
                jre = "";
            }
            Properties props = new Properties();

            props.load(new FileInputStream("etc/themis.conf"));
            // A missing jdkhome reads as an empty string, so any non-empty new value counts as a
            // change.
            String currentJre = ((String) props.getProperty("jdkhome", ""));
            if (!currentJre.equals(jre)) {
                ThemisApplication.getLogger().info("updating config.properties");
                if (jre == null) {
                    props.remove("jdkhome");
                } else {
                    props.setProperty("jdkhome", "./" + jre + "/");
                }
                FileWriter fw = new FileWriter("etc/themis.conf");
                // Properties.store writes the previous value as the comment header of the
                // rewritten file.
                props.store(fw, currentJre);
                fw.close();

                if (!noWarning) {
                    Dialogs.getInstance().showInfoDialog(bundle.getString("Installer.restartTHEMIS"));
                }

            }
        } catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Could not update THEMIS configuration file: " + ex.getMessage());
        }
    }

    /**
     * Returns the first server, in list order, that passes the connection check, or null when none
     * does.
     */
    public String getUpdateServer() {
        ArrayList<String> updateUrls = new ArrayList<>();
        updateUrls.add("https://update.product-one.example/");
        updateUrls.add("https://update.product-two.example/");

        for (String updateUrl : updateUrls) {
            if (Util.checkUrlConnection(updateUrl)) {
                return updateUrl;
            }
        }
        return null;
    }

    /**
     * Runs execute in check-only mode with a default progress handler, so it shows no panel and
     * downloads nothing.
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
     * Strips the last four characters of the name, for example "jre8.zip" becomes the folder
     * "jre8"; returns the destination folder or null on any exception.
     */
    public static File unzipFile(File zipFile, boolean createSubfolder) {
        try {
            final int BUFFER = 2048;

            ZipFile zip = new ZipFile(zipFile);

            String zipName = zipFile.getName();
            String unzipName = zipFile.getName().substring(0, zipName.length() - 4);

            File destDir = createSubfolder ? new File(zipFile.getParentFile(), unzipName) : zipFile.getParentFile();
            // With createSubfolder, an existing folder of that name is deleted first, so no files
            // from an earlier unpack remain.
            if (createSubfolder && destDir.exists()) {
                FileUtils.deleteDirectory(destDir);
            }
            // create path
            destDir.mkdirs();

            Enumeration zipFileEntries = zip.entries();

            // Process each entry
            while (zipFileEntries.hasMoreElements()) {
                // grab a zip file entry
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                // Each entry name is resolved under the destination folder, keeping the archive's
                // inner path.
                File destFile = new File(destDir, currentEntry);
                File destinationParent = destFile.getParentFile();

                // create the parent directory structure if needed
                destinationParent.mkdirs();

                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zip
                            .getInputStream(entry));

                    // write the current file to disk
                    byte[] data = new byte[BUFFER];
                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            BUFFER);

                    // read and write until last byte is encountered
                    int currentByte;
                    // Copies in 2048-byte chunks until read returns -1.
                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);
                    }

                    // close last file written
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
     * Reports the pause state computed by the most recent execute call; before any call it is
     * false.
     */
    public boolean doIgnoreUpdate() {
        return ignoreUpdates;
    }

    private void showMessage(int messagetype, String title, String msg, boolean forceDialog) {
        showMessage(messagetype, title, msg, forceDialog, null);
    }

    /**
     * title and msg are first looked up as bundle keys with the prefix "UpdateManager." and
     * otherwise used literally; non-manual, unforced messages become notifications, the others
     * become an info dialog or, when an exception is given, an error dialog.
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

        if (!isManualUpdate() && !forceDialog) {
            THEMIS.notify(messagetype, tit, txt);
            ThemisApplication.getInstance().getProject().getLogger().info("  message: " + txt);
        } else {
            if (e == null) {
                Dialogs.getInstance().showInfoDialog(txt);
                ThemisApplication.getInstance().getProject().getLogger().info("  message: " + txt);
            } else {
                Dialogs.getInstance().showErrorDialog(txt, e);
                ThemisApplication.getInstance().getProject().getLogger().severe("  message: " + txt);
            }
        }
    }

    /**
     * Whole days, truncated: for example, 36 hours since the last check gives 129600000 / 86400000
     * = 1.
     */
    public int getDaysAfterLastSuccessfulCheck() {
        Date lastUpdateCheck = getLastSuccessfulUpdateCheck();
        return (int) ((new Date().getTime() - lastUpdateCheck.getTime()) / 86400000L);
    }

    public Date getLastSuccessfulUpdateCheck() {
        // stored date of the last check, otherwise the modification date of the "themis" folder
        String dt = ThemisApplication.getInstance().getConfiguration("system.update.lastcheck", null);
        // Uses the modification time of the "themis" folder unless a stored date parses below.
        Date lastUpdateCheck = new Date(new File("themis").lastModified());
        if (dt != null) {
            try {
                // A stored date that fails to parse is ignored, and the folder date is kept.
                lastUpdateCheck = Util.parseDate(dt, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone());
            } catch (Exception e) {
            }
        }
        return lastUpdateCheck;
    }

    public void setSuccessfulUpdateCheck() {
        // remember, we contacted the update server to check for the day
        ThemisApplication.getInstance().setConfiguration("system.update.lastcheck",
                Util.formatDate(new Date(), Util.DATE_XML, ThemisApplication.getInstance().getTimeZone()), true);
    }

    /**
     * Only the selection "1" means a local folder; a missing value defaults to "0", which means
     * remote.
     */
    public boolean isUpdateSourceLocal() {
        return "1".equals(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"));
    }

    /**
     * Non-numeric selections parse to 1, and missing ones default to "0", so neither reaches 2;
     * for example, "2" and "3" both select beta.
     */
    public boolean isUpdateBetaProgram() {
        return forceBeta
                || Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 1) >= 2;
    }

    /**
     * Only selections of 3 or more count as alpha, and isUpdateBetaProgram is also true for them,
     * so the alpha folder is used.
     */
    public boolean isUpdateAlphaProgram() {
        return Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 1) >= 3;
    }

}

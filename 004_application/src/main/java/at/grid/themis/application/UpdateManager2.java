/*
 * Checks for a newer application build and, when the user agrees, fetches and applies it. execute
 * reads a version descriptor XML either from a configured local folder or from a list of update
 * servers, and keeps the descriptor with the highest build number. It then either reports whether
 * that build is newer, or shows an UpdatePanel that decides whether to update and by which method.
 * The package is copied or downloaded inside a dialog task, then run as an installer, unpacked
 * into module files, or unpacked beside the installation, after which the application exits. The
 * instance flags and several configuration keys decide which dialogs appear and which server stage
 * is queried.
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
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.openide.LifecycleManager;

/**
 * this class loads the update-package, extracts and runs it.
 */
public class UpdateManager2 {

    public final static String UPDATE_AVAILABLE = "update-available";
    public final static String UP_TO_DATE = "up-to-date";

    File updateFolder = new File("themis/update/download"); //NOI18N

    /**
     * showMessage looks up titles and texts here under the key prefix "UpdateManager."; when a key
     * is absent, the raw text is shown.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle"); //NOI18N

    /**
     * Recomputed at the start of every execute call from the stored pause date, and exposed
     * through doIgnoreUpdate.
     */
    boolean ignoreUpdates = false;
    /**
     * When true, execute shows the update panel even if no update is pending, and showMessage uses
     * dialogs instead of notifications.
     */
    boolean manualUpdate = false;
    /**
     * Once set it stays set for this instance and makes isUpdateBetaProgram true whatever the
     * configured selection is.
     */
    boolean forceBeta = false;

    public void setForceBeta() {
        this.forceBeta = true;
    }

    public void setManualUpdate(boolean f) {
        manualUpdate = f;
    }

    public boolean isManualUpdate() {
        return manualUpdate;
    }

    /**
     * Runs the full update flow (onlyCheck false) and discards the boolean result.
     */
    public void execute(ProgressHandler ph) throws JDOMException, IOException {
        execute(false, ph);
    }

    /**
     * 
     * @param onlyCheck only check, if a newer version is available
     * @param ph progress handler, a default one is used if null
     * @throws JDOMException
     * @throws IOException 
     * @return false if no descriptor is available or the update was aborted;
     * with onlyCheck, whether a newer version is available
     */
    public boolean execute(boolean onlyCheck, ProgressHandler ph) throws JDOMException, IOException {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        // Five steps; the progress calls below report steps 1 to 4.
        final int numberOfSteps = 5;
        ph.switchToDeterminate(numberOfSteps);

        Date dtPauseUntil = ThemisApplication.getInstance().getSettings().getUpdatePauseUntil();
        // A pause counts only while its date lies strictly in the future; a null date means
        // updates are not paused.
        ignoreUpdates = (dtPauseUntil != null && dtPauseUntil.after(new Date()));

        //read the descriptor-file on the update server.
        ThemisApplication.getInstance().getProject().getLogger().info("... loading descriptor ..."); //NOI18N

        // Reassigned below: a local descriptor without a root element turns this off, so the web
        // servers are tried instead.
        boolean updateFromLocalSource = isUpdateSourceLocal(); // true: from local source, false: from web source

        Document xml = null;
        Element xmlRoot = null;
        String updateUrlBase = "";

        // Starts at 0, so a web descriptor whose buildnr is missing or parses to 0 is never
        // selected; the local branch sets xmlRoot regardless of the number.
        int maxBuildNr = 0;

        if (updateFromLocalSource) {
            boolean success = false;
            String fldName = ThemisApplication.getInstance().getConfiguration("system.update.source");
            if (fldName == null) {
                // Passed as raw text; showMessage swaps in a bundle entry when one exists for the
                // prefixed key.
                showMessage(3, "FEHLER", "Es ist kein Ordner für die Updates in den Systemeinstellungen definiert.", false);
                return false;
            }

            File fld = new File(fldName);
            if (!fld.isDirectory()) {
                showMessage(3, "FEHLER", "Update nicht möglich, in den Systemeinstellungen für das Update der Ordner \n" + fld.getAbsolutePath() + " ist nicht verfügbar!", false);
                return false;
            }

            File fXml = new File(fld, "themis_version.xml");
            if (!fXml.isFile()) {
                showMessage(3, "FEHLER", "Update nicht möglich, in den Systemeinstellungen für das Update der Ordner \n" + fldName + " ist nicht verfügbar!", false);
                return false;
            }

            //open xml
            SAXBuilder saxbuilder = new SAXBuilder(false); //no validation
            // do not resolve external entities or DTDs
            saxbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxbuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Parse errors here are not caught and propagate out of execute as JDOMException or
            // IOException, unlike in the web loop.
            xml = saxbuilder.build(fXml);
            Element rootelement = xml.getRootElement();
            if (rootelement == null) {
                ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is empty, no root element on local file"); //NOI18N
            } else {

                xmlRoot = rootelement;
                String buildnrStr = rootelement.getChildText("buildnr");
                int buildnr = Util.parseInt(buildnrStr, 0);
                if (buildnr > maxBuildNr) {
                    maxBuildNr = buildnr;
                }
                success = true;
            }
            // Only a readable root element keeps the local source; otherwise control continues
            // into the web branch.
            updateFromLocalSource = success;
        }

        
        if (!updateFromLocalSource) {
            //download and read xml

            ph.progress("Update-Information wird geladen ...", 1);
            
            ArrayList<String> updateUrls = new ArrayList<>();

            // a configured update server (see UpdateManager.getUpdateUrls) replaces the vendor's servers
            String server = ThemisApplication.getInstance().getConfiguration("system.update.server", "");
            // A configured value gets a slash appended only when it lacks one, so "srv" and "srv/"
            // both become "srv/updates".
            if (!server.isEmpty()) {
                updateUrls.add((server.endsWith("/") ? server : server + "/") + "updates");
            } else {
            // The built-in servers are used only when no server is configured, and are tried in
            // list order.
            updateUrls.add("https://update.vendor-one.example/updates");

            updateUrls.add("https://update.vendor-two.example/updates");
            }

            String stadium = "";
            // The stage is appended directly to the server path, e.g. "X/updates" with "beta"
            // gives the base "X/updatesbeta/"; selection 3 or higher yields "alpha".
            if (isUpdateBetaProgram()) {
                stadium = (this.isUpdateAlphaProgram() ? "alpha" : "beta");
                ThemisApplication.getInstance().getProject().getLogger().info("Update - Checking "+stadium.toUpperCase()+" server");
            }

            ThemisLicense license = ThemisApplication.getInstance().getLicense();
            
            for (String updateUrl : updateUrls) {
                try {
                    //bei beta-produtkt die beta versionsnummer nutzen:
                    String urlbase = updateUrl + stadium + "/";
                    
                    // The query reports the running build and the license client id, or "0" when
                    // no license is present.
                    URL url = new URL(urlbase + "themis_version.xml?currentbuild=" + ThemisProject.BUILD_NUMBER + "&reference=" + (license == null ? "0" : license.getClientID()));
                    ph.setDisplayName("Download "+stadium.toUpperCase());
                    // Reachability is checked on the descriptor URL without the query string; an
                    // unreachable server is logged and skipped.
                    if (!Util.checkUrlConnection(urlbase + "themis_version.xml")) {
                        ThemisApplication.getInstance().getProject().getLogger().warning("Update server at '" + urlbase + "' not available");
                        continue;
                    }

                    SAXBuilder saxbuilder = new SAXBuilder(false); //no validation
                    // do not resolve external entities or DTDs
                    saxbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxbuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    InputStream in = Util.getInputStream(url);

                    Document updateXml = saxbuilder.build(in);
                    // The stream is closed only after a successful parse; a parse exception jumps
                    // to the catch below.
                    in.close();

                    if (updateXml == null) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available" + urlbase);
                        continue;
                    }
                    Element rootelement = updateXml.getRootElement();
                    if (rootelement == null) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is empty, no root element" + urlbase);  //NOI18N
                        continue;
                    }

                    ph.progress("Update-Information wird analysiert ...", 2);

                    String buildnrStr = rootelement.getChildText("buildnr");

                    // Only a strictly higher build replaces the current choice, so when two
                    // servers report the same build the earlier one's root and base URL are kept.
                    int buildnr = Util.parseInt(buildnrStr, 0);
                    if (buildnr > maxBuildNr) {
                        xmlRoot = rootelement;
                        updateUrlBase = urlbase;
                        maxBuildNr = buildnr;
                    }
                } catch (Exception ex) {
                    // Any failure for one server is logged and the loop moves on to the next
                    // server.
                    ThemisApplication.getInstance().getProject().getLogger().severe("Exception in UpdateManager: \n" + ex);
                }

            }
        }

        // Reached when no source produced a usable descriptor.
        if (xmlRoot == null) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available"); //NOI18N
            return false;
        } else if (onlyCheck) {
            //breaks the update process
            return (maxBuildNr > ThemisProject.BUILD_NUMBER);
        } else {

            ThemisSettings.UpdateMethod method
                    = ThemisApplication.getInstance().getSettings().getUpdateMethod();

            UpdatePanel panel = new UpdatePanel(xmlRoot,
                    method,
                    isUpdateBetaProgram());

            // The panel is shown for urgent updates, for manual runs, or for an available update
            // that is not silent and not paused; otherwise its own default state decides doUpdate
            // and doIgnore.
            if (panel.isUrgentUpdate() || isManualUpdate() || (panel.isUpdateAvailable() && !panel.isSilent() && !doIgnoreUpdate())) {
                panel.showDialog();
            }


            // A module update the panel does not allow falls back to the installer.
            if (!panel.isModuleUpdateAllowed() && method == ThemisSettings.UpdateMethod.MODULE) {
                method = ThemisSettings.UpdateMethod.INSTALLER;
            }

            if (panel.doUpdate()) {
                //run the update process
                if (ThemisApplication.getInstance().getProject().isOpen()) {
                    //first close existing project
                    if (ProjectHelper.closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()), null)) {
                       return false;
                    }
                }

                // The package name depends on the final update method.
                String filename = panel.getFilename(method);

                File destFolder = new File("themis/update/download");
                destFolder.mkdirs();
                // The download folder is created if needed and emptied before every update.
                Util.deleteContent(destFolder);
                File dest = new File(destFolder, filename);

                final String updateUrlBaseFinal = updateUrlBase;
                
                // Only a web update rebinds dest by method; a local-source update always copies
                // into the download folder.
                if (!updateFromLocalSource) {
                    //determine the download destination, if the source is NOT local
                    ph.progress("Update wird heruntergeladen ...", 3);

                    switch (method) {
                        case INSTALLER:
                            dest = new File(ThemisApplication.getInstance().getApplicationDataUpdateFolder(), filename);
                            break;
                        case MODULE:
                            dest = new File(destFolder, filename);
                            break;
                        case ZIP:
                            // The parent of the working directory: for a working directory
                            // /opt/app/bin, "." resolves to /opt/app/bin/., its parent
                            // /opt/app/bin, and that parent /opt/app.
                            File rootFolder = new File(".").getAbsoluteFile().getParentFile().getParentFile();
                            dest = new File(rootFolder, filename);
                            break;
                    }

                    if (dest.isFile()) {
                        // Removes an earlier copy so it cannot pass the file check after the
                        // download.
                        dest.delete();
                    }
                }

                final File downloadFile = dest;
                final boolean updateFromLocalSourceFinal = updateFromLocalSource;
                // Copies from the local folder or downloads from the chosen server's base URL; an
                // IOException is only logged, and the file check below decides the outcome.
                ThemisTaskWithDialog.createTask("progress.downloading-update", (p) -> {
                    //download or copy the update-file to its destination
                    try {
                        if (updateFromLocalSourceFinal) {
                            Util.copy(
                                        new File(ThemisApplication.getInstance().getConfiguration("system.update.source"), filename),
                                        downloadFile);

                        } else {
                            URL urlFile = new URL(updateUrlBaseFinal + filename);
                            Util.copy(
                                    urlFile,
                                    downloadFile);
                        }
                    } catch (IOException ex) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("  update file (installer) not found: " + ex.getMessage());
                    }

                });


                // A missing or empty file counts as a failed download; it is removed and the user
                // is told to contact support.
                if (!downloadFile.isFile() || downloadFile.length() <= 0) {
                    downloadFile.delete();
                    Dialogs.getInstance().showInfoDialog("Das Update konnte nicht heruntergeladen werden, bitte nehmen " +
                            "Sie Kontakt mit dem Support auf (support@vendor.example)"); //NOI18N
                } else {

                    switch (method) {
                        case INSTALLER:
                            ph.progress("Update wird gestartet ...", 4);
                            //Installer
                            Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet."); //NOI18N

                            // Starts the installer with a prevDir argument set to the current
                            // working directory.
                            Runtime.getRuntime().exec(
                                    dest.getAbsolutePath() + " /prevDir=\"" + new File("").getAbsolutePath() + "\"");

                            Installer.ask = false;
                            LifecycleManager.getDefault().exit();
                            break;
                        case MODULE:
                            //Modul
                            unzipFile(downloadFile);

                            // The archive was unpacked into a folder named after it without
                            // extension; only plain files from the first listed subfolder are
                            // moved up into the download folder, and subfolders stay behind.
                            File fld0 = new File(downloadFile.getAbsoluteFile().getParentFile(), Util.getFileNameWithoutExtension(downloadFile));
                            if (fld0.listFiles().length > 0) {
                                File fld1 = fld0.listFiles()[0];
                                for (File ff : fld1.listFiles()) {
                                    if (ff.isFile()) {
                                        ff.renameTo(new File(downloadFile.getAbsoluteFile().getParentFile(), ff.getName()));
                                    }
                                }
                            }
                            downloadFile.delete();
                            fld0.delete();

                            Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. "
                                    + "Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet. "
                                    + "Starten Sie THEMIS neu, um das Update einzuspielen."); //NOI18N

                            Installer.ask = false;
                            LifecycleManager.getDefault().exit();
                            break;
                        case ZIP:
                            //Zip
                            unzipFile(downloadFile);

                            Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen und entpackt. "
                                    + "Sie können die neue Version jetzt verwenden. "
                                    + "Sie müssen ggf. ihre Verknüpfungen auf dem Desktop oder im Startmenü manuell anpassen. "
                                    + "THEMIS wird jetzt beendet."); //NOI18N

                            Installer.ask = false;
                            LifecycleManager.getDefault().exit();

                            break;
                    }
                }
            } else if (panel.doIgnore()) {
                //postpone updates for the next 14 days
                ThemisApplication.getInstance().getSettings().setUpdatePauseUntil(14);
            }
        }

        // Also returned after a failed download or a declined update; only the earlier exits
        // return false.
        return true;
    }

    public String isUpdateAvailable(int source) throws JDOMException, IOException {
        // Runs only the check; the null handler is replaced by a default one inside execute.
        return execute(true, null) ? "YES" : "NO";
    }

    private void runUpdateInstaller() {

    }

    private void runUpdateZip() {

    }

    private void runUpdateModule() {

    }

    /**
     * extracts a file
     *
     * @param zipFile the file
     * @return the folder the file was extracted to, or null on failure
     */
    public static File unzipFile(File zipFile) {
        try {
            final int BUFFER = 2048;

            ZipFile zip = new ZipFile(zipFile);
            String zipName = zipFile.getName();

            // Drops the last four characters, e.g. "update.zip" becomes "update"; a name shorter
            // than four characters throws and the method returns null.
            String unzipName = (zipFile.getName()).substring(0, zipName.length() - 4);

            File destDir = new File(zipFile.getParentFile(), unzipName);

            // An existing target folder is deleted so files from an earlier extraction do not
            // remain.
            if (destDir.exists()) {
                FileUtils.deleteDirectory(destDir);
            }
            destDir.mkdirs();

            Enumeration zipFileEntries = zip.entries();

            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                // Each entry name is resolved against the target folder, and its parent folders
                // are created before the file is written.
                File destFile = new File(destDir, currentEntry);
                File destinationParent = destFile.getParentFile();
                destinationParent.mkdirs();

                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zip
                            .getInputStream(entry));
                    byte data[] = new byte[BUFFER];

                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
                    int currentByte;
                    // Copies in 2048-byte chunks until read returns -1.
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
            //nothing to do
        }
        // Any exception during opening, creating folders or copying ends here with null.
        return null;
    }

    public boolean doIgnoreUpdate() {
        return ignoreUpdates;
    }

    private void showMessage(int messagetype, String title, String msg, boolean forceDialog) {
            // Delegates without an exception, so the non-notification path shows an info dialog.
            showMessage(messagetype, title, msg, forceDialog, null);
    }
    
    private void showMessage(int messagetype, String title, String msg, boolean forceDialog, Exception e) {
        String txt = msg;
        // Both text and title are looked up as bundle keys, e.g. "FEHLER" is looked up as
        // "UpdateManager.FEHLER".
        if (bundle.containsKey("UpdateManager." + msg)) {
            txt = bundle.getString("UpdateManager." + msg);
        }
        String tit = title;
        if (bundle.containsKey("UpdateManager." + title)) {
            tit = bundle.getString("UpdateManager." + title);
        }

        // Automatic runs show a notification unless forced; manual or forced runs show an error
        // dialog when an exception is given, otherwise an info dialog.
        if (!isManualUpdate() && !forceDialog) {
            THEMIS.notify(messagetype, tit, txt);
            ThemisApplication.getInstance().getProject().getLogger().info("  message: " + txt);
        } else {
            if (e != null) {
                Dialogs.getInstance().showErrorDialog(txt, e);
                ThemisApplication.getInstance().getProject().getLogger().severe("  message: " + txt);
            } else {
                Dialogs.getInstance().showInfoDialog(txt);
                ThemisApplication.getInstance().getProject().getLogger().info("  message: " + txt);
            }
        }
    }

    /**
     * returns the number of days after the last successful update check.
     *
     * @return the number of days
     */
    public int getDaysAfterLastSuccessfulCheck() {
        Date lastUpdateCheck = getLastSuccessfulUpdateCheck();
        // Whole days, truncated: 36 hours since the last check gives 1.
        return (int) ((new Date().getTime() - lastUpdateCheck.getTime()) / (1000L * 60L * 60L * 24L));
    }

    /**
     * returns the date of the last successful update check.
     *
     * @return the date of the last check, or the modification date of the
     * application folder if none is stored
     */
    public Date getLastSuccessfulUpdateCheck() {
        String dt = ThemisApplication.getInstance().getConfiguration("system.update.lastcheck", null);
        // Defaults to the modification time of the "themis" folder; File.lastModified returns 0,
        // the epoch, when that folder does not exist.
        Date lastUpdateCheck = new Date(new File("themis").lastModified()); //NOI18N
        if (dt != null) {
            try {
                // An unparsable stored date leaves the default in place.
                lastUpdateCheck = Util.parseDate(dt, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone());
            } catch (Exception ex) {
            }
        }
        return lastUpdateCheck;
    }

    /**
     * sets the time of the last successful update check, so the next check can
     * be performed after a defined number of days.
     */
    public void setSuccessfulUpdateCheck() {
        // Stored in the same DATE_XML format and time zone that getLastSuccessfulUpdateCheck
        // parses with.
        ThemisApplication.getInstance().setConfiguration("system.update.lastcheck", Util.formatDate(new Date(), Util.DATE_XML, ThemisApplication.getInstance().getTimeZone()), true);
    }

    /**
     * Manuelle Ersetzung der Ordner-Einstellungen, um Updates zu beziehen
     */
    public boolean isUpdateSourceLocal() {
        // Selection "1" means updates are read from the configured folder; an absent key counts as
        // "0".
        return "1".equals(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"));
    }

    public boolean isUpdateBetaProgram() {
        // An unparsable selection counts as 1; 2 or higher selects the beta stage, so "2" is beta
        // only and "3" is beta and alpha.
        return forceBeta || Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"),1) >= 2;
    }

    public boolean isUpdateAlphaProgram() {
        // Selection 3 or higher; execute checks this only after isUpdateBetaProgram is true.
        return Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"),1) >= 3;
    }

}

/*
 * Checks for, downloads and applies application updates. execute(ProgressHandle) tries source 1
 * and falls back to source 2 only when the first attempt returns an error text. Each attempt reads
 * a version descriptor XML, from a configured local folder or over HTTPS, and hands its root
 * element to UpdatePanel, which decides whether to prompt and whether to update. The chosen file
 * is then downloaded, and the code either launches an installer, unpacks a module archive into the
 * update download folder, or unpacks a ZIP beside the installation, exiting the application in
 * each case. The configuration value system.update.source.selection picks the channel: 1 means
 * local, 2 or more means beta, and 3 or more means alpha.
 */
package at.grid.themis.application;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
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
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.openide.LifecycleManager;

public class UpdateManager2 {

    public static final String UPDATE_AVAILABLE = "update-available";
    public static final String UP_TO_DATE = "up-to-date";
    /**
     * Primary and fallback hosts. Each name is used both for the reachability probe and as the
     * base of the HTTPS URL.
     */
    String host1 = "update1.vendor.example";
    String host2 = "update2.vendor.example";
    File updateFolder = new File("themis/update/download");
    /**
     * Used by showMessage to translate error codes and titles through keys of the form
     * "UpdateManager." plus the text.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");
    /**
     * Recomputed from the pause date at the start of every execute(ph, source) and read back
     * through doIgnoreUpdate.
     */
    boolean ignoreUpdates = false;
    boolean manualUpdate = false;
    boolean forceBeta = false;

    /**
     * Switches on the beta channel regardless of configuration. There is no way to reset it.
     */
    public void setForceBeta() {
        forceBeta = true;
    }

    public void setManualUpdate(boolean manual) {
        manualUpdate = manual;
    }

    public boolean isManualUpdate() {
        return manualUpdate;
    }

    /**
     * When source 1 succeeds (returns null), source 2 is never tried. The error from source 1 is
     * dropped either way, so only the second source's error reaches the user, through showMessage
     * with type 3.
     */
    public void execute(ProgressHandle ph) throws JDOMException, IOException {
        String error1 = execute(ph, 1);
        String error2 = null;
        if (error1 != null) {
            error2 = execute(ph, 2);
        }

        if (error2 != null) {
            showMessage(3, "FEHLER", error2, false);
        }
    }

    /**
     * @return null or error
     */
    public String execute(ProgressHandle ph, int source) throws JDOMException, IOException {
        // Five determinate steps. Progress is reported at steps 1 to 4 as the method advances.
        int numberOfSteps = 5;
        if (ph != null) {
            ph.switchToDeterminate(numberOfSteps);
        }
        Date dtPauseUntil = ThemisApplication.getInstance().getSettings().getUpdatePauseUntil();

        // Updates are paused only while a stored pause date lies in the future. A null date means
        // no pause.
        ignoreUpdates = dtPauseUntil != null && dtPauseUntil.after(new Date());

        String host;
        String urlbase;
        // Any source other than 1 or 2 returns an error text immediately, before any I/O.
        switch (source) {
        case 1:
            host = host1;
            urlbase = "https://" + host1 + "/themis";
            break;
        case 2:
            host = host2;
            urlbase = "https://" + host2 + "/themis";
            break;
        default:
            return "Ungültige Option für Update-Server: " + source;
        }

        //read descriptor
        if (ph != null) {
            ph.progress("Update-Information wird geladen ...", 1);
        }

        ThemisApplication.getInstance().getProject().getLogger().info("... loading descriptor ...");

        boolean updateFromLocalSource = isUpdateSourceLocal();
        Document xml = null;
        if (updateFromLocalSource) {
            boolean success = false;

            // The local path needs a configured folder that contains themis_version.xml. Each
            // missing piece returns its own message.
            String fldName = ThemisApplication.getInstance().getConfiguration("system.update.source");
            if (fldName == null) {
                return "Es ist kein Ordner für die Updates in den Systemeinstellungen definiert.";
            }

            File folder = new File(fldName);
            if (!folder.isDirectory()) {
                return "Der in den Systemeinstellungen für das Update festgelegte Ordner '" + folder.getAbsolutePath() + "' ist nicht verfügbar.";
            }

            File xmlFile = new File(folder, "themis_version.xml");
            if (!xmlFile.isFile()) {
                return "Die für das Update erforderliche Datei ist in dem Ordner '" + folder.getAbsolutePath() + "' nicht verfügbar.";
            }

            // A non-validating parser is used. A parse failure here propagates as JDOMException
            // instead of becoming an error text.
            SAXBuilder saxbuilder = new SAXBuilder(false);
            xml = saxbuilder.build(xmlFile);
            success = true;

            // By this point success is always true, because every local failure has already
            // returned. The network block below is therefore skipped for local sources.
            updateFromLocalSource = success;
        }

        if (!updateFromLocalSource) {
            // If the host does not answer within one second, a message naming the source number is
            // returned, which lets execute(ph) move on to source 2.
            if (!InetAddress.getByName(host).isReachable(1000)) {
                return "Der Update-Server #" + source + " ist zur Zeit nicht verfügbar. Bitte versuchen Sie es später nochmal.";
            }

            // The channel name is appended directly to "/themis". For example, selection 3 gives
            // ".../themisalpha/", selection 2 gives ".../themisbeta/", and the release channel
            // gives ".../themis/".
            String stadium = "";
            if (isUpdateBetaProgram()) {
                stadium = isUpdateAlphaProgram() ? "alpha" : "beta";
                ThemisApplication.getInstance().getProject().getLogger().info("Update - Checking " + stadium.toUpperCase() + " server");
            }
            urlbase = urlbase + stadium + "/";

            if (ph != null) {
                ph.setDisplayName("Download " + stadium.toUpperCase());
            }

            ThemisApplication.getInstance().getProject().getLogger().fine("... using URL " + urlbase);
            URL url = null;
            SAXBuilder saxbuilder = new SAXBuilder(false);
            try {
                ThemisLicense license = ThemisApplication.getInstance().getLicense();
                // The query sends a build number and the license client ID, or "0" when no license
                // is loaded.
                url = new URL(urlbase + "themis_version.xml?currentbuild=" + 2008 + "&reference=" + (license == null ? "0" : license.getClientID()));
                InputStream in = Util.getInputStream(url);
                xml = saxbuilder.build(in);
                in.close();
            } catch (MalformedURLException ex) {
                return "Es ist ein Fehler beim Zugriff auf den Update-Server aufgetreten. Bitte informieren Sie uns per E-Mail an support@vendor.example";
            } catch (JDOMException ex) {
                ThemisLogger.logger.warning("Exception in UpdateManager: \n" + ex);
                return "descriptor-xml-exception";
            } catch (IOException ex) {
                ThemisLogger.logger.warning("Exception in UpdateManager: \n" + ex);
                return "descriptor-io-exception";
            } catch (Exception ex) {
                ThemisLogger.logger.warning("Exception in UpdateManager: \n" + ex);
                return "descriptor-io-exception";
            }
        }

        // Here urlbase is the folder path for a local source only if it was never changed. The log
        // message reuses whatever base was built above.
        if (xml == null) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Descriptor 'themis_version.xml' is not available" + urlbase);
            return "descriptor-xml-is-null";
        } else {
            if (ph != null) {
                ph.progress("Update-Information wird analysiert ...", 2);
            }
            Element rootelement = xml.getRootElement();

            if (rootelement == null) {
                return "descriptor-xml-is-null";
            } else {
                // zeige eine Meldung falls eine verfügbar ist
                ThemisSettings.UpdateMethod method = ThemisApplication.getInstance().getSettings().getUpdateMethod();

                // The panel reads the descriptor and reports urgency, availability, silence and
                // the user's choice.
                UpdatePanel panel = new UpdatePanel(rootelement, method, isUpdateBetaProgram());

                // Because && binds tighter than ||, the dialog appears when the update is urgent,
                // or the check is manual, or an update is available and neither silent nor paused.
                if (panel.isUrgentUpdate() || isManualUpdate() || panel.isUpdateAvailable() && !panel.isSilent() && !doIgnoreUpdate()) {
                    panel.showDialog();
                }

                // When the descriptor forbids module updates, the installer is used instead.
                if (!panel.isModuleUpdateAllowed() && method == ThemisSettings.UpdateMethod.MODULE) {
                    method = ThemisSettings.UpdateMethod.INSTALLER;
                }

                if (panel.doUpdate()) {
                    if (ph != null) {
                        ph.progress("Update wird heruntergeladen ...", 3);
                    }
                    // The same filename serves as the remote URL suffix, the name inside the local
                    // source folder, and the destination name.
                    String filename = panel.getFilename(method);
                    URL url2 = new URL(urlbase + filename);

                    File dest = null;
                    // Destinations by method. INSTALLER saves to the application data update
                    // folder. MODULE saves to themis/update/download under the working directory,
                    // emptied first. ZIP saves to the parent of the working directory: with a
                    // working directory of /opt/app/bin, the file lands in /opt/app.
                    switch (method) {
                    case INSTALLER:
                        dest = new File(ThemisApplication.getInstance().getApplicationDataUpdateFolder(), filename);
                        break;
                    case MODULE:
                        File destFolder = new File("themis/update/download");
                        destFolder.mkdirs();
                        Util.deleteContent(destFolder);
                        dest = new File(destFolder, filename);
                        break;
                    case ZIP:
                        File rootFolder = new File(".").getAbsoluteFile().getParentFile().getParentFile();
                        dest = new File(rootFolder, filename);
                        break;
                    }

                    // Any stale file is removed first, so the size check after the copy reflects
                    // only this download.
                    if (dest.isFile()) {
                        dest.delete();
                    }

                    File downloadFile = dest;
                    // The anonymous Runnable can only capture effectively final locals, hence this
                    // copy.
                    final boolean updateFromLocalSourceFinal = updateFromLocalSource;
                    // The copy runs while a modal progress dialog is shown. I/O errors are only
                    // logged, so success is judged afterwards from the file itself.
                    BaseProgressUtils.showProgressDialogAndRun(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (updateFromLocalSourceFinal) {
                                    Util.copy(new File(ThemisApplication.getInstance().getConfiguration("system.update.source"), filename), downloadFile);
                                } else {
                                    Util.copy(url2, downloadFile);
                                }
                            } catch (IOException ex) {
                                ThemisApplication.getInstance().getProject().getLogger().severe("  update file (installer) not found: " + ex.getMessage());
                            }
                        }
                    }, ThemisApplication.getInstance().getProject().getResourceText("progress.downloading-update"));

                    // A missing or zero-length file is deleted and reported in a dialog. The
                    // method still returns null, so no fallback to source 2 happens.
                    if (!(downloadFile.isFile() && downloadFile.length() > 0L)) {
                        downloadFile.delete();
                        Dialogs.getInstance().showInfoDialog("Das Update konnte nicht heruntergeladen werden, bitte nehmen Sie Kontakt mit dem Support auf (support@vendor.example)");
                    } else {
                        switch (method) {
                        case INSTALLER:
                            // Start the Installer
                            if (ph != null) {
                                ph.progress("Update wird gestartet ...", 4);
                            }
                            if (ThemisApplication.getInstance().getProject().isOpen()) {
                                ThemisApplication.getInstance().getProject().close(false);
                            }

                            Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet.");

                            // The installer is started with /prevDir set to the absolute path of
                            // the current working directory. The application then exits.
                            Runtime.getRuntime().exec(dest.getAbsolutePath() + " /prevDir=\"" + new File("").getAbsolutePath() + "\"");
                            // Installer.ask is cleared before the exit in all three branches.
                            Installer.ask = false;
                            LifecycleManager.getDefault().exit();
                            break;
                        case MODULE:
                            // Unzip the file
                            unzipFile(downloadFile);

                            // unzipFile drops the last four characters of the archive name, while
                            // this line uses Util.getFileNameWithoutExtension. For "modules.zip",
                            // both give "modules".
                            File extractedFolder = new File(downloadFile.getAbsoluteFile().getParentFile(), Util.getFileNameWithoutExtension(downloadFile));
                            // Move the extracted files into the update download folder
                            if (extractedFolder.listFiles().length > 0) {
                                File innerFolder = extractedFolder.listFiles()[0];
                                for (File ff : innerFolder.listFiles()) {
                                    if (ff.isFile()) {
                                        ff.renameTo(new File(downloadFile.getAbsoluteFile().getParentFile(), ff.getName()));
                                    }
                                }
                            }
                            downloadFile.delete();
                            extractedFolder.delete();
                            Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet. Starten Sie THEMIS neu, um das Update einzuspielen.");

                            Installer.ask = false;
                            LifecycleManager.getDefault().exit();
                            break;
                        case ZIP:
                            unzipFile(downloadFile);
                            Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen und entpackt. Sie können die neue Version jetzt verwenden. Sie müssen ggf. ihre Verknüpfungen auf dem Desktop oder im Startmenü manuell anpassen. THEMIS wird jetzt beendet.");

                            Installer.ask = false;
                            LifecycleManager.getDefault().exit();
                            break;
                        }
                    }
                } else if (panel.doIgnore()) {
                    // Stores a pause, which the next execute reads back through
                    // getUpdatePauseUntil to set ignoreUpdates.
                    ThemisApplication.getInstance().getSettings().setUpdatePauseUntil(14);
                }
            }

        }
        // Null means no error. This also covers the cases where no update was available or the
        // user declined.
        return null;
    }

    private void runUpdateInstaller() {
    }

    private void runUpdateZip() {
    }

    private void runUpdateModule() {
    }

    /**
     * Extracts the archive into a sibling folder named after it and replaces any existing folder
     * of that name. Returns that folder, or null on any exception.
     */
    public static File unzipFile(File zipFile) {
        try {
            int BUFFER = 2048;
            ZipFile zip = new ZipFile(zipFile);
            String zipName = zipFile.getName();
            // Assumes a four-character suffix. For example, "update.zip" becomes "update".
            String unzipName = zipFile.getName().substring(0, zipName.length() - 4);
            // destination of unzipped files
            File destDir = new File(zipFile.getParentFile(), unzipName);
            if (destDir.exists()) {
                FileUtils.deleteDirectory(destDir);
            }
            // create it
            destDir.mkdirs();
            // The canonical path ends with the separator so the prefix test below cannot match a
            // sibling folder such as "update2" when the target is "update".
            String destDirPath = destDir.getCanonicalPath() + File.separator;

            Enumeration zipFileEntries = zip.entries();
            // Process each entry
            while (zipFileEntries.hasMoreElements()) {

                // grab a zip file entry
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                File destFile = new File(destDir, currentEntry);
                // skip entries that would end up outside the destination folder
                if (!destFile.getCanonicalPath().startsWith(destDirPath)) {
                    continue;
                }
                File destinationParent = destFile.getParentFile();

                // create the parent directory structure if needed
                destinationParent.mkdirs();

                /**
                 * Extract file, if not a directory
                 */
                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                    int currentByte;
                    // establish buffer for writing file
                    byte[] data = new byte[BUFFER];

                    // write the current file to disk
                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

                    // read and write until last byte is encountered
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

    public boolean doIgnoreUpdate() {
        return ignoreUpdates;
    }

    private void showMessage(int messagetype, String title, String msg, boolean forceDialog) {
        showMessage(messagetype, title, msg, forceDialog, null);
    }

    /**
     * Both msg and title are looked up in the bundle and fall back to the raw text. A dialog is
     * shown only for manual checks or when forced, and an error dialog only when an exception is
     * given. Otherwise a THEMIS.notify notification carries the message type.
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
                // INFO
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

        // Integer division truncates toward zero. For example, 36 hours since the last check gives
        // 1 day.
        return (int) ((new Date().getTime() - lastUpdateCheck.getTime()) / (1000L * 3600 * 24));
    }

    public Date getLastSuccessfulUpdateCheck() {
        String dt = ThemisApplication.getInstance().getConfiguration("system.update.lastcheck", null);

        // Defaults to the last-modified time of the "themis" folder under the working directory. A
        // stored date that fails to parse silently keeps this default.
        Date lastUpdateCheck = new Date(new File("themis").lastModified());
        if (dt != null) {
            try {
                lastUpdateCheck = Util.parseDate(dt, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone());
            } catch (Exception e) {
            }
        }
        return lastUpdateCheck;
    }

    public void setSuccessfulUpdateCheck() {
        // Records the current time in Util.DATE_XML format, in the application's time zone, which
        // getLastSuccessfulUpdateCheck parses back.
        ThemisApplication.getInstance().setConfiguration("system.update.lastcheck", Util.formatDate(new Date(), Util.DATE_XML, ThemisApplication.getInstance().getTimeZone()), true);
    }

    public boolean isUpdateSourceLocal() {
        // Only the exact string "1" selects the local folder. An absent setting defaults to "0".
        return "1".equals(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"));
    }

    public boolean isUpdateBetaProgram() {
        // Non-numeric settings parse to 1, which is not beta. forceBeta enables beta but not
        // alpha.
        return forceBeta || Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 1) >= 2;
    }

    public boolean isUpdateAlphaProgram() {
        // Any value of 3 or more also satisfies the beta test, so alpha is only consulted inside
        // the beta branch.
        return Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 1) >= 3;
    }
}

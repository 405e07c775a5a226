/*
 * Checks the configured update sources for the newest THEMIS build, downloads its package and
 * applies it according to the update method. execute() hands the work to an FX dialog task, which
 * calls loadUpdateInfo and then downloadUpdate with the same progress handler. loadUpdateInfo
 * reads the source selection from the application configuration, gathers one UpdateInfo per source
 * and keeps the one with the highest build. downloadUpdate derives the target file from the method
 * and fetches it from the info's URL. It then runs the installer, unpacks modules or a zip, and
 * exits the application.
 */
package at.grid.themis.application.update;

import at.grid.themis.application.Installer;
import at.grid.themis.application.UpdateManager;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.openide.LifecycleManager;

public class UpdateManager2 {

    public static String THEMIS_FILE_NAME = "themis_version.xml";
    /**
     * Each base URL must end with a slash, because loadFromServer appends path segments directly
     * to it.
     */
    public static List<String> UPDATE_URLS = Arrays.asList(
            "https://update.software-a.example/",
            "https://update.software-b.example/"
    );
    /**
     * Decides both the download folder and file name in getDestinationFile and the step taken
     * after the download in downloadUpdate.
     */
    ThemisSettings.UpdateMethod method = ThemisSettings.UpdateMethod.MODULE;

    private static UpdateManager2 instance = null;

    /**
     * Creates the single instance lazily on the first call; the constructor is private.
     */
    public static UpdateManager2 getInstance() {
        if (instance == null) {
            instance = new UpdateManager2();
        }
        return instance;
    }

    private UpdateManager2() {
    }

    public UpdateInfo loadUpdateInfo(ProgressHandler ph) {
        ph.progress("Info zu Updates wird geladen ...");

        List<UpdateInfo> infos = new ArrayList<>();

        // Selection "2" queries the beta path and "3" the alpha path on every URL, and any other
        // value queries the plain release path. Each source that fails adds null to the list.
        switch (ThemisApplication.getInstance().getConfiguration("system.update.source.selection")) {
            case "1":
                infos.add(loadFromFile(null));
            case "2":
                UPDATE_URLS.forEach(url -> infos.add(loadFromBetaServer(null, url)));
                break;
            case "3":
                UPDATE_URLS.forEach(url -> infos.add(loadFromAlphaServer(null, url)));
                break;
            default:
                UPDATE_URLS.forEach(url -> infos.add(loadFromServer(null, url, "")));
                break;
        }

        // pick the info with the highest build, skipping unavailable sources
        UpdateInfo result = null;
        for (UpdateInfo info : infos) {
            if (info == null) {
                continue;
            }
            // The strict comparison keeps the earlier entry on ties. For builds 2205, null and
            // 2210 the result is 2210; with two 2205 entries it is the first one.
            if (result != null && result.getBuild() >= info.getBuild()) {
                continue;
            }
            result = info;
        }

        // Null when every source failed.
        return result;

    }

    public void downloadUpdate(UpdateInfo info, ProgressHandler ph) throws IOException {
        // Null when the destination folder for the current method does not exist; the download is
        // then skipped and the method returns without a message.
        File destFile = getDestinationFile(info);
        if (destFile == null) {
            return;
        }
        // Any leftover file with the same name is deleted before fetching.
        if (destFile.exists()) {
            destFile.delete();
        }

        switch (ThemisApplication.getInstance().getConfiguration("system.update.source.selection")) {
            case "1":
                ph.progress("Update wird kopiert ...");
                Util.copy(new File(info.getUrl(), destFile.getName()), destFile);
                break;
            case "2":
            case "3":
            default:
                break;
        }

        ph.progress("Update wird heruntergeladen ...");
        // For server infos the URL ends with a slash, so .../themis_v6.3/updatebeta/ plus
        // THEMIS_v6.3-2205_modules.zip gives the full download address.
        URL urlFile = new URL(info.getUrl() + destFile.getName());
        Util.copy(urlFile, destFile, ph);

        ph.progress("Update wird ausgeführt ...");

        switch (method) {
            case INSTALLER:
                ph.progress("Update wird gestartet ...", 4);

                Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet.");
                // The setup is launched with /prevDir set to the current working directory, and
                // then the application exits, as the dialog announces.
                Runtime.getRuntime().exec(destFile.getAbsolutePath() + " /prevDir=\"" + new File("").getAbsolutePath() + "\"");

                Installer.ask = false;
                LifecycleManager.getDefault().exit();
                break;
            case MODULE:
                UpdateManager.unzipFile(destFile);
                // The code relies on the archive unpacking into a folder named after it. The first
                // entry of that folder is treated as a folder whose plain files move up into the
                // download folder. Example: themis/update/download/THEMIS_v6.3-2205_modules.zip
                // yields THEMIS_v6.3-2205_modules/<first entry>/..., and those files end up in
                // themis/update/download.
                File fld0 = new File(destFile.getAbsoluteFile().getParentFile(), Util.getFileNameWithoutExtension(destFile));
                if (fld0.listFiles().length > 0) {
                    File fld1 = fld0.listFiles()[0];
                    for (File ff : fld1.listFiles()) {
                        if (ff.isFile()) {
                            ff.renameTo(new File(destFile.getAbsoluteFile().getParentFile(), ff.getName()));
                        }
                    }
                }

                destFile.delete();
                fld0.delete();

                Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen. Der Update-Prozess wird jetzt gestartet, THEMIS wird dazu beendet. Starten Sie THEMIS neu, um das Update einzuspielen.");

                Installer.ask = false;
                LifecycleManager.getDefault().exit();
                break;
            case ZIP:
                // Unlike MODULE, no files are moved and the archive is kept.
                UpdateManager.unzipFile(destFile);
                Dialogs.getInstance().showInfoDialog("Die Updates wurden heruntergeladen und entpackt. "
                        + "Sie können die neue Version jetzt verwenden. "
                        + "Sie müssen ggf. ihre Verknüpfungen auf dem Desktop oder im Startmenü manuell anpassen. THEMIS wird jetzt beendet.");
                Installer.ask = false;
                LifecycleManager.getDefault().exit();
                break;
            default:
                break;
        }
    }

    /**
     * Builds names such as THEMIS_v6.3-2205_modules.zip from version 6.3 and build 2205. No folder
     * is created, so a missing folder yields null.
     */
    private File getDestinationFile(UpdateInfo info) {
        String versionText = info.getVersion() + "-" + info.getBuild();
        File destFolder = null;
        String filename = null;
        switch (method) {
            case INSTALLER:
                // just download the setup
                destFolder = ThemisApplication.getInstance().getApplicationDataUpdateFolder();
                filename = "THEMIS_v" + versionText + "_64bit_setup.exe";
                break;
            case MODULE:
                // download the module archive to the update download folder
                destFolder = new File("themis/update/download");
                filename = "THEMIS_v" + versionText + "_modules.zip";
                break;
            case ZIP:
                // download zip to THEMIS installation folder
                destFolder = new File(".").getAbsoluteFile().getParentFile().getParentFile();
                filename = "THEMIS_v" + versionText + ".zip";
                break;
            default:
                break;
        }

        if (destFolder == null
                || !destFolder.exists()
                || !destFolder.isDirectory()
                || filename == null
                || filename.trim().isEmpty()) {
            return null;
        }

        return new File(destFolder, filename);
    }

    public void execute() {
        // Platform.runLater queues the task creation onto the FX application thread. An
        // IOException from execute(ph), including the case where no info was found, is caught here
        // and not passed on.
        Platform.runLater(() -> ThemisTaskWithFxDialog.createTask("Update", ph -> {
            try {
                execute(ph);
            } catch (IOException e) {
            }
        }));
    }

    private void execute(ProgressHandler ph) throws IOException {
        UpdateInfo info = loadUpdateInfo(ph);
        // A null info means no source answered; the thrown exception stops the work before any
        // download.
        if (info == null) {
            throw new IOException("Unable to fetch update info!");
        }
        downloadUpdate(info, ph);
    }

    /**
     * Every failure, from an unset source setting to a missing file or unparsable XML, yields
     * null, so loadUpdateInfo skips the source. The folder path becomes the info's URL.
     */
    private UpdateInfo loadFromFile(ProgressHandler ph) {
        try {
            String folder = ThemisApplication.getInstance().getConfiguration("system.update.source");
            if (folder == null || folder.trim().isEmpty()) {
                return null;
            }

            File fld = new File(folder);
            if (!fld.isDirectory()) {
                return null;
            }

            File file = new File(fld, THEMIS_FILE_NAME);
            if (!file.exists()) {
                return null;
            }

            // Parsed with a non-validating SAXBuilder.
            return UpdateInfo.fromXml(new SAXBuilder(false).build(file), folder);
        } catch (JDOMException | IOException ex) {
            return null;
        }
    }

    private UpdateInfo loadFromBetaServer(ProgressHandler ph, final String url) {
        return loadFromServer(ph, url, "beta");
    }

    private UpdateInfo loadFromAlphaServer(ProgressHandler ph, final String url) {
        return loadFromServer(ph, url, "alpha");
    }

    private UpdateInfo loadFromServer(ProgressHandler ph, final String updateUrl, final String stadium) {
        // Callers pass null, so a DefaultProgressHandler is used instead.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ThemisLicense license = ThemisApplication.getInstance().getLicense();

        String latestVersion = "";
        try {
            // The server's currentversion text names the release folder. When it is unreadable or
            // blank, 6.3 is used, since Float.toString(6.3F) gives "6.3".
            latestVersion = Util.urlToString(new URL(updateUrl + "currentversion"));
        } catch (IOException ex) {
        }
        if (latestVersion == null || latestVersion.trim().isEmpty()) {
            latestVersion = Float.toString(6.3F);
        }

        try {
            String urlbase = updateUrl + "themis_v" + latestVersion + "/update" + stadium + "/";
            // The query reports build 2201 and the license client ID, or 0 when there is no
            // license.
            URL url = new URL(urlbase + "themis_version.xml"
                    + "?currentbuild=" + 2201
                    + "&reference=" + (license == null ? "0" : license.getClientID()));

            ph.progress("Checking version " + latestVersion + " " + stadium.toUpperCase());
            // Reachability is checked on the address without the query. An unreachable server is
            // logged as a warning and returns null.
            if (!Util.checkUrlConnection(urlbase + "themis_version.xml")) {
                ThemisApplication.getInstance().getProject().getLogger().warning("Update server at '" + urlbase + "' not available");
                return null;
            }

            try (InputStream in = Util.getInputStream(url)) {
                // urlbase becomes the info's URL, so downloadUpdate fetches package files from the
                // same folder.
                return UpdateInfo.fromXml(new SAXBuilder(false).build(in), urlbase);
            }
        } catch (IOException | JDOMException ex) {
            // Network and parse errors are logged as severe and also end in null.
            ThemisApplication.getInstance().getProject().getLogger().severe("Exception in UpdateManager: \n" + ex);
            return null;
        }
    }

    public boolean isUpdateSourceLocal() {
        return Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 0) == 1;
    }

    /**
     * The selection is parsed as a number, with "0" as the default when unset. These checks use
     * thresholds, so selection 3 counts as both beta and alpha.
     */
    public boolean isUpdateBetaProgram() {
        return Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 0) >= 2;
    }

    public boolean isUpdateAlphaProgram() {
        return Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 0) >= 3;
    }
}

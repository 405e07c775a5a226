/*
 * Keeps the application's local copy of project and report templates in step with the templates
 * bundled in the jar and with an update source, and serves the lists of usable templates. The
 * single shared instance runs checkForUpdates when it is created: the bundled templates.zip is
 * unpacked when the jar's templates.xml carries a higher version than the local one, and
 * readTemplates then parses the local templates.xml into the two lists. downloadTemplates replaces
 * the local folder from the server or from a configured folder, and falls back to the bundled set
 * on cancel. isNewVersionAvailable compares the remote version with versionLocal. The setting
 * system.update.source.selection chooses the source: "1" means a folder, other values mean the
 * URL, with 2 selecting the beta path and 3 or more the alpha path.
 */
package at.grid.themis.ontology.template;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class DemoPackManager {

    /**
     * Created lazily on the first getInstance call, which also triggers the update check in the
     * constructor.
     */
    private static DemoPackManager instance;

    /**
     * Base of the template URL, read from the settings when the instance is created. setUrlBase
     * can replace it, and getTemplateDescriptions stamps it on every parsed description.
     */
    public String urlbase = ThemisApplication.getInstance().getSettings().getTemplateDownloadURL();
    public static final String TEMPLATE_FILENAME = "templates.xml";

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Versions cached between calls: versionSource comes from the jar, versionLocal from the data
     * folder (re-read after every rewrite of that folder), and versionServer from the last
     * isNewVersionAvailable call.
     */
    int versionServer = 0;
    int versionLocal = 0;
    int versionSource = 0;
    /**
     * Set once by setIgnoreNewVersion and never cleared, so it silences update notices for the
     * lifetime of the instance.
     */
    boolean ignoreNewVersion = false;
    /**
     * Number of available templates counted by the last readTemplates. downloadTemplates uses it
     * to size the progress bar before the server list is known.
     */
    int fileCount = 0;

    /**
     * Refilled by readTemplates and handed out directly by the getters, so callers see later
     * refreshes in the same list objects.
     */
    ArrayList<TemplateDescription> projektvorlagen = new ArrayList();
    ArrayList<TemplateDescription> protokollvorlagen = new ArrayList();
    
    public static DemoPackManager getInstance() {
        if(instance == null) {
            instance = new DemoPackManager();
        }
        return instance;
    }
    
    private DemoPackManager() {
        // Field initializers have already run at this point, so app, project and urlbase are set
        // before the check reads them.
        checkForUpdates();
    }

    public void checkForUpdates() {
        // check version of internal templates
        versionSource = getVersionFromSource();

        // compare with version of stored templates
        versionLocal = getVersionFromLocal();

        // if older or no themis templates: copy from jar
        if (versionSource > versionLocal) {
            // Example: a jar descriptor at version 3 and no local templates.xml (local version 0)
            // means the bundled set is unpacked. The version is read again because
            // createFromSource empties and rewrites the folder.
            createFromSource();
            versionLocal = getVersionFromLocal();
        }

        // The server is not contacted at start-up; versionServer stays 0 until
        // isNewVersionAvailable queries it.
        versionServer = 0;

        // read templates from hard disk
        readTemplates();
    }

    /**
     * Versionsnummer des internen Templates ermitteln
     */
    private int getVersionFromSource() {
        int v = 0;
        // A missing version attribute or an unparsable value gives 0, and so does any read or
        // parse failure, so the jar never looks newer than an existing local copy.
        try (InputStream is = DemoPackManager.class.getResourceAsStream("/at/grid/themis/ontology/media/" + TEMPLATE_FILENAME)) {
            if (is == null) {
                ThemisApplication.getLogger().severe("Cannot read template descriptor from source");
            }
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(is);
            Element root = doc.getRootElement();
            String vStr = root.getAttributeValue("version", "0");
            v = Util.parseInt(vStr, 0);
        } catch (IOException | JDOMException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
        return v;
    }

    private int getVersionFromLocal() {
        int v = 0;
        // check version of local templates
        Document docLocal = readXmlFromFolder(app.getApplicationDataTemplatesFolder());
        if (docLocal != null) {
            // A missing local file yields 0, which forces a copy from the jar when the jar has a
            // version. A file without a version attribute counts as version 1.
            String verLocal = docLocal.getRootElement().getAttributeValue("version", "1");
            v = Util.parseInt(verLocal, 1);
        }
        return v;
    }

    private int getVersionFromServer() {
        int v = 0;
        // check version of server templates
        Document docServer = readXmlFromServer();
        if (docServer != null) {
            // Uses the same defaults as for local files: 0 when the server descriptor cannot be
            // read, and 1 when it lacks a version attribute.
            String verServer = docServer.getRootElement().getAttributeValue("version", "1");
            v = Util.parseInt(verServer, 1);
        }
        return v;
    }

    private Document readXmlFromServer() {
        try {
            String conf = ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0");
            // Selection "1" means the update source is a folder named by system.update.source,
            // which is read the same way as the local data folder.
            if ("1".equals(conf)) {
                String fldName = ThemisApplication.getInstance().getConfiguration("system.update.source");
                return readXmlFromFolder(new File(fldName));
            } else {
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                URL url = new URL(getTemplateUrl());
                // A probe with short timeouts runs first, so an unreachable server returns null
                // within those timeouts instead of waiting in openStream.
                boolean available = checkServerConnection(url);
                if (!available) {
                    return null;
                }

                return builder.build(url.openStream());
            }

        } catch (JDOMException ex) {
            project.getLogger().log(Level.WARNING, "Error while parsing XML: " + ex.getMessage());
            return null;
        } catch (IOException ex) {
            project.getLogger().log(Level.WARNING, "Error while reading file: " + ex.getMessage());
            return null;
        }
    }

    public String getTemplateUrl() {
        Float.toString(6.3F);
        String stadium = "";
        // Example: selection 2 yields urlbase + "beta/templates.xml", 3 or more yields the alpha
        // path, and 0 or 1 yield urlbase + "/templates.xml".
        if (isUpdateBetaProgram()) {
            stadium = isUpdateAlphaProgram() ? "alpha" : "beta";
        }
        String url = urlbase + stadium + "/";

        return url + TEMPLATE_FILENAME;
    }

    public boolean isUpdateBetaProgram() {
        // The setting defaults to "0". A value that does not parse as a number counts as 1, which
        // is neither beta nor alpha.
        return (Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 1) >= 2);
    }

    public boolean isUpdateAlphaProgram() {
        return (Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0"), 1) >= 3);
    }

    /**
     * Loads data from templates.xml from any folder
     *
     * @param folder
     * @return
     */
    private Document readXmlFromFolder(File folder) {
        if (folder == null) {
            return null;
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            File fXml = new File(folder, TEMPLATE_FILENAME);
            // Returns null without throwing when the descriptor is absent or broken, and callers
            // treat that as "no templates".
            if (fXml.isFile()) {
                return builder.build(fXml);
            } else {
                project.getLogger().log(Level.WARNING, "File not found: " + fXml.getAbsolutePath());
                return null;
            }
        } catch (JDOMException ex) {
            project.getLogger().log(Level.WARNING, "Error while parsing XML: " + ex.getMessage());
            return null;
        } catch (IOException ex) {
            project.getLogger().log(Level.WARNING, "Error while reading file: " + ex.getMessage());
            return null;
        }
    }

    // create themis template and web templates from source
    public final void createFromSource() {
        File f = ThemisApplication.getInstance().getApplicationDataTemplatesFolder();
        // mkdirs runs first so the folder exists either way. Everything in it is then removed
        // before the archive is written.
        f.mkdirs();
        File output = new File(f, "templates.zip");
        Util.deleteContent(f);
        try (InputStream is = DemoPackManager.class.getResourceAsStream("/at/grid/themis/ontology/media/templates.zip");
                OutputStream os = new FileOutputStream(output);) {
            // Without the bundled archive the folder is simply left empty. After unpacking, the
            // copied archive is removed so only its contents remain.
            if (is != null) {
                Util.copy(is, os);
                Util.unzip(output, f);
                output.delete();
            }
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
    }

    // from server to hard disk
    public synchronized void downloadTemplates(ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        // The maximum is the locally counted template total plus one step for the descriptor, so
        // the server list may run past it or fall short of it.
        ph.switchToDeterminate(getFileCount() + 1);

        Document doc = readXmlFromServer();
        // Nothing is deleted if the server descriptor cannot be read, so the existing local
        // templates stay usable.
        if (doc == null) {
            return;
        }
        File folder = ThemisApplication.getInstance().getApplicationDataTemplatesFolder();
        // clear folder
        Util.deleteContent(folder);

        int count = 0;

        // add project templates
        ph.progress("Projektvorlagen werden geladen...");
        for (TemplateDescription td : getTemplateDescriptions(doc, "/vorlagen/projecttemplates/projecttemplate")) {
            count++;
            // count runs on across both loops, giving one progress step per template.
            ph.progress(count);
            td.download(folder);
            // Cancellation is checked only after a file has finished downloading.
            if (ph.isCancelled()) {
                restoreFromSource();
                return;
            }
        }

        // add report templates
        ph.progress("Berichtsvorlagen werden geladen...");
        for (TemplateDescription td : getTemplateDescriptions(doc, "/vorlagen/reporttemplates/reporttemplate")) {
            count++;
            ph.progress(count);
            td.download(folder);
            if (ph.isCancelled()) {
                restoreFromSource();
                return;
            }
        }

        // templates.xml
        try {
            ph.progress("Beschreibungen werden geladen...");
            String conf = ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0");
            File targetFile = new File(folder, TEMPLATE_FILENAME);
            if ("1".equals(conf)) {
                String fldName = ThemisApplication.getInstance().getConfiguration("system.update.source");
                Util.copy(new File(fldName, TEMPLATE_FILENAME), targetFile);
            } else {
                Util.copy(new URL(getTemplateUrl()), targetFile);
            }
        } catch (MalformedURLException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }

        ph.progressDone();

        // refresh cache
        versionLocal = getVersionFromLocal();
        readTemplates();
    }

    /**
     * A cancelled download has already emptied the templates folder, so the bundled templates are
     * put back and read again.
     */
    private void restoreFromSource() {
        createFromSource();
        versionLocal = getVersionFromLocal();
        readTemplates();
    }

    private boolean checkServerConnection(URL url) {

        boolean alive = false;

        try {
            URLConnection connection = url.openConnection();
            // Any failure, including the 2 s connect timeout or the 5 s read timeout, counts as
            // unreachable. Success means only that a connection opened, not that the file exists.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            connection.connect();
            alive = true;
            connection = null;
        } catch (Exception e) {
        }
        return alive;
    }

    private ArrayList<TemplateDescription> getTemplateDescriptions(Document doc, String path) {
        ArrayList<TemplateDescription> tds = new ArrayList();
        try {
            // Only descriptions whose license tag the current license allows are kept. Every kept
            // one gets urlbase as its server, even when it was parsed from the local descriptor.
            List<Element> eles = XPath.selectNodes(doc.getRootElement(), path);
            for (Element e : eles) {
                TemplateDescription td = TemplateDescription.createFromXml(e, "de");
                if (td.checkLicense()) {
                    td.setServer(this.urlbase);
                    tds.add(td);
                }
            }
        } catch (JDOMException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
        return tds;
    }

    /**
     * Create lists with available templates
     */
    public final void readTemplates() {
        Document doc = readXmlFromFolder(app.getApplicationDataTemplatesFolder());
        // Without a readable local descriptor the previous lists and fileCount are left as they
        // were.
        if (doc == null) {
            return;
        }
        projektvorlagen.clear();
        protokollvorlagen.clear();

        fileCount = 0;

        // add project templates
        for (TemplateDescription td : getTemplateDescriptions(doc, "/vorlagen/projecttemplates/projecttemplate")) {
            // Templates whose build is above the application's build are skipped and not counted.
            if (td.isAvailable()) {
                projektvorlagen.add(td);
                fileCount++;
            }
        }

        for (TemplateDescription td : getTemplateDescriptions(doc, "/vorlagen/reporttemplates/reporttemplate")) {
            if (td.isAvailable()) {
                protokollvorlagen.add(td);
                fileCount++;
            }
        }
    }

    public void importProjectTemplates(List<TemplateDescription> templates, File targetFolder) {
        importProjectTemplates(templates, targetFolder, false);
    }

    /**
     * Import new templates to project folder
     *
     * @param templates
     * @param targetFolder
     * @param dontCreateIfExisting
     */
    public void importProjectTemplates(List<TemplateDescription> templates, File targetFolder, boolean dontCreateIfExisting) {
        targetFolder.mkdirs();
        ThemisApplication.getLogger().fine("Importing templates to " + targetFolder.getAbsolutePath());
        for (TemplateDescription template : templates) {
            // A failure on one template is ignored, and the loop goes on with the next one.
            try {
                File f = new File(targetFolder, template.getFile().getName());

                // file already exists and no overwrite is wanted: skip
                if (f.exists() && dontCreateIfExisting) {
                    continue;
                }

                f = Util.getUniqueFile(f);

                Util.copy(template.getFile(), f);

                // add hint, if any
                if (template.hint != null && !"".equals(template.hint)) {
                    Util.stringToFile(template.hint, new File(targetFolder, Util.getFileNameWithoutExtension(f) + ".txt"));
                }
            } catch (IOException e) {
            }
        }
    }

    public void importReportTemplates(List<TemplateDescription> templates, File folder) {
        // Report templates go into a protokollvorlagen subfolder, while the description text file
        // is written beside that subfolder, directly in folder.
        File target = new File(folder, "protokollvorlagen");
        target.mkdirs();
        for (TemplateDescription template : templates) {
            try {
                Util.copy(template.getFile(), target);
                if (template.description != null && !"".equals(template.description)) {
                    Util.stringToFile(template.description, new File(folder, Util.getFileNameWithoutExtension(template.getFile()) + ".txt"));
                }
            } catch (IOException e) {
            }
        }
    }

    public ArrayList<TemplateDescription> getProjectTemplates() {
        return projektvorlagen;
    }

    public ArrayList<TemplateDescription> getProtokollTemplates() {
        return protokollvorlagen;
    }

    public void setIgnoreNewVersion() {
        this.ignoreNewVersion = true;
    }

    public boolean isNewVersionAvailable() {
        versionServer = getVersionFromServer();
        // Queries the server on every call, and returns false after setIgnoreNewVersion whatever
        // the versions are.
        return (!ignoreNewVersion && versionServer > versionLocal);
    }

    public int getFileCount() {
        return fileCount;
    }

    public static boolean isValidTemplateFile(File f) {
        // Accepts only existing regular files ending in .xlsx or .themis, compared
        // case-insensitively.
        return f != null && f.isFile() && (f.getName().toLowerCase().endsWith(".xlsx") || f.getName().toLowerCase().endsWith(".themis"));
    }

    public void setUrlBase(String url) {
        // Affects getTemplateUrl and descriptions parsed later, but not descriptions that already
        // exist.
        this.urlbase = url;
    }
}

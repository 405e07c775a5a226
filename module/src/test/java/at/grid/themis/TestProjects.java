/*
 * Fixture shared by the integration tests, called in order: useDataFolder, setLicence,
 * createProject, and closeProject when done. The application is a JVM-wide singleton, so each step
 * resets state an earlier test may have left behind: the data folders move into the new temp dir,
 * the licence details are cleared and filled again, and an open project is closed. createProject
 * follows the create-project wizard: it creates and opens the project, then imports the bundled
 * template file from the classpath as project template.
 */
package at.grid.themis;

import at.grid.cms.OntologyFileAccessImpl;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileImportSummary;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.LicenseDetails;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * Shared test fixture: data folders in a temp dir, licence level set by the test, a project made from the bundled
 * template. Usage: {@code app = TestProjects.useDataFolder(tmp); TestProjects.setLicence(LicenseLevel.FULL);
 * project = TestProjects.createProject(tmp, "p1"); ... TestProjects.closeProject();}
 */
public final class TestProjects {

    /** The bundled project template the create-project wizard uses. */
    public static final String TEMPLATE = "/at/grid/themis/ontology/media/vorlagen/projektvorlage_themis_default.themis";

    private TestProjects() {
    }

    /** The program's file access with the application data folder (settings, templates, licence, local projects) in a fixed folder. */
    static class TempFileAccess extends OntologyFileAccessImpl {
        final File folder;

        TempFileAccess(File folder) {
            this.folder = folder;
        }

        @Override
        public File getApplicationDataFolder() {
            // The folder is created on every call, so it exists whenever the program asks for it.
            folder.mkdirs();
            return folder;
        }
    }

    /**
     * Points HOME (user.home) at dir/home and the application data folder at dir/appdata, closes a project left open
     * by an earlier test, and returns the (JVM-wide) application. The first call creates the application with these
     * folders.
     */
    public static ThemisApplication useDataFolder(File dir) {
        File home = new File(dir, "home");
        home.mkdirs();
        // Code that reads user.home now sees dir/home inside the temp folder.
        System.setProperty("user.home", home.getAbsolutePath());
        TempFileAccess fa = new TempFileAccess(new File(dir, "appdata"));
        // Only the first call creates the application with fa, so the project's file access is set
        // again below for every later test.
        ThemisApplication app = ThemisApplication.getInstance(fa);
        // A project left open by an earlier test is closed before its file access is swapped.
        closeProject();
        app.getProject().setFileAccess(fa);
        return app;
    }

    /**
     * Sets the licence state the program checks to the given level, through its own licence classes (no key, no
     * activation): NONE = no product, APP = Brandschutzbuch, FULL = THEMIS Vollversion, valid for a day.
     */
    public static ThemisLicense setLicence(LicenseLevel level) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisLicense lic = app.getLicenseOrNull();
        if (lic == null) {
            lic = new ThemisLicense();
            app.setThemisLicense(lic);
        }
        LicenseDetails d = lic.getLicenseDetails();
        // Clearing first means NONE leaves no product and no validity. The other levels set a
        // product, a validity of 24 * 3600 * 1000 = 86,400,000 ms from now, and the valid flag.
        d.clear();
        if (level != LicenseLevel.NONE) {
            d.setProduct(level == LicenseLevel.APP ? ThemisLicense.PRODUCT_BFA_BRANDSCHUTZBUCH : "THEMIS Vollversion");
            d.setValidUntil(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
            d.setValid(true);
        }
        return lic;
    }

    /**
     * Creates the project parent/name as the create-project wizard does (ThemisApplication.createProject, which
     * opens it, then the bundled template loaded as project template) and returns the open project. Needs a licence
     * level above NONE; throws if the project does not open or the template does not load.
     */
    public static ThemisProject createProject(File parent, String name) throws Exception {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.createProject(new File(parent, name), null, false);
        if (!project.isOpen()) {
            throw new IllegalStateException("project not open: " + project.getErrorMessage());
        }
        File template = new File(project.getTempfileLocation(), "vorlage.themis");
        // A missing resource gives a null stream, and Files.copy then throws. The copy to a real
        // file in the project's temp location is needed because loadFromFile takes a File, and
        // REPLACE_EXISTING overwrites an earlier copy.
        try (InputStream in = TestProjects.class.getResourceAsStream(TEMPLATE)) {
            Files.copy(in, template.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ThemisFile tf = new ThemisFile().setAsProjectTemplate();
        tf.setIgnoreAdminCheck();
        ThemisFileImportSummary result = tf.loadFromFile(template, null, true);
        // A non-null import error stops the fixture with that message instead of handing a
        // half-filled project to the test.
        if (result.getError() != null) {
            throw new IllegalStateException("template not loaded: " + result.getError());
        }
        return project;
    }

    /** Closes the open project, if any, without asking, exporting or waiting; the database is written back. */
    public static void closeProject() {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Null and already closed projects are skipped, so every AfterEach can call this even when
        // a test closed the project itself or none was created.
        if (project != null && project.isOpen()) {
            project.closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        }
    }
}

package at.grid.themis.application.config;

import static at.grid.themis.special.PanelTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Welcome window "update template content in projects": the bundled template is loaded into two closed projects (needs a display). */
class LoadSettingsContentPanelTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void templateContentIsLoadedIntoEverySelectedProject() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ArrayList<ThemisFolder> projects = new ArrayList<>();
        for (String name : new String[] {"p1", "p2"}) {
            app.createProject(new File(tmp, name), null, false);
            assertEquals(0, app.getProject().getDatastorage().getElementtypeCount("locationtemplate"));
            TestProjects.closeProject();
            projects.add(new ThemisFolder(new File(tmp, name)));
        }
        File template = new File(tmp, "vorlage.themis");
        try (InputStream in = getClass().getResourceAsStream(TestProjects.TEMPLATE)) {
            Files.copy(in, template.toPath());
        }

        SwingUtilities.invokeAndWait(() -> {
            LoadSettingsContentPanel panel = new LoadSettingsContentPanel(template, projects);
            new JDialog().add(panel);
            panel.populate(null);
            panel.setAll(true);
            try {
                Field f = LoadSettingsContentPanel.class.getDeclaredField("btnLoad");
                f.setAccessible(true);
                ((JButton) f.get(panel)).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        ThemisProject project = app.getProject();
        for (ThemisFolder tf : projects) {
            project.openProject(new ThemisFolder(tf.getProjectFolder()), true, null);
            assertTrue(project.isOpen());
            assertEquals(1, project.getDatastorage().getElementtypeCount("locationtemplate"), tf.getFolderName());
            assertTrue(project.getKeytable("priority").getIdByTerm("hoch", "de", true) >= 0);
            TestProjects.closeProject();
        }
    }

    @Test
    void tickedMatchByTitleFindsTheTemplateOfAnXlsxFileByItsTitle() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        CmsElement group = project.createElement("locationgroup", project.getUser());
        group.setAttributeValue("title", "Gruppe nach Titel");
        group.save();
        File template = new File(tmp, "vorlage.xlsx");
        assertTrue(project.getTemplateManager().saveTextTemplates(template));
        // the same group made apart from the file: same title, another UUID
        group.setUUID(UUID.randomUUID().toString());
        group.save();
        int groups = project.getDatastorage().getElementtypeCount("locationgroup");

        SwingUtilities.invokeAndWait(() -> {
            LoadSettingsContentPanel panel = new LoadSettingsContentPanel(template, null);
            new JDialog().add(panel);
            panel.populate(null);
            panel.setAll(false);
            try {
                ((JCheckBox) field(panel, "chkTemplates")).setSelected(true);
                ((JCheckBox) field(panel, "chkMatchByTitle")).setSelected(true);
                ((JButton) field(panel, "btnLoad")).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        assertEquals(groups, project.getDatastorage().getElementtypeCount("locationgroup"));
    }
}

/*
 * Unpacks the bundled demo pack into the temporary data folder, reads its templates and expects
 * exactly one project template. The template is then imported three times into one target folder,
 * the second time with the extra true argument. Afterwards the folder must hold a valid template
 * file and exactly two entries.
 */
package at.grid.themis.ontology.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Demo projects and templates: the bundled templates are unpacked and copied into a chosen folder. */
class DemoPackManagerTest {

    @TempDir
    File tmp;

    @Test
    void bundledTemplatesAreUnpackedAndCopiedWithoutOverwriting() {
        TestProjects.useDataFolder(tmp);
        DemoPackManager dpm = DemoPackManager.getInstance();
        dpm.createFromSource();
        dpm.readTemplates();
        List<TemplateDescription> templates = dpm.getProjectTemplates();
        assertEquals(1, templates.size());

        File target = new File(tmp, "vorlagen");
        dpm.importProjectTemplates(templates, target);
        dpm.importProjectTemplates(templates, target, true);
        dpm.importProjectTemplates(templates, target);
        File copy = new File(target, "projektvorlage_themis_default.themis");
        assertTrue(DemoPackManager.isValidTemplateFile(copy));
        // Two entries after three imports means the repeated imports added no further copies.
        assertEquals(2, target.list().length);
    }
}

package at.grid.themis.special.kempenkrause;

import static at.grid.themis.special.PanelTestSupport.instance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.communication.ThemisDialog;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KEMPENKRAUSE client: the cost report fills a copy of the chosen XLSX template; the template stays as it is. */
class KempenKrausePanelTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    Object savedDialogs;
    ThemisDialog savedAppDialog;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        savedDialogs = instance().get(null);
        savedAppDialog = app.getDialog();
    }

    @AfterEach
    void close() throws Exception {
        TestProjects.closeProject();
        instance().set(null, savedDialogs);
        app.setThemisDialog(savedAppDialog);
    }

    /** "Bericht erstellen" as the user clicks it (the progress dialog runs the report and closes). */
    static void create(KempenKrausePanel panel) throws Exception {
        Field f = KempenKrausePanel.class.getDeclaredField("btnCreate");
        f.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) f.get(panel)).doClick();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void reportFillsCopyOfTemplateAndChecksItsFiles() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        project.getProjectElement().setAttributeValue("projecttitle", "Schule Nord");
        project.getProjectElement().setAttributeValue("projectnumber", "4711");
        File template = new File(tmp, "vorlage.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(template)) {
            wb.createSheet("Kosten").createRow(0).createCell(0).setCellValue("Kostenschätzung");
            wb.write(out);
        }
        long size = template.length();

        KempenKrausePanel[] panel = new KempenKrausePanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new KempenKrausePanel());
        create(panel[0]);
        assertTrue(dialogs.shown.contains("Keine Vorlage ausgewählt"), dialogs.shown.toString());
        // The two file dialogs leave their choice in these fields.
        panel[0].templateFile = template;
        panel[0].exportFile = tmp;
        create(panel[0]);
        assertTrue(dialogs.shown.contains("Keine oder ungültige Zieldatei ausgewählt"), dialogs.shown.toString());
        assertEquals("Es konnte keine Ausgabedatei erzeugt werden.", dialogs.shown.get(dialogs.shown.size() - 1));

        File result = new File(tmp, "bericht.xlsx");
        panel[0].exportFile = result;
        create(panel[0]);
        assertEquals("Bericht erfolgreich erstellt", dialogs.shown.get(dialogs.shown.size() - 1));
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(result))) {
            assertEquals("Kostenschätzung", wb.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("Schule Nord", wb.getSheetAt(0).getHeader().getLeft());
            assertEquals("Projektnummer: 4711", wb.getSheetAt(0).getHeader().getRight());
            assertTrue(wb.getSheetAt(0).getFooter().getRight().startsWith("Stand: "));
        }
        assertEquals(size, template.length());
        assertFalse(dialogs.shown.stream().anyMatch(m -> m.startsWith("Es ist ein Fehler aufgetreten")), dialogs.shown.toString());
    }
}

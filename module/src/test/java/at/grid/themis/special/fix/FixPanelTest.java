package at.grid.themis.special.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.communication.ThemisDialog;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FIX client: the CSV file of door inspections becomes locations with a maintenance observation each. */
class FixPanelTest {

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

    static java.lang.reflect.Field instance() throws Exception {
        java.lang.reflect.Field f = Dialogs.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    static String row(String number, String title) {
        String[] c = new String[24];
        java.util.Arrays.fill(c, "");
        c[2] = "T30";
        c[5] = number;
        c[6] = "Datum 01.02.2024 geprüft";
        c[9] = title;
        c[15] = "Flur";
        c[17] = "Büro";
        c[22] = "Max";
        c[23] = "Muster";
        return String.join(";", c);
    }

    @Test
    void csvRowsAreReadAndImportedAsLocationsWithObservation() throws Exception {
        ScriptedDialogs.install();
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        long locations = project.getDatastorage().getElementtypeCount("location");
        long observations = project.getDatastorage().getElementtypeCount("observation");
        File csv = new File(tmp, "tueren.csv");
        Files.writeString(csv.toPath(), "Kopf\n" + row("T-1", "Tür Nord") + "\n" + row("T-2", "Tür Süd") + "\nzu;kurz\n");

        FixPanel[] panel = new FixPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new FixPanel());
        // What the file dialog of "CSV Datei öffnen" leaves behind; then "read" as the user clicks it.
        panel[0].file = csv;
        SwingUtilities.invokeAndWait(() -> {
            JButton read = (JButton) field(panel[0], "btnReadFile");
            read.setEnabled(true);
            read.doClick();
        });
        JTextArea log = (JTextArea) field(panel[0], "fldComments");
        assertTrue(log.getText().contains("Eintrag 3 konnte nicht gelesen werden."), log.getText());
        assertTrue(log.getText().contains("2 Gegenstände wurden erfolgreich eingelesen."), log.getText());

        SwingUtilities.invokeAndWait(() -> ((JButton) field(panel[0], "btnStartImport")).doClick());
        assertTrue(log.getText().endsWith("Die Daten wurden erfolgreich gespeichert"), log.getText());
        assertEquals(locations + 2, project.getDatastorage().getElementtypeCount("location"));
        assertEquals(observations + 2, project.getDatastorage().getElementtypeCount("observation"));
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

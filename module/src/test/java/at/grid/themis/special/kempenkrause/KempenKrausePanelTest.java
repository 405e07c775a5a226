/*
 * Exercises KempenKrausePanel's cost report, which copies an XLSX template and fills the copy from
 * the project's location groups and observations. The first test goes through the panel's refusals
 * in order: no template, then a folder as target, then a valid target, each judged by the messages
 * ScriptedDialogs recorded. It then checks the header, footer, group rows and computed totals of
 * the result, and that the template's byte length is unchanged. The second test checks the row
 * layout when one group with two sub-groups is followed by another group. Both tests use tmp, app,
 * panel, click, field and choose from PanelTestSupport.
 */
package at.grid.themis.special.kempenkrause;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** KEMPENKRAUSE client: the cost report fills a copy of the chosen XLSX template; the template stays as it is. */
class KempenKrausePanelTest extends PanelTestSupport {

    @BeforeEach
    void open() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(42579);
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
        // The template's length is kept so the end of the test can show the report wrote to a
        // separate file, because writing into the template would change it.
        long size = template.length();

        KempenKrausePanel panel = panel(KempenKrausePanel.class);
        click(panel, "btnCreate"); // "Bericht erstellen"; the progress dialog runs the report and closes
        // templateFile is still unset, so the create button stops at the template check before any
        // output is produced.
        assertTrue(dialogs.shown.contains("Keine Vorlage ausgewählt"), dialogs.shown.toString());
        // "Vorlage auswählen", its file dialog answered with the template; a folder as target (what the field may hold)
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);
        JButton selectTemplate = (JButton) field(panel, "btnSelectTemplate");
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(selectTemplate::doClick);
            return null;
        }, template), "template dialog not answered");
        assertEquals(template, panel.templateFile);
        // Assigned to the field directly, without a dialog. The last recorded message shows that
        // this run ends with no output file.
        panel.exportFile = tmp;
        click(panel, "btnCreate");
        assertTrue(dialogs.shown.contains("Keine oder ungültige Zieldatei ausgewählt"), dialogs.shown.toString());
        assertEquals("Es konnte keine Ausgabedatei erzeugt werden.", dialogs.shown.get(dialogs.shown.size() - 1));

        // One cost position: the observation's priority names the sub-group (level 2) of "Haus" it is listed under.
        CmsLocationgroup haus = (CmsLocationgroup) project.createElement("locationgroup");
        haus.setAttributeValue("title", "Haus");
        haus.save();
        CmsLocationgroup dach = (CmsLocationgroup) project.createElement("locationgroup");
        dach.setAttributeValue("title", "Dach");
        dach.setParentId(haus.getId());
        dach.save();
        CmsLocation loc = project.createLocation(-1L);
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("priority", "Dach");
        obs.setAttributeValue("code", "D1");
        obs.setAttributeValue("description", "Ziegel tauschen");
        // The asserted 30 is 3 × 10. It appears in column 9 of the position row and again in
        // column 11 of the group row, where the group holds only this one position.
        obs.setAttributeValue("float1", "3");
        obs.setAttributeValue("float2", "10");
        obs.save();
        loc.save();
        // Called after every element is saved and before the report runs, here and in the second
        // test.
        app.getFilter().resetSearchResult();
        // "Datei für Export auswählen", its save dialog answered with the result file
        File result = new File(tmp, "bericht.xlsx");
        JButton selectTarget = (JButton) field(panel, "btnSelectFolder");
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(selectTarget::doClick);
            return null;
        }, result), "save dialog not answered");
        click(panel, "btnCreate");
        assertEquals("Bericht erfolgreich erstellt", dialogs.shown.get(dialogs.shown.size() - 1));
        // Row 0 is carried over from the template. Rows 3, 4 and 5 then hold one level each: the
        // group Haus in column 0, its sub-group in column 1 and the position's description in
        // column 4.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(result))) {
            assertEquals("Kostenschätzung", wb.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("Schule Nord", wb.getSheetAt(0).getHeader().getLeft());
            assertEquals("Projektnummer: 4711", wb.getSheetAt(0).getHeader().getRight());
            assertTrue(wb.getSheetAt(0).getFooter().getRight().startsWith("Stand: "));
            org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
            assertEquals("Haus", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("Dach", sheet.getRow(4).getCell(1).getStringCellValue());
            assertEquals("Ziegel tauschen", sheet.getRow(5).getCell(4).getStringCellValue());
            assertEquals(30, sheet.getRow(5).getCell(9).getNumericCellValue(), 0.001);
            assertEquals(30, sheet.getRow(3).getCell(11).getNumericCellValue(), 0.001);
        }
        // The byte length is the same as before the run, so the template itself was left as it
        // was.
        assertEquals(size, template.length());
        // Checks every shown message, so none of the earlier refused runs reported an error
        // either.
        assertFalse(dialogs.shown.stream().anyMatch(m -> m.startsWith("Es ist ein Fehler aufgetreten")), dialogs.shown.toString());
    }

    @Test
    void groupWithTwoSubGroupsIsFollowedByTheNextGroupWithoutOverwritingOrGaps() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisProject project = TestProjects.createProject(tmp, "p2");
        File template = new File(tmp, "vorlage.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(template)) {
            wb.createSheet("Kosten").createRow(0).createCell(0).setCellValue("Kostenschätzung");
            wb.write(out);
        }
        // "Haus" with the sub-groups "Dach" and "Keller", then "Hof" with "Zaun"; one cost position in each sub-group
        CmsLocation loc = project.createLocation(-1L);
        loc.save();
        // Each inner array is a top-level group followed by its sub-groups. Each sub-group gets
        // one observation whose priority is that sub-group's title, which gives three positions
        // under two groups.
        String[][] groups = {{"Haus", "Dach", "Keller"}, {"Hof", "Zaun"}};
        for (String[] g : groups) {
            CmsLocationgroup top = (CmsLocationgroup) project.createElement("locationgroup");
            top.setAttributeValue("title", g[0]);
            top.save();
            for (int i = 1; i < g.length; i++) {
                CmsLocationgroup sub = (CmsLocationgroup) project.createElement("locationgroup");
                sub.setAttributeValue("title", g[i]);
                sub.setParentId(top.getId());
                sub.save();
                CmsObservation obs = project.createObservation(loc);
                obs.setAttributeValue("priority", g[i]);
                obs.setAttributeValue("code", "C" + g[i]);
                obs.setAttributeValue("description", "Arbeit " + g[i]);
                // Every position is 1 × 10, and this test checks only the row layout, not the
                // sums.
                obs.setAttributeValue("float1", "1");
                obs.setAttributeValue("float2", "10");
                obs.save();
            }
        }
        loc.save();
        app.getFilter().resetSearchResult();

        KempenKrausePanel panel = panel(KempenKrausePanel.class);
        // Both files are set on the fields directly, so no file dialog opens in this test.
        panel.templateFile = template;
        File result = new File(tmp, "bericht2.xlsx");
        panel.exportFile = result;
        click(panel, "btnCreate");
        assertEquals("Bericht erfolgreich erstellt", dialogs.shown.get(dialogs.shown.size() - 1));
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(result))) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
            org.apache.poi.ss.usermodel.DataFormatter fmt = new org.apache.poi.ss.usermodel.DataFormatter();
            // rows 3 to 10: two group headers (column 0), three sub-group headers (column 1) and three cost rows
            // (column 4), each row exactly one of them, none empty
            List<String> seen = new ArrayList<>();
            // Two group headers, three sub-group headers and three cost rows make eight rows,
            // exactly rows 3 to 10. A gap would leave one row with no text, and an overwrite would
            // lose one of the eight names; either case fails the checks below.
            for (int r = 3; r <= 10; r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(r);
                // A missing row is read as empty text, so it fails the one-cell-per-row count
                // instead of throwing.
                String c0 = row == null ? "" : fmt.formatCellValue(row.getCell(0));
                String c1 = row == null ? "" : fmt.formatCellValue(row.getCell(1));
                String c4 = row == null ? "" : fmt.formatCellValue(row.getCell(4));
                assertEquals(1, (c0.isEmpty() ? 0 : 1) + (c1.isEmpty() ? 0 : 1) + (c4.isEmpty() ? 0 : 1), "row " + r + ": " + c0 + "|" + c1 + "|" + c4);
                seen.add(c0 + c1 + c4);
            }
            // containsAll ignores order and only requires that each of the eight entries survived.
            assertTrue(seen.containsAll(List.of("Haus", "Hof", "Dach", "Keller", "Zaun", "Arbeit Dach", "Arbeit Keller", "Arbeit Zaun")), seen.toString());
        }
    }
}

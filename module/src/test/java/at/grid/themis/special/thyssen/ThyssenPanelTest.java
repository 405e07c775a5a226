/*
 * Checks that the panel's e-mail button writes one .eml draft for each selected observation into
 * the folder typed into its folder field. The test builds a project with one current event, one
 * location and two observations. It first clicks with nothing selected and expects only a warning.
 * It then selects both ids, sets the folder on the Swing thread and clicks again. Each file
 * written is parsed back as a MIME message to check its subject, its X-Unsent header and the HTML
 * of its first body part.
 */
package at.grid.themis.special.thyssen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** THYSSEN client: "E-Mails erstellen" writes one e-mail draft per selected observation into the chosen folder. */
class ThyssenPanelTest extends PanelTestSupport {

    @Test
    void createsOneEmailDraftPerSelectedObservationInTheFolder() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(36791);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        // Installed before any click; the assertions read the messages it records in shown, in the
        // order they were shown.
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Aufzug 3");
        loc.save();
        List<Long> ids = new ArrayList<>();
        for (String title : new String[]{"Seil verschlissen", "Bremse quietscht"}) {
            CmsObservation obs = project.createObservation(loc);
            obs.setAttributeValue("description", title);
            obs.save();
            ids.add(obs.getId());
        }
        loc.save();

        ThyssenPanel panel = panel(ThyssenPanel.class);
        assertNotNull(panel);

        // nothing selected: the panel only warns
        click(panel, "btnCreateEmails");
        // Comparing the whole list also proves that no other message came before the warning.
        assertEquals(List.of("Keine Beobachtungen ausgewählt"), dialogs.shown);

        File folder = new File(tmp, "mails");
        // The folder must exist before the second click, because listFiles below returns null for
        // a missing directory and eml.length would then fail.
        folder.mkdirs();
        // The selection is the two observation ids collected above.
        project.getSelectionManager().setSelectedObservations(ids, false, null);
        // The text is set on the event dispatch thread and the call waits, so the click that
        // follows sees the path. field throws a checked ReflectiveOperationException, which a
        // Runnable cannot throw, so it is wrapped.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(panel, "fldFolder")).setText(folder.getAbsolutePath());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        click(panel, "btnCreateEmails");
        // Only the last message is checked, because the earlier warning is still in the list; the
        // whole list is the failure message.
        assertEquals("E-Mails erstellt", dialogs.shown.get(dialogs.shown.size() - 1), dialogs.shown.toString());

        // The filter counts only names ending in .eml; two selected observations must give exactly
        // two such files.
        File[] eml = folder.listFiles((d, n) -> n.endsWith(".eml"));
        assertEquals(2, eml.length, Arrays.toString(eml));
        StringBuilder texts = new StringBuilder();
        for (File f : eml) {
            try (InputStream in = new FileInputStream(f)) {
                // A Session built from empty Properties is enough to parse a stored message,
                // because nothing is sent.
                MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), in);
                assertEquals("Information aus THEMIS", m.getSubject());
                assertEquals("1", m.getHeader("X-Unsent")[0]);
                // The content must be a Multipart whose first part reads as an HTML String; any
                // other structure fails here with a ClassCastException.
                String html = (String) ((Multipart) m.getContent()).getBodyPart(0).getContent();
                assertTrue(html.contains("Aufzug 3"), html);
                texts.append(html);
            }
        }
        // The descriptions are checked on the joined text because listFiles gives no fixed order,
        // so neither file can be tied to one observation.
        assertTrue(texts.toString().contains("Seil verschlissen") && texts.toString().contains("Bremse quietscht"), texts.toString());
    }
}

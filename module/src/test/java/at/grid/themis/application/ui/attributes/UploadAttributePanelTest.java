package at.grid.themis.application.ui.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Audio recording on an upload attribute: without a capture device the program says so and records nothing. */
class UploadAttributePanelTest {

    @AfterEach
    void tearDown() {
        TestProjects.closeProject();
    }

    @Test
    void recordWithoutSoundDeviceShowsTheMessage(@TempDir File tmp) throws Exception {
        Assumptions.assumeFalse(AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class,
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 2, 4, 44100, false))), "a sound device exists");
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        CmsLocation l = project.createLocation(-1L);
        l.setAttributeValue("title", "Keller");
        l.save();
        CmsObservation o = (CmsObservation) project.createElement("observation");
        o.setLocation(l);
        o.setNumber(1);
        o.save();
        UploadAttributePanel[] p = new UploadAttributePanel[1];
        SwingUtilities.invokeAndWait(() -> {
            p[0] = new UploadAttributePanel(o);
            p[0].setAllowEdit(true);
            p[0].populate(); // the edit rights reach the buttons on the next refresh
        });
        Field f = UploadAttributePanel.class.getDeclaredField("recordButton1");
        f.setAccessible(true);
        JButton record = (JButton) f.get(p[0]);
        SwingUtilities.invokeAndWait(record::doClick);
        assertEquals(List.of("Kein Audiostream verfügbar."), dialogs.shown);
        Field r = UploadAttributePanel.class.getDeclaredField("recorder");
        r.setAccessible(true);
        assertNull(r.get(p[0]));
    }
}

package at.grid.themis.application.ui.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.audio.SimpleAudioRecorder;
import at.grid.themis.application.audio.ThemisAudioRecorder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.imageio.ImageIO;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Audio recording on an upload attribute: without a capture device the program says so and records nothing. */
class UploadAttributePanelTest {

    private File oldFolder;

    @AfterEach
    void tearDown() {
        System.clearProperty("themis.webcam.image");
        if (oldFolder != null) {
            at.grid.themis.ontology.ThemisApplication.getInstance().getSettings().getFolderImageObserver().setValue(oldFolder);
        }
        TestProjects.closeProject();
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static JDialog waitForDialog(String buttonText) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && find((JDialog) w, AbstractButton.class, buttonText) != null) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + buttonText);
    }

    @Test
    void webcamPhotoLandsOnTheObservationInTheEditDialog(@TempDir File tmp) throws Exception {
        at.grid.themis.ontology.ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs.install();
        oldFolder = app.getSettings().getFolderImageObserver().getValue(true);
        File cam = new File(tmp, "kamera");
        cam.mkdirs();
        app.getSettings().getFolderImageObserver().setValue(cam);
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 320, 240);
        File png = new File(tmp, "bild.png");
        ImageIO.write(img, "png", png);
        System.setProperty("themis.webcam.image", png.getAbsolutePath());
        at.grid.themis.ontology.element.CmsEvent event = (at.grid.themis.ontology.element.CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event); // the observation's uploads are kept in its history of the current event
        CmsLocation l = project.createLocation(-1L);
        l.setAttributeValue("title", "Keller");
        l.save();
        CmsObservation o = (CmsObservation) project.createElement("observation");
        o.setLocation(l);
        o.setNumber(1);
        o.save();

        SwingUtilities.invokeLater(() -> new LocationObservationDialog().editObservation(l, o.getId()));
        JDialog edit = waitForDialog("Speichern");
        UploadAttributePanel panel = find(edit, UploadAttributePanel.class, null);
        assertNotNull(panel, "the edit dialog shows the uploads of the observation");
        Field f = UploadAttributePanel.class.getDeclaredField("btnLocationCaptureImage");
        f.setAccessible(true);
        JButton capture = (JButton) f.get(panel);
        SwingUtilities.invokeLater(capture::doClick);
        JDialog camera = waitForDialog("Einzel");
        Thread.sleep(1500); // first frames from the device
        SwingUtilities.invokeAndWait(() -> find(camera, AbstractButton.class, "Einzel").doClick());
        long end = System.currentTimeMillis() + 10000;
        while (panel.element.getUploadAttribute("files").getImageUploadItems().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(1, panel.element.getUploadAttribute("files").getImageUploadItems().size(), "photo from the image folder");
        SwingUtilities.invokeAndWait(() -> find(edit, AbstractButton.class, "Speichern").doClick());
        assertTrue(!edit.isDisplayable());
        assertEquals(1, project.loadElement(o.getId(), project.getUser()).getUploadAttribute("files").getImageUploadItems().size());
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

    @Test
    void recorderWithoutSoundDeviceIsNotLeftRecording(@TempDir File tmp) throws Exception {
        Assumptions.assumeFalse(AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, ThemisAudioRecorder.DEFAULT_FORMAT)), "a sound device exists");
        ThemisAudioRecorder recorder = new ThemisAudioRecorder(new File(tmp, "a.wav"));
        assertThrows(LineUnavailableException.class, recorder::startRecording);
        assertFalse(recorder.isRecording());
    }

    @Test
    void recordingThatCannotBeWrittenIsReported(@TempDir File tmp) throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        UploadAttributePanel panel = new UploadAttributePanel(location(tmp));
        record(panel, new File(tmp, "fehlt/a.wav")); // the folder does not exist, so the write fails
        SwingUtilities.invokeAndWait(panel::stopAudio);
        assertEquals(List.of("Die Datei kann nicht erstellt werden."), dialogs.shown);
    }

    @Test
    void recordingIsAddedAfterAnotherEntryWasClickedMeanwhile(@TempDir File tmp) throws Exception {
        CmsLocation l = location(tmp);
        File old = new File(tmp, "alt.wav");
        old.createNewFile();
        l.getUploadAttribute("files").addUpload(old);
        l.getUploadAttribute("files").addUpload(new File(tmp, "notiz.txt"));
        UploadAttributePanel panel = new UploadAttributePanel(l);
        File wav = new File(tmp, "neu.wav");
        record(panel, wav);
        JList<?> list = (JList<?>) PanelTestSupport.field(panel, "lstLocationFiles");
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0)); // the earlier recording
        SwingUtilities.invokeAndWait(panel::stopAudio);
        assertEquals(List.of(old, new File(tmp, "notiz.txt"), wav),
                l.getUploadAttribute("files").getUploadItems().stream().map(i -> i.getFile()).toList());
    }

    private static CmsLocation location(File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        CmsLocation l = TestProjects.createProject(tmp, "p1").createLocation(-1L);
        l.save();
        return l;
    }

    /** Starts recording into wav as captureAudio does, from a capture line that delivers no audio. */
    private static void record(UploadAttributePanel panel, File wav) throws Exception {
        AudioFormat format = ThemisAudioRecorder.DEFAULT_FORMAT;
        TargetDataLine line = (TargetDataLine) Proxy.newProxyInstance(UploadAttributePanelTest.class.getClassLoader(),
                new Class<?>[]{TargetDataLine.class}, (px, m, a) -> m.getName().equals("getFormat") ? format : m.getName().equals("read") ? -1 : null);
        set(panel, "audiofile", wav);
        set(panel, "recorder", new SimpleAudioRecorder(line, AudioFileFormat.Type.WAVE, wav));
        panel.setAudioState(UploadAttributePanel.RECORDING);
        panel.getRecorder().start();
    }

    @Test
    void recorderTellsTheCallerWhenTheFileCannotBeWritten(@TempDir File tmp) throws Exception {
        ThemisAudioRecorder recorder = new ThemisAudioRecorder(new File(tmp, "fehlt/a.wav"));
        set(recorder, "outputStream", new ByteArrayOutputStream()); // as startRecording leaves it
        recorder.setRecording(true);
        assertThrows(IOException.class, recorder::stopRecording);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}

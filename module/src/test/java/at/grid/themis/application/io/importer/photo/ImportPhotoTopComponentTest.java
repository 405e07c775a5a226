/*
 * Drives the photo import window from loading files to saving assignments. Setup builds a project
 * with one event, one location and one observation "Riss", plus a log element saying that
 * observation was edited from 10:00 to 10:30 on the event's date. The test writes JPEGs carrying
 * an EXIF capture time, hands them to the window's private folder loader, and applies a time
 * offset so one photo falls inside that edit window. It then assigns and unassigns a photo by hand
 * and saves. Private fields and methods are reached by reflection, and ScriptedDialogs records
 * each message instead of showing it.
 */
package at.grid.themis.application.io.importer.photo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The photo import window: EXIF capture time, time offset, automatic and manual assignment to observations. */
class ImportPhotoTopComponentTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    CmsObservation riss;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        app.getSettings().setImageForObservation(true);
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", "Begehung");
        ev.setAttributeValue("date", "2026-05-04");
        ev.save();
        project.setCurrentEvent(ev);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Raum 1");
        loc.save();
        riss = (CmsObservation) project.createElement("observation");
        riss.setLocation(loc);
        riss.setNumber(1);
        riss.setAttributeValue("title", "Riss");
        riss.save();
        // Saving the history element of "Riss" in the current event records the observation in
        // that event.
        project.getHistoryElement(ev, riss).save();
        // the observation was edited in this event from 10:00 to 10:30 (as the edit dialog logs it)
        CmsElement log = project.createElement("log");
        log.getDateAttribute("startedit").setDate(time("2026:05:04 10:00:00"));
        log.getDateAttribute("endedit").setDate(time("2026:05:04 10:30:00"));
        log.getLongAttribute("observationid").setValue(riss.getId());
        log.getLongAttribute("eventid").setValue(ev.getId());
        log.save();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Parses the EXIF layout, with colons in the date, in the default time zone; the log times and
     * the photo times both go through it, so they stay comparable.
     */
    private static java.util.Date time(String exif) throws Exception {
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exif);
    }

    /** A JPEG whose EXIF sub-IFD holds DateTimeOriginal (tag 0x9003). */
    private File jpeg(String name, String exifTime) throws Exception {
        // Little-endian TIFF header: byte order "II", magic 42, and offset 8 to the first IFD.
        ByteBuffer t = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        t.put(new byte[]{'I', 'I', 42, 0}).putInt(8);
        // IFD0 has one entry: tag 0x8769 of type 4 (LONG), count 1, pointing at offset 26. That is
        // 8 header bytes, a 2-byte count, one 12-byte entry and a 4-byte next-IFD offset of 0.
        t.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        // The sub-IFD at 26 has one ASCII (type 2) entry of count 20 at offset 44 (26 + 2 + 12 +
        // 4). Twenty bytes are the 19 characters of "yyyy:MM:dd HH:mm:ss" plus the NUL, so
        // exifTime must be exactly 19 characters. 44 + 20 = 64 fills the buffer exactly.
        t.putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(44).putInt(0);
        t.put((exifTime + "\0").getBytes(StandardCharsets.US_ASCII));
        // Keeps only the written bytes, 64 here.
        byte[] tiff = java.util.Arrays.copyOf(t.array(), t.position());
        byte[] img = getClass().getResourceAsStream("/at/grid/themis/special/grid/media/dummy_foto.jpg").readAllBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the JPEG start-of-image marker, so the new APP1 segment comes directly after it.
        out.write(img, 0, 2);
        // The APP1 length counts its own two length bytes, the six bytes "Exif\0\0" and the TIFF
        // block: 2 + 6 + 64 = 72.
        int len = 2 + 6 + tiff.length;
        // The segment length is written big-endian, high byte first, whatever the TIFF byte order.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) (len >> 8), (byte) len, 'E', 'x', 'i', 'f', 0, 0});
        out.write(tiff);
        // Appends the rest of the original image after its start marker, so the image data stays
        // intact.
        out.write(img, 2, img.length - 2);
        File f = new File(tmp, name);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object o, String name) throws Exception {
        // Looks only at fields declared by ImportPhotoTopComponent itself; inherited fields are
        // not found. The unchecked cast takes the type the caller assigns to.
        Field f = ImportPhotoTopComponent.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Joins each entry's toString with newlines, so the assertions can search the displayed text.
     */
    private static String entries(ListModel<?> m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getSize(); i++) {
            sb.append(m.getElementAt(i)).append('\n');
        }
        return sb.toString();
    }

    @Test
    void photosAreAssignedByExifTimeWithOffsetAndByHand() throws Exception {
        // 09:15 lies before the 10:00–10:30 edit window, and it lands inside only after a one-hour
        // offset. 12:00 stays outside with or without it.
        File a = jpeg("a.jpg", "2026:05:04 09:15:00");
        File b = jpeg("b.jpg", "2026:05:04 12:00:00");
        // A non-image file, to show that the loader skips it.
        File txt = new File(tmp, "notiz.txt");
        Files.writeString(txt.toPath(), "kein Bild");

        ImportPhotoTopComponent tc = new ImportPhotoTopComponent();
        tc.componentOpened();
        JList<?> elementList = field(tc, "elementList");
        // Two entries: as the later selections show, index 0 means "not assigned" and index 1 is
        // "Riss".
        assertEquals(2, elementList.getModel().getSize());

        // what the folder dialog hands over: images are kept, other files skipped
        Method load = ImportPhotoTopComponent.class.getDeclaredMethod("loadImageFolder", List.class);
        load.setAccessible(true);
        load.invoke(tc, List.of(a, b, txt));
        JList<?> imageList = field(tc, "imageList");
        assertEquals(2, imageList.getModel().getSize());
        // Each entry shows the capture time as dd.MM.yyyy HH:mm:ss, followed by " - " and the file
        // name.
        assertTrue(entries(imageList.getModel()).contains("[04.05.2026 09:15:00] - a.jpg"), entries(imageList.getModel()));

        JTextField delta = field(tc, "fldTimeDifference");
        JButton apply = field(tc, "btnApplyTimeDifference");
        // A non-numeric offset produces exactly one message that quotes the input, and it leaves
        // every photo unassigned.
        delta.setText("eine Stunde");
        dialogs.shown.clear();
        apply.doClick();
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
        assertTrue(dialogs.shown.get(0).contains("eine Stunde"), dialogs.shown.toString());
        assertTrue(!entries(imageList.getModel()).contains("->"));

        // camera clock one hour behind: a.jpg falls into the edit time of "Riss"
        delta.setText("3600");
        // The offset is in seconds: 09:15 + 3600 s = 10:15, inside the edit time. b.jpg moves to
        // 13:00 and stays unassigned.
        apply.doClick();
        String shown = entries(imageList.getModel());
        assertTrue(shown.contains("a.jpg -> 1.1 Riss"), shown);
        assertTrue(!shown.contains("b.jpg ->"), shown);

        // b.jpg by hand
        imageList.setSelectedIndex(1);
        elementList.setSelectedIndex(1);
        ((JButton) field(tc, "btnConnect")).doClick();
        assertTrue(entries(imageList.getModel()).contains("b.jpg -> 1.1 Riss"));

        // removing the assignment again ("nicht zugeordnet")
        imageList.setSelectedIndex(1);
        // Connecting to entry 0 removes the assignment instead of making one.
        elementList.setSelectedIndex(0);
        ((JButton) field(tc, "btnConnect")).doClick();
        assertTrue(!entries(imageList.getModel()).contains("b.jpg ->"));

        // save: the assigned photo is uploaded to the observation, the unassigned one counted as not assigned
        dialogs.shown.clear();
        ((JButton) field(tc, "btnSaveRelations")).doClick();
        // Reloads from the project so the check sees the stored uploads, not the in-memory object.
        CmsObservation saved = (CmsObservation) project.loadElement(riss.getId(), project.getUser());
        assertEquals(1, saved.getUploads(true).size());
        // Saving empties the image list, both the assigned and the unassigned photo.
        assertEquals(0, imageList.getModel().getSize());
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
    }
}

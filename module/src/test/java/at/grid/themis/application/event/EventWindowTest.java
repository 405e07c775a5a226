package at.grid.themis.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.ontology.swing.CmsElementPanel;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.special.PanelTestSupport;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Events: create (ribbon action), the event list window: year/month filter, edit/copy/delete through the element editor, lock/reopen, finish current, seal, merge (needs a display). */
class EventWindowTest {

    @TempDir
    File tmp;
    ThemisProject project;
    ScriptedDialogs dialogs;
    EventTopComponent window;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        window = new EventTopComponent();
    }

    @AfterEach
    void close() throws Exception {
        ScriptedDialogs.unregister(window);
        TestProjects.closeProject();
    }

    CmsEvent event(String title, Date date) {
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", title);
        ev.getDateAttribute("date").setDate(date);
        ev.save();
        return ev;
    }

    Object field(String name) throws Exception {
        Field f = EventTopComponent.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(window);
    }

    /** Selects the event in the list (after a refresh) and runs the window's method for it. */
    void run(String method, CmsEvent ev) throws Exception {
        Method populate = EventTopComponent.class.getDeclaredMethod("populate");
        populate.setAccessible(true);
        populate.invoke(window);
        JList<?> list = (JList<?>) field("lstEvents");
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (ev != null && ((CmsBasicElement) list.getModel().getElementAt(i)).getId() == ev.getId()) {
                list.setSelectedIndex(i);
            }
        }
        Method m = EventTopComponent.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(window);
    }

    CmsEvent reload(CmsEvent ev) {
        return (CmsEvent) project.loadElement(ev.getId(), project.getUser());
    }

    @Test
    void yearFilterListsOnlyThatYearsEvents() throws Exception {
        event("alt", new Date(0));
        event("neu", new Date());
        ((JTextField) field("fldEventYear")).setText("1970");
        ((JButton) field("btnEventYearOk")).doClick();
        JList<?> list = (JList<?>) field("lstEvents");
        assertEquals(1, list.getModel().getSize());
        assertTrue(((CmsBasicElement) list.getModel().getElementAt(0)).getTitle().startsWith("alt"));
    }

    @Test
    void finishedEventIsLockedAndReopenedOnlyAfterConfirmation() throws Exception {
        CmsEvent ev = event("Begehung", new Date());
        project.setCurrentEvent(ev);
        run("finishCurrentEvent", null);
        assertTrue(reload(ev).isLocked());
        assertFalse(project.getCurrentEventId() > 0);

        dialogs.confirm = false;
        run("setSelectedEvent", ev);
        assertFalse(project.getCurrentEventId() > 0);
        dialogs.confirm = true;
        run("setSelectedEvent", ev);
        assertEquals(ev.getId(), project.getCurrentEventId());
        assertFalse(reload(ev).isLocked());
    }

    @Test
    void sealedEventCannotBeMadeCurrent() throws Exception {
        CmsEvent ev = event("Begehung", new Date());
        ev.sign();
        assertTrue(project.isEventSigned(ev.getId()));
        run("setSelectedEvent", ev);
        assertEquals(List.of("error.event-is-signed"), dialogs.shown);
        assertFalse(project.getCurrentEventId() > 0);
    }

    @Test
    void mergeMovesTheObservationsOfTheSelectedEventIntoTheCurrentOne() throws Exception {
        CmsEvent old = event("Begehung alt", new Date());
        project.setCurrentEvent(old);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.getKeyAttribute("type").setValue(1L);
        obs.setAttributeValue("title", "Riss");
        obs.save();
        loc.save();
        CmsEvent current = event("Begehung neu", new Date());
        project.setCurrentEvent(current);

        dialogs.option = 0;
        run("migrateEvent", old);
        assertEquals(List.of(obs.getId()), reload(current).getObservationIds());
        assertTrue(reload(old).getObservationIds().isEmpty());
    }

    @Test
    void mergeWithDeleteRemovesTheSelectedEventOnTheEventThread() throws Exception {
        CmsEvent old = event("Begehung alt", new Date());
        CmsEvent current = event("Begehung neu", new Date());
        project.setCurrentEvent(current);
        ScriptedDialogs.install(new ScriptedDialogs() {
            @Override
            public int showDialog(javax.swing.JPanel panel, String title, String[] options) {
                try {
                    ((AbstractButton) PanelTestSupport.field(panel, "chkDeleteSelected")).setSelected(true);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return 0;
            }
        });

        run("populate", old);
        List<Boolean> onEventThread = new java.util.ArrayList<>();
        ((JList<?>) field("lstEvents")).getModel().addListDataListener(new javax.swing.event.ListDataListener() {
            public void intervalAdded(javax.swing.event.ListDataEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
            public void intervalRemoved(javax.swing.event.ListDataEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
            public void contentsChanged(javax.swing.event.ListDataEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
        });
        Method m = EventTopComponent.class.getDeclaredMethod("migrateEvent");
        m.setAccessible(true);
        m.invoke(window);
        assertEquals(List.of(current.getId()), project.getEvents().stream().map(e -> e.getId()).toList());
        assertFalse(onEventThread.isEmpty());
        assertFalse(onEventThread.contains(false), onEventThread::toString);
    }

    /** Components of this type under c, depth first. */
    static <T> List<T> all(Container c, Class<T> type, List<T> found) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                all((Container) k, type, found);
            }
        }
        return found;
    }

    /** Answers the next element editor dialog: the text field showing {@code old} gets {@code text}, then OK. */
    static Timer answer(String old, String text) {
        Timer t = new Timer(200, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    for (JTextField f : all((JDialog) w, JTextField.class, new java.util.ArrayList<>())) {
                        if (old.equals(f.getText())) {
                            f.setText(text);
                        }
                    }
                    for (AbstractButton b : all((JDialog) w, AbstractButton.class, new java.util.ArrayList<>())) {
                        if ("OK".equals(b.getText())) {
                            t.stop();
                            b.doClick();
                            return;
                        }
                    }
                }
            }
        });
        t.start();
        return t;
    }

    @Test
    void monthFilterThenEditCopyAndDeleteTheSelectedEvent() throws Exception {
        event("Jänner", new GregorianCalendar(2020, 0, 15).getTime());
        CmsEvent march = event("März", new GregorianCalendar(2020, 2, 15).getTime());
        JList<?> list = (JList<?>) field("lstEvents");
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field("fldEventYear")).setText("2020");
                ((JTextField) field("fldEventMonth")).setText("3");
                ((JButton) field("btnEventYearOk")).doClick();
                assertEquals(1, list.getModel().getSize());
                list.setSelectedIndex(0);
                Timer t = answer("März", "März geändert");
                ((JButton) field("btnEdit")).doClick();
                t.stop();
                assertEquals("März geändert", reload(march).getAttributeValue("title"));

                list.setSelectedIndex(0);
                t = answer("", "");
                ((JButton) field("btnCopy")).doClick();
                t.stop();
                assertEquals(2, list.getModel().getSize(), dialogs.shown::toString);
                long copy = project.getCurrentEventId();
                assertTrue(copy > 0 && copy != march.getId());

                run("populate", null);
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (((CmsBasicElement) list.getModel().getElementAt(i)).getId() == copy) {
                        list.setSelectedIndex(i);
                    }
                }
                ((JButton) field("btnRemove")).doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // after the actions the deletion queued on the event thread
        SwingUtilities.invokeAndWait(() -> assertEquals(1, list.getModel().getSize()));
        assertEquals(2, project.getEvents().size());
        assertFalse(project.getCurrentEventId() > 0);
    }

    @Test
    void createEventActionMakesTheSavedNewEventCurrent() throws Exception {
        String title = ThemisApplication.getInstance().getSettings().getTerm(ThemisSettings.Term.NewEventTitle);
        SwingUtilities.invokeAndWait(() -> {
            Timer t = answer(title, "Begehung Keller");
            new CreateEventAction().actionPerformed(null);
            t.stop();
        });
        CmsEvent ev = project.getCurrentEvent();
        assertEquals("Begehung Keller", ev == null ? null : ev.getAttributeValue("title"));
        assertEquals(1, project.getEvents().size());
        // the editor's field labels are German texts, not raw attribute keys
        List<String> labels = new java.util.ArrayList<>();
        SwingUtilities.invokeAndWait(() -> all(new CmsElementPanel(ev), JLabel.class, new java.util.ArrayList<>()).forEach(l -> labels.add(l.getText())));
        assertTrue(labels.contains("Teilnehmer") && labels.stream().noneMatch(l -> l.startsWith("app.attribute.")), labels::toString);
    }
}

/*
 * Drives the contacts window CommunicationTopComponent inside a real JFrame, as a user would.
 * Buttons and lists are reached through their private fields, and every click and Swing read runs
 * on the event thread. Clicks that open a modal dialog are queued, and the test polls until that
 * dialog is showing, then fills it and closes it. Message dialogs go through ScriptedDialogs,
 * except the importer's error message, which appears as a real JOptionPane that the test answers
 * itself. close disposes any dialogs still open. It also unregisters the window, clears the
 * company filter and puts back the default dialog before closing the project.
 */
package at.grid.themis.application.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.TestDrops;
import at.grid.themis.TestProjects;
import at.grid.themis.application.ContactPanel;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.io.importer.ImportWizard2;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Contact jobs through the contacts window (CommunicationTopComponent) and its dialogs, as the user drives them (needs a display). */
class ContactsWindowTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    CommunicationTopComponent tc;
    JFrame frame;

    /**
     * The window is built and shown on the event thread, after the scripted dialogs are in place.
     */
    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        SwingUtilities.invokeAndWait(() -> {
            tc = new CommunicationTopComponent();
            frame = new JFrame();
            frame.add(tc);
            frame.setSize(500, 600);
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Disposes dialogs a failed test may have left open, so they cannot catch the next
            // test's lookups.
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog) {
                    w.dispose();
                }
            }
            frame.dispose();
        });
        ScriptedDialogs.unregister(tc);
        app.getFilter().getCompanyId().clear(this);
        // install replaced the application's dialog, so the default one is put back here.
        app.setThemisDialog(new ThemisDefaultDialog());
        TestProjects.closeProject();
    }

    private CmsCompany contact(String name, String email) {
        // Creates and saves a company element with the given name and email, which the window
        // lists as a contact.
        CmsCompany c = (CmsCompany) project.createElement("company");
        c.setAttributeValue("name", name);
        c.setAttributeValue("email", email);
        c.save();
        return c;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private void click(Object owner, String button) throws Exception {
        AbstractButton b = field(owner, button);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Clicks a button whose action opens a modal dialog: the click is queued and this returns at once. */
    private void clickLater(Object owner, String button) throws Exception {
        AbstractButton b = field(owner, button);
        // invokeAndWait would block this thread until the modal dialog closed, but only this
        // thread can close it.
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Checks the condition up to 200 times, 50 ms apart (about 10 s), each time on the event
     * thread. It throws an AssertionError with the given text if the condition never holds.
     */
    private static void until(BooleanSupplier condition, String what) throws Exception {
        boolean[] ok = new boolean[1];
        for (int i = 0; i < 200; i++) {
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(what);
    }

    /** The content of the visible dialog of the given type, once it is shown. */
    @SuppressWarnings("unchecked")
    private static <T> T shown(Class<T> type) throws Exception {
        // Matches on the dialog's content pane class and returns the first showing one.
        Object[] found = new Object[1];
        until(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && type.isInstance(((JDialog) w).getContentPane())) {
                    found[0] = ((JDialog) w).getContentPane();
                    return true;
                }
            }
            return false;
        }, type.getSimpleName() + " not shown");
        return (T) found[0];
    }

    private void select(String... names) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // fieldUnchecked is used because a lambda passed to invokeAndWait cannot throw checked
            // exceptions.
            JList<CmsElementSummary> list = fieldUnchecked(tc, "lstContact");
            List<Integer> idx = new ArrayList<>();
            // Collects the index of every list entry whose title is among names; names not listed
            // are ignored.
            for (int i = 0; i < tc.getModel().getSize(); i++) {
                if (List.of(names).contains(tc.getModel().get(i).getTitle())) {
                    idx.add(i);
                }
            }
            // All indices are set in one call, so several contacts end up selected together.
            list.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
        });
    }

    /**
     * Wraps the checked reflection exceptions so field can be used inside lambdas.
     */
    private static <T> T fieldUnchecked(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Titles in the model's order, which the tests compare against exact lists.
     */
    private List<String> titles() {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < tc.getModel().getSize(); i++) {
            t.add(tc.getModel().get(i).getTitle());
        }
        return t;
    }

    /** Fills the shown contact dialog and presses "save and close". */
    private void fillAndSave(String name, String tel) throws Exception {
        // Waits until the dialog is showing, so this works right after a queued click.
        ContactPanel p = shown(ContactPanel.class);
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) fieldUnchecked(p, "fldName")).setText(name);
            ((JTextField) fieldUnchecked(p, "fldTel")).setText(tel);
        });
        // Saving may open a message through ScriptedDialogs, which answers at once, so a plain
        // click does not block.
        click(p, "btnSaveAndClsoe");
    }

    /** Clicks the entry of the window's action menu ("Kontakte importieren", "Duplikate entfernen"). */
    private void actionMenu(String entry) throws Exception {
        click(tc, "btnShowActionMenu");
        JMenuItem[] item = new JMenuItem[1];
        until(() -> {
            for (Window w : Window.getWindows()) {
                // The assignment inside the test keeps the found item for the click below.
                if ((item[0] = find(w, entry)) != null) {
                    return true;
                }
            }
            return false;
        }, entry + " not in menu");
        // Queued, because the entry may open a modal dialog, such as the import wizard.
        SwingUtilities.invokeLater(item[0]::doClick);
    }

    private static JMenuItem find(Container c, String text) {
        for (Component k : c.getComponents()) {
            // Only showing items count, so an entry from a menu that is no longer open is not
            // clicked.
            if (k instanceof JMenuItem && k.isShowing() && text.equals(((JMenuItem) k).getText())) {
                return (JMenuItem) k;
            }
            if (k instanceof Container) {
                JMenuItem m = find((Container) k, text);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    @Test
    void addWithEmptyNameIsRefusedThenSaved() throws Exception {
        clickLater(tc, "btnAdd");
        fillAndSave("", "01 111");
        // The refusal is the only recorded text, and the contact dialog stays open for the second
        // attempt.
        assertEquals(List.of(project.getResourceText("contact.name-empty.text", app.getLocale())), dialogs.shown);
        fillAndSave("Muster GmbH", "01 111");
        // The list refreshes asynchronously, so the test polls rather than reading it at once.
        until(() -> titles().equals(List.of("Muster GmbH")), "new contact not listed");
        assertEquals("01 111", project.getContactByName("Muster GmbH").getAttributeValue("tel"));
    }

    @Test
    void editChangesTheSelectedContact() throws Exception {
        contact("Bau AG", "bau@ag.at");
        // The contact was created after the window was built, so the list is reloaded first.
        SwingUtilities.invokeAndWait(tc::populate);
        select("Bau AG");
        clickLater(tc, "btnEdit");
        fillAndSave("Bau AG", "05 678");
        until(() -> "05 678".equals(((javax.swing.JLabel) fieldUnchecked(tc, "lblTel")).getText()), "label not refreshed");
        assertEquals("05 678", project.getContactByName("Bau AG").getAttributeValue("tel"));
    }

    @Test
    void copyMakesASecondContactWithTheCopiedEmail() throws Exception {
        contact("Bau AG", "bau@ag.at");
        SwingUtilities.invokeAndWait(tc::populate);
        select("Bau AG");
        // The copy dialog starts from the selected contact, so the email carries over while name
        // and phone are replaced.
        clickLater(tc, "btnCopy");
        fillAndSave("Bau AG Filiale", "");
        until(() -> titles().equals(List.of("Bau AG", "Bau AG Filiale")), "copy not listed");
        assertEquals("bau@ag.at", project.getContactByName("Bau AG Filiale").getAttributeValue("email"));
    }

    @Test
    void removeMovesSelectedContactsToTrashAfterConfirm() throws Exception {
        contact("A", "a@a.at");
        contact("B", "b@b.at");
        contact("C", "c@c.at");
        SwingUtilities.invokeAndWait(tc::populate);
        select("A", "C");
        // A plain click is enough, because the confirm goes through ScriptedDialogs, which answers
        // yes at once.
        click(tc, "btnRemove");
        assertEquals(List.of("Kontakte wirklich löschen?"), dialogs.shown);
        assertEquals(List.of("B"), titles());
        // Both selected contacts are gone from the project, not only from the list.
        assertEquals(1, project.getContacts().size());
    }

    @Test
    void selectedContactsBecomeTheCompanyFilterAndAreUnset() throws Exception {
        CmsCompany a = contact("A", "a@a.at");
        contact("B", "b@b.at");
        SwingUtilities.invokeAndWait(tc::populate);
        select("A");
        click(tc, "btnSetFilter");
        // The filter holds the ids of the selected contacts, in this case just A.
        assertEquals(List.of(a.getId()), app.getFilter().getCompanyId().getList());
        click(tc, "btnUnsetFilter");
        assertTrue(app.getFilter().getCompanyId().isEmpty());
    }

    @Test
    void importFromContactsWindowSkipsShortRowAndLeavesProgramEnabled() throws Exception {
        // A header and three records; the second record, "Kurz", has a single field and is the one
        // reported as skipped.
        File csv = new File(tmp, "kontakte.csv");
        Files.writeString(csv.toPath(), "Name,E-Mail,Telefon\nMuster GmbH,office@muster.at,01 234\nKurz\nBau AG,bau@ag.at,05 678\n",
                StandardCharsets.UTF_8);
        actionMenu("Kontakte importieren");
        ImportWizard2 wizard = shown(ImportWizard2.class);
        JTextField fileField = field(wizard, "fldFilename");
        DropTarget target = fileField.getDropTarget();
        // Simulates dropping the file onto the filename field, as a user would.
        SwingUtilities.invokeAndWait(() -> target.drop(TestDrops.fileDrop(target, csv, new Point(5, 5))));
        click(wizard, "btnZuweisen1");
        // off the event thread: without the platform's progress UI, BaseProgressUtils runs the import on the caller's thread
        AbstractButton importButton = field(wizard, "btnImport");
        Thread importer = new Thread(importButton::doClick);
        importer.start();

        // the skipped row is reported in the importer's error message
        JOptionPane[] pane = new JOptionPane[1];
        // The error message is a real JOptionPane dialog, found as the first component of a
        // showing dialog's content pane.
        until(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    return true;
                }
            }
            return false;
        }, "no error message");
        assertTrue(String.valueOf(pane[0].getMessage()).contains("Datensatz 2"), () -> String.valueOf(pane[0].getMessage()));
        // Setting the value closes the pane and lets the importer thread go on.
        SwingUtilities.invokeAndWait(() -> pane[0].setValue(JOptionPane.OK_OPTION));

        // Waits at most 10 s for the import thread to finish.
        importer.join(10000);
        // The message text is matched exactly as the program writes it; 2 counts the two full
        // records.
        assertTrue(dialogs.shown.contains("Es wurden 2 Konatkte importiert bzw. aktualisiert"), () -> dialogs.shown.toString());
        click(wizard, "btnClose");
        until(() -> titles().equals(List.of("Bau AG", "Muster GmbH")), "imported contacts not listed");
        // Both action providers must be active again after the import, or the rest of the program
        // would stay disabled.
        assertTrue(ThemisActionProvider.getInstance().isActive());
        assertTrue(app.getActionProvider().isActive());
    }

    @Test
    void duplicatesAreRemovedFromTheActionMenu() throws Exception {
        // Two contacts match on both name and email; the third shares only the name.
        contact("Bau AG", "bau@ag.at");
        contact("Bau AG", "bau@ag.at");
        contact("Bau AG", "andere@ag.at");
        SwingUtilities.invokeAndWait(tc::populate);
        actionMenu("Duplikate entfernen");
        // Two remain, so the contact with another email was kept and only the exact duplicate was
        // removed.
        until(() -> titles().size() == 2, "duplicate still listed");
        assertEquals(2, project.getContacts().size());
    }
}

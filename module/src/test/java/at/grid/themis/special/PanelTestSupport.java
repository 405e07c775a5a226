package at.grid.themis.special;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.communication.ThemisDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reflection and component-lookup steps that the customer panel tests share, and their fixture: the data folder in
 * tmp, the project closed and the dialogs put back after each test.
 */
public class PanelTestSupport {

    @TempDir
    protected File tmp;
    protected ThemisApplication app;
    private Object savedDialogs;
    private ThemisDialog savedAppDialog;

    @BeforeEach
    protected void useDataFolderAndKeepDialogs() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        savedDialogs = instance().get(null);
        savedAppDialog = app.getDialog();
    }

    @AfterEach
    protected void closeProjectAndRestoreDialogs() throws Exception {
        TestProjects.closeProject();
        instance().set(null, savedDialogs);
        app.setThemisDialog(savedAppDialog);
    }

    /** The panel of the type in the special-feature window, built on the event thread as for the licence's client. */
    public static <T> T panel(Class<T> type) throws Exception {
        Object[] panel = new Object[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = find(new SpecialFeatureTopComponent(), type));
        return type.cast(panel[0]);
    }

    /** The static application.api.Dialogs.instance field, so a test can put back the dialogs it found. */
    public static Field instance() throws Exception {
        Field f = Dialogs.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    /** The first component of the type in c, depth first, or null. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Clicks the panel's button field on the event thread. */
    public static void click(Object panel, String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) field(panel, button)).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs c on the JavaFX thread, starting the toolkit if no test has yet, and returns its result. */
    public static <T> T onFx(Callable<T> c) throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by an earlier test
        }
        Platform.setImplicitExit(false);
        CompletableFuture<T> r = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                r.complete(c.call());
            } catch (Throwable t) {
                r.completeExceptionally(t);
            }
        });
        return r.get(30, TimeUnit.SECONDS);
    }

    /**
     * Runs the job (a click that opens a JavaFX/GTK file or folder chooser) aside and answers the chooser: pastes
     * the path of the file or folder into its location field and presses Enter. Presses Escape if it is
     * still open after that. Returns whether the job ended. Needs the JavaFX toolkit started.
     */
    public static boolean choose(Callable<?> job, File f) throws Exception {
        // the JavaFX clipboard: the Swing one cannot answer while the chooser blocks the event thread
        onFx(() -> {
            ClipboardContent c = new ClipboardContent();
            c.putString(f.getAbsolutePath());
            return Clipboard.getSystemClipboard().setContent(c);
        });
        Thread t = new Thread(() -> {
            try {
                job.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        Robot r = new Robot();
        r.delay(3000);
        key(r, KeyEvent.VK_CONTROL, KeyEvent.VK_L);
        key(r, KeyEvent.VK_CONTROL, KeyEvent.VK_A);
        key(r, KeyEvent.VK_CONTROL, KeyEvent.VK_V);
        r.delay(1000);
        key(r, 0, KeyEvent.VK_DELETE); // the completion the chooser offers
        key(r, 0, KeyEvent.VK_ENTER);
        t.join(15000);
        boolean ok = !t.isAlive();
        for (int i = 0; i < 3 && t.isAlive(); i++) { // a message of the chooser, then the chooser
            key(r, 0, KeyEvent.VK_ESCAPE);
            t.join(3000);
        }
        return ok;
    }

    private static void key(Robot r, int modifier, int code) {
        if (modifier != 0) r.keyPress(modifier);
        r.keyPress(code);
        r.keyRelease(code);
        if (modifier != 0) r.keyRelease(modifier);
        r.delay(50);
    }
}

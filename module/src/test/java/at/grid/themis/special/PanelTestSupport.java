package at.grid.themis.special;

import at.grid.themis.application.api.Dialogs;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/** Reflection and component-lookup steps that the customer panel tests share. */
public final class PanelTestSupport {

    private PanelTestSupport() {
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
}

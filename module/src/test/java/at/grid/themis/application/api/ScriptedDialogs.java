package at.grid.themis.application.api;

import at.grid.themis.ontology.ThemisApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test stand-in for the program's message dialogs: records what would be shown and answers confirms as told. */
public class ScriptedDialogs extends Dialogs {

    /** Texts (message keys or formatted texts) of the warnings, errors and infos "shown". */
    public final List<String> shown = new ArrayList<>();
    /** Answer to yes/no confirms; index answered by option dialogs. */
    public boolean confirm = true;
    public int option = 1;

    /** Installs a new instance as Dialogs.getInstance() and as the application's dialog. */
    public static ScriptedDialogs install() throws Exception {
        return install(new ScriptedDialogs());
    }

    /** Installs d, e.g. a subclass that answers a dialog its own way, as install() does. */
    public static <T extends ScriptedDialogs> T install(T d) throws Exception {
        Field f = Dialogs.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, d);
        ThemisApplication.getInstance().setThemisDialog(d);
        return d;
    }

    /** Removes a window or panel that a test created from the program's action listeners. */
    public static void unregister(Object listener) throws Exception {
        Field f = at.grid.themis.ontology.action.ActionProvider.class.getDeclaredField("listeners");
        f.setAccessible(true);
        ((List<?>) f.get(at.grid.themis.application.action.ThemisActionProvider.getInstance())).remove(listener);
    }

    @Override
    public void showErrorDialog(String message) {
        shown.add(message);
    }

    @Override
    public void showErrorDialog(String message, Object[] params) {
        shown.add(message);
    }

    @Override
    public void showErrorDialog(String message, String... params) {
        shown.add(message);
    }

    @Override
    public void showInfoDialog(String message, Object... params) {
        shown.add(message);
    }

    @Override
    public void showErrorDialog(String message, Exception ex) {
        shown.add(message);
    }

    @Override
    public void showInfoDialog(String message) {
        shown.add(message);
    }

    @Override
    public void showInfoMessageDialog(String message, String title) {
        shown.add(message);
    }

    @Override
    public void showWarningDialog(String message) {
        shown.add(message);
    }

    @Override
    public void showWarningDialog(String message, Object[] params) {
        shown.add(message);
    }

    @Override
    public boolean showConfirmDialog(String message, String title, String[] specOptions) {
        shown.add(message);
        return confirm;
    }

    @Override
    public int showConfirmDialogWithOptions(String message, String title, String[] specOptions) {
        shown.add(message);
        return option;
    }

    @Override
    public int showDialog(javax.swing.JPanel panel, String title, String[] options) {
        shown.add(title);
        return option;
    }

    /** Info dialogs with choices (e.g. "Ordner anzeigen" / "OK") are answered with their last, closing option. */
    @Override
    public int showInfoOptionDialog(String message, String title, Object[] options) {
        shown.add(message);
        return options.length - 1;
    }

    @Override
    public int showInfoOptionDialog(String message, String title, Object[] params, Object[] options) {
        shown.add(message);
        return options.length - 1;
    }

    @Override
    public boolean showOptionDialog(String message, String title, Object[] options) {
        shown.add(message);
        return confirm;
    }
}

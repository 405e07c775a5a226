/*
 * Shows the application's modal message, confirmation, input, option and panel dialogs over the
 * main window through JOptionPane, plus a progress frame and a panel dialog that remembers its
 * size. Most methods treat the message as a resource key, look up its text in the current project,
 * and wrap it with formatMessage into width-limited HTML in the label font. They show it with one
 * of four icons that the constructor loads once. Overloads that take params translate the key
 * first, fill it with MessageFormat, and then format it with translation turned off, so the filled
 * text is not looked up again. Option methods return the index of the pressed button, where 0
 * means the first entry of the options array.
 */
package at.grid.themis.application.api;

import at.grid.cms.util.Pair;
import at.grid.gui.ProgressFrame;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.communication.ThemisDialog;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Helper class for shown confirmation, error and other dialogs.
 * Singleton
 */
public class Dialogs implements ThemisDialog {

    //Icon
    private Icon iconError = null;
    private Icon iconQuestion = null;
    private Icon iconWarning = null;
    private Icon iconInfo = null;
    //Formatting
    private String widthPane = "200px";
    /**
     * Its name goes into the font-family style of every generated HTML text. Like widthPane, it is
     * replaced in the constructor by an application setting.
     */
    private Font fontfamily = null;

    /**
     * Standard yes/no options
     */
    public static final String[] optionsNoYes = {
        ResourceBundle.getBundle("at/grid/themis/application/api/Bundle").getString("Dialogs.yes"),
        ResourceBundle.getBundle("at/grid/themis/application/api/Bundle").getString("Dialogs.no")
    };

    /**
     * Standard cancel/ok options
     */
    public static final String[] optionsCancelOk = {
        ResourceBundle.getBundle("at/grid/themis/application/api/Bundle").getString("Dialogs.cancel"),
        ResourceBundle.getBundle("at/grid/themis/application/api/Bundle").getString("Dialogs.ok")
    };
    /**
     * Created eagerly when the class loads. Static fields initialise in textual order, so both
     * option arrays already exist when this constructor runs.
     */
    private static Dialogs instance = new Dialogs();
    /**
     * Every text lookup below goes through app.getProject() at the moment a dialog is shown; the
     * project is not cached.
     */
    ThemisApplication app = ThemisApplication.getInstance();

    /**
     * Protected constructor
     */
    protected Dialogs() {

        // Icons are loaded from the classpath once and reused by every dialog. The icon passed to
        // JOptionPane decides what the user sees.
        iconError = new ImageIcon(Dialogs.class.getResource("/at/grid/themis/application/media/errorMessage32.gif"));
        iconQuestion = new ImageIcon(Dialogs.class.getResource("/at/grid/themis/application/media/questionMessage32.gif"));
        iconWarning = new ImageIcon(Dialogs.class.getResource("/at/grid/themis/application/media/warningMessage32.gif"));
        iconInfo = new ImageIcon(Dialogs.class.getResource("/at/grid/themis/application/media/infoMessage32.gif"));

        fontfamily = THEMIS.fontLabel;

        // Overrides the 200px default, so the width used in formatMessage comes from the
        // application setting.
        widthPane = THEMIS.widthMessageDialogs;
    }

    /**
     * Get singleton instance
     * @return
     */
    public static Dialogs getInstance() {
        return instance;
    }

    /**
     * Helper method to create a correct formatted HTML-String
     */
    private String formatMessage(String message, boolean translate) {
        // With translate set, message is a resource key and is replaced by the project's text;
        // otherwise it is used verbatim. Newlines become <br> because JOptionPane renders the
        // string as HTML. For example, with widthPane 200px the text a\nb becomes a paragraph
        // styled width: 200px holding a<br>b, wrapped at that width.
        String txt = translate ? app.getProject().getResourceText(message) : message;
        return "<html><body><p style='width: " + widthPane + "; font-family:" + fontfamily.getName() + ";'>" + txt.replace("\n", "<br>") + "</p></body></html>";
    }

    /**
     * Helper method to create a correct formatted HTML-String
     */
    private String formatMessage(String message) {
        // The one-argument form always translates, so callers pass resource keys.
        return formatMessage(message, true);
    }

    /**
     * Helper method to create a correct formatted HTML-String
     */
    private String formatString(String text) {
        // Like formatMessage but without a width; used for checkbox labels, and the text is always
        // translated.
        return "<html><body><p style='font-family:" + fontfamily.getName() + ";'>" + app.getProject().getResourceText(text).replace("\n", "<br>") + "</p></body></html>";
    }

    @Override
    public void showErrorDialog(String message) {
        JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(message), app.getProject().getResourceText("app.core.text.errormessage"), JOptionPane.ERROR_MESSAGE, iconError);
    }

    /**
     * Shows error dialog
     * @param message
     * @param params
     */
    public void showErrorDialog(String message, Object[] params) {
        // Example: if the resource text is 'Cannot open {0}' and params holds 'a.txt', the shown
        // text is 'Cannot open a.txt'. Passing false keeps formatMessage from looking that result
        // up as a key.
        String txt = java.text.MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
        JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(txt, false), app.getProject().getResourceText("app.core.text.errormessage"), JOptionPane.ERROR_MESSAGE, iconError);
    }

    /**
     * Shows Error dialog
     * @param message
     * @param params
     */
    @Override
    public void showErrorDialog(String message, String... params) {
        // Same steps as the Object[] overload.
        String txt = java.text.MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
        JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(txt, false), app.getProject().getResourceText("app.core.text.errormessage"), JOptionPane.ERROR_MESSAGE, iconError);
    }

    @Override
    public void showErrorDialog(String message, Exception ex) {
        // With an exception, the key is translated here, and a translated label plus the
        // exception's toString text is appended after a blank line. formatMessage then gets false
        // so the combined string is not translated again. Without an exception, formatMessage
        // translates the key itself.
        if (ex != null) {
            message = app.getProject().getResourceText(message) + "<br><br>" + app.getProject().getResourceText("app.core.text.error") + ": " + ex;
        }
        JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(message, ex == null), app.getProject().getResourceText("app.core.text.errormessage"), JOptionPane.ERROR_MESSAGE, iconError);
    }

    @Override
    public void showInfoDialog(String message) {
        JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(message), app.getProject().getResourceText("app.core.text.infomessage"), JOptionPane.ERROR_MESSAGE, iconInfo);
    }

    /**
     * Shows Info dialog
     * @param message
     * @param params
     */
    @Override
    public void showInfoDialog(String message, Object ... params) {
        // Fills the translated pattern with params and shows it untranslated, as
        // showErrorDialog(String, Object[]) does.
        String txt = java.text.MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
        JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(txt, false), app.getProject().getResourceText("app.core.text.infomessage"), JOptionPane.ERROR_MESSAGE, iconInfo);
    }

    /**
     * Shows message in a dialog panel
     * @param message
     * @param title
     */
    public void showInfoMessageDialog(String message, String title) {
        // Only constructs a DialogPanel with title and message; the instance is not kept.
        new DialogPanel(title, message);
    }

    @Override
    public void showWarningDialog(String message) {
        JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(message), app.getProject().getResourceText("app.core.text.warningmessage"), JOptionPane.ERROR_MESSAGE, iconWarning);
    }

    public void showWarningDialog(String message, Object[] params) {
        // The translated pattern is filled with params and shown untranslated with the warning
        // icon.
        String txt = java.text.MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);

        JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(txt, false), app.getProject().getResourceText("app.core.text.warningmessage"), JOptionPane.ERROR_MESSAGE, iconWarning);
    }

    @Override
    public boolean showConfirmDialog(String message) {
        // Delegates with an empty title key; see the two-argument form.
        return this.showConfirmDialog(message, "");
    }

    @Override
    public boolean showConfirmDialog(String message, String title) {
        // Overload resolution picks the String[] form below, not the varargs one, because String[]
        // is more specific than Object[]. So formatMessage translates the message and the yes/no
        // texts become the buttons.
        return this.showConfirmDialog(message, title, optionsNoYes);
    }

    @Override
    public boolean showConfirmDialog(String message, String title, Object ... params) {
        // The message is filled in here and shown as it is, without a second translation.
        String txt = java.text.MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
        // True only when the first button, the yes text of optionsNoYes, is pressed. Closing the
        // window returns -1, which gives false.
        return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(txt, false), app.getProject().getResourceText(title), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, iconQuestion, optionsNoYes, optionsNoYes[0]) == 0;
    }

    public boolean showConfirmDialog(String message, String title, String[] specOptions) {
        // The buttons show specOptions as given. The array must hold at least one entry, since its
        // first element is the default button.
        int answer = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(message, true), app.getProject().getResourceText(title), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, iconQuestion, specOptions, // the titles of buttons
                specOptions[0]); //default button title

        // 0 is the index of the first option. Any other button, or closing the dialog (-1), gives
        // false.
        if (answer == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int showConfirmDialogWithOptions(String message, String title, String[] specOptions) {
        // Returns the pressed button's index into specOptions, or -1 (JOptionPane.CLOSED_OPTION)
        // if the dialog is closed without a choice.
        int answer = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(message), app.getProject().getResourceText(title), JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, iconQuestion, specOptions, specOptions[0]);
        return answer;
    }

    /**
     * Shows confirm dialog with options
     * @param message
     * @param title
     * @param params
     * @param specOptions
     * @return
     */
    public int showConfirmDialogWithOptions(String message, String title, Object[] params, String[] specOptions) {
        // Translated pattern filled with params, then formatted untranslated as in the other
        // params overloads.
        String txt = java.text.MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
        int answer = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(txt, false), app.getProject().getResourceText(title), JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, iconQuestion, specOptions, specOptions[0]);
        return answer;
    }

    @Override
    public String showInputDialog(String message, String title) {
        // Returns the typed text, or null when the user cancels or closes the dialog.
        return JOptionPane.showInputDialog(THEMIS.getMainWindow(), formatMessage(message), app.getProject().getResourceText(title), JOptionPane.PLAIN_MESSAGE);
    }

    public String showInputDialogFilled(String message, String initialValue) {
        // The message key is translated, but initialValue goes into the text field as given. This
        // overload sets no title.
        return JOptionPane.showInputDialog(THEMIS.getMainWindow(), formatMessage(message), initialValue);
    }

    @Override
    public boolean showOptionDialog(String message, String title, Object[] options) {
        // Unlike most methods here, title is used as given, without a resource lookup. options
        // must not be empty because options[0] is the default.
        int answer = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(message), title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                iconQuestion, options, options[0]);
        if (answer == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int showInfoOptionDialog(String message, String title, Object[] options) {
        // The buttons come from options, so the option type does not pick them. The result is the
        // chosen index, or -1 on close.
        int answer = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(message), title,
                JOptionPane.CLOSED_OPTION, JOptionPane.QUESTION_MESSAGE,
                iconInfo, options, options[0]);
        return answer;
    }

    /**
     * Shows Info Option dialog with list
     * @param message
     * @param title
     * @param params
     * @param options
     * @return
     */
    public int showInfoOptionDialog(String message, String title, Object[] params, Object[] options) {
        // params are filled into the translated message; title and options are shown as given.
        String txt = java.text.MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);

        int answer = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(txt, false), title,
                JOptionPane.CLOSED_OPTION, JOptionPane.QUESTION_MESSAGE,
                iconInfo, options, options[0]);
        return answer;
    }

    /**
     * Show Dialog with panel
     * @param panel
     */
    public javax.swing.JDialog showDialogWithPanel(javax.swing.JPanel panel, String title) {
        // THEMIS.createDialog builds the dialog around panel. The dialog is returned after
        // setVisible so the caller keeps a handle to it.
        javax.swing.JDialog dlg = THEMIS.createDialog(title, panel, true, true);
        dlg.setVisible(true);
        return dlg;
    }

    /**
     * Shows dialog with panel and yes/no buttons
     * @param panel Panel to show
     * @param title Title of dialog e.g. "app.title.mydialogtitle"
     * @return true if the first button was selected
     */
    public boolean showDialog(javax.swing.JPanel panel, String title) {
        String t=ThemisApplication.getInstance().getProject().getResourceText(title);

        // options is null, so the look and feel supplies the YES_NO_OPTION buttons.
        // JOptionPane.OK_OPTION and YES_OPTION are both 0, so true means the first (yes) button.
        return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), panel, t, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) == JOptionPane.OK_OPTION;
    }

    /**
     * Shows dialog with panel and the given option buttons
     * @param panel Panel to show
     * @param title Title of dialog e.g. "app.title.mydialogtitle"
     * @param options e.g. new String[]{"app.core.text.cancel","app.core.text.ok"}
     * @return index of option selected by user e.g. 0 for cancel and 1 for OK. -1 if user cancels the dialog
     */
    public int showDialog(javax.swing.JPanel panel, String title, String[] options) {
        String t=ThemisApplication.getInstance().getProject().getResourceText(title);

        // Each option is a resource key and is translated into a button text. The returned index
        // refers to the same position in options.
        String[] os=new String[options.length];
        for(int ii=0;ii<os.length;ii++) {
            os[ii]=ThemisApplication.getInstance().getProject().getResourceText(options[ii]);
        }

        // No initial value is given, so no button is preselected. The index is -1 if the dialog is
        // closed.
        return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), panel, t, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, os, null);
    }

    /**
     * Shows dialog with panel with only OK button
     * @param panel Panel to show
     * @param title Title of dialog e.g. "app.title.mydialogtitle"
     */
    public void showOkDialog(javax.swing.JPanel panel, String title) {
        String[] options={"OK"};
        String t=ThemisApplication.getInstance().getProject().getResourceText(title);

        // The single 'OK' button replaces the YES_NO_CANCEL buttons. The method returns nothing,
        // so the caller cannot tell closing from pressing OK.
        JOptionPane.showOptionDialog(THEMIS.getMainWindow(), panel, t, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
    }

    /**
     * Shows Progress frame
     * @param minval minimum value
     * @param maxval maximum value
     */
    public ProgressFrame showProgressFrame(int minval, int maxval) {
        // A null relative component centres the frame on the screen. It is returned already shown
        // so the caller can update and close it.
        ProgressFrame frm = new ProgressFrame(minval, maxval);
        frm.setLocationRelativeTo(null);
        frm.setVisible(true);

        return frm;
    }

    public boolean[] showCheckboxDialog(String message, String title, String checkbox) {
        // Uses the default yes/no buttons; see the four-argument form for the result.
        return this.showCheckboxDialog(message, title, optionsNoYes, checkbox);
    }

    public boolean[] showCheckboxDialog(String message, String title, String[] specOptions, String checkbox) {
        // The checkbox label is HTML from formatString, so its key is translated. JOptionPane
        // shows each element of an Object[] message in turn, so the text appears above the
        // checkbox.
        javax.swing.JCheckBox chkbox = new javax.swing.JCheckBox(formatString(checkbox));
        Object[] params = {formatMessage(message), chkbox};
        int option = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), params, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                iconQuestion, specOptions, specOptions[0]);
        // Read after the modal dialog has closed, so it holds the user's final choice, even when
        // the window was just closed.
        boolean chkSelected = chkbox.isSelected();
        // Element 0 is true only for the first button, since OK_OPTION is 0; element 1 is the
        // checkbox state.
        return new boolean[]{option == JOptionPane.OK_OPTION, chkSelected};
    }

    /**
     * Shows user checkbox dialog with options
     * @param message
     * @param title
     * @param specOptions
     * @param checkbox
     * @return
     */
    public Pair<Integer, Boolean> showCheckboxDialogWithOptions(String message, String title, String[] specOptions, String checkbox) {
        javax.swing.JCheckBox chkbox = new javax.swing.JCheckBox(formatString(checkbox));
        Object[] params = {formatMessage(message), chkbox};
        int option = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), params, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        iconQuestion, specOptions, specOptions[0]);

        // First is the button index, or -1 on close; second is the checkbox state.
        return new Pair<>(option, chkbox.isSelected());
    }

    /**
     * Shows panel in a dialog that stores its size when closed
     */
    public void showDialog(final javax.swing.JPanel panel, final at.grid.themis.application.api.ThemisPanelInterface panelInterface, final boolean requireProject, final String dialogCode, final int defaultWidth, final int defaultHeight, String dialogTitle) {
        // Returns without showing anything when a project is required but none is open.
        if(requireProject && !app.getProject().isOpen()) {
            return;
        }

        final javax.swing.JDialog dlg = THEMIS.createDialog(dialogTitle, panel, true, true, true);
        // The panel is given the dialog before it is shown.
        panelInterface.setDialog(dlg);

        //Set Size
        Dimension windowsize = THEMIS.getWindowSize(dialogCode, defaultWidth, defaultHeight, app);
        // THEMIS.getWindowSize gets dialogCode and the defaults. When it returns null, the dialog
        // keeps the size createDialog gave it.
        if(windowsize != null) {
            dlg.setSize(windowsize);
            dlg.setPreferredSize(windowsize);
        }

        dlg.setLocationRelativeTo(THEMIS.getMainWindow());
        // The window does not close by itself. Closing happens only in the listener, after
        // preClose and after the size is stored.
        dlg.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        dlg.addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosing(java.awt.event.WindowEvent ev) {
                panelInterface.preClose();

                // Stored under the same dialogCode that getWindowSize is asked with above.
                ThemisUtil.setWindowSize(dialogCode, dlg.getSize(), app); // Store dialog size

                dlg.dispose();
            }
        });

        // Shown last, after size, position and close handling are set.
        dlg.setVisible(true);
    }

    /**
     * Shows dialog for opening a locked project
     * @return
     */
    public boolean showOpenLockedProjectDialog(String username, String openSince, String computer) {
        OpenLockedProjectPanel panel = new OpenLockedProjectPanel(username, openSince, computer);
        panel.showDialog();

        // The result is whatever the panel reports after its showDialog call returns.
        return panel.confirmOpen();
    }

    @Override
    public String showInputDialogFilled(String message, String title, String initialValue) {
        // Shows message as given, with no translation or HTML formatting, and initialValue in the
        // text field. Returns null on cancel.
        return JOptionPane.showInputDialog(THEMIS.getMainWindow(), message, initialValue);
    }
}

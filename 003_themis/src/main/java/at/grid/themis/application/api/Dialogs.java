/*
 * Shows the application's message, confirm, input and panel dialogs with JOptionPane, parented to
 * the main window and served through one shared instance. Most messages are resource keys: they
 * are looked up in the project's resources and may be filled in with MessageFormat. formatMessage
 * then wraps them in an HTML paragraph of fixed width in the label font, so long text wraps.
 * Confirm methods treat option index 0 as yes, matching optionsNoYes, whose first label is yes.
 * The panel-based showDialog also restores and saves the dialog size per dialog code.
 */
package at.grid.themis.application.api;

import at.grid.cms.util.Pair;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLock;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.communication.ThemisDialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class Dialogs implements ThemisDialog {

	private Icon iconError = null;
	private Icon iconQuestion = null;
	private Icon iconWarning = null;
	private Icon iconInfo = null;
	
	/**
	 * Default CSS width, replaced in the constructor by the width configured in THEMIS.
	 */
	private String widthPane = "200px";
	private Font fontfamily = null;

	/**
	 * The yes label comes first, so index 0 from showOptionDialog means yes; the confirm methods
	 * compare against 0.
	 */
	public static final String[] optionsNoYes = new String[] {
			ResourceBundle.getBundle("at/grid/themis/application/api/Bundle").getString("Dialogs.yes"),
			ResourceBundle.getBundle("at/grid/themis/application/api/Bundle").getString("Dialogs.no") };

	public static final String[] optionsCancelOk = new String[] {
			ResourceBundle.getBundle("at/grid/themis/application/api/Bundle").getString("Dialogs.cancel"),
			ResourceBundle.getBundle("at/grid/themis/application/api/Bundle").getString("Dialogs.ok") };
	
	/**
	 * Static fields initialise in textual order, so the option arrays above exist before this
	 * instance is built. The icons load once, at class initialisation.
	 */
	private static Dialogs instance = new Dialogs();

	/**
	 * Fetched once, when the shared instance is created.
	 */
	ThemisApplication app = ThemisApplication.getInstance();

	protected Dialogs() {
		iconError = new ImageIcon(Dialogs.class.getResource("/at/grid/themis/application/media/errorMessage32.gif"));
		iconQuestion = new ImageIcon(Dialogs.class.getResource("/at/grid/themis/application/media/questionMessage32.gif"));
		iconWarning = new ImageIcon(Dialogs.class.getResource("/at/grid/themis/application/media/warningMessage32.gif"));
		iconInfo = new ImageIcon(Dialogs.class.getResource("/at/grid/themis/application/media/infoMessage32.gif"));
		
		fontfamily = THEMIS.fontLabel;
		widthPane=THEMIS.widthMessageDialogs;
	}

	public static Dialogs getInstance() {
		return instance;
	}

	/**
	 * With translate true the message is a resource key; otherwise it is final text. Line breaks
	 * become HTML breaks, so A, a newline and B render as two lines inside a paragraph limited to
	 * widthPane.
	 */
	private String formatMessage(String message, boolean translate) {
		String txt = (translate == true) ? app.getProject().getResourceText(message) : message;
		
		return "<html><body><p style='width: "+widthPane+"; font-family:" + fontfamily.getName() + ";'>"
				+ txt.replace("\n", "<br>") + "</p></body></html>";
	}

	private String formatMessage(String message) {
		return formatMessage(message, true);
	}

	/**
	 * Same wrapping with no width limit, always translating the text; used for checkbox labels.
	 */
	private String formatString(String text) {
		return "<html><body><p style='font-family:" + fontfamily.getName() + ";'>"
				+ app.getProject().getResourceText(text).replace("\n", "<br>") + "</p></body></html>";
	}

	@Override
	public void showErrorDialog(String message) {
		JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(message),
				app.getProject().getResourceText("app.core.text.errormessage"), JOptionPane.ERROR_MESSAGE, iconError);
	}

	@Override
	public void showErrorDialog(String message, Object[] params) {
		// The key is translated before MessageFormat fills it, so a resource text 'File {0}
		// missing' with params {"a.txt"} becomes 'File a.txt missing'. formatMessage then gets
		// false, so the text is not looked up twice.
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message),
				params);

		JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(txt, false),
				app.getProject().getResourceText("app.core.text.errormessage"), JOptionPane.ERROR_MESSAGE, iconError);

	}

	@Override
	public void showErrorDialog(String message, String... params) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message),
				((Object[]) params));

		JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(txt, false),
				app.getProject().getResourceText("app.core.text.errormessage"), JOptionPane.ERROR_MESSAGE, iconError);

	}

	@Override
	public void showErrorDialog(String message, Exception ex) {
		// With an exception, the message is translated here and followed by the translated error
		// label and the exception's text, so formatMessage must not translate again. Without one,
		// the raw key reaches formatMessage, which translates it.
		if (ex != null)
			message = app.getProject().getResourceText(message) + "<br><br>"
					+ app.getProject().getResourceText("app.core.text.error") + ": " + ex;

		JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(message, ex == null),
				app.getProject().getResourceText("app.core.text.errormessage"), JOptionPane.ERROR_MESSAGE, iconError);

	}

	@Override
	public void showInfoDialog(String message) {
		JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(message),
				app.getProject().getResourceText("app.core.text.infomessage"), JOptionPane.ERROR_MESSAGE, iconInfo);
	}

	@Override
	public void showInfoDialog(String message, Object... params) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message),
				params);

		JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(txt, false),
				app.getProject().getResourceText("app.core.text.infomessage"), JOptionPane.ERROR_MESSAGE, iconInfo);
	}

	@Override
	public void showInfoMessageDialog(String message, String title) {
		new DialogPanel(title, message);

	}

	@Override
	public void showWarningDialog(String message) {
		JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(message),
				app.getProject().getResourceText("app.core.text.warningmessage"), JOptionPane.ERROR_MESSAGE,
				iconWarning);

	}

	@Override
	public void showWarningDialog(String message, Object[] params) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message),
				params);

		JOptionPane.showMessageDialog(THEMIS.getMainWindow(), formatMessage(txt, false),
				app.getProject().getResourceText("app.core.text.warningmessage"), JOptionPane.ERROR_MESSAGE,
				iconWarning);
	}
	
	@Override
	public boolean showConfirmDialog(String message) {
		return showConfirmDialog(message, "");
	}

	@Override
	public boolean showConfirmDialog(String message, String title) {
		// Resolves to the String[] overload below, not the Object... one, because String[] is the
		// more specific parameter type; the message is translated there.
		return showConfirmDialog(message, title, optionsNoYes);
	}
	
	@Override
	public boolean showConfirmDialog(String message, String title, Object... params) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message),
				params);

		// Always shows the optionsNoYes labels. Closing the window gives
		// JOptionPane.CLOSED_OPTION, -1, so it counts as no.
		return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(txt, false),
				app.getProject().getResourceText(title), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				iconQuestion, optionsNoYes, optionsNoYes[0]) == 0;
	}

	/**
	 * specOptions needs at least one entry, since its first label is both the default button and
	 * the answer that returns true.
	 */
	public boolean showConfirmDialog(String message, String title, String[] specOptions) {
	
		int option = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(message, true),
				app.getProject().getResourceText(title), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				iconQuestion, specOptions, specOptions[0]);

		return option == 0; // yes =0; no =1;

	}

	/**
	 * @return number of option
	 */
	@Override
	public int showConfirmDialogWithOptions(String message, String title, String[] specOptions) {

		// Returns the index of the chosen label in specOptions, or -1 when the window is closed
		// without a choice.
		return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(message),
				app.getProject().getResourceText(title), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				iconQuestion, specOptions, specOptions[0]);

	}

	/**
	 * @return number of option
	 */
	@Override
	public int showConfirmDialogWithOptions(String message, String title, Object[] params, String[] specOptions) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message),
				params);
		return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(txt, false),
				app.getProject().getResourceText(title), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				iconQuestion, specOptions, specOptions[0]);

	}

	@Override
	public String showInputDialog(String message, String title) {
		// JOptionPane returns null when the user cancels.
		return JOptionPane.showInputDialog(THEMIS.getMainWindow(), formatMessage(message),
				app.getProject().getResourceText(title), JOptionPane.PLAIN_MESSAGE);
	}

	public String showInputDialogFilled(String message, String initialValue) {
		// Shown with no parent window, translation or HTML wrapping; the message appears as
		// passed.
		return JOptionPane.showInputDialog(message, initialValue);
	}

	@Override
	public boolean showOptionDialog(String message, String title, Object[] options) {
		// Unlike the confirm methods, the title is shown as passed and is not looked up.
		return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(message), title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, iconQuestion, options, options[0]) == 0;
	}

	@Override
	public int showInfoOptionDialog(String message, String title, Object[] options) {
		return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(message), title,
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, iconInfo, options, options[0]);
	}

	@Override
	public int showInfoOptionDialog(String message, String title, Object[] params, Object[] options) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message),
				params);

		return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), formatMessage(txt, false), title,
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, iconInfo, options, options[0]);
	}

	public JDialog showDialogWithPanel(JPanel panel, String title) {

		JDialog dlg = THEMIS.createDialog(title, panel, true, true);
		dlg.setVisible(true);

		return dlg;
	}

	public boolean showDialog(JPanel panel, String title) {
		String t = ThemisApplication.getInstance().getProject().getResourceText(title);

		// No custom options are given, so JOptionPane supplies its own buttons and index 0 is yes.
		return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), panel, t, JOptionPane.YES_NO_OPTION,
				JOptionPane.DEFAULT_OPTION, null, null, null) == 0;
	}

	public int showDialog(JPanel panel, String title, String[] options) {
		String t = ThemisApplication.getInstance().getProject().getResourceText(title);
		// Each option key is translated into a new array, leaving the caller's array unchanged;
		// the returned index refers to both.
		String[] os = new String[options.length];
		for (int ii = 0; ii < os.length; ii++)
			os[ii] = ThemisApplication.getInstance().getProject().getResourceText(options[ii]);

		return JOptionPane.showOptionDialog(THEMIS.getMainWindow(), panel, t, JOptionPane.DEFAULT_OPTION,
				JOptionPane.DEFAULT_OPTION, null, os, null);
	}

	public void showOkDialog(JPanel panel, String title) {
		// There is a single OK button, and the dialog's result is discarded.
		String options[] = new String[] { "OK" };

		String t = ThemisApplication.getInstance().getProject().getResourceText(title);

		JOptionPane.showOptionDialog(THEMIS.getMainWindow(), panel, t, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.DEFAULT_OPTION, null, options, options[0]);
	}

	/**
	 * 
	 * @param message
	 * @param title
	 * @param checkbox
	 *            text
	 * @return boolean[ option yes , checkbox selected]
	 */
	public boolean[] showCheckboxDialog(String message, String title, String checkbox) {
		return showCheckboxDialog(message, title, optionsNoYes, checkbox);
	}

	/**
	 * 
	 * @param message
	 * @param title
	 * @param checkbox
	 *            text
	 * @return boolean [option yes, checkbox selected]
	 */
	public boolean[] showCheckboxDialog(String message, String title, String[] specOptions, String checkbox) {

		JCheckBox chkbox = new JCheckBox(formatString(checkbox));
		Object[] params = { formatMessage(message), chkbox };

		int option = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), params, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, iconQuestion, specOptions, specOptions[0]);

		// The checkbox is read after the dialog returns, whatever button was pressed. Ticking it
		// and pressing the first button gives {true, true}; closing the window gives {false, the
		// box's state}.
		boolean chkSelected = chkbox.isSelected();

		return new boolean[] { option == 0, chkSelected };

	}

	/**
	 * 
	 * @param message
	 * @param title
	 * @param checkbox
	 *            text
	 * @return Pair [option, checkbox selected] - Pair.getFirst - number of
	 *         option - Pair.getSecond - checkbox selected
	 */
	public Pair<Integer, Boolean> showCheckboxDialogWithOptions(String message, String title, String[] specOptions,
			String checkbox) {

		// Same layout as showCheckboxDialog, but returns the raw option index, -1 when closed,
		// together with the checkbox state.
		JCheckBox chkbox = new JCheckBox(formatString(checkbox));
		Object[] params = { formatMessage(message), chkbox };

		int option = JOptionPane.showOptionDialog(THEMIS.getMainWindow(), params, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, iconQuestion, specOptions, specOptions[0]);

		return new Pair<Integer, Boolean>(option, chkbox.isSelected());

	}

	/**
	 * Öffnet eine Panel und übergibt dem Panel ein Parent. So dass das Panel
	 * selber die funktionen des Dialogs steuern kann. Beim Schließen wird
	 * preClose aufgerufen und die Fenstergröße gesichert.
	 * 
	 * @param panel
	 * @param panelInterface
	 * @param requireProject
	 * @param dialogCode
	 * @param dialogTitle 
	 */
	public void showDialog(JPanel panel, final ThemisPanelInterface panelInterface, boolean requireProject, final String dialogCode,
			final int defaultWidth, final int defaultHeight, String dialogTitle) {
		// When requireProject is set and no project is open, nothing is shown.
		if (requireProject && !app.getProject().isOpen()) {
			return;
		}

		final JDialog dlg = THEMIS.createDialog(dialogTitle, panel, true, true, true);
		// The panel receives the dialog before it is shown, so it can control it.
		panelInterface.setDialog(dlg);

		// The size is looked up under dialogCode with defaultWidth and defaultHeight, and is
		// applied only when non-null.
		Dimension windowsize = THEMIS.getWindowSize(dialogCode, defaultWidth, defaultHeight, app);
		if (windowsize != null) {
			dlg.setSize(windowsize);
			dlg.setPreferredSize(windowsize);
		}
		dlg.setLocationRelativeTo(THEMIS.getMainWindow());
		// The window's close button therefore does not close the dialog by itself. The listener
		// runs preClose, saves the current size under dialogCode and then disposes the dialog.
		dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		dlg.addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosing(WindowEvent ev) {
				panelInterface.preClose();
				ThemisUtil.setWindowSize(dialogCode, dlg.getSize(), app);
				dlg.dispose();
			}
		});
		dlg.setVisible(true);
	}


	@Override
	public boolean showOpenLockedProjectDialog(ThemisLock projectLock) {
		String lockUsername = projectLock.getUserName();
		// A missing user name or computer name is replaced by a fixed placeholder text.
		if (lockUsername == null) {
			lockUsername = "keine Angabe";
		}
		String lockComputer = projectLock.getUserComputer();
		if (lockComputer == null) {
			lockComputer = "keine Angabe";
		}

		return showOpenLockedProjectDialog(lockUsername, projectLock.getLockTimeAsString(), lockComputer);
	}


	@Override
	public boolean showOpenLockedProjectDialog(String username, String openSince, String computer) {
		// The answer is read from the panel after its showDialog call returns.
		OpenLockedProjectPanel panel = new OpenLockedProjectPanel(username, openSince, computer);
		panel.showDialog();
		return panel.confirmOpen();
	}

	@Override
    public String showInputDialogFilled(String message, String title, String initialValue) {
		return JOptionPane.showInputDialog(message, initialValue);
	}

}

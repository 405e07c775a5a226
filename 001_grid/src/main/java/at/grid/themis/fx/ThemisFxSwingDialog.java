/*
 * Hosts a JavaFX node inside an application-modal Swing JDialog through a JFXPanel. The
 * constructor queues an empty scene on the FX thread, setContent queues the real root after it,
 * and show builds the window with a size remembered per dialog code. close runs the registered
 * close actions, stores the current size under the dialog code and disposes the window; closing
 * through the window frame reaches close via the windowClosed listener.
 */
package at.grid.themis.fx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.util.ImageHelper;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class ThemisFxSwingDialog {

	private final String dialogCode;
	private final Dimension minimumSize;
	private final JFXPanel fxPanel;
	private JDialog swingDialog;
	private Frame parent;
	private boolean resizable = true;
	private final ArrayList<SimpleAction> closeActions = new ArrayList<>();

	public ThemisFxSwingDialog(final String dialogCode, final int minWidth, final int minHeight) {
		this(dialogCode, new Dimension(minWidth, minHeight));
	}

	public ThemisFxSwingDialog(final String dialogCode, final Dimension minimumSize) {
		super();
		this.dialogCode = dialogCode;
		this.minimumSize = minimumSize;
		this.fxPanel = new JFXPanel();

		// Keeps the JavaFX runtime alive when its last window closes, so later dialogs can still
		// use it.
		Platform.setImplicitExit(false);

		// The scene is created on the FX thread; setContent's later runLater sets its root,
		// relying on runLater executing tasks in the order they are posted.
		Platform.runLater(() -> fxPanel.setScene(new Scene(new Group())));
	}

	public ThemisFxSwingDialog setContent(Parent content) {
		// Registering this instance lets ThemisFxDialog.closeDialog close the window.
		if (content instanceof ThemisFxDialog) {
			((ThemisFxDialog) content).setDialog(this);
		}
		HBox.setHgrow(content, Priority.ALWAYS);
		VBox.setVgrow(content, Priority.ALWAYS);
		Platform.runLater(() -> getFxPanel().getScene().setRoot(content));
		return this;
	}

	public ThemisFxSwingDialog setDialogTitle(String title) {
		// Has effect only while a window exists, that is between show and close; show sets the
		// title itself.
		if (swingDialog != null) {
			swingDialog.setTitle(title);
		}
		return this;
	}

	public ThemisFxSwingDialog setParent(Frame frame) {
		this.parent = frame;
		return this;
	}

	public ThemisFxSwingDialog setResizable(boolean resizeable) {
		this.resizable = resizeable;
		return this;
	}

	public void addCloseAction(SimpleAction a) {
		closeActions.add(a);
	}

	public synchronized void show() {

		final String title = getDialogTitle();
		Dimension currentSize = ThemisUtil.getWindowSize(dialogCode, (int) minimumSize.getWidth(),
				(int) minimumSize.getHeight(), ThemisApplication.getInstance());
		swingDialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
		swingDialog.setResizable(resizable);
		swingDialog.setSize(currentSize);
		swingDialog.setPreferredSize(currentSize);
		swingDialog.setMinimumSize(minimumSize);
		// Centres on the parent; a null parent centres the window on the screen.
		swingDialog.setLocationRelativeTo(parent);
		swingDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		swingDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// A window closed by the user was already disposed by DISPOSE_ON_CLOSE; close
				// still runs the actions and stores its size.
				if (e.getWindow() == swingDialog) {
					close();
				}
			}
		});

		try {
			Image image = ImageHelper.loadImage(
					ThemisFxSwingDialog.class.getResource("/at/grid/themis/fx/media/themis.gif"));
			swingDialog.setIconImage(image);
		} catch (final IOException ex) {
			// Icon can't be loaded
		}

		swingDialog.add(fxPanel);
		swingDialog.pack();
		// Blocks the calling thread until the modal window is closed.
		swingDialog.setVisible(true);
	}

	public ThemisFxSwingDialog close() {
		ThemisApplication.getInstance().getProject().getLogger()
				.finer("Closing FX/Swing Dialog '" + dialogCode + "' ...");
		// Disposing fires windowClosed; swingDialog is cleared first, so close() does not run again.
		closeActions.forEach(a -> a.execute(null));
		if (swingDialog != null) {
			final JDialog d = swingDialog;
			swingDialog = null;
			ThemisUtil.setWindowSize(dialogCode, d.getSize(), ThemisApplication.getInstance());
			d.dispose();
		}
		ThemisApplication.getInstance().getProject().getLogger().finer("FX/Swing Dialog '" + dialogCode + "' closed");
		return this;
	}

	public JFXPanel getFxPanel() {
		return fxPanel;
	}

	private String getDialogTitle() {
		// A null code gives an empty title. Otherwise the code itself is looked up; if the text
		// comes back unchanged, "dialog.<code>.title" is tried, and a result still containing both
		// "dialog." and ".title" falls back to the bare code.
		String t = "";
		if (dialogCode != null) {
			t = ThemisApplication.getInstance().getProject().getResourceText(dialogCode);
			if (dialogCode.equals(t)) {
				t = ThemisApplication.getInstance().getProject().getResourceText("dialog." + dialogCode + ".title");
				if (t.contains("dialog.") && t.contains(".title")) {
					t = dialogCode;
				}
			}
		}
		return t;
	}

}

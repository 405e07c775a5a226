/*
 * Shows a JavaFX node inside a modal Swing JDialog through a JFXPanel. The constructor creates the
 * panel and queues the creation of the VBox root and Scene on the FX thread. setContent queues
 * replacing the root's children, so it runs after that setup. show builds a new application-modal
 * dialog, resolves its title from project resources, restores a stored size and blocks while the
 * dialog is visible. close runs the registered close actions, stores the current size and disposes
 * the dialog, and a window listener sends the title-bar close through close as well.
 */
package at.grid.themis.ontology.javafx;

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
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;

public class JavaFxSwingDialog {
	
	final String dialogCode;
	
	private JDialog swingDialog;
	private VBox root;
	private Scene scene;
	private JFXPanel fxPanel;
	
	private Dimension minimumSize = new Dimension(400, 400);
	private Dimension currentSize = new Dimension(400, 400);
	private boolean resizeable = true;
	
	private Frame parentFrame = null;
	private ArrayList<SimpleAction> closeActions = new ArrayList<SimpleAction>();
	
	public JavaFxSwingDialog(String dialogCode, int minWidth, int minHeight) {
		this(dialogCode, new Dimension(minWidth, minHeight));
	}
	
	public JavaFxSwingDialog(String dialogCode, Dimension dim) {
		this.dialogCode = dialogCode;
		minimumSize.setSize(dim);
		fxPanel = new JFXPanel();
		// Keeps the FX runtime alive after its last window closes, so later dialogs can still use
		// it.
		Platform.setImplicitExit(false);
		// root and scene are assigned later on the FX thread, so getScene can return null right
		// after construction.
		Platform.runLater(() -> {
			root = new VBox();
			scene = new Scene(root);
			fxPanel.setScene(scene);
		});
	}
	
	public void addCloseAction(SimpleAction action) {
		closeActions.add(action);
	}
	
	public JavaFxSwingDialog setContent(Node content) {
		// Content that is a JavaFxDialog is given this wrapper through setDialog.
		if (content instanceof JavaFxDialog) {
			((JavaFxDialog)content).setDialog(this);
		}
		HBox.setHgrow(content, Priority.ALWAYS);
		VBox.setVgrow(content, Priority.ALWAYS);
		// FX runnables run in posting order, so this runs after the constructor's task has created
		// root. Clearing first keeps only the latest content.
		Platform.runLater(() -> {
			root.getChildren().clear();
			root.getChildren().add(content);
		});
		return this;
	}
	
	public void setDialogTitle(String title) {
		if (swingDialog != null)
			swingDialog.setTitle(title);
	}
	
	public JavaFxSwingDialog setParentFrame(Frame frame) {
		this.parentFrame = frame;
		return this;
	}
	
	public synchronized void show() {
		String title;
		if (dialogCode == null) {
			title = "";
		} else {
			title = ThemisApplication.getInstance().getProject().getResourceText(dialogCode);
			// A lookup that returns the code unchanged counts as missing; for code "export" the
			// next key tried is "dialog.export.title", and if that also comes back as a key the
			// bare code is shown.
			if (dialogCode.equals(title)) { // neither title nor dialogCode found
				title = ThemisApplication.getInstance().getProject().getResourceText("dialog." + dialogCode + ".title");
				if (title.contains("dialog.") && title.contains(".title")) // still code
					title = dialogCode; // to show the issue to the user
			}
		}
		// A fresh dialog is built on each show; parentFrame may be null.
		swingDialog = new JDialog(parentFrame, title, Dialog.ModalityType.APPLICATION_MODAL);
		swingDialog.setResizable(resizeable);
		swingDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		swingDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// close nulls swingDialog before disposing, so the windowClosed event raised by
				// that dispose fails this check and close is not run a second time.
				if (e.getWindow() == swingDialog)
					close();
			}
		});
		try {
			Image image = ImageHelper.loadImage(JavaFxSwingDialog.class.getResource("/at/grid/themis/ontology/javafx/media/themis.gif"));
			swingDialog.setIconImage(image);
		} catch (IOException ex) {}
		swingDialog.add(fxPanel);
		// The stored size is looked up under dialogCode, with the minimum width and height passed
		// along.
		currentSize = ThemisUtil.getWindowSize(dialogCode, (int)minimumSize.getWidth(), (int)minimumSize.getHeight(), ThemisApplication.getInstance());
		swingDialog.setSize(currentSize);
		swingDialog.setPreferredSize(currentSize);
		swingDialog.setMinimumSize(minimumSize);
		swingDialog.setLocationRelativeTo(parentFrame);
		swingDialog.pack();
		// For an application-modal dialog this call blocks until the dialog is hidden or disposed.
		swingDialog.setVisible(true);
	}
	
	public JavaFxSwingDialog close() {
		ThemisApplication.getInstance().getProject().getLogger().finer("Closing FX/Swing Dialog '" + dialogCode + "' ...");
		// Close actions run on every call, even when no dialog is showing, and each receives null.
		for (SimpleAction action : closeActions)
			action.execute(null);
		if (swingDialog != null) {
			JDialog dialog = swingDialog;
			// Cleared before dispose so that the listener's identity check fails and isShown
			// reports false.
			swingDialog = null;
			ThemisUtil.setWindowSize(dialogCode, dialog.getSize(), ThemisApplication.getInstance());
			dialog.dispose();
		}
		ThemisApplication.getInstance().getProject().getLogger().finer("FX/Swing Dialog '" + dialogCode + "' closed");
		return this;
	}

	public Scene getScene() {
		return scene;
	}

	public JavaFxSwingDialog setResizeable(boolean resizeable) {
		this.resizeable = resizeable;
		return this;
	}
	
	public boolean isShown() {
		// False before the first show and after close.
		return (swingDialog != null) && (swingDialog.isVisible());
	}

	public JFXPanel getFxPanel() {
		return fxPanel;
	}
	
}

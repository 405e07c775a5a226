/*
 * Hosts JavaFX content inside a Swing JDialog through a JFXPanel. The constructor creates the
 * panel and queues an empty scene on the FX thread. setContent queues a swap of that scene's root,
 * which runs after the empty scene is set because runLater keeps order. show reads the parent,
 * resizable flag and close operation, builds an application-modal dialog at the size remembered
 * under dialogCode, and blocks until the dialog is hidden. close runs the registered close
 * actions, saves the size and disposes the dialog.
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

public class ThemisFxSwingDialog {

	private final String dialogCode;
	private final Dimension minimumSize;

	private final JFXPanel fxPanel;
	private JDialog swingDialog;
	private Frame parent;
	private boolean resizable = true;

	/**
	 * Close actions run in the order they were added, each with a null progress handler, every
	 * time close is called.
	 */
	private final ArrayList<SimpleAction> closeActions = new ArrayList<SimpleAction>();

	public ThemisFxSwingDialog(String dialogCode, int minWidth, int minHeight) {
		this(dialogCode, new Dimension(minWidth, minHeight));
	}

	public ThemisFxSwingDialog(String dialogCode, Dimension minimumSize) {
		this.dialogCode = dialogCode;
		this.minimumSize = minimumSize;

		fxPanel = new JFXPanel();
		// With implicit exit off, the JavaFX runtime keeps running after its last window closes,
		// so later dialogs can still use it.
		Platform.setImplicitExit(false);

		Platform.runLater(() -> {
			fxPanel.setScene(new Scene(new Group()));
		});
	}

	public ThemisFxSwingDialog setContent(final Parent content){
		// A ThemisFxDialog is given a back-reference to this host before it becomes the scene
		// root.
		if(content instanceof ThemisFxDialog){
			((ThemisFxDialog) content).setDialog(this);
		}
		

		HBox.setHgrow(content, Priority.ALWAYS);
		VBox.setVgrow(content, Priority.ALWAYS);

		Platform.runLater(() -> {
			getFxPanel().getScene().setRoot(content);
		});
		
		return this;
	}

	public ThemisFxSwingDialog setDialogTitle(String title){
		// Before show has created the JDialog, this call has no effect; show computes its own
		// title from dialogCode.
		if(swingDialog != null){
			swingDialog.setTitle(title);
		}
		return this;
	}
	
	public ThemisFxSwingDialog setParent(Frame frame){
		parent = frame;
		return this;
	}
	
	public ThemisFxSwingDialog setResizable(boolean r){
		resizable = r;
		return this;
	}
	
	public void addCloseAction(SimpleAction a){
		closeActions.add(a);
	}

	/**
	 * The dialog is disposed on close by default, while DO_NOTHING_ON_CLOSE stops the window's
	 * close button from closing it.
	 */
	private int defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE;
	public void setDefaultCloseOperation(int option) {
		this.defaultCloseOperation = option;
	}

	/**
	 * Because the dialog is application-modal, setVisible(true) blocks the caller until it is
	 * hidden, and the monitor stays held for that whole time.
	 */
	public synchronized void show() {
		final String title = getDialogTitle();

		final Dimension currentSize = ThemisUtil.getWindowSize(dialogCode, (int) minimumSize.getWidth(), (int) minimumSize.getHeight(), ThemisApplication.getInstance());
		swingDialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
		swingDialog.setResizable(resizable);
		swingDialog.setSize(currentSize);
		swingDialog.setPreferredSize(currentSize);
		swingDialog.setMinimumSize(minimumSize);
		swingDialog.setLocationRelativeTo(parent);
		swingDialog.setDefaultCloseOperation(defaultCloseOperation);
		swingDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Closing from the window's decorations goes through close(). When close()
				// disposes the dialog itself, swingDialog is already null, so this check prevents
				// a second pass.
				if (e.getWindow() == swingDialog) {
					close();
				}
			}
		});

		// If the icon fails to load, the dialog keeps its default icon.
		try {
			swingDialog.setIconImage(ImageHelper.loadImage(ThemisFxSwingDialog.class.getResource("/at/grid/themis/fx/media/themis.gif")));
		} catch (IOException e) {

		}

		swingDialog.add(fxPanel);
		swingDialog.pack();
		swingDialog.setVisible(true);


	}

	public ThemisFxSwingDialog close(){
		ThemisApplication.getInstance().getProject().getLogger().finer("Closing FX/Swing Dialog '" + dialogCode + "' ...");
		
		closeActions.forEach(a -> a.execute(null));
		if (swingDialog != null) {
			// The field is cleared before dispose so that the windowClosed listener sees null and
			// does not call close again.
			final JDialog d = swingDialog;
			swingDialog = null;
			// The saved size becomes the starting size for the next show that uses the same
			// dialogCode.
			ThemisUtil.setWindowSize(dialogCode, d.getSize(), ThemisApplication.getInstance());
			d.dispose();
		}

		ThemisApplication.getInstance().getProject().getLogger().finer("FX/Swing Dialog '" + dialogCode + "' closed");
		return this;
	}


	public JFXPanel getFxPanel(){
		return fxPanel;
	}



	/**
	 * The title is the resource text for dialogCode. If that lookup returns the code unchanged,
	 * the key "dialog.<code>.title" is tried next, and if that result still looks like a raw key,
	 * the code itself is used. For example, "Settings" with no matching resources produces the
	 * title "Settings", and a null code gives an empty title.
	 */
	private String getDialogTitle(){
		String t = "";
		if(dialogCode != null){
			t = ThemisApplication.getInstance().getProject().getResourceText(dialogCode);
			if(dialogCode.equals(t)){
				t = ThemisApplication.getInstance().getProject().getResourceText("dialog." + dialogCode + ".title");
				if(t.contains("dialog.")&& t.contains(".title"))
					t = dialogCode;
			}
		}

		return t;
	}

}

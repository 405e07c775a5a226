/*
 * Builder-style panel that collects info labels, images, bullets, arbitrary nodes, an optional
 * title and buttons, and renders them only when initialise is called. initialise lays them into a
 * padded VBox: the heading first, then the nodes in the order added, then all buttons in one HBox.
 * The dialog gets a save button whose label can be changed and whose action calls apply, plus an
 * optional cancel button.
 */
package at.grid.themis.fx;

import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class StandardFxPanel extends ThemisFxPanel {

	ArrayList<Node> nodes = new ArrayList<>();
	
	public StandardFxPanel() {
		super();
		// createContent is a hook for subclasses; it runs inside this constructor, so an override
		// runs before the subclass's own field initialisers.
		createContent();
	}

	public void createContent() {
	}

	/**
	 * Title, minimum size and dialog button settings are kept; only the collected nodes and
	 * buttons are dropped.
	 */
	public void clear() {
		nodes.clear();
		buttons.clear();
	}
	
	public StandardFxPanel addInfo(String info) {
		if (info != null) {
			nodes.add(ThemisFxFactory.createLabel(info));
		}
		return this;
	}

	public StandardFxPanel addImage(String url) {
		if (url != null) {
			nodes.add(ThemisFxFactory.createImage(url));
		}
		return this;
	}

	public StandardFxPanel addBullet(String info) {
		if (info != null) {
			nodes.add(ThemisFxFactory.createBullet(info));
		}
		return this;
	}

	public StandardFxPanel addBullet(String heading, String info) {
		// Only a null info is skipped; the heading is passed on as given.
		if (info != null) {
			nodes.add(ThemisFxFactory.createBulletWithHeading(heading, info));
		}
		return this;
	}

	public StandardFxPanel addNode(Node node) {
		if (node != null) {
			nodes.add(node);
		}
		return this;
	}
	
	String title = null;
	public StandardFxPanel setTitle(String t) {
		title = t;
		return this;
	}
	
	ArrayList<Button> buttons = new ArrayList<>();
	public StandardFxPanel addButton(Button b) {
		buttons.add(b);
		return this;
	}
	@Override
	public ThemisFxPanel initialise() {
		// Each call builds a fresh VBox and replaces the content, so items added after the last
		// call appear only when initialise runs again.
		VBox root = ThemisFxFactory.createVBox();
		root.setPadding(new Insets(10));
		if (title != null && !"".equals(title)) {
			root.getChildren().add(ThemisFxFactory.createLabelHeading(title));
		}
		for (Node node : nodes) {
			root.getChildren().add(node);
		}
		if (!buttons.isEmpty()) {
			HBox box = ThemisFxFactory.createHBox();
			for (Button b : buttons) {
				box.getChildren().add(b);
			}
			root.getChildren().add(box);
		}
		setContent(root);
		return this;
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {
		return this;
	}

	@Override
	public boolean apply(ProgressHandler ph) {
		return true;
	}

	Dimension panelMinimumSize = new Dimension(400, 600);

	@Override
	public Dimension getPanelMinimumSize() {
		return panelMinimumSize;
	}
	
	public StandardFxPanel setMinimumSize(Dimension dim) {
		this.panelMinimumSize = dim;
		return this;
	}
	

	boolean withCancel = false;

	public StandardFxPanel withCancel() {
		withCancel = true;
		return this;
	}
	
	String saveButtonText = "Schließen";
	public StandardFxPanel withSaveButton(String lbl) {
		saveButtonText = lbl;
		return this;
	}
	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
		dlg.addSaveButton(saveButtonText);
		dlg.setSaveAction(() -> apply(null));
		if (withCancel) {
			dlg.addCancelButton("Abbrechen");
		}
	}

}

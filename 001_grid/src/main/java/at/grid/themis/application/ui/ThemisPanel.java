/*
 * Base for settings panels shown inside a dialog: each panel reads the application's project and
 * settings when it is created, fills its controls in populate and writes them back in apply.
 * showDialog builds the dialog, restores its stored size under the panel's dialog code, populates
 * the panel and then shows it, unless populate asked for it not to be shown.
 */
package at.grid.themis.application.ui;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JPanel;

public abstract class ThemisPanel extends JPanel {

	/**
	 * These are read from the application singleton when the panel is created, so a panel keeps
	 * the project that was open at that time.
	 */
	public ThemisApplication app = ThemisApplication.getInstance();
	public ThemisProject project = app.getProject();
	public ThemisSettings settings = app.getSettings();
	public ThemisSettings systemsettings = app.getSystemSettings();

	/**
	 * Null until a subclass or caller sets it.
	 */
	private Status status;
	
	public static enum Status {
		OK, CANCEL;
	}

	public void setStatus(Status s) {
		this.status = s;
	}

	public Status getStatus() {
		return this.status;
	}

	private boolean dontShow = false;

	private boolean uiUpdating = false;

	/**
	 * Set while the panel fills its controls, so listeners can ignore the events this causes.
	 */
	public void setUIupdating(boolean updating) {
		this.uiUpdating = updating;
	}

	public boolean isUIupdating() {
		return uiUpdating;
	}
	
	protected void setDontShow() {
		dontShow = true;
	}
	
	public void populate() {
		populate(new DefaultProgressHandler());
	}

	public abstract void populate(ProgressHandler pb);
	public abstract void apply();

	public abstract String getDialogCode();
	
	/**
	 * Preferred dialog size; panels that do not set one open at their minimum size.
	 */
	public java.awt.Dimension getPanelSize() {
		return getPanelMinimumSize();
	}
	public abstract java.awt.Dimension getPanelMinimumSize();
	
	public void showDialog() {
		JDialog dlg = THEMIS.createDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog." + getDialogCode() + ".title"), this, true, true);
		THEMIS.applyWindowSizeAndLocation(getDialogCode(), dlg, getPanelSize(), getPanelMinimumSize());
		dlg.setMinimumSize(getPanelMinimumSize());
		// Populate runs after the dialog exists so that it can call setDontShow, which disposes
		// the dialog unseen; that cast needs the panel to sit in a JDialog.
		populate();
		if (dontShow) {
			JDialog parent = (JDialog) getRootPane().getParent();
			parent.dispose();
		} else {
			dlg.setVisible(true);
		}
	}

	public void closeDialog() {
		JDialog parent = (JDialog) getRootPane().getParent();
		java.awt.Dimension size = parent.getSize();
		// Stores the current size and location under the dialog code, and showDialog reads them
		// back the next time.
		THEMIS.saveWindowSizeAndLocation(getDialogCode(), parent);
		parent.dispose();
	}

}

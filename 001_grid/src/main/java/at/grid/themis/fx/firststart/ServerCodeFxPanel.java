/*
 * Lets the user set the default server code that is offered when new projects are set up. populate
 * copies the stored default into a single text field. initialise places that field after a heading
 * and a hint. apply writes the field back to the system settings unchanged, with no check of its
 * contents.
 */
package at.grid.themis.fx.firststart;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ServerCodeFxPanel extends ThemisFxPanel {
	private final TextField fldServerCode = ThemisFxFactory.createTextField();

	@Override
	public ThemisFxPanel initialise() {
        
        VBox root = ThemisFxFactory.createVBox();    
        root.setPadding(new Insets(10));
        
        Label lblHeading = ThemisFxFactory.createLabelHeading("THEMIS Server");
        root.getChildren().add(lblHeading);

        Label lblHint = ThemisFxFactory.createLabelHint("Falls Sie zusätzlich zur THEMIS Vollversion auch mit THEMIS Lite zur mobilen Erfassung arbeiten, "
        		+ "können Sie hier einen THEMIS Server-Code hinterlegen, der als Standard beim Einrichten neuer Projekte gezeigt wird.");
        root.getChildren().add(lblHint);
        
        HBox boxServer = ThemisFxFactory.createHBox();
        boxServer.getChildren().addAll(ThemisFxFactory.createLabelBold("Server-Code:"), fldServerCode);
        // The code field takes all the width left over after its label.
        HBox.setHgrow(fldServerCode, Priority.ALWAYS);
        root.getChildren().add(boxServer);
        
        setContent(root);
		return this;
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {
        // The stored default is shown as is and replaces whatever the field held before.
        fldServerCode.setText(ThemisApplication.getInstance().getSystemSettings().getDefaultThemisServerCode());
		return this;
	}


	@Override
	public boolean apply(ProgressHandler ph) {
        // Any text, including an empty field, is saved as the new default, and the method always
        // returns true.
        ThemisApplication.getInstance().getSystemSettings().setDefaultThemisServerCode(fldServerCode.getText());
		return true;
	}
	

    /* (non-Javadoc)
     * @see at.grid.themis.fx.ThemisFxPanel#getPanelMinimumSize()
     */
    @Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(300, 400);
	}

	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {}	
}

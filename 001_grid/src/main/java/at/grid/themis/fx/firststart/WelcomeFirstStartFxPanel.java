/*
 * Shows the static welcome page of the first-start wizard: a heading, introductory hints, and two
 * buttons that open the handbook and the video tutorials. The page holds no fields or state.
 * populate and apply therefore do nothing, and apply always returns true.
 */
package at.grid.themis.fx.firststart;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class WelcomeFirstStartFxPanel extends ThemisFxPanel {
	
	@Override
	public ThemisFxPanel initialise() {
        
        VBox root = ThemisFxFactory.createVBox();
        root.setPadding(new Insets(10));
        root.getChildren().add(ThemisFxFactory.createLabelHeading("Willkommen und viel Spaß mit THEMIS"));
        
        root.getChildren().add(ThemisFxFactory.createLabelHint("Herzlich Willkommen - Sie haben sich mit THEMIS für eine großartige Software für Ihre digitale "
        		+ "Dokumentation entschieden. THEMIS ist ein sehr mächtiges Werkzeug, das Sie aber sehr einfach auf Ihre individuellen Bedürfnisse hin anpassen "
        		+ "können. Dieser Dialog hilft Ihnen, die ersten Schritte beim Einrichten von THEMIS zu gehen."));
        // Tells the user how to move through the pages and that Übernehmen saves, which matches
        // the label of the save button the wizard adds.
        root.getChildren().add(ThemisFxFactory.createLabelHint("Klicken Sie auf 'Weiter', um die einzelnen Seiten des Dialogs aufzurufen. Mit 'Übernehmen' werden die "
        		+ "Einstellungen gespeichert."));
        
        Label lblHelpHint =  ThemisFxFactory.createLabelHint("Weitere Informationen finden Sie im Handbuch sowie in den Video-Tutorials:");
        // Top padding of 20 separates the help hint from the introductory text above it.
        lblHelpHint.setPadding(new Insets(20, 0, 0, 0));
        root.getChildren().add(lblHelpHint);
        
        // Each button calls ThemisUtil directly from its click handler and ignores the event
        // argument.
        HBox boxHelpButtons = ThemisFxFactory.createHBox(
        		ThemisFxFactory.createButton("Handbuch öffnen", eh -> ThemisUtil.openHandbookFull()),
        		ThemisFxFactory.createButton("Video-Tutorials zeigen", eh -> ThemisUtil.openThemisVideos()));
        boxHelpButtons.setSpacing(20);
        root.getChildren().add(boxHelpButtons);
        
        root.getChildren().add(ThemisFxFactory.createVerticalSpacer());
        
        setContent(root);
		return this;
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {
		// There is nothing to load, because the page shows only fixed text.
		return this;
	}


	@Override
	public boolean apply(ProgressHandler ph) {
		// There is nothing to save, so the method just reports success.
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
	public void addDialogButtons(ThemisFxDialog dlg) {
		
	}	
}

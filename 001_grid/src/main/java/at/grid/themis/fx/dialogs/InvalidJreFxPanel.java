/*
 * Dialog panel that warns the installed runtime cannot reach the server and, when the user
 * confirms, starts downloading a replacement runtime. initialise builds the warning text plus a
 * progress bar and label that start hidden. apply first looks for locally installed runtimes,
 * queries downloadable ones only when none are found, and starts an update task for the first
 * candidate on the Swing event thread.
 */
package at.grid.themis.fx.dialogs;

import at.grid.themis.application.UpdateManager;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

public class InvalidJreFxPanel extends ThemisFxPanel 
{
	ProgressBar progressbar = new ProgressBar();
	Label lblProgress;
	
	
	@Override
    public ThemisFxPanel initialise()
    {
        // elements   
    	progressbar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        progressbar.setMaxWidth(Double.MAX_VALUE);
        progressbar.setVisible(false);
        
        lblProgress = ThemisFxFactory.createLabel("Das Update wird heruntergeladen ...");
        lblProgress.setVisible(false);
        
        Label lblHeading = ThemisFxFactory.createLabelHeading("Achtung!");
        Label lblInfo = ThemisFxFactory.createLabel("Ihre aktuelle Installation unterstützt den Zugriff auf den THEMIS Server nicht.");
        Label lblSolution = ThemisFxFactory.createLabel("Soll das System aktualisiert werden, so dass Sie mit dem THEMIS Server arbeiten können? Der Download umfasst ca. 72 MB. Sie müssen THEMIS nach dem erfolgreichen Download neu starten.");
    
    	VBox root = ThemisFxFactory.createVBox(lblHeading, lblInfo, lblSolution, progressbar, lblProgress);
    	
    	root.setPadding(new Insets(10));
    	root.setSpacing(10);
   		
    	setContent(root);
        
        return this;
    }

    @Override
    public ThemisFxPanel populate( ProgressHandler ph)
    {
        return this;
    }

    @Override
    public boolean apply( ProgressHandler ph )
    {
    	ArrayList<String> availableJres = new ArrayList<>(); 

    	// first check local installed jres
		List<String> jres = UpdateManager.getAvailableLocalJRE();
		// Entries whose names end in "144" are dropped from both the local and the downloadable
		// lists.
		availableJres.addAll( jres.stream().filter( jre -> !jre.endsWith("144")).collect(Collectors.toList()) );
		ThemisApplication.getLogger().info("Checking for local JREs, found " + availableJres.size());
		
		if( availableJres.isEmpty() )
		{
            // The search for downloadable runtimes and what follows run later on the Swing event
            // thread, so apply returns before any download has started.
            SwingUtilities.invokeLater(() -> 
			{
				ThemisTaskWithDialog.createTask("Prüfe Verfügbarkeit der Updates", handler -> 
				{
					ThemisApplication.getLogger().info("Checking for downloadable JREs...");
					List<String> jresDownload = UpdateManager.getAvailableDownloadJRE();
					availableJres.addAll( jresDownload.stream().filter( jre -> !jre.endsWith("144")).collect(Collectors.toList()) );
					ThemisApplication.getLogger().info("... found " + availableJres.size());
				});

				// Reads the shared list that the task above appends to; with nothing found the
				// user is told to check the connection, otherwise the first entry is downloaded.
				if( availableJres.isEmpty() )
					app.getDialog().showErrorDialog("Es steht keine Alternative zur Verfügung. Prüfen Sie Ihre Internetverbindung (erforderlich) und probieren Sie es später nochmal. Nehmen Sie Kontakt mit dem Support auf, wenn das Problem bestehen bleibt.");
				else
				{
					String jre1 = availableJres.get(0);
					if( jre1 != null )
						ThemisTaskWithDialog.createTask("Update herunterladen", handler -> new UpdateManager().updateJRE( jre1, false, handler ) );
				}
			});
			
		}
		else
		{
			// With local candidates present, the first in the returned order is used and no
			// download list is fetched.
			String jre = availableJres.get(0);
			if( jre != null )
			{
	            SwingUtilities.invokeLater(() -> 
					ThemisTaskWithDialog.createTask("Update herunterladen", handler -> new UpdateManager().updateJRE( jre, false, handler ) ));
			}
		}		
		
		// Returns true in every branch, whether or not an update could be started.
		return true;
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg)
    {
        dlg.addSaveButton("Aktualisieren");
        // The Aktualisieren button runs apply with a null handler, which apply does not use.
        dlg.setSaveAction(() -> apply(null) );
        dlg.addCancelButton("Nein");
    }

    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension(300,300);
    }

 }

/*
 * Builds the first-start setup wizard from four pages, in this order: a welcome page, license
 * activation, folder and logo settings, and the server code. The constructor creates each panel,
 * wraps it in a titled page and adds it, and only then calls initialise. The dialog's save button
 * calls apply with no progress handler. getSelectedRootFolder exposes the root folder text the
 * user has typed, before it is saved.
 */
package at.grid.themis.fx.firststart;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.license.LicenseActivationFxPanel;
import at.grid.themis.fx.wizard.ThemisFxWizard;
import at.grid.themis.fx.wizard.ThemisFxWizardPage;

import java.awt.Dimension;

public class FirstStartFxWizard extends ThemisFxWizard {
	
	// Welcome Page
	private final WelcomeFirstStartFxPanel welcomePanel = new WelcomeFirstStartFxPanel();
	
    // License Page
    private final LicenseActivationFxPanel licensePanel;    

    // RootFolder Page
    private final RootFolderFxPanel rootFolderPanel;
    
    // Server Code Page
    private final ServerCodeFxPanel serverCodePanel;
    

    public FirstStartFxWizard() {
    	super(true);
       
    	addPage(new ThemisFxWizardPage("Willkommen", welcomePanel));
    	
        licensePanel = new LicenseActivationFxPanel();
        addPage(new ThemisFxWizardPage("Lizenz", licensePanel));
        
        rootFolderPanel = new RootFolderFxPanel();
        addPage(new ThemisFxWizardPage("Verzeichnisse & Logo", rootFolderPanel));
        
        serverCodePanel = new ServerCodeFxPanel();
        addPage(new ThemisFxWizardPage("THEMIS Server", serverCodePanel));

		// Called last, once all four pages have been added.
		initialise();
    }

    
    /* (non-Javadoc)
     * @see at.grid.themis.fx.ThemisFxPanel#getPanelMinimumSize()
     */
    @Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(800, 640);
	}


	/* (non-Javadoc)
	 * @see at.grid.themis.fx.wizard.ThemisFxWizard#onPageChanged(at.grid.themis.fx.wizard.ThemisFxWizardPage, at.grid.themis.fx.wizard.ThemisFxWizardPage)
	 */
	@Override
	protected void onPageChanged(ThemisFxWizardPage oldPage, ThemisFxWizardPage newPage) {
		
	}	

	/**
	 * Returns the raw, unsaved text of the root folder field rather than the stored setting.
	 */
	protected String getSelectedRootFolder() {
		return rootFolderPanel.getRootFolder();
	}


	/* (non-Javadoc)
	 * @see at.grid.themis.fx.wizard.ThemisFxWizard#addDialogButtons(at.grid.themis.fx.ThemisFxDialog)
	 */
	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
        dlg.addCancelButton("Abbrechen");
        
        // The back and next buttons come from the wizard base and are placed between two spacers
        // only when showPreviousNext allows it.
        if (showPreviousNext()) {
			dlg.addButtonSpacer();
			dlg.addButton(btnPrev);
			dlg.addButton(btnNext);
			dlg.addButtonSpacer();
        }

		// The save action passes null as the progress handler.
		dlg.setSaveAction(() -> apply(null));
		dlg.addSaveButton("Übernehmen");
	}
}

/*
 * Builds the first-start wizard from six setup panels (welcome, license, project root folder,
 * template folder, logo, server code). Each panel is wrapped in a titled ThemisFxWizardPage and
 * added in that order, which sets the page order. The fields keep each panel reachable after
 * construction. The apply and cancel buttons are added after the pages, and initialise() is called
 * only once all pages and buttons exist.
 */
package at.grid.themis.ontology.javafx.firststart;

import at.grid.themis.ontology.javafx.wizard.ThemisFxWizard;
import at.grid.themis.ontology.javafx.wizard.ThemisFxWizardPage;

import java.awt.Dimension;

public class FirstStartWizard extends ThemisFxWizard
{


    private final WelcomeFirstStartPanel welcomePanel;

    private final SystemLogoPanel logoPanel;
    private final LicenseActivationPanel licensePanel;
    private final RootFolderPanel rootFolderPanel;
    private final TemplateFolderPanel templateFolderPanel;
    private final ServerCodePanel serverCodePanel;

    /**
     * Constructor of class <code>FirstStartWizard</code>
     */
    public FirstStartWizard()
    {
        super(true);

        welcomePanel = new WelcomeFirstStartPanel();
        addPage(new ThemisFxWizardPage("Willkommen",welcomePanel));

        licensePanel = new LicenseActivationPanel();
        addPage(new ThemisFxWizardPage("Lizenz",licensePanel));

        rootFolderPanel = new RootFolderPanel();
        addPage(new ThemisFxWizardPage("Stammverzeichnis",rootFolderPanel));

        templateFolderPanel = new TemplateFolderPanel();
        addPage(new ThemisFxWizardPage("Projektvorlagen",templateFolderPanel));

        logoPanel = new SystemLogoPanel();
        addPage(new ThemisFxWizardPage("Logo",logoPanel));

        serverCodePanel = new ServerCodePanel();
        addPage(new ThemisFxWizardPage("THEMIS Server",serverCodePanel));

        addApplyButton("Übernehmen");
        addCancelButton("Abbrechen");

        initialise();
    }

    @Override
    public boolean apply()
    {
        return super.apply();
    }

    @Override
    public Dimension getPanelMinimumSize()
    {
        // Fixed minimum of 600 by 400 pixels for the whole wizard, while each setup panel reports
        // a zero-size Dimension of its own.
        return new Dimension(600, 400);
    }

}

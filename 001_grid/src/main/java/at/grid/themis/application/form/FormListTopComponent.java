/*
 * Dockable window that hosts the form list panel and fills it only when a project is open. The
 * constructor logs start and end, sets the title and tooltip from the package bundle, and places
 * the panel in the centre; opening the window then asks the panel to load its content.
 */
package at.grid.themis.application.form;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.BorderLayout;
import java.util.Properties;
import java.util.ResourceBundle;

import org.openide.windows.TopComponent;

/**
 * Top component which displays the list of forms.
 */
@TopComponent.Description(
        preferredID = "FormListTopComponent",
persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class FormListTopComponent extends TopComponent {
    
    private final ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/form/Bundle");
    private FormListPanel panel;
    
    public FormListTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        initComponents();
        setName(ResourceBundle.getBundle("at/grid/themis/application/form/Bundle").getString("CTL_FormListTopComponent"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/form/Bundle").getString("HINT_FormListTopComponent"));
        // Users may close this window.
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.FALSE);
        panel = new FormListPanel(this,false);
        this.add(panel, BorderLayout.CENTER);
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // BorderLayout lets the panel added in the constructor fill the whole window.
        setLayout(new java.awt.BorderLayout());
    }

    @Override
    public void componentOpened() {
        // Checked on every opening, so with no open project the panel is left as it was and is not
        // initialised.
        if(ThemisApplication.getInstance().getProject().isOpen()){
            panel.initialize();
        }
    }
    
    @Override
    public void componentClosed() {
    }
    
    void writeProperties(Properties p) {
        // Only a fixed version marker is written to the saved window state.
        p.setProperty("version", "1.0");
    }
    
    void readProperties(Properties p) {
        p.getProperty("version");
    }
}

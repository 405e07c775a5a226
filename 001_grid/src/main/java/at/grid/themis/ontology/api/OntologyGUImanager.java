/*
 * Builds the main window title from the product version, a license label and the open project's
 * folder name, all read from the application given to the constructor.
 */
package at.grid.themis.ontology.api;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

public class OntologyGUImanager {
    
    
    ThemisApplication app;
    
    public OntologyGUImanager(ThemisApplication application) {
        this.app = application;
    }

    public void setTitle() {
    }
    
    public final String getWindowTitle() {
        
        String versioninfo = "THEMIS "+ThemisProject.VERSION;
        String licenseinfo = "";
        
        // The license checks run in a fixed order: no license first, then viewer, then special
        // edition, which shows the license's own edition name instead of a localized resource
        // text; anything else counts as professional.
        if (ThemisLicense.noLicense(app)) {
            licenseinfo = app.getProject().getResourceText("license.nolicense", app.getLocale());
        } else {
            if(ThemisLicense.isViewer(app)) {
                licenseinfo = app.getProject().getResourceText("license.viewer", app.getLocale());
            } else {
                 if (ThemisLicense.isSpecialApplication(app)) {
                    licenseinfo = app.getLicense().getProductEdition();
                } else {
                    licenseinfo = app.getProject().getResourceText("license.professional", app.getLocale());
                }
            }
        }
        
        String frametitle;
        
        
        // With a project folder named "demo" this gives "THEMIS <version> (<license>) - <project
        // label> 'demo'"; with no open project, only the localized no-project text follows the
        // dash.
        if (app.isProjectOpen()) {      
            frametitle = versioninfo+" ("+licenseinfo+") - "+app.getProject().getResourceText("app.core.window.project", app.getLocale())+" '"+app.getProject().getProjectFolder().getName()+"'";
        } else {
            frametitle = versioninfo+" ("+licenseinfo+") - "+app.getProject().getResourceText("app.core.window.no-project", app.getLocale());
        }
        
        return frametitle;
    }
    
    
    
}

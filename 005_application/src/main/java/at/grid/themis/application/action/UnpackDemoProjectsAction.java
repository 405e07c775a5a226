/*
 * Opens the panel for choosing demo projects and other files when the action fires, unless the
 * license denies actions to a viewer. The panel is built with a fixed title and shown directly.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.demo.SelectDemoProjectFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class UnpackDemoProjectsAction implements ActionListener {
    
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();          
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");
    
    @Override
    public void actionPerformed(ActionEvent e) {      

        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();


        // A denied viewer gets no panel; the method just returns.
        if (ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }
        SelectDemoProjectFxPanel panel = new SelectDemoProjectFxPanel("THEMIS Vorlagen und andere Dateien");
        panel.show();
        
    }

}

/*
 * Ribbon action that opens the support explorer window. Both the static factory and the public
 * constructor create a fresh instance each time.
 */
package at.grid.themis.application.support.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.DefaultRibbonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Shows the Support Explorer
 */
public final class ViewSupportAction extends DefaultRibbonAction {
    
    /**
     * Creates a new instance.
     */
    public static ViewSupportAction getSupportInstance() { return new ViewSupportAction();}

    /**
     * Constructor.
     */
    public ViewSupportAction() {
        // The label key and question-mark icon are passed to DefaultRibbonAction with the "TOP"
        // size.
        super(ResourceBundle.getBundle("at/grid/themis/application/support/action/Bundle"), 
                "CTL_ViewSupportAction", 
                "at/grid/themis/application/media/question-mark.gif",
                "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The window to open is chosen by the SUPPORT entry of ViewHelper.TC.
        ViewHelper.openExplorerTopComponent(ViewHelper.TC.SUPPORT);
    }
}

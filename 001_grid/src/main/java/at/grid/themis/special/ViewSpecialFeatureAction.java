/*
 * Ribbon action that opens the special-features view through ViewHelper. The constructor passes
 * DefaultRibbonAction the resource bundle, the label key, the icon path and "MEDIUM".
 */
package at.grid.themis.special;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewSpecialFeatureAction
extends DefaultRibbonAction
implements ActionListener {

    public ViewSpecialFeatureAction() {
        super(
                ResourceBundle.getBundle("at/grid/themis/special/Bundle"),
                "CTL_ViewSpecialFeatureAction",
                "at/grid/themis/special/media/special.gif",
                "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // If either license check denies the action, it returns without opening anything and
        // without any message.
        if(ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance()) ||
            ThemisLicense.isActionDeniedForBSbuch(ThemisApplication.getInstance())){
            return;
        }

        ViewHelper.showSpecialFeatures();
    }
}

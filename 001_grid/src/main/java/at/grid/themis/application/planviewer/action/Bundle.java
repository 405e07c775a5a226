/*
 * Looks up the localized text stored under key CTL_TestContextAction in this package's resource
 * bundle.
 */
package at.grid.themis.application.planviewer.action;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_TestContextAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_TestContextAction");
    }

    private Bundle() {
    }

}

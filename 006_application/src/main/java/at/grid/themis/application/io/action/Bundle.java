/*
 * Looks up the localized import-projects action label from this package's NbBundle resources.
 */
package at.grid.themis.application.io.action;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_ImportProjectsAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ImportProjectsAction");
    }

    private Bundle() {
    }

}

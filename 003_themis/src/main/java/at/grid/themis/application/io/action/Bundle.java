/*
 * Looks up the display names of the CSV export and import actions in this package's NetBeans
 * message bundle.
 */
package at.grid.themis.application.io.action;

import org.openide.util.NbBundle;

class Bundle {
    static String CTL_ExportCsvAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ExportCsvAction");
    }

    static String CTL_ImportCsvAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ImportCsvAction");
    }

    private Bundle() {
    }
}

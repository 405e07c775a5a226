/*
 * Static accessors that look up the localized labels for the CSV export, CSV import and project
 * import actions in this package's NetBeans message bundle.
 */
package at.grid.themis.application.io.action;

class Bundle {
    static String CTL_ExportCsvAction() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "CTL_ExportCsvAction");
    }
    static String CTL_ImportCsvAction() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "CTL_ImportCsvAction");
    }
    static String CTL_ImportProjectsAction() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "CTL_ImportProjectsAction");
    }
    private Bundle() {}
}

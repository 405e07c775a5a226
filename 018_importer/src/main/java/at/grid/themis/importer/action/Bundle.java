package at.grid.themis.importer.action;

import org.openide.util.NbBundle;

/**
 * An Internationalization Helper to the Bundle of this package.
 * Helps to get Strings out of the Bundle more easily.
 */
class Bundle {
    /**
     * Each method returns the text stored under the key of the same name in this package's Bundle.
     */
    static String CTL_ExportCsvAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ExportCsvAction");
    }
    static String CTL_ImportCsvAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ImportCsvAction");
    }

    private Bundle() {
    }
}

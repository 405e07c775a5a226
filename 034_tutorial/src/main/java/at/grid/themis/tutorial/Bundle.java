package at.grid.themis.tutorial;

import org.openide.util.NbBundle;

/**
 * Looks up texts by key in this package's resource bundle through NbBundle.
 */
class Bundle {
    static String CTL_SupportTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_SupportTopComponent");
    }
    static String HINT_SupportTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_SupportTopComponent");
    }
    private Bundle() {
    }
}

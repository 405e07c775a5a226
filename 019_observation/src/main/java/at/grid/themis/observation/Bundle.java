package at.grid.themis.observation;

import org.openide.util.NbBundle;

/**
 * Typed accessors for keys in this package's Bundle resource. Each key is looked up relative to
 * Bundle.class.
 */
class Bundle {
    static String CTL_TemplateTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_TemplateTopComponent");
    }

    static String HINT_TemplateTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_TemplateTopComponent");
    }

    private Bundle() {
    }
}

/*
 * Reads the support action and top-component texts by key from the Bundle resources next to this
 * class through NbBundle. The private constructor keeps the class from being instantiated.
 */
package at.grid.themis.application.support;

import org.openide.util.NbBundle;

class Bundle {
    static String CTL_SupportAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_SupportAction");
    }
    static String CTL_SupportTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_SupportTopComponent");
    }
    static String HINT_SupportTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_SupportTopComponent");
    }
    private Bundle() {
    }
}

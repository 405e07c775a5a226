/*
 * Static accessors that look up three localized messages of this package through NbBundle, each
 * keyed by the method's own name.
 */
package at.grid.themis.application.event;

import org.openide.util.NbBundle;

class Bundle {
    static String CTL_EventAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_EventAction");
    }

    static String CTL_EventTopComponent() {
        return NbBundle.getMessage(Bundle.class,
                "CTL_EventTopComponent");
    }

    static String HINT_EventTopComponent() {
        return NbBundle.getMessage(Bundle.class,
                "HINT_EventTopComponent");
    }

    /**
     * No instances can be created outside the class.
     */
    private Bundle() {
    }
}

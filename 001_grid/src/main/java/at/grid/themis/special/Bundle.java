/*
 * Looks up three localized strings by fixed key from this package's NetBeans resource bundle
 * through NbBundle.getMessage; the private constructor blocks instances.
 */
package at.grid.themis.special;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_SpecialFeatureAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_SpecialFeatureAction");
    }

    static String CTL_SpecialFeatureTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_SpecialFeatureTopComponent");
    }

    static String HINT_SpecialFeatureTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_SpecialFeatureTopComponent");
    }

    private Bundle() {
    }
}

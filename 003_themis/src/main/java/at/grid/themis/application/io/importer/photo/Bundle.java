/*
 * The names are resolved against Bundle.class's package, so the entries live in this package's
 * Bundle resource. The private constructor keeps the class to static use.
 */
package at.grid.themis.application.io.importer.photo;

import org.openide.util.NbBundle;

/**
 * Message lookups for this package. Each method returns the Bundle entry whose key matches its own
 * name.
 */
class Bundle {
    static String CTL_ImportPhotoTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_ImportPhotoTopComponent");
    }

    static String HINT_ImportPhotoTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_ImportPhotoTopComponent");
    }

    private Bundle() {
    }
}

/*
 * Looks up the email sync action's localized label through NbBundle; cannot be instantiated.
 */
package at.grid.themis.email;

class Bundle {

    static String CTL_EmailSyncAction() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "CTL_EmailSyncAction");
    }

    private Bundle() {
    }
}

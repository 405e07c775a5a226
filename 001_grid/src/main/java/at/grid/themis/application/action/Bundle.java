/*
 * Gives typed access to the localized text stored under key CTL_DoSomethingAction in this
 * package's message bundle.
 */
package at.grid.themis.application.action;

import org.openide.util.NbBundle;

// <editor-fold defaultstate="collapsed" desc="Generated Code">                        
class Bundle {
    static String CTL_DoSomethingAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_DoSomethingAction");
    }
    private Bundle() {}
}
// </editor-fold>

/*
 * Returns two localized strings, each looked up by a fixed key in this package's NetBeans message
 * bundle; the private constructor keeps the class from being instantiated.
 */
package at.grid.themis.special.kubus360;

import org.openide.util.NbBundle;

class Bundle
{

    static String CTL_LocationImportTopComponent()
    {
        return NbBundle.getMessage(Bundle.class, "CTL_LocationImportTopComponent");
    }

    static String HINT_LocationImportTopComponent()
    {
        return NbBundle.getMessage(Bundle.class, "HINT_LocationImportTopComponent");
    }

    private Bundle()
    {
    }
}

/*
 * Reports the fixed build number 1098 to the application through ModuleVersionInterface's
 * getBuildNumber.
 */
package at.grid.themis.importer;

import at.grid.themis.application.ModuleVersionInterface;

public class ModuleVersion implements ModuleVersionInterface {
    private int buildnumber = 1098;
    @Override
    public int getBuildNumber()
    {
        return buildnumber;
    }
}

/*
 * Reports the build number held in a private field, fixed at 1098, through ModuleVersionInterface.
 */
package at.grid.themis.special;

import at.grid.themis.application.ModuleVersionInterface;

public class ModuleVersion implements ModuleVersionInterface
{
    private int buildnumber = 1098;

    @Override
    public int getBuildNumber() {
        return buildnumber;
    }
    

}

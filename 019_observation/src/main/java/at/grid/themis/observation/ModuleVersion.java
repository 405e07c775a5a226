/*
 * Reports this module's fixed build number, 1098, through ModuleVersionInterface.
 */
package at.grid.themis.observation;

import at.grid.themis.application.ModuleVersionInterface;

public class ModuleVersion implements ModuleVersionInterface {
    private int buildnumber = 1098;
    public int getBuildNumber() { return buildnumber; }
}

/*
 * Reports a fixed build number for this module through ModuleVersionInterface.
 */
package at.grid.themis.config;

import at.grid.themis.application.ModuleVersionInterface;

public class ModuleVersion implements ModuleVersionInterface {
    private int buildnumber = 1098;
    public int getBuildNumber() {
        return buildnumber;
    }
}

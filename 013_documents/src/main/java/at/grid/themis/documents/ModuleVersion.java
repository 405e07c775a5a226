/*
 * Reports a fixed build number for this package through the application's version interface.
 */
package at.grid.themis.documents;

import at.grid.themis.application.ModuleVersionInterface;

public class ModuleVersion implements ModuleVersionInterface {
    private int buildnumber = 1098;

    public int getBuildNumber() {
        return this.buildnumber;
    }
}

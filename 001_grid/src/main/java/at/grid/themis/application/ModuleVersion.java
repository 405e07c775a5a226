package at.grid.themis.application;

/**
 *  Das ist die Klasse für das Versionsmodul der Themis Software.
 */
public class ModuleVersion implements ModuleVersionInterface {

    /**
     * Constant build number that getBuildNumber() returns unchanged.
     */
    private int buildnumber = 1098;

    @Override
    public int getBuildNumber() {
        return buildnumber;
    }
}

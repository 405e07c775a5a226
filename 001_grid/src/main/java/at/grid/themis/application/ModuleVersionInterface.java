package at.grid.themis.application;

/**
 * Interface to get Module Versions by descendants
 *
 *
 */
public interface ModuleVersionInterface {

    /**
     * @return the buildnumber
     */
    public abstract int getBuildNumber();
}

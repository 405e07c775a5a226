package at.grid.themis.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * This class manages all the modul versions. It acts as a central point
 * for finding out all the versions from modules.
 *
 *
 */
public class ModuleVersionManager {

    /**
     * Keyed by module name. Registering an existing name replaces the earlier module.
     */
    HashMap<String, ModuleVersionInterface> modules = new HashMap<String, ModuleVersionInterface>();

    /**
     * Register a Module and its version to the manager.
     * 
     * @param name Name of the module
     * @param module Implementation of the Module Version Interface
     *
     */
    public void register(String name, ModuleVersionInterface module) {
        modules.put(name, module);
    }

    /**
     * Get the version from a module. If 0 is returned
     * the version was not found.
     * 
     * @param name Name of the module
     * @return Version of the module
     *
     */
    public int getModuleVersion(String name) {
        // Unknown names yield 0, so a module whose build number is itself 0 cannot be told apart
        // from a missing one.
        ModuleVersionInterface module = modules.get(name);
        if (module == null) {
            return 0;
        }

        return module.getBuildNumber();
    }

    /**
     * Returns all the names of the registered modules in alphabetical order.
     * 
     * @return List of module names
     *
     */
    public ArrayList<String> getModuleNames() {
        // A new list is returned, so callers may change it without touching the registry. Sorting
        // is case-sensitive ("Zeta" before "alpha"), and a registered null name would make the
        // sort throw NullPointerException.
        ArrayList<String> result = new ArrayList<String>();
        result.addAll(modules.keySet());
        Collections.sort(result);
        return result;
    }
}

/*
 * Registers this package's build number with the application's module version manager each time
 * the platform restores the module.
 */
package at.grid.themis.documents;

import at.grid.themis.application.THEMIS;

import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {
    public static boolean ask = true;

    @Override
    public void restored() {
        THEMIS.getModuleVersionManager().register(Installer.class.getPackage().getName(), new ModuleVersion());
    }
}

/*
 * Checks that an application data folder given through the static setAppData flag, with no
 * config.properties in the working directory, resolves to its THEMIS subfolder and keeps that
 * value after a later doKeepLocalData call. The finally block sets "system" again because the
 * setting is static and would otherwise carry into later tests in the same JVM.
 */
package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start flags / app data folder of OntologyFileAccessImpl (no config.properties in the working directory). */
class OntologyFileAccessImplTest {

    @Test
    void appDataSetByCommandStaysWithoutConfigFile(@TempDir File tmp) {
        try {
            OntologyFileAccessImpl.setAppData(tmp.getAbsolutePath());
            OntologyFileAccessImpl fa = new OntologyFileAccessImpl();
            assertEquals(new File(tmp, "THEMIS"), fa.getApplicationDataFolder());
            // a flag getter must not reset the folder to the "system" default
            OntologyFileAccessImpl.doKeepLocalData();
            assertEquals(new File(tmp, "THEMIS"), fa.getApplicationDataFolder());
        } finally {
            OntologyFileAccessImpl.setAppData("system");
        }
    }
}

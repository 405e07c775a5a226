/*
 * Checks that reading setup.properties from the working folder rewrites the heap option in
 * etc/themis.conf. The test copies the shipped themis.conf from the neighbouring application
 * module into etc/ and writes system.ram=1536. It then calls Installer.readSetupConfig and expects
 * -J-Xmx1536m in place of -J-Xmx2048m, plus exactly one dialog message.
 */
package at.grid.themis.application;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** setup.properties in the working folder, read at start: system.ram sets the heap in the shipped etc/themis.conf. */
class SetupConfigTest {

    @Test
    void ramSettingRewritesTheHeapOfTheShippedConf(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // These paths are relative, so they resolve against the process working directory, not the
        // temp folder. The finally block removes everything the test creates there.
        Path conf = Path.of("etc/themis.conf");
        Files.createDirectories(conf.getParent());
        Files.copy(Path.of("../application/src/main/resources/themis.conf"), conf, StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Path.of("setup.properties"), "system.ram=1536\n");
        try {
            Installer.readSetupConfig();
            String s = Files.readString(conf);
            assertTrue(s.contains("-J-Xmx1536m") && !s.contains("-J-Xmx2048m"), s);
            assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
        } finally {
            // The conf file goes first because the etc folder can only be deleted once it is
            // empty. Every setup*.properties file in the working folder is removed, not just the
            // one written here.
            Files.delete(conf);
            Files.delete(conf.getParent());
            for (File f : new File(".").listFiles((d, n) -> n.startsWith("setup") && n.endsWith(".properties"))) {
                Files.delete(f.toPath());
            }
        }
    }
}

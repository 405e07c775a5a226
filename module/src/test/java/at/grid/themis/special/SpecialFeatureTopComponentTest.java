/*
 * Opens the special-feature window on the Swing event thread under different licence levels and
 * client ids and checks which panel it holds. With an APP licence no client panel appears. With a
 * FULL licence each listed client id yields its own panel type, and an unmapped id shows only the
 * label saying no special function is available. Each test first sets up the data folder and an
 * open project.
 */
package at.grid.themis.special;

import static at.grid.themis.special.PanelTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.bellinger.BellingerPanel;
import at.grid.themis.special.endress.EndressPanel;
import at.grid.themis.special.ibs.IbsPanel;
import at.grid.themis.special.kaefer.KaeferPanel;
import at.grid.themis.special.kempenkrause.KempenKrausePanel;
import at.grid.themis.special.kristlseibt.KristlSeibtPanel;
import at.grid.themis.special.lippmann.LippmannPanel;
import at.grid.themis.special.oehmke.OehmkePanel;
import at.grid.themis.special.oking.OkIngPanel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The special-feature window (needs a display): a panel only with a full licence, picked by the licence's client. */
class SpecialFeatureTopComponentTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    static SpecialFeatureTopComponent open() throws Exception {
        // The window is created on the event thread and handed out through a one-element array;
        // invokeAndWait returns only after the constructor has run.
        SpecialFeatureTopComponent[] tc = new SpecialFeatureTopComponent[1];
        SwingUtilities.invokeAndWait(() -> tc[0] = new SpecialFeatureTopComponent());
        return tc[0];
    }

    /** The first component of the type in the window, or null. */
    static boolean hasText(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && text.equals(((JLabel) child).getText())) return true;
            if (child instanceof Container && hasText((Container) child, text)) return true;
        }
        return false;
    }

    @Test
    void clientPanelShownOnlyWithFullLicence() throws Exception {
        TestProjects.useDataFolder(tmp);
        // A FULL licence is set before the project is created; the licence is changed afterwards
        // on the same open project.
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");

        // setLicence returns the licence object, and the client id set in its details is read when
        // the next window is built.
        ThemisLicense lic = TestProjects.setLicence(LicenseLevel.APP);
        lic.getLicenseDetails().setClientID(45925);
        // With the APP level the same client id gives no panel, so the level is checked in
        // addition to the id.
        assertNull(find(open(), LippmannPanel.class));

        lic = TestProjects.setLicence(LicenseLevel.FULL);
        lic.getLicenseDetails().setClientID(45925);
        assertNotNull(find(open(), LippmannPanel.class));
        lic.getLicenseDetails().setClientID(42579);
        assertNotNull(find(open(), KempenKrausePanel.class));

        lic.getLicenseDetails().setClientID(12345);
        // A new window is opened after each change because the panel is chosen when the window is
        // built.
        SpecialFeatureTopComponent tc = open();
        assertNull(find(tc, KempenKrausePanel.class));
        assertEquals(true, hasText(tc, "Keine Spezialfunktion verfügbar!"));
    }

    @Test
    void eachClientOfTheLicenceGetsItsOwnPanel() throws Exception {
        TestProjects.useDataFolder(tmp);
        ThemisLicense lic = TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");

        // Each row pairs a client id with the panel class expected for it; the ids are used as
        // given.
        Object[][] clients = {
            {33140, KaeferPanel.class}, {52920, BellingerPanel.class}, {28934, OehmkePanel.class},
            {36268, EndressPanel.class}, {78842, OkIngPanel.class}, {28716, IbsPanel.class},
            {74639, KristlSeibtPanel.class}};
        for (Object[] client : clients) {
            lic.getLicenseDetails().setClientID((Integer) client[0]);
            SpecialFeatureTopComponent tc = open();
            // The class is used as the assertion message so that a failing row can be identified.
            assertNotNull(find(tc, (Class<?>) client[1]), client[1].toString());
            // A found panel also means the fallback label must be absent.
            assertEquals(false, hasText(tc, "Keine Spezialfunktion verfügbar!"));
        }
    }
}

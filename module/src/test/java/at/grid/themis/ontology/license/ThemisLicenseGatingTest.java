/*
 * Checks, for each licence level, which gated actions ThemisLicense refuses and which messages it
 * shows, with ScriptedDialogs recording every message in order. Each test first sets the level
 * through TestProjects, then calls the static checks. Messages are compared as resource texts
 * resolved in the app's locale, except the floating licence error, which is recorded as its key.
 * Two further tests point a full licence at a floating server address where the check fails, and
 * check the start-time guard against a clock set back.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Licence gating of actions per licence level, and the floating licence the stand-in server refuses. */
class ThemisLicenseGatingTest {

    ThemisApplication app;
    ScriptedDialogs dialogs;

    /**
     * No project is created; text() still reads resources through app.getProject().
     */
    @BeforeEach
    void setUp(@TempDir File tmp) throws Exception {
        app = TestProjects.useDataFolder(tmp);
        dialogs = ScriptedDialogs.install();
    }

    /**
     * Resolves a resource key the way the gated checks word their messages, so the expected lists
     * compare the same strings.
     */
    private String text(String key) {
        return app.getProject().getResourceText(key, app.getLocale());
    }

    @Test
    void withoutLicenceEveryGatedActionIsDeniedWithItsMessage() {
        // With no licence every check refuses: the three licence checks with the no-licence text
        // and the project check with the no-project text, recorded in call order.
        TestProjects.setLicence(LicenseLevel.NONE);
        assertTrue(ThemisLicense.isActionDeniedForViewer(app));
        assertTrue(ThemisLicense.isActionDeniedForBSbuch(app));
        assertTrue(ThemisLicense.isActionLimitedForBSbuch(app, false, null));
        assertTrue(ThemisLicense.isActionDeniedForNoProject(app));
        assertEquals(List.of(text("license.no-license"), text("license.no-license"), text("license.no-license"),
                text("app.core.text.noproject")), dialogs.shown);
        assertTrue(ThemisLicense.isViewer(app));
        assertTrue(ThemisLicense.isLicenseLevelLessThan(LicenseLevel.APP));
    }

    @Test
    void appLicenceIsRefusedOnlyWhereTheCodeLimitsIt() {
        // APP passes the viewer check, fails the BSbuch check, and is limited only when the second
        // argument is true; each refusal adds one not-for-bsbuch message.
        TestProjects.setLicence(LicenseLevel.APP);
        assertFalse(ThemisLicense.isActionDeniedForViewer(app));
        assertTrue(ThemisLicense.isActionDeniedForBSbuch(app));
        assertFalse(ThemisLicense.isActionLimitedForBSbuch(app, false, null));
        assertTrue(ThemisLicense.isActionLimitedForBSbuch(app, true, null));
        assertEquals(List.of(text("license.not-for-bsbuch"), text("license.not-for-bsbuch")), dialogs.shown);
        assertTrue(ThemisLicense.isLicenseLevelAtLeast(LicenseLevel.APP));
        assertFalse(ThemisLicense.isLicenseLevelAtLeast(LicenseLevel.FULL));
        assertTrue(ThemisLicense.isSpecialApplication(app));
    }

    @Test
    void fullLicencePassesEveryCheck() {
        // FULL refuses nothing and so shows no message.
        TestProjects.setLicence(LicenseLevel.FULL);
        assertFalse(ThemisLicense.isActionDeniedForViewer(app));
        assertFalse(ThemisLicense.isActionDeniedForBSbuch(app));
        assertFalse(ThemisLicense.isActionLimitedForBSbuch(app, true, null));
        assertTrue(dialogs.shown.isEmpty());
        assertTrue(ThemisLicense.isProfessional(app));
    }

    @Test
    void refusedFloatingLicenceLeavesNoLicenceAndSaysSo() {
        ThemisLicense lic = TestProjects.setLicence(LicenseLevel.FULL);
        // The port is read from the part after the colon: 16090.
        lic.setFloatingServer("127.0.0.1:16090");
        try {
            assertTrue(lic.isFloatingLicense());
            assertEquals(16090, lic.getFloatingServerPort());
            // The failed check takes the licence away and shows the error key as it is; the viewer
            // check then refuses as well.
            assertFalse(lic.checkFloatingLicense());
            assertFalse(lic.hasLicense());
            assertEquals(List.of("license.error.floating-server-no-connection"), dialogs.shown);
            assertTrue(ThemisLicense.isActionDeniedForViewer(app));
        } finally {
            // Cleared even when an assertion fails, so the floating setting does not outlive the
            // test.
            lic.setFloatingServer(null);
        }
    }

    @Test
    void unlicensedStartFindsNoClientAndAClockSetBackIsCaught() {
        TestProjects.setLicence(LicenseLevel.NONE);
        assertFalse(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT));
        // With a client code passed in, the comparison holds even without a licence, unlike the
        // call without one.
        assertTrue(LicenseUtils.isClientEquals("1097", LicenseUtils.Client.GRID_IT), "a client code given by the user still counts");
        long now = System.currentTimeMillis();
        // The current time is accepted; after the refusal below, a time one second ahead is
        // accepted again.
        assertTrue(app.checkLastSystemStartTime(BigInteger.valueOf(now)));
        // the start removes the licence when the clock is before the last recorded start
        assertFalse(app.checkLastSystemStartTime(BigInteger.valueOf(now - 24L * 3600 * 1000)));
        assertTrue(app.checkLastSystemStartTime(BigInteger.valueOf(System.currentTimeMillis() + 1000)));
    }
}

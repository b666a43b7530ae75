/*
 * Builds a MockupsLicenseManager from stub host services around a bandana file in a per-test
 * temporary directory. It then checks four licence outcomes: a fresh trial, a trial past its
 * length, the disabling key and a development host. Tests that need stored state write it with one
 * manager and check it with a second manager built on the same bandana store, so the result comes
 * from storage and not from memory.
 */
package com.torrovel.confluence.plugins.mockups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.bandana.StubBandanaManager;
import com.atlassian.confluence.license.StubLicenseService;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.StubApplicationProperties;
import com.atlassian.upm.api.license.StubPluginLicenseManager;
import com.atlassian.user.StubGroupManager;
import com.atlassian.user.User;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MockupsLicenseManagerTest {
    /**
     * The User interface is met by a lambda that returns the name alice.
     */
    private static final User USER = () -> "alice";

    @TempDir
    File home;

    private BandanaManager bandana() {
        return new StubBandanaManager(new File(home, "bandana.properties"));
    }

    /**
     * The base URL is the only input that differs between the tests. devHostLicenceRefuses passes
     * a localhost URL and expects an installed Marketplace licence that refuses editing, while the
     * others pass 127.0.0.1.
     */
    private MockupsLicenseManager licenseManager(BandanaManager bandana, String baseUrl) {
        StubApplicationProperties appProps = new StubApplicationProperties(baseUrl);
        MockupsMPLicenseManager mpLicenseManager = new MockupsMPLicenseManager(
                new StubPluginLicenseManager("com.torrovel.confluence.plugins.mockups"), appProps);
        return new MockupsLicenseManager(mpLicenseManager, new StubLicenseService(), bandana,
                new StubGroupManager(Collections.emptyMap()), appProps);
    }

    /**
     * Runs after every test, so the localhost test cannot leave the refusing dev-host licence
     * active for the tests that follow, whatever their order.
     */
    @AfterEach
    void leaveStubMode() throws Exception {
        // MockupsMPLicenseManager keeps the dev-host mode in a static field
        Field useStub = MockupsMPLicenseManager.class.getDeclaredField("_useStub");
        useStub.setAccessible(true);
        useStub.set(null, false);
    }

    @Test
    void freshInstallIsATrialInWhichEveryoneMayEdit() {
        MockupsLicenseManager lm = licenseManager(bandana(), "http://127.0.0.1/confluence");
        assertTrue(lm.isTrial());
        assertEquals(MockupsLicenseManager.EVERYONE, lm.whoCanSeeEditLink());
        assertTrue(lm.canAddOrEdit(USER));
        assertEquals("", lm.getLicenceMessage(USER));
    }

    @Test
    void refusesOnceTheTrialIsOver30DaysOld() {
        BandanaManager bandana = bandana();
        // Called only for its side effect: it stores the trial start date in bandana as the string
        // form of a long, which the next line parses.
        licenseManager(bandana, "http://127.0.0.1/confluence").getTorrovelStartDate();
        long started = Long.parseLong((String) bandana.getValue(new ConfluenceBandanaContext(), MockupsLicenseManager.TRIAL_START_DATE));
        // Moves the start back by thirty days plus one hour, so the trial is just past its limit
        // however long the test takes to run.
        bandana.setValue(new ConfluenceBandanaContext(), MockupsLicenseManager.TRIAL_START_DATE,
                "" + (started - MockupsLicenseManager.THIRTY_DAYS - MockupsLicenseManager.ONE_HOUR));

        MockupsLicenseManager lm = licenseManager(bandana, "http://127.0.0.1/confluence");
        assertTrue(lm.isTorrovelKeyTrialExpired());
        assertFalse(lm.canAddOrEdit(USER));
    }

    @Test
    void refusesWithTheDisablingKey() {
        BandanaManager bandana = bandana();
        // The disabling key is saved through one manager and checked by a fresh one, which shows
        // that the key is read back from bandana.
        licenseManager(bandana, "http://127.0.0.1/confluence")
                .saveKeyInfo(new MockupsKeyInfoDescriptor("Example Co", MockupsLicenseManager.DISABLEKEY));

        MockupsLicenseManager lm = licenseManager(bandana, "http://127.0.0.1/confluence");
        assertTrue(lm.isDisabledByKey());
        assertFalse(lm.canAddOrEdit(USER));
    }

    @Test
    void devHostLicenceRefuses() {
        MockupsLicenseManager lm = licenseManager(bandana(), "http://localhost/confluence");
        assertTrue(lm.isMarketplaceLicenseInstalled());
        assertFalse(lm.canAddOrEdit(USER));
        assertFalse(lm.getLicenceMessage(USER).isEmpty());
    }
}

package examplehost;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.torrovel.confluence.plugins.mockups.MockupsLicenseManager;
import org.junit.jupiter.api.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Its own host: the licence manager keeps the trial start once read, so it is moved back before the first request. */
class MacroTrialOverTest {
    @Test
    void afterTheTrialTheItemsHideAndTheMacroShowsTheLicenceMessage() throws Exception {
        try (HostRunner h = new HostRunner()) {
            h.host.get(BandanaManager.class).setValue(new ConfluenceBandanaContext(), MockupsLicenseManager.TRIAL_START_DATE,
                    Long.toString(System.currentTimeMillis() - MockupsLicenseManager.THIRTY_DAYS - MockupsLicenseManager.ONE_HOUR));
            MacroTest.pages(h);
            String body = h.get("alice", MacroTest.VIEW + "2001").body();
            assertFalse(body.contains("id=\"mockups-insert-menu\"") || body.contains("id=\"mockups-blueprint\""), body);
            assertTrue(body.contains("&lic=inactive&") && body.contains("&hasPermission=false&"), body);
            assertTrue(URLDecoder.decode(body.replaceAll("(?s).*licenseMessage=([^\"&]*).*", "$1"), StandardCharsets.UTF_8)
                    .startsWith("It looks like your trial has expired."), body);
            String legacy = h.get("alice", MacroTest.VIEW + "1002").body();
            assertTrue(legacy.contains("<b>EVALUATION LICENSE EXPIRED</b>"), legacy);
        }
    }
}

/*
 * Checks ConfigManager's kept instance and its URL filters against a fixed JSON config.
 * getInstance with text parses and keeps a config, and with null it returns the kept one. With
 * text that is not JSON it returns null but leaves the earlier config kept. isBadPath matches a
 * listed entry in the URL path only, and isBadDomain matches a listed host or any subdomain of it.
 */
package nortalia.cloud.muzzzapp.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest extends StandInTest {
    private static final String CONFIG = "{\"source\": \"https://site.example/app/\","
            + " \"bad_paths\": [\"/ads/\"], \"bad_domains\": [\"tracker.example\"]}";

    @Test
    public void nullGivesTheKeptConfigAndAStringThatDoesNotParseKeepsIt() {
        ConfigManager config = ConfigManager.getInstance(CONFIG);
        assertSame(config, ConfigManager.getInstance(null));
        assertNull(ConfigManager.getInstance("<html>502 Bad Gateway</html>"));
        assertSame(config, ConfigManager.getInstance(null));
        assertEquals("https://site.example/app/", config.getSource());
        assertFalse(config.isNeedToUpdateApplication());
    }

    @Test
    public void badPathsMatchThePathAndBadDomainsTheHostAndItsSubdomains() {
        ConfigManager config = ConfigManager.getInstance(CONFIG);
        assertTrue(config.isBadPath("https://site.example/ads/top.js?x=1"));
        // The listed path inside the query string does not count as a path match.
        assertFalse(config.isBadPath("https://site.example/app/?q=/ads/"));
        // A host whose name resembles a listed path is not a path match.
        assertFalse(config.isBadPath("https://ads.example/banner.js"));
        assertTrue(config.isBadDomain("https://tracker.example/p.gif"));
        assertTrue(config.isBadDomain("https://eu.tracker.example/p.gif"));
        // A host that merely ends with the listed name, without a dot before it, is not a
        // subdomain.
        assertFalse(config.isBadDomain("https://nottracker.example/p.gif"));
        // The listed domain appearing only in the path is not the host.
        assertFalse(config.isBadDomain("https://site.example/tracker.example"));
    }
}

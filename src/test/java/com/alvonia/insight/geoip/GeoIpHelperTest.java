/*
 * Checks the GeoIpHelper singleton against a local GeoIP stub. A lookup while the stub runs
 * succeeds and is cached for that Wi-Fi network. After the stub stops, the cached network still
 * answers. Another network gets an unsuccessful result rather than an exception, whether or not a
 * lookup is asked for.
 */
package com.alvonia.insight.geoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvonia.insight.data.IspInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.stubs.GeoIpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoIpHelperTest {

    @Test
    public void lookupIsCachedPerNetworkAndFailsSoftWithoutServer() throws Exception {
        WifiInfo home = new WifiInfo();
        home.WifiSSID = "home";
        WifiInfo office = new WifiInfo();
        office.WifiSSID = "office";
        GeoIpServer server = GeoIpServer.start(GeoIpServer.PORT);
        IspInfo looked;
        try {
            looked = GeoIpHelper.getInstance().getCachedIspInfo(home, true);
        } finally {
            server.stop();
        }
        assertTrue(looked.SuccessfulIspLookup);
        assertEquals("127.0.0.1", looked.IspIpAddress);
        assertEquals("Loopback network", looked.IspName);

        // The server is stopped, so this address can only come from the entry cached above for
        // "home".
        assertEquals("127.0.0.1", GeoIpHelper.getInstance().getCachedIspInfo(home, false).IspIpAddress);
        assertFalse(GeoIpHelper.getInstance().getCachedIspInfo(office, false).SuccessfulIspLookup);
        assertFalse(GeoIpHelper.getInstance().getCachedIspInfo(office, true).SuccessfulIspLookup);
    }
}

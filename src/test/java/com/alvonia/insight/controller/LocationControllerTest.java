/*
 * Runs LocationController in RailNet mode against a local portal stub that serves a fixed position
 * and trip. It checks that the controller's last location takes the stub's coordinates. It also
 * checks that the provider's asynchronous trip lookup returns the stub's final station. Listening
 * and the stub are both stopped in finally, so a failed assertion does not leave the port bound.
 */
package com.alvonia.insight.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvonia.insight.data.DbIceTripInfo;
import com.alvonia.insight.location.DbRailNetLocationProvider;
import com.alvonia.insight.location.IAsyncIceTripInfoResult;
import com.alvonia.stubs.RailNetPortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationControllerTest {

    @Test
    public void railNetModeTakesTheTrainPortalsPositionAndTrip() throws Exception {
        RailNetPortalServer portal = RailNetPortalServer.start(RailNetPortalServer.PORT, 50.5, 9.25, "599", "ICE", "Berlin Hbf");
        LocationController locationController = new LocationController(RuntimeEnvironment.getApplication());
        try {
            locationController.startListening(LocationController.ProviderMode.RailNet);
            // Polls at most 100 times with 20 ms sleeps, about two seconds, while latitude is
            // still 0. It idles the main looper each round so that callbacks posted there run.
            for (int i = 0; i < 100 && locationController.getLastLocationInfo().LocationLatitude == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Capacity one: the callback hands its single result across threads, and poll waits up
            // to five seconds. A timeout returns null, which fails the test at the field access.
            final ArrayBlockingQueue<DbIceTripInfo> trip = new ArrayBlockingQueue<DbIceTripInfo>(1);
            new DbRailNetLocationProvider().asyncGetDbIceTripInfo(new IAsyncIceTripInfoResult() {
                @Override
                public void onAsyncIceTripInfo(DbIceTripInfo tripInfo) {
                    trip.add(tripInfo);
                }
            });
            assertEquals("Berlin Hbf", trip.poll(5, TimeUnit.SECONDS).FinalStationName);
        } finally {
            locationController.stopListening();
            portal.stop();
        }
        // Read after stopListening, so the last location must survive stopping.
        assertEquals(50.5, locationController.getLastLocationInfo().LocationLatitude, 1e-6);
        assertEquals(9.25, locationController.getLastLocationInfo().LocationLongitude, 1e-6);
    }
}

/*
 * Feeds NetworkFeedbackManager two traceroute steps, one with no hop and one with a loopback hop.
 * It checks that ending the engine leaves a route holding only the answered step.
 */
package com.alvonia.insight.manager;

import static org.junit.Assert.assertEquals;

import com.alvonia.speedtestengine.enums.EngineState;
import com.alvonia.speedtestengine.util.Hop;
import com.alvonia.speedtestengine.util.TracerouteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkFeedbackManagerTest {

    @Test
    public void tracerouteStepsWithoutHopsAreLeftOut() {
        NetworkFeedbackManager manager = new NetworkFeedbackManager(RuntimeEnvironment.getApplication(), "P3_NETWORK_FEEDBACK");
        manager.startFeedback();
        TracerouteMessage empty = new TracerouteMessage();
        empty.tracerouteElement.hopNumber = 1;
        manager.reportTracerouteResult(null, empty);
        TracerouteMessage answered = new TracerouteMessage();
        answered.tracerouteElement.hopNumber = 2;
        answered.tracerouteElement.hops.add(new Hop("127.0.0.1", 0.1));
        manager.reportTracerouteResult(null, answered);
        // END closes the feedback; the result is read only after it.
        manager.engineStateChanged(EngineState.END);

        assertEquals(1, manager.getResult().TraceRoute.Route.length);
        // Route entries keep their step's hop number, so index 0 holds step 2, not step 1.
        assertEquals(2, manager.getResult().TraceRoute.Route[0].Hop);
    }
}

/*
 * Checks that a backend request whose reply comes later than its backend's timeout ends in a
 * single onResult call with the timeout status code and a null body, and no onFailure call. The
 * handler records each callback as a string. The request runs as a service, and the main looper is
 * then advanced one virtual second so the timeout fires.
 */
package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dynappserver.DynappServer;
import se.lanteno.dynapp.Screens;
import se.lanteno.dynapp.view.backend.ReturnType;

/** The backend service that lists, booking, dropdowns and the web bridge send their requests through. */
@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSlowBackendTimesOutWithTheTimeoutStatus() throws Exception {
        DynappServer server = Screens.startServer(tmp.getRoot());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Screens.launch();
            final List<String> got = new ArrayList<>();
            BackendRequestHandler handler = new BackendRequestHandler() {
                @Override
                public void onFailure(String error) {
                    got.add("failure " + error);
                }

                @Override
                public void onResult(int statusCode, String response) {
                    got.add(statusCode + " " + response);
                }
            };
            // Registering with the application ties the handler to the tag that is passed with the
            // request.
            handler.register(app);
            // The shipped backend "slow" gives up after a second.
            BackendHelper.get(app, "forms-sessions/s1?delay=3000", handler.getTag(), "slow", ReturnType.STRING);
            Screens.runServices();
            // The request asks the server to wait 3000 ms, so after one second only the timeout
            // can have answered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(List.of(BackendTimeoutHandler.TIMEOUT_STATUS_CODE + " null"), got);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}

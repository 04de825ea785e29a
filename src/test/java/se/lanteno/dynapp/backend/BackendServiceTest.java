package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.view.backend.Backend;
import se.lanteno.dynapp.view.backend.ReturnType;

@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {

    private static String slowUrl;
    private final Application context = RuntimeEnvironment.getApplication();
    private final CountDownLatch release = new CountDownLatch(1);
    private final Handler handler = new Handler();
    private HttpServer server;

    /** A backend of one second's timeout at a server that doesn't answer in time. */
    public static class SlowBackendService extends BackendService {
        @Override
        protected Backend getBackend(Intent intent) {
            return new Backend("{\"url\":\"" + slowUrl + "\",\"timeout\":1}", null);
        }
    }

    static class Handler extends BackendRequestHandler {
        final List<String> got = new ArrayList<>();

        @Override
        public void onFailure(String error) {
            got.add("failure " + error);
        }

        @Override
        public void onResult(int statusCode, String response) {
            got.add(statusCode + " " + response);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] answer = (exchange.getRequestMethod() + " " + path + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(path.endsWith("/new") ? 201 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/dynapp";
        slowUrl = base + "/";
        Files.write(new File(context.getFilesDir(), "dynapp.properties").toPath(),
                ("baseurl=" + base + "\napp=demo\ngroup=demo\nuser=u\npassword=p\n").getBytes());
        // The router is a process-wide singleton; drop one made by an earlier test's application.
        Field instance = BackendActionRouter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        handler.register(context);
    }

    @After
    public void tearDown() {
        handler.unregister(context);
        release.countDown();
        server.stop(0);
    }

    @Test
    public void getAndPostAnswersReachTheHandler() throws Exception {
        BackendHelper.get(context, "items", handler.getTag(), null, ReturnType.STRING);
        run(BackendService.class);
        BackendHelper.post(context, "new", new JSONObject("{\"a\":1}"), handler.getTag(), null, ReturnType.STRING);
        run(BackendService.class);
        assertEquals(List.of("200 GET /dynapp/apps/demo/entities/items ",
                "201 POST /dynapp/apps/demo/entities/new {\"a\":1}"), handler.got);
    }

    @Test
    public void timeoutReachesTheHandlerAsTimeoutStatus() throws Exception {
        BackendHelper.get(context, "slow", handler.getTag(), null, ReturnType.STRING);
        Robolectric.buildService(SlowBackendService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(BackendTimeoutHandler.TIMEOUT_STATUS_CODE + " null"), handler.got);
    }

    /** Runs the service for the intent BackendHelper started and waits for the broadcast. */
    private void run(Class<? extends Service> service) throws InterruptedException {
        int before = handler.got.size();
        Robolectric.buildService(service, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && handler.got.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Test rule that runs the app's services and screen under Robolectric and resets what they leave
 * behind. service() builds and creates one controller per class and keeps it, so start(),
 * restart() and the tests all reach the same instance. await() is the loop tests block on: it
 * passes every intent the app asked to start to start(), idles the main looper and checks a
 * condition, for up to ten seconds. listen() and serve() let tests see local broadcasts and answer
 * downloads. after() stops the server and clears the statics they touched, so each test begins
 * alike.
 */
package com.Fenvovex.ampunbangjago;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, which runs no service on its own: each intent that the app
 * starts a service with is handed to Robolectric.buildService (one live instance a class), and
 * AudioCacheService is what binding to it gives. Also an HTTP server on 127.0.0.1 for downloads.
 */
public class Host extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; an entry leaves only through restart(), which destroys it
     * first.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by every service class and pre-incremented, so the first start in a test gets id 1,
     * the second gets 2, whichever services they go to.
     */
    private int startId;
    private HttpServer server;
    // Requests the server has answered, and how long it waits before it answers
    volatile int hits;
    volatile int delayMillis;

    /**
     * The cast holds because the entry for a type is always the controller built from that same
     * type.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            ServiceController<T> controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            // Only AudioCacheService gets a binder registered, taken from the live instance; after
            // restart() this branch runs again and registers the new instance's binder.
            if (type == AudioCacheService.class)
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                        controller.get().onBind(null));
        }
        return (T) services.get(type).get();
    }

    // A new instance of the service in place of the live one
    <T extends Service> T restart(Class<T> type) {
        // A type that was never built makes remove() return null and this throws; destroying
        // before removal lets service() find no entry and build afresh.
        services.remove(type).destroy();
        return service(type);
    }

    // The launcher activity, with AudioCacheService ready for it to bind
    Audioplayer_1602086781_c4d326e2d0 launch() {
        service(AudioCacheService.class);
        return Robolectric.buildActivity(Audioplayer_1602086781_c4d326e2d0.class).setup().get();
    }

    void start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component whose class extends Service, or asSubclass
        // throws ClassCastException.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(type);
        services.get(type).withIntent(intent).startCommand(0, ++startId);
    }

    // Runs the started services and the main looper until the condition holds
    void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of ten seconds from entry.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // All queued start requests are drained first, so a service started by looper work in
            // one pass is started on the next.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric records a bindService as a start too
                if (!intent.filterEquals(new Intent(app, AudioCacheService.class)))
                    start(intent);
            }
            // Runs posted main-thread work, which is how local broadcasts and posted callbacks
            // reach the test.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // Checked after the condition, so a condition that turns true on the last pass still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    // Records the local broadcasts of these actions
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // A broadcast carrying the DEFAULT category still matches; one with no category matches
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    // Serves the body under the path with that status and content type; gives its URL
    String serve(String path, int status, String type, byte[] body) throws Exception {
        // One server per rule, started on first use; port 0 lets the OS pick a free port, read
        // back below.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            // Counted before the delay, so a test can see the hit while the answer is still
            // pending.
            hits++;
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is fixed to the body's size; an empty body gives 0, which this API takes
            // as a chunked reply.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    protected void after() {
        // stop(0) does not wait for exchanges still in progress.
        if (server != null)
            server.stop(0);
        // Connectivity is a static of the app's: the next test finds the network available
        new ConnectivityChecker().onReceive(app, new Intent());
        // The support library keeps one LocalBroadcastManager for good; tests start afresh
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}

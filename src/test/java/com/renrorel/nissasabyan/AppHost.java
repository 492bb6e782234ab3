/*
 * A test builds one host, names the services that get bound with bindable, and calls service to
 * share the very instance the screen will bind. After each screen action, deliver hands started
 * intents to those instances and idles the main looper; until repeats that while background work
 * finishes. Remote URLs reach serve's local server because HttpURLConnection obeys the proxy
 * properties, so close must run after each test to reset them.
 */
package com.renrorel.nissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Android system's part for the app's services under Robolectric, which by itself runs
 * no started service and binds to nothing: one instance per service class, created on first use,
 * its binder handed to bindService, started intents delivered to it. Also serves the remote
 * entries from a local server that the JVM's http proxy settings point at.
 */
final class AppHost {

    /**
     * Must equal the action on the screens' AudioService binding intent, or bindable's second
     * entry matches nothing.
     */
    static final String START = "com.renrorel.nissasabyan.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so binds and starts reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Bodies and content types are keyed by URL path alone; host and port are not part of the key.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();
    private HttpServer server;
    /**
     * Grows with each delivered start, so the first start gets 1.
     */
    private int startId;
    /** While set, the local server holds each answer until it counts down (10 s at most). */
    volatile CountDownLatch held;

    /**
     * Makes these services bindable, as the system binds them. Name a service before those that
     * bind it when they are created. Call before the screen starts.
     */
    @SafeVarargs
    final AppHost bindable(Class<? extends Service>... classes) {
        for (Class<? extends Service> type : classes) {
            // onBind runs once per class, and both intents below share that one binder.
            IBinder binder = service(type).onBind(new Intent(app, type));
            // Robolectric matches a binding by its intent: the plain one, and the START that the screens bind AudioService with.
            for (Intent bound : new Intent[] {new Intent(app, type), new Intent(START, null, app, type)})
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bound, new ComponentName(app, type), binder);
        }
        return this;
    }

    /** The one running instance of a service class. */
    <T extends Service> T service(Class<T> type) {
        // Creating runs the service's onCreate, on first use only.
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** Answers http://host/path with this body, through the proxy settings; the server starts on first use. */
    AppHost serve(String url, String contentType, byte[] body) throws IOException {
        String path = java.net.URI.create(url).getPath();
        bodies.put(path, body);
        types.put(path, contentType);
        if (server == null) {
            // Port 0 lets the system pick a free port; it is read back below for the proxy
            // setting.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // One handler serves every path: through a proxy the request line carries the full
            // URL, and getPath reduces it to the key used in serve.
            server.createContext("/", exchange -> {
                // The latch is read once per request, so a test can set or clear held without
                // affecting a request already waiting.
                CountDownLatch gate = held;
                try {
                    // await returns after 10 s even if nothing counts down, so a latch left set
                    // slows a test rather than hanging it.
                    if (gate != null) gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the answer is still sent.
                    Thread.currentThread().interrupt();
                }
                String requested = exchange.getRequestURI().getPath();
                byte[] answer = bodies.get(requested);
                if (answer == null) {
                    // -1 means no body at all, so an unknown path reads as a missing page.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", types.get(requested));
                    // The exact length is sent so the client reads the body to its end.
                    exchange.sendResponseHeaders(200, answer.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(answer);
                    }
                }
                // Closing the exchange ends this request; the try block above has already closed
                // the body.
                exchange.close();
            });
            server.start();
            // Set only when the server starts; later serve calls reuse it, and close clears both
            // properties.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        return this;
    }

    /** Delivers the intents started so far to their services and runs the main looper once. */
    void deliver() {
        Intent started;
        // Drains every intent started so far, including any a service starts while handling one.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The component's class name picks the instance; an unknown class fails the test.
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                // Robolectric lists a binding as a start; the system starts nothing for it.
                if (started.getAction() != null || started.getExtras() != null)
                    service.onStartCommand(started, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs everything posted to the main thread so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs services, the main looper and background work until the condition holds (10 s at most). */
    void until(String what, BooleanSupplier condition) {
        // 1000 rounds with a 10 ms sleep give background threads about 10 s in all.
        for (int i = 0; i < 1000; i++) {
            deliver();
            // Checked after each delivery, so a condition that already holds costs one round.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("never came: " + what);
    }

    /** Lays out the screen's track list, as a frame would, and gives it. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // An exact 480 by 2000 pixels, tall enough for the rows the tests reach; without layout,
        // findViewByPosition finds no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The laid-out row at this position of the screen's list. */
    static View row(Activity screen, int position) {
        // Gives null for a position that is not laid out.
        return list(screen).getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses the row and picks its context menu entry of this group. */
    void contextEntry(Activity screen, int position, int group) {
        contextEntry(screen, position, item -> item.getGroupId() == group, "group " + group);
    }

    /** Long-presses the row and picks its context menu entry with this title. */
    void contextEntryTitled(Activity screen, int position, int title) {
        String text = screen.getString(title);
        // contentEquals compares the title's text, whatever CharSequence type the menu holds.
        contextEntry(screen, position, item -> text.contentEquals(item.getTitle()), text);
    }

    private void contextEntry(Activity screen, int position, Predicate<MenuItem> wanted, String what) {
        // The menu is built off-screen: createContextMenu fills it as a long-press would, and
        // nothing is shown.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first matching entry is picked and handed to the screen as if tapped.
            if (wanted.test(menu.getItem(i))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + what + " on row " + position);
    }

    /** Waits until AudioCacheService has loaded the screen's cache file, which replaces its entries. */
    void awaitCacheLoaded() {
        // Scans every broadcast sent so far, so a LOADED sent before this call also counts.
        until("the cache file loaded", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.example.audioplayer.AudioCache.broadcast.LOADED".equals(sent.getAction())));
    }

    /** Releases a held answer, stops the local server and clears the proxy settings. */
    void close() {
        // Counting down first frees any handler still waiting, so stop need not wait for it.
        if (held != null) held.countDown();
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}

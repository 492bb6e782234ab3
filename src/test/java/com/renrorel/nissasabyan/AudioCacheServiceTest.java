/*
 * Tests AudioCacheService end to end under Robolectric. setUp starts a loopback HTTP server and
 * points the JVM's HTTP proxy properties at it, so the example URLs reach it. It also registers a
 * receiver for the cache's broadcasts and binds the service the way a screen does. Each test then
 * calls the bound service directly or starts it with an action intent. await runs any started
 * services and the main looper until the named broadcast shows up in heard. tearDown undoes the
 * proxy properties, the server and the receiver, so no test sees another's traffic.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import com.renrorel.nissasabyan.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * TONE is answered with AUDIO as audio/mpeg, while PAGE is answered with an HTML body, so the
     * service's handling of a non-audio answer can be checked.
     */
    private static final String TONE = "http://files.example.com/tone.mp3";
    private static final String PAGE = "http://files.example.com/page.mp3";
    /**
     * Returned for every path except /page.mp3, and compared byte for byte with the downloaded
     * file.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};
    /**
     * The receiver listens for this prefix followed by each of the seven names registered in
     * setUp.
     */
    private static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order; only the switchCache test clears it, so actions()
     * otherwise reports the whole test.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * One controller per service class name, seeded with the bound AudioCacheService so that
     * intents started later reach the same instance the test holds rather than a second one.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, read back for the proxy property; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Behind a proxy the request URI is absolute, but getPath still gives just the path,
            // so only /page.mp3 gets HTML and every other path, tone.mp3 included, gets AUDIO.
            boolean page = exchange.getRequestURI().getPath().equals("/page.mp3");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed length is sent up front so the client reads exactly the body's bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // These properties send every plain-HTTP URL connection in the JVM to the local server
        // whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(BROADCAST + name);
        app.registerReceiver(receiver, filter);

        // Bound as a screen binds it: its connection takes the service from the ServiceBinder.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        Intent bindIntent = new Intent(app, AudioCacheService.class);
        // Robolectric only connects a bindService call if a binder is registered for the
        // component; using the controller's own instance keeps the bound and started paths on one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), controller.get().onBind(bindIntent));
        app.bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheService = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, so cacheService is set before any test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // Robolectric lists the binding as a start
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        app.unregisterReceiver(receiver);
    }

    /** Runs the services started so far (one instance per class, as on a device) until the broadcast arrives. */
    private Intent await(String name) throws Exception {
        // 500 rounds with a 10 ms sleep give roughly five seconds before failing; each round first
        // drains started intents, then idles the looper so broadcasts sent from background threads
        // are delivered.
        for (int i = 0; i < 500; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String service = started.getComponent().getClassName();
                // A service class not seen before is built by reflection and created once, then
                // reused for its later intents.
                if (!running.containsKey(service))
                    running.put(service, Robolectric.buildService(Class.forName(service).asSubclass(Service.class)).create());
                // The round index serves as startId, so intents drained in the same round share
                // one id.
                running.get(service).withIntent(started).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Any matching broadcast ever heard counts, so a name already in heard returns at
            // once.
            for (Intent intent : heard)
                if (intent.getAction().equals(BROADCAST + name))
                    return intent;
            Thread.sleep(10);
        }
        throw new AssertionError(name + " never came; heard " + actions());
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        // Strips the prefix so lists compare against bare names such as DOWNLOADED.
        for (Intent intent : heard)
            names.add(intent.getAction().substring(BROADCAST.length()));
        return names;
    }

    /**
     * The intent only queues in Robolectric's started-service list; nothing runs until await
     * drains it into the service.
     */
    private void send(String action) {
        app.startService(new Intent("com.example.audioplayer.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.example.audioplayer.extra.FROM_URI", TONE));
    }

    @Test
    public void downloadSavesTheFileThenAgainIsAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        // The first download must broadcast exactly DOWNLOADING then DOWNLOADED, leave AUDIO in
        // the file at getPath and mark the item saved.
        assertTrue(cacheService.startDownload(TONE, false, false));
        await("DOWNLOADED");
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        File file = new File(cacheService.getPath(TONE));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItemState.DOWNLOADED, cacheService.getStatus(TONE));
        assertTrue(cacheService.getItem(TONE).saved);

        // The same URI requested again through the intent path gets ALREADY_IN_CACHE carrying that
        // URI.
        send("DOWNLOAD");
        assertEquals(TONE, await("ALREADY_IN_CACHE").getStringExtra("com.example.audioplayer.extra.FROM_URI"));

        // DELETE must remove the file and clear the saved flag.
        send("DELETE");
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(cacheService.getItem(TONE).saved);
    }

    @Test
    public void aRunningDownloadLeavesTheOtherBackgroundTasksFree() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // After the headers the handler blocks on the latch, so the download stays mid-transfer
        // until the finally block below releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                answer.await();
                out.write(AUDIO);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        cacheService.startDownload("http://files.example.com/slow.mp3", false, false);
        await("DOWNLOADING");
        try {
            // Track info runs on AsyncTask's serial executor, as the screens start it.
            new CacheTrackInfoTask(info -> { }).execute(app.getFilesDir() + "/none.mp3").get(5, TimeUnit.SECONDS);
        } finally {
            // Released even on a timeout, so the server thread is never left blocked past the
            // test.
            answer.countDown();
        }
        await("DOWNLOADED");
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() throws Exception {
        // The text/html answer must end in ERROR with a message, ERROR status and no file left at
        // the item's path.
        cacheService.startDownload(PAGE, false, false);
        assertNotNull(await("ERROR").getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE"));
        assertEquals(CacheItemState.ERROR, cacheService.getStatus(PAGE));
        assertFalse(new File(cacheService.getPath(PAGE)).exists());
    }

    @Test
    public void switchCacheSavesTheMapAndLoadsTheOther() throws Exception {
        // Switching saves the current map and loads the named one, each announced by a broadcast;
        // the first switch only establishes which file is active.
        cacheService.switchCache("Audio250031_cache.dat");
        await("LOADED");
        cacheService.setStatus(TONE, CacheItemState.QUEUED);
        cacheService.setSaved(TONE, true);

        heard.clear();
        cacheService.switchCache("Audio250035_cache.dat");
        await("LOADED");
        // The state set on the first map is saved on leaving it, and the second map starts without
        // TONE.
        assertEquals(List.of("SAVED", "LOADED"), actions());
        assertFalse(cacheService.containsItem(TONE));

        heard.clear();
        cacheService.switchCache("Audio250031_cache.dat");
        await("LOADED");
        // Switching back restores the QUEUED status and saved flag set before, and isCached holds
        // for it.
        assertEquals(CacheItemState.QUEUED, cacheService.getStatus(TONE));
        assertTrue(cacheService.isCached(TONE));
    }
}

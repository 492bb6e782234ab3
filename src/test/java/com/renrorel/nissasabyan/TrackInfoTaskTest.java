/*
 * Tests the Shoutcast status fetch of HtmlTrackInfoTask and the file tag read of
 * CacheTrackInfoTask. A local HttpServer is set as the http proxy, so the task's request to the
 * stream's host reaches it and is recorded. Callbacks append to results, and fetch runs one task
 * to completion, drains the main looper and takes the oldest result.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final String STREAM = "http://radio.example.com:8000/stream";

    private HttpServer server;
    private final List<String> requested = new ArrayList<>();
    private int status = 200;
    /**
     * Status and page may change between fetches; the handler reads both again on every request.
     */
    private String page = "";
    /**
     * Holds ShoutcastMetadata, TrackInfo, or a "url code" string from onError, in arrival order.
     */
    private final List<Object> results = new ArrayList<>();

    private final HtmlTrackInfoTask.FetchCallback fetchCallback = new HtmlTrackInfoTask.FetchCallback() {
        @Override
        public void onResult(ShoutcastMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the proxy settings below read back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Because requests arrive as proxy requests, the recorded URI is the full absolute
            // URL, not just the path.
            requested.add(exchange.getRequestURI().toString());
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private Object fetch() throws Exception {
        HtmlTrackInfoTask task = new HtmlTrackInfoTask(fetchCallback);
        // get() blocks until the background work finishes; the callback is delivered through the
        // main looper, which idle() then drains.
        task.execute(STREAM).get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.remove(0);
    }

    @Test
    public void statusLineParsesIntoItsSevenFields() throws Exception {
        page = "<html><body>12,1,30,100,8,128,Band &amp; Co - Song, live</body></html>";
        ShoutcastMetadata metadata = (ShoutcastMetadata) fetch();
        // The status page is read from 7.html on the stream's own host and port, not from the
        // stream's path.
        assertEquals("http://radio.example.com:8000/7.html", requested.get(0));
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(8, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // The seventh field keeps its own commas, and the &amp; entity is decoded.
        assertEquals("Band & Co - Song, live", metadata.getSongTitle());

        // An empty seventh field gives an empty title, not null.
        page = "<html><body>0,0,30,100,8,128,</body></html>";
        metadata = (ShoutcastMetadata) fetch();
        assertEquals(0, metadata.status);
        assertEquals("", metadata.getSongTitle());
    }

    @Test
    public void aPageWithoutStatusLineOrNoAnswerTakesTheFailurePath() throws Exception {
        page = "<html><body>Not a Shoutcast server</body></html>";
        // Failure codes: a page without a status line gives -1, an HTTP 404 gives -3, and a
        // refused connection once the server is stopped gives -2.
        assertEquals(STREAM + " -1", fetch());

        status = 404;
        assertEquals(STREAM + " -3", fetch());

        server.stop(0);
        assertEquals(STREAM + " -2", fetch());
    }

    @Test
    public void fileMetadataGivesArtistAlbumAndYear() throws Exception {
        String path = "/sdcard/cache/song.mp3";
        // The shadow retriever answers only for the path it was given, so the task must be run
        // with this same path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        CacheTrackInfoTask task = new CacheTrackInfoTask(new TrackInfoCallback() {
            @Override
            public void onInfo(TrackInfo trackInfo) {
                results.add(trackInfo);
            }
        });
        task.execute(path).get();
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }
}

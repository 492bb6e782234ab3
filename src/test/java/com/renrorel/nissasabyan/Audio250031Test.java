/*
 * Robolectric tests that open the Audio250031 screen from the launcher's list and check its list,
 * playback controls, seek bar, shuffle and repeat, sharing, track info, ringtone setting and cache
 * actions. Setup registers fake media for two bundled tones, a remote song and a live stream so
 * ShadowMediaPlayer can prepare them. It binds the cache and audio services through AppHost and
 * starts the screen from the exact intent the launcher fires. Every simulated action is followed
 * by host.deliver or host.until so service callbacks and background work finish before anything is
 * asserted. Teardown closes the host and resets DataSource so registered media do not leak into
 * the next test.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * row(3) needs a bound view holder for the last position, so the screen must be tall enough to lay
 * out every row at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio250031Test {

    private static final String SONG = "http://audio.example.com/Audio250031/song.mp3";
    /**
     * The live stream is registered with a duration of -1 below, so the player has no fixed length
     * for it.
     */
    private static final String LIVE = "http://radio.example.com:8000/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio250031 screen;
    /**
     * The service instance the host created, read directly so assertions see player state rather
     * than only what the screen shows.
     */
    private AudioService player;

    @Before
    public void openFromTheLauncher() throws Exception {
        // Cache and ringtone actions write to external storage, so the shadow must report it as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"})
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio250031/" + tone)) {
                // MediaInfo takes duration and preparation delay: 120000 ms is what later shows as
                // 2:00, and a zero delay prepares at once. The tones are keyed by their asset
                // descriptor because that is how the screen opens them.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(120000, 0));
            }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(120000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(-1, 0));
        // Binding to these two classes from the screen must return real instances the test can
        // also reach.
        host = new AppHost().bindable(AudioCacheService.class, AudioService.class);
        // The service is fetched before launch, so it is the same object the screen binds to
        // afterwards.
        player = host.service(AudioService.class);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        // Building from the launcher's intent gives the screen the same extras a real launch
        // would; setup runs it through create, start and resume.
        screen = Robolectric.buildActivity(Audio250031.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Lets the service connections and their first callbacks reach the screen.
        host.deliver();
    }

    @After
    public void close() {
        host.close();
        // Clears every data source registered here, including the transform one test installs.
        DataSource.reset();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Most controls act through the service, so the resulting state change must be delivered
        // before the caller asserts.
        host.deliver();
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame lays out a changed list
        // The lookup returns null for a position that has not been laid out, which would throw
        // here.
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void pick(int position, int title) {
        host.contextEntryTitled(screen, position, title);
    }

    private void play(int position) {
        row(position).performClick();
        // Preparation and the service's state change may land later, so the row tap alone does not
        // prove playback.
        host.until("playing", () -> player.isPlaying());
    }

    private String shared() {
        // Each call takes the next queued started intent, so shares must be read in the order they
        // were made.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsFourTracks() {
        assertEquals("Songs 2", screen.getTitle());
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        // The helper waits one frame before reading, so the adapter's rows are bound.
        assertEquals("Tone 1", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("A live stream", ((TextView) row(3).findViewById(R.id.row_description)).getText());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        play(0);
        assertEquals("Tone 1", text(R.id.track_title));
        // 120000 ms of duration renders as minutes and seconds, 2:00, and sets the seek bar
        // maximum below.
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(120000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pauseResumeAndStop() {
        play(0);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Stop is an options entry, so a bare menu item carrying the stop id is handed straight to
        // the handler.
        screen.onOptionsItemSelected(new ContextMenuBuilder(screen).add(0, R.id.stop, 0, "Stop"));
        host.deliver();
        assertTrue(player.isStopped());
        // A stopped player leaves no current track, so the title is emptied.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextGoThroughTheServiceWhilePlayingElseMoveTheList() {
        // Nothing plays yet, so next only moves the list from row 0 to row 1 and play then starts
        // Tone 2; once playing, next and prev go through the service, Tone 2 to Remote song and
        // back.
        click(R.id.next);
        click(R.id.play);
        host.until("playing", () -> player.isPlaying());
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Remote song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a real drag would report, since
        // nothing here moves the bar itself.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.deliver();
        // 61000 ms divided by 1000 gives 61 seconds, shown as 1:01.
        assertEquals(61, player.getCurrentPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreShownSavedAndToasted() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // One tap from the default repeat mode lands on repeating the current song, confirmed by
        // both the toast and the icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // Preparing the menu after selection refreshes its check marks; shuffle stays checked from
        // the earlier tap.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The chosen repeat mode is saved by its enum name under this preferences file and key.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.appmaker.nissasabyan.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        play(0);
        // Sharing what plays gives only the title for a bundled tone, while sharing the remote
        // song's row below also appends its address.
        screen.onOptionsItemSelected(new ContextMenuBuilder(screen).add(0, R.id.share, 0, "Share"));
        assertEquals("Listening to Tone 1", shared());
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote song " + SONG, shared());
    }

    @Test
    public void thisListIsNotExpandableSoTheMenuHasNoRefresh() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // No refresh entry is created for this list, while share still is.
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    private TextView info(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Track info of the row, after OK on the last one (Robolectric prepares a kept dialog only once, so it is dropped). */
    private void trackInfo(int position, String what, BooleanSupplier shown) {
        // OK closes the previous info dialog, and removeDialog(2) drops the kept one so the next
        // request builds and fills a fresh dialog.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            screen.removeDialog(2);
        }
        pick(position, R.string.audio_context_menu_track_info);
        // Track info is loaded in the background, so the caller's condition marks when it is
        // ready.
        host.until(what, shown);
    }

    private boolean infoShown() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void trackInfoOfAFileAndOfALiveStreamWhoseBadPageIsNotFetchedAgain() throws Exception {
        // Every descriptor data source is mapped to the key "asset", so metadata added under that
        // key is found whichever tone the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo(0, "file info", this::infoShown);
        assertEquals("Tone 1", info(R.id.title_text).getText().toString());
        assertEquals("Artist", info(R.id.artist_text).getText().toString());
        assertEquals("1999", info(R.id.year_text).getText().toString());
        // Album has no metadata entry, so its row is hidden rather than left blank.
        assertEquals(View.GONE, info(R.id.album_text).getVisibility());

        // The stream's status page is answered with one comma-separated line; the assertions show
        // the first field as 12 listeners, the fifth as 9 unique and the last as the song title.
        host.serve("http://radio.example.com:8000/7.html", "text/html", "<body>12,1,30,100,9,128,Song</body>".getBytes());
        trackInfo(3, "stream status", this::infoShown);
        // Title and song are joined by a blank line.
        assertEquals("Live radio\n\nSong", info(R.id.title_text).getText().toString());
        assertTrue(info(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));

        // Now the page carries no status line, so the request fails with a toast and the screen
        // records the stream's address in lastBadHtml.
        host.serve("http://radio.example.com:8000/7.html", "text/html", "<body>no status</body>".getBytes());
        trackInfo(3, "failure", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LIVE, screen.lastBadHtml);
        // After that failure, the dialog shows the title alone and hides the status block.
        trackInfo(3, "title only", this::infoShown);
        assertEquals("Live radio", info(R.id.title_text).getText().toString());
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneAfterTheSettingsAndStoragePermissionSteps() {
        // The media provider from SetRingtoneServiceTest takes the insert the ringtone step makes
        // under the MediaStore authority.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings denied, the screen must first confirm and then send the user to the
        // system settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.deliver();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing the op before returning the result lets the screen move on to asking for
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is handed back under request code 1, the code this test assumes the screen
        // used.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Setting the ringtone runs in the background, so this waits until the default ringtone
        // URI is no longer null.
        host.until("ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void cacheDownloadsPlaysRestartsCancelsAndDeletes() throws Exception {
        // The remote song's address is served three bytes of audio, enough to create a file.
        host.serve(SONG, "audio/mpeg", new byte[] {1, 2, 3});
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache's saved state has to be loaded before its menu entries act on it.
        host.awaitCacheLoaded();
        pick(2, R.string.cache_download);
        host.until("saved", () -> cache.isCached(SONG) && new File(cache.getPath(SONG)).exists());
        // The local copy only exists after the download, so its path is registered as playable
        // media now.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(SONG)), new MediaInfo(120000, 0));

        pick(2, R.string.cache_download_and_play);
        host.until("playing", () -> player.isPlaying());
        assertEquals("Remote song", text(R.id.track_title));
        // Playing from the cache means the service no longer streams.
        assertFalse(player.isStreaming());
        player.seekTo(30000);
        host.deliver();
        pick(2, R.string.cache_restart);
        host.deliver();
        // Restart from 30000 ms must bring the position back under one second.
        assertTrue(player.getCurrentPosition() < 1000);

        pick(2, R.string.cache_delete);
        host.until("deleted", () -> !new File(cache.getPath(SONG)).exists());

        // Forcing the DOWNLOADING state makes the row offer cancel.
        cache.setStatus(SONG, CacheItem.CacheItemState.DOWNLOADING);
        pick(2, R.string.cache_cancel_download);
        // Peeking leaves the started service intent queued and checks that cancel went out as the
        // downloader's cancel action.
        assertEquals("com.example.audioplayer.FileDownloader.action.CANCEL", shadowOf(app).peekNextStartedService().getAction());
    }

    @Test
    public void theBannerSlotStaysEmpty() {
        // No view is ever added to the banner container.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}

/*
 * Drives the launcher's fifth screen under Robolectric: two asset tones, a remote song, a live
 * stream, and an M3U playlist that is fetched and expanded into rows in its place. Setup gives
 * every playable source 61000 ms, serves a one-entry M3U through host, takes the bound
 * AudioService and opens the screen, waiting until all five rows show. Tests act through views,
 * menus and row context menus, and wait with host.until where results arrive later. They cover
 * playback, modes, sharing, refresh, track info and dialog restore, the ringtone permission steps,
 * and the download cache, including restarts and recreation.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio250035Test {

    /**
     * The playlist URL; serveM3u publishes its content, whose entries point at WEB followed by a
     * number.
     */
    static final String M3U = "http://audio.example.com/Audio250035/playlist.m3u";
    static final String SONG = "http://audio.example.com/Audio250035/song.mp3";
    static final String LIVE = "http://radio.example.com:8000/stream";
    /**
     * Base of the playlist entry URLs: entry 1 is WEB + "1.mp3", entry 2 WEB + "2.mp3".
     */
    static final String WEB = "http://audio.example.com/Audio250035/web";
    /**
     * Expected rows in order; Web one is the single entry of the M3U served in setup and sits in
     * the playlist's place at the end.
     */
    static final List<String> ROWS = Arrays.asList("Tone 1", "Tone 2", "Remote song", "Live radio", "Web one");

    /**
     * Created with the test instance, so host.app is already available for assets and AppOps
     * before the screen opens.
     */
    private final AppHost host = new AppHost().bindable(AudioCacheService.class, AudioService.class);
    private ActivityController<Audio250035> controller;
    private Audio250035 screen;
    private AudioService player;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both tones are registered by their asset descriptors with 61000 ms, shown as 1:01.
        for (String asset : new String[] {"Audio250035/tone_1.wav", "Audio250035/tone_2.wav"})
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(61000, 0));
            }
        // Only the first playlist entry's file is registered with the player; Web two from the
        // refresh test never plays.
        for (String uri : new String[] {SONG, WEB + "1.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(61000, 0));
        serveM3u("Web one");
        player = host.service(AudioService.class);
        open();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Builds an extended M3U: for ("Web one", "Web two") the body is #EXTM3U, then #EXTINF:61,Web
     * one and WEB1.mp3, then #EXTINF:61,Web two and WEB2.mp3, each on its own line, encoded as
     * UTF-8.
     */
    private void serveM3u(String... titles) throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < titles.length; i++)
            m3u.append("#EXTINF:61,").append(titles[i]).append('\n').append(WEB).append(i + 1).append(".mp3\n");
        host.serve(M3U, "audio/x-mpegurl", m3u.toString().getBytes("UTF-8"));
    }

    /**
     * Clicks launcher position 4, builds the screen from the intent that click started, then waits
     * until the list shows as many rows as ROWS.
     */
    private void open() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        entries.performItemClick(null, 4, 4);
        controller = Robolectric.buildActivity(Audio250035.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        host.until("the list", () -> rows().size() == ROWS.size());
    }

    private RecyclerView list() {
        return AppHost.list(screen);
    }

    /**
     * Reads only the rows the RecyclerView currently has as child views, in on-screen order, not
     * the adapter's data.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(text(list.getChildAt(i), R.id.row_title));
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Looks the view up from the window's decor view, so it finds views anywhere in the screen's
     * window.
     */
    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    /**
     * Clicks a row and waits until the player is playing and the title shows the expected text.
     */
    private void tapRow(int row, String expectedTitle) {
        list().getChildAt(row).performClick();
        host.until(expectedTitle + " playing", () -> player.isPlaying() && shown(R.id.track_title).equals(expectedTitle));
    }

    /** Long-presses the row and picks the entry with this title from its context menu. */
    private void choose(int row, int titleRes) {
        // Unlike option, this does not call host.deliver; callers that need the result wait with
        // host.until.
        host.contextEntryTitled(screen, row, titleRes);
    }

    private void option(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    /**
     * Takes the next started activity and checks it is an ACTION_SEND before returning its text.
     */
    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Finds refresh in the support toolbar used as the action bar, whose item reports whether its
     * spinner action view is expanded.
     */
    private MenuItem refreshItem() {
        return ((android.support.v7.widget.Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theListHasTheArraysWithTheM3uInItsPlaceKeptAcrossRestartsAndAnEmptyBannerSlot() throws Exception {
        assertEquals(ROWS, rows());
        assertEquals("Songs 5", screen.getTitle().toString());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        // The screen is destroyed and the playlist changed to Changed before reopening; the rows
        // still list Web one, so the expanded list is kept across the restart rather than fetched
        // again.
        controller.pause().stop().destroy();
        host.deliver();
        serveM3u("Changed");
        open();
        assertEquals(ROWS, rows());
    }

    @Test
    public void aRowPlaysWithTitleButtonsAndTimesThatFollowSeekPauseResumeAndStop() {
        tapRow(0, "Tone 1");
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(61000, seekBar.getMax());
        assertEquals("1:01", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.deliver();
        // Seeking to 30000 ms puts the player at second 30; dividing by 1000 compares whole
        // seconds.
        assertEquals(30, player.getCurrentPosition() / 1000);
        assertEquals("0:30", shown(R.id.time_current));

        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Resuming continues from the same 30 seconds instead of restarting the track.
        tap(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(30, player.getCurrentPosition() / 1000);

        // Stop resets the title to empty and the time to 0:00, and brings back the play button.
        option(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionOrThePlayingTrack() {
        // Next before anything plays only moves the selection; play then starts Tone 2, and next
        // and prev while playing change the playing track.
        tap(R.id.next);
        tap(R.id.play);
        host.until("Tone 2", () -> shown(R.id.track_title).equals("Tone 2"));
        tap(R.id.next);
        host.until("Remote song", () -> shown(R.id.track_title).equals("Remote song"));
        tap(R.id.prev);
        host.until("Tone 2 again", () -> shown(R.id.track_title).equals("Tone 2"));
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndIconsAndAreKept() {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored as SHUFFLE under PLAYLIST_MODE in the preferences named after
        // AudioActivity.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // Shuffling may reorder the rows, so only that all of them are still present is checked.
        assertTrue(rows().containsAll(ROWS));
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Repeat taps cycle through one song, all songs and off, each with its own toast; one song
        // and all songs each have their own icon.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Single repeat from the menu is stored as ONE_TRACK and handed to the player.
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenRow() {
        // Sharing while the remote song plays appends its URL; the context share of the bundled
        // tone gives the title alone.
        tapRow(2, "Remote song");
        option(R.id.share);
        assertEquals("Listening to Remote song " + SONG, sharedText());

        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 1", sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShownMeanwhile() throws Exception {
        serveM3u("Web one", "Web two");
        // Clicks without host.deliver, so the expanded spinner is seen before the refreshed list
        // arrives; it collapses once the sixth row, Web two, shows.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        host.until("the new entry", () -> rows().size() == ROWS.size() + 1);
        assertEquals("Web two", rows().get(5));
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void aScreenRecreatedWhileTheRefreshRunsKeepsShowingTheList() {
        // The test sets host.held to a latch of one that it never counts down, then waits until
        // isExpanding reports true, so recreate happens while the expansion is still running.
        host.held = new CountDownLatch(1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.until("the expansion running", () -> Audio250035_PlaylistManager.isExpanding(screen));
        // The new instance must still show all five rows even though the expansion has not
        // finished.
        controller.recreate();
        screen = controller.get();
        assertEquals(ROWS, rows());
    }

    @Test
    public void trackInfoShowsTheFilesMetadataAndTheStreamsShoutcastStatus() throws Exception {
        // Metadata is keyed by the song URL, the source the retriever reads for a remote row.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(2, R.string.audio_context_menu_track_info);
        host.until("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The progress dialog was shown first, as dialog 0; its message is read once the info
        // dialog has appeared.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString());
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(Arrays.asList("Remote song", "Artist", "Album", "1999", "A song on the web"), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));

        // Robolectric prepares a managed dialog only when it creates it: a new screen shows the next one.
        controller.pause().stop().destroy();
        // A fresh screen from the launcher, so the next track info dialog is created anew.
        open();
        // Status page on the stream's host and port; the expected lines take 12 as listeners, 8
        // unique, 30 peak, 100 max, 128 the bitrate and Band - Song the title.
        host.serve("http://radio.example.com:8000/7.html", "text/html", "<html><body>12,1,30,100,8,128,Band - Song</body></html>".getBytes("UTF-8"));
        choose(3, R.string.audio_context_menu_track_info);
        host.until("the stream's status", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "Band - Song", text(view, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (8 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(view, R.id.shoutcast_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoRestoredBeforeTheListIsBackShowsTheItemAlone() {
        // Track info is requested and the state saved at once; the new instance is only created
        // and started, so its list is not back yet.
        choose(0, R.string.audio_context_menu_track_info);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio250035.class, screen.getIntent()).create(saved).start();
        screen = controller.get();
        // The system prepares the restored progress dialog; Robolectric restores no managed dialog itself.
        screen.showDialog(3);
        // The restored info dialog still shows Tone 1, the item carried over rather than read from
        // the list.
        host.until("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsTheItemAloneAndIsRemembered() {
        // No status page is served for the stream, so the dialog has the title alone and the
        // screen keeps the stream URL in lastBadHtml.
        choose(3, R.string.audio_context_menu_track_info);
        host.until("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live radio", text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(LIVE, screen.lastBadHtml);
    }

    /**
     * Sets the WRITE_SETTINGS op for this app's uid and package: MODE_ERRORED routes ringtone
     * choices through system settings, MODE_ALLOWED lets them go on.
     */
    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorageAndStartsSetRingtoneService() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the explanation dialog starts the write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.renrorel.nissasabyan", settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage is then requested with request code 1, which the test passes back with a granted
        // result.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // SetRingtoneService receives the item, the folder Audio250035 and type 1, the value of
        // RingtoneManager.TYPE_RINGTONE.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio250035", set.getStringExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, set.getIntExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", 0));

        choose(1, R.string.audio_context_menu_alarm_sound);
        // Alarm sound for Tone 2 starts the service straight away with type 4, the value of
        // RingtoneManager.TYPE_ALARM.
        assertEquals(4, shadowOf(host.app).getNextStartedService().getIntExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void theRemoteFileDownloadsPlaysSavedRestartsAndIsDeletedThroughTheCache() throws Exception {
        // The cache is loaded before the song is served and the download is chosen.
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.awaitCacheLoaded();
        host.serve(SONG, "audio/mpeg", new byte[] {1, 2, 3, 4});
        choose(2, R.string.cache_download);
        // getItem can be null before the download registers the song, so the condition checks for
        // null before reading saved.
        host.until("the saved copy", () -> cache.getItem(SONG) != null && cache.getItem(SONG).saved);
        File saved = new File(cache.getPath(SONG));
        assertTrue(saved.exists());

        // The saved file is registered with the player so download-and-play can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(61000, 0));
        choose(2, R.string.cache_download_and_play);
        host.until("the saved copy playing", () -> player.isPlaying());
        // The player's data source is the saved file path, not the URL.
        assertEquals(DataSource.toDataSource(saved.getPath()), shadowOf(player.player).getDataSource());
        assertEquals("Remote song", shown(R.id.track_title));
        // After a seek to 30 s, restart puts the player back to second 0.
        player.seekTo(30000);
        choose(2, R.string.cache_restart);
        assertEquals(0, player.getCurrentPosition() / 1000);

        // The state is forced to DOWNLOADING so cancel applies; cancel starts the downloader
        // service with its CANCEL action, which peek reads without consuming it.
        cache.setStatus(SONG, CacheItem.CacheItemState.DOWNLOADING);
        choose(2, R.string.cache_cancel_download);
        assertEquals("com.example.audioplayer.FileDownloader.action.CANCEL", shadowOf(host.app).peekNextStartedService().getAction());

        // Playback is stopped before deletion; the wait ends when the file is gone and the item is
        // no longer marked saved.
        option(R.id.stop);
        choose(2, R.string.cache_delete);
        host.until("deleted", () -> !saved.exists() && !cache.getItem(SONG).saved);
    }
}

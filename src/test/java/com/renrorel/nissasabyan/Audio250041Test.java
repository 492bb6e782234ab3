/*
 * Drives the screen opened from launcher position 7 under Robolectric. Unlike the other two files,
 * every open() goes back through the launcher and takes a fresh started intent. Setup serves a
 * one-entry playlist and registers the bundled tones at 2000 ms, so time labels read "0:02". Tests
 * act on views, the activity's menu through its shadow, and row context entries. They check the
 * bound AudioService, the screen's shared preferences, toasts, dialogs and the service intent
 * started for ringtones. Context entries picked through choose() are not followed by host.deliver,
 * so each test waits or reads what came out.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio250041Test {

    private static final String SONG = "http://audio.example.com/Audio250041/song.mp3";
    private static final String LIVE = "http://radio.example.com:8000/stream";
    private static final String M3U = "http://audio.example.com/Audio250041/playlist.m3u";

    private AppHost host;
    private ActivityController<Audio250041> controller;
    private Audio250041 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage is set first, then the playlist with a single entry titled First.
        host = new AppHost().bindable(AudioCacheService.class, AudioService.class)
                .serve(M3U, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,First\nfirst.mp3\n".getBytes("UTF-8"));
        // Each tone gets 2000 ms, short enough that the labels and seek values below stay within
        // two seconds.
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app.getAssets().openFd("Audio250041/" + tone)),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        open();
    }

    private void open() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // A new launcher is set up and clicked on every open(), so a restart always uses a fresh
        // intent.
        list.performItemClick(null, 7, 7);
        controller = Robolectric.buildActivity(Audio250041.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // The list counts as loaded once a fifth row, the web playlist's entry, exists.
        host.until("the list", () -> row(4) != null);
    }

    @After
    public void close() {
        host.close();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private View row(int position) {
        return AppHost.row(screen, position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id) {
        // clickMenuItem goes through the activity's own options handling, including submenu items.
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    /** Long-presses the row and picks the context menu entry of this group. */
    private void choose(int position, int group) {
        // No delivery follows, so tests wait on the outcome or read it only after the work has
        // run.
        host.contextEntry(screen, position, group);
    }

    private String sharedText() {
        // Takes the next started activity, so shares are checked in the order they were sent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean spinnerShown(View view) {
        // The class is compared exactly because SeekBar is itself a ProgressBar and is always
        // shown. With instanceof the search would always find a spinner.
        if (view.getClass() == ProgressBar.class) return view.isShown();
        // Walks the view tree depth first and returns as soon as any plain ProgressBar is visible.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) return true;
        // Leaf views that are not spinners end the branch with false.
        return false;
    }

    private int icon(int id) {
        // Compares the drawable's resource id, so the indicator's state is read from the icon it
        // shows.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String preference(String key) {
        // Reads the screen's stored mode strings, so a test can check what a restart would load.
        return host.app.getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void listIsTheArraysWithTheM3uExpandedKeptAcrossARestartAndTheBannerSlotEmpty() throws Exception {
        // The title carries the launcher position, 8 for this screen.
        assertEquals("Songs 8", screen.getTitle().toString());
        assertEquals("Tone 1", rowTitle(0));
        assertEquals("Live radio", rowTitle(3));
        assertEquals("First", rowTitle(4));
        // The banner layout has no children.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        host.serve(M3U, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Second\nsecond.mp3\n".getBytes("UTF-8"));
        // After the server changes and the screen is rebuilt, row 4 still reads First, so the
        // saved list was reused.
        controller.pause().stop().destroy();
        host.deliver();
        open();
        assertEquals("First", rowTitle(4));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShowingMeanwhile() throws Exception {
        host.serve(M3U, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Second\nsecond.mp3\n".getBytes("UTF-8"));
        // The shadow's menu click is not followed by a delivery, so the spinner can be seen before
        // the new list arrives.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShown(screen.getWindow().getDecorView()));

        host.until("the new list", () -> "Second".equals(rowTitle(4)));
        // The spinner is gone once row 4 shows the new entry.
        assertFalse(spinnerShown(screen.getWindow().getDecorView()));
    }

    @Test
    public void aRowTapOrThePlayButtonPlaysThroughTheService() {
        // Play with no track chosen starts the first row, Tone 1.
        tap(R.id.play);
        assertEquals("Tone 1", text(R.id.track_title));

        row(1).performClick();
        host.deliver();
        assertEquals("Tone 2", player().getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        // 2000 ms is 2 s, so the total reads "0:02".
        assertEquals("0:02", text(R.id.time_total));
        // The seek bar's max is the duration in ms.
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pauseResumesByPlayAndStopFromTheMenu() {
        row(0).performClick();
        host.deliver();
        tap(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));

        tap(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals("Tone 1", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(player().isStopped());
        // Stop clears the track title to an empty string and offers play again.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        row(0).performClick();
        host.deliver();
        tap(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        row(0).performClick();
        host.deliver();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 1500 ms reaches the player within 100 ms, and the label shows whole seconds only, so it
        // reads "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.deliver();
        assertEquals(1500, player().getCurrentPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheSubmenusAndAreKept() {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The shuffle choice is stored as the text "SHUFFLE" under PLAYLIST_MODE, which a restart
        // can read back.
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The repeat indicator cycles one track, all tracks, then off. Each tap shows a toast and
        // changes the icon.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The submenus set both modes directly, so no cycling through the indicator is needed.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        // One-track repeat is stored under REPEAT_MODE and sent to the service at once.
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // A fresh MenuBuilder, created and then prepared, gives a menu whose checks come only from
        // the screen's current modes.
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenRow() {
        row(0).performClick();
        host.deliver();
        menu(R.id.share);
        // The share text names the playing tone.
        assertEquals("Listening to Tone 1", sharedText());

        choose(2, 4);
        // The group 4 entry on row 2 shares that row's title and address.
        assertEquals("Listening to Remote song " + SONG, sharedText());
    }

    @Test
    public void trackInfoShowsTheFilesMetadataOrTheStreamsStatus() throws Exception {
        // The task opens the asset through a new descriptor each time, so keys are made from the
        // start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor tone = host.app.getAssets().openFd("Audio250041/tone_1.wav");
        DataSource file = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        // All three tags use the same key, so one retriever lookup returns artist, album and year.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // The status page's fields map as shown by the assertion below: 12 listeners, 30 peak, 100
        // max, 8 unique, 128 kbps, then the song.
        host.serve("http://radio.example.com:8000/7.html", "text/html",
                "<html><body>12,1,30,100,8,128,Band - Song</body></html>".getBytes("UTF-8"));

        choose(0, 6);
        // A ProgressDialog is showing right after the pick, while the metadata is still being
        // read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The info dialog is the first latest dialog that has an artist line.
        host.until("the info dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Nissa", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // The description line is filled even though no such tag was registered.
        assertEquals("A short bundled tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every showDialog.
        screen.removeDialog(2);
        choose(3, 6);
        // The wait needs the shoutcast line visible, because the rebuilt dialog has that view even
        // before the status arrives.
        host.until("the stream's info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
        info = ShadowDialog.getLatestDialog();
        // The title line is the stream's name, a blank line, then the song from the status page's
        // last field.
        assertEquals("Live radio\n\nBand - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // A first field of 12 and a fifth of 8 give "Listeners: 12 (8 unique)". The third gives
        // peak 30, the fourth max 100 and the sixth the bitrate 128.
        assertEquals("Stream is online\nListeners: 12 (8 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        // Stream rows hide the artist line.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsNotificationSoundGoesThroughBothPermissionsToSetRingtoneService() {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings errored, the group 2 entry has to go through the settings page
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.deliver();
        ShadowActivity.IntentForResult settings;
        while ((settings = shadowOf(screen).getNextStartedActivityForResult()).requestCode != 50);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // Allowed before the result, as if the user had granted it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Request code 2 is the storage step that follows the settings page.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage grant is delivered with that same code, 2, so the screen continues the
        // pending ringtone request.
        screen.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        // The service intent is only peeked, so the test reads its extras without starting
        // SetRingtoneService.
        Intent set = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio250041", set.getStringExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER"));
        // Type 2 equals RingtoneManager.TYPE_NOTIFICATION, which the group 2 entry asks for.
        assertEquals(2, set.getIntExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void cacheDownloadsDeletesPlaysAndRestartsTheSavedCopy() throws Exception {
        host.serve(SONG, "audio/mpeg", new byte[] {1, 2, 3, 4});
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits for the cache's index first, so the download is recorded in a loaded cache.
        host.awaitCacheLoaded();
        choose(2, 12);
        // The group 12 entry downloads only: the item reaches DOWNLOADED and nothing starts
        // playing.
        host.until("the download", () -> cache.getItem(SONG).state == CacheItem.CacheItemState.DOWNLOADED);
        File saved = new File(cache.getPath(SONG));
        assertTrue(saved.exists());
        assertFalse(player().isPlaying());

        choose(2, 19);
        // The group 19 entry removes the file from storage.
        host.until("the delete", () -> !saved.exists());

        // The path is registered after the delete, so the copy that playing recreates has a 2000
        // ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        choose(2, 11);
        // The group 11 entry plays the saved copy, and the file exists again once playback has
        // started.
        host.until("playing the saved copy", () -> player().isPlaying());
        assertTrue(saved.exists());
        assertEquals("Remote song", text(R.id.track_title));
        // The service plays from the local file, so it is not streaming.
        assertFalse(player().isStreaming());

        // After a seek to 1500 ms, the group 18 entry brings the position back to 0, within 100
        // ms.
        player().seekTo(1500);
        choose(2, 18);
        assertEquals(0, player().getCurrentPosition(), 100);
    }
}

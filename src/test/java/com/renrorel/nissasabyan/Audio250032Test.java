/*
 * Robolectric tests for the Audio250032 screen, opened from the launcher's third entry on a
 * shorter screen, covering the same list, player, menu, info, alarm-sound and cache behaviour.
 * Setup keys bundled assets by their offset inside the package and registers every source with a
 * one-minute duration. It keeps the activity controller so a test can recreate the screen and
 * check that its modes survive. Options are clicked through the shadow's real menu, and track-info
 * fields are read as null when hidden, so a single assertion covers both absence and hiding.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * At this height the four rows still fit, which row() relies on because it reads children by
 * index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio250032Test {

    static final String REMOTE = "http://audio.example.com/Audio250032/song.mp3";
    static final String LIVE = "http://radio.example.com:8000/stream";

    private AppHost host;
    /**
     * Kept so the shuffle and repeat test can recreate the activity and read the new instance.
     */
    private ActivityController<Audio250032> controller;
    private Audio250032 screen;
    private AudioService service;
    /**
     * The last track-info dialog, set by showInfo and read by infoText.
     */
    private Dialog info;

    @Before
    public void openFromTheLauncher() throws Exception {
        // An asset's descriptor is known by its place in the package, as a device decodes it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost().bindable(AudioCacheService.class, AudioService.class);
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"}) {
            try (AssetFileDescriptor file = asset(tone)) {
                // 60000 ms is the duration behind the 1:00 total and the seek bar maximum.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(60000, 0));

        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The third launcher entry (position 2) opens this screen.
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio250032.class, opened).setup();
        screen = controller.get();
        host.deliver();
        // The service is taken after the screen has bound and deliver has run.
        service = host.service(AudioService.class);
    }

    @After
    public void close() {
        host.close();
        DataSource.reset();
    }

    private AssetFileDescriptor asset(String name) throws Exception {
        // The caller owns the returned descriptor and closes it.
        return host.app.getAssets().openFd("Audio250032/" + name);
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

    private View row(int index) {
        // Reads by child index, which matches adapter position only while the list is unscrolled
        // and every row is on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void choose(int row, int title) {
        host.contextEntryTitled(screen, row, title);
        // Context-menu actions reach the service, so their effects are delivered before returning.
        host.deliver();
    }

    private void menu(int id) {
        // Unlike a hand-built item, this goes through the options menu the screen actually
        // inflated.
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    private void showInfo(int row) {
        choose(row, R.string.audio_context_menu_track_info);
        // Track info arrives after background loading, so this waits for the dialog before keeping
        // it.
        host.until("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        info = ShadowDialog.getLatestDialog();
    }

    private String infoText(int id) {
        View view = info.findViewById(id);
        // Hidden fields read as null, so a missing value and a hidden row are checked with one
        // assertion.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void s1ListsTheRowsOfItsFourArrays() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Tone 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live stream", ((TextView) row(3).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void s2ARowTapPlaysItAndTheControlsFollow() {
        row(1).performClick();
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone 2", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // 60000 ms renders as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void s3PauseBlinksPlayResumesAndTheMenuStops() {
        tap(R.id.play);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // After half a second of main-looper time while paused, the blinking has hidden the
        // current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));

        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming shows the current time again.
        assertTrue(shown(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping resets the position to 0:00 and clears the title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void s4NextAndPreviousMoveThePlayer() {
        row(0).performClick();
        host.deliver();
        // Once a row plays, next and prev move through the service and playback continues.
        tap(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void s5DraggingTheSeekBarSeeks() {
        row(0).performClick();
        host.deliver();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 30000 ms from a user drag becomes a 30-second seek, shown as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.deliver();
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void s6ShuffleAndRepeatAreSetShownAndKept() {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Recreation destroys the old instance, so the screen is fetched again and its menu must
        // reflect the saved repeat and shuffle modes.
        controller.recreate();
        screen = controller.get();
        Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void s7SharesWhatPlaysAndARow() {
        row(0).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals("Listening to Tone 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote song " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void s8HasNoRefreshForAListWithoutPlaylistEntries() {
        Menu options = shadowOf(screen).getOptionsMenu();
        assertNull(options.findItem(R.id.refresh));
        // Share stays visible while refresh is never added for this list.
        assertTrue(options.findItem(R.id.share).isVisible());
    }

    @Test
    public void s9TrackInfoOfAFileShowsItsMetadata() throws Exception {
        try (AssetFileDescriptor file = asset("tone_1.wav")) {
            // Built from the same descriptor, offset and length, this source maps through the
            // transform to the same key the retriever will see.
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        showInfo(0);
        assertEquals("Tone 1", infoText(R.id.title_text));
        assertEquals("Artist", infoText(R.id.artist_text));
        assertNull(infoText(R.id.album_text));
        assertEquals("1999", infoText(R.id.year_text));
        // The description comes from the row's own data, not from the file's metadata.
        assertEquals("A short bundled tone", infoText(R.id.description_text));
    }

    @Test
    public void s9TrackInfoOfAStreamShowsItsStatus() throws Exception {
        // The status line's fields appear in the assertion below: 12 listeners, 8 unique, 30 peak,
        // 100 max, 128 kbps, and the title last.
        host.serve("http://radio.example.com:8000/7.html", "text/html",
                "<html><body>12,1,30,100,8,128,Band - Song</body></html>".getBytes("UTF-8"));
        showInfo(3);
        assertEquals("Live radio\n\nBand - Song", infoText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (8 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));
        // A stream has no file metadata, so the artist row is hidden.
        assertNull(infoText(R.id.artist_text));
    }

    @Test
    public void s9AStreamWithoutStatusPageShowsItsTitleAloneAndIsRemembered() throws Exception {
        // Only another path on the stream's host is served, so the status page yields nothing
        // usable.
        host.serve("http://radio.example.com:8000/other", "text/plain", new byte[0]);
        showInfo(3);
        assertEquals("Live radio", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
        // The failed stream's address is remembered on the screen.
        assertEquals("http://radio.example.com:8000/stream", screen.lastBadHtml);
    }

    @Test
    public void s10SetsAnAlarmSoundThroughBothPermissionSteps() {
        // Kept so the inserted media row can be inspected afterwards.
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent names this app's package, so the system opens its own write-settings
        // page.
        assertEquals("package:com.renrorel.nissasabyan", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers with the request code the screen itself used, read back from the shadow.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.until("the alarm sound is set", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
        // The first row inserted into the media provider carries the tone's asset file name.
        assertEquals("tone_1.wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        choose(3, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused with a toast instead of being inserted.
        assertEquals("A live stream cannot be set as the Alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s11DownloadAndPlayRestartAndDeleteTheSavedCopy() throws Exception {
        host.serve(REMOTE, "audio/mpeg", new byte[] {1, 2, 3});
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The temporary path is where the cache writes the download, registered as playable media
        // before it exists.
        File saved = new File(cache.getTempPath(REMOTE));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.awaitCacheLoaded();
        choose(2, R.string.cache_download_and_play);
        // The copy must be playing and not streaming, which shows the service switched to the
        // saved file.
        host.until("the saved copy plays", () -> service.isPlaying() && !service.isStreaming());
        assertTrue(saved.exists());
        assertEquals("Remote song", text(R.id.track_title));

        service.seekTo(30000);
        choose(2, R.string.cache_restart);
        // Restart from 30000 ms returns the position to under one second.
        assertEquals(0, service.getCurrentPosition() / 1000);

        choose(2, R.string.cache_delete);
        // Deleting removes the file in the background, so this waits until it is gone.
        host.until("the copy is deleted", () -> !saved.exists());
    }

    @Test
    public void s12TheBannerSlotStaysEmpty() {
        LinearLayout slot = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        // Nothing is ever placed in the banner container.
        assertEquals(0, slot.getChildCount());
    }
}

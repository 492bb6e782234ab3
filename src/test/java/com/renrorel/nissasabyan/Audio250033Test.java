/*
 * Drives the screen opened by the launcher's fourth list entry under Robolectric. Setup registers
 * playback lengths for the two asset tones, the remote song and the live stream. It then clicks
 * the launcher entry and builds the activity from the intent the launcher started. Tests act
 * through views, the options menu and row context menus, calling host.deliver() after each action
 * before asserting on both the views and the bound AudioService. Responses from the web are
 * answered with host.serve, and results that arrive later are awaited with host.until, which takes
 * a label and a condition.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen "Songs 4" as the launcher opens it: two bundled tones, a remote song, a live stream. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio250033Test {

    /**
     * Remote song URL: it is registered with ShadowMediaPlayer in setup, served as three bytes in
     * s11, and expected after the title in the text shared for row 2.
     */
    static final String SONG = "http://audio.example.com/Audio250033/song.mp3";
    /**
     * Live stream URL; s9 serves the 7.html status page on the same host and port.
     */
    static final String LIVE = "http://radio.example.com:8000/stream";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Supplies bound services, served responses and the deliver and until helpers; it is created
     * in setup and closed after each test.
     */
    private AppHost host;
    private ActivityController<Audio250033> controller;
    private Audio250033 screen;
    /**
     * The same AudioService instance the screen binds to, so tests can read playing, paused,
     * stopped and position directly instead of through views.
     */
    private AudioService player;

    @Before
    public void openFromTheLauncher() throws Exception {
        // Reports external storage as mounted before the screen opens, so code that checks
        // Environment.getExternalStorageState sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowMediaPlayer prepares only data sources it has MediaInfo for, so each bundled tone
        // is registered by the DataSource of its asset descriptor, with 90000 ms and no
        // preparation delay.
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"}) {
            try (AssetFileDescriptor file = app.getAssets().openFd("Audio250033/" + tone)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(90000, 0));
            }
        }
        // The remote song gets the same 90000 ms as the tones, which the screen shows as 1:30.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The stream is registered with a duration of -1 instead of a length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(-1, 0));
        // Services must be declared bindable before the launcher and screen start; player is then
        // looked up from this same host.
        host = new AppHost().bindable(AudioCacheService.class, AudioService.class);
        player = host.service(AudioService.class);
        // Clicks position 3 of the launcher's first content child, then builds the screen from the
        // intent that click started, so it receives the launcher's extras rather than an empty
        // intent.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio250033.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Lets work queued during create and service binding run before any test reads the views.
        host.deliver();
    }

    @After
    public void close() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out; the h1000dp
        // qualifier gives the screen enough height to lay out all four rows.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        // Clicks and then delivers, so callers can assert on the result right after a tap.
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id) {
        // Same pattern as tap, but for an options menu item selected through the shadow activity.
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    /** Long-presses a row and picks the entry with this title from its context menu. */
    private void context(int position, int title) {
        host.contextEntryTitled(screen, position, title);
        host.deliver();
    }

    private String shared() {
        // Takes the next started activity off the shadow's queue, so successive calls return
        // successive share intents in order.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void s1s8s12ShowsTheFourTracksWithoutRefreshAndAnEmptyBanner() {
        assertEquals("Songs 4", screen.getTitle().toString());
        String[] titles = {"Tone 1", "Tone 2", "Remote song", "Live radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // This screen offers no refresh item, while share is present.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        // The banner container exists but stays empty.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void s2s3TapPlaysPauseResumesAndStopBlanksTheTitle() {
        // Row 0 is Tone 1; its 90000 ms length sets the seek bar max to 90000 and time_total to
        // 1:30 (90 s is 1 min 30 s).
        row(0).performClick();
        host.deliver();
        assertTrue(player.isPlaying());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        // Pause and play each hide themselves and show the other button, following the player's
        // state.
        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        tap(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(shown(R.id.pause));

        // Stop comes from the options menu; it blanks the title and resets the current time to
        // 0:00 rather than leaving the last position.
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void s4NextAndPreviousMoveThePlayer() {
        // Next with nothing selected goes to Tone 2, a second next to Remote song, and prev back
        // to Tone 2, which is then playing.
        tap(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("Remote song", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));
        assertTrue(player.isPlaying());
    }

    @Test
    public void s5DraggingTheSeekBarSeeks() {
        row(1).performClick();
        host.deliver();
        tap(R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag does; 30000 ms moves the
        // player there and shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.deliver();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void s6ShuffleAndRepeatAreKeptWithTheirToastsAndIcons() {
        // Shuffle is switched on here and stays on, which the menu check after recreate relies on.
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Repeat taps cycle from off through one song and all songs back to off; off keeps the
        // plain repeat icon, so only the toast tells it apart from all songs.
        int[] repeatIcons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] repeatToasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(screen.getString(repeatToasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(repeatIcons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat))
                    .getDrawable()).getCreatedFromResId());
        }
        // Repeat-all is picked from the menu before recreate; the new instance must show both it
        // and shuffle as checked menu items.
        menu(R.id.repeat_mode_all);
        screen = controller.recreate().get();
        host.deliver();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void s7SharesWhatPlaysAndARowWithItsLink() {
        // While Tone 1 plays, the options share gives its title alone, while the context share of
        // row 2 appends the remote song's URL.
        row(0).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals("Listening to Tone 1", shared());
        context(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote song " + SONG, shared());
    }

    @Test
    public void s9TrackInfoShowsTheFilesTagsAndTheStreamsStatus() throws Exception {
        // Maps every file descriptor to one key, so metadata registered under that key is found
        // for the tone opened from its asset descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled tone");
        DataSource tone = DataSource.toDataSource("bundled tone");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        context(0, R.string.audio_context_menu_track_info);
        // A progress dialog with the getting-info message is shown first, as dialog 0; the
        // AlertDialog with the result comes later.
        assertEquals(screen.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString());
        host.until("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A short bundled tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The positive button closes the info dialog.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        assertFalse(info.isShowing());
        // A device prepares a managed dialog on every showDialog, Robolectric only when it creates one.
        screen.removeDialog(2);

        // Serves a status page on the stream's host and port; by the expected text, 12 is
        // listeners, 8 unique, 30 peak, 128 the bitrate and Band - Song the current title.
        host.serve("http://radio.example.com:8000/7.html", "text/html", "<html><body>12,1,30,100,8,128,Band - Song</body></html>".getBytes());
        context(3, R.string.audio_context_menu_track_info);
        host.until("stream status", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog status = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected title and status lines are joined with the platform line separator.
        String crlf = System.getProperty("line.separator");
        assertEquals("Live radio" + crlf + crlf + "Band - Song", ((TextView) status.findViewById(R.id.title_text)).getText().toString());
        String shoutcast = ((TextView) status.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(shoutcast, shoutcast.startsWith("Stream is online" + crlf + "Listeners: 12 (8 unique)" + crlf + "Peak listeners: 30"));
        assertTrue(shoutcast, shoutcast.endsWith("Bitrate: 128 kbps"));
        // For a stream the artist row is hidden.
        assertEquals(View.GONE, status.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void s9AStreamWithoutStatusPageShowsItsInfoAndIsRemembered() throws Exception {
        // Only the song URL is served, not the stream's status page, so the dialog shows the title
        // alone and the screen keeps the stream URL in lastBadHtml.
        host.serve(SONG, "audio/mpeg", new byte[] {1});
        context(3, R.string.audio_context_menu_track_info);
        host.until("info without status", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Live radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(LIVE, screen.lastBadHtml);
    }

    @Test
    public void s10SetsTheRingtoneAfterTheWriteSettingsAndStorageSteps() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is denied through AppOps first, so choosing ringtone must first open the
        // system write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // A fake media provider registered under MediaStore.AUTHORITY collects inserted rows in
        // media.rows for the final check.
        SetRingtoneServiceTest.MediaProvider media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        context(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        // The settings screen is started for a result and targets this package through a package:
        // URI.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.renrorel.nissasabyan", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, returning RESULT_OK moves the flow on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric records permission requests without answering them, so the test grants
        // storage and calls the callback with the recorded request code.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Setting the ringtone happens later, so the test waits for a default ringtone URI; the
        // inserted media row must then name tone_1.wav.
        host.until("ringtone set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("tone_1.wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // A live stream cannot become the alarm sound, so only a toast naming the alarm sound is
        // shown.
        context(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s11DownloadAndPlayThenDeleteTheSavedCopy() throws Exception {
        // The song is served as three bytes, and the cache's temp path for it is registered with
        // the player so the saved copy can be prepared.
        host.serve(SONG, "audio/mpeg", new byte[] {1, 2, 3});
        AudioCacheService cache = host.service(AudioCacheService.class);
        String saved = cache.getTempPath(SONG);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Waits for the cache to finish loading before its context entries are used.
        host.awaitCacheLoaded();
        context(2, R.string.cache_download_and_play);
        // After download and play, the saved file exists and the player is not streaming, so it
        // plays the local copy.
        host.until("saved copy plays", () -> player.isPlaying());
        assertTrue(new File(saved).exists());
        assertEquals("Remote song", text(R.id.track_title));
        assertFalse(player.isStreaming());

        // Deletion runs later; the wait ends when the file is gone and the cache item is no longer
        // marked saved.
        context(2, R.string.cache_delete);
        host.until("copy deleted", () -> !new File(saved).exists() && !cache.getItem(SONG).saved);
    }
}

/*
 * Every test starts from the launcher's first entry, with AppHost running the cache and player
 * services and both tones given a 61 s length. A test drives the screen through its rows, buttons,
 * options and context menus, then calls deliver so started services and posted work run before it
 * checks screen text, the player's state, dialogs, toasts or files. Tests that fetch remote data
 * first register the answer with serve, and they wait for slow results with until.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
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
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio250030 (four tracks: two bundled tones, a remote song, a live stream) as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio250030Test {

    /**
     * Rows 2 and 3 of the list point at these URLs, and the local server answers them by path.
     */
    private static final String SONG = "http://audio.example.com/Audio250030/song.mp3";
    private static final String STREAM = "http://radio.example.com:8000/stream";

    private AppHost host;
    private ActivityController<Audio250030> controller;
    private Audio250030 screen;
    private AudioService player;

    @Before
    public void openFromTheLauncher() throws Exception {
        // Storage reads as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both services become bindable before the screen starts, as AppHost requires.
        host = new AppHost().bindable(AudioCacheService.class, AudioService.class);
        // Each bundled tone gets a 61000 ms length, which the screen shows as 1:01.
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app.getAssets().openFd("Audio250030/" + tone)),
                    new ShadowMediaPlayer.MediaInfo(61000, 0));
        }
        // Taken before the screen is built, so the screen binds to this same instance.
        player = host.service(AudioService.class);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking entry 0 of the launcher's list starts the screen, and its intent is replayed
        // into an activity controller.
        list.performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(Audio250030.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Delivers the starts the screen made while it was being set up.
        host.deliver();
    }

    @After
    public void close() {
        // Stops the local server and clears the proxy properties for the next test.
        host.close();
    }

    private View row(int position) {
        return AppHost.row(screen, position);
    }

    /** Long-presses the row and picks the context-menu entry of this group. */
    private void contextMenu(int position, int group) {
        host.contextEntry(screen, position, group);
        // Each helper delivers after acting, so the effects are in place when it returns.
        host.deliver();
    }

    private void options(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.deliver();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // Takes the next started activity, so two shares in one test are read in order.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsFourTracksWithoutRefreshAndAnEmptyBannerSlot() {
        // row() lays out the list before reading it, so rows exist without a real frame.
        assertEquals("Tone 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live stream", ((TextView) row(3).findViewById(R.id.row_description)).getText().toString());
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        // The banner layout is present but has no child.
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void aRowTapPlaysItWithTitleButtonsAndTimes() {
        // Tapping row 1 plays Tone 2, and its 61000 ms length sets both the total time and the
        // seek bar maximum.
        row(1).performClick();
        host.deliver();
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(61000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseResumeAndStop() {
        // Each state is read from the service itself, not from the buttons.
        tap(R.id.play);
        assertTrue(player.isPlaying());
        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(player.isPlaying());
        // Stop is an options item, and after it the title field is empty.
        options(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPrevious() {
        // next moves the choice to Tone 2 before play starts it; prev then goes back to Tone 1.
        tap(R.id.next);
        tap(R.id.play);
        assertEquals("Tone 2", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void nextWhileThePlayerHoldsAnotherListMarksTheNewCurrentRow() {
        // The player now holds a one-item playlist from elsewhere, and next on this screen must
        // still mark row 1 as current.
        player.setPlaylist(new Playlist("Audio250031/other", null, new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Other", "", AudioItem.Type.ASSET)))));
        tap(R.id.next);
        // Child 0 of a row is the indicator image; the current row is activated and tinted
        // differently.
        ImageView current = (ImageView) ((ViewGroup) row(1)).getChildAt(0);
        ImageView other = (ImageView) ((ViewGroup) row(0)).getChildAt(0);
        assertTrue(current.isActivated());
        assertFalse(other.isActivated());
        assertNotEquals(other.getColorFilter(), current.getColorFilter());
    }

    @Test
    public void afterShuffleTheRowDrawnAtAPositionIsTheOneThatPlays() {
        // Lays the list out once so row 0 exists before shuffling.
        row(0);
        // Shuffling is random, so it repeats until the playlist's first item is Tone 2, which
        // differs from row 0's unshuffled title.
        do {
            options(R.id.shuffle_mode_on);
        } while (!"Tone 2".equals(player.getPlaylist().getItem(0).title));
        // The title drawn at row 0 must be the item that plays when that row is tapped.
        String drawn = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
        row(0).performClick();
        host.deliver();
        assertEquals(drawn, text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes it a drag; 30000 ms must reach the player as 30 s and show as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.deliver();
        assertEquals(30, player.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptWithTheirToastsAndIcons() {
        tap(R.id.play);
        // Tapping the indicators shows toasts and changes the player's modes.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The repeat indicator now shows the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        options(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The screen is destroyed and a new one is built from the same intent, whose menu must
        // show both modes as kept.
        controller.pause().stop().destroy();
        Activity again = Robolectric.buildActivity(Audio250030.class, screen.getIntent()).setup().get();
        Menu menu = shadowOf(again).getOptionsMenu();
        // onPrepareOptionsMenu sets the check marks from the kept modes.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        // Sharing after playing row 0 uses the playing title; the group-4 entry on row 2 shares
        // that row with its URL.
        row(0).performClick();
        host.deliver();
        options(R.id.share);
        assertEquals("Listening to Tone 1", sharedText());
        contextMenu(2, 4);
        assertEquals("Listening to Remote song " + SONG, sharedText());
    }

    private View infoDialog(String what) {
        // A track-info request may show a progress dialog first, so this waits until the latest
        // dialog is an AlertDialog.
        host.until(what, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // getRootView gives the dialog's whole view, so any of its fields can be looked up.
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    private String dialogText(View dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, which tells it apart from a shown but empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        // The status page of the stream's host: its line is read as 12 listeners, status 1, peak
        // 30, max 100, 8 unique, 128 kbps and the title "Band - Song".
        host.serve("http://radio.example.com:8000/7.html", "text/html",
                "<html><body>12,1,30,100,8,128,Band - Song</body></html>".getBytes("UTF-8"));
        contextMenu(3, 6);
        // The first dialog shown while fetching is a progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        View dialog = infoDialog("stream status");
        // The title field joins the item title and the song title with a blank line between them.
        assertEquals("Live radio\n\nBand - Song", dialogText(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (8 unique)\nPeak listeners: 30\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", dialogText(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(dialog, R.id.description_text));
        // A stream shows no artist field.
        assertNull(dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsMetadata() {
        // Metadata is registered under the song's URL, the source read while no saved copy exists;
        // no album is given, so that field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(2, 6);
        View dialog = infoDialog("file info");
        assertEquals("Remote song", dialogText(dialog, R.id.title_text));
        assertEquals("Artist", dialogText(dialog, R.id.artist_text));
        assertNull(dialogText(dialog, R.id.album_text));
        assertEquals("1999", dialogText(dialog, R.id.year_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        // Only the song's path is served, so the stream host's status page gets a 404.
        host.serve(SONG, "audio/mpeg", new byte[] {1});
        contextMenu(3, 6);
        assertEquals("Live radio", dialogText(infoDialog("plain info"), R.id.title_text));
        // The failed stream is remembered in lastBadHtml.
        assertEquals(STREAM, screen.lastBadHtml);
        // Clearing the shown dialogs makes the latest dialog the one from the second request.
        ShadowDialog.reset();
        contextMenu(3, 6);
        host.deliver();
        // The second request shows the plain dialog at once and starts no task.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() {
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings starts out denied, so confirming the dialog must send the user to the
        // system's write-settings screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 0 is Tone 1, and group 2 asks for it as the notification sound, as the wait below
        // confirms.
        contextMenu(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.renrorel.nissasabyan", settings.getDataString());

        // With the op now allowed, the settings result leads to the storage permission request,
        // which is granted and answered with request code 2.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The service then runs; the wait ends once the notification default is set, and its
        // MediaStore row is named after the asset file.
        host.until("the sound is set", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals("tone_1.wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Asking to set the live stream as the alarm sound is refused with a toast.
        contextMenu(3, 3);
        assertEquals("A live stream cannot be set as the Alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsPlaysTheSavedCopyRestartsAndDeletesIt() throws Exception {
        // The song is served as three bytes.
        host.serve(SONG, "audio/mpeg", new byte[] {1, 2, 3});
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits first so the cache's later load cannot undo the download's entry.
        host.awaitCacheLoaded();
        // Group 12 on row 2 downloads the song, and the wait ends once the cache lists it.
        contextMenu(2, 12);
        host.until("download", () -> cache.isCached(SONG));
        File saved = new File(cache.getPath(SONG));
        assertTrue(saved.exists());
        // Metadata is registered under the saved file's path, so the album shown proves the info
        // came from the saved copy.
        ShadowMediaMetadataRetriever.addMetadata(saved.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Saved album");
        contextMenu(2, 6);
        assertEquals("Saved album", dialogText(infoDialog("info of the saved copy"), R.id.album_text));

        // The saved copy gets a 1000 ms length so the player can prepare it, and playing it must
        // not count as streaming.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        contextMenu(2, 11);
        host.until("playing the saved copy", () -> player.isPlaying());
        assertEquals("Remote song", text(R.id.track_title));
        assertFalse(player.isStreaming());
        // Seeking to 500 ms and then picking group 18 must put the position back under 100 ms.
        player.seekTo(500);
        contextMenu(2, 18);
        assertEquals(0, player.getCurrentPosition() / 100);

        // Group 17 stops playback, and group 19 then deletes the saved file, as the wait confirms.
        contextMenu(2, 17);
        assertTrue(player.isStopped());
        contextMenu(2, 19);
        host.until("deleted", () -> !saved.exists());
    }
}

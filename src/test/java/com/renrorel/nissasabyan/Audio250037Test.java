/*
 * Drives the screen opened from position 5 of the launcher list, end to end under Robolectric.
 * Setup mounts external storage and makes both services bindable through AppHost. It registers the
 * two bundled tones with ShadowMediaPlayer, serves the web playlist, taps the launcher row and
 * builds the screen from the intent that tap started. Each test acts through small helpers that
 * tap a view or pick a toolbar or row context entry and then call host.deliver. Results are read
 * back from the views, the shadow activity's started intents, toasts, dialogs and the bound
 * AudioService. The started intent is kept in a field so open() can rebuild the screen after a
 * destroy, which the persistence tests rely on.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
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
public class Audio250037Test {

    private static final String SONG = "http://audio.example.com/Audio250037/song.mp3";

    private AppHost host;
    private Intent opened;
    private ActivityController<Audio250037> controller;
    private Audio250037 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        // Downloads and the saved playlist need mounted external storage, so setup fixes that
        // state before anything touches the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost().bindable(AudioCacheService.class, AudioService.class);
        // ShadowMediaPlayer only knows the duration of data sources registered this way, so both
        // tones get 61000 ms here. The tests read that as "1:01" once a tone plays.
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"}) {
            // The key is built from the asset's file descriptor, so it must be the same asset path
            // the screen opens.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app.getAssets().openFd("Audio250037/" + tone)),
                    new ShadowMediaPlayer.MediaInfo(61000, 0));
        }
        // The playlist answers with one EXTINF entry titled First. It shows up as row 4 once the
        // screen expands the web playlist into the list.
        host.serve("http://audio.example.com/Audio250037/playlist.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:10,First\nfirst.mp3\n".getBytes("UTF-8"));
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The launcher's content view holds the ListView as its first child, and clicking position
        // 5 makes the launcher start the next activity.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 5, 5);
        // The intent is read from the launcher's shadow rather than started for real, so open()
        // can build the screen from it again later.
        opened = shadowOf(launcher).getNextStartedActivity();
        open();
    }

    private void open() {
        // setup() runs create, start and resume, including the service binding the screen does in
        // those callbacks.
        controller = Robolectric.buildActivity(Audio250037.class, opened).setup();
        screen = controller.get();
        // The list fills in after setup, so this waits for the adapter to hold 5 rows: the two
        // tones, two other fixed entries and the one web playlist entry.
        host.until("the list", () -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 5);
    }

    @After
    public void close() {
        // Releases whatever AppHost holds between tests, so the next setup starts from a fresh
        // host.
        host.close();
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Row lookup is shared through AppHost, so every test file resolves positions the same
        // way.
        return AppHost.row(screen, position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches from the content view, so the id must belong to the screen itself and not to a
        // dialog.
        return text(screen.findViewById(android.R.id.content), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Tapping only posts work, so host.deliver runs it before the test looks at the result.
        host.deliver();
    }

    private void play(int position) {
        row(position).performClick();
        host.deliver();
    }

    /** The toolbar's options menu, as the user opens it. */
    private Menu options() {
        // The support Toolbar stands in as the action bar, so its menu is the one the user sees.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void choose(int id) {
        // Preparing first refreshes checked states and visibility from the current player state,
        // just as opening the menu would, before the item is selected.
        screen.onPrepareOptionsMenu(options());
        screen.onOptionsItemSelected(options().findItem(id));
        host.deliver();
    }

    /** Long-presses a row and picks the context menu entry of this group. */
    private void choose(int position, int group) {
        // Groups are chosen by number because the context entries are told apart by group, not by
        // item id.
        host.contextEntry(screen, position, group);
        host.deliver();
    }

    private String shared() {
        // Consumes the next started activity, so each call checks exactly one share in the order
        // the tests sent them.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog infoDialog() {
        // The dialog is built after background work, so the wait requires both an AlertDialog and
        // that it is showing.
        host.until("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheTracksWithTheWebPlaylistsEntriesAndKeepsThemForADay() throws Exception {
        // The title carries the launcher position as a number, so "Songs 6" also shows the
        // intent's extras reached the screen.
        assertEquals("Songs 6", screen.getTitle().toString());
        assertEquals("Tone 1", text(row(0), R.id.row_title));
        assertEquals("A live stream", text(row(3), R.id.row_description));
        assertEquals("First", text(row(4), R.id.row_title));
        // Restarted within the day, the screen loads the saved list instead of fetching it again.
        host.serve("http://audio.example.com/Audio250037/playlist.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:10,Other\nother.mp3\n".getBytes("UTF-8"));
        // A full teardown is needed so the reopened screen takes its rows from its saved state
        // instead of the live adapter.
        controller.pause().stop().destroy();
        host.deliver();
        open();
        // Row 4 still reads First although the server now returns Other, so the list did not come
        // from a second fetch.
        assertEquals("First", text(row(4), R.id.row_title));
    }

    @Test
    public void aRowTapPlaysItThroughTheService() {
        play(0);
        assertEquals("Tone 1", text(R.id.track_title));
        // 61000 ms is 61 s, which formats as one minute and one second: "1:01".
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The seek bar is enabled only once a track has been prepared, so this also proves the
        // service reported the duration.
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResetsTheControls() {
        play(0);
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the main looper by 500 ms lets the pause blink run once, which hides the
        // current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        // Resuming stops the blink, so the time is visible again right after.
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        choose(R.id.stop);
        assertTrue(host.service(AudioService.class).isStopped());
        // After stop the current time resets to "0:00" and play is offered again.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        play(0);
        // Next and previous step by list position from Tone 1, so they land on the neighbouring
        // bundled tone.
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Robolectric cannot drag a SeekBar, so the test calls the listener directly with fromUser
        // true. Only a user change should seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.deliver();
        // 30000 ms divided by 1000 gives 30 s, and the label shows "0:30".
        assertEquals(30, host.service(AudioService.class).getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenuAndAreKept() {
        // Each indicator tap toggles or cycles its mode and says so in a toast, so the latest
        // toast text shows the new state.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu's checked states are read after a prepare, which copies the modes set through
        // the indicators.
        screen.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_off);
        // The service gets the menu's choice at once, before any restart.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        // After a full destroy and reopen, the menu must still check repeat all and shuffle off,
        // so both modes were stored.
        controller.pause().stop().destroy();
        open();
        screen.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        play(0);
        choose(R.id.share);
        // The toolbar share sends the current track's title.
        assertEquals("Listening to Tone 1", shared());
        // The group 4 entry on row 2 shares that row, and its text adds the stream address to the
        // title.
        choose(2, 4);
        assertEquals("Listening to Remote song " + SONG, shared());
    }

    @Test
    public void refreshExpandsTheListAgainUnderTheSpinner() throws Exception {
        host.serve("http://audio.example.com/Audio250037/playlist.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:10,Other\nother.mp3\n".getBytes("UTF-8"));
        // Selected without host.deliver, so the action view can be caught expanded while the
        // reload is still pending.
        screen.onOptionsItemSelected(options().findItem(R.id.refresh));
        assertTrue(options().findItem(R.id.refresh).isActionViewExpanded());
        host.until("the new list", () -> "Other".equals(text(row(4), R.id.row_title)));
        // The expanded spinner collapses only once the new list is in place.
        assertTrue(!options().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoShowsTheFilesMetadataAndTheStreamsStatus() throws Exception {
        // The task reads the bundled sound through its file descriptor, known here by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // This key must equal the transform's output for the tone's start offset, or the retriever
        // returns no artist.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + host.app.getAssets().openFd("Audio250037/tone_1.wav").getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        choose(0, 6);
        Dialog info = infoDialog();
        assertEquals("Tone 1", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("The Band", text(info.findViewById(R.id.scrollview), R.id.artist_text));
        // No album was registered for the tone, so the album line is hidden rather than shown
        // empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on each show.
        screen.removeDialog(2);
        // The status page answers with a comma list whose last field, Night Song, the dialog
        // appends under the stream's title.
        host.serve("http://radio.example.com:8000/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes("UTF-8"));
        choose(3, 6);
        info = infoDialog();
        assertEquals("Live radio\n\nNight Song", text(info.findViewById(R.id.scrollview), R.id.title_text));
        // The bitrate field, 128, must appear in the stream status text.
        assertTrue(text(info.findViewById(R.id.scrollview), R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void setsAnAlarmSoundThroughTheSettingsAndStoragePermissionSteps() {
        // A MediaStore provider must exist for the ringtone step to have somewhere to write.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // With write-settings errored, the screen has to send the user to the system page first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The mode is allowed before the result comes back, as if the user had granted it on the
        // settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Only once write-settings is granted does the screen ask for storage, so the last
        // requested permission is that second step.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {0});
        // The alarm default is set only after both steps, so a non-null alarm ringtone shows the
        // whole chain ran.
        host.until("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void downloadsAndPlaysTheSavedCopyThenDeletesIt() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache must finish loading its index before a download is requested, or the new item
        // could be overwritten.
        host.awaitCacheLoaded();
        host.serve(SONG, "audio/mpeg", new byte[] {1, 2, 3});
        // The saved copy plays from the cache's temp path for this address, so that path gets a
        // 90000 ms duration up front.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getTempPath(SONG)), new ShadowMediaPlayer.MediaInfo(90000, 0));
        choose(2, 11);
        // The group 11 entry must both mark the item saved and start playback from it.
        host.until("the saved copy playing", () -> cache.getItem(SONG).saved && host.service(AudioService.class).isPlaying());
        assertEquals("Remote song", text(R.id.track_title));
        choose(2, 19);
        // The group 19 entry clears the saved flag again once its work has run.
        host.until("the copy deleted", () -> !cache.getItem(SONG).saved);
    }

    @Test
    public void theBannerSlotStaysEmpty() {
        ViewGroup slot = (ViewGroup) screen.findViewById(R.id.contentAdLayout);
        // Zero children means nothing was ever inserted into the banner layout.
        assertEquals(0, slot.getChildCount());
    }
}

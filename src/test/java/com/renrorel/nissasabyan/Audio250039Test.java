/*
 * Drives the screen opened from launcher position 6 under Robolectric. The web playlist's only
 * entry is a full address, and the list is saved by a static playlist manager. Setup registers
 * durations for the two bundled tones and for the song, stream and web addresses, so every row can
 * be prepared by ShadowMediaPlayer. Tests act through helpers that tap views, run toolbar entries
 * through the menu itself or pick row context entries, then call host.deliver. They check the
 * views, the bound AudioService, started intents and dialogs. Teardown closes the host and clears
 * the manager's static current playlist, so no test sees another's list.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
public class Audio250039Test {

    private static final String SONG = "http://audio.example.com/Audio250039/song.mp3";
    private static final String LIVE = "http://radio.example.com:8000/stream";
    private static final String WEB = "http://audio.example.com/Audio250039/web.mp3";

    private AppHost host;
    private Intent opened;
    private ActivityController<Audio250039> controller;
    private Audio250039 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The playlist holds one EXTINF entry whose target is the WEB address itself, so row 4
        // reads Web song.
        host = new AppHost().bindable(AudioCacheService.class, AudioService.class)
                .serve("http://audio.example.com/Audio250039/playlist.m3u", "audio/x-mpegurl",
                        ("#EXTM3U\n#EXTINF:5,Web song\n" + WEB + "\n").getBytes("UTF-8"));
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"}) {
            // try-with-resources closes each descriptor once its data source key has been
            // registered.
            try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio250039/" + tone)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(61000, 0));
            }
        }
        // Remote rows get 5000 ms, so playing or sharing them never fails for an unknown source.
        for (String uri : new String[] {SONG, LIVE, WEB}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking position 6 makes the launcher start the next activity, which is kept for every
        // later open().
        list.performItemClick(null, 6, 6);
        opened = shadowOf(launcher).getNextStartedActivity();
        open();
    }

    /** Starts the screen and waits for its list, which the manager loads or expands. */
    private void open() {
        controller = Robolectric.buildActivity(Audio250039.class, opened).setup();
        screen = controller.get();
        // Only a non-empty list is awaited, because a restart may load the saved file instead of
        // expanding the web playlist.
        host.until("the list", () -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0);
    }

    @After
    public void close() {
        host.close();
        // The current playlist lives in a static field and outlives the activity, so leaving it
        // set would carry rows into the next test.
        Audio250039_PlaylistManager.setCurrentPlaylist(null);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return AppHost.row(screen, position);
    }

    private String text(int id) {
        // Unlike the first file, this searches the whole screen and no container view.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    /** Taps an entry of the toolbar's options menu. */
    private MenuItem option(int id) {
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // performIdentifierAction goes through the menu's own callback, the same path a user's tap
        // takes.
        menu.performIdentifierAction(id, 0);
        host.deliver();
        // The item is returned after delivery, so callers see its state once the action has been
        // handled.
        return menu.findItem(id);
    }

    /** Long-presses a row and picks the context menu entry of this group. */
    private void contextEntry(int position, int group) {
        host.contextEntry(screen, position, group);
        host.deliver();
    }

    private AudioService player() {
        // Fetched on each call, so it returns the instance bound at that moment, even after a
        // reopen.
        return host.service(AudioService.class);
    }

    @Test
    public void listsTheTracksWithTheWebPlaylistExpandedAndKeepsThemAcrossARestart() {
        // 5 rows are the two tones, two other fixed entries and the single web playlist entry.
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Tone 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Web song", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        // The restart half only works from a saved file, so the test waits for SAVED before
        // tearing down.
        host.until("saved", () -> Audio250039_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);

        controller.pause().stop().destroy();
        host.close(); // no web playlist any more: the list comes from the saved file
        open();
        // The web playlist is gone after host.close, so Web song on row 4 can only come from the
        // saved file.
        assertEquals("Web song", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aRowTapOrThePlayButtonPlaysThroughTheService() {
        // Tapping row 1 plays Tone 2 directly and not from the top of the list.
        row(1).performClick();
        host.deliver();
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        // Play after pause resumes the same track and does not restart from row 0.
        click(R.id.play);
        assertEquals("Tone 2", player().getCurrentItem().title);
        assertTrue(player().isPlaying());
    }

    @Test
    public void pauseResumeAndStopFromTheMenu() {
        row(0).performClick();
        host.deliver();
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(shown(R.id.pause));

        // Stop is reached only from the menu, so it goes through option().
        option(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        // Stopping resets the current time to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        row(0).performClick();
        host.deliver();
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        row(0).performClick();
        host.deliver();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's max equals the track duration in ms, 61000, so progress values are
        // positions.
        assertEquals(61000, bar.getMax());
        // A direct listener call with fromUser true stands in for a drag. 30000 ms becomes 30 s
        // and "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.deliver();
        assertEquals(30, player().getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuAreKept() {
        // The first repeat tap turns on one-track repeat. Toast, icon and service all show it.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The menu entry overrides the indicator's choice and switches the service to all tracks.
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        // A full teardown and reopen shows the modes are kept beyond the activity.
        controller.pause().stop().destroy();
        open();
        // The plain repeat icon after the reopen shows that repeat all, not one-track, was
        // restored.
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // Invalidating rebuilds the menu, so its checked items come from the restored modes.
        screen.invalidateOptionsMenu();
        host.deliver();
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        row(0).performClick();
        host.deliver();
        // Share takes the text from what is playing, Tone 1.
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

        // The group 4 entry on row 2 shares that row, its title and its address.
        contextEntry(2, 4);
        assertEquals("Listening to Remote song " + SONG,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainUnderASpinner() throws Exception {
        // The new playlist has two plain entries, so after refresh the list grows to 4 fixed rows
        // plus 2.
        host.serve("http://audio.example.com/Audio250039/playlist.m3u", "audio/x-mpegurl",
                ("#EXTM3U\n" + WEB + "\nsecond.mp3\n").getBytes("UTF-8"));
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Without a delivery in between, the spinner can be seen expanded while the reload is
        // pending.
        menu.performIdentifierAction(R.id.refresh, 0);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.until("expanded", () -> !refresh.isActionViewExpanded());
        // 4 fixed rows plus the two new entries give 6.
        assertEquals(6, recycler().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheFilesTagsAndTheStreamsStatus() throws Exception {
        // The task reads the asset through its descriptor, which is new on every open: keyed by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio250039/tone_1.wav")) {
            // The transform makes this key come out as the same offset string the task produces
            // when it opens the asset.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        }
        contextEntry(0, 6);
        host.until("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sabyan", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // No album tag was registered, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // Dropping the managed dialog makes the next showDialog build it fresh with the stream's
        // data.
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        // The status page's first field, 3, is the listener count, and its fifth, 2, the unique
        // count. Together they read "Listeners: 3 (2 unique)".
        host.serve("http://radio.example.com:8000/7.html", "text/html",
                "<html><body>3,1,9,100,2,128,Evening song</body></html>".getBytes("UTF-8"));
        contextEntry(3, 6);
        // The wait needs a dialog other than the first one, since the earlier AlertDialog would
        // meet the condition at once.
        host.until("the stream's info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != info);
        Dialog stream = ShadowDialog.getLatestDialog();
        String status = ((TextView) stream.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Listeners: 3 (2 unique)"));
        // The stream's title line ends with the song named in the status page's last field.
        assertTrue(((TextView) stream.findViewById(R.id.title_text)).getText().toString().endsWith("Evening song"));
    }

    /** What the system's write-settings page leaves for this app. */
    private void writeSettings(int mode) {
        // Sets the app-op straight on the shadow AppOpsManager, as the system page would after the
        // user's choice.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsTheNotificationSoundAfterBothPermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // An errored mode makes the screen send the user to the settings page first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextEntry(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Granting before the result comes back is what lets the screen go on to the storage step.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The storage permission is requested only after write-settings, as the second step.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant goes to the application shadow and also through onRequestPermissionsResult,
        // since the screen acts on the callback.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // A non-null notification default shows the sound was actually written after both steps.
        host.until("the notification sound", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void downloadsPlaysAndDeletesTheSavedCopy() throws Exception {
        host.serve(SONG, "audio/mpeg", new byte[] {1, 2, 3, 4});
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Downloads wait for the cache's index to load, so the test does the same before asking
        // for one.
        host.awaitCacheLoaded();
        contextEntry(2, 12);
        // The group 12 entry downloads, and the wait ends once the cache reports the address as
        // cached.
        host.until("saved", () -> cache.isCached(SONG));
        // The saved file's path is known only after the download, so its duration is registered
        // here, before playing it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(SONG)), new ShadowMediaPlayer.MediaInfo(4000, 0));

        contextEntry(2, 11);
        host.until("playing", () -> "Remote song".equals(text(R.id.track_title)));
        // Playing the saved copy reads the local file, so the service is not streaming.
        assertFalse(player().isStreaming());
        // Two seconds of main-looper time move the simulated position to 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, player().getCurrentPosition() / 1000);
        // The group 18 entry brings the position back to 0 s right away, without a delivery.
        contextEntry(2, 18); // restart
        assertEquals(0, player().getCurrentPosition() / 1000);

        contextEntry(2, 19);
        // The group 19 entry deletes the file, and the cache then reports the address as not
        // cached.
        host.until("deleted", () -> !cache.isCached(SONG));
    }

    @Test
    public void theBannerSlotStaysEmpty() {
        // No child in the banner layout means nothing was ever placed there.
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}

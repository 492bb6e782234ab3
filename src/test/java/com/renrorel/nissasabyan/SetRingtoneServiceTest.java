package com.renrorel.nissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** MediaStore's provider as a device has it: rows and their files. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        final File dir = RuntimeEnvironment.getApplication().getDir("media", Context.MODE_PRIVATE);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypesDefaultSoundIsTheCopyOfTheSavedFile() throws IOException {
        String uri = "http://files.example.com/sounds/bell.mp3";
        File saved = new File(app.getCacheDir(), "bell.mp3");
        Files.write(saved.toPath(), new byte[] {1, 2, 3});
        // AudioCacheService, bound as the screen binds it, keeps the saved file's path.
        Intent bindIntent = new Intent(app, AudioCacheService.class);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), cache.onBind(bindIntent));
        cache.setPath(uri, saved.getPath());
        cache.setSaved(uri, true);

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] marks = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            setSound(new AudioItem(uri, "Bell", "", AudioItem.Type.REMOTE), "", types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i).getAction());
            Uri copy = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1), copy);
            ContentValues row = media.rows.get(i);
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("bell.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertTrue(row.getAsBoolean(marks[i]));
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(media.dir, String.valueOf(i + 1)).toPath()));
        }

        // With no saved copy the sound is copied from the item's URL; a URL that isn't there gives ERROR.
        String horn = "http://files.example.com/sounds/horn.mp3";
        AppHost host = new AppHost().serve(horn, "audio/mpeg", new byte[] {4, 5});
        try {
            setSound(new AudioItem(horn, "Horn", "", AudioItem.Type.REMOTE), "", RingtoneManager.TYPE_ALARM);
            setSound(new AudioItem("http://files.example.com/sounds/gone.mp3", "Gone", "", AudioItem.Type.REMOTE), "", RingtoneManager.TYPE_ALARM);
        } finally {
            host.close();
        }
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(3).getAction());
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(media.dir, "4").toPath()));
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(4).getAction());
    }

    @Test
    public void aMissingSourceGivesError() {
        setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET), "sounds", 1);
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("sounds/missing.mp3"));
        assertTrue(media.rows.isEmpty());
    }
}

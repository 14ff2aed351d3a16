/*
 * Checks the torch and the music player as ScreenService drives them. A test ContentProvider under
 * the MediaStore authority answers every query with three songs and registers each song's URI with
 * ShadowMediaPlayer, so the player can prepare them. The torch state comes from the broadcast sent
 * after a state query; the player's state and title come from the service's local binder.
 */
package com.first.screen;

import static org.junit.Assert.assertEquals;
import static com.first.screen.service.ScreenService.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.first.screen.service.ScreenService;
import com.first.screen.util.FlashLight;
import com.first.screen.util.MusicPlayController;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class TorchAndMusicTest extends ServiceTestBase {

    /** Stands in for the device's music library: three songs that the player knows. */
    public static class MusicLibrary extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Each URI gets a 180000 ms length, three minutes, and a preparation delay of 0, so
            // prepare succeeds at once.
            for (int id = 1; id <= 3; id++) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(),
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)),
                        new ShadowMediaPlayer.MediaInfo(180000, 0));
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns follow the projection the caller asks for, so each row must keep the
            // controller's id, title, artist, album order.
            MatrixCursor songs = new MatrixCursor(projection);
            for (int id = 1; id <= 3; id++) {
                // Ids 1 to 3 match the URIs registered in onCreate. Selection and sort order are
                // ignored, so the order never changes.
                songs.addRow(new Object[] {id, "Song " + id, "Artist " + id, "Album " + id});
            }
            return songs;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Override
    protected void seed() {
        // Registered before the activity starts, so the player's first query already finds the
        // songs.
        Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
    }

    /**
     * Each query makes the service broadcast the torch state, and the newest broadcast is the
     * answer.
     */
    private String torchState() {
        send(ACTION_FLASHLIGHT_STATE_QUERY);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void torchTogglesAndReportsItsStateWhereThereIsAFlash() {
        // No flash is reported yet, so the toggle does nothing and the torch reads off.
        send(ACTION_FLASHLIGHT_TOGGLE);
        assertEquals(FlashLight.ACTION_FLASHLIHGT_OFF, torchState());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // With a flash reported, the toggle opens the camera and turns on; the next toggle
        // releases it.
        send(ACTION_FLASHLIGHT_TOGGLE);
        assertEquals(FlashLight.ACTION_FLASHLIHGT_ON, torchState());
        send(ACTION_FLASHLIGHT_TOGGLE);
        assertEquals(FlashLight.ACTION_FLASHLIHGT_OFF, torchState());
    }

    private void assertPlayer(String action, int state, String title) {
        send(action);
        // onBind returns the service's local binder, which exposes the player's state and current
        // song.
        ScreenService.ScreenLocalBinder binder = (ScreenService.ScreenLocalBinder) service.get().onBind(new Intent());
        assertEquals(state, binder.getPlaybackState());
        assertEquals(title, binder.getPlayingSongInfo().getString(MusicPlayController.KEY_TITLE));
    }

    @Test
    public void musicPlaysPausesStopsAndStepsRoundTheList() {
        // Play from stopped starts the first row.
        assertPlayer(ACTION_PLAY, MusicPlayController.STATE_PLAYING, "Song 1");
        assertPlayer(ACTION_PAUSE, MusicPlayController.STATE_PAUSED, "Song 1");
        // Next from a paused song plays the following one.
        assertPlayer(ACTION_NEXT, MusicPlayController.STATE_PLAYING, "Song 2");
        assertPlayer(ACTION_PREVIOUS, MusicPlayController.STATE_PLAYING, "Song 1");
        // Previous from Song 1 wraps to the last song, and the next step wraps back to the first.
        assertPlayer(ACTION_PREVIOUS, MusicPlayController.STATE_PLAYING, "Song 3");
        assertPlayer(ACTION_NEXT, MusicPlayController.STATE_PLAYING, "Song 1");
        // Stop leaves the cursor on its row, so the title is still Song 1.
        assertPlayer(ACTION_STOP, MusicPlayController.STATE_STOPPED, "Song 1");
    }

    @Test
    public void storageRemovalStopsAndEmptiesTheListAndMountingBringsItBack() {
        send(ACTION_PLAY);
        // Ejecting storage must stop playback and empty the list, so play finds no songs and the
        // title is null.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        idle();
        assertPlayer(ACTION_PLAY, MusicPlayController.STATE_STOPPED, null);

        // Mounting again must bring the list back, and play starts from the first song.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        idle();
        assertPlayer(ACTION_PLAY, MusicPlayController.STATE_PLAYING, "Song 1");
    }
}

/*
 * Plays the device's music through one MediaPlayer and treats a MediaStore cursor of music files
 * as a circular playlist. The cursor's current row is the song in play and the one
 * getPlayingSongInfo reports; stepping moves the row and starts the song it lands on. A
 * three-valued state decides what each play, pause and stop request does, so each acts only from
 * the states where it applies. release frees the player and closes the cursor.
 */
package com.first.screen.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;

public class MusicPlayController {

    final private static String TAG = MusicPlayController.class.getSimpleName();

    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;

    public static final String KEY_TITLE = "title";
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_ALBUM = "album";

    /**
     * Column order matters: playSong reads the id at index 0, and getPlayingSongInfo reads title,
     * artist and album at 1 to 3.
     */
    private static final String[] PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM};

    private Context mContext = null;
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private Cursor mCursor = null;
    private int mPlaybackState = STATE_STOPPED;

    public MusicPlayController(Context context) {
        mContext = context;
        init();
    }

    /**
     * Can be called again to query the list anew; swapCursor closes the old cursor, and a null
     * result leaves no songs.
     */
    public void init() {
        swapCursor(mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER));
    }

    /**
     * Takes ownership of the cursor: the old one is closed, and the new one starts on its first
     * row, so a fresh list begins at its first song. Passing null empties the list.
     */
    public void swapCursor(Cursor cursor) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
    }

    public void processPlayRequest() {
        // Pause resumes where it stopped. Stopped restarts the current row, because an offset of 0
        // leaves the cursor where it is.
        if (mPlaybackState == STATE_PAUSED) {
            mMediaPlayer.start();
            mPlaybackState = STATE_PLAYING;
        } else if (mPlaybackState == STATE_STOPPED) {
            playSong(0);
        }
    }

    public void processPauseRequest() {
        if (mPlaybackState == STATE_PLAYING) {
            mMediaPlayer.pause();
            mPlaybackState = STATE_PAUSED;
        }
    }

    public void processStopRequest() {
        // After stop() the player needs a new prepare, which playSong gives it by resetting first.
        if (mPlaybackState != STATE_STOPPED) {
            mMediaPlayer.stop();
            mPlaybackState = STATE_STOPPED;
        }
    }

    /**
     * Starts the neighbouring song from any state; with no songs, nothing changes.
     */
    public void processPreviousRequest() {
        playSong(-1);
    }

    public void processNextRequest() {
        playSong(1);
    }

    private boolean hasSongs() {
        return mCursor != null && mCursor.getCount() > 0;
    }

    // plays the song that lies offset places from the current one, wrapping round the list
    private void playSong(int offset) {
        if (!hasSongs()) {
            return;
        }
        int count = mCursor.getCount();
        // Adding count before the modulo keeps the index non-negative when stepping back from row
        // 0: with 3 songs, (0 - 1 + 3) % 3 = 2, the last song. Forward from row 2 gives (2 + 1 +
        // 3) % 3 = 0.
        mCursor.moveToPosition((mCursor.getPosition() + offset + count) % count);
        try {
            // reset returns the player to idle from any state, so a new source can be set.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mContext,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursor.getLong(0)));
            // prepare blocks the calling thread until the song is ready to play.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mPlaybackState = STATE_PLAYING;
        } catch (Exception e) {
            LogUtil.d(TAG, "play song failed");
            e.printStackTrace();
            // The cursor stays on the failed song with the state stopped, so the next play request
            // tries that same song again.
            mPlaybackState = STATE_STOPPED;
        }
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    /**
     * Reports the current row even when paused or stopped. With no songs the bundle is empty, so
     * each key's getString gives null.
     */
    public Bundle getPlayingSongInfo() {
        Bundle info = new Bundle();
        if (hasSongs()) {
            info.putString(KEY_TITLE, mCursor.getString(1));
            info.putString(KEY_ARTIST, mCursor.getString(2));
            info.putString(KEY_ALBUM, mCursor.getString(3));
        }
        return info;
    }

    /**
     * swapCursor(null) closes the cursor and leaves the list empty.
     */
    public void release() {
        mMediaPlayer.release();
        swapCursor(null);
    }
}

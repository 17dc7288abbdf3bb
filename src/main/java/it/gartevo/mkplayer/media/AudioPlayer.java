/*
 * Plays songs from local files through one Android MediaPlayer that is created on demand, and
 * reports its state. play and forward create the player on first use through getMediaPlayer.
 * forward switches songs by resetting and re-preparing the same instance, while stop releases it
 * so the next play or forward builds a fresh one. Volume has two layers: the device's music stream
 * level through AudioManager, and a per-player gain derived from mPlayerVolume. When a song ends,
 * the completion listener notifies the Callbacks.
 */
package it.gartevo.mkplayer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayer implements IAudioPlayer {

    private static final String mTAG = AudioPlayer.class.getSimpleName();
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Only used in the volume log message; replaced by the device maximum when an AudioManager is
     * available.
     */
    private int mMaxStreamMusicVolume = 15,
            mSilence = 0;
    /**
     * Linear player volume, with 1 as full volume; kept even without a player and applied when one
     * is created.
     */
    private double mPlayerVolume = 1.;
    private String mCurrentSongPath;
    private Callbacks mCallbacks;
    private MediaPlayer mMediaPlayer;

    public AudioPlayer(Context pContext, Callbacks pCallbacks) {
        mContext = pContext;
        mCallbacks = pCallbacks;
        mAudioManager = mContext == null
                ? null
                : (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mMaxStreamMusicVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        mCurrentSongPath = null;
    }

    /**
     * pSongUri is used only when the player is created. Later calls return the existing instance
     * unchanged. A song that the player cannot open throws IOException.
     */
    private MediaPlayer getMediaPlayer(Uri pSongUri) throws IOException {
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(mContext, pSongUri);
            if (mMediaPlayer == null) throw new IOException("unable to open " + pSongUri);
            // A new player gets the music stream and the stored volume right away, because
            // setPlayerVolume calls made while no player existed only updated the field.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            doSetMediaPlayerVolume();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer pMediaPlayer) {
                    if (mCallbacks != null) {
                        mCallbacks.onSongCompleted(AudioPlayer.this);
                    }
                }
            });
        }
        return mMediaPlayer;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer == null
                ? 0
                : mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getCurrentDuration() {
        // -1 signals that no song is loaded; getCurrentPosition reports 0 in the same case.
        return mMediaPlayer == null
                ? -1
                : mMediaPlayer.getDuration();
    }

    @Override
    public JSONObject getStatus() {
        JSONObject aResult;
        try {
            aResult = new JSONObject();
            // Duration and position are reported only with a player, the device volume only with
            // an AudioManager, and the song only once one has been set; a JSONException yields
            // null.
            if (mMediaPlayer != null) {
                aResult.put(_JSON_DURATION, mMediaPlayer.getDuration());
                aResult.put(_JSON_POSITION, mMediaPlayer.getCurrentPosition());
                aResult.put(_JSON_PLAYING, mMediaPlayer.isPlaying());
            } else {
                aResult.put(_JSON_PLAYING, false);
            }
            aResult.put(_JSON_SILENCE, mSilence);
            aResult.put(_JSON_PLAYER_VOLUME, mPlayerVolume);
            if (mAudioManager != null) aResult.put(_JSON_VOLUME, getVolumeLevel());
            if (mCurrentSongPath != null) aResult.put(_JSON_SONG, mCurrentSongPath);
        } catch (JSONException e) {
            aResult = null;
            Log.e(mTAG, "getting player status", e);
        }
        return aResult;
    }

    @Override
    public void setStatus(JSONObject pJSONObject) {
        // A local player's state comes only from its MediaPlayer, so applying a JSON status is
        // rejected; RemoteAudioPLayer accepts one.
        throw new IllegalStateException("Local AudioPlayer doesn't provide support for set status");
    }

    @Override
    public int getVolumeLevel() {
        return mAudioManager == null
                ? -1
                : mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void setSilence(int pSeconds) {
        mSilence = pSeconds;
    }

    @Override
    public int getSilence() {
        return mSilence;
    }

    @Override
    public void setPlayerVolume(double pVolume) {
        mPlayerVolume = pVolume;
        doSetMediaPlayerVolume();
    }

    // Maps the linear player volume onto a logarithmic scale
    private void doSetMediaPlayerVolume() {
        if (mMediaPlayer != null) {
            // Gain = 1 - ln(100 - v*100)/ln(100). For example, v 0 gives 0, v 0.5 gives about
            // 0.15, v 0.9 gives 0.5 and v 0.99 gives 1; from 0.99 up to 1 the gain stays 1.
            final float aVolume = (float) (1 - (Math.log(Math.max(1f, MAX_PLAYER_VOLUME - (float) (mPlayerVolume * 100))) / Math.log(MAX_PLAYER_VOLUME)));
            mMediaPlayer.setVolume(aVolume, aVolume);
        }
    }

    @Override
    public double getPlayerVolume() {
        return mPlayerVolume;
    }

    @Override
    public void setStreamVolumeLevel(int pLevel) {
        // Without a player the call is ignored entirely and the level is not remembered; flag 0
        // sets the stream volume without showing the system volume UI.
        if (mMediaPlayer != null) {
            if (mAudioManager != null) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, pLevel, 0);
            }
            Log.d(mTAG, String.format("setting volume level to %d/%d", pLevel, mMaxStreamMusicVolume));
        }
    }

    @Override
    public void seekToPosition(int pProgress) {
        if (mMediaPlayer != null)
            mMediaPlayer.seekTo(pProgress);
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return (mMediaPlayer != null) && (mMediaPlayer.isPlaying());
    }

    @Override
    public int play(String pSongPath) throws IOException {
        final Uri aSongUri = Uri.fromFile(new File(pSongPath));
        // An existing player is started as is, whatever it has loaded; changing songs goes through
        // forward.
        MediaPlayer aMP = getMediaPlayer(aSongUri);
        mCurrentSongPath = pSongPath;
        if (!aMP.isPlaying()) {
            Log.d(mTAG, "player is not playing");
            aMP.start();
        }
        return aMP.getDuration();
    }

    @Override
    public void pause() {
        if (mMediaPlayer == null) Log.wtf(mTAG, "pause called with null player instance");
        else if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            Log.d(mTAG, "player on pause");
        } else Log.d(mTAG, "pause called with the player not playing");
    }

    @Override
    public void stop() {
        if (mMediaPlayer == null) Log.wtf(mTAG, "stop called with null player instance");
        else {
            // Releasing frees the native player; setting the field to null makes the next play or
            // forward create a new one through getMediaPlayer.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public int rewind() {
        int aResult;
        if (mMediaPlayer == null) {
            Log.wtf(mTAG, "rewind called with null player instance");
            aResult = -1;
        } else {
            mMediaPlayer.seekTo(0);
            // Returns the position read right after the seek request, or -1 when no player exists.
            aResult = mMediaPlayer.getCurrentPosition();
        }
        return aResult;
    }

    @Override
    public int forward(final String pSongPath, boolean pPlayFlag) throws IOException {
        int aResult;
        final File aFSSongPath = new File(pSongPath);
        // A missing path or a directory returns -1 and leaves the current player and song
        // untouched.
        if (aFSSongPath.exists() && aFSSongPath.isFile()) {
            Uri aSongUri = Uri.fromFile(aFSSongPath);
            if (mMediaPlayer == null) {
                // MediaPlayer.create returns a prepared player, so no prepare call is needed here.
                getMediaPlayer(aSongUri);
            } else {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                // reset returns the player to its idle state so a new data source can be set;
                // prepare then loads it synchronously before the duration is read.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(mContext, aSongUri);
                mMediaPlayer.prepare();
            }
            mCurrentSongPath = pSongPath;
            // With pPlayFlag false the song stays loaded but not started.
            if (pPlayFlag) {
                mMediaPlayer.start();
            }
            aResult = mMediaPlayer.getDuration();
        } else {
            aResult = -1;
        }
        return aResult;
    }

    @Override
    public String getCurrentSongPath() {
        return mCurrentSongPath;
    }

    /**
     * Implemented by the owner to learn when the current song has played to its end; called from
     * the MediaPlayer completion listener.
     */
    public interface Callbacks {
        void onSongCompleted(IAudioPlayer pPlayer);
    }
}

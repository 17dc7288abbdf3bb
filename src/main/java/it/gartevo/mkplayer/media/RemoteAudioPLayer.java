/*
 * Stands in locally for a player running on another device: it plays no audio and only mirrors the
 * state pushed to it through setStatus. play and forward just record the song path, pause, stop
 * and rewind do nothing, and volume levels go to this device's music stream. While playing,
 * getCurrentPosition extrapolates the position from timestamps set by updateTimestamps at each
 * status update or seek.
 */
package it.gartevo.mkplayer.media;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import it.gartevo.mkplayer.remote.RemoteAdapter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteAudioPLayer implements IAudioPlayer {

    public static final String mTAG = RemoteAudioPLayer.class.getSimpleName();
    RemoteAdapter mAdapter;
    private Context mContext;
    private int mDuration,
            mPosition,
            mVolumeLevel,
            mSilence;
    private double mPlayerVolume;
    /**
     * Wall-clock times at which the song would have started and would end, given the last known
     * position and duration; -1 when unknown.
     */
    private transient long mTimestampBegin,
            mTimestampEnd;

    private String mCurrentSongPath;
    private boolean mPlayingFlag;

    public RemoteAudioPLayer(Context pContext) {
        mContext = pContext;
        mPlayingFlag = false;
        mDuration = -1;
        mPosition = 0;
        mCurrentSongPath = null;
        mVolumeLevel = 0;
        mSilence = 0;
        mTimestampBegin = mTimestampEnd = -1;
    }

    public void setAdapter(RemoteAdapter pAdapter) {
        mAdapter = pAdapter;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return mPlayingFlag;
    }

    // While playing, the position is estimated from the time elapsed since the last status update
    @Override
    public int getCurrentPosition() {
        int aResult;
        long aNow;
        // Example: a status with position 30000 and duration 180000 received at time T sets
        // mTimestampBegin to T - 30000; ten seconds later, while playing, this returns 40000, and
        // never more than 180000.
        if ((mTimestampBegin == -1) && (mTimestampEnd == -1)) aResult = mPosition;
        else if (!mPlayingFlag) {
            aResult = mPosition;
        } else {
            aNow = System.currentTimeMillis();
            int aElapsed = (int) (aNow - mTimestampBegin);
            aResult = Math.min(aElapsed, mDuration);
        }
        return aResult;
    }

    @Override
    public int getCurrentDuration() {
        return mDuration;
    }

    @Override
    public int getVolumeLevel() {
        AudioManager aAudioManager;
        if (mContext != null) {
            aAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // The device's current music volume replaces the level from the last status; without a
            // Context the stored level is returned.
            if (aAudioManager != null) mVolumeLevel = aAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.d(mTAG, "Remote - Volume locally updated to " + mVolumeLevel);
        }
        return mVolumeLevel;
    }

    @Override
    public String getCurrentSongPath() {
        return mCurrentSongPath;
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
    }

    @Override
    public double getPlayerVolume() {
        return mPlayerVolume;
    }

    @Override
    public void setStreamVolumeLevel(int pLevel) {
        mVolumeLevel = pLevel;
        // -1, the default when a status has no volume, is stored but not applied to the device.
        if ((mContext != null) && (mVolumeLevel != -1)) {
            AudioManager aAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (aAudioManager != null)
                aAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeLevel, 0);
            Log.d(mTAG, "Remote Volume set to " + mVolumeLevel);
        }
    }

    @Override
    public JSONObject getStatus() {
        JSONObject aResult;

        try {
            aResult = new JSONObject();
            aResult.put(_JSON_DURATION, mDuration);
            // Reports the stored position from the last status or seek, not the extrapolated one
            // from getCurrentPosition.
            aResult.put(_JSON_POSITION, mPosition);
            aResult.put(_JSON_PLAYING, mPlayingFlag);
            aResult.put(_JSON_SONG, mCurrentSongPath);
            aResult.put(_JSON_VOLUME, mVolumeLevel);
            aResult.put(_JSON_SILENCE, mSilence);
            aResult.put(_JSON_PLAYER_VOLUME, mPlayerVolume);
        } catch (JSONException e) {
            aResult = null;
            Log.e(mTAG, "getting remote player status", e);
        }
        return aResult;
    }

    private void updateTimestamps() {
        long aNow;

        // Setting begin to now minus position makes now minus begin equal the current position as
        // playback advances. With neither a positive position nor a positive duration, both
        // timestamps are reset to -1 and getCurrentPosition returns mPosition.
        if ((mPosition > 0) || (mDuration > 0)) {
            aNow = System.currentTimeMillis();
            mTimestampBegin = aNow - mPosition;
            mTimestampEnd = mTimestampBegin + mDuration;
        } else {
            mTimestampBegin = mTimestampEnd = -1;
        }
    }

    @Override
    public void setStatus(JSONObject pJSONObject) {
        mDuration = pJSONObject.optInt(_JSON_DURATION, -1);
        mPosition = pJSONObject.optInt(_JSON_POSITION, 0);
        updateTimestamps();
        // Only the playing flag keeps its previous value when its key is missing; every other
        // field falls back to a default.
        mPlayingFlag = pJSONObject.optBoolean(_JSON_PLAYING, mPlayingFlag);
        mCurrentSongPath = pJSONObject.optString(_JSON_SONG, null);
        mVolumeLevel = pJSONObject.optInt(_JSON_VOLUME, -1);
        mSilence = pJSONObject.optInt(_JSON_SILENCE, 0);
        mPlayerVolume = pJSONObject.optDouble(_JSON_PLAYER_VOLUME, 1.0);
    }

    @Override
    public void seekToPosition(int pProgress) {
        mPosition = pProgress;
        // Resets the timestamps so extrapolation continues from the new position.
        updateTimestamps();
    }

    @Override
    public int play(String pSongPath) throws IOException {
        mCurrentSongPath = pSongPath;
        // Marks playback as started so getCurrentPosition extrapolates once timestamps are set; -1
        // means the duration is not known here.
        mPlayingFlag = true;
        return -1;
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public int rewind() {
        return -1;
    }

    @Override
    public int forward(String pSongPath, boolean pPlayFlag) throws IOException {
        // Only records the path; pPlayFlag and the playing state are left unchanged.
        mCurrentSongPath = pSongPath;
        return -1;
    }
}

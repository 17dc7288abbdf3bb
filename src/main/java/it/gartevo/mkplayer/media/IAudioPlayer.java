/*
 * Contract shared by the local AudioPlayer and RemoteAudioPLayer, so callers can drive either one
 * the same way; both use -1 for an unknown duration or volume level.
 */
package it.gartevo.mkplayer.media;

import java.io.IOException;

import org.json.JSONObject;

public interface IAudioPlayer {

    /**
     * Keys of the status object built by getStatus and read back by setStatus.
     */
    String _JSON_DURATION = "duration",
            _JSON_POSITION = "position",
            _JSON_PLAYING = "playing",
            _JSON_SONG = "song"
            , _JSON_VOLUME = "volume",
            _JSON_SILENCE = "silence",
            _JSON_PLAYER_VOLUME = "player_volume";
    /**
     * Top of the 0..100 scale onto which the local player maps player volume before taking
     * logarithms.
     */
    float MAX_PLAYER_VOLUME = 100.f;

    boolean isRemote();

    int getCurrentPosition();

    boolean isPlaying();

    int getCurrentDuration();

    int getVolumeLevel();

    String getCurrentSongPath();

    JSONObject getStatus();

    void setStatus(JSONObject pJSONObject);

    void setSilence(int pSeconds);

    int getSilence();

    void setPlayerVolume(double pVolume);

    double getPlayerVolume();

    void setStreamVolumeLevel(int pLevel);

    void seekToPosition(int pProgress);

    int play(String pSongPath) throws IOException;

    void pause();

    void stop();

    int rewind();

    int forward(String pSongPath, boolean pPlayFlag) throws IOException;

    enum EVT {RWD, PLAY, STOP, FWD, SEEK, SEL, VOLUME, PLAYER_CFG, GUI_STATUS, CONFIG}
}

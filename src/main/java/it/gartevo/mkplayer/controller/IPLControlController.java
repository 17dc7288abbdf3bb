/*
 * Declares the operations a controller offers to the UI layer. These cover querying and driving
 * playback (play/pause, seek, skip, stop, volume, silence), connecting to and leaving a remote
 * device, switching mode, and looking up, selecting and editing playlists and their items.
 * Implementations decide how each call reaches the player and the stored settings.
 */
package it.gartevo.mkplayer.controller;

import it.gartevo.mkplayer.model.Playlist;

public interface IPLControlController {

    void updateView();

    boolean isEmpty();

    void updateRemoteStatusButtonIcon();

    boolean isReadyToPlay();

    boolean isPausing();

    boolean isPlaying();

    boolean hasPreviousToPlay();

    boolean hasNextToPlay();

    boolean hasHistoryItems();

    void stop();

    void playPause();

    void rewind();

    void forward(boolean pRequestedByUser);

    void seekToPosition(int pPosition);

    void volume(int pLevel);

    void silence(int pSeconds);

    boolean isRemoteControl();

    /**
     * Declares a checked Exception, so callers must handle a failed connection attempt.
     */
    void connectToRemoteDevice(String pAddress) throws Exception;

    void cancelConnectionToRemoteDevice(boolean pConnectionEstablished);

    void disconnectRemoteDevice();

    void quit();

    void toggleMode();

    String getStoreLabel();

    void onRemoteStatusClick();

    void toggleSilenceBar();

    void toggleVolumeBar();

    void onActivityDestroy();

    void playerVolume(double pVolume);

    Playlist getPlaylistAtPosition(int pPosition);

    int getPlaylistPosition(Playlist pInfo);

    Playlist[] getPlaylists();

    String getSelectedPlaylistId();

    void setSelectedPlaylistId(String pId);

    boolean isCurrentPlaylist(Playlist pPlaylist);

    void handlePlaylistItemSelection(String pItemSongPath, int pPlaylistPosition);

    void handlePlaylistEdition(String pPlaylistId, boolean pSelectionFlag);

    void handlePlaylistSelection(int pPosition);

    void handleStoreConfigurationChange(String pStoreId, String pStoreLabel);

    void handleSettingsEdition();

    void handleHistoryShowEvent();
}

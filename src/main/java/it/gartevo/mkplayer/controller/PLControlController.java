/*
 * Coordinates the player screen. It holds the playlist store, the playlist being played (current),
 * the playlist queued for the next song (selected), the play history and the audio player, and
 * turns each UI command into player actions and view refreshes. In local mode the commands drive
 * an AudioPlayer directly. While a remote device is connected, each change is also broadcast as an
 * event carrying a JSON Status snapshot. In remote-control mode the player is a RemoteAudioPLayer,
 * commands are only sent as events, and the state that comes back through handleRemoteEvent is
 * applied by setRemoteStatus before the view is redrawn. A Handler-posted Runnable refreshes the
 * song progress, and the nested Status class is the JSON shape of every state exchanged between
 * the two sides.
 */
package it.gartevo.mkplayer.controller;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import it.gartevo.mkplayer.IPLApplication;
import it.gartevo.mkplayer.IPLConfiguration;
import it.gartevo.mkplayer.PLApplication;
import it.gartevo.mkplayer.PLConfigurationBean;
import it.gartevo.mkplayer.R;
import it.gartevo.mkplayer.media.AudioPlayer;
import it.gartevo.mkplayer.media.IAudioPlayer;
import it.gartevo.mkplayer.media.RemoteAudioPLayer;
import it.gartevo.mkplayer.model.HistoryList;
import it.gartevo.mkplayer.model.IPlaylistInfo;
import it.gartevo.mkplayer.model.IPlaylistStore;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;
import it.gartevo.mkplayer.remote.RemoteAdapter;
import it.gartevo.mkplayer.remote.RemoteDeviceNotFoundException;
import it.gartevo.mkplayer.remote.RemoteStatus;
import it.gartevo.mkplayer.view.PLControlActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PLControlController implements IPLControlController, IPLApplication {

    private static final String mTAG = PLControlController.class.getSimpleName();

    /**
     * View that updates are pushed to. It is null after onActivityDestroy or quit, and many
     * methods check it before use so that player logic can keep running with no screen attached.
     */
    private PLControlActivity mActivity;

    private transient IPlaylistStore mStore;
    /**
     * Playlist whose current item is the song loaded in the player. forward sets it to the
     * selected playlist, and rewind sets it to the playlist of the history entry it steps back to.
     */
    private transient Playlist mCurrentPlaylist;
    /**
     * Playlist chosen in the button grid. forward takes its next song from here, so this decides
     * what plays next while mCurrentPlaylist tells what is playing now.
     */
    private transient Playlist mSelectedPlaylist;
    /**
     * Songs played before the current one. forward pushes onto it and rewind takes entries back
     * from it. In remote-control mode the whole list is replaced by the history received from the
     * server.
     */
    private transient HistoryList mHistory;
    /**
     * True while the user has paused, or while a silence gap holds the next song. forwardAudio
     * reads it to load the next song without starting it, and the silence timer resumes only while
     * it is still set.
     */
    private transient boolean mPauseFlag = false;
    /**
     * Either a local AudioPlayer or a RemoteAudioPLayer. Its isRemote answer is how the controller
     * tells remote-control mode from local mode. It is null after quit and during a mode reset.
     */
    private transient IAudioPlayer mPlayer;
  // Handler to update UI timer, progress bar etc,.
    private transient Handler mProgressHandler = new Handler();
    /**
     * The progress Runnable currently scheduled on mProgressHandler, or null when no refresh loop
     * runs. enableProgressUpdate checks for null so that a second loop is not started next to the
     * first.
     */
    private transient Runnable mUpdateSongProgress;
    /**
     * Visibility of the volume and silence bars. Showing one bar hides the other, and most
     * playback commands hide both before they act. Both flags travel inside Status so that a
     * remote client shows the same bars.
     */
    private transient boolean mVolumeBarVisibleFlag = false;
    private transient boolean mSilenceBarVisibleFlag = false;

    public PLControlController(PLControlActivity pPLControlActivity, IPlaylistStore pStore, boolean pRemoteControl) {
        mActivity = pPLControlActivity;
        mHistory = new HistoryList();
        // The player is built before the store is assigned. buildPlayer and buildRemotePlayer both
        // pass mActivity on, so the activity has to be stored first, as the line above does.
        mPlayer = pRemoteControl ? buildRemotePlayer() : buildPlayer();
        mStore = pStore;

        mVolumeBarVisibleFlag = false;
        mSilenceBarVisibleFlag = false;
    }

    @Override
    public String getStoreLabel() {
        if (mStore==null) {
            throw new IllegalArgumentException("unable to getStoreLabel with a null store");
        }
        return PlaylistStore.BuildStoreLabel(isRemoteControl() ? getRemoteDeviceName() : "local",mStore.getId());
    }

    @Override
    public int getPlaylistPosition(Playlist pPlaylist) {
        if (pPlaylist != null) {
            Playlist[] currentPlaylists = getPlaylists();
            for (int nI = 0, nMaxI = currentPlaylists.length; nI < nMaxI; ++nI) {
                if (currentPlaylists[nI] == pPlaylist) {
                    return nI;
                }
            }
        } // else -- null playlist
        return -1;
    }

    @Override
    public void onActivityDestroy() {
        // Only the view is dropped. The player, the store and the progress loop keep going, the
        // loop skips its UI update while no activity is attached, and setActivity can attach a new
        // view later.
        mActivity = null;
    }

    @Override
    public void connectToRemoteDevice(String pDeviceName) throws Exception {
        Log.d(mTAG,"trying to connect remotely to " + pDeviceName);
        RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
        if (remoteAdapter!=null) {
            remoteAdapter.connectToRemoteDevice(pDeviceName);
            mActivity.promptConnectingDlg(pDeviceName);
        } else {
            mActivity.showMessage(R.string.remote_support_gone);
        }
    }

    @Override
    public void handleHistoryShowEvent() {
        if (mActivity!=null) {
            List<IPlaylistInfo> result = new ArrayList<>();
            int nCurrentItem = -1;
            if (mStore!=null && mHistory!=null && !mHistory.isEmpty()) {
                result.addAll(mHistory.createPlaylistEntries(mStore));
            }
            // The current song is found by the player's path rather than by playlist position, so
            // it is listed only if the current playlist still holds that path.
            if (mPlayer!=null && mCurrentPlaylist!=null) {
                String currentPath = mPlayer.getCurrentSongPath();
                IPlaylistInfo currentItem = mCurrentPlaylist.getEntryInfoByPath(currentPath);
                if (currentItem!=null) {
                    nCurrentItem = result.size();
                    result.add(currentItem);
                }
            }
            if (mSelectedPlaylist!=null) {
                result.addAll(mSelectedPlaylist.getNextEntriesInfo());
            }
            Collections.reverse(result);
            if (nCurrentItem!=-1) {
                // Turns the index taken before the reversal into its index after it. For example,
                // with 3 history entries, the current song at 3 and one upcoming entry, the size
                // is 5 and the current song lands at (5 - 1) - 3 = 1, just after the upcoming one.
                nCurrentItem = (result.size() - 1) - nCurrentItem;
            }
            IPlaylistInfo[] array = result.toArray(new IPlaylistInfo[result.size()]);
            mActivity.showHistoryUpNext(array,nCurrentItem);
        }
    }

    /**
     * pRemoteControl tells which side this device is on. A client that controls a remote player
     * must already hold a RemoteAudioPLayer so that it can receive the adapter. A server being
     * controlled must be playing locally. A mismatch throws before the view is touched.
     */
    public void handleConnectionToRemoteDeviceEvent(boolean pRemoteControl,
                                                       RemoteAdapter pRemoteAdapter,
                                                       String pDeviceName) {
        if (pRemoteControl) {
            if (mPlayer==null || ! mPlayer.isRemote()) {
                throw new IllegalStateException("unable to handle Connection to a remote device having a local or null player");
            }
            RemoteAudioPLayer remoteAudioPLayer = (RemoteAudioPLayer) mPlayer;
            remoteAudioPLayer.setAdapter(pRemoteAdapter);
        } else if (mPlayer.isRemote()) {
            throw new IllegalStateException("unable to handle Connection from a remote device having a remote player");
        } // else it's fine
        if (mActivity!=null) {
            if (pRemoteControl) {
                mActivity.closeConnectingDlg();
            }
            mActivity.showMessage(R.string.remote_support_msg,pDeviceName);
            mActivity.setRemoteStatusButtonIcon(pRemoteControl,false,true,false);
        }
    }

    /**
     * A client that loses its server drops all mirrored state and starts over with a fresh,
     * unconnected remote player. A server only refreshes the status icon, showing the error flag
     * and whether it still accepts new connections.
     */
    public void handleDisconnectionFromRemoteDeviceEvent(boolean pRemoteControl,boolean pErrorFlag) {
        if (pRemoteControl) {
            Log.d(mTAG,"remote control mode lost connection - resetting status & view");
            resetControllerState();
            mPlayer = buildRemotePlayer();
            updateView();
            if (mActivity!=null) {
                mActivity.closeConnectingDlg();
            }
        } else if (mActivity!=null){
            RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
            boolean acceptingFlag = (remoteAdapter!=null) && remoteAdapter.isAcceptingConnections();
            mActivity.setRemoteStatusButtonIcon(false, pErrorFlag,false,acceptingFlag);
        }
    }

    @Override
    public void cancelConnectionToRemoteDevice(boolean bFromUser) {
        Log.d(mTAG,"User cancel the connection request? "+bFromUser);
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... pVoids) {
                RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
                if (remoteAdapter!=null) {
                    Log.d(mTAG,"cancelling the connection request");
                    remoteAdapter.cancelConnectionToRemoteDevice();
                }
                return null;
            }
        }.execute();
        if (!bFromUser && mActivity!=null) {
            mActivity.closeConnectingDlg();
        }
    }

    public void setActivity(PLControlActivity pPLControlActivity) {
        mActivity = pPLControlActivity;
    }

    @Override
    public void quit() {
        mActivity = null;

        quitPlayer();

        assert mPlayer == null;

        unloadStore();

        assert mStore == null;

        mHistory = null;
        mCurrentPlaylist = null;
        mSelectedPlaylist = null;

        disableProgressUpdate();

        assert mUpdateSongProgress == null;

        mProgressHandler = null;
    }

    @Override
    public boolean isRemoteControl() {
        return mPlayer != null && mPlayer.isRemote();
    }

    @Override
    public boolean isEmpty() {
        return mStore != null && mStore.isEmpty();
    }

    @Override
    public boolean hasHistoryItems() {
        boolean bEmpty = mHistory == null || mHistory.isEmpty();
        bEmpty &= mSelectedPlaylist ==null || mSelectedPlaylist.isEmpty();
        bEmpty &= mCurrentPlaylist ==null || mCurrentPlaylist.isEmpty();
        return ! bEmpty;
    }

    @Override
    public boolean isCurrentPlaylist(Playlist pPlaylist) {
        return (pPlaylist!=null && pPlaylist.equals(mCurrentPlaylist));
    }

    @Override
    public void toggleVolumeBar() {
        mVolumeBarVisibleFlag = !mVolumeBarVisibleFlag;
        if (mVolumeBarVisibleFlag) mSilenceBarVisibleFlag = false;
        if (isRemoteControl()) {
            sendEventWithGUIStatus(IAudioPlayer.EVT.GUI_STATUS);
        } else {

            sendEventWithStatus(IAudioPlayer.EVT.CONFIG);
        }
        updatePlayerBarsStatus();
    }

    @Override
    public void toggleSilenceBar() {
        mSilenceBarVisibleFlag = !mSilenceBarVisibleFlag;
        if (mSilenceBarVisibleFlag) mVolumeBarVisibleFlag = false;
        if (isRemoteControl()) {
            sendEventWithGUIStatus(IAudioPlayer.EVT.GUI_STATUS);
        } else {
            sendEventWithStatus(IAudioPlayer.EVT.CONFIG);
        }
        updatePlayerBarsStatus();
    }

    @Override
    public void toggleMode() {
        if (isRemoteControl()) {
            switchToLocalMode();
        } else {
            switchToRemoteControlMode();
        }
    }

    /**
     * Parses the server's snapshot into a fresh Status, applies it with the overload that takes a
     * RemoteStatus, and redraws. The parsed Status is returned so that handleRemoteEvent can read
     * its player section.
     */
    public Status setRemoteStatus(String pDeviceName,JSONObject pJSon) throws Exception {

        Status status = new Status();
        status.fromJSon(pJSon);
        setRemoteStatus(pDeviceName,status);
        updateView();

        return status;
    }

    public void showUserMessage(int pMsgId) {
        showUserMessage(pMsgId,null);
    }

    public void showUserMessage(int pMsgId, String pOptMsg) {
        mActivity.showMessage(pMsgId,pOptMsg);
    }

    @Override
    public void updateView() {
        if (mActivity != null) {

            Playlist previousPlaylist = null;
            String previousSongTitle = null;
            // The previous title is read at the position stored in the last history entry. It
            // stays null when the store no longer holds that entry's playlist.
            if (mStore != null && mHistory!=null && !mHistory.isEmpty()) {
                HistoryList.Entry lastEntry = mHistory.getLastEntry();
                previousPlaylist = lastEntry != null ? mStore.getPlaylist(lastEntry.getPlaylistId()) : null;
                previousSongTitle = previousPlaylist!=null ? previousPlaylist.getItemTitleAt(lastEntry.getPosition()):null;
            } // else -- keeps the nulls :-)

            String currentSongPath = mPlayer==null ? null : mPlayer.getCurrentSongPath();
            String nextSongTitle = mSelectedPlaylist == null ? null : mSelectedPlaylist.searchNextItemTitle();

            if (mCurrentPlaylist != null) {
                String currentSongTitle = mCurrentPlaylist.getItemTitle(currentSongPath);
                if (currentSongTitle==null) {
                // current song is no more in the playlist (temporary null selection)
                    currentSongTitle = mCurrentPlaylist.getCurrentItemTitle();
                }
                // When the selected playlist has no next item, or nothing is selected, the next
                // title falls back to the current playlist's own next item.
                if (nextSongTitle == null) {
                    nextSongTitle = mCurrentPlaylist.searchNextItemTitle();
                }
                mActivity.updateHistory(previousPlaylist,mCurrentPlaylist,mSelectedPlaylist,previousSongTitle,currentSongTitle,nextSongTitle);
            } else {
            // no current playlist
                mActivity.updateHistory(previousPlaylist,null,mSelectedPlaylist,previousSongTitle,null,nextSongTitle);
            }

            updateHistoryIconStatus();

            mActivity.updateButtonsGridStatus(getPlaylists(), getPlaylistGridSize(), mSelectedPlaylist);

            // With no player the duration is -1 and the position 0; updateSeekBar receives them
            // together with isReadyToPlay.
            int duration = mPlayer==null ? -1 : mPlayer.getCurrentDuration();
            int position = (mPlayer == null) ? 0 : mPlayer.getCurrentPosition();

            mActivity.showVolumeBar(mVolumeBarVisibleFlag);
            mActivity.showSilenceBar(mSilenceBarVisibleFlag);
            mActivity.updateSeekBar(isReadyToPlay(),position,duration);
            updateToolbarStatus();
            updateRemoteStatusButtonIcon();
            // SILENCE_DEFAULT and PLAYER_VOLUME_DEFAULT are shown while no player exists.
            mActivity.updateSilenceLevel(mPlayer==null ? SILENCE_DEFAULT: mPlayer.getSilence());
            mActivity.updatePlayerVolumeLevel(mPlayer==null ? PLAYER_VOLUME_DEFAULT :mPlayer.getPlayerVolume());

        } // else the activity is not ready: NOP
    }

    @Override
    public void updateRemoteStatusButtonIcon() {
        if (mActivity != null) {
            boolean remoteErrorFlag = false;
            boolean connectedFlag = false;
            boolean acceptingConnectionsFlag=false;
            RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
            if (remoteAdapter!=null) {
                remoteErrorFlag = remoteAdapter.hasErrorState();
                acceptingConnectionsFlag = remoteAdapter.isAcceptingConnections();
                connectedFlag = remoteAdapter.isConnected();
            }
            mActivity.setRemoteStatusButtonIcon(isRemoteControl(),remoteErrorFlag,connectedFlag,acceptingConnectionsFlag);
        }
    }

    @Override
    public boolean isPausing() {
        return mPlayer != null && mPauseFlag;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public boolean hasPreviousToPlay() {
        return mPlayer != null && mHistory != null && mHistory.hasPrevious();
    }

    @Override
    public boolean isReadyToPlay() {
        boolean bReadyToPlay = false;
        if (mPlayer != null) {
            bReadyToPlay = mCurrentPlaylist!=null && mCurrentPlaylist.hasValidCurrentSelection();
            bReadyToPlay |= mSelectedPlaylist != null && mSelectedPlaylist.hasNext();
        }
        return bReadyToPlay;
    }

    @Override
    public boolean hasNextToPlay() {
        boolean bHasNextToPlay = false;
        if (mPlayer != null) {
            if (mSelectedPlaylist != null) {
                bHasNextToPlay = mSelectedPlaylist.hasNext();
            } else if (mCurrentPlaylist != null && mCurrentPlaylist.hasNext()) {
                bHasNextToPlay = true;
            }
        }
        return bHasNextToPlay;
    }

    /**
     * Full snapshot including the store; like the private overload, it throws in remote-control
     * mode.
     */
    public Status getLocalStatus() {
        return getLocalStatus(true);
    }

    /**
     * Applies a CONFIG payload sent by a remote-control client. The playlists are replaced only
     * when the payload carries a store. Current and selected are then looked up by id in the store
     * as it now stands, so an id it does not hold leaves that field null.
     */
    public void setLocalConfigUpdate(JSONObject pConfig) throws JSONException {

        if (mStore == null) {
            Log.i(mTAG,"no store to update");

        } else {

            Status status = new Status(pConfig);
            PlaylistStore store = status.getStore();
            if (store != null) {
              // executing a full config (full status was sent by the client for full update)
                mStore.setPlaylists(store.getPlaylists());
            } // playlists are updated - setup the others parameters: current & selected

            mCurrentPlaylist = mStore.getPlaylist(status.getCurrentPlaylistId());
            if (mCurrentPlaylist!=null) {
                mCurrentPlaylist.setCurrentPosition(status.getCurrentPLPosition());
            }
            mSelectedPlaylist = mStore.getPlaylist(status.getSelectedPlaylistId());
            mPauseFlag = status.isPauseFlag();
            mVolumeBarVisibleFlag = status.isVolumeBarVisibleFlag();
            mSilenceBarVisibleFlag = status.isSilenceBarVisibleFlag();
        }
    }

    /**
     * Built on the client from its mirrored state for saveRemoteConfig. A -1 position is left out
     * by Status.toJSon and read back as -1 by the optInt default on the server. The bar flags are
     * never set here, so they travel as false and the server's setLocalConfigUpdate hides both
     * bars.
     */
    public JSONObject getLocalConfigUpdate() throws JSONException {
        Status status = new Status();
        if (mStore != null) {
            status.setStore(mStore);
        }
        if (mCurrentPlaylist==null) {
            status.setCurrentPlaylistId(null);
            status.setCurrentPLPosition(-1);
        } else {
            status.setCurrentPlaylistId(mCurrentPlaylist.getId());
            status.setCurrentPLPosition(mCurrentPlaylist.getCurrentPosition());
        }
        if (mSelectedPlaylist != null) {
            status.setSelectedPlaylistId(mSelectedPlaylist.getId());
        } // else, no playlist is selected: nothing to set
        status.setPauseFlag(mPauseFlag);

        return status.toJSon();
    }

    @Override
    public Playlist getPlaylistAtPosition(int pPosition) {
        return mStore == null ? null : mStore.getPlaylistAt(pPosition);
    }

    @Override
    public void handleStoreConfigurationChange(String pStoreLabel,String pSelectedPlaylistId) {
        loadStore(pStoreLabel);
        // A selection that the store no longer holds (removed in the configuration) is dropped.
        if (mSelectedPlaylist != null && getPlaylistPosition(mSelectedPlaylist) == -1) {
            mSelectedPlaylist = null;
        }
        // The requested id then replaces the selection, but only if the reloaded store holds it
        // and it fits in the grid.
        setSelectedPlaylistId(pSelectedPlaylistId);
        if (isRemoteControl()) {
            if (! saveRemoteConfig()) {
              Log.d(mTAG,"unable to communicate config changes");
            }
        } else {
            // In local mode a failed save shows an error and returns before any event is sent or
            // the view is redrawn.
            if (! mStore.save()) {
                showUserMessage(R.string.store_save_error_msg);
                return;
            }
            sendEventWithFullStatus(IAudioPlayer.EVT.CONFIG);
        }
        updateView();
    }

    @Override
    public void handlePlaylistItemSelection(String pPlaylistId,int pSelectedItemIdx) {
        setSelectedPlaylistId(pPlaylistId);
        if (mSelectedPlaylist != null) {
            if (pSelectedItemIdx == -1) {
                mSelectedPlaylist.rewind();
            } else {
                mSelectedPlaylist.setCurrentPosition(pSelectedItemIdx);
            }
        }
        doSelectPlaylist();
    }

    /**
     * Persists a selection change. A client sends its whole mirrored config to the server and does
     * not redraw here. A local controller saves the store and, only when the save succeeds,
     * notifies clients with the full status and redraws.
     */
    protected void doSelectPlaylist() {
        if (mStore != null) {
            if (isRemoteControl()) {
                if (!saveRemoteConfig()) {
                    Log.d(mTAG, "unable to communicate config changes");
                }
            } else {
                String name = null;
                if (mSelectedPlaylist != null) {
                    name = mSelectedPlaylist.getTitle();
                }
                if (!mStore.save()) {
                    if (name != null) {
                      mActivity.showMessage(R.string.store_save_error_msg,name);
                    } else {
                      mActivity.showMessage(R.string.store_save_error_msg);
                    }
                } else {
                    sendEventWithFullStatus(IAudioPlayer.EVT.CONFIG);
                    updateView();
                }
            }
        } // else there's no current store
    }

    @Override
    public void handlePlaylistEdition(String pId,boolean pDeletedFlag) {
        if (pDeletedFlag) {
            mSelectedPlaylist = null;
        } else {
            setSelectedPlaylistId(pId);
        }
        doSelectPlaylist();
    }

    @Override
    public void handleSettingsEdition() {
        updateView();
    }

    @Override
    public void handlePlaylistSelection(int position) {
        mSilenceBarVisibleFlag = false;
        mVolumeBarVisibleFlag = false;
        Playlist playlist = mStore.getPlaylistAt(position);
        if (playlist == null) {
            Log.wtf(mTAG, "click - button active on a position with null playlist");
        } else if (playlist == mSelectedPlaylist) {
            // already selected - but dismiss the player bars
            Log.v(mTAG, "playlist already selected - update view only");
            updatePlayerBarsStatus();
        } else {

            Log.d(mTAG, String.format("handling playlist selection from button in position %d", position));
            if (mPlayer.isRemote()) {
                RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
                if (remoteAdapter != null) {
                    try {
                        JSONObject payload = new JSONObject();
                        // handleRemoteEvent reads this "selected" key back with optInt, so both
                        // sides must use the same key name.
                        payload.put("selected", position);
                        doSendEvent(remoteAdapter, IAudioPlayer.EVT.SEL.name(), payload);
                    } catch (JSONException pE) {
                        Log.wtf(mTAG, "creating event payload", pE);
                    }
                }
            } else {
                mSelectedPlaylist = playlist;
                updateView();
                sendEventWithStatus(IAudioPlayer.EVT.SEL);
            }
        }
    }

    @Override
    public void seekToPosition(int pProgress) {
        mSilenceBarVisibleFlag = false;
        mVolumeBarVisibleFlag = false;
        if (mPlayer != null) {
            if (mPlayer.isRemote()) {
                try {
                    mPlayer.seekToPosition(pProgress);
                    sendEventWithPlayerStatus(IAudioPlayer.EVT.SEEK);
                } catch (Exception pE) {
                    Log.wtf(mTAG, "creating the SEEK event", pE);
                    showUserMessage(R.string.remote_support_msg,pE.getMessage());
                }
            } else {
                mPlayer.seekToPosition(pProgress);

                if (mPauseFlag && mActivity != null) {
                    mActivity.setSeekBarProgress(pProgress);
                } // if player is not paused, on the next 'progress update' routine the progress will be updated including this change

                updatePlayerBarsStatus();
                sendEventWithStatus(IAudioPlayer.EVT.SEEK);
            }
        }
    }

    @Override
    public void rewind() {
        mSilenceBarVisibleFlag = false;
        mVolumeBarVisibleFlag = false;
        Log.d(mTAG, "rewind");
        if (mPlayer.isRemote()) {
            sendEvent(IAudioPlayer.EVT.RWD);
        } else {
            int progress = mPlayer.getCurrentPosition();
            // Near the start of the song (position under _MAX_REWIND_PAUSE), rewind steps back to
            // the previous history entry. Otherwise, or when the history has no usable entry, it
            // restarts the current song.
            if (progress < _MAX_REWIND_PAUSE) {
                // back to previous song - but only if there's a previous
                Log.d(mTAG, "rewind - back to previous song, progress is " + progress);
                if (!mHistory.isEmpty()) {

                    // The song being left is captured before mCurrentPlaylist changes, so that it
                    // can be pushed onto the history after the previous song has been loaded.
                    Playlist playedPlaylist = mCurrentPlaylist;
                    int nCurrentSongPosition = (playedPlaylist == null) ? -1 : playedPlaylist.getCurrentPosition();
                    String currentSongPath = (playedPlaylist == null) ? null : playedPlaylist.getCurrentItemPath(); // to push on HISTORY
                    String currentSongTitle = (playedPlaylist == null) ? null : playedPlaylist.getCurrentItemTitle();

                    HistoryList.Entry previousEntry = mHistory.fetchLastEntry();
                    if (previousEntry != null) {

                        int nPreviousSongPosition = previousEntry.getPosition();
                        String previousSongPath = previousEntry.getPath();
                        String previousPlaylistId = previousEntry.getPlaylistId();

                        // The previous song is loaded first. forwardAudio starts it at once unless
                        // the pause flag is set, in which case it stays loaded and paused.
                        int nDuration = forwardAudio(previousSongPath);

                        if (playedPlaylist != null && currentSongPath != null && nCurrentSongPosition != -1 && mHistory != null) {
                            mHistory.push(nCurrentSongPosition, currentSongPath, playedPlaylist.getId());
                        }
                        // The current playlist becomes the one the history entry came from, looked
                        // up by id in the store.
                        mCurrentPlaylist = mStore.getPlaylist(previousPlaylistId);
                        if (mActivity != null) {
                            mActivity.updateHistory(playedPlaylist,
                                    mCurrentPlaylist,
                                    mSelectedPlaylist,
                                    currentSongTitle,
                                    mCurrentPlaylist.getItemTitleAt(nPreviousSongPosition),
                                    (mSelectedPlaylist == null ? mCurrentPlaylist : mSelectedPlaylist).searchNextItemTitle());
                            mActivity.updateSeekBar(isReadyToPlay(), 0, nDuration);
                        }

                        updatePlayerBarsStatus();
                        return;
                    }
                }
                Log.d(mTAG, "rewind - no previous entry in history");
            } // else progress is not less than _MAX_REWIND_PAUSE

            // Restart branch, reached when the position is past the limit or the history gave no
            // entry.
            String currentPath = mCurrentPlaylist.getCurrentItemPath();
            if (currentPath == null) {
                Log.wtf(mTAG, "current song without path?");

                updateToolbarStatus();

            } else {

                int nProgress = rewindAudio(currentPath);
                if (mActivity != null) {
                    mActivity.setSeekBarProgress(nProgress);
                } // no else - not active activity

                updatePlayerBarsStatus();
                // A result of -1 from the player means nothing was rewound, so clients are not
                // notified.
                if (nProgress != -1) {
                    sendEventWithStatus(IAudioPlayer.EVT.RWD);
                } // else -- no real rewind happens
            }
        }
    }

    @Override
    public void playPause() {
        mSilenceBarVisibleFlag = false;
        mVolumeBarVisibleFlag = false;
        if (isRemoteControl()) {
            sendEvent(IAudioPlayer.EVT.PLAY);
        } else {
            boolean bIsPlaying = isPlaying();
            if (bIsPlaying && mPauseFlag) {
                unpauseAudio();
                if (mActivity != null) {
                    mActivity.setPlayPauseButtonIcon(true,true,false);
                }

                updatePlayerBarsStatus();
                sendEventWithStatus(IAudioPlayer.EVT.PLAY);

            } else {

                if (bIsPlaying) {

                    pauseAudio();

                } else {

                    Log.d(mTAG, "playPause - current Playlist is " + mCurrentPlaylist);
                    // First start: nothing is current yet, so the selected playlist is advanced to
                    // its next item and becomes the current playlist.
                    if (mCurrentPlaylist == null && mSelectedPlaylist != null && mSelectedPlaylist.hasNext()) {

                        // starting playing for the first time
                        Log.d(mTAG, "playPause - current Playlist is null but there is selected one ready to play: " + mSelectedPlaylist);
                        mSelectedPlaylist.skipToNextItemPath();
                        Playlist nextPlay = mSelectedPlaylist;
                        mCurrentPlaylist = nextPlay;
                        if (mActivity != null) {
                            Playlist playedPlaylist = null;
                            mActivity.skipHistoryToNext(playedPlaylist, nextPlay, mSelectedPlaylist);
                        }
                    } // else -- all the rest is as per the other 'playing' forward/rewind

                    String path = null;
                    if (mCurrentPlaylist != null) {

                        // A valid current selection supplies the path. Otherwise the song path the
                        // player last loaded is played again.
                        if (mCurrentPlaylist.hasValidCurrentSelection()) {
                            path = mCurrentPlaylist.getCurrentItemPath();
                        } else {
                            path = (mPlayer == null) ? null : mPlayer.getCurrentSongPath();
                        }
                    }
                    if (path != null) {

                        int duration = playAudio(path);
                        // -1 means playAudio caught an IOException, so the seek bar and the
                        // progress loop are left alone.
                        if (duration != -1) {
                            if (mActivity != null) {
                                mActivity.updateSeekBar(isReadyToPlay(),
                                        mPlayer.getCurrentPosition(),
                                        duration);
                            }
                            enableProgressUpdate();
                        } // else -- play didn't start: NOP
                    } // else -- there are no path to start on: NOP
                }
                updateToolbarStatus();

                updatePlayerBarsStatus();
                sendEventWithStatus(IAudioPlayer.EVT.PLAY);
            }
        }
    }

    @Override
    public void stop() {
        mSilenceBarVisibleFlag = false;
        mVolumeBarVisibleFlag = false;
        Log.d(mTAG, "stop");
        if (isRemoteControl()) {
            sendEvent(IAudioPlayer.EVT.STOP);
        } else {

            mPauseFlag = false;

            stopAudio();

            updateToolbarStatus();

            updatePlayerBarsStatus();

            if (mActivity != null) {
                mActivity.resetSeekBar(isReadyToPlay());
            }
            disableProgressUpdate();
            sendEventWithStatus(IAudioPlayer.EVT.STOP);
        }
    }

    @Override
    public void forward(boolean pFromUserFlag) {
        if (pFromUserFlag) {
            mSilenceBarVisibleFlag = false;
            mVolumeBarVisibleFlag = false;
        }

        Log.d(mTAG, "forward");
        if (mPlayer.isRemote()) {
            sendEvent(IAudioPlayer.EVT.FWD);
        } else if (mSelectedPlaylist == null) {
            Log.wtf(mTAG, "forward called with a null selected playlist: unable to fetch the next song");
        } else if (!mSelectedPlaylist.hasNext()) {
            Log.wtf(mTAG, "forward called with an exhausted selected playlist");

            // The selected playlist has nothing left, so the pause flag is cleared and only the
            // toolbar is refreshed.
            mPauseFlag = false;
            updateToolbarStatus();

        } else {

            // The song being left is captured before mCurrentPlaylist is overwritten, so it can be
            // pushed onto the history at the end.
            Playlist previousPlaylist = mCurrentPlaylist;
            int nCurrentItemPosition = previousPlaylist == null ? -1 : previousPlaylist.getCurrentPosition();
            String currentItemPath = previousPlaylist == null ? null : previousPlaylist.getCurrentItemPath(); // to push on HISTORY
            String currentItemTitle = previousPlaylist == null ? null : previousPlaylist.getCurrentItemTitle();

            // Advances the selected playlist. Its current item is then the new song, which is why
            // getCurrentItemTitle on the same playlist gives the new title below.
            String nextPath = mSelectedPlaylist.fetchNextItemPath();

            // Starts the song only while not paused. The silence gap relies on this to load the
            // next song without playing it.
            int nDuration = forwardAudio(nextPath);

            mCurrentPlaylist = mSelectedPlaylist;
            if (mActivity != null) {
                String nextSongTitle = mCurrentPlaylist.getCurrentItemTitle();

                String nextNextSongTitle = mCurrentPlaylist.searchNextItemTitle();

                mActivity.updateHistory(previousPlaylist,mCurrentPlaylist,mSelectedPlaylist,currentItemTitle,nextSongTitle,nextNextSongTitle);
                // if there's no next, disable button
                if (nextNextSongTitle == null) {
                    mActivity.disableButtonPlaylist(mSelectedPlaylist);
                }
                mActivity.updateSeekBar(isReadyToPlay(), 0, nDuration);
            }
            updateToolbarStatus();
            updatePlayerBarsStatus();
            enableProgressUpdate();
            // The history gets the song left behind only when it had a valid position and path.
            // For the very first song there is no previous playlist, so nothing is pushed.
            if (previousPlaylist != null && currentItemPath != null && nCurrentItemPosition != -1 && mHistory != null) {
                mHistory.push(nCurrentItemPosition, currentItemPath, previousPlaylist.getId());
            }
            updateHistoryIconStatus();

            sendEventWithStatus(IAudioPlayer.EVT.FWD);
        }
    }

    @Override
    public void volume(int pLevel) {

        if (mPlayer != null) {
            if (mPlayer.isRemote()) {
                try {
                    Log.d(mTAG,"sending a VOLUME event to the server - volume level " + mPlayer.getVolumeLevel());
                    sendEventWithPlayerStatus(IAudioPlayer.EVT.VOLUME);
                } catch (Exception pE) {
                    Log.wtf(mTAG, "creating the VOLUME event", pE);
                    showUserMessage(R.string.remote_support_msg,pE.getMessage());
                }
            } else {
                if (pLevel != -1) {
                    volumeAudio(pLevel);
                }
                sendEventWithStatus(IAudioPlayer.EVT.VOLUME);
            }
        }
    }

    @Override
    public void silence(int seconds) {
        if (mPlayer != null) {
            mPlayer.setSilence(seconds);
            if (isRemoteControl()) {
                try {
                    Log.d(mTAG,"sending a PLAYER_CFG event to the server - silence seconds " + mPlayer.getSilence());
                    sendEventWithPlayerStatus(IAudioPlayer.EVT.PLAYER_CFG);
                } catch (Exception pE) {
                    Log.d(mTAG, "creating the PLAYER_CFG event", pE);
                    showUserMessage(R.string.remote_support_msg,pE.getMessage());
                }
            } else {
                updateConfiguration();
                updateView();
                sendEventWithStatus(IAudioPlayer.EVT.PLAYER_CFG);
            }
        }
    }

    @Override
    public void playerVolume(double value) {
        if (mPlayer != null) {
            if (isRemoteControl()) {
                try {
                    mPlayer.setPlayerVolume(value);
                    Log.d(mTAG,"sending a PLAYER_CFG event to the server - silence seconds " + mPlayer.getSilence());
                    sendEventWithPlayerStatus(IAudioPlayer.EVT.PLAYER_CFG);
                } catch (Exception pE) {
                    Log.d(mTAG, "creating the PLAYER_CFG event", pE);
                    showUserMessage(R.string.remote_support_msg,pE.getMessage());
                }
            } else {
                mPlayer.setPlayerVolume(value);
                updateConfiguration();
                updateView();
                sendEventWithStatus(IAudioPlayer.EVT.PLAYER_CFG);
            }
        }
    }

    /**
     * Server-side entry point for a CONFIG event. JSON errors are logged and the view is then not
     * redrawn. In remote-control mode it throws, because a client receives its config inside
     * status snapshots.
     */
    public void config(JSONObject pConfig) {
        if (mPlayer != null) {
            if (mPlayer.isRemote()) {
                throw new IllegalStateException("Missing support for config updates in remote mode: use STATUS Command");
            } else {
                Log.d(mTAG, "update local player configuration");
                try {
                    setLocalConfigUpdate(pConfig);
                    updateView();
                } catch (Exception pE) {
                    Log.d(mTAG, "executing config", pE);
                }
            }
        }
    }

    @Override
    public void setSelectedPlaylistId(String pSelectedPlaylistId) {
        if (mStore == null) {
            mSelectedPlaylist = null;
        } else {
            Playlist selected = mStore.getPlaylist(pSelectedPlaylistId);
            if (selected != null) {
                int nPosition = getPlaylistPosition(selected);
                int[] gridSize = mStore.getPlaylistGridSize();
                if (nPosition < gridSize[0] * gridSize[1]) {
                    mSelectedPlaylist = selected;
                } // else -- out of the grid: keep the previous selection (if any)
            }
        }
    }

    @Override
    public String getSelectedPlaylistId() {
        return ((mStore == null) || (mSelectedPlaylist==null)) ? null : mSelectedPlaylist.getId();
    }

    /**
     * Copies silence and player volume from a parsed player status, as received with PLAYER_CFG,
     * then saves, redraws and echoes the result to clients.
     */
    public void updatePlayerConfig(IAudioPlayer pIAudioPlayer) {
        if (isRemoteControl()) {
            throw new IllegalStateException("remote control doesn't provide support to updatePlayerConfig");
        }
        if (mPlayer != null) {
            mPlayer.setSilence( pIAudioPlayer.getSilence() );
            mPlayer.setPlayerVolume( pIAudioPlayer.getPlayerVolume() );

            updateConfiguration();
            updateView();
            sendEventWithStatus(IAudioPlayer.EVT.PLAYER_CFG);
        }
    }

    @Override
    public void onRemoteStatusClick() {
        Log.d(mTAG,"onRemoteStatus click");

        if (!PLApplication.getInstance().hasRemoteSupport()) {
            Log.d(mTAG,"no network: app should ask for it - NOP");
            return;
        }
        RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
        if (remoteAdapter==null) {
            Log.wtf(mTAG,"null adapter - NOP");
            return;
        }
        if (remoteAdapter.isConnected()) {
            mActivity.confirmDisconnection();
        } else if (isRemoteControl()) {
            Log.d(mTAG,"if in error status and network enabled try to reconnect");
            if (remoteAdapter.hasErrorState()) {
                // restore connection
                try {
                    String lastDeviceName = remoteAdapter.reconnectToRemoteDevice();
                    if (lastDeviceName!=null) {
                        mActivity.promptConnectingDlg(lastDeviceName);
                    }
                } catch(RemoteDeviceNotFoundException pRemoteDeviceNotFoundException) {
                    Log.d(mTAG,"trying to reconnect",pRemoteDeviceNotFoundException);
                    // no active device name to reconnect to
                    mActivity.showMessage(R.string.remote_support_msg);
                }
            } else {
                Log.d(mTAG,"remote control mode - prompt and confirm switch to local mode");
                mActivity.confirmSwitchToLocalMode();
            }
        } else {
            Log.d(mTAG,"local mode - prompt and confirm switch to remote control mode");
            mActivity.confirmSwitchToRemoteControlMode();
        }
    }

    @Override
    public void disconnectRemoteDevice() {
        if (isRemoteControl()) {
            switchToLocalMode();
        } else {
            RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
            if (remoteAdapter==null) {
                Log.wtf(mTAG,"null adapter - NOP");
            } else {
                Log.d(mTAG,"Server: disconnecting remote device");
                remoteAdapter.disconnect();
            }
        }
    }
    // data access
    @Override
    public Playlist[] getPlaylists() {
        // Returns an empty array rather than null, so callers can loop over it without a check.
        return (mStore == null) ? new Playlist[0] : mStore.getPlaylists();
    }

    public int[] getPlaylistGridSize() {
        // The default grid size is ordered columns first, then rows, the same order
        // setSelectedPlaylistId multiplies.
        return (mStore == null) ? new int[]{_GRID_COLS_DEFAULT,_GRID_ROWS_DEFAULT} : mStore.getPlaylistGridSize();
    }

    /**
     * Both sides receive events here. A client treats any event carrying content as a status
     * snapshot, and only a VOLUME event also copies the stream level. A server maps the code to
     * the matching local command, runs it as if tapped, then replies with a status that leaves out
     * the store. Any exception, including an unknown code, ends in a user message.
     */
    public void handleRemoteEvent(RemoteAdapter pRemoteAdapter,String pCode, JSONObject pContent) {
        Log.d(mTAG,"handling a Remote Event by the controller - isRemote()?: "+isRemoteControl());
        try {
            if (isRemoteControl()) {
                Log.d(mTAG,"REMOTECONTROL(client): received event from the server: " + pCode);
                if (pRemoteAdapter!=null && pContent!=null) {
                    Status newStatus = setRemoteStatus(pRemoteAdapter.getRemoteDeviceName(),pContent);
                    if (pCode.equals(IAudioPlayer.EVT.VOLUME.name()) && newStatus.mPlayerStatus!=null) {
                            // A RemoteAudioPLayer with no activity is used here only to turn the
                            // player JSON into values.
                            RemoteAudioPLayer tmpPlayer = new RemoteAudioPLayer(null);
                            tmpPlayer.setStatus(newStatus.mPlayerStatus);
                            mPlayer.setStreamVolumeLevel(tmpPlayer.getVolumeLevel());
                    } // else -- the stream volume level is only taken from VOLUME events
                } // else -- nothing to handle
            } else {
                IAudioPlayer.EVT event = IAudioPlayer.EVT.valueOf(pCode);
                switch (event) {
                    case RWD:
                        Log.d(mTAG,"LOCAL(server): executing rewind()");
                        rewind();
                        break;
                    case PLAY:
                        Log.d(mTAG,"LOCAL(server): executing playPause()");
                        playPause();
                        break;
                    case STOP:
                        Log.d(mTAG,"LOCAL(server): executing stop()");
                        stop();
                        break;
                    case FWD:
                        Log.d(mTAG,"LOCAL(server): executing forward()");
                        forward(true);
                        break;
                    case SEL:
                        Log.d(mTAG,"LOCAL(server): executing handleSelection()");
                        // optInt gives 0 when the key is missing, so a payload without a position
                        // selects the first grid slot.
                        int position = pContent.optInt("selected");
                        handlePlaylistSelection(position);
                        break;
                    case SEEK:
                        Log.d(mTAG,"LOCAL(server): executing seekToPosition()");
                        RemoteAudioPLayer tmpPlayer = new RemoteAudioPLayer(null);
                        tmpPlayer.setStatus(pContent);
                        int progress = tmpPlayer.getCurrentPosition();
                        seekToPosition(progress);
                        break;
                    case PLAYER_CFG:
                        Log.d(mTAG,"LOCAL(server): executing player_config()");
                        tmpPlayer = new RemoteAudioPLayer(null);
                        tmpPlayer.setStatus(pContent);
                        updatePlayerConfig(tmpPlayer);
                        break;
                    case GUI_STATUS:
                        Log.d(mTAG,"LOCAL(server): executing setLocalGUIStatus()");
                        Status status = new Status(pContent);
                        setLocalGUIStatus(status);
                        updatePlayerBarsStatus();
                        break;
                    case VOLUME:
                        Log.d(mTAG,"LOCAL(server): executing volume()");
                        tmpPlayer = new RemoteAudioPLayer(null);
                        tmpPlayer.setStatus(pContent);
                        volume(tmpPlayer.getVolumeLevel());
                        break;
                    case CONFIG:
                        Log.d(mTAG,"LOCAL(server): executing config()");
                        config(pContent);
                        break;
                    default:
                        Log.wtf(mTAG,"received unsupported event code: " + pCode);
                        throw new UnsupportedOperationException("received unsupported event code: " + pCode);
                } // executing the service requested (triggering the GUI update)
                // The reply leaves out the store; the client then keeps its previous store because
                // hasConfigurationChange is false.
                if (pRemoteAdapter!=null) {
                    Log.d(mTAG,"LOCAL(server): sending local status after handling event");
                    Status status = getLocalStatus(false);
                    pRemoteAdapter.sendRemoteStatus(status);
                } // else the client is disconnected
            }
        } catch (Exception pException) {
            Log.e(mTAG,"handling remote event: " + pCode,pException);

            showUserMessage(R.string.remote_support_msg,pException.getMessage());
        }
    }

    /**
     * The local player starts from the silence and player volume saved in the configuration.
     */
    protected IAudioPlayer buildPlayer() {
        // Reads mActivity, so the activity must already be set when this runs, as in the
        // constructor and in switchToLocalMode.
        IAudioPlayer player = new AudioPlayer(mActivity, buildPlayerCallbacks());
        IPLConfiguration configuration = PLApplication.getInstance().getConfiguration();
        player.setSilence(configuration.getSilenceSeconds());
        player.setPlayerVolume(configuration.getPlayerVolume());
        return player;
    }

    protected IAudioPlayer buildRemotePlayer() {
        return new RemoteAudioPLayer(mActivity);
    }

    protected AudioPlayer.Callbacks buildPlayerCallbacks() {
        return new AudioPlayer.Callbacks() {
            @Override
            public void onSongCompleted(IAudioPlayer pPlayer) {
                final PLControlController controlController = PLControlController.this;
                // When there is nothing left to play, the completed song ends in a full stop,
                // which also resets the seek bar and the progress loop.
                if (controlController.hasNextToPlay()) {
                    final int nSilence = pPlayer.getSilence();
                    // The silence setting decides how the next song starts. SILENCE_NONE starts it at
                    // once. SILENCE_STOP loads it paused and never resumes it automatically. Any other
                    // value loads it paused and resumes it after that many seconds.
                    switch (nSilence) {
                        case SILENCE_NONE:
                            controlController.forward(false);
                            break;
                        case SILENCE_STOP:
                            controlController.mPauseFlag = true;
                            controlController.forward(false);
                            break;
                        default:
                            controlController.mPauseFlag = true;
                            controlController.forward(false);
                            if (controlController.mActivity!=null) {
                              Runnable silenceExecutor = new Runnable() {
                                  @Override
                                  public void run() {
                                      // Resumes only if the song is still paused and not playing.
                                      // A user who pressed play or stop during the gap is not
                                      // overridden.
                                      if (!controlController.isPlaying() && controlController.mPauseFlag) {
                                          controlController.playPause();
                                      } // else -- no more a silence
                                  }
                              };
                              // The timer is posted on the handler of the activity's window. A
                              // silence of 5 seconds gives 1000 * 5 = 5000 ms. With no activity
                              // attached, the next song stays paused until the user plays it.
                              controlController.mActivity.getWindow().getDecorView().getHandler().postDelayed(silenceExecutor,1000L*nSilence);
                            } // else -- handler not available
                    }
                } else {
                    controlController.stop();
                }
            }
        };
    }

    /**
     * Client-side apply of a server snapshot. The store is replaced only when the snapshot carries
     * one; otherwise the ids are resolved in the store kept from an earlier snapshot, and with no
     * store yet both playlists become null. History, pause and bar flags are always overwritten,
     * and the progress loop follows the server's.
     */
    protected void setRemoteStatus(String pDeviceName,RemoteStatus pRemoteStatus) {
        if (!(pRemoteStatus instanceof Status)) {
            throw new IllegalArgumentException("unable to execute setRemoteStatus with such an argument:" + pRemoteStatus);
        }
        Status status = (Status) pRemoteStatus;
        if (!isRemoteControl()) {
            throw new IllegalStateException("unable to set remote status when mPlayer is not remote");
        }
        mPlayer.setStatus(status.getPlayerStatus());
        if (status.hasConfigurationChange()) {
            PlaylistStore remoteStore = status.getStore();
            String storeLabel = PlaylistStore.BuildStoreLabel(pDeviceName,remoteStore.getId());
            // The received store is registered under the device name plus its id, the label
            // getStoreLabel builds while in remote-control mode.
            mStore = PlaylistStore.RegisterStore(storeLabel,remoteStore);
        } // else NOP
        String id = status.getSelectedPlaylistId();
        mSelectedPlaylist = (id == null || mStore == null) ? null : mStore.getPlaylist(id);
        id = status.getCurrentPlaylistId();
        mCurrentPlaylist = (id==null || mStore == null) ? null : mStore.getPlaylist(id);
        if (mCurrentPlaylist!=null) {
            int position = status.getCurrentPLPosition();
            mCurrentPlaylist.setCurrentPosition(position);
        } // else -- no current playlist: no current song too
        mHistory = status.getHistory();
        mPauseFlag = status.isPauseFlag();
        mVolumeBarVisibleFlag = status.isVolumeBarVisibleFlag();
        mSilenceBarVisibleFlag = status.isSilenceBarVisibleFlag();
        if (status.isProgressUpdateFlag()) {
            enableProgressUpdate();
        } else {
            disableProgressUpdate();
        }
    }

    /**
     * Snapshot holding only the two bar flags. A client sends it with GUI_STATUS, and the server
     * applies it with setLocalGUIStatus.
     */
    private Status getLocalGUIStatus() {
        Status status = new Status();
        status.setVolumeBarVisibleFlag(mVolumeBarVisibleFlag);
        status.setSilenceBarVisibleFlag(mSilenceBarVisibleFlag);
        return status;
    }

    private void setLocalGUIStatus(Status status) {
        mVolumeBarVisibleFlag = status.isVolumeBarVisibleFlag();
        mSilenceBarVisibleFlag = status.isSilenceBarVisibleFlag();
    }

    /**
     * Server-side snapshot. The store is included only when pFullFlag is set, and the progress
     * flag records whether the refresh loop is running so that the client can start or stop its
     * own.
     */
    private Status getLocalStatus(boolean pFullFlag) {
        if (isRemoteControl()) {
            throw new IllegalStateException("unable to get local status when mPlayer is remote - use an EVENT rather");
        }
        Status status = getLocalGUIStatus();
        if (pFullFlag && mStore != null) {
            status.setStore(mStore);
        }

        status.setHistory(mHistory);
        if (mSelectedPlaylist!=null) {
            status.setSelectedPlaylistId(mSelectedPlaylist.getId());
        }
        if (mCurrentPlaylist != null) {
            status.setCurrentPlaylistId(mCurrentPlaylist.getId());
            status.setCurrentPLPosition(mCurrentPlaylist.getCurrentPosition());
        }
        if (mPlayer != null) {
            status.setPlayerStatus(mPlayer.getStatus());
        }
        status.setPauseFlag(mPauseFlag);
        status.setProgressUpdateFlag(mUpdateSongProgress != null);

        return status;
    }


    private void updateHistoryIconStatus() {
        if (mActivity!=null) {
            mActivity.updateMIHistoryState();
        }
    }

    private void updatePlayerBarsStatus() {
        if (mActivity!=null) {
           mActivity.showVolumeBar(mVolumeBarVisibleFlag);
           mActivity.showSilenceBar(mSilenceBarVisibleFlag);
        } // else -- not active activity
    }

    /**
     * All toolbar states are recomputed together so the buttons stay consistent with each other.
     */
    private void updateToolbarStatus() {
        if (mActivity!=null) {
            boolean bIsPlaying = isPlaying();
            boolean bIsReadyToPlay = isReadyToPlay();
            boolean bIsPausing = isPausing();

            boolean bHasNextToPlay = hasNextToPlay();
            boolean bHasPreviousToPlay = hasPreviousToPlay();

            mActivity.updateToolBarStatus(bIsPlaying,bIsReadyToPlay,bIsPausing,bHasPreviousToPlay,bHasNextToPlay);
        } // else -- not active activity
    }

    /**
     * Returns null when there is no adapter, which then becomes part of the store label.
     */
    private String getRemoteDeviceName() {
        RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
        return remoteAdapter!=null ? remoteAdapter.getRemoteDeviceName() : null;
    }

    /**
     * Leaves the player, store and history null and stops the progress loop. Each caller then
     * builds the player it needs, plus a store and history in local mode, before redrawing.
     */
    private void resetControllerState() {
        quitPlayer();
        mPlayer = null;

        unloadStore();

        mSelectedPlaylist = null;
        mCurrentPlaylist = null;
        mPauseFlag = false;

        mHistory = null;
        disableProgressUpdate();
    }

    /**
     * The order matters: the connection is dropped before the state is reset, and the local store
     * is rebuilt before updateView reads it. buildLocalStore and buildPlayer both take mActivity.
     */
    private void switchToLocalMode() {
        RemoteAdapter adapter = PLApplication.getInstance().disableRemoteControlMode();
        if (adapter!=null) {
            adapter.disconnect();
        }
        showUserMessage(R.string.local_mode_enabled);
        /*
         *   - disconnect / cancel current connections
         *   - reset current status to local player into control view
         *   - update status of remote support on main menu bar button
         */
        resetControllerState();
        mStore = PlaylistStore.buildLocalStore(mActivity);

        mPlayer = buildPlayer();
        mHistory = new HistoryList();

        updateView();
    }

    /**
     * The client starts with no store and an unconnected remote player. The device list is then
     * shown, and connectToRemoteDevice runs once the user picks a device.
     */
    private void switchToRemoteControlMode() {
        RemoteAdapter remoteAdapter = PLApplication.getInstance().switchToRemoteControlMode();
        if (remoteAdapter!=null && remoteAdapter.isEnabled()) {
        // reset the adapter status
            remoteAdapter.resetState();

            resetControllerState();
            mPlayer = buildRemotePlayer();
            updateView();

            List<String> names = remoteAdapter.getRemoteDevicesName();
            mActivity.promptListDevices(names); // user will choose one device and call connectToRemoteDevice
        } else {
            showUserMessage(R.string.remote_support_gone);
        }
    }

    private void updateConfiguration() {
        // input
        IPLConfiguration bean = new PLConfigurationBean(mActivity, PLApplication.getInstance().getConfiguration());
        // update local player configuration only in local mode
        if (mPlayer != null) {
            bean.setSilenceSeconds(mPlayer.getSilence());
            bean.setPlayerVolume(mPlayer.getPlayerVolume());
        }
        if (!PLApplication.getInstance().updateConfiguration(bean)) {
            showUserMessage(R.string.configuration_not_saved);
        }
    }

    private void loadStore(String pStoreLabel) {
        mStore = PlaylistStore.getInstance(pStoreLabel);
    }

    private void unloadStore() {
        mStore = null;
    }


    /**
     * With no loop running, this only sets the field to null again, so it can be called at any
     * time.
     */
    private void disableProgressUpdate() {
        if (mUpdateSongProgress != null && mProgressHandler!=null) {
            mProgressHandler.removeCallbacks(mUpdateSongProgress);
        } // else -- nothing to stop
        mUpdateSongProgress = null;
    }

    /**
     * Posts the first run at once; each run then reposts itself every _UPDATE_INTERVAL.
     */
    private void enableProgressUpdate() {
        if (mUpdateSongProgress == null) {
            mUpdateSongProgress = buildUpdateSongProgress();

            Log.d(mTAG, "(re)starting seekbar progress update");

            mProgressHandler.post(mUpdateSongProgress);
        } // otherwise, keep the previous instance running
    }


    private void sendEventWithStatus(IAudioPlayer.EVT pEvent) {
        sendEvent(pEvent,true,false);
    }

    private void sendEventWithFullStatus(IAudioPlayer.EVT pEvent) {
        sendEvent(pEvent,true,true);
    }

    private void sendEvent(IAudioPlayer.EVT pEvent) {
        sendEvent(pEvent,false,false);
    }

    /**
     * Events go out only while an adapter is connected; otherwise nothing is sent or queued.
     * pWithLocalStatusFlag attaches a snapshot and pFullStatusFlag adds the store to it. Since
     * getLocalStatus throws on a client, the client branches use the plain form without a status.
     */
    private void sendEvent(IAudioPlayer.EVT pEvent,boolean pWithLocalStatusFlag,boolean pFullStatusFlag) {
        RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
        if ((remoteAdapter != null) && remoteAdapter.isConnected()) {
            try {
                JSONObject remoteData = pWithLocalStatusFlag ? getLocalStatus(pFullStatusFlag).toJSon() : null;
                doSendEvent(remoteAdapter,pEvent.name(),remoteData);
            } catch (Exception pE) {
                Log.wtf(mTAG, "creating the event " + pEvent,pE);
            }
        }
    }

    private void sendEventWithGUIStatus(IAudioPlayer.EVT pEvent) {
        RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
        if ((remoteAdapter != null) && remoteAdapter.isConnected()) {
            try {
                Status status = getLocalGUIStatus();
                doSendEvent(remoteAdapter,pEvent.name(),status.toJSon());
            } catch (Exception pE) {
                Log.wtf(mTAG, "creating the local GUI Status for the event " + pEvent,pE);
            }
        }
    }

    /**
     * Sends only the player section, which the receiver parses through a RemoteAudioPLayer.
     */
    private void sendEventWithPlayerStatus(IAudioPlayer.EVT pEvent) {
        if (mPlayer!=null) {
            RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
            if ((remoteAdapter != null) && remoteAdapter.isConnected()) {
                doSendEvent(remoteAdapter,pEvent.name(),mPlayer.getStatus());
            }
        }
    }

    /**
     * The connection is checked again here because handlePlaylistSelection calls this directly.
     * Send errors are logged, not thrown.
     */
    private void doSendEvent(RemoteAdapter pRemoteAdapter, String pCode, JSONObject pPayload) {
        if (pRemoteAdapter!=null && pRemoteAdapter.isConnected()) {
            try {
                pRemoteAdapter.sendEvent(pCode, pPayload);
            } catch (Exception pE) {
                Log.wtf(mTAG, "creating the event " + pCode,pE);
            }
        }
    }

    private Runnable buildUpdateSongProgress() {
        return new Runnable() {
            @Override
            public void run() {
                Log.v(mTAG, "Update seek bar with progress - checking");
                // The loop keeps running while paused or with no activity attached; those runs
                // only skip the UI update.
                if (mActivity != null && mPlayer != null && mPlayer.isPlaying() && !mPauseFlag) {
                    mActivity.updateProgressPosition(  mPlayer.getCurrentPosition() );
                } // else -- not active activity, not playing or pause

                // The loop ends only when the handler is gone or when disableProgressUpdate
                // removes the posted callback.
                if (mProgressHandler != null) {
                  mProgressHandler.postDelayed(this, _UPDATE_INTERVAL);
                } else {
                  mUpdateSongProgress = null;
                }
            }
        };
    }

    private int rewindAudio(String path) {
        Log.d(mTAG,"rewind playing " + path);
        // The path is only logged; the player rewinds the song it already holds.
        return mPlayer.rewind();
    }

    /**
     * The pause flag is cleared only when play succeeds. On IOException the duration stays -1.
     */
    private int playAudio(String pSongPath) {
        int nDuration = -1;
        try {
            Log.d(mTAG, "playing " + pSongPath);
            nDuration = mPlayer.play(pSongPath);
            mPauseFlag = false;
        } catch (IOException ioe) {
            Log.e(mTAG, "Exception while playing song " + pSongPath, ioe);
        }
        return nDuration;
    }

    private void pauseAudio() {
        Log.d(mTAG, "pause on playing");
        mPlayer.pause();
        // The flag is set after pause so that isPausing and the progress loop see the pause at
        // once.
        mPauseFlag = true;
    }

    private void unpauseAudio() {
        Log.d(mTAG, "unpause, playing");

        try {
            // Passes a null path for the song already loaded. On failure the pause flag stays set,
            // so the toolbar still shows a pause.
            mPlayer.play(null);
            mPauseFlag = false;
        } catch (IOException ioe) {
            if (mCurrentPlaylist == null) {
                Log.wtf(mTAG, "Unpause called without a current playlist");
            } else {
                Log.e(mTAG, "Exception while unpause the song " + mCurrentPlaylist.getCurrentItemTitle(), ioe);
            }
        }
    }

    private void stopAudio() {
        Log.d(mTAG, "stop playing");

        mPlayer.stop();
    }

    private int forwardAudio(String pSongPath) {
        int nDuration = -1;
        Log.d(mTAG, "forward to " + pSongPath);
        try {
            // The pause flag decides whether the loaded song starts; -1 is returned when the load
            // throws.
            boolean bStartFlag = !mPauseFlag;
            nDuration = mPlayer.forward(pSongPath, bStartFlag);
        } catch (IOException ioe) {
            Log.e(mTAG, "Exception while forward to song " + pSongPath, ioe);
        }
        return nDuration;
    }

    private void volumeAudio(int pLevel) {
        if (mPlayer!=null) {
            mPlayer.setStreamVolumeLevel(pLevel);
        }
    }

    /**
     * Returns true once the config is handed to doSendEvent, which swallows send errors itself, so
     * true means the config was built while the adapter was connected.
     */
    private boolean saveRemoteConfig() {
        boolean bSaved = false;
        if (!isRemoteControl()) {
            throw new IllegalStateException("Unable to communicate config changes when in local mode");
        }

        RemoteAdapter remoteAdapter = PLApplication.getInstance().getRemoteAdapter();
        if (remoteAdapter!=null && remoteAdapter.isConnected()) {
            try {
                JSONObject config = getLocalConfigUpdate();
                doSendEvent(remoteAdapter,IAudioPlayer.EVT.CONFIG.name(),config);
                bSaved = true;
            } catch (Exception pE) {
                Log.d(mTAG,"saving remote status",pE);
            }
        }
        return bSaved;
    }

    private void quitPlayer() {
        if (mPlayer != null)  {
            // Stops the player only while it is playing, then drops the reference.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
        } // else -- no player to release or stop
        mPlayer = null;
    }

    /**
     * JSON snapshot of the controller state. Store and history are held as JSON and parsed into
     * cached instances on first access. toJSon leaves out null fields and a -1 position, and the
     * JSON constructor's opt defaults read them back.
     */
    public class Status implements RemoteStatus {
        public static final String _JSON_STORE = "store";
        public static final String _JSON_HISTORY = "handleHistoryShowEvent";
        public static final String _JSON_SELECTED = "selected";

        public static final String _JSON_CURRENT = "current";
        public static final String _JSON_POSITION = "position";

        public static final String _JSON_PAUSE = "pause";

        public static final String _JSON_VOLUMEBAR_VISIBLE = "volume_bar";
        public static final String _JSON_SILENCEBAR_VISIBLE = "silence_bar";

        public static final String _JSON_PLAYER = "player";

        public static final String _JSON_PROGRESS_UPDATE = "progr_up";

        private JSONObject mStore;
        private transient PlaylistStore mStoreInstance;
        private JSONObject mHistory;
        private transient HistoryList mHistoryInstance;

        private String mSelectedPlaylistId;
        private String mCurrentPlaylistId;
        private int mCurrentPLPosition;

        private boolean mPauseFlag;
        private boolean mVolumeBarVisibleFlag;
        private boolean mSilenceBarVisibleFlag;

        private JSONObject mPlayerStatus;
        private boolean mProgressUpdateFlag;

        Status() {
        }

        /**
         * True only when the snapshot carries a store, which is how a client tells a full snapshot
         * from a reply without one.
         */
        public boolean hasConfigurationChange() {
            return (mStore!=null);
        }

        /**
         * Missing keys take the org.json opt defaults: null for the objects, false for the flags
         * and -1 for the position.
         */
        public Status(JSONObject pJSon) throws JSONException {
            mStore = pJSon.optJSONObject(_JSON_STORE);
            mHistory = pJSon.optJSONObject(_JSON_HISTORY);
            mSelectedPlaylistId = pJSon.optString(_JSON_SELECTED);
            mCurrentPlaylistId = pJSon.optString(_JSON_CURRENT);
            mCurrentPLPosition = pJSon.optInt(_JSON_POSITION,-1);
            mPauseFlag = pJSon.optBoolean(_JSON_PAUSE);

            mVolumeBarVisibleFlag = pJSon.optBoolean(_JSON_VOLUMEBAR_VISIBLE);
            mSilenceBarVisibleFlag = pJSon.optBoolean(_JSON_SILENCEBAR_VISIBLE);

            mPlayerStatus = pJSon.optJSONObject(_JSON_PLAYER);

            mProgressUpdateFlag = pJSon.optBoolean(_JSON_PROGRESS_UPDATE);
        }

        @Override
        public JSONObject toJSon() throws JSONException {
            JSONObject json = new JSONObject();
            if (mStore!=null) {
                json.put(_JSON_STORE, mStore);
            }
            if (mHistory!=null) {
                json.put(_JSON_HISTORY, mHistory);
            }
            if (mSelectedPlaylistId!=null) {
                json.put(_JSON_SELECTED, mSelectedPlaylistId);
            }
            if (mCurrentPlaylistId!=null) {
                json.put(_JSON_CURRENT, mCurrentPlaylistId);
            }
            if (mCurrentPLPosition!=-1) {
                json.put(_JSON_POSITION, mCurrentPLPosition);
            }
            if (mPlayerStatus!=null) {
                json.put(_JSON_PLAYER, mPlayerStatus);
            }
            // The pause, bar and progress flags are always written, so the receiver never has to
            // fall back to a default for them.
            json.put(_JSON_PAUSE,mPauseFlag);

            json.put(_JSON_VOLUMEBAR_VISIBLE,mVolumeBarVisibleFlag);
            json.put(_JSON_SILENCEBAR_VISIBLE,mSilenceBarVisibleFlag);

            json.put(_JSON_PROGRESS_UPDATE,mProgressUpdateFlag);

            return json;
        }

        @Override
        public void fromJSon(JSONObject json) throws JSONException {
            Status status = new Status(json);
            this.mStore = status.mStore;
            this.mHistory = status.mHistory;
            this.mSelectedPlaylistId = status.mSelectedPlaylistId;
            this.mCurrentPlaylistId = status.mCurrentPlaylistId;
            this.mCurrentPLPosition = status.mCurrentPLPosition;
            this.mPauseFlag = status.mPauseFlag;
            this.mVolumeBarVisibleFlag = status.mVolumeBarVisibleFlag;
            this.mSilenceBarVisibleFlag = status.mSilenceBarVisibleFlag;
            this.mPlayerStatus = status.mPlayerStatus;
            this.mProgressUpdateFlag = status.mProgressUpdateFlag;
        }

        public void setStore(IPlaylistStore pStore) {
            try {
                // The store is serialized at this moment, so later changes to it are not in the
                // snapshot. On a JSONException the store is left out, and hasConfigurationChange
                // then gives false.
                this.mStore = pStore.toJSon();
                mStoreInstance = null;
            } catch(JSONException pE) {
                Log.e(mTAG,"while setting the store", pE);
                this.mStore = null;
            }
        }

        public PlaylistStore getStore() {
            if (mStoreInstance==null) {
                try {
                    // Parsed once and cached. A parse failure is logged and yields an empty store
                    // instead of an exception.
                    mStoreInstance = PlaylistStore.ParseInstance(mStore);
                } catch (JSONException pE) {
                    Log.e(mTAG,"while parsing the store status - using empty one", pE);
                    mStoreInstance = PlaylistStore.GetEmptyInstance();
                }
            }
            return mStoreInstance;
        }

        public void setHistory(HistoryList pHistory) {
            try {
                // On a JSONException the history is left out, and getHistory on the receiver then
                // gives an empty list.
                this.mHistory = pHistory.toJSon();
                mHistoryInstance = null;
            } catch (JSONException pE) {
                this.mHistory = null;
            }
        }

        public HistoryList getHistory() {
            if (mHistoryInstance==null) {
                try {
                    // Parsed once and cached. A parse failure yields an empty history, which
                    // setRemoteStatus then installs as the controller's history.
                    mHistoryInstance = new HistoryList(mHistory);
                } catch ( JSONException pE) {
                    mHistoryInstance = new HistoryList();
                }
            }
            return mHistoryInstance;
        }

        public void setSelectedPlaylistId(String pId) {
            mSelectedPlaylistId = pId;
        }

        public String getSelectedPlaylistId() {
            return mSelectedPlaylistId;
        }

        public void setCurrentPlaylistId(String pCurrentPlaylistId) {
            mCurrentPlaylistId = pCurrentPlaylistId;
        }

        public String getCurrentPlaylistId() {
            return mCurrentPlaylistId;
        }

        public void setPauseFlag(boolean pPauseFlag) {
            mPauseFlag = pPauseFlag;
        }

        public boolean isPauseFlag() {
            return mPauseFlag;
        }

        public void setProgressUpdateFlag(boolean pProgressUpdateFlag) {
            mProgressUpdateFlag = pProgressUpdateFlag;
        }

        public boolean isProgressUpdateFlag() {
            return mProgressUpdateFlag;
        }

        public boolean isVolumeBarVisibleFlag() {
            return mVolumeBarVisibleFlag;
        }

        public void setVolumeBarVisibleFlag(boolean pVolumeBarVisibleFlag) {
            mVolumeBarVisibleFlag = pVolumeBarVisibleFlag;
        }

        public boolean isSilenceBarVisibleFlag() {
            return mSilenceBarVisibleFlag;
        }

        public void setSilenceBarVisibleFlag(boolean pSilenceBarVisibleFlag) {
            mSilenceBarVisibleFlag = pSilenceBarVisibleFlag;
        }

        public void setPlayerStatus(JSONObject pPlayerStatus) {
            mPlayerStatus = pPlayerStatus;
        }

        public JSONObject getPlayerStatus() {
            return mPlayerStatus;
        }

        public void setCurrentPLPosition(int pPosition) {
            mCurrentPLPosition = pPosition;
        }

        public int getCurrentPLPosition() {
            return mCurrentPLPosition;
        }
    }
}

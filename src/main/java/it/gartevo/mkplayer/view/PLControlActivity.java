/*
 * Runs the main player screen: a grid of up to four by four playlist buttons, a transport toolbar,
 * volume and silence sliders, a seek bar, and previous, current and next song labels. Listeners
 * forward user input to the IPLControlController fetched in onStart. The controller calls back the
 * public methods here to redraw the grid, history labels, seek bar and toolbar, and to show
 * remote-connection dialogs. Grid positions are counted row by row using the column count in
 * mCurrentGridSize, so updateButtonsGridStatus must set the size before any position-to-button
 * mapping is trusted. The settings, store configuration and playlist detail screens are started
 * for a result, and onActivityResult routes their answers back to the controller by request code.
 */
package it.gartevo.mkplayer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.gartevo.mkplayer.IPLApplication;
import it.gartevo.mkplayer.PLApplication;
import it.gartevo.mkplayer.R;
import it.gartevo.mkplayer.controller.IPLControlController;
import it.gartevo.mkplayer.model.IPlaylistInfo;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.view.components.ProgressButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PLControlActivity extends ActionBarActivity implements IPLApplication {
    /**
     * Log tag for every message here; the same static string also serves as the lock guarding
     * mAlertDialog in the connecting-dialog methods.
     */
    private final static String mTAG = PLControlActivity.class.getSimpleName();

    /**
     * Stays null until onCreateOptionsMenu runs; setRemoteStatusButtonIcon checks for that, while
     * the connecting-dialog methods use it directly.
     */
    private MenuItem mMIRemoteStatus;
    private MenuItem mMIHistory;

    /**
     * Column containers; updateButtonsGridStatus hides those whose index is at or beyond the
     * current column count.
     */
    private int[] mColumnGridIds = new int[]{R.id.column0, R.id.column1, R.id.column2, R.id.column3};
    /**
     * The first index is the column and the second the row, as read by getButtonPosition,
     * getButtonId and updateButtonsGridStatus, so each inner array lists one column from top to
     * bottom; for example mButtonGridIds[1][2] is button6.
     */
    private int[][] mButtonGridIds = new int[][]{
            {R.id.button0, R.id.button1, R.id.button2, R.id.button3},
            {R.id.button4, R.id.button5, R.id.button6, R.id.button7},
            {R.id.button8, R.id.button9, R.id.button10, R.id.button11},
            {R.id.button12, R.id.button13, R.id.button14, R.id.button15}
    };

    /**
     * Holds {columns, rows} of the visible grid; updateButtonsGridStatus replaces it with the
     * caller's array itself, and all position arithmetic reads it.
     */
    private int[] mCurrentGridSize = new int[]{_GRID_COLS_DEFAULT, _GRID_ROWS_DEFAULT};

    private Button mPlayPause;
    private Button mRewind;
    private Button mStop;
    private Button mForward;

    private View mVolumeControl;
    private SeekBar mVolumeBar;
    private TextView mVolumeLabel;
    private Button mSilence;
    private Button mSilenceInv;

    private View mSilenceControl;
    private SeekBar mSilenceBar;

    private TextView mPreviousTitleSong;
    private TextView mPreviousIconSong;
    private TextView mCurrentTitleSong;
    private TextView mCurrentIconSong;
    private TextView mNextTitleSong;
    private TextView mNextIconSong;

    private TextView mDurationSong;
    private TextView mProgressSong;
    private SeekBar mSeekBar;

    private IPLControlController mController;
    /**
     * The dialog shown while connecting to a remote device, read and cleared only inside blocks
     * synchronized on mTAG.
     */
    private AlertDialog mAlertDialog;
    private ProgressButton mVolume;
    private ProgressButton mVolumeInv;
    /**
     * Null whenever ads are removed or disableAds has run, so the lifecycle methods test it before
     * pausing, resuming or destroying the ad.
     */
    private AdView mAdView = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application is initialised before any getInstance call, including the ads-removed
        // check just below.
        PLApplication.init(this);

        // make sure the volume button controls the stream used by the media player,
        //  instead of the ring volume level
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_pl_control);

        // Any failure while setting up the ad is only logged, so the rest of the screen is still
        // built.
        try {
            mAdView = (AdView) findViewById(R.id.adView);

            if(PLApplication.getInstance().getAdsRemoved()) {
                mAdView.setVisibility(View.GONE);
                mAdView = null;
            } else {
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } catch(Exception e) {
            Log.w(mTAG, "Ads init faild", e);
        }

        Log.d(mTAG, "onCreate: instantiating controls");
        // All sixteen buttons get listeners, visible or not; a click maps the view id back to a
        // grid position and a position of -1 is ignored.
        for(int[] columnIds : mButtonGridIds) {
            for(int buttonId : columnIds) {
                Button b = (Button)findViewById(buttonId);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getButtonPosition(view.getId());
                        if (position != -1) {
                            mController.handlePlaylistSelection(position);
                        }
                    }
                });

                b.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View pView) {
                        handlePlaylistsButtonLongclick(pView.getId());
                        return true;
                    }
                });
            }
        }

        mRewind = (Button) findViewById(R.id.pl_toolbar_rewind);
        mRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.rewind();
            }
        });
        // The transport buttons start disabled until the controller reports a state through
        // updateToolBarStatus.
        mRewind.setEnabled(false);


        mPlayPause = (Button) findViewById(R.id.pl_toolbar_play);
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.playPause();
            }
        });
        mPlayPause.setEnabled(false);

        mStop = (Button) findViewById(R.id.pl_toolbar_stop);
        mStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    mController.stop();
            }
        });
        mStop.setEnabled(false);

        mForward = (Button) findViewById(R.id.pl_toolbar_forward);
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    mController.forward(true);
            }
        });
        mForward.setEnabled(false);

        mVolumeLabel = (TextView) findViewById(R.id.pl_control_volume_level);
        // The normal and inverse volume buttons both toggle the same volume bar through the
        // controller.
        mVolume = (ProgressButton) findViewById(R.id.pl_toolbar_volume);
        mVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.toggleVolumeBar();
            }
        });
        mVolumeInv = (ProgressButton) findViewById(R.id.pl_toolbar_volume_inverse);
        mVolumeInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.toggleVolumeBar();
            }
        });
        mVolumeControl = findViewById(R.id.volumeControl);
        mVolumeBar = (SeekBar) findViewById(R.id.pl_volumebar);
        // A maximum of 10 gives steps of one tenth; for example progress 7 sends a level of 0.7.
        mVolumeBar.setMax(10);
        // Only user moves are forwarded, so setProgress from updatePlayerVolumeLevel does not echo
        // back to the controller; releasing the thumb resends the final value.
        mVolumeBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                    mController.playerVolume(progress*1.0/10.0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mController.playerVolume(seekBar.getProgress()*1.0/10.0);
            }
        });

        mSilence = (Button) findViewById(R.id.pl_toolbar_silence);
        mSilence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.toggleSilenceBar();
            }
        });
        mSilenceInv = (Button) findViewById(R.id.pl_toolbar_silence_inverse);
        mSilenceInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.toggleSilenceBar();
            }
        });
        mSilenceControl = findViewById(R.id.silenceControl);
        mSilenceBar = (SeekBar) findViewById(R.id.pl_silencebar);
        // The 0 to 30 range is split into four bands by silenceLevel; updateSilenceLevel maps each
        // level back to 0, 10, 20 or 30, each of which falls inside its own band.
        mSilenceBar.setMax(30);
        mSilenceBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            private int silenceLevel(int progress) {
                // map 0 (0-4), 5 (5-14), 10 (15-24), 30 (25+)
                int ret = SILENCE_NONE;
                if(progress < 5)
                    ret = SILENCE_NONE;
                else if(progress < 15)
                    ret = SILENCE_SHORT;
                else if(progress < 25)
                    ret = SILENCE_LONG;
                else ret = SILENCE_STOP;
                return ret;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // On every user move the label is updated at once and the controller is told the
                // band, even when the band has not changed.
                if(fromUser) {
                    int silence = silenceLevel(progress);
                    updateSilenceButtonValue(silence);
                    mController.silence(silence);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb resends the band of the final position.
                mController.silence(silenceLevel(seekBar.getProgress()));
            }
        });

        // init the history labels
        mPreviousTitleSong = (TextView)findViewById(R.id.pl_text_previous);
        mPreviousTitleSong.setText("");
        mPreviousIconSong = (TextView)findViewById(R.id.pl_icon_previous);

        mCurrentTitleSong = (TextView)findViewById(R.id.pl_text_current);
        // The current title is marked selected together with its text, as updateHistory also does.
        mCurrentTitleSong.setSelected(true);
        mCurrentTitleSong.setText("");
        mCurrentIconSong = (TextView)findViewById(R.id.pl_icon_current);

        mNextTitleSong = (TextView)findViewById(R.id.pl_text_next);
        // Placeholder shown until the first history update replaces it.
        mNextTitleSong.setText("select a playlist");
        mNextIconSong = (TextView)findViewById(R.id.pl_icon_next);

        mProgressSong = (TextView)findViewById(R.id.pl_song_progress);
        mDurationSong = (TextView)findViewById(R.id.pl_song_duration);
        mSeekBar = (SeekBar)findViewById(R.id.pl_seekbar);
        // The seek bar stays disabled until updateSeekBar reports a player ready to play.
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            // While dragging only the progress label previews the position; the actual seek waits
            // for the thumb to be released.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                    mProgressSong.setText(ViewUtils.FormatDuration(progress));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                mProgressSong.setText(ViewUtils.FormatDuration(progress));
                // ask the controller to seek to progress
                mController.seekToPosition(progress);
            }
        });
    }

    @Override protected void onStart() {
        Log.v(mTAG, "onStart");
        super.onStart();

        // The controller is fetched on every start, then asked to repaint this screen from its
        // current state.
        mController  = PLApplication.getInstance().getPLControlController(this);
        mController.updateView();

        if (!mController.isRemoteControl()) {
            // disable the configuration in case of remote control

            // if the store is empty and the configuration has not been skipped yet, alert will be shown
            if (mController.isEmpty() && PLApplication.getInstance().firstRun()) {
                // remember the first run
                PLApplication.getInstance().getConfiguration().save();

                // Accepting opens the store configuration (STORE_CONFIGURE_CODE). Cancelling only
                // closes the prompt.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(R.string.configure_dlg_title);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startConfigurationActivityForResult();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

    }

    @Override
    protected void onPause() {
        // The ad is paused only if it still exists.
        if(mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the ad only when one is still shown, matching onPause.
        if(mAdView != null)
            mAdView.resume();
    }

    @Override
    protected void onDestroy() {
        Log.i(mTAG, "onDestroy - releasing the controller");

        if (mAdView != null) {
            mAdView.destroy();
        }

        // If the screen is destroyed before onStart set the controller, it is fetched here so
        // onActivityDestroy still runs; the field is then cleared so later callbacks that check it
        // do nothing.
        if(mController == null)
            mController = PLApplication.init(this).getPLControlController(this);

        if(mController != null)
            mController.onActivityDestroy();

        mController = null;
        super.onDestroy();
    }

    /**
     * Expects mAdView to be non-null; its only caller checks that first.
     */
    private void disableAds() {
        mAdView.pause();
        mAdView.setVisibility(View.GONE);
        mAdView = null;
    }

    /* data can be null in case of ESCAPE */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, or one arriving with no controller, is dropped without reading the
        // data.
        if(resultCode == RESULT_CANCELED || mController == null)
            return;

        Bundle bundle = null;
        // Request codes: STORE_CONFIGURE_CODE is the store configuration (PLListActivity),
        // PL_CONFIGURE_CODE the playlist detail (PLDetailActivity), APP_CONFIGURE_CODE the
        // settings. They must match the startActivityForResult calls in this class.
        switch(requestCode) {
            case APP_CONFIGURE_CODE :
                mController.handleSettingsEdition();
                // The settings may have just removed ads, so the ad view is hidden when it is
                // still present.
                if(mAdView != null && PLApplication.getInstance().getAdsRemoved()) {
                    disableAds();
                }
                break;

            case STORE_CONFIGURE_CODE :
                // Both keys are optional; any missing one reaches the controller as null.
                bundle = data == null ? null : data.getExtras();
                if (bundle != null) {
                    String storeId = null;
                    String selectedPlaylistId = null;
                    if (bundle.containsKey("pl_id_key"))
                        selectedPlaylistId = bundle.getString("pl_id_key");
                    if (bundle.containsKey("store_id_key"))
                        storeId = bundle.getString("store_id_key");
                    mController.handleStoreConfigurationChange(storeId, selectedPlaylistId);
                }
                break;

            case PL_CONFIGURE_CODE :
                String playlistId = null;
                bundle = data == null ? null : data.getExtras();
                if (bundle != null) {
                    // Bundle.getString gives null for an absent key, which leads to the null-id
                    // branch below.
                    playlistId = bundle.getString("pl_id_key");
                }

                if (playlistId != null) {
                    // The result codes belong to the playlist detail screen.
                    switch (resultCode) {
                        case PLDetailFragment.RESULT_DELETED:
                            mController.handlePlaylistEdition(playlistId, true);
                            break;

                        case PLDetailFragment.RESULT_MODIFIED:
                            mController.handlePlaylistEdition(playlistId, false);
                            break;

                        default:
                            Log.wtf(mTAG, "PL_CONFIGURE_CODE: got an unexpected result code " + resultCode );
                    }
                } else {
                    Log.wtf(mTAG, "got a null id from detail playlist");
                }
                break;

            default:
                Log.wtf(mTAG, "got an unexpected request code " + requestCode);
        }
    }

    public void showVolumeBar(boolean show) {
        // GONE rather than INVISIBLE, so the hidden bar gives up its layout space.
        mVolumeControl.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showSilenceBar(boolean show) {
        mSilenceControl.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // in case it's a remote control, the control will restart from scratch with the current status
        if(mController == null)
            mController = PLApplication.getInstance().getPLControlController(this);
        mController.updateView();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v(mTAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    // volume
    @Override public boolean onKeyUp (int keyCode, KeyEvent event) {
        // The superclass handles the key first and its result is returned unchanged; only key-up
        // of the three volume keys also notifies the controller, passing -1.
        boolean bResult = super.onKeyUp(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                mController.volume(- 1);
                break;
        }
        return bResult;
    }

    /**
     * Does nothing until the menu exists. The item is enabled only with remote support; as a
     * client the icon shows error before connected before idle.
     */
    public void setRemoteStatusButtonIcon(boolean isRemoteControl, boolean pErrorFlag, boolean pConnectedFlag, boolean pListeningFlag) {
        if (mMIRemoteStatus != null) {
            mMIRemoteStatus.setEnabled(PLApplication.getInstance().hasRemoteSupport());
            if (isRemoteControl) {
                if (pErrorFlag) {
                    mMIRemoteStatus.setIcon(getResources().getDrawable(R.drawable.ic_client_active_error));
                } else if (pConnectedFlag) {
                    mMIRemoteStatus.setIcon(getResources().getDrawable(R.drawable.ic_client_connected));
                } else {
                    mMIRemoteStatus.setIcon(getResources().getDrawable(R.drawable.ic_client));
                }
            } else {
                // As a server the error flag is not consulted: connected wins over listening, else
                // disconnected.
                if (pConnectedFlag) {
                    mMIRemoteStatus.setIcon(getResources().getDrawable(R.drawable.ic_server_connected));
                } else if (pListeningFlag) {
                    mMIRemoteStatus.setIcon(getResources().getDrawable(R.drawable.ic_server_listening));
                } else {
                    mMIRemoteStatus.setIcon(getResources().getDrawable(R.drawable.ic_server_disconnected));
                }
            }
        }
    }

    @Override/* @From Activity */ public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_control_activity_pl, menu);
        // The item and its click listener are captured only on the first call; the controller is
        // then asked to refresh the icon, because earlier icon updates were dropped while the
        // field was null.
        if(mMIRemoteStatus == null) {
            mMIRemoteStatus = menu.findItem(R.id.action_remote_status);
            mMIRemoteStatus.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem pMenuItem) {
                    if(mController != null)
                        mController.onRemoteStatusClick();
                    return true;
                }
            });
            if(mController != null)
                mController.updateRemoteStatusButtonIcon();
        }
        if(mMIHistory == null)
            mMIHistory = menu.findItem(R.id.action_history);
        return true;
    }

    @Override/* @From Activity */ public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        // Without a controller the default menu preparation is used and the remote-mode item is
        // left as inflated.
        if(mController == null) {
            Log.wtf(mTAG, "onPrepareOptionsMenu: null controller");
            result = super.onPrepareOptionsMenu(menu);
        } else {
            MenuItem item = menu.findItem(R.id.action_remote_mode);
            // Leaving remote mode is always allowed; entering it needs remote support.
            if(mController.isRemoteControl()) {
                item.setTitle(R.string.action_disable_remote);
                item.setEnabled(true);
            } else {
                item.setTitle(R.string.action_enable_remote);
                item.setEnabled(PLApplication.getInstance().hasRemoteSupport());
            }
        }
        return result;
    }

    @Override/* @From Activity */ public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.action_credits:
                Intent toCredits = new Intent(this, CreditsActivity.class);
                startActivity(toCredits);
                break;

            case R.id.action_settings:
                Intent toSettings = new Intent(this, PLSettingsActivity.class);
                startActivityForResult(toSettings, APP_CONFIGURE_CODE);
                break;

            case R.id.action_configure:
                startConfigurationActivityForResult();
                break;

            case R.id.action_history:
                if(mController != null)
                    mController.handleHistoryShowEvent();
                // The history item also goes through the superclass and returns its result; the
                // other handled items return true.
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.action_remote_mode:
                if(mController != null)
                    mController.toggleMode();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    // called by the controller
    public void updateMIHistoryState() {
        // Needs both the menu item and the controller; otherwise the item keeps its current state.
        if (mMIHistory != null && mController != null) {
            mMIHistory.setEnabled(mController.hasHistoryItems());
        }
    }

    /**
     * Scans every slot and returns columns times row plus column; for example with 3 columns, the
     * button at column 1, row 2 gives 3*2+1 = 7. An unknown id logs and returns -1.
     */
    public int getButtonPosition(int pButtonId) {
        for(int r = 0; r < _GRID_MAX_ROWS; r++) {
            for(int c = 0; c < _GRID_MAX_COLS; c++) {
                if(mButtonGridIds[c][r] == pButtonId)
                    return mCurrentGridSize[0] * r + c;
            }
        }
        // logically we should never get here
        Log.wtf(mTAG, "invalid id: " + pButtonId);
        return -1;
    }

    /**
     * Inverse of getButtonPosition: with a 3 by 4 grid, position 7 gives column 7%3 = 1 and row
     * (7-1)/3 = 2, so button6; position 12 or more returns -1. A negative position yields a
     * negative remainder, the array access throws and the catch leaves -1.
     */
    public int getButtonId(int pPosition) {
        int buttonId = -1;
        if(pPosition < mCurrentGridSize[0] * mCurrentGridSize[1]) {
            try {
                int col = pPosition % mCurrentGridSize[0];
                int row = (pPosition - col) / mCurrentGridSize[0];
                buttonId = mButtonGridIds[col][row];
            } catch(Exception e) {
                Log.d(mTAG, "getting buttonId at position " + pPosition, e);
            }
        }
        return buttonId;
    }

    public void populateNextItemField(Playlist pPlaylist, String pTitleSong) {
        // A null title blanks the field and resets the icon whatever playlist is passed.
        if(pTitleSong != null) {
            setTitlePlaylistIcon(mNextIconSong, pPlaylist);
            mNextTitleSong.setText(pTitleSong);
        } else {
            resetTitlePlaylistIcon(mNextIconSong);
            mNextTitleSong.setText("");
        }
    }

    // called by the controller
    public boolean skipHistoryToNext(Playlist pPreviousPlaylist, Playlist pCurrentPlaylist, Playlist pSelectedPlaylist) {
        // Shifts the labels up one slot: the shown current title becomes previous and the shown
        // next title becomes current, and the next title is asked from the selected playlist.
        String previousSongTitle = mCurrentTitleSong.getText().toString();
        String currentSongTitle = mNextTitleSong.getText().toString();
        // called on skipping to next, the previous e current title becomes the current and next title available
        return updateHistory(pPreviousPlaylist, pCurrentPlaylist,
                pSelectedPlaylist,
                previousSongTitle,
                currentSongTitle,
                pSelectedPlaylist == null ? null : pSelectedPlaylist.searchNextItemTitle());
    }

    // called at skipping. it updates the viewmodel of playlists
    //  we need to specify also the playlist that have provided to the previous and current song titles
    // if selectedPlaylist is available it populates the Next item
    public boolean updateHistory(Playlist pPreviousPlaylist, Playlist pCurrentPlaylist, Playlist pSelectedPlaylist,
                                 String pPreviousSongTitle, String pSongTitle,
                                 String pNextSongTitle) {
        // Returns false only when there is no next title.
        boolean result = true;

        // The previous slot is cleared when either its playlist or its title is missing.
        if(pPreviousPlaylist == null || pPreviousSongTitle == null) {
            mPreviousTitleSong.setText("");
            resetTitlePlaylistIcon(mPreviousIconSong);
        } else {
            mPreviousTitleSong.setText(pPreviousSongTitle);
            setTitlePlaylistIcon(mPreviousIconSong, pPreviousPlaylist);
        }

        // The current slot is cleared and unselected when either its title or its playlist is
        // missing.
        if(pSongTitle == null || pCurrentPlaylist == null) {
            mCurrentTitleSong.setText("");
            mCurrentTitleSong.setSelected(false);
            resetTitlePlaylistIcon(mCurrentIconSong);
        } else {
            mCurrentTitleSong.setText(pSongTitle);
            mCurrentTitleSong.setSelected(true);
            setTitlePlaylistIcon(mCurrentIconSong, pCurrentPlaylist);
        }

        populateNextItemField(pSelectedPlaylist, pNextSongTitle);

        // The next icon is drawn again here; a title with a null playlist ends with a reset icon
        // but still returns true.
        if(pNextSongTitle != null && pSelectedPlaylist != null) {
            setTitlePlaylistIcon(mNextIconSong, pSelectedPlaylist);
        } else  {
            resetTitlePlaylistIcon(mNextIconSong);
            // no next title available
            if(pNextSongTitle == null)
                result = false;
        }

        return result;
    }

    public void updateButtonsGridStatus(Playlist[] pList, int[] pGridSize, Playlist pSelectedPlaylist) {
        int selectedButtonId;

        // Stored before the visibility pass and before getButtonId below, so both use the new
        // size.
        mCurrentGridSize = pGridSize;
        // Visibility covers the full four by four set so slots beyond the new size are hidden.
        for(int c = 0; c < _GRID_MAX_COLS; c++) {
            View col = findViewById(mColumnGridIds[c]);
            col.setVisibility(c < mCurrentGridSize[0] ? View.VISIBLE : View.GONE);
            for(int r = 0; r < _GRID_MAX_ROWS; r++) {
                View b = findViewById(mButtonGridIds[c][r]);
                b.setVisibility(r < mCurrentGridSize[1] ? View.VISIBLE : View.GONE);
            }
        }
        // A missing selection uses -1, the same value getButtonId returns when nothing is found.
        if(pSelectedPlaylist == null) selectedButtonId = -1;
            else selectedButtonId = getButtonId(pSelectedPlaylist);

        for(int r = 0; r < pGridSize[1]; r++) {
            for(int c = 0; c < pGridSize[0]; c++) {
                Playlist p = null;
                // An index past the end of the list, or a null list, is caught and leaves p null,
                // so that slot is shown empty.
                try {
                    p = pList[pGridSize[0] * r + c];
                } catch(Exception e) {
                    Log.v(mTAG, "updateButtonsGridStatus", e);
                }
                int buttonId = mButtonGridIds[c][r];
                Button b = (Button) findViewById(buttonId);
                // Empty slots are disabled, blank and gray with white text.
                if(p == null) {
                    b.setEnabled(false);
                    b.setText("");
                    b.setTextColor(Color.WHITE);
                    setButtonShapeColor(buttonId, Color.GRAY, false);
                } else {
                    // An empty playlist keeps its title but cannot be clicked; one with no next
                    // item is grayed out and keeps only its color on the text.
                    b.setEnabled(!p.isEmpty());
                    b.setText(p.getTitle());
                    b.setTextColor(p.getTextColor());
                    if(p.hasNext()) {
                        setButtonShapeColor(buttonId, p.getColor(), selectedButtonId == buttonId);
                    } else {
                        disableGridButton(buttonId, p.getColor());
                    }
                }
            }
        }
    }

    public void setSeekBarProgress(int nProgress) {
        mSeekBar.setProgress(nProgress);
        // Zero shows the initial progress text resource instead of a formatted duration.
        if(nProgress == 0)
            mProgressSong.setText(R.string.inital_song_progress);
        else
            mProgressSong.setText(ViewUtils.FormatDuration(nProgress));
    }

    public void updateSeekBar(boolean pReadyToPlayFlag, int pPosition, int pDuration) {
        if(mSeekBar != null) {
            mSeekBar.setEnabled(pReadyToPlayFlag);
            // A duration of -1 resets progress and its label but leaves the duration label as it
            // was.
            if(pDuration == -1) {
                // seek bar clean up, IE. play control is not ready to play
                mSeekBar.setProgress(0);
                mProgressSong.setText(R.string.inital_song_progress);
                Log.d(mTAG, "removing seekbar progress update");
            } else {
                // The maximum is set before the progress because a SeekBar clamps progress to its
                // current maximum; in the other order a position beyond the old track's length
                // would be cut short.
                mSeekBar.setMax(pDuration);
                mSeekBar.setProgress(pPosition);
                mDurationSong.setText(ViewUtils.FormatDuration(pDuration));
                mProgressSong.setText(ViewUtils.FormatDuration(pPosition));
            }
        }
    }

    /**
     * Quits the application and then calls the superclass finish directly, bypassing the override
     * below so the confirmation is not asked again.
     */
    public void finishConfirmed() {
        Log.i(mTAG, "finish - quit the application");
        PLApplication.quit();
        super.finish();
    }

    // account for the playing player
    @Override public void finish() {
        // Closes without asking when there is no controller, in remote-control mode, or when
        // nothing is playing; otherwise a dialog asks first and Cancel leaves the screen open.
        if(mController == null || mController.isRemoteControl() || !mController.isPlaying()) {
            finishConfirmed();
        }
        else
        {
            // ask for confirmation resuming the activity
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_finish_message).
                    setTitle(R.string.dialog_finish_title).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishConfirmed();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel the dialog
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // called by the controller
    public void resetSeekBar(boolean pReadyToPlayFlag) {
        // Uses the reset path of updateSeekBar with position 0 and duration -1.
        updateSeekBar(pReadyToPlayFlag, 0, -1);
    }

    // called by the controller
    public void disableButtonPlaylist(Playlist pSelectedPlaylist) {
        // The playlist must be non-null, as its title is read for the log; a position the
        // controller cannot map gives -1, which disableGridButton ignores.
        Log.d(mTAG, "selected playlist exausted" + pSelectedPlaylist.getTitle());
        int buttonId = getButtonId(pSelectedPlaylist);
        disableGridButton(buttonId, pSelectedPlaylist.getColor());
    }

    public void updateProgressPosition(int pCurrentPosition) {
        // No range check here; the bar's maximum comes from the last updateSeekBar call.
        mProgressSong.setText(ViewUtils.FormatDuration(pCurrentPosition));
        mSeekBar.setProgress(pCurrentPosition);
    }

    public void showMessage(int pMessageId) {
        showMessage(pMessageId, null);
    }

    public void showMessage(int pMessageId, String pOptMsg) {
        // With a detail string the toast reads the resource text, a colon, and the detail, for
        // example T and D give "T: D".
        String msg = getResources().getString(pMessageId);

        if(pOptMsg != null)
            msg = String.format("%s: %s", msg, pOptMsg);

        Toast.makeText(PLControlActivity.this, msg, Toast.LENGTH_LONG).show();
    }


    // Builds single choice list of strings passed as a List<String> parameter
    public void promptListDevices(List<String> pDeviceNames) {
        // Shows the device names as a single-choice list; picking one asks the controller to
        // connect, and any exception from that call is logged and shown in a toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.remote_choose_title);

        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, pDeviceNames);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pPosition) {
                String deviceName = arrayAdapter.getItem(pPosition);
                try
                {
                    mController.connectToRemoteDevice(deviceName);
                }
                catch (Exception e)
                {
                    Log.d(mTAG, "while connecting to " + deviceName, e);
                    Toast.makeText(PLControlActivity.this, "Exception" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.create().show();

    }

    /**
     * Displays the wait dialog while connecting to a remote device.
     * @param pDeviceName Name of device to connect to
     */
    public void promptConnectingDlg(String pDeviceName) {
        // The dialog is stored under the mTAG lock shared with closeConnectingDlg and the cancel
        // handler; the remote status item stays disabled until closeConnectingDlg runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(pDeviceName);
        builder.setTitle(R.string.remote_connect_to_title);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling clears the stored dialog under the lock, so a later
                // closeConnectingDlg only re-enables the menu item; the controller is told outside
                // the lock.
                synchronized(mTAG) {
                    dialog.dismiss();
                    mAlertDialog = null;
                }
                if(mController != null)
                    mController.cancelConnectionToRemoteDevice(true);
            }
        });

        synchronized(mTAG) {
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
        mMIRemoteStatus.setEnabled(false);
    }

    /**
     * Closes the dialog showed prompting the user to wait for the connecting to a remote device.
     */
    public void closeConnectingDlg() {
        // A second call finds the field null and only re-enables the remote status item.
        synchronized(mTAG) {
            if(mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }
        mMIRemoteStatus.setEnabled(true);
    }

    public void confirmDisconnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.remote_disconnect_from_title);
        // OK asks the controller to disconnect, when one exists, then closes the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mController != null)
                mController.disconnectRemoteDevice();

                dialog.dismiss();
            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel the dialog
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void confirmSwitchToRemoteControlMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.remote_control_mode_confirm_title);
        // OK uses the same toggleMode call as the remote-mode menu item.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mController != null)
                    mController.toggleMode();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void confirmSwitchToLocalMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.local_mode_confirm_title);
        // Same confirmation pattern as the switch to remote mode, calling toggleMode on OK.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mController != null)
                    mController.toggleMode();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Maps a silence level back to the bar: SILENCE_LONG gives 30*2/3 = 20, inside the 15 to 24
     * band, and SILENCE_SHORT gives 10; any other value gives 0. This setProgress is not from the
     * user, so the listener does not resend it.
     */
    public void updateSilenceLevel(int pSeconds) {
        updateSilenceButtonValue(pSeconds);
        int progress = 0;
        switch (pSeconds) {
            case SILENCE_STOP:
            progress = mSilenceBar.getMax();
                break;
            case SILENCE_LONG:
                progress = mSilenceBar.getMax() * 2 / 3;
                break;
            case SILENCE_SHORT:
                progress = mSilenceBar.getMax() / 3;
                break;
            case SILENCE_NONE:
            default:
                progress = 0;
                break;
        }
        mSilenceBar.setProgress(progress);

    }

    public void showHistoryUpNext(final IPlaylistInfo[] pEntries, int pCurrentItemIdx) {
        // A null or empty history disables the history menu item instead of showing a dialog; that
        // item must already exist.
        if(pEntries == null || pEntries.length == 0) {
            mMIHistory.setEnabled(false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(PLControlActivity.this);
            builder.setTitle(R.string.pl_control_history_and_next_title);
            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // The adapter gets a list copy in the same order, so a click index reads the matching
            // entry straight from pEntries.
            builder.setAdapter(BulletAdapterFactory.BuildSongsAdapter(PLControlActivity.this, new ArrayList<IPlaylistInfo>(Arrays.asList(pEntries))) ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IPlaylistInfo entry = pEntries[which];
                            Log.d(mTAG, "selected " + entry);
                            // The controller receives the entry id and one less than the entry's
                            // position.
                            mController.handlePlaylistItemSelection(entry.getId(), entry.getPosition() - 1);
                            dialog.dismiss();
                        }
                    });

            AlertDialog dlg = builder.create();
            ListView listView = dlg.getListView();
            // Single choice mode lets the current entry be shown as checked.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            dlg.show();

            // -1 means no current entry; otherwise the list scrolls to one row above it so the
            // preceding entry stays visible, for example index 5 scrolls to 4 and index 0 stays at
            // 0.
            if(pCurrentItemIdx != -1) {
                listView.setItemChecked(pCurrentItemIdx, true);
                listView.setSelection(pCurrentItemIdx);
                listView.smoothScrollToPosition(Math.max(0, pCurrentItemIdx - 1));
            }
        }
    }

    public void updatePlayerVolumeLevel(double pLevel) {
        // Progress truncates to tenths, for example 0.57 gives 5; levels of 1.0 or more are capped
        // at 10.
        if(mVolumeBar != null)
            mVolumeBar.setProgress(pLevel >= 1.0 ? 10 : (int)(pLevel * 10.0));

        // The label snaps only near the ends: 0.96 shows 100 and 0.04 shows 0. Otherwise the cast
        // truncates level before multiplying by 10, so 0.57 shows 50.
        double level = pLevel* 10.0;
        if(level >= 9.5) level = 10;
        else if(level <= 0.5) level = 0;
        if(mVolumeLabel != null)
            mVolumeLabel.setText(ViewUtils.FormatPercentage((int) level * 10));
        // Both progress buttons receive the raw level.
        mVolume.setValue(pLevel);
        mVolumeInv.setValue(pLevel);
    }

    public void updateToolBarStatus(boolean playingFlag, boolean pReadyToPlayFlag,
                                    boolean pausingFlag, boolean pPreviousToPlayFlag, boolean pNextToPlayFlag) {
        // Rewind enable if something is selected and also for resuming it from stop state
        mRewind.setEnabled(playingFlag || pausingFlag || pPreviousToPlayFlag);
        // Play/pause button state
        setPlayPauseButtonIcon(pReadyToPlayFlag, playingFlag, pausingFlag);
        // Stop is enabled only while playing or paused; forward depends only on the next-to-play
        // flag.
        mStop.setEnabled(playingFlag || pausingFlag);
        mForward.setEnabled(pNextToPlayFlag);
    }

    public void setPlayPauseButtonIcon(boolean readyToPlayFlag, boolean pPlaying, boolean pPausing) {
        // Ready to play enables the button; playing is carried in its activated state and pausing
        // in its selected state.
        mPlayPause.setEnabled(readyToPlayFlag);
        mPlayPause.setActivated(pPlaying);
        mPlayPause.setSelected(pPausing);
    }

    private void resetTitlePlaylistIcon(final TextView pIconSong) {
        // Draws the bullet in the no-playlist color with an empty label.
        ViewUtils.DrawBullet(pIconSong, getResources().getColor(R.color.no_playlist_icon), "", null);
    }

    private void setTitlePlaylistIcon(final TextView pIconSong, final Playlist pSelectedPlaylist) {
        // A null playlist is logged and falls back to the reset bullet.
        if(pSelectedPlaylist == null) {
            Log.wtf(mTAG, "setTitlePlaylistIcon invoked with a null pSelectedPlaylist argument");
            resetTitlePlaylistIcon(pIconSong);
        }
        else
            ViewUtils.DrawBullet(pIconSong, pSelectedPlaylist.getColor(),
            pSelectedPlaylist.getPlaylistShortName(),
            null);
    }

    /**
     * Without a controller the position is -1, which getButtonId turns into -1.
     */
    private int getButtonId(Playlist p) {
        return getButtonId(
                mController == null ? -1 : mController.getPlaylistPosition(p) );
    }

    private void setButtonShapeColor(int pButtonId, int pColor, boolean pIsSelected) {
        Button button = (Button)findViewById(pButtonId);
        Drawable bgDrawable = button.getBackground();
        // MULTIPLY tints the existing background with the color; the selected state is set
        // separately.
        bgDrawable.setColorFilter(pColor, PorterDuff.Mode.MULTIPLY);
        button.setSelected(pIsSelected);
    }

    private void updateSilenceButtonValue(int silence) {
        String label;
        // Only the stop level turns the text red, the rest use dark gray; unlisted values show
        // their number, for example 7 gives "7 s". Both buttons get the label but only the main
        // one gets the color.
        int color = Color.DKGRAY;
        switch (silence) {
            case SILENCE_NONE: label = "0 s"; break;
            case SILENCE_SHORT: label = "5 s"; break;
            case SILENCE_LONG: label = "10 s"; break;
            case SILENCE_STOP: label = "stop"; color = Color.RED; break;
            default: label = silence + " s"; break;
        }
        mSilence.setTextColor(color);
        mSilence.setText(label);
        mSilenceInv.setText(label);
    }

    /* called to configure the store: passes the current store label and
        the currently selected playlist id, if any, to the configurator
     */
    private void startConfigurationActivityForResult() {
        // Does nothing without a controller. The same key names are read back in onActivityResult
        // for STORE_CONFIGURE_CODE.
        if(mController != null) {
            Bundle bundle = new Bundle();
            bundle.putString("store_id_key", mController.getStoreLabel());
            String selectedPlaylistId = mController.getSelectedPlaylistId();
            // The selected playlist key is added only when a playlist is selected.
            if(selectedPlaylistId != null)
                    bundle.putString("pl_id_key", selectedPlaylistId);
            Intent intent = new Intent(PLControlActivity.this, PLListActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, STORE_CONFIGURE_CODE);
        }
    }

    private void disableGridButton(int pButtonId, int pPlaylistColor) {
        // -1 and missing views are ignored; the gray background with text in the playlist color
        // marks an exhausted playlist apart from an empty slot, which uses white text.
        if(pButtonId != -1) {
            Button b = (Button) findViewById(pButtonId);
            if (b != null) {
                b.setSelected(false);
                setButtonShapeColor(pButtonId, Color.GRAY, false);
                b.setTextColor(pPlaylistColor);
            }
        }
    }

    private void handlePlaylistsButtonLongclick(int pButtonId) {
        if(mController != null) {
            // An unknown button id gives position -1, which is passed to the controller as is; a
            // null playlist only logs.
            int position = getButtonPosition(pButtonId);
            // The long click opens the playlist detail with PL_CONFIGURE_CODE, and its result comes
            // back through onActivityResult.
            Playlist p = mController.getPlaylistAtPosition(position);
            if(p == null) {
                Log.wtf(mTAG, "Long click - button active on a position with null playlist");
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("store_id_key", mController.getStoreLabel());
                bundle.putString("pl_id_key", p.getId());
                Intent  intent = new Intent(PLControlActivity.this, PLDetailActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, PL_CONFIGURE_CODE);
            }
        }
    }

}

/*
 * A process-wide singleton, built by init and torn down by quit, that owns the loaded
 * configuration, the Bluetooth remote adapter and the lazily created playback controller. The
 * adapter starts with the server-side callbacks, so this device can be controlled from another
 * one. switchToRemoteControlMode swaps in the client-side callbacks so this device can control a
 * remote one, and disableRemoteControlMode swaps them back. Both callback sets forward connection
 * events, commands and responses to the controller, and they check for null first because close
 * clears it. Static helpers build playlists either from the platform media store or from a scan of
 * the directory tree under a media root.
 */
package it.gartevo.mkplayer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import it.gartevo.mkplayer.controller.IPLControlController;
import it.gartevo.mkplayer.controller.PLControlController;
import it.gartevo.mkplayer.model.IPlaylist;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;
import it.gartevo.mkplayer.remote.Constants;
import it.gartevo.mkplayer.remote.RemoteAdapter;
import it.gartevo.mkplayer.remote.RemoteStatus;
import it.gartevo.mkplayer.view.PLControlActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PLApplication implements IPLApplication{ 
	//manage the log tags
	public static final String mTAG = PLApplication.class.getSimpleName();
	
	//singleton instance
	private static PLApplication mInstance = null;
	
    /**
     * Holds flags kept apart from the JSON configuration, such as whether ads have been removed.
     */
    private SharedPreferences mPreferences;
	
	private Context mContext;
	private PLControlController mPLControlController;
	private PLConfigurationBean mConfiguration;
	
	private RemoteAdapter mRemoteAdapter;
	/**
	 * Installed at construction and by disableRemoteControlMode, while this device waits to be
	 * controlled.
	 */
	private RemoteAdapter.RemoteServiceCallbacks mServerSideRemoteServiceCallbacks;
	/**
	 * Installed by switchToRemoteControlMode, while this device controls a remote one.
	 */
	private RemoteAdapter.RemoteServiceCallbacks mClientSideRemoteServiceCallbacks;
	/**
	 * Registered in the constructor and unregistered in close.
	 */
	private BroadcastReceiver mBluetoothStateReceiver;

	/**
	 * Only the first call builds the instance, so the context passed in later calls is ignored
	 * until quit resets it.
	 */
	public static final PLApplication init(Context pContext) {
		synchronized (mTAG) {
			if (mInstance == null) {
				mInstance = new PLApplication(pContext);
			}
		}
		return mInstance;
	}
	
	/**
	 * close runs under the same lock as init, so a concurrent init cannot see a half-closed
	 * instance, and the next init builds a fresh one.
	 */
	public static final void quit() {
		synchronized (mTAG) {
			if (mInstance != null)
				mInstance.close();
			mInstance = null;
		}
	}
	
	/**
	 * Returns null before init and after quit.
	 */
	public static PLApplication getInstance(){
		return mInstance;
	}
	
	/**
	 * The extension is stripped only from names longer than 4 characters: "song.mp3" gives "song"
	 * and "a.mp3" gives "a", while "x.mp" is returned unchanged.
	 */
	public static String ParseTitle(String pPath) throws IOException {
		File f = new File(pPath);
		String name = f.getName();
		if (name.length () > 4) {
			int dot = name.lastIndexOf('.');
			if (dot != -1)
				name = name.substring(0, dot);
		}
		return name;
	}
	
	/**
	 * Merges the new settings and saves them, then brings the adapter in line with the
	 * remote-access flag. It returns false only when saving fails, and in that case the merged
	 * values remain in memory and the adapter is left untouched.
	 */
	public boolean updateConfiguration(IPLConfiguration pConfiguration) {
		mConfiguration.update(pConfiguration);
		if (! mConfiguration.save()) {
			Log.i(mTAG, "unable to save configuration");
			return false;
		}
		
		if (mConfiguration.isRemoteAccessDisabled()) {
			if (mRemoteAdapter != null && mRemoteAdapter.isEnabled()) {
				mRemoteAdapter.disableRemoteAccess();
				// Turning remote access off while a client is controlling this device also cuts
				// that client off.
				if (mRemoteAdapter.isControlled()) {
					Log.i(mTAG, "server disconnecting the client");
					mRemoteAdapter.disconnect();
				}
			}
		}
		else {
			if (mRemoteAdapter != null && mRemoteAdapter.isEnabled()) {
				mRemoteAdapter.enableRemoteAccess();
				// When remote access is turned on and no link exists, restarting the service makes
				// the device listen for clients again.
				if (! mRemoteAdapter.isConnected()) {
					Log.i(mTAG, "not connected: restarting the service");
					mRemoteAdapter.restartService();
				}
			}
		}
		return true;
	}
	
	public boolean firstRun() {
		return mConfiguration.isFirstRun();
	}
	
	/**
	 * Each user playlist in external storage becomes a Playlist whose songs are the members' DATA
	 * paths. Playlists with no members are left out. Unlike ScanMediaContent, it passes an empty
	 * string as the second constructor argument, because the songs already carry their own paths
	 * rather than names relative to a folder.
	 */
	public static final List<IPlaylist> ScanMediaStoreContent(Context context) {
        List<IPlaylist> playlistsList = new ArrayList<IPlaylist> ();
        
        String[] projection = null;
        String where = null;
        String[] whereVal = null;
        String orderBy = null;

        Cursor playLists = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, where, whereVal, orderBy);

        if (null == playLists) {
            Log.e(mTAG, ">>> Found no playlists.");
        } else {
            int idLoc = playLists.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameLoc = playLists.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int pathLoc = playLists.getColumnIndex(MediaStore.Audio.Playlists.DATA);
            while (playLists.moveToNext()){
                Long id = playLists.getLong(idLoc);
                String name = playLists.getString(nameLoc);
                playLists.getString(pathLoc);
                // skip Android's default/dynamic playlists
                if (name.equals("Quick list") || name.equals("Reorder playlist")) continue;

                Log.d (mTAG, ">>> name: " + name);
                // readMediaStorePLContent returns an empty array when its query fails, so that
                // playlist is skipped by the length check.
                String[] files = readMediaStorePLContent(context, id);
                if (files.length > 0) {
                    Playlist playlist = new Playlist (name, "", name);
                    playlist.setSongs(files);
                    playlistsList.add(playlist);
                }
            }
            playLists.close();
        }
        return playlistsList;
    }

    /**
     * Collects the DATA column of every member of the playlist, in cursor order, and returns an
     * empty array when the query yields no cursor.
     */
    private static final String[] readMediaStorePLContent(Context context, long playlistId) {
        List<String> files = new ArrayList <> ();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor songs = context.getContentResolver().query(uri, null, null, null, null);
        if (null == songs) {
            Log.e (mTAG, ">>>>> Found no songs.");
        }
        else {
            int pathLoc = songs.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
            while (songs.moveToNext()){
                String data = songs.getString(pathLoc);
                Log.d (mTAG, ">>>>> data: " + data);
                files.add(data);
            }
            songs.close();
        }
        return files.toArray(new String[files.size()]);
    }

    /**
     * Each directory below the root, at any depth, becomes a playlist named after the directory
     * and holding the bare file names that pass the songs filter. Files directly inside the root
     * are not scanned, because ScanDirs returns only descendants. Directories with no matching
     * files are dropped.
     */
    public static final List<IPlaylist> ScanMediaContent(String pMediaContentRoot) {
		File home = new File(pMediaContentRoot);
		List<IPlaylist> playlists = new ArrayList<IPlaylist>();
		List<File> dirs = ScanDirs(home);
		// SongsFilter reads its lists from mInstance, so init must have run before this scan.
		FilenameFilter songsFilter = GetSongsFilenameFilter();
		String[] files;
		for (File d : dirs) {
			String name = d.getName();
			// list returns null when the directory cannot be read; the null check below covers
			// that case.
			files = d.list(songsFilter);
			if (files != null && files.length > 0) {
				Playlist playlist = new Playlist(name, d.getAbsolutePath(), name);
				playlist.setSongs(files);
				playlists.add(playlist);
			}
		}
		return playlists;
	}
	
	public static FilenameFilter GetSongsFilenameFilter() {
		return new SongsFilter();
	}

	/**
	 * Walks the tree depth-first and adds each directory before its own subdirectories: for
	 * root/A/B and root/C, the result is [A, B, C] in listFiles order. The start directory itself
	 * is not included, and if it is missing or unreadable, listFiles gives null and the result is
	 * empty.
	 */
	public static final List<File> ScanDirs(File pHomeDir) {
		List<File> dirs = new ArrayList<File> ();
		List<File> subDirs = null;
		File[] content = pHomeDir.listFiles (new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return new File(dir, filename).isDirectory();
			}
			
		});
		if (content != null) {
			for (File d : content) {
				if (d.isDirectory()) {
					dirs.add(d);
					subDirs = ScanDirs (d);
					if (! subDirs.isEmpty()) {
						dirs.addAll (subDirs);
					}
				}
			}
		}
		return dirs;
	}

	/**
	 * The configuration is loaded before the RemoteAdapter is built from it. The adapter starts
	 * with the server-side callbacks, and hears of Bluetooth being switched on or off.
	 */
	private PLApplication(Context pContext) {
		mContext = pContext;
		initPreferences();
		mConfiguration = new PLConfigurationBean(pContext, null);
		mConfiguration.load();
		Log.i(mTAG, "start the application");
		mRemoteAdapter = new RemoteAdapter(mConfiguration);
		mServerSideRemoteServiceCallbacks = buildServerSideRemoteServiceCallbacks();
		mClientSideRemoteServiceCallbacks = buildClientSideRemoteServiceCallbacks();
		mRemoteAdapter.setRemoteServiceCallbacks(mServerSideRemoteServiceCallbacks);
		mBluetoothStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context pContext, Intent pIntent) {
				if (mRemoteAdapter != null) {
					// When the intent carries no state extra, BluetoothAdapter.ERROR is passed
					// through to the adapter.
					mRemoteAdapter.onStateChangedEvent(pIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
				}
			}
		};
		// Registered on the application context so it is not tied to one activity. close
		// unregisters it through the same context.
		mContext.getApplicationContext().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

    private void initPreferences() {
        mPreferences = mContext.getSharedPreferences("appGlobalPreferences", Context.MODE_PRIVATE);
    }

    public boolean getAdsRemoved(){
        return mPreferences.getBoolean("user_bought_remove_ads", false);
    }

    /**
     * apply writes the flag asynchronously, but getAdsRemoved sees the new value at once through
     * the same preferences object.
     */
    public void userJustBoughtRemoveAds(){
        mPreferences.edit().putBoolean("user_bought_remove_ads", true).apply();
    }

    /**
     * Client role: isControlling is true, status and events from the remote device are fed into
     * the local controller, and a command arriving from the other side ends the link.
     */
    private RemoteAdapter.RemoteServiceCallbacks buildClientSideRemoteServiceCallbacks() {
		return new RemoteAdapter.RemoteServiceCallbacks() {

			@Override
			public boolean isControlling() {
				return true;
			}

			@Override
			public void onConnected() {
				Log.d(mTAG, "onConnected (client) - going to request for remote status");
				try {
					// The first thing the client does on connecting is ask for the server's
					// status; the STATUS response is handled in onCommandResponseReceived.
					mRemoteAdapter.requestRemoteStatus();
				}
				catch (Exception exc) {
					Log.d(mTAG, "requesting remote status", exc);
					if (mPLControlController != null)
						mPLControlController.showUserMessage(R.string.remote_support_msg,exc.getMessage());
				}
			}

			@Override
			public void onStartListening() {
				Log.wtf(mTAG, "onStartListening for Client side???");
			}

			@Override
			public void onMessageSent(String message) {
				Log.d(mTAG, "onMessageSent to Remote Server " + message);
			}

			@Override
			public void onMessageReceived(JSONObject message) {
				Log.d(mTAG, "onMessageReceived by the Client Side: " + message);
			}

			@Override
			public void onDeviceConnected(String pDeviceName) {
				Log.v(mTAG, "onDeviceConnected to: " + pDeviceName);
				if (mPLControlController != null) {
					mPLControlController.handleConnectionToRemoteDeviceEvent(true, mRemoteAdapter, pDeviceName);
				}
			}

			@Override
			public void onConnecting() {
				Log.i(mTAG, "onConnecting");
			}

			@Override
			public void onError() {
				Log.v(mTAG, "onError");
				if (mPLControlController != null && mRemoteAdapter != null) {
					Log.d(mTAG, "Client on Error status - handling disconnection from remote device");
					mPLControlController.handleDisconnectionFromRemoteDeviceEvent(true, true);
				}
			}

			@Override
			public void onAlert(String alert) {
				Log.v(mTAG, "onAlert");
                // Alerts that arrive while a connection attempt is still in progress do not cancel
                // it.
                if (mPLControlController != null && mRemoteAdapter != null && ! mRemoteAdapter.isConnecting()) {
					mPLControlController.cancelConnectionToRemoteDevice(false);
				}
			}

			@Override
			public void onCommandReceived(String command) {
				Log.d(mTAG, "onCommandReceived by the Client Side (unsupported): " + command);
				if (mRemoteAdapter != null) {
					mRemoteAdapter.disconnect();
				}
			}

			@Override
			public void onCommandResponseReceived(String pCode, JSONObject response) {
				Log.v(mTAG, "onCommandResponseReceived by the Client Side: " + pCode);
                try {
                    // valueOf throws for an unknown code, which lands in the outer catch and is
                    // shown to the user. STATUS returns early. CLOSE disconnects, then, like
                    // default, falls through to the log below and closes the adapter.
                    switch (Constants.CMD_RESP.valueOf(pCode)) {
                        case STATUS:
                            if (mPLControlController == null) {
                                Log.i(mTAG, "controller is gone - quitting app?");
                                return;
                            }
							Log.v(mTAG, "setting remote status to local controller");
                            try {
                                mPLControlController.setRemoteStatus(mRemoteAdapter.getRemoteDeviceName(),response);
                            }
                            catch (Exception exc) {
                                Log.d(mTAG, "setting remote status to local controller", exc);
                                // Rethrown so the outer catch also shows the failure to the user.
                                throw exc;
                            }
                            return;
                        case CLOSE:
                            Log.v(mTAG, "received Response to CLOSE command: unsupported: disconnecting");
                            if (mRemoteAdapter != null) {
                                mRemoteAdapter.disconnect();
                            }
                            break;
                        default:
                            break;
						}

                        Log.wtf(mTAG, "received unsupported response command: " + response);
                        if (mRemoteAdapter != null) {
                            mRemoteAdapter.close();
                        }
                }
                catch(Exception exc) {
                    if (mPLControlController != null)
                        mPLControlController.showUserMessage(R.string.remote_support_msg,exc.getMessage());
                }
            }

			@Override
			public void onEventReceived(String pEventCode,	JSONObject pContent) {
				Log.d(mTAG, "onEventReceived by the Client Side" + pEventCode);
				if (mPLControlController == null) {
					Log.i(mTAG, "controller is gone - quitting app?");
					return;
				}
				mPLControlController.handleRemoteEvent(mRemoteAdapter, pEventCode, pContent);
			}

			@Override
			public void onActivated() {
				if (mPLControlController != null) {
					mPLControlController.updateView();
				}
			}

			@Override
			public void onDisabled() {
				if (mPLControlController != null){
					mPLControlController.updateView();
				}
			}
			
		};
	}

	/**
	 * Server role: isControlling is false, and a remote client may ask for this device's status,
	 * ask it to close, or send events, which are fed into the local controller.
	 */
	private RemoteAdapter.RemoteServiceCallbacks buildServerSideRemoteServiceCallbacks() {
		return new RemoteAdapter.RemoteServiceCallbacks() {

			@Override
			public boolean isControlling() {
				return false;
			}

			@Override
			public void onConnected() {

			}

			@Override
			public void onStartListening() {
                if (mPLControlController != null) {
                    // Listening again means the previous client is gone, so the controller is told
                    // the link has ended.
                    mPLControlController.handleDisconnectionFromRemoteDeviceEvent(false,false);
                }
			}

			@Override
			public void onMessageSent(String message) {
				Log.v(mTAG, "onMessageSent by the Server Side: " + message);
			}

			@Override
			public void onMessageReceived(JSONObject message) {
				Log.v(mTAG, "onMessageReceived by the Server Side: " + message);
			}

			@Override
			public void onDeviceConnected(String deviceName) {
				Log.d(mTAG, "onDeviceConnected (server) - accepted request from " + deviceName);
				if (mPLControlController == null) {
					Log.i(mTAG, "controller is gone - quitting app?");
					return;
				}
                mPLControlController.handleConnectionToRemoteDeviceEvent(false, mRemoteAdapter, deviceName);
			}

			@Override
			public void onConnecting() {

			}

			@Override
			public void onError() {
                if (mPLControlController != null) {
                    mPLControlController.handleDisconnectionFromRemoteDeviceEvent(false, true);
                }
			}

			@Override
			public void onAlert(String alert) {
				if (mPLControlController != null && mRemoteAdapter != null) {
					// An alert counts as a disconnection only once the adapter reports that it is
					// no longer connected.
					if (! mRemoteAdapter.isConnected()) {
						mPLControlController.handleDisconnectionFromRemoteDeviceEvent(false, true);
					}
				}
			}

			@Override
			public void onCommandReceived(String command) {
				Log.d(mTAG, "onCommandReceived by the Server Side" + command);
                try {
                    // STATUS sends back the controller's current status, and CLOSE restarts the
                    // service so it can accept a new client. An unknown name makes valueOf throw,
                    // and the default case throws UnsupportedOperationException. Both are caught
                    // below and shown to the user.
                    switch ( Constants.CMD.valueOf(command) ) {
                        case STATUS:
                            if (mPLControlController == null) {
                                Log.v(mTAG, "controller is gone - quitting app?");
                                return;
                            }
                            RemoteStatus status = mPLControlController.getLocalStatus();
                            Log.v (mTAG, "sending status to remote device");
                            try {
                                mRemoteAdapter.sendRemoteStatus(status);
                            }
                            catch (Exception exc) {
                                Log.d(mTAG, "sending local status to remote client", exc);
                                throw exc;
                            }
                            return;
                        case CLOSE:
                            Log.v(mTAG, "received close CMD: restarting the service");
                            if (mRemoteAdapter != null) {
                                mRemoteAdapter.restartService();
                            }
                            return;
                        default:
                            break;
                    }

                    Log.wtf(mTAG, "received unsupported command: " + command);
                    throw new UnsupportedOperationException("received unsupported command: " + command);
                }
                catch(Exception exc) {
                    if (mPLControlController != null)
                        mPLControlController.showUserMessage(R.string.remote_support_msg,exc.getMessage());
                }
            }

			@Override
			public void onCommandResponseReceived(String pCode, JSONObject response) {
				Log.wtf(mTAG, "CommandResponseReceived by the Server Side -> Unsupported. Closing connection and restarting - code: " + pCode);
				// A server never expects responses, so receiving one resets the link.
				mRemoteAdapter.restartService();
			}

			@Override
			public void onEventReceived(String pEventCode, JSONObject pContent) {
				Log.d(mTAG, "onEventReceived by the Server Side" + pEventCode);
				if (mPLControlController == null) {
					Log.i(mTAG, "controller is gone - quitting app?");
					return;
				}
				mPLControlController.handleRemoteEvent(mRemoteAdapter, pEventCode, pContent);
			}

			@Override
			public void onActivated() {
				if (mPLControlController != null) {
					mPLControlController.updateView();
				}
			}

			@Override
			public void onDisabled() {
				if (mPLControlController != null){
					mPLControlController.updateView();
				}
			}
			
		};
	}
	
	/**
	 * Returns to the server role. Remote access is re-enabled unless the configuration disables
	 * it. The adapter is returned even when remote support is missing, and may then be null or not
	 * enabled.
	 */
	public RemoteAdapter disableRemoteControlMode() {
		if (hasRemoteSupport()) { 
			mRemoteAdapter.setRemoteServiceCallbacks(mServerSideRemoteServiceCallbacks);
			if (! mConfiguration.isRemoteAccessDisabled()) {
				mRemoteAdapter.enableRemoteAccess();
			}
		}
		else {
			Log.wtf(mTAG, "unable to disableRemoteControlMode: remote support is false");
		}
		return mRemoteAdapter;
	}
	
	/**
	 * Enters the client role and turns off this device's own remote access. It returns null when
	 * there is no enabled adapter, so callers must check the result.
	 */
	public RemoteAdapter switchToRemoteControlMode() {
		RemoteAdapter adapter = null;
		if (hasRemoteSupport()) {
			mRemoteAdapter.setRemoteServiceCallbacks(mClientSideRemoteServiceCallbacks);
			mRemoteAdapter.disableRemoteAccess();
			adapter = mRemoteAdapter;
		}
		else {
			Log.wtf(mTAG, "unable to switchToRemoteControlMode: remote support is false");
		}
		return adapter;
	}
	
	public RemoteAdapter getRemoteAdapter() {
		return mRemoteAdapter;
	}
	
	public boolean hasRemoteSupport() {
		return (mRemoteAdapter != null && mRemoteAdapter.isEnabled());
	}
	
	public PLConfigurationBean getConfiguration() {
		return mConfiguration;
	}
	
	/**
	 * The adapter is closed before the controller quits. The receiver is unregistered while
	 * mContext is still set, because it is cleared last.
	 */
	private void close() {
		Log.i(mTAG, "close the application");
	    if (mRemoteAdapter != null) {
	    	mRemoteAdapter.close();
	    }
	    mRemoteAdapter = null;
		if (mPLControlController != null) {
			mPLControlController.quit();
		}
		mPLControlController = null;
		mConfiguration = null;
		mContext.getApplicationContext().unregisterReceiver(mBluetoothStateReceiver);
		mContext = null;
	}
	
	/**
	 * The first call builds the controller over the local playlist store. Later calls only rebind
	 * it to the new activity, so its state outlives the recreation of the activity.
	 */
	public IPLControlController getPLControlController(PLControlActivity pPLControlActivity) {
		synchronized (this) {
			if (mPLControlController == null) {
				mPLControlController = new PLControlController(pPLControlActivity, PlaylistStore.buildLocalStore(pPLControlActivity),false);
			}
			else {
				mPLControlController.setActivity(pPLControlActivity);
			}
		}
		return mPLControlController;
	}
	
    /**
     * Takes a copy of the extension and exclusion arrays when it is built, so a filter already in
     * use does not see later changes to the configuration. GetSongsFilenameFilter builds a new
     * filter for each scan.
     */
    private static class SongsFilter implements FilenameFilter{
    	
        IPLConfiguration config = null;
        String mExts[] = null, mExcls[] = null; 
        
        public SongsFilter () {
            config = mInstance.getConfiguration();
            mExts = config.getSongExtensions();
            mExcls = config.getSongExclusions();
        }

        @Override
        public boolean accept(File dir, String name) {

        	File file = new File (dir, name);
        	// Missing entries, non-files and hidden files are rejected before any name check.
        	if (!file.exists() || !file.isFile() || file.isHidden() || file.isDirectory())
        		return false;

        	// Exclusions are checked first: with the default "._" prefix, "._song.mp3" is rejected
        	// even though it ends in ".mp3".
        	for (String excl : mExcls ) {
        		if (name.startsWith(excl)) {
        			return false;
				}
			}
            for (String ext : mExts) {
                if (name.endsWith(ext)) {
                    return true;
                }
            }
            return false;
        }
    }
}

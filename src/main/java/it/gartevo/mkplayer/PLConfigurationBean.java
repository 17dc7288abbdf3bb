/*
 * Holds the player's settings and persists them as JSON in the app file config.ini: store id,
 * media root, song extensions and exclusions, remote-access flag, playlist colors, silence seconds
 * and player volume. save and load wrap the private saveState and loadState. They turn any
 * exception into a false result plus a log entry, so callers only see success or failure. toJSon
 * and loadState use the same keys, and most keys missing on load fall back to defaults. The
 * Context is used only for file access in isFirstRun, save and load. getPlaylistColors generates
 * an evenly spaced hue palette on demand and caches it in mPlaylistColors.
 */
package it.gartevo.mkplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import it.gartevo.mkplayer.model.FileSystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLConfigurationBean implements IPLConfiguration, IPLApplication {

    /**
     * Starting HSV components for the generated palette: the first playlist gets hue 20 degrees,
     * and every generated color shares saturation 0.85 and full value.
     */
    public static final float PLColor_HUE_START = 20.f;
    public static final float PLColor_SATURATION = .85f;
    public static final float PLColor_VALUE = 1.f;
    static final String mTAG = PLConfigurationBean.class.getSimpleName();
    /**
     * Name of the settings file read by loadState, written by saveState and checked by isFirstRun.
     */
    static final String SETTINGS_FILE = "config.ini";
    private String mStoreId,
            mMediaPath;
    private String[] mSongExts,
            mSongExcls;
    private boolean mRemoteAccessDisabled;
    /**
     * Null until set or copied, an empty array after loading a file without a colors key,
     * otherwise the last palette set or generated.
     */
    private int[] mPlaylistColors;
    private int mSilenceSeconds;
    private double mPlayerVolume;
    /**
     * Not part of the persisted settings; the no-argument constructor leaves it null.
     */
    transient Context mContext;

    /**
     * Starts from built-in defaults, then overrides them with pDefaults when given. Arrays are
     * shared by reference with pDefaults, not copied.
     */
    public PLConfigurationBean(Context pContext, PLConfigurationBean pDefaults) {
        mStoreId = "default";
        mMediaPath = MEDIA_PATH_DEFAULT;
        mSongExts = SONG_EXTS_DEFAULT;
        mSongExcls = SONG_EXCLS_DEFAULT;
        mRemoteAccessDisabled = false;
        mSilenceSeconds = SILENCE_DEFAULT;
        mPlayerVolume = PLAYER_VOLUME_DEFAULT;
        mContext = pContext;
        if (pDefaults != null) {
            mStoreId = pDefaults.mStoreId;
            mMediaPath = pDefaults.mMediaPath;
            mSongExts = pDefaults.mSongExts;
            mSongExcls = pDefaults.mSongExcls;
            mRemoteAccessDisabled = pDefaults.mRemoteAccessDisabled;
            mPlaylistColors = pDefaults.mPlaylistColors;
            mSilenceSeconds = pDefaults.mSilenceSeconds;
            mPlayerVolume = pDefaults.mPlayerVolume;
        }
    }

    public PLConfigurationBean() {
        this(null, null);
    }

    @Override
    public String getStoreId() {
        return mStoreId;
    }

    @Override
    public String getMediaContentRoot() {
        return mMediaPath;
    }

    @Override
    public String[] getSongExtensions() {
        return mSongExts;
    }

    @Override
    public String[] getSongExclusions() {
        return mSongExcls;
    }

    // A count of -1 returns the stored colors; otherwise they are regenerated when the count differs
    @Override
    public int[] getPlaylistColors(final int pPlaylistCount) {
        int aKeepColors;

        // aKeepColors 1 keeps the stored colors and 0 regenerates them. With -1 and nothing stored,
        // the result is null.
        if (pPlaylistCount == -1) {
            aKeepColors = 1;
        } else {
            aKeepColors = (mPlaylistColors != null) && (mPlaylistColors.length == pPlaylistCount) ? 1 : 0;
        }
        if (aKeepColors == 0) {
            // Example with 4 playlists: aSteps is 4 and the hue advances 360/4 = 90 degrees,
            // giving hues 20, 110, 200 and 290. With 20 playlists only the first 16 get hues, from
            // 20 up to 290 in steps of 18, and the last 4 are light gray. A count of 0 yields an
            // empty array without entering either loop.
            final int[] aNewColors = new int[pPlaylistCount];
            final int aSteps = Math.min(pPlaylistCount, 16);
            float[] aHSV = {PLColor_HUE_START,
                    PLColor_SATURATION,
                    PLColor_VALUE};

            for (int aIdx = 0; aIdx < aSteps; aIdx++) {
                aNewColors[aIdx] = Color.HSVToColor(aHSV);
                aHSV[0] += 360.f / pPlaylistCount;
                // Wraps the hue back into range after a full turn.
                if (aHSV[0] > 360) {
                    aHSV[0] -= 360;
                }
            }
            for (int aIdx = aSteps; aIdx < aNewColors.length; aIdx++) {
                aNewColors[aIdx] = Color.LTGRAY;
            }
            // The new palette replaces the cached one, so a later call with the same count, or
            // with -1, returns it without regenerating.
            mPlaylistColors = aNewColors;
        }
        return mPlaylistColors;
    }

    @Override
    public void setMediaContentRoot(String pMediaPath) {
        mMediaPath = pMediaPath;
    }

    @Override
    public void setStoreId(String pStoreId) {
        mStoreId = pStoreId;
    }

    @Override
    public double getPlayerVolume() {
        return mPlayerVolume;
    }

    @Override
    public void setPlayerVolume(double pVolume) {
        mPlayerVolume = pVolume;
    }

    @Override
    public void setSilenceSeconds(int pSeconds) {
        mSilenceSeconds = pSeconds;
    }

    @Override
    public int getSilenceSeconds() {
        return mSilenceSeconds;
    }

    @Override
    public boolean isRemoteAccessDisabled() {
        return mRemoteAccessDisabled;
    }

    @Override
    public void setRemoteAccessDisabled(boolean pFlag) {
        mRemoteAccessDisabled = pFlag;
    }

    public boolean isFirstRun() {
        // True until a settings file exists, that is, before the first save writes it.
        return !FileSystemUtils.fileExists(mContext, SETTINGS_FILE);
    }

    @Override
    public boolean save() {
        boolean aResult;
        try {
            saveState();
            aResult = true;
        } catch (Exception e) {
            aResult = false;
            // Log.wtf reports the failure without rethrowing; callers learn of it only from the
            // returned flag.
            Log.wtf(mTAG, "saving configuration", e);
        }
        return aResult;
    }

    @Override
    public boolean load() {
        boolean aResult;
        try {
            loadState();
            aResult = true;
        } catch (Exception e) {
            aResult = false;
            Log.wtf(mTAG, "loading configuration", e);
        }
        return aResult;
    }

    /**
     * Builds the object that saveState writes; arrays are added only when non-null, and loadState
     * reads the same keys back.
     */
    public JSONObject toJSon() throws JSONException {
        final JSONObject aJSDict = new JSONObject();
        aJSDict.put("store_id", mStoreId);
        aJSDict.put("media_path", mMediaPath);
        aJSDict.put("remote_disabled", mRemoteAccessDisabled);

        if (mSongExts != null) {
            final JSONArray aJSOut = new JSONArray();
            for (int aIdx = 0; aIdx < mSongExts.length; aIdx++) {
                aJSOut.put(mSongExts[aIdx]);
            }
            aJSDict.put("exts", aJSOut);
        }
        if (mSongExcls != null) {
            final JSONArray aJSOut = new JSONArray();
            for (int aIdx = 0; aIdx < mSongExcls.length; aIdx++) {
                aJSOut.put(mSongExcls[aIdx]);
            }
            aJSDict.put("excls", aJSOut);
        }
        if (mPlaylistColors != null) {
            final JSONArray aJSOut = new JSONArray();
            for (int aIdx = 0; aIdx < mPlaylistColors.length; aIdx++) {
                aJSOut.put(mPlaylistColors[aIdx]);
            }
            aJSDict.put("colors", aJSOut);
        }
        aJSDict.put("silence", mSilenceSeconds);
        aJSDict.put("player_volume", mPlayerVolume);
        return aJSDict;
    }

    private void saveState() throws Exception {
        final JSONObject aJSDict = toJSon();
        FileSystemUtils.writeJSONObjectToFile(mContext, SETTINGS_FILE, aJSDict);
    }

    private void loadState() throws Exception {
        // A null read result is replaced by an empty object, so every field below falls back to
        // its default instead of keeping its current value.
        JSONObject aJSDict = FileSystemUtils.readJSONObjectFromFile(mContext, SETTINGS_FILE);
        if (aJSDict == null) {
            aJSDict = new JSONObject();
        }

        // Every field is overwritten, not merged: a key absent from the file resets that setting
        // even if it was changed in memory.
        mStoreId = aJSDict.optString("store_id", "default");
        mMediaPath = aJSDict.optString("media_path", MEDIA_PATH_DEFAULT);
        mRemoteAccessDisabled = aJSDict.optBoolean("remote_disabled", false);
        final JSONArray aJSExts = aJSDict.optJSONArray("exts");
        if (aJSExts != null) {
            final List<String> aOut = new ArrayList<>();
            for (int aIdx = 0, aMax = aJSExts.length(); aIdx < aMax; aIdx++) {
                // An element that cannot be read throws JSONException up to load, which returns
                // false; fields assigned above keep their new values.
                aOut.add(aJSExts.getString(aIdx));
            }
            mSongExts = aOut.toArray(new String[aOut.size()]);
        } else
            mSongExts = SONG_EXTS_DEFAULT;
        final JSONArray aJSExcls = aJSDict.optJSONArray("excls");
        if (aJSExcls != null) {
            final List<String> aOut = new ArrayList<>();
            for (int aIdx = 0, aMax = aJSExcls.length(); aIdx < aMax; aIdx++) {
                aOut.add(aJSExcls.getString(aIdx));
            }
            mSongExcls = aOut.toArray(new String[aOut.size()]);
        } else
            mSongExcls = SONG_EXCLS_DEFAULT;
        final JSONArray aJSColors = aJSDict.optJSONArray("colors");
        if (aJSColors != null) {
            final List<Integer> aOut = new ArrayList<>();
            for (int aIdx = 0, aMax = aJSColors.length(); aIdx < aMax; aIdx++) {
                aOut.add(aJSColors.getInt(aIdx));
            }
            // Unboxes the collected Integers into the primitive int[] used by getPlaylistColors.
            Integer[] aObjValues = aOut.toArray(new Integer[aOut.size()]);
            mPlaylistColors = new int[aObjValues.length];
            for (int i = 0; i < aObjValues.length; i++) {
                mPlaylistColors[i] = aObjValues[i];
            }
        } else {
            // An empty array rather than null, so getPlaylistColors(-1) returns an empty palette
            // and any positive count regenerates colors.
            mPlaylistColors = new int[0];
        }
        mSilenceSeconds = aJSDict.optInt("silence", SILENCE_DEFAULT);
        mPlayerVolume = aJSDict.optDouble("player_volume", PLAYER_VOLUME_DEFAULT);
    }

    @Override
    public void setPlaylistColors(int[] pColors) {
        mPlaylistColors = pColors;
    }

    @Override
    public void setSongExtensions(String[] pExts) {
        mSongExts = pExts;
    }

    @Override
    public void setSongExclusions(String[] pExcls) {
        mSongExcls = pExcls;
    }

    @Override
    public void update(IPLConfiguration pConfiguration) {
        // Scalar settings are copied unconditionally; reference settings are copied only when the
        // source value is non-null, so a null never erases what is stored here. Arrays are shared
        // by reference.
        mRemoteAccessDisabled = pConfiguration.isRemoteAccessDisabled();
        mPlayerVolume = pConfiguration.getPlayerVolume();
        mSilenceSeconds = pConfiguration.getSilenceSeconds();
        if (pConfiguration.getStoreId() != null) mStoreId = pConfiguration.getStoreId();
        if (pConfiguration.getMediaContentRoot() != null)
            mMediaPath = pConfiguration.getMediaContentRoot();
        if (pConfiguration.getSongExtensions() != null)
            mSongExts = pConfiguration.getSongExtensions();
        if (pConfiguration.getSongExclusions() != null)
            mSongExcls = pConfiguration.getSongExclusions();
        // Passing -1 means that, when the source is a PLConfigurationBean, its stored palette is
        // read without being regenerated.
        if (pConfiguration.getPlaylistColors(-1) != null)
            mPlaylistColors = pConfiguration.getPlaylistColors(-1);
    }
}

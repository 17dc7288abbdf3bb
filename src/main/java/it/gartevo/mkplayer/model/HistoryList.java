/*
 * Keeps played items as entries (playlist id, position in that playlist, file path) with the
 * newest first, and reuses the AbstractPlaylist navigation over them without shuffle. push adds an
 * entry at the front and sets the position to 0. fetchLastEntry returns the entry at the position
 * and then steps one entry older, so repeated calls walk back through time. createPlaylistEntries
 * resolves entries against an IPlaylistStore, oldest first.
 */
package it.gartevo.mkplayer.model;

import android.util.Log;

import it.gartevo.mkplayer.PLApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cronologia degli elementi riprodotti, il più recente in testa
 */
public class HistoryList extends AbstractPlaylist
{
	/**
	 * Two entries are equal only when path, playlist id and position all match; indexOf in
	 * getItemPosition relies on this.
	 */
	public class Entry implements IPlaylistEntry
	{
		Entry(final int pPosition, final String pPath, final String pPlaylistId)
		{
			mPosition = pPosition;
			mPath = pPath;
			mPlaylistId = pPlaylistId;
		}
		
		
		/**
		 * All three keys are required; a missing key makes getInt or getString throw
		 * JSONException.
		 */
		Entry(final JSONObject pJSon) throws JSONException
		{
			mPosition = pJSon.getInt(_JSON_POSITION);
			mPath = pJSon.getString(_JSON_PATH);
			mPlaylistId = pJSon.getString(_JSON_PLAYLIST_ID);
		}


		@Override
	  public String getTitle()
	  {
		  String title;
		  try
		  {
			  // If the title can't be parsed, the raw path is shown instead.
			  title = PLApplication.ParseTitle(mPath);
		  }
		  catch (IOException e)
		  {
			  title = mPath;
		  }
	    return title;
	  }


		@Override
	  public IPlaylistInfo getInfo()
	  {
	    return null;
	  }


		public String getPath()
		{
			return mPath;
		}
		
		
		public String getPlaylistId()
		{
			return mPlaylistId;
		}
		
	
		public int getPosition()
		{
			return mPosition;
		}


		@Override
		public JSONObject toJSon() throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put(_JSON_POSITION, mPosition);
			json.put(_JSON_PATH, mPath);
			json.put(_JSON_PLAYLIST_ID, mPlaylistId);
			return json;
		}


		@Override
		public IPlaylistEntry parseJSon(final JSONObject pJSon) throws JSONException
		{
			return new Entry(pJSon);
		}


		@Override
		public boolean equals(final Object o)
		{
			boolean result = false;
			
			if(o instanceof Entry)
			{
				final Entry pEntry = (Entry)o;
				result = (mPath.equals(pEntry.mPath) && mPlaylistId.equals(pEntry.mPlaylistId) &&
								mPosition == pEntry.mPosition);
			}
			
			return result;
		}

		
		/**
		 * Gives null when the store has no playlist with this id.
		 */
		IPlaylistInfo toPlaylistEntry(final IPlaylistStore pStore)
		{
			final Playlist playlist = pStore.getPlaylist(mPlaylistId);
			return (playlist == null ? null : new PlaylistEntryInfo(mPosition, getTitle(), playlist));
		}


		@Override
    public String toString()
    {
	    return getTitle();
    }

		
		int mPosition;
		String mPath;
		String mPlaylistId;
	}

	
	
	public HistoryList()
	{
	}
	

	/**
	 * Entries are read in stored order, which is newest first, as toJSon writes them.
	 */
	public HistoryList(final JSONObject pJSon) throws JSONException
	{
		super(pJSon);
		
		final JSONArray jsonSongs = pJSon.optJSONArray(_JSON_ITEMS_LIST);
		if(jsonSongs != null)
		{
			for(int i = 0 ; i < jsonSongs.length() ; ++ i)
			{
				final JSONObject jsonSong = jsonSongs.getJSONObject(i);
				final Entry entry = new Entry(jsonSong);
				mHistoryList.add(entry);
			}
		}
	}
	

	/**
	 * Compares the sizes, then each entry pair in order; shuffle, repeat and position are ignored.
	 */
	@Override
  public boolean equals(final Object o)
  {
		boolean result;
		
		if(o instanceof HistoryList)
		{
			final HistoryList pHistoryList = (HistoryList)o;
			result = (pHistoryList.size() == size());
			if(result)
			{
				for(int i = 0, max = size() ; i < max ; ++ i)
				{
					if(!mHistoryList.get(i).equals(pHistoryList.mHistoryList.get(i)))
					{
						result = false;
						break;
					}
				}
			}
		}
		else
			result = false;
		
	  return result;
  }


	public List<IPlaylistInfo> createPlaylistEntries(final IPlaylistStore pStore)
	{
	  List<IPlaylistInfo> result;
	  
	  if(mHistoryList == null)
	  	result = null;
	  else
	  {
	  	result = new ArrayList<IPlaylistInfo>();
	  	// Inserting at index 0 reverses the order: a history of [C,B,A] with C newest yields
	  	// [A,B,C].
	  	for(Entry entry : mHistoryList)
	  		result.add(0, entry.toPlaylistEntry(pStore));
	  }
	  
	  return result;
  }


	@Override
  public JSONObject toJSon() throws JSONException
  {
	  JSONObject json = super.toJSon();
	  final JSONArray jsonArr = new JSONArray();
		for(Entry entry : mHistoryList)
			jsonArr.put(entry.toJSon());
		
		// Replaces the "items" array already written by the superclass with the same entries in
		// newest-first order.
		json.put(_JSON_ITEMS_LIST, jsonArr);
	  return json;
  }
	

	@Override
	protected List<IPlaylistEntry> getItemList()
	{
		// Returns a fresh copy on every call, so callers can't change the history through it.
		return new ArrayList<IPlaylistEntry>(mHistoryList);
	}
	

	@Override
	protected int[] buildShuffledProgression()
	{
		// setShuffle(true), and rewind with shuffle on, throw here.
		throw new IllegalStateException("History as playlist doesn't support shuffle mode");
	}


	public void push(final int pPosition, final String pCurrentItemPath, final String pPlaylistId)
	{
		Log.i(mTAG, "push'd a new Entry in the history list");
		mHistoryList.addFirst(new Entry(pPosition, pCurrentItemPath, pPlaylistId));
		mCurrentPosition = 0;
	}


	/**
	 * After pushing A and then B, the list is [B,A] at position 0; calls return B, then A, then
	 * null. Repeat is not consulted.
	 */
	public Entry fetchLastEntry()
	{
		Entry entry;
		if(!isEmpty() && mCurrentPosition < size())
		{
			entry = (Entry)getItemAt(mCurrentPosition);
			if(entry != null)
				++ mCurrentPosition; 
		}
		else
			entry = null;
		
		return entry;
	}
	
	
	public Entry getLastEntry()
	{
	  return (mHistoryList.isEmpty() ? null : mHistoryList.get(0));
	}
	
	
	public static HistoryList ParseJSon(final JSONObject pJSon) throws JSONException
	{
		return (pJSon == null ? null : new HistoryList(pJSon));
	}

	
	private LinkedList<Entry> mHistoryList = new LinkedList<Entry>();

	private static final String mTAG = HistoryList.class.getSimpleName();
}

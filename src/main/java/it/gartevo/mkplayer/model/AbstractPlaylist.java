/*
 * Provides position, shuffle and repeat navigation over an entry list that each subclass supplies
 * through getItemList(), and saves and restores that state as JSON. A position is a step in play
 * order. When a shuffled progression exists, the position is mapped through it to a list index;
 * otherwise it is used as the index directly. getNextPosition and getPreviousPosition wrap around
 * when repeat is on, and return -1 past either end otherwise. toJSon writes the settings, the
 * progression and the items, and the JSON constructor reads back everything except the items,
 * which the subclass loads.
 */
package it.gartevo.mkplayer.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPlaylist implements IPlaylist
{
	/**
	 * Defaults are false, false and -1. A stored progression is restored as is, so its length has
	 * to match the item list the subclass loads, or GetItemIndex indexes out of range. Shuffle
	 * saved as true without a progression leaves positions unmapped until setShuffle is called.
	 */
	public AbstractPlaylist(final JSONObject pJSon) throws JSONException
	{
		mShuffle = pJSon.optBoolean(_JSON_SHUFFLE, false);
		mRepeat = pJSon.optBoolean(_JSON_REPEAT, false);
		mCurrentPosition = pJSon.optInt(_JSON_POSITION, _INVALID_POSITION);
		final JSONArray jsonProgression = pJSon.optJSONArray(_JSON_SHUFFLED_PROGRESSION);
		if(jsonProgression != null)
		{
			mShuffledProgression = new int[jsonProgression.length()];
			for(int i = 0 ; i < mShuffledProgression.length ; ++i)
				mShuffledProgression[i] = jsonProgression.getInt(i);
		}
	}
	
	
	
	
	public AbstractPlaylist(final boolean pShuffle, final boolean pRepeat, final int pPosition)
	{
		mShuffle = pShuffle;
		mRepeat = pRepeat;
		mCurrentPosition = pPosition;
	}

	
	
	@Override
	public IPlaylistInfo getInfo()
	{
		return null;
	}

	
	
	public AbstractPlaylist()
	{
		this(false, false, _INVALID_POSITION);
	}

	
	
	/**
	 * Moves back to before the first item. With shuffle on, a new permutation is drawn, so the
	 * next pass plays in a different order.
	 */
	@Override
	public void rewind()
	{
		mCurrentPosition = _INVALID_POSITION;
		if(mShuffle)
			setShuffle(true);
	}
	
	
	public boolean isShuffle()
	{
		return mShuffle;
	}

	
	/**
	 * Turning shuffle on always draws a fresh permutation of size() entries, even when it was
	 * already on. Turning it off drops the permutation, so positions become list indexes again.
	 */
	public void setShuffle(boolean pShuffle)
	{
		mShuffle = pShuffle;
		if(mShuffle)
			mShuffledProgression = buildShuffledProgression();
		else
			mShuffledProgression = null;
	}

	
	protected int[] buildShuffledProgression()
	{
		return BuildShuffledProgression(size());
	}
	
	
	public boolean isRepeat()
	{
		return mRepeat;
	}


	public void setRepeat(boolean pRepeat)
	{
		mRepeat = pRepeat;
	}

	
	protected int getItemPosition(final IPlaylistEntry pItem)
	{
		return getItemList().indexOf(pItem);
	}
	
	
	/**
	 * Titles are returned in play order and come from each entry's toString rather than getTitle.
	 */
	@Override
	public String[] getItemTitles()
	{
		final List<IPlaylistEntry> list = getItemList();
		final String [] itemTitles = new String[list.size()];
		
		IPlaylistEntry entry;
		for (int i = 0; i < itemTitles.length; i++)
		{
			entry = GetItem(list, i, mShuffledProgression);
			itemTitles[i] = entry.toString();
		}
		return itemTitles;
	}
	
	
	/**
	 * With progression {2,0,1}, position 0 gives list index 2; -1 and positions at or past size()
	 * give -1.
	 */
	protected int getIndex(int pPosition)
	{
		return (pPosition == _INVALID_POSITION || pPosition >= size() ?
					_INVALID_POSITION : GetItemIndex(pPosition, mShuffledProgression));
	}
	
	
	/**
	 * For size 3, position 0 gives 2 with repeat on and -1 with it off.
	 */
	protected int getPreviousPosition(final int pPosition)
	{
		int previousPosition = pPosition - 1;
		final int size = size();
		if(previousPosition < 0)
		{
			if(mRepeat)
				previousPosition = size - 1;
			else
				previousPosition = _INVALID_POSITION;
		}
		return previousPosition;
	}
	
	
	/**
	 * From -1 this gives 0, so after rewind the first item comes next. For size 3, position 2
	 * gives 3, which wraps to 0 with repeat and becomes -1 without it. An empty list gives -1 even
	 * with repeat, which avoids a modulo by zero.
	 */
	protected int getNextPosition(final int pPosition)
	{
		int nextPosition = pPosition + 1;
		int size = size();
		if(nextPosition >= size)
		{
			if(mRepeat && size > 0)
				nextPosition %= size;
			else
				nextPosition = _INVALID_POSITION;
		}
		
		return nextPosition;
	}
	
	
	public static final int GetItemIndex(final int pPosition, final int[] pShuffledProgression)
	{
		return (pShuffledProgression != null ? pShuffledProgression[pPosition] : pPosition);
	}
	
	
	public static final IPlaylistEntry GetItem(
			final List<IPlaylistEntry> list, final int pPosition, final int[] pShuffledProgression)
	{
		final int idx = GetItemIndex(pPosition, pShuffledProgression);
		return list.get(idx);
	}
	
	
	/**
	 * Peeks without moving mCurrentPosition; returns null on an empty list or when there is no
	 * previous position.
	 */
	public IPlaylistEntry searchPreviousItem()
	{
		IPlaylistEntry entry = null;
		if(!isEmpty())
		{
			int position = getPreviousPosition(mCurrentPosition);
			if(position > _INVALID_POSITION && position < size())
				entry = GetItem(getItemList(), position, mShuffledProgression);
		}
		
		return entry;
	}
	
	
	@Override
	public String getItemTitleAt(final int pPosition)
	{
		String s = null;
		if(!isEmpty())
		{
			final IPlaylistEntry entry = getItemAt(pPosition);
			if(entry != null)
				s = entry.getTitle();
		}
		
		return s;
	}
	
	
	public String searchNextItemTitle()
	{
		final IPlaylistEntry entry = searchNextItem();
		return (entry == null ? null : entry.getTitle());
	}
	
	
	/**
	 * Peeks without advancing; returns null at the end when repeat is off.
	 */
	protected IPlaylistEntry searchNextItem()
	{
		int position = getNextPosition(mCurrentPosition);
		
		return (position == _INVALID_POSITION || position >= size() ?
					null : GetItem(getItemList(), position, mShuffledProgression));
	}	

	
	protected IPlaylistEntry getCurrentItem()
	{
		return getItemAt(mCurrentPosition);
	}	

	
	/**
	 * Only -1 maps to null. Any other position must be in range, because list.get is called
	 * directly.
	 */
	protected IPlaylistEntry getItemAt(final int pPosition)
	{
		return (pPosition == _INVALID_POSITION ? null : 
				GetItem(getItemList(), pPosition, mShuffledProgression));
	}	

	
	public int getCurrentPosition()
	{
		return mCurrentPosition;
	}

	
	public void setCurrentPosition(final int pPosition)
	{
		mCurrentPosition= pPosition;
	}
	
	
	/**
	 * If shuffle is on but no progression exists, one is built and kept here, so the saved order
	 * and later navigation agree. Subclasses may overwrite the "items" key.
	 */
	public JSONObject toJSon() throws JSONException
	{
		final JSONObject json = new JSONObject();

		json.put(_JSON_SHUFFLE, mShuffle);
		json.put(_JSON_REPEAT, mRepeat);
		json.put(_JSON_POSITION, mCurrentPosition);
		if(mShuffle)
		{
			if(mShuffledProgression == null)
				mShuffledProgression = BuildShuffledProgression(size());

			final JSONArray jsonProgression = new JSONArray();
			for(int i = 0 ; i < mShuffledProgression.length ; ++i)
				jsonProgression.put(mShuffledProgression[i]);
			json.put(_JSON_SHUFFLED_PROGRESSION, jsonProgression);
		}

		final JSONArray jsonSongs = new JSONArray();
		for(IPlaylistEntry s : getItemList())
			jsonSongs.put(s.toJSon());
		json.put(_JSON_ITEMS_LIST, jsonSongs);

		return json;
	}

	
	public IPlaylistInfo getCurrentEntryInfo()
	{
		final IPlaylistEntry item = getCurrentItem();
		return (item == null ? null : item.getInfo());
	}

	
	/**
	 * With the position at -1, this starts at 0 and covers the whole list, in play order.
	 */
	public List<IPlaylistInfo> getNextEntriesInfo()
	{
		return buildEntriesInfo(mCurrentPosition + 1);
	}
	
	
	public List<IPlaylistInfo> getEntriesInfo()
	{
		return buildEntriesInfo(0);
	}
	
	
	/**
	 * Follows list order and ignores shuffle.
	 */
	public IPlaylistInfo[] getOrderedEntriesInfo()
	{
		final List<IPlaylistEntry> list = getItemList();
		final IPlaylistInfo[] listInfo = new IPlaylistInfo[list.size()];

		IPlaylistEntry entry;
		for (int i = 0, max = list.size(); i < max; i++)
		{
			entry = list.get(i);
			listInfo[i] = entry.getInfo();
		}
		return listInfo;
	}

	
	/**
	 * An entry whose getInfo returns null still adds a null element, since only the entry itself
	 * is checked.
	 */
	protected List<IPlaylistInfo> buildEntriesInfo(final int pStartPosition)
	{
		final List<IPlaylistInfo> listInfo = new ArrayList<IPlaylistInfo>();
		final List<IPlaylistEntry> list = getItemList();

		IPlaylistEntry entry;
		for (int i = pStartPosition, max = list.size(); i < max; i++)
		{
			entry = GetItem(list, i, mShuffledProgression);
			if(entry != null)
				listInfo.add(entry.getInfo());
		}
		return listInfo;
	}

	
	/**
	 * With repeat on, this is true for any non-empty list; the same holds for hasNext.
	 */
	@Override
	public boolean hasPrevious()
	{
		return (!isEmpty() && (mRepeat || mCurrentPosition > 0));
	}
	

	@Override
	public boolean hasNext()
	{
		return (!isEmpty() && (mRepeat || mCurrentPosition < size() - 1));
	}
	
	
	@Override
	public int size()
	{
		List<IPlaylistEntry> list = getItemList();
		return (list != null ? list.size() : 0);
	}


	@Override
	public boolean isEmpty()
	{
		List<IPlaylistEntry> list = getItemList();
		return (list == null || list.isEmpty());
	}
	
	
	/**
	 * Fills the array with 0..n-1, then from the last slot down swaps each slot i with a random
	 * index in [0, i]. For n=3, {0,1,2} with a draw of 0 at i=2 becomes {2,1,0}. Sizes 0 and 1
	 * return the identity without drawing.
	 */
	public static final int[] BuildShuffledProgression(final int nSize)
	{
		final int[] result = new int[nSize];
		
		int i = 0;
		while(i < nSize)
			result[i] = i++;
		
		// Fisher-Yates shuffle
		i = result.length - 1;
		while(i > 0)
		{
			final int index = _RND.nextInt(i + 1);
			final int swap = result[index];
			result[index] = result[i];
			result[i --] = swap;
		}
		                                            
		return result;
	}
	
	
	/**
	 * Called again by most methods, including size() and isEmpty(), so it should be cheap.
	 */
	abstract protected List<IPlaylistEntry> getItemList();

	
	/**
	 * A position in play order; -1 means before the first item.
	 */
	protected int mCurrentPosition = _INVALID_POSITION;
	protected boolean mShuffle;
	protected boolean mRepeat;
	/**
	 * A permutation of list indexes, or null when positions map to indexes directly.
	 */
	private int[] mShuffledProgression = null;
	
	private static final Random _RND = new Random();
}

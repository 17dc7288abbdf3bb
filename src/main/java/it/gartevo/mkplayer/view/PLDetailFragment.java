package it.gartevo.mkplayer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.gartevo.mkplayer.IPLApplication;
import it.gartevo.mkplayer.R;
import it.gartevo.mkplayer.model.IPlaylistInfo;
import it.gartevo.mkplayer.model.Playlist;
import it.gartevo.mkplayer.model.PlaylistStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a single Playlist detail screen.
 */
public class PLDetailFragment extends Fragment implements IPLApplication
{

	/* #################################################
	 * #################### STATIC #####################
	 * #################################################
	 */

	/**
	 * The return value when the playlist has been modified (anything modified)
	 */
	public final static int RESULT_MODIFIED = 1;

	/**
	 * The return value when the playlist has been deleted.
	 */
	public final static int RESULT_DELETED = 2;

	/**
	 * Log tag for debug purposes
	 */
	private static final String mTAG = PLListActivity.class.getSimpleName();

	/**
	 * The fragment callbacks.
	 */
	public interface Callbacks
	{

		/**
		 * Callback for when playlist title is edited.
		 * @param pId The ID of the modified playlist.
		 */
		void onItemEdition(String pId);
	}

	/* #################################################
	 * ################# MEMBERS #######################
	 * #################################################
	 */

	private Playlist mItem;
	private Callbacks mCallbacks;
	private String mStoreLabel;
	private EditText mTextEditTitle;
	private Button mShuffleButton;
	private Button mRepeatButton;
	private ListView mTrackListView;
	private Button mDeleteButton;
	private Button mRewindButton;
	private int mResult = 0;
	private int mSelectedPosition = -1;

	/* #################################################
	 * ############## PUBLIC METHODS ###################
	 * #################################################
	 */

	/**
	 * Toggles the shuffle feature of the current pl.
	 */
	public void toggleShuffle()
	{
		if (mItem != null)
		{
			boolean currentVal = mItem.isShuffle();
			mItem.setShuffle(!currentVal);
			mShuffleButton.setSelected(!currentVal);
			// The rows are rebuilt from getEntriesInfo after the shuffle flag flips.
			reloadSongsData();
			mResult = RESULT_MODIFIED;
		}
	}

	/**
	 * Toggles the repeat mode of the current pl.
	 */
	public void toggleRepeat()
	{
		if (mItem != null)
		{
			boolean currentVal = mItem.isRepeat();
			mItem.setRepeat(!currentVal);
			mRepeatButton.setSelected(!currentVal);
			mResult = RESULT_MODIFIED;
		}
	}

	/**
	 * Gets the store label corresponding to the played PL.
	 * @return the store label.
	 */
	public String getStoreLabel()
	{
		return mStoreLabel;
	}

	/**
	 * Return the currently displayed ID.
	 * @return The current PL's ID.
	 */
	public String getItemId()
	{
		return (mItem == null) ? null : mItem.getId();
	}

	/**
	 * Gets the current PL object.
	 * @return The current PL.
	 */
	public Playlist getPlaylist()
	{
		return mItem;
	}

	/**
	 * Gets the result code corresponding to this PL management
	 * @return the result.
	 */
	public int getResultCode()
	{
		return mResult;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public PLDetailFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			if (arguments.containsKey("store_id_key"))
			{
				mStoreLabel = arguments.getString("store_id_key");
			}
			// When arguments are given, a store label is required; with no arguments at all,
			// nothing is checked and mItem stays null.
			if (mStoreLabel == null)
			{
				throw new IllegalArgumentException("missing store label: Use STORE_LABEL_KEY");
			}
			if (arguments.containsKey("pl_id_key"))
			{
				String plid = arguments.getString("pl_id_key");
				// If "pl_id_key" is absent, mItem stays null and onStart disables every control.
				mItem = PlaylistStore.getInstance(mStoreLabel).getPlaylist(plid);
			}
		}
		// Keeps the keyboard hidden when the screen opens, even though the title field can take
		// focus.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Relies on onCreateView having run first, since every view field is dereferenced here.
		if (mItem != null)
		{
			// Same one-row offset as the click handler: a stored position of 2 checks row 3, and
			// -1 checks row 0.
			updateSelectionView(mItem.getCurrentPosition() + 1);
			mTextEditTitle.setText(mItem.getTitle());
			mShuffleButton.setSelected(mItem.isShuffle());
			mRepeatButton.setSelected(mItem.isRepeat());
			// Rewind is offered only once the playlist has moved off position -1.
			mRewindButton.setEnabled(mItem.getCurrentPosition() != -1);
		}
		else
		{
			mTextEditTitle.setEnabled(false);
			mShuffleButton.setEnabled(false);
			mRepeatButton.setEnabled(false);
			mDeleteButton.setEnabled(false);
			mRewindButton.setEnabled(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_pl_detail, container, false);
		// Locating the component
		mTrackListView = (ListView) rootView.findViewById(R.id.track_list);
		mTrackListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Generating & splitting the List
		List<IPlaylistInfo> songs = null;

		if (mItem == null)
		{
			songs = new ArrayList<IPlaylistInfo>();
		}
		else
		{
			songs = mItem.getEntriesInfo();
		}
		// Associating the adapter
		ListAdapter trackListAdapter = BulletAdapterFactory.BuildDetailSongsAdapter(this.getActivity(), songs);
		mTrackListView.setAdapter(trackListAdapter);
		// Calling on List Item Click
		mTrackListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (!mTrackListView.hasFocus())
				{
					// Moving focus to the list takes it from the title field, so that field's
					// focus listener runs with no focus and commits any pending title edit.
					mTrackListView.requestFocus();
				}
				Log.d(mTAG, "click on list view position: " + position);
				if (mItem != null)
				{
					// List rows are offset by one from playlist positions: row 0 stands for
					// position -1, so clicking row 3 stores position 2.
					mItem.setCurrentPosition(position - 1);
				}
				updateSelectionView(position);
			}
		});

		// binding title
		if (mTextEditTitle == null)
		{
			mTextEditTitle = (EditText) rootView.findViewById(R.id.pl_detail_title_value);
			if ( mTextEditTitle != null)
			{
				mTextEditTitle.setEnabled(mItem != null);
				mTextEditTitle.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View pView, boolean bHasFocus)
					{
						String title = mTextEditTitle.getText().toString().trim();
						// Must be computed before setTitle below, since afterwards the stored
						// title already equals the typed one.
						boolean changedFlag = hasTitleChanged(title);
						if (changedFlag)
						{
							mResult = RESULT_MODIFIED;
						}
						if (mItem != null)
						{
							mItem.setTitle(title);
						}
						// The callback fires only when focus is lost and the trimmed title really
						// differs.
						if (!bHasFocus && changedFlag && (mCallbacks != null) && (mItem != null))
						{
							mCallbacks.onItemEdition(mItem.getId());
						}
					}
				});
				mTextEditTitle.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
					{
						String title = mTextEditTitle.getText().toString().trim();
						boolean changedFlag = hasTitleChanged(title);
						if (changedFlag)
						{
							mResult = RESULT_MODIFIED;
						}
						if (mItem != null)
						{
							mItem.setTitle(title);
						}
						if ((mCallbacks != null) && changedFlag && (mItem != null))
						{
							mItem.setTitle(title);
							mCallbacks.onItemEdition(mItem.getId());
						}
						// Returning false leaves the event unconsumed, so the editor's default
						// action still runs.
						return false;
					}
				});
			}
		}

		// binding shuffle button
		if (mShuffleButton == null)
		{
			mShuffleButton = (Button) rootView.findViewById(R.id.button_shuffle);
			mShuffleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					toggleShuffle();
				}
			});
		}

		// binding repeat button
		if (mRepeatButton == null)
		{
			mRepeatButton = (Button) rootView.findViewById(R.id.button_repeat);
			mRepeatButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					toggleRepeat();
				}
			});
		}

		// binding delete button
		if (mDeleteButton == null)
		{
			mDeleteButton = (Button) rootView.findViewById(R.id.button_delete);
			mDeleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					removeCurrentPL();
				}
			});
		}

		// binding rewind button
		if (mRewindButton == null)
		{
			mRewindButton = (Button) rootView.findViewById(R.id.button_rewind);
			mRewindButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					rewindCurrentPL();
				}
			});
		}

		return rootView;
	}

	/**
	 * Refills the song list adapter in order to refresh it.
	 */
	public void reloadSongsData()
	{
		if ((mTrackListView != null) && (mItem != null))
		{
			@SuppressWarnings("unchecked")
			ArrayAdapter<IPlaylistInfo> trackListAdapter =
					(ArrayAdapter<IPlaylistInfo>) mTrackListView.getAdapter();
			trackListAdapter.clear();
			trackListAdapter.addAll(mItem.getEntriesInfo());
			// Scrolls to the row for the current entry, using the same one-row offset as the click
			// handler.
			mTrackListView.smoothScrollToPosition( mItem.getCurrentPosition() + 1);
			trackListAdapter.notifyDataSetChanged();
		}
	}

	/* #################################################
	 * ################# HELPERS #######################
	 * #################################################
	 */

	/**
	 * Informs if a new title has an impact on the current one.
	 * @param pTitle The new title to compare with the current one.
	 * @return {@code TRUE} if there is a new title.
	 */
	private boolean hasTitleChanged(String pTitle)
	{
		// False when there is no playlist or no title; the comparison is on the trimmed text.
		return ((pTitle != null) && (mItem != null) && !pTitle.equals(mItem.getTitle()));
	}

	/**
	 * Updates the selection view.
	 * @param pPosition The list position to select, or <code>-1</code> to clear the selection.
	 */
	private void updateSelectionView(int pPosition)
	{
		if (mItem != null)
		{
			if (pPosition == -1)
			{
				// mSelectedPosition holds the row checked last, so clearing unchecks that row and
				// not a new one.
				mTrackListView.setItemChecked(mSelectedPosition, false);
				mRewindButton.setEnabled(false);
			}
			else
			{
				mTrackListView.setItemChecked(pPosition, true);
				// Row 0 stands for position -1, where the playlist already is at its start.
				mRewindButton.setEnabled(pPosition > 0);
				// Any checked row marks the result as modified, including the restore done in
				// onStart.
				mResult = RESULT_MODIFIED;
			}
			mTrackListView.smoothScrollToPosition(pPosition);
			mSelectedPosition = pPosition;
		}
	}

	/**
	 * Displays a dialogue to confirm a removing of this playlist.
	 */
	public void removeCurrentPL()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.dialog_confirm_remove_pl)
				.setTitle(R.string.dialog_remove_pl_title);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// When removal fails or there is no playlist, the dialog just closes and the
				// activity stays open.
				if (removePL())
				{
					// Set before finish() so the host can read RESULT_DELETED while closing.
					mResult = RESULT_DELETED;
					getActivity().finish();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// User cancelled the dialog
				dialog.dismiss();
			}
		});

		AlertDialog removePLDialog = builder.create();
		removePLDialog.show();
	}

	/**
	 * Displays a dialogue to confirm a rewind of this playlist.
	 */
	public void rewindCurrentPL()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.dialog_confirm_rewind_pl)
				.setTitle(R.string.dialog_rewind_pl_title);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (rewindPL())
				{
					// Rewind may draw a new shuffle, so the rows are rebuilt first. The position is
					// read back after rewind, then shown with the usual one-row offset.
					reloadSongsData();
					updateSelectionView(mItem.getCurrentPosition() + 1);
					mRewindButton.setEnabled(false);
					mResult = RESULT_MODIFIED;
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// User cancelled the dialog
				dialog.dismiss();
			}
		});

		AlertDialog rewindPLDialog = builder.create();
		rewindPLDialog.show();
	}

	/**
	 * Removes the current displayed playlist.
	 * @return <code>True</code> if successful.
	 */
	private boolean removePL()
	{
		// Short-circuits, so the store is never asked to remove anything when there is no
		// playlist.
		return (mItem != null) && (PlaylistStore.getInstance(mStoreLabel).removePL(mItem.getId()));
	}

	/**
	 * Rewind a PL to the beginning position.
	 * @return <code>True</code> if successful.
	 */
	private boolean rewindPL()
	{
		boolean result = false;
		if (mItem != null)
		{
			mItem.rewind();
			result = true;

		}
		return result;
	}



	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The callbacks are optional: when the activity does not implement them, title edits are
		// stored but not reported.
		if (activity instanceof Callbacks)
		{
			mCallbacks = (Callbacks) activity;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
}

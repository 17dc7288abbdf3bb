package com.example.android.listviewdragginganimation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A ListView whose rows can be reordered by dragging. A long press on a row picks its item up; while
 * the finger moves over another row the item is moved to that row's index in the data list given with
 * setDataArrayList and the adapter is refreshed. Releasing the item reports the new order once to the
 * OnOrderChangedListener, if the item ended somewhere other than where it started.
 * <p>
 * The data list must be the adapter's own backing list (see StableArrayAdapter.getArrayList), and the
 * list must have no header views, so that list positions are data list indexes.
 */
public class DynamicListView extends ListView {

	/**
	 * Told when a drag has changed the order of the data list.
	 */
	public interface OnOrderChangedListener {
		void onOrderChanged(DynamicListView pListView);
	}

	private ArrayList<?> mDataList = null;
	private OnOrderChangedListener mOnOrderChangedListener = null;

	private boolean mDragging = false;
	private int mStartPosition = INVALID_POSITION;
	private int mDragPosition = INVALID_POSITION;

	public DynamicListView(Context context) {
		super(context);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return startDrag(position);
			}
		});
	}

	public void setDataArrayList(ArrayList<?> pList) {
		mDataList = pList;
	}

	public void setOnOrderChangedListener(OnOrderChangedListener pListener) {
		mOnOrderChangedListener = pListener;
	}

	private boolean startDrag(int position) {
		if (mDataList == null || position < 0 || position >= mDataList.size()) {
			return false;
		}
		mDragging = true;
		mStartPosition = position;
		mDragPosition = position;
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	/**
	 * While dragging every touch event comes to onTouchEvent, none to the rows.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// let the list drop its own pressed and long press state, as for any cancelled gesture
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			endDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void moveTo(int position) {
		int size = mDataList.size();
		if (position < 0 || position == mDragPosition || position >= size || mDragPosition >= size) {
			return;
		}
		move(mDataList, mDragPosition, position);
		mDragPosition = position;
		ListAdapter adapter = getAdapter();
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	private static <T> void move(ArrayList<T> list, int from, int to) {
		list.add(to, list.remove(from));
	}

	/**
	 * The state is reset before the listener is told, as it may reload the list.
	 */
	private void endDrag() {
		boolean changed = mDragPosition != mStartPosition;
		mDragging = false;
		mStartPosition = INVALID_POSITION;
		mDragPosition = INVALID_POSITION;
		if (changed && mOnOrderChangedListener != null) {
			mOnOrderChangedListener.onOrderChanged(this);
		}
	}
}

/*
 * Builds the list adapters that show playlists and songs in rows with a text label and a coloured
 * bullet. Each adapter lets the superclass fill the row's playlist_text view and reuse the row
 * view, then redraws the playlist_bullet view with ViewUtils.DrawBullet. For the playlist and song
 * lists, selectBulletBackground chooses the background from the repeat and shuffle flags. If
 * neither flag is set, the plain song icon is used and the short name is drawn on it. The detail
 * list always draws the song icon with a 1-based position number.
 */
package it.gartevo.mkplayer.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.android.listviewdragginganimation.StableArrayAdapter;

import it.gartevo.mkplayer.R;
import it.gartevo.mkplayer.model.IPlaylist;
import it.gartevo.mkplayer.model.IPlaylistInfo;

import java.util.ArrayList;
import java.util.List;

public class BulletAdapterFactory {
	
	/**
	 * Uses StableArrayAdapter rather than a plain ArrayAdapter, and reads each playlist's info
	 * before choosing the bullet.
	 */
	public static ArrayAdapter<IPlaylist> BuildPlayListsAdapter(
			final Activity pActivity, ArrayList<IPlaylist> pPlayLists) {
		return new StableArrayAdapter<IPlaylist>(
				pActivity,
	            R.layout.bullet_textview,
	            R.id.playlist_text, 
	            pPlayLists) {
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
				// re-use code from super classes
				View v = super.getView(position, convertView, parent);
				IPlaylist p = getItem(position);

				// draw the playlist bullet
				final TextView bullet = (TextView) v.findViewById(R.id.playlist_bullet);
				IPlaylistInfo info = p.getInfo();
				Drawable bg = selectBulletBackground(pActivity, info);
				// A null background means neither repeat nor shuffle is on; only in that case is
				// the short name drawn, because the mode icons carry no text.
				if (bg == null) {
					bg = pActivity.getResources().getDrawable(R.drawable.ic_song);
					ViewUtils.DrawBullet(bullet, info.getColor(), info.getShortName(), bg);
				} else {
					ViewUtils.DrawBullet(bullet, info.getColor(), "", bg);
				}				
	            return v;
	        }
	    };
	}
	
	
	/**
	 * Same bullet rule as the playlist adapter, but the items are IPlaylistInfo entries
	 * themselves.
	 */
	public static ListAdapter BuildSongsAdapter(
			final Activity pActivity, List<IPlaylistInfo> pEntries) {
		return new ArrayAdapter<IPlaylistInfo>(
	            pActivity,
	            R.layout.bullet_textview,
	            R.id.playlist_text, 
	            pEntries) {
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
				// re-use code from super classes
				View v = super.getView(position, convertView, parent);
				IPlaylistInfo playListInfo = getItem(position);

				// draw the playlist bullet
				final TextView bullet = (TextView) v.findViewById(R.id.playlist_bullet);
				Drawable bg = selectBulletBackground(pActivity, playListInfo);
				if (bg == null) {
					bg = pActivity.getResources().getDrawable(R.drawable.ic_song);
					ViewUtils.DrawBullet(bullet, playListInfo.getColor(), playListInfo.getShortName(), bg);
				} else {
					ViewUtils.DrawBullet(bullet, playListInfo.getColor(), "", bg);
				}
	            return v;
	        }
	    };
	}
	
	
	/**
	 * Ignores repeat and shuffle: the bullet always shows the position plus one, so the entry at
	 * position 0 is labelled "1".
	 */
	public static ListAdapter BuildDetailSongsAdapter(
			final Activity pActivity, List<IPlaylistInfo> pEntries) {
		return new ArrayAdapter<IPlaylistInfo>(
	            pActivity,
	            R.layout.bullet_textview,
	            R.id.playlist_text, 
	            pEntries) {
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
				// re-use code from super classes
				View v = super.getView(position, convertView, parent);
				IPlaylistInfo playListInfo = getItem(position);
				// draw the playlist bullet
				TextView bullet = (TextView) v.findViewById(R.id.playlist_bullet);
				Drawable bg = pActivity.getResources().getDrawable(R.drawable.ic_song);				
				ViewUtils.DrawBullet(bullet, playListInfo.getColor(), Integer.toString(playListInfo.getPosition() + 1), bg);
	            return v;
	        }
	    };
	}

	
	/**
	 * Both flags set selects the combined shape before the single-flag checks run. A null info, or
	 * one with neither flag, yields null, which callers treat as the plain icon.
	 */
	private static Drawable selectBulletBackground(final Activity pActivity, IPlaylistInfo p) {
		Drawable drawable = null;
		if (p != null) {
			if (p.isRepeat() && p.isShuffle()) {
				drawable = pActivity.getResources().getDrawable(R.drawable.ic_song_repeat_shuffle_shape);
			} else if (p.isRepeat()) {
				drawable = pActivity.getResources().getDrawable(R.drawable.ic_song_repeat_shape);
			} else if (p.isShuffle()) {
				drawable = pActivity.getResources().getDrawable(R.drawable.ic_song_shuffle_shape);
			}
		}
		return drawable;
	}

}

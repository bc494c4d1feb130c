/*
 * List adapter over one playlist at a time, which setPlaylist swaps before redrawing. Each row
 * shows the item's title and description, and the current row also shows the name of the player
 * state unless that state is Idle.
 */
package com.mivorio.dev258918.app241386;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's rows: title, description and, on the current row, the player's state.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int layoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.layoutRes = layoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// No playlist means no rows, so getView is never reached without one.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when rows move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows are recycled, so every view below is set on each call, which also hides the state
		// on a row that showed it before.
		if (row == null) {
			row = inflater.inflate(layoutRes, parent, false);
		}
		AudioItem item = playlist.getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.description)).setText(item.getDescription());

		// Idle means the player has not touched this playlist yet
		PlayerState state = playlist.getPlayerState();
		boolean showState = playlist.isCurrentIndex(position) && state != PlayerState.Idle;
		TextView stateView = (TextView) row.findViewById(R.id.state);
		stateView.setText(showState ? state.name() : "");
		stateView.setVisibility(showState ? View.VISIBLE : View.GONE);
		return row;
	}
}

/*
 * Binds Playlist positions to rows: the item count and the row contents read the current playlist,
 * and setPlaylist swaps it and redraws every row. Each holder passes taps and context-menu
 * requests on with its adapter position, so both listeners receive indexes into that same
 * playlist. Row marking depends on the playlist's currentIndex and playbackState, so after either
 * changes the adapter must be notified before rows show it.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's track list: a row per track from the screen's row layout, the current track's row
 * marked (activated) and its title bold while it plays. A tap plays a track; a long press opens
 * the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int index);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist,
			@LayoutRes int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, because the old and new lists are not compared.
		notifyDataSetChanged();
	}

	/** The track at the index; null when there is none. */
	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int index) {
		AudioItem item = getItem(index);
		// Rows are bound only for indexes below getItemCount, so with a playlist set, item is
		// never null here.
		boolean current = index == playlist.getCurrentIndex();
		holder.itemView.setActivated(current);
		holder.title.setText(item.title);
		// The current row is activated whatever the state, but its title is bold only while the
		// state is Playing; when Paused or Stopped it stays normal.
		holder.title.setTypeface(null, current && playlist.playbackState == AudioService.PlaybackState.Playing ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION (-1) while the list is updating, and that
			// value is passed on unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}

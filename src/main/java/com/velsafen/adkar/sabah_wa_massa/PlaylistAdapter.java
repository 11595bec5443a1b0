/*
 * Binds a Playlist to RecyclerView rows. The adapter counts and binds entries from the playlist it
 * holds, and each Row forwards taps and context-menu requests to the two listeners given at
 * construction, using the row's current adapter position. setPlaylist swaps the data and redraws
 * every row, and a null playlist shows an empty list.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description, the current track in bold. A tap
 * goes to the ItemClickListener, a long press builds the row's context menu through the
 * ContextMenuListener.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Layout resource inflated for every row; it must contain views with the ids title_text and
	 * description_text, which Row looks up.
	 */
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist,
			int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		// Returns null when no playlist is set, so callers must check the result before using it.
		return playlist != null ? playlist.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Row(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		// Binding only happens for positions below getItemCount, which is 0 when the playlist is
		// null, so playlist is not null here.
		AudioItem item = playlist.get(position);
		boolean current = playlist.isCurrentIndex(position);
		row.title.setText(item.title);
		row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		row.description.setText(item.description);
		// The activated state lets a state-list background mark the current row as well as the
		// bold title.
		row.itemView.setActivated(current);
	}

	final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		Row(View view) {
			super(view);
			title = view.findViewById(R.id.title_text);
			description = view.findViewById(R.id.description_text);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition reflects pending changes, so a tap after setPlaylist reports the
			// new position. It is passed on unchecked, so a row being removed gives
			// RecyclerView.NO_POSITION.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}

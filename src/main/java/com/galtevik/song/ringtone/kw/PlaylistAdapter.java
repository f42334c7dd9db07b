/*
 * Binds a screen's Playlist to RecyclerView rows. Row count and content come straight from the
 * playlist, so changing its current index or playback state shows only after the rows are rebound.
 * Each ViewHolder forwards taps and context-menu requests to the two listeners with its adapter
 * position. setPlaylist swaps the data and rebinds every row.
 */
package com.galtevik.song.ringtone.kw;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title and description, the current track marked (activated,
 * and its title bold while the player has it loaded). A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	/**
	 * Neither listener is null-checked; ViewHolder calls both, so both must be non-null.
	 */
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, which shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, @LayoutRes int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the old and new playlists can differ anywhere.
		notifyDataSetChanged();
	}

	/** The item at the position, or null without a playlist or for an invalid position. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, so here the playlist is non-null
		// and the item exists.
		AudioItem item = playlist.getItem(position);
		// Shows the URI when the title is null or empty.
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// A row is activated whenever it is current, but its title turns bold only while the
		// playback state is anything other than Stopped.
		boolean loaded = current && playlist.playbackState != AudioService.PlaybackState.Stopped;
		holder.title.setTypeface(null, loaded ? Typeface.BOLD : Typeface.NORMAL);
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public final void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing;
			// the listener receives it unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The same NO_POSITION case applies: the listener must accept -1.
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}

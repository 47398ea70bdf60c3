/*
 * Binds a Playlist to RecyclerView rows. Every bind reads the playlist, including its current
 * index and playerState, so rows show old state until updatePlaylist redraws them all.
 * onCreateViewHolder attaches the click and context-menu listeners once per holder. They look up
 * the holder's adapter position when they fire, so a recycled holder reports the row it shows now.
 */
package com.mivorio.dev850235.app977764;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist. A tap plays the row's track through {@link OnTrackClickListener}; a long
 * press opens the row's context menu, filled by {@link OnTrackContextMenuListener}, whose item
 * selection reaches the activity's onContextItemSelected. The row of the playlist's current track is
 * selected and shows the player's state unless it is stopped.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_row_title);
			description = itemView.findViewById(R.id.track_row_description);
			state = itemView.findViewById(R.id.track_row_state);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; the adapter then has no rows and getTrack returns null.
	 */
	private Playlist playlist;

	public TrackAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Shows another playlist (or the same one changed) in place of the current one. */
	public void updatePlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh of every row, because the adapter is not told which rows changed.
		notifyDataSetChanged();
	}

	/** The track of a row, or null when there is no such row. */
	public AudioItem getTrack(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself, while the parent still
		// supplies the layout params.
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NO_POSITION (-1) while the row is being rebound; the listener ignores it.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		// A long press calls View.showContextMenu(), which builds the menu here.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The position can be NO_POSITION here too, so the listener must accept -1.
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getTrack(position);
		holder.title.setText(item != null ? item.title : "");
		String description = item != null ? item.description : "";
		holder.description.setText(description);
		// GONE rather than INVISIBLE, so a track without a description takes up no space.
		holder.description.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
		// playlist is never null here: with a null playlist getItemCount is 0 and no row is bound.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setSelected(current);
		AudioService.State state = playlist.playerState;
		// A recycled holder may still show another row's state, so both branches set the
		// visibility.
		if (current && state != AudioService.State.Stopped) {
			holder.state.setText(state.name());
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
	}
}

/*
 * Binds a Playlist to RecyclerView rows. The adapter keeps no copy of the tracks: getItemCount and
 * getItem read the playlist each time, and setPlaylist swaps it and redraws every row. Each
 * RowHolder registers itself as its row's click and context-menu listener. It turns the row into
 * its current adapter position before calling the adapter's listeners, so callers always get an
 * index into the playlist. A null playlist gives an empty list.
 */
package com.mivorio.dev759478.app844942;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (R.id.row_title, row_description and
 * row_current, which shows on the current track). A click on a row goes to the click listener; a
 * long press opens the row's context menu, which the context listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Called with the clicked row's adapter position; never with RecyclerView.NO_POSITION.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Gets the menu being built for a long-pressed row and that row's position; the listener adds
     * the entries itself.
     */
    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it. It may be null, which shows as zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than sent a finer change
        // notice.
        notifyDataSetChanged();
    }

    /** Null for a position out of range. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; passing the parent
        // still lets the row layout's own layout params apply.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the indicator's space in the row whether or not it is
        // the current track.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Inner (not static) so it can reach the adapter's listeners.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while a row is being removed or a data change awaits
            // layout, such as right after setPlaylist; such a click is dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick: a row with no valid position gets no entries from the
            // listener.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

/*
 * Shows a Playlist in a RecyclerView with one row per item, inflated from audio_list_row, showing
 * the item's title, and marks the playlist's current index with a background tint and bold text.
 * Each row's holder forwards taps and context-menu creation to the two listeners, giving the row's
 * adapter position at the time of the event. setPlaylist swaps in new data and redraws every row.
 * A null playlist shows no rows.
 */
package com.taldenix.jazzybsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: each track's title, the current one highlighted. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * ARGB background color for the current row, in the form setBackgroundColor takes.
     */
    private static final int CURRENT_ROW_COLOR = 0x331E3A5F;

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    /**
     * Inner (non-static) class, so its view listeners can reach the adapter's clickListener and
     * contextMenuListener fields.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read when the click happens, not when the row was
                    // bound, so the position follows rows that moved after binding.
                    clickListener.onPlaylistItemClick(getAdapterPosition());
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    // The menu is built by the listener, which gets the same live position as a
                    // click would.
                    contextMenuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    /**
     * Package-visible and may be null; getItemCount treats null as an empty list, so
     * onBindViewHolder is never reached with a null playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer change information is known, so every row is rebound, including the highlight
        // of the current item.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item gets an empty title, so a recycled row does not keep the text of the track
        // it showed before.
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist.isCurrentIndex(position);
        // Both cases are set on each bind: 0 is transparent, which clears a highlight left on a
        // recycled row, and the same goes for the typeface below.
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}

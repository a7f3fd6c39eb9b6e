/*
 * Binds a Playlist's items to RecyclerView rows, inflating the constructor's row layout for each
 * one. getItem checks the position's range so binding and callers get null instead of an
 * exception, and getItemCount is 0 while no playlist is set. Each RowHolder passes taps and
 * context-menu creation to the two listeners with its adapter position. setPlaylist swaps the data
 * and rebinds every row, which also moves the current-track highlight.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's RecyclerView, one row layout per screen. The current
 * track's row is highlighted. A tap plays the row's track through ItemClickListener, and a long
 * press opens the track context menu through OnTrackContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int listIndex);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Resolved once in the constructor, so binding does not look up the color resource for every
     * row.
     */
    private final int currentRowColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentRowColor = ContextCompat.getColor(context, R.color.row_current);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can change the size and the current index, so every row is rebound;
        // without this the list keeps showing the old rows.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is no such row. */
    public AudioItem getItem(int position) {
        // Example: with 3 tracks, positions 0 to 2 return items, while 3 or -1 return null.
        if (playlist != null && position >= 0 && position < playlist.size()) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE, not INVISIBLE, so a row with no description collapses instead of keeping an empty
        // line.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // The playlist is non-null here, because rows are only bound when getItemCount is above 0.
        boolean current = playlist.getCurrentIndex() == position;
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Recycled holders must get 0 (transparent) explicitly, or a reused row would keep an old
        // highlight.
        holder.itemView.setBackgroundColor(current ? currentRowColor : 0);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects changes made since binding; it is -1 (NO_POSITION) while
            // the adapter is updating, and getItem returns null for that.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Shows a Playlist in a RecyclerView without copying its tracks: the count and each row's item are
 * read from the playlist at bind time. A change of cursor or player state shows only after rows
 * are bound again. setPlaylist swaps the source and redraws every row. Each row's tap and long
 * press pass the holder's current position to the listeners given at construction.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, inflated from the screen's row layout, with its title and description. The
 * current track carries a play mark, or a pause mark while paused. A tap goes to onItemClick and
 * a long press opens the screen's context menu for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    /**
     * Null when no playlist is set or the position is out of range, since Playlist.getItem checks
     * the index.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and ask for the position only when the event
        // happens, so a recycled holder reports the row it shows now; this is -1 while the row is
        // being removed.
        final ViewHolder holder = new ViewHolder(inflater.inflate(layoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed: with no playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Zero clears the left drawable, so a recycled row that was the current track loses its
        // mark.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            // Paused gives the pause mark; any other state, Stopped included, gives the play mark.
            mark = (playlist.playerState == AudioService.PlaybackState.Paused)
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp;
        }
        holder.title.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
    }
}

/*
 * Binds a Playlist to RecyclerView rows inflated from the layout given to the constructor. Each
 * row shows a title and a description and is marked activated when it holds the current track.
 * Taps and long presses are turned into adapter positions and passed to the two listeners. The
 * adapter reads the playlist it holds directly, so changes to the cursor or to the order show only
 * after a notify call such as the one in setPlaylist.
 */
package com.renrorel.nissasabyan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: a tap plays the row, a long press opens the screen's context
 * menu, to which a downloadable row adds the cache entries (groups 11-19) while caching is on.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int layoutRes;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, also when the same playlist object is passed in again after its order
        // or cursor changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is always below getItemCount(), so item is not null here while a playlist is
        // set.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state lets the row layout highlight the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is being removed or its data is not laid out yet; the tap
            // is then dropped.
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The screen's own entries come first, and the cache entries follow in the same menu.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            // CacheSettings.isEnabled() is read on every long press, so turning caching on or off
            // affects the next menu that opens.
            if (item != null && item.isCacheable() && CacheSettings.isEnabled()) {
                // The item id is the row, as in the screen's own entries. 15 plays like 14.
                menu.add(11, position, Menu.NONE, R.string.cache_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.cache_download);
                menu.add(13, position, Menu.NONE, R.string.cache_cancel_download);
                menu.add(14, position, Menu.NONE, R.string.cache_play);
                menu.add(16, position, Menu.NONE, R.string.cache_pause);
                menu.add(17, position, Menu.NONE, R.string.cache_stop);
                menu.add(18, position, Menu.NONE, R.string.cache_restart);
                menu.add(19, position, Menu.NONE, R.string.cache_delete);
            }
        }
    }
}

/*
 * Lays a Playlist's tracks out as RecyclerView rows inflated from the layout id the caller passes
 * in. Each holder gets its tap and long-press listeners once, when it is created, and they report
 * the row's position at the time of the event. Binding reads three things from the playlist: the
 * track, whether the index is current, and playerState. After any change to these, setPlaylist or
 * a change notification is needed before the rows show it.
 */
package com.prideno.sabaatiton;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a section's playlist: each shows its track's title; the current track's row is
 * highlighted and shows the play state. A tap goes to the ItemClickListener, and a long press
 * lets the ContextMenuListener build the track's menu. Positions are playlist indexes.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            // The row layout must hold TextViews with ids row_title and row_state, or these casts
            // and the later setText calls fail.
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItem and getItemCount then treat the list as empty, so onBindViewHolder is
     * never reached with a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the tracks and the current index may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    /**
     * The track at a playlist index, null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The false keeps the row out of parent, because RecyclerView attaches it itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder is created,
                // because a holder is reused for other rows. While updates are pending it can be
                // RecyclerView.NO_POSITION (-1), which is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An empty or null title falls back to the uri, so a track saved with title "" shows its
        // uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // 0 stands for no state text: rows that are not current, and any playerState other than
        // the three below, get no text.
        int stateId = 0;
        if (current) {
            switch (playlist.playerState) {
                case Preparing:
                    stateId = R.string.state_preparing;
                    break;
                case Playing:
                    stateId = R.string.state_playing;
                    break;
                case Paused:
                    stateId = R.string.state_paused;
                    break;
            }
        }
        if (stateId != 0) {
            holder.state.setText(stateId);
        } else {
            // The text must be cleared explicitly, because a reused holder may still show the
            // state of the row it held before.
            holder.state.setText(null);
        }
    }
}

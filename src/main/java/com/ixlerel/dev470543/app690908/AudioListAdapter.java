/*
 * Binds a Playlist to a RecyclerView. The row count and row contents are read from the playlist at
 * each bind, so after the playlist changes the owner must call setPlaylist or a notify method for
 * the rows to refresh. Each row's holder reads its adapter position at tap or long-press time and
 * forwards it to one of the two listeners given at construction. The current row comes from
 * playlist.isCurrent, and its state text from playlist.playerState through getStateText.
 */
package com.ixlerel.dev470543.app690908;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio player screen: one row per playlist item, inflated from the screen's
 * row layout (row_title, and row_description and row_state where the layout has them). The
 * playlist's current row shows in bold with the player state. A tap on a row goes to the
 * OnItemClickListener, a long press opens a context menu filled by the OnItemContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener itemClickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Null when there is no playlist or no item at that position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, since the old and new playlists may differ in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is not null here: without one getItemCount returns 0, so no row is bound.
        boolean isCurrent = playlist.isCurrent(position);
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(item.description);
            // A null or empty description hides its view, so the title fills the row alone.
            holder.descriptionView.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.stateView != null) {
            // Only the current row can show a state; every other row gets 0, so a recycled row
            // drops a state it showed before.
            int stateText = isCurrent ? getStateText(playlist.playerState) : 0;
            if (stateText != 0) {
                holder.stateView.setText(stateText);
                holder.stateView.setVisibility(View.VISIBLE);
            } else {
                // Clearing the text as well as hiding the view leaves nothing of the holder's
                // previous row.
                holder.stateView.setText(null);
                holder.stateView.setVisibility(View.GONE);
            }
        }
    }

    /** 0 for a stopped player (or none): the current row is then marked by its bold title only. */
    private static int getStateText(AudioService.PlayerState state) {
        if (state == null) {
            return 0;
        }
        // Only Preparing, Playing and Paused have a text; every other state falls to default.
        switch (state) {
            case Preparing:
                return R.string.audio_row_preparing;
            case Playing:
                return R.string.audio_row_playing;
            case Paused:
                return R.string.audio_row_paused;
            default:
                return 0;
        }
    }

    /**
     * The row's own context-menu listener hands the menu to the screen, so the activity's
     * onContextItemSelected receives the chosen entry.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            // row_description and row_state may be absent from the row layout, which leaves those
            // fields null; onBindViewHolder checks for that.
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            stateView = itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not at bind time, so it stays right after rows
            // move. NO_POSITION means the row is being removed or the data is waiting to be
            // rebound.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The screen fills the menu; without a valid position no items are added from
                // here.
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}

/*
 * Every row is read from the playlist field, and setPlaylist swaps that field and redraws all
 * rows. Each view holder passes a tap or the creation of a context menu to one of the two
 * listeners, along with its current adapter position. A row's highlight and mark are worked out
 * again on each bind from the playlist's current index and playback state.
 */
package com.velvevan.songs.lasthits;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist's tracks with their titles and descriptions. The current track is
 * highlighted, with a mark for its playback state. A tap selects a track; a long press opens its
 * context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    /**
     * The position comes from getAdapterPosition, which can be RecyclerView.NO_POSITION (-1) while
     * the adapter's data is being updated.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackLongClickListener {
        void onTrackLongClick(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackLongClickListener longClickListener;
    /**
     * Package-visible, and tests read it directly; while it is null getItemCount is 0, so no row
     * is bound.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackLongClickListener longClickListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row because the new playlist may differ in both size and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only for its layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only positions below getItemCount are bound, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        // Only the row at the current index is marked and coloured; with current index 2, for
        // example, only row 2 is highlighted.
        boolean current = (position == playlist.getCurrentIndex());
        String mark = "";

        // Playing shows a play triangle and Paused shows two bars; any other state, and every
        // other row, gets no mark.
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            mark = "\u25B6 ";
        } else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            mark = "\u275A\u275A ";
        }

        holder.title.setText(mark + item.title);
        holder.description.setText(item.description);
        // Colour 0 is fully transparent, which clears the highlight from a recycled row that used
        // to be the current one.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            // The context-menu listener fires on a long press, so the long-click listener fills in
            // the menu for this row.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.onTrackLongClick(menu, getAdapterPosition());
        }
    }
}

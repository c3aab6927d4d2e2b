/*
 * Binds the rows of a shared Playlist to a RecyclerView and builds each row's context menu. The
 * playlist may be null or swapped through setPlaylist, which redraws every row. getItem and
 * getItemCount treat a null playlist as an empty list. Each RowHolder, inflated from rowLayout,
 * forwards its clicks and long presses with its adapter position. The menu is always built in the
 * same order: the screen's listener first, then addTrackActions, so the screen's own items come
 * before the playback and cache actions.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a screen's playlist, one row per track: its title, and the player's state on the current
 * track. A click hands the row's position to the screen. A long press opens the row's context menu:
 * the screen adds its own items (track info, tones, share), then this adapter adds the playback and
 * cache actions that every screen handles in onContextItemSelected (group id = action, item id =
 * position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface TrackClickListener {
    void onTrackClick(int position);
  }

  public interface TrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final TrackClickListener clickListener;
  private final TrackContextMenuListener menuListener;
  private final int rowLayout;
  /**
   * Not final: setPlaylist replaces it, and each bind reads the current track and playbackState
   * from whichever instance is held.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, TrackClickListener clickListener,
      TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    // Only the current row shows the state name (for example "Playing") and is activated. Every
    // other row gets an empty state and is deactivated, so a recycled view does not keep the label
    // of the row it showed before.
    boolean current = playlist.isCurrentIndex(position);
    holder.title.setText(item != null ? item.title : null);
    holder.state.setText(current ? playlist.playbackState.name() : "");
    holder.itemView.setActivated(current);
  }

  /** Adds the actions of groups 11 to 19 that apply to the track at position. */
  private void addTrackActions(ContextMenu menu, int position) {
    AudioItem item = getItem(position);
    if (item == null) {
      return;
    }
    // A live stream gets neither the download group nor reset-position. For example, a non-current
    // live row gets only play (14).
    boolean live = item.type.isLiveStream();
    // Download, cancel and delete are added together, and only for a downloadable track that is
    // not live.
    if (item.isDownloadable() && !live) {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
      menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      menu.add(19, position, 0, R.string.audio_context_menu_delete);
    }
    AudioService.PlaybackState state = playlist.playbackState;
    // A row that is not current gets play (14). The current row gets pause (16) while Playing or
    // Preparing, and resume-play (15) otherwise. It also gets stop (17) unless Stopped, so a
    // Paused current row gets 15 and 17.
    if (!playlist.isCurrentIndex(position)) {
      menu.add(14, position, 0, R.string.audio_context_menu_play);
    } else {
      if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
      } else {
        menu.add(15, position, 0, R.string.audio_context_menu_play);
      }
      if (state != AudioService.PlaybackState.Stopped) {
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
    }
    if (!live) {
      menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
    }
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView state;

    RowHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.row_title);
      state = (TextView) view.findViewById(R.id.row_state);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      // During a layout change this can be RecyclerView.NO_POSITION (-1). getItem(-1) is then
      // null, so addTrackActions adds nothing after the screen's items.
      int position = getAdapterPosition();
      menuListener.onCreateTrackContextMenu(menu, position);
      addTrackActions(menu, position);
    }
  }
}

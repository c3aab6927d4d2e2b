/*
 * Checks that PlaylistAdapter shows a playlist's tracks with their titles and playback state,
 * passes row clicks to the screen, and fills each row's context menu with the actions that suit
 * the track and the playback state. setUp builds a two-track list, a live stream and then a file,
 * marks the stream as playing, and shows the list in a RecyclerView inside a bare activity.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
  /**
   * Positions passed to the click callback, in click order.
   */
  private final List<Integer> clicks = new ArrayList<>();
  private Activity activity;
  private Playlist playlist;

  @Before
  public void setUp() {
    activity = Robolectric.setupActivity(Activity.class);
    playlist = new Playlist.PlaylistExpander("Test/playlist", "Test")
        .expand(new String[] {ScreenTestSupport.HOST + "/test/live", ScreenTestSupport.HOST + "/test/track1.mp3"},
            new String[] {"Live", "Episode"}, new String[0], new String[] {"stream", "file"})
        .build();
    // Index 0 together with Playing makes the live stream the playing track, which decides both
    // the row's state text and its menu.
    playlist.setCurrentIndex(0);
    playlist.playbackState = AudioService.PlaybackState.Playing;
    RecyclerView list = new RecyclerView(activity);
    list.setId(R.id.recycler);
    list.setLayoutManager(new LinearLayoutManager(activity));
    // The screen's own item comes first, as in the screens' onCreateTrackContextMenu.
    list.setAdapter(new PlaylistAdapter(activity, clicks::add,
        (menu, position) -> menu.add(6, position, 0, R.string.audio_context_menu_track_info),
        playlist, R.layout.audio_list_row));
    activity.setContentView(list);
  }

  /**
   * Gathers the group ids of one row's menu and also asserts that every item's id is that row's
   * position.
   */
  private List<Integer> groups(int position) {
    Menu menu = ScreenTestSupport.contextMenu(activity, position);
    List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      assertEquals(position, menu.getItem(i).getItemId());
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  @Test
  public void rowsShowTracksAndHandClicksToTheScreen() {
    TextView title = (TextView) ScreenTestSupport.row(activity, 1).findViewById(R.id.row_title);
    assertEquals("Episode", title.getText().toString());
    assertEquals("Playing", ((TextView) ScreenTestSupport.row(activity, 0).findViewById(R.id.row_state))
        .getText().toString());
    ScreenTestSupport.row(activity, 1).performClick();
    assertEquals(Arrays.asList(1), clicks);
  }

  @Test
  public void contextMenuOffersTheActionsThatFitTheTrack() {
    // A file can be downloaded, played and reset; the playing stream can be paused or stopped.
    assertEquals(Arrays.asList(6, 11, 12, 13, 19, 14, 18), groups(1));
    // Besides the screen's item, the playing stream gets only groups 16 and 17; the file's
    // download and play groups are absent.
    assertEquals(Arrays.asList(6, 16, 17), groups(0));
    playlist.setCurrentIndex(1);
    playlist.playbackState = AudioService.PlaybackState.Paused;
    // Once the file is current and paused, 15 takes the place of 14 and 17 appears, because a
    // paused track can be resumed or stopped.
    assertEquals(Arrays.asList(6, 11, 12, 13, 19, 15, 17, 18), groups(1));
  }
}

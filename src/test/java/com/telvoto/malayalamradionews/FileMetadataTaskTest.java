/*
 * Checks that FileMetadataTask reads a local audio file's tags and hands them to its listener as a
 * TrackMetadata through the main looper. The test registers tags for a temporary file's path, runs
 * the task, waits for its background part, then drains the main looper so the listener fires
 * before the fields are checked.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set by the listener; it stays null if the result never arrived, and the assertions would then
   * throw.
   */
  private TrackMetadata received;

  @Test
  public void readsTheTagsOfAFile() throws Exception {
    File file = folder.newFile("news.mp3");
    Files.write(file.toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
    // The host's part: Robolectric's retriever answers with the tags registered for the path.
    String path = file.getAbsolutePath();
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening News");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Newsroom");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "3/12");

    FileMetadataTask task = new FileMetadataTask((TrackInfoListener) metadata -> received = metadata);
    task.execute(path);
    // The background work ends here, but the result is posted to the main looper, so the idle call
    // after it is needed before received is set.
    task.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("Evening News", received.title);
    assertEquals("Newsroom", received.artist);
    // No album tag was registered, so the task gives an empty string rather than null.
    assertEquals("", received.album);
    assertEquals("2024", received.year);
    // The track tag "3/12" becomes 3, the number before the slash.
    assertEquals(3, received.trackNumber);
  }
}

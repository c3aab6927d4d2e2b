/*
 * Drives SetRingtoneService directly, with no screen involved. A one-track playlist points at a
 * throwaway local HTTP server, and the service's intent is handled once on the test thread. The
 * test then checks that the default ringtone reads back as the served bytes and that the last
 * broadcast announces the change.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  @Test
  public void setsTheDefaultRingtoneToADownloadedFile() throws Exception {
    byte[] tone = "ID3 tone bytes".getBytes(StandardCharsets.US_ASCII);
    // Port 0 lets the system choose a free port, read back below through getAddress, so this
    // server cannot clash with ScreenTestSupport's fixed port 8089.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tone.mp3", exchange -> {
      exchange.sendResponseHeaders(200, tone.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(tone);
      }
    });
    server.start();
    try {
      Application app = RuntimeEnvironment.getApplication();
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
      // The playlist's folder and its first item become the extras the service reads, and the
      // track type "file" marks the URL as a file rather than a live stream.
      Playlist playlist = new Playlist.PlaylistExpander("Test/playlist", "Test")
          .expand(new String[] {url}, new String[] {"Tone"}, new String[0], new String[] {"file"})
          .build();
      Intent intent = new Intent(app, SetRingtoneService.class);
      intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(0));
      intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
      intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      // handleIntent calls onHandleIntent synchronously, so the service's work is finished when
      // this line returns.
      Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

      // The default ringtone is a media store entry that holds the downloaded bytes.
      Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
      try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
        assertArrayEquals(tone, in.readAllBytes());
      }
      List<Intent> sent = shadowOf(app).getBroadcastIntents();
      // Only the last broadcast is checked, so any earlier broadcasts do not affect the result.
      assertEquals(SetRingtoneService.BCAST_RINGTONE_SET, sent.get(sent.size() - 1).getAction());
    } finally {
      // Stopping with no delay inside finally ends the server even when an assertion above fails.
      server.stop(0);
    }
  }
}

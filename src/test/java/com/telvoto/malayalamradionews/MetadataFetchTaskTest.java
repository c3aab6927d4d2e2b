/*
 * Checks how MetadataFetchTask turns a station's status page into a StreamMetadata and how it
 * reports failures, against a local HTTP server. serve starts a server on a free loopback port
 * that answers only the status page path, and returns a stream URL on the same host and port.
 * fetch runs the task on a URL and records every listener call, in order, in calls. stopStation
 * shuts the server down after each test.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
  private HttpServer station;
  /**
   * Results and errors share one list in call order: a result adds the metadata, and an error adds
   * the URL and then the code.
   */
  private final List<Object> calls = new ArrayList<>();

  private String serve(String page) throws Exception {
    // Port 0 lets the system pick a free port, which is read back when the URL is built.
    station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    station.createContext("/7.html", exchange -> {
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    station.start();
    // Only /7.html is served, so the task must derive the status page from the stream URL's host
    // and port; a request for /stream itself gets no page.
    return "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
  }

  @After
  public void stopStation() {
    if (station != null) {
      station.stop(0);
    }
  }

  private void fetch(String url) throws Exception {
    MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
      @Override
      public void onResult(StreamMetadata metadata) {
        calls.add(metadata);
      }

      @Override
      public void onError(String url, int code) {
        calls.add(url);
        calls.add(code);
      }
    });
    task.execute(url);
    task.get(10, TimeUnit.SECONDS);
    // get waits for the background work, and the listener runs from the main looper, which must be
    // drained before calls is read.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void parsesTheStatusPageOfTheStation() throws Exception {
    // The body's first six comma-separated numbers map in order to current listeners, status,
    // peak, max, unique listeners and bitrate; everything after the sixth comma, commas included,
    // becomes the song title.
    fetch(serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<body>12,1,40,100,9,128,Morning News, Kochi</body></html>"));

    assertEquals(1, calls.size());
    StreamMetadata metadata = (StreamMetadata) calls.get(0);
    assertEquals(12, metadata.currentListeners);
    assertEquals(1, metadata.status);
    assertEquals(40, metadata.peakListeners);
    assertEquals(100, metadata.maxListeners);
    assertEquals(9, metadata.uniqueListeners);
    assertEquals(128, metadata.bitrate);
    assertEquals("Morning News, Kochi", metadata.getSongTitle());
  }

  @Test
  public void reportsAPageThatIsNotAStatusPageWithTheStreamUrl() throws Exception {
    String url = serve("<html><body>It works!</body></html>");
    fetch(url);

    // There are three entries: onError's URL and code, then onResult called with null.
    assertEquals(3, calls.size());
    assertEquals(url, calls.get(0));
    assertEquals(MetadataFetchTask.ERROR_NOT_STATUS_PAGE, calls.get(1));
    assertNull(calls.get(2));
  }

  @Test
  public void reportsARefusedConnectionWithTheStreamUrl() throws Exception {
    int port;
    // Binding to port 0 and closing the socket at once leaves a port nobody listens on, so the
    // connection is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String url = "http://127.0.0.1:" + port + "/stream";
    fetch(url);

    assertEquals(3, calls.size());
    assertEquals(url, calls.get(0));
    assertEquals(MetadataFetchTask.ERROR_CONNECTION, calls.get(1));
    assertNull(calls.get(2));
  }
}

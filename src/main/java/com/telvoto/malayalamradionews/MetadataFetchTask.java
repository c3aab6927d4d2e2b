package com.telvoto.malayalamradionews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (7.html) of the Shoutcast server of a stream URL and parses it into
 * StreamMetadata. On failure the listener gets onError(url, code) with the requested stream URL,
 * then onResult(null), so the caller can remember the URL before it shows the track info.
 */
public class MetadataFetchTask extends TrackInfoTask<StreamMetadata> {
  /** The server could not be reached or read. */
  public static final int ERROR_CONNECTION = -1;
  /** The server answered with a page that is not a status page. */
  public static final int ERROR_NOT_STATUS_PAGE = -3;

  private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /** Results arrive on the UI thread. */
  public interface ResultListener {
    void onResult(StreamMetadata metadata);

    default void onError(String url, int code) {
    }
  }

  private final ResultListener listener;
  private String url;
  private int error;

  public MetadataFetchTask(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected StreamMetadata doInBackground(Object... params) {
    url = (String) params[0];
    String page;
    try {
      page = fetchStatusPage(url);
    } catch (IOException | RuntimeException e) {
      error = ERROR_CONNECTION;
      return null;
    }
    StreamMetadata metadata = parse(page);
    if (metadata == null) {
      error = ERROR_NOT_STATUS_PAGE;
    }
    return metadata;
  }

  @Override
  protected void onPostExecute(StreamMetadata metadata) {
    if (error != 0) {
      listener.onError(url, error);
    }
    listener.onResult(metadata);
  }

  /** The status page lives at the root of the Shoutcast (v1) server. */
  private static String fetchStatusPage(String streamUrl) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
    // A Shoutcast server sends the page only to a browser; anything else gets the stream.
    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Parses "<html><body>current,status,peak,max,unique,bitrate,song title</body></html>"; the
   * title may itself hold commas. Returns null for any other page.
   */
  private static StreamMetadata parse(String page) {
    Matcher body = BODY.matcher(page);
    if (!body.find()) {
      return null;
    }
    String[] values = body.group(1).split(",", 7);
    if (values.length < 7) {
      return null;
    }
    try {
      return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
          Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
          Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}

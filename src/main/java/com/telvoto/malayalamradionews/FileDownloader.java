package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time on the worker thread.
 * Each download broadcasts DOWNLOADING, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with
 * ERROR_MESSAGE); a download that does not end in DOWNLOADED leaves no file behind. With OVERWRITE
 * false an existing TO_PATH counts as downloaded. A CANCEL request is taken in onStartCommand, on
 * the main thread, so that it reaches the running download.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.telvoto.malayalamradionews.FileDownloader.broadcast.";
  private static final String EXTRA = "com.telvoto.malayalamradionews.extra.";

  private volatile String downloading;
  private volatile boolean cancelled;

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())
        && downloading != null && downloading.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
      cancelled = true;
    }
    // The CANCEL intent is still queued and does nothing in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    String from = intent.getStringExtra(EXTRA + "FROM_URI");
    String to = intent.getStringExtra(EXTRA + "TO_PATH");
    cancelled = false;
    downloading = from;

    Intent reply = new Intent(BROADCAST + "DOWNLOADING");
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA + "FROM_URI", from);
    reply.putExtra(EXTRA + "TO_PATH", to);
    sendBroadcast(reply);

    File file = new File(to);
    String error = null;
    try {
      if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
        download(intent, from, file);
      }
    } catch (IOException e) {
      error = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    downloading = null;

    if (error != null || cancelled) {
      file.delete();
    }
    reply = new Intent(BROADCAST + (error != null ? "ERROR" : cancelled ? "CANCELLED" : "DOWNLOADED"));
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA + "FROM_URI", from);
    if (error != null) {
      reply.putExtra(EXTRA + "ERROR_MESSAGE", error);
    } else if (!cancelled) {
      reply.putExtra(EXTRA + "TO_PATH", to);
      reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    }
    sendBroadcast(reply);
  }

  /** An HTTP error status or an unacceptable content type throws before anything is written. */
  private void download(Intent intent, String from, File file) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
    try {
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        throw new IOException("Unacceptable content type " + type + ": " + from);
      }
      file.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, count);
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}

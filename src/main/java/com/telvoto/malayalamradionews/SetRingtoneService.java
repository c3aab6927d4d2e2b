/*
 * Handles one intent at a time on IntentService's worker thread. It builds the media store row for
 * the track, inserts it, copies the track's bytes into it, and then makes it the default tone of
 * the requested type. The extras carry the AudioItem, the assets folder for asset tracks, and a
 * RingtoneManager type that defaults to TYPE_RINGTONE. Callers learn the outcome only from the two
 * broadcasts, which carry no extras.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset, a file,
 * or a remote file, which is downloaded) is copied into the media store's Ringtones,
 * Notifications or Alarms folder and that entry is set through RingtoneManager. Replies with
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  static final String PREFIX = "com.telvoto.malayalamradionews.SetRingtoneService.";
  public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  public static final String BCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  public static final String BCAST_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super(SetRingtoneService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // The display name is the uri's last path segment, so "news/clip.mp3" becomes "clip.mp3". The
    // title falls back to that name.
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
    // The MIME type comes from the name's extension. An extension the map does not know gives
    // null.
    values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
    // The folder follows the type. Any type other than notification or alarm, such as TYPE_ALL,
    // goes to Ringtones.
    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
        type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
    // For each of the three known types exactly one IS_ flag is true, and the row is marked as not
    // music.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    try {
      ContentResolver resolver = getContentResolver();
      Uri toneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      // The row must exist before its output stream can be opened, so the copy follows the insert.
      // Both streams close before the default is set.
      try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(toneUri)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, toneUri);
      sendBroadcast(new Intent(BCAST_RINGTONE_SET));
    } catch (IOException | RuntimeException e) {
      sendBroadcast(new Intent(BCAST_ERROR));
    }
  }

  /** An asset under folder, a remote file (downloaded) or a local file. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // An asset is looked up under folder unless folder is null or empty, so "clip.mp3" in folder
      // "tones" opens "tones/clip.mp3".
      return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
    }
    // Any uri holding "://" is opened as a URL. Anything else is read as a local file path.
    return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
  }
}

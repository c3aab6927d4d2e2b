package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map it is handed to the app's private file FILENAME, on the worker
 * thread, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
    AudioCacheMap map = intent.getParcelableExtra("com.telvoto.malayalamradionews.extra.AUDIO_CACHE");
    String result = "ERROR";
    try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
      out.writeObject(map.items);
      result = "SAVED";
    } catch (IOException e) {
      // Reported as ERROR below.
    }
    Intent reply = new Intent("com.telvoto.malayalamradionews.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.telvoto.malayalamradionews.extra.FILENAME", filename);
    sendBroadcast(reply);
  }
}

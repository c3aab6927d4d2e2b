package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the map AudioCacheSaver wrote to the app's private file FILENAME, on the worker thread,
 * and replies LOADED with FILENAME and the map as AUDIO_CACHE (an empty one while there is no file
 * yet), or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
    Intent reply = new Intent("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.ERROR");
    try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
      AudioCacheMap map = new AudioCacheMap();
      map.items.putAll((HashMap<String, CacheItem>) in.readObject());
      reply.setAction("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.LOADED");
      reply.putExtra("com.telvoto.malayalamradionews.extra.AUDIO_CACHE", map);
    } catch (FileNotFoundException e) {
      // No file yet: the cache is empty, and AudioCacheService writes it to that file from now on.
      reply.setAction("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.LOADED");
      reply.putExtra("com.telvoto.malayalamradionews.extra.AUDIO_CACHE", new AudioCacheMap());
    } catch (IOException | ClassNotFoundException e) {
      // An unreadable file is reported as ERROR.
    }
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.telvoto.malayalamradionews.extra.FILENAME", filename);
    sendBroadcast(reply);
  }
}

package com.telvoto.malayalamradionews;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result to its callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteCallback {
    void onComplete(boolean success);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onComplete(success);
  }
}

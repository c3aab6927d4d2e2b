package com.telvoto.malayalamradionews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens a dashboard item by class name (fully qualified, or short in this package): an Activity is
 * started; any other class, such as Market36721, is created and its runIntent(Context) is called.
 */
public final class ActivityLauncher {
  private ActivityLauncher() {
  }

  public static void launch(Activity activity, String className, String title) {
    try {
      String name = className.indexOf('.') < 0
          ? ActivityLauncher.class.getPackage().getName() + "." + className : className;
      Class<?> cls = Class.forName(name);
      if (Activity.class.isAssignableFrom(cls)) {
        activity.startActivity(new Intent(activity, cls));
      } else {
        cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), activity);
      }
    } catch (ReflectiveOperationException e) {
      Log.e("ActivityLauncher", "Cannot open " + title + " (" + className + ")", e);
    }
  }
}

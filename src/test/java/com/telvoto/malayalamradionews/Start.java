/*
 * Launches the activity named by the manifest's launcher intent and walks the dashboard list row
 * by row, printing each title. If the item system property matches a title, it clicks the first
 * such row and prints what that click started.
 */
package com.telvoto.malayalamradionews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): does the host's part, i.e. launches the app through the manifest's launcher
 * intent, prints what the dashboard shows, and given -Ditem=TITLE clicks that item and prints what
 * opens. Run with mvn test -Dtest=Start; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity dashboard = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println(dashboard.getTitle());
    RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
    String item = System.getProperty("item");
    int clicked = -1;
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // RecyclerView lays out only rows near the visible area, so each row is scrolled to and the
      // looper idled before its view holder is looked up.
      list.scrollToPosition(i);
      shadowOf(Looper.getMainLooper()).idle();
      TextView title = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title);
      System.out.println("  " + title.getText());
      // The clicked == -1 test keeps the first of several equal titles. With no item property,
      // equals(null) is false, so nothing is clicked.
      if (clicked == -1 && title.getText().toString().equals(item)) {
        clicked = i;
      }
    }
    if (clicked != -1) {
      list.scrollToPosition(clicked);
      shadowOf(Looper.getMainLooper()).idle();
      list.findViewHolderForAdapterPosition(clicked).itemView.performClick();
      Intent opened = shadowOf(dashboard).getNextStartedActivity();
      // An explicit intent prints its class name, an implicit one prints its action and data, and
      // no started activity prints "nothing".
      System.out.println(item + " opens: " + (opened == null ? "nothing"
          : opened.getComponent() != null ? opened.getComponent().getClassName()
          : opened.getAction() + " " + opened.getData()));
    } else if (item != null) {
      System.out.println("No item titled " + item);
    }
  }
}

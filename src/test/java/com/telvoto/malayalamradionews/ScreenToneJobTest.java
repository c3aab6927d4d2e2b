/*
 * Runs, for each screen in ScreenJobsTest.TONE_SCREENS, the three tone actions of a file row's
 * context menu. It then checks that each default tone reads back as the exact bytes the local
 * server serves. ScreenTestSupport supplies the server, opens the screen from the dashboard with
 * its services bound, and runs the services each choice starts.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.InputStream;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/** The tone job of the screens whose code enables a tone item (ScreenJobsTest.TONE_SCREENS). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenToneJobTest {
  private final Class<? extends Activity> screen;

  public ScreenToneJobTest(Class<? extends Activity> screen) {
    this.screen = screen;
  }

  /**
   * The {0} name pattern labels each run with its screen class, so a failing run names its screen.
   */
  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return ScreenJobsTest.parameters(ScreenJobsTest.TONE_SCREENS);
  }

  @Test
  public void contextMenuSetsAFileAsRingtoneNotificationAndAlarm() throws Exception {
    ScreenTestSupport.setUp();
    // The user has let the app write to storage, where tones are copied.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Activity activity = ScreenTestSupport.openFromDashboard(screen).get();
    // Groups 1, 2 and 3 of a row's context menu: ringtone, notification, alarm.
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    int file = ScreenJobsTest.track(activity, false);
    for (int group = 1; group <= 3; group++) {
      ScreenTestSupport.choose(activity, ScreenTestSupport.contextMenu(activity, file), group);
      // Choosing an item only starts a service, and runServices hands on started intents until
      // none is left, so the tone is set before it is read.
      ScreenTestSupport.runServices();
      Uri tone = RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]);
      try (InputStream in = activity.getContentResolver().openInputStream(tone)) {
        // The server returns AUDIO for every path except the status page, so each tone must match
        // it byte for byte.
        assertArrayEquals(ScreenTestSupport.AUDIO, in.readAllBytes());
      }
    }
  }
}

package com.telvoto.malayalamradionews;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's managed dialogs as Android has them: showDialog prepares a dialog (onPrepareDialog)
 * each time it shows it, where Robolectric's ShadowActivity prepares it only when it creates it.
 * Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
  @RealObject
  private Activity activity;

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
          ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
          ClassParameter.from(Bundle.class, args));
    }
    return super.showDialog(id, args);
  }
}

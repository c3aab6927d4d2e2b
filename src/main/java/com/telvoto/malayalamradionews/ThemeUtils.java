package com.telvoto.malayalamradionews;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups: the screens derive their control colours from the toolbar theme, and the
 * dashboard reads the app bar layout from a target activity's theme.
 */
public final class ThemeUtils {
  /** The application context, kept by AndromoActivity for resolveThemeLayout. */
  static Context appContext;

  private ThemeUtils() {
  }

  /** The resource id a theme attribute points at, or 0 if the theme does not set it. */
  public static int resolveAttrResId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static Context themedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The theme's primary text colour, the active colour of the controls. */
  public static int primaryTextColor(Context context) {
    return textColor(context, android.R.attr.textColorPrimary);
  }

  /** The inactive colour: the active colour at the theme's disabled alpha. */
  public static int secondaryTextColor(Context context, int activeColor) {
    TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
    float alpha = a.getFloat(0, 0.5f);
    a.recycle();
    return (activeColor & 0x00FFFFFF) | (Math.round(alpha * (activeColor >>> 24)) << 24);
  }

  public static int resolveColor(Context context, int attr) {
    return textColor(context, attr);
  }

  /** The theme of a manifest activity, or 0 when the class is not one (e.g. Market36721). */
  public static int getThemeResId(Context context, String className) {
    try {
      return context.getPackageManager()
          .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  /** The layout a theme's attribute names, or 0. */
  public static int resolveThemeLayout(int themeRes, int attr) {
    if (themeRes == 0 || appContext == null) {
      return 0;
    }
    Resources.Theme theme = appContext.getResources().newTheme();
    theme.applyStyle(themeRes, true);
    TypedValue value = new TypedValue();
    return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  private static int textColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    int color = a.getColor(0, 0xFF000000);
    a.recycle();
    return color;
  }
}

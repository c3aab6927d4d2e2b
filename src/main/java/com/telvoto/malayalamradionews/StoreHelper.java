package com.telvoto.malayalamradionews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Which app store the device has, the store links for it, and opening a link in the store app
 * (or, when no app answers the store link, the web page that stands for it).
 */
public final class StoreHelper {
  private StoreHelper() {
  }

  public static boolean isAmazonDevice() {
    return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public static boolean isSamsungDevice() {
    return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /** The package id in a "details?id=..." store path, or "" if it has none. */
  public static String getAmazonAppId(String marketPath) {
    return packageId(marketPath);
  }

  /** The Samsung Galaxy Store link of the package in a store path, or null if it has none. */
  public static String getSamsungAppsLink(Context context, String marketPath) {
    String id = packageId(marketPath);
    return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
  }

  public static void openMarketLink(Context context, String uri, String fallbackUrl) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    if (intent.resolveActivity(context.getPackageManager()) == null) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  private static String packageId(String marketPath) {
    String id = Uri.parse("market://" + marketPath).getQueryParameter("id");
    return id != null ? id : "";
  }
}

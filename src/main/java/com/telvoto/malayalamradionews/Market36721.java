/*
 * Opens the app's store page in whichever store the device is detected to use, building a store
 * URI and a web fallback from one string resource, and reports the choice to Analytics. The device
 * checks run in a fixed order, so a device that passes both StoreHelper checks takes the
 * isAmazonDevice branch.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.widget.Toast;

public class Market36721 {

  public void runIntent(Context context) {
    // The sublink is read from the application context's resources, and every branch below derives
    // its links from this one string.
    String marketStr = context.getApplicationContext().getResources()
        .getString(R.string.Market36721_sublink);
    String marketLink = null;
    if (StoreHelper.isAmazonDevice()) {
      String appId = StoreHelper.getAmazonAppId(marketStr);
      // An empty app ID means no link can be built, so the user sees a toast and no Market event
      // is tracked.
      if (appId.length() > 0) {
        marketLink = "amzn://apps/" + appId;
        String fallbackUrl = "http://www.amazon.com/gp/mas/dl/" + appId;
        StoreHelper.openMarketLink(context, marketLink, fallbackUrl);
        Analytics.trackEvent("Market", marketLink, null);
        Analytics.trackDetailEvent("Market", "Amazon", null);
        Analytics.dispatch();
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (StoreHelper.isSamsungDevice()) {
      String appId = StoreHelper.getSamsungAppsLink(context, marketStr);
      // A null or empty result opens nothing, shows no toast and tracks no event, though the
      // category tracking at the end still runs.
      if (appId != null && !appId.equals("")) {
        marketLink = appId;
        StoreHelper.openMarketLink(context, marketLink, marketLink);
        Analytics.trackEvent("Market", marketLink, null);
        Analytics.trackDetailEvent("Market", "Samsung Apps", null);
        Analytics.dispatch();
      }
    } else {
      if (marketStr.startsWith("details?") || marketStr.startsWith("developer?")) {
        marketLink = "market://" + marketStr;
        String fallbackUrl = "http://play.google.com/store/apps/" + marketStr;
        StoreHelper.openMarketLink(context, marketLink, fallbackUrl);
      } else if (marketStr.startsWith("dev?")) {
        marketLink = "market://" + marketStr;
        String fallbackUrl = "https://play.google.com/store/apps/" + marketStr;
        StoreHelper.openMarketLink(context, marketLink, fallbackUrl);
      } else {
        marketLink = "market://" + marketStr;
        String fallbackUrl = "http://play.google.com/store/" + marketStr;
        StoreHelper.openMarketLink(context, marketLink, fallbackUrl);
      }
      Analytics.trackEvent("Market", marketLink, null);
      Analytics.trackDetailEvent("Market", "Google Play", null);
      Analytics.dispatch();
    }
    // These two calls run on every path, including the branches that opened nothing.
    Analytics.trackCategory("Market");
    Analytics.flush();
  }
}

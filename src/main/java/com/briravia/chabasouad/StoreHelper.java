package com.briravia.chabasouad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class StoreHelper
{
  public static boolean isAmazonStore()
  {
    return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * Huawei devices come with their own store app in place of Google Play.
   */
  public static boolean isAlternativeStore()
  {
    return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * The package name of a "details?id=" sublink; "" for any other sublink.
   */
  public static String extractAppId(String sublink)
  {
    String appId = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
    return appId != null ? appId : "";
  }

  /**
   * The alternative store's link for the sublink's app, or null when the sublink names no app.
   */
  public static String resolveStoreLink(Context context, String sublink)
  {
    String appId = extractAppId(sublink);
    return appId.length() > 0 ? "appmarket://details?id=" + appId : null;
  }

  /**
   * Opens uri, or webUrl when no app on the device takes uri.
   */
  public static void openMarketLink(Context context, String uri, String webUrl)
  {
    try
    {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
    catch (ActivityNotFoundException e)
    {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
    }
  }
}

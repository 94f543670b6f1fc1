/*
 * Opens the store page named by the Market42135_sublink string resource. StoreHelper decides which
 * store applies: Amazon, an alternative store, or Google Play by default. Each store gets its own
 * link format.
 */
package com.briravia.chabasouad;

import android.content.Context;
import android.widget.Toast;

public class Market42135
{
  public void runIntent(Context context)
  {
    String sublink = context.getApplicationContext().getResources().getString(R.string.Market42135_sublink);
    if (StoreHelper.isAmazonStore())
    {
      // An empty id means the sublink held no usable app id, so the user sees a toast instead of a
      // link that cannot open.
      String appId = StoreHelper.extractAppId(sublink);
      if (appId.length() > 0)
      {
        StoreHelper.openMarketLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
      }
      else
      {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }
    else if (StoreHelper.isAlternativeStore())
    {
      String link = StoreHelper.resolveStoreLink(context, sublink);
      // A null or empty result opens nothing and shows no message.
      if (link != null && !link.equals(""))
      {
        StoreHelper.openMarketLink(context, link, link);
      }
    }
    else
    {
      // Google Play: "details?" and "developer?" links live under /store/apps/
      StoreHelper.openMarketLink(context, "market://" + sublink,
          !sublink.startsWith("details?") && !sublink.startsWith("developer?")
          ? "http://play.google.com/store/" + sublink : "http://play.google.com/store/apps/" + sublink);
    }
  }
}

/*
 * Robolectric tests that check which store link the main screen's buttons and the two Market
 * classes open, and how they fall back to a web link. JUnit makes a new test instance per test, so
 * each test gets its own started activity. The helper opened runs an action and reads the link of
 * the next started activity. The helper onlyWebOpens makes a single web link the only one with a
 * handler. Tests set the manufacturer before calling runIntent to choose the store.
 */
package com.briravia.chabasouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Returns null when the action started no activity, which the tests use to assert that nothing
     * opened.
     */
    String opened(Runnable runIntent) {

        runIntent.run();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent.getDataString() : null;
    }

    // From here on only webUrl has an app that takes it
    void onlyWebOpens(String webUrl) {

        // With activity checking on, starting an intent that no registered activity handles fails,
        // so market links stop opening.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The browser is registered only for ACTION_VIEW on exactly webUrl, so every other link
        // still has no handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)), browser);
    }

    @Test
    public void startStartsTheCacheAndTheButtonsOpenTheStorePages() {

        // Setting up MainActivity has already started the cache service, so the first started
        // service is that one.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.briravia.chabasouad.AudioCache.action.START", started.getAction());
        assertEquals("market://details?id=com.briravia.chabasouad", opened(() -> activity.findViewById(R.id.open_app_page).performClick()));
        assertEquals("market://developer?id=Briravia", opened(() -> activity.findViewById(R.id.open_developer_page).performClick()));
    }

    @Test
    public void appPageOnGooglePlayFallsBackToTheWeb() {

        // Activity checking is still off here, so the market link counts as opened even though no
        // app handles it.
        assertEquals("market://details?id=com.briravia.chabasouad", opened(() -> new Market42135().runIntent(activity)));
        onlyWebOpens("http://play.google.com/store/apps/details?id=com.briravia.chabasouad");
        assertEquals("http://play.google.com/store/apps/details?id=com.briravia.chabasouad", opened(() -> new Market42135().runIntent(activity)));
    }

    @Test
    public void developerPageOnGooglePlayFallsBackToTheWeb() {

        assertEquals("market://developer?id=Briravia", opened(() -> new Market42136().runIntent(activity)));
        onlyWebOpens("http://play.google.com/store/apps/developer?id=Briravia");
        assertEquals("http://play.google.com/store/apps/developer?id=Briravia", opened(() -> new Market42136().runIntent(activity)));
    }

    @Test
    public void amazonOpensTheAppOrToastsForALinkWithNoApp() {

        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/com.briravia.chabasouad", opened(() -> new Market42135().runIntent(activity)));
        onlyWebOpens("http://www.amazon.com/gp/mas/dl/com.briravia.chabasouad");
        assertEquals("http://www.amazon.com/gp/mas/dl/com.briravia.chabasouad", opened(() -> new Market42135().runIntent(activity)));
        // On Amazon the developer page starts nothing and shows the unable_to_open_market_link
        // toast instead.
        assertNull(opened(() -> new Market42136().runIntent(activity)));
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternativeStoreOpensTheResolvedLinkOrNothing() {

        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("appmarket://details?id=com.briravia.chabasouad", opened(() -> new Market42135().runIntent(activity)));
        // Unlike the Amazon case, the developer page here opens nothing and shows no toast.
        assertNull(opened(() -> new Market42136().runIntent(activity)));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}

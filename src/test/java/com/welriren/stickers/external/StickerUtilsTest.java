/*
 * Robolectric tests for StickerUtils, covering banner-link parsing and pack lookup, opening social
 * profiles in their app or else in a browser, and checking a downloaded pack's files on disk.
 * setUp builds a bare activity and installs a fake browser for http and https, so every web
 * fallback has an activity to resolve to. install can add a further app during a test, which
 * switches the method under test to its in-app path. Each test then reads back, through the
 * activity's shadow, the intent that was started.
 */
package com.welriren.stickers.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.welriren.stickers.R;
import com.welriren.stickers.external.helpers.StickerUtils;
import com.welriren.stickers.external.model.StickerItem;
import com.welriren.stickers.external.model.StickerPack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, Robolectric makes startActivity throw
        // ActivityNotFoundException when no registered activity matches the intent, so the filters
        // set up by install decide what may be opened.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Without this browser, the http and https fallbacks would match nothing and throw under
        // the check above.
        install("com.android.browser", "http", "https");
    }

    /**
     * Registers a package with a single activity named "<package>.Viewer". Its filter takes
     * ACTION_VIEW in the DEFAULT category for the given schemes only, so an intent with another
     * scheme still finds no activity here.
     */
    private void install(String packageName, String... schemes) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // An implicit startActivity intent only matches filters that carry CATEGORY_DEFAULT;
        // without it the app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call sees a new intent. A test
     * that started nothing would get a null and fail here.
     */
    private String openedPage() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * The identifier also serves as the pack name. The tray file "tray.png" and the stickers
     * "a.webp" and "b.webp" are the exact names the file-layout test creates on disk.
     */
    private static StickerPack pack(String identifier) {
        StickerPack pack = new StickerPack(identifier, identifier, "P", "tray.png", null, null, null, null, false, "1", false);
        pack.setStickers(Arrays.asList(new StickerItem(null, "a.webp"), new StickerItem(null, "b.webp")));
        return pack;
    }

    @Test
    public void bannerParametersAndPackIndex() {
        String banner = "stickers://banner?link=dogs&type=pack";
        assertEquals("dogs", StickerUtils.getBannerIdentifier(banner));
        assertEquals("dogs", StickerUtils.getLinkOfBanner(banner));
        assertEquals("pack", StickerUtils.getTypeOfBanner(banner));
        // With no link parameter the identifier comes back null.
        assertNull(StickerUtils.getBannerIdentifier("stickers://banner?type=pack"));
        List<StickerPack> packs = Arrays.asList(pack("cats"), pack("hotdogs"), pack("dogs"));
        // The expected index is 1, the "hotdogs" pack, even though a pack named exactly "dogs"
        // sits at index 2.
        assertEquals(1, StickerUtils.getIndexOfStickerPack(banner, packs));
        // A link that matches no pack gives packs.size(), here 3, rather than -1.
        assertEquals(3, StickerUtils.getIndexOfStickerPack("stickers://banner?link=birds", packs));
    }

    @Test
    public void facebookPageInTheAppOrOnTheWeb() {
        // No Facebook app is installed yet, so the page opens through the app_facebook_url string
        // in the setUp browser; the "123" id does not appear in that URL.
        StickerUtils.openFacebookPage("123", activity);
        assertEquals(activity.getString(R.string.app_facebook_url), openedPage());
        install("com.facebook.katana", "fb");
        StickerUtils.openFacebookPage("123", activity);
        assertEquals("fb://page/123", openedPage());
    }

    @Test
    public void instagramProfileInTheAppOrOnTheWeb() {
        StickerUtils.openInstagramProfile("welriren", activity);
        assertEquals("https://www.instagram.com/welriren", openedPage());
        install("com.instagram.android", "http");
        StickerUtils.openInstagramProfile("welriren", activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("http://instagram.com/_u/welriren", intent.getDataString());
    }

    @Test
    public void twitterProfileInTheAppOrOnTheWeb() {
        StickerUtils.openTwitterProfile("42", activity);
        assertEquals(activity.getString(R.string.app_twitter_url), openedPage());
        install("com.twitter.android", "twitter");
        StickerUtils.openTwitterProfile("42", activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("twitter://user?user_id=42", intent.getDataString());
        // Opening through the Twitter app also sets FLAG_ACTIVITY_NEW_TASK, which the web fallback
        // is not checked for.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void webLinkOpensInTheBrowser() {
        StickerUtils.openWebURL("https://example.org/offer", activity);
        assertEquals("https://example.org/offer", openedPage());
    }

    @Test
    public void bothFileLayoutsOfADownloadedPackAreChecked() throws Exception {
        StickerPack cats = pack("cats");
        File folder = new File(activity.getExternalFilesDir(null), "Sticker/cats");
        // mkdirs returns false when the folder already exists, so this also proves the test starts
        // from an empty folder.
        assertTrue(folder.mkdirs());
        for (String name : new String[]{"cats_trayImage.png", "0_cats.webp", "tray.png", "a.webp", "b.webp"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        // Only 0_cats.webp of the two index-named stickers exists, so the old check fails until
        // 1_cats.webp is made.
        assertFalse(StickerUtils.doesAllStickersDownloaded("cats", cats.getStickers(), activity, cats));
        assertTrue(new File(folder, "1_cats.webp").createNewFile());
        assertTrue(StickerUtils.doesAllStickersDownloaded("cats", cats.getStickers(), activity, cats));

        assertTrue(StickerUtils.doesAllStickersDownloadedNew("cats", cats.getStickers(), activity, cats));
        assertTrue(new File(folder, "b.webp").delete());
        // Deleting one listed sticker, b.webp, is enough to make the New check fail.
        assertFalse(StickerUtils.doesAllStickersDownloadedNew("cats", cats.getStickers(), activity, cats));
    }
}

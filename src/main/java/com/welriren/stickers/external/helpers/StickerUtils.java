/*
 * Static helpers for the sticker screens: checking that a pack's tray image and sticker files
 * exist on external storage, reading the link and type query parameters from banner URIs, logging
 * analytics events, and opening social profiles or web links with ACTION_VIEW intents. The social
 * helpers prefer the installed app and fall back to a web address when it is missing.
 */
package com.welriren.stickers.external.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welriren.stickers.R;
import com.welriren.stickers.external.model.StickerItem;
import com.welriren.stickers.external.model.StickerPack;

import java.io.File;
import java.util.List;

public class StickerUtils {

    private static final String DOT_WEBP = ".webp";
    private static final String PATH_DELIMITER = "/";

    /**
     * The private constructor blocks normal instantiation, and the throw also stops reflective
     * calls from creating an instance.
     */
    private StickerUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * getPackageInfo serves as an existence test: it throws NameNotFoundException when no package
     * with that name is installed, which maps to false.
     */
    private static boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Files are expected under the external files dir in Sticker/<identifier>, named from the pack
     * name and each sticker's list position; a pack named cats with three stickers needs
     * cats_trayImage.png, 0_cats.webp, 1_cats.webp and 2_cats.webp. An empty list only requires
     * the tray image.
     */
    public static boolean doesAllStickersDownloaded(String identifier, List<StickerItem> stickerList, Context context,
                                                    final StickerPack stickerPack) {
        // getExternalFilesDir returns null when shared storage is unavailable, and then nothing
        // counts as downloaded.
        if (context.getExternalFilesDir(null) == null) {
            return false;
        }
        File file = context.getExternalFilesDir(null);
        file = new File(file, "Sticker/" + identifier);
        File file1 = new File(file, stickerPack.name + "_trayImage.png");
        if (!file1.exists()) {
            return false;
        }
        for (int i = 0; i < stickerList.size(); i++) {
            file1 = new File(file, i + "_" + stickerPack.name + DOT_WEBP);
            if (!file1.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same directory and check, but file names come from the model's getTrayImageFile and
     * getImageFile rather than from list positions.
     */
    public static boolean doesAllStickersDownloadedNew(String identifier, List<StickerItem> stickerList, Context context,
                                                       final StickerPack stickerPack) {
        if (context.getExternalFilesDir(null) == null) {
            return false;
        }
        File file = context.getExternalFilesDir(null);
        file = new File(file, "Sticker/" + identifier);
        File file1 = new File(file, stickerPack.getTrayImageFile());
        if (!file1.exists()) {
            return false;
        }
        for (StickerItem stickerItem : stickerList) {
            file1 = new File(file, stickerItem.getImageFile());
            if (!file1.exists()) {
                return false;
            }
        }
        return true;
    }

    public static String getBannerIdentifier(String bannerIdentifier) {
        Uri uri = Uri.parse(bannerIdentifier);
        return uri.getQueryParameter("link");
    }

    public static String getFacebookPageURL(String facebookPageID, Context context) {
        String FACEBOOK_URL = context.getResources().getString(R.string.app_facebook_url);
        String facebookPageURL;
        if (appInstalledOrNot(context, "com.facebook.katana")) {
            try {
                facebookPageURL = "fb://page/" + facebookPageID;
            } catch (Exception e) {
                facebookPageURL = FACEBOOK_URL; //normal web url
            }
        } else {
            facebookPageURL = FACEBOOK_URL; //normal web url
        }
        return facebookPageURL;
    }

    /**
     * Returns the position of the first pack whose identifier contains the link parameter of
     * stickerPackID; when none matches, the loop runs out and the result equals the list size, one
     * past the last valid index.
     */
    public static int getIndexOfStickerPack(String stickerPackID, List<StickerPack> stickerPackList) {
        Uri uri = Uri.parse(stickerPackID);
        String stickerRec = uri.getQueryParameter("link");
        int index = 0;
        for (StickerPack stickerPack : stickerPackList) {
            if (stickerPack.identifier.contains(stickerRec)) {
                break;
            }
            index++;
        }
        return index;
    }

    public static String getLinkOfBanner(String bannerIdentifier) {
        Uri uri = Uri.parse(bannerIdentifier);
        return uri.getQueryParameter("link");
    }

    public static String getTypeOfBanner(String bannerIdentifier) {
        Uri uri = Uri.parse(bannerIdentifier);
        return uri.getQueryParameter("type");
    }

    public static void logEvents(String key, Bundle bundle, Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(key, bundle);
    }

    public static void openFacebookPage(String facebookPageID, Context context) {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = getFacebookPageURL(facebookPageID, context);
        facebookIntent.setData(Uri.parse(facebookUrl));
        context.startActivity(facebookIntent);
    }

    /**
     * setPackage limits the intent to the Instagram app; when it is absent, startActivity throws
     * ActivityNotFoundException and the catch opens the web profile in any handler.
     */
    public static void openInstagramProfile(String user, Context context) {
        Intent insta = new Intent(Intent.ACTION_VIEW);
        try {
            insta.setData(Uri.parse("http://instagram.com/_u/" + user));
            insta.setPackage("com.instagram.android");
            context.startActivity(insta);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + user)));
        }
    }

    /**
     * getPackageInfo throws when the app is not installed, so the catch opens the fixed
     * app_twitter_url resource instead of the given user; otherwise user is sent as the user_id
     * query parameter.
     */
    public static void openTwitterProfile(String user, Context context) {
        Intent intent;
        try {
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + user));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getResources().getString(R.string.app_twitter_url)));
        }
        context.startActivity(intent);
    }

    /**
     * When no activity can handle the URI, startActivity throws ActivityNotFoundException to the
     * caller.
     */
    public static void openWebURL(String banner_link, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner_link));
        context.startActivity(intent);
    }
}

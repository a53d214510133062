package com.welriren.stickers.external.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welriren.stickers.external.provider.StickerPackProvider;

/**
 * Asks WhatsApp (the consumer and the business app) whether a downloaded pack is added. A pack is
 * added when at least one of them answers and every one that answers reports it added.
 */
public class WhitelistChecker {
    private static final String[] WHATSAPP_PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};

    public static boolean isWhitelisted(Context context, String identifier) {
        return isWhitelisted(context, identifier, StickerPackProvider.AUTHORITY);
    }

    /** The same question for a pack that the provider of the given authority serves. */
    public static boolean isWhitelisted(Context context, String identifier, String authority) {
        boolean answered = false;
        for (String whatsAppPackage : WHATSAPP_PACKAGES) {
            Uri uri = new Uri.Builder().scheme("content")
                    .authority(whatsAppPackage + ".provider.sticker_whitelist_check")
                    .appendPath("is_whitelisted")
                    .appendQueryParameter("authority", authority)
                    .appendQueryParameter("identifier", identifier)
                    .build();
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    answered = true;
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("result")) != 1) {
                        return false;
                    }
                }
            }
        }
        return answered;
    }
}

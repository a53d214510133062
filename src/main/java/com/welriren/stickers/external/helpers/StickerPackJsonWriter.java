/*
 * Merges one pack into the contents file. It reads the current JSON, rebuilds its sticker_packs
 * array without that identifier, appends the pack's fresh entry and writes the whole object back.
 * Keys other than sticker_packs survive the rewrite. The static reader is shared with
 * StickerPackProvider, so both sides parse the same file the same way.
 */
package com.welriren.stickers.external.helpers;

import android.app.Activity;

import com.welriren.stickers.external.model.StickerItem;
import com.welriren.stickers.external.model.StickerPack;
import com.welriren.stickers.stickerbook.StickerBookHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a downloaded pack's metadata into <external files>/contents.json, which
 * StickerPackProvider serves to WhatsApp. A pack written again replaces its earlier entry.
 */
public class StickerPackJsonWriter {
    public static final String CONTENTS_FILE = "contents.json";
    private final StickerPack stickerPack;
    private final Activity context;

    public StickerPackJsonWriter(StickerPack stickerPack, Activity activity) {
        this.stickerPack = stickerPack;
        this.context = activity;
    }

    /**
     * E.g. stored packs [A, B] with B written again give [A, B'], moving the replaced pack to the
     * end; a new pack C gives [A, B, C].
     */
    public void makeJsonFile() throws JSONException, IOException {
        // getExternalFilesDir(null) is the app's own external files directory, the same one the
        // provider reads.
        File contentsFile = new File(context.getExternalFilesDir(null), CONTENTS_FILE);
        JSONObject contents = readContents(contentsFile);
        JSONArray oldPacks = contents.optJSONArray("sticker_packs");
        JSONArray packs = new JSONArray();
        // oldPacks is null when the file has no sticker_packs key, so the loop is skipped.
        for (int i = 0; oldPacks != null && i < oldPacks.length(); i++) {
            if (!stickerPack.getIdentifier().equals(oldPacks.getJSONObject(i).optString("identifier"))) {
                packs.put(oldPacks.getJSONObject(i));
            }
        }
        packs.put(packJson());
        contents.put("sticker_packs", packs);
        StickerBookHelper.writeJsonFile(contentsFile, contents);
    }

    /**
     * A contents file's JSON; an absent or empty file is an empty object.
     */
    public static JSONObject readContents(File contentsFile) throws JSONException, IOException {
        // File.length() returns 0 for a file that does not exist, so one check covers both cases.
        if (contentsFile.length() == 0) {
            return new JSONObject();
        }
        try (InputStream inputStream = new FileInputStream(contentsFile)) {
            return new JSONObject(StickerBookHelper.getStringFromFile(inputStream));
        }
    }

    /**
     * The key names match those StickerPackProvider reads back. org.json drops a key whose value
     * is null, and the provider then falls back or reads an empty string.
     */
    private JSONObject packJson() throws JSONException {
        JSONObject pack = new JSONObject();
        pack.put("identifier", stickerPack.getIdentifier());
        pack.put("name", stickerPack.getName());
        pack.put("publisher", stickerPack.getPublisher());
        pack.put("tray_image_file", stickerPack.getTrayImageFile());
        pack.put("publisher_email", stickerPack.getPublisherEmail());
        pack.put("publisher_website", stickerPack.getPublisherWebsite());
        pack.put("privacy_policy_website", stickerPack.getPrivacyPolicyWebsite());
        pack.put("license_agreement_website", stickerPack.getLicenseAgreementWebsite());
        pack.put("android_play_store_link", stickerPack.getAndroidPlayStoreLink());
        pack.put("ios_app_store_link", stickerPack.getIosAppStoreLink());
        pack.put("image_data_version", stickerPack.getImageDataVersion());
        pack.put("avoid_cache", stickerPack.isAvoidCache());
        pack.put("animated_sticker_pack", stickerPack.isAnimatedStickerPack());
        JSONArray stickers = new JSONArray();
        for (StickerItem stickerItem : stickerPack.getStickers()) {
            JSONObject sticker = new JSONObject();
            sticker.put("image_file", stickerItem.getImageFile());
            // Null emojis become an empty array, so every sticker entry has the key.
            sticker.put("emojis", stickerItem.getEmojis() == null ? new JSONArray() : new JSONArray(stickerItem.getEmojis()));
            stickers.put(sticker);
        }
        pack.put("stickers", stickers);
        return pack;
    }
}

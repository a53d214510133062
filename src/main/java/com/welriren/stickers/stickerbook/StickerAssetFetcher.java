/*
 * Reads the sticker book back through its own content provider, the way an outside client would.
 * One metadata query gives the packs, and one stickers query per pack gives each sticker's file
 * name and emojis. Each sticker's file is then read in full through the asset URI only to learn
 * its size, and setStickers sums those sizes into the pack's total. An asset that opens to nothing
 * raises IOException, and that stops the whole fetch.
 */
package com.welriren.stickers.stickerbook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the sticker book's packs and files through StickerContentProvider, as WhatsApp does.
 */
class StickerAssetFetcher {

    /**
     * Every pack with its stickers; each sticker's size is its file's, so a pack's total size is
     * the sum. A file that can't be read throws.
     */
    static ArrayList<StickerPack> fetchStickerPacks(Context context) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<StickerPack> stickerPacks = new ArrayList<>();
        // Try-with-resources closes the cursor. A null cursor, which means no provider answered,
        // gives an empty list instead of an error.
        try (Cursor cursor = contentResolver.query(StickerContentProvider.uri(StickerContentProvider.METADATA), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Each column is looked up by name with getColumnIndexOrThrow, so a missing column
                // throws IllegalArgumentException. The two flag columns count as true only when
                // they hold exactly 1; 0 or any other value gives false.
                StickerPack stickerPack = new StickerPack(
                        cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_email")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_website")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_privacy_policy")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_license_agreement")),
                        cursor.getString(cursor.getColumnIndexOrThrow("image_data_version")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("animated_sticker_pack")) == 1);
                // The stickers are fetched before the pack is added, so a failure part way through
                // leaves no half-filled pack in the list. setStickers also fixes the pack's
                // totalSize here.
                stickerPack.setStickers(fetchStickers(stickerPack.identifier, contentResolver, context));
                stickerPacks.add(stickerPack);
            }
        }
        return stickerPacks;
    }

    private static List<StickerImage> fetchStickers(String identifier, ContentResolver contentResolver, Context context) throws IOException {
        List<StickerImage> stickers = new ArrayList<>();
        try (Cursor cursor = contentResolver.query(StickerContentProvider.uri(StickerContentProvider.STICKERS, identifier), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name"));
                String emojis = cursor.getString(cursor.getColumnIndexOrThrow("sticker_emoji"));
                // The emoji column is one comma-joined string, so "😺,😸" becomes a two-item list.
                // Wrapping it in a new ArrayList gives a list that can grow, which the fixed-size
                // Arrays.asList view cannot.
                StickerImage stickerImage = new StickerImage(fileName, new ArrayList<>(Arrays.asList(emojis.split(","))));
                // The size is the byte count of the whole file: a 12,345-byte webp gives 12345.
                // Every sticker file is therefore read once on each fetch.
                stickerImage.setSize(fetchStickerAsset(identifier, fileName, contentResolver, context).length);
                stickers.add(stickerImage);
            }
        }
        return stickers;
    }

    static byte[] fetchStickerAsset(String identifier, String fileName, ContentResolver contentResolver, Context context) throws IOException {
        // openInputStream may return null instead of throwing, so a null result is turned into an
        // IOException that names identifier/fileName.
        InputStream inputStream = contentResolver.openInputStream(StickerContentProvider.uri(StickerContentProvider.STICKERS_ASSET, identifier, fileName));
        if (inputStream == null) {
            throw new IOException("cannot read " + identifier + "/" + fileName);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The whole stream is copied into memory, so the returned array holds the file's full
        // contents.
        StickerBookHelper.copyFile(inputStream, buffer);
        return buffer.toByteArray();
    }
}

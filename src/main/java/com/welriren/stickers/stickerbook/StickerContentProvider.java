/*
 * Binds the shared StickerPackProvider logic to the sticker book. The overrides supply this
 * authority, the JSON contents file and the folder name. The static setters register pack, sticker
 * and tray URIs in one UriMatcher that every instance shares, and a request matches only after its
 * pack's URIs are registered. uri() builds the content URIs that StickerAssetFetcher queries.
 */
package com.welriren.stickers.stickerbook;

import android.content.UriMatcher;
import android.net.Uri;

import com.welriren.stickers.external.provider.StickerPackProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the sticker book's packs, from sticker_book.json and StickerBook/<identifier>/, with the
 * same URIs and columns as StickerPackProvider.
 */
public class StickerContentProvider extends StickerPackProvider {
    public static final String AUTHORITY = "com.welriren.stickers.stickerbook.provider";
    /**
     * Static, so URIs registered before the provider is created are still seen by it. It starts
     * out matching nothing.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static void setMATCHER(StickerPack stickerPack) {
        List<String> stickerFiles = new ArrayList<>();
        for (StickerImage stickerImage : stickerPack.getStickers()) {
            stickerFiles.add(stickerImage.imageFileName);
        }
        // Registers the pack's URIs from its tray file and every sticker file name, in the pack's
        // sticker order.
        addPackUris(MATCHER, AUTHORITY, stickerPack.identifier, stickerPack.trayImageFile, stickerFiles);
    }

    public static void setStickerMATCHER(String identifier, String fileName) {
        addStickerUri(MATCHER, AUTHORITY, identifier, fileName);
    }

    public static void setStickerMATCHER(StickerPack stickerPack, StickerImage stickerImage) {
        setStickerMATCHER(stickerPack.identifier, stickerImage.imageFileName);
    }

    public static void setTrayMATCHER(String identifier, String fileName) {
        addTrayUri(MATCHER, AUTHORITY, identifier, fileName);
    }

    static Uri uri(String... segments) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY);
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    @Override
    protected UriMatcher matcher() {
        return MATCHER;
    }

    @Override
    protected String authority() {
        return AUTHORITY;
    }

    @Override
    protected String contentsFileName() {
        return "sticker_book.json";
    }

    @Override
    protected String stickerFolder() {
        return "StickerBook";
    }
}

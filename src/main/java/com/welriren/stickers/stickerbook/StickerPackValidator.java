/*
 * Checks a pack in a fixed order and throws IllegalStateException at the first rule it breaks, so
 * the caller sees one problem at a time. Files are read through StickerAssetFetcher, that is,
 * through the content provider. A file passes only if the provider serves it and it holds at least
 * one byte.
 */
package com.welriren.stickers.stickerbook;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Refuses a pack that WhatsApp would not take: identifier, name or publisher missing, fewer than 3
 * or more than 30 stickers, or a tray or sticker file that can't be read.
 */
class StickerPackValidator {
    private static final int STICKER_COUNT_MIN = 3;
    private static final int STICKER_COUNT_MAX = 30;

    static void verifyStickerPackValidity(Context context, StickerPack stickerPack) {
        if (TextUtils.isEmpty(stickerPack.identifier)) {
            throw new IllegalStateException("sticker pack identifier is empty, pack name: " + stickerPack.name);
        }
        if (TextUtils.isEmpty(stickerPack.name)) {
            throw new IllegalStateException("sticker pack name is empty, sticker pack identifier: " + stickerPack.identifier);
        }
        if (TextUtils.isEmpty(stickerPack.publisher)) {
            throw new IllegalStateException("sticker pack publisher is empty, sticker pack identifier: " + stickerPack.identifier);
        }
        // A null sticker list counts as zero stickers and fails the range check. Both 3 and 30
        // pass.
        int count = stickerPack.getStickers() == null ? 0 : stickerPack.getStickers().size();
        if (count < STICKER_COUNT_MIN || count > STICKER_COUNT_MAX) {
            throw new IllegalStateException("sticker pack " + stickerPack.identifier + " has " + count
                    + " stickers, it needs " + STICKER_COUNT_MIN + " to " + STICKER_COUNT_MAX);
        }
        // The tray file is read first. Any IOException, including the empty-file one thrown by
        // readFile, is rethrown with the pack identifier and keeps the original as its cause.
        try {
            readFile(context, stickerPack, stickerPack.trayImageFile);
            for (StickerImage sticker : stickerPack.getStickers()) {
                readFile(context, stickerPack, sticker.imageFileName);
            }
        } catch (IOException e) {
            throw new IllegalStateException("sticker pack " + stickerPack.identifier + " has a file that can't be read", e);
        }
    }

    private static void readFile(Context context, StickerPack stickerPack, String fileName) throws IOException {
        // The whole file is read into memory only to check that its length is not zero.
        if (StickerAssetFetcher.fetchStickerAsset(stickerPack.identifier, fileName, context.getContentResolver(), context).length == 0) {
            throw new IOException(fileName + " is empty");
        }
    }
}

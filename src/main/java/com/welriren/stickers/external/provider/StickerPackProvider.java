/*
 * Answers WhatsApp's content queries for packs this app has downloaded. Each request is first
 * routed through a UriMatcher. Its per-pack entries come from the contents file at creation, from
 * setMATCHER, or from a reread when a URI is not yet known. Cursor routes rebuild their rows from
 * the contents file on each query, and file routes open the named file read-only from the pack's
 * folder. The protected hooks name the matcher, authority, contents file and folder, so a subclass
 * can serve another set of packs through the same code.
 */
package com.welriren.stickers.external.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.welriren.stickers.external.helpers.StickerPackJsonWriter;
import com.welriren.stickers.external.model.StickerItem;
import com.welriren.stickers.external.model.StickerPack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves downloaded packs to WhatsApp: the metadata of all packs or of one, the stickers of a pack,
 * and each sticker or tray file, from contents.json and Sticker/<identifier>/ under the external
 * files dir.
 */
public class StickerPackProvider extends ContentProvider {
    /**
     * The authority that WhatsAppIntentHelper and WhitelistChecker send unless they are given
     * another.
     */
    public static final String AUTHORITY = "com.welriren.stickers.external.provider";
    public static final String METADATA = "metadata";
    public static final String STICKERS = "stickers";
    public static final String STICKERS_ASSET = "stickers_asset";
    /**
     * Codes the matcher returns for the five URI shapes; NO_MATCH means none fits.
     */
    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;
    private static final int STICKER_PACK_TRAY_ICON_CODE = 5;
    /**
     * Static, so registrations persist for the process and are shared with setMATCHER; entries are
     * added, never removed.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Registers one pack's URIs from its model, so they match without rereading the contents file.
     */
    public static void setMATCHER(StickerPack stickerPack) {
        List<String> stickerFiles = new ArrayList<>();
        for (StickerItem stickerItem : stickerPack.getStickers()) {
            stickerFiles.add(stickerItem.getImageFile());
        }
        addPackUris(MATCHER, AUTHORITY, stickerPack.getIdentifier(), stickerPack.getTrayImageFile(), stickerFiles);
    }

    /**
     * E.g. identifier "p1", tray "t.png" and sticker "a.webp" register metadata, metadata/p1,
     * stickers/p1, stickers_asset/p1/t.png as tray and stickers_asset/p1/a.webp as sticker. Adding
     * a URI again reuses its matcher nodes and sets the same code, so a pack can be registered
     * twice. A sticker named like the tray ends up with the sticker code, since stickers are added
     * last.
     */
    protected static void addPackUris(UriMatcher matcher, String authority, String identifier, String trayFile, List<String> stickerFiles) {
        matcher.addURI(authority, METADATA, METADATA_CODE);
        matcher.addURI(authority, METADATA + "/" + identifier, METADATA_CODE_FOR_SINGLE_PACK);
        matcher.addURI(authority, STICKERS + "/" + identifier, STICKERS_CODE);
        addTrayUri(matcher, authority, identifier, trayFile);
        for (String stickerFile : stickerFiles) {
            addStickerUri(matcher, authority, identifier, stickerFile);
        }
    }

    protected static void addStickerUri(UriMatcher matcher, String authority, String identifier, String fileName) {
        matcher.addURI(authority, STICKERS_ASSET + "/" + identifier + "/" + fileName, STICKERS_ASSET_CODE);
    }

    protected static void addTrayUri(UriMatcher matcher, String authority, String identifier, String fileName) {
        matcher.addURI(authority, STICKERS_ASSET + "/" + identifier + "/" + fileName, STICKER_PACK_TRAY_ICON_CODE);
    }

    /**
     * The instance methods below read the matcher, authority, contents file name and sticker
     * folder through these overridable hooks.
     */
    protected UriMatcher matcher() {
        return MATCHER;
    }

    protected String authority() {
        return AUTHORITY;
    }

    protected String contentsFileName() {
        return StickerPackJsonWriter.CONTENTS_FILE;
    }

    protected String stickerFolder() {
        return "Sticker";
    }

    /**
     * Every stored pack is registered before any request; a contents file that cannot be read or
     * parsed makes creation throw.
     */
    @Override
    public boolean onCreate() {
        registerPacks();
        return true;
    }

    /**
     * Registers the URIs of every pack in the contents file, as setMATCHER does for one.
     */
    private void registerPacks() {
        JSONArray packs = readContents().optJSONArray("sticker_packs");
        for (int i = 0; packs != null && i < packs.length(); i++) {
            JSONObject pack = packs.optJSONObject(i);
            List<String> stickerFiles = new ArrayList<>();
            JSONArray stickers = pack.optJSONArray(STICKERS);
            for (int j = 0; stickers != null && j < stickers.length(); j++) {
                // Missing file names read as empty strings.
                stickerFiles.add(stickers.optJSONObject(j).optString("image_file"));
            }
            addPackUris(matcher(), authority(), pack.optString("identifier"), pack.optString("tray_image_file"), stickerFiles);
        }
    }

    /**
     * An absent or empty file holds no packs; a file that is not JSON throws.
     */
    private JSONObject readContents() {
        // Checked exceptions are wrapped so callers that cannot declare them still fail, with the
        // cause attached.
        try {
            return StickerPackJsonWriter.readContents(new File(getContext().getExternalFilesDir(null), contentsFileName()));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("could not read " + contentsFileName(), e);
        }
    }

    /**
     * A URI of a pack added since the last registration is matched after the packs are read again.
     */
    private int match(Uri uri) {
        // A miss rereads the whole file and tries once more, so a URI that stays unknown costs a
        // file read on every request, getType included.
        int code = matcher().match(uri);
        if (code == UriMatcher.NO_MATCH) {
            registerPacks();
            code = matcher().match(uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        // Only the three cursor routes are queried here; asset URIs go to openAssetFile.
        if (code != METADATA_CODE && code != METADATA_CODE_FOR_SINGLE_PACK && code != STICKERS_CODE) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        JSONObject contents = readContents();
        JSONArray packs = contents.optJSONArray("sticker_packs");
        // Rows are read from the file on every query, so a rewritten entry is served without
        // restarting.
        if (code == STICKERS_CODE) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            // The last segment of stickers/<id> is the identifier; an unknown pack yields a cursor
            // with columns but no rows.
            JSONObject pack = findPack(packs, uri.getLastPathSegment());
            JSONArray stickers = pack == null ? null : pack.optJSONArray(STICKERS);
            for (int i = 0; stickers != null && i < stickers.length(); i++) {
                JSONObject sticker = stickers.optJSONObject(i);
                JSONArray emojis = sticker.optJSONArray("emojis");
                List<String> emojiList = new ArrayList<>();
                for (int j = 0; emojis != null && j < emojis.length(); j++) {
                    emojiList.add(emojis.optString(j));
                }
                // Emojis are joined with commas, e.g. ["x", "y"] becomes "x,y", and a sticker with
                // none gets an empty string.
                cursor.addRow(new Object[]{sticker.optString("image_file"), TextUtils.join(",", emojiList)});
            }
            return cursor;
        }
        // The column names are the ones WhatsApp reads for pack metadata.
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
                "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy",
                "sticker_pack_license_agreement", "image_data_version", "whatsapp_will_not_cache_stickers",
                "animated_sticker_pack"});
        for (int i = 0; packs != null && i < packs.length(); i++) {
            JSONObject pack = packs.optJSONObject(i);
            // For metadata/<id>, every pack is scanned and only those with that identifier get a
            // row; plain metadata lists them all.
            if (code == METADATA_CODE_FOR_SINGLE_PACK && !pack.optString("identifier").equals(uri.getLastPathSegment())) {
                continue;
            }
            // Store links fall back to the file's top-level value when the pack has none, and to
            // an empty string when neither has one. Booleans go out as 1 or 0, and absent ones
            // read as false.
            cursor.addRow(new Object[]{pack.optString("identifier"), pack.optString("name"),
                    pack.optString("publisher"), pack.optString("tray_image_file"),
                    pack.optString("android_play_store_link", contents.optString("android_play_store_link")),
                    pack.optString("ios_app_store_link", contents.optString("ios_app_store_link")),
                    pack.optString("publisher_email"), pack.optString("publisher_website"),
                    pack.optString("privacy_policy_website"), pack.optString("license_agreement_website"),
                    pack.optString("image_data_version"), pack.optBoolean("avoid_cache") ? 1 : 0,
                    pack.optBoolean("animated_sticker_pack") ? 1 : 0});
        }
        return cursor;
    }

    /**
     * The first pack with that identifier, or null when none matches or the array is null.
     */
    private static JSONObject findPack(JSONArray packs, String identifier) {
        for (int i = 0; packs != null && i < packs.length(); i++) {
            if (packs.optJSONObject(i).optString("identifier").equals(identifier)) {
                return packs.optJSONObject(i);
            }
        }
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        int code = match(uri);
        List<String> segments = uri.getPathSegments();
        // Asset URIs have exactly three segments: stickers_asset, the identifier and the file
        // name.
        if ((code != STICKERS_ASSET_CODE && code != STICKER_PACK_TRAY_ICON_CODE) || segments.size() != 3) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // E.g. stickers_asset/p1/a.webp opens <external files>/Sticker/p1/a.webp; a missing file
        // makes open throw FileNotFoundException.
        File packFolder = new File(new File(getContext().getExternalFilesDir(null), stickerFolder()), segments.get(1));
        // Opened read-only whatever mode the caller asks for.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(packFolder, segments.get(2)), ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 with unknown length hands over the whole file.
        return new AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        // Sticker files are typed WebP and the tray PNG by route alone, not by file contents.
        switch (match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + authority() + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + authority() + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + authority() + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                return "image/webp";
            case STICKER_PACK_TRAY_ICON_CODE:
                return "image/png";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * The provider is read-only: insert, delete and update all throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}

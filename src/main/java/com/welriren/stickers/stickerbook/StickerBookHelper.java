/*
 * Keeps a user sticker book as one JSON file, sticker_book.json in the app's external files
 * directory, with a folder of images for each pack under StickerBook/<identifier>. A new pack
 * starts in a name dialog. After the name is checked and a connection is found, placeholder images
 * are copied from assets and a template pack entry is added to the JSON. Background tasks then
 * download the chosen sticker from the remote static storage and, for static stickers, a tray
 * image. Most methods read the whole file, map its sticker_packs array to StickerPack objects with
 * Gson, change the list and write the whole object back. Packs and files are also registered with
 * StickerContentProvider's matchers.
 */
package com.welriren.stickers.stickerbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welriren.stickers.R;
import com.welriren.stickers.external.helpers.StickerUtils;
import com.welriren.stickers.external.model.StickerItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerBookHelper {
    private static final String STICKER_PACKS = "sticker_packs";
    private static final String JSON_ERROR = "Json Error";
    private static final String EMOJIS = "emojis";
    private static final String IMAGE_FILE = "image_file";
    /**
     * The leading slash is needed because callers append this to the external files directory's
     * string form rather than using a parent/child File constructor.
     */
    private static final String STICKER_BOOK_JSON = "/sticker_book.json";
    /**
     * Key in the "RemoteConfig" preferences whose value, if set, replaces the api_static_storage
     * string resource as the download base URL.
     */
    public static final String API_STATIC_STORAGE = "api_static_storage";
    /**
     * Folder under the external files directory that holds one subfolder per pack identifier.
     */
    private static final String STICKER_BOOK = "StickerBook";
    /**
     * Placeholder sticker name inside every pack folder; the template pack's three stickers all
     * point to it.
     */
    private static final String STICKER_EMPTY = "sticker_empty.webp";
    /**
     * Fixed tray file name in each pack folder, written by the asset copy and overwritten by a
     * static tray download.
     */
    private static final String TRAY_TRAY = "tray_Tray.png";
    /**
     * Type tags passed as the fifth task parameter; doInBackground compares against them to choose
     * the sticker or the tray branch.
     */
    private static final String TYPE_STICKER = "sticker";
    private static final String TYPE_TRAY_STATIC = "tray_static";

    // Removes packs whose tray, placeholder or sticker files are missing; returns true if any pack was removed.
    public static boolean checkForValidFieldsAndImages(Context context) {
        // Starts empty, so a missing or unparsable book leaves nothing to check and the method
        // returns false.
        ArrayList<StickerPack> stickerPackToDelete = new ArrayList<>();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        boolean needToUpdate = false;
        File stickerJsonFile = new File(context.getExternalFilesDir(null) + STICKER_BOOK_JSON);
        try (InputStream inputStream = new FileInputStream(stickerJsonFile)) {
            JSONObject jsonObject = new JSONObject(getStringFromFile(inputStream));
            stickerPackToDelete = gson.fromJson(jsonObject.getJSONArray(STICKER_PACKS).toString(), new TypeToken<List<StickerPack>>() {
            }.getType());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Each broken pack is removed through deleteStickerPack, which rereads the file every
        // time. With packs A, B and C all broken, A and B are removed from the array, and when C
        // is reached the file holds one pack, so the whole file is deleted.
        for (StickerPack stickerPack : stickerPackToDelete) {
            File mDir = new File(context.getExternalFilesDir(null), STICKER_BOOK);
            File stickerDirectory = new File(mDir, stickerPack.identifier);
            File tray = new File(stickerDirectory, TRAY_TRAY);
            File stickerEmpty = new File(stickerDirectory, STICKER_EMPTY);
            // A pack missing either the tray or the placeholder file is condemned before its
            // stickers are looked at.
            boolean deletePack = !(tray.exists() && stickerEmpty.exists());
            if (stickerPack.getStickers() == null || (stickerPack.getStickers() != null && stickerPack.getStickers().isEmpty())) {
                deletePack = true;
            }
            if (stickerPack.getStickers() != null) {
                // The first sticker whose file is absent or whose fetched bytes are empty ends the
                // loop. An IOException also condemns the pack but lets the loop go on.
                for (StickerImage stickerImage : stickerPack.getStickers()) {
                    File stickerFile = new File(stickerDirectory, stickerImage.imageFileName);
                    try {
                        byte[] stickerDataBytes = StickerAssetFetcher.fetchStickerAsset(stickerPack.identifier, stickerImage.imageFileName, context.getContentResolver(), context);
                        if (!stickerFile.exists() || stickerDataBytes.length <= 0) {
                            deletePack = true;
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        deletePack = true;
                    }
                }
            }

            // Only the JSON entry is removed here; the pack's image folder stays on disk.
            if (deletePack) {
                deleteStickerPack(context, stickerPack.identifier);
                needToUpdate = true;
            } else {
                // Only packs that pass every check are registered with the content provider.
                StickerContentProvider.setMATCHER(stickerPack);
            }
        }
        return needToUpdate;
    }

    /**
     * Returns true only when the content parses as neither a JSON object nor a JSON array and the
     * file is then deleted. A missing file raises FileNotFoundException, which is caught, so the
     * result is false.
     */
    public static boolean checkForValidJson(Context context) {
        boolean delete = false;
        File stickerJsonFile = new File(context.getExternalFilesDir(null) + STICKER_BOOK_JSON);
        try (InputStream inputStream = new FileInputStream(stickerJsonFile)) {
            String content = getStringFromFile(inputStream);
            if (!isJSONValid(content)) {
                delete = stickerJsonFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return delete;
    }

    /**
     * toggleSoftInput flips the keyboard state rather than hiding it, so this relies on
     * showKeyboard having shown it first, as in the name dialog.
     */
    public static void closeKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Chooses the animated or static asset pair. Both are stored under the fixed names
     * tray_Tray.png and sticker_empty.webp, so later code never needs to know the pack type to
     * find them.
     */
    private static void copyDummyAssets(boolean isAnimatedPack, Context context, String stickerPackIdentifier) {
        String stickerEmpty;
        String stickerpack_tray;
        if (isAnimatedPack) {
            stickerpack_tray = "tray_Anim.png";
            stickerEmpty = "blank_anim.webp";
        } else {
            stickerpack_tray = "tray_Static.png";
            stickerEmpty = "blank_static.webp";
        }
        String trayDefaultImage = "tray_Tray.png";
        copyImageFromAssets(context, stickerPackIdentifier, stickerpack_tray, trayDefaultImage);
        copyImageFromAssets(context, stickerPackIdentifier, stickerEmpty, STICKER_EMPTY);
        // Registers the placeholder files with the content provider under this pack's identifier.
        StickerContentProvider.setStickerMATCHER(stickerPackIdentifier, STICKER_EMPTY);
        StickerContentProvider.setTrayMATCHER(stickerPackIdentifier, trayDefaultImage);
    }

    /**
     * Closing the buffered wrappers in try-with-resources also closes the given streams, so
     * callers must not reuse them afterwards.
     */
    static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream); BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 only at end of stream; each pass writes just the bytes actually
            // read, at most 1024.
            while ((read = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Copies one asset into the pack folder, creating the folder first if needed. Any IOException
     * is logged and swallowed, which can leave the target file missing or partial;
     * checkForValidFieldsAndImages later catches a missing one.
     */
    private static void copyImageFromAssets(Context context, String stickerPackIdentifier, String sourceImagePath, String destinationFileName) {
        InputStream inputStream = null;
        OutputStream output = null;
        try {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(sourceImagePath);
            final File mDir = new File(context.getExternalFilesDir(null), STICKER_BOOK);
            final File stickerDirectory = new File(mDir, stickerPackIdentifier);
            if (!stickerDirectory.exists()) {
                // A failed mkdirs is not acted on here; the FileOutputStream below then throws and
                // is caught.
                boolean result = stickerDirectory.mkdirs();
                if (result) {
                    Log.d("StickerBookHelper", "Stickerpack identifier folder created");
                }
            }
            File outputFile = new File(stickerDirectory, destinationFileName);
            output = new FileOutputStream(outputFile);
            copyFile(inputStream, output);
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + sourceImagePath, e);
        } finally {
            // These closes matter when a step fails before copyFile runs, for example when the
            // output file cannot be opened after the asset was.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    /**
     * Returns true when an entry with the identifier was removed. For a one-pack book it returns
     * the result of deleting the file.
     */
    public static boolean deleteStickerPack(Context context, String stickerIdentifier) {
        ArrayList<StickerPack> stickerPacks = new ArrayList<>();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        JSONObject jsonObject = new JSONObject();
        File stickerJsonFile = new File(context.getExternalFilesDir(null) + STICKER_BOOK_JSON);

        try (InputStream inputStream = new FileInputStream(stickerJsonFile)) {
            jsonObject = new JSONObject(getStringFromFile(inputStream));
            stickerPacks = gson.fromJson(jsonObject.getJSONArray(STICKER_PACKS).toString(), new TypeToken<List<StickerPack>>() {
            }.getType());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // An unread book is left as it is rather than rewritten without its packs.
            return false;
        }

        // A book holding a single pack is deleted as a whole file rather than rewritten with an
        // empty array.
        if (stickerPacks.size() == 1) {
            return stickerJsonFile.delete();
        }

        boolean deleted = false;
        // The break right after remove keeps the for-each loop from touching the changed list, and
        // only the first matching pack is removed.
        for (StickerPack pack : stickerPacks) {
            if (pack.identifier.equals(stickerIdentifier)) {
                stickerPacks.remove(pack);
                deleted = true;
                break;
            }
        }
        // The Gson output replaces only sticker_packs in the parsed object, so other top-level
        // keys such as the store links survive the rewrite.
        String newJson = gson.toJson(stickerPacks, new TypeToken<List<StickerPack>>() {
        }.getType());
        try {
            jsonObject.put(STICKER_PACKS, new JSONArray(newJson));
            writeJsonFile(stickerJsonFile, jsonObject);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        // A failed write is only logged, so true can be returned even though the file still holds
        // the pack.
        return deleted;
    }

    /**
     * Parameter order matters: doInBackground reads source pack, source image, target pack folder,
     * target file name and type by index 0 to 4.
     */
    static void downloadSticker(Context context, StickerItem stickerItem, String stickerPackIdentifier, String filename) {
        StickerDownloadTask task = new StickerDownloadTask(context, stickerItem.getEmojis(), stickerPackIdentifier, filename);
        task.execute(stickerItem.getPackIdentifier(), stickerItem.getImageFile(), stickerPackIdentifier, filename, TYPE_STICKER);
    }

    /**
     * Animated stickers get no tray download, so their pack keeps the tray copied from assets. The
     * static tray is made from the same source image as the sticker.
     */
    public static void downloadTraySticker(Context context, StickerItem stickerItem, String stickerPackIdentifier, String filename, boolean isAnimated) {
        if (!isAnimated) {
            StickerDownloadTask task = new StickerDownloadTask(context, stickerItem.getEmojis(), stickerPackIdentifier, filename);
            task.execute(stickerItem.getPackIdentifier(), stickerItem.getImageFile(), stickerPackIdentifier, filename, TYPE_TRAY_STATIC);
        }
    }

    /**
     * Takes the first six characters of a random UUID's string form, which are lowercase hex
     * digits, for example 3f2a9c. The value is not checked against identifiers already in the
     * book.
     */
    private static String generateNewStickerPackIdentifier() {
        return UUID.randomUUID().toString().substring(0, 6);
    }

    static String getNewStickerName(String name) {
        // For a source image "cat.webp" this gives something like "3f2a9c_cat.webp", so adding the
        // same source sticker twice produces two distinct files.
        return UUID.randomUUID().toString().substring(0, 6) + "_" + name;
    }

    /**
     * A missing or unreadable book yields an empty list.
     */
    public static ArrayList<StickerPack> getStickerBookPacks(Context context, boolean isAnimated) {
        File stickersJsonFile = new File(context.getExternalFilesDir(null) + STICKER_BOOK_JSON);
        ArrayList<StickerPack> myStickerPacksContent = new ArrayList<>();
        ArrayList<StickerPack> animatedStickerPacks = new ArrayList<>();
        ArrayList<StickerPack> staticStickerPacks = new ArrayList<>();

        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        try (InputStream inputStream = new FileInputStream(stickersJsonFile)) {
            JSONObject jsonObject = new JSONObject(getStringFromFile(inputStream));
            myStickerPacksContent = gson.fromJson(jsonObject.getJSONArray(STICKER_PACKS).toString(), new TypeToken<List<StickerPack>>() {
            }.getType());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        // New packs are appended at the end of the array, so reversing puts the most recently
        // created pack first in both returned lists.
        Collections.reverse(myStickerPacksContent);

        for (StickerPack pack : myStickerPacksContent) {
            if (pack.animatedStickerPack) {
                animatedStickerPacks.add(pack);
            } else {
                staticStickerPacks.add(pack);
            }
        }

        return isAnimated ? animatedStickerPacks : staticStickerPacks;
    }

    /**
     * Builds the entry for a new pack with fixed publisher fields, the fixed tray name and three
     * placeholder stickers. The animated flag is written only when true. image_data_version starts
     * as the string "1" because writeStickerInfoToStickerBook parses and increments it.
     */
    private static JSONObject getStickerPackTemplateObject(String stickerPackIdentifier, String stickerPackName, boolean isAnimatedPack) {
        JSONObject stickerPackObjects = new JSONObject();
        try {
            stickerPackObjects.put("identifier", stickerPackIdentifier);
            stickerPackObjects.put("name", stickerPackName);
            stickerPackObjects.put("publisher", "Example Publisher");
            stickerPackObjects.put("tray_image_file", TRAY_TRAY);
            stickerPackObjects.put("publisher_email", "contact@publisher.example");
            stickerPackObjects.put("publisher_website", "http://publisher.example");
            stickerPackObjects.put("privacy_policy_website", "http://publisher.example/privacy/view/privacy_policy.html");
            stickerPackObjects.put("license_agreement_website", "http://publisher.example/privacy/view/license_agreement.html");
            stickerPackObjects.put("avoid_cache", false);
            stickerPackObjects.put("image_data_version", "1");
            if (isAnimatedPack) {
                stickerPackObjects.put("animated_sticker_pack", true);
            }
            JSONArray stickers = new JSONArray();
            JSONObject sticker0 = new JSONObject();
            JSONObject sticker1 = new JSONObject();
            JSONObject sticker2 = new JSONObject();
            String stickerEmpty = "sticker_empty.webp";
            sticker0.put(IMAGE_FILE, stickerEmpty);
            sticker1.put(IMAGE_FILE, stickerEmpty);
            sticker2.put(IMAGE_FILE, stickerEmpty);

            // Add emojis
            JSONArray sticker0Emojis = new JSONArray();
            sticker0Emojis.put("\uD83D\uDE41");
            sticker0Emojis.put("\uD83D\uDC4B");
            sticker0.put("emojis", sticker0Emojis);
            // The same emoji array object is placed in all three stickers; serialization writes a
            // copy of it under each one.
            sticker1.put("emojis", sticker0Emojis);
            sticker2.put("emojis", sticker0Emojis);

            stickers.put(sticker0);
            stickers.put(sticker1);
            stickers.put(sticker2);

            stickerPackObjects.put("stickers", stickers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stickerPackObjects;
    }

    /**
     * Appends a newline after every line, including the last, and leaves the stream open, so
     * callers close it with try-with-resources.
     */
    public static String getStringFromFile(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * True only when an active network is connected or connecting and the Wi-Fi or mobile network
     * reports the same. Any other transport gives false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()) {
                haveConnectedMobile = true;
            }
            if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {
                haveConnectedWifi = true;
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Tries an object first and an array second; the text is valid if either parse succeeds.
     */
    public static boolean isJSONValid(String jsonInString) {

        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex0) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Vacant means the pack has fewer than 30 stickers, placeholders included. A new pack has
     * three placeholders, so one download makes four. An unknown identifier or unreadable book
     * gives false.
     */
    public static boolean isStickerPackVacant(Context context, String stickerPackIdentifier) {
        ArrayList<StickerPack> stickerPacks = new ArrayList<>();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        File stickersJsonFile = new File(context.getExternalFilesDir(null) + STICKER_BOOK_JSON);
        try (InputStream inputStream = new FileInputStream(stickersJsonFile)) {
            JSONObject jsonObject = new JSONObject(getStringFromFile(inputStream));
            stickerPacks = gson.fromJson(jsonObject.getJSONArray(STICKER_PACKS).toString(), new TypeToken<List<StickerPack>>() {
            }.getType());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        for (StickerPack pack : stickerPacks) {
            if (pack.identifier.equals(stickerPackIdentifier)) {
                if (pack.getStickers().size() < 30) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Accepts one or more ASCII letters, digits, hyphens or whitespace characters. "My Pack-2"
     * passes, while an accented letter or punctuation such as "!" fails.
     */
    private static boolean isValidCharSet(String string) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9\\-\\s]+$");
        if (string == null) {
            return false;
        }
        return p.matcher(string).matches();
    }

    static void logActualStickerInfo(Context context, String fileName, String actualParentStickerPackIdentifier) {
        Bundle bundle = new Bundle();
        // Joins the source pack and file with an underscore, for example pack "p1" and file
        // "a.webp" give "p1_a.webp".
        bundle.putString("sticker_book_parent_pack_and_sticker", actualParentStickerPackIdentifier + "_" + fileName);
        bundle.putString("sticker_book_parent_pack_identifier", actualParentStickerPackIdentifier);
        StickerUtils.logEvents("sticker_book_parent", bundle, context);
    }

    private static void logUserCreatedStickerPackName(String name, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("sticker_book_pack_name", name);
        StickerUtils.logEvents("sticker_book_pack", bundle, context);
    }

    /**
     * Creates an empty file when none exists. writeDummyStickerPackInfoToStickerBook treats a
     * zero-length file as a new book and writes the root object into it.
     */
    public static void makeJsonFile(Context ctx) {
        File someFile = new File(ctx.getExternalFilesDir(null) + STICKER_BOOK_JSON);
        try {
            if (!someFile.exists()) {
                boolean result = someFile.createNewFile();
                if (result) {
                    Log.d("make stickerbook", "create stickers.json");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * SHOW_FORCED keeps the keyboard up until it is toggled again by closeKeyboard.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Focus and the keyboard are requested before the dialog is built so the name field is ready
     * for typing.
     */
    public static void showNewPackNameDialog(StickerItem stickerItem, Context context) {
        View viewInflated = LayoutInflater.from(context).inflate(R.layout.text_input_sticker_pack_name, null, false);

        final EditText input = viewInflated.findViewById(R.id.input);
        input.requestFocus();
        showKeyboard(context);

        // The positive button is given a null listener here and a real one after show(), because
        // getButton returns a button only once the dialog is shown. The replaced listener does not
        // dismiss on its own, so invalid input keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage("Add New Pack to Sticker Book")
                .setView(viewInflated)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in this order: blank after removing whitespace, then the allowed
                // characters, then length. "   " gets the empty-name message, and the length limit
                // counts spaces too.
                if (input.getText().toString().replaceAll("\\s", "").isEmpty()) {
                    Toast toast = Toast.makeText(context, "Name can't be empty", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 250);
                    toast.show();
                } else if (!isValidCharSet(input.getText().toString())) {
                    Toast toast = Toast.makeText(context, "Invalid name", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 250);
                    toast.show();
                } else if (input.getText().toString().length() > 128) {
                    Toast toast = Toast.makeText(context, "Can't exceed 128 characters", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 250);
                    toast.show();
                } else {
                    // Only a name passing all three checks closes the dialog and starts pack
                    // creation.
                    dialog.dismiss();
                    String name = input.getText().toString();
                    addStickerToNewPack(stickerItem, name, context);
                    closeKeyboard(context);
                }
            }
        });
    }

    private static void addStickerToNewPack(StickerItem stickerItem, String name, Context context) {
        // Connectivity is checked before anything is written, so an offline attempt leaves no new
        // folder or JSON entry.
        if (isConnected(context)) {
            // Order matters: the file must exist before the template is written, and the template
            // entry must be in the JSON before the sticker task appends to it by identifier.
            StickerBookHelper.makeJsonFile(context);
            String stickerPackIdentifier = generateNewStickerPackIdentifier();
            copyDummyAssets(stickerItem.isAnimatedSticker(), context, stickerPackIdentifier);
            writeDummyStickerPackInfoToStickerBook(stickerItem.isAnimatedSticker(), name, stickerPackIdentifier, context);
            logUserCreatedStickerPackName(name, context);
            String newStickerName = getNewStickerName(stickerItem.getImageFile());
            // Both tasks get the same generated file name; only the sticker task uses it, while
            // the tray task always writes tray_Tray.png.
            downloadSticker(context, stickerItem, stickerPackIdentifier, newStickerName);
            downloadTraySticker(context, stickerItem, stickerPackIdentifier, newStickerName, stickerItem.isAnimatedSticker());
            logActualStickerInfo(context, stickerItem.getImageFile(), stickerItem.getPackIdentifier());
        } else {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the template pack to the book. A zero-length or absent file, since length() is 0 for
     * both, gets a fresh root with placeholder store links and a one-element sticker_packs array.
     */
    private static void writeDummyStickerPackInfoToStickerBook(boolean animatedStickerPack, String stickerName, String stickerPackIdentifier, Context context) {
        JSONObject stickersJson = new JSONObject();
        JSONArray stickers = new JSONArray();
        JSONObject singlePack = getStickerPackTemplateObject(stickerPackIdentifier, stickerName, animatedStickerPack);
        File stickersJsonFile = new File(context.getExternalFilesDir(null) + STICKER_BOOK_JSON);
        long fileSize = stickersJsonFile.length();

        try {
            if (fileSize == 0) {
                stickers.put(singlePack);
                stickersJson.put("android_play_store_link", "https://play.google.com/store/apps/details?id=YOUR_ANDROID_APP_ID");
                stickersJson.put("ios_app_store_link", "https://itunes.apple.com/app/idYOUR_IOS_APP_ID");
                stickersJson.put(STICKER_PACKS, stickers);
                writeJsonFile(stickersJsonFile, stickersJson);
            } else {
                try (InputStream inputStream = new FileInputStream(stickersJsonFile)) {
                    stickersJson = new JSONObject(getStringFromFile(inputStream));
                }
                // accumulate appends to an existing sticker_packs array. If the key were absent it
                // would store the pack as a single object rather than an array.
                stickersJson.accumulate(STICKER_PACKS, singlePack);
                writeJsonFile(stickersJsonFile, stickersJson);
            }
        } catch (JSONException | IOException e) {
            Log.d(JSON_ERROR, e.toString());
        }
    }

    /**
     * Replaces the whole file with the object's compact JSON text.
     */
    public static void writeJsonFile(File outputFile, JSONObject sticker_content) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            writer.write(String.valueOf(sticker_content));
            writer.flush();
        }
    }

    /**
     * Inserts the new sticker into every pack with the given identifier and registers it with the
     * content provider. An unreadable book returns before any write.
     */
    static void writeStickerInfoToStickerBook(Context context, List<String> emojis, String stickerPackIdentifier, String fileName) {
        ArrayList<StickerPack> stickerPacks = new ArrayList<>();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        JSONObject jsonObject = new JSONObject();
        File stickersJsonFile = new File(context.getExternalFilesDir(null) + STICKER_BOOK_JSON);

        try (InputStream inputStream = new FileInputStream(stickersJsonFile)) {
            jsonObject = new JSONObject(getStringFromFile(inputStream));
            stickerPacks = gson.fromJson(jsonObject.getJSONArray(STICKER_PACKS).toString(), new TypeToken<List<StickerPack>>() {
            }.getType());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // An unread book is left as it is rather than rewritten without its packs.
            return;
        }

        for (StickerPack pack : stickerPacks) {
            if (pack.identifier.equals(stickerPackIdentifier)) {
                StickerImage stickerImage = new StickerImage(fileName, emojis);
                StickerContentProvider.setStickerMATCHER(pack, stickerImage);
                // Index 0 puts the newest sticker ahead of earlier ones and the placeholders.
                pack.getStickers().add(0, stickerImage);
                // Bumps the version by one, for example "1" becomes "2", so each added sticker
                // changes the pack's image data version.
                pack.setImageDataVersion(String.valueOf(Integer.parseInt(pack.getImageDataVersion()) + 1));
            }
        }
        String newJson = gson.toJson(stickerPacks, new TypeToken<List<StickerPack>>() {
        }.getType());

        try {
            jsonObject.put(STICKER_PACKS, new JSONArray(newJson));
            writeJsonFile(stickersJsonFile, jsonObject);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One task per download. It shows a blocking progress dialog before the work and, when the
     * dialog is still showing, replaces it with a success or failure toast. The failed flag is set
     * by whichever background step fails and read afterwards.
     */
    private static class StickerDownloadTask extends AsyncTask<String, Integer, String> {
        List<String> emojis;
        String identifier;
        String stickerFileName;
        private final ProgressDialog dialog;
        private final Context context;
        /**
         * Set by any failing step in doInBackground and read in onPostExecute to pick the toast
         * text.
         */
        private boolean failed;

        public StickerDownloadTask(Context context, List<String> emojis, String identifier, String stickerFileName) {
            this.context = context;
            this.emojis = emojis;
            this.identifier = identifier;
            this.stickerFileName = stickerFileName;
            dialog = new ProgressDialog(context);
        }

        /**
         * mkdirs also creates the StickerBook parent on the first download.
         */
        private void createIdentifierFolder(File stickerDeckDirectory) {
            if (!stickerDeckDirectory.exists()) {
                boolean result = stickerDeckDirectory.mkdirs();
                if (result) {
                    Log.d("StickerBookHelper", "Stickerpack identifier folder created");
                }
            }
        }

        /**
         * Streams the response body into the target file. Only a copy that finished without an
         * IOException adds the sticker to the JSON entry, so a failed download leaves the book
         * unchanged, though a partial file may stay on disk.
         */
        private void downloadSticker(File deckDirectory, String fileName, URLConnection conection) {
            File stickerFile = new File(deckDirectory, fileName);
            try (OutputStream fOutStream = new FileOutputStream(stickerFile);
                 BufferedOutputStream bufOutStream = new BufferedOutputStream(fOutStream)) {
                try (InputStream inputStream1 = conection.getInputStream();
                     BufferedInputStream bufInStream = new BufferedInputStream(inputStream1)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copying stops when read returns -1 at end of stream.
                    while ((len = bufInStream.read(buffer, 0, 1024)) >= 0) {
                        bufOutStream.write(buffer, 0, len);
                    }
                }
            } catch (IOException e) {
                failed = true;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (!failed) writeStickerInfoToStickerBook(context, emojis, identifier, stickerFileName);
        }

        /**
         * The tray is fetched through a second connection of its own; the connection opened in
         * doInBackground is not used on this path.
         */
        private void downloadTrayFile(File deckDirectory, String endPointUrl) {

            File trayFile = new File(deckDirectory, TRAY_TRAY);
            Bitmap bitmap = getBitmapFromURL(endPointUrl);
            // A failed fetch or decode gives a null bitmap, and the placeholder tray then stays.
            if (bitmap == null) {
                failed = true;
                return;
            }
            try (FileOutputStream outputStream = new FileOutputStream(trayFile)) {
                // The tray is stored as a 96 by 96 PNG under the fixed tray name.
                Bitmap outputimage = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
                outputimage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (Exception e) {
                failed = true;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        /**
         * Params by index: 0 source pack, 1 source image, 2 target pack folder, 3 target file
         * name, 4 type tag. With base B, source pack "p1" and image "a.webp", the URL is B +
         * "/stickers/whatsapp/p1/a.webp".
         */
        @Override
        protected String doInBackground(String... param) {
            try {
                File mainDirectory = new File(context.getExternalFilesDir(null), STICKER_BOOK);
                File deckDirectory = new File(mainDirectory, param[2]);
                createIdentifierFolder(deckDirectory);
                SharedPreferences sp = context.getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE);

                String baseEndPointUrl = sp.getString(API_STATIC_STORAGE, context.getResources().getString(R.string.api_static_storage)) + "/stickers/whatsapp/" + param[0] + "/";
                String endPointUrl = baseEndPointUrl + param[1];

                URL url = new URL(endPointUrl);
                // The connection is wrapped by Firebase Performance for network monitoring.
                // openConnection does not contact the server; the sticker branch connects when it
                // reads the input stream.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                if (param[4].equals(TYPE_STICKER)) {
                    downloadSticker(deckDirectory, param[3], connection);
                } else if (param[4].equals(TYPE_TRAY_STATIC)) {
                    downloadTrayFile(deckDirectory, endPointUrl);
                }
            } catch (IOException e) {
                failed = true;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // The result string carries no information. onPostExecute reacts to the dialog state
            // and to failed.
            return "";
        }

        /**
         * Returns null on any IOException, and decodeStream also returns null when the body is not
         * a decodable image. disconnect in the finally block releases the connection either way.
         */
        public Bitmap getBitmapFromURL(String endPointUrl) {
            try {
                URL url = new URL(endPointUrl);
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The confirmation, or the failure message, appears only when this task's dialog was
            // still showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
                Toast.makeText(context, context.getString(failed ? R.string.no_response_from_server : R.string.sticker_added_in_sticker_book), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it. The
         * sticker and tray tasks for one pack each show their own dialog.
         */
        @Override
        protected void onPreExecute() {
            dialog.setMessage("Downloading the sticker, please wait.");
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}

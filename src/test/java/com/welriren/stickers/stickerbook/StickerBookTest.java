/*
 * End-to-end Robolectric tests of the sticker book. A long press on a sticker in the main activity
 * opens a bottom sheet that creates a named pack or adds the sticker to an existing pack. That
 * sticker is downloaded from a local CatalogServer and written into sticker_book.json, with its
 * files under StickerBook/<identifier> in external files. Other tests open EntryActivity and
 * StickerPackListActivity to check how the book is listed, handed to WhatsApp through
 * StickerContentProvider, and repaired when its JSON or its files are bad. Background work is
 * awaited with waitFor, and the main looper is idled by hand after clicks that post work.
 */
package com.welriren.stickers.stickerbook;

import static com.welriren.stickers.TestSupport.goOffline;
import static com.welriren.stickers.TestSupport.latestToast;
import static com.welriren.stickers.TestSupport.rows;
import static com.welriren.stickers.TestSupport.layOut;
import static com.welriren.stickers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.welriren.stickers.R;
import com.welriren.stickers.TestSupport;
import com.welriren.stickers.TestSupport.WhatsAppWhitelist;
import com.welriren.stickers.external.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class StickerBookTest {
    /**
     * A new server is started for each test and stopped after it; one test stops it early so a
     * later download gets no response.
     */
    private CatalogServer server;
    private File externalFiles;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startCatalog();
        // Granted up front so that any check the app makes for WRITE_EXTERNAL_STORAGE sees the
        // permission as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app keeps sticker_book.json and the StickerBook folder here, and the tests read and
        // write these files directly.
        externalFiles = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Long presses the first sticker of the stickers tab (Happy cat) and returns the sheet's view. */
    private static View stickerBookSheet(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting the tab posts its work to the main looper; idling first makes the recycler
        // view's rows exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        rows(main, R.id.recyclerView, 10).getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is a fragment tagged "StickerBookBottomDialog"; callers look up the pack list
        // and the new-pack button in its view.
        return main.getSupportFragmentManager().findFragmentByTag("StickerBookBottomDialog").getView();
    }

    /**
     * Types the name and presses OK but does not wait for the download. The dialog is returned so
     * that a caller can retry other input in the same dialog.
     */
    private static AlertDialog nameDialog(MainActivity main, String name) {
        stickerBookSheet(main).findViewById(R.id.add_new_pack_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Reads the whole file again on every call, so each call sees the latest write. It throws
     * while the file is missing or not valid JSON.
     */
    private JSONArray bookPacks() throws Exception {
        File book = new File(externalFiles, "sticker_book.json");
        return new JSONObject(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8)).getJSONArray("sticker_packs");
    }

    /**
     * Polls until the first pack lists count stickers. Any exception counts as not ready yet,
     * since the file may be absent or only partly written; the final read then turns a failure
     * into an AssertionError.
     */
    private JSONArray stickersOnceThereAre(int count) {
        waitFor(() -> {
            try {
                return bookPacks().getJSONObject(0).getJSONArray("stickers").length() == count;
            } catch (Exception e) {
                return false;
            }
        });
        try {
            return bookPacks().getJSONObject(0).getJSONArray("stickers");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stickersGoIntoANewPackThenIntoItAgainAndTheBookHandsItToWhatsApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        nameDialog(main, "cats");
        // Creating "cats" from Happy cat writes a pack of 4 entries with image_data_version "2".
        JSONArray stickers = stickersOnceThereAre(4);
        String identifier = bookPacks().getJSONObject(0).getString("identifier");
        assertEquals("cats", bookPacks().getJSONObject(0).getString("name"));
        assertEquals("2", bookPacks().getJSONObject(0).getString("image_data_version"));
        String first = stickers.getJSONObject(0).getString("image_file");
        assertTrue(first.endsWith("_cat1.webp"));
        waitFor(() -> main.getString(R.string.sticker_added_in_sticker_book).equals(latestToast()));

        ListView packs = stickerBookSheet(main).findViewById(R.id.listView);
        assertEquals(1, packs.getAdapter().getCount());
        layOut(packs);
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        // Adding to the existing pack makes 5 entries and raises image_data_version from "2" to
        // "3", one step per addition.
        stickers = stickersOnceThereAre(5);
        assertEquals("3", bookPacks().getJSONObject(0).getString("image_data_version"));
        File packFolder = new File(externalFiles, "StickerBook/" + identifier);
        // The path is relative to the working directory and points at the catalog data the stub
        // server serves, so the bytes can be compared with what the app saved.
        byte[] cat1 = Files.readAllBytes(new File("stubs/catalog/files/stickers/whatsapp/cats/cat1.webp").toPath());
        for (int i = 0; i < 2; i++) {
            assertTrue(java.util.Arrays.equals(cat1, Files.readAllBytes(new File(packFolder, stickers.getJSONObject(i).getString("image_file")).toPath())));
        }
        // The last of the 5 entries is the sticker_empty.webp placeholder, not a downloaded file.
        assertEquals("sticker_empty.webp", stickers.getJSONObject(4).getString("image_file"));
        assertTrue(new File(packFolder, "tray_Tray.png").length() > 0);
        // Clearing the toasts stops the next waitFor from being met by the toast left over from
        // the first pack.
        ShadowToast.reset();
        // A second pack, "dogs", becomes index 1 of sticker_packs, which the whitelist step below
        // reports as added.
        nameDialog(main, "dogs");
        waitFor(() -> main.getString(R.string.sticker_added_in_sticker_book).equals(latestToast()));

        // WhatsApp reads the book's pack through its provider.
        Uri base = Uri.parse("content://" + StickerContentProvider.AUTHORITY);
        // The provider gives one row per sticker of that pack, so the count matches the 5 entries
        // in the JSON.
        try (Cursor cursor = main.getContentResolver().query(Uri.withAppendedPath(base, "stickers/" + identifier), null, null, null, null)) {
            assertEquals(5, cursor.getCount());
        }

        // The book opens on that pack.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // EntryActivity loads the book and then starts the list activity, so the test waits until
        // an intent has been started.
        waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        Intent listIntent = shadowOf(entry).getNextStartedActivity();
        assertEquals(StickerPackListActivity.class.getName(), listIntent.getComponent().getClassName());
        // The controller is kept so the list can be paused and resumed later, after WhatsApp
        // reports a pack.
        ActivityController<StickerPackListActivity> controller = Robolectric.buildActivity(StickerPackListActivity.class, listIntent).setup();
        StickerPackListActivity list = controller.get();
        RecyclerView rows = list.findViewById(R.id.pack_list);
        // Lay out, idle for the adapter's posted updates, then lay out again, so that a view
        // holder exists at position 0.
        layOut(rows);
        shadowOf(Looper.getMainLooper()).idle();
        layOut(rows);
        StickerPackViewHolder row = (StickerPackViewHolder) rows.findViewHolderForAdapterPosition(0);
        assertEquals("cats", row.titleView.getText().toString());
        assertEquals("Example Publisher", row.publisherView.getText().toString());
        assertFalse(row.filesizeView.getText().toString().isEmpty());
        assertTrue(row.imageRowView.getChildCount() > 1);
        // Fresco fills the preview images asynchronously, so the first one is awaited before it is
        // checked.
        waitFor(() -> ((SimpleDraweeView) row.imageRowView.getChildAt(0)).getHierarchy().hasImage());

        row.addButton.performClick();
        Intent whatsApp = shadowOf(list).getNextStartedActivity();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", whatsApp.getAction());
        assertEquals(identifier, whatsApp.getStringExtra("sticker_pack_id"));
        assertEquals(StickerContentProvider.AUTHORITY, whatsApp.getStringExtra("sticker_pack_authority"));
        assertEquals("cats", whatsApp.getStringExtra("sticker_pack_name"));

        // Back from WhatsApp, which now reports the second pack added.
        WhatsAppWhitelist.added = StickerContentProvider.AUTHORITY + "/" + bookPacks().getJSONObject(1).getString("identifier");
        Robolectric.buildContentProvider(WhatsAppWhitelist.class).create("com.whatsapp.provider.sticker_whitelist_check");
        // Pause and resume make the list ask the whitelist again; row 1 then shows the added icon
        // and row 0 keeps the add icon.
        controller.pause().resume();
        waitFor(() -> {
            // Laid out on each poll so the rows are rebound with their new state.
            layOut(rows);
            return addButtonImage(rows, 1) == R.drawable.sticker_3rdparty_added;
        });
        assertEquals(R.drawable.sticker_3rdparty_add, addButtonImage(rows, 0));

        row.container.performClick();
        View shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        // Walks down the first children of the dialog's custom view until it reaches the preview
        // grid.
        while (!(shown instanceof GridView)) {
            shown = ((android.view.ViewGroup) shown).getChildAt(0);
        }
        assertEquals(5, ((GridView) shown).getAdapter().getCount());
    }

    private static int addButtonImage(RecyclerView rows, int position) {
        StickerPackViewHolder row = (StickerPackViewHolder) rows.findViewHolderForAdapterPosition(position);
        // getCreatedFromResId gives the drawable resource the button shows, which is compared with
        // the add and added icons.
        return shadowOf(row.addButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void badNamesAreRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A name of only spaces counts as empty, so the name is trimmed before it is checked.
        AlertDialog dialog = nameDialog(main, "   ");
        assertEquals("Name can't be empty", latestToast());
        EditText input = dialog.findViewById(R.id.input);
        input.setText("cats!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid name", latestToast());
        // new char[129] is filled with '\0', so replacing '\0' gives 129 copies of 'a', one more
        // than the 128 allowed.
        input.setText(new String(new char[129]).replace('\0', 'a'));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Can't exceed 128 characters", latestToast());
        // After each refusal the dialog stays open and no book file is written.
        assertTrue(dialog.isShowing());
        assertFalse(new File(externalFiles, "sticker_book.json").exists());
    }

    @Test
    public void offlineNoPackIsMade() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View sheet = stickerBookSheet(main);
        // The network goes off only after the sheet is open, so the tab's catalog had loaded; the
        // failure is the app's connectivity check when making the pack.
        goOffline();
        sheet.findViewById(R.id.add_new_pack_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("cats");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("No internet connection", latestToast());
        assertFalse(new File(externalFiles, "sticker_book.json").exists());
    }

    @Test
    public void aStickerThatDoesNotComeIsReportedAndTheTrayStays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View sheet = stickerBookSheet(main);
        // Stopping the server after the sheet opens makes the sticker download get no response
        // while the pack itself is still created.
        server.stop();
        sheet.findViewById(R.id.add_new_pack_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("cats");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getString(R.string.no_response_from_server).equals(latestToast()));
        // The pack is written even though the sticker did not come, with 3 entries instead of 4.
        assertEquals(3, bookPacks().getJSONObject(0).getJSONArray("stickers").length());
        File tray = new File(externalFiles, "StickerBook/" + bookPacks().getJSONObject(0).getString("identifier") + "/tray_Tray.png");
        // The tray file is checked only after the dialog has closed, so this proves the tray is
        // kept once the work has finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(tray.length() > 0);
    }

    /**
     * Writes a one-pack book, "full01", of placeholder entries with one emoji each. No image files
     * are created, which the missing-files test relies on.
     */
    private void writeBook(int stickers) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < stickers; i++) {
            list.put(new JSONObject().put("image_file", "sticker_empty.webp").put("emojis", new JSONArray().put("🙂")));
        }
        JSONObject pack = new JSONObject().put("identifier", "full01").put("name", "Full").put("publisher", "Me")
                .put("tray_image_file", "tray_Tray.png").put("image_data_version", "1").put("stickers", list);
        Files.write(new File(externalFiles, "sticker_book.json").toPath(),
                new JSONObject().put("sticker_packs", new JSONArray().put(pack)).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The ListView has no child views until it is laid out, and performItemClick needs the first
     * one.
     */
    private static void tapFirstPack(View sheet) {
        ListView packs = sheet.findViewById(R.id.listView);
        layOut(packs);
        packs.performItemClick(packs.getChildAt(0), 0, 0);
    }

    @Test
    public void aFullPackOrNoNetworkTakesNoSticker() throws Exception {
        // 30 stickers is treated as full, so the tap is refused before any network check.
        writeBook(30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View sheet = stickerBookSheet(main);
        tapFirstPack(sheet);
        assertEquals("Sticker Pack is full", latestToast());

        // 29 leaves room for one more, so the refusal now comes from the connectivity check and
        // the count stays at 29.
        writeBook(29);
        goOffline();
        tapFirstPack(sheet);
        assertEquals("No internet connection", latestToast());
        assertEquals(29, bookPacks().getJSONObject(0).getJSONArray("stickers").length());
    }

    /**
     * Gives null until the snackbar has been added to the activity's views.
     */
    private static String snackbarText(EntryActivity entry) {
        TextView text = entry.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void anEmptyBookSaysSo() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        waitFor(() -> snackbarText(entry) != null);
        assertEquals(entry.getString(R.string.no_packs_in_sticker_book), snackbarText(entry));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.animationView).getVisibility());
    }

    /** Opens the book, which shows the error bar, and answers YES to its cleanup dialog. */
    private static String repairThroughTheCleanupDialog() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        waitFor(() -> snackbarText(entry) != null);
        assertEquals(entry.getString(R.string.error_in_sticker_book), snackbarText(entry));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return latestToast();
    }

    @Test
    public void aBrokenBookIsCleanedUp() throws Exception {
        // Text that is not JSON gives the "corrupted" message, and the file is deleted.
        Files.write(new File(externalFiles, "sticker_book.json").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertEquals("Sticker Book Data got corrupted, please add stickers again", repairThroughTheCleanupDialog());
        assertFalse(new File(externalFiles, "sticker_book.json").exists());
    }

    @Test
    public void aBookWithMissingFilesLosesThatPack() throws Exception {
        // The three sticker files named in the book do not exist, so the pack is dropped; as the
        // book's only pack, this deletes the whole file.
        writeBook(3);
        assertEquals("Sorry, sticker packs with corrupt data are deleted now", repairThroughTheCleanupDialog());
        assertFalse(new File(externalFiles, "sticker_book.json").exists());
    }

    @Test
    public void theValidatorRefusesPacksWhatsAppWouldNotTake() {
        // This StickerPack is the stickerbook package's own class, with a different argument order
        // from the external model used in StickerUtilsTest.
        StickerPack noName = new StickerPack("id1", "", "Me", "tray_Tray.png", null, null, null, null, "1", false, false);
        assertRefused(noName, "id1");
        StickerPack twoStickers = new StickerPack("id2", "Two", "Me", "tray_Tray.png", null, null, null, null, "1", false, false);
        ArrayList<StickerImage> stickers = new ArrayList<>();
        stickers.add(new StickerImage("a.webp", null));
        stickers.add(new StickerImage("b.webp", null));
        twoStickers.setStickers(stickers);
        // With two stickers the refusal message names the pack identifier "id2".
        assertRefused(twoStickers, "id2");
        stickers.add(new StickerImage("c.webp", null));
        // Adding a third sticker changes the refusal to one whose message contains "file".
        assertRefused(twoStickers, "file");
    }

    /**
     * Passes only on an IllegalStateException whose message contains messagePart. Other exceptions
     * propagate to the caller, and a pack that is accepted fails with its identifier.
     */
    private static void assertRefused(StickerPack pack, String messagePart) {
        try {
            StickerPackValidator.verifyStickerPackValidity(RuntimeEnvironment.getApplication(), pack);
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
            return;
        }
        throw new AssertionError("accepted " + pack.identifier);
    }
}

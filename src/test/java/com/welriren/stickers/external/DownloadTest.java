/*
 * Tests the add-to-WhatsApp path end to end against a local catalog server. Each test gets a new
 * server and storage permission, drives MainActivity by clicking row buttons, and checks three
 * things: the intent handed to WhatsApp, the files written under the app's external files folder,
 * and what StickerPackProvider serves back. Other tests cover missing images, no network, no
 * WhatsApp, and a whitelist provider that decides the add button's image. waitFor turning the main
 * looper is what lets downloads and posted results arrive before the asserts.
 */
package com.welriren.stickers.external;

import static com.welriren.stickers.TestSupport.goOffline;
import static com.welriren.stickers.TestSupport.latestToast;
import static com.welriren.stickers.TestSupport.onTab;
import static com.welriren.stickers.TestSupport.rows;
import static com.welriren.stickers.TestSupport.layOut;
import static com.welriren.stickers.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welriren.stickers.R;
import com.welriren.stickers.TestSupport;
import com.welriren.stickers.TestSupport.WhatsAppWhitelist;
import com.welriren.stickers.external.activity.MainActivity;
import com.welriren.stickers.external.helpers.WhitelistChecker;
import com.welriren.stickers.external.provider.StickerPackProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The catalog's own files, read directly so that the downloaded and served copies can be
     * compared byte for byte.
     */
    private static final File CATALOG_FILES = new File("stubs/catalog/files/stickers/whatsapp");
    private CatalogServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server on a free port. startCatalog also rewrites the app's
        // preferences so the app uses that port.
        server = TestSupport.startCatalog();
        // Granted before any activity starts, so the download is not held up by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits until a started activity is recorded, then removes it from the queue, so a later
     * getNextStartedActivity does not see the same intent again.
     */
    private static Intent whatsAppIntent(MainActivity main) {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads the whole stream that the provider serves for uri. The stream is closed afterwards.
     */
    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            return inputStream.readAllBytes();
        }
    }

    @Test
    public void addAPackDownloadsItAndHandsItToWhatsApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default catalog gives four rows, and row 0 is the cats pack, as the identifier check
        // below confirms.
        rows(main, R.id.pack_list, 4).getChildAt(0).findViewById(R.id.addToWhatsApp).performClick();
        Intent intent = whatsAppIntent(main);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("cats", intent.getStringExtra("sticker_pack_id"));
        assertEquals(StickerPackProvider.AUTHORITY, intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Cats", intent.getStringExtra("sticker_pack_name"));

        // Downloads land in <external files dir>/Sticker/<identifier>, and each file, the tray
        // included, must equal the catalog's copy.
        File packFolder = new File(main.getExternalFilesDir(null), "Sticker/cats");
        for (String file : new String[]{"cats_tray.png", "cat1.webp", "cat2.webp", "cat3.webp"}) {
            assertArrayEquals(file, Files.readAllBytes(new File(CATALOG_FILES, "cats/" + file).toPath()),
                    Files.readAllBytes(new File(packFolder, file).toPath()));
        }

        // WhatsApp's side, also after the app starts again.
        Robolectric.buildContentProvider(StickerPackProvider.class).create(StickerPackProvider.AUTHORITY);
        ContentResolver resolver = main.getContentResolver();
        Uri base = Uri.parse("content://" + StickerPackProvider.AUTHORITY);
        // metadata lists only packs that have been downloaded, so there is one row although the
        // catalog has four.
        try (Cursor packs = resolver.query(Uri.withAppendedPath(base, "metadata"), null, null, null, null)) {
            assertEquals(1, packs.getCount());
            packs.moveToFirst();
            assertEquals("cats", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("cats_tray.png", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals(0, packs.getInt(packs.getColumnIndexOrThrow("animated_sticker_pack")));
        }
        // metadata/<identifier> returns only that pack.
        try (Cursor pack = resolver.query(Uri.withAppendedPath(base, "metadata/cats"), null, null, null, null)) {
            assertEquals(1, pack.getCount());
        }
        try (Cursor stickers = resolver.query(Uri.withAppendedPath(base, "stickers/cats"), null, null, null, null)) {
            // The tray is not a sticker, so cats has three rows. The first is cat1.webp with its
            // emoji.
            assertEquals(3, stickers.getCount());
            stickers.moveToFirst();
            assertEquals("cat1.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            assertEquals("😺", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
        }
        // Asset URIs serve both sticker and tray files with the same bytes as the catalog.
        assertArrayEquals(Files.readAllBytes(new File(CATALOG_FILES, "cats/cat2.webp").toPath()),
                read(resolver, Uri.withAppendedPath(base, "stickers_asset/cats/cat2.webp")));
        assertArrayEquals(Files.readAllBytes(new File(CATALOG_FILES, "cats/cats_tray.png").toPath()),
                read(resolver, Uri.withAppendedPath(base, "stickers_asset/cats/cats_tray.png")));
    }

    @Test
    public void addASingleStickerMakesAPackWithTheSamples() throws Exception {
        // Tab 1 lists single stickers, ten rows from the catalog. Clicking row 0 opens a dialog
        // whose add button builds a pack around that sticker.
        MainActivity main = onTab(1);
        rows(main, R.id.recyclerView, 10).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_to_whatsapp_button).performClick();
        Intent intent = whatsAppIntent(main);
        String identifier = intent.getStringExtra("sticker_pack_id");
        // The test does not fix the digits in the identifier, so only its form,
        // catssingle<digits>cat1, is checked.
        assertTrue(identifier, identifier.matches("catssingle\\d+cat1"));
        assertEquals("Single Sticker", intent.getStringExtra("sticker_pack_name"));

        File packFolder = new File(main.getExternalFilesDir(null), "Sticker/" + identifier);
        // The tray is taken from samples/tray_Single.png but saved under the name
        // tray_Default.png.
        assertArrayEquals(Files.readAllBytes(new File(CATALOG_FILES, "samples/tray_Single.png").toPath()),
                Files.readAllBytes(new File(packFolder, "tray_Default.png").toPath()));
        // The pack holds the chosen sticker and the two sample stickers, each saved under its own
        // base name.
        for (String file : new String[]{"cats/cat1.webp", "samples/sticker01.webp", "samples/sticker02.webp"}) {
            assertArrayEquals(Files.readAllBytes(new File(CATALOG_FILES, file).toPath()),
                    Files.readAllBytes(new File(packFolder, new File(file).getName()).toPath()));
        }
    }

    @Test
    public void aPackWhoseImagesDoNotComeIsNotHandedOn() throws Exception {
        // The server restarts on the same port, so the app's saved address still reaches it. It
        // now serves a one-pack catalog whose images were never written by writeCatalog.
        server.stop();
        server = CatalogServer.start(server.getPort(), TestSupport.writeCatalog("[{\"identifier\":\"gone\",\"name\":\"Gone\",\"publisher\":\"P\","
                + "\"trayImageFile\":\"t.png\",\"stickers\":[{\"imageFile\":\"a.webp\",\"emojis\":[\"⭐\"]}]}]", "[]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows(main, R.id.pack_list, 1).getChildAt(0).findViewById(R.id.addToWhatsApp).performClick();
        // A failed download shows the no-response toast, and no intent is started.
        waitFor(() -> main.getString(R.string.no_response_from_server).equals(latestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void addOfflineShowsTheDialogAndDownloadsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView packList = rows(main, R.id.pack_list, 4);
        // The network is removed only after the rows have loaded, so the list is present but the
        // add runs offline.
        goOffline();
        packList.getChildAt(0).findViewById(R.id.addToWhatsApp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is downloaded for cats while offline.
        assertFalse(new File(main.getExternalFilesDir(null), "Sticker/cats").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutWhatsAppTheUserIsTold() {
        // With checkActivities on, startActivity throws when no activity answers the intent, as
        // happens when WhatsApp is absent. The test then waits for the toast that tells the user.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows(main, R.id.pack_list, 4).getChildAt(0).findViewById(R.id.addToWhatsApp).performClick();
        waitFor(() -> "WhatsApp is not installed".equals(latestToast()));
    }

    @Test
    public void packsAreMarkedAddedOnlyWhenWhatsAppSaysSo() {
        // With no provider registered at the whitelist authority, the check returns false.
        assertFalse(WhitelistChecker.isWhitelisted(RuntimeEnvironment.getApplication(), "cats"));
        Robolectric.buildContentProvider(WhatsAppWhitelist.class).create("com.whatsapp.provider.sticker_whitelist_check");
        // A null added value matches no pack, so the check still returns false.
        WhatsAppWhitelist.added = null;
        assertFalse(WhitelistChecker.isWhitelisted(RuntimeEnvironment.getApplication(), "cats"));
        // added must be authority/identifier, the same form that WhatsAppWhitelist builds from the
        // query parameters.
        WhatsAppWhitelist.added = StickerPackProvider.AUTHORITY + "/cats";
        assertTrue(WhitelistChecker.isWhitelisted(RuntimeEnvironment.getApplication(), "cats"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows(main, R.id.pack_list, 4).getChildAt(0).findViewById(R.id.addToWhatsApp).performClick();
        whatsAppIntent(main);
        // A second MainActivity is built as a restart would build it. Once its whitelist check
        // finishes, row 0 must show the added image, while row 1 keeps the add image.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView packList = rows(again, R.id.pack_list, 4);
        waitFor(() -> addButtonImage(packList, 0) == R.drawable.added_to_whatsapp);
        assertEquals(R.drawable.add_to_whatsapp, addButtonImage(packList, 1));
    }

    /**
     * Lays the list out first so the child row exists, then reads the resource id its drawable was
     * created from.
     */
    private static int addButtonImage(RecyclerView packList, int row) {
        layOut(packList);
        ImageView button = packList.getChildAt(row).findViewById(R.id.addToWhatsApp);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}

/*
 * Robolectric tests of the pack details screen, the pack list of one category and the sticker
 * popup's actions, run against the local catalog server. Storage permission is granted before each
 * test, so no permission request appears. Most tests start from MainActivity on a tab, take the
 * intent it starts and build the target activity from that intent. Network faults come from
 * goOffline or from restarting the server on its port with an empty catalog.
 */
package com.welriren.stickers.external;

import static com.welriren.stickers.TestSupport.goOffline;
import static com.welriren.stickers.TestSupport.latestToast;
import static com.welriren.stickers.TestSupport.onTab;
import static com.welriren.stickers.TestSupport.rows;
import static com.welriren.stickers.TestSupport.layOut;
import static com.welriren.stickers.TestSupport.texts;
import static com.welriren.stickers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.welriren.stickers.R;
import com.welriren.stickers.TestSupport;
import com.welriren.stickers.external.activity.MainActivity;
import com.welriren.stickers.external.activity.StickerPackDetailsActivity;
import com.welriren.stickers.external.activity.StickerPackListInCategoryActivity;
import com.welriren.stickers.external.model.StickerPack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class PackScreensTest {
    private CatalogServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startCatalog();
        // Granted up front so that MainActivity's startup does not request it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the first sticker of the stickers tab and returns its popup. */
    private static Dialog popup(MainActivity activity) {
        // The sticker tab is expected to show ten rows; the popup is the latest dialog opened by
        // the tap.
        rows(activity, R.id.recyclerView, 10).getChildAt(0).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void detailsShowTheWholePack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows(main, R.id.pack_list, 4).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The details screen is built from the very intent MainActivity started, so it receives
        // the same pack extra.
        StickerPackDetailsActivity details = Robolectric.buildActivity(StickerPackDetailsActivity.class, intent).setup().get();
        // Laying out the decor view lets texts read the details screen's visible strings.
        layOut(details.getWindow().getDecorView());
        assertTrue(texts(details.findViewById(android.R.id.content)).containsAll(java.util.List.of("Cats", "Pixel Parade")));
        // The grid holds the pack's three stickers, matching the "3 Stickers" label on the list
        // row.
        assertEquals(3, ((GridView) details.findViewById(R.id.sticker_grid)).getAdapter().getCount());
        details.findViewById(R.id.addToWhatsApp).performClick();
        // The add action starts its intent only after background work, so the test waits for it
        // before checking the action and pack id.
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent whatsApp = shadowOf(details).getNextStartedActivity();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", whatsApp.getAction());
        assertEquals("cats", whatsApp.getStringExtra("sticker_pack_id"));
    }

    @Test
    public void detailsOfAnAddedPackShowTheAddedState() {
        // A hand-built pack with an empty sticker list, marked whitelisted, stands for one already
        // added, so the add button is gone and the added text is shown.
        StickerPack pack = new StickerPack("cats", "Cats", "Pixel Parade", "cats_tray.png", null, null, null, null, false, "1", false);
        pack.setStickers(new java.util.ArrayList<>());
        pack.setWhitelisted(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerPackDetailsActivity.class).putExtra("stickerPack", pack);
        StickerPackDetailsActivity details = Robolectric.buildActivity(StickerPackDetailsActivity.class, intent).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.addToWhatsApp).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.already_added_text).getVisibility());
    }

    @Test
    public void aCategoryListsExactlyItsPacks() {
        MainActivity main = onTab(2);
        // The first category row is Animals, which opens its pack list.
        rows(main, R.id.recyclerView, 2).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        StickerPackListInCategoryActivity category = Robolectric.buildActivity(StickerPackListInCategoryActivity.class, intent).setup().get();
        assertEquals("Animals", category.getSupportActionBar().getTitle());
        RecyclerView packs = rows(category, R.id.pack_list, 2);
        // Exactly two packs, Cats then Dogs, are listed, and tapping the second opens the dogs
        // pack.
        assertEquals("Cats", texts(packs.getChildAt(0)).get(0));
        assertEquals("Dogs", texts(packs.getChildAt(1)).get(0));

        packs.getChildAt(1).performClick();
        assertEquals("dogs", ((StickerPack) shadowOf(category).getNextStartedActivity().getParcelableExtra("stickerPack")).getIdentifier());
    }

    @Test
    public void aCategoryOfflineSaysSo() {
        goOffline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = new Intent(main, StickerPackListInCategoryActivity.class);
        // Builds the StickerGroup extra through its CREATOR from a Parcel holding three strings;
        // setDataPosition(0) rewinds the Parcel so reading starts at the first string.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeString("Animals");
        parcel.writeString("animals");
        parcel.writeString("animals.png");
        parcel.setDataPosition(0);
        intent.putExtra("GROUP", com.welriren.stickers.external.model.StickerGroup.CREATOR.createFromParcel(parcel));
        Robolectric.buildActivity(StickerPackListInCategoryActivity.class, intent).setup();
        // No wait is needed: the offline toast is already shown once setup returns.
        assertEquals("No internet connection", latestToast());
    }

    @Test
    public void popupViewPackOpensItsDetails() {
        MainActivity main = onTab(1);
        popup(main).findViewById(R.id.view_sticker_pack).performClick();
        // peek waits without consuming the intent, so getNextStartedActivity can still return it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(StickerPackDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("cats", ((StickerPack) details.getParcelableExtra("stickerPack")).getIdentifier());
    }

    @Test
    public void popupViewPackOfAPackGoneFromTheCatalogSaysSo() throws Exception {
        MainActivity main = onTab(1);
        Dialog dialog = popup(main);
        // The catalog is replaced after the popup is open, so the lookup finds no pack and the
        // not-available toast is shown.
        server.stop();
        server = CatalogServer.start(server.getPort(), TestSupport.writeCatalog("[]", "[]"));
        dialog.findViewById(R.id.view_sticker_pack).performClick();
        String message = main.getString(R.string.sticker_pack_not_available);
        waitFor(() -> message.equals(latestToast()));
    }

    @Test
    public void popupAddToWhatsAppOfflineShowsTheDialog() {
        MainActivity main = onTab(1);
        Dialog popup = popup(main);
        // Going offline after the popup is open makes the add button show an AlertDialog instead
        // of starting WhatsApp.
        goOffline();
        popup.findViewById(R.id.add_to_whatsapp_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Idling first runs any posted work, so the null check proves no activity was started at
        // all.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void popupAddToStickerBookOpensTheSheet() {
        MainActivity main = onTab(1);
        popup(main).findViewById(R.id.add_to_sticker_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sticker book sheet is found by the tag it was added with.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("StickerBookBottomDialog"));
    }
}

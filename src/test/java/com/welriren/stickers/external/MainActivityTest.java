package com.welriren.stickers.external;

import static com.welriren.stickers.TestSupport.goOffline;
import static com.welriren.stickers.TestSupport.latestToast;
import static com.welriren.stickers.TestSupport.onTab;
import static com.welriren.stickers.TestSupport.rows;
import static com.welriren.stickers.TestSupport.pullToRefresh;
import static com.welriren.stickers.TestSupport.scrollToEnd;
import static com.welriren.stickers.TestSupport.texts;
import static com.welriren.stickers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.welriren.stickers.R;
import com.welriren.stickers.TestSupport;
import com.welriren.stickers.external.activity.MainActivity;
import com.welriren.stickers.external.activity.StickerPackDetailsActivity;
import com.welriren.stickers.external.fragment.ActionBottomSheetFragment;
import com.welriren.stickers.external.fragment.StickerListFragment;
import com.welriren.stickers.external.model.StickerPack;
import com.welriren.stickers.stickerbook.EntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CatalogServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startCatalog();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startsOnNewestPacksAndAsksForStorage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welriren.stickers");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertNotNull(navigation.getMenu().findItem(R.id.navigation_stickerbook));
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        RecyclerView packList = rows(activity, R.id.pack_list, 4);
        View cats = packList.getChildAt(0);
        assertEquals("[Cats, Pixel Parade,  · , 3 Stickers]", texts(cats).toString());
        assertEquals(View.INVISIBLE, cats.findViewById(R.id.sticker_pack_animation_indicator).getVisibility());
        assertEquals(View.VISIBLE, packList.getChildAt(3).findViewById(R.id.sticker_pack_animation_indicator).getVisibility());
    }

    @Test
    public void theStorageAnswerIsToldToTheUser() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welriren.stickers");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted", latestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", latestToast());
    }

    @Test
    public void packsPageAtTheEndAndRefreshFromTheFirstPage() throws Exception {
        server.stop();
        StringBuilder packs = new StringBuilder("[");
        for (int i = 0; i < 12; i++) {
            packs.append(i == 0 ? "" : ",").append("{\"identifier\":\"p").append(i).append("\",\"name\":\"Pack ").append(i)
                    .append("\",\"publisher\":\"P\",\"trayImageFile\":\"t.png\",\"stickers\":[]}");
        }
        File catalog = TestSupport.writeCatalog(packs + "]", "[]");
        server = CatalogServer.start(server.getPort(), catalog);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView packList = rows(activity, R.id.pack_list, 10);

        scrollToEnd(packList);
        waitFor(() -> packList.getAdapter().getItemCount() == 12);

        pullToRefresh(activity.findViewById(R.id.swipeContainer));
        waitFor(() -> packList.getAdapter().getItemCount() == 10);
    }

    @Test
    public void offlineShowsTheMessageAndAsksNothing() {
        goOffline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("No internet connection", latestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.pack_list)).getAdapter().getItemCount());
    }

    @Test
    public void aServerThatDoesNotAnswerIsReported() {
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        String message = RuntimeEnvironment.getApplication().getString(R.string.no_response_from_server);
        waitFor(() -> message.equals(latestToast()));
    }

    @Test
    public void allStickersShowInTwoColumnsPageByPage() throws Exception {
        MainActivity activity = onTab(1);
        RecyclerView grid = rows(activity, R.id.recyclerView, 10);
        assertEquals(2, ((androidx.recyclerview.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        grid.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_sticker_pack).performClick();
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);

        scrollToEnd(grid);
        waitFor(() -> grid.getAdapter().getItemCount() == 13);
        scrollToEnd(grid);
        assertEquals(View.GONE, activity.findViewById(R.id.pro_bar).getVisibility());
    }

    @Test
    public void categoriesAreSortedByTitle() {
        RecyclerView groups = rows(onTab(2), R.id.recyclerView, 2);
        assertEquals("[Animals]", texts(groups.getChildAt(0)).toString());
        assertEquals("[Food]", texts(groups.getChildAt(1)).toString());
    }

    private static void search(MainActivity activity, String query) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void searchShowsMatchingPacks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(activity, "kitten");
        RecyclerView packList = rows(activity, R.id.pack_list, 1);
        assertTrue(texts(packList.getChildAt(0)).contains("Cats"));
    }

    @Test
    public void aWordWithNoPackLeadsToItsStickers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(activity, "banana");
        View empty = activity.findViewById(R.id.ln_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        empty.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        assertTrue(shown instanceof StickerListFragment);
        rows(activity, R.id.recyclerView, 1);
    }

    @Test
    public void subscribeOpensTheStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_subscribe);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ActionBottomSheetFragment sheet = (ActionBottomSheetFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ActionBottomSheetFragment.TAG);
        sheet.getView().findViewById(R.id.btn_subcribe).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.welriren.stickers", store.getDataString());
    }

    @Test
    public void stickerBookItemOpensTheBook() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_stickerbook);
        assertEquals(EntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingAPackShowsAnAdUnlessPremium() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView packList = rows(activity, R.id.pack_list, 4);
        ShadowLog.clear();
        packList.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickerPackDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("cats", ((StickerPack) details.getParcelableExtra("stickerPack")).getIdentifier());
        assertTrue(adShown());

        activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("is_premium_user", true).commit();
        ShadowLog.clear();
        packList.getChildAt(1).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(adShown());
    }

    private static boolean adShown() {
        return ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(log -> log.msg.startsWith("ad shown"));
    }
}

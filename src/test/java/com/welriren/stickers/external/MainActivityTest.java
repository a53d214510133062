/*
 * Robolectric tests that drive MainActivity against a local catalog HTTP server, which startServer
 * starts before each test and stopServer stops after it. They cover the launch screen, paging at
 * the end of the pack, sticker and category lists, pull-to-refresh, and search. They also cover
 * the toasts for offline, silent or failing servers, and navigation to other screens. To change
 * the data or make it fail, a test stops the server and starts a new one on the same port, so the
 * activity keeps using the same address. Background loads are awaited with waitFor and a
 * condition, and posted UI work is run by idling the main looper.
 */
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import catalog.CatalogServer;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reassigned whenever a test or helper restarts the server, so that stopServer stops whichever
     * instance is running at the end.
     */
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
        // Resolves the app's launcher intent from the package manager, which proves that
        // MainActivity is the entry point and gives the later build the same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welriren.stickers");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertNotNull(navigation.getMenu().findItem(R.id.navigation_stickerbook));
        // Setup alone must have requested storage access, and WRITE_EXTERNAL_STORAGE must be the
        // first entry of the latest request.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Four pack rows are expected from the default catalog; the first row's texts join as
        // name, publisher, a separator and the sticker count.
        RecyclerView packList = rows(activity, R.id.pack_list, 4);
        View cats = packList.getChildAt(0);
        assertEquals("[Cats, Pixel Parade,  · , 3 Stickers]", texts(cats).toString());
        // The animation indicator is hidden for the Cats row and visible on the fourth row, so it
        // follows each pack's own data rather than being fixed.
        assertEquals(View.INVISIBLE, cats.findViewById(R.id.sticker_pack_animation_indicator).getVisibility());
        assertEquals(View.VISIBLE, packList.getChildAt(3).findViewById(R.id.sticker_pack_animation_indicator).getVisibility());
    }

    @Test
    public void theStorageAnswerIsToldToTheUser() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welriren.stickers");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Replays the answer with the request code and permissions the activity itself used, so
        // its own result handler runs; a grant and then a denial each produce their own toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted", latestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", latestToast());
    }

    /** Twelve packs named "Pack <i>", each with two stickers titled "Star", served in place of the catalog. */
    private File twelvePacks() throws Exception {
        // The default server must be stopped first, because its port is reused below.
        server.stop();
        StringBuilder packs = new StringBuilder("[");
        for (int i = 0; i < 12; i++) {
            // The comma is skipped only for i == 0 so the JSON array stays valid; identifiers run
            // p0 to p11 and names Pack 0 to Pack 11.
            packs.append(i == 0 ? "" : ",").append("{\"identifier\":\"p").append(i).append("\",\"name\":\"Pack ").append(i)
                    .append("\",\"publisher\":\"P\",\"trayImageFile\":\"t.png\",\"stickers\":[")
                    .append("{\"imageFile\":\"a.webp\",\"emojis\":[\"⭐\"],\"title\":\"Star\"},")
                    .append("{\"imageFile\":\"b.webp\",\"emojis\":[\"⭐\"],\"title\":\"Star\"}]}");
        }
        // The second argument is the category list, empty here; the same two-argument form is used
        // with groups in the categories test.
        File catalog = TestSupport.writeCatalog(packs + "]", "[]");
        // Restarting on the old port keeps the address the app already knows; the file is returned
        // so tests can restart later with the same data.
        server = CatalogServer.start(server.getPort(), catalog);
        return catalog;
    }

    private static String noResponse() {
        // Read from the app's resources at call time, so comparisons always match the wording the
        // app shows.
        return RuntimeEnvironment.getApplication().getString(R.string.no_response_from_server);
    }

    /**
     * Scrolls to the end while the server is down, which is reported, then again once it is back,
     * as often as a user would until the page comes.
     */
    private void scrollPastAFailure(RecyclerView list, File catalog, int count) throws Exception {
        // With the server down, the next page request fails.
        server.stop();
        // Clears earlier toasts so that an old no-response toast cannot satisfy the wait below.
        ShadowToast.reset();
        scrollToEnd(list);
        waitFor(() -> noResponse().equals(latestToast()));
        server = CatalogServer.start(server.getPort(), catalog);
        // Scrolls again on every poll, because a failed page is only requested again on a new
        // scroll; the wait ends when the adapter holds count items, for example 10 growing to 12.
        waitFor(() -> {
            scrollToEnd(list);
            return list.getAdapter().getItemCount() == count;
        });
    }

    @Test
    public void packsPageAtTheEndAndRefreshFromTheFirstPage() throws Exception {
        twelvePacks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With twelve packs, the first page holds ten, so one scroll to the end must bring in the
        // last two.
        RecyclerView packList = rows(activity, R.id.pack_list, 10);

        scrollToEnd(packList);
        waitFor(() -> packList.getAdapter().getItemCount() == 12);

        // A refresh starts again from the first page, so the count falls back from 12 to 10
        // instead of staying at 12.
        pullToRefresh(activity.findViewById(R.id.swipeContainer));
        waitFor(() -> packList.getAdapter().getItemCount() == 10);
    }

    @Test
    public void offlineShowsTheMessageAndAsksNothing() throws Exception {
        goOffline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the posted startup work, so the offline toast exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("No internet connection", latestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.pack_list)).getAdapter().getItemCount());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // Refreshing is set first, so the final assert shows that the offline refresh handler
        // turned the spinner off, not that it was never on.
        swipe.setRefreshing(true);
        pullToRefresh(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aServerThatDoesNotAnswerIsReported() {
        // Stopping before the activity is built makes its very first load fail.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> noResponse().equals(latestToast()));
    }

    @Test
    public void anErrorStatusIsReportedOnEveryScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "banana" matches no pack, which brings up the empty view that the later click uses.
        search(activity, "banana");
        View empty = activity.findViewById(R.id.ln_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // From here on, every request gets an error status instead of catalog data.
        HttpServer notFound = TestSupport.notFoundInstead(server);
        empty.performClick();
        waitFor(() -> noResponse().equals(latestToast()));
        // Visits tabs 0, 2 and 1 in turn, resetting toasts each time so each tab's own failed load
        // must produce a fresh message.
        for (int tab : new int[]{0, 2, 1}) {
            ShadowToast.reset();
            ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
            waitFor(() -> noResponse().equals(latestToast()));
        }
        ShadowToast.reset();
        search(activity, "kitten");
        waitFor(() -> noResponse().equals(latestToast()));
        // The not-found server is not the server field, so stopServer would not stop it; it is
        // stopped here with no delay.
        notFound.stop(0);
    }

    /** Taps the first sticker of the grid and, in its popup, "View sticker pack". */
    private static void viewStickerPack(RecyclerView grid) {
        grid.getChildAt(0).performClick();
        // The popup is the latest dialog opened by the tap on the sticker.
        ShadowDialog.getLatestDialog().findViewById(R.id.view_sticker_pack).performClick();
    }

    /** Looks up the first sticker's pack on a server in trouble: told while the screen is there, and no crash once it is gone. */
    private void failedLookUps(ActivityController<MainActivity> controller, RecyclerView grid) throws Exception {
        HttpServer notFound = TestSupport.notFoundInstead(server);
        ShadowToast.reset();
        viewStickerPack(grid);
        // The first lookup fails while the activity is alive and must be reported.
        waitFor(() -> noResponse().equals(latestToast()));
        // The second lookup is left pending while the activity is paused, stopped and destroyed.
        // The test then passes only if settle lets that answer arrive without throwing.
        viewStickerPack(grid);
        controller.pause().stop().destroy();
        TestSupport.settle();
        notFound.stop(0);
    }

    @Test
    public void allStickersShowInTwoColumnsPageByPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView grid = rows(activity, R.id.recyclerView, 10);
        assertEquals(2, ((androidx.recyclerview.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        viewStickerPack(grid);
        // With the server healthy, viewing the first sticker's pack starts another activity.
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);

        // Pages past a failure with the catalog read from stubs/catalog; 13 stickers are expected
        // once the second page arrives.
        scrollPastAFailure(grid, new File("stubs/catalog"), 13);
        // A further scroll with everything loaded must leave the progress bar gone.
        scrollToEnd(grid);
        assertEquals(View.GONE, activity.findViewById(R.id.pro_bar).getVisibility());
        failedLookUps(controller, grid);
    }

    @Test
    public void categoriesAreSortedByTitleAndPageAtTheEnd() throws Exception {
        // Tab 2 lists categories, sorted by title, so Animals comes before Food.
        RecyclerView groups = rows(onTab(2), R.id.recyclerView, 2);
        assertEquals("[Animals]", texts(groups.getChildAt(0)).toString());
        assertEquals("[Food]", texts(groups.getChildAt(1)).toString());

        server.stop();
        StringBuilder many = new StringBuilder("[");
        for (int i = 0; i < 25; i++) {
            // Builds 25 groups with titles Group 0 to Group 24 and identifiers g0 to g24; the pack
            // list is empty.
            many.append(i == 0 ? "" : ",").append("{\"title\":\"Group ").append(i).append("\",\"group_identifier\":\"g").append(i).append("\"}");
        }
        server = CatalogServer.start(server.getPort(), TestSupport.writeCatalog("[]", many + "]"));
        // The first category page shows 20 rows, and the end scroll loads the other 5 to reach 25.
        RecyclerView more = rows(onTab(2), R.id.recyclerView, 20);
        scrollToEnd(more);
        waitFor(() -> more.getAdapter().getItemCount() == 25);
    }

    private static void search(MainActivity activity, String query) {
        // A fresh MenuBuilder plus onCreateOptionsMenu gives the activity's real SearchView
        // without any toolbar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void searchShowsMatchingPacksAlsoAfterTheScreenTurns() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        search(controller.get(), "kitten");
        RecyclerView packList = rows(controller.get(), R.id.pack_list, 1);
        assertTrue(texts(packList.getChildAt(0)).contains("Cats"));
        // Recreating the activity is like turning the screen, and the matching Cats row must still
        // be shown afterwards.
        controller.recreate();
        assertTrue(texts(rows(controller.get(), R.id.pack_list, 1).getChildAt(0)).contains("Cats"));
    }

    @Test
    public void searchesAskAgainForAPageThatFailed() throws Exception {
        File catalog = twelvePacks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "pack" matches all twelve pack names; ten come on the first page and twelve after the
        // failed page is asked for again.
        search(activity, "pack");
        scrollPastAFailure(rows(activity, R.id.pack_list, 10), catalog, 12);
        // "star" matches no pack name, so the empty view appears, and tapping it searches stickers
        // instead. Each of the twelve packs has two "Star" stickers, so 24 are expected, 20 on the
        // first page.
        search(activity, "star");
        View empty = activity.findViewById(R.id.ln_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        empty.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        scrollPastAFailure(rows(activity, R.id.recyclerView, 20), catalog, 24);
    }

    @Test
    public void aWordWithNoPackLeadsToItsStickers() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        search(activity, "banana");
        View empty = activity.findViewById(R.id.ln_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // Tapping the empty view moves to tab 1 and puts a StickerListFragment in the container.
        empty.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        assertTrue(shown instanceof StickerListFragment);
        rows(activity, R.id.recyclerView, 1);
        // After recreation, the pack lookups run against the recreated activity's grid.
        controller.recreate();
        failedLookUps(controller, rows(controller.get(), R.id.recyclerView, 1));
    }

    @Test
    public void subscribeOpensTheStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The subscribe item opens a bottom sheet, looked up by its TAG; its button starts the
        // store intent checked below.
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
        // Clearing the log makes adShown see only what this tap logs.
        ShadowLog.clear();
        packList.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickerPackDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("cats", ((StickerPack) details.getParcelableExtra("stickerPack")).getIdentifier());
        assertTrue(adShown());

        // commit writes the premium flag synchronously, so the next tap already reads it and must
        // open the pack without an ad.
        activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("is_premium_user", true).commit();
        ShadowLog.clear();
        packList.getChildAt(1).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(adShown());
    }

    private static boolean adShown() {
        // An ad counts as shown only through an InterstitialAd-tagged log line beginning "ad
        // shown".
        return ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(log -> log.msg.startsWith("ad shown"));
    }
}

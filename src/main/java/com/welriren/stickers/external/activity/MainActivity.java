/*
 * Runs the home screen. Tab selections swap a fresh fragment into the container, and a submitted
 * search pushes a results fragment onto the back stack. The bottom bar's stickerbook item opens a
 * separate activity, and the toolbar's subscribe item opens a bottom sheet whose click leads to
 * the store page. On creation it asks for storage permission if that is missing, then passes the
 * permission result on to every fragment it holds. The two nested interfaces are contracts that
 * helper classes implement.
 */
package com.welriren.stickers.external.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.welriren.stickers.R;
import com.welriren.stickers.external.fragment.ActionBottomSheetFragment;
import com.welriren.stickers.external.fragment.CategoryFragment;
import com.welriren.stickers.external.fragment.SearchStickerPackFragment;
import com.welriren.stickers.external.fragment.StickerListFragment2;
import com.welriren.stickers.external.fragment.StickerPackListFragment;
import com.welriren.stickers.external.helpers.PlayStoreLauncher;
import com.welriren.stickers.external.helpers.StoragePermissionHelper;
import com.welriren.stickers.stickerbook.EntryActivity;

/**
 * Home screen: tab 0 lists the newest packs, tab 1 all stickers, tab 2 the categories, each shown in
 * R.id.container_layout.
 */
public class MainActivity extends BaseActivity implements ActionBottomSheetFragment.ItemClickListener {

    /**
     * Callers reach it through ConnectionChecker, whose connectionCheck field the details and
     * category screens query before loading.
     */
    public interface ConnectionCheck {
        boolean isConnected();
    }

    /**
     * StoragePermissionHelper exposes one as its storagePermission field; check first, then
     * request, as onCreate does.
     */
    public interface StoragePermission {
        boolean checkStoragePermission();

        void requestStoragePermission();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting also replaces the container, so tapping the current tab builds a new
            // fragment, e.g. to leave search results.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });
        // Only on first creation: after recreation the fragment manager restores the fragment that
        // was in the container, and replacing it would throw that state away.
        if (savedInstanceState == null) {
            showTab(0);
        }

        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(item -> {
            // Returning false leaves the stickerbook item unselected while its activity opens;
            // other items are only marked selected.
            if (item.getItemId() == R.id.navigation_stickerbook) {
                startActivity(new Intent(this, EntryActivity.class));
                return false;
            }
            return true;
        });

        StoragePermissionHelper storagePermissionHelper = new StoragePermissionHelper(this);
        if (!storagePermissionHelper.storagePermission.checkStoragePermission()) {
            storagePermissionHelper.storagePermission.requestStoragePermission();
        }
    }

    /**
     * Any position other than 1 or 2, including 0, shows the pack list; each call builds a new
     * fragment and adds nothing to the back stack.
     */
    private void showTab(int position) {
        Fragment fragment;
        if (position == 1) {
            fragment = StickerListFragment2.newInstance();
        } else if (position == 2) {
            fragment = CategoryFragment.newInstance();
        } else {
            fragment = StickerPackListFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container_layout, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The back stack entry lets Back return to the fragment shown before the search;
                // clearing focus then closes the keyboard.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container_layout, SearchStickerPackFragment.newInstance(query))
                        .addToBackStack(SearchStickerPackFragment.SEARCH_STICKER_PACK_FRAGMENT)
                        .commit();
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; only a submitted query searches.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_subscribe) {
            // This activity implements the sheet's ItemClickListener, so the sheet's click is
            // answered by onItemClick below.
            ActionBottomSheetFragment.newInstance().show(getSupportFragmentManager(), ActionBottomSheetFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The storage request goes out from this activity; its fragments tell the user the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment gets the result, not just the one that asked, so each must check
        // requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Subscribe in the sheet opens the app's store page; the store decides, nothing here grants
     * premium.
     */
    @Override
    public void onItemClick() {
        new PlayStoreLauncher(this).launchPlayStore();
    }
}

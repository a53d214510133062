/*
 * Loads a group's packs from the catalog API ten at a time and appends each page to one list
 * behind a RecyclerView adapter. The first page loads on creation when the device is online; later
 * pages load when the user stops scrolling at the bottom. Three fields, shared by the scroll
 * listener and the callbacks, decide whether another page is requested. The callbacks run on the
 * main thread, so the listener and the callbacks touch these fields on one thread.
 */
package com.welriren.stickers.external.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welriren.stickers.R;
import com.welriren.stickers.common.StickerApplication;
import com.welriren.stickers.external.adapter.StickerPackListAdapter;
import com.welriren.stickers.external.fragment.StickerPackListFragment;
import com.welriren.stickers.external.helpers.ConnectionChecker;
import com.welriren.stickers.external.model.StickerGroup;
import com.welriren.stickers.external.model.StickerPack;
import com.welriren.stickers.external.model.StickerPacksResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The packs of one group, started with the extra "GROUP", loaded page by page as the list is
 * scrolled to its end.
 */
public class StickerPackListInCategoryActivity extends BaseActivity {
    private static final int PAGE_SIZE = 10;
    private final List<StickerPack> stickerPackList = new ArrayList<>();
    private StickerPackListAdapter packAdapter;
    private StickerGroup group;
    private ProgressBar proBar;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Starts at 1 so that, with mCurrentPage 0, the check 0 < 1 - 1 fails and no next page is
     * asked for until the server reports the real count.
     */
    private int mTotalPages = 1;
    /**
     * Zero-based index of the last page that arrived.
     */
    private int mCurrentPage = 0;
    /**
     * True while a request is out, so scroll events in that time start no second one.
     */
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sticker_pack_list);
        // The starter must put a StickerGroup under "GROUP"; its title and group identifier are
        // used.
        group = getIntent().getParcelableExtra("GROUP");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(group.getTitle());
        }
        proBar = findViewById(R.id.pro_bar);
        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(() -> swipeContainer.setRefreshing(false));
        RecyclerView packListView = findViewById(R.id.pack_list);
        packListView.setLayoutManager(new LinearLayoutManager(this));
        packListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // A tap opens the details screen with the pack under "stickerPack", the key that screen
        // reads.
        packAdapter = new StickerPackListAdapter(this, stickerPackList, pack -> {
            Intent intent = new Intent(this, StickerPackDetailsActivity.class);
            intent.putExtra("stickerPack", pack);
            startActivity(intent);
        });
        packListView.setAdapter(packAdapter);
        packListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) being false means the bottom is reached. E.g. with 3
                // pages and page 1 loaded, 1 < 2, so page 2 loads; after that, 2 < 2 fails and
                // paging stops.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE
                        && mCurrentPage < mTotalPages - 1 && !mLoading) {
                    proBar.setVisibility(View.VISIBLE);
                    showPackList(mCurrentPage + 1);
                }
            }
        });

        // Offline, only a toast shows and no page is requested, so the list stays empty.
        if (!new ConnectionChecker(this).connectionCheck.isConnected()) {
            Toast.makeText(this, StickerPackListFragment.NO_INTERNET_CONNECTION, Toast.LENGTH_LONG).show();
        } else {
            swipeContainer.setRefreshing(true);
            showPackList(0);
        }
    }

    private void showPackList(final int page) {
        mLoading = true;
        StickerApplication.getInstance().getStickerApi()
                .getStickerPacksByGroup(page, PAGE_SIZE, group.getGroup_identifier())
                .enqueue(new Callback<StickerPacksResponse>() {
                    @Override
                    public void onResponse(Call<StickerPacksResponse> call, Response<StickerPacksResponse> response) {
                        StickerPacksResponse stickerPacksResponse = response.body();
                        mTotalPages = stickerPacksResponse.page.totalPages;
                        // The page index advances only after its page has arrived.
                        mCurrentPage = page;
                        // Pages are appended, not replaced; since only one request runs at a time,
                        // they arrive in page order.
                        stickerPackList.addAll(stickerPacksResponse._embedded.newstickerpacks);
                        packAdapter.notifyDataSetChanged();
                        swipeContainer.setRefreshing(false);
                        proBar.setVisibility(View.GONE);
                        mLoading = false;
                    }

                    @Override
                    public void onFailure(Call<StickerPacksResponse> call, Throwable t) {
                        swipeContainer.setRefreshing(false);
                        proBar.setVisibility(View.GONE);
                        // No toast once the activity is finishing.
                        if (!isFinishing()) {
                            Toast.makeText(StickerPackListInCategoryActivity.this, R.string.no_response_from_server, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}

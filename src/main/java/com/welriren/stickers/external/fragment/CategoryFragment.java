/*
 * Lists sticker categories in a vertical list, loading them from the sticker API one page at a
 * time and appending each page as the user reaches the bottom. onCreateView builds the list,
 * adapter and pull-to-refresh, then requests page 0. The scroll listener requests each later page.
 * mCurrentPage, mTotalPages and mLoading are shared between the scroll listener and the network
 * callbacks, and together they allow only one page load at a time.
 */
package com.welriren.stickers.external.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welriren.stickers.R;
import com.welriren.stickers.common.StickerApplication;
import com.welriren.stickers.external.adapter.GroupAdapter;
import com.welriren.stickers.external.model.StickerGroup;
import com.welriren.stickers.external.model.StickerGroupsResponse;

import java.util.ArrayList;
import java.util.List;

import api.StickerEngine;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class CategoryFragment extends Fragment {
    /**
     * Starts at 1 so that, before any response arrives, the scroll listener's check (0 < 1 - 1) is
     * false and no next page is requested.
     */
    private int mTotalPages = 1;
    private RecyclerView recyclerView;
    private GroupAdapter categoryListAdapter;
    private StickerEngine stickerEngine;
    private ProgressBar proBar;
    private List<StickerGroup> groups;
    /**
     * Index of the last page loaded. Pages are zero-based, so with mTotalPages of 3 the last page
     * fetched is 2.
     */
    private int mCurrentPage = 0;
    /**
     * True while a request is in flight. It is set in showCategoryList and cleared in both
     * callbacks, which stops the scroll listener from firing a second request for the same page.
     */
    private boolean mLoading = false;
    SwipeRefreshLayout swipeContainer;

    public CategoryFragment() {
    }

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    private void onScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The next page is requested only when the list cannot scroll further down,
                // scrolling has stopped, another page exists and no load is running. For example,
                // after page 1 of 3 loads, 1 < 2 holds and page 2 is requested. After page 2
                // loads, 2 < 2 fails and paging stops.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && mCurrentPage < mTotalPages - 1 && !mLoading) {
                    recyclerView.scrollToPosition(groups.size() - 1);
                    proBar.setVisibility(View.VISIBLE);
                    showCategoryList(mCurrentPage + 1, 20, "title");
                }

            }
        });
    }

    private void setUpPullToRefresh(View view) {
        this.swipeContainer = view.findViewById(R.id.swipeContainer);
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // A pull only hides the spinner; the categories are not fetched again.
                swipeContainer.setRefreshing(false);
            }
        });
        this.swipeContainer.setColorSchemeResources(R.color.app_color);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        this.proBar = view.findViewById(R.id.pro_bar);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL);
        this.recyclerView.addItemDecoration(dividerItemDecoration);
        this.groups = new ArrayList<>();
        this.categoryListAdapter = new GroupAdapter(this.getActivity(), this.groups);
        this.recyclerView.setAdapter(this.categoryListAdapter);
        // This must come before showCategoryList, which calls setRefreshing on swipeContainer.
        this.setUpPullToRefresh(view);
        this.stickerEngine = StickerApplication.getInstance().getStickerApi();
        this.showCategoryList(0, 20, "title");
        this.onScrollListener();
        return view;
    }

    protected void showCategoryList(final int page, int pageSize, String sortKey) {
        swipeContainer.setRefreshing(true);

        mLoading = true;

        stickerEngine.getCategories(page, pageSize, sortKey).enqueue(new Callback<StickerGroupsResponse>() {
            public void onFailure(Call<StickerGroupsResponse> call, Throwable t) {
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                mLoading = false;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), R.string.no_response_from_server, Toast.LENGTH_LONG).show();
                }

            }

            public void onResponse(Call<StickerGroupsResponse> call, Response<StickerGroupsResponse> response) {
                StickerGroupsResponse stickerGroupsResponse = response.body();
                // An error status has no body and is reported as a failure.
                if (stickerGroupsResponse == null) {
                    // Routing through onFailure hides both progress indicators, clears mLoading
                    // and shows the no-response toast, as a network error would.
                    onFailure(call, new HttpException(response));
                    return;
                }

                // The counters move only on success, so a page that failed is requested again on
                // the next scroll to the bottom.
                mCurrentPage = page;
                mTotalPages = stickerGroupsResponse.page.totalPages;

                // The first page's list replaces the empty one, and later pages are appended to
                // it. Because the list object can change, the adapter is handed the current list
                // before it is refreshed.
                if (groups.isEmpty()) {
                    groups = stickerGroupsResponse._embedded.groups;
                } else {
                    groups.addAll(stickerGroupsResponse._embedded.groups);
                }

                categoryListAdapter.setStickerPackList(groups);
                categoryListAdapter.notifyDataSetChanged();
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                mLoading = false;

            }
        });
    }
}

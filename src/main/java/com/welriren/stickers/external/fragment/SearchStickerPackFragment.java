/*
 * Shows a paged list of sticker packs that match a keyword, fetched from the sticker API. Tapping
 * a pack opens its details screen and may then show an interstitial ad. onCreateView wires the
 * views and requests page 0. Each response is merged into stickerPackList, and
 * WhiteListCheckAsyncTask then sets each pack's whitelisted flag and hands the list to the
 * adapter. Scrolling to the bottom while idle requests the next page. The scroll listener, the
 * network callback and the background task all share mLoading, mCurrentPage and mTotalPages to
 * gate those requests. An empty result shows a panel that switches to the second tab and to a
 * StickerListFragment for the same keyword.
 */
package com.welriren.stickers.external.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welriren.stickers.R;
import com.welriren.stickers.common.StickerApplication;
import com.welriren.stickers.external.activity.StickerPackDetailsActivity;
import com.welriren.stickers.external.adapter.StickerPackListAdapter;
import com.welriren.stickers.external.helpers.ConnectionChecker;
import com.welriren.stickers.external.helpers.StickerUtils;
import com.welriren.stickers.external.helpers.WhitelistChecker;
import com.welriren.stickers.external.model.StickerPack;
import com.welriren.stickers.external.model.StickerPacksResponse;

import api.StickerEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SearchStickerPackFragment extends Fragment {
    public static final String SEARCH_STICKER_PACK_FRAGMENT = "SearchSPfragment";
    private static final int STORAGE_PERMISSION_CODE = 1;
    private static final String KEYWORD = "keyword";
    /**
     * Pages are zero-based: mTotalPages comes from each response and mCurrentPage is the last page
     * loaded. Starting at 1 and 0 makes the test 0 < 1 - 1 false, so no next-page request can fire
     * before the first response arrives.
     */
    private int mTotalPages = 1;
    private int mCurrentPage = 0;
    private boolean mLoading = false;
    private String keyword = "";


    private StickerEngine stickerEngine;

    private RecyclerView stickerPackListView;
    private StickerPackListAdapter packAdapter;
    private ProgressBar proBar;
    private ConnectionChecker connection;
    /**
     * Kept so onPause can cancel the running check; each new check replaces it.
     */
    private WhiteListCheckAsyncTask whiteListCheckAsyncTask;
    /**
     * Starts as the empty list given to the adapter. The first response replaces it with the
     * response's own list, and later responses are appended to it.
     */
    private List<StickerPack> stickerPackList;

    private LinearLayout lnEmpty;
    private InterstitialAd mInterstitialDetailsAd;

    public static SearchStickerPackFragment newInstance(String keyword) {
        SearchStickerPackFragment fragment = new SearchStickerPackFragment();
        // The keyword travels as an argument, so a fragment that the system recreates keeps it.
        Bundle bundle = new Bundle();
        bundle.putString(KEYWORD, keyword);
        fragment.setArguments(bundle);
        return fragment;
    }

    SwipeRefreshLayout swipeContainer;

    /**
     * The order of steps matters: setUpPullToRefresh assigns swipeContainer before showPacks calls
     * setRefreshing on it, and stickerEngine is fetched before showPacks starts a request.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sticker_pack_list, container, false);
        keyword = requireArguments().getString(KEYWORD);
        proBar = rootView.findViewById(R.id.pro_bar);
        connection = new ConnectionChecker(getActivity());
        lnEmpty = rootView.findViewById(R.id.ln_empty);
        stickerPackListView = rootView.findViewById(R.id.pack_list);
        stickerPackListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL);
        stickerPackListView.addItemDecoration(dividerItemDecoration);
        stickerPackList = new ArrayList<>();
        // The details activity is started first, and only then is the interstitial tried, so an ad
        // that isn't ready never delays opening the pack.
        packAdapter = new StickerPackListAdapter(getActivity(), stickerPackList, new StickerPackListAdapter.PackClickListener() {
            public void onShowStickerPackDetails(StickerPack mSticker) {
                Intent stickerPackDetailIntent = new Intent(requireActivity(), StickerPackDetailsActivity.class);
                stickerPackDetailIntent.putExtra("stickerPack", mSticker);
                startActivity(stickerPackDetailIntent);
                showDetailsInterAd();
            }

        });
        stickerPackListView.setAdapter(packAdapter);
        setUpPullToRefresh(rootView);
        stickerEngine = StickerApplication.getInstance().getStickerApi();
        showPacks();
        onScrollListener();
        lnEmptyOnClickListener(lnEmpty);

        loadDetailsInterAd();

        return rootView;
    }

    /**
     * Assumes the host activity has R.id.tabs with at least two tabs and an R.id.container_layout
     * that can hold the replacement fragment.
     */
    private void lnEmptyOnClickListener(View lnEmpty) {
        lnEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
                tabLayout.getTabAt(1).select();
                showStickerList();
            }
        });
    }

    /**
     * Keeps at most one loaded ad in mInterstitialDetailsAd. A failed load leaves the field null,
     * so showDetailsInterAd does nothing. Once an ad is shown the field is cleared, so the same ad
     * is not shown twice, and dismissing it starts loading the next one.
     */
    private void loadDetailsInterAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(requireActivity(),"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialDetailsAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialDetailsAd = interstitialAd;
                mInterstitialDetailsAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        loadDetailsInterAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        mInterstitialDetailsAd = null;
                    }
                });
            }
        });
    }



    private void onScrollListener() {
        stickerPackListView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only when the list can't scroll further down and has stopped moving.
                // Example: with totalPages 3 and page 1 loaded, 1 < 2 holds, so page 2 is
                // requested. After page 2 loads, 2 < 2 is false and paging stops.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    boolean load_more = mCurrentPage < mTotalPages-1;
                    if (load_more) {
                        // mLoading is set by showPackList and cleared in onPostExecute or on a
                        // failure, so a second idle-at-bottom event can't request the same page
                        // twice.
                        if (!mLoading) {
                            stickerPackListView.scrollToPosition(stickerPackList.size() - 1);
                            // The spinner stays visible until onPostExecute or onFailure hides it.
                            proBar.setVisibility(View.VISIBLE);
                            // Passes 10 as pageSize, the same value used for the first page.
                            showPackList(mCurrentPage + 1, 10);
                        }
                    }
                }
            }
        });

    }

    public void onStart() {
        super.onStart();
        // Only warns the user; whether a request is made was already decided by showPacks in
        // onCreateView.
        if(!connection.connectionCheck.isConnected()){
            Toast.makeText(getActivity(),NO_INTERNET_CONNECTION,Toast.LENGTH_SHORT).show();
        }
        Log.d(SEARCH_STICKER_PACK_FRAGMENT, "Start");


    }

    public void onResume() {
        super.onResume();
        Log.d(SEARCH_STICKER_PACK_FRAGMENT, "Resumed");
        // Rechecks the flags each time the fragment returns to the foreground, because onPause
        // cancels any running check and the download or whitelist state may have changed
        // meanwhile. Nothing runs while no packs are loaded.
        if (!stickerPackList.isEmpty()) {
            whiteListCheckAsyncTask = new WhiteListCheckAsyncTask(this);
            whiteListCheckAsyncTask.execute(stickerPackList.toArray(new StickerPack[0]));
        }
    }

    /**
     * When there are packs, the background task clears the refresh indicator and spinner when it
     * finishes. With an empty list no task runs, so they are cleared here instead.
     */
    private void setIsWhiteListedFlag(List<StickerPack> stickerPackList) {
        if (!stickerPackList.isEmpty()){
            whiteListCheckAsyncTask = new WhiteListCheckAsyncTask(this);
            whiteListCheckAsyncTask.execute(stickerPackList.toArray(new StickerPack[0]));
        }else {
            swipeContainer.setRefreshing(false);
            proBar.setVisibility(View.GONE);
        }

    }
    public void onPause() {
        super.onPause();
        Log.d(SEARCH_STICKER_PACK_FRAGMENT, "Paused");
        // A cancelled check is replaced by the fresh one that onResume starts.
        if (whiteListCheckAsyncTask != null && !whiteListCheckAsyncTask.isCancelled()) {
            whiteListCheckAsyncTask.cancel(true);
        }
    }

    public void onStop() {
        super.onStop();
        Log.d(SEARCH_STICKER_PACK_FRAGMENT, "Stop");
    }

    /**
     * Holds the fragment weakly, so a queued or running check doesn't keep a closed fragment in
     * memory. It updates the given StickerPack objects in place and returns them as a list for the
     * adapter.
     */
    static class WhiteListCheckAsyncTask extends AsyncTask<StickerPack, Void, List<StickerPack>> {
        private final WeakReference<SearchStickerPackFragment> fragmentReference;

        WhiteListCheckAsyncTask(SearchStickerPackFragment stickerPackListFragment) {
            this.fragmentReference = new WeakReference<>(stickerPackListFragment);
        }

        @Override
        protected final List<StickerPack> doInBackground(StickerPack... stickerPackArray) {

            SearchStickerPackFragment stickerPackListFragment = fragmentReference.get();
            // With the fragment or its activity gone, the packs are returned without changing
            // their flags.
            if (stickerPackListFragment == null || stickerPackListFragment.getActivity() == null) {
                return Arrays.asList(stickerPackArray);
            }
            for (StickerPack stickerpack : stickerPackArray) {

                boolean isDownloaded = false;
                // A pack counts as downloaded if either check passes. Any exception is recorded to
                // Crashlytics and leaves isDownloaded false, so that pack ends up not whitelisted.
                try {
                    isDownloaded = StickerUtils.doesAllStickersDownloaded(stickerpack.identifier,stickerpack.getStickers(), stickerPackListFragment.getActivity(), stickerpack)
                            || StickerUtils.doesAllStickersDownloadedNew(stickerpack.identifier,stickerpack.getStickers(), stickerPackListFragment.getActivity(), stickerpack);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                boolean isWhiteListed = WhitelistChecker.isWhitelisted(stickerPackListFragment.getActivity(), stickerpack.identifier);
                // True only when the pack is both fully downloaded and whitelisted for this
                // identifier.
                stickerpack.setWhitelisted(isDownloaded && isWhiteListed);

            }

            return Arrays.asList(stickerPackArray);
        }

        @Override
        protected void onPostExecute(List<StickerPack> stickerPackList) {
            final SearchStickerPackFragment stickerPackListFragment = fragmentReference.get();
            // Results are applied only while the fragment is attached to an activity that isn't
            // finishing.
            if (stickerPackListFragment != null && !stickerPackListFragment.isDetached() &&
                    stickerPackListFragment.getActivity() != null && !stickerPackListFragment.getActivity().isFinishing()) {
                if (stickerPackListFragment.packAdapter != null) {
                    stickerPackListFragment.packAdapter.setStickerPackList(stickerPackList);
                    stickerPackListFragment.packAdapter.notifyDataSetChanged();
                    stickerPackListFragment.swipeContainer.setRefreshing(false);
                    stickerPackListFragment.proBar.setVisibility(View.GONE);
                    // Clearing mLoading here, after the adapter holds the merged list, lets the
                    // scroll listener request the following page.
                    stickerPackListFragment.mLoading = false;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry of grantResults is checked, and an empty result array counts as
        // denied.
        if (requestCode == STORAGE_PERMISSION_CODE){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show();

            }else {
                Toast.makeText(getActivity(), R.string.permission_denied,Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void showPackList(int pageNumber, int pageSize) {
        // Set before the request is queued, so the scroll listener won't start a duplicate request
        // while this one is pending.
        mLoading = true;
        stickerEngine.getElasticStickerPackList(keyword, pageNumber, pageSize)
                .enqueue(new Callback<StickerPacksResponse>() {
                    @Override
                    public void onResponse(Call<StickerPacksResponse> call, Response<StickerPacksResponse> response) {

                        StickerPacksResponse stickerPacksResponse = response.body();
                        // An error status has no body and is reported as a failure.
                        if (stickerPacksResponse == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // mCurrentPage advances only when a body arrives. A failure leaves it
                        // unchanged, so the next scroll to the bottom asks for the same page
                        // again.
                        mTotalPages = stickerPacksResponse.page.totalPages;
                        mCurrentPage = pageNumber;
                        // Example: page 0 brings 10 packs and becomes the list; page 1 brings 10
                        // more, which are appended to make 20.
                        if (stickerPackList.isEmpty()) {
                            stickerPackList =stickerPacksResponse._embedded.newstickerpacks;
                        } else {
                            stickerPackList.addAll(stickerPacksResponse._embedded.newstickerpacks);
                        }
                        if(stickerPackList.isEmpty()){
                            lnEmpty.setVisibility(View.VISIBLE);
                            stickerPackListView.setVisibility(View.GONE);
                        }else {
                            lnEmpty.setVisibility(View.GONE);
                            stickerPackListView.setVisibility(View.VISIBLE);
                        }

                        // The sticker count is recomputed for every pack in the merged list, not
                        // only for the page that just arrived.
                        for (StickerPack sp : stickerPackList) {
                            sp.setNoOfSticker(sp.getStickers().size());

                        }

                        // The refresh indicator and spinner stay on until the whitelist task
                        // finishes, or until setIsWhiteListedFlag clears them for an empty list.
                        setIsWhiteListedFlag(stickerPackList);
                    }

                    @Override
                    public void onFailure(Call<StickerPacksResponse> call, Throwable t) {
                        // Clearing mLoading lets the next idle scroll at the bottom retry the
                        // request.
                        swipeContainer.setRefreshing(false);
                        proBar.setVisibility(View.GONE);
                        mLoading = false;
                        if (getActivity() != null && !getActivity().isFinishing())
                            Toast.makeText(getActivity(), R.string.no_response_from_server, Toast.LENGTH_LONG).show();

                    }
                });
    }

    /**
     * Pulling down only clears the refresh indicator; it starts no new request.
     */
    private void setUpPullToRefresh(View rootView) {
        swipeContainer = rootView.findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(false);

            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.app_color);

    }

    /**
     * Added to the back stack under its class name, so Back returns to this search list.
     */
    protected void showStickerList() {
        StickerListFragment fragment =  StickerListFragment.newInstance(keyword);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_layout, fragment).addToBackStack(fragment.getClass().getName()).commit();
    }

    /**
     * Requests page 0 with 10 packs per page. The refresh indicator stays on until the response
     * and the whitelist check are handled.
     */
    private void showPacks() {
        if (!connection.connectionCheck.isConnected()) {
            Toast.makeText(getActivity(), NO_INTERNET_CONNECTION, Toast.LENGTH_LONG).show();
        } else {
            swipeContainer.setRefreshing(true);
            showPackList(0, 10);
        }
    }
    public static final String NO_INTERNET_CONNECTION = "No internet connection";

    private void showDetailsInterAd() {
        SharedPreferences settings = requireActivity().getSharedPreferences("MyPref",
                Activity.MODE_PRIVATE);
        // The ad is shown when the premium key is missing or stored as false. The default of true
        // is never used, because the key's presence is checked first.
        if (!settings.contains(IS_PREMIUM_USER) || !settings.getBoolean(IS_PREMIUM_USER, true)) {

            if (mInterstitialDetailsAd != null) {
                mInterstitialDetailsAd.show(requireActivity());
            }
        }
    }

    public static final String IS_PREMIUM_USER = "is_premium_user";
}

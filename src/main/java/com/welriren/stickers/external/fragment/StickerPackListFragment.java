/*
 * Shows a paged list of sticker packs from a remote API, checks each pack's whitelist state, and
 * opens a pack's details screen with an interstitial ad. A page is requested in showPackList,
 * merged into stickerPackList, then passed through setIsWhiteListedFlag to WhiteListCheckTask,
 * whose onPostExecute hands the list to the adapter and stops the spinners. The scroll listener,
 * the network callback and the task share mLoading, mCurrentPage and mTotalPages to allow only one
 * page load at a time. onCreateView must run first, since it creates the views, the list and the
 * engine that every later step uses.
 */
package com.welriren.stickers.external.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

@SuppressWarnings("all")
public class StickerPackListFragment extends Fragment {

    public static final String NO_INTERNET_CONNECTION = "No internet connection";
    public static final String STICKER_PACK_LIST_FRAGMENT = "StickerPackListFragment";
    /**
     * Request code matched in onRequestPermissionsResult; other codes are ignored there.
     */
    private static final int STORAGE_PERMISSION_CODE = 1;
    public static final String IS_PREMIUM_USER = "is_premium_user";
    private ProgressBar proBar;
    private StickerPackListAdapter packAdapter;
    private RecyclerView stickerPackListView;
    private ConnectionChecker connection;
    /**
     * Replaced by the response's list when the first page arrives into an empty list; later pages
     * are appended to it.
     */
    private List<StickerPack> stickerPackList;
    private StickerEngine stickerEngine;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    SwipeRefreshLayout swipeContainer;
    private WhiteListCheckTask whiteListCheckAsyncTask;
    private InterstitialAd mInterstitialDetailsAd;
    /**
     * With mCurrentPage 0 the scroll test 0 < 1 - 1 fails, so no further page is fetched before
     * the first response sets the real count.
     */
    private int mTotalPages = 1;
    /**
     * Zero-based index of the last page merged into stickerPackList.
     */
    private int mCurrentPage = 0;
    private boolean mLoading = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_pack_list, container, false);

        proBar = view.findViewById(R.id.pro_bar);
        connection = new ConnectionChecker(getActivity());
        stickerPackListView = view.findViewById(R.id.pack_list);
        stickerPackListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        stickerPackListView.addItemDecoration(dividerItemDecoration);

        // Created before the adapter so that the adapter and the refresh listener start with a
        // non-null list.
        stickerPackList = new ArrayList<>();
        packAdapter = new StickerPackListAdapter(getActivity(), stickerPackList, pack -> {
            Intent intent = new Intent(requireActivity(), StickerPackDetailsActivity.class);
            intent.putExtra("stickerPack", pack);

            startActivity(intent);
            // The details activity is started before the ad is shown.
            showDetailsInterAd();

        });
        stickerPackListView.setAdapter(packAdapter);

        // Runs before showPacks, which calls setRefreshing on swipeContainer.
        setUpPullToRefresh(view);

        onScrollListener();

        // The engine must be set before showPacks, which uses it through showPackList.
        stickerEngine = StickerApplication.getInstance().getStickerApi();
        showPacks();
        loadDetailsInterAd();
        return view;

    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(STICKER_PACK_LIST_FRAGMENT, "Paused");
        // A cancelled AsyncTask does not reach onPostExecute, so this run does not update the
        // adapter; onResume starts a fresh check.
        if (whiteListCheckAsyncTask != null && !whiteListCheckAsyncTask.isCancelled()) {
            whiteListCheckAsyncTask.cancel(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, is treated as denied;
            // only the first permission is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(STICKER_PACK_LIST_FRAGMENT, "Resumed");
        // On the first resume the list is still empty, so the check only reruns once packs are
        // loaded.
        if (!stickerPackList.isEmpty()) {
            whiteListCheckAsyncTask = new WhiteListCheckTask(StickerPackListFragment.this);
            //noinspection unchecked
            whiteListCheckAsyncTask.execute(stickerPackList.toArray(new StickerPack[0]));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only warns; whether packs load is decided separately in showPacks.
        if (!connection.connectionCheck.isConnected()) {
            Toast.makeText(getActivity(), NO_INTERNET_CONNECTION, Toast.LENGTH_SHORT).show();
        }
        Log.d(STICKER_PACK_LIST_FRAGMENT, "Start");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(STICKER_PACK_LIST_FRAGMENT, "Stop");
    }

    protected void showPackList(final int thePage, int pageSize) {
        // Blocks the scroll listener from starting another page. It stays true until
        // WhiteListCheckTask.onPostExecute or a failure resets it.
        mLoading = true;
        stickerEngine.getStickerPackList(thePage, pageSize).enqueue(new retrofit2.Callback<StickerPacksResponse>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<StickerPacksResponse> call, @NonNull retrofit2.Response<StickerPacksResponse> response) {
                StickerPacksResponse stickerPacksResponse = response.body();
                // An error status has no body and is reported as a failure.
                if (stickerPacksResponse == null) {
                    onFailure(call, new retrofit2.HttpException(response));
                    return;
                }
                // The server's page count bounds the scroll listener; with 3 pages, pages 0, 1 and
                // 2 can be requested.
                mTotalPages = stickerPacksResponse.page.totalPages;
                mCurrentPage = thePage;
                if (stickerPackList.isEmpty())
                    stickerPackList = stickerPacksResponse._embedded.newstickerpacks;
                else
                    stickerPackList.addAll(stickerPacksResponse._embedded.newstickerpacks);

                // Walks the whole accumulated list, not just the new page, so earlier packs are
                // recounted each time.
                for (StickerPack stickerPack : stickerPackList) {
                    stickerPack.setNoOfSticker(stickerPack.getStickers().size());
                }
                // The spinners stay on until the whitelist task finishes.
                setIsWhiteListedFlag(stickerPackList);
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<StickerPacksResponse> call, @NonNull Throwable errorResponseCallback) {
                // Clears both spinners so that a failed first load or a failed next page does not
                // leave either one running.
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                mLoading = false;
                // The toast is skipped once the activity is gone or closing, as the callback can
                // arrive after that.
                if (getActivity() != null && !getActivity().isFinishing())
                    Toast.makeText(getActivity(), R.string.no_response_from_server, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Computes each pack's whitelisted flag off the main thread and delivers the list back to the
     * fragment through a weak reference, so the task does not keep the fragment alive.
     */
    static class WhiteListCheckTask extends AsyncTask<StickerPack, Void, List<StickerPack>> {

        private final WeakReference<StickerPackListFragment> stickerPackListFragmentWeakReference;

        WhiteListCheckTask(StickerPackListFragment stickerPackListFragment) {
            this.stickerPackListFragmentWeakReference = new WeakReference<>(stickerPackListFragment);
        }


        @SuppressLint("WrongThread")
        @Override
        protected final List<StickerPack> doInBackground(StickerPack... stickerPackArray) {
            final StickerPackListFragment stickerPackListFragment = stickerPackListFragmentWeakReference.get();
            if (stickerPackListFragment == null || stickerPackListFragment.getActivity() == null) {
                // Without a fragment or activity the packs are returned with their flags
                // unchanged.
                return Arrays.asList(stickerPackArray);
            }

            for (StickerPack stickerPack : stickerPackArray) {
                boolean isStickersDownloaded = false;
                try {
                    // Counts as downloaded if either check passes; the second check runs only when
                    // the first returns false.
                    isStickersDownloaded = StickerUtils.doesAllStickersDownloaded(stickerPack.identifier, stickerPack.getStickers(), stickerPackListFragment.getActivity(), stickerPack) || StickerUtils.doesAllStickersDownloadedNew(stickerPack.identifier, stickerPack.getStickers(), stickerPackListFragment.getActivity(), stickerPack);

                } catch (Exception e) {
                    // A failing check is recorded and leaves isStickersDownloaded false, so that
                    // pack is shown as not whitelisted.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                boolean isWhitelisted = WhitelistChecker.isWhitelisted(stickerPackListFragment.getActivity(), stickerPack.identifier);

                // Both conditions are needed: a whitelisted pack whose stickers are missing gets
                // false.
                stickerPack.setWhitelisted(isStickersDownloaded && isWhitelisted);
            }

            // The list is backed by the same array the fragment passed in, so the flags set above
            // are visible through it.
            return Arrays.asList(stickerPackArray);
        }

        @Override
        protected void onPostExecute(List<StickerPack> stickerPackList) {
            final StickerPackListFragment stickerPackListFragment = stickerPackListFragmentWeakReference.get();
            // Skips all UI work once the fragment or its activity is gone; mLoading then keeps its
            // current value.
            if (stickerPackListFragment == null ||
                    stickerPackListFragment.isDetached() ||
                    stickerPackListFragment.getActivity() == null ||
                    stickerPackListFragment.getActivity().isFinishing() ||
                    stickerPackListFragment.packAdapter == null
            ) {
                return;
            }

            stickerPackListFragment.packAdapter.setStickerPackList(stickerPackList);
            stickerPackListFragment.packAdapter.notifyDataSetChanged();
            stickerPackListFragment.swipeContainer.setRefreshing(false);
            stickerPackListFragment.proBar.setVisibility(View.GONE);

            // Reopens paging for the scroll listener only after the adapter holds the checked
            // list.
            stickerPackListFragment.mLoading = false;
        }
    }

    private void setIsWhiteListedFlag(List<StickerPack> stickerPackList) {
        // An empty list starts no task, so the spinners are stopped here instead.
        if (!stickerPackList.isEmpty()) {
            whiteListCheckAsyncTask = new WhiteListCheckTask(StickerPackListFragment.this);
            //noinspection unchecked
            whiteListCheckAsyncTask.execute(stickerPackList.toArray(new StickerPack[0]));
        } else {
            swipeContainer.setRefreshing(false);
            proBar.setVisibility(View.GONE);
        }
    }

    private void setUpPullToRefresh(View view) {
        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(() -> {
            // Clearing the list makes the next response replace it rather than append, and the
            // adapter is emptied at once.
            if (!stickerPackList.isEmpty()) {
                stickerPackList.clear();
                packAdapter.setStickerPackList(stickerPackList);
                packAdapter.notifyDataSetChanged();
            }
            // Always restarts from page 0.
            showPacks();
        });
        // Scheme colors for animation
        swipeContainer.setColorSchemeResources(R.color.app_color);
    }

    public static StickerPackListFragment newInstance() {
        return new StickerPackListFragment();
    }

    private void showDetailsInterAd() {
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // Shows the ad unless the key exists and holds true; a missing key or false means not
        // premium, and the default of true is never used because contains is checked first.
        if (!(sharedPreferences.contains(IS_PREMIUM_USER) && sharedPreferences.getBoolean(IS_PREMIUM_USER, true))) {
            // Nothing is shown while no ad has loaded or after the loaded one has been shown.
            if (mInterstitialDetailsAd != null) {
                mInterstitialDetailsAd.show(requireActivity());
            }
        }
    }

    private void loadDetailsInterAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Loads one ad; the callbacks below load the next one after the shown ad is dismissed.
        InterstitialAd.load(requireActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialDetailsAd = interstitialAd;
                        mInterstitialDetailsAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                loadDetailsInterAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared as soon as the ad shows, so the same ad is never shown
                                // twice; the next one loads on dismissal.
                                mInterstitialDetailsAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Leaves no ad to show; no retry is made here.
                        mInterstitialDetailsAd = null;

                    }
                });
    }

    private void showPacks() {
        if (!connection.connectionCheck.isConnected()) {
            Toast.makeText(getActivity(), NO_INTERNET_CONNECTION, Toast.LENGTH_LONG).show();
            // A pull starts the spinner by itself, so it is stopped here.
            swipeContainer.setRefreshing(false);
        } else {
            // Turned on for both the first load and a pull; it is turned off in
            // WhiteListCheckTask.onPostExecute or onFailure.
            swipeContainer.setRefreshing(true);
            // Fetches page 0 with 10 packs per page, the same size the scroll listener uses.
            showPackList(0, 10);
        }
    }


    private void onScrollListener() {
        stickerPackListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when the list cannot scroll further down, scrolling has stopped,
                // a later page exists and no load is running; with mCurrentPage 1 and mTotalPages
                // 3, 1 < 2 so page 2 is requested.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && (mCurrentPage < mTotalPages - 1) && !mLoading) {
                    // Keeps the last loaded pack in view while the next page loads.
                    stickerPackListView.scrollToPosition(stickerPackList.size() - 1);
                    proBar.setVisibility(View.VISIBLE);
                    showPackList(mCurrentPage + 1, 10);
                }
            }

        });
    }
}

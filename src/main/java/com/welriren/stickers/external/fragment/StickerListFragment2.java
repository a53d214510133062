/*
 * Shows a paged two-column grid of stickers fetched from the sticker API and lets the user act on
 * each one. onCreateView binds the views and adapter, wires pull-to-refresh and the end-of-list
 * scroll listener, then requests page 0 and preloads an interstitial ad. Pages of 10 arrive
 * through showStickerList, which merges them into the shared stickersList, records mCurrentPage
 * and mTotalPages, and clears mLoading so the scroll listener may ask for the next page. Tapping a
 * sticker opens a popup whose buttons build a one-sticker pack for download, open the sticker's
 * full pack, or add it to a sticker book; a long tap goes straight to the sticker book sheet.
 * Opening a full pack is followed by the interstitial for users not marked premium.
 */
package com.welriren.stickers.external.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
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
import com.welriren.stickers.external.adapter.StickerSearchAdapter;
import com.welriren.stickers.external.helpers.ConnectionChecker;
import com.welriren.stickers.external.helpers.DialogHelper;
import com.welriren.stickers.external.helpers.PlayStoreLauncher;
import com.welriren.stickers.external.helpers.StickerUtils;
import com.welriren.stickers.external.model.StickerItem;
import com.welriren.stickers.external.model.StickerPack;
import com.welriren.stickers.external.model.StickerPacksResponse;
import com.welriren.stickers.external.model.StickersResponse;
import com.welriren.stickers.external.service.StickerPackDownloader;
import com.welriren.stickers.stickerbook.StickerBookBottomDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import api.StickerEngine;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Fields holding views, the adapter and the request engine are assigned in onCreateView and
 * setUpPullToRefresh, so the methods below assume the view has been created before they run.
 */
public class StickerListFragment2 extends Fragment {

    private StickerEngine stickerEngine;
    /**
     * Upper bound for paging before the first response; each successful page overwrites it with
     * the server's total page count.
     */
    private int mTotalPages = 500;
    /**
     * Index of the last page that loaded successfully; it starts at 0 because onCreateView
     * requests page 0 first.
     */
    private int mCurrentPage = 0;
    private boolean mLoading = false;
    private RecyclerView recyclerView;
    private FrameLayout addtowhatsapp;
    private View alreadyAddedText;
    private ProgressBar proBar;
    private LinearLayout lnEmpty;
    /**
     * Backing list shown by the adapter. When it is empty, the next response replaces this
     * reference with the response's own list, so code that reads it must go through the field
     * rather than a saved copy.
     */
    private List<StickerItem> stickersList;
    private StickerSearchAdapter stickerListAdapter;
    private PlayStoreLauncher launchPlayStoreApp;
    /**
     * Keeps the downloader for the most recent single-sticker pack; each tap on the add button
     * replaces it.
     */
    private StickerPackDownloader stickersDownloadTask;
    private DialogHelper dialog = new DialogHelper(getActivity());
    private ConnectionChecker connection = new ConnectionChecker(getActivity());
    SwipeRefreshLayout swipeContainer;

    /**
     * Key in the "RemoteConfig" preferences that may override the static storage base URL read in
     * openPopup.
     */
    public static final String API_STATIC_STORAGE = "api_static_storage";
    public static final String API_STICKER_BABAI = "api_sticker_babai";
    /**
     * Key in the "MyPref" preferences; showDetailsInterAd treats the user as premium only when
     * this key exists and is true.
     */
    public static final String IS_PREMIUM_USER = "is_premium_user";

    /**
     * Holds a loaded interstitial ready to show; it is null until a load succeeds, after a load
     * fails, and once the ad has been shown.
     */
    private InterstitialAd mInterstitialDetailsAd;

    public static StickerListFragment2 newInstance() {
        return new StickerListFragment2();
    }

    /**
     * Order matters here: swipeContainer is assigned in setUpPullToRefresh and stickerEngine just
     * after it, and showStickers uses both, so those two steps must stay ahead of the first page
     * request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helpers are rebuilt here because the fragment is attached to its activity at this
        // point, so getActivity() returns the host they need.
        dialog = new DialogHelper(getActivity());
        connection = new ConnectionChecker(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_sticker_list, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        addtowhatsapp = rootView.findViewById(R.id.add_to_whatsapp_button);
        alreadyAddedText = rootView.findViewById(R.id.already_added_text);
        proBar = rootView.findViewById(R.id.pro_bar);
        lnEmpty = rootView.findViewById(R.id.ln_empty);

        stickersList = new ArrayList<>();
        stickerListAdapter = new StickerSearchAdapter(getActivity(), stickersList);
        // Two columns, scrolling vertically.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(stickerListAdapter);

        // A tap opens the action popup; a long tap skips it and goes straight to the sticker book
        // sheet.
        stickerListAdapter.setClickListener(new StickerSearchAdapter.StickerClickListener() {
            @Override
            public void onItemClicked(StickerItem stickerSearch) {
                openPopup(stickerSearch);
            }

            @Override
            public void onItemLongClicked(StickerItem stickerSearch) {
                showStickerBookPacks(stickerSearch);
            }
        });

        setUpPullToRefresh(rootView);
        stickerEngine = StickerApplication.getInstance().getStickerApi();
        // First page: index 0 with 10 items, the same page size the scroll listener and
        // pull-to-refresh use.
        showStickers(0, 10);
        onScrollListener();
        loadDetailsInterAd();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the sticker book bottom sheet for one sticker under a fixed tag; both the long tap and
     * the popup's sticker book button land here.
     */
    public void showStickerBookPacks(final StickerItem stickerSearch) {
        StickerBookBottomDialogFragment stickerBookBottomDialogFragment = StickerBookBottomDialogFragment.newInstance(stickerSearch);
        stickerBookBottomDialogFragment.show(getFragmentManager(), "StickerBookBottomDialog");
    }

    /**
     * Wraps one chosen sticker in a new three-sticker pack and, when online, hands it to
     * StickerPackDownloader. Publisher fields and tray image are the same for every such pack;
     * only the identifier, the stickers and the animated flag vary.
     */
    private void generateStickerPack(final StickerItem stickerSearch) {

        Random rand = new Random();
        // nextInt(100) returns 0 to 99, so randomNumber is 1 to 100.
        int randomNumber = rand.nextInt(100) + 1;

        StickerPack stickerPack = new StickerPack();
        stickerPack.setImageDataVersion("1");
        stickerPack.setAvoidCache(false);
        // Identifier is pack id + "single" + random number + file name without .webp; for pack
        // "cats", number 42 and file "hat.webp" it is "catssingle42hat". Adding the same sticker
        // again gives a new identifier unless the same random number comes up.
        stickerPack.setIdentifier(stickerSearch.getPackIdentifier() +"single"+ randomNumber +stickerSearch.getImageFile().replace(".webp", ""));
        stickerPack.setTrayImageFile("tray_Default.png");
        stickerPack.setName("Single Sticker");
        stickerPack.setPublisher("Example Publisher");
        stickerPack.setPublisherEmail("contact@publisher.example");
        stickerPack.setPublisherWebsite("http://publisher.example");
        stickerPack.setPrivacyPolicyWebsite("http://publisher.example/privacy/view/privacy_policy.html");
        stickerPack.setLicenseAgreementWebsite("http://publisher.example/privacy/view/license_agreement.html");
        List<StickerItem> newStickerList;
        newStickerList = new ArrayList<>();

        // The chosen sticker is padded with two placeholder stickers
        final StickerItem sampleSticker1 = new StickerItem();
        // The first entry copies the chosen sticker's fields, so its image still comes from the
        // original pack folder.
        sampleSticker1.setTitle(stickerSearch.getTitle());
        sampleSticker1.setImageFile(stickerSearch.getImageFile());
        sampleSticker1.setEmojis(stickerSearch.getEmojis());
        sampleSticker1.setKeywords(stickerSearch.getKeywords());
        sampleSticker1.setPackIdentifier(stickerSearch.getPackIdentifier());

        final StickerItem sampleSticker2 = new StickerItem();
        sampleSticker2.setTitle(stickerSearch.getTitle());
        // The two placeholders reuse the chosen sticker's title, emojis and keywords but point to
        // sample images in the "samples" folder.
        sampleSticker2.setImageFile("sticker01.webp");
        sampleSticker2.setEmojis(stickerSearch.getEmojis());
        sampleSticker2.setKeywords(stickerSearch.getKeywords());
        sampleSticker2.setPackIdentifier("samples");

        final StickerItem sampleSticker3 = new StickerItem();
        sampleSticker3.setTitle(stickerSearch.getTitle());
        sampleSticker3.setImageFile("sticker02.webp");
        sampleSticker3.setEmojis(stickerSearch.getEmojis());
        sampleSticker3.setKeywords(stickerSearch.getKeywords());
        sampleSticker3.setPackIdentifier("samples");

        // Animated stickers get blank.webp placeholders from "animated-samples" instead of the
        // static samples, and the pack itself is flagged as animated.
        if (stickerSearch.isAnimatedSticker()){
            stickerPack.setAnimatedStickerPack(true);
            sampleSticker2.setImageFile("blank.webp");
            sampleSticker3.setImageFile("blank.webp");
            sampleSticker2.setPackIdentifier("animated-samples");
            sampleSticker3.setPackIdentifier("animated-samples");
        }

        newStickerList.add(sampleSticker1);
        newStickerList.add(sampleSticker2);
        newStickerList.add(sampleSticker3);

        stickerPack.setStickers(newStickerList);

        // Offline, the pack is built but nothing is downloaded; the user only sees a dialog.
        if (!connection.connectionCheck.isConnected()) {
            new DialogHelper(getActivity()).DialogShow("No internet connection", "Please turn on mobile data or wifi.").show();
        } else { // Net is Connect

            //Log sticker item for analytics
            try {
                Bundle params = new Bundle();
                params.putString("sticker_pack_identifier", stickerSearch.getPackIdentifier());
                params.putString("sticker_title", stickerSearch.getTitle());
                StickerUtils.logEvents("single_sticker_downloaded", params, getActivity());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("issue while logEvents for single sticker pack");
            }

            stickersDownloadTask = new StickerPackDownloader(stickerPack, getActivity(), true);
            stickersDownloadTask.download();
        }

    }

    /**
     * Loads the interstitial shown after opening a full pack and stores it in
     * mInterstitialDetailsAd. Once a shown ad is dismissed, the next one is loaded, so one ad is
     * prepared per showing.
     */
    private void loadDetailsInterAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(requireActivity(),
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest,
                new InterstitialAdLoadCallback() {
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
                                // Cleared as soon as the ad is on screen so showDetailsInterAd
                                // cannot show the same ad twice; the replacement is loaded on
                                // dismissal.
                                mInterstitialDetailsAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialDetailsAd = null;
                    }
                });
    }

    /**
     * Shows the interstitial only for non-premium users and only when one is loaded; otherwise it
     * does nothing and does not retry.
     */
    private void showDetailsInterAd() {
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // A missing key counts as not premium; the true default passed to getBoolean is reached
        // only when the key exists.
        boolean isPremiumUser = sharedPreferences.contains(IS_PREMIUM_USER) && sharedPreferences.getBoolean(IS_PREMIUM_USER, true);

        if (!isPremiumUser && mInterstitialDetailsAd != null) {
            mInterstitialDetailsAd.show(requireActivity());
        }
    }

    /**
     * Builds the action popup for one sticker. Nothing is set up or shown when the dialog has no
     * window. Each of the three buttons runs its action and then dismisses the popup.
     */
    private void openPopup(final StickerItem stickerSearch) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sticker_popup);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView image_preview = dialog.findViewById(R.id.sticker_preview);
            TextView tv_title = dialog.findViewById(R.id.tv_title);
            final FrameLayout whatsAppBtn = dialog.findViewById(R.id.add_to_whatsapp_button);
            FrameLayout stickerPackButton = dialog.findViewById(R.id.view_sticker_pack);
            FrameLayout btnAddToStickerBook = dialog.findViewById(R.id.add_to_sticker_book);

            SharedPreferences preferences = getActivity().getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE);
            // The base URL comes from the "RemoteConfig" preferences, falling back to the string
            // resource when no override is stored.
            String STATIC_STORAGE_URL = preferences.getString(API_STATIC_STORAGE, getResources().getString(R.string.api_static_storage));
            // The preview URL is the pack's folder under the static storage base, keyed by pack
            // identifier, followed by the sticker's image file name.
            String imageBaseURL = STATIC_STORAGE_URL + "/stickers/whatsapp/" + stickerSearch.getPackIdentifier() + "/";
            String previewUrl = imageBaseURL + stickerSearch.getImageFile();

            // Glide shows a placeholder while loading and an error drawable if the load fails,
            // scaled to fit the preview.
            Glide.with(getActivity())
                    .load(previewUrl)
                    .placeholder(R.drawable.image_before_stickerload)
                    .error(R.drawable.stickerload_error)
                    .fitCenter()
                    .into(image_preview);
            tv_title.setText(stickerSearch.getTitle());

            whatsAppBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    generateStickerPack(stickerSearch);
                    dialog.dismiss();
                }
            });

            stickerPackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findStickerPackByIdentifier(stickerSearch.getPackIdentifier());
                    dialog.dismiss();
                }
            });

            btnAddToStickerBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStickerBookPacks(stickerSearch);
                    dialog.dismiss();
                }
            });

            dialog.show();

        }
    }

    /**
     * Pull-to-refresh empties the grid and reloads from page 0.
     */
    private void setUpPullToRefresh(View layout) {
        // Lookup the swipe container view
        swipeContainer = layout.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first leaves stickersList empty, so the page-0 response replaces the
                // list instead of being appended to the old items.
                if (!stickersList.isEmpty()) {
                    stickersList.clear();
                    stickerListAdapter.setStickerPackList(stickersList);
                    stickerListAdapter.notifyDataSetChanged();
                }
                // This calls showStickerList directly, so unlike showStickers it makes no
                // connectivity check first.
                showStickerList(0, 10);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.app_color);
    }

    /**
     * Adds the listener that fetches the next page when the user reaches the end of the grid.
     */
    private void onScrollListener() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only once scrolling has stopped and the list cannot move further down,
                // that is, at the bottom.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // mTotalPages comes from the last sticker list response, so paging stops at
                    // the server's last page. Each request is 10 items.
                    if (mCurrentPage < mTotalPages - 1 && !mLoading) {
                        // Keeps the last item in view while the next page loads, with the progress
                        // bar shown for the wait.
                        recyclerView.scrollToPosition(stickersList.size() - 1);
                        // Page indexes start at 0: with mTotalPages 5 the last request is page 4,
                        // after which mCurrentPage 4 is not below 4 and paging stops.
                        showStickerList(mCurrentPage + 1, 10);
                        proBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    /**
     * Entry point for the first load: offline it shows a toast and leaves the list untouched;
     * otherwise it turns on the refresh spinner before the request.
     */
    private void showStickers(int page, int pageSize) {

        if (!connection.connectionCheck.isConnected()) {
            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
        } else {
            swipeContainer.setRefreshing(true);
            showStickerList(page, pageSize);
        }

    }

    /**
     * mLoading is set before the request and cleared when it ends. While it is true, the scroll
     * listener asks for no further page.
     */
    protected void showStickerList(final int pageNumber, final int pageSize) {

        mLoading = true;
        // Retrofit delivers this callback on the main thread, so it can update views and the
        // shared fields directly.
        stickerEngine.getStickerList(pageNumber, pageSize).enqueue(new Callback<StickersResponse>() {
            @Override
            public void onResponse(Call<StickersResponse> call, Response<StickersResponse> response) {
                StickersResponse stickersResponse = response.body();
                // An error status has no body and is reported as a failure.
                if (stickersResponse == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                // Page index and total are updated only after a usable response, so a failed page
                // is requested again on the next scroll to the bottom.
                mCurrentPage = pageNumber;
                mTotalPages = stickersResponse.page.totalPages;

                if (stickersList.isEmpty()) {
                    // While the list is empty the response list becomes the backing list;
                    // otherwise the new page is appended to it.
                    stickersList = stickersResponse._embedded.newstickers;
                } else {
                    stickersList.addAll(stickersResponse._embedded.newstickers);
                }

                // An empty result after the merge swaps the grid for the empty-state layout.
                if (stickersList.isEmpty()) {
                    lnEmpty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    lnEmpty.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // The adapter is handed the list again because its reference may have changed
                // above.
                stickerListAdapter.setStickerPackList(stickersList);
                stickerListAdapter.notifyDataSetChanged();
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                mLoading = false;
            }


            @Override
            public void onFailure(Call<StickersResponse> call, Throwable t) {
                // Resetting mLoading here lets the scroll listener retry; the toast is skipped
                // when the activity is gone or finishing.
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                mLoading = false;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), R.string.no_response_from_server, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Looks up a full pack by identifier with a one-item request on page 0, opens the details
     * screen for the first result and then tries to show the interstitial.
     */
    private void findStickerPackByIdentifier(String identifier) {

        stickerEngine.getStickerPackByPackIdentifier(0, 1, identifier).enqueue(new Callback<StickerPacksResponse>() {

            @Override
            public void onResponse(Call<StickerPacksResponse> call, Response<StickerPacksResponse> response) {
                StickerPacksResponse stickerPacksResponse = response.body();
                // An error status has no body and is reported as a failure.
                if (stickerPacksResponse == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // An empty list means no pack matched and leads to the not-available toast.
                List<StickerPack> newStickerPacks = stickerPacksResponse._embedded.newstickerpacks;

                if (!newStickerPacks.isEmpty()) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), StickerPackDetailsActivity.class);
                        // Takes the first element; the request asked for one item only.
                        StickerPack stickerPack = (StickerPack) newStickerPacks.toArray()[0];
                        intent.putExtra("stickerPack", stickerPack);
                        getActivity().startActivity(intent);
                        // The ad is requested only after the details screen has been started.
                        showDetailsInterAd();
                    }
                } else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), R.string.sticker_pack_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<StickerPacksResponse> call, Throwable t) {
                // Unlike showStickerList's failure path, mLoading is left as it is, since this
                // lookup never sets it.
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), R.string.no_response_from_server, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

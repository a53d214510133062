/*
 * Shows stickers that match a keyword in a two-column grid, loading pages from the sticker search
 * API as the user scrolls to the end. Tapping a sticker opens a popup. The popup can download a
 * small pack generated around that sticker, open the pack the sticker came from, or add the
 * sticker to a sticker book. A long press goes straight to the sticker book. mCurrentPage,
 * mTotalPages and mLoading are shared by the scroll listener and the network callbacks, so results
 * load one request at a time. An interstitial ad is loaded with the view and shown after a pack's
 * details screen opens, unless the user is marked premium.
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

public class StickerListFragment extends Fragment {

    Random rand = new Random();
    private RecyclerView recyclerView;
    private StickerSearchAdapter stickerListAdapter;
    private StickerEngine stickerEngine;
    private ProgressBar proBar;
    private List<StickerItem> stickersList;
    /**
     * Starts at 1 so that the scroll listener's next-page check fails until the first response
     * sets the real page count.
     */
    private int mTotalPages = 1;
    private int mCurrentPage = 0;
    /**
     * Set while a search request is in flight and cleared in both of its callbacks, so scrolling
     * cannot start a second request for the same page.
     */
    private boolean mLoading = false;
    private FrameLayout addtowhatsapp;
    private View alreadyAddedText;
    private LinearLayout lnEmpty;
    private StickerPackDownloader stickersDownloadTask;
    private InterstitialAd mInterstitialDetailsAd;
    private DialogHelper dialog = new DialogHelper(getActivity());
    /**
     * Both helpers are created again in onCreateView with the fragment's activity. That later
     * connection is the one showStickers and generateStickerPack check.
     */
    private ConnectionChecker connection = new ConnectionChecker(getActivity());
    private String keyword = "";
    SwipeRefreshLayout swipeContainer;
    private PlayStoreLauncher launchPlayStoreApp;
    /**
     * IS_PREMIUM_USER is read from the "MyPref" preferences in showDetailsInterAd.
     * API_STATIC_STORAGE is read from the "RemoteConfig" preferences in openPopup.
     */
    public static final String IS_PREMIUM_USER = "is_premium_user";
    public static final String API_STICKER_BABAI = "api_sticker_babai";
    public static final String API_STATIC_STORAGE = "api_static_storage";
    private static final String KEYWORD = "keyword";


    public StickerListFragment() {
    }

    /**
     * keyword travels as an argument, so a fragment that the system recreates keeps it.
     */
    public static StickerListFragment newInstance(String keyword) {
        StickerListFragment fragment = new StickerListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEYWORD, keyword);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Asks for more only at the bottom, once scrolling is idle, while another page
                // exists and nothing is loading. For example, after page 0 of 2 loads, 0 < 1 holds
                // and page 1 is requested.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && mCurrentPage < mTotalPages - 1 && !mLoading) {
                    recyclerView.scrollToPosition(stickersList.size() - 1);
                    proBar.setVisibility(View.VISIBLE);
                    // This calls showStickerList directly. It skips the connectivity check and the
                    // swipe spinner that showStickers adds for the first page.
                    showStickerList(mCurrentPage + 1, 20);
                }

            }
        });
    }


    private void setUpPullToRefresh(View view) {
        this.swipeContainer = view.findViewById(R.id.swipeContainer);
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // A pull only hides the spinner; the search results are not fetched again.
                swipeContainer.setRefreshing(false);
            }
        });
        this.swipeContainer.setColorSchemeResources(R.color.app_color);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.dialog = new DialogHelper(this.getActivity());
        this.connection = new ConnectionChecker(this.getActivity());
        // requireArguments throws if the fragment was created without arguments, so it must be
        // built through newInstance.
        this.keyword = requireArguments().getString(KEYWORD);
        View view = inflater.inflate(R.layout.fragment_sticker_list, container, false);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.addtowhatsapp = view.findViewById(R.id.add_to_whatsapp_button);
        this.alreadyAddedText = view.findViewById(R.id.already_added_text);
        this.proBar = view.findViewById(R.id.pro_bar);
        this.lnEmpty = view.findViewById(R.id.ln_empty);
        this.stickersList = new ArrayList<>();
        this.stickerListAdapter = new StickerSearchAdapter(this.getActivity(), this.stickersList);
        GridLayoutManager manager = new GridLayoutManager(this.getActivity(), 2, RecyclerView.VERTICAL, false);
        this.recyclerView.setLayoutManager(manager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.stickerListAdapter);
        this.stickerListAdapter.setClickListener(new StickerSearchAdapter.StickerClickListener() {
            public void onItemClicked(StickerItem stickerSearch) {
                openPopup(stickerSearch);
            }

            public void onItemLongClicked(StickerItem stickerSearch) {
                showStickerBookPacks(stickerSearch);
            }
        });
        // Must run before showStickers, which turns on the spinner of swipeContainer.
        this.setUpPullToRefresh(view);
        this.stickerEngine = StickerApplication.getInstance().getStickerApi();
        // Requests the first page of 20 results. The scroll listener attached next asks for the
        // pages after it.
        this.showStickers(0, 20);
        this.onScrollListener();
        // The ad is loaded here and again after each ad is dismissed, so one may be ready when a
        // pack's details are opened.
        loadDetailsInterAd();

        return view;
    }

    public void onResume() {
        super.onResume();
    }


    public void showStickerBookPacks(StickerItem stickerSearch) {
        StickerBookBottomDialogFragment stickerBookBottomDialogFragment = StickerBookBottomDialogFragment.newInstance(stickerSearch);
        stickerBookBottomDialogFragment.show(this.getFragmentManager(), "StickerBookBottomDialog");

    }

    protected void showStickerList(final int page, int pageSize) {
        // The swipe spinner is turned on by the caller, not here. Only the first page, through
        // showStickers, shows it.
        mLoading = true;

        stickerEngine.getElasticStickers(keyword, page, pageSize).enqueue(new Callback<StickersResponse>() {
            public void onFailure(Call<StickersResponse> call, Throwable t) {
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                mLoading = false;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), R.string.no_response_from_server, Toast.LENGTH_LONG).show();
                }

            }

            public void onResponse(Call<StickersResponse> call, Response<StickersResponse> response) {
                StickersResponse stickersResponse = response.body();
                // An error status has no body and is reported as a failure.
                if (stickersResponse == null) {
                    // Routing through onFailure hides the indicators, clears mLoading and shows
                    // the no-response toast.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The counters move only on success, so a page that failed is requested again on
                // the next scroll to the bottom.
                mCurrentPage = page;
                mTotalPages = stickersResponse.page.totalPages;

                // The first page's list replaces the empty one, and later pages are appended. The
                // adapter is then handed whichever list results.
                if (stickersList.isEmpty()) {
                    stickersList = stickersResponse._embedded.newstickers;

                } else {

                    stickersList.addAll(stickersResponse._embedded.newstickers);
                }
                // The empty view replaces the grid only when nothing at all has been loaded, for
                // example when the keyword has no matches.
                if (stickersList.isEmpty()) {
                    lnEmpty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    lnEmpty.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                stickerListAdapter.setStickerPackList(stickersList);
                stickerListAdapter.notifyDataSetChanged();
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                mLoading = false;

            }
        });
    }

    private void showStickers(int page, int page_size) {

        // Without a connection only a toast appears and no request is made. The grid stays empty
        // and mLoading stays false.
        if (!this.connection.connectionCheck.isConnected()) {
            Toast.makeText(this.getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
        } else {

            this.swipeContainer.setRefreshing(true);
            this.showStickerList(page, page_size);

        }
    }


    private void generateStickerPack(StickerItem stickerSearch) {
        int min = 1;
        int max = 100;
        // nextInt(100) returns 0 to 99, so after adding min the number is 1 to 100.
        int randomNumber = rand.nextInt(max) + min;
        StickerPack pack = new StickerPack();
        pack.setImageDataVersion("1");
        pack.setAvoidCache(false);
        // Joins the source pack id, "single", the random number and the file name without ".webp".
        // For example, pack "cats", number 7 and file "a1.webp" give "catssingle7a1", so the same
        // sticker can yield differently named packs.
        pack.setIdentifier(stickerSearch.getPackIdentifier() + "single" + randomNumber + stickerSearch.getImageFile().replace(".webp", ""));
        pack.setTrayImageFile("tray_Default.png");
        pack.setName("Single Sticker");
        pack.setPublisher("Pixel Parade");
        pack.setPublisherEmail("contact@pixelparade.example");
        pack.setPublisherWebsite("http://pixelparade.example");
        pack.setPrivacyPolicyWebsite("http://pixelparade.example/privacy/view/privacy_policy.html");
        pack.setLicenseAgreementWebsite("http://pixelparade.example/privacy/view/license_agreement.html");
        List<StickerItem> singleStickers = new ArrayList<>();

        StickerItem sticker1 = new StickerItem();
        sticker1.setTitle(stickerSearch.getTitle());
        sticker1.setImageFile(stickerSearch.getImageFile());
        sticker1.setEmojis(stickerSearch.getEmojis());
        sticker1.setKeywords(stickerSearch.getKeywords());
        sticker1.setPackIdentifier(stickerSearch.getPackIdentifier());

        // The chosen sticker is padded with two sample stickers
        StickerItem sticker2 = new StickerItem();
        sticker2.setTitle(stickerSearch.getTitle());
        sticker2.setImageFile("sticker01.webp");
        sticker2.setEmojis(stickerSearch.getEmojis());
        sticker2.setKeywords(stickerSearch.getKeywords());
        sticker2.setPackIdentifier("samples");

        StickerItem sticker3 = new StickerItem();
        sticker3.setTitle(stickerSearch.getTitle());
        sticker3.setImageFile("sticker02.webp");
        sticker3.setEmojis(stickerSearch.getEmojis());
        sticker3.setKeywords(stickerSearch.getKeywords());
        sticker3.setPackIdentifier("samples");

        // For an animated sticker, the pack is flagged as animated, and both fillers use
        // "blank.webp" from "animated-samples" instead of the static samples.
        if (stickerSearch.isAnimatedSticker()) {
            pack.setAnimatedStickerPack(true);
            sticker2.setImageFile("blank.webp");
            sticker3.setImageFile("blank.webp");
            sticker2.setPackIdentifier("animated-samples");
            sticker3.setPackIdentifier("animated-samples");
        }
        // The chosen sticker comes first, followed by the two fillers, so the pack always holds
        // three stickers.
        singleStickers.add(sticker1);
        singleStickers.add(sticker2);
        singleStickers.add(sticker3);

        pack.setStickers(singleStickers);
        // The pack is built before this check. Without a connection, a dialog is shown and nothing
        // is logged or downloaded.
        if (!this.connection.connectionCheck.isConnected()) {
            new DialogHelper(getActivity()).DialogShow("No internet connection", "Please turn on mobile data or wifi.").show();
        } else {
            // If logging the event throws, only a Crashlytics log line is written and the download
            // still goes ahead.
            try {
                Bundle bundle = new Bundle();
                bundle.putString("sticker_pack_identifier", stickerSearch.getPackIdentifier());
                bundle.putString("sticker_title", stickerSearch.getTitle());

                StickerUtils.logEvents("single_sticker_downloaded", bundle, getActivity());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("issue while logEvents for single sticker pack");
            }
            stickersDownloadTask = new StickerPackDownloader(pack, getActivity(), true);
            stickersDownloadTask.download();
        }


    }


    private void findStickerPackByIdentifier(String packIdentifier) {
        // Requests page 0 with a page size of 1 for this pack identifier. Only the first pack in
        // the result is used.
        stickerEngine.getStickerPackByPackIdentifier(0, 1, packIdentifier).enqueue(new Callback<StickerPacksResponse>() {
            public void onFailure(Call<StickerPacksResponse> call, Throwable t) {
                swipeContainer.setRefreshing(false);
                proBar.setVisibility(View.GONE);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), R.string.no_response_from_server, Toast.LENGTH_LONG).show();
                }
            }

            public void onResponse(Call<StickerPacksResponse> call, Response<StickerPacksResponse> response) {
                StickerPacksResponse stickerPacksResponse = response.body();
                // An error status has no body and is reported as a failure.
                if (stickerPacksResponse == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                List<StickerPack> stickerPackList = stickerPacksResponse._embedded.newstickerpacks;
                // The details screen opens only when a pack came back and the fragment still has
                // an activity. Otherwise a not-available toast is shown if the activity is not
                // finishing.
                if (!stickerPackList.isEmpty() && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), StickerPackDetailsActivity.class);
                    intent.putExtra("stickerPack", (StickerPack) stickerPackList.toArray()[0]);
                    getActivity().startActivity(intent);
                    // The ad is shown after the details activity has been started, so it appears
                    // over the new screen's launch.
                    showDetailsInterAd();
                } else if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), R.string.sticker_pack_not_available, Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    private void openPopup(final StickerItem stickerSearch) {
        // A new popup is built for each tap. Each of its three buttons closes it after starting
        // its own action.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sticker_popup);
        Window window = dialog.getWindow();
        if (window != null) {
            // The dialog is as wide as the screen and as tall as its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView stickerPreview = dialog.findViewById(R.id.sticker_preview);
            TextView titleText = dialog.findViewById(R.id.tv_title);
            FrameLayout btnAddWhatsapp = dialog.findViewById(R.id.add_to_whatsapp_button);
            FrameLayout btnViewPack = dialog.findViewById(R.id.view_sticker_pack);
            FrameLayout btnAddToBook = dialog.findViewById(R.id.add_to_sticker_book);
            // The storage base URL comes from the "RemoteConfig" preferences and falls back to the
            // api_static_storage string resource when no value is stored.
            String staticStorageUrl = this.getActivity().getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE).getString(StickerListFragment.API_STATIC_STORAGE, getResources().getString(R.string.api_static_storage));
            // Builds base + "/stickers/whatsapp/" + pack id + "/". With base B, pack "cats" and
            // file "a1.webp", the image path becomes B/stickers/whatsapp/cats/a1.webp.
            String stickerUrl = staticStorageUrl + "/stickers/whatsapp" + "/" + stickerSearch.getPackIdentifier() + "/";
            String absoluteImgPath = stickerUrl + stickerSearch.getImageFile();
            // Shows a placeholder while the image loads and an error image if the load fails,
            // scaled to fit inside the preview.
            Glide
                    .with(this.getActivity())
                    .load(absoluteImgPath)
                    .placeholder(R.drawable.image_before_stickerload)
                    .error(R.drawable.stickerload_error)
                    .fitCenter()
                    .into(stickerPreview);
            titleText.setText(stickerSearch.getTitle());
            btnAddWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    generateStickerPack(stickerSearch);
                    dialog.dismiss();
                }
            });
            btnViewPack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findStickerPackByIdentifier(stickerSearch.getPackIdentifier());
                    dialog.dismiss();
                }
            });
            btnAddToBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStickerBookPacks(stickerSearch);
                    dialog.dismiss();
                }
            });
            // The popup is shown only inside this branch, so when the dialog has no window nothing
            // appears.
            dialog.show();


        }

    }

    private void loadDetailsInterAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Loads asynchronously. mInterstitialDetailsAd holds an ad only from a successful load
        // until that ad is shown.
        InterstitialAd.load(requireActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialDetailsAd = interstitialAd;
                mInterstitialDetailsAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Dismissing an ad starts loading the next one, so a fresh ad can be ready
                        // for the next pack that is opened.
                        loadDetailsInterAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad is shown, because an interstitial can be shown
                        // only once. showDetailsInterAd then skips until the reload completes.
                        mInterstitialDetailsAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load leaves no ad, so showDetailsInterAd shows nothing until a later
                // load succeeds.
                mInterstitialDetailsAd = null;
            }

        });
    }

    private void showDetailsInterAd() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Users count as non-premium unless the key is stored. When it is stored, the saved value
        // decides, and the default of true is never used.
        boolean isPremiumUser = false;

        if (prefs.contains(IS_PREMIUM_USER)) {
            isPremiumUser = prefs.getBoolean(IS_PREMIUM_USER, true);
        }

        if (!isPremiumUser) {
            // Nothing is shown if no ad has loaded yet or the last one has already been shown.
            if (mInterstitialDetailsAd != null) {
                mInterstitialDetailsAd.show(requireActivity());
            }
        }
    }

}

/*
 * Entry screen for the sticker book. On each resume it loads and validates the sticker packs in
 * the background, then either opens StickerPackListActivity with the list and finishes, or shows
 * an empty animation and a snackbar. When loading fails while sticker_book.json exists and is
 * non-empty, it also offers a dialog that runs StickerBookHelper checks and then reloads. At most
 * one StickerPackLoadTask is kept in loadListAsyncTask, holding the activity only through a
 * WeakReference, and onDestroy cancels it. Back and the home tab both go to MainActivity and
 * finish this screen.
 */
package com.welriren.stickers.stickerbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriren.stickers.R;
import com.welriren.stickers.external.activity.BaseActivity;
import com.welriren.stickers.external.activity.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("StaticFieldLeak")
public class EntryActivity extends BaseActivity{
    /**
     * Looked up in the app's external files directory. Whether it exists and is non-empty decides
     * which error path showErrorMessage takes.
     */
    private static final String CONTENT_FILE_NAME = "sticker_book.json";
    private View progressBar;
    private LottieAnimationView emptyLottie;
    ProgressDialog dialog;
    private StickerPackLoadTask loadListAsyncTask;
    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and finishes this screen, rather than returning to
        // whatever screen came before.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_stickerbook);
        // Turns off the enter animation. showStickerPack does the same when it leaves.
        overridePendingTransition(0, 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Sticker Book");
        }
        progressBar = findViewById(R.id.entry_activity_progress);
        emptyLottie = findViewById(R.id.animationView);
        renderBottomNavigationView();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadListAsyncTask != null && !loadListAsyncTask.isCancelled()) {
            loadListAsyncTask.cancel(true);
        }
    }

    /**
     * Home opens MainActivity and finishes, the sticker book tab does nothing, and any other id
     * just finishes. Every branch returns false, so a tap never changes the checked item; that is
     * set only in renderBottomNavigationView.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    Intent intent = new Intent(EntryActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    return false;

                case R.id.navigation_stickerbook:
                    return false;
            }
            finish();
            return false;
        }
    };
    /**
     * Returns a Pair whose first value is an error message and whose second is the pack list,
     * which is filled only on success.
     */
    static class StickerPackLoadTask extends AsyncTask<Void, Void, Pair<String, ArrayList<StickerPack>>> {
        private final WeakReference<EntryActivity> contextWeakReference;

        StickerPackLoadTask(EntryActivity context) {
            contextWeakReference = new WeakReference<>(context);
        }
        @Override
        protected Pair<String, ArrayList<StickerPack>> doInBackground(Void ... voids) {
            Pair<String, ArrayList<StickerPack>> listPair;
            try {
                ArrayList<StickerPack> stickerPackArrayList = null;
                Context context = contextWeakReference.get();
                // The activity may already have been collected, in which case an error pair is
                // returned instead of loading.
                if (context == null) {
                    listPair = new Pair<>("could not fetch sticker packs", null);
                } else {
                    stickerPackArrayList = StickerAssetFetcher.fetchStickerPacks(context);
                    if (stickerPackArrayList.isEmpty()) {
                        listPair = new Pair<>("could not find any packs", null);
                    } else {
                        for (StickerPack stickerPack : stickerPackArrayList) {
                            // This runs inside the try block, so an exception from any single pack
                            // ends the whole load with that exception's message as the error.
                            StickerPackValidator.verifyStickerPackValidity(context, stickerPack);
                        }
                        listPair = new Pair<>(null, stickerPackArrayList);
                    }
                }
            }
            catch (Exception e) {
                Log.e("EntryActivity", "error fetching sticker packs", e);
                listPair = new Pair<>(e.getMessage(), null);
            }
            return listPair;
        }

        @Override
        protected void onPostExecute(Pair<String, ArrayList<StickerPack>> stringListPair) {
            // A collected activity means the result is dropped. A cancelled task never reaches
            // here, because AsyncTask calls onCancelled instead.
            EntryActivity entryActivity = contextWeakReference.get();
            if (entryActivity != null) {
                if (stringListPair.first != null) {
                    entryActivity.showErrorMessage(stringListPair.first);
                } else {
                    entryActivity.showStickerPack(stringListPair.second);
                }
            }
        }
    }
    private void showStickerPack(ArrayList<StickerPack> stickerPackList) {
        progressBar.setVisibility(View.GONE);
        Intent intent = new Intent(EntryActivity.this, StickerPackListActivity.class);
        // The list travels to the next screen as a parcelable extra. This screen then finishes, so
        // Back from the list does not land here.
        intent.putParcelableArrayListExtra("sticker_pack_list", stickerPackList);
        startActivity(intent);
        EntryActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    private void showErrorMessage(String error) {
        File file = new File(getExternalFilesDir(null), CONTENT_FILE_NAME);
        // A non-empty file means stored data exists but failed to load, so cleanup is offered;
        // otherwise the book is treated as simply empty.
        if (file.exists() && file.length() != 0) {
            progressBar.setVisibility(View.GONE);
            emptyLottie.setVisibility(View.VISIBLE);
            showSnackBar(getString(R.string.error_in_sticker_book));
            showCleanUpDialog();
        } else {
            progressBar.setVisibility(View.GONE);
            emptyLottie.setVisibility(View.VISIBLE);
            showSnackBar(getString(R.string.no_packs_in_sticker_book));
            Log.e("EntryActivity", "error fetching sticker packs, " + error);
        }
    }

    private void showSnackBar(String snackMsg) {
        // LENGTH_INDEFINITE keeps the message visible until it is dismissed or replaced.
        TSnackbar snackBarError = TSnackbar.make(findViewById(android.R.id.content), snackMsg, TSnackbar.LENGTH_INDEFINITE);
        snackBarError.setActionTextColor(Color.WHITE);
        snackBarError.setIconLeft(R.drawable.ic_baseline_menu_book_white_24, 24);
        snackBarError.setIconPadding(50);
        snackBarError.setMaxWidth(3000);
        View snackBarView = snackBarError.getView();
        snackBarView.setBackgroundColor(Color.parseColor("#128C7E"));
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackBarError.show();
    }

    private void showCleanUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Some issue with Sticker Book");
        builder.setMessage("Scan sticker book and fix the issue?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cleanup runs synchronously on the main thread before the reload starts, so the
                // new load sees its result.
                cleanUpStickerBook();
                loadListAgain();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void cleanUpStickerBook() {
        // The checks run in order and stop at the first one that returns true.
        // checkForValidFieldsAndImages runs only when checkForValidJson returns false.
        if (StickerBookHelper.checkForValidJson(this)) {
            Toast.makeText(this, "Sticker Book Data got corrupted, please add stickers again", Toast.LENGTH_SHORT).show();
        } else if (StickerBookHelper.checkForValidFieldsAndImages(this)) {
            Toast.makeText(this, "Sorry, sticker packs with corrupt data are deleted now", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Sticker Book looks ok, you can add stickers now", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The running task is cancelled before the new one replaces the field, so onDestroy cancels the
     * only one left.
     */
    private void loadListAgain() {
        if (loadListAsyncTask != null) {
            loadListAsyncTask.cancel(true);
        }
        loadListAsyncTask = new StickerPackLoadTask(this);
        loadListAsyncTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so changes made on other screens show up when the
        // user comes back. A load still running from before is cancelled first.
        loadListAgain();
    }

    private void renderBottomNavigationView() {
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Marks the second menu item as checked.
        navView.getMenu().getItem(1).setChecked(true);
    }
}

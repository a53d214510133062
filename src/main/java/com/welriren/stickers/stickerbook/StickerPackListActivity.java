/*
 * Shows, as a vertical list, the sticker book packs passed in the intent. Each resume refreshes
 * every pack's whitelist state, and each layout pass recalculates how many previews fit in a row.
 * The add button sends the pack's identifier and name to WhatsApp under this provider's authority.
 * The details action opens a dialog grid of the pack's sticker files, read straight from external
 * storage. The same stickerPackList objects are shared by the adapter, the background whitelist
 * check and the dialog, and they are changed in place.
 */
package com.welriren.stickers.stickerbook;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welriren.stickers.R;
import com.welriren.stickers.external.activity.BaseActivity;
import com.welriren.stickers.external.activity.WhatsAppIntentHelper;
import com.welriren.stickers.external.helpers.WhitelistChecker;

import java.io.File;
import java.util.ArrayList;

/**
 * The sticker book's packs, started by EntryActivity with "sticker_pack_list": each row shows as
 * many sticker previews as its width holds; add hands the pack to WhatsApp.
 */
public class StickerPackListActivity extends BaseActivity {
    private StickerPackListAdapter allStickerPacksListAdapter;
    private RecyclerView packRecyclerView;
    private ArrayList<StickerPack> stickerPackList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_list_stickerbook);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sticker_book);
        }
        stickerPackList = getIntent().getParcelableArrayListExtra("sticker_pack_list");
        packRecyclerView = findViewById(R.id.pack_list);
        packRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Add uses StickerContentProvider.AUTHORITY, so WhatsApp is pointed at the sticker book
        // provider and not the app's main one.
        allStickerPacksListAdapter = new StickerPackListAdapter(stickerPackList, new StickerPackListAdapter.PackActionListener() {
            @Override
            public void onAddButtonClicked(StickerPack stickerPack) {
                new WhatsAppIntentHelper(StickerPackListActivity.this, StickerContentProvider.AUTHORITY)
                        .addToWhatsApp.addStickerPackToWhatsApp(stickerPack.identifier, stickerPack.name);
            }

            @Override
            public void onShowStickerPackDetails(StickerPack pack) {
                showStickers(pack);
            }
        });
        packRecyclerView.setAdapter(allStickerPacksListAdapter);
        // The global layout listener fires after every layout and is never removed, so the column
        // count follows rotation and width changes.
        packRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this::recalculateColumnCount);
    }

    /**
     * WhatsApp may have added a pack meanwhile, so each return asks its whitelist provider again,
     * off the main thread, and shows the answers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The whitelist check queries another app's provider, so it runs on a background executor.
        // notifyDataSetChanged has to run on the main thread, so it is posted back with
        // runOnUiThread once every pack has been checked.
        AsyncTask.execute(() -> {
            for (StickerPack pack : stickerPackList) {
                pack.isWhitelisted = WhitelistChecker.isWhitelisted(this, pack.identifier, StickerContentProvider.AUTHORITY);
            }
            runOnUiThread(allStickerPacksListAdapter::notifyDataSetChanged);
        });
    }

    /**
     * Fits as many previews in a row as the first row's image row holds.
     */
    private void recalculateColumnCount() {
        // Only row 0 is measured, and every row is assumed to have the same width. When there is
        // no bound row 0 yet, because the list is empty or not laid out, the holder is null and
        // nothing changes.
        RecyclerView.ViewHolder holder = packRecyclerView.findViewHolderForAdapterPosition(0);
        if (holder instanceof StickerPackViewHolder) {
            int previewSize = getResources().getDimensionPixelSize(R.dimen.sticker_preview_size);
            int minMargin = getResources().getDimensionPixelSize(R.dimen.sticker_preview_min_margin);
            int rowWidth = ((StickerPackViewHolder) holder).imageRowView.getMeasuredWidth();
            // n previews with n-1 gaps fit when n*size + (n-1)*margin <= width, which gives n <=
            // (width+margin)/(size+margin). A width of 1000, size 200 and margin 40 give 1040/240
            // = 4. The max with 1 keeps one preview even in a row narrower than a single image.
            int maxNumberOfImagesInARow = Math.max(1, (rowWidth + minMargin) / (previewSize + minMargin));
            allStickerPacksListAdapter.setImageRowSpec(maxNumberOfImagesInARow, minMargin);
        }
    }

    /**
     * The pack's stickers, from the files on disk.
     */
    private void showStickers(StickerPack pack) {
        // The folder is <external files dir>/StickerBook/<identifier>, the same folder name that
        // StickerContentProvider.stickerFolder returns.
        File packFolder = new File(new File(getExternalFilesDir(null), "StickerBook"), pack.identifier);
        GridView stickerGrid = new GridView(this);
        stickerGrid.setNumColumns(GridView.AUTO_FIT);
        stickerGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.sticker_preview_size));
        // The resource id 0 is never used because getView inflates its own layout. convertView is
        // ignored, so each position gets a new view.
        stickerGrid.setAdapter(new ArrayAdapter<StickerImage>(this, 0, pack.getStickers()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SimpleDraweeView sticker = (SimpleDraweeView) LayoutInflater.from(getContext())
                        .inflate(R.layout.sticker_packs_list_image_item_stickerbook, parent, false);
                sticker.setImageURI(Uri.fromFile(new File(packFolder, getItem(position).imageFileName)));
                return sticker;
            }
        });
        // The positive button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(this).setTitle(pack.name).setView(stickerGrid).setPositiveButton(R.string.okText, null).show();
    }
}

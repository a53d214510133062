/*
 * Reads the pack from the intent once in onCreate and fills every view from it; nothing is fetched
 * from the catalog API. The tray image loads through Glide with placeholder and error drawables.
 * The add button's click checks connectivity at that moment, before the download starts.
 */
package com.welriren.stickers.external.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welriren.stickers.R;
import com.welriren.stickers.external.adapter.StickerPreviewAdapter;
import com.welriren.stickers.external.helpers.ConnectionChecker;
import com.welriren.stickers.external.helpers.DialogHelper;
import com.welriren.stickers.external.model.StickerPack;
import com.welriren.stickers.external.service.StickerPackDownloader;

/**
 * One catalog pack, started with the extra "stickerPack": its tray, name, publisher, all its
 * stickers, and the button that downloads it and hands it to WhatsApp.
 */
public class StickerPackDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_details);
        // The starter must put a StickerPack under "stickerPack", as the category list does;
        // without it the name lookups fail.
        final StickerPack stickerPack = getIntent().getParcelableExtra("stickerPack");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(stickerPack.getName());
        }
        ((TextView) findViewById(R.id.pack_name)).setText(stickerPack.getName());
        ((TextView) findViewById(R.id.publisher)).setText(stickerPack.getPublisher());

        // The file host comes from "RemoteConfig" under the API_STATIC_STORAGE key, else the
        // bundled string; e.g. host "base", pack "p1" and tray "t.png" give
        // "base/stickers/whatsapp/p1/t.png".
        String staticStorage = getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE)
                .getString(StickerPackDownloader.API_STATIC_STORAGE, getString(R.string.api_static_storage));
        Glide.with(this)
                .load(staticStorage + "/stickers/whatsapp/" + stickerPack.getIdentifier() + "/" + stickerPack.getTrayImageFile())
                .placeholder(R.drawable.image_before_stickerload)
                .error(R.drawable.stickerload_error)
                .into((ImageView) findViewById(R.id.pack_icon));

        GridView stickerGrid = findViewById(R.id.sticker_grid);
        stickerGrid.setAdapter(new StickerPreviewAdapter(this, stickerPack.getStickers(), stickerPack.getIdentifier()));

        View addButton = findViewById(R.id.addToWhatsApp);
        // A pack flagged as whitelisted gets no add button, only the already-added text.
        if (stickerPack.isWhitelisted()) {
            addButton.setVisibility(View.GONE);
            findViewById(R.id.already_added_text).setVisibility(View.VISIBLE);
        } else {
            addButton.setOnClickListener(v -> {
                // Offline, a dialog explains the problem instead of downloading.
                if (!new ConnectionChecker(this).connectionCheck.isConnected()) {
                    new DialogHelper(this).DialogShow("No internet connection", "Please turn on mobile data or wifi.").show();
                } else {
                    new StickerPackDownloader(stickerPack, this, false).download();
                }
            });
        }
    }
}

/*
 * Binds sticker packs to RecyclerView rows showing name, publisher, sticker count, tray icon and
 * an animated-pack marker. Icons come from the static storage base URL kept in the "RemoteConfig"
 * preferences, with a string resource as fallback. Tapping a row hands the pack to the
 * PackClickListener supplied by the owner. The add button shows an added state for whitelisted
 * packs; for the others, a tap checks connectivity and starts a StickerPackDownloader.
 */
package com.welriren.stickers.external.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welriren.stickers.R;
import com.welriren.stickers.external.helpers.ConnectionChecker;
import com.welriren.stickers.external.helpers.DialogHelper;
import com.welriren.stickers.external.model.StickerPack;
import com.welriren.stickers.external.service.StickerPackDownloader;

import java.util.List;

public class StickerPackListAdapter extends RecyclerView.Adapter<StickerPackListAdapter.PackViewHolder> {

    /**
     * Holds the most recently started downloader; each add tap replaces it.
     */
    private StickerPackDownloader stickersDownloadTask;
    private final PackClickListener onClickedListener;
    public static final String API_STATIC_STORAGE =
            "api_static_storage";
    private final Activity context;
    private List<StickerPack> packList;
    public StickerPackListAdapter(Activity context, List<StickerPack> packList, PackClickListener onClickedListener) {
        this.context = context;
        this.packList = packList;
        this.onClickedListener = onClickedListener;
    }

    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View packListItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_packlist_item_external, parent, false);
        return new PackViewHolder(packListItem);
    }

    @Override
    public int getItemCount() {
        return packList.size();
    }


    @Override
    public void onBindViewHolder(PackViewHolder holder, int position) {
        final StickerPack stickerPack = packList.get(position);

        holder.pack_name.setText(stickerPack.getName());
        holder.publisher.setText(stickerPack.getPublisher());
        // A pack with 12 stickers shows "12 Stickers"; the plural is used for every count,
        // including 1.
        holder.noOfStikcersTv.setText(stickerPack.getStickers().size() + " Stickers");



        String staticStorageUrl = context.getSharedPreferences(
                "RemoteConfig",
                Context.MODE_PRIVATE).getString(API_STATIC_STORAGE, context.getResources().getString(R.string.api_static_storage));
        // The tray icon lives in the pack's folder: with base B, identifier p1 and tray file t.png
        // the URL is B/stickers/whatsapp/p1/t.png.
        String uri = staticStorageUrl + "/stickers/whatsapp/" + stickerPack.getIdentifier() + "/";
        String imageUrl = uri + stickerPack.getTrayImageFile();

        Glide.with(context)
                .load( imageUrl )
                .placeholder(R.drawable.image_before_stickerload)
                .error(R.drawable.stickerload_error)
                .fitCenter()
                .into(holder.pack_icon);



        if (stickerPack.isAnimatedStickerPack()) {
            holder.animationIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, and both branches set
            // visibility because a recycled holder keeps the value from an earlier pack.
            holder.animationIndicator.setVisibility(View.INVISIBLE);
        }
        holder.constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickedListener.onShowStickerPackDetails(stickerPack);

            }
        });

        // Runs on every bind so a recycled button gets the icon and listener for this pack, not
        // the previous one.
        setAddButtonAppearance(holder.addToWhatsApp, stickerPack);


    }

    public class PackViewHolder extends RecyclerView.ViewHolder {

        ImageView pack_icon;
        TextView pack_name;
        TextView publisher;
        TextView dot;
        TextView noOfStikcersTv;
        ImageView addToWhatsApp;
        ConstraintLayout constraintLayout;
        ImageView animationIndicator;
        public PackViewHolder(View itemView) {
            super(itemView);
            pack_icon = itemView.findViewById(R.id.pack_icon);
            pack_name = itemView.findViewById(R.id.pack_name);
            publisher = itemView.findViewById(R.id.publisher);
            dot = itemView.findViewById(R.id.sticker_pack_list_item_dot);
            noOfStikcersTv = itemView.findViewById(R.id.no_of_stickers);
            addToWhatsApp = itemView.findViewById(R.id.addToWhatsApp);
            constraintLayout = itemView.findViewById(R.id.sticker_pack_list_layout);
            animationIndicator = itemView.findViewById(R.id.sticker_pack_animation_indicator);
        }
    }

    public void setStickerPackList(List<StickerPack> packList) {
        this.packList = packList;
    }

    /**
     * Implemented by the owner to show details for a tapped pack.
     */
    public interface PackClickListener {
        void onShowStickerPackDetails(StickerPack stickerPack);
    }

    /**
     * Whitelisted packs show the added icon and ignore taps; all others show the add icon with a
     * download listener.
     */
    private void setAddButtonAppearance(ImageView addButton, StickerPack stickerPack) {
        if (stickerPack.isWhitelisted()) {

            addButton.setImageResource(R.drawable.added_to_whatsapp);
            addButton.setClickable(false);
            // Clearing the listener is needed because a recycled button may still carry the
            // download listener from a pack that was not whitelisted.
            addButton.setOnClickListener(null);
        } else {

            addButton.setImageResource(R.drawable.add_to_whatsapp);
            onAddButtonClicked(addButton, stickerPack);
        }

    }

    /**
     * Attaches the listener only; the connectivity check and the download run later, when the
     * button is tapped.
     */
    private void onAddButtonClicked(ImageView addButton, StickerPack stickerPack) {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                        // Check if internet is available
                        ConnectionChecker connectionChecker = new ConnectionChecker(context);
                        // Without a connection a dialog is shown and no download starts.
                        if (!connectionChecker.connectionCheck.isConnected()) {
                            // Show internet connection dialog
                            new DialogHelper(context).DialogShow("No internet connection", "Please turn on mobile data or wifi.").show();
                        } else {
                            // The stickerPack captured here is the one bound at the time, so a tap
                            // downloads the pack shown in that row.
                            stickersDownloadTask = new StickerPackDownloader(stickerPack, context, false);
                            stickersDownloadTask.download();
                        }
            }
        });
    }

}

/*
 * Shows sticker search results as RecyclerView cells, each loaded by Glide from the static storage
 * base URL combined with the sticker's own pack identifier, so results from different packs can
 * share one list. Taps and long presses look up the sticker at the cell's layout position and
 * forward it to the StickerClickListener set through setClickListener, if any.
 */
package com.welriren.stickers.external.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welriren.stickers.R;
import com.welriren.stickers.external.model.StickerItem;

import java.util.List;

public class StickerSearchAdapter extends RecyclerView.Adapter<StickerSearchAdapter.StickerViewHolder> {

    public static final String API_STATIC_STORAGE =
            "api_static_storage";
    private static final String FIREBASE_STORAGE_URL = "gs://sticker-storage.example/";
    /**
     * Stays null until setClickListener is called; clicks before that are ignored.
     */
    private StickerClickListener clickListener;
    private final Activity context;
    private List<StickerItem> stickerList;

    public StickerSearchAdapter(Activity context, List<StickerItem> stickerList) {
        this.context = context;
        this.stickerList = stickerList;
    }


    @NonNull
    @Override
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View stickerPreview = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_search, parent, false);
        return new StickerViewHolder(stickerPreview);
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so an adapter built or reset with null shows no cells.
        return stickerList == null ? 0 : stickerList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {

        // toArray copies the list and the element at position is taken, so the position must lie
        // within the current list.
        final StickerItem stickerClass = (StickerItem) stickerList.toArray()[position];

        String staticStorageUrl = context.getSharedPreferences(
                "RemoteConfig",
                Context.MODE_PRIVATE).getString(API_STATIC_STORAGE, context.getResources().getString(R.string.api_static_storage));
        // The folder comes from each item rather than from the adapter: with base B, pack p2 and
        // file s1.png the URL is B/stickers/whatsapp/p2/s1.png.
        String uri = staticStorageUrl + "/stickers/whatsapp/" + stickerClass.getPackIdentifier() + "/";
        String imageUrl = uri + stickerClass.getImageFile();

        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.image_before_stickerload)
                .error(R.drawable.stickerload_error)
                .fitCenter()
                .into(holder.stickerPreview);
    }


    public class StickerViewHolder extends RecyclerView.ViewHolder {

        ImageView stickerPreview;

        public StickerViewHolder(View itemView) {
            super(itemView);
            stickerPreview = itemView.findViewById(R.id.sticker_preview);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition is read at tap time, so the lookup uses the cell's current
                    // position rather than the one it was bound with.
                    final StickerItem stickerItem = (StickerItem) stickerList.toArray()[getLayoutPosition()];
                    if (clickListener != null) {
                        clickListener.onItemClicked(stickerItem);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    final StickerItem stickerItem = (StickerItem) stickerList.toArray()[getLayoutPosition()];
                    if (clickListener != null) {
                        clickListener.onItemLongClicked(stickerItem);
                    }
                    // Returning true consumes the long press, even when no listener is set, so no
                    // click follows it.
                    return true;
                }
            });
        }
    }


    public interface StickerClickListener {
        void onItemClicked(StickerItem stickerItem);

        void onItemLongClicked(StickerItem stickerItem);
    }

    public void setClickListener(StickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Uses the same toArray lookup as binding, so it throws for a position outside the list.
     */
    public StickerItem getItem(int position) {
        return (StickerItem) stickerList.toArray()[position];
    }


    /**
     * Swapping the list does not refresh the cells; a notify call is still needed.
     */
    public void setStickerPackList(List<StickerItem> stickerList) {
        this.stickerList = stickerList;
    }

}

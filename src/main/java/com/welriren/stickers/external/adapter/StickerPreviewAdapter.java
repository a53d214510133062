/*
 * Fills an AdapterView with sticker previews for one pack, loading each image with Glide from the
 * static storage base URL and the pack identifier given at construction. A long press on a preview
 * builds a StickerItem carrying that identifier and opens StickerBookBottomDialogFragment for it.
 */
package com.welriren.stickers.external.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.welriren.stickers.R;
import com.welriren.stickers.external.model.StickerItem;
import com.welriren.stickers.stickerbook.StickerBookBottomDialogFragment;

import java.util.List;

public class StickerPreviewAdapter extends ArrayAdapter {


    /**
     * Preference key for the storage base URL, read from the "RemoteConfig" file with a string
     * resource as fallback.
     */
    public static final String API_STATIC_STORAGE =
            "api_static_storage";
    private final Activity context;
    private List<StickerItem> stickerList;
    private final String identifier;

    public StickerPreviewAdapter(Activity context, List<StickerItem> stickerList, String identifier) {
        // getCount and getView both read the field, so a list set later replaces this one.
        super(context, R.layout.sticker_preview_external, stickerList);
        this.context = context;
        this.stickerList = stickerList;
        this.identifier = identifier;
    }

    @Override
    public int getCount() {
        return stickerList.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        view = inflater.inflate(R.layout.sticker_preview_external, null, true);
        ImageView stickerPreview = view.findViewById(R.id.sticker_preview);

        final StickerItem stickerClass = stickerList.get(position);


        String staticStorageUrl = context.getSharedPreferences(
                "RemoteConfig",
                Context.MODE_PRIVATE).getString(API_STATIC_STORAGE, context.getResources().getString(R.string.api_static_storage));
        // With base B, identifier p1 and image file s1.png, the preview URL is
        // B/stickers/whatsapp/p1/s1.png.
        String uri = staticStorageUrl + "/stickers/whatsapp/" + identifier + "/";
        String imageUrl = uri + stickerClass.getImageFile();

        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.image_before_stickerload)
                .error(R.drawable.stickerload_error)
                .fitCenter()
                .into(stickerPreview);

        stickerPreview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // A new item is built instead of passing stickerClass, so the dialog gets the
                // adapter's pack identifier together with the file, emojis and animation flag.
                StickerItem sticker = new StickerItem();
                sticker.setPackIdentifier(identifier);
                sticker.setImageFile(stickerClass.getImageFile());
                sticker.setEmojis(stickerClass.getEmojis());
                sticker.setAnimatedSticker(stickerClass.isAnimatedSticker());

                showStickerBookPacks(sticker);

                // Returning true consumes the long press so no ordinary click also fires.
                return true;
            }
        });
        return view;
    }

    /**
     * Replaces the list read by getCount and getView; the views refresh after
     * notifyDataSetChanged.
     */
    public void setStickerPackList(List<StickerItem> stickerList) {
        this.stickerList = stickerList;
    }

    public void showStickerBookPacks(StickerItem sticker) {
        StickerBookBottomDialogFragment stickerBookBottomDialogFragment =
                StickerBookBottomDialogFragment.newInstance(sticker);
        // show fragment
        stickerBookBottomDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(),
                "StickerBookBottomDialog");
    }
}

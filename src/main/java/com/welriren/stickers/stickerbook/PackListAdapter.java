/*
 * Fills a list with one row per sticker pack, showing the pack's name and keeping the pack's
 * identifier as the name view's tag so that a click handler can tell which pack was picked. Rows
 * are recycled: a holder caching the name view is stored in the row's tag, so later calls skip
 * inflation and the view lookup.
 */
package com.welriren.stickers.stickerbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.welriren.stickers.R;
import com.welriren.stickers.external.model.StickerItem;

import java.util.ArrayList;

public class PackListAdapter extends ArrayAdapter<StickerPack> {

    StickerItem stickerSearch;
    StickerBookBottomDialogFragment stickerBookBottomDialogFragment;

    public PackListAdapter(Context context, ArrayList<StickerPack> data, StickerItem stickerSearch, StickerBookBottomDialogFragment stickerBookBottomDialogFragment) {
        super(context, R.layout.item_pack, data);
        this.stickerSearch = stickerSearch;
        this.stickerBookBottomDialogFragment = stickerBookBottomDialogFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        StickerPack stickerPack = getItem(position);
        PackViewHolder packHolder;
        // With no recycled row, inflate one and cache its name view in a holder. Otherwise the
        // holder saved in the row's tag already points at that view.
        if (convertView == null) {
            packHolder = new PackViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = inflater.inflate(R.layout.item_pack, parent, false);
            packHolder.packName = convertView.findViewById(R.id.packName);
            convertView.setTag(packHolder);
        } else  {
            packHolder = (PackViewHolder) convertView.getTag();
        }
        packHolder.packName.setText(stickerPack.name);
        // The dialog's item click handler reads this tag back as the identifier of the chosen
        // pack.
        packHolder.packName.setTag(stickerPack.identifier);
        return convertView;
    }

    private static class PackViewHolder {
        AppCompatTextView packName;
    }
}

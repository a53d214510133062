/*
 * Holds the views of one pack row, looked up once per holder so that binding the row does not
 * search the layout again. StickerPackListActivity uses the measured width of imageRowView to
 * decide how many previews fit in a row.
 */
package com.welriren.stickers.stickerbook;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welriren.stickers.R;

class StickerPackViewHolder extends RecyclerView.ViewHolder {
    final View container;
    final TextView titleView;
    final TextView publisherView;
    final TextView filesizeView;
    final ImageView addButton;
    final LinearLayout imageRowView;

    StickerPackViewHolder(View itemView) {
        super(itemView);
        // container is the whole row view itself.
        container = itemView;
        titleView = itemView.findViewById(R.id.pack_name);
        publisherView = itemView.findViewById(R.id.publisher);
        filesizeView = itemView.findViewById(R.id.file_size);
        addButton = itemView.findViewById(R.id.addToWhatsApp);
        imageRowView = itemView.findViewById(R.id.image_row);
    }
}

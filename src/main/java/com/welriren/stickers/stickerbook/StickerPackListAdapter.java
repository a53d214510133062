/*
 * Binds each sticker pack to a RecyclerView card. A card shows the publisher, the total file size,
 * the title, a row of preview stickers loaded from local files, and an add button. setImageRowSpec
 * sets how many previews fit in a row and their spacing; until it is called the count is 0 and no
 * previews appear. Taps on the card and on the add button go to the PackActionListener.
 */
package com.welriren.stickers.stickerbook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welriren.stickers.R;

import java.io.File;
import java.util.List;

public class StickerPackListAdapter extends RecyclerView.Adapter<StickerPackViewHolder> {

    private final PackActionListener onAddButtonClickedListener;

    /**
     * Starts at 0, so the preview row is empty until setImageRowSpec gives a count.
     */
    private int maxNumberOfStickersInARow;
    private int minMarginBetweenImages;
    private List<StickerPack> stickerPacks;

    StickerPackListAdapter(List<StickerPack> stickerPacks, PackActionListener onAddButtonClickedListener) {
        this.stickerPacks = stickerPacks;
        this.onAddButtonClickedListener = onAddButtonClickedListener;
    }

    @Override
    public int getItemCount() {
        return stickerPacks.size();
    }

    @Override
    public void onBindViewHolder(StickerPackViewHolder holder, int position) {
        final StickerPack pack = stickerPacks.get(position);
        final Context context = holder.publisherView.getContext();
        holder.publisherView.setText(pack.publisher);
        // formatShortFileSize turns the pack's total byte count into a short, readable string such
        // as "1.2 MB".
        holder.filesizeView.setText(Formatter.formatShortFileSize(context, pack.getTotalSize()));
        holder.titleView.setText(pack.name);
        holder.container.setOnClickListener(view -> onAddButtonClickedListener.onShowStickerPackDetails(pack));
        // Holders are recycled, so previews from the previous pack must be cleared first, or the
        // row would keep growing.
        holder.imageRowView.removeAllViews();
        // For example, with room for 5 previews and a pack of 3 stickers, only 3 are added.
        int max = Math.min(maxNumberOfStickersInARow, pack.getStickers().size());

        // Preview files are read from <external files dir>/StickerBook/<pack identifier>/<image
        // file name>.
        String dirName = context.getExternalFilesDir(null) + "/StickerBook" ;
        File imagesDir = new File(dirName);

        for (int i = 0; i < max; i++) {
            SimpleDraweeView sticker = (SimpleDraweeView) LayoutInflater.from(context).inflate(R.layout.sticker_packs_list_image_item_stickerbook, holder.imageRowView, false);
            final String imageNameSticker = pack.getStickers().get(i).imageFileName;
            sticker.setImageURI(Uri.fromFile((new File(imagesDir + "/" + pack.identifier + "/" + imageNameSticker))));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sticker.getLayoutParams();

            // With a minimum gap of 10 and left and right margins of 2 each, 6 is added to the
            // right margin. The last preview gets no extra margin, so the row does not end with a
            // gap.
            int extraMargins = minMarginBetweenImages - layoutParams.leftMargin - layoutParams.rightMargin;
            if (i != max - 1 && extraMargins > 0) {
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin + extraMargins, layoutParams.bottomMargin);
                sticker.setLayoutParams(layoutParams);
            }
            holder.imageRowView.addView(sticker);
        }
        setAddButtonAppearance(holder.addButton, pack);
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        int layout = R.layout.sticker_packs_list_item_stickerbook;
        final View view = layoutInflater.inflate(layout, parent, false);
        return new StickerPackViewHolder(view);
    }

    private void setAddButtonAppearance(final ImageView addButton, final StickerPack pack) {
        // A whitelisted pack shows the "added" icon with no click handler and no background. Any
        // other pack gets the "add" icon, a click handler and the theme's selectable background as
        // touch feedback.
        if (pack.getIsWhitelisted()) {
            addButton.setImageResource(R.drawable.sticker_3rdparty_added);
            addButton.setClickable(false);
            addButton.setOnClickListener(null);
            setBackground(addButton, null);
        } else {
            addButton.setImageResource(R.drawable.sticker_3rdparty_add);
            addButton.setOnClickListener(view -> onAddButtonClickedListener.onAddButtonClicked(pack));
            TypedValue outValue = new TypedValue();
            addButton.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            addButton.setBackgroundResource(outValue.resourceId);
        }
    }

    public interface PackActionListener {
        void onAddButtonClicked(StickerPack stickerPack);
        void onShowStickerPackDetails(StickerPack pack);
    }

    private void setBackground(View v, Drawable background) {
        v.setBackground(background);
    }

    void setImageRowSpec(int maxNumberOfStickersinARow, int minMarginBetweenImages) {
        this.minMarginBetweenImages = minMarginBetweenImages;
        // A redraw is requested only when the row count changes. A new margin alone takes effect
        // the next time cards are bound.
        if (this.maxNumberOfStickersInARow != maxNumberOfStickersinARow) {
            this.maxNumberOfStickersInARow = maxNumberOfStickersinARow;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Only the list reference is replaced. The RecyclerView shows the new packs after the next
     * notify call or rebind.
     */
    void setStickerPackList(List<StickerPack> stickerPackList) {
        this.stickerPacks = stickerPackList;
    }
}

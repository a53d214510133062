/*
 * Lists sticker groups in a RecyclerView, showing each group's title and an icon that Glide loads
 * from a static storage base URL. The base URL is read from the "RemoteConfig" shared preferences
 * under the api_static_storage key on every bind, falling back to a string resource when the key
 * is absent. Tapping a row starts StickerPackListInCategoryActivity with the bound group attached
 * as the "GROUP" extra.
 */
package com.welriren.stickers.external.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welriren.stickers.R;
import com.welriren.stickers.external.activity.StickerPackListInCategoryActivity;
import com.welriren.stickers.external.model.StickerGroup;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {


    /**
     * Preference key for the storage base URL; the other adapters here use the same key and the
     * same "RemoteConfig" preference file.
     */
    public static final String API_STATIC_STORAGE =
            "api_static_storage";
    private final Activity context;
    private List<StickerGroup> groups;

    public GroupAdapter(Activity context, List<StickerGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View groupListItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
        return new GroupViewHolder(groupListItem);
    }


    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        final StickerGroup group = groups.get(position);
        holder.tvName.setText(group.getTitle());


        String staticStorageUrl = context.getSharedPreferences(
                "RemoteConfig",
                Context.MODE_PRIVATE).getString(API_STATIC_STORAGE, context.getResources().getString(R.string.api_static_storage));
        // With base B and image file a.png the icon URL is B/groups/a.png, so a base ending in a
        // slash yields a double slash in the path.
        String uri = staticStorageUrl + "/groups/";
        String imageUrl = uri + group.getImage_file();

        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.image_before_stickerload)
                .error(R.drawable.stickerload_error)
                .fitCenter()
                .into(holder.imgIcon);

        holder.groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, StickerPackListInCategoryActivity.class);
                // The group is captured as a final local, so each row's listener sends its own
                // group; putExtra needs StickerGroup to be Serializable or Parcelable.
                intent.putExtra("GROUP", group);
                context.startActivity(intent);
            }
        });


    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        ImageView imgIcon;
        LinearLayout groupLayout;

        public GroupViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            imgIcon = itemView.findViewById(R.id.img_icon);
            groupLayout = itemView.findViewById(R.id.sticker_pack_list_layout);
        }
    }

    /**
     * Only swaps the list reference; the RecyclerView redraws after the caller invokes a notify
     * method.
     */
    public void setStickerPackList(List<StickerGroup> groups) {
        this.groups = groups;
    }
}

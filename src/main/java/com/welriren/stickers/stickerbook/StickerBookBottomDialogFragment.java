/*
 * Shows a bottom sheet with a preview of one sticker and the list of packs it can be added to.
 * newInstance stores the sticker in the fragment arguments. onCreateView reads it into mSticker
 * before building the preview and the pack list, because both depend on it. Tapping a pack checks
 * the connection and the pack's free space through StickerBookHelper, then downloads the sticker
 * into that pack, logs it and closes the sheet; a failed check shows a toast instead. A separate
 * button opens the new-pack-name dialog and closes the sheet.
 */
package com.welriren.stickers.stickerbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welriren.stickers.R;
import com.welriren.stickers.external.model.StickerItem;

import java.util.ArrayList;

public class StickerBookBottomDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    public static final String TAG = "StickerBookBottomDialog";
    private StickerBookListener mListener;
    private static final String STICKER_SEARCH = "sticker_search";

    public interface StickerBookListener { void onItemClick(); }
    private StickerItem mSticker;

    /**
     * With a null pack list no adapter or click listener is set, so the list stays empty.
     */
    private void displayPackList(ArrayList<StickerPack> stickerPacks, View view) {
        ListView packListView = view.findViewById(R.id.listView);
        if (stickerPacks != null) {
            ArrayAdapter<StickerPack> adapter = new PackListAdapter(getActivity(), stickerPacks, mSticker, this);
            packListView.setAdapter(adapter);
            packListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Assumes each row's root is a LinearLayout whose first child is the pack name
                    // view. That view's tag, set by PackListAdapter, holds the pack identifier.
                    View textView = ((LinearLayout) view).getChildAt(0);
                    if (textView instanceof AppCompatTextView) {
                        String clickedPackName = (String) textView.getTag();
                        // The connection is checked first, so when offline the pack capacity check
                        // is never made.
                        if (StickerBookHelper.isConnected(getContext())) {
                            if (StickerBookHelper.isStickerPackVacant(getContext(), clickedPackName)) {
                                // A new file name is made from the sticker's image file name, and
                                // the sticker is downloaded into the chosen pack under that name.
                                String stickerName = StickerBookHelper.getNewStickerName(mSticker.getImageFile());
                                StickerBookHelper.downloadSticker(getContext(), mSticker, clickedPackName, stickerName);
                                StickerBookHelper.logActualStickerInfo(getContext(), mSticker.getImageFile(), mSticker.getPackIdentifier());
                                dismiss();
                            } else {
                                Toast toast = Toast.makeText(getContext(), "Sticker Pack is full", Toast.LENGTH_SHORT);
                                // Shown near the top, 250 pixels down, instead of at the default
                                // position.
                                toast.setGravity(Gravity.TOP,0, 250);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            });
        }
    }

    private void displayPreviewImage(View view) {
        ImageView imageView = view.findViewById(R.id.sticker_preview_image);

        // A base storage address saved under the "RemoteConfig" preferences overrides the built-in
        // string resource, which is used only when no value is stored.
        SharedPreferences rcpref = getActivity().getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE);
        String api_static_storage = rcpref.getString("api_static_storage", getResources().getString(R.string.api_static_storage));

        // For pack identifier p1 and image file a.webp this gives base +
        // "/stickers/whatsapp/p1/a.webp".
        String dirName = api_static_storage + "/stickers/whatsapp/" + mSticker.getPackIdentifier() + "/";
        String imageURL = dirName + mSticker.getImageFile();
        Glide.with(getActivity()).load(imageURL)
                .placeholder(R.drawable.image_before_stickerload)
                .error(R.drawable.stickerload_error)
                .fitCenter()
                .into(imageView);
    }

    /**
     * Passing the sticker through the argument bundle keeps it across fragment re-creation.
     * onCreateView expects these arguments, so the fragment should be created through this method.
     */
    public static StickerBookBottomDialogFragment newInstance(StickerItem mSticker) {
        StickerBookBottomDialogFragment fragment = new StickerBookBottomDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(STICKER_SEARCH, mSticker);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements StickerBookListener; otherwise it
        // stays null.
        if (context instanceof StickerBookListener) {
            mListener = (StickerBookListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSticker = (StickerItem) getArguments().getSerializable(STICKER_SEARCH);

        View view = inflater.inflate(R.layout.sticker_book_bottom_sheet, container, false);
        displayPreviewImage(view);

        // Only packs matching the sticker's animated flag are offered.
        ArrayList<StickerPack> stickerPacks = StickerBookHelper.getStickerBookPacks(getContext(), mSticker.isAnimatedSticker());
        displayPackList(stickerPacks, view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host once the fragment is detached from it.
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The new-pack button is wired here, after onCreateView has returned the inflated view.
        registerNewPackNameDialog(view);
    }

    public static final String API_STATIC_STORAGE = "api_static_storage";

    private void registerNewPackNameDialog(View view) {

        View addNewPackNameButton = view.findViewById(R.id.add_new_pack_name);
        addNewPackNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes right after the new-pack-name dialog is shown.
                StickerBookHelper.showNewPackNameDialog(mSticker, getContext());
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

}

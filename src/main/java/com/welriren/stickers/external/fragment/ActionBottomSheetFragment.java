/*
 * Shows a bottom sheet with one subscribe button and reports a tap on it to the activity hosting
 * the sheet. The host is captured as the listener in onAttach, and the button is wired in
 * onViewCreated. A tap notifies the listener and then dismisses the sheet. onDetach drops the
 * listener reference.
 */
package com.welriren.stickers.external.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welriren.stickers.R;

public class ActionBottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String TAG = "ActionBottomDialog";
    private ItemClickListener mListener;

    public static ActionBottomSheetFragment newInstance() {
        return new ActionBottomSheetFragment();
    }

    /**
     * The host context must implement ItemClickListener, or attaching fails with a
     * RuntimeException, so every activity that shows this sheet needs to implement it.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemClickListener) {
            this.mListener = (ItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ItemClickListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_bottom_sheet, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_subcribe).setOnClickListener(this);
    }

    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_subcribe) {
            // The listener is notified before dismiss, while the fragment is still attached and
            // mListener is still set.
            this.mListener.onItemClick();
            this.dismiss();
        }
    }

    public interface ItemClickListener {
        void onItemClick();
    }
}

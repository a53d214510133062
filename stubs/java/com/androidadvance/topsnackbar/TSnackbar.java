// Stand-in for the TSnackbar library (not served by Maven Central): a bar with one text line, shown at
// the top of the given view until it is replaced. Only the members the app calls.
package com.androidadvance.topsnackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup parent;
    private final LinearLayout barView;
    private final TextView textView;

    private TSnackbar(ViewGroup parent, String text) {
        this.parent = parent;
        barView = new LinearLayout(parent.getContext());
        textView = new TextView(parent.getContext());
        textView.setId(com.google.android.material.R.id.snackbar_text);
        textView.setText(text);
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        barView.addView(textView);
    }

    /** Makes a bar for view, which must be a ViewGroup such as android.R.id.content. */
    public static TSnackbar make(View view, String text, int duration) {
        return new TSnackbar((ViewGroup) view, text);
    }

    /** Colour of the action text; this bar has no action, so there is nothing to colour. */
    public TSnackbar setActionTextColor(int color) {
        return this;
    }

    /** Puts the drawable at the text's left, sized in dp. */
    public TSnackbar setIconLeft(int drawableRes, float sizeDp) {
        android.graphics.drawable.Drawable icon = parent.getContext().getDrawable(drawableRes);
        int size = (int) (sizeDp * parent.getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(icon, null, null, null);
        return this;
    }

    /** Space between the icon and the text. */
    public TSnackbar setIconPadding(int padding) {
        textView.setCompoundDrawablePadding(padding);
        return this;
    }

    /** Widest the text may grow. */
    public TSnackbar setMaxWidth(int maxWidth) {
        textView.setMaxWidth(maxWidth);
        return this;
    }

    public View getView() {
        return barView;
    }

    public void show() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        parent.addView(barView, params);
    }
}

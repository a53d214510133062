/*
 * A RecyclerView whose top fading edge strength is always zero, so when fading edges are enabled
 * only the bottom edge fades. The three constructors pass straight through to RecyclerView.
 */
package com.welriren.stickers.stickerbook;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("unused")
public class BottomFadingRecyclerView extends RecyclerView {

    // simple constructors

    public BottomFadingRecyclerView(Context context) {
        super(context);
    }

    public BottomFadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomFadingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // override getTopFadingEdgeStrength() to return actual required value for top edge fading

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0.0f;
    }
}

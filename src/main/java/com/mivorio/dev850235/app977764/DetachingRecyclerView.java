/*
 * RecyclerView that swaps its adapter for null whenever it leaves the window, after the normal
 * detach work in super, so its item views are removed and recycled and the adapter is no longer
 * attached.
 */
package com.mivorio.dev850235.app977764;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter once detached so its views get recycled
        swapAdapter(null, true);
    }

}

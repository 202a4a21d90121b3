/*
 * Subclass of RecyclerView that drops its adapter whenever it is taken off the window.
 */
package com.mivorio.dev759478.app844942;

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
		// The superclass's detach handling runs first; swapAdapter with true then removes and
		// recycles the current item views as the adapter is cleared.
		super.onDetachedFromWindow();
		// Release the adapter once the view is detached.
		swapAdapter(null, true);
	}
}

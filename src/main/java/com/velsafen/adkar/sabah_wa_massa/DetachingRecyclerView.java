package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Drops its adapter when detached from the window; passing true to swapAdapter also removes and
 * recycles the views currently shown.
 */
public class DetachingRecyclerView extends RecyclerView {

	/// constructor ///////////////////////////////////////////////////////////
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
		//Release the adapter so its views are not kept after the recycler leaves the window.
		swapAdapter(null, true);
	}

}

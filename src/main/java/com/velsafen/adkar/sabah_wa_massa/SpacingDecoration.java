package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts the given space, in dp, between the items of a grid: half of it on each side of every item.
 */
final class SpacingDecoration extends RecyclerView.ItemDecoration {
	private final int halfSpace;

	SpacingDecoration(Context context, float spaceDp) {
		halfSpace = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaceDp,
				context.getResources().getDisplayMetrics()) / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
	}
}

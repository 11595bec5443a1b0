/*
 * Measures AspectRatioImageView with exact specs to check which side it derives from its 200x100
 * picture, and how a ratioTarget ancestor caps it. It also checks that the gallery's recycler
 * drops its adapter once it is removed from its parent. measure() returns the result as
 * WIDTHxHEIGHT.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A 200x100 picture, with the recycler's id as ratio target at half its width.
	 */
	private AspectRatioImageView image(String scaleMode) {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.scaleMode, scaleMode).addAttribute(R.attr.ratioTarget, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		GradientDrawable picture = new GradientDrawable();
		picture.setSize(200, 100);
		view.setImageDrawable(picture);
		return view;
	}

	private static String measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void anAspectRatioImageViewTakesItsPicturesShape() {
		// heightFromWidth keeps width 300 and sets height 300*100/200 = 150. widthFromHeight keeps
		// height 300 and gives 600 wide. With both flags this 300x300 box becomes 300x150, as the
		// width wins.
		assertEquals("300x150", measure(image("heightFromWidth"), 300, 999));
		assertEquals("600x300", measure(image("widthFromHeight"), 999, 300));
		assertEquals("300x150", measure(image("heightFromWidth|widthFromHeight"), 300, 300));
		// Within a target 400 wide at ratio 0.5, with padding 20, the picture is 180 wide.
		AspectRatioImageView fitted = image("heightFromWidth|widthFromHeight");
		fitted.setPadding(10, 10, 10, 10);
		FrameLayout target = new FrameLayout(activity);
		target.setId(R.id.recycler);
		// The target is never measured or laid out, so only its layout params carry the 400 width.
		// The fitted view sits under an inner FrameLayout, two levels below the target.
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
		target.addView(new FrameLayout(activity));
		((ViewGroup) target.getChildAt(0)).addView(fitted);
		// The cap is 400 * 0.5 = 200 wide, so the picture gets 200 - 20 = 180 by 90, and 90 + 20
		// padding gives 110.
		assertEquals("200x110", measure(fitted, 300, 300));
		// A target that is not an ancestor leaves the box as it is.
		AspectRatioImageView outside = image("heightFromWidth|widthFromHeight");
		// The plain activity's content has no view with the recycler id, so the ratioTarget
		// matches no ancestor.
		activity.setContentView(outside);
		assertEquals("300x150", measure(outside, 300, 300));
	}

	@Test
	public void aDetachingRecyclerViewDropsItsAdapterWhenRemoved() {
		// setup() inflates the gallery layout, whose recycler already has its adapter set.
		Activity gallery = Robolectric.buildActivity(Gallery224202.class).setup().get();
		RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
		assertNotNull(grid.getAdapter());
		((ViewGroup) grid.getParent()).removeView(grid);
		assertNull(grid.getAdapter());
	}
}

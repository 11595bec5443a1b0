/*
 * Gives every screen the same lifecycle. onCreate calls the subclass's setContentView hook, hides
 * the action bar when the toolbar is off, shows Up for detail screens or screens with a reachable
 * parent, and schedules onDelayedAdLoad one second later. onDestroy drops that pending call.
 * onPostCreate reads the theme's primary colours, tints the status bar only when the subclass asks
 * for it, and passes the primary colour to onToolbarSwatchReady. Pressing Up finishes the screen;
 * unless it is a detail screen, it first opens the first loadable parent class that is not the
 * screen's own class.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view, the action bar and its title, the Up button to the
 * parent screen named in activity_000_classes, and calls the screens' hooks for the options menu,
 * the delayed ad load and the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final long AD_LOAD_DELAY_MILLIS = 1000L;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * delayed ad load runs on that thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Up is offered when one of the parent classes named by the screen exists.
	 */
	static final class ReachabilityChecker {
		/**
		 * The navigation style is not consulted; the answer depends only on whether
		 * findParentClass finds a class.
		 */
		boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return activity.findParentClass() != null;
		}
	}

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		// The post is removed in onDestroy, so a screen closed within the first second never
		// reaches onDelayedAdLoad.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	/**
	 * The swatch is the action bar's colour and the text colour of the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorPrimaryDark});
		// If colorPrimary is unset, -1 (opaque white as ARGB) is used, and the dark colour then
		// falls back to the primary colour.
		int background = colors.getColor(0, -1);
		int statusBar = colors.getColor(1, background);
		// A TypedArray must be recycled once its values are read.
		colors.recycle();
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(statusBar);
		}
		// The text colour handed to the hook is always -1, whatever the theme says.
		onToolbarSwatchReady(background, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("AndromoActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		// Removed before super so the Runnable cannot fire on a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDefaultMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass();
			// A detail screen just finishes and returns to whatever launched it. Otherwise
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing parent instance forward and closes the
			// screens above it.
			if (!isDetailActivity() && parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Navigator.open(this, intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> findParentClass() {
		// Names are tried in order, and unloadable names are skipped. For example, in Audio509500
		// the list {missing class, Audio509500, main screen} yields the main screen.
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (parent != getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException ignored) {
			}
		}
		// Null when the array is empty, which is the default, or when every name was skipped.
		return null;
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
}

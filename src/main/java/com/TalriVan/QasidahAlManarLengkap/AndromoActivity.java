package com.TalriVan.QasidahAlManarLengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: builds the screen's content and its toolbar, goes Up to the parent that the
 * screen names, and tells the screen when its toolbar colours are known and when ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's content; the base calls it in onCreate, before the toolbar is set up. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Fully qualified class names of the screens Up may go to; the first is used. */
	public abstract String[] getParentClassNamesArray();

	/** Whether Up is shown and goes to the parent. */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** Whether the screen colours its window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Called once the screen's views exist: -1 means no swatch colour, or a foreground taken from the theme. */
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
	}

	/** Called once the screen is shown, when its ads may load. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Posted, so that it runs after the subclass's onCreate has found its views.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onToolbarSwatchReady(-1, -1);
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** The screens' menus have no items in common: the menu the screen inflated is shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen's parent is an activity of this app. */
	public static class ActivityHelper {

		/** The style names the Up arrow's look; every screen here uses the one theme. */
		public boolean canReachParent(Activity activity, String style) {
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			return parents != null && parents.length > 0
					&& new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
		}
	}
}

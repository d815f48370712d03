/*
 * A single Robolectric test that prints the launcher's entries and writes a PNG of the screen.
 * When the screen property is set, it first walks to that screen. It clicks the screen's launcher
 * row and builds the activity from the started intent. It then lets ServiceHost run posted work
 * and started services, and lays the screen out so the RecyclerView has child views. Finally it
 * clicks the first row and runs again before reading the title, times and rows. Native graphics
 * mode makes the Canvas draw real pixels. layout and writePng share one 480x800 size.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start harness (README): starts the stand-in audio host, opens the launcher under Robolectric,
 * prints what it lists and writes a PNG of the screen to the file named by -Dpng (target/start.png
 * by default). With -Dscreen=AudioNNN it opens that screen from the launcher, plays its first
 * track, prints the title, the times and the rows, and writes the PNG of that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AudioHost.start();
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher's content view is expected to hold the ListView as its first child.
		ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Launcher lists " + list.getAdapter().getCount() + " screens:");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + list.getAdapter().getItem(i));
		String screen = System.getProperty("screen");
		if (screen != null && !screen.isEmpty()) {
			// Created before the click, so the services are registered by the time the opened
			// screen binds during setup().
			ServiceHost host = new ServiceHost();
			// Uses the class name's index in launcher_classes as the list position. For example,
			// screen=Audio123 looks up ServiceHost.P + "Audio123". This expects the list rows to
			// follow that array's order.
			shadowOf(list).performItemClick(Arrays.asList(shown.getResources().getStringArray(R.array.launcher_classes)).indexOf(ServiceHost.P + screen));
			Intent intent = shadowOf(shown).getNextStartedActivity();
			shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			host.run();
			RecyclerView rows = (RecyclerView) shown.findViewById(R.id.recycler);
			// findViewByPosition only returns children that have been laid out, so without this
			// step the first row would be null.
			layout(shown);
			rows.getLayoutManager().findViewByPosition(0).performClick();
			// The second run processes what the click posted and started, so playback state and
			// times are read after it.
			host.run();
			System.out.println(shown.getTitle() + ": " + text(shown, R.id.track_title) + "  " + text(shown, R.id.time_current) + " / "
					+ text(shown, R.id.time_total) + (host.audio.isPlaying() ? "  playing" : ""));
			for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
				// Rows are read from the views laid out in the 480x800 frame. A row whose view is
				// activated is printed with "> ".
				View row = rows.getLayoutManager().findViewByPosition(i);
				System.out.println((row.isActivated() ? "> " : "  ") + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
			}
		}
		writePng(shown, System.getProperty("png", "target/start.png"));
	}

	private static String text(Object parent, int id) {
		// Accepts either an Activity or a View as the root of the lookup. The found view must be a
		// TextView.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** Lays the activity out on a 480x800 screen. */
	static View layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// EXACTLY specs force the decor to 480x800, whatever size its content asks for.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return decor;
	}

	static void writePng(Activity activity, String path) throws Exception {
		View decor = layout(activity);
		// The bitmap matches the layout size so the whole decor is drawn. PNG is lossless, so the
		// quality value 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The file is written at the given path, so its parent folder (target/ by default) must
		// already exist.
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + path);
	}
}

/*
 * Checks how AspectRatioImageView sizes itself from its drawable's proportions. Each case builds
 * the view from attribute pairs and adds it to a 400×800 frame carrying the content id. It then
 * gives the view a bitmap of the chosen size, measures it against a single spec, and reads back
 * both measured sides.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** AspectRatioImageView inflated with its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private AspectRatioImageView measure(int spec, int drawableWidth, int drawableHeight, String... attributes) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		// attributes alternates a resource id, written as decimal text, with that attribute's
		// value, so an odd count throws on the missing value.
		for (int i = 0; i < attributes.length; i += 2)
			builder.addAttribute(Integer.parseInt(attributes[i]), attributes[i + 1]);
		FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
		// The content id lets a referenceView attribute of @android:id/content name this frame,
		// whose 400×800 layout params are the sizes the ratios apply to.
		reference.setId(android.R.id.content);
		reference.setLayoutParams(new FrameLayout.LayoutParams(400, 800));
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
		reference.addView(view);
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888)));
		// Width is exact and height is at most the same number, so for spec 300 the view is 300
		// wide and may be up to 300 high.
		view.measure(MeasureSpec.makeMeasureSpec(spec, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(spec, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void measuresToItsDrawablesRatioWithinTheReferenceViewsShare() {
		// A 200×100 drawable at a fixed width of 300 gives a height of 300 × 100 / 200 = 150.
		AspectRatioImageView tall = measure(300, 200, 100, "" + R.attr.aspectMode, "heightFromWidth");
		assertEquals(300, tall.getMeasuredWidth());
		assertEquals(150, tall.getMeasuredHeight());

		// Both sides from the drawable, capped at half the reference view's width and a quarter of its height.
		AspectRatioImageView capped = measure(1000, 100, 100, "" + R.attr.aspectMode, "heightFromWidth|widthFromHeight",
				"" + R.attr.referenceView, "@android:id/content", "" + R.attr.widthRatio, "0.5", "" + R.attr.heightRatio, "0.25");
		// The caps are 400 × 0.5 = 200 wide and 800 × 0.25 = 200 high, so the square drawable ends
		// at 200×200, well inside the 1000 spec.
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(200, capped.getMeasuredHeight());
	}
}

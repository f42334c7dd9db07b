/*
 * Measures AspectRatioImageView built from attribute sets with a bitmap of known size. It checks
 * that the adjusted side follows the image's ratio, and that a reference view's size, scaled by
 * the ratios, caps both sides.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The extra arguments are name and value pairs; each name is looked up as an attribute of the
	 * app's package.
	 */
	private AspectRatioImageView view(String adjust, int imageWidth, int imageHeight, String... more) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		for (int i = 0; i < more.length; i += 2) {
			attrs.addAttribute(activity.getResources().getIdentifier(more[i], "attr", activity.getPackageName()),
					more[i + 1]);
		}
		AttributeSet set = attrs.build();
		AspectRatioImageView v = new AspectRatioImageView(activity, set);
		v.setImageBitmap(Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888));
		return v;
	}

	private static int spec(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	@Test
	public void adjustsOneSideToTheImageRatio() {
		// A 100 by 50 image given an exact width of 200 keeps its 2:1 ratio at a height of 100.
		AspectRatioImageView wide = view("width", 100, 50);
		wide.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), spec(1000));
		assertEquals(100, wide.getMeasuredHeight());

		// Mirrored: a 50 by 100 image at an exact height of 200 is 100 wide.
		AspectRatioImageView tall = view("height", 50, 100);
		tall.measure(spec(1000), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertEquals(100, tall.getMeasuredWidth());
	}

	@Test
	public void bothSidesAreLimitedByTheReferenceView() {
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(android.R.id.text1);
		reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// The 400 by 400 parent times 0.5 caps each side at 200; the 2:1 image then fills the
		// width at 200 and the height follows at 100.
		AspectRatioImageView v = view("width|height", 100, 50, "referenceView", "@android:id/text1", "widthRatio",
				"0.5", "heightRatio", "0.5");
		reference.addView(v);
		v.measure(spec(1000), spec(1000));
		assertEquals(200, v.getMeasuredWidth());
		assertEquals(100, v.getMeasuredHeight());
	}
}

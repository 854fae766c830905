package com.cyrolio.songs.amardig;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Builds the view from layout attributes inside a 400x200 ancestor, with a 200x100 image and 10px padding. */
    private static int[] measure(String flags, String widthRatio, int widthSpec, int heightSpec) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioFlags, flags)
                .addAttribute(R.attr.ratioParent, "@id/track_list");
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.track_list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        parent.addView(view);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        view.setPadding(10, 10, 10, 10);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresFromTheImageRatioWithinTheAncestorCap() {
        // width drives height: 280 content wide gives 140 high, padding kept
        assertEquals(300, measure("width", null, exactly(300), atMost(1000))[0]);
        assertEquals(160, measure("width", null, exactly(300), atMost(1000))[1]);
        // height drives width: 130 content high gives 260 wide
        assertEquals(280, measure("height", null, atMost(1000), exactly(150))[0]);
        // both: the image fits inside 280x280 of content
        int[] fit = measure("width|height", null, exactly(300), exactly(300));
        assertEquals(300, fit[0]);
        assertEquals(160, fit[1]);
        // half of the 400px ancestor, less padding, caps the content width at 180
        int[] capped = measure("width|height", "0.5", exactly(300), exactly(300));
        assertEquals(200, capped[0]);
        assertEquals(110, capped[1]);
    }

    @Test
    public void anUnspecifiedHeightSetsNoLimit() {
        // a vertical scroller passes an unspecified height of 0: the width alone fits the image
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        assertEquals(160, measure("width|height", null, exactly(300), unspecified)[1]);
        // with no height to go by, height drives nothing: it measures as a plain image view
        assertEquals(300, measure("height", null, exactly(300), unspecified)[0]);
    }

    @Test
    public void anIdNoAncestorHoldsLeavesTheSizeUncappedInAWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioParent, "@id/track_list").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);
        view.measure(exactly(300), exactly(200));
        assertEquals(300, view.getMeasuredWidth());
    }
}

/*
 * Tests the app's own views and its Glide setup under Robolectric. imageView() builds an
 * AspectRatioImageView from attributes with a 200x100 drawable, and measure() runs one measure
 * pass with given specs and returns the measured size, so each case checks the 2:1 ratio against a
 * mode or a bound. The other tests check that DetachingRecyclerView drops its adapter once removed
 * and that Glide finds exactly one module in the manifest.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * A null argument leaves its attribute out, so the view uses its own default; any nonzero
     * parentId only switches on ratioParent, which always names android:id/content.
     */
    private static AspectRatioImageView imageView(String mode, String heightRatio, String widthRatio, int parentId) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (mode != null) attrs.addAttribute(R.attr.aspectMode, mode);
        if (heightRatio != null) attrs.addAttribute(R.attr.heightRatio, heightRatio);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (parentId != 0) attrs.addAttribute(R.attr.ratioParent, "@android:id/content");
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // These intrinsic sizes give the 2:1 ratio every expected size below derives from; a plain
        // ColorDrawable reports -1 for both.
        ColorDrawable drawable = new ColorDrawable(0xff0000ff) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Measures the view directly, outside any layout pass, so only the specs and the view's
     * attributes decide the size.
     */
    private static int[] measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewMeasuresAsItsModeSays() {
        // heightFromWidth: 400 wide, 200x100 drawable -> 200 high
        int[] size = measure(imageView("heightFromWidth", null, null, 0), 400, EXACTLY, 1000, AT_MOST);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
        // widthFromHeight: 50 high -> 100 wide
        size = measure(imageView("widthFromHeight", null, null, 0), 1000, AT_MOST, 50, EXACTLY);
        assertEquals(100, size[0]);
        assertEquals(50, size[1]);
        // both: fit 300x300 -> 300x150
        size = measure(imageView("heightFromWidth|widthFromHeight", null, null, 0), 300, AT_MOST, 300, AT_MOST);
        // With AT_MOST on both sides, width 300 gives height 150, which fits under 300, so the
        // full width is kept.
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void aspectRatioImageViewIsBoundByAFractionOfItsAncestor() {
        // Ratios of 0.5 on a 400x400 ancestor cap the view at 200x200; the 2:1 drawable then gives
        // 200x100, well below the 1000 AT_MOST specs.
        AspectRatioImageView view = imageView("heightFromWidth|widthFromHeight", "0.5", "0.5", android.R.id.content);
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(android.R.id.content);
        ancestor.addView(view);
        // The ancestor is never measured, so its 400x400 can come only from these layout params;
        // its id is the one ratioParent names.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        int[] size = measure(view, 1000, AT_MOST, 1000, AT_MOST);
        // bounds 200x200 -> 200x100
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        // Setting it as content attaches the recycler to a window, so the removal below is a real
        // detach.
        activity.setContentView(recycler);
        assertTrue(recycler.getAdapter() != null);
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing it from its parent detaches it, which clears the adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        // ManifestParser reads the Glide module entries from the application's manifest; exactly
        // one is expected, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}

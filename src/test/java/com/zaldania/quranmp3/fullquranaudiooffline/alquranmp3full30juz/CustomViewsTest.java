/*
 * Robolectric tests for three custom views: how AspectRatioImageView sizes itself from its
 * drawable, its measure limits and an ancestor; how MaxTextureSizeLinearLayout copies a hardware
 * canvas's bitmap limits into MaxTextureSize's static fields; and how NestedScrollWebView hands
 * vertical drags to a nested scrolling parent. Each test builds its views on the activity made for
 * that test instance. The web view tests watch the view through parents that record what they
 * receive, and in one case through a proxied WebView provider that logs the y of every event
 * WebView handles itself.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit makes a new instance of the class for each test, so each test gets a fresh, fully
     * set-up activity to host its views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds the view with the given adjust flags, widthRatio 0.5 and a parentId naming the id
     * that the capped-ancestor test gives its FrameLayout. The ShapeDrawable only supplies the
     * intrinsic width and height the view measures against.
     */
    private AspectRatioImageView imageView(String adjust, int drawableWidth, int drawableHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@+id/podcast_pref_content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST in both directions gives the view room it may use but not exceed, which is the
        // case the fit-into-limits tests need.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFitsDrawableIntoBothLimits() {
        AspectRatioImageView view = imageView("width|height", 100, 200);
        measure(view, 300, 400);
        // The 100x200 drawable scales by min(300/100, 400/200) = 2, giving 200x400, so the height
        // limit is the one reached.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewDerivesHeightFromWidth() {
        AspectRatioImageView view = imageView("width", 100, 50);
        // Width is fixed at 300 and height left open, so the expected height follows the
        // drawable's 2:1 shape: 300 * 50 / 100 = 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByScaledAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor carries the id that the parentId attribute names, and a 400 px layout
        // width; with widthRatio 0.5 that caps the view well below the 1000 px spec.
        ancestor.setId(R.id.podcast_pref_content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AspectRatioImageView view = imageView("width|height", 100, 100);
        view.setPadding(10, 0, 10, 0);
        ancestor.addView(view);
        measure(view, 1000, 1000);
        // 400 * 0.5 - 20 padding = 180 for the drawable, plus the padding.
        assertEquals(200, view.getMeasuredWidth());
        // The drawable is square, so its 180 px width gives a 180 px height, and no vertical
        // padding is added.
        assertEquals(180, view.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutStoresLimitsFromHardwareCanvasOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // onDraw is called directly with a Canvas subclass that claims hardware acceleration and
        // reports fixed maximum bitmap sizes.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // MaxTextureSize's fields are static, so these values outlive the layout and stay in place
        // for later tests in the same process.
        assertEquals(4096, MaxTextureSize.maxWidth);
        assertEquals(2048, MaxTextureSize.maxHeight);
        // The test expects the layout to stop drawing after the capture, which is what keeps
        // onDraw from capturing again.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void maxTextureSizeLinearLayoutIgnoresSoftwareCanvas() {
        // Seeding 7 first keeps the check apart from whatever an earlier test left in the static
        // fields. A plain Canvas is not hardware accelerated, so onDraw must leave both values
        // alone.
        MaxTextureSize.maxWidth = 7;
        MaxTextureSize.maxHeight = 7;
        new MaxTextureSizeLinearLayout(activity, null).onDraw(new Canvas());
        assertEquals(7, MaxTextureSize.maxWidth);
        assertEquals(7, MaxTextureSize.maxHeight);
    }

    /** Parent that records what the child reports after its own scroll. */
    private static class RecordingParent extends FrameLayout {
        /**
         * Last deltas passed to onNestedScroll; the test expects -25 for a finger moving 25 px
         * down.
         */
        int dyConsumed;
        int dyUnconsumed;

        RecordingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts only vertical nested scrolls, so a nested scroll started on ACTION_DOWN
            // finds this view as its parent.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            this.dyConsumed = dyConsumed;
            this.dyUnconsumed = dyUnconsumed;
        }
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Uses x 50, sets down time and event time to now, and takes y from the caller in view
        // coordinates.
        return MotionEvent.obtain(now, now, action, 50, y, 0);
    }

    @Test
    public void nestedScrollWebViewLeavesOverscrollAtTopToParent() {
        RecordingParent parent = new RecordingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        activity.setContentView(parent);

        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // ACTION_DOWN is expected to start a nested scroll, which this parent accepts for the
        // vertical axis.
        assertTrue(webView.hasNestedScrollingParent());
        // Finger moves down 25 px: the page cannot scroll above its top, so all of it goes back
        // to the parent.
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 125));
        assertEquals(0, parent.dyConsumed);
        assertEquals(-25, parent.dyUnconsumed);
    }

    /** Parent that takes up to 20 px of an upward drag by moving the child up, like a collapsing bar. */
    private static class CollapsingParent extends FrameLayout {
        int collapsed;

        CollapsingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // Takes the upward part of dy, up to what is left of 20 px. With dy 20 and nothing
            // collapsed, take = min(20, 20) = 20; later calls take 0, and a negative dy also gives
            // 0.
            int take = Math.max(0, Math.min(dy, 20 - collapsed));
            collapsed += take;
            // Moving the child shifts its coordinate space under the finger, which the web view
            // must allow for in later events.
            target.offsetTopAndBottom(-take);
            consumed[1] = take;
        }
    }

    /** Records the y of each event that reaches WebView's own touch handling. */
    private static List<Float> recordTouchY(WebView webView) throws Exception {
        final List<Float> ys = new ArrayList<>();
        // Swaps WebView's private mProvider for a proxy whose getViewDelegate returns a second
        // proxy. That delegate logs the y of each onTouchEvent and answers true without passing
        // the event on; it forwards every other call to the real delegate.
        final Object provider = ReflectionHelpers.getField(webView, "mProvider");
        final Object delegate = provider.getClass().getMethod("getViewDelegate").invoke(provider);
        Class<?> delegateType = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
        final Object recordingDelegate = Proxy.newProxyInstance(delegateType.getClassLoader(),
                new Class<?>[] {delegateType}, (proxy, method, args) -> {
                    if (method.getName().equals("onTouchEvent")) {
                        ys.add(((MotionEvent) args[0]).getY());
                        return true;
                    }
                    // Forwarding to the real delegate keeps the rest of WebView's behaviour
                    // unchanged.
                    return method.invoke(delegate, args);
                });
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(),
                new Class<?>[] {providerType}, (proxy, method, args) ->
                        method.getName().equals("getViewDelegate") ? recordingDelegate : method.invoke(provider, args)));
        return ys;
    }

    @Test
    public void nestedScrollWebViewShiftsMoveLikeUpOnceParentMovedIt() throws Exception {
        CollapsingParent parent = new CollapsingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        activity.setContentView(parent);
        // Installed after attaching and before the first event, so every event reaches the
        // recorder.
        List<Float> ys = recordTouchY(webView);

        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // Finger moves up 20 px: the parent takes all of it by moving the view up 20 px.
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80));
        assertEquals(-20, webView.getTop());
        // Finger moves up 10 px more, to 90 in the moved view, and lifts there. The move and the
        // lift carry the same 20 px the parent moved the view.
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90));
        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 90));
        // Four events reached WebView: down, two moves and up. The second move's y of 90 is in the
        // moved view, whose top is now -20, so the expected 90 - 20 = 70 is the finger's place in
        // the view before the parent moved it.
        assertEquals(4, ys.size());
        assertEquals(70f, ys.get(2), 0f);
        assertEquals(70f, ys.get(3), 0f);
    }
}

/*
 * A WebView that takes part in nested scrolling, so an enclosing scrolling parent (such as a
 * collapsing toolbar layout) can take part of each vertical drag. onTouchEvent turns each move
 * into a delta. It offers the delta to the parent first, scrolls itself with the rest, and hands
 * the parent whatever the page could not use at its top. The NestedScrollingChild methods all
 * delegate to one NestedScrollingChildHelper, using touch type 0.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    // Receives how far the parent moved this view in the window during the last dispatch. Only
    // index 1 (vertical) is read.
    private final int[] scrollOffset = new int[2];
    // Receives how much of the offered delta the parent used in pre-scroll.
    private final int[] scrollConsumed = new int[2];
    private NestedScrollingChildHelper childHelper;
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private int lastMotionY;
    // Running total of how far the parents have shifted this view during the current gesture. It
    // is added to each event so coordinates stay in a steady frame while the view moves.
    private int nestedOffsetY;

    @SuppressWarnings("unused")
    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This copy is the one that gets parent offsets applied during a move before it reaches
        // the WebView. The original ev keeps only the gesture-wide offset.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts in an unshifted frame.
            nestedOffsetY = 0;
        }
        // Read before any offset is applied, so deltas are measured in the view's own raw
        // coordinates.
        int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                // Tells the parents that a vertical nested scroll begins. Without this, the later
                // dispatch calls find no parent and do nothing.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A second finger going down or up also ends the nested scroll, so multi-touch
                // never drives the parent.
                stopNestedScroll();
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                // A positive dy means the finger moved up and the content should scroll down.
                int dy = lastMotionY - eventY;

                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    // Only what the parent left over is applied to the page.
                    dy -= scrollConsumed[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                final int oldY = getScrollY();
                // Subtracting the parent's shift keeps the next delta from counting the view's own
                // movement as finger movement.
                lastMotionY = eventY - scrollOffset[1];
                // Scrolling is clamped at the top only. For example, oldY 10 and dy -30 give
                // newScrollY 0, dyConsumed -10 and dyUnconsumed -20, so the parent receives -20.
                final int newScrollY = Math.max(0, oldY + dy);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = dy - dyConsumed;
                // Reports both parts to the parent, which may use the unconsumed part and move
                // this view again.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                final boolean handled = super.onTouchEvent(event);
                event.recycle();
                return handled;
        }
        // Other actions are reported as unhandled and are not passed on to the WebView.
        return false;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }
}

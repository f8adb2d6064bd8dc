/*
 * Turns WebView into a nested-scrolling child: each nested-scrolling method hands off to one
 * NestedScrollingChildHelper, and onTouchEvent drives it. On a vertical move the delta is offered
 * to the parent first, WebView scrolls what is left, and what the page could not scroll goes back
 * to the parent. The parent can shift this view mid-gesture, so nestedOffsetY sums those shifts
 * and moves each copied event by them.
 */
package zenrevan.org.deeproot.Handlers;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A tab's WebView that takes part in nested scrolling, so that the CoordinatorLayout's app bar
 * scrolls away with the page and comes back.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {
	private NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
	/**
	 * Filled by the parent with this view's shift in the window during a dispatch; index 1 is
	 * vertical.
	 */
	private int[] scrollOffset = new int[2];
	/**
	 * Filled by pre-scroll with how much of the offered delta the parent took; index 1 is
	 * vertical.
	 */
	private int[] scrollConsumed = new int[2];
	private int lastY;
	private int nestedOffsetY;

	public NestedWebView(Context context) {
		super(context);
		// The helper refuses startNestedScroll while disabled, so without this no parent would
		// hear of any scroll.
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A copy is shifted and handed on, leaving the caller's event untouched; it is recycled
		// before returning.
		MotionEvent event = MotionEvent.obtain(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) nestedOffsetY = 0;
		int eventY = (int) ev.getY();
		event.offsetLocation(0, nestedOffsetY);
		boolean handled;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = eventY;
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				handled = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// The app bar takes its share of the move first; the page scrolls the rest, and
				// what the page could not scroll goes back to the app bar.
				int deltaY = lastY - eventY;
				// Example: the finger rises from Y 500 to 470, so deltaY is 30; if the parent
				// takes 20, the page is left 10.
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					event.offsetLocation(0, -scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				lastY = eventY - scrollOffset[1];
				int oldY = getScrollY();
				handled = super.onTouchEvent(event);
				int consumedY = getScrollY() - oldY;
				// If the page scrolls only 4 of those 10, the other 6 go to the parent as
				// unconsumed.
				if (dispatchNestedScroll(0, consumedY, 0, deltaY - consumedY, scrollOffset)) {
					event.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
					lastY -= scrollOffset[1];
				}
				break;
			default:
				stopNestedScroll();
				handled = super.onTouchEvent(event);
		}
		event.recycle();
		return handled;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}
}

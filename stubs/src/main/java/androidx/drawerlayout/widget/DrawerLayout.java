// Stands in for androidx's DrawerLayout (androidx.drawerlayout), which is not served here.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stands in for androidx's DrawerLayout with only what the app uses. A child whose layout_gravity
 * is start/left or end/right is a drawer: hidden until openDrawer shows it over the content, and
 * hidden again by closeDrawer; the listener hears of both. There is no swipe, so a drawer opens
 * only through openDrawer and LOCK_MODE_LOCKED_CLOSED only closes an open one. The shadow is not
 * drawn.
 */
public class DrawerLayout extends FrameLayout {
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;
	private DrawerListener listener;

	/** Hears a drawer open or close. */
	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	/** A DrawerListener whose methods do nothing. */
	public abstract static class SimpleDrawerListener implements DrawerListener {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
		}

		@Override
		public void onDrawerClosed(View drawerView) {
		}
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (isDrawer(child))
			child.setVisibility(GONE);
	}

	private static boolean isDrawer(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
	}

	public void setDrawerShadow(int resId, int gravity) {
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	public void setDrawerLockMode(int lockMode) {
		if (lockMode != LOCK_MODE_LOCKED_CLOSED)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			if (isDrawer(getChildAt(i)))
				closeDrawer(getChildAt(i));
		}
	}

	/**
	 * Opens at once with one slide offset of 1, unlike androidx, which animates through many
	 * offsets and throws for a non-drawer view.
	 */
	public void openDrawer(View drawer) {
		if (drawer.getVisibility() == VISIBLE)
			return;
		drawer.setVisibility(VISIBLE);
		drawer.bringToFront();
		if (listener != null) {
			listener.onDrawerSlide(drawer, 1);
			listener.onDrawerOpened(drawer);
		}
	}

	/**
	 * Closes at once with one offset of 0; androidx animates and also rejects non-drawer views.
	 */
	public void closeDrawer(View drawer) {
		if (drawer.getVisibility() != VISIBLE)
			return;
		drawer.setVisibility(GONE);
		if (listener != null) {
			listener.onDrawerSlide(drawer, 0);
			listener.onDrawerClosed(drawer);
		}
	}
}

/*
 * Pairs the EditText with a ListPopupWindow anchored to it. setAdapter feeds both the popup and
 * the field used for the count check, and a finished tap shows the popup only while the adapter
 * has items.
 */
package com.fw.gps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

/**
 * An EditText that drops its adapter's list down below itself when the user taps it and the list
 * has items.
 */
public class DropEditText extends EditText {
	private final ListPopupWindow popup;
	private ListAdapter adapter;

	public DropEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		popup = new ListPopupWindow(context);
		popup.setAnchorView(this);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		popup.setAdapter(adapter);
	}

	public void dismissDropDown() {
		popup.dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && adapter != null && adapter.getCount() > 0) {
			popup.show();
		}
		// The event still reaches EditText, so cursor placement and focus work as usual.
		return super.onTouchEvent(event);
	}
}

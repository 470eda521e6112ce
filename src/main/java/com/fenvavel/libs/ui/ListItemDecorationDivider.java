/*
 * An item decoration that draws one drawable, at its intrinsic height, across the list's inner
 * width under the attached rows.
 */
package com.fenvavel.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable between the rows of a RecyclerView, below each row but the last.
 */
public class ListItemDecorationDivider extends RecyclerView.ItemDecoration {
	private Drawable mDivider;

	public ListItemDecorationDivider(Context context, int resId) {
		mDivider = ContextCompat.getDrawable(context, resId);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		// Stops one short of the child count: five attached rows get four dividers.
		for (int i = 0; i < parent.getChildCount() - 1; i++) {
			View child = parent.getChildAt(i);
			// The divider starts below the child's bottom margin, at the child's laid-out
			// position.
			int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
			mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
			mDivider.draw(c);
		}
	}
}

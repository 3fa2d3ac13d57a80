// Stand-in for the hy.moremenu radial menu: lays its child buttons on a quarter arc around one corner; children show only when open.
package hy.moremenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MenuItemView extends ViewGroup {
	public static final int STATUS_CLOSED = 0;
	public static final int STATUS_OPEN = 6;
	// Corners: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right.
	private int position = 3;
	private int radius = 100;
	private int status = STATUS_CLOSED;

	public MenuItemView(Context context) {
		super(context);
	}

	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPosition(int position) {
		this.position = position;
		requestLayout();
	}

	// In dp.
	public void setRadius(int radius) {
		this.radius = radius;
		requestLayout();
	}

	public int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(status == STATUS_OPEN ? VISIBLE : INVISIBLE);
			if (status != STATUS_OPEN) {
				child.clearAnimation();
				child.setOnClickListener(null);
				child.setClickable(false);
			}
		}
	}

	@Override
	public void onViewAdded(View child) {
		child.setVisibility(status == STATUS_OPEN ? VISIBLE : INVISIBLE);
		child.setClickable(false);
	}

	private int radiusPx() {
		return Math.round(radius * getResources().getDisplayMetrics().density);
	}

	private int itemSize() {
		int size = 0;
		for (int i = 0; i < getChildCount(); i++) {
			size = Math.max(size, Math.max(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight()));
		}
		return size;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int side = radiusPx() + itemSize();
		setMeasuredDimension(resolveSize(side + getPaddingLeft() + getPaddingRight(), widthSpec),
				resolveSize(side + getPaddingTop() + getPaddingBottom(), heightSpec));
	}

	// The corner the arc turns around, inset by half an item.
	int cornerX() {
		int half = itemSize() / 2;
		return position == 2 || position == 4 ? getWidth() - getPaddingRight() - half : getPaddingLeft() + half;
	}

	int cornerY() {
		int half = itemSize() / 2;
		return position == 3 || position == 4 ? getHeight() - getPaddingBottom() - half : getPaddingTop() + half;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int n = getChildCount();
		int dirX = position == 2 || position == 4 ? -1 : 1;
		int dirY = position == 3 || position == 4 ? -1 : 1;
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			double angle = n == 1 ? Math.PI / 4 : Math.PI / 2 * i / (n - 1);
			int cx = cornerX() + dirX * (int) Math.round(radiusPx() * Math.cos(angle));
			int cy = cornerY() + dirY * (int) Math.round(radiusPx() * Math.sin(angle));
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
		}
	}
}

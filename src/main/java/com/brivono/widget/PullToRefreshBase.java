/*
 * Puts a subclass-made view under a header that a downward drag pulls into sight; subclasses
 * supply the view and report through isReadyForPull when a pull may start. onInterceptTouchEvent
 * claims the gesture once a downward move passes the touch slop. onTouchEvent then scrolls by half
 * the finger distance and switches between pull and release labels. Releasing past the header
 * height calls setRefreshing, and the caller must call onRefreshComplete to hide the header again.
 */
package com.brivono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelia.location.R;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * While dragging, mState moves between PULL_TO_REFRESH and RELEASE_TO_REFRESH; it stays
	 * REFRESHING until onRefreshComplete, and during that time every touch passes through.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private T mRefreshableView;
	private View mHeader;
	private TextView mHeaderText;
	private View mHeaderProgress;
	private int mHeaderHeight;
	private int mState = PULL_TO_REFRESH;
	private int mTouchSlop;
	private float mInitialY;
	private boolean mBeingDragged;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		addView(mHeader);
		mRefreshableView = createRefreshableView(context, attrs);
		// Zero height with weight 1 lets the refreshable view fill the height left over.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		// The header sits above the top edge until a pull scrolls it in.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), getPaddingBottom());
		resetHeader();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setRefreshing() {
		mState = REFRESHING;
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		mHeaderProgress.setVisibility(View.VISIBLE);
		// Scrolling to -mHeaderHeight reveals exactly the header that the negative top padding
		// otherwise hides.
		scrollTo(0, -mHeaderHeight);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		resetHeader();
	}

	private void resetHeader() {
		mState = PULL_TO_REFRESH;
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		mHeaderProgress.setVisibility(View.GONE);
		scrollTo(0, 0);
	}

	private void pull(float dy) {
		// Moves by half the finger distance, floored at zero: a 300px pull offsets by 150px, and
		// dragging back above the start point leaves no offset.
		int d = Math.max(0, (int) (dy / 2));
		scrollTo(0, -d);
		// With a 120px header, a 250px pull (a 125px offset) shows the release label. The text is
		// set only when the state changes.
		int state = d >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
		if (state != mState) {
			mState = state;
			mHeaderText.setText(state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// No drag is claimed while refreshing, so the child handles touches normally.
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move past the slop, made while the child is ready, takes the gesture
			// from the child; upward moves never do.
			if (!mBeingDragged && event.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
			}
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			// Claiming DOWN only when ready keeps the later MOVE events coming here when no child
			// took the touch.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged && event.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
			}
			if (mBeingDragged) {
				pull(event.getY() - mInitialY);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL is treated like UP, so an interrupted drag past the threshold still
			// starts a refresh.
			if (mBeingDragged) {
				mBeingDragged = false;
				if (mState == RELEASE_TO_REFRESH) {
					setRefreshing();
				} else {
					resetHeader();
				}
				return true;
			}
			break;
		}
		return false;
	}
}

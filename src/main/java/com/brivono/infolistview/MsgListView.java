/*
 * A ListView with an optional footer row whose click asks the registered listener to load more
 * items. setPullLoadEnable adds or removes that footer, and a flag keeps it from being added twice
 * or removed when absent. Only onLoadMore is ever called from this class.
 */
package com.brivono.infolistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.torrelia.location.R;

public class MsgListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private View mFooterView;
	private boolean mFooterAdded;

	public MsgListView(Context context) {
		super(context);
		initFooter(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);
	}

	private void initFooter(Context context) {
		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
		mFooterView.findViewById(R.id.xlistview_footer_content).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks before a listener is set are ignored.
						if (mListener != null) {
							mListener.onLoadMore();
						}
					}
				});
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable && !mFooterAdded) {
			// The false argument makes the footer row unselectable in the list.
			addFooterView(mFooterView, null, false);
		} else if (!enable && mFooterAdded) {
			removeFooterView(mFooterView);
		}
		mFooterAdded = enable;
	}
}

// Stand-in for ShareSDK's Platform: records what is shared; nothing is sent.
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.List;

public abstract class Platform {
	public final List<ShareParams> shared = new ArrayList<ShareParams>();
	private PlatformActionListener listener;

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public PlatformActionListener getPlatformActionListener() {
		return listener;
	}

	/**
	 * Only records the params; unlike ShareSDK, nothing is shared and the listener gets no
	 * callback.
	 */
	public void share(ShareParams params) {
		shared.add(params);
	}

	public static class ShareParams {
		private String text;
		private String imagePath;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public String getImagePath() {
			return imagePath;
		}
	}
}

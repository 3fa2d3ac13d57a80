// Stand-in for ShareSDK's OnekeyShare sheet: keeps what is set; show() records the showing, the host may run the custom logo's listener.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class OnekeyShare {
	public static OnekeyShare lastShown;

	public int notificationIcon;
	public String notificationTitle, address, title, titleUrl, text, imagePath, url, filePath;
	public boolean silent;
	public Bitmap customerLogo;
	public String customerLabel;
	public View.OnClickListener customerListener;
	public Context shownIn;
	public boolean finished;

	public void setNotification(int icon, String title) {
		notificationIcon = icon;
		notificationTitle = title;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
		customerLogo = logo;
		customerLabel = label;
		customerListener = listener;
	}

	/**
	 * Only records the context and makes this the last shown sheet; unlike OnekeyShare, no share
	 * sheet appears and nothing is shared.
	 */
	public void show(Context context) {
		shownIn = context;
		finished = false;
		lastShown = this;
	}

	public void finish() {
		finished = true;
	}

	public void clickCustomerLogo() {
		customerListener.onClick(new View(shownIn));
	}
}

// Stand-in for the hy.moremenu radial menu's animations: spins the "+" image and opens or closes a MenuItemView.
package hy.moremenu.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class MyAnimations {
	public static Animation getRotateAnimation(ImageView image, float fromDegrees, float toDegrees, int durationMillis) {
		RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(durationMillis);
		image.startAnimation(rotate);
		return rotate;
	}

	// Opening makes a tap on child i close the menu and call ((OnItemClickListener) context).onclick(i).
	public static void startAnimations(final Context context, final MenuItemView menu, int durationMillis) {
		if (menu.getStatus() == MenuItemView.STATUS_OPEN) {
			menu.setStatus(MenuItemView.STATUS_CLOSED);
			return;
		}
		menu.setStatus(MenuItemView.STATUS_OPEN);
		for (int i = 0; i < menu.getChildCount(); i++) {
			final int item = i;
			View child = menu.getChildAt(i);
			TranslateAnimation out = new TranslateAnimation(menu.cornerX() - (child.getLeft() + child.getRight()) / 2, 0,
					menu.cornerY() - (child.getTop() + child.getBottom()) / 2, 0);
			out.setDuration(durationMillis);
			child.startAnimation(out);
			child.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					menu.setStatus(MenuItemView.STATUS_CLOSED);
					if (context instanceof OnItemClickListener) {
						((OnItemClickListener) context).onclick(item);
					}
				}
			});
		}
	}
}

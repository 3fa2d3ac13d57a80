// Stand-in for the hy.moremenu radial menu's item listener, implemented by the activity that hosts the menu.
package hy.moremenu.view;

public interface OnItemClickListener {
	void onclick(int item);
}

/*
 * Backs an expandable list whose group titles come from mStr and whose child rows come from
 * mChild. A new row view is inflated on every call. Each group row pairs its title with a left and
 * a right icon taken by group position from two five-entry tables, so there can be at most five
 * groups. Child rows show their string as text. The exception is when the flag passed in is false
 * and the string is all digits: the string is then parsed and used as an image resource id.
 */
package com.brivono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelia.location.R;

public class MoreInfoExpandListViewAdapter extends BaseExpandableListAdapter{

	private Context mContext;
	/**
	 * mChild[g] holds the children of group g. getChildrenCount indexes it by group position, so
	 * it needs at least one row per entry of mStr.
	 */
	private String[][] mChild;
	private String[] mStr;
	/**
	 * When true, every child is shown as text. When false, children made only of digits are
	 * treated as drawable ids.
	 */
	private boolean bImgStr = false;
	
    /**
     * Indexed directly by group position in getGroupView, as is iconEpLvRight. Both tables have
     * five entries.
     */
    private static int[] iconEpLvLeft = {
		R.drawable.moreinfolist1,
		R.drawable.moreinfolist2,
		R.drawable.moreinfolist3,
		R.drawable.moreinfolist4,
		R.drawable.moreinfolist5
	};
        
    private static int[] iconEpLvRight = {
    	R.drawable.moreinfolistarre1,
    	R.drawable.moreinfolistarre2,
    	R.drawable.moreinfolistarre3,
    	R.drawable.moreinfolistarre4,
    	R.drawable.moreinfolistarre5
	};
    
	public MoreInfoExpandListViewAdapter(Context context, String[] str, String[][] child, boolean bimgstr) {
		mContext = context;
		mChild = child;
		mStr = str;
		bImgStr = bimgstr;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChild[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds a fresh row.
		RelativeLayout lvLayout = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.list_item_more_info_child_row, null);
		
		TextView tView = (TextView) lvLayout.findViewById(R.id.id_list_item_more_info_child_text);
		ImageView ivImageView = (ImageView) lvLayout.findViewById(R.id.id_list_item_more_info_child_img);
		
		if (bImgStr){
			tView.setText(getChild(groupPosition, childPosition).toString());
		}else{
			String strTemp = getChild(groupPosition, childPosition).toString();
			// For example, "123" matches and goes to setImageResource, while "12a" fails and is
			// shown as text. A digit string beyond int range makes parseInt throw.
			boolean bResult = strTemp.matches("[0-9]+");
			if (bResult){
				ivImageView.setImageResource(Integer.parseInt(strTemp));
			}else{
				tView.setText(getChild(groupPosition, childPosition).toString());
			}
		}
		
		return lvLayout;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChild[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mStr[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return mStr.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		LinearLayout lvLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.list_item_more_info_group_row, null);
        
		ImageView ivleft = (ImageView) lvLayout.findViewById(R.id.id_list_item_left_icon);
        TextView tView = (TextView) lvLayout.findViewById(R.id.id_list_item_mid_text);
        ImageView ivright = (ImageView) lvLayout.findViewById(R.id.id_list_item_right_icon);
        
        ivleft.setImageResource(iconEpLvLeft[groupPosition]);
        tView.setText(mStr[groupPosition]);
        ivright.setImageResource(iconEpLvRight[groupPosition]);
        
        return lvLayout;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they stay stable only while the arrays passed in are not
		// changed.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}

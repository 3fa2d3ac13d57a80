package com.brivono.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrelia.location.R;

/**
 * 系统消息
 */
public class FragmentSysMsg extends Fragment {

	public FragmentSysMsg() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_map_family_sysmsg, container,
				false);
	}
}

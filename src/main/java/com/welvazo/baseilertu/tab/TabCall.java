/*
 * Fills the call tab's list with a string array from resources and dials the entry the user taps,
 * building on the view that the base tab's onCreateView returns.
 */
package com.welvazo.baseilertu.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.Utils;

/**
 * The Call tab: the numbers kept in resources; tapping one calls it.
 */
public class TabCall extends BaseTab {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Final so the click listener can read it; the adapter shows this same array, so a list
		// position indexes it directly.
		final String[] numbers = getResources().getStringArray(R.array.call_numbers);
		ListView mListView = (ListView) view.findViewById(R.id.lv_calls);
		mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, numbers));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utils.makeCall(getActivity(), numbers[position]);
			}
		});

		return view;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_call;
	}

	@Override
	protected String getTabTitle() {
		// Resolved through getString on every call, so the title follows the current resource
		// configuration.
		return getString(R.string.tab_call);
	}
}

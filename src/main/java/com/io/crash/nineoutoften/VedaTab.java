/*
 * Fragment for the Draft page: it shows the parent's draft lines, which PickActivity appends on
 * each hero state change before it calls update.
 */
package com.io.crash.nineoutoften;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The draft so far: each hero picked or banned, with its team.
 */
public class VedaTab extends Fragment {
	static PickActivity parent;
	ArrayAdapter<String> draft;

	public static void setParent(PickActivity activity) {
		parent = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView)inflater.inflate(R.layout.tab_list, container, false);
		draft = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(draft);
		update();
		return list;
	}

	public void update() {
		// Before onCreateView there is no adapter; onCreateView calls update, so lines added in
		// the meantime still appear.
		if (draft == null) return;
		draft.clear();
		draft.addAll(parent.draft);
	}
}

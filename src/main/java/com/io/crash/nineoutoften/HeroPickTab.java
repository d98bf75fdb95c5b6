/*
 * Fragment for the Heroes page of the pick screen. It lists, sorted, the hero names that are not
 * in the parent's takenHeroes, and sends a pick message with the tapped hero's id. PickActivity
 * calls update after each hero state change to rebuild the list.
 */
package com.io.crash.nineoutoften;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The heroes that can still be picked; a tap picks one.
 */
public class HeroPickTab extends Fragment {
	static PickActivity parent;
	ArrayAdapter<String> heroes;

	public static void setParent(PickActivity activity) {
		parent = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView)inflater.inflate(R.layout.tab_list, container, false);
		heroes = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(heroes);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				BackgroundHelper.glob().send(new Message(MessageType.MSG_CLIENT_PICK, BackgroundHelper.getId(heroes.getItem(position))));
			}
		});
		update();
		return list;
	}

	public void update() {
		// A call before onCreateView finds no adapter and does nothing; onCreateView then calls
		// update itself, so no change is lost.
		if (heroes == null) return;
		heroes.clear();
		heroes.addAll(PickActivity.heroNames(parent.takenHeroes));
	}
}

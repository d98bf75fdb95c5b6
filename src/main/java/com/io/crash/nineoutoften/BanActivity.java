/*
 * Runs the ban phase screen: it lists every hero by name, sends a nomination with the tapped
 * hero's id, and shows the ban timer from server messages. Ban notices shrink the list, and
 * bannedHeroes records each removed id. A game-state message of state 5 with arg 5 nonzero hands
 * over to the pick screen, and any other state goes through PickActivity's shared handler.
 * Messages it does not handle, apart from two connection notices, are cached in BackgroundHelper
 * for the next screen.
 */
package com.io.crash.nineoutoften;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Ban phase: a tap on a hero nominates it for a ban. Once the ban phase is over, the pick screen
 * opens with the banned heroes.
 */
public class BanActivity extends AppCompatActivity implements NetworkMessageHandler {

	TextView banTimer, nominatedHero;
	ArrayAdapter<String> heroes;
	/**
	 * Ids of heroes already banned; add returns false on a repeat notice, so a hero is never
	 * removed from the list twice.
	 */
	Set<Integer> bannedHeroes = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ban);
		BackgroundHelper.glob().setCurrentActivity(this);
		BackgroundHelper.glob().init(this);
		banTimer = (TextView)findViewById(R.id.banTimer);
		nominatedHero = (TextView)findViewById(R.id.nominatedHero);

		// Built from an empty ban set, so the list starts with every hero in the map, sorted by
		// name.
		heroes = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, PickActivity.heroNames(bannedHeroes));
		ListView heroList = (ListView)findViewById(R.id.heroList);
		heroList.setAdapter(heroes);
		heroList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				String hero = heroes.getItem(position);
				BackgroundHelper.glob().send(new Message(MessageType.MSG_NOMINATE_HERO, BackgroundHelper.getId(hero)));
				nominatedHero.setText("Nominated: " + hero);
			}
		});
	}

	@Override
	public void onReceiveMessage(int type, Message m) {
		if (type == MessageType.MSG_PICK_TIMER)
			banTimer.setText(PickActivity.formatTime((int)m.getArg(1)));
		else if (type == MessageType.MSG_HERO_STATE_CHANGE) {
			// Arg 2 equal to 2 is the banned state, as PickActivity's draft text reads it, and arg
			// 1 is the hero id.
			if ((int)m.getArg(2) == 2 && bannedHeroes.add((int)m.getArg(1)))
				heroes.remove(BackgroundHelper.getHero((int)m.getArg(1)));
		}
		else if (type == MessageType.MSG_GAMESTATE_CHANGE) {
			// State 5 with arg 5 set means the ban phase is over.
			if ((int)m.getArg(1) == 5) {
				if ((int)m.getArg(5) != 0) LoadingActivity.swapToPick(m);
			}
			else PickActivity.onGameStateChange(m);
		}
		else if (type == MessageType.MSG_DISCONNECTED) {
			BackgroundHelper.glob().disconnect();
			BackgroundHelper.glob().onSelfDisconnect((String)m.getArg(1));
		}
		else if (type != MessageType.MSG_CONNECTEDAPPS && type != MessageType.MSG_CONNECTEDTOSERVER)
			BackgroundHelper.glob().cacheObject(m);
	}

	@Override
	public void onSelfDisconnect(String reason) {
		BackgroundHelper.glob().swapActivity(ConnectActivity.class, "dcm", reason);
	}

	@Override
	public void onBackgroundDisconnect() {}

	/**
	 * Back is ignored on this screen.
	 */
	@Override
	public void onBackPressed() {}
}

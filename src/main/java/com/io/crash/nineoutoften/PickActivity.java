package com.io.crash.nineoutoften;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pick screen with the hero list, the draft so far and chat. Chat that arrives before the chat
 * tab is built is cached and replayed, as on the loading screen.
 */
public class PickActivity extends AppCompatActivity implements NetworkMessageHandler {

	CharSequence[] tabTitles = {"Heroes", "Draft", "Chat"};
	ViewPagerAdapter adapter;
	ViewPager pager;
	SlidingTabLayout tabs;
	TextView pickTimer, pickTurn;
	LoadChatTab chat;
	boolean canReadMessages = false;
	int team;
	/**
	 * Heroes banned or picked; they are no longer offered.
	 */
	Set<Integer> takenHeroes = new HashSet<Integer>();
	List<String> draft = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick);
		BackgroundHelper.glob().setCurrentActivity(this);
		BackgroundHelper.glob().init(this);

		team = getIntent().getIntExtra("team", 0);
		// Banned ids, each followed by a space, e.g. "3 17 ".
		String banned = getIntent().getStringExtra("banheroes");
		if (banned != null) {
			for (String id : banned.trim().split(" ")) {
				if (!id.isEmpty()) takenHeroes.add(Integer.parseInt(id));
			}
		}
		pickTimer = (TextView)findViewById(R.id.pickTimer);
		pickTurn = (TextView)findViewById(R.id.pickTurn);

		adapter = new ViewPagerAdapter(getSupportFragmentManager(), tabTitles, this);
		pager = (NoSwipeViewPager)findViewById(R.id.pager);
		// All three pages exist from the start, so no message waits on a page not yet made.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(adapter);

		tabs = (SlidingTabLayout)findViewById(R.id.tabs);
		tabs.setDistributeEvenly(true);
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return 0xff444444;
			}
		});
		tabs.setViewPager(pager);
	}

	/**
	 * The names of the heroes of BackgroundHelper's hero map less the given ids, by name.
	 */
	static List<String> heroNames(Set<Integer> excluded) {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<Integer, String> hero : BackgroundHelper.heroMap.entrySet()) {
			if (!excluded.contains(hero.getKey())) names.add(hero.getValue());
		}
		Collections.sort(names);
		return names;
	}

	static String formatTime(int seconds) {
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}

	/**
	 * Game states below 3 return to match finding (below 2 with the message cached for it), as
	 * LoadingActivity does; 6 opens the finish screen.
	 */
	static void onGameStateChange(Message message) {
		int state = (int)message.getArg(1);
		if (state < 2) BackgroundHelper.glob().cacheObject(message);
		if (state < 3) BackgroundHelper.glob().swapActivity(MatchFindActivity.class);
		else if (state == 6) BackgroundHelper.glob().swapActivity(FinishActivity.class);
	}

	public void onChatTabDone() {
		chat = (LoadChatTab)adapter.getItem(2);
		canReadMessages = true;
		List<Message> messages = BackgroundHelper.glob().readAllCacheAs(new ArrayList<Message>());
		for (Message msg : messages)
			onReceiveMessage((int)msg.getArg(0), msg);
	}

	public void onHeroStateChange(int heroId, int state, int heroTeam) {
		takenHeroes.add(heroId);
		draft.add(BackgroundHelper.getHero(heroId) + (state == 2 ? " banned by " : " picked by ") + (heroTeam == 2 ? "Radiant" : "Dire"));
		((HeroPickTab)adapter.getItem(0)).update();
		((VedaTab)adapter.getItem(1)).update();
	}

	public void onSendPressed(View v) {
		chat.onSendPressed(v);
	}

	@Override
	public void onReceiveMessage(int type, Message m) {
		if (!canReadMessages)
			BackgroundHelper.glob().cacheObject(m);
		else if (type == MessageType.MSG_PICK_TIMER)
			pickTimer.setText(formatTime((int)m.getArg(1)));
		else if (type == MessageType.MSG_PICK_TURN)
			pickTurn.setText((int)m.getArg(1) == team ? "Your team's turn to pick." : "The other team is picking.");
		else if (type == MessageType.MSG_HERO_STATE_CHANGE)
			onHeroStateChange((int)m.getArg(1), (int)m.getArg(2), (int)m.getArg(3));
		else if (type == MessageType.MSG_CHAT) {
			if ((int)m.getArg(1) == 0)
				chat.addChatMessage((int)m.getArg(2), (int)m.getArg(3) == 1, (String)m.getArg(4), (String)m.getArg(5));
			else
				chat.onGeneralChatReceived((String)m.getArg(2));
		}
		else if (type == MessageType.MSG_GAMESTATE_CHANGE)
			onGameStateChange(m);
		else if (type == MessageType.MSG_FAILURE)
			BackgroundHelper.glob().showNotifyBar("Failed", "The desktop app could not do that: " + m.getArg(1), 5000);
		else if (type == MessageType.MSG_DISCONNECTED) {
			BackgroundHelper.glob().disconnect();
			BackgroundHelper.glob().onSelfDisconnect((String)m.getArg(1));
		}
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

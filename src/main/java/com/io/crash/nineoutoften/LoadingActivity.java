/*
 * Runs the match loading screen, a two-tab pager of player load states and chat that is driven by
 * network messages. Until onLoadChatTabDone sets canReadMessages, every incoming message is cached
 * through BackgroundHelper. Once it is set, the cache is replayed, and onReceiveMessage then sends
 * each message by type to the timer, load-state, chat or game-state handler. The timer and
 * load-state handlers write to views bound in onLoadTabDone, so that call has to come first. Game
 * state changes either fill in player names or swap to another activity, and a layout listener
 * resizes the chat tab.
 */
package com.io.crash.nineoutoften;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LoadingActivity extends AppCompatActivity implements
		NetworkMessageHandler{
	
	/**
	 * Tab order matters: onLoadChatTabDone fetches the chat tab with adapter.getItem(1).
	 */
	CharSequence[] tabTitles = {"Players Loading", "Chat"};
	
	TextView gameMode, playersLoadingTimer, totalPlayersLoaded;
	ViewPagerAdapter adapter;
	ViewPager pager;
	SlidingTabLayout tabs;
	LoadChatTab chat;
	/**
	 * While false, onReceiveMessage caches each message instead of handling it.
	 */
	boolean canReadMessages = false;
	/**
	 * One entry per slot 0-9: -1 means empty, 0 loading or failed, 1 ready.
	 */
	int[] readyPlayers;
	
	
	List<String> loadingTips;
	Random rand;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        BackgroundHelper.glob().setCurrentActivity(this);
        BackgroundHelper.glob().init(this);
        
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), tabTitles, this);
        pager = (NoSwipeViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        
        tabs = (SlidingTabLayout)findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
        		// Opaque dark gray in ARGB, the same for every tab.
        		return 0xff444444;
            }
        });
        tabs.setViewPager(pager);
         
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLoadActivity);
        // ChatResizer runs again on each global layout pass.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ChatResizer());
        
        canReadMessages = false;
        rand = new Random();
        
        loadingTips = new ArrayList<String>();
        loadingTips.add("Tip: Check the Settings page to customize your 9/10 experience.");
        loadingTips.add("Tip: You can accept matches directly through push notifications.");
        loadingTips.add("Tip: Please consider sending feedback or rating the app. It helps us a lot. :]");
        loadingTips.add("Tip: Turn on match ready sound to know when your queue pops.");
        
        // All ten slots start at 0, present but not ready, so the label reads 0/10 until a slot is
        // emptied.
        readyPlayers = new int[10];
        for(int i = 0; i < readyPlayers.length;i++)
        	readyPlayers[i] = 0;
    }
    
    public void onLoadTabDone()
    {
    	// These views are null until this runs, and onPlayerLoad and onPlayerLoadTimer dereference
    	// them.
    	playersLoadingTimer = (TextView)findViewById(R.id.loadTimer);
    	totalPlayersLoaded = (TextView)findViewById(R.id.totalPlayersLoaded);
    	gameMode = (TextView)findViewById(R.id.gameModeText);
    	
        TextView loadTitle = (TextView)findViewById(R.id.playersLoadingTitle);
        loadTitle.setTypeface(loadTitle.getTypeface(), Typeface.BOLD);
        
    }
    
    public void onLoadChatTabDone()
    {
    	chat = (LoadChatTab)adapter.getItem(1);
    	// nextInt(size) picks one of the four tips uniformly.
    	BackgroundHelper.glob().showDialog("Loading", loadingTips.get(rand.nextInt(loadingTips.size())), null, -1, 
        		null);
        // Seven entries with slot 0 and null name and text are added before any real message.
        addChatMessage(0, false, null, null);
        addChatMessage(0, false, null, null);
        addChatMessage(0, false, null, null);
        addChatMessage(0, false, null, null);
        addChatMessage(0, false, null, null);
        addChatMessage(0, false, null, null);
        addChatMessage(0, false, null, null);
    	
    	// Set before the replay, so cached messages are handled rather than cached again.
    	canReadMessages = true;
    	// Each cached message carries its type id in arg 0.
    	List<Message> messages = BackgroundHelper.glob().readAllCacheAs(new ArrayList<Message>());
    	for(Message msg : messages)
    		onReceiveMessage((int)msg.getArg(0), msg);
    }
    
    public void onPlayerLoad(int totalRadiant, int totalDire, int slot, int state)
    {
		LinearLayout loadLayout = (LinearLayout)findViewById(R.id.loadLayout);
		// Status rows skip child 8: slots 0-4 map to children 3-7, and slots 5-9 to children 9-13,
		// so slot 5 becomes 9+... that is, 4+5 = 9.
		TextView tv = (TextView)loadLayout.getChildAt(slot > 4 ? 4 + slot : 3 + slot);
		// State 0 empties the slot, 1 failed, 2 loading, 3 ready; any other value only recounts.
		if(state == 0)
		{
			tv.setText("");
			LinearLayout tempLayout;
			// Name rows use the same layout: slot 7 gives 7 % 5 + 9 = 11, matching the Dire rows
			// filled in onGameStateChange.
			if(slot < 5)
				tempLayout = (LinearLayout)((LinearLayout)findViewById(R.id.playerNameLayout))
						.getChildAt(slot + 3);
			else
				tempLayout = (LinearLayout)((LinearLayout)findViewById(R.id.playerNameLayout))
						.getChildAt(slot % 5 + 9);
			((TextView)tempLayout.getChildAt(0)).setText("");
			readyPlayers[slot] = -1;
		}
		else if(state == 2)
		{
			tv.setText("Loading");
			tv.setTextColor(Color.rgb(170, 170, 170));
			readyPlayers[slot] = 0;
		}
		else if(state == 3)
		{
			tv.setText("Ready");
			tv.setTextColor(getResources().getColor(R.color.green));
			readyPlayers[slot] = 1;
		}
		else if(state == 1)
		{
			tv.setText("Failed");
			tv.setTextColor(Color.rgb(192, 56, 60));
			readyPlayers[slot] = 0;
		}
		
		// Empty slots are left out of the total; with slot 2 emptied and slots 0 and 1 ready, the
		// label shows 2/9.
		int totalReady = 0, totalPlayers = 0;
		for(int i : readyPlayers)
		{
			if(i > -1)
				totalPlayers++;
			if(i == 1)
				totalReady++;
		}
		totalPlayersLoaded.setText(totalReady + "/" + totalPlayers);
    }
    
    public void onPlayerLoadTimer(int currentTime)
    {

		// Seconds become m:ss, so 125 gives "2:05".
		playersLoadingTimer.setText((currentTime / 60) + ":" + 
			String.format("%02d", currentTime % 60));
    }

    public void addChatMessage(int slot, boolean allied, String name, String message)
    {
    	chat.addChatMessage(slot, allied, name, message);
    }
    
    public void onChatReceived(int slot, boolean allied, String name, String msg)
    {		
    	addChatMessage(slot, allied, name, msg);
    }
    
    public void onGeneralChatReceived(String msg)
    {
    	chat.onGeneralChatReceived(msg);
    }
	
	public void onSendPressed(View v)
	{
		chat.onSendPressed(v);
	}
	
	public void onGameStateChange(Message message)
	{
    	// A state of 2 or below returns to match finding, and below 2 the message is cached first.
    	// State 4 fills in names, 5 moves to ban or pick, and 6 to finish; 3 and anything else are
    	// ignored.
    	int state = (int)message.getArg(1);
		if(state == 2)
			BackgroundHelper.glob().swapActivity(MatchFindActivity.class);
		else if(state < 2)
		{
			BackgroundHelper.glob().cacheObject(message);
			BackgroundHelper.glob().swapActivity(MatchFindActivity.class);
		}
		else if(state == 4)
		{
			LinearLayout sideMain = (LinearLayout)findViewById(R.id.playerNameLayout);
    		int totalRadiants = 0, totalDires = 0;
    		// From arg 5 on, the arguments come in (team, name) pairs.
    		for(int i = 5; i < message.getArgsLen();i += 2)
    		{
    			int team = (int)message.getArg(i);
    			String name = (String)message.getArg(i + 1);
    			// team 2 fills the Radiant rows, team 3 the Dire rows
    			if(team == 2)
    			{
        			ViewGroup tempLayout = (ViewGroup)sideMain
        					.getChildAt(totalRadiants + 3);
        			TextView tv = (TextView)tempLayout.getChildAt(0);
        			totalRadiants++;
        			tv.setText(name);
    			}
    			else if(team == 3)
    			{
        			ViewGroup tempLayout = (ViewGroup)sideMain
    						.getChildAt(totalDires + 9);
        			TextView tv = (TextView)tempLayout.getChildAt(0);
        			totalDires++;
        			tv.setText(name);
    			}
    		}
			// The dialog is cancelled once the names are in place.
			BackgroundHelper.glob().cancelDialog();
		}
		else if(state == 5)
		{	
			// An arg 2 of 1 goes straight to pick with no bans. Otherwise an arg 5 of 0 opens the
			// ban screen, and any other value picks with the bans in arg 6.
			if((int)message.getArg(2) == 1)
			{
				BackgroundHelper.glob().swapActivity(PickActivity.class, 
						"team", message.getArg(3), 
						"ranked", (int)message.getArg(2) == 22 ? "yes" : "no",
						"banheroes", "");
			}
			else if((int)message.getArg(5) == 0)
				BackgroundHelper.glob().swapActivity(BanActivity.class);
			else
				swapToPick(message);
		}
		else if(state == 6)
			BackgroundHelper.glob().swapActivity(FinishActivity.class);
	}

	/**
	 * Opens the pick screen with the team, ranked flag and banned heroes of a game state 5
	 * message. BanActivity opens it the same way once the ban phase is over.
	 */
	static void swapToPick(Message message)
	{
		String bannedHeroes = "";
		
		// Arg 6 exists only past six arguments; each byte is appended as its number plus a space,
		// so {3, 17} gives "3 17 ".
		if(message.getArgsLen() > 6)
		{
			byte[] heroes = (byte[])message.getArg(6);
			for(byte hero : heroes)
				bannedHeroes += hero + " ";
		}
		
		// Arg 3 is the team, and ranked is "yes" only when arg 2 is 22.
		BackgroundHelper.glob().swapActivity(PickActivity.class, 
				"team", message.getArg(3), 
				"ranked", (int)message.getArg(2) == 22 ? "yes" : "no",
				"banheroes", bannedHeroes);
	}

	@Override
	public void onReceiveMessage(int id, Message message) {
		// After the chat tab is ready, ids not matched below are still cached.
		if(!canReadMessages)
			BackgroundHelper.glob().cacheObject(message);
		else
		if(id == MessageType.MSG_PLAYER_LOAD_TIMER)
			onPlayerLoadTimer((int)message.getArg(1));
		else if(id == MessageType.MSG_PLAYER_LOAD_STATE_CHANGE)
			onPlayerLoad((int)message.getArg(1), (int)message.getArg(2), (int)message.getArg(3), (int)message.getArg(4));
		else if(id == MessageType.MSG_CHAT)
		{
			// An arg 1 of 0 is player chat with slot, allied flag (arg 3 == 1), name and text; any
			// other value is general chat with its text in arg 2.
			if((int)message.getArg(1) == 0)
				onChatReceived((int)message.getArg(2), (int)message.getArg(3) == 1,
					(String)message.getArg(4), (String)message.getArg(5));
			else
				onGeneralChatReceived((String)message.getArg(2));
		}
		else if(id == MessageType.MSG_GAMESTATE_CHANGE)
			onGameStateChange(message);
		else
			BackgroundHelper.glob().cacheObject(message);
	}

	@Override
	public void onSelfDisconnect(String msgStr) {
		// The disconnect text travels to ConnectActivity under the key "dcm".
		BackgroundHelper.glob().swapActivity(ConnectActivity.class, "dcm", msgStr);
	}
	
	@Override
	public void onBackgroundDisconnect() {}
	
	/**
	 * Empty, so the back button cannot leave the loading screen.
	 */
	@Override
	public void onBackPressed() {}
	
	/**
	 * Sizes the chat tab to the visible space whenever the main layout is laid out again.
	 */
	class ChatResizer implements ViewTreeObserver.OnGlobalLayoutListener
	{

		@Override
		public void onGlobalLayout() {
			final Handler handler = new Handler();
			// Posted 1 ms later on the current thread's looper, so it runs after this layout pass
			// instead of inside it.
			handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
					LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLoadActivity);
					int[] location = new int[2];
					mainLayout.getLocationOnScreen(location);
					// When the layout is pushed above the screen top, the height shrinks by that
					// offset: top -300 and pager bottom 1200 give 900. Positive offsets leave the
					// tab unchanged.
					if(location[1] < 0)
					{
						int topBound = location[1];
						int bottomBound = pager.getBottom();
						
						RelativeLayout chatTab = (RelativeLayout)findViewById(R.id.chatTab);
						// The chat tab view may not exist yet when layout first runs.
						if(chatTab != null)
						{
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
									chatTab.getLayoutParams();
							lp.height = topBound + bottomBound;
							chatTab.setLayoutParams(lp);
						}
					}
					else if(location[1] == 0)
					{
						int bottomBound = pager.getBottom();
						RelativeLayout chatTab = (RelativeLayout)findViewById(R.id.chatTab);
						if(chatTab != null)
						{
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
									chatTab.getLayoutParams();
							lp.height = bottomBound;
							chatTab.setLayoutParams(lp);
						}
					}
			    }
			}, 1); 
		}
		
	}
	
}

/*
 * Shows and sends chat on a fragment page. It inflates the tab_chat layout. Once the activity
 * exists, it finds the scroll view and the message list and calls onChatTabDone, so the parent can
 * replay its cached chat. Only after that can the add methods run, since they need those views.
 * Both add methods share altBackground to alternate row shades. onSendPressed sends the typed text
 * through BackgroundHelper.
 */
package com.io.crash.nineoutoften;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The chat page of LoadingActivity: shows incoming chat and sends typed text. PickActivity's
 * ChatTab reuses it with another parent.
 */
public class LoadChatTab extends Fragment {
	/**
	 * Static, so one parent is shared by every instance; setParent must run before
	 * onActivityCreated, since onChatTabDone calls it.
	 */
	static LoadingActivity parent;
	/**
	 * Indexed by slot for slots 0 to 4; slots 5 to 9 use direColorStrList at slot % 5, so slot 7
	 * gets "#5ED7F7".
	 */
	static String[] radiantColorStrList = {"#2D73FF", "#5FFFC1", "#C400C5", "#F0F000",
			"#FF6A00"};
	static String[] direColorStrList = {"#FE83C1", "#9FB43D", "#5ED7F7", "#008317", 
			"#A76B00"};
	ScrollView chatScroll;
	LinearLayout chatMessageList;
	/**
	 * Flipped once per message, by either add method, so neighbouring messages get different
	 * shades.
	 */
	boolean altBackground = false;

	public static void setParent(LoadingActivity activity) {
		parent = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_chat, container, false);
	}

	// The view stands in the activity by now, so the parent can replay the chat it cached.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		chatScroll = (ScrollView)getView().findViewById(R.id.chatListView);
		chatMessageList = (LinearLayout)getView().findViewById(R.id.chatMessages);
		onChatTabDone();
	}

	/**
	 * ChatTab overrides this to report to PickActivity instead.
	 */
	void onChatTabDone() {
		parent.onLoadChatTabDone();
	}

    public void addChatMessage(int slot, boolean allied, String name, String message)
    {
		// Create a TextView for the sender name
		TextView tv = new CTextView(getActivity());
		// Set the layout parameters for TextView
		WindowManager.LayoutParams lparams = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lparams);
		tv.setTextColor(Color.WHITE);
		// With slot 7 and allied true, the name row reads "[ALLIES] " and then the name in
		// "#5ED7F7", followed by a colon.
		if(name == null)
			tv.setText(" ");
		else
			tv.setText(Html.fromHtml((allied ? "[ALLIES] " : "") + 
							"<font color=" + (slot > 4 ? direColorStrList[slot % 5] : 
							radiantColorStrList[slot]) + ">" + name + "</font>:"));
		tv.setPadding(32, 20, 0, 0);
		if(altBackground)
			tv.setBackgroundColor(getResources().getColor(R.color.dgray));
		else
			tv.setBackgroundColor(Color.rgb(50, 55, 66));
		tv.setTextSize(20);
		chatMessageList.addView(tv);
		
		// Create a TextView for the message text
		tv = new CTextView(getActivity());
		// Set the layout parameters for TextView
		lparams = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lparams);
		tv.setTextColor(Color.WHITE);
		if(message == null)
			tv.setText("  ");
		else
			tv.setText(Html.fromHtml(message).toString());
		tv.setPadding(42, 0, 0, 20);
		// The flip falls between the two rows, and the shade test is inverted, so name and message
		// share one shade. From false, both get rgb(50, 55, 66); from true, both get dgray.
		altBackground = !altBackground;
		if(altBackground)
			tv.setBackgroundColor(Color.rgb(50, 55, 66));
		else
			tv.setBackgroundColor(getResources().getColor(R.color.dgray));
		tv.setTextSize(20);
		
		// Tested before the message row is added, so the list follows new text only if the reader
		// was already at the bottom.
		if(chatScroll.getScrollY() + chatScroll.getMeasuredHeight() >= chatMessageList.getMeasuredHeight())
		{
        	BackgroundHelper.glob().delay(5, new Runnable() {
				
				@Override
				public void run() {
					chatScroll.scrollTo(0, chatMessageList.getMeasuredHeight());
				}
			});
		}
		chatMessageList.addView(tv);
    }
    
    public void onGeneralChatReceived(String msg)
    {	
		// Create a TextView for the general chat line
		TextView tv = new CTextView(getActivity());
		// Set the layout parameters for TextView
		WindowManager.LayoutParams lparams = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lparams);
		tv.setTextColor(Color.WHITE);
		tv.setText(msg);
		tv.setPadding(32, 20, 0, 20);
		// A general line is a single row, so it flips once and then takes its shade.
		altBackground = !altBackground;
		if(altBackground)
			tv.setBackgroundColor(getResources().getColor(R.color.dgray));
		else
			tv.setBackgroundColor(Color.rgb(50, 55, 66));
		tv.setTextSize(16);
		chatMessageList.addView(tv);
    }
	
	public void onSendPressed(View v)
	{
		EditText chatEditText = (EditText)getView().findViewById(R.id.chatEditText);
		// An empty field sends nothing and is not cleared.
		if(chatEditText.getText().length() > 0)
		{
			String msg = chatEditText.getText().toString();
			// When the ChatSignature setting is on, the signature is added to the outgoing text
			// only.
			if((boolean)BackgroundHelper.glob().getSetting(Setting.ChatSignature))
				msg += " Sent from NineOuttaTen";
			BackgroundHelper.glob().send(new Message(MessageType.MSG_CHAT, msg));
			chatEditText.setText("");
		}
	}
}

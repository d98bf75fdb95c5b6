package com.io.crash.nineoutoften;

/**
 * The chat page of PickActivity: the loading screen's chat with the pick screen as its parent.
 */
public class ChatTab extends LoadChatTab {
	static PickActivity pickParent;

	public static void setParent(PickActivity activity) {
		pickParent = activity;
	}

	@Override
	void onChatTabDone() {
		pickParent.onChatTabDone();
	}
}

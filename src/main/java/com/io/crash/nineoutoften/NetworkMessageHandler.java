package com.io.crash.nineoutoften;

/**
 * The ways your Activity can react to messages from the server. See onReceiveMessage for details.
 * 
 */
public interface NetworkMessageHandler
{
	public void onSelfDisconnect(String reason); // connection broke for specified reason

	/**
	 * Sent from NetworkHandler.disconnect() only when the current activity implements this
	 * interface.
	 */
	public void onBackgroundDisconnect(); // called when the connection was closed in the background

	// New command incoming!
	public void onReceiveMessage(int type, Message incoming);
	// type refers to the type of message being received, incoming is the received message.
}

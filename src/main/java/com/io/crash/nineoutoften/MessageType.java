/*
 * Integer codes placed as part 0 of a Message to name its kind: 0 to 4 for connection and
 * background events, 100s for the game, queue and party-invite flow, 200s for loading and hero
 * picking. MSG_FAILURE's value also appears as the accepted count in queue responses to mark a
 * decline.
 */
package com.io.crash.nineoutoften;

public class MessageType {
    public static final int MSG_CONNECTEDTOSERVER = 0;
    public static final int MSG_CONNECTEDAPPS = 1;
    public static final int MSG_DISCONNECTEDAPPS = 2;
    public static final int MSG_DISCONNECTED = 3;
    public static final int MSG_BACKGROUND = 4;
    public static final int MSG_GAMESTATE_CHANGE = 100;
    public static final int MSG_QUEUESTATE_CHANGE = 101;
    public static final int MSG_PLAYER_RESPOND_QUEUE = 102;
    public static final int MSG_PARTY_INVITE = 103;
    public static final int MSG_PLAYER_LOAD_TIMER = 200;
    public static final int MSG_PLAYER_LOAD_STATE_CHANGE = 201;
    public static final int MSG_PICK_TIMER = 202;
    public static final int MSG_HERO_STATE_CHANGE = 203;
    public static final int MSG_CLIENT_PICK = 204;
    public static final int MSG_CHAT = 205;
    public static final int MSG_PICK_TURN = 206;
    public static final int MSG_NOMINATE_HERO = 207;
    public static final int MSG_FAILURE = 322;

    public static final int MSG_HEARTBEAT = 420;
}

/*
 * Lets the user pick a normal or ranked search, start or cancel it, and follow the game and queue
 * states that arrive through BackgroundHelper. onReceiveMessage sends each message by type to a
 * handler, which sets which of the three buttons are enabled, shows dialogs and the notification
 * bar, or swaps to the loading, pick, ban, finish or connect screen. The handlers share gameState,
 * hasPartyInvite, isShowingMatchReady and failedQueue: queue updates are ignored once gameState is
 * above 2, and an open match-ready dialog survives states that would otherwise cancel dialogs.
 * Timer counts seconds in the queue while a search runs. onCreate replays cached messages, so
 * states reached before this screen opened are still applied.
 */
package com.io.crash.nineoutoften;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class MatchFindActivity extends AppCompatActivity implements NetworkMessageHandler {
    Button queueButton;
    Button rankedQueueButton;
    Button findMatchButton;

    /**
     * Last game state from a MSG_GAMESTATE_CHANGE message; values above 2 make onQueueStateChange
     * return early.
     */
    int gameState;
    /**
     * Set when a player declines the match; accept counts are then ignored until queue state 2
     * clears it.
     */
    boolean failedQueue;
    int queueState;
    boolean isRankedQueue;
    /**
     * True while a party invite is open; the queue states then send a decline for it instead of
     * cancelling the dialog.
     */
    boolean hasPartyInvite;
    /**
     * True only in queue state 3, so game states 1 and 2 and a withdrawn invite leave the
     * match-ready dialog open.
     */
    boolean isShowingMatchReady;

    Timer queueTimer;

    /**
     * Counts queue time in whole seconds by posting itself again every 1000 ms on a Handler made
     * on the creating thread, and writes it to the notification bar as m:ss; at 75 seconds that is
     * 75 / 60 = 1 and 75 % 60 = 15, shown as "1:15".
     */
    class Timer implements Runnable {
        Handler handler;
        boolean running;
        int currentTime, currentCount;

        public Timer() {
            handler = new Handler();
            running = false;
        }
        /**
         * Resets the count and shows 0:00 at once; posting only when not already running keeps a
         * single callback chain, since two chains would add two seconds per real second.
         */
        public void start() {
            currentCount = 0;
            currentTime = 0;
            BackgroundHelper.glob().showNotifyBar("Queuing", "Queue Time: " + (currentTime / 60) + ":" + String.format("%02d", (currentTime % 60)));
            if(!running) {
                running = true;
                handler.postDelayed(this, 1000);
            }
        }
        /**
         * The pending tick is removed too, so a start() within the same second begins the only
         * callback chain.
         */
        public void stop() {
            running = false;
            handler.removeCallbacks(this);
            BackgroundHelper.glob().hideNotifyBar();
        }
        /**
         * Clears the shown time only; callbacks keep running unless stop() was called first.
         */
        public void reset() {
            currentTime = 0;
        }

        public boolean running() { return running; }
        @Override
        public void run() {
            // A tick that was already queued when running went false does nothing and does not
            // post again, which ends the chain.
            if(running) {
                currentTime ++;
                BackgroundHelper.glob().showNotifyBar("Queueing", "Queue Time: " + (currentTime / 60) + ":" + String.format("%02d", (currentTime % 60)));
                handler.postDelayed(this, 1000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_find);
        BackgroundHelper.glob().setCurrentActivity(this);
        BackgroundHelper.glob().init(this);
        queueButton = (Button)findViewById(R.id.queueBtn);
        rankedQueueButton = (Button)findViewById(R.id.queueRankedBtn);
        findMatchButton = (Button)findViewById(R.id.findMatchBtn);

        queueTimer = new Timer();

        queueState = 0;
        gameState = 0;
        failedQueue = false;
        isRankedQueue = false;
        hasPartyInvite = false;
        isShowingMatchReady = false;

        // Replaces the field initializer, so auto-accept holds only when the intent carries
        // acceptedQueue = 1.
        autoAcceptQueue = false;

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            int value = extras.getInt("acceptedQueue", -1);
            if(value == 1)
                autoAcceptQueue = true;
        }
        if(extras != null) {
            int notified = extras.getInt("notified", -1);
            // notified = 1 makes the next match-ready state skip its sound.
            if(notified == 1) wasFromNotification = true;
        }
        NotificationManager nMgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification posted with this id once the screen is open.
        nMgr.cancel(9999);

        // Buttons are found and styled before the replay below, because replayed handlers enable
        // them and change their text.
        updateQueueButtons();
        // Each cached message goes through the same dispatcher in cache order; arg 0 is its type,
        // since the Message(type, ...) constructor writes the type first.
        List<Message> msgs = BackgroundHelper.glob().readAllCacheAs(new ArrayList());
        for(Message m : msgs) {
            this.onReceiveMessage((int)m.getArg(0), m);
        }

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        Bitmap originalBitmap = ((BitmapDrawable)ResourcesCompat.getDrawable(getResources(), R.drawable.disconnecticon, null)).getBitmap();

        // 30 dp in pixels, rounded to nearest; at density 2.0 this is (int)(60 + 0.5) = 60.
        int dpiHeight = (int) (getResources().getDisplayMetrics().density * 30 + 0.5f);
        int dpiWidth = (int) (getResources().getDisplayMetrics().density * 30 + 0.5f);

        Bitmap resized = Bitmap.createScaledBitmap(originalBitmap, dpiHeight, dpiWidth, false);
        getSupportActionBar().setCustomView(R.layout.actionbarfind);
        getSupportActionBar().setHomeAsUpIndicator(new BitmapDrawable(getResources(), resized));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only chooses the mode and restyles; nothing is sent until onFindMatch.
     */
    public void onQueuePressed(View v) {
        isRankedQueue = false;
        updateQueueButtons();
    }
    public void onRankedQueuePressed(View v) {
        isRankedQueue = true;
        updateQueueButtons();
    }
    /**
     * Sends 2 while the timer runs (the button then reads "Cancel Search"), otherwise 1 for ranked
     * or 0 for normal. The button stays disabled until a queue state or failure message enables it
     * again.
     */
    public void onFindMatch(View v) {
        Message m = new Message(MessageType.MSG_QUEUESTATE_CHANGE);
        if(queueTimer.running()) m.writeInt(2);
        else {
            if(isRankedQueue) m.writeInt(1);
            else m.writeInt(0);
        }
        findMatchButton.setEnabled(false);
        BackgroundHelper.glob().send(m);
    }

    /**
     * The chosen mode's button gets the g background and light text, the other the w background
     * and green text, and the search button's text names the mode.
     */
    public void updateQueueButtons() {
        if(isRankedQueue) {
            queueButton.setBackgroundResource(R.drawable.roundedleftw);
            rankedQueueButton.setBackgroundResource(R.drawable.roundedrightg);
            queueButton.setTextColor(Color.rgb(141, 198, 63));
            rankedQueueButton.setTextColor(Color.rgb(240, 240, 240));
            findMatchButton.setText("Find Ranked Match");
        }
        else {
            rankedQueueButton.setBackgroundResource(R.drawable.roundedrightw);
            queueButton.setBackgroundResource(R.drawable.roundedleftg);
            rankedQueueButton.setTextColor(Color.rgb(141, 198, 63));
            queueButton.setTextColor(Color.rgb(240, 240, 240));
            findMatchButton.setText("Find Normal Match");
        }
    }

    /**
     * State 0 disables every control and offers a dialog; 1 disables them and shows a loading
     * note; 2 enables them; 3 and 4 open the loading screen; 5 opens pick or ban; 6 opens the
     * finish screen.
     */
    public void onGameStateChange(int state, Message m) {
        gameState = state;
        if(state == 0) {
            findMatchButton.setEnabled(false);
            queueButton.setEnabled(false);
            rankedQueueButton.setEnabled(false);
            BackgroundHelper.glob().showDialog("Dota 2 is not open", null, "Start Dota 2", -1, new View.OnClickListener() {
                public void onClick(View v) {
                    BackgroundHelper.glob().send(new Message(MessageType.MSG_PARTY_INVITE));
                }
            });
        }
        else if(state == 1) {
            findMatchButton.setEnabled(false);
            queueButton.setEnabled(false);
            rankedQueueButton.setEnabled(false);
            if(!isShowingMatchReady)
                BackgroundHelper.glob().cancelDialog();
            BackgroundHelper.glob().showNotifyBar("Game State", "Dota 2 is loading...");
        }
        else if(state == 2) {
            findMatchButton.setEnabled(true);
            queueButton.setEnabled(true);
            rankedQueueButton.setEnabled(true);
            if(!isShowingMatchReady)
                BackgroundHelper.glob().cancelDialog();
            BackgroundHelper.glob().hideNotifyBar();
        }
        else if(state == 3) {
            BackgroundHelper.glob().swapActivity(LoadingActivity.class);
        }
        else if(state == 4) {
            // The loading screen can then read this state message from the cache.
            BackgroundHelper.glob().cacheObject(m); // Cache it for the next activity
            BackgroundHelper.glob().swapActivity(LoadingActivity.class);
        }
        else if(state == 5) {
            // Arg 2 equal to 1 opens the pick screen directly, with team from arg 3 and an empty
            // ban list.
            if((int)m.getArg(2) == 1) {
                BackgroundHelper.glob().swapActivity(PickActivity.class, "team", m.getArg(3), "ranked", (int)m.getArg(2) == 22 ? "yes" : "no", "banheroes", "");
            }
            else {
                // Arg 5 set to 0 goes to the ban screen. Otherwise the pick screen gets team arg 3
                // and the banned heroes, as the loading screen opens it.
                if((int)m.getArg(5) == 0) { // Do ban
                    BackgroundHelper.glob().swapActivity(BanActivity.class);
                }
                else {
                    LoadingActivity.swapToPick(m);
                }
            }
        }
        else if(state == 6) {
            BackgroundHelper.glob().swapActivity(FinishActivity.class);
        }
    }
    /**
     * Set only from the intent in onCreate; it is cleared by the first queue state other than 3,
     * so it affects only a match-ready state that comes before any other.
     */
    boolean autoAcceptQueue = true;
    /**
     * One-shot like autoAcceptQueue, and cleared by the same queue states.
     */
    boolean wasFromNotification = false;
    /**
     * queueState is stored even when the update is ignored after the game has moved past state 2.
     */
    public void onQueueStateChange(int state) {
        queueState = state;
        if(gameState > 2)
            return;
        if(state == 3) isShowingMatchReady = true;
        else {
            isShowingMatchReady = false;
            autoAcceptQueue = false;
            wasFromNotification = false;
        }
        // State 4 leaves the notification bar alone; every other state clears it before perhaps
        // showing its own text.
        if(state != 4)
            BackgroundHelper.glob().hideNotifyBar();
        if(state == 0) { // No queue
            if(isRankedQueue) findMatchButton.setText("Find Ranked Match");
            else findMatchButton.setText("Find Normal Match");
            findMatchButton.setEnabled(true);
            queueButton.setEnabled(true);
            rankedQueueButton.setEnabled(true);

            queueTimer.stop();
            queueTimer.reset();
            // An open party invite is declined here instead of the dialog being cancelled; states
            // 1, 2 and 4 follow the same rule.
            if(hasPartyInvite) BackgroundHelper.glob().send(new Message(MessageType.MSG_PLAYER_RESPOND_QUEUE, 0));
            else BackgroundHelper.glob().cancelDialog();
        }
        else if(state == 1) { // In queue
            // A repeated state 1 restarts the count from 0:00.
            queueTimer.start();
            findMatchButton.setEnabled(true);
            // onFindMatch sends 2 while the timer runs, so pressing this button now asks to
            // cancel.
            findMatchButton.setText("Cancel Search");
            queueButton.setEnabled(false);
            rankedQueueButton.setEnabled(false);
            if(hasPartyInvite) BackgroundHelper.glob().send(new Message(MessageType.MSG_PLAYER_RESPOND_QUEUE, 0));
            else BackgroundHelper.glob().cancelDialog();
        }
        else if(state == 2) { // queue ended
            queueButton.setEnabled(false);
            rankedQueueButton.setEnabled(false);
            findMatchButton.setEnabled(false);
            queueTimer.stop();
            if (hasPartyInvite)
                BackgroundHelper.glob().send(new Message(MessageType.MSG_PLAYER_RESPOND_QUEUE, 0));
            else BackgroundHelper.glob().cancelDialog();
            BackgroundHelper.glob().showNotifyBar("Queue State", "Finding server...");
            // Cleared here so accept counts for the coming match-ready round are shown again.
            failedQueue = false;
        }
        else if(state == 3) { // Match ready for acceptance
            // The player frees itself when playback ends, so each match-ready state creates and
            // releases its own.
            if(!wasFromNotification && (boolean)BackgroundHelper.glob().getSetting(Setting.MatchSound)) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.matchready);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
            }
            // Either the one-shot flag or the AutoAccept setting sends the accept (3) without a
            // dialog; clearing the flag means a later match-ready asks again unless the setting is
            // on.
            if(autoAcceptQueue || (boolean)BackgroundHelper.glob().getSetting(Setting.AutoAccept)) {
                BackgroundHelper.glob().send(new Message(MessageType.MSG_QUEUESTATE_CHANGE, 3));
                autoAcceptQueue = false;
            } else {
                BackgroundHelper.glob().showDialog("Your match is ready", "Please accept it.", "Accept", -1, new View.OnClickListener() {
                    public void onClick(View v) {
                        BackgroundHelper.glob().send(new Message(MessageType.MSG_QUEUESTATE_CHANGE, 3)); // accept
                    }
                });
            }
        }
        else if(state == 4) {
            if(hasPartyInvite) BackgroundHelper.glob().send(new Message(MessageType.MSG_PLAYER_RESPOND_QUEUE, 0));
            else BackgroundHelper.glob().cancelDialog();
        }
    }
    /**
     * A count equal to MSG_FAILURE marks a decline; later updates are dropped until queue state 2.
     * Otherwise 7 of 10 shows "7 / 10 accepted."
     */
    public void onPlayerRespondQueue(int accepted, int total) {
        if(failedQueue) return;
        if(accepted == MessageType.MSG_FAILURE) {
            failedQueue = true;
            BackgroundHelper.glob().showNotifyBar("Queue State", "A player has declined the match.");
        }
        else BackgroundHelper.glob().showNotifyBar("Queue State", accepted + " / " + total + " accepted.");
    }
    /**
     * Arg 1 equal to 1 opens the invite: args 2 to the end are joined one per line, so args [103,
     * 1, "a", "b"] give "a\nb\n". Accept sends 1 and Decline sends 0. Any other arg 1 closes the
     * dialog unless match-ready is showing.
     */
    public void onPartyInvite(Message m) {
        if((int)m.getArg(1) == 1) {
            hasPartyInvite = true;
            String details = "";
            for(int i = 2; i < m.getArgsLen(); i++)
                details += m.getArg(i) + "\n";
            BackgroundHelper.glob().showDualDialog("Party Invite", details,
                    "Accept", "Decline",
                    getResources().getColor(R.color.green), Color.rgb(227, 82, 79),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            BackgroundHelper.glob().send(new Message(MessageType.MSG_PLAYER_RESPOND_QUEUE, 1));
                        }
                    }, new View.OnClickListener() {
                        public void onClick(View v) {
                            BackgroundHelper.glob().send(new Message(MessageType.MSG_PLAYER_RESPOND_QUEUE, 0));
                        }
                    });
        }
        else {
            hasPartyInvite = false;
            if(!isShowingMatchReady)
                BackgroundHelper.glob().cancelDialog();
        }
    }

    public void onFailure(String failMsg, int state) {
        // For "QueueState", the state is the queue state that was asked for: 1 to start a search,
        // 0 to cancel it, 4 to accept the match. State 1 failing re-enables every queue control.
        // State 0 failing re-enables only the cancel button.
        if(failMsg.equals("QueueState")) {
            if(state == 1) {
                queueButton.setEnabled(true);
                rankedQueueButton.setEnabled(true);
                findMatchButton.setEnabled(true);
                BackgroundHelper.glob().showNotifyBar("Failed", "Failed to start queuing.", 5000);
            }
            else if(state == 0) {
                findMatchButton.setEnabled(true);
                BackgroundHelper.glob().showNotifyBar("Failed", "Failed to stop queuing.", 5000);
            }
            else if(state == 4) {
                BackgroundHelper.glob().showNotifyBar("Failed", "Failed to respond to the queue.", 5000);
            }
        }
        else if(failMsg.equals("PartyInvite")) {
            BackgroundHelper.glob().showNotifyBar("Failed", "Failed to respond to party invite.", 5000);
        }
    }

    /**
     * For the state messages arg 1 is the new state; failures carry the request name in arg 1 and
     * an optional state in arg 2.
     */
    @Override
    public void onReceiveMessage(int type, Message m) {
        if(type == MessageType.MSG_GAMESTATE_CHANGE) {
            onGameStateChange((int) m.getArg(1), m);
        }
        else if(type == MessageType.MSG_QUEUESTATE_CHANGE) {
            onQueueStateChange((int) m.getArg(1));
        }
        else if(type == MessageType.MSG_PLAYER_RESPOND_QUEUE) {
            onPlayerRespondQueue((int) m.getArg(1), (int) m.getArg(2));
        }
        else if(type == MessageType.MSG_PARTY_INVITE) {
            onPartyInvite(m);
        } else if(type == MessageType.MSG_FAILURE) {
            // Without arg 2 the state is -1, which matches no branch in onFailure.
            onFailure((String)m.getArg(1), m.getArgsLen() > 2 ? (Integer)m.getArg(2) : -1);
        } else if(type == MessageType.MSG_DISCONNECTED) {
            BackgroundHelper.glob().disconnect();
            BackgroundHelper.glob().onSelfDisconnect((String)m.getArg(1));
        } else {
            // Other types, except the two connection messages, are cached so the next screen can
            // read them.
            if(type != MessageType.MSG_CONNECTEDAPPS && type != MessageType.MSG_CONNECTEDTOSERVER)
                BackgroundHelper.glob().cacheObject(m); // let the background cache it
        }
    }
    @Override
    public void onSelfDisconnect(String msg) {
        // The reason is passed to the connect screen under the key "dcm".
        BackgroundHelper.glob().swapActivity(ConnectActivity.class, "dcm", msg);
    }

    /**
     * Every item, including the home-as-up disconnect icon set in onCreate, disconnects, forgets
     * the saved connection and returns to the connect screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BackgroundHelper.glob().disconnect();
        BackgroundHelper.glob().resetSavedConnection();
        BackgroundHelper.glob().swapActivity(ConnectActivity.class, "dcm", "You have disconnected yourself.");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does nothing, so leaving this screen goes through the disconnect icon.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onBackgroundDisconnect() {
        // Stops the ticks and hides the queue-time notification.
        queueTimer.stop();
    }
}

/*
 * Final screen: it drops the server connection, registers itself as current, and returns to
 * ConnectActivity only through onStartAgain.
 */
package com.io.crash.nineoutoften;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class FinishActivity extends AppCompatActivity implements NetworkMessageHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glhf);
        BackgroundHelper.glob().disconnect();
        BackgroundHelper.glob().setCurrentActivity(this);
    }

    /**
     * Back presses and all network callbacks below are empty, so this screen ignores them.
     */
    @Override
    public void onBackPressed() {
    }

    public void onStartAgain(View v) {
        BackgroundHelper.glob().swapActivity(ConnectActivity.class);
    }

    @Override
    public void onBackgroundDisconnect() {
    }

    @Override
    public void onSelfDisconnect(String reason) {

    }

    @Override
    public void onReceiveMessage(int msg, Message m) {

    }
}

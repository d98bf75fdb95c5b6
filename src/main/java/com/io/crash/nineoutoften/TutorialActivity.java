package com.io.crash.nineoutoften;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows in a few lines how to use the app, then goes on to the connect screen.
 */
public class TutorialActivity extends AppCompatActivity implements NetworkMessageHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        BackgroundHelper.glob().setCurrentActivity(this);
        BackgroundHelper.glob().init(this);
    }

    public void onContinue(View v) {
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

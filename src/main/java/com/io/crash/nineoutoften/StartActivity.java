/*
 * Shows the start screen, playing a looping background video while a background task fetches a
 * remote JSON file and compares its "version" field with the installed versionName. The static
 * flags outlive recreated instances of the activity. hasCheckedVersion makes later onCreate calls
 * skip the check. versionUpToDate gates the two navigation buttons. hasSkipped lets the automatic
 * jump to ConnectActivity happen at most once per process. The private "used" preference marks an
 * earlier launch. On such a launch, if the StartScreen setting is true, the screen forwards to
 * ConnectActivity.
 */
package com.io.crash.nineoutoften;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements NetworkMessageHandler {

    VideoView videoView;
    /**
     * Set to true only when the version check returns code 0; until then onGetStarted and
     * onGoConnect do nothing.
     */
    static boolean versionUpToDate = false;
    /**
     * Set to true the first time a repeat launch reaches the skip branch, whether or not the
     * StartScreen setting then forwards, so the check never runs twice in one process.
     */
    static boolean hasSkipped = false;
    static boolean hasCheckedVersion = false;

    /**
     * Reads all characters from a reader into a string.
     * @param rd Reader containing json data
     * @return String that represents json data
     * @throws IOException
     */
    private String readAll(Reader rd) throws IOException {
        // Reads one char at a time; the caller wraps the stream in a BufferedReader, so each read
        // comes from a buffer rather than the network.
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Gets a remote JSON file and parses it into a JSONObject.
     * @param url url to target JSON file
     * @return JSON representation of target file
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject readJSON(String url) throws IOException, JSONException {
        // openStream blocks on the network, so this is called only from
        // VersionCheckTask.doInBackground, off the main thread.
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        } finally {
            // Closing the raw stream in finally releases the connection even when reading or JSON
            // parsing throws.
            is.close();
        }
    }

    /**
     * Compares the application version with the latest version.
     * @param myVersion version of the application
     * @param updatedVersion latest version of the applcation
     * @return true if application version is up to date.
     */
    public boolean isVersionAtLeast(String myVersion, String updatedVersion) {

        // The version strings are split on literal dots, e.g. "1.10.2" becomes {"1","10","2"}, so
        // each part is compared as a number rather than as text.
        String[] myVers = myVersion.split("\\.");
        String[] updatedVers = updatedVersion.split("\\.");

        for (int i = 0; i < myVers.length && i < updatedVers.length; i++) {
            try {
                int myVer = Integer.parseInt(myVers[i]);
                int updatedVer = Integer.parseInt(updatedVers[i]);
                // The first differing part decides: "1.2" against "1.10" compares 1 with 1, then 2
                // with 10, and returns false.
                if (updatedVer > myVer) {
                    return false;
                }
                if (myVer > updatedVer) {
                    return true;
                }
            } catch (Exception e) {
                // An unparsable version part is treated as up to date.
                return true;
            }
        }
        // All shared parts are equal, so the longer string wins: "1.2" against "1.2.0" gives
        // false, and "1.2.1" against "1.2" gives true.
        return (myVers.length >= updatedVers.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        Fabric.with(this, new Crashlytics());

        // The activity is registered with BackgroundHelper before init(this) runs, and later
        // dialog and swap calls go through that helper.
        BackgroundHelper.glob().setCurrentActivity(this);
        BackgroundHelper.glob().init(this);

        // Only the first creation in the process starts the check and the video here; the check's
        // result later applies the skip rule.
        if(!hasCheckedVersion) {
            new VersionCheckTask().execute();

            videoView = (VideoView)findViewById(R.id.backgroundVideo);
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.init_anim));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
        } else {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            String used = prefs.getString("used", "");
            // An empty "used" means a first launch, which stores the marker below. A later launch
            // skips once, and in that case videoView stays null, which the null checks in onResume
            // and onPause allow for.
            if(!(used.isEmpty()) && !hasSkipped){
                hasSkipped = true;
                // getSetting returns an Object, so it is cast to Boolean here.
                if((Boolean) BackgroundHelper.glob().getSetting(Setting.StartScreen)) {
                    BackgroundHelper.glob().swapActivity(ConnectActivity.class);
                }
            } else {
                prefs.edit().putString("used", "1").apply();

                videoView = (VideoView) findViewById(R.id.backgroundVideo);
                videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.init_anim));
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(true);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the background video when returning to the screen, unless it is already
        // playing.
        if (videoView != null && !videoView.isPlaying())
            videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null)
            videoView.stopPlayback();
    }

    public void onGetStarted(View v) {
        if(versionUpToDate) {
            BackgroundHelper.glob().swapActivity(TutorialActivity.class);
        }
    }

    public void onGoConnect(View v) {
        if(versionUpToDate) {
            BackgroundHelper.glob().swapActivity(ConnectActivity.class);
        }
    }

    @Override
    public void onReceiveMessage(int id, Message m) {
        // The message is cached in BackgroundHelper before switching to MatchFindActivity; the id
        // argument is not used.
        BackgroundHelper.glob().cacheObject(m);
        BackgroundHelper.glob().swapActivity(MatchFindActivity.class);
    }

    @Override
    public void onSelfDisconnect(String msgStr) { }

    @Override
    public void onBackgroundDisconnect() { }

    /**
     * Returns an Integer code: 0 when the app is up to date, 1 when it is outdated, 2 on any
     * exception.
     */
    private class VersionCheckTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            Integer resultCode;
            try {
                JSONObject updatesJSON = readJSON("https://versions.example/android/Updates.json");
                // get throws if "version" is missing, and the cast fails if the value is not a
                // string; both end in code 2.
                String latestVersion = (String)updatesJSON.get("version");
                String myVersion = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;

                resultCode = isVersionAtLeast(myVersion, latestVersion) ? 0 : 1;
            } catch (Exception e) {
                Crashlytics.logException(e);
                resultCode = 2;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismisses whatever dialog BackgroundHelper is showing, such as a Retry dialog from
            // an earlier failed attempt.
            BackgroundHelper.glob().cancelDialog();
            // This is set even on failure, so a recreated activity does not start the check again.
            // versionUpToDate stays false, and only Retry can enable the buttons.
            hasCheckedVersion = true;

            Integer res = (Integer)result;
            if(res == 0) {
                versionUpToDate = true;
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                String used = prefs.getString("used", "");
                // Repeats the skip rule from onCreate, because on first creation this is the point
                // where the version is confirmed.
                if(!(used.isEmpty()) && !hasSkipped){
                    hasSkipped = true;
                    if((Boolean) BackgroundHelper.glob().getSetting(Setting.StartScreen)) {
                        BackgroundHelper.glob().swapActivity(ConnectActivity.class);
                    }
                } else {
                    prefs.edit().putString("used", "1").apply();
                }
            } else if(res == 1) {
                BackgroundHelper.glob().showDialog("App Version", "Please update your app from the app store.", "Update", -1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appPackageName = getPackageName();
                        try {
                            // Opens the store app through the market scheme; if no activity
                            // handles it, the web store page opens instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
            } else if(res == 2){
                BackgroundHelper.glob().showDialog("Warning: Connection", "There was an error while checking the app version. Please ensure you are connected to the internet.", "Retry", Color.rgb(227, 82, 79), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh task is needed on each retry because an AsyncTask instance can
                        // execute only once.
                        new VersionCheckTask().execute();
                    }
                });
            }
        }
    }
}

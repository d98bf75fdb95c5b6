/*
 * Connect screen that takes the desktop app's ID and starts a server connection, or forwards
 * straight to MatchFindActivity when launched with queue flags. Pressing connect disables the
 * button and runs GCMRequestTask, which fetches and stores a GCM token when none is saved. It then
 * hands RouterConnectTask to trySavedConnection, or connects directly to a fixed host and port.
 * Network events arrive through onReceiveMessage, which reports connection results, swaps
 * activities or caches other messages. prefs is set only in onCreate's normal branch, and
 * onConnect and GCMRequestTask depend on it.
 */
package com.io.crash.nineoutoften;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends AppCompatActivity implements NetworkMessageHandler {
    /**
     * Stays null when onCreate takes the flag branch to MatchFindActivity; onConnect and
     * GCMRequestTask dereference it, so they rely on the normal connect branch having run.
     */
    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // Registers this activity with the helper first, so the onSelfDisconnect dialog and
        // swapActivity calls below run with it already set.
        BackgroundHelper.glob().setCurrentActivity(this);
        BackgroundHelper.glob().init(this);


        // FLAGS
        // 0x1 - accepted queue
        // 0x2 - notified
        int flags = 0;
        // Launch extras: a non-empty "dcm" string is shown as a disconnect reason, and
        // "acceptedQueue" or "notified" equal to 1 each set a flag bit; a missing int defaults to
        // -1 and sets nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String dcString = extras.getString("dcm");
            if(dcString != null && !dcString.isEmpty()){
                // Runs after setContentView, so onSelfDisconnect can find the connect button it
                // re-enables.
                onSelfDisconnect(dcString);
            }
            if(extras.getInt("acceptedQueue", -1) == 1){
                flags |= 0x1;
            }
            if(extras.getInt("notified", -1) == 1){
                flags |= 0x2;
            }
        }

        // Swap to match find page if more than 0 flags
        if(flags > 0){
            // Each flag bit becomes 0 or 1; e.g. only acceptedQueue=1 gives flags 0x1, so
            // acceptedQueue 1 and notified 0 are passed, and none of the connect page setup below
            // runs.
            BackgroundHelper.glob().swapActivity(MatchFindActivity.class, "acceptedQueue", (flags & 0x1) == 0x1 ? 1 : 0, "notified", (flags & 0x2) == 0x2 ? 1 : 0);
        }
        // Normal connect page
        else {
            View.OnTouchListener touchHideKeyboardListener;
            // One listener shared by three views: it hides the soft keyboard from whichever view
            // has focus and returns false so the touch is not consumed.
            touchHideKeyboardListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    return false;
                }
            };

            // Hide the keyboard when touching outside the text field
            View v = findViewById(R.id.bottomConnectLayout);
            v.setOnTouchListener(touchHideKeyboardListener);

            v = findViewById(R.id.topConnectLayout);
            v.setOnTouchListener(touchHideKeyboardListener);

            v = findViewById(R.id.imgLogo);
            v.setOnTouchListener(touchHideKeyboardListener);

            // Activity-private preferences holding the saved "user" ID and the GCM "token".
            prefs = getPreferences(Context.MODE_PRIVATE);


            EditText user = ((EditText) findViewById(R.id.idTextField));
            // The setting is cast to boolean, so getSetting must hand back a Boolean for SaveID;
            // with no saved user the field gets an empty string.
            boolean saveId = (boolean) BackgroundHelper.glob().getSetting(Setting.SaveID);
            if(saveId){
                user.setText(prefs.getString("user", ""));
            }


            // Swaps the default bar for the inflated actionbargeneral view, whose back button goes
            // to StartActivity and settings button to SettingsActivity.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.actionbargeneral, null);

            v.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackgroundHelper.glob().swapActivity(StartActivity.class);
                }
            });
            v.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    BackgroundHelper.glob().swapActivity(SettingsActivity.class);
                }
            });
            ((TextView)v.findViewById(R.id.bartitle)).setText("Connect");

            //assign the view to the actionbar
            getSupportActionBar().setCustomView(v);

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

    }

    /**
     * Static task taking view, username and token as untyped params; doInBackground fetches router
     * JSON and stores the params in fields that onPostExecute later reads on the UI thread to
     * connect or report errors.
     */
    public static class RouterConnectTask extends AsyncTask{
        private View v;
        private String username;
        private String token;
        @Override
        protected Object doInBackground(Object[] params) {
            v = (View) params[0];
            username = (String) params[1];
            token = (String) params[2];

            try {
                JSONObject json = null;
                // The local server is reached over plain HTTP on port 8888 and the remote router
                // over HTTPS; both send PVN=1 and add test=1 when UseTestServer is set.
                if ((boolean) BackgroundHelper.glob().getSetting(Setting.UseLocalhost)) {
                    json = readJSON("http://" + BackgroundHelper.glob().getSetting(Setting.LocalServer) + ":8888/?PVN=1" + (((boolean) BackgroundHelper.glob().getSetting(Setting.UseTestServer)) ? "&test=1" : ""));
                } else {
                    json = readJSON("https://service-host.example/router/?PVN=1" + (((boolean) BackgroundHelper.glob().getSetting(Setting.UseTestServer)) ? "&test=1" : ""));
                }
                return json;
            } catch (Exception e) {
                // Any failure, including a bad param cast, is logged and yields null; readJSON can
                // also return null on a parse error, and both cases reach the connection-problem
                // dialog.
                Crashlytics.logException(e);
            }

            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            // Cancels the current dialog first so the result dialogs below replace it.
            BackgroundHelper.glob().cancelDialog();
            if (o == null) {
                BackgroundHelper.glob().showDialog("Error", "There was a problem connecting to the server.", "OK", -1, null);
                // v is checked since params come untyped; every failure path re-enables the button
                // so the user can retry.
                if(v != null){
                    v.setEnabled(true);
                }
                return;
            }

            JSONObject json = (JSONObject) o;
            // Connect
            String hostname = null;
            Integer port = null;
            // Defaults to 0, so a response without an int status falls into the error branch and
            // shows its message.
            Integer status = 0;
            try {
                status = json.getInt("status");
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }

            if (status == 1) {
                // Get hostname, port
                try {
                    hostname = json.getString("hostname");
                    port = json.getInt("port");

                    // getString and getInt throw when hostname or port is missing or of the wrong
                    // type, which lands in the catch below instead of connecting.
                    BackgroundHelper.glob().connect(hostname, port, username, token);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                    if(v != null){
                        v.setEnabled(true);
                    }
                    BackgroundHelper.glob().showDialog("Error", "Could not find routing address to server.", "OK", -1, null);
                }
            }
            else{
                // Kept when the response carries no "message" field, since the lookup's exception
                // is ignored.
                String message = "There was an unknown error.";
                try {
                    message = json.getString("message");
                } catch (Exception e) {
                }
                BackgroundHelper.glob().showDialog("Error", message, "OK", -1, null);
                if(v != null){
                    v.setEnabled(true);
                }
            }



        }
    }

    /**
     * Reads one char at a time until read returns -1 at end of stream; the BufferedReader passed
     * in from readJSON keeps these single reads cheap.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Opens the URL, decodes the body as UTF-8 and parses it as one JSONObject. Read or parse
     * errors inside the try are logged and give null, while a failure to open the stream is thrown
     * to the caller; the stream is closed in finally either way.
     */
    private static JSONObject readJSON(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        JSONObject ret = null;
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            ret = new JSONObject(jsonText);
        } catch (Exception e){
            Crashlytics.logException(e);
        }
        finally {
            is.close();
        }
        return ret;
    }

    /**
     * Inner, not static, so it can use ConnectActivity.this, prefs and getString. A saved
     * non-empty token passes straight through; only an empty one triggers a new request.
     */
    private class GCMRequestTask extends AsyncTask { // params: view, username, token; result: token or null
        private View v;
        private String username;
        private String token;
        @Override
        protected Object doInBackground(Object[] params) {
            v = (View) params[0];
            username = (String) params[1];
            String tok = (String) params[2];

            // Get GCM token
            if (tok.isEmpty()) {
                tok = null;
                InstanceID instanceID = InstanceID.getInstance(ConnectActivity.this);
                try {
                    tok = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    GcmPubSub pubSub = GcmPubSub.getInstance(ConnectActivity.this);
                    // Subscribing comes before saving, so a token is stored only after subscribe
                    // succeeds; if subscribe throws, tok is still returned unsaved and the next
                    // connect requests one again.
                    pubSub.subscribe(tok, "/topics/global", null);

                    prefs.edit().putString("token", tok).apply();

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            return tok;
        }
        @Override
        protected void onPostExecute(Object o) {
            if (o == null) {
                // Null means no token was obtained; the button is re-enabled so the user can
                // retry.
                BackgroundHelper.glob().showNotifyBar("Error", "Could not get GCM token.");

                v.setEnabled(true);
                return;
            }
            // With a token, the task chooses one of three routes: with UseRouter on, a saved
            // connection with a fresh RouterConnectTask; otherwise a direct connect to LocalServer
            // or the fixed remote host.
            token = (String) o;

            // Save username if enabled
            if ((boolean) BackgroundHelper.glob().getSetting(Setting.SaveID)) {
                // Stored only after a token is obtained, and only while SaveID is on.
                prefs.edit().putString("user", username).apply();
            }

            // Use router if enabled
            if ((boolean) BackgroundHelper.glob().getSetting(Setting.UseRouter)) {
                // Try saved connection then use router
                BackgroundHelper.glob().trySavedConnection(username, token, v, new RouterConnectTask());
            } else {
                // Direct connections skip the router and always use port 27890.
                boolean localhost = (boolean) BackgroundHelper.glob().getSetting(Setting.UseLocalhost);
                if (localhost) {
                    BackgroundHelper.glob().connect((String) BackgroundHelper.glob().getSetting(Setting.LocalServer), 27890, username, token);
                } else {
                    BackgroundHelper.glob().connect("service-host.example", 27890, username, token);
                }
            }
        }
    }

    /**
     * Empty body swallows back presses; this screen is left through the action bar's back button.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Click handler given the pressed button. An empty ID only shows a notice for 3000 ms;
     * otherwise the button is disabled before the task starts so repeat taps cannot launch a
     * second request, and the failure paths re-enable it.
     */
    public void onConnect(View v) {
        EditText userText = ((EditText) ConnectActivity.this.findViewById(R.id.idTextField));
        String username = userText.getText().toString();
        // An empty string means no token is saved, which tells GCMRequestTask to request one.
        String token = prefs.getString("token", "");
        if (!username.isEmpty()) {
            v.setEnabled(false);
            // Get GCM Token
            GCMRequestTask requestDeviceToken = new GCMRequestTask();
            requestDeviceToken.execute(v, username, token);
        } else {
            if (username.isEmpty()) {
                BackgroundHelper.glob().showNotifyBar("Error", "Please enter the desktop app's ID.", 3000);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Args are read by index and cast: MSG_CONNECTEDTOSERVER needs an Integer status at 1 and a
     * String at 2, and MSG_DISCONNECTED a String at 1.
     */
    @Override
    public void onReceiveMessage(int msg, Message m) {
        switch (msg) {
            // A status of exactly 1 counts as connected; any other value is a failure.
            case MessageType.MSG_CONNECTEDTOSERVER:
                // connected to server: arg 1 is the status code, arg 2 the message
                boolean connected = (Integer) m.getArg(1) == 1;
                String message = (String) m.getArg(2);
                onConnectedToServer(connected, message);
                break;
            case MessageType.MSG_CONNECTEDAPPS:
                // queue accepted: change activities
                BackgroundHelper.glob().swapActivity(MatchFindActivity.class);
                break;
            // The helper is disconnected before the reason dialog appears.
            case MessageType.MSG_DISCONNECTED:
                // disconnected
                BackgroundHelper.glob().disconnect();
                String error = (String) m.getArg(1);
                onDisconnected(error);
                break;
            // Message types this screen does not handle are cached through the helper.
            default:
                BackgroundHelper.glob().cacheObject(m);
                break;
        }
    }

    /**
     * On failure the connection is dropped, the button re-enabled, the message shown for 3000 ms
     * and the saved connection reset so the next attempt does not reuse it; success only shows the
     * message for 1000 ms.
     */
    public void onConnectedToServer(boolean connected, String message) {
        if (!connected) {
            BackgroundHelper.glob().disconnect();
            Button btn = ((Button) ConnectActivity.this.findViewById(R.id.connectBtn));
            btn.setEnabled(true);

            BackgroundHelper.glob().showNotifyBar("Failed", message, 3000);
            // disable saved connection as we failed to connect
            BackgroundHelper.glob().resetSavedConnection();
        } else {
            BackgroundHelper.glob().showNotifyBar("Connected", message, 1000);
        }
    }

    /**
     * Re-enables the connect button and shows the reason in an orange warning dialog.
     */
    public void onDisconnected(String message) {
        Button btn = ((Button) ConnectActivity.this.findViewById(R.id.connectBtn));
        btn.setEnabled(true);

        BackgroundHelper.glob().showDialog("Warning: Disconnected", message, "Close", Color.rgb(255, 140,0), null);
    }

    @Override
    public void onBackgroundDisconnect() {
    }

    /**
     * Same button reset and orange dialog as onDisconnected, also reached from onCreate via the
     * "dcm" extra.
     */
    @Override
    public void onSelfDisconnect(String reason) {
        Button btn = ((Button) ConnectActivity.this.findViewById(R.id.connectBtn));
        btn.setEnabled(true);

        BackgroundHelper.glob().showDialog("Warning: Disconnected", reason, "Close", Color.rgb(255, 140,0), null);
    }


}

/*
 * Acts as one process-wide hub shared by every activity: glob() returns a single instance that
 * holds the current activity, a network handler, a message cache, persisted settings and two fixed
 * tables between hero IDs and names. Network callbacks enter through onNetworkMessage and
 * onSelfDisconnect and are posted to a Handler. MessageHandler then passes them to the current
 * activity and signals waitForLock. The UI helpers draw a sliding notification bar and custom
 * dialogs on whichever activity was last passed to setCurrentActivity. Callers must run
 * setCurrentActivity before init, and init or setupHandler before anything posts to the handler,
 * because those methods dereference currentActivity and handler without checks.
 */
package com.io.crash.nineoutoften;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class BackgroundHelper {

    /**
     * Filled once by the static block and read-only afterwards; the two maps mirror each other.
     */
    public static final Map<Integer, String> heroMap;
    public static final Map<String, Integer> idMap;
    
    
    private static final boolean isProduction = true;

    public static BackgroundHelper glob() {
        return singleton;
    }

    public static boolean isProduction() {
        return isProduction;
    }
    
    /**
     * Returns null for an ID that is not in the table, such as 24 or 0.
     */
    public static String getHero(int heroID) {
    	return heroMap.get(heroID);
    }
    
    /**
     * The map value is unboxed to int, so a name missing from idMap, including a different
     * spelling or case, throws NullPointerException rather than returning a sentinel.
     */
    public static int getId(String hero)
    {
    	return idMap.get(hero);
    }
    
    /**
     * Set to true by MessageHandler after each handled message and cleared again by waitForLock or
     * resetLock.
     */
    private boolean isDone = false;

    // Lets a caller wait until the UI-thread handler has finished processing a message
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    /**
     * Created eagerly, so glob() never returns null; the constructor also replaces the static
     * settings array.
     */
    private static BackgroundHelper singleton = new BackgroundHelper();
    /**
     * Raw objects queued by cacheObject and drained in insertion order by readAllCacheAs;
     * disconnect and clearMessageCache empty it.
     */
    private List<Object> cache = new ArrayList<>();
    /**
     * Indexed by Setting ordinal, so reordering or adding enum constants shifts every slot;
     * entries stay null until loadSettings runs.
     */
    private static Object[] settings;

    private NetworkHandler netHandler = new NetworkHandler();
    /**
     * Created by setupHandler; every method that posts to it dereferences it without a null check.
     */
    private Handler handler = null;
    private Activity currentActivity = null;
    private boolean initted = false;
    private static Context rootContext;
    /**
     * Non-null while an activity switch is in flight; swapActivity ignores further calls until
     * setCurrentActivity clears it.
     */
    private Class swappingTo = null;
    private ViewGroup rootView = null;
    private View notifyBar = null;
    private CTextView notifyText = null;
    private CTextView notifyTitle = null;
    /**
     * True between showNotifyBar and hideNotifyBar, and decides whether showNotifyBar updates a
     * visible bar or slides one in.
     */
    private boolean showingNotifyBar = false;
    private int phoneWidth, phoneHeight;

    private float dpScale;
    /**
     * The pending auto-hide, kept so it can be cancelled when the bar is shown again or the
     * activity changes.
     */
    private Runnable hideCallback = null;
    /**
     * The bar's hidden Y position, one bar height below where it rests when shown; hideNotifyBar
     * animates back to it.
     */
    private float startY = 0f;

    private View.OnClickListener defaultDialogClickListener;
    /**
     * Tracked so that a new dialog or cancelDialog can close it; setCurrentActivity drops the
     * reference without cancelling the dialog.
     */
    private AlertDialog currentDialog;
    private String username;

    public BackgroundHelper() {
        // Sized to the enum so every Setting has a slot; because the array is static, creating
        // another instance discards any loaded values.
        settings = new Object[Setting.values().length];
    }

    public Activity getCurrentActivity() {
    	return currentActivity;
    }

    // When you activate a new activity, get its root view and remove any references you currently have
    public void setCurrentActivity(Activity newAct) {
        swappingTo = null;
        currentActivity = newAct;
        // android.R.id.content is the frame that holds the activity's layout, so the notify bar
        // added to it later is drawn on top of the activity's own views.
        rootView = (ViewGroup) newAct.findViewById(android.R.id.content);
        notifyBar = null;
        notifyText = null;
        notifyTitle = null;
        showingNotifyBar = false;
        startY = 0f;
        // A pending auto-hide would otherwise animate a bar that belongs to the previous activity,
        // so it is cancelled before the reference is dropped.
        if (hideCallback != null) {
            handler.removeCallbacks(hideCallback);
        }
        hideCallback = null;
        currentDialog = null;
        // The ScreenLock preference is applied again to each new root view because keep-screen-on
        // is a property of the view; this is skipped while settings are not yet loaded.
        if (settings[Setting.ScreenLock.ordinal()] != null) rootView.setKeepScreenOn((boolean)settings[Setting.ScreenLock.ordinal()]);
    }

    public void connect(String address, int port, String id, String accessToken) {
        netHandler.connect(address, port, id, accessToken);
        username = id;
    }

    public void trySavedConnection(String ID, String token, View view, AsyncTask pingTask) {
        username = ID;
        netHandler.trySavedConnection(ID, token, view, pingTask);
    }
    
    public void resetSavedConnection() {
    	netHandler.resetSavedConnection();
    }

    public void send(Message m) {
        // Messages are dropped silently unless the connection status is exactly 2; nothing is
        // queued to be sent later.
        if (netHandler == null || netHandler.getConnectStatus() != 2) return;
        netHandler.sendMessage(m);
    }

    public void disconnect() {
        // Cached messages are discarded first so that a later session cannot read leftovers from
        // this one.
        cache.clear();
        netHandler.disconnect();
        username = "";
    }

    public String getUsername() {
        return username;
    }


    // Starts the next activity with the given key/value extras and finishes the current one
    public void swapActivity(Class newAct, Object... arguments) {
        // Once a swap has started, repeated calls do nothing until the next activity registers
        // itself through setCurrentActivity.
        if (swappingTo == null) {
            swappingTo = newAct;
            Intent intent = new Intent(currentActivity, newAct);
            // The arguments alternate key and value: swapActivity(A.class, "name", "x", "count",
            // 3) adds a String extra and an int extra. An odd count throws
            // ArrayIndexOutOfBoundsException, and values of other types are skipped.
            for (int i = 0;i < arguments.length;i+=2) {
                if (arguments[i + 1] instanceof String) {
                    intent.putExtra((String)arguments[i], (String)arguments[i + 1]);
                }
                if (arguments[i + 1] instanceof Integer) {
                    intent.putExtra((String)arguments[i], (int)arguments[i + 1]);
                }
                if (arguments[i + 1] instanceof Boolean) {
                    intent.putExtra((String)arguments[i], (boolean)arguments[i + 1]);
                }
            }
            currentActivity.startActivity(intent);
            // Finishing the current activity removes it from the back stack, so pressing back does
            // not return to it.
            currentActivity.finish();
        }
    }

    /**
     * The msg.what codes that MessageHandler reads to choose which activity callback to call.
     */
    private static final int NETWORK_MSG = 0, DISCONNECT_MSG = 1;

    // This passes the network messages to the UI thread to handle
    public void onNetworkMessage(Message m) {
        android.os.Message msg = new android.os.Message();
        msg.obj = m;
        msg.what = NETWORK_MSG;
        // Throws NullPointerException if setupHandler has not run yet.
        handler.sendMessage(msg);
    }

    // Passes disconnections to the UI thread
    public void onSelfDisconnect(String reason) {
        android.os.Message msg = new android.os.Message();
        msg.what = DISCONNECT_MSG;
        msg.obj = reason;
        handler.sendMessage(msg);
    }

    // Stores a raw Object so it can later be read back with readAllCacheAs
    public void cacheObject(Object obj) {
        cache.add(obj);
    }

    public void clearMessageCache() {
        cache.clear();
    }

    // Since the cache is raw objects, I sacrifice some type safety in trade for dynamic.
    public <E> List<E> readAllCacheAs(List<E> casted) {
        // Removing through the iterator empties the cache while copying it, so each object is
        // handed out once. Because of erasure the (E) cast is unchecked here, and a wrong type
        // fails only where the caller reads the element.
        Iterator<Object> iter = cache.iterator();
        while (iter.hasNext()) {
            casted.add((E)iter.next());
            iter.remove();
        }
        // Returns the same list the caller passed in, with the cached objects appended after any
        // elements it already held.
        return casted;
    }

    // About the simplest Android delay possible.
    public void delay(int delay, Runnable callback) {
        // Runs the callback on the handler's thread after the given number of milliseconds.
        handler.postDelayed(callback, delay);
    }

    public int getConnectStatus() {
        return netHandler.getConnectStatus();
    }

    public void showNotifyBar(String title, String message, long duration) {
        // When the bar is already visible, only the auto-hide timer and the message text change;
        // the title keeps its earlier value.
        if (showingNotifyBar) {
            // The old timer is cancelled first so that an earlier, shorter duration cannot hide
            // the bar too soon.
            if (hideCallback != null) handler.removeCallbacks(hideCallback);
            // A duration of zero or less, as the two-argument overload passes, leaves the bar up
            // until hideNotifyBar is called.
            if (duration > 0) {
                hideCallback = new Runnable() {
                    @Override
                    public void run() {
                        hideNotifyBar();
                        hideCallback = null;
                    }
                };
                handler.postDelayed(hideCallback, duration);
            } else hideCallback = null;
            notifyText.setText(message);
        } else {
            if (hideCallback != null) handler.removeCallbacks(hideCallback);
            if (duration > 0) {
                hideCallback = new Runnable() {
                    @Override
                    public void run() {
                        hideNotifyBar();
                        hideCallback = null;
                    }
                };
                handler.postDelayed(hideCallback, duration);
            } else hideCallback = null;
            // The bar is built once per activity; setCurrentActivity drops the reference so that
            // the next activity builds its own.
            if (notifyBar == null) {
                // A full-screen transparent RelativeLayout lets the bar align to the bottom of the
                // screen whatever the root view's own layout is.
                RelativeLayout parent = new RelativeLayout(currentActivity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                parent.setLayoutParams(params);
                RelativeLayout view = new RelativeLayout(currentActivity);
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                view.setLayoutParams(params);
                view.setBackgroundResource(R.drawable.notificationbar);
                final CTextView tvTitle = new CTextView(currentActivity);
                RelativeLayout.LayoutParams tLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvTitle.setLayoutParams(tLayout);
                tvTitle.setTextColor(Color.BLACK);
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
                tvTitle.setText(title);
                // A generated ID is needed so that the message view can be placed BELOW the title.
                tvTitle.setId(View.generateViewId());
                // Converts dp to pixels with rounding, as getDP does: at dpScale 2.0, 30 dp
                // becomes 60 px and 10 dp becomes 20 px.
                int sidePadding = (int)(30 * dpScale + 0.5f), heightPadding = (int)(10 * dpScale + 0.5f);
                tvTitle.setPadding(sidePadding, heightPadding, 0, 0);
                tvTitle.setTextSize(14f);
                view.addView(tvTitle);
                CTextView tvMessage = new CTextView(currentActivity);
                tLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tLayout.addRule(RelativeLayout.BELOW, tvTitle.getId());
                tvMessage.setLayoutParams(tLayout);
                tvMessage.setTextColor(Color.rgb(150, 150, 150));
                tvMessage.setText(message);
                tvMessage.setPadding(sidePadding, 0, 0, heightPadding);
                tvMessage.setTextSize(12f);
                view.addView(tvMessage);
                parent.addView(view);
                final View internal = view;
                // Custom onGlobalLayoutListener allows me to do things after the parent Layout has finished layout, which is astoundingly useful
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout can report a height of zero on the first pass, so the listener
                        // waits for a real height, then removes itself so the slide-in runs only
                        // once.
                        if (internal.getMeasuredHeight() > 0) {
                            // Pushes the bar down by its own height, off the bottom edge, and
                            // records that as the hidden position; a bar at y 1700 with height 120
                            // moves to 1820 and then animates back to 1700 over 200 ms.
                            internal.setY(internal.getY() + internal.getMeasuredHeight());
                            startY = internal.getY();
                            internal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            internal.animate().y(startY - internal.getMeasuredHeight()).setDuration(200).start();
                        }
                    }
                });
                notifyBar = internal;
                notifyText = tvMessage;
                notifyTitle = tvTitle;
                rootView.addView(parent);
            } else {
                notifyTitle.setText(title);
                notifyText.setText(message);
                // Reuses the existing bar and slides it from startY back up by its height over 400
                // ms.
                notifyBar.animate().y(startY - notifyBar.getHeight()).setDuration(400).start();
            }
        }
        showingNotifyBar = true;
    }

    public void showNotifyBar(String title, String message) {
        // -1 means the bar is never hidden automatically.
        showNotifyBar(title, message, -1);
    }

    // Shows a single-button dialog sized to 90% of the screen width and the measured content height
    public void showDialog(String title, String message, String buttonMsg, int buttonColor, View.OnClickListener buttonCallback) {
        // Only one dialog is tracked, so a new one cancels and replaces any earlier one.
        if (currentDialog != null) currentDialog.cancel();
        ViewGroup holder = (ViewGroup)currentActivity.getLayoutInflater().inflate(R.layout.dialog, null);
        holder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AlertDialog.Builder viewBuilder = new AlertDialog.Builder(currentActivity);
        viewBuilder.setView(holder);
        final AlertDialog alertDialog = viewBuilder.create();
        // The dialog layout is read by child position (0 title, 1 message, 2 button), so
        // reordering the XML breaks these casts.
        Button button = (Button)holder.getChildAt(2);
        if (buttonMsg != null) {
            button.setText(buttonMsg);
            if (buttonCallback == null) button.setOnClickListener(defaultDialogClickListener);
            else button.setOnClickListener(buttonCallback);
            // -1 keeps the layout's own background; opaque white is also -1 as an int color, so it
            // cannot be passed explicitly.
            if (buttonColor != -1) button.setBackgroundColor(buttonColor);
        } else {
            button.setVisibility(View.GONE);
        }
        TextView tvTitle = (TextView)holder.getChildAt(0);
        tvTitle.setText(title);
        TextView tvMessage = (TextView)holder.getChildAt(1);
        if (message == null) tvMessage.setText(" ");
        else tvMessage.setText(message);
        // Neither an outside tap nor back dismisses the dialog; only a button listener or
        // cancelDialog closes it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        currentDialog = alertDialog;
        // Measures the content at exactly 81% of the screen width with an unbounded height to
        // learn how tall it is; a phoneWidth of 1080 gives 874 px.
        holder.measure(View.MeasureSpec.makeMeasureSpec((int)(phoneWidth * 0.81f), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        alertDialog.show();
        // Set after show() so the size applies to the created window: the width is 90% of the
        // screen (972 px for 1080) and the height is the measured content plus 30 dp of padding.
        alertDialog.getWindow().setLayout((int)(phoneWidth * 0.9f), holder.getMeasuredHeight() + (int)(30 * dpScale + 0.5f));
    }

    /**
     * Follows the same flow as showDialog with two buttons: each null label hides its button, each
     * null callback falls back to the default cancel listener, and each -1 color keeps the layout
     * background.
     */
    public void showDualDialog(String title, String message, String button1Msg, String button2Msg, int button1Color, int button2Color, View.OnClickListener button1Callback, View.OnClickListener button2Callback) {
        if (currentDialog != null) currentDialog.cancel();
        ViewGroup holder = (ViewGroup)currentActivity.getLayoutInflater().inflate(R.layout.dialogtwobutton, null);
        AlertDialog.Builder viewBuilder = new AlertDialog.Builder(currentActivity);
        viewBuilder.setView(holder);
        final AlertDialog alertDialog = viewBuilder.create();
        // The buttons sit inside the third child, at positions 0 and 2 of that row.
        Button buttonLeft = (Button)((ViewGroup)holder.getChildAt(2)).getChildAt(0);
        if (button1Msg != null) {
            buttonLeft.setText(button1Msg);
            if (button1Callback == null) buttonLeft.setOnClickListener(defaultDialogClickListener);
            else buttonLeft.setOnClickListener(button1Callback);
            if (button1Color != -1) buttonLeft.setBackgroundColor(button1Color);
        } else {
            buttonLeft.setVisibility(View.GONE);
        }
        Button buttonRight = (Button)((ViewGroup)holder.getChildAt(2)).getChildAt(2);
        if (button2Msg != null) {
            buttonRight.setText(button2Msg);
            if (button2Callback == null) buttonRight.setOnClickListener(defaultDialogClickListener);
            else buttonRight.setOnClickListener(button2Callback);
            if (button2Color != -1) buttonRight.setBackgroundColor(button2Color);
        } else {
            buttonRight.setVisibility(View.GONE);
        }
        TextView tvTitle = (TextView)holder.getChildAt(0);
        tvTitle.setText(title);
        TextView tvMessage = (TextView)holder.getChildAt(1);
        if (message == null) tvMessage.setText(" ");
        else tvMessage.setText(message);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        currentDialog = alertDialog;
        holder.measure(View.MeasureSpec.makeMeasureSpec((int)(phoneWidth * 0.81f), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        alertDialog.show();
        alertDialog.getWindow().setLayout((int)(phoneWidth * 0.9f), holder.getMeasuredHeight() + (int)(30 * dpScale + 0.5f));
    }

    public void cancelDialog() {
        if (currentDialog != null) {
            // Cancelling dismisses the dialog; the reference is dropped so a second call does
            // nothing.
            currentDialog.cancel();
            currentDialog = null;
        }
    }

    public void hideNotifyBar() {
        if (showingNotifyBar) {
            // Slides the bar back to its hidden position but keeps the view attached, so the next
            // showNotifyBar can reuse it.
            notifyBar.animate().y(startY).setDuration(400).start();
            showingNotifyBar = false;
        }
    }

    public Object getSetting(Setting key) {
        return settings[key.ordinal()];
    }

    public void setSetting(Setting key, Object value) {
        // Every change writes all settings back at once.
        settings[key.ordinal()] = value;
        saveSettings();
    }

    public void saveSettings() {
        // Needs rootContext, which init sets; calling this before init throws
        // NullPointerException.
        SharedPreferences.Editor editor = rootContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        Setting[] values = Setting.values();
        for (Setting s : values) {
            Object value = getSetting(s);
            // Only Boolean and String values are stored; values of other types and nulls are
            // skipped, so they do not survive the next load.
            if (value instanceof Boolean) editor.putBoolean(s.toString(), (boolean)value);
            else if (value instanceof String) editor.putString(s.toString(), (String)value);
        }
        // apply() commits to memory at once and writes to disk asynchronously.
        editor.apply();
    }

    public void loadSettings() {
        SharedPreferences preferences = rootContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Setting[] values = Setting.values();
        Map<String, Object> defaultValues = new HashMap<>();
        defaultValues.put(Setting.HeroLanguage.toString(), "EN");
        defaultValues.put(Setting.AutoAccept.toString(), false);
        defaultValues.put(Setting.ChatSignature.toString(), false);
        defaultValues.put(Setting.MatchSound.toString(), true);
        defaultValues.put(Setting.SaveID.toString(), true);
        defaultValues.put(Setting.ScreenLock.toString(), false);
        defaultValues.put(Setting.StartScreen.toString(), true);
        defaultValues.put(Setting.UseLocalhost.toString(), false);
        defaultValues.put(Setting.UseRouter.toString(), true);
        defaultValues.put(Setting.UseTestServer.toString(), false);
        defaultValues.put(Setting.LocalServer.toString(), "192.168.1.7");
        boolean needsDefaultSave = false;
        // Stored values take priority; a key missing from storage falls back to defaultValues, and
        // a Setting with no default entry becomes null.
        Map<String, ?> stored = preferences.getAll();
        for (Setting s : values) {
            if (stored.containsKey(s.toString())) {
                settings[s.ordinal()] = stored.get(s.toString());
            } else {
                settings[s.ordinal()] = defaultValues.get(s.toString());
                needsDefaultSave = true;
            }
        }
        // Defaults are written back only when something was missing, so the first launch seeds
        // storage and later launches do not rewrite it.
        if (needsDefaultSave) saveSettings();
    }

    public boolean isNotifyBarShown() {
        return showingNotifyBar;
    }

    public void setupHandler() {
        if (handler == null) {
            // The no-argument Handler binds to the looper of the calling thread, so this must run
            // on the UI thread for handleMessage to touch views safely.
            handler = new MessageHandler();
        }
    }

    // Runs once: keeps the Application context, loads settings, reads screen metrics and registers foreground listeners
    public void init(Activity act) {
        if (!initted) {
            // Reads currentActivity here, so setCurrentActivity must have run first; the
            // Application context outlives activities, so keeping it in a static field holds no
            // activity.
            rootContext = currentActivity.getApplicationContext();
            loadSettings();
            Display display = currentActivity.getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            // The screen size is captured only once, and the dialog widths are derived from it.
            display.getSize(size);
            phoneWidth = size.x;
            phoneHeight = size.y;
            dpScale = act.getResources().getDisplayMetrics().density;
            defaultDialogClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels whatever dialog is current when the button is pressed, which need
                    // not be the one that set this listener.
                    currentDialog.cancel();
                }
            };
			Foreground.init(act.getApplication());
            // Pauses the network handler while the app is in the background and resumes it when
            // the app comes back.
            Foreground.get().addListener(new Foreground.Listener() {
                @Override
                public void onBecameForeground() {
                    netHandler.resume();
                }
                @Override
                public void onBecameBackground() {
                    netHandler.pause();
                }
            });
            setupHandler();
            initted = true;
        }
    }

    public int getDP(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.0, which
        // truncates to 5.
        return (int)(dp * dpScale + 0.5f);
    }

    public void resetLock() {
        // Clears a leftover signal so that the next waitForLock waits for a new message rather
        // than one already handled.
        isDone = false;
    }

    public void waitForLock() throws InterruptedException {
        lock.lock();
        try {
            // The loop guards against spurious wakeups; clearing isDone afterwards consumes the
            // signal, so each handled message releases one wait.
            while (!isDone) {
                cond.await();
            }
            isDone = false;
        } finally {
            // Also when an interrupt ends the await, or the lock stays held and the handler blocks.
            lock.unlock();
        }
    }

    // A Runnable that carries a JSONObject for use in its run method
    public static abstract class HeroSuggestionRunnable implements Runnable {
        protected JSONObject json;

        /**
         * Must be set before the runnable runs, since run() reads json.
         */
        public void setJSON(JSONObject jobj) {
            json = jobj;
        }
    }

    // Delivers network messages and disconnects to the current activity on the UI thread, then signals waitForLock
    private static final class MessageHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Looked up for each message, so the activity that is current at handling time
            // receives it, not the one current when it was posted; that activity must implement
            // NetworkMessageHandler.
            NetworkMessageHandler activity = (NetworkMessageHandler)BackgroundHelper.glob().getCurrentActivity();
            if (msg.what == NETWORK_MSG) {
                try {
                    Message message = (Message)msg.obj;
                    // The first argument of the Message is taken as its ID and passed along with
                    // the full message.
                    int messageID = (int)message.getArg(0);
                    activity.onReceiveMessage(messageID, message);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else if (msg.what == DISCONNECT_MSG) {
                try {
                    activity.onSelfDisconnect((String)msg.obj);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            // Signals one waiter after every message, whatever its type.
            BackgroundHelper.glob().lock.lock();
            BackgroundHelper.glob().isDone = true;
            BackgroundHelper.glob().cond.signal();
            BackgroundHelper.glob().lock.unlock();
        };

    }
    
    static
    {
    	// Builds the ID-to-name table once at class load; ID 24 has no entry, and wrapping the map
    	// as unmodifiable stops callers from changing it.
    	Map<Integer, String> initMap = new HashMap();
		initMap.put(1, "Anti-Mage");
		initMap.put(2, "Axe");
		initMap.put(3, "Bane");
		initMap.put(4, "Bloodseeker");
		initMap.put(5, "Crystal Maiden");
		initMap.put(6, "Drow Ranger");
		initMap.put(7, "Earthshaker");
		initMap.put(8, "Juggernaut");
		initMap.put(9, "Mirana");
		initMap.put(10, "Morphling");
		initMap.put(11, "Shadow Fiend");
		initMap.put(12, "Phantom Lancer");
		initMap.put(13, "Puck");
		initMap.put(14, "Pudge");
		initMap.put(15, "Razor");
		initMap.put(16, "Sand King");
		initMap.put(17, "Storm Spirit");
		initMap.put(18, "Sven");
		initMap.put(19, "Tiny");
		initMap.put(20, "Vengeful Spirit");
		initMap.put(21, "Windranger");
		initMap.put(22, "Zeus");
		initMap.put(23, "Kunkka");
		initMap.put(25, "Lina");
		initMap.put(26, "Lion");
		initMap.put(27, "Shadow Shaman");
		initMap.put(28, "Slardar");
		initMap.put(29, "Tidehunter");
		initMap.put(30, "Witch Doctor");
		initMap.put(31, "Lich");
		initMap.put(32, "Riki");
		initMap.put(33, "Enigma");
		initMap.put(34, "Tinker");
		initMap.put(35, "Sniper");
		initMap.put(36, "Necrophos");
		initMap.put(37, "Warlock");
		initMap.put(38, "Beastmaster");
		initMap.put(39, "Queen of Pain");
		initMap.put(40, "Venomancer");
		initMap.put(41, "Faceless Void");
		initMap.put(42, "Wraith King");
		initMap.put(43, "Death Prophet");
		initMap.put(44, "Phantom Assassin");
		initMap.put(45, "Pugna");
		initMap.put(46, "Templar Assassin");
		initMap.put(47, "Viper");
		initMap.put(48, "Luna");
		initMap.put(49, "Dragon Knight");
		initMap.put(50, "Dazzle");
		initMap.put(51, "Clockwerk");
		initMap.put(52, "Leshrac");
		initMap.put(53, "Nature's Prophet");
		initMap.put(54, "Lifestealer");
		initMap.put(55, "Dark Seer");
		initMap.put(56, "Clinkz");
		initMap.put(57, "Omniknight");
		initMap.put(58, "Enchantress");
		initMap.put(59, "Huskar");
		initMap.put(60, "Night Stalker");
		initMap.put(61, "Broodmother"); 
		initMap.put(62, "Bounty Hunter");
		initMap.put(63, "Weaver");
		initMap.put(64, "Jakiro");
		initMap.put(65, "Batrider");
		initMap.put(66, "Chen");
		initMap.put(67, "Spectre");
		initMap.put(68, "Ancient Apparition");
		initMap.put(69, "Doom");
		initMap.put(70, "Ursa");
		initMap.put(71, "Spirit Breaker");
		initMap.put(72, "Gyrocopter");
		initMap.put(73, "Alchemist");
		initMap.put(74, "Invoker");
		initMap.put(75, "Silencer");
		initMap.put(76, "Outworld Devourer");
		initMap.put(77, "Lycan");
		initMap.put(78, "Brewmaster");
		initMap.put(79, "Shadow Demon");
		initMap.put(80, "Lone Druid");
		initMap.put(81, "Chaos Knight");
		initMap.put(82, "Meepo");
		initMap.put(83, "Treant Protector");
		initMap.put(84, "Ogre Magi");
		initMap.put(85, "Undying");
		initMap.put(86, "Rubick");
		initMap.put(87, "Disruptor");
		initMap.put(88, "Nyx Assassin");
		initMap.put(89, "Naga Siren");
		initMap.put(90, "Keeper of the Light");
		initMap.put(91, "Io");
		initMap.put(92, "Visage");
		initMap.put(93, "Slark");
		initMap.put(94, "Medusa");
		initMap.put(95, "Troll Warlord");
		initMap.put(96, "Centaur Warrunner");
		initMap.put(97, "Magnus");
		initMap.put(98, "Timbersaw");
		initMap.put(99, "Bristleback");
		initMap.put(100, "Tusk");
		initMap.put(101, "Skywrath Mage");
		initMap.put(102, "Abaddon");
		initMap.put(103, "Elder Titan");
		initMap.put(104, "Legion Commander");
		initMap.put(105, "Techies"); 
		initMap.put(106, "Ember Spirit"); 
		initMap.put(107, "Earth Spirit"); 
		initMap.put(108, "Underlord"); 
		initMap.put(109, "Terrorblade"); 
		initMap.put(110, "Phoenix"); 
		initMap.put(111, "Oracle"); 
		initMap.put(112, "Winter Wyvern");
		initMap.put(113, "Arc Warden");
		heroMap = Collections.unmodifiableMap(initMap);
		
		// The reverse of heroMap, listed by hand, so a new entry needs a line in both tables with
		// matching values.
		Map<String,Integer> idMapInit = new HashMap();
		idMapInit.put("Anti-Mage", 1);    	  
		idMapInit.put("Axe", 2);
		idMapInit.put("Bane", 3);
		idMapInit.put("Bloodseeker", 4);
		idMapInit.put("Crystal Maiden", 5);
		idMapInit.put("Drow Ranger", 6);
		idMapInit.put("Earthshaker", 7);
		idMapInit.put("Juggernaut", 8);
		idMapInit.put("Mirana", 9);
		idMapInit.put("Morphling", 10);
		idMapInit.put("Shadow Fiend", 11);
		idMapInit.put("Phantom Lancer", 12);
		idMapInit.put("Puck", 13);
		idMapInit.put("Pudge", 14);
		idMapInit.put("Razor", 15);
		idMapInit.put("Sand King", 16);
		idMapInit.put("Storm Spirit", 17);
		idMapInit.put("Sven", 18);
		idMapInit.put("Tiny",  19);
		idMapInit.put("Vengeful Spirit", 20);
		idMapInit.put("Windranger", 21);
		idMapInit.put("Zeus", 22);
		idMapInit.put("Kunkka", 23);
		idMapInit.put("Lina", 25);
		idMapInit.put("Lion", 26);
		idMapInit.put("Shadow Shaman", 27);
		idMapInit.put("Slardar", 28);
		idMapInit.put("Tidehunter", 29);
		idMapInit.put("Witch Doctor", 30);
		idMapInit.put("Lich", 31);
		idMapInit.put("Riki", 32);
		idMapInit.put("Enigma", 33);
		idMapInit.put("Tinker",  34); 
		idMapInit.put("Sniper", 35);
		idMapInit.put("Necrophos", 36);
		idMapInit.put("Warlock", 37);
		idMapInit.put("Beastmaster", 38);
		idMapInit.put("Queen of Pain", 39);
		idMapInit.put("Venomancer", 40);
		idMapInit.put("Faceless Void", 41);
		idMapInit.put("Wraith King", 42);
		idMapInit.put("Death Prophet", 43);
		idMapInit.put("Phantom Assassin", 44);
		idMapInit.put("Pugna", 45);
		idMapInit.put("Templar Assassin", 46);
		idMapInit.put("Viper", 47);
		idMapInit.put("Luna", 48);
		idMapInit.put("Dragon Knight", 49);
		idMapInit.put("Dazzle", 50);
		idMapInit.put("Clockwerk", 51);
		idMapInit.put("Leshrac", 52);
		idMapInit.put("Nature's Prophet", 53);
		idMapInit.put("Lifestealer", 54);
		idMapInit.put("Dark Seer", 55);
		idMapInit.put("Clinkz", 56);
		idMapInit.put("Omniknight", 57);
		idMapInit.put("Enchantress", 58);
		idMapInit.put("Huskar", 59);
		idMapInit.put("Night Stalker", 60);
		idMapInit.put("Broodmother", 61); 
		idMapInit.put("Bounty Hunter", 62);
		idMapInit.put("Weaver", 63);
		idMapInit.put("Jakiro", 64);
		idMapInit.put("Batrider", 65);
		idMapInit.put("Chen", 66);
		idMapInit.put("Spectre", 67);
		idMapInit.put("Ancient Apparition", 68);
		idMapInit.put("Doom", 69);
		idMapInit.put("Ursa", 70);
		idMapInit.put("Spirit Breaker", 71);
		idMapInit.put("Gyrocopter", 72);
		idMapInit.put("Alchemist", 73);
		idMapInit.put("Invoker", 74);
		idMapInit.put("Silencer", 75);
		idMapInit.put("Outworld Devourer", 76);
		idMapInit.put("Lycan", 77);
		idMapInit.put("Brewmaster", 78);
		idMapInit.put("Shadow Demon", 79);
		idMapInit.put("Lone Druid", 80);
		idMapInit.put("Chaos Knight", 81);
		idMapInit.put("Meepo", 82);
		idMapInit.put("Treant Protector", 83);
		idMapInit.put("Ogre Magi", 84);
		idMapInit.put("Undying", 85);
		idMapInit.put("Rubick", 86);
		idMapInit.put("Disruptor", 87);
		idMapInit.put("Nyx Assassin", 88);
		idMapInit.put("Naga Siren", 89);
		idMapInit.put("Keeper of the Light", 90);
		idMapInit.put("Io", 91);
		idMapInit.put("Visage", 92);
		idMapInit.put("Slark", 93);
		idMapInit.put("Medusa", 94);
		idMapInit.put("Troll Warlord", 95);
		idMapInit.put("Centaur Warrunner", 96);
		idMapInit.put("Magnus", 97);
		idMapInit.put("Timbersaw", 98);
		idMapInit.put("Bristleback", 99);
		idMapInit.put("Tusk", 100);
		idMapInit.put("Skywrath Mage", 101);
		idMapInit.put("Abaddon", 102);
		idMapInit.put("Elder Titan", 103);
		idMapInit.put("Legion Commander", 104);
		idMapInit.put("Techies", 105); 
		idMapInit.put("Ember Spirit", 106); 
		idMapInit.put("Earth Spirit", 107); 
		idMapInit.put("Underlord", 108); 
		idMapInit.put("Terrorblade", 109); 
		idMapInit.put("Phoenix", 110); 
		idMapInit.put("Oracle", 111); 
		idMapInit.put("Winter Wyvern", 112);
		idMapInit.put("Arc Warden", 113);
		idMap = Collections.unmodifiableMap(idMapInit);
    }
}

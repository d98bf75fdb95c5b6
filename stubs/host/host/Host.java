// Stand-in for the Android device that hosts the app (the host here is Robolectric): it starts
// the screens the app asks for in Android's order, runs the main looper, shows what is on screen
// (with the notices posted and a sound that plays) and passes on a person's taps and typing, the
// push service's messages and taps on notices. The launcher and the tests run the app through it.
package host;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private ActivityController<? extends Activity> current;
    private long lastStep = System.currentTimeMillis();
    private boolean away;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    public Host() {
        // The device plays any of the app's sounds; each lasts 0.4 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Starts a screen as Android starts the launcher activity or one named in an intent. */
    public Activity start(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> next = Robolectric.buildActivity(screen, intent).setup();
        current = next;
        return next.get();
    }

    public Activity activity() {
        return current.get();
    }

    /**
     * Runs the main looper up to now, its clock following real time, and opens the screen the app
     * started, finishing the old one. Returns an intent that names no screen of the app, which the
     * device hands to another app (a store page), or null.
     */
    public Intent step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        Intent started = shadowOf(current.get()).getNextStartedActivity();
        if (started == null || started.getComponent() == null) return started;
        open(started);
        return null;
    }

    /** Opens the screen an intent names over the current one (the app comes back if it was away). */
    public void open(Intent intent) {
        ActivityController<? extends Activity> old = current;
        if (!away) old.pause();
        try {
            start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!away) old.stop();
        away = false;
        if (old.get().isFinishing()) old.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds; false if it did not within the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** The whole app leaves the screen (home button), then comes back to the same screen. */
    public void background() {
        current.pause().stop();
        away = true;
    }

    public void foreground() {
        current.restart().resume();
        away = false;
    }

    /** The push service hands a message to the app's service with the push RECEIVE filter. */
    public void push(Bundle data) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()).putExtras(data);
        String service = context.getPackageManager().resolveService(push, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), push).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Taps a posted notice ("") or the action with this title on it, opening what its intent
     * names; false if no notice shows it.
     */
    public boolean tapNotice(String action) {
        for (StatusBarNotification posted : shadowOf(notifications()).getActiveNotifications()) {
            Notification notice = posted.getNotification();
            PendingIntent tapped = action.isEmpty() ? notice.contentIntent : null;
            for (int i = 0; notice.actions != null && i < notice.actions.length; i++) {
                if (action.contentEquals(notice.actions[i].title)) tapped = notice.actions[i].actionIntent;
            }
            if (tapped == null) continue;
            if ((notice.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(posted.getTag(), posted.getId());
            open(shadowOf(tapped).getSavedIntent());
            return true;
        }
        return false;
    }

    /** The action bar's home (up) button. */
    public void up() {
        current.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    /** The dialog the current screen shows, or null: a closed screen's dialog no longer shows. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == current.get()) return shown.get(i);
        }
        return null;
    }

    /**
     * Every text on screen, one per line: the activity's window ([on] or [off] for a switch), then
     * the open dialog's, the notices posted (title, text and [action]s) and [sound] while one plays.
     */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        collect(current.get().getWindow().getDecorView(), sb);
        Dialog dialog = dialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), sb.append("[dialog]\n"));
        for (StatusBarNotification posted : shadowOf(notifications()).getActiveNotifications()) {
            Notification notice = posted.getNotification();
            sb.append("[notice]\n").append(notice.extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
            sb.append(notice.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            for (int i = 0; notice.actions != null && i < notice.actions.length; i++) sb.append('[').append(notice.actions[i].title).append("]\n");
        }
        players.removeIf(player -> player.getState() == ShadowMediaPlayer.State.END);
        if (players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED)) sb.append("[sound]\n");
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof Checkable) sb.append(((Checkable) view).isChecked() ? "[on]\n" : "[off]\n");
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(list.getAdapter().getItem(i)).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    /**
     * Taps the view or list entry showing this text, in the open dialog first; a text that takes
     * no tap passes it to the switch of its row.
     */
    public boolean tap(String text) {
        Dialog dialog = dialog();
        if (dialog != null && tap(dialog.getWindow().getDecorView(), text)) return true;
        return tap(current.get().getWindow().getDecorView(), text);
    }

    private static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            if (view.isEnabled() && view.performClick()) return true;
            // The row is the nearest enclosing view with a control; it is tapped if it is a switch.
            for (ViewParent row = view.getParent(); row instanceof ViewGroup; row = row.getParent()) {
                List<View> controls = new ArrayList<>();
                controls((View) row, controls);
                if (!controls.isEmpty()) return controls.size() == 1 && controls.get(0) instanceof Checkable && controls.get(0).performClick();
            }
            return false;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) return list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (tap(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void controls(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || !view.isEnabled()) return;
        if (view.isClickable()) found.add(view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) controls(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Types into the text field that has the focus, or else the first one on screen. */
    public void type(String text) {
        View focus = current.get().getCurrentFocus();
        EditText field = focus instanceof EditText ? (EditText) focus : firstField(current.get().getWindow().getDecorView());
        field.setText(text);
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText field = firstField(((ViewGroup) view).getChildAt(i));
                if (field != null) return field;
            }
        }
        return null;
    }
}

// Stand-in for the Android device that hosts the app (the host here is Robolectric): it starts
// the screens the app asks for in Android's order, runs the main looper, shows what is on screen
// and passes on a person's taps and typing. The launcher and the tests run the app through it.
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private ActivityController<? extends Activity> current;
    private long lastStep = System.currentTimeMillis();

    public Host() {
        // The device plays any of the app's sounds; each lasts 0.4 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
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
     * started, finishing the old one.
     */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        Intent started = shadowOf(current.get()).getNextStartedActivity();
        if (started != null && started.getComponent() != null) open(started);
    }

    /** Opens the screen an intent names over the current one, as a tap on a notice does. */
    public void open(Intent intent) {
        ActivityController<? extends Activity> old = current;
        old.pause();
        try {
            start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        old.stop();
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
    }

    public void foreground() {
        current.restart().resume();
    }

    /** The action bar's home (up) button. */
    public void up() {
        current.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    /** Every text on screen: the activity's window, then the open dialog's, one per line. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        collect(current.get().getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), sb.append("[dialog]\n"));
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(list.getAdapter().getItem(i)).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    /** Taps the view or list entry showing this text, in the open dialog first. */
    public boolean tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && tap(dialog.getWindow().getDecorView(), text)) return true;
        return tap(current.get().getWindow().getDecorView(), text);
    }

    private static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isEnabled() && view.performClick();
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

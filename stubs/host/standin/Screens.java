/*
 * Part of the host set-up the tests and the start share: Robolectric starts no activity on its
 * own, so this keeps the back stack as Android would. It launches what the app starts, pauses and
 * stops the one below, destroys finished ones and hands their results back to the starter.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public final class Screens {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen starter;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen starter, int requestCode) {
            this.controller = controller;
            this.starter = starter;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final String packageName;
    private final List<Screen> stack = new ArrayList<>();

    Screens(String packageName) {
        this.packageName = packageName;
    }

    /** The activity in front, or null when the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public Activity launch(Intent intent) {
        start(intent, null, -1);
        return top();
    }

    /** Follows what the activities started and finished since the last call. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            if (!stack.isEmpty()) {
                ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
                if (started != null) {
                    start(started.intent, stack.get(stack.size() - 1), started.requestCode);
                    changed = true;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
        }
    }

    private void start(Intent intent, Screen starter, int requestCode) {
        if (intent.getComponent() == null || !packageName.equals(intent.getComponent().getPackageName())) {
            return; // system screens (settings, enable Bluetooth) are not part of the app
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen screen : stack) {
                screen.activity().finish();
            }
        } else if (!stack.isEmpty()) {
            Screen below = stack.get(stack.size() - 1);
            if (!below.activity().isFinishing()) {
                below.controller.pause().stop();
                below.stopped = true;
            }
        }
        stack.add(new Screen(Robolectric.buildActivity(type, intent).setup(), starter, requestCode));
    }

    private void finish(int index) {
        Screen screen = stack.remove(index);
        if (!screen.stopped) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
        Screen front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean back = front != null && index == stack.size() && front.stopped && !front.activity().isFinishing();
        if (back) {
            front.controller.restart();
        }
        Screen starter = screen.starter;
        if (starter != null && screen.requestCode >= 0 && stack.contains(starter)) {
            ShadowActivity shadow = shadowOf(screen.activity());
            shadowOf(starter.activity()).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (back) {
            front.controller.resume();
            front.stopped = false;
        }
    }
}

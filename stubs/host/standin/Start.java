/*
 * The start: runs the app in Robolectric, its host, as Android would (see Host), and reads steps
 * from standard input, one a line, until the input ends:
 *   tap ID          taps the view with that id (in a dialog on top first, then in the page)
 *   type ID TEXT    puts TEXT into that view
 *   pick N          taps row N of the list on screen
 *   drag ID X1 Y1 X2 Y2  drags a finger on that view, in pixels from its top-left corner
 *   open NAME       opens the app's activity of that class name, if the manifest exports it
 *   back            presses back
 *   wait MS         runs the looper and the clock that long
 *   show            prints the page in front, the visible text of its views and the toasts since
 *                   the last show
 *   shot FILE       writes a PNG of the screen
 *   heater off|on   powers the heater off or on
 * tap, type, pick and drag act only on views that are shown and lie on the screen. The heater's
 * state comes from system properties: heater.product (decimal, default 5), heater.faults (the six
 * fault codes, current first), heater.alarm (that fault is an alarm), heater.timer (the timer
 * flag), heater.old (old 10-byte frames only) and heater.boot (boot mode).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private Host host;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        host = Host.start(Integer.getInteger("heater.product", 5));
        Heater heater = host.heater;
        String faults = System.getProperty("heater.faults");
        if (faults != null) {
            String[] codes = faults.split(",");
            for (int i = 0; i < heater.faultCodes.length && i < codes.length; i++) {
                heater.faultCodes[i] = Integer.parseInt(codes[i].trim());
            }
            heater.faultCode = heater.faultCodes[0];
        }
        heater.faultNotAlarm = !Boolean.getBoolean("heater.alarm");
        heater.timer = Boolean.getBoolean("heater.timer");
        heater.oldProtocol = Boolean.getBoolean("heater.old");
        heater.bootMode = Boolean.getBoolean("heater.boot");
        host.launch();
        host.idle(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                step(line.split(" ", 3));
            } catch (RuntimeException e) {
                System.out.println("  failed: " + e);
            }
            host.idle(50);
        }
        host.stop();
    }

    private void step(String[] words) throws Exception {
        switch (words[0]) {
            case "tap":
                view(words[1]).performClick();
                break;
            case "type":
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "pick":
                AdapterView<?> list = list(root());
                int row = Integer.parseInt(words[1]);
                list.performItemClick(null, row, list.getItemIdAtPosition(row));
                break;
            case "drag":
                String[] at = words.length > 2 ? words[2].split(" ") : new String[0];
                if (at.length != 4) {
                    throw new IllegalArgumentException("drag ID X1 Y1 X2 Y2");
                }
                drag(view(words[1]), Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[2]),
                        Float.parseFloat(at[3]));
                break;
            case "open":
                open(words[1]);
                break;
            case "heater":
                if ("on".equals(words[1])) {
                    host.heater.powerOn();
                } else if ("off".equals(words[1])) {
                    host.heater.powerOff();
                } else {
                    System.out.println("  heater on|off");
                }
                break;
            case "back":
                host.screens.top().onBackPressed();
                break;
            case "wait":
                for (long done = 0, ms = Long.parseLong(words[1]); done < ms; done += 10) {
                    host.idle(10);
                    Thread.sleep(10);
                }
                break;
            case "show":
                show();
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                System.out.println("  unknown step: " + words[0]);
        }
    }

    /**
     * The dialog showing on top, or null. A page's dialogs show only while it is in front: a page
     * that has finished or been destroyed takes them with it, and one opened on top covers them.
     */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Activity owner = owner(dialogs.get(i).getContext());
            if (dialogs.get(i).isShowing() && (owner == null
                    || owner == host.screens.top() && !owner.isFinishing() && !owner.isDestroyed())) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static Activity owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Shown, and some of it within the window. */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Opens the activity as the system does for another app, which reaches only exported ones. */
    private void open(String name) {
        String packageName = host.app.getPackageName();
        ActivityInfo found = null;
        try {
            for (ActivityInfo info : host.app.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.endsWith("." + name)) {
                    found = info;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (found == null) {
            System.out.println("  no activity " + name + " in the manifest");
        } else if (!found.exported) {
            System.out.println("  refused: " + name + " is not exported");
        } else {
            host.screens.launch(new Intent().setComponent(new ComponentName(packageName, found.name)));
        }
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            touch(view, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        touch(view, down, MotionEvent.ACTION_UP, x2, y2);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity top = host.screens.top();
        if (top == null) {
            throw new IllegalStateException("the app has closed");
        }
        return top.getWindow().getDecorView();
    }

    private View view(String name) {
        Activity top = host.screens.top();
        String packageName = host.app.getPackageName();
        int id = host.app.getResources().getIdentifier(name, "id", packageName);
        if (id == 0) {
            id = host.app.getResources().getIdentifier(name, "id", "android");
        }
        View view = id == 0 ? null : root().findViewById(id);
        if (view == null && top != null && id != 0) {
            view = top.findViewById(id);
        }
        if (view == null || !onScreen(view)) {
            throw new IllegalArgumentException("no view " + name + " on screen");
        }
        return view;
    }

    private static AdapterView<?> list(View view) {
        if (view instanceof AdapterView && onScreen(view) && ((AdapterView<?>) view).getOnItemClickListener() != null) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() {
        Activity top = host.screens.top();
        System.out.println("  page: " + (top == null ? "(closed)" : top.getClass().getSimpleName()));
        if (top != null) {
            texts(top.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        List<Toast> toasts = shadowOf(host.app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // the pages' toasts come from Toast.makeText, whose text Robolectric keeps on the shadow
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }

    private void texts(View view, String indent) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println(indent + name + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void shot(String file) throws Exception {
        View page = host.screens.top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        page.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((page.getWidth() - window.getWidth()) / 2f, (page.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + file);
    }
}

/*
 * The start: runs the app in Robolectric, its host, as Android would (see Host), and reads steps
 * from standard input, one a line, until the input ends:
 *   tap ID          taps the view with that id (in a dialog on top first, then in the page)
 *   type ID TEXT    puts TEXT into that view
 *   pick N          taps row N of the list on screen
 *   back            presses back
 *   wait MS         runs the looper and the clock that long
 *   show            prints the page in front and the visible text of its views
 *   shot FILE       writes a PNG of the screen
 * The heater's product code is -Dheater.product (decimal, default 5).
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private Host host;

    @Test
    public void run() throws Exception {
        host = Host.start(Integer.getInteger("heater.product", 5));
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

    /** The dialog showing on top, or null. */
    private static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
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
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on screen");
        }
        return view;
    }

    private static AdapterView<?> list(View view) {
        if (view instanceof AdapterView && view.isShown() && ((AdapterView<?>) view).getOnItemClickListener() != null) {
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
    }

    private void texts(View view, String indent) {
        if (!view.isShown()) {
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

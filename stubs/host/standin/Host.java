/*
 * The set-up that the tests and the start share: the app running in Robolectric as Android would
 * run it, with the heater stand-in powered and the maker's server stand-in on 127.0.0.1.
 * Robolectric binds a service only when told which binder answers, so this creates the real
 * UartService and registers its binder, as Android does when an activity binds it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.example.pw_iot2.App;
import com.example.pw_iot2.http.OkHttpUtils;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.PrefsUtils;
import com.example.pw_iot2.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

public final class Host {

    public static final String HEATER_MAC = "A4:C1:38:5A:00:01";

    public final App app;
    public final UartService service;
    public final Heater heater;
    public final MakerServer server;
    public final File serverFolder;
    public final Screens screens;

    private Host(int product) throws IOException {
        app = (App) RuntimeEnvironment.getApplication();
        freshProcess();
        // frames come every 16 ms as on a device, so that animations run with the clock
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        service = Robolectric.setupService(UartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
                service.onBind(new Intent(app, UartService.class)));

        serverFolder = Files.createTempDirectory("maker-server").toFile();
        copy(new File("stubs/server").toPath(), serverFolder.toPath());
        server = new MakerServer(0, serverFolder);
        server.start();
        System.setProperty(OkHttpUtils.SERVER_PROPERTY, server.origin());

        heater = new Heater(HEATER_MAC, "Heater-5A01", product);
        heater.powerOn();
        screens = new Screens(app.getPackageName());
    }

    /** Opens the manifest's launcher activity, as tapping the app's icon does. */
    public android.app.Activity launch() {
        return screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the host with a heater of the given product code, powered. */
    public static Host start(int product) throws IOException {
        return new Host(product);
    }

    public void stop() {
        server.stop();
        System.clearProperty(OkHttpUtils.SERVER_PROPERTY);
    }

    /** The link as the launcher leaves it: connected, services found, notifications on. */
    public void connectLikeTheLauncher() {
        service.initialize();
        service.connect(heater.mac);
        idle(100);
        service.enableTXNotification();
        idle(100);
    }

    /** Runs the main looper and the clock for ms, in small steps so that other threads' posts get in. */
    public void idle(long ms) {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            screens.settle();
        }
    }

    /**
     * Runs the looper and the clock until the condition holds; false after maxMs of clock, or a
     * tenth of that in real time, at least 20 s.
     */
    public boolean waitFor(BooleanSupplier condition, long maxMs) {
        long deadline = System.currentTimeMillis() + Math.max(20000, maxMs / 10);
        for (long done = 0; done < maxMs && System.currentTimeMillis() < deadline; done += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            screens.settle();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Statics start empty in a new process; Robolectric keeps them from test to test. */
    private static void freshProcess() {
        PrefsUtils.prefs = null;
        try {
            java.lang.reflect.Field last = Utils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}

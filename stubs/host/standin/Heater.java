/*
 * Stand-in for the heater: a BLE device, which can't be had here. A plain stand-in on Robolectric's
 * Bluetooth shadows that lets the app's own code run end to end. It shows up in LE scans, accepts
 * the GATT connection UartService makes, honours the MTU request, offers service 0xFFF0 with 0xFFF2
 * (write) and 0xFFF1 (notify, CCCD 0x2902), and answers what the app writes with notifications
 * computed from its own state, which the writes change:
 *   17-byte frames 01 <cmd> 0C <12 bytes> <CRC-16/MODBUS hi lo>: 0x03 handshake, 0x04 set (or the
 *   manual frames of a CR12), 0x05 work parameters, 0x06 sensors, 0x08/0x09 faults, 0x0A rename,
 *   0x0B time, 0x0C host upgrade (then raw 128-byte packets, progress 0x0E at most every 400 ms and
 *   once more after the end frame FE FA FC AA B1),
 *   0x0F BLE switch upgrade (boot mode);
 *   old 10-byte frames with an 8-bit sum: FE B1 F0 handshake, C0 B1 D1/D2 faults (also wrapped in
 *   "AT+DATA=10,...\r\n");
 *   text: AT:TYPE?, AT:PASS..., AT:TYPE0/1, AT+NAME=...; AT+GIOOUT=1, AT:P14=0 and AT+DATA=17 are
 *   taken without an answer.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.Utils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Heater {

    private static final int REPLY_DELAY_MS = 20;
    private static final int PROGRESS_PERIOD_MS = 400;
    private static final byte[] END_FRAME = {(byte) 0xFE, (byte) 0xFA, (byte) 0xFC, (byte) 0xAA, (byte) 0xB1};

    // identity, set before power on
    public final String mac;
    public String name;
    public int product;
    public int firmwareVersion = 120;
    public int bleProductVersion = 0xCC;
    public int bleSoftwareVersion = 3;
    public int bootVersion = 1;
    public int chipVersion = 1;
    /** Speaks only the old 10-byte frames. */
    public boolean oldProtocol;
    /** The BLE switch runs its boot program (handshake byte 9 0xBB) and takes firmware packets. */
    public boolean bootMode;
    /** Answers the app's MTU request with a failure. */
    public boolean refuseMtu;

    // working state: bytes 3..6 of the last 0x04 frame, as the pages encode them
    public int mode = 10;
    public int temperature = 20;
    public int levelByte;
    public int energy;
    public boolean timer;
    public int fanTypes = 0x41;
    public int hours = 1234;
    public double volts = 12.6;
    public int coolant = 45;
    /** 85: warm air supported, 102: not (0x06 byte 11 and handshake byte 10). */
    public int warmAirFlag = 85;
    /** Fault in 0x06 byte 13 (0 none) and whether it is a fault (true) or an alarm. */
    public int faultCode;
    public boolean faultNotAlarm = true;
    /** The six codes of 0x08 and of the old fault reply: the current one, then five past ones. */
    public int[] faultCodes = new int[6];

    // CR12 manual drive
    public int motorC;
    public int motorH;
    public int pumpPeriod;
    public int plugVolts;
    public boolean pumping;

    // BLE module settings
    public int passwordType;
    public String password = "000000";
    public int[] clock;

    // upgrades
    public final ByteArrayOutputStream hostImage = new ByteArrayOutputStream();
    public final ByteArrayOutputStream bleImage = new ByteArrayOutputStream();
    private volatile boolean hostUpgrade;
    private int packets;
    private long lastProgress;

    /** Every write the app made, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();

    private boolean powered;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private final Handler air = new Handler(Looper.getMainLooper());

    public Heater(String mac, String name, int product) {
        this.mac = mac;
        this.name = name;
        this.product = product;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** Advertises (shows up in scans) and accepts connections. */
    public void powerOn() {
        powered = true;
        BluetoothDevice device = device();
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        org.robolectric.shadows.ShadowBluetoothLeScanner scanner =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Drops the link; connection attempts time out until powerOn. */
    public void powerOff() {
        powered = false;
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /** An unstable link: while true, the app's writes are refused. */
    public void refuseWrites(boolean refuse) {
        shadowOf(gatt).setWriteCharacteristicResult(refuse ? android.bluetooth.BluetoothStatusCodes.ERROR_UNKNOWN : 0);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The last 17-byte frame the app sent with this command, or null. */
    public byte[] lastFrame(int cmd) {
        for (int i = written.size() - 1; i >= 0; i--) {
            byte[] frame = written.get(i);
            if (frame.length == 17 && frame[0] == 1 && frame[1] == cmd) {
                return frame;
            }
        }
        return null;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        gatt = newGatt;
        notifying = false;
        BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(notify);
        shadow.addDiscoverableService(uart);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback appCallback = app;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, refuseMtu ? BluetoothGatt.GATT_FAILURE : status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (g == gatt && UartService.CCCD.equals(descriptor.getUuid())) {
                    notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
                }
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (g == gatt) {
                    heard(characteristic.getValue().clone());
                }
                appCallback.onCharacteristicWrite(g, characteristic, status);
            }
        });
        if (powered) {
            air.postDelayed(() -> shadow.notifyConnection(mac), REPLY_DELAY_MS);
        } else {
            // a device that doesn't answer: the stack gives up with status 133
            air.postDelayed(() -> appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 5000);
        }
    }

    /** Notifies the app with these bytes after the reply delay, as the heater's replies go. */
    public void send(byte[] bytes) {
        send(bytes, REPLY_DELAY_MS);
    }

    private void send(byte[] bytes, long delay) {
        BluetoothGatt link = gatt;
        air.postDelayed(() -> {
            if (link == gatt && notifying && shadowOf(link).isConnected()) {
                notify.setValue(bytes);
                app.onCharacteristicChanged(link, notify);
            }
        }, delay);
    }

    private void heard(byte[] v) {
        written.add(v);
        if (v.length == 128 && (hostUpgrade || bootMode)) {
            (hostUpgrade ? hostImage : bleImage).write(v, 0, v.length);
            packets++;
            if (hostUpgrade && SystemClock.uptimeMillis() - lastProgress >= PROGRESS_PERIOD_MS) {
                progress(REPLY_DELAY_MS);
            }
            return;
        }
        if (Arrays.equals(v, END_FRAME)) {
            if (hostUpgrade) {
                progress(Math.max(REPLY_DELAY_MS, lastProgress + PROGRESS_PERIOD_MS - SystemClock.uptimeMillis()));
            }
            hostUpgrade = false;
            bootMode = false;
            packets = 0;
            return;
        }
        String text = new String(v, StandardCharsets.ISO_8859_1);
        if (text.startsWith("AT+DATA=")) {
            int comma = text.indexOf(',');
            int length = Integer.parseInt(text.substring(8, comma));
            if (comma + 1 + length <= v.length) {
                heardOld(Arrays.copyOfRange(v, comma + 1, comma + 1 + length));
            }
        } else if (text.startsWith("AT")) {
            heardText(text.trim());
        } else if (v.length == 10) {
            heardOld(v);
        } else if (v.length == 17 && v[0] == 1 && !oldProtocol
                && Arrays.equals(Utils.setParaCRC(v, 15), Arrays.copyOfRange(v, 15, 17))) {
            heardFrame(v);
        }
    }

    /** Packets received so far, and as the total the heater knows of; reported at most every PROGRESS_PERIOD_MS. */
    private void progress(long delay) {
        lastProgress = SystemClock.uptimeMillis() + delay;
        send(frame(0x0E, packets >> 8, packets, packets >> 8, packets), delay);
    }

    private void heardText(String text) {
        if (text.equals("AT:TYPE?")) {
            send(("Current:" + passwordType + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } else if (text.startsWith("AT:PASS")) {
            password = text.substring(7);
            send(("Pass:" + password + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } else if (text.startsWith("AT:TYPE")) {
            passwordType = text.charAt(7) - '0';
        } else if (text.startsWith("AT+NAME=")) {
            rename(text.substring(8));
        }
    }

    private void heardOld(byte[] v) {
        if (v.length != 10 || sum(v) != v[9]) {
            return;
        }
        int a = v[0] & 0xFF, b = v[1] & 0xFF, c = v[2] & 0xFF;
        if (a == 0xFE && b == 0xB1 && c == 0xF0 && oldProtocol) {
            send(old(0xB1, 0xFE, 0xF0, product, firmwareVersion, bootMode ? 0xBB : 0xAA, 0xFF, 0xFF, 0xFF));
        } else if (a == 0xC0 && b == 0xB1 && (c == 0xD1 || c == 0xD2)) {
            if (c == 0xD2) {
                faultCodes = new int[6];
                faultCode = 0;
            }
            int[] f = faultCodes;
            send(old(0xB1, 0xC0, 0xD1, f[0], f[1], f[2], f[3], f[4], f[5]));
        }
    }

    private void heardFrame(byte[] v) {
        int cmd = v[1];
        int b3 = v[3] & 0xFF, b4 = v[4] & 0xFF, b5 = v[5] & 0xFF, b6 = v[6] & 0xFF;
        switch (cmd) {
            case 0x03:
                send(frame(0x03, product, firmwareVersion, 0, 0, bleProductVersion, bleSoftwareVersion,
                        bootMode ? 0xBB : 0xAA, bootMode ? bootVersion : warmAirFlag, chipVersion));
                break;
            case 0x04:
                if (product >= 0x1A && product <= 0x1E) {
                    manual(b3, b4, b5, b6);
                    send(frame(0x04, b3, b4, b5, b6));
                    send(frame(0x07, motorC, plugVolts * 5, pumpPeriod, motorH), 300);
                } else {
                    mode = b3;
                    temperature = b4;
                    levelByte = b5;
                    energy = b6;
                    send(frame(0x04, mode, temperature, levelByte, energy));
                }
                break;
            case 0x05:
                send(frame(0x05, mode, temperature, levelByte, energy, timer ? 0xAB : 0, fanTypes,
                        hours >> 16, hours >> 8, hours));
                break;
            case 0x06:
                send(frame(0x06, (int) Math.round(volts * 5), coolant + 50, 0, 0, 0, 0, 0, 0, warmAirFlag, 0,
                        faultCode, faultNotAlarm ? 1 : 0));
                break;
            case 0x08:
                send(frame(0x08, faultCodes));
                break;
            case 0x09:
                faultCodes = new int[6];
                faultCode = 0;
                send(frame(0x09));
                break;
            case 0x0A:
                int end = 3;
                while (end < 15 && v[end] != (byte) 0xFF) {
                    end++;
                }
                rename(new String(v, 3, end - 3));
                send(frame(0x0A));
                break;
            case 0x0B:
                clock = new int[]{b3 * 100 + b4, b5, b6, v[7], v[8], v[9]};
                send(frame(0x0B));
                break;
            case 0x0C:
                boolean idle = mode == 10 || mode == 0;
                hostUpgrade = idle;
                packets = 0;
                send(frame(0x0C, idle ? 0xAA : 0xFE));
                break;
            case 0x0F:
                bootMode = true;
                packets = 0;
                send(frame(0x0F));
                break;
            default:
                break;
        }
    }

    /** CR12 manual frames: byte 3 0x07 runs the pump, 0x0A stops it, else the fan speeds, plug and pump period; 0xFF keeps a value. */
    private void manual(int b3, int b4, int b5, int b6) {
        if (b3 == 0x07) {
            pumping = true;
        } else if (b3 == 0x0A) {
            pumping = false;
        } else {
            motorC = b3 == 0xFF ? motorC : b3;
            plugVolts = b4 == 0xFF ? plugVolts : b4;
            pumpPeriod = b5 == 0xFF ? pumpPeriod : b5;
            motorH = b6 == 0xFF ? motorH : b6;
        }
    }

    private void rename(String newName) {
        name = newName;
        shadowOf(device()).setName(newName);
    }

    private static byte sum(byte[] v) {
        byte s = 0;
        for (int i = 0; i < 9; i++) {
            s += v[i];
        }
        return s;
    }

    private static byte[] old(int... nine) {
        byte[] v = new byte[10];
        for (int i = 0; i < 9; i++) {
            v[i] = (byte) nine[i];
        }
        v[9] = sum(v);
        return v;
    }

    /** A 17-byte frame with the payload from byte 3 on. */
    public static byte[] frame(int cmd, int... payload) {
        byte[] v = new byte[17];
        v[0] = 1;
        v[1] = (byte) cmd;
        v[2] = 12;
        for (int i = 0; i < payload.length; i++) {
            v[3 + i] = (byte) payload[i];
        }
        byte[] crc = Utils.setParaCRC(v, 15);
        v[15] = crc[0];
        v[16] = crc[1];
        return v;
    }
}

package com.example.pw_iot2.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.example.pw_iot2.App;
import com.example.pw_iot2.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleDataSendServiceTest {

    private static final String MAC = "A4:C1:38:00:00:01";

    private UartService service;
    private BluetoothDevice device;
    private BleDataSendService sender;
    private final String[] result = new String[1];
    private final RespCallback callback = new RespCallback() {
        @Override
        public void onSuccess(String r) {
            result[0] = "ok " + r;
        }

        @Override
        public void onFailure(String r) {
            result[0] = "fail " + r;
        }
    };

    @Before
    public void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uart.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(tx);
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            shadowGatt.addDiscoverableService(uart);
            new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(MAC));
        });
        service = Robolectric.setupService(UartService.class);
        assertTrue(service.initialize());
        assertTrue(service.connect(MAC));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isConnected());
        sender = ((App) service.getApplication()).getBleDataSendService();
    }

    private byte[] written() {
        return shadowOf(shadowOf(device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
    }

    private static void assertFrame(int cmd, byte[] frame) {
        assertEquals(17, frame.length);
        assertEquals(1, frame[0]);
        assertEquals(cmd, frame[1]);
        assertEquals(12, frame[2]);
        assertArrayEquals(Utils.setParaCRC(frame, 15), Arrays.copyOfRange(frame, 15, 17));
    }

    @Test
    public void setWorkParameterZeroesTheFieldsItsModeIgnores() {
        sender.setWorkParameter(service, 10, 5, 20, 1, 2, 3, callback);
        assertEquals("ok 1", result[0]);
        byte[] off = written();
        assertFrame(4, off);
        assertArrayEquals(new byte[]{10, 0, 0, 1, 0, 3}, Arrays.copyOfRange(off, 3, 9));

        sender.setWorkParameter(service, 4, 5, 20, 1, 2, 3, callback);
        assertArrayEquals(new byte[]{4, 0, 20, 1, 2, 3}, Arrays.copyOfRange(written(), 3, 9));

        sender.setWorkParameter(service, 6, 5, 20, 1, 2, 3, callback);
        assertArrayEquals(new byte[]{6, 0, 0, 0, 2, 3}, Arrays.copyOfRange(written(), 3, 9));
    }

    @Test
    public void queriesAndCommandsWriteTheirFrames() {
        sender.searchWorkParameter(service, callback);
        assertFrame(5, written());
        sender.readSensorInfo(service, callback);
        assertFrame(6, written());
        sender.readDeviceFaultInfo(service, callback);
        assertFrame(8, written());
        sender.clearDeviceFaultInfo(service, callback);
        assertFrame(9, written());
        sender.hostSoftwareUpgradeCommand(service, callback);
        assertFrame(12, written());
        sender.bleSwitchUpgrade(service, callback);
        assertFrame(15, written());
        sender.syncDeviceTime(service, callback);
        byte[] time = written();
        assertFrame(11, time);
        assertEquals(20, time[3]);
        assertEquals("ok 1", result[0]);
    }

    @Test
    public void handshakeSwitchesFromTheNewFrameToTheOldOne() {
        for (int i = 0; i < 4; i++) {
            sender.sendBleHandshakeSilent(service, callback);
            assertFrame(3, written());
        }
        sender.sendBleHandshakeSilent(service, callback);
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xB1, (byte) 0xF0, -1, -1, -1, -1, -1, -1, 0}, written());
    }

    @Test
    public void aDisconnectedServiceFailsWithZero() {
        service.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        sender.searchWorkParameter(service, callback);
        assertEquals("fail 0", result[0]);
        sender.setWorkParameter(service, 10, 0, 0, 0, 0, 0, callback);
        assertEquals("fail 0", result[0]);
    }
}

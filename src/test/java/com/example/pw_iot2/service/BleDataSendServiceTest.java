/*
 * Tests BleDataSendService's writers on a connected UartService. Each command must be a 17-byte
 * frame 01 cmd 0C with the CRC of bytes 0..14 in bytes 15..16, checked on what the heater
 * recorded. The callback keeps "ok" or "fail" plus the reply in result[0]. The tests also cover
 * the work-parameter fields zeroed per mode, the handshake's switch to the old frame, and failure
 * with 0 when disconnected.
 */
package com.example.pw_iot2.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.pw_iot2.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BleDataSendServiceTest {

    private Host host;
    private UartService service;
    private BleDataSendService sender;
    /**
     * A one-element array so the anonymous callback can assign into it; it holds only the latest
     * outcome.
     */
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
    public void connect() throws IOException {
        host = Host.start(0x05);
        // Connects the app the way the launcher does, so the service is connected before any frame
        // is sent.
        host.connectLikeTheLauncher();
        service = host.service;
        assertTrue(service.isConnected());
        sender = host.app.getBleDataSendService();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The heater keeps every write in order, so the last element is the one the previous call
     * made.
     */
    private byte[] written() {
        return host.heater.written.get(host.heater.written.size() - 1);
    }

    private static void assertFrame(int cmd, byte[] frame) {
        assertEquals(17, frame.length);
        assertEquals(1, frame[0]);
        assertEquals(cmd, frame[1]);
        assertEquals(12, frame[2]);
        // setParaCRC over the first 15 bytes must equal bytes 15 and 16, high byte first.
        assertArrayEquals(Utils.setParaCRC(frame, 15), Arrays.copyOfRange(frame, 15, 17));
    }

    @Test
    public void setWorkParameterZeroesTheFieldsItsModeIgnores() {
        // The six ints after service land in bytes 3..8. With mode 10, the values 5, 20 and 2 are
        // zeroed, giving 10 0 0 1 0 3. Mode 4 zeroes only the 5, and mode 6 keeps just 2 and 3.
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
        // Byte 3 of the 0x0B frame is the year's hundreds, 20, matching the heater's decode of
        // b3*100+b4.
        assertEquals(20, time[3]);
        assertEquals("ok 1", result[0]);
    }

    @Test
    public void handshakeSwitchesFromTheNewFrameToTheOldOne() {
        // The first five silent handshakes go out as 0x03 frames. The sixth becomes the old
        // 10-byte frame FE B1 F0 followed by six 0xFF and a final 0.
        for (int i = 0; i < 5; i++) {
            sender.sendBleHandshakeSilent(service, callback);
            assertFrame(3, written());
        }
        sender.sendBleHandshakeSilent(service, callback);
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xB1, (byte) 0xF0, -1, -1, -1, -1, -1, -1, 0}, written());
    }

    @Test
    public void aDisconnectedServiceFailsWithZero() {
        // With the link down, each call reports onFailure with "0" instead of writing.
        host.heater.powerOff();
        host.idle(100);
        sender.searchWorkParameter(service, callback);
        assertEquals("fail 0", result[0]);
        sender.setWorkParameter(service, 10, 0, 0, 0, 0, 0, callback);
        assertEquals("fail 0", result[0]);
    }
}

/*
 * Tests DbDataUtils on the app's database. queryBleDevice returns the newest device row, but null
 * when that row's mac is empty. Sensor rows come back newest first and can be deleted by uuid or
 * all at once, and a 1-to-2 upgrade through DbHelper.MyOpenHelper keeps device rows.
 */
package com.example.pw_iot2.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.pw_iot2.gen.BleDeviceDao;
import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.model.BleSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbDataUtilsTest {

    /**
     * Inserts a device row straight through the DAO, with password 000000.
     */
    private static void insertDevice(String name, String mac) {
        BleDevice device = new BleDevice();
        device.setName(name);
        device.setMacAddress(mac);
        device.setPass("000000");
        DbHelper.getInstance().getDaoSession().getBleDeviceDao().insert(device);
    }

    private static BleSensor sensor(String uuid, String text) {
        return new BleSensor(null, uuid, "2026-01-01 10:00:00", "AA:BB:CC:DD:EE:FF", text);
    }

    @Test
    public void newestDeviceWinsAndOneWithoutMacIsNone() {
        // An empty table gives null, not an exception.
        assertNull(DbDataUtils.queryBleDevice());
        insertDevice("old", "11:22:33:44:55:66");
        insertDevice("new", "AA:BB:CC:DD:EE:FF");
        assertEquals("new", DbDataUtils.queryBleDevice().getName());

        // The newest row now has an empty mac, so the query answers null although older rows have
        // one; only the newest row counts.
        insertDevice("renamed", "");
        assertNull(DbDataUtils.queryBleDevice());

        DbDataUtils.deleteAllBleDevice();
        assertEquals(0, DbHelper.getInstance().getDaoSession().getBleDeviceDao().count());
    }

    @Test
    public void sensorsComeNewestFirstAndDeleteByUuidRemovesOneRow() {
        DbDataUtils.insertBleSensor(sensor("u1", "first"));
        DbDataUtils.insertBleSensor(sensor("u2", "second"));
        // Two rows share uuid u2, and the list comes back in reverse insert order: third, second,
        // first.
        DbDataUtils.insertBleSensor(sensor("u2", "third"));

        List<BleSensor> all = DbDataUtils.queryAllBleSensor();
        assertEquals("third", all.get(0).getDesc());
        assertEquals("first", all.get(2).getDesc());

        // Deleting u2 removes just one of the two rows with that uuid, leaving two. An empty uuid
        // then deletes nothing.
        DbDataUtils.deleteBleSensorByUUID("u2");
        assertEquals(2, DbDataUtils.queryAllBleSensor().size());
        DbDataUtils.deleteBleSensorByUUID("");
        assertEquals(2, DbDataUtils.queryAllBleSensor().size());

        DbDataUtils.deleteAllBleSensorData();
        assertEquals(0, DbDataUtils.queryAllBleSensor().size());
    }

    @Test
    public void upgradeKeepsDeviceRows() {
        insertDevice("kept", "AA:BB:CC:DD:EE:FF");
        // A second helper on the same "belief-db" database, so calling onUpgrade from 1 to 2 runs
        // the migration on the live tables.
        DbHelper.MyOpenHelper helper = new DbHelper.MyOpenHelper(
                org.robolectric.RuntimeEnvironment.getApplication(), "belief-db", null);
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);

        // Clears the session cache so the query reads the rows from the database rather than
        // returning cached entities.
        DbHelper.getInstance().getDaoSession().clear();
        List<BleDevice> devices = DbHelper.getInstance().getDaoSession().getBleDeviceDao()
                .queryBuilder().where(BleDeviceDao.Properties.Name.eq("kept")).list();
        assertEquals(1, devices.size());
        assertEquals("AA:BB:CC:DD:EE:FF", devices.get(0).getMacAddress());
    }
}

/*
 * Provides static read, insert and delete helpers for BleDevice and BleSensor rows through the
 * DaoSession held by the DbHelper singleton. Every method catches all exceptions and prints them,
 * so failures show up only as null, false or a silent no-op. This includes the case where
 * DbHelper.initGreenDao has not yet run and the session is still null. Orderings use descending
 * Id, so the newest row comes first.
 */
package com.example.pw_iot2.db;

import android.text.TextUtils;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.gen.BleDeviceDao;
import com.example.pw_iot2.gen.BleSensorDao;
import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.model.BleSensor;

import java.util.List;

public class DbDataUtils {

    /**
     * 查询 BleDevice
     */
    public static BleDevice queryBleDevice() {
        // Only the newest device by Id is loaded, and a device with an empty MAC address is
        // reported as null, the same as no device.
        BleDevice bleDevice = null;
        try {
            List<BleDevice> bleDeviceList = DbHelper.getInstance().getDaoSession().getBleDeviceDao()
                    .queryBuilder().limit(1).orderDesc(BleDeviceDao.Properties.Id).build().list();
            if (bleDeviceList != null && bleDeviceList.size() > 0) {
                bleDevice = bleDeviceList.get(0);
            }

            if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMacAddress())) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bleDevice;
    }

    /**
     * 删除所有 BleDevice
     */
    public static void deleteAllBleDevice() {
        try {
            DbHelper.getInstance().getDaoSession().getBleDeviceDao().deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入 BleSensor
     */
    public static boolean insertBleSensor(BleSensor device) {
        boolean insert = false;
        try {
            // insertOrReplace overwrites a row with the same key instead of failing, and the
            // returned row id is -1 when nothing was written.
            long id = DbHelper.getInstance().getDaoSession().getBleSensorDao().insertOrReplace(device);
            if (id != -1) {
                insert = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False also covers exceptions, so a caller cannot tell a rejected insert from a database
        // error.
        return insert;
    }

    /**
     * 查询所有 BleSensor
     */
    public static List<BleSensor> queryAllBleSensor() {
        // Stays null if the query throws, so callers must tell a null result (failure) apart from
        // an empty list (no rows).
        List<BleSensor> bleSensorList = null;
        try {
            bleSensorList = DbHelper.getInstance().getDaoSession().getBleSensorDao()
                    .queryBuilder().orderDesc(BleSensorDao.Properties.Id).build().list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bleSensorList;
    }

    /**
     * 根据uuid 删除 BleSensor
     */
    public static void deleteBleSensorByUUID(String uuid) {
        try {
            // A null or empty uuid does nothing.
            if (!TextUtils.isEmpty(uuid)) {
                List<BleSensor> bleSensorList = DbHelper.getInstance().getDaoSession().getBleSensorDao()
                        .queryBuilder().where(BleSensorDao.Properties.Uuid.eq(uuid)).limit(1).build().list();

                if (bleSensorList != null) {
                    if (bleSensorList.size() > 0) {
                        BleSensor device = bleSensorList.get(0);
                        // Rows whose id equals 0 are skipped rather than deleted.
                        if (device != null && device.getId() != 0) {
                            DbHelper.getInstance().getDaoSession().getBleSensorDao().delete(device);
                            LogUtils.d("删除数据：deleteBleSensorByUUID " + uuid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除 BleSensor 所有数据
     */
    public static void deleteAllBleSensorData() {
        try {
            DbHelper.getInstance().getDaoSession().getBleSensorDao().deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

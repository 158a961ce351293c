/*
 * Holds one DAO per entity for a single session. The constructor clones each shared config so
 * identity caches stay private to this session, builds the DAOs on those clones, and registers
 * them by entity class for the generic session methods. clear empties both caches without touching
 * the database.
 */
package com.example.pw_iot2.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.model.BleSensor;

/**
 * Session of DAOs, in the form greenDAO 3 generates.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig bleDeviceDaoConfig;
    private final DaoConfig bleSensorDaoConfig;

    private final BleDeviceDao bleDeviceDao;
    private final BleSensorDao bleSensorDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's cache apart from other sessions built from the same map. A
        // map without BleDeviceDao.class fails here.
        bleDeviceDaoConfig = daoConfigMap.get(BleDeviceDao.class).clone();
        bleDeviceDaoConfig.initIdentityScope(type);

        bleSensorDaoConfig = daoConfigMap.get(BleSensorDao.class).clone();
        bleSensorDaoConfig.initIdentityScope(type);

        bleDeviceDao = new BleDeviceDao(bleDeviceDaoConfig, this);
        bleSensorDao = new BleSensorDao(bleSensorDaoConfig, this);

        // Registration by entity class lets the generic AbstractDaoSession methods, such as
        // insert(entity), find the right DAO.
        registerDao(BleDevice.class, bleDeviceDao);
        registerDao(BleSensor.class, bleSensorDao);
    }

    public void clear() {
        bleDeviceDaoConfig.clearIdentityScope();
        bleSensorDaoConfig.clearIdentityScope();
    }

    public BleDeviceDao getBleDeviceDao() {
        return bleDeviceDao;
    }

    public BleSensorDao getBleSensorDao() {
        return bleSensorDao;
    }

}

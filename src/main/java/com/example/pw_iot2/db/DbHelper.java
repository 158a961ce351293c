/*
 * Holds one process-wide greenDAO session. getInstance lazily creates the singleton, initGreenDao
 * opens the writable database through MyOpenHelper and builds a DaoSession, and getDaoSession
 * hands out that session. It returns null until initGreenDao has run, so initialisation must come
 * before any DAO access. MyOpenHelper creates the schema on first open. On a version change it
 * delegates to MigrationHelper, supplying callbacks that create and drop every table through
 * DaoMaster.
 */
package com.example.pw_iot2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.gen.BleDeviceDao;
import com.example.pw_iot2.gen.DaoMaster;
import com.example.pw_iot2.gen.DaoSession;
import com.example.pw_iot2.model.Const;

import org.greenrobot.greendao.database.Database;

//数据库辅助类
public class DbHelper {

    /**
     * volatile makes sure a thread that reads a non-null instance without taking the lock also
     * sees it fully constructed.
     */
    private static volatile DbHelper mInstance = null;

    private DaoSession daoSession;

    private DbHelper (){}

    //加锁-整个对象单例
    public static DbHelper getInstance () {
        // The first check skips locking once the instance exists, and the second check under the
        // lock stops two threads that both saw null from each creating one.
        if (mInstance == null) {
            synchronized (DbHelper.class) {
                if (mInstance == null) {
                    mInstance = new DbHelper();
                }
            }
        }
        return mInstance;
    }

    public void initGreenDao(Context context) {
        //创建一个指定的DaoMaster给DaoSession
        MyOpenHelper helper = new MyOpenHelper(context,Const.DB_NAME,null);

        // Opening the writable database runs onCreate or onUpgrade when the stored schema version
        // differs from the current one.
        Database db = helper.getWritableDb();
        // Each call replaces the session, so DAOs fetched from an earlier session are not the ones
        // later callers receive.
        this.daoSession = new DaoMaster(db).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public static class MyOpenHelper extends DaoMaster.OpenHelper {

        public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onCreate(Database db) {
            super.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.e("准备DB升级-- 老版本: %s 新版本: %s",oldVersion,newVersion);
            try {
                // MigrationHelper is passed BleDeviceDao.class as the DAO to migrate, while the
                // listener lets it rebuild the whole schema through DaoMaster.
                MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {

                    @Override
                    public void onCreateAllTables(Database db, boolean ifNotExists) {
                        // ifNotExists lets the migration recreate tables without failing on ones
                        // that already exist.
                        DaoMaster.createAllTables(db, ifNotExists);
                    }

                    @Override
                    public void onDropAllTables(Database db, boolean ifExists) {
                        // ifExists lets the drop succeed even when a table is absent.
                        DaoMaster.dropAllTables(db, ifExists);
                    }
                },BleDeviceDao.class);
            } catch (Exception e) {
                e.printStackTrace();
                // thrown on, so the upgrade's transaction rolls back and the old tables stay
                throw e;
            }

        }
    }

}

/*
 * Maps BleDevice objects to rows of the BLE_DEVICE table for greenDAO. The static create and drop
 * methods manage the table, bindValues writes an entity's fields into statement slots 1 to 4, and
 * the readEntity methods read them back from cursor columns starting at an offset. The id is the
 * key; it is null until insert, when the new row id is written back into the entity. Properties,
 * the CREATE statement, bindValues and readEntity share one column order, so all four must change
 * together.
 */
package com.example.pw_iot2.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.example.pw_iot2.model.BleDevice;

/**
 * DAO for table "BLE_DEVICE", in the form greenDAO 3 generates.
 */
public class BleDeviceDao extends AbstractDao<BleDevice, Long> {

    /**
     * DaoConfig resolves this DAO to this name, which is also how MigrationHelper finds the table.
     */
    public static final String TABLENAME = "BLE_DEVICE";

    /**
     * Properties of entity BleDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 matches cursor offset 0 and bind slot 1. The key column is named _id, unlike
         * the upper-case names of the others.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property MacAddress = new Property(2, String.class, "macAddress", false, "MAC_ADDRESS");
        public final static Property Pass = new Property(3, String.class, "pass", false, "PASS");
    }


    public BleDeviceDao(DaoConfig config) {
        super(config);
    }

    public BleDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing on an existing table; with false, it
        // fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BLE_DEVICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"MAC_ADDRESS\" TEXT," + // 2: macAddress
                "\"PASS\" TEXT);"); // 3: pass
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLE_DEVICE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BleDevice entity) {
        // A reused statement keeps earlier bindings. Clearing them means a null field, which binds
        // nothing, is stored as NULL instead of a previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so AUTOINCREMENT assigns the next key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(3, macAddress);
        }

        String pass = entity.getPass();
        if (pass != null) {
            stmt.bindString(4, pass);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BleDevice entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(3, macAddress);
        }

        String pass = entity.getPass();
        if (pass != null) {
            stmt.bindString(4, pass);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets an entity be read from a wider row; this table's column 0 sits at
        // offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BleDevice readEntity(Cursor cursor, int offset) {
        // Argument order must match the BleDevice constructor: id, name, macAddress, pass.
        BleDevice entity = new BleDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // macAddress
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // pass
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BleDevice entity, int offset) {
        // Overwrites every field, including back to null, so a refreshed entity matches the row
        // exactly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMacAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPass(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    @Override
    protected final Long updateKeyAfterInsert(BleDevice entity, long rowId) {
        // Writes the assigned row id into the entity so later updates and deletes find the row.
        // For example, the first insert into a new table sets id 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BleDevice entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BleDevice entity) {
        // Dereferences the entity, so it needs a non-null argument; true once an id is set.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls for this entity type.
        return true;
    }

}

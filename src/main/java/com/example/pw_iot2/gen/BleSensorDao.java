/*
 * Maps BleSensor objects to rows of the BLE_SENSOR table for greenDAO. createTable and dropTable
 * manage the table, the two bindValues overloads copy the five fields into statement slots 1 to 5,
 * and the readEntity methods copy cursor columns back from a given offset. The id is the key; it
 * stays null before insert so the database assigns it, then updateKeyAfterInsert fills it in.
 * Properties, the CREATE statement, bindValues and readEntity share one column order, so a field
 * that is added or moved must change in all of them.
 */
package com.example.pw_iot2.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.example.pw_iot2.model.BleSensor;

/**
 * DAO for table "BLE_SENSOR", in the form greenDAO 3 generates.
 */
public class BleSensorDao extends AbstractDao<BleSensor, Long> {

    public static final String TABLENAME = "BLE_SENSOR";

    /**
     * Properties of entity BleSensor.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal equals the cursor offset and is one less than the bind slot: Desc is ordinal 4,
         * offset 4, slot 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property ProduceTime = new Property(2, String.class, "produceTime", false, "PRODUCE_TIME");
        public final static Property MacAddress = new Property(3, String.class, "macAddress", false, "MAC_ADDRESS");
        public final static Property Desc = new Property(4, String.class, "desc", false, "DESC");
    }


    public BleSensorDao(DaoConfig config) {
        super(config);
    }

    public BleSensorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except the integer key is TEXT, so produce time is stored as the string the
        // entity holds, not as a date type.
        db.execSQL("CREATE TABLE " + constraint + "\"BLE_SENSOR\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UUID\" TEXT," + // 1: uuid
                "\"PRODUCE_TIME\" TEXT," + // 2: produceTime
                "\"MAC_ADDRESS\" TEXT," + // 3: macAddress
                "\"DESC\" TEXT);"); // 4: desc
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLE_SENSOR\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BleSensor entity) {
        // Clears earlier bindings, so a null field, which this method skips, is stored as NULL
        // instead of a previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves slot 1 unbound, letting AUTOINCREMENT pick a new key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }

        String produceTime = entity.getProduceTime();
        if (produceTime != null) {
            stmt.bindString(3, produceTime);
        }

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(4, macAddress);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(5, desc);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BleSensor entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }

        String produceTime = entity.getProduceTime();
        if (produceTime != null) {
            stmt.bindString(3, produceTime);
        }

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(4, macAddress);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(5, desc);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at offset + 0, without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BleSensor readEntity(Cursor cursor, int offset) {
        // Arguments follow the BleSensor constructor's order: id, uuid, produceTime, macAddress,
        // desc. A swap here silently mixes up fields.
        BleSensor entity = new BleSensor( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // produceTime
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // macAddress
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // desc
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BleSensor entity, int offset) {
        // Fills an existing object and sets each field even when its column is NULL, so stale
        // values do not survive a refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProduceTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMacAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDesc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }

    @Override
    protected final Long updateKeyAfterInsert(BleSensor entity, long rowId) {
        // Stores the database-assigned row id in the entity, so a later save updates that row
        // instead of inserting another.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BleSensor entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BleSensor entity) {
        // Needs a non-null entity; true once an id is set, either by the caller or by insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates on this entity type.
        return true;
    }

}

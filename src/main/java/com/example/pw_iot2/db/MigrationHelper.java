/*
 * Carries rows across a greenDAO schema rebuild. migrate resolves each DAO's table name and
 * snapshots every existing table into a temporary copy. The listener then drops and recreates all
 * tables, and only the columns present in both the copy and the new table are copied back before
 * the copy is dropped. Snapshots must be taken before onDropAllTables runs. Tables absent before
 * migration are skipped rather than failing.
 */
package com.example.pw_iot2.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.apkfuns.logutils.LogUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema upgrade that keeps data: the rows of each listed DAO's table are copied aside, the
 * listener drops and recreates the tables, and the rows come back in the columns the old and new
 * tables share. Tables of DAOs not listed come back empty.
 */
public final class MigrationHelper {

    private static final String TEMP_SUFFIX = "_TEMP";

    private MigrationHelper() {
    }

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    @SafeVarargs
    public static void migrate(SQLiteDatabase db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        migrate(new StandardDatabase(db), listener, daoClasses);
    }

    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            tables.add(new DaoConfig(db, daoClass).tablename);
        }
        List<String> saved = new ArrayList<>();
        for (String table : tables) {
            if (tableExists(db, table)) {
                // Removes a leftover copy of the same name so that CREATE ... AS SELECT does not
                // fail on it.
                db.execSQL("DROP TABLE IF EXISTS \"" + table + TEMP_SUFFIX + "\"");
                db.execSQL("CREATE TEMPORARY TABLE \"" + table + TEMP_SUFFIX + "\" AS SELECT * FROM \"" + table + "\"");
                // Only tables that existed are restored later; a table new in this schema has
                // nothing to copy back.
                saved.add(table);
            }
        }
        // true asks for a drop that tolerates tables missing from the old schema. false then asks
        // for a plain create, which the drop has just made room for.
        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);
        for (String table : saved) {
            List<String> common = columns(db, table);
            // Intersection by name. If the old columns are A, B, C and the new ones are A, C, D,
            // then A and C are copied, D gets its default, and B's data is lost.
            common.retainAll(columns(db, table + TEMP_SUFFIX));
            if (!common.isEmpty()) {
                String columnList = "\"" + TextUtils.join("\",\"", common) + "\"";
                // REPLACE overwrites a row that conflicts on a key instead of failing the whole
                // copy.
                db.execSQL("REPLACE INTO \"" + table + "\" (" + columnList + ") SELECT " + columnList
                        + " FROM \"" + table + TEMP_SUFFIX + "\"");
            }
            db.execSQL("DROP TABLE \"" + table + TEMP_SUFFIX + "\"");
            LogUtils.d("数据库迁移：%s 保留 %s 列", table, common.size());
        }
    }

    private static boolean tableExists(Database db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table})) {
            // Counts catalogue entries of type table with this exact name; true when there is at
            // least one.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    private static List<String> columns(Database db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
            }
        }
        return names;
    }
}

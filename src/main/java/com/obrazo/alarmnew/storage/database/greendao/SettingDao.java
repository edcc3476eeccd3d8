/*
 * Maps Setting objects to and from the SETTING table for greenDAO's AbstractDao, which calls these
 * methods on insert, update, load and refresh. The eleven Properties ordinals, the CREATE TABLE
 * column order, the bind indexes (ordinal plus one) and the cursor indexes (offset plus ordinal)
 * all follow one order, so they must be changed together. Booleans are stored as 1 or 0 in INTEGER
 * columns, and Integer and Float fields are widened for binding and narrowed when read, as noted
 * below.
 */
package com.obrazo.alarmnew.storage.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

// Written in the greenDAO 1.3.7 generator form.
/**
 * DAO for table SETTING.
 */
public class SettingDao extends AbstractDao<Setting, Long> {

    public static final String TABLENAME = "SETTING";

    /**
     * Properties of entity Setting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 10 give each column's place in a row; bindValues adds one because SQLite
         * parameters are numbered from 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property StringValue = new Property(3, String.class, "stringValue", false, "STRING_VALUE");
        public final static Property IntValue = new Property(4, Integer.class, "intValue", false, "INT_VALUE");
        public final static Property FloatValue = new Property(5, Float.class, "floatValue", false, "FLOAT_VALUE");
        public final static Property BoolValue = new Property(6, Boolean.class, "boolValue", false, "BOOL_VALUE");
        public final static Property Visible = new Property(7, Boolean.class, "visible", false, "VISIBLE");
        public final static Property Changeable = new Property(8, Boolean.class, "changeable", false, "CHANGEABLE");
        public final static Property Min = new Property(9, Float.class, "min", false, "MIN");
        public final static Property Max = new Property(10, Float.class, "max", false, "MAX");
    };

    public SettingDao(DaoConfig config) {
        super(config);
    }

    public SettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id INTEGER PRIMARY KEY" aliases the row id, so inserting a null id gets a new key. The
        // three Boolean fields use INTEGER columns because bindValues writes them as numbers. When
        // ifNotExists is false, creation fails if the table already exists.
        db.execSQL("CREATE TABLE " + constraint + "'SETTING' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'KEY' TEXT," + // 1: key
                "'TYPE' TEXT," + // 2: type
                "'STRING_VALUE' TEXT," + // 3: stringValue
                "'INT_VALUE' INTEGER," + // 4: intValue
                "'FLOAT_VALUE' REAL," + // 5: floatValue
                "'BOOL_VALUE' INTEGER," + // 6: boolValue
                "'VISIBLE' INTEGER," + // 7: visible
                "'CHANGEABLE' INTEGER," + // 8: changeable
                "'MIN' REAL," + // 9: min
                "'MAX' REAL);"); // 10: max
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, the drop fails if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SETTING'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Setting entity) {
        // Resets all eleven parameters to NULL. Null fields below are skipped rather than bound,
        // so without the reset a reused statement would carry the previous entity's value into
        // those columns.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String stringValue = entity.getStringValue();
        if (stringValue != null) {
            stmt.bindString(4, stringValue);
        }

        Integer intValue = entity.getIntValue();
        if (intValue != null) {
            // Widened to long for binding and read back with getInt, so any Integer set here
            // returns unchanged.
            stmt.bindLong(5, intValue);
        }

        Float floatValue = entity.getFloatValue();
        if (floatValue != null) {
            // Floats are widened exactly to double here and narrowed back with getFloat when read.
            stmt.bindDouble(6, floatValue);
        }

        Boolean boolValue = entity.getBoolValue();
        if (boolValue != null) {
            // true is written as 1 and false as 0, while null leaves the column NULL, so all three
            // states stay distinct.
            stmt.bindLong(7, boolValue ? 1L : 0L);
        }

        Boolean visible = entity.getVisible();
        if (visible != null) {
            stmt.bindLong(8, visible ? 1L : 0L);
        }

        Boolean changeable = entity.getChangeable();
        if (changeable != null) {
            stmt.bindLong(9, changeable ? 1L : 0L);
        }

        Float min = entity.getMin();
        if (min != null) {
            // min and max are bound as doubles like floatValue; a null bound leaves its column
            // NULL.
            stmt.bindDouble(10, min);
        }

        Float max = entity.getMax();
        if (max != null) {
            stmt.bindDouble(11, max);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Checks isNull first so that a NULL key becomes null instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Setting readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column. With offset 0, boolValue comes from
        // column 6 and max from column 10. The Boolean columns count as true for any nonzero
        // value: a stored 1 or 2 reads as true, 0 as false, and NULL as null.
        Setting entity = new Setting( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // stringValue
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // intValue
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5), // floatValue
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // boolValue
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // visible
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // changeable
            cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9), // min
            cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10) // max
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Setting entity, int offset) {
        // Sets every field, nulls included, so a refreshed Setting keeps no values from before the
        // refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStringValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIntValue(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setFloatValue(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setBoolValue(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setVisible(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setChangeable(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setMin(cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9));
        entity.setMax(cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10));
    }

    @Override
    protected Long updateKeyAfterInsert(Setting entity, long rowId) {
        // Example: a Setting inserted with a null id gets row id 3 from SQLite, and the entity's
        // id becomes 3, so later updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Setting entity) {
        // Null for a null entity and for a Setting that has not been inserted yet.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update and refresh Setting rows.
        return true;
    }

}

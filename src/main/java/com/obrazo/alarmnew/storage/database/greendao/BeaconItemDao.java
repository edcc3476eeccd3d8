/*
 * Maps BeaconItem objects to and from the BEACON_ITEM table for greenDAO's AbstractDao, which
 * calls these methods when it inserts, updates, loads or refreshes rows. One column order ties the
 * code together: the Properties ordinal, the CREATE TABLE order, the bind index (ordinal plus one)
 * and the cursor index (offset plus ordinal) must agree. A column that is added or moved must
 * change in all four places at once.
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
 * DAO for table BEACON_ITEM.
 */
public class BeaconItemDao extends AbstractDao<BeaconItem, Long> {

    public static final String TABLENAME = "BEACON_ITEM";

    /**
     * Properties of entity BeaconItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position within an entity's part of a row; only "_id" is
         * flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DateTime = new Property(1, java.util.Date.class, "dateTime", false, "DATE_TIME");
        public final static Property Id1 = new Property(2, String.class, "id1", false, "ID1");
        public final static Property Id2 = new Property(3, String.class, "id2", false, "ID2");
        public final static Property Id3 = new Property(4, String.class, "id3", false, "ID3");
        public final static Property Distance = new Property(5, Double.class, "distance", false, "DISTANCE");
    };

    public BeaconItemDao(DaoConfig config) {
        super(config);
    }

    public BeaconItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id INTEGER PRIMARY KEY" makes the column SQLite's row id, so an insert with a null id
        // gets a new id that updateKeyAfterInsert copies back. When ifNotExists is false, the
        // statement fails if the table already exists.
        db.execSQL("CREATE TABLE " + constraint + "'BEACON_ITEM' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'DATE_TIME' INTEGER," + // 1: dateTime
                "'ID1' TEXT," + // 2: id1
                "'ID2' TEXT," + // 3: id2
                "'ID3' TEXT," + // 4: id3
                "'DISTANCE' REAL);"); // 5: distance
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BEACON_ITEM'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconItem entity) {
        // Resets every parameter to NULL. Each null field below is skipped rather than bound, so
        // without this reset a reused statement would keep the previous entity's value in that
        // column.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        java.util.Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            // Dates go in as epoch milliseconds, the INTEGER form that readEntity turns back into
            // a Date.
            stmt.bindLong(2, dateTime.getTime());
        }

        String id1 = entity.getId1();
        if (id1 != null) {
            stmt.bindString(3, id1);
        }

        String id2 = entity.getId2();
        if (id2 != null) {
            stmt.bindString(4, id2);
        }

        String id3 = entity.getId3();
        if (id3 != null) {
            stmt.bindString(5, id3);
        }

        Double distance = entity.getDistance();
        if (distance != null) {
            stmt.bindDouble(6, distance);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Checks isNull first so that a NULL key becomes null instead of whatever number the
        // cursor would give for it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BeaconItem readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row, so one cursor row can carry
        // several entities; with offset 3, id is read from column 3 and distance from column 8.
        BeaconItem entity = new BeaconItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // dateTime
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // id1
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // id2
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // id3
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5) // distance
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BeaconItem entity, int offset) {
        // Overwrites every field of an existing object, nulls included, so a refresh leaves no
        // stale values behind.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDateTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setId1(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setId2(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setId3(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDistance(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(BeaconItem entity, long rowId) {
        // Example: a BeaconItem inserted with a null id gets row id 42 from SQLite, and this sets
        // its id to 42 so that later updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BeaconItem entity) {
        // Returns null both for a null entity and for one that was never inserted.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}

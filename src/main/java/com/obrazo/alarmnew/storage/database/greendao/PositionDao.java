/*
 * Maps Position objects to and from the POSITION table for greenDAO's AbstractDao, which calls
 * these methods on insert, update, load and refresh. The Properties ordinals, the CREATE TABLE
 * column order, the bind indexes (ordinal plus one) and the cursor indexes (offset plus ordinal)
 * follow one order of eight columns. Changing a column means changing all four together. Float and
 * Date fields are converted on the way in and out, as noted below.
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
 * DAO for table POSITION.
 */
public class PositionDao extends AbstractDao<Position, Long> {

    public static final String TABLENAME = "POSITION";

    /**
     * Properties of entity Position.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run from 0 to 7; bindValues uses ordinal plus one because SQLite parameters
         * start at 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Latitude = new Property(1, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(2, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Altitude = new Property(3, Double.class, "altitude", false, "ALTITUDE");
        public final static Property Accuracy = new Property(4, Float.class, "accuracy", false, "ACCURACY");
        public final static Property Speed = new Property(5, Float.class, "speed", false, "SPEED");
        public final static Property DateTime = new Property(6, java.util.Date.class, "dateTime", false, "DATE_TIME");
        public final static Property Provider = new Property(7, String.class, "provider", false, "PROVIDER");
    };

    public PositionDao(DaoConfig config) {
        super(config);
    }

    public PositionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id INTEGER PRIMARY KEY" aliases SQLite's row id, so a null id on insert gets a fresh
        // value. Both Float fields share the REAL type with the Double ones. When ifNotExists is
        // false, creation fails if the table exists.
        db.execSQL("CREATE TABLE " + constraint + "'POSITION' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'LATITUDE' REAL," + // 1: latitude
                "'LONGITUDE' REAL," + // 2: longitude
                "'ALTITUDE' REAL," + // 3: altitude
                "'ACCURACY' REAL," + // 4: accuracy
                "'SPEED' REAL," + // 5: speed
                "'DATE_TIME' INTEGER," + // 6: dateTime
                "'PROVIDER' TEXT);"); // 7: provider
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, the drop fails if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'POSITION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Position entity) {
        // Resets all eight parameters to NULL. The null fields below are skipped rather than
        // bound, so without this reset a reused statement would keep an earlier entity's value in
        // those columns.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(2, latitude);
        }

        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(3, longitude);
        }

        Double altitude = entity.getAltitude();
        if (altitude != null) {
            stmt.bindDouble(4, altitude);
        }

        Float accuracy = entity.getAccuracy();
        if (accuracy != null) {
            // The Float is widened to double for binding. Every float is exactly representable as
            // a double, so nothing is lost on the way in.
            stmt.bindDouble(5, accuracy);
        }

        Float speed = entity.getSpeed();
        if (speed != null) {
            stmt.bindDouble(6, speed);
        }

        java.util.Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            // Stored as epoch milliseconds, the value that readEntity passes back to the Date
            // constructor.
            stmt.bindLong(7, dateTime.getTime());
        }

        String provider = entity.getProvider();
        if (provider != null) {
            stmt.bindString(8, provider);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Checks isNull first so that a NULL key becomes null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Position readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the row; with offset 2, id comes
        // from column 2, accuracy from column 6 and provider from column 9.
        Position entity = new Position( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // latitude
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // longitude
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // altitude
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // accuracy
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5), // speed
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // dateTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // provider
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Position entity, int offset) {
        // Sets every field, nulls included, so refreshing an existing object leaves nothing from
        // its earlier state.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatitude(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setLongitude(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setAltitude(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setAccuracy(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setSpeed(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setDateTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setProvider(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(Position entity, long rowId) {
        // Example: a Position inserted with a null id gets row id 7 from SQLite, and the entity's
        // id becomes 7, so it can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Position entity) {
        // Null for a null entity and for one that has not been inserted yet.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update and refresh for this entity type.
        return true;
    }

}

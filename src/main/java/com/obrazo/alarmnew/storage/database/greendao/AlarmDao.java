/*
 * Maps Alarm objects to the ALARM SQLite table for greenDAO's AbstractDao. Properties gives each
 * column an ordinal, createTable and dropTable manage the schema, bindValues writes an entity into
 * a prepared statement, and the two readEntity methods rebuild one from a cursor. The same column
 * order must hold everywhere: the Properties ordinals, the CREATE TABLE column list, the bind
 * positions (ordinal + 1) and the cursor reads (offset + ordinal). Changing the order in only one
 * place would shift data between columns.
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
 * DAO for table ALARM.
 */
public class AlarmDao extends AbstractDao<Alarm, Long> {

    /**
     * The SQL below writes the name in single quotes as 'ALARM'; a rename has to change both
     * places.
     */
    public static final String TABLENAME = "ALARM";

    /**
     * Properties of entity Alarm.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument, true, marks the primary key. The column is named _id, the name
         * Android's CursorAdapter requires, while the Java property stays id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AlarmId = new Property(1, String.class, "alarmId", false, "ALARM_ID");
        public final static Property ParentAlarmId = new Property(2, String.class, "parentAlarmId", false, "PARENT_ALARM_ID");
        public final static Property Source = new Property(3, Integer.class, "source", false, "SOURCE");
        /**
         * A Date property is stored as epoch milliseconds, for example a Date of 1000 ms after the
         * epoch is stored as 1000.
         */
        public final static Property DateTime = new Property(4, java.util.Date.class, "dateTime", false, "DATE_TIME");
        public final static Property Flags = new Property(5, String.class, "flags", false, "FLAGS");
        public final static Property Position = new Property(6, String.class, "position", false, "POSITION");
        public final static Property PosMethod = new Property(7, String.class, "posMethod", false, "POS_METHOD");
        public final static Property DateTimePosition = new Property(8, java.util.Date.class, "dateTimePosition", false, "DATE_TIME_POSITION");
        public final static Property State = new Property(9, Integer.class, "state", false, "STATE");
        public final static Property CallStatus = new Property(10, Integer.class, "callStatus", false, "CALL_STATUS");
        /**
         * A Boolean property is stored in an INTEGER column as 1 or 0.
         */
        public final static Property SmsSent = new Property(11, Boolean.class, "smsSent", false, "SMS_SENT");
        public final static Property LastSentPositionDate = new Property(12, java.util.Date.class, "lastSentPositionDate", false, "LAST_SENT_POSITION_DATE");
        public final static Property LastSentBeaconDate = new Property(13, java.util.Date.class, "lastSentBeaconDate", false, "LAST_SENT_BEACON_DATE");
        public final static Property LastUploadedPhotoDateTaken = new Property(14, java.util.Date.class, "lastUploadedPhotoDateTaken", false, "LAST_UPLOADED_PHOTO_DATE_TAKEN");
        public final static Property CountUploadedPhotosTakenBeforeAlarm = new Property(15, Integer.class, "countUploadedPhotosTakenBeforeAlarm", false, "COUNT_UPLOADED_PHOTOS_TAKEN_BEFORE_ALARM");
        /**
         * Ordinal 16 is the highest, so an entity spans 17 cursor columns from its offset.
         */
        public final static Property LastModifiedDateOfPrivateAudioMessage = new Property(16, java.util.Date.class, "lastModifiedDateOfPrivateAudioMessage", false, "LAST_MODIFIED_DATE_OF_PRIVATE_AUDIO_MESSAGE");
    };

    /**
     * Builds a DAO without a session; the second constructor also links it to a DaoSession.
     */
    public AlarmDao(DaoConfig config) {
        super(config);
    }

    public AlarmDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing ALARM table and its rows are left as they are instead
        // of the statement failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No column has NOT NULL, so every field may be stored as NULL. '_id' INTEGER PRIMARY KEY
        // is an alias of SQLite's rowid, which is why an insert with a null id gets a fresh key.
        db.execSQL("CREATE TABLE " + constraint + "'ALARM' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'ALARM_ID' TEXT," + // 1: alarmId
                "'PARENT_ALARM_ID' TEXT," + // 2: parentAlarmId
                "'SOURCE' INTEGER," + // 3: source
                "'DATE_TIME' INTEGER," + // 4: dateTime
                "'FLAGS' TEXT," + // 5: flags
                "'POSITION' TEXT," + // 6: position
                "'POS_METHOD' TEXT," + // 7: posMethod
                "'DATE_TIME_POSITION' INTEGER," + // 8: dateTimePosition
                "'STATE' INTEGER," + // 9: state
                "'CALL_STATUS' INTEGER," + // 10: callStatus
                "'SMS_SENT' INTEGER," + // 11: smsSent
                "'LAST_SENT_POSITION_DATE' INTEGER," + // 12: lastSentPositionDate
                "'LAST_SENT_BEACON_DATE' INTEGER," + // 13: lastSentBeaconDate
                "'LAST_UPLOADED_PHOTO_DATE_TAKEN' INTEGER," + // 14: lastUploadedPhotoDateTaken
                "'COUNT_UPLOADED_PHOTOS_TAKEN_BEFORE_ALARM' INTEGER," + // 15: countUploadedPhotosTakenBeforeAlarm
                "'LAST_MODIFIED_DATE_OF_PRIVATE_AUDIO_MESSAGE' INTEGER);"); // 16: lastModifiedDateOfPrivateAudioMessage
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws an SQLiteException when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ALARM'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Alarm entity) {
        // The statement is reused for each entity. Without clearing it, a null field would leave
        // the previous entity's value bound and write stale data instead of NULL.
        stmt.clearBindings();

        // A null id is never bound, so it goes in as NULL and SQLite assigns the row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String alarmId = entity.getAlarmId();
        if (alarmId != null) {
            stmt.bindString(2, alarmId);
        }

        String parentAlarmId = entity.getParentAlarmId();
        if (parentAlarmId != null) {
            stmt.bindString(3, parentAlarmId);
        }

        Integer source = entity.getSource();
        if (source != null) {
            // The Integer is unboxed and widened to long, for example source 3 is bound as 3L.
            stmt.bindLong(4, source);
        }

        java.util.Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            // Only the millisecond value is stored, so a Date subclass or time zone information
            // does not survive the round trip.
            stmt.bindLong(5, dateTime.getTime());
        }

        String flags = entity.getFlags();
        if (flags != null) {
            stmt.bindString(6, flags);
        }

        String position = entity.getPosition();
        if (position != null) {
            stmt.bindString(7, position);
        }

        String posMethod = entity.getPosMethod();
        if (posMethod != null) {
            stmt.bindString(8, posMethod);
        }

        java.util.Date dateTimePosition = entity.getDateTimePosition();
        if (dateTimePosition != null) {
            stmt.bindLong(9, dateTimePosition.getTime());
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(10, state);
        }

        Integer callStatus = entity.getCallStatus();
        if (callStatus != null) {
            stmt.bindLong(11, callStatus);
        }

        Boolean smsSent = entity.getSmsSent();
        if (smsSent != null) {
            // true is bound as 1 and false as 0; null is left unbound and becomes NULL.
            stmt.bindLong(12, smsSent ? 1L : 0L);
        }

        java.util.Date lastSentPositionDate = entity.getLastSentPositionDate();
        if (lastSentPositionDate != null) {
            stmt.bindLong(13, lastSentPositionDate.getTime());
        }

        java.util.Date lastSentBeaconDate = entity.getLastSentBeaconDate();
        if (lastSentBeaconDate != null) {
            stmt.bindLong(14, lastSentBeaconDate.getTime());
        }

        java.util.Date lastUploadedPhotoDateTaken = entity.getLastUploadedPhotoDateTaken();
        if (lastUploadedPhotoDateTaken != null) {
            stmt.bindLong(15, lastUploadedPhotoDateTaken.getTime());
        }

        Integer countUploadedPhotosTakenBeforeAlarm = entity.getCountUploadedPhotosTakenBeforeAlarm();
        if (countUploadedPhotosTakenBeforeAlarm != null) {
            stmt.bindLong(16, countUploadedPhotosTakenBeforeAlarm);
        }

        java.util.Date lastModifiedDateOfPrivateAudioMessage = entity.getLastModifiedDateOfPrivateAudioMessage();
        if (lastModifiedDateOfPrivateAudioMessage != null) {
            // Position 17 is the last placeholder and matches column ordinal 16.
            stmt.bindLong(17, lastModifiedDateOfPrivateAudioMessage.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the given offset, so it yields null when the row's _id is
        // NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Alarm readEntity(Cursor cursor, int offset) {
        // The offset lets one cursor row hold several entities side by side. With offset 17, for
        // example, this alarm's id is read from column 17 and its dateTime from column 21. Each
        // isNull check keeps SQL NULL as Java null instead of turning it into 0 or an epoch Date.
        Alarm entity = new Alarm( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // alarmId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // parentAlarmId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // source
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // dateTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // flags
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // position
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // posMethod
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // dateTimePosition
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // state
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // callStatus
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // smsSent
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // lastSentPositionDate
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // lastSentBeaconDate
            cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // lastUploadedPhotoDateTaken
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // countUploadedPhotosTakenBeforeAlarm
            cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)) // lastModifiedDateOfPrivateAudioMessage
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Alarm entity, int offset) {
        // Overwrites every field, the id included, so a cached entity can be refreshed in place
        // from a new cursor row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAlarmId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParentAlarmId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSource(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDateTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setFlags(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPosition(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPosMethod(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDateTimePosition(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setState(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setCallStatus(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setSmsSent(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setLastSentPositionDate(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setLastSentBeaconDate(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setLastUploadedPhotoDateTaken(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setCountUploadedPhotosTakenBeforeAlarm(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setLastModifiedDateOfPrivateAudioMessage(cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)));
    }

    @Override
    protected Long updateKeyAfterInsert(Alarm entity, long rowId) {
        // Stores the new row id on the entity, so a later update or delete of the same object
        // targets that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Alarm entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that Alarm objects may be written back with update and
        // refreshed in place through the readEntity overload above.
        return true;
    }

}

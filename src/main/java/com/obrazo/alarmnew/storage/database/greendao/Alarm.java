/*
 * Holds one row of the ALARM table as a plain bean, with no database logic of its own. AlarmDao
 * fills it from a cursor, through the full constructor or the setters, and reads it back through
 * the getters when it binds insert and update statements. Every field is a boxed type, so null
 * stands for an SQL NULL column. Each Date travels as epoch milliseconds in an INTEGER column, and
 * smsSent travels as 1 or 0.
 */
package com.obrazo.alarmnew.storage.database.greendao;

// Written in the greenDAO 1.3.7 generator form.
/**
 * Entity mapped to table ALARM. A raised alarm. A child alarm (resent after a restart or a new trigger while one is running)
 * holds the root's alarmId in parentAlarmId; source, state and callStatus hold the codes of
 * AlarmSource, AlarmState and CallState.
 */
public class Alarm {

    /**
     * Null until the row is inserted; AlarmDao.updateKeyAfterInsert then writes the SQLite row id
     * here. A null id is left unbound on insert, so SQLite picks the next row id itself.
     */
    private Long id;
    private String alarmId;
    /**
     * Holds the root alarm's alarmId text, not its numeric id, so looking up a parent means
     * querying on the ALARM_ID column.
     */
    private String parentAlarmId;
    private Integer source;
    /**
     * The setter and getter pass the same Date reference without copying, so changing that Date
     * afterwards changes this entity too.
     */
    private java.util.Date dateTime;
    private String flags;
    private String position;
    private String posMethod;
    private java.util.Date dateTimePosition;
    private Integer state;
    private Integer callStatus;
    /**
     * Three states: true, false and null for a column never written. Callers that unbox null get a
     * NullPointerException.
     */
    private Boolean smsSent;
    private java.util.Date lastSentPositionDate;
    private java.util.Date lastSentBeaconDate;
    private java.util.Date lastUploadedPhotoDateTaken;
    /**
     * Null, meaning an unwritten column, is kept apart from 0.
     */
    private Integer countUploadedPhotosTakenBeforeAlarm;
    private java.util.Date lastModifiedDateOfPrivateAudioMessage;

    /**
     * Leaves every field null; AlarmDao's readEntity(cursor, entity, offset) later overwrites all
     * seventeen of them.
     */
    public Alarm() {
    }

    /**
     * Sets only the key, so a DAO update built from this object would write NULL to every other
     * column.
     */
    public Alarm(Long id) {
        this.id = id;
    }

    /**
     * The parameter order matches the column ordinals 0 to 16 that AlarmDao.readEntity passes in.
     * Reordering the parameters would silently put values into the wrong fields wherever the types
     * match, for example the five Date columns.
     */
    public Alarm(Long id, String alarmId, String parentAlarmId, Integer source, java.util.Date dateTime, String flags, String position, String posMethod, java.util.Date dateTimePosition, Integer state, Integer callStatus, Boolean smsSent, java.util.Date lastSentPositionDate, java.util.Date lastSentBeaconDate, java.util.Date lastUploadedPhotoDateTaken, Integer countUploadedPhotosTakenBeforeAlarm, java.util.Date lastModifiedDateOfPrivateAudioMessage) {
        this.id = id;
        this.alarmId = alarmId;
        this.parentAlarmId = parentAlarmId;
        this.source = source;
        this.dateTime = dateTime;
        this.flags = flags;
        this.position = position;
        this.posMethod = posMethod;
        this.dateTimePosition = dateTimePosition;
        this.state = state;
        this.callStatus = callStatus;
        this.smsSent = smsSent;
        this.lastSentPositionDate = lastSentPositionDate;
        this.lastSentBeaconDate = lastSentBeaconDate;
        this.lastUploadedPhotoDateTaken = lastUploadedPhotoDateTaken;
        this.countUploadedPhotosTakenBeforeAlarm = countUploadedPhotosTakenBeforeAlarm;
        this.lastModifiedDateOfPrivateAudioMessage = lastModifiedDateOfPrivateAudioMessage;
    }

    /**
     * AlarmDao.getKey returns this value, so it stays null until the entity is inserted or loaded.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public String getParentAlarmId() {
        return parentAlarmId;
    }

    public void setParentAlarmId(String parentAlarmId) {
        this.parentAlarmId = parentAlarmId;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public java.util.Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(java.util.Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPosMethod() {
        return posMethod;
    }

    public void setPosMethod(String posMethod) {
        this.posMethod = posMethod;
    }

    public java.util.Date getDateTimePosition() {
        return dateTimePosition;
    }

    public void setDateTimePosition(java.util.Date dateTimePosition) {
        this.dateTimePosition = dateTimePosition;
    }

    /**
     * The state code is stored as INTEGER; a null here leaves the STATE column NULL on the next
     * insert or update.
     */
    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(Integer callStatus) {
        this.callStatus = callStatus;
    }

    /**
     * Returns the boxed value, so `if (alarm.getSmsSent())` throws when the column was NULL.
     */
    public Boolean getSmsSent() {
        return smsSent;
    }

    public void setSmsSent(Boolean smsSent) {
        this.smsSent = smsSent;
    }

    public java.util.Date getLastSentPositionDate() {
        return lastSentPositionDate;
    }

    public void setLastSentPositionDate(java.util.Date lastSentPositionDate) {
        this.lastSentPositionDate = lastSentPositionDate;
    }

    public java.util.Date getLastSentBeaconDate() {
        return lastSentBeaconDate;
    }

    public void setLastSentBeaconDate(java.util.Date lastSentBeaconDate) {
        this.lastSentBeaconDate = lastSentBeaconDate;
    }

    public java.util.Date getLastUploadedPhotoDateTaken() {
        return lastUploadedPhotoDateTaken;
    }

    public void setLastUploadedPhotoDateTaken(java.util.Date lastUploadedPhotoDateTaken) {
        this.lastUploadedPhotoDateTaken = lastUploadedPhotoDateTaken;
    }

    public Integer getCountUploadedPhotosTakenBeforeAlarm() {
        return countUploadedPhotosTakenBeforeAlarm;
    }

    public void setCountUploadedPhotosTakenBeforeAlarm(Integer countUploadedPhotosTakenBeforeAlarm) {
        this.countUploadedPhotosTakenBeforeAlarm = countUploadedPhotosTakenBeforeAlarm;
    }

    public java.util.Date getLastModifiedDateOfPrivateAudioMessage() {
        return lastModifiedDateOfPrivateAudioMessage;
    }

    /**
     * This is the last field and maps to column ordinal 16, which is bind position 17 in
     * AlarmDao.bindValues.
     */
    public void setLastModifiedDateOfPrivateAudioMessage(java.util.Date lastModifiedDateOfPrivateAudioMessage) {
        this.lastModifiedDateOfPrivateAudioMessage = lastModifiedDateOfPrivateAudioMessage;
    }

}

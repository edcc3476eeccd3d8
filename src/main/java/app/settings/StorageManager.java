/*
 * Wraps a greenDAO session with the queries and writes used for alarms, positions, beacon
 * sightings and settings. Alarms form a parent–child tree through ParentAlarmId: a root has a null
 * parent, and child alarms are found and deleted by their parent's alarm id. Positions and beacon
 * items are time-stamped rows that get trimmed to the newest N by id and looked up by time.
 * syncSettings merges server setting entries into the Setting table. It uses resolveSettingId to
 * tell whether each entry is new, changed or unchanged, and applySettingValue to store the typed
 * value.
 */
package app.settings;

import android.location.Location;

import com.obrazo.alarmnew.model.response.ClientSettingsEntry;
import com.obrazo.alarmnew.model.response.ClientSettingsEntry.DATA_TYPE;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;
import com.obrazo.alarmnew.storage.database.greendao.AlarmDao;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItemDao;
import com.obrazo.alarmnew.storage.database.greendao.DaoSession;
import com.obrazo.alarmnew.storage.database.greendao.Position;
import com.obrazo.alarmnew.storage.database.greendao.PositionDao;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.storage.database.greendao.SettingDao;

import alarm.controller.AlarmController.AlarmSource;
import alarm.controller.AlarmController.AlarmState;
import app.beacon.scan.BeaconInfo;
import app.device.ValueHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class StorageManager {
	/**
	 * The single session that supplies every DAO used below; all reads and writes go through it.
	 */
	private DaoSession daoSession;

	public StorageManager(DaoSession daoSession) {
		this.daoSession = daoSession;
	}
	
	// Returns -2 if no local setting exists, -1 if the stored value equals the entry's value, else the local id.
	private long resolveSettingId(ClientSettingsEntry entry) {
		// Matches on key alone; findSettingByKey takes the first row if the key occurs more than
		// once.
		Setting setting = findSettingByKey(entry.getKey());
		
		if (setting == null) {
			return -2L;
		}
		
		String type = entry.getType();
		String value = entry.getDefaultValue();
		
		long id = setting.getId();
		
		// Only the column matching the entry's type is compared, and the type name is matched
		// case-insensitively. An unknown type never matches, so that setting counts as changed.
		// Example: type "i", default "5" and stored int 5 returns -1.
		if (
			(DATA_TYPE.S.name().equalsIgnoreCase(type) && ValueHelper.equalsIgnoreCaseString(value, setting.getStringValue()))
			||
			(DATA_TYPE.I.name().equalsIgnoreCase(type) && ValueHelper.compareInteger(ValueHelper.parseInteger(value), setting.getIntValue()))
			||
			(DATA_TYPE.F.name().equalsIgnoreCase(type) && ValueHelper.compareFloat(ValueHelper.parseFloat(value), setting.getFloatValue()))
			||
			(DATA_TYPE.B.name().equalsIgnoreCase(type) && ValueHelper.compareBoolean(ValueHelper.parseBoolean(value), setting.getBoolValue()))
		   ) {
			return -1L;
		}
		
		return id;
	}
	
	/**
	 * Writes the parsed value into the one column that matches the type; an unrecognised type
	 * leaves every value column unset.
	 */
	private void applySettingValue(Setting setting, String type, String value) {
		
		if (DATA_TYPE.S.name().equalsIgnoreCase(type)) {
			setting.setStringValue(value);
		} else if (DATA_TYPE.I.name().equalsIgnoreCase(type)) {
			setting.setIntValue(ValueHelper.parseInteger(value));
		} else if (DATA_TYPE.F.name().equalsIgnoreCase(type)) {
			setting.setFloatValue(ValueHelper.parseFloat(value));
		} else if (DATA_TYPE.B.name().equalsIgnoreCase(type)) {
			setting.setBoolValue(ValueHelper.parseBoolean(value));
		}
	}
	
	/**
	 * Keeps the newest limit rows by id and deletes the rest. Sorting by id descending with an
	 * unbounded limit of -1 and an offset of limit selects every row after the first limit.
	 * Example: 120 rows with limit 100 deletes the 20 lowest ids.
	 */
	public void deleteBeaconItems(int limit) {
		AbstractDao beaconItemDao = daoSession.getBeaconItemDao();
		
		QueryBuilder qb = beaconItemDao.queryBuilder();
		qb.orderDesc(BeaconItemDao.Properties.Id);
		qb.limit(-1);
		qb.offset(limit);
		
		List<BeaconItem> list = qb.list();
		
		if (list.size() > 0) {
			beaconItemDao.deleteInTx(list);
		}
	}
	
	/**
	 * Same trimming as deleteBeaconItems, applied to positions.
	 */
	public void deletePositions(int limit) {
		AbstractDao positionDao = daoSession.getPositionDao();
		
		QueryBuilder qb = positionDao.queryBuilder();
		qb.orderDesc(PositionDao.Properties.Id);
		qb.limit(-1);
		qb.offset(limit);
		
		List<Position> list = qb.list();
		
		if (list.size() > 0) {
			positionDao.deleteInTx(list);
		}
	}
	
	/**
	 * Builds an unsaved Alarm that stores enum codes for source and state and a zero count of
	 * photos taken before the alarm; insertAlarm persists it.
	 */
	public Alarm createAlarm(String alarmId, AlarmSource source, org.joda.time.DateTime dateTimeAlarm, String flags, String position, String posMethod, Date dateTimePosition, AlarmState state) {
		Alarm alarm = new Alarm();
		
		alarm.setAlarmId(alarmId);
		alarm.setSource(source.getCode());
		alarm.setDateTime(dateTimeAlarm.toDate());
		alarm.setFlags(flags);
		alarm.setPosition(position);
		alarm.setPosMethod(posMethod);
		alarm.setDateTimePosition(dateTimePosition);
		alarm.setState(state.getCode());
		alarm.setCountUploadedPhotosTakenBeforeAlarm(0);
		
		return alarm;
	}
	
	/**
	 * Deletes the alarm's children (rows whose ParentAlarmId equals its alarm id) and then the
	 * alarm itself in one transaction, so a failure removes neither.
	 */
	public void deleteAlarmWithChildren(final Alarm alarm) {
		try {
			final AlarmDao alarmDao = daoSession.getAlarmDao();
			
			// Execute a Runnable in one single database transaction
			daoSession.runInTx(new Runnable() {
				@Override
				public void run() {
					QueryBuilder qb = alarmDao.queryBuilder();
					qb.where(AlarmDao.Properties.ParentAlarmId.eq(alarm.getAlarmId()));
					
					// Bulk delete the matching alarms, then the given alarm
					qb.buildDelete().executeDeleteWithoutDetachingEntities();
					
					alarmDao.delete(alarm);
				}
			});
		} catch (Throwable t) {
			// Any error is printed and swallowed, so callers get no signal whether the delete
			// happened.
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns one alarm with no parent, or null if there is none. No ordering is set, so with
	 * several roots the database decides which one comes back.
	 */
	public Alarm findRootAlarm() {
		Alarm result = null;
		
		AbstractDao alarmDao = daoSession.getAlarmDao();
		
		QueryBuilder qb = alarmDao.queryBuilder();
		qb.where(AlarmDao.Properties.ParentAlarmId.isNull());
		qb.limit(1);
		
		result = (Alarm) qb.unique();
		
		return result;
	}
	
	/**
	 * Returns the item with the smallest DateTime strictly after stopPoint, or the smallest
	 * overall when stopPoint is null; null if no row qualifies.
	 */
	public BeaconItem findLatestBeaconItem(Date stopPoint) {
		AbstractDao beaconItemDao = daoSession.getBeaconItemDao();
		
		if (stopPoint != null) {
			QueryBuilder qb = beaconItemDao.queryBuilder();
			
			Property dateTimeCondition = BeaconItemDao.Properties.DateTime;
			
			qb.where(dateTimeCondition.gt(stopPoint));
			
			qb.orderAsc(dateTimeCondition);
			qb.limit(1);
			
			BeaconItem item = (BeaconItem) qb.unique();
			
			return item;
		} else {
			QueryBuilder qb = beaconItemDao.queryBuilder();
			
			Property dateTimeCondition = BeaconItemDao.Properties.DateTime;
			
			qb.orderAsc(dateTimeCondition);
			qb.limit(1);
			
			BeaconItem item = (BeaconItem) qb.unique();
			
			return item;
		}
	}
	
	/**
	 * Same selection as findLatestBeaconItem, applied to positions.
	 */
	public Position findLatestPosition(Date stopPoint) {
		AbstractDao positionDao = daoSession.getPositionDao();
		
		if (stopPoint != null) {
			QueryBuilder qb = positionDao.queryBuilder();
			
			Property dateTimeCondition = PositionDao.Properties.DateTime;
			
			qb.where(dateTimeCondition.gt(stopPoint));
			
			qb.orderAsc(dateTimeCondition);
			qb.limit(1);
			
			Position item = (Position) qb.unique();
			
			return item;
		} else {
			QueryBuilder qb = positionDao.queryBuilder();
			
			Property dateTimeCondition = PositionDao.Properties.DateTime;
			
			qb.orderAsc(dateTimeCondition);
			qb.limit(1);
			
			Position item = (Position) qb.unique();
			
			return item;
		}
	}
	
	/**
	 * Finds a single position bounded by the given time, ordered by date.
	 */
	public Position findPositionSince(Date tRisingEdge) {
		AbstractDao positionDao = daoSession.getPositionDao();
		
		QueryBuilder qb = positionDao.queryBuilder();
		
		Property dateTimeCondition = PositionDao.Properties.DateTime;
		
		// The le condition with descending order picks the newest position at or before
		// tRisingEdge; null if every position is later.
		qb.where(dateTimeCondition.le(tRisingEdge));
		
		qb.orderDesc(dateTimeCondition);
		qb.limit(1);
		
		Position item = (Position) qb.unique();
		
		return item;
	}
	
	/**
	 * Finds positions bounded by the given time, ordered by date.
	 * 
	 * @param maxIntervalMin maximum number of positions returned
	 * @param eventTime
	 * @return
	 */
	public List<Position> findPositionsSince(int maxIntervalMin, Date eventTime) {
		List<Position> result = null;
		
		AbstractDao positionDao = daoSession.getPositionDao();
		
		QueryBuilder qb = positionDao.queryBuilder();
		
		Property dateTimeCondition = PositionDao.Properties.DateTime;
		
		// Returns up to maxIntervalMin positions at or before eventTime, newest first. Example:
		// limit 3 over times 10, 20, 30, 40 with eventTime 35 gives 30, 20, 10.
		qb.where(dateTimeCondition.le(eventTime));
		
		qb.orderDesc(dateTimeCondition);
		qb.limit(maxIntervalMin);
		
		result = qb.list();
		
		return result;
	}
	
	/**
	 * Finds a pending alarm by the alarm id of its parent alarm.
	 * 
	 * @param parentAlarmAlarmId
	 * @return
	 */
	public Alarm findPendingAlarm(String parentAlarmAlarmId) {
		Alarm alarm = null;
		
		if (parentAlarmAlarmId != null) {
			AbstractDao alarmDao = daoSession.getAlarmDao();
			
			QueryBuilder qb = alarmDao.queryBuilder();
			
			// Both conditions must hold, and the lowest id wins, so the earliest inserted pending
			// child is returned. A null parent id skips the query and returns null.
			qb.where(AlarmDao.Properties.ParentAlarmId.eq(parentAlarmAlarmId), AlarmDao.Properties.State.eq(AlarmState.Pending.getCode()));
			qb.orderAsc(AlarmDao.Properties.Id);
			qb.limit(1);
			
			alarm = (Alarm) qb.unique();
		}
	
		return alarm;
	}
	
	/**
	 * Resolves a setting by its key.
	 * 
	 * @param key
	 * @return
	 */
	public Setting findSettingByKey(String key) {
		Setting setting = null;
		
		AbstractDao settingDao = daoSession.getSettingDao();
		
		QueryBuilder qb = settingDao.queryBuilder();
		
		qb.where(SettingDao.Properties.Key.eq(key));
		
		// Lists the rows instead of calling unique(), so duplicate keys do not throw; the first
		// returned row is used, and null is returned when nothing matches.
		List<Setting> settings = (List<Setting>) qb.list();
		
		if (settings.size() != 0) {
			setting = settings.get(0);
		}
		
		return setting;
	}
	
	public void insertAlarm(Alarm alarm) {
		AbstractDao alarmDao = daoSession.getAlarmDao();
		
		alarmDao.insertInTx(new Alarm[] { alarm });
	}
	
	public void insertBeaconItem(BeaconInfo beacon) {
		AbstractDao beaconItemDao = daoSession.getBeaconItemDao();
		
		BeaconItem item = new BeaconItem();
		// A sighting is stored even without a beacon; in that case only its time is set and the id
		// and distance columns stay unset.
		item.setDateTime(beacon.dateTime.toDate());
		
		if (beacon.beacon != null) {
			item.setId1(beacon.beacon.getId1().toString());
			item.setId2(beacon.beacon.getId2().toString());
			item.setId3(beacon.beacon.getId3().toString());
			
			item.setDistance(beacon.beacon.getDistance());
		}
		
		beaconItemDao.insertInTx(new BeaconItem[] { item });
	}
	
	public boolean insertPositionIfNew(Location location) {
		boolean result = false;
		
		AbstractDao positionDao = daoSession.getPositionDao();
		
		QueryBuilder qb = positionDao.queryBuilder();
		
		Property dateTimeCondition = PositionDao.Properties.DateTime;
		
		// A fix whose timestamp is already stored is treated as a duplicate and skipped; the
		// return value tells whether a row was inserted.
		qb.where(dateTimeCondition.eq(new Date(location.getTime())));
		
		Position existingPosition = (Position) qb.unique();
		
		if (existingPosition == null) {
			Position position = new Position();
			
			position.setAltitude(location.getAltitude());
			position.setLatitude(location.getLatitude());
			position.setLongitude(location.getLongitude());
			
			position.setAccuracy(location.getAccuracy());
			
			position.setSpeed(location.getSpeed());
			
			position.setDateTime(new Date(location.getTime()));
			
			position.setProvider(location.getProvider());
			
			positionDao.insertInTx(new Position[] { position });
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Syncs settings with server settings.
	 * 
	 * @param clientSettings
	 * @param settings
	 */
	public HashMap<String, Setting> syncSettings(ArrayList<ClientSettingsEntry> clientSettings, HashSet<String> settings, boolean deleteLocalSettings) {
		final HashMap<String, Setting> syncedSettings = new HashMap<String, Setting>();
		
		final SettingDao settingDao = daoSession.getSettingDao();
		
		ArrayList<Setting> newSettings = new ArrayList<Setting>();
		ArrayList<Setting> updatedSettings = new ArrayList<Setting>();
		
		// Example: with allowed keys {a} and entries a (changed) and b, b is skipped, a is queued
		// as an update, and only a is returned.
		for (ClientSettingsEntry clienSetting : clientSettings) {
			String key = clienSetting.getKey();
			
			// Filter for the allowed keys.
			if (!settings.contains(key)) {
				continue;
			}
			
			long id;
			
			// With deleteLocalSettings, every entry is treated as new, because all local rows are
			// removed before the inserts.
			if (deleteLocalSettings) {
				id = -2L;
			} else {
				id = resolveSettingId(clienSetting);
			}
			
			// The value has not changed.
			if (id == -1L) {
				continue;
			}
			
			// When updating, the fresh Setting carries the existing id, so updateInTx rewrites the
			// row from this object alone and the value columns for other types end up empty.
			Setting setting = new Setting();
			
			if (id != -2L) {
				setting.setId(id);
				
				updatedSettings.add(setting);
			} else {
				newSettings.add(setting);
			}
			
			setting.setKey(key);
			
			setting.setType(clienSetting.getType());
			
			applySettingValue(setting, clienSetting.getType(), clienSetting.getDefaultValue());
			
			setting.setVisible(clienSetting.getVisible());
			setting.setChangeable(clienSetting.getChangeable());
			setting.setMin(ValueHelper.parseFloat(clienSetting.getMin()));
			setting.setMax(ValueHelper.parseFloat(clienSetting.getMax()));
			
			// Only new or changed entries go into the returned map; unchanged and disallowed keys
			// are left out.
			syncedSettings.put(key, setting);
		}
		
		// Only the deletion runs in this transaction, and the inserts and updates below each use
		// their own. The deletion must come first, or it would wipe the settings just inserted.
		daoSession.runInTx(() -> {
				// Delete all local settings.
				if (deleteLocalSettings) {
					settingDao.deleteAll();
				}
			}
		);
		
		if (newSettings.size() != 0) {
			settingDao.insertInTx(newSettings);
		}
		
		if (updatedSettings.size() != 0) {
			settingDao.updateInTx(updatedSettings);
		}
		
		return syncedSettings;
	}
	
	public void updateAlarm(Alarm alarm) {
		AbstractDao alarmDao = daoSession.getAlarmDao();
		
		// Writes every column of the given alarm by primary key, inside a transaction.
		alarmDao.updateInTx(new Alarm[] { alarm });
	}
}

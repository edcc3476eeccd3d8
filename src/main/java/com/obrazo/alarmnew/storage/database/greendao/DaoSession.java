/*
 * Gives one unit of work its own DAO instances. Each DaoConfig from DaoMaster is cloned and given
 * an identity scope of the requested type. That config builds the session's DAO, which is then
 * registered under its entity class. Sessions share the database but not their caches of loaded
 * entities.
 */
package com.obrazo.alarmnew.storage.database.greendao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

// Written in the greenDAO 1.3.7 generator form.
/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies; their identity scopes hold only the entities that this session has
     * loaded.
     */
    private final DaoConfig alarmDaoConfig;
    private final DaoConfig beaconItemDaoConfig;
    private final DaoConfig positionDaoConfig;
    private final DaoConfig settingDaoConfig;

    private final AlarmDao alarmDao;
    private final BeaconItemDao beaconItemDao;
    private final PositionDao positionDao;
    private final SettingDao settingDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that the identity scope set up next belongs to this session alone. The map
        // entry must exist: DaoMaster's constructor registers all four DAO classes.
        alarmDaoConfig = daoConfigMap.get(AlarmDao.class).clone();
        alarmDaoConfig.initIdentityScope(type);

        beaconItemDaoConfig = daoConfigMap.get(BeaconItemDao.class).clone();
        beaconItemDaoConfig.initIdentityScope(type);

        positionDaoConfig = daoConfigMap.get(PositionDao.class).clone();
        positionDaoConfig.initIdentityScope(type);

        settingDaoConfig = daoConfigMap.get(SettingDao.class).clone();
        settingDaoConfig.initIdentityScope(type);

        // Built after the configs so that each DAO uses this session's cloned config and holds a
        // reference back to the session.
        alarmDao = new AlarmDao(alarmDaoConfig, this);
        beaconItemDao = new BeaconItemDao(beaconItemDaoConfig, this);
        positionDao = new PositionDao(positionDaoConfig, this);
        settingDao = new SettingDao(settingDaoConfig, this);

        // Lets the generic session methods, such as insert given only an entity, find the right
        // DAO from the entity's class.
        registerDao(Alarm.class, alarmDao);
        registerDao(BeaconItem.class, beaconItemDao);
        registerDao(Position.class, positionDao);
        registerDao(Setting.class, settingDao);
    }

    public void clear() {
        // Empties each entity cache so that later loads build fresh objects from the database
        // instead of returning cached ones.
        alarmDaoConfig.getIdentityScope().clear();
        beaconItemDaoConfig.getIdentityScope().clear();
        positionDaoConfig.getIdentityScope().clear();
        settingDaoConfig.getIdentityScope().clear();
    }

    public AlarmDao getAlarmDao() {
        return alarmDao;
    }

    public BeaconItemDao getBeaconItemDao() {
        return beaconItemDao;
    }

    public PositionDao getPositionDao() {
        return positionDao;
    }

    public SettingDao getSettingDao() {
        return settingDao;
    }

}

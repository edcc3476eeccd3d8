package com.obrazo.alarmnew.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import app.logging.LogWrapper;

import com.obrazo.alarmnew.storage.database.greendao.DaoMaster;

/**
 * Opens the app database. Unlike DaoMaster.DevOpenHelper, an upgrade keeps the rows: settings and
 * pending alarms live here, so only the tables that are missing are created.
 */
public class ObrazoDevOpenHelper extends DaoMaster.OpenHelper {
    private final LogWrapper logger = LogWrapper.forClass(ObrazoDevOpenHelper.class);

    public ObrazoDevOpenHelper(Context context, String name, CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.trace("Upgrading schema from version " + oldVersion + " to " + newVersion + ", keeping data");
        DaoMaster.createAllTables(db, true);
    }
}

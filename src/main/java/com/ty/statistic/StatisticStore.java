/*
 * Keeps action records in a SQLite file named statitic2.db in a directory on external storage.
 * Each public operation opens the database, creating the STATISTIC table if it is missing, then
 * runs one insert, delete or query and closes it again. No connection stays open between calls.
 */
package com.ty.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatisticStore {
    private final static String STORAGE_DIR_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "TYData/";
    private final static String DB_FILE_NAME = "statitic2.db";
    Context context;
    private String dbPath;
    private SQLiteDatabase db;

    static final String TABLE_STATISTIC = "STATISTIC";
    static final String FIELD_STATISTIC_PRIMARY_KEY = "_id" ;
    static final String FIELD_STATISTIC_BUILDING_ID = "bi" ;
    static final String FIELD_STATISTIC_PERSON_ID = "pi" ;
    static final String FIELD_STATISTIC_DATA = "data";
    static final String FIELD_STATISTIC_OPERTYPE = "ot" ;
    static final String FIELD_STATISTIC_OPERTIME = "oti" ;

    /**
     * The path is built by plain concatenation, so a given dirPath must end with a separator; the
     * default ends with "TYData/". mkdir creates only the last directory level, and its result is
     * not checked.
     */
    public StatisticStore(String dirPath) {
        if (dirPath == null) {
            dirPath = STORAGE_DIR_PATH;
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        dbPath = dirPath + DB_FILE_NAME;
    }

    /**
     * 打开数据库
     */
    private void openDatabase() {
        // Reopens after closeDatabase and runs CREATE TABLE IF NOT EXISTS on every open.
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openOrCreateDatabase(this.dbPath, null);
            this.createTable();
        }
    }

    /**
     * 关闭数据库
     */
    private void closeDatabase() {
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Returns false when insert reports -1, for example when the building ID, person ID or data is
     * null, since every column is NOT NULL.
     */
    public Boolean insertStatistic(StatisticRecord data) {
        this.openDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_STATISTIC_BUILDING_ID, data.getBuildingID());
        cv.put(FIELD_STATISTIC_OPERTYPE, data.getOperationType().type());
        cv.put(FIELD_STATISTIC_OPERTIME, data.getOperationTime());
        cv.put(FIELD_STATISTIC_PERSON_ID, data.getPersonID());
        cv.put(FIELD_STATISTIC_DATA, data.getData());
        long row = db.insert(TABLE_STATISTIC, null, cv);
        this.closeDatabase();
        return row != -1;
    }

    /**
     * Compares the deleted row count with zero, so true means the table was already empty and
     * false means rows were removed.
     */
    public Boolean deleteAllStatistic() {
        this.openDatabase();
        long row = db.delete(TABLE_STATISTIC, null, null);
        this.closeDatabase();
        return row == 0;
    }

    List<StatisticRecord> getTodayStatistc() {
        List<StatisticRecord> array = new ArrayList<>();
        this.openDatabase();
        String[] columns = new String[]{FIELD_STATISTIC_BUILDING_ID, FIELD_STATISTIC_OPERTYPE, FIELD_STATISTIC_OPERTIME, FIELD_STATISTIC_PERSON_ID, FIELD_STATISTIC_DATA};
        // The first argument requests DISTINCT over the five selected columns. Because _id is not
        // selected, rows equal in all five collapse into one record. Operation times are compared
        // with today's start in milliseconds.
        Cursor cursor = db.query(true,TABLE_STATISTIC, columns, FIELD_STATISTIC_OPERTIME + " >= ?", new String[]{getTodayStartMillis() + ""}, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                StatisticRecord info = new StatisticRecord();
                // Column indexes follow the order of the columns array.
                info.setBuildingID(cursor.getString(0));
                info.setOperationType(StatisticRecord.OperationType.valueOf(cursor.getInt(1)));
                info.setOperationTime(cursor.getDouble(2));
                info.setPersonID(cursor.getString(3));
                info.setData(cursor.getString(4));
                array.add(info);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        this.closeDatabase();
        return array;
    }

    /**
     * Truncates the current time to a multiple of 86,400,000 ms, which is midnight UTC. For now =
     * 90,000,000 the remainder is 3,600,000 and the result is 86,400,000.
     */
    private long getTodayStartMillis() {
        Date now = new Date();
        return now.getTime() - now.getTime()%(24*3600000);
    }

    /**
     * 创建数据表
     */
    private void createTable() {
        // oti is REAL to match the double operation time, and ot holds the enum code.
        final String CREATE_STATISTIC_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_STATISTIC
                + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "bi"
                + " TEXT NOT NULL, " + "pi"
                + " TEXT NOT NULL, " + FIELD_STATISTIC_DATA
                + " TEXT NOT NULL, " + "ot"
                + " INTEGER NOT NULL, " + "oti"
                + " REAL NOT NULL);";
        db.execSQL(CREATE_STATISTIC_TABLE_SQL);
    }
}

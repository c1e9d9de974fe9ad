/*
 * Static entry point for recording and uploading statistics. While enableStatistic is true, each
 * recording method builds a StatisticRecord stamped with the current epoch milliseconds and the
 * manager's current person ID. It inserts the record through a fresh store in the default
 * directory. Uploading sends today's records and then starts a new person ID.
 */
package com.ty.statistic;

import java.util.Date;

public class TYStatistic {
    /**
     * When false, recording and uploading return at once; the version and person ID methods are
     * not gated.
     */
    public static Boolean enableStatistic = true;

    public static void setStatisticEnable(Boolean enable) {
        enableStatistic = enable;
    }

    public static void setStastisticMapVersion(String version) {
        StatisticManager.getInstance().setMapVersion(version);
    }

    public static void setStastisticLocVersion(String version) {
        StatisticManager.getInstance().setLocVersion(version);
    }

    public static void resetPersonID() {
        StatisticManager.getInstance().resetPersonID();
    }

    public static String getPersonID() {
        return StatisticManager.getInstance().getPersonID();
    }

    /**
     * Resets the person ID as soon as the manager's upload call returns, so records made
     * afterwards carry the next person ID.
     */
    public static void uploadTodayStatistic() {
        if (!enableStatistic) return;
        StatisticManager.getInstance().uploadTodayStatistic();
        StatisticManager.getInstance().resetPersonID();
    }

    /**
     * Stores an empty string as data because the column is NOT NULL.
     */
    public static void stastisticMapLoadTimes(String building_id) {
        if (!enableStatistic) return;
        StatisticStore store = new StatisticStore(null);
        StatisticRecord record = new StatisticRecord();
        record.setBuildingID(building_id);
        record.setOperationType(StatisticRecord.OperationType.OTMapLoad);
        record.setOperationTime(new Date().getTime());
        record.setPersonID(StatisticManager.getInstance().getPersonID());
        record.setData("");
        store.insertStatistic(record);
    }

    public static void stastisticKeySearch(String building_id, String name) {
        if (!enableStatistic) return;
        StatisticStore store = new StatisticStore(null);
        StatisticRecord record = new StatisticRecord();
        record.setBuildingID(building_id);
        record.setOperationType(StatisticRecord.OperationType.OTKeySearch);
        record.setOperationTime(new Date().getTime());
        record.setPersonID(StatisticManager.getInstance().getPersonID());
        record.setData(name);
        store.insertStatistic(record);
    }

    /**
     * Recorded as a route operation, which the upload counts under "pois".
     */
    public static void stastisticPoi(String building_id, String poiId) {
        if (!enableStatistic) return;
        StatisticStore store = new StatisticStore(null);
        StatisticRecord record = new StatisticRecord();
        record.setBuildingID(building_id);
        record.setOperationType(StatisticRecord.OperationType.OTMapRoute);
        record.setOperationTime(new Date().getTime());
        record.setPersonID(StatisticManager.getInstance().getPersonID());
        record.setData(poiId);
        store.insertStatistic(record);
    }
}

/*
 * Checks how TYStatistic calls become rows in StatisticStore. Each call stores one row for today,
 * carrying the current person ID. The enable switch stops recording and starts it again. The today
 * query skips rows from earlier days, and deleting empties the store. A record also survives a
 * round trip through JSON.
 */
package com.ty.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void emptyStore() {
        // The default store, new StatisticStore(null), is the one the TYStatistic calls fill, as
        // the assertions below rely on. Emptying it keeps rows from other tests out of the counts.
        new StatisticStore(null).deleteAllStatistic();
        // Recording is switched on through a static call, so each test starts with it on, whatever
        // an earlier test left behind.
        TYStatistic.setStatisticEnable(true);
    }

    @Test
    public void recordCallsStoreTodaysRows() {
        String person = TYStatistic.getPersonID();
        TYStatistic.stastisticMapLoadTimes("B1");
        TYStatistic.stastisticKeySearch("B1", "cafe");
        TYStatistic.stastisticPoi("B2", "poi-7");

        List<StatisticRecord> rows = new StatisticStore(null).getTodayStatistc();
        assertEquals(3, rows.size());
        // Rows come back in call order. A map load stores empty data, and a POI call is stored as
        // OTMapRoute with the POI ID as its data.
        assertRow(rows.get(0), "B1", StatisticRecord.OperationType.OTMapLoad, "", person);
        assertRow(rows.get(1), "B1", StatisticRecord.OperationType.OTKeySearch, "cafe", person);
        assertRow(rows.get(2), "B2", StatisticRecord.OperationType.OTMapRoute, "poi-7", person);
    }

    @Test
    public void disabledStatisticsStoreNothing() {
        TYStatistic.setStatisticEnable(false);
        TYStatistic.stastisticMapLoadTimes("B1");
        TYStatistic.stastisticKeySearch("B1", "cafe");
        TYStatistic.stastisticPoi("B1", "poi-7");
        assertTrue(new StatisticStore(null).getTodayStatistc().isEmpty());

        TYStatistic.setStatisticEnable(true);
        TYStatistic.stastisticKeySearch("B1", "cafe");
        // One call after re-enabling gives exactly one row, so nothing from the disabled calls was
        // held back and stored later.
        assertEquals(1, new StatisticStore(null).getTodayStatistc().size());
    }

    @Test
    public void todaysRowsLeaveOutEarlierDaysAndDeleteEmptiesTheStore() {
        // This store lives in a temporary folder, apart from the default store, so the hand-made
        // rows can't mix with recorded ones.
        StatisticStore store = new StatisticStore(folder.getRoot().getPath() + File.separator);
        store.deleteAllStatistic();
        long now = new Date().getTime();
        // Two days back is 2 × 24 × 3,600,000 = 172,800,000 ms. That lands on an earlier calendar
        // day whatever the time of day now.
        store.insertStatistic(record("old", now - 2 * 24 * 3600000L));
        store.insertStatistic(record("new", now));

        List<StatisticRecord> rows = store.getTodayStatistc();
        assertEquals(1, rows.size());
        assertEquals("new", rows.get(0).getBuildingID());

        store.deleteAllStatistic();
        assertTrue(store.getTodayStatistc().isEmpty());
    }

    @Test
    public void recordJsonReadsBackTheSameRecord() {
        // Both types are round-tripped, which shows parseJson maps each operation type back rather
        // than defaulting to one.
        for (StatisticRecord.OperationType type : new StatisticRecord.OperationType[]{
                StatisticRecord.OperationType.OTMapLoad, StatisticRecord.OperationType.OTMapRoute}) {
            StatisticRecord record = record("B1", 1700000000123.0);
            record.setOperationType(type);
            StatisticRecord parsed = new StatisticRecord();
            parsed.parseJson(record.buildJson());
            assertRow(parsed, "B1", type, "poi-7", "p1");
            // A whole-millisecond time compared with zero tolerance shows the double passes
            // through JSON unchanged.
            assertEquals(1700000000123.0, parsed.getOperationTime(), 0);
        }
    }

    /**
     * Builds an OTMapRoute row for person "p1" with data "poi-7". The JSON round-trip test then
     * overrides the type.
     */
    private static StatisticRecord record(String building, double time) {
        StatisticRecord record = new StatisticRecord();
        record.setBuildingID(building);
        record.setOperationType(StatisticRecord.OperationType.OTMapRoute);
        record.setOperationTime(time);
        record.setPersonID("p1");
        record.setData("poi-7");
        return record;
    }

    private static void assertRow(StatisticRecord row, String building, StatisticRecord.OperationType type,
                                  String data, String person) {
        assertEquals(building, row.getBuildingID());
        assertEquals(type, row.getOperationType());
        assertEquals(data, row.getData());
        assertEquals(person, row.getPersonID());
    }
}

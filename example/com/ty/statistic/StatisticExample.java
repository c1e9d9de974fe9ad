/*
 * Runs the library from start to finish under Robolectric, the way a host app would. It points
 * uploads at a local server and gives the shadow Bluetooth adapter an address, which the upload
 * sends as its mac. It then clears the store and records map loads, searches and POI taps for two
 * buildings. Finally it uploads today's rows and polls the store until it empties or about five
 * seconds pass.
 */
package com.ty.statistic;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.ty.util.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, run under Robolectric: mvn -q -Pexample test [-Dserver=URL]
 * (start the stand-in server first: java stubs/StatisticServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticExample {
    @Test
    public void run() throws InterruptedException {
        HttpHandler.serverUrl = System.getProperty("server", "http://127.0.0.1:8765/");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:12:34:56");
        // Emptying the store first means the row count printed below covers only this run's six
        // calls.
        new StatisticStore(null).deleteAllStatistic();

        TYStatistic.setStastisticMapVersion("1.2.0");
        TYStatistic.setStastisticLocVersion("2.0.1");
        System.out.println("person ID: " + TYStatistic.getPersonID());
        TYStatistic.stastisticMapLoadTimes("B001");
        TYStatistic.stastisticKeySearch("B001", "coffee");
        TYStatistic.stastisticKeySearch("B001", "coffee shop");
        TYStatistic.stastisticPoi("B001", "POI-42");
        TYStatistic.stastisticMapLoadTimes("B002");
        TYStatistic.stastisticPoi("B002", "POI-7");
        StatisticStore store = new StatisticStore(null);
        System.out.println("recorded " + store.getTodayStatistc().size() + " rows today");

        System.out.println("uploading to " + HttpHandler.serverUrl);
        // The upload runs on a background thread, and rows are removed only after the server
        // accepts them, so the store can still be full when this returns.
        TYStatistic.uploadTodayStatistic();
        // This waits at most 50 × 100 ms = 5 s. A failed upload keeps its rows, so the loop then
        // ends with rows left.
        for (int i = 0; i < 50 && !store.getTodayStatistc().isEmpty(); i++) Thread.sleep(100);
        System.out.println("rows left in the store: " + store.getTodayStatistc().size()
                + "; new person ID: " + TYStatistic.getPersonID());
    }
}

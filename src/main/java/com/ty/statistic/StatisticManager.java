/*
 * Turns the day's stored user-action records into one JSON upload and sends it encrypted.
 * uploadTodayStatistic reads records from a StatisticStore, and buildUploadJson groups them by
 * building and then by person ID, counting search keys and route POIs and measuring each group's
 * time span. A successful upload's callback then clears the store. The manager is a lazily created
 * singleton that also holds the map and locator versions written into each upload and the current
 * person ID stamped on new records.
 */
package com.ty.statistic;

import com.ty.util.AESUtil;
import com.ty.util.HttpHandler;
import com.ty.util.Identifier;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticManager {
    private static final String DEFAULT_MAP_VERSION = "0.0.0";
    private static final String DEFAULT_LOC_VERSION = "0.0.0";

    /**
     * Returns the single instance; the holder class is initialised on the first call, so the
     * instance is created lazily.
     */
    public static synchronized StatisticManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final StatisticManager INSTANCE = new StatisticManager();
    }

    /**
     * Both versions are written into every upload as they stand and stay "0.0.0" until a setter is
     * called.
     */
    String mapVersion = DEFAULT_MAP_VERSION;
    String locVersion = DEFAULT_LOC_VERSION;

    public void setMapVersion(String mapVersion) {
        this.mapVersion = mapVersion;
    }

    public void setLocVersion(String locVersion) {
        this.locVersion = locVersion;
    }

    /**
     * Starts a new person ID from the current epoch milliseconds as a decimal string, so records
     * written afterwards form separate groups from earlier ones in an upload.
     */
    public void resetPersonID() {
        personID = (new Date().getTime()) + "";
    }

    private String personID;

    /**
     * Creates the ID on first use, so callers never receive null.
     */
    public String getPersonID() {
        if (personID == null) resetPersonID();
        return personID;
    }

    /**
     * Does nothing when the store holds no record from today's start onward. The payload is the
     * encrypted JSON string, and the mac field is also passed separately. On success every stored
     * row is deleted; on error the message is only printed and the rows stay for a later attempt.
     */
    public void uploadTodayStatistic() {
        List<StatisticRecord> data = loadTodayStatistics();
        if (data.size() > 0) {
            JSONObject value = buildUploadJson(data);
            String data_str = AESUtil.encrypt(value.toString());
            HttpHandler.XUtils3Callback<String> callback = new HttpHandler.XUtils3Callback<String>() {
                @Override
                public void onSuccess(String s) {
                    clearUploadedStatistics();
                }

                @Override
                public void onError(String err, Integer code) {
                    System.out.println(err);
                }
            };
            HttpHandler.uploadStatistic(AESUtil.toXor("", TYStatistic.class.getSimpleName()), data_str, value.optString("mac"), callback);
        }
    }

    /**
     * Builds the payload: top-level mac, platform "1", both versions and the current time, plus a
     * "statistics" array with one object per building and person pair. Returns null if any JSON
     * put throws.
     */
    private JSONObject buildUploadJson(List<StatisticRecord> data) {
        JSONObject result = new JSONObject();
        String bleMac = Identifier.getBLEMac();
        try {
            result.put("mac", bleMac);
            result.put("platform", "1");
            result.put("mapVersion", mapVersion);
            result.put("locVersion", locVersion);
            result.put("time", (new Date().getTime()) + "");
            JSONObject buildingJson = new JSONObject();
            // First pass: buildingJson maps building ID to person ID to an info object. The first
            // record of a pair fixes its "time" and seeds timeMax and timeMin.
            for (StatisticRecord i : data) {
                JSONObject buildingdata = buildingJson.optJSONObject(i.getBuildingID());
                if (buildingdata == null) {
                    buildingdata = new JSONObject();
                    buildingJson.put(i.getBuildingID(), buildingdata);
                }
                JSONObject info = buildingdata.optJSONObject(i.getPersonID());
                if (info == null) {
                    info = new JSONObject();
                    info.put("buildingID", i.getBuildingID());
                    info.put("personID", i.getPersonID());
                    info.put("keys", new JSONObject());
                    info.put("pois", new JSONObject());
                    info.put("timeMax", i.getOperationTime());
                    info.put("timeMin", i.getOperationTime());
                    info.put("time", i.getOperationTime());
                    info.put("useTime", 0);
                    buildingdata.put(i.getPersonID(), info);
                }
                // Widens the pair's time span; for example, records at 1000, 5000 and 3000 ms
                // leave timeMin at 1000 and timeMax at 5000.
                double operationTime = i.getOperationTime();
                double infoMax = info.optDouble("timeMax");
                double infoMin = info.optDouble("timeMin");
                if (operationTime > infoMax) info.put("timeMax", operationTime);
                else if (operationTime < infoMin) info.put("timeMin", operationTime);

                // Search and route records count how often each data string occurs, keyed by that
                // string, so searching "gate" twice gives {"name":"gate","count":2}. Map-load
                // records only create the pair and widen its span.
                if (i.getOperationType() == StatisticRecord.OperationType.OTKeySearch) {
                    JSONObject names = info.optJSONObject("keys");
                    JSONObject name = names.optJSONObject(i.getData());
                    if (name == null) {
                        name = new JSONObject();
                        name.put("name",i.getData());
                        name.put("count",1);
                    }
                    else {
                        int count = name.optInt("count");
                        name.put("count",  count + 1);
                    }
                    names.put(i.getData(), name);
                } else if (i.getOperationType() == StatisticRecord.OperationType.OTMapRoute) {
                    JSONObject names = info.optJSONObject("pois");
                    JSONObject name = names.optJSONObject(i.getData());
                    if (name == null) {
                        name = new JSONObject();
                        name.put("name",i.getData());
                        name.put("count",1);
                    }
                    else {
                        int count = name.optInt("count");
                        name.put("count",  count + 1);
                    }
                    names.put(i.getData(), name);
                }
            }
            // build result json from buildingJson
            JSONArray buildings = new JSONArray();
            // Flattens the two-level map into one array and replaces the helper fields with output
            // fields.
            Iterator<String> buildingKeys = buildingJson.keys();
            while (buildingKeys.hasNext()) {
                String bid = buildingKeys.next();
                JSONObject building = buildingJson.optJSONObject(bid);
                Iterator<String> personKeys = building.keys();
                while (personKeys.hasNext()) {
                    String pid = personKeys.next();
                    JSONObject person = building.optJSONObject(pid);
                    // Span in seconds: timeMin 1000 and timeMax 61000 give 60.0, and a pair with a
                    // single record gives 0.0.
                    double ut = (person.optDouble("timeMax") - person.optDouble("timeMin")) / 1000.0;
                    person.put("useTime", ut);
                    person.remove("timeMax");
                    person.remove("timeMin");

                    // filter search key
                    JSONObject searchHistory = person.optJSONObject("keys");
                    Iterator<String> hisIter = searchHistory.keys();
                    JSONArray hisResult = new JSONArray();
                    // Keeps a key only if no other key of this person contains it as a substring,
                    // so with "caf" and "cafe" only "cafe" is sent. Every key is checked against
                    // all the others, so the work grows with the square of the key count.
                    while (hisIter.hasNext()) {
                        String hisKey = hisIter.next();
                        Boolean valuable = true;
                        Iterator<String> hisIter2 = searchHistory.keys();
                        while (hisIter2.hasNext()) {
                            String hisKey2 = hisIter2.next();
                            if (hisKey2 != hisKey && hisKey2.contains(hisKey)) {
                                valuable = false;
                                break;
                            }
                        }
                        if (valuable) hisResult.put(searchHistory.optJSONObject(hisKey));
                    }
                    // The keys and pois objects are replaced by arrays of their {name, count}
                    // entries.
                    person.put("keys", hisResult);

                    JSONObject poiStatistic = person.optJSONObject("pois");
                    Iterator<String> poiIter = poiStatistic.keys();
                    JSONArray poiResult = new JSONArray();
                    while (poiIter.hasNext()) {
                        String poiID = poiIter.next();
                        poiResult.put(poiStatistic.optJSONObject(poiID));
                    }
                    person.put("pois", poiResult);

                    // Each person entry carries its own buildingID, so the output does not keep
                    // the building grouping.
                    buildings.put(person);
                }
            }
            result.put("statistics", buildings);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Reads through a store in the default directory; StatisticStore.getTodayStatistc decides
     * where the day starts.
     */
    private List<StatisticRecord> loadTodayStatistics() {
        StatisticStore store = new StatisticStore(null);
        List<StatisticRecord> result = store.getTodayStatistc();
        return result;
    }

    /**
     * Deletes every row of the table through a store in the default directory and returns the
     * store's result.
     */
    private Boolean clearUploadedStatistics() {
        StatisticStore store = new StatisticStore(null);
        return store.deleteAllStatistic();
    }
}

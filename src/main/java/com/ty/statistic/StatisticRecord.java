/*
 * Holds one recorded user action: building, person ID, operation type, time in epoch milliseconds
 * and a data string (search text or POI ID, empty for map loads). StatisticStore writes the enum's
 * integer codes to its "ot" column. parseJson and buildJson convert to and from a JSON object
 * using the short keys declared at the end, which have the same names as the store's columns.
 */
package com.ty.statistic;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticRecord {
    /**
     * Codes 0, 1 and 2 are persisted, so changing them would misread rows already stored.
     */
    public enum OperationType {
        OTMapLoad(0), OTKeySearch(1), OTMapRoute(2);
        private int type;


        OperationType(int type) {this.type = type;}

        public int type() {
            return type;
        }

        /**
         * Maps a stored code back to its constant; any code other than 0 to 2 yields null. Unlike
         * the built-in valueOf(String), it takes the integer code.
         */
        public static OperationType valueOf(int type) {
            switch (type) {
                case 0: return OTMapLoad;
                case 1: return OTKeySearch;
                case 2: return OTMapRoute;
            }
            return null;
        }
    }

    private String buildingID;
    private double operationTime;
    private OperationType operationType;
    private String personID;
    private String data;

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBuildingID() {
        return buildingID;
    }

    public void setBuildingID(String buildingID) {
        this.buildingID = buildingID;
    }

    public double getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(double operationTime) {
        this.operationTime = operationTime;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * Sets only the fields whose key is present and non-null and leaves the rest at their current
     * values, so it can be applied to a partly filled record.
     */
    public void parseJson(JSONObject jsonObject) {
        if (!jsonObject.isNull(KEY_BUILDING_ID))
            setBuildingID(jsonObject.optString(KEY_BUILDING_ID));
        if (!jsonObject.isNull(KEY_PERSON_ID))
            setPersonID(jsonObject.optString(KEY_PERSON_ID));
        if (!jsonObject.isNull(KEY_DATA))
            setData(jsonObject.optString(KEY_DATA));
        if (!jsonObject.isNull(KEY_OPERATION_TYPE)) {
            setOperationType(OperationType.valueOf(jsonObject.optInt(KEY_OPERATION_TYPE)));
        }
        if (!jsonObject.isNull(KEY_OPERATION_TIME))
            setOperationTime(jsonObject.optDouble(KEY_OPERATION_TIME));
    }

    /**
     * Writes all five fields, with the type as its integer code. If a put throws, the stack trace
     * is printed and the object is returned without the remaining fields.
     */
    public JSONObject buildJson() {
        JSONObject js = new JSONObject();
        try {
            js.put(KEY_BUILDING_ID, buildingID);
            js.put(KEY_OPERATION_TYPE, operationType.type);
            js.put(KEY_OPERATION_TIME, operationTime);
            js.put(KEY_PERSON_ID, personID);
            js.put(KEY_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js;
    }

    private static final String KEY_BUILDING_ID = "bi";
    private static final String KEY_OPERATION_TYPE = "ot";
    private static final String KEY_OPERATION_TIME = "oti";
    private static final String KEY_PERSON_ID = "pi";
    private static final String KEY_DATA = "data";
}

package com.garvelor.moneyrace2.library.dashboard;

import org.json.JSONObject;

public class DashboardCondition {

    private String name;

    private String operator;

    private String value;

    public DashboardCondition(String namex, String operatorx, String valuex) {
        name = namex;
        operator = operatorx;
        value = valuex;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a condition with empty name, operator and value when the JSON is malformed or lacks
     * any of the three keys, never null.
     */
    public static DashboardCondition parse(String json) {

        DashboardCondition condition = new DashboardCondition("", "", "");

        try {
            JSONObject o = new JSONObject(json);
            String namex = o.getString("name");
            String operatorx = o.getString("operator");
            String valuex = o.getString("value");
            condition = new DashboardCondition(namex, operatorx, valuex);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return condition;

    }


}

/*
 * Holds one condition as three strings (name, operator, value) and builds it from JSON object
 * text. parse never returns null; it falls back to a condition whose three fields are all empty.
 */
package com.garvelor.moneyrace2.library.dashboard;

import org.json.JSONObject;

public class DashboardCondition {

    private String name;

    private String operator;

    private String value;

    public DashboardCondition(String name, String operator, String value) {
        this.name = name;
        this.operator = operator;
        this.value = value;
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

    public static DashboardCondition parse(String json) {

        // This empty default is what gets returned if the text is not a valid JSON object or lacks
        // any of the three keys; getString throws and the stack trace is only printed.
        DashboardCondition condition = new DashboardCondition("", "", "");

        try {
            JSONObject o = new JSONObject(json);
            String name = o.getString("name");
            String operator = o.getString("operator");
            String value = o.getString("value");
            condition = new DashboardCondition(name, operator, value);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return condition;

    }


}

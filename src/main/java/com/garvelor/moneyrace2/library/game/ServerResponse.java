/*
 * Carries the result of a server call: a code fixed at construction, plus a success flag, data and
 * a parameter map set afterwards.
 */
package com.garvelor.moneyrace2.library.game;

import java.util.HashMap;

public class ServerResponse {

    /**
     * Null means success was never set, as distinct from true or false.
     */
    private Boolean success = null;
    private int code;
    private Object data = null;
    private HashMap<String, Object> params = null;

    public ServerResponse(int code) {
        this.code = code;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public int getCode() {
        return this.code;
    }

    public Object getData() {
        return this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Raw map; null until setParams is called.
     */
    public HashMap getParams() {
        return this.params;
    }

    public void setParams(HashMap params) {
        this.params = params;
    }
}

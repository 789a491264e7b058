/*
 * Success-only callback carrying a result of type T; it has no failure path.
 */
package com.garvelor.moneyrace2.library.liveops.fetch;

public interface Callback<T> {

    void onSuccess(T result);

}

// Stand-in for the Facebook SDK's SessionState (renamed com.sdkfbrenamed).
package com.sdkfbrenamed;

public enum SessionState {
    CREATED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}

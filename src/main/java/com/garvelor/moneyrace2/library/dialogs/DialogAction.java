package com.garvelor.moneyrace2.library.dialogs;

/**
 * One queued dialog: its type (the dialog id), a flag and the data it is shown with.
 */
public class DialogAction {
    /**
     * type is fixed at construction. flag and payload stay null until set, so a caller unboxing
     * getFlag must check it first.
     */
    private int type;
    private Boolean flag;
    private Object payload;

    public DialogAction(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}

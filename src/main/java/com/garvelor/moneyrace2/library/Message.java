/*
 * Holds one message read from JSON: its id, sender id, subject and content.
 */
package com.garvelor.moneyrace2.library;

import org.json.JSONObject;

public class Message {
    private String messageId;
    public String fromId;
    public String subject;
    public String content;

    public Message() {
        reset();
    }


    public String getMessageId() {
        return messageId;
    }
    public void reset() {
        messageId = "";
        fromId = "";
        subject = "";
        content = "";
    }
    /**
     * All fields are required and read in order. A missing or non-string value throws and is
     * printed, leaving the fields read before it set and the later ones at "". "readed" must also
     * be present and boolean, but it is read last and isn't stored.
     */
    public void parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            messageId = object.getString("_id");
            fromId = object.getString("from_id");
            subject = object.getString("subject");
            content = object.getString("content");
            Boolean readed = object.getBoolean("readed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public Message(String json) {
        reset();
        parseJson(json);
    }
}

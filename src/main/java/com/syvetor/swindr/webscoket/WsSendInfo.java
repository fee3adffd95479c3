/*
 * Request model serialized into the JSON frames sent over the socket, with the "r" field chosen by
 * type.
 */
package com.syvetor.swindr.webscoket;

import org.json.JSONObject;

public class WsSendInfo {

    public String type;          //ping  login chat
    public String to_id;
    public String text;
    public long reqId;
    public String token;
    public int reqCount;

    /**
     * An unrecognised type produces "{}", and a null type throws inside the try and produces an
     * empty string. A chat frame carries reqId as "_id", the key that a "message_id" reply is
     * matched on.
     */
    public String createSendInfo() {
        String content = "";
        try {
            JSONObject jsonObject = new JSONObject();
            if (type.equals("ping")) {
                jsonObject.put("r", "ping");
            } else if (type.equals("login")) {
                jsonObject.put("r", "login");
                jsonObject.put("api_version", 3);
                jsonObject.put("token", token);
            } else if (type.equals("chat")) {
                jsonObject.put("r", "chat");
                jsonObject.put("to_id", to_id);
                jsonObject.put("text", text);
                jsonObject.put("_id", reqId);
            }
            content = jsonObject.toString();
        } catch (Exception e) {

        }
        return content;
    }

}

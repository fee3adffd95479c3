/*
 * A single message, from queryMessageSubList or MessageInfo.last_message: ids of sender and
 * receiver, state, text, addtime string, plus show_time, time and reqId.
 */
package com.syvetor.swindr.model;

public class MessageInfoSub {

    public int type;
    public int from_id;
    public int to_id;
    public int user_id;
    public int state;
    public int id;
    public String message;
    public String  addtime;
    public boolean show_time;

    public long time;
    public long reqId;
}

/*
 * Conversation list from queryMessageList: a total and the MessageInfo rows.
 */
package com.syvetor.swindr.model;

import java.util.List;

public class MessageInfoList {
    public int total;

    public List<MessageInfo> list;
}

/*
 * Message page from queryMessageSubList: total, the conv_id and the MessageInfoSub list.
 */
package com.syvetor.swindr.model;

import java.util.List;

public class MessageInfoSubList {
    public int total;
    public int conv_id;

    public List<MessageInfoSub> list;
}
